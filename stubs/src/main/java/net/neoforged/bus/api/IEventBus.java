// Stand-in for NeoForge's event bus: listeners added by lambda, events posted by type.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);

    /** A new bus; NeoForge.EVENT_BUS is one, each mod's bus another. */
    static IEventBus create() {
        return new IEventBus() {
            private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(Consumer<T> listener) {
                listeners.add((Consumer<Event>) listener);
            }

            /**
             * A listener's event type is erased from its lambda, so each listener is offered the
             * event and one for another type is skipped where its cast fails. Lambda frames are
             * hidden, so such a failure shows this method on top of the stack; a cast failing
             * inside the listener's own code is thrown on.
             */
            @Override
            public <T extends Event> T post(T event) {
                for (Consumer<Event> listener : listeners) {
                    try {
                        listener.accept(event);
                    } catch (ClassCastException e) {
                        StackTraceElement top = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                        if (top == null || !top.getMethodName().equals("post") || !top.getClassName().startsWith(IEventBus.class.getName())) {
                            throw e;
                        }
                    }
                }
                return event;
            }
        };
    }
}
