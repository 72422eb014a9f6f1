/*
 * Reports a rotating block's speed, stress and overstress state under kinetics by calling its
 * public methods through reflection. It then adds network-wide stress, capacity and size when the
 * network can be read. A block qualifies when the kinetic base class appears anywhere in its
 * superclass chain. A per-block getter that fails reads as 0 or false, so those values can mean a
 * missing reading.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Reads Create KineticBlockEntity state via reflection on its public methods. */
public final class KineticReader implements ProbeReader {
    @Override public String id() { return "kinetics"; }

    @Override public boolean applies(ProbeContext ctx) {
        BlockEntity be = ctx.targetEntity();
        return be != null && isKinetic(be);
    }

    @Override public void sample(ProbeContext ctx) {
        BlockEntity be = ctx.targetEntity();
        // Repeats the applies check, so a direct call on a non-kinetic target writes nothing.
        if (be == null || !isKinetic(be)) return;

        JsonObject out = new JsonObject();
        out.addProperty("speed", invokeFloat(be, "getSpeed"));
        out.addProperty("theoreticalSpeed", invokeFloat(be, "getTheoreticalSpeed"));
        out.addProperty("stressApplied", invokeFloat(be, "calculateStressApplied"));
        out.addProperty("addedCapacity", invokeFloat(be, "calculateAddedStressCapacity"));
        out.addProperty("overstressed", invokeBoolean(be, "isOverStressed"));
        // Stays 0 unless the network read below succeeds and overwrites it.
        out.addProperty("networkSize", 0);

        try {
            // All three network values are read before any key is written. A reflective failure
            // therefore leaves out every network key, and networkSize stays 0.
            Method getNet = be.getClass().getMethod("getOrCreateNetwork");
            Object net = getNet.invoke(be);
            if (net != null) {
                float stress = ((Number) net.getClass().getMethod("calculateStress").invoke(net)).floatValue();
                float capacity = ((Number) net.getClass().getMethod("calculateCapacity").invoke(net)).floatValue();
                int size = (Integer) net.getClass().getMethod("getSize").invoke(net);
                out.addProperty("networkStress", stress);
                out.addProperty("networkCapacity", capacity);
                out.addProperty("networkSize", size);
                // Convenience: compute total SU usage & remaining on the network.
                out.addProperty("suUsage", stress);
                // Can be negative when stress exceeds capacity. For example, 256 capacity against
                // 300 stress gives -44.
                out.addProperty("suRemaining", capacity - stress);
            }
        } catch (ReflectiveOperationException ignored) {
            // Network API unavailable — leave per-BE values only.
        }

        ctx.put("kinetics", out);
    }

    /**
     * Compares class names up the superclass chain, so subclasses match without referring to the
     * base class type.
     */
    private static boolean isKinetic(BlockEntity be) {
        Class<?> cls = be.getClass();
        while (cls != null) {
            if (cls.getName().equals("com.simibubi.create.content.kinetics.base.KineticBlockEntity")) return true;
            cls = cls.getSuperclass();
        }
        return false;
    }

    private static float invokeFloat(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return ((Number) m.invoke(target)).floatValue();
        } catch (ReflectiveOperationException e) {
            return 0f;
        }
    }

    private static boolean invokeBoolean(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return (boolean) m.invoke(target);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
