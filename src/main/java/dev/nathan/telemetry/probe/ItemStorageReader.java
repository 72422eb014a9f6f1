/*
 * Finds an item handler on the target block and reports the slot count, total item count, summed
 * slot limits and a per-item tally under items. The total is stored per dimension and position, so
 * consecutive samples give an items-per-tick rate, which is zero on the first sample. The tally
 * keeps the order in which ids first appear in slot order, and is cut off after a fixed number of
 * distinct ids.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** Reads item handler capabilities, including hoppers, funnels, and mod inventories. */
public final class ItemStorageReader implements ProbeReader {
    /**
     * Caps how many distinct item ids are written to contents. Items beyond the cap still count
     * toward totalCount.
     */
    private static final int MAX_CONTENT_TYPES = 64;
    private final Map<String, Sample> previous = new ConcurrentHashMap<>();

    @Override public String id() { return "items"; }

    @Override public boolean applies(ProbeContext ctx) {
        return find(ctx) != null;
    }

    @Override public void sample(ProbeContext ctx) {
        IItemHandler handler = find(ctx);
        if (handler == null) return;

        Map<String, Long> contents = new LinkedHashMap<>();
        long total = 0;
        long capacity = 0;
        int slots = handler.getSlots();
        for (int i = 0; i < slots; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            // Slot limits are added before the empty check, so empty slots still count toward
            // capacity.
            capacity += handler.getSlotLimit(i);
            if (stack.isEmpty()) continue;
            total += stack.getCount();
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // merge adds up counts for the same id across slots, so 64 and 32 of one item in two
            // slots become a single entry of 96. The LinkedHashMap keeps the order in which ids
            // first appeared.
            contents.merge(id == null ? "unknown" : id.toString(), (long) stack.getCount(), Long::sum);
        }

        String key = ctx.level.dimension().location() + "@" + ctx.targetPos.asLong();
        // The old sample is swapped out here. For example, 100 items falling to 40 over 30 ticks
        // gives -2 per tick and -40 per second.
        Sample previousSample = previous.put(key, new Sample(ctx.level.getGameTime(), total));
        double itemsPerTick = 0.0;
        if (previousSample != null) {
            // Clamped to at least one tick to avoid dividing by zero on same-tick samples.
            long dt = Math.max(1, ctx.level.getGameTime() - previousSample.gameTime);
            itemsPerTick = (total - previousSample.total) / (double) dt;
        }

        JsonObject obj = new JsonObject();
        obj.addProperty("slots", slots);
        obj.addProperty("totalCount", total);
        obj.addProperty("capacity", capacity);
        obj.addProperty("itemsPerTick", itemsPerTick);
        obj.addProperty("itemsPerSecond", itemsPerTick * 20.0);

        JsonArray list = new JsonArray();
        int emitted = 0;
        for (Map.Entry<String, Long> entry : contents.entrySet()) {
            // emitted is compared before it is incremented, so exactly the first MAX_CONTENT_TYPES
            // ids are written and the loop stops on the next one.
            if (emitted++ >= MAX_CONTENT_TYPES) break;
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.getKey());
            item.addProperty("count", entry.getValue());
            list.add(item);
        }
        obj.add("contents", list);
        ctx.put("items", obj);
    }

    /**
     * Tries the face toward the monitor, then the unsided query, then each direction, returning
     * the first handler or null.
     */
    static IItemHandler find(ProbeContext ctx) {
        Level level = ctx.level;
        BlockState state = ctx.targetState();
        BlockEntity be = ctx.targetEntity();
        IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(
                level, ctx.targetPos, state, be, ctx.targetSide());
        if (handler != null) return handler;
        handler = Capabilities.ItemHandler.BLOCK.getCapability(
                level, ctx.targetPos, state, be, null);
        if (handler != null) return handler;
        for (Direction dir : Direction.values()) {
            handler = Capabilities.ItemHandler.BLOCK.getCapability(
                    level, ctx.targetPos, state, be, dir);
            if (handler != null) return handler;
        }
        return null;
    }

    private record Sample(long gameTime, long total) {}
}
