package dev.nathan.telemetry.kubejs;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.nathan.telemetry.probe.ProbeContext;
import dev.nathan.telemetry.probe.ProbeReader;
import dev.nathan.telemetry.probe.ProbeReaders;

import java.util.function.Consumer;

/**
 * KubeJS integration: exposes {@code TelemetryEvents.readers} so scripts
 * can register probe readers.
 */
public class TelemetryKubeJSPlugin implements KubeJSPlugin {
    public static final EventGroup GROUP = EventGroup.of("TelemetryEvents");
    public static final EventHandler READERS = GROUP.server("readers", () -> ReadersEvent.class);

    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(GROUP);
    }

    /**
     * Clears the previously registered script readers before posting, so a re-post replaces them
     * instead of adding duplicates.
     */
    public static void postReadersEvent() {
        ProbeReaders.clearKube();
        READERS.post(new ReadersEvent());
    }

    public static class ReadersEvent implements KubeEvent {
        /** Registers a script reader that is called with each probe context. */
        public void add(String id, Consumer<ProbeContext> fn) {
            // The id is captured and not checked for uniqueness here.
            ProbeReaders.registerKube(new ProbeReader() {
                @Override public String id() { return id; }

                @Override
                public void sample(ProbeContext ctx) {
                    // Keep the existing "custom" object, or a fresh one to attach if the script adds none.
                    JsonObject custom = ctx.json.has("custom") && ctx.json.get("custom").isJsonObject()
                        ? ctx.json.getAsJsonObject("custom") : new JsonObject();
                    // Runs the script with the probe context. An exception from the script
                    // propagates out of sample.
                    fn.accept(ctx);
                    // If script replaced "custom" via ctx.put it is already in json; ensure attached.
                    if (!ctx.json.has("custom")) ctx.put("custom", custom);
                }
            });
        }
    }
}
