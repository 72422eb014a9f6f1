/*
 * Tests the /telemetry list command run from three sources: the server console in the overworld, a
 * permission-2 player in the nether, and a permission-0 player. The helper run executes the
 * command, asserts its return value and returns only the lines that source received during this
 * call, because each output list keeps messages from earlier commands. One device of each kind is
 * placed in the overworld, plus a probe in the nether at the same coordinates, so the test can
 * check that the listing covers only the caller's level.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.telemetry.block.ActuatorBlockEntity;
import dev.nathan.telemetry.block.ProbeBlockEntity;
import dev.nathan.telemetry.oc2.OcProbeBlock.OcProbeBlockEntity;
import dev.nathan.telemetry.registry.ModBlocks;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;

/** J12 /telemetry list. */
class CommandTest {
    @BeforeAll
    static void boot() {
        TestHost.boot(Dist.DEDICATED_SERVER, "oc2r");
    }

    /**
     * The expected value is the command's return code: the number of listed devices, or 0 when
     * permission is refused.
     */
    private static List<String> run(CommandSourceStack source, List<Component> output, int expected) {
        int before = output.size();
        assertEquals(expected, TestHost.host.server.getCommands().performPrefixedCommand(source, "telemetry list"));
        // Slicing from the size recorded before the call drops anything the source received
        // earlier.
        return output.subList(before, output.size()).stream().map(Component::getString).toList();
    }

    @Test
    void listShowsTheCallersLevelOnlyAndNeedsPermissionTwo() {
        MinecraftServer server = TestHost.host.server;
        BlockPos pos = new BlockPos(0, 64, 0);
        ProbeBlockEntity probe = TestHost.place("probe", pos, Direction.UP);
        ProbeBlockEntity locked = TestHost.place("probe", new BlockPos(2, 64, 0), Direction.UP);
        // With a password required, this probe's line ends in " [password]".
        locked.configure("locked", "pw", true);
        ActuatorBlockEntity actuator = TestHost.place("actuator", new BlockPos(4, 64, 0), Direction.UP);
        OcProbeBlockEntity oc = TestHost.place("oc_probe", new BlockPos(6, 64, 0), Direction.UP);
        // The nether probe sits at the same coordinates as the first overworld probe, so only its
        // endpoint id tells the two apart in the output.
        ServerLevel nether = server.createLevel(Level.NETHER);
        nether.setBlock(pos, ModBlocks.PROBE.get().defaultBlockState(), Block.UPDATE_ALL);
        ProbeBlockEntity netherProbe = (ProbeBlockEntity) nether.getBlockEntity(pos);
        TestHost.tick(1);

        // The console covers the four overworld devices and returns 4. That gives five lines, with
        // the summary line last, at index 4.
        List<String> lines = run(server.createCommandSourceStack(), server.consoleOutput(), 4);
        assertEquals(5, lines.size());
        assertTrue(lines.contains("probe 0, 64, 0 → " + probe.pathUrl()), lines.toString());
        assertTrue(lines.contains("probe 2, 64, 0 → " + locked.pathUrl() + " [password]"), lines.toString());
        assertTrue(lines.contains("actuator 4, 64, 0 → POST " + actuator.pathUrl() + " RS 0"), lines.toString());
        assertTrue(lines.contains("oc_probe 6, 64, 0 → OC2R find(\"" + oc.deviceName() + "\")"), lines.toString());
        assertEquals("4 loaded device(s).", lines.get(4));
        assertFalse(String.join("\n", lines).contains(netherProbe.endpointId()));

        // A player in the nether with permission level 2 sees only the nether probe.
        ServerPlayer op = new ServerPlayer(nether, 2);
        List<String> netherLines = run(op.createCommandSourceStack(), op.receivedMessages(), 1);
        assertEquals(List.of("probe 0, 64, 0 → " + netherProbe.pathUrl(), "1 loaded device(s)."), netherLines);

        ServerPlayer player = TestHost.player(pos, 0);
        // A permission-0 player makes the command return 0 and receives one message that is not
        // the device listing.
        List<String> refused = run(player.createCommandSourceStack(), player.receivedMessages(), 0);
        assertEquals(1, refused.size());
        assertFalse(refused.get(0).contains("loaded device"), refused.get(0));
    }
}
