// Stand-in for KubeJS's KubeEvent: the type of the objects scripts receive.
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
}
