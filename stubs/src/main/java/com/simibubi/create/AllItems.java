// Stand-in for Create's item entries: the Filter item, registered as create:filter.
package com.simibubi.create;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    private static final Item FILTER_ITEM = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("create", "filter"), new Item(new Item.Properties()));
    public static final Supplier<Item> FILTER = () -> FILTER_ITEM;

    private AllItems() {}
}
