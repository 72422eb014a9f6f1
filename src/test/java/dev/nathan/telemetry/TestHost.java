/*
 * Starts the mod under a test host for a chosen side and set of mods, after writing a config that
 * binds the HTTP server to loopback on a free port, and gives the tests shared helpers for the
 * level, ticking, placing blocks, making players and sending HTTP requests. bootWithConfig sets
 * the static port, configDir and host fields that every other helper reads, so one of the boot
 * methods must run first. Requests are sent asynchronously while the calling thread keeps ticking
 * the server, so a request that needs the server thread can finish.
 */
package dev.nathan.telemetry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;

import org.jetbrains.annotations.Nullable;

import standin.StandInHost;

/** Boots the mod once per test class (each runs in its own JVM) on a free loopback port. */
public final class TestHost {
    /**
     * One client is shared by all requests, and tests use it directly when they must send without
     * ticking.
     */
    public static final HttpClient HTTP = HttpClient.newHttpClient();
    public static Path configDir;
    public static int port;
    public static StandInHost host;

    private TestHost() {
    }

    public static StandInHost boot(Dist dist, String... mods) {
        // The %d in the config text is replaced with the free port.
        return bootWithConfig("{\"bindAddress\":\"127.0.0.1\",\"port\":%d}", dist, mods);
    }

    /** Boots with the given config file text, where %d stands for a free port. */
    public static StandInHost bootWithConfig(String config, Dist dist, String... mods) {
        // Port 0 asks the OS for a free port; the socket closes at the end of the try, so the mod
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            configDir = Files.createTempDirectory("telemetry-config");
            // formatted takes only the port, so the config text needs one %d and any literal
            // percent sign must be written as %%.
            Files.writeString(configDir.resolve("telemetry_monitors.json"), config.formatted(port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Boots with the mod's main class, the temporary config directory, the side and the mod
        // ids to load.
        host = StandInHost.boot(TelemetryMod.class.getName(), configDir, dist, Set.of(mods));
        return host;
    }

    public static ServerLevel level() {
        return host.overworld();
    }

    public static void tick(int ticks) {
        // Zero or a negative count runs no ticks.
        for (int i = 0; i < ticks; i++) host.tick();
    }

    /** Places one of the mod's blocks as a player clicking the given face of its neighbour. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(String name, BlockPos pos, Direction clickedFace) {
        // The name is looked up under the mod's namespace; an item that is not a BlockItem fails
        // with ClassCastException.
        BlockItem item = (BlockItem) BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(TelemetryMod.MOD_ID, name));
        // Placed with a null player, as if by no particular player.
        item.place(new BlockPlaceContext(level(), null, pos, clickedFace));
        // The unchecked cast only fails at the caller, when the entity is assigned to a different
        // type.
        return (T) level().getBlockEntity(pos);
    }

    public static void set(BlockPos pos, Block block) {
        level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    public static ServerPlayer player(BlockPos near, int permission) {
        ServerPlayer player = new ServerPlayer(level(), permission);
        // Stands the player at the centre of the block, one block up.
        player.setPos(near.getX() + 0.5, near.getY() + 1, near.getZ() + 0.5);
        return player;
    }

    public static HttpResponse<String> get(String pathAndQuery) {
        // With no condition given, send ticks until the response itself is done.
        return send(HttpRequest.newBuilder(uri(pathAndQuery)).GET().build(), null);
    }

    public static HttpResponse<String> post(String pathAndQuery, String body) {
        return post(pathAndQuery, body, null);
    }

    /** Ticks only until {@code applied} holds, where given, so no tick runs between the POST and what is checked next. */
    public static HttpResponse<String> post(String pathAndQuery, String body, @Nullable BooleanSupplier applied) {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)).POST(HttpRequest.BodyPublishers.ofString(body)).build(), applied);
    }

    public static URI uri(String pathAndQuery) {
        // The argument is appended after the slash, so it may carry a query such as
        // id?password=....
        return URI.create("http://127.0.0.1:" + port + "/" + pathAndQuery);
    }

    /** Sends from another thread and ticks the server meanwhile, since a POST waits for the server thread. */
    private static HttpResponse<String> send(HttpRequest request, @Nullable BooleanSupplier applied) {
        CompletableFuture<HttpResponse<String>> response = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        // When a condition is given, ticking stops as soon as it holds, even if the response has
        // not arrived; join then waits without ticking.
        BooleanSupplier done = applied != null ? applied : response::isDone;
        // After 10 seconds the loop stops ticking, and join blocks until the response arrives.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            host.tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping until done or the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return response.join();
    }
}
