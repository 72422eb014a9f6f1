// Stand-in for Minecraft's Direction.
package net.minecraft.core;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** Clockwise seen from above; up and down stay. */
    public Direction getClockWise() {
        // Up and down give themselves here, unlike Minecraft, which throws for them.
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> this;
        };
    }

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

    @Nullable
    public static Direction byName(@Nullable String name) {
        for (Direction d : values()) if (d.getSerializedName().equals(name)) return d;
        return null;
    }
}
