/*
 * Finds a fluid handler on the target block and reports each tank's fluid id, amount and capacity,
 * plus totals, under fluids. The summed amount is kept per dimension and position, and the change
 * since the last sample at that key, divided by elapsed ticks, gives a flow rate. The rate is zero
 * on the first sample at a key. The handler lookup follows the same side order as the energy and
 * item readers.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Reads any IFluidHandler capability on the target (or reachable sides). */
public final class FluidReader implements ProbeReader {
    /**
     * Samples are kept per target dimension and position across calls and never removed, so the
     * map grows with each distinct position probed.
     */
    private final ConcurrentHashMap<String, Sample> previous = new ConcurrentHashMap<>();

    @Override public String id() { return "fluids"; }

    @Override public boolean applies(ProbeContext ctx) {
        return find(ctx) != null;
    }

    @Override public void sample(ProbeContext ctx) {
        IFluidHandler handler = find(ctx);
        if (handler == null) return;

        long total = 0;
        long capacity = 0;
        JsonArray tanks = new JsonArray();
        // A handler with no tanks yields zero totals and an empty tanks array.
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack stack = handler.getFluidInTank(i);
            int tankCap = handler.getTankCapacity(i);
            // Summed into longs, which can hold the total of any number of int-sized tank values.
            capacity += tankCap;
            total += stack.getAmount();
            JsonObject entry = new JsonObject();
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
            // An empty stack reports empty whatever its fluid, and so does a fluid with no
            // registry key.
            entry.addProperty("id", stack.isEmpty() || id == null ? "empty" : id.toString());
            entry.addProperty("amount", stack.getAmount());
            entry.addProperty("capacity", tankCap);
            tanks.add(entry);
        }

        String key = ctx.level.dimension().location() + "@" + ctx.targetPos.asLong();
        // The rate compares totals only, so fluid moving between tanks without changing the total
        // reads as zero flow. For example, draining 500 over 10 ticks gives -50 per tick and -1000
        // per second.
        Sample previousSample = previous.put(key, new Sample(ctx.level.getGameTime(), total));
        double mbPerTick = 0.0;
        if (previousSample != null) {
            // Clamped to at least one tick so that same-tick samples never divide by zero.
            long dt = Math.max(1, ctx.level.getGameTime() - previousSample.gameTime);
            mbPerTick = (total - previousSample.total) / (double) dt;
        }

        JsonObject obj = new JsonObject();
        obj.addProperty("totalAmount", total);
        obj.addProperty("capacity", capacity);
        obj.addProperty("mbPerTick", mbPerTick);
        obj.addProperty("mbPerSecond", mbPerTick * 20.0);
        obj.add("tanks", tanks);
        ctx.put("fluids", obj);
    }

    /**
     * Tries the face toward the monitor, then the unsided query, then every direction in enum
     * order, returning the first handler found.
     */
    static IFluidHandler find(ProbeContext ctx) {
        Level level = ctx.level;
        BlockState state = ctx.targetState();
        BlockEntity be = ctx.targetEntity();
        IFluidHandler handler = Capabilities.FluidHandler.BLOCK.getCapability(
                level, ctx.targetPos, state, be, ctx.targetSide());
        if (handler != null) return handler;
        handler = Capabilities.FluidHandler.BLOCK.getCapability(
                level, ctx.targetPos, state, be, null);
        if (handler != null) return handler;
        for (Direction dir : Direction.values()) {
            handler = Capabilities.FluidHandler.BLOCK.getCapability(
                    level, ctx.targetPos, state, be, dir);
            if (handler != null) return handler;
        }
        return null;
    }

    private record Sample(long gameTime, long total) {}
}
