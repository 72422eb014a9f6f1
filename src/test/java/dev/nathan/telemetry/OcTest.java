/*
 * Tests OC features with Create loaded, in one world built once in boot: a chest of 32 cobblestone
 * with an OC probe beside it, an HTTP actuator, and a Create depot with an oak sign on top next to
 * an OC actuator. The first test queues jobs over HTTP and has an OC computer take and complete
 * them through pollJob and completeJob. The second reads the OC probe's sample and checks that
 * each later sample is pushed to subscribers. The third drives the OC actuator's redstone output,
 * the depot's filter and the sign's text.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import dev.nathan.telemetry.block.ActuatorBlockEntity;
import dev.nathan.telemetry.oc2.OcActuatorBlock;

import java.util.ArrayList;
import java.util.List;

import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.standin.OcComputer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.api.distmarker.Dist;

/** J11 actuator OC jobs, J13 OC probe, J15 OC actuator. */
class OcTest {
    private static final BlockPos CHEST = new BlockPos(0, 64, 0);
    private static final BlockPos PROBE = new BlockPos(1, 64, 0);
    /**
     * Placed away from the chest row so it sits apart from the probe, depot and OC actuator.
     */
    private static final BlockPos ACTUATOR = new BlockPos(0, 64, 5);
    private static final BlockPos DEPOT = new BlockPos(5, 64, 0);
    /**
     * One block east of the depot, which the filter and sign calls act on; the sign sits on top of
     * the depot.
     */
    private static final BlockPos OC_ACTUATOR = new BlockPos(6, 64, 0);

    @BeforeAll
    static void boot() {
        TestHost.boot(Dist.DEDICATED_SERVER, "oc2r", "create");
        // The chest holds 32 cobblestone, the totalCount the OC probe reports.
        TestHost.level().setBlock(CHEST, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        ((ChestBlockEntity) TestHost.level().getBlockEntity(CHEST)).setItem(0, new ItemStack(Items.COBBLESTONE, 32));
        TestHost.place("oc_probe", PROBE, Direction.EAST);
        TestHost.place("actuator", ACTUATOR, Direction.UP);
        TestHost.level().setBlock(DEPOT, AllBlocks.DEPOT.defaultBlockState(), Block.UPDATE_ALL);
        TestHost.level().setBlock(DEPOT.above(), Blocks.OAK_SIGN.defaultBlockState(), Block.UPDATE_ALL);
        TestHost.place("oc_actuator", OC_ACTUATOR, Direction.EAST);
        // Ten ticks run before any test.
        TestHost.tick(10);
    }

    private static JsonObject json(Object text) {
        return JsonParser.parseString((String) text).getAsJsonObject();
    }

    /**
     * Sends a GET for a job query and returns the reply's nested "job" object.
     */
    private static JsonObject job(String path) {
        return json(TestHost.get(path).body()).getAsJsonObject("job");
    }

    @Test
    void httpJobsAreTakenAndFinishedByTheOcComputer() {
        ActuatorBlockEntity actuator = (ActuatorBlockEntity) TestHost.level().getBlockEntity(ACTUATOR);
        String path = actuator.endpointId();
        // A run request queues a job and answers with its jobId, queued true and the new pending
        // count, 1.
        JsonObject reply = json(TestHost.post(path, "{\"run\":\"ls\"}").body());
        String id = reply.get("jobId").getAsString();
        assertTrue(reply.get("queued").getAsBoolean());
        assertEquals(1, reply.getAsJsonObject("state").get("jobsPending").getAsInt());

        OcComputer oc = new OcComputer(TestHost.level(), ACTUATOR);
        RPCDevice jobs = oc.find("actuator_jobs");
        // The actuator's job device is found both by the name "actuator_jobs" and by the
        // actuator's endpoint id.
        assertEquals(jobs, oc.find(path));
        // Taking a job marks it RUNNING, and the job carries its command.
        JsonObject taken = json(oc.call(jobs, "pollJob"));
        assertEquals(id, taken.get("id").getAsString());
        assertEquals("RUN", taken.get("type").getAsString());
        assertEquals("RUNNING", taken.get("status").getAsString());
        assertEquals("ls", taken.get("command").getAsString());
        // With nothing left to take, pollJob returns an empty string; the RUNNING job is not
        // handed out again.
        assertEquals("", oc.call(jobs, "pollJob"));
        // A job can be completed once: the first call returns true, and a second call returns
        // false and leaves the DONE result unchanged.
        assertTrue((Boolean) oc.call(jobs, "completeJob", id, true, "out"));
        assertFalse((Boolean) oc.call(jobs, "completeJob", id, false, "again"));
        assertEquals("DONE", job(path + "?job=" + id).get("status").getAsString());
        assertEquals("out", job(path + "?job=" + id).get("result").getAsString());
        assertEquals(0, json(actuator.lastJson()).get("jobsPending").getAsInt());

        // The request leaves out the encoding, and the taken job shows utf8.
        TestHost.post(path, "{\"writeFile\":{\"path\":\"/a.txt\",\"content\":\"hi\"}}");
        JsonObject write = json(oc.call(jobs, "pollJob"));
        assertEquals("WRITE_FILE", write.get("type").getAsString());
        assertEquals("/a.txt", write.get("path").getAsString());
        assertEquals("hi", write.get("content").getAsString());
        assertEquals("utf8", write.get("encoding").getAsString());
        String readId = json(TestHost.post(path, "{\"readFile\":{\"path\":\"/b.txt\"}}").body()).get("jobId").getAsString();
        // The taken but unfinished write plus the newly queued read give 2, so taken jobs still
        // count as pending until they are completed.
        assertEquals(2, json(actuator.lastJson()).get("jobsPending").getAsInt());
        assertEquals("/b.txt", json(oc.call(jobs, "pollJob")).get("path").getAsString());
        // Completing with ok false stores the text as the job's error and drops the pending count
        // to 1, for the write still open.
        assertTrue((Boolean) oc.call(jobs, "completeJob", readId, false, "missing"));
        assertEquals("ERROR", job(path + "?job=" + readId).get("status").getAsString());
        assertEquals("missing", job(path + "?job=" + readId).get("error").getAsString());
        assertEquals(1, json(actuator.lastJson()).get("jobsPending").getAsInt());
        assertEquals("unknown job", json(TestHost.get(path + "?job=unknown").body()).get("error").getAsString());
    }

    @Test
    void ocProbeAnswersItsSampleAndPushesItToSubscribers() {
        OcComputer oc = new OcComputer(TestHost.level(), PROBE);
        // Found by the type name "telemetry"; the name it reports from getName finds the same
        // device.
        RPCDevice probe = oc.find("telemetry");
        String name = (String) oc.call(probe, "getName");
        assertEquals(probe, oc.find(name));
        JsonObject sample = json(oc.call(probe, "getJson"));
        assertEquals("oc_probe", sample.get("kind").getAsString());
        assertEquals(name, sample.getAsJsonObject("monitor").get("name").getAsString());
        assertEquals(32, sample.getAsJsonObject("items").get("totalCount").getAsInt());

        List<JsonElement> events = new ArrayList<>();
        // Each sample pushed to the subscriber is recorded so it can be compared with getJson.
        oc.subscribe(probe, (address, payload) -> events.add(payload));
        // In each of two rounds, 10 ticks give a sample with a later gameTime, and the last pushed
        // event must equal what getJson now returns.
        for (int round = 0; round < 2; round++) {
            TestHost.tick(10);
            JsonObject latest = json(oc.call(probe, "getJson"));
            assertTrue(latest.get("gameTime").getAsLong() > sample.get("gameTime").getAsLong());
            assertEquals(latest, events.getLast());
            sample = latest;
        }
    }

    @Test
    void ocActuatorDrivesRedstoneFilterAndSign() {
        OcComputer oc = new OcComputer(TestHost.level(), OC_ACTUATOR);
        RPCDevice actuator = oc.find("telemetry_actuator");
        // Level 9 is emitted upward and turns the block state's POWERED flag on.
        oc.call(actuator, "setRedstone", 9);
        assertEquals(9, oc.call(actuator, "getRedstone"));
        assertEquals(9, TestHost.level().getBlockState(OC_ACTUATOR).getSignal(TestHost.level(), OC_ACTUATOR, Direction.UP));
        assertTrue(TestHost.level().getBlockState(OC_ACTUATOR).getValue(OcActuatorBlock.POWERED));
        // pulse(2) sets full strength at once, keeps it after one tick and drops to 0 after the
        // second tick, turning POWERED off.
        oc.call(actuator, "pulse", 2);
        assertEquals(15, oc.call(actuator, "getRedstone"));
        TestHost.tick(1);
        assertEquals(15, oc.call(actuator, "getRedstone"));
        TestHost.tick(1);
        assertEquals(0, oc.call(actuator, "getRedstone"));
        assertFalse(TestHost.level().getBlockState(OC_ACTUATOR).getValue(OcActuatorBlock.POWERED));
        // Out-of-range levels are clamped: 99 reads back as 15.
        oc.call(actuator, "setRedstone", 99);
        assertEquals(15, oc.call(actuator, "getRedstone"));

        FilteringBehaviour filter = ((SmartBlockEntity) TestHost.level().getBlockEntity(DEPOT)).getBehaviour(FilteringBehaviour.TYPE);
        // The filter argument is a JSON string, so the item id is quoted; an unknown item id
        // answers ok false.
        assertTrue(json(oc.call(actuator, "setFilter", "\"minecraft:cobblestone\"")).get("ok").getAsBoolean());
        assertEquals(Items.COBBLESTONE, filter.getFilter().getItem());
        assertFalse(json(oc.call(actuator, "setFilter", "\"nope:missing\"")).get("ok").getAsBoolean());
        assertTrue(json(oc.call(actuator, "clearFilter")).get("ok").getAsBoolean());
        assertTrue(filter.getFilter().isEmpty());

        SignBlockEntity sign = (SignBlockEntity) TestHost.level().getBlockEntity(DEPOT.above());
        assertTrue(json(oc.call(actuator, "setSign", "A\nB")).get("ok").getAsBoolean());
        assertEquals("A", sign.getText(true).getMessages(false)[0].getString());
        assertEquals("B", sign.getText(true).getMessages(false)[1].getString());
        assertTrue(json(oc.call(actuator, "clearSign")).get("ok").getAsBoolean());
        assertEquals("", sign.getText(true).getMessages(false)[0].getString());
        assertEquals(actuator, oc.find((String) oc.call(actuator, "getName")));
    }
}
