/*
 * Boots a dedicated server with no optional mods and one actuator, then runs three tests in the
 * order fixed by @Order. The last test stops the host, so any test run after it would have no
 * server to talk to. The middle test sends HTTP requests to the actuator and checks that filter
 * and OC features answer with "not loaded" errors.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.nathan.telemetry.block.ActuatorBlockEntity;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

/** J1 without optional mods, the J9/J11 "not loaded" errors, then J22 server stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NoModsTest {
    /**
     * Shared by the ordered tests; its endpoint id is the HTTP path they post to.
     */
    private static ActuatorBlockEntity actuator;

    @BeforeAll
    static void boot() {
        TestHost.boot(Dist.DEDICATED_SERVER);
        actuator = TestHost.place("actuator", new BlockPos(0, 64, 0), Direction.EAST);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(TelemetryMod.MOD_ID, path);
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    @Order(1)
    void registersOnlyProbeAndActuator() {
        for (String block : List.of("probe", "actuator")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id(block)), block);
        }
        // No item depending on another mod is registered, bridge_disk included.
        for (String block : List.of("oc_probe", "oc_actuator", "cc_oc_bridge", "bridge_disk")) {
            assertFalse(BuiltInRegistries.ITEM.containsKey(id(block)), block);
        }
        // With no optional mods, the main tab holds only these two items.
        assertEquals(List.of("telemetry_monitors:probe", "telemetry_monitors:actuator"),
                TestHost.host.tabContents(id("main")).stream().map(s -> s.getItem().toString()).toList());
    }

    @Test
    @Order(2)
    void createAndOcFeaturesAnswerNotLoaded() {
        // The filter error comes back inside a nested "filter" object, and both setting and
        // clearing the filter get the same message.
        JsonObject filter = json(TestHost.post(actuator.endpointId(), "{\"filter\":\"minecraft:cobblestone\"}").body());
        assertEquals("Create is not loaded", filter.getAsJsonObject("filter").get("error").getAsString());
        JsonObject clear = json(TestHost.post(actuator.endpointId(), "{\"clearFilter\":true}").body());
        assertEquals("Create is not loaded", clear.getAsJsonObject("filter").get("error").getAsString());

        JsonObject run = json(TestHost.post(actuator.endpointId(), "{\"run\":\"ls\"}").body());
        assertFalse(run.get("ok").getAsBoolean());
        // Only the start of the message is checked, so the error may carry more text after "oc2r
        // not loaded".
        assertTrue(run.get("error").getAsString().startsWith("oc2r not loaded"));
        // Polling a job by id returns exactly "oc2r not loaded".
        assertEquals("oc2r not loaded", json(TestHost.get(actuator.endpointId() + "?job=x").body()).get("error").getAsString());
    }

    @Test
    @Order(3)
    void serverStopClosesThePort() {
        TestHost.host.stop();
        // After the host stops, connecting to its port must fail with ConnectException.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", TestHost.port).close());
    }
}
