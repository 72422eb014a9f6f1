package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.media.IMedia;
import dan200.computercraft.standin.CcComputer;

import dev.nathan.telemetry.bridge.BridgeJobQueue;
import dev.nathan.telemetry.bridge.CcOcBridgeBlock.CcOcBridgeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.standin.OcComputer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

/** J16 CC↔OC bridge, J17 bridge disk. */
class BridgeTest {
    private static final BlockPos BRIDGE = new BlockPos(0, 64, 0);
    private static CcOcBridgeBlockEntity bridge;
    private static CcComputer cc;
    private static OcComputer oc;
    private static RPCDevice device;

    @BeforeAll
    static void boot() {
        TestHost.boot(Dist.DEDICATED_SERVER, "oc2r", "computercraft");
        bridge = TestHost.place("cc_oc_bridge", BRIDGE, Direction.UP);
        cc = new CcComputer(7);
        cc.attach(TestHost.level(), BRIDGE, Direction.NORTH);
        oc = new OcComputer(TestHost.level(), BRIDGE);
        device = oc.find("cc_oc_bridge");
    }

    private static JsonObject json(Object text) {
        return JsonParser.parseString((String) text).getAsJsonObject();
    }

    @Test
    void jobsCrossBothWays() {
        String id = (String) oc.call(device, "callCc", "double", "[21]");
        assertEquals(new CcComputer.Event("bridge_job", List.of(id)), cc.events().getLast());
        JsonObject job = json(cc.call("pollJob"));
        assertEquals(id, job.get("id").getAsString());
        assertEquals("CALL", job.get("type").getAsString());
        assertEquals("double", job.get("name").getAsString());
        assertEquals("[21]", job.get("args").getAsString());
        assertTrue((Boolean) cc.call("completeJob", id, true, "42"));
        JsonObject status = json(oc.call(device, "poll", id));
        assertEquals("DONE", status.get("status").getAsString());
        assertEquals("42", status.get("result").getAsString());

        int events = cc.events().size();
        String ocId = (String) cc.call("submitOc", "return 1");
        assertEquals(events, cc.events().size());
        JsonObject ocJob = json(oc.call(device, "pollJob"));
        assertEquals(ocId, ocJob.get("id").getAsString());
        assertEquals("RUN", ocJob.get("type").getAsString());
        assertEquals("return 1", ocJob.get("code").getAsString());
        assertTrue((Boolean) oc.call(device, "completeJob", ocId, true, "1"));
        assertEquals("DONE", json(cc.call("poll", ocId)).get("status").getAsString());
        assertEquals(List.of(7), json(oc.call(device, "peers")).getAsJsonArray("cc").asList().stream().map(e -> e.getAsInt()).toList());
    }

    @Test
    void invalidNamesGiveNoJobAndLateJobsTimeOut() throws InterruptedException {
        int events = cc.events().size();
        assertEquals("", oc.call(device, "callCc", "1bad", "[]"));
        assertEquals(events, cc.events().size());

        String id = (String) oc.call(device, "callCcTimed", "f", "[]", 1000);
        Thread.sleep(1100);
        TestHost.tick(20);
        assertEquals(BridgeJobQueue.Status.ERROR, bridge.jobs().get(id).status);
        JsonObject status = json(oc.call(device, "poll", id));
        assertEquals("ERROR", status.get("status").getAsString());
        assertTrue(status.get("error").getAsString().contains("timeout"));
        assertFalse((Boolean) cc.call("completeJob", id, true, "late"));
        assertEquals("UNKNOWN", json(cc.call("poll", "nope")).get("status").getAsString());
    }

    @Test
    void bridgeDiskMountsTheDaemonScripts() throws Exception {
        ItemStack disk = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(TelemetryMod.MOD_ID, "bridge_disk")));
        IMedia media = CcComputer.media(disk);
        assertEquals("CC↔OC Bridge Daemon", media.getLabel(TestHost.level().registryAccess(), disk));
        assertFalse(media.setLabel(disk, "mine"));
        Mount mount = media.createDataMount(disk, TestHost.level());
        List<String> files = new ArrayList<>();
        mount.list("", files);
        assertEquals(List.of("bridge_daemon.lua", "install.lua"), files);
        String daemon = mount.readText("bridge_daemon.lua");
        assertTrue(daemon.contains("pollJob") && daemon.contains("completeJob"), daemon);
    }
}
