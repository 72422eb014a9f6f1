// Stand-in for Minecraft's HolderLookup; the provider is only handed through save and load.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
