package dev.nathan.telemetry.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rules the device ids rest on: cleaning and uniqueness among registered devices. */
class EndpointIdsTest {
    private static TelemetryDevice device(String id) {
        return new TelemetryDevice() {
            @Override public String endpointId() { return id; }
            @Override public String password() { return ""; }
            @Override public boolean requirePassword() { return false; }
            @Override public String pathUrl() { return "/" + id; }
            @Override public String kind() { return "test"; }
            @Override public String lastJson() { return "{}"; }
            @Override public String lastJsonPretty() { return "{}"; }
            @Override public void configure(String newId, String password, boolean require) {}
        };
    }

    @Test
    void sanitizeKeepsIdCharactersUpTo64() {
        assertEquals("", EndpointIds.sanitize(null));
        assertEquals("mytank-_2", EndpointIds.sanitize("  my tank/../-_2? "));
        assertEquals(64, EndpointIds.sanitize("a".repeat(100)).length());
        assertTrue(EndpointIds.generate().matches("[0-9a-f]{12}"));
    }

    @Test
    void uniqueAddsTheFirstFreeSuffixForIdsHeldByOthers() {
        TelemetryDevice pump = device("pump");
        TelemetryDevice pump2 = device("pump-2");
        MonitorServer.register(pump);
        MonitorServer.register(pump2);
        try {
            assertEquals("pump", EndpointIds.unique("pump", pump));
            assertEquals("pump-3", EndpointIds.unique("pump", device("other")));
            assertTrue(EndpointIds.unique("  ", pump).matches("[0-9a-f]{12}"));
        } finally {
            MonitorServer.unregister(pump);
            MonitorServer.unregister(pump2);
        }
        assertEquals("pump", EndpointIds.unique("pump", device("other")));
    }
}
