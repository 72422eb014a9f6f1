// Stand-in for NeoForge's PacketDistributor: encodes a payload, decodes it and runs the other side's handler.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Unlike NeoForge, which sends payloads over a network connection, this stub encodes and decodes
 * each payload in one process and runs the receiver's handler directly, first making the target
 * server player the client's player.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    /** The client of this player receives the payload on the client thread. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft.getInstance().player = player;
        deliver(payload, true, player, Minecraft.getInstance());
    }

    /** The server receives the payload from the client's player on the server thread. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player player = Minecraft.getInstance().player;
        deliver(payload, false, player, ((ServerPlayer) player).serverLevel().getServer());
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toClient, Player player, Executor thread) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("No " + (toClient ? "clientbound" : "serverbound") + " payload registered for " + payload.type().id());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, thread); }
        });
    }
}
