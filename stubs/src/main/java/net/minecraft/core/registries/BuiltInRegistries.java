// Stand-in for Minecraft's built-in registries; other mods' registries are made here on first use.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = registry(Registries.ITEM, "air");
    public static final Registry<Fluid> FLUID = registry(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : ResourceLocation.fromNamespaceAndPath("minecraft", defaultPath));
        ALL.put(key, registry);
        return registry;
    }

    /** The registry under a key, made empty on first use for registries other mods add. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key, null));
    }

    /** Every registry in the order registration events fire: vanilla first, then the rest as made. */
    public static synchronized List<Registry<?>> all() {
        return new ArrayList<>(ALL.values());
    }
}
