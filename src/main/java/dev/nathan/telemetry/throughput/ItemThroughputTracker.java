/*
 * Counts items moved through each block position, per dimension, and turns those counts into a
 * per-second rate on demand. record adds each stack's count to a shared counter keyed by dimension
 * name and packed position. snapshot reports the rate for that counter, then zeroes it and
 * restarts its window. Each counter is locked while it is read or written.
 */
package dev.nathan.telemetry.throughput;

import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Lightweight item throughput tracking using an explicit record API.
 *
 * <p>Implementation nodes (hoppers, pipes, etc.) can call {@link #record} when
 * they transfer a stack. Each {@link #snapshot} reports the rate since the
 * previous snapshot for that position and then starts a new window.
 */
public final class ItemThroughputTracker {
    private static final ConcurrentHashMap<Key, Counter> COUNTERS = new ConcurrentHashMap<>();

    private ItemThroughputTracker() {
    }

    public static void record(Level level, BlockPos pos, ItemStack stack) {
        if (level == null || level.isClientSide || stack == null || stack.isEmpty()) {
            return;
        }
        Key key = new Key(level.dimension().location().toString(), pos.asLong());
        Counter counter = COUNTERS.computeIfAbsent(key, ignored -> new Counter());
        synchronized (counter) {
            // Zero means no window has begun, so the first record starts the clock; after a
            // snapshot the window starts at that snapshot instead.
            if (counter.windowStartMs == 0L) {
                counter.windowStartMs = System.currentTimeMillis();
            }
            counter.count += stack.getCount();
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Keeps only the most recent item; an item with no registry key is reported as
            // "unknown".
            counter.lastItem = itemId == null ? "unknown" : itemId.toString();
        }
    }

    public static JsonObject snapshot(Level level, BlockPos pos) {
        Key key = new Key(level.dimension().location().toString(), pos.asLong());
        Counter counter = COUNTERS.get(key);
        JsonObject out = new JsonObject();
        // A position with no counter reports zero and omits windowItems.
        if (counter == null) {
            out.addProperty("itemsPerSecond", 0);
            out.addProperty("lastItem", "");
            return out;
        }
        synchronized (counter) {
            // For example, 40 items over 2000 ms gives 20.0; the 1 ms floor avoids dividing by
            // zero.
            long elapsedMs = Math.max(1L, System.currentTimeMillis() - counter.windowStartMs);
            out.addProperty("itemsPerSecond", counter.count * 1000.0 / elapsedMs);
            out.addProperty("windowItems", counter.count);
            out.addProperty("lastItem", counter.lastItem == null ? "" : counter.lastItem);
            // Resetting under the same lock means each snapshot covers only the items since the
            // previous one.
            counter.count = 0L;
            counter.windowStartMs = System.currentTimeMillis();
        }
        return out;
    }

    private static final class Counter {
        long windowStartMs;
        long count;
        String lastItem = "";
    }

    private record Key(String dimension, long pos) {
    }
}
