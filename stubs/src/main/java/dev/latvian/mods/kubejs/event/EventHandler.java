// Stand-in for KubeJS's EventHandler: posting an event runs the scripts listening to it.
package dev.latvian.mods.kubejs.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventHandler {
    private final List<Consumer<KubeEvent>> listeners = new CopyOnWriteArrayList<>();

    EventHandler() {}

    /** A script's handler, e.g. {@code TelemetryEvents.readers(event => ...)}, stood in by a Java listener. */
    public void listen(Consumer<KubeEvent> listener) { listeners.add(listener); }

    public void post(KubeEvent event) {
        for (Consumer<KubeEvent> listener : listeners) listener.accept(event);
    }
}
