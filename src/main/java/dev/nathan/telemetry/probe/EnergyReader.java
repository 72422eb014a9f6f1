/*
 * Finds an energy storage capability on the target block and reports its stored amount, capacity,
 * fill ratio and transfer flags under energy. Each sample records the game time and stored amount
 * in a map keyed by dimension and position. The next sample at that key turns the difference into
 * a rate, and the first sample at a key reports a rate of zero.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** Reads any FE/EnergyStorage capability on the target (or reachable sides). */
public final class EnergyReader implements ProbeReader {
    /**
     * Keyed by the target's dimension and position only, so two monitors probing the same block
     * from different sides share one history and each shortens the other's interval.
     */
    private final Map<String, Sample> previous = new ConcurrentHashMap<>();

    @Override public String id() { return "energy"; }

    @Override public boolean applies(ProbeContext ctx) {
        // Both applies and sample run find, so the capability lookup happens twice per pass.
        return find(ctx) != null;
    }

    @Override public void sample(ProbeContext ctx) {
        IEnergyStorage storage = find(ctx);
        if (storage == null) return;

        long stored = storage.getEnergyStored();
        long capacity = storage.getMaxEnergyStored();
        String key = ctx.level.dimension().location() + "@" + ctx.targetPos.asLong();
        // put stores the new sample and returns the old one in a single step. For example, stored
        // rising from 1000 to 1400 over 20 ticks gives 20 per tick.
        Sample previousSample = previous.put(key, new Sample(ctx.level.getGameTime(), stored));
        double fePerTick = 0.0;
        if (previousSample != null) {
            // A gap of zero or fewer ticks, such as two samples in the same tick, is clamped to
            // one so the division never uses zero.
            long dt = Math.max(1, ctx.level.getGameTime() - previousSample.gameTime);
            fePerTick = (stored - previousSample.stored) / (double) dt;
        }

        JsonObject obj = new JsonObject();
        obj.addProperty("stored", stored);
        obj.addProperty("capacity", capacity);
        obj.addProperty("fePerTick", fePerTick);
        // Assumes 20 ticks per second, so 20 per tick becomes 400 per second.
        obj.addProperty("fePerSecond", fePerTick * 20.0);
        // A capacity of zero or less reports a fill of 0 instead of dividing.
        obj.addProperty("fill", capacity <= 0 ? 0.0 : (double) stored / (double) capacity);
        obj.addProperty("canExtract", storage.canExtract());
        obj.addProperty("canReceive", storage.canReceive());
        ctx.put("energy", obj);
    }

    /**
     * Tries the face pointing back at the monitor, then the unsided query with a null direction,
     * then each of the six directions in enum order. Returns the first storage found, or null.
     */
    static IEnergyStorage find(ProbeContext ctx) {
        Level level = ctx.level;
        BlockState state = ctx.targetState();
        BlockEntity be = ctx.targetEntity();
        IEnergyStorage storage = Capabilities.EnergyStorage.BLOCK.getCapability(
                level, ctx.targetPos, state, be, ctx.targetSide());
        if (storage != null) return storage;
        storage = Capabilities.EnergyStorage.BLOCK.getCapability(
                level, ctx.targetPos, state, be, null);
        if (storage != null) return storage;
        for (Direction dir : Direction.values()) {
            storage = Capabilities.EnergyStorage.BLOCK.getCapability(
                    level, ctx.targetPos, state, be, dir);
            if (storage != null) return storage;
        }
        return null;
    }

    private record Sample(long gameTime, long stored) {}
}
