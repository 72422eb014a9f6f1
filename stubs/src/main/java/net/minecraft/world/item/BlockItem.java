// Stand-in for Minecraft's BlockItem: places its block as a player would.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Sets the block's placement state at the context's position. */
    public void place(BlockPlaceContext context) {
        // No checks and no stack use; Minecraft can refuse.
        context.getLevel().setBlock(context.getClickedPos(), block.getStateForPlacement(context), Block.UPDATE_ALL);
    }
}
