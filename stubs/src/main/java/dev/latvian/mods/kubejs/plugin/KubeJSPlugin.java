// Stand-in for KubeJS's KubeJSPlugin: a mod's hook, listed in its kubejs.plugins.txt.
package dev.latvian.mods.kubejs.plugin;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;

public interface KubeJSPlugin {
    default void registerEvents(EventGroupRegistry registry) {}
}
