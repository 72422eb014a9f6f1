// Stand-in for KubeJS's loader: finds the plugins, registers their events, then attaches the scripts.
package dev.latvian.mods.kubejs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;

public final class KubeJS {
    private static final EventGroupRegistry REGISTRY = new EventGroupRegistry();
    private static final List<Runnable> SCRIPTS = new ArrayList<>();

    private KubeJS() {}

    /** A server script, e.g. {@code TelemetryEvents.readers(event => ...)}: given before boot, attached by {@link #load()}. */
    public static void script(String group, String event, Consumer<KubeEvent> listener) {
        SCRIPTS.add(() -> handler(group, event).listen(listener));
    }

    /** Instantiates each class named in {@code kubejs.plugins.txt}, lets it register its events, then attaches the scripts. */
    public static void load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("kubejs.plugins.txt")) {
            // Reads only the first kubejs.plugins.txt on the classpath, one class per line; KubeJS
            // reads one from each mod.
            for (String name : new String(in.readAllBytes(), StandardCharsets.UTF_8).strip().split("\n")) {
                KubeJSPlugin plugin = (KubeJSPlugin) Class.forName(name.strip(), true, loader).getConstructor().newInstance();
                plugin.registerEvents(REGISTRY);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load KubeJS plugins", e);
        }
        SCRIPTS.forEach(Runnable::run);
    }

    /** The handler for {@code <group>.<event>}, e.g. ("TelemetryEvents", "readers"), once {@link #load()} registered its group. */
    public static EventHandler handler(String group, String event) {
        return REGISTRY.groups().get(group).getHandlers().get(event);
    }
}
