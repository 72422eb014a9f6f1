/*
 * Sends an edited device name for the block at a position from client to server, serialized by
 * write and decoded by the buffer constructor through STREAM_CODEC in the same two-field order.
 */
package dev.nathan.telemetry.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the device name entered in the OC screen. */
public record SaveOcProbeC2S(BlockPos pos, String deviceName) implements CustomPacketPayload {
    public static final Type<SaveOcProbeC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("telemetry_monitors", "save_oc_probe"));
    public static final StreamCodec<FriendlyByteBuf, SaveOcProbeC2S> STREAM_CODEC =
            CustomPacketPayload.codec(SaveOcProbeC2S::write, SaveOcProbeC2S::new);

    private SaveOcProbeC2S(FriendlyByteBuf buf) {
        // Reads the position first, then the name, mirroring write.
        this(buf.readBlockPos(), buf.readUtf());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(deviceName);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
