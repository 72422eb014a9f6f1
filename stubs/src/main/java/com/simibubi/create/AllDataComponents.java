// Stand-in for Create's data components: a Filter item's list and its blacklist flag.
package com.simibubi.create;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.ItemContainerContents;

public final class AllDataComponents {
    public static final DataComponentType<ItemContainerContents> FILTER_ITEMS = new DataComponentType<>("create:filter_items");
    public static final DataComponentType<Boolean> FILTER_ITEMS_BLACKLIST = new DataComponentType<>("create:filter_items_blacklist");

    private AllDataComponents() {}
}
