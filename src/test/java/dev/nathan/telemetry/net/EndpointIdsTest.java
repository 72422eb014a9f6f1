package dev.nathan.telemetry.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rules the device ids rest on that the block tests do not reach: the length cap and a generated id for a blank one. */
class EndpointIdsTest {
    /**
     * A device whose id is the given one and whose path is that id after a slash; its password is
     * empty and not required.
     */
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
    void idsAreCappedAt64AndABlankOneIsGenerated() {
        // Ids longer than 64 characters are cut to 64, not rejected: 100 in, 64 out.
        assertEquals(64, EndpointIds.sanitize("a".repeat(100)).length());
        // A blank id is replaced by a generated one of twelve lowercase hex digits.
        assertTrue(EndpointIds.unique("  ", device("pump")).matches("[0-9a-f]{12}"));
    }
}
