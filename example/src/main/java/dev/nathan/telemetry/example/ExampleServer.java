package dev.nathan.telemetry.example;

import dev.nathan.telemetry.net.TelemetryDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.api.distmarker.Dist;

import standin.StandInHost;

/**
 * Boots Telemetry Monitors on the stand-in host with its optional mods loaded, places a probe
 * facing a chest and an actuator facing a block that carries a sign, prints their URLs, ticks 20
 * times a second and runs the commands typed on standard input as the server console until
 * {@code stop} or the end of input. The bind address and port come from the config folder given
 * as the first argument (example/run/config).
 */
public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // args[0] is the config folder, and a missing argument throws here. The four mod ids are
        // booted as present, so the mod's optional integrations for them load.
        StandInHost host = StandInHost.boot("dev.nathan.telemetry.TelemetryMod", Path.of(args[0]),
                Dist.DEDICATED_SERVER, Set.of("oc2r", "computercraft", "create", "kubejs"));
        ServerLevel level = host.overworld();

        BlockPos chestPos = new BlockPos(0, 64, 0);
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(chestPos);
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 32));
        chest.setItem(1, new ItemStack(Items.IRON_INGOT, 5));
        // The probe goes at (1, 64, 0) with EAST as the clicked face, so placement turns it WEST,
        // into the chest at (0, 64, 0).
        TelemetryDevice probe = place(level, "probe", chestPos.relative(Direction.EAST), Direction.EAST);

        BlockPos signed = new BlockPos(0, 64, 4);
        level.setBlock(signed, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(signed.above(), Blocks.OAK_SIGN.defaultBlockState(), Block.UPDATE_ALL);
        SignBlockEntity sign = (SignBlockEntity) level.getBlockEntity(signed.above());
        sign.setText(sign.getText(true).setMessage(0, Component.literal("example")), true);
        // Likewise the actuator at (1, 64, 4) faces WEST into the stone whose top carries the
        // sign.
        TelemetryDevice actuator = place(level, "actuator", signed.relative(Direction.EAST), Direction.EAST);

        System.out.println("Probe:    GET  " + probe.pathUrl());
        System.out.println("Actuator: POST " + actuator.pathUrl());
        System.out.println("Type commands such as 'telemetry list'; 'stop' or end of input stops the server.");

        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        // A single thread runs ticks one at a time, and a 50 ms period gives 20 ticks a second.
        ticker.scheduleAtFixedRate(host::tick, 0, 50, TimeUnit.MILLISECONDS);
        // Permission level 4 lets console input run every command.
        CommandSourceStack console = new CommandSourceStack(level, 4, message -> System.out.println(message.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String command = line.trim();
            // Blank lines are skipped. Commands are queued on the server instead of running on
            // this input thread.
            if (!command.isEmpty()) host.server.execute(() -> host.server.getCommands().performPrefixedCommand(console, command));
        }
        // Stop is submitted to the tick thread so it never overlaps a tick. Shutdown then cancels
        // the periodic tick but still runs the stop, waiting up to 10 seconds.
        ticker.submit(host::stop);
        ticker.shutdown();
        ticker.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Places the mod's block as a player clicking the given face of the block beside it would. */
    private static TelemetryDevice place(ServerLevel level, String name, BlockPos pos, Direction clickedFace) {
        // The registry id must name a BlockItem, or the cast fails.
        BlockItem item = (BlockItem) BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("telemetry_monitors", name));
        // With a null player, the clicked face alone decides the facing.
        item.place(new BlockPlaceContext(level, null, pos, clickedFace));
        return (TelemetryDevice) level.getBlockEntity(pos);
    }
}
