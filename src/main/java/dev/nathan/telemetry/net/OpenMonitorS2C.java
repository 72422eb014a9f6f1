/*
 * Carries a block position, endpoint id, password, require-password flag and bind hint from server
 * to client, encoded through STREAM_CODEC by the paired write method and private buffer
 * constructor. The buffer has no field tags, so the read order must match the write order field
 * for field; changing either side alone shifts every later read.
 */
package dev.nathan.telemetry.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: opens the endpoint screen for a probe or actuator with its current settings. */
public record OpenMonitorS2C(BlockPos pos, String endpointId, String password, boolean requirePassword, String bindHint)
        implements CustomPacketPayload {
    /**
     * Each payload in this package has its own path under the same namespace, and that id selects
     * this codec on receipt.
     */
    public static final Type<OpenMonitorS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("telemetry_monitors", "open_monitor"));
    public static final StreamCodec<FriendlyByteBuf, OpenMonitorS2C> STREAM_CODEC =
            CustomPacketPayload.codec(OpenMonitorS2C::write, OpenMonitorS2C::new);

    private OpenMonitorS2C(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads run in write's order: position, id,
        // password, flag, hint.
        this(buf.readBlockPos(), buf.readUtf(), buf.readUtf(), buf.readBoolean(), buf.readUtf());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(endpointId);
        buf.writeUtf(password);
        buf.writeBoolean(requirePassword);
        buf.writeUtf(bindHint);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
