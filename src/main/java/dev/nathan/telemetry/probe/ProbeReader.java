package dev.nathan.telemetry.probe;

/**
 * A composable sampler. Add entries to {@link ProbeContext#json} to extend the wire format
 * under your own key.
 */
@FunctionalInterface
public interface ProbeReader {
    /** Id used to prefix error entries. */
    default String id() {
        // Prefixes the key of the error entry written when this reader throws.
        return getClass().getSimpleName();
    }

    /** Guard; readers that return {@code false} are skipped. */
    default boolean applies(ProbeContext ctx) {
        return true;
    }

    /**
     * May be called without applies having returned true, so it should tolerate non-matching
     * targets.
     */
    void sample(ProbeContext ctx);
}
