// Stand-in for Minecraft's Rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180;

    public Direction rotate(Direction direction) {
        Direction d = direction;
        // Each step of the enum order is one more quarter turn clockwise.
        for (int i = 0; i < ordinal(); i++) d = d.getClockWise();
        return d;
    }
}
