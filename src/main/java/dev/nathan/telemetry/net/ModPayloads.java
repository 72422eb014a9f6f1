/*
 * Registers four payload types on one versioned channel: two server-to-client packets that open a
 * configuration screen and two client-to-server packets that save the settings back. The server
 * sends the open packets through sendOpen and sendOpenOc, and their handlers pass them to a client
 * hook class. Each handler defers its body to the game thread. The save handlers check that the
 * sender is within reach and that the block entity at the given position is an accepted device.
 * Only then do they apply the change and report the stored result to the player.
 */
package dev.nathan.telemetry.net;

import dev.nathan.telemetry.TelemetryMod;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModPayloads {
    private ModPayloads() {}

    /**
     * Adds onRegister as a listener on the given bus; if this is never called, none of the four
     * payload types is registered.
     */
    public static void register(IEventBus bus) {
        bus.addListener(ModPayloads::onRegister);
    }

    private static void onRegister(RegisterPayloadHandlersEvent event) {
        // Both sides register under this channel name and version string, so client and server
        // must agree on "1" for these payloads to be accepted.
        PayloadRegistrar reg = event.registrar("telemetry_monitors").versioned("1");
        reg.playToClient(OpenMonitorS2C.TYPE, OpenMonitorS2C.STREAM_CODEC,
                (p, c) -> handleOpen(p, c));
        reg.playToServer(SaveMonitorC2S.TYPE, SaveMonitorC2S.STREAM_CODEC,
                (p, c) -> handleSave(p, c));
        reg.playToClient(OpenOcProbeS2C.TYPE, OpenOcProbeS2C.STREAM_CODEC,
                (p, c) -> handleOpenOc(p, c));
        reg.playToServer(SaveOcProbeC2S.TYPE, SaveOcProbeC2S.STREAM_CODEC,
                (p, c) -> handleSaveOc(p, c));
    }

    /**
     * Delivers only to the given player, whose client handles it in handleOpen.
     */
    public static void sendOpen(ServerPlayer player, OpenMonitorS2C payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendOpenOc(ServerPlayer player, OpenOcProbeS2C payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    // Client hooks are reached by reflection so client-only classes never load on a dedicated server.
    private static void handleOpen(OpenMonitorS2C payload, IPayloadContext context) {
        // enqueueWork moves the body off the network thread onto the main game thread, where
        // screens and world state may be touched.
        context.enqueueWork(() -> {
            try {
                Class.forName("dev.nathan.telemetry.client.ClientHooks")
                        .getMethod("open", OpenMonitorS2C.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                // InvocationTargetException is a ReflectiveOperationException, so an exception
                // thrown inside open is logged here as well as a missing class or method.
                TelemetryMod.LOGGER.error("Failed opening telemetry screen", e);
            }
        });
    }

    private static void handleSave(SaveMonitorC2S payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // On a server-bound payload this is the sending player; any other kind of player makes
            // the save a no-op.
            if (!(context.player() instanceof ServerPlayer sp)) {
                return;
            }
            // Squared distance, so 64 means within 8 blocks of the block centre; farther saves are
            // dropped without a message. Tested before the lookup, so a far position never makes
            // the server load its chunk.
            if (sp.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64) {
                return;
            }
            // Checks the target really is a telemetry device, so packets naming other positions
            // change nothing.
            if (!(sp.level().getBlockEntity(payload.pos()) instanceof TelemetryDevice device)) {
                return;
            }
            // The reply reads pathUrl and requirePassword back from the device after configure, so
            // it reports what the device now holds rather than the packet's values.
            device.configure(payload.endpointId(), payload.password(), payload.requirePassword());
            sp.sendSystemMessage(Component.literal("Telemetry: " + device.pathUrl()
                    + (device.requirePassword() ? " (password required)" : " (open)")));
        });
    }

    private static void handleOpenOc(OpenOcProbeS2C payload, IPayloadContext context) {
        // Same reflective path as handleOpen, but it calls openOc and logs its own message on
        // failure.
        context.enqueueWork(() -> {
            try {
                Class.forName("dev.nathan.telemetry.client.ClientHooks")
                        .getMethod("openOc", OpenOcProbeS2C.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException e) {
                TelemetryMod.LOGGER.error("Failed opening OC probe screen", e);
            }
        });
    }

    private static void handleSaveOc(SaveOcProbeC2S payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sp)) {
                return;
            }
            // Tested before the lookup, so a far position never makes the server load its chunk.
            if (sp.distanceToSqr(payload.pos().getX() + 0.5, payload.pos().getY() + 0.5, payload.pos().getZ() + 0.5) > 64) {
                return;
            }
            // Null when no block entity stands at the position, which ends the save without a
            // message.
            var be = sp.level().getBlockEntity(payload.pos());
            if (be == null) {
                return;
            }
            // Matched by class name so the optional OC2/bridge classes need not be loaded here.
            String name = be.getClass().getName();
            // Only these three exact runtime class names pass; a subclass has a different name and
            // is refused.
            if (!name.equals("dev.nathan.telemetry.oc2.OcProbeBlock$OcProbeBlockEntity")
                    && !name.equals("dev.nathan.telemetry.oc2.OcActuatorBlock$OcActuatorBlockEntity")
                    && !name.equals("dev.nathan.telemetry.bridge.CcOcBridgeBlock$CcOcBridgeBlockEntity")) {
                return;
            }
            try {
                // If configureName succeeds but the deviceName lookup or call fails, the new name
                // is already stored, yet no message is sent and the error is only logged.
                be.getClass().getMethod("configureName", String.class).invoke(be, payload.deviceName());
                sp.sendSystemMessage(Component.literal("Telemetry: find(\"" + be.getClass().getMethod("deviceName").invoke(be) + "\") / peripheral — reboot OC if the old name sticks"));
            } catch (ReflectiveOperationException e) {
                TelemetryMod.LOGGER.error("Failed saving OC device name", e);
            }
        });
    }
}
