/*
 * Registers an operator-only /telemetry list command. It reports each loaded probe and actuator in
 * the caller's level as one chat line, then a total. The HTTP devices are read directly from their
 * classes' loaded sets. OpenComputers devices are found by class name through reflection, and only
 * when the oc2r mod is loaded, so this class does not link against them. The total is also the
 * command's result.
 */
package dev.nathan.telemetry.command;

import com.mojang.brigadier.CommandDispatcher;

import dev.nathan.telemetry.block.ActuatorBlockEntity;
import dev.nathan.telemetry.block.ProbeBlockEntity;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

/**
 * {@code /telemetry list} — enumerate loaded telemetry devices in the caller's level.
 */
public final class TelemetryCommands {
    private TelemetryCommands() {
    }

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("telemetry")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("list")
                        .executes(ctx -> {
                            int n = 0;
                            for (final ProbeBlockEntity be : ProbeBlockEntity.loaded()) {
                                // Levels are compared by identity, so devices in other dimensions
                                // are skipped and not counted.
                                if (be.getLevel() != ctx.getSource().getLevel()) continue;
                                n++;
                                final String msg = "probe "
                                        + be.getBlockPos().toShortString()
                                        + " → " + be.pathUrl()
                                        + (be.requirePassword() ? " [password]" : "");
                                // sendSuccess takes a supplier, so the message is built first into
                                // a final local; false keeps it from being broadcast to other
                                // operators.
                                ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                            }
                            for (final ActuatorBlockEntity be : ActuatorBlockEntity.loaded()) {
                                if (be.getLevel() != ctx.getSource().getLevel()) continue;
                                n++;
                                final String msg = "actuator "
                                        + be.getBlockPos().toShortString()
                                        + " → POST " + be.pathUrl()
                                        + " RS " + be.power()
                                        + (be.requirePassword() ? " [password]" : "");
                                ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                            }
                            if (ModList.get().isLoaded("oc2r")) {
                                n += listOcDevices(ctx.getSource());
                            }
                            // n changes inside the loops, so it is copied to a final local that
                            // the lambda may capture.
                            final int total = n;
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal(total + " loaded device(s)."), false);
                            // Returning the count lets command blocks and /execute store read it.
                            return total;
                        })));
    }

    /** Reflective to avoid OC2 classloading unless OC2R is present. */
    private static int listOcDevices(final CommandSourceStack src) {
        return listOcKind(src,
                "dev.nathan.telemetry.oc2.OcProbeBlock$OcProbeBlockEntity",
                "oc_probe", "telemetry")
                + listOcKind(src,
                "dev.nathan.telemetry.oc2.OcActuatorBlock$OcActuatorBlockEntity",
                "oc_actuator", "telemetry_actuator");
    }

    private static int listOcKind(final CommandSourceStack src, final String className,
                                   final String kind, final String fallback) {
        try {
            // Loading by name keeps OC2R types out of this class's linkage. A missing class or
            // loaded method throws a reflective exception, and that kind then counts as 0.
            final Class<?> cls = Class.forName(className);
            // loaded is static, hence the null receiver.
            final Set<?> loaded = (Set<?>) cls.getMethod("loaded").invoke(null);
            int n = 0;
            for (final Object obj : loaded) {
                final BlockEntity be = (BlockEntity) obj;
                if (be.getLevel() != src.getLevel()) continue;
                n++;
                String name = "";
                try {
                    // A blank name falls back to the shared bus name: an oc_probe with no name
                    // prints find("telemetry").
                    name = String.valueOf(be.getClass().getMethod("deviceName").invoke(be));
                } catch (final ReflectiveOperationException ignored) {
                    // No deviceName accessor: fall back to the shared bus name.
                }
                final String msg = kind + " "
                        + be.getBlockPos().toShortString()
                        + " → OC2R find(\"" + (name.isBlank() ? fallback : name) + "\")";
                src.sendSuccess(() -> Component.literal(msg), false);
            }
            return n;
        } catch (final ReflectiveOperationException ignored) {
            return 0;
        }
    }
}
