// Stand-in for Minecraft's BlockPlaceContext: where a block goes and the face that was clicked.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext {
    private final Level level;
    private final BlockPos pos;
    private final Direction clickedFace;

    /**
     * The player argument is ignored here; Minecraft's context keeps it for getPlayer.
     */
    public BlockPlaceContext(Level level, @Nullable Player player, BlockPos pos, Direction clickedFace) {
        this.level = level;
        this.pos = pos;
        this.clickedFace = clickedFace;
    }

    public Level getLevel() { return level; }
    public BlockPos getClickedPos() { return pos; }
    public Direction getClickedFace() { return clickedFace; }
}
