// Stand-in for Create's SidedFilteringBehaviour: a filter per side; the side-less view is the one last set.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class SidedFilteringBehaviour extends FilteringBehaviour {
    private final Map<Direction, ItemStack> sides = new EnumMap<>(Direction.class);

    public ItemStack getFilter(Direction side) { return sides.getOrDefault(side, ItemStack.EMPTY).copy(); }

    public boolean setFilter(Direction side, ItemStack stack) {
        sides.put(side, single(stack));
        return super.setFilter(stack);
    }
}
