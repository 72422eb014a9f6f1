package dev.nathan.telemetry.net;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A block served by {@link MonitorServer} at {@code /<endpointId>} over HTTP and WebSocket. The
 * defaults describe a read-only device; devices that take commands override the last three.
 */
public interface TelemetryDevice {
    /** Capability token used as the URL path. */
    String endpointId();

    /** Password checked against the {@code password} query parameter when required. */
    String password();

    /**
     * When true, a request whose password query parameter differs from password() is refused.
     */
    boolean requirePassword();

    /** Full HTTP URL of this device. */
    String pathUrl();

    /** Short type name, such as "probe" or "actuator". */
    String kind();

    /** Current snapshot as compact JSON, served on GET and pushed over WebSocket. */
    String lastJson();

    /**
     * Indented form of the same snapshot that lastJson() returns.
     */
    String lastJsonPretty();

    /** Applies a new id and password setting. */
    void configure(String id, String password, boolean require);

    /** Whether POST requests are handled; the server answers 405 when false. */
    default boolean acceptsPost() { return false; }

    /** Handles a POST body on the server thread and returns the reply. */
    default JsonObject handlePost(JsonObject body) {
        // Reached only when a device accepts POST without overriding this method. The reply then
        // reports ok false.
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", "read-only device");
        return out;
    }

    /** Answers a GET from its query parameters, or null to serve {@link #lastJson()}. */
    default JsonObject handleGetQuery(Map<String, String> query) { return null; }
}
