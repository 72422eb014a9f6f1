/*
 * Reads, changes and reports the item filter of a Create machine at a block position as JSON
 * objects. The public methods first locate the block entity's FilteringBehaviour through find,
 * which returns either a usable target or a ready error object. applySpec and clear then build a
 * new filter stack and pass it to setFilter, which applies it, saves it, pushes a block update and
 * describes the result. A single item becomes a plain item filter, while a blacklist or several
 * items are written into the Create Filter item already in the slot. Sided behaviours are
 * addressed per side.
 */
package dev.nathan.telemetry.create;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Generic control for Create / 通用机器过滤控制 —— drives FilteringBehaviour for any machine. */
public final class CreateFilters {
    private CreateFilters() {}

    /**
     * A list is needed when blacklisting or when more than one item is given, and it can only live
     * in the components of a Filter item already in the slot. For example, the spec
     * ["minecraft:stone","minecraft:dirt"] over a plain stone filter returns the error, but over a
     * Filter item it writes both ids into it. Unknown ids make parseItems throw, and the exception
     * is not caught here.
     */
    public static JsonObject applySpec(Level level, BlockPos pos, Direction side, JsonElement spec, JsonObject body) {
        JsonObject err = new JsonObject();
        FilteringTarget tgt = find(level, pos);
        if (tgt.error != null) return tgt.error;
        List<ItemStack> items = parseItems(spec);
        boolean blacklist = isBlacklist(spec, body);
        boolean useList = blacklist || items.size() > 1;
        ItemStack current = currentFilter(tgt.filtering, side);
        ItemStack result;
        if (useList) {
            if (!isListFilterItem(current)) {
                err.addProperty("ok", false);
                err.addProperty("error", "put a Filter item in the machine first");
                return err;
            }
            result = writeList(current, items, blacklist);
        } else {
            // One item or none while a Filter item is present rewrites its list as a whitelist
            // instead of swapping the Filter item out.
            if (isListFilterItem(current)) {
                result = writeList(current, items, false);
            } else {
                // An empty spec here clears a plain filter.
                result = items.isEmpty() ? ItemStack.EMPTY : items.getFirst();
            }
        }
        return setFilter(level, tgt, side, result);
    }

    /**
     * A Filter item stays in the slot with an empty list and its blacklist flag removed, while any
     * other filter is replaced by an empty stack.
     */
    public static JsonObject clear(Level level, BlockPos pos, Direction side) {
        FilteringTarget tgt = find(level, pos);
        if (tgt.error != null) return tgt.error;
        ItemStack current = currentFilter(tgt.filtering, side);
        if (isListFilterItem(current)) return setFilter(level, tgt, side, writeList(current, List.of(), false));
        return setFilter(level, tgt, side, ItemStack.EMPTY);
    }

    /**
     * Unlike find, this returns an empty object with no "ok" key when there is no machine or no
     * filter behaviour.
     */
    public static JsonObject snapshot(Level level, BlockPos pos, Direction side) {
        JsonObject out = new JsonObject();
        if (!(level.getBlockEntity(pos) instanceof SmartBlockEntity smart)) return out;
        FilteringBehaviour fb = smart.getBehaviour(FilteringBehaviour.TYPE);
        if (fb == null) return out;
        describe(out, fb, side);
        return out;
    }

    /**
     * Callers must check error first, because smart and filtering are null whenever it is set.
     */
    private static FilteringTarget find(Level level, BlockPos pos) {
        JsonObject err = new JsonObject();
        if (!(level.getBlockEntity(pos) instanceof SmartBlockEntity smart)) {
            err.addProperty("ok", false);
            err.addProperty("error", "target is not a Create machine with a filter");
            return new FilteringTarget(null, null, err);
        }
        FilteringBehaviour fb = smart.getBehaviour(FilteringBehaviour.TYPE);
        if (fb == null) {
            err.addProperty("ok", false);
            err.addProperty("error", "Create machine has no filter slot");
            return new FilteringTarget(null, null, err);
        }
        return new FilteringTarget(smart, fb, null);
    }

    private static JsonObject setFilter(Level level, FilteringTarget tgt, Direction side, ItemStack stack) {
        JsonObject out = new JsonObject();
        boolean ok;
        // The side-specific setter is tried first, and if it refuses, the side-less setFilter is
        // used as a fallback.
        if (tgt.filtering instanceof SidedFilteringBehaviour sided) {
            ok = sided.setFilter(side, stack);
            if (!ok) ok = sided.setFilter(stack);
        } else {
            ok = tgt.filtering.setFilter(stack);
        }
        if (!ok) {
            out.addProperty("ok", false);
            out.addProperty("error", "filter was rejected");
            return out;
        }
        // Marks the entity dirty and sends a block update with UPDATE_ALL so the change is saved
        // and clients see it.
        tgt.smart.setChanged();
        BlockState st = level.getBlockState(tgt.smart.getBlockPos());
        level.sendBlockUpdated(tgt.smart.getBlockPos(), st, st, Block.UPDATE_ALL);
        out.addProperty("ok", true);
        describe(out, tgt.filtering, side);
        return out;
    }

    /**
     * Accepts a single id string, an array of ids in which non-primitive entries are skipped, or
     * an object with an "items" array or an "item" id. JSON null and any other shape give an empty
     * list.
     */
    private static List<ItemStack> parseItems(JsonElement spec) {
        List<ItemStack> result = new ArrayList<>();
        if (spec == null || spec.isJsonNull()) return result;
        if (spec.isJsonPrimitive()) {
            result.add(itemStack(spec.getAsString()));
            return result;
        }
        if (spec.isJsonArray()) {
            for (JsonElement e : spec.getAsJsonArray()) if (e.isJsonPrimitive()) result.add(itemStack(e.getAsString()));
            return result;
        }
        if (spec.isJsonObject()) {
            JsonObject o = spec.getAsJsonObject();
            if (o.has("items") && o.get("items").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("items")) result.add(itemStack(e.getAsString()));
            } else if (o.has("item")) result.add(itemStack(o.get("item").getAsString()));
        }
        return result;
    }

    private static boolean isBlacklist(JsonElement spec, JsonObject body) {
        // A "blacklist" key in the spec object takes precedence over the one in the request body.
        if (spec != null && spec.isJsonObject() && spec.getAsJsonObject().has("blacklist")) {
            return spec.getAsJsonObject().get("blacklist").getAsBoolean();
        }
        // With the key in neither place, the filter is a whitelist.
        return body != null && body.has("blacklist") && body.get("blacklist").getAsBoolean();
    }

    private static ItemStack currentFilter(FilteringBehaviour fb, Direction side) {
        if (fb instanceof SidedFilteringBehaviour sided) return sided.getFilter(side);
        return fb.getFilter();
    }

    /**
     * Only Create's Filter item carries a list; every other stack is treated as a single-item
     * filter.
     */
    private static boolean isListFilterItem(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() == AllItems.FILTER.get();
    }

    /**
     * Works on a one-item copy, so the machine's stack is not changed until setFilter applies the
     * result. The blacklist component is set only when it is true and removed otherwise, so
     * describe reports "blacklist" for blacklists alone.
     */
    private static ItemStack writeList(ItemStack filterItem, List<ItemStack> items, boolean blacklist) {
        ItemStack out = filterItem.copy();
        out.setCount(1);
        out.set(AllDataComponents.FILTER_ITEMS, ItemContainerContents.fromItems(items));
        if (blacklist) out.set(AllDataComponents.FILTER_ITEMS_BLACKLIST, true);
        else out.remove(AllDataComponents.FILTER_ITEMS_BLACKLIST);
        return out;
    }

    /**
     * ResourceLocation.parse rejects malformed ids, and a lookup that yields air is treated as an
     * unknown item and raised as IllegalArgumentException.
     */
    private static ItemStack itemStack(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == Items.AIR) throw new IllegalArgumentException("unknown item " + id);
        return new ItemStack(item);
    }

    /**
     * "filter" holds the id of the item in the slot, and "filterItems" holds the ids it matches:
     * the listed contents for a Filter item, or the item itself otherwise. An empty filter gives
     * "" and [] with no "count", and any other filter also gets "count" from the behaviour's
     * amount.
     */
    private static void describe(JsonObject out, FilteringBehaviour fb, Direction side) {
        ItemStack f = currentFilter(fb, side);
        if (f == null || f.isEmpty()) {
            out.addProperty("filter", "");
            out.add("filterItems", new JsonArray());
            return;
        }
        out.addProperty("filter", BuiltInRegistries.ITEM.getKey(f.getItem()).toString());
        JsonArray arr = new JsonArray();
        if (isListFilterItem(f)) {
            ItemContainerContents cont = f.get(AllDataComponents.FILTER_ITEMS);
            if (cont != null) cont.nonEmptyItems().forEach(s -> arr.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));
            Boolean bl = f.get(AllDataComponents.FILTER_ITEMS_BLACKLIST);
            if (Boolean.TRUE.equals(bl)) out.addProperty("blacklist", true);
        } else {
            arr.add(BuiltInRegistries.ITEM.getKey(f.getItem()).toString());
        }
        out.add("filterItems", arr);
        out.addProperty("count", fb.getAmount());
    }

    /**
     * Either smart and filtering are set and error is null, or both are null and error holds the
     * response to return.
     */
    private record FilteringTarget(SmartBlockEntity smart, FilteringBehaviour filtering, JsonObject error) {}
}
