// Stand-in for Minecraft's chest block entity: 27 slots, offered as an item handler capability.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ChestBlockEntity extends BlockEntity {
    private final ItemStackHandler items = new ItemStackHandler(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state); }

    public void setItem(int slot, ItemStack stack) {
        items.setStackInSlot(slot, stack);
        setChanged();
    }

    public ItemStackHandler items() { return items; }
}
