// Stand-in for NeoForge's ItemStackHandler: a fixed number of slots.
package net.neoforged.neoforge.items;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandler {
    private final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    /**
     * Calls no onContentsChanged hook, which NeoForge's handler calls after each set.
     */
    public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }

    @Override public int getSlots() { return stacks.length; }
    @Override public ItemStack getStackInSlot(int slot) { return stacks[slot]; }
    @Override public int getSlotLimit(int slot) { return 64; }
}
