/*
 * Recognises a funnel block entity by a substring of its class name. It copies the item throughput
 * tracker's snapshot for the target position into itemThroughput, and writes nothing when the
 * tracker returns null.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.JsonObject;

import dev.nathan.telemetry.throughput.ItemThroughputTracker;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Reads the current sampling/funnel state of a Create funnel if present. */
public final class FunnelReader implements ProbeReader {
    @Override public String id() { return "funnel"; }

    @Override public boolean applies(ProbeContext ctx) {
        BlockEntity be = ctx.targetEntity();
        return be != null && be.getClass().getName().contains("funnel.FunnelBlockEntity");
    }

    @Override public void sample(ProbeContext ctx) {
        JsonObject obj = ItemThroughputTracker.snapshot(ctx.level, ctx.targetPos);
        if (obj != null) ctx.put("itemThroughput", obj);
    }
}
