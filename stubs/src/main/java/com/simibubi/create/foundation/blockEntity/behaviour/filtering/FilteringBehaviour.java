// Stand-in for Create's FilteringBehaviour: one filter slot holding a stack and its amount.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.item.ItemStack;

public class FilteringBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>();

    private ItemStack filter = ItemStack.EMPTY;
    private int amount;

    @Override
    public BehaviourType<?> getType() { return TYPE; }

    /** A copy with count 1. */
    public ItemStack getFilter() { return filter.copy(); }

    /** Keeps a single copy of the stack; its count becomes the amount. */
    public boolean setFilter(ItemStack stack) {
        filter = single(stack);
        amount = stack.getCount();
        // Always accepts here; Create can refuse a stack its predicate rejects.
        return true;
    }

    public int getAmount() { return amount; }

    static ItemStack single(ItemStack stack) {
        ItemStack copy = stack.copy();
        if (!copy.isEmpty()) copy.setCount(1);
        return copy;
    }
}
