package dev.nathan.telemetry.probe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Spatial + state context passed to every {@link ProbeReader}. */
public final class ProbeContext {
    public final Level level;
    public final BlockPos monitorPos;
    public final BlockPos targetPos;
    public final Direction facing;
    /** The telemetry JSON object readers may populate (keys like {@code energy}, {@code kinetics}). */
    public final JsonObject json;

    public ProbeContext(Level level, BlockPos monitorPos, BlockPos targetPos, Direction facing, JsonObject json) {
        this.level = level;
        this.monitorPos = monitorPos;
        this.targetPos = targetPos;
        this.facing = facing;
        this.json = json;
    }

    /**
     * Read fresh from the level on every call rather than cached.
     */
    public BlockState targetState() {
        return level.getBlockState(targetPos);
    }

    public BlockEntity targetEntity() {
        return level.getBlockEntity(targetPos);
    }

    /** Face of the target block pointing back toward the monitor. */
    public Direction targetSide() {
        return facing.getOpposite();
    }

    /**
     * Writing an existing key replaces the earlier value, so later readers override earlier ones.
     */
    public void put(String key, JsonElement value) {
        json.add(key, value);
    }

    public void put(String key, Number value) {
        json.addProperty(key, value);
    }

    public void put(String key, String value) {
        json.addProperty(key, value);
    }

    public void put(String key, Boolean value) {
        json.addProperty(key, value);
    }
}
