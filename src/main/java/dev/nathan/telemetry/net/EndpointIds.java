package dev.nathan.telemetry.net;

import java.util.UUID;

/** Generation and cleaning of the ids used in monitor URLs and OC device names. */
public final class EndpointIds {
    /** Longest id kept by {@link #sanitize}. */
    public static final int MAX_LENGTH = 64;

    private EndpointIds() {}

    /** Random token of 12 lowercase hex characters. */
    public static String generate() {
        // Of the 32 hex digits, the first 12 all come before the UUID version digit, so all 48
        // bits are random.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Keeps only letters, digits, '-' and '_' of the trimmed text, at most 64 characters, the same
     * rule as the config screens. Null becomes "".
     */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            // Stops once 64 characters are kept. Dropped characters do not count, so "a b" keeps
            // "ab".
            if (out.length() >= MAX_LENGTH) break;
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') out.append(c);
        }
        return out.toString();
    }

    /**
     * Sanitized id for {@code device}, generated when blank. If another registered device holds
     * it, the first free suffix is added: "pump" becomes "pump-2", then "pump-3", and so on.
     */
    public static String unique(String requested, TelemetryDevice device) {
        String base = sanitize(requested);
        if (base.isBlank()) base = generate();
        // A device asking for its own current id keeps it.
        if (!MonitorServer.isHeldByOther(base, device)) return base;
        int suffix = 2;
        while (MonitorServer.isHeldByOther(base + "-" + suffix, device)) suffix++;
        return base + "-" + suffix;
    }
}
