/*
 * Turns the target block entity, or failing that an external cable tracked at the target position,
 * into an electrics JSON object. It calls getters by reflection, so nothing here links to the
 * electrics classes at compile time. applies runs the same lookup as sample but stores nothing, so
 * each sampling pass does the reflective reads twice. Block entities are matched by exact class
 * name. When both volts and amps were read, sample adds watts and copies that figure into
 * fePerTickApprox.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Reads Feelectrics cable/transformer/source state via Block Entities and the ExternalCableTracker. */
public final class ElectricsReader implements ProbeReader {
    @Override public String id() { return "electrics"; }

    @Override public boolean applies(ProbeContext ctx) {
        // A false second argument makes sampleInto build the object and throw it away, returning
        // only whether any source matched.
        return sampleInto(ctx, false); // dry run check
    }

    @Override public void sample(ProbeContext ctx) {
        sampleInto(ctx, true);
    }

    /**
     * Returns true once a block entity or external cable matched, even if every getter failed and
     * the object holds only kind. The object is stored under electrics only when real is set.
     */
    private boolean sampleInto(ProbeContext ctx, boolean real) {
        JsonObject out = new JsonObject();
        boolean any = false;

        BlockEntity be = ctx.targetEntity();
        // A null block entity goes straight to the tracker lookup.
        if (be != null && readBlockEntity(be, out)) any = true;

        // Fall back to a cable tracked by the ExternalCableTracker at the target position.
        if (!any && readExternalCable(ctx.level, ctx.targetPos, out)) any = true;

        if (any && real) {
            // Only kinds whose volts and amps getters both succeeded get watts. For example, 240
            // volts times 2.5 amps gives 600. For a transformer this uses the secondary side.
            if (out.has("volts") && out.has("amps")) {
                double watts = out.get("volts").getAsDouble() * out.get("amps").getAsDouble();
                out.addProperty("watts", watts);
                // The watts figure is reused unchanged as the per-tick estimate, with no
                // conversion factor applied.
                out.addProperty("fePerTickApprox", watts);
            }
            ctx.put("electrics", out);
        }
        return any;
    }

    private static boolean readBlockEntity(BlockEntity be, JsonObject out) {
        // Matching uses the exact runtime class name, so a subclass of any listed class falls
        // through to false.
        String cls = be.getClass().getName();
        if (cls.equals("dev.nathan.feelectrics.block.ElectricCableBlockEntity")) {
            putDouble(out, "volts", invokeDouble(be, "voltage"));
            putDouble(out, "amps", invokeDouble(be, "amperage"));
            // invokeBoolean gives false when the getter is missing or throws, so false here can
            // also mean the read failed.
            out.addProperty("transferAllowed", invokeBoolean(be, "transferAllowed"));
            out.addProperty("kind", "cable");
            return true;
        }
        if (cls.equals("dev.nathan.feelectrics.block.TransformerBlockEntity")) {
            putDouble(out, "primaryVolts", invokeDouble(be, "primaryVoltage"));
            putDouble(out, "secondaryVolts", invokeDouble(be, "secondaryVoltage"));
            putDouble(out, "primaryAmps", invokeDouble(be, "primaryAmps"));
            putDouble(out, "secondaryAmps", invokeDouble(be, "secondaryAmps"));
            out.addProperty("kind", "transformer");
            // The secondary side is also written as volts and amps so the shared watts calculation
            // sees the transformer's output; a failed getter leaves its key out.
            putDouble(out, "volts", invokeDouble(be, "secondaryVoltage"));
            putDouble(out, "amps", invokeDouble(be, "secondaryAmps"));
            return true;
        }
        if (cls.equals("dev.nathan.feelectrics.block.CombinerBlockEntity")
                || cls.equals("dev.nathan.feelectrics.block.BankOutputBlockEntity")) {
            putDouble(out, "volts", invokeDouble(be, "outputVoltage"));
            putDouble(out, "amps", invokeDouble(be, "outputAmps"));
            out.addProperty("kind", "source");
            return true;
        }
        if (cls.equals("dev.nathan.feelectrics.block.CurrentRegulatorBlockEntity")) {
            putDouble(out, "volts", invokeDouble(be, "inputVoltage"));
            // Volts come from the input side but amps from the output side, so the shared watts
            // figure combines the two.
            putDouble(out, "amps", invokeDouble(be, "outputAmps"));
            putDouble(out, "inputAmps", invokeDouble(be, "inputAmps"));
            out.addProperty("kind", "regulator");
            return true;
        }
        if (cls.equals("dev.nathan.feelectrics.block.BmsBlockEntity")) {
            putDouble(out, "volts", invokeDouble(be, "outputVoltage"));
            putDouble(out, "amps", invokeDouble(be, "outputAmps"));
            putDouble(out, "inputVolts", invokeDouble(be, "inputVoltage"));
            putDouble(out, "inputAmps", invokeDouble(be, "inputAmps"));
            out.addProperty("kind", "bms");
            return true;
        }
        // An unrecognised class leaves out untouched, which lets the caller try the tracker.
        return false;
    }

    /**
     * Looks up the tracker's static get(Level, BlockPos) by reflection. A missing class or method,
     * or an exception thrown inside any invoked call, makes it return false.
     */
    private static boolean readExternalCable(Level level, BlockPos pos, JsonObject out) {
        try {
            Class<?> trackerCls = Class.forName("dev.nathan.feelectrics.network.ExternalCableTracker");
            Method get = trackerCls.getMethod("get", Level.class, BlockPos.class);
            Object entry = get.invoke(null, level, pos);
            if (entry == null) return false;
            double volts = ((Number) entry.getClass().getMethod("voltage").invoke(entry)).doubleValue();
            double amps = ((Number) entry.getClass().getMethod("amperage").invoke(entry)).doubleValue();
            // An entry is treated as absent only when neither value is positive. Zero volts with
            // zero amps is skipped, but zero volts with 3 amps is still reported.
            if (volts <= 0 && amps <= 0) return false;
            out.addProperty("volts", volts);
            out.addProperty("amps", amps);
            out.addProperty("kind", "external_cable");
            return true;
        } catch (ReflectiveOperationException e) {
            return false; // Feelectrics not present
        }
    }

    /**
     * Skips keys whose getter failed, so an absent key means unreadable rather than zero.
     */
    private static void putDouble(JsonObject out, String key, Double value) {
        if (value != null) out.addProperty(key, value);
    }

    /**
     * Returns null rather than zero on any reflective failure, which lets putDouble omit the key.
     * Any Number return type is widened to double.
     */
    private static Double invokeDouble(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return ((Number) m.invoke(target)).doubleValue();
        } catch (ReflectiveOperationException e) {
            return null;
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
