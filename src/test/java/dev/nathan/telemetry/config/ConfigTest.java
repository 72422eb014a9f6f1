/*
 * Checks how TelemetryConfig reads, clamps and rewrites its JSON file, once through a full boot
 * that supplies the legacy minPort key and otherwise through direct load calls on temporary files.
 * Each test compares the static getters with the JSON written back to disk. TelemetryConfig holds
 * static state shared across the tests, so the last test takes whatever port is current as its
 * baseline rather than a fixed value.
 */
package dev.nathan.telemetry.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.nathan.telemetry.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.neoforged.api.distmarker.Dist;

/** J2: the mod reads its config at construction; values are clamped and the file rewritten. */
class ConfigTest {
    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void bootReadsLegacyMinPortClampsTheIntervalAndRewritesTheFile() throws IOException {
        // minPort supplies the port, an interval of 0 is raised to 1, and the unknown key extra is
        // dropped from the rewritten file.
        TestHost.bootWithConfig("{\"bindAddress\":\"127.0.0.1\",\"minPort\":%d,\"sampleIntervalTicks\":0,\"extra\":1}",
                Dist.DEDICATED_SERVER);
        int port = TestHost.port;
        Path file = TestHost.configDir.resolve("telemetry_monitors.json");

        assertEquals(port, TelemetryConfig.port());
        assertEquals(1, TelemetryConfig.sampleIntervalTicks());
        JsonObject written = read(file);
        assertEquals(port, written.get("port").getAsInt());
        assertEquals(1, written.get("sampleIntervalTicks").getAsInt());
        assertFalse(written.has("minPort"));
        assertFalse(written.has("extra"));
    }

    @Test
    void portIsClampedAndAMissingFileIsCreated(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("telemetry_monitors.json");
        // 70000 is clamped to 65535 and -5 up to 1.
        Files.writeString(file, "{\"port\":70000,\"wsPushIntervalTicks\":-5}");
        TelemetryConfig.load(file);
        assertEquals(65535, TelemetryConfig.port());
        assertEquals(1, TelemetryConfig.wsPushIntervalTicks());

        Path missing = dir.resolve("new.json");
        // The created file records the values already loaded, so its port is 65535 from the load
        // just above.
        TelemetryConfig.load(missing);
        JsonObject created = read(missing);
        assertEquals(TelemetryConfig.bindAddress(), created.get("bindAddress").getAsString());
        assertEquals(65535, created.get("port").getAsInt());
        assertEquals(TelemetryConfig.sampleIntervalTicks(), created.get("sampleIntervalTicks").getAsInt());
    }

    @Test
    void anEmptyMalformedOrMistypedFileKeepsTheValues(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("telemetry_monitors.json");
        int port = TelemetryConfig.port();
        // An empty file, a truncated object and a string port each leave the port as it was.
        for (String text : new String[] {"", "{\"port\":", "{\"port\":\"x\"}"}) {
            Files.writeString(file, text);
            TelemetryConfig.load(file);
            assertEquals(port, TelemetryConfig.port(), text);
        }
    }
}
