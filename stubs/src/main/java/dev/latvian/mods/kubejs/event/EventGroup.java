// Stand-in for KubeJS's EventGroup: a named group of script events, e.g. "TelemetryEvents".
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class EventGroup {
    private final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) { this.name = name; }

    public static EventGroup of(String name) { return new EventGroup(name); }

    public String name() { return name; }

    /** A server-side event {@code <group>.<name>}; the event type only documents what scripts receive. */
    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        EventHandler handler = new EventHandler();
        handlers.put(name, handler);
        return handler;
    }

    public Map<String, EventHandler> getHandlers() { return handlers; }
}
