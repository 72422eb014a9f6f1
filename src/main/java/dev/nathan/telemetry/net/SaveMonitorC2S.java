/*
 * Sends the endpoint screen's edited id, password and require flag, keyed by block position, from
 * client to server. The fields match OpenMonitorS2C without the bind hint, and write and the
 * buffer constructor must keep the same order through STREAM_CODEC.
 */
package dev.nathan.telemetry.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the id and password settings entered in the endpoint screen. */
public record SaveMonitorC2S(BlockPos pos, String endpointId, String password, boolean requirePassword)
        implements CustomPacketPayload {
    public static final Type<SaveMonitorC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("telemetry_monitors", "save_monitor"));
    public static final StreamCodec<FriendlyByteBuf, SaveMonitorC2S> STREAM_CODEC =
            CustomPacketPayload.codec(SaveMonitorC2S::write, SaveMonitorC2S::new);

    private SaveMonitorC2S(FriendlyByteBuf buf) {
        // Argument order is the read order: position, id, password, then flag, matching write.
        this(buf.readBlockPos(), buf.readUtf(), buf.readUtf(), buf.readBoolean());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(endpointId);
        buf.writeUtf(password);
        buf.writeBoolean(requirePassword);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
