/*
 * Carries a block position, device name and hint from server to client, serialized by write and
 * read back by the private buffer constructor through STREAM_CODEC. The two must keep the same
 * field order, since the buffer holds the values back to back with nothing marking which is which.
 */
package dev.nathan.telemetry.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: opens the device name screen of an OC probe, actuator or bridge. */
public record OpenOcProbeS2C(BlockPos pos, String deviceName, String hint) implements CustomPacketPayload {
    public static final Type<OpenOcProbeS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("telemetry_monitors", "open_oc_probe"));
    public static final StreamCodec<FriendlyByteBuf, OpenOcProbeS2C> STREAM_CODEC =
            CustomPacketPayload.codec(OpenOcProbeS2C::write, OpenOcProbeS2C::new);

    private OpenOcProbeS2C(FriendlyByteBuf buf) {
        // Reads position, device name, then hint, in the same order that write emits them.
        this(buf.readBlockPos(), buf.readUtf(), buf.readUtf());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(deviceName);
        buf.writeUtf(hint);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
