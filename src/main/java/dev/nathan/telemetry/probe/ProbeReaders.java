/*
 * Keeps two ordered reader lists, one filled by register and one by registerKube, and runs them
 * against a probe context. all copies the first list and then the second into a new list, so
 * sampleAll iterates a snapshot taken when it starts.
 */
package dev.nathan.telemetry.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registry of built-in + pluggable readers. Thread-safe registration; {@link #all()} returns a copy. */
public final class ProbeReaders {
    private static final List<ProbeReader> READERS = new CopyOnWriteArrayList<>();
    private static final List<ProbeReader> KUBE = new CopyOnWriteArrayList<>();

    private ProbeReaders() {}

    public static void registerBuiltins() {
        // Clearing first means a repeat call replaces the built-ins instead of duplicating them.
        // It also drops any reader added through register.
        READERS.clear();
        register(new EnergyReader());
        register(new ElectricsReader());
        register(new ItemStorageReader());
        register(new FluidReader());
        register(new KineticReader());
        register(new FunnelReader());
    }

    public static void register(ProbeReader reader) {
        READERS.add(reader);
    }

    public static void registerKube(ProbeReader reader) {
        KUBE.add(reader);
    }

    public static void clearKube() {
        KUBE.clear();
    }

    public static List<ProbeReader> all() {
        List<ProbeReader> combined = new ArrayList<>(READERS.size() + KUBE.size());
        combined.addAll(READERS);
        combined.addAll(KUBE);
        return combined;
    }

    /** Runs every applicable reader and isolates failures so one bad mod cannot wipe the packet. */
    public static void sampleAll(ProbeContext ctx) {
        for (ProbeReader reader : all()) {
            try {
                if (reader.applies(ctx)) reader.sample(ctx);
            } catch (Throwable t) {
                // Any throwable, including errors, is recorded under the reader's id plus _error.
                // A null message is written as the text null. Keys the failing reader had already
                // written stay in place.
                ctx.put(reader.id() + "_error", String.valueOf(t.getMessage()));
            }
        }
    }
}
