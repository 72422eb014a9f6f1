// Stand-in for Minecraft's BlockHitResult: the block a player clicked (the face is not kept).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final BlockPos pos;

    public BlockHitResult(BlockPos pos, Direction direction) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() { return pos; }
}
