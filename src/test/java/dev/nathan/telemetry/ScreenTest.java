/*
 * Boots a client-side host with oc2r and computercraft and drives the mod's block screens as a
 * player would: right-click, tick once, fill the widgets, press a button, tick again. Results are
 * read back on the server side through HTTP status codes, endpoint ids, OC device names and the
 * chat messages each player received. Save packets go out as whoever is in
 * Minecraft.getInstance().player, so tests put a distant player there to send a packet and then
 * restore the near one. Widget indices follow the screens' child order as the tests use it: id
 * box, password box, checkbox, Save for the monitor screen; name box, then Save for the OC screen.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.telemetry.block.ActuatorBlockEntity;
import dev.nathan.telemetry.block.ProbeBlockEntity;
import dev.nathan.telemetry.bridge.CcOcBridgeBlock.CcOcBridgeBlockEntity;
import dev.nathan.telemetry.client.OcProbeConfigScreen;
import dev.nathan.telemetry.client.ProbeConfigScreen;
import dev.nathan.telemetry.net.SaveMonitorC2S;
import dev.nathan.telemetry.net.SaveOcProbeC2S;
import dev.nathan.telemetry.oc2.OcActuatorBlock.OcActuatorBlockEntity;
import dev.nathan.telemetry.oc2.OcProbeBlock.OcProbeBlockEntity;

import java.util.List;

import li.cil.oc2.standin.OcComputer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

/** J6 configure screen, J7 status chat, J14 OC naming screen. */
class ScreenTest {
    @BeforeAll
    static void boot() {
        // The client side is booted so Minecraft.getInstance() and its screen exist.
        TestHost.boot(Dist.CLIENT, "oc2r", "computercraft");
    }

    /** Right-clicks as the player and ticks once so the client opens the screen the server sent. */
    private static List<AbstractWidget> click(ServerPlayer player, BlockPos pos) {
        TestHost.level().getBlockState(pos).useWithoutItem(TestHost.level(), player, new BlockHitResult(pos, Direction.UP));
        TestHost.tick(1);
        // Returns an empty list when no screen opened, as with shift-clicks, so callers that only
        // check chat need no null check.
        return Minecraft.getInstance().screen == null ? List.of() : Minecraft.getInstance().screen.children();
    }

    private static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.receivedMessages();
        // Fails with IndexOutOfBoundsException if the player has no messages yet.
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void configureScreenSavesIdAndPasswordOnTheServer() {
        BlockPos pos = new BlockPos(0, 64, 0);
        ProbeBlockEntity probe = TestHost.place("probe", pos, Direction.UP);
        TestHost.tick(10);
        String oldId = probe.endpointId();
        // A permission level of 0 means no operator rights are needed to configure the block.
        ServerPlayer player = TestHost.player(pos, 0);
        List<AbstractWidget> widgets = click(player, pos);
        assertInstanceOf(ProbeConfigScreen.class, Minecraft.getInstance().screen);
        // Renders once with zero mouse position and partial tick to check the screen draws without
        // throwing.
        Minecraft.getInstance().screen.render(new GuiGraphics(), 0, 0, 0);
        EditBox id = (EditBox) widgets.get(0);
        assertEquals(oldId, id.getValue());
        id.setValue("my probe!");
        // The id box refused "my probe!" and kept the old id, so ids with a space or "!" cannot be
        // typed in.
        assertEquals(oldId, id.getValue());
        id.setValue("my-probe");
        ((EditBox) widgets.get(1)).setValue("s3cret");
        ((Checkbox) widgets.get(2)).onPress();
        ((Button) widgets.get(3)).onPress();
        // Pressing Save closes the screen on the client; the tick after it lets the server handle
        // the packet.
        assertNull(Minecraft.getInstance().screen);
        TestHost.tick(1);
        // The new id answers 200 only with the password, 401 without it, and the old id is gone
        // with 404.
        assertEquals(200, TestHost.get("my-probe?password=s3cret").statusCode());
        assertEquals(401, TestHost.get("my-probe").statusCode());
        assertEquals(404, TestHost.get(oldId).statusCode());
        assertEquals("Telemetry: http://127.0.0.1:" + TestHost.port + "/my-probe (password required)", lastMessage(player));

        // This player stands 9 blocks from the probe, far enough that the server ignores their
        // save.
        ServerPlayer far = TestHost.player(new BlockPos(9, 64, 0), 0);
        Minecraft.getInstance().player = far;
        PacketDistributor.sendToServer(new SaveMonitorC2S(pos, "far", "", false));
        Minecraft.getInstance().player = player;
        // A save for the block above the probe, where nothing is placed, is also ignored.
        PacketDistributor.sendToServer(new SaveMonitorC2S(pos.above(), "nowhere", "", false));
        TestHost.tick(1);
        assertEquals("my-probe", probe.endpointId());
        assertTrue(probe.requirePassword());
        assertTrue(far.receivedMessages().isEmpty());
        // Neither ignored save sends a reply, so the player still holds only the confirmation from
        // the screen save.
        assertEquals(1, player.receivedMessages().size());

        BlockPos second = new BlockPos(-2, 64, 0);
        ActuatorBlockEntity actuator = TestHost.place("actuator", second, Direction.UP);
        widgets = click(player, second);
        ((EditBox) widgets.get(0)).setValue("my-probe");
        ((Button) widgets.get(3)).onPress();
        TestHost.tick(1);
        assertEquals("my-probe-2", actuator.endpointId());
        // Without a password the chat line ends with "(open)" instead of "(password required)".
        assertEquals("Telemetry: " + actuator.pathUrl() + " (open)", lastMessage(player));
    }

    /** Values longer than a text box's default cap open whole, so Save alone changes nothing. */
    @Test
    void longIdsPasswordsAndNamesOpenWhole() {
        BlockPos pos = new BlockPos(0, 64, 60);
        BlockPos ocPos = new BlockPos(2, 64, 60);
        TestHost.place("probe", pos, Direction.UP);
        TestHost.place("oc_probe", ocPos, Direction.UP);
        ServerPlayer player = TestHost.player(pos, 0);
        Minecraft.getInstance().player = player;
        // 11 × 3 + 7 = 40 characters.
        String id = "long-probe-".repeat(3) + "1234567";
        // 43 characters.
        String password = "p".repeat(43);
        // 10 × 4 = 40 characters.
        String name = "long-tank-".repeat(4);
        // Saved straight by packet, so no text box limits the values on the way in.
        PacketDistributor.sendToServer(new SaveMonitorC2S(pos, id, password, true));
        PacketDistributor.sendToServer(new SaveOcProbeC2S(ocPos, name));
        TestHost.tick(1);

        List<AbstractWidget> widgets = click(player, pos);
        assertEquals(id, ((EditBox) widgets.get(0)).getValue());
        ((Button) widgets.get(3)).onPress();
        TestHost.tick(1);
        // The probe still answers at the full 40-character id with the full 43-character password.
        assertEquals(200, TestHost.get(id + "?password=" + password).statusCode());
        assertEquals(name, ((EditBox) click(player, ocPos).get(0)).getValue());
    }

    @Test
    void shiftClickPrintsEachBlocksStatus() {
        ServerPlayer player = TestHost.player(new BlockPos(0, 64, 20), 0);
        // With shift held, a right-click prints status to chat instead of opening a screen.
        player.setShiftKeyDown(true);
        String[] names = {"probe", "actuator", "oc_probe", "oc_actuator", "cc_oc_bridge"};
        String[] prefixes = {"[Telemetry] ", "[Telemetry Actuator] ", "[Telemetry OC] ", "[Telemetry OC Actuator] ", "[CC↔OC Bridge] "};
        for (int i = 0; i < names.length; i++) {
            // Blocks are 2 apart on x so each sits on its own position along the row.
            BlockPos pos = new BlockPos(2 * i, 64, 20);
            Object be = TestHost.place(names[i], pos, Direction.UP);
            click(player, pos);
            assertNull(Minecraft.getInstance().screen);
            // The pattern switch picks the placed entity's own statusChat, which must match the
            // last chat line exactly.
            String status = switch (be) {
                case ProbeBlockEntity p -> p.statusChat();
                case ActuatorBlockEntity a -> a.statusChat();
                case OcProbeBlockEntity o -> o.statusChat();
                case OcActuatorBlockEntity o -> o.statusChat();
                case CcOcBridgeBlockEntity b -> b.statusChat();
                default -> throw new AssertionError(be);
            };
            assertEquals(status, lastMessage(player));
            // Each block type's status starts with its own prefix, in the same order as names.
            assertTrue(status.startsWith(prefixes[i]), status);
        }
    }

    @Test
    void ocNamingScreenRenamesUniquelyForTheBus() {
        BlockPos first = new BlockPos(0, 64, 40);
        BlockPos second = new BlockPos(2, 64, 40);
        OcProbeBlockEntity tank = TestHost.place("oc_probe", first, Direction.UP);
        OcProbeBlockEntity other = TestHost.place("oc_probe", second, Direction.UP);
        ServerPlayer player = TestHost.player(first, 0);
        for (OcProbeBlockEntity be : List.of(tank, other)) {
            List<AbstractWidget> widgets = click(player, be.getBlockPos());
            assertInstanceOf(OcProbeConfigScreen.class, Minecraft.getInstance().screen);
            Minecraft.getInstance().screen.render(new GuiGraphics(), 0, 0, 0);
            assertEquals(be.deviceName(), ((EditBox) widgets.get(0)).getValue());
            ((EditBox) widgets.get(0)).setValue("tank");
            ((Button) widgets.get(1)).onPress();
            TestHost.tick(1);
        }
        assertEquals("tank", tank.deviceName());
        assertEquals("tank-2", other.deviceName());
        // The confirmation gives the Lua lookup for the name actually assigned, not the one typed.
        assertTrue(lastMessage(player).contains("find(\"tank-2\")"), lastMessage(player));
        assertTrue(player.receivedMessages().get(0).getString().contains("find(\"tank\")"));
        // An OC computer at the second probe's position can look the device up under its new name.
        assertNotNull(new OcComputer(TestHost.level(), second).find("tank-2"));

        // Message count before the two saves that the server ignores.
        int messages = player.receivedMessages().size();
        // This player is 11 blocks from the first probe and 9 from the second, too far for the
        // rename.
        Minecraft.getInstance().player = TestHost.player(new BlockPos(11, 64, 40), 0);
        PacketDistributor.sendToServer(new SaveOcProbeC2S(second, "far"));
        Minecraft.getInstance().player = player;
        BlockPos probe = new BlockPos(0, 64, 38);
        TestHost.place("probe", probe, Direction.UP);
        // An OC rename aimed at a plain telemetry probe is ignored too.
        PacketDistributor.sendToServer(new SaveOcProbeC2S(probe, "probe-name"));
        TestHost.tick(1);
        assertEquals("tank-2", other.deviceName());
        // Neither ignored save sends a chat message.
        assertEquals(messages, player.receivedMessages().size());
    }
}
