package dev.nathan.telemetry.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.nathan.telemetry.TelemetryMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Static holder for the telemetry settings. Fields keep their initializers until load runs, and
 * any key missing from the file keeps the current value.
 */
public final class TelemetryConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static String bindAddress = "0.0.0.0";
    private static int port = 27100;
    private static int sampleIntervalTicks = 10;
    private static int wsPushIntervalTicks = 20;

    private TelemetryConfig() {
    }

    /**
     * Reads the file if it exists and writes it back in normalized form, so keys that were missing
     * or clamped are saved to disk. A missing file is created from the current values. A file that
     * cannot be read, is empty, is not valid JSON or holds a value of the wrong type leaves the
     * values not yet read from it as they were.
     */
    public static void load(Path path) {
        try {
            if (!Files.exists(path)) {
                writeDefaults(path);
                return;
            }
            JsonObject root = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
            if (root.has("bindAddress")) {
                bindAddress = root.get("bindAddress").getAsString();
            }
            if (root.has("port")) {
                port = root.get("port").getAsInt();
            } else if (root.has("minPort")) {
                port = root.get("minPort").getAsInt();
            }
            if (root.has("sampleIntervalTicks")) {
                // The interval is clamped to at least 1 tick. For example, 0 or -5 becomes 1.
                sampleIntervalTicks = Math.max(1, root.get("sampleIntervalTicks").getAsInt());
            }
            if (root.has("wsPushIntervalTicks")) {
                wsPushIntervalTicks = Math.max(1, root.get("wsPushIntervalTicks").getAsInt());
            }
            // Port is clamped to 1..65535 after either key is read. For example, 70000 becomes
            // 65535 and 0 becomes 1.
            port = Math.max(1, port);
            port = Math.min(65535, port);
            // Rewrites the file with the resolved values. Unknown keys and "minPort" are dropped
            // from it.
            writeDefaults(path);
        } catch (IOException | RuntimeException exception) {
            TelemetryMod.LOGGER.warn("Failed loading telemetry_monitors.json, using defaults", exception);
        }
    }

    private static void writeDefaults(Path path) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("bindAddress", bindAddress);
        root.addProperty("port", port);
        root.addProperty("sampleIntervalTicks", sampleIntervalTicks);
        root.addProperty("wsPushIntervalTicks", wsPushIntervalTicks);
        Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    public static String bindAddress() {
        return bindAddress;
    }

    public static int port() {
        return port;
    }

    public static int sampleIntervalTicks() {
        return sampleIntervalTicks;
    }

    public static int wsPushIntervalTicks() {
        return wsPushIntervalTicks;
    }
}
