/*
 * Tests the block that passes jobs between a CC computer and an OC computer, both attached to one
 * bridge. The bridge, the CC computer with id 7, the OC computer and its RPC device are built once
 * in boot and shared by every test, so queued jobs and CC events carry over from test to test.
 * That is why tests compare event counts taken just before their own calls instead of fixed
 * totals. A job is created on one side, taken as JSON with pollJob on the other, finished with
 * completeJob(id, ok, text), and then read back by id with poll. The disk test runs the disk's Lua
 * daemon under LuaJ with ccGlobals, whose Java functions forward pollJob and completeJob to the
 * same CC computer.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

/** J16 CC↔OC bridge, J17 bridge disk. */
class BridgeTest {
    /**
     * Both computers attach at this one position; the CC computer attaches from the north, which
     * is why ccGlobals reports the peripheral name "north".
     */
    private static final BlockPos BRIDGE = new BlockPos(0, 64, 0);
    /**
     * Kept so a test can read the job queue directly, as the timeout test does with
     * jobs().get(id).status.
     */
    private static CcOcBridgeBlockEntity bridge;
    private static CcComputer cc;
    private static OcComputer oc;
    /**
     * The OC side of the bridge, found by the type name "cc_oc_bridge"; every OC call in these
     * tests goes through it.
     */
    private static RPCDevice device;

    @BeforeAll
    static void boot() {
        // Both computer mods must be loaded; NoModsTest shows that without them no cc_oc_bridge
        // item is registered.
        TestHost.boot(Dist.DEDICATED_SERVER, "oc2r", "computercraft");
        bridge = TestHost.place("cc_oc_bridge", BRIDGE, Direction.UP);
        // The id 7 is what jobsCrossBothWays expects to see, alone, in the "cc" list of the peers
        // reply.
        cc = new CcComputer(7);
        cc.attach(TestHost.level(), BRIDGE, Direction.NORTH);
        oc = new OcComputer(TestHost.level(), BRIDGE);
        device = oc.find("cc_oc_bridge");
    }

    /**
     * Takes Object because computer calls return Object; the cast throws ClassCastException if a
     * call returned a Boolean instead of JSON text.
     */
    private static JsonObject json(Object text) {
        return JsonParser.parseString((String) text).getAsJsonObject();
    }

    @Test
    void jobsCrossBothWays() {
        // callCc returns the new job id, and the CC computer receives a "bridge_job" event whose
        // only argument is that id.
        String id = (String) oc.call(device, "callCc", "double", "[21]");
        assertEquals(new CcComputer.Event("bridge_job", List.of(id)), cc.events().getLast());
        JsonObject job = json(cc.call("pollJob"));
        assertEquals(id, job.get("id").getAsString());
        assertEquals("CALL", job.get("type").getAsString());
        assertEquals("double", job.get("name").getAsString());
        assertEquals("[21]", job.get("args").getAsString());
        // The CC side completes the job with ok true and result "42", so the OC poll then sees
        // status DONE with result "42".
        assertTrue((Boolean) cc.call("completeJob", id, true, "42"));
        JsonObject status = json(oc.call(device, "poll", id));
        assertEquals("DONE", status.get("status").getAsString());
        assertEquals("42", status.get("result").getAsString());

        // submitOc queues work for OC, so the CC event count taken here must not change when it is
        // called.
        int events = cc.events().size();
        String ocId = (String) cc.call("submitOc", "return 1");
        assertEquals(events, cc.events().size());
        JsonObject ocJob = json(oc.call(device, "pollJob"));
        assertEquals(ocId, ocJob.get("id").getAsString());
        assertEquals("RUN", ocJob.get("type").getAsString());
        assertEquals("return 1", ocJob.get("code").getAsString());
        assertTrue((Boolean) oc.call(device, "completeJob", ocId, true, "1"));
        assertEquals("DONE", json(cc.call("poll", ocId)).get("status").getAsString());
        // peers lists the ids of attached CC computers; here that is only 7.
        assertEquals(List.of(7), json(oc.call(device, "peers")).getAsJsonArray("cc").asList().stream().map(e -> e.getAsInt()).toList());
    }

    @Test
    void invalidNamesGiveNoJobAndLateJobsTimeOut() throws InterruptedException {
        int events = cc.events().size();
        // A name starting with a digit is refused: callCc returns an empty id, and the unchanged
        // event count shows no CC event was queued.
        assertEquals("", oc.call(device, "callCc", "1bad", "[]"));
        assertEquals(events, cc.events().size());

        // Queued with a 1000 timeout. The test sleeps 1100 ms, just past that, then ticks 20 times
        // so the bridge can mark the job as failed.
        String id = (String) oc.call(device, "callCcTimed", "f", "[]", 1000);
        Thread.sleep(1100);
        TestHost.tick(20);
        assertEquals(BridgeJobQueue.Status.ERROR, bridge.jobs().get(id).status);
        JsonObject status = json(oc.call(device, "poll", id));
        assertEquals("ERROR", status.get("status").getAsString());
        assertTrue(status.get("error").getAsString().contains("timeout"));
        // Once the job has timed out, a late completeJob returns false and its result is dropped.
        assertFalse((Boolean) cc.call("completeJob", id, true, "late"));
        // An id the queue has never seen polls as UNKNOWN; it does not raise an error.
        assertEquals("UNKNOWN", json(cc.call("poll", "nope")).get("status").getAsString());
    }

    /** J17: the disk's daemon, run as CC would run it, takes the CC-side jobs and completes them. */
    @Test
    void bridgeDiskMountsTheDaemonThatRunsCcJobs() throws Exception {
        // The disk is looked up as an item under the mod's own namespace.
        ItemStack disk = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(TelemetryMod.MOD_ID, "bridge_disk")));
        IMedia media = CcComputer.media(disk);
        assertEquals("CC↔OC Bridge Daemon", media.getLabel(TestHost.level().registryAccess(), disk));
        // setLabel returns false, so the disk's label stays fixed.
        assertFalse(media.setLabel(disk, "mine"));
        Mount mount = media.createDataMount(disk, TestHost.level());
        List<String> files = new ArrayList<>();
        mount.list("", files);
        // The mount's root holds exactly these two files, in this order.
        assertEquals(List.of("bridge_daemon.lua", "install.lua"), files);

        // Five jobs are queued before the daemon runs. The asserts that follow show it handles all
        // five before its first wait, because pullEvent throws on its first call. This job's
        // result is a table holding a function, which fromLua refuses, so the job ends in ERROR
        // carrying that message.
        String unserialisable = (String) oc.call(device, "submitCc", "return {f = print}");
        // registerCc reports the registered name "double" as its result, and the later call uses
        // that function: 21 * 2 gives "42".
        String register = (String) oc.call(device, "registerCc", "double", "return function(x) return x * 2 end");
        String call = (String) oc.call(device, "callCc", "double", "[21]");
        String run = (String) oc.call(device, "submitCc", "return 'ran'");
        // No function is registered under "nope", so this job ends with the error "unknown
        // function nope".
        String missing = (String) oc.call(device, "callCc", "nope", "[]");
        Globals lua = ccGlobals();
        // The daemon can only end here by the "stopped" LuaError from pullEvent; checking that
        // message proves it reached its event wait.
        LuaError stopped = assertThrows(LuaError.class, () -> lua.load(mount.readText("bridge_daemon.lua"), "bridge_daemon").call());
        assertTrue(stopped.getMessage().contains("stopped"), stopped.getMessage());
        JsonObject failed = json(oc.call(device, "poll", unserialisable));
        assertEquals("ERROR", failed.get("status").getAsString());
        assertTrue(failed.get("error").getAsString().contains("Cannot serialize type function"), failed.toString());
        assertEquals("double", json(oc.call(device, "poll", register)).get("result").getAsString());
        assertEquals("42", json(oc.call(device, "poll", call)).get("result").getAsString());
        assertEquals("ran", json(oc.call(device, "poll", run)).get("result").getAsString());
        assertEquals("unknown function nope", json(oc.call(device, "poll", missing)).get("error").getAsString());
    }

    /**
     * Lua globals with the CC APIs the daemon uses: the attached bridge peripheral, JSON decoding,
     * timers, and an event queue that stops the daemon the first time it waits.
     */
    private static Globals ccGlobals() {
        Globals lua = JsePlatform.standardGlobals();
        LuaTable peripheralApi = new LuaTable();
        LuaTable bridgeApi = new LuaTable();
        // The peripheral table offers only these two methods, and each forwards to the CC computer
        // method of the same name.
        for (String method : List.of("pollJob", "completeJob")) {
            bridgeApi.set(method, new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // Lua booleans stay Boolean and every other argument becomes a string, so
                    // completeJob(id, true, "42") reaches cc.call as (String, Boolean, String).
                    Object[] values = new Object[args.narg()];
                    for (int i = 0; i < values.length; i++) {
                        LuaValue arg = args.arg(i + 1);
                        values[i] = arg.isboolean() ? (Object) arg.toboolean() : arg.tojstring();
                    }
                    Object result = cc.call(method, values);
                    // A Boolean reply becomes a Lua boolean; any other reply becomes its
                    // String.valueOf text, so pollJob's JSON or empty string reaches Lua
                    // unchanged.
                    return result instanceof Boolean b ? LuaValue.valueOf(b) : LuaValue.valueOf(String.valueOf(result));
                }
            });
        }
        // find returns the bridge table for the type "cc_oc_bridge" and nil for any other type.
        peripheralApi.set("find", new OneArgFunction() {
            @Override public LuaValue call(LuaValue type) { return type.tojstring().equals("cc_oc_bridge") ? bridgeApi : NIL; }
        });
        // Gives the same side the CC computer was attached from in boot.
        peripheralApi.set("getName", new OneArgFunction() {
            @Override public LuaValue call(LuaValue wrapped) { return valueOf("north"); }
        });
        LuaTable textutils = new LuaTable();
        // Routed through fromLua, so a value holding a function raises the same "Cannot serialize
        // type function" error the daemon test expects.
        textutils.set("serialiseJSON", new OneArgFunction() {
            @Override public LuaValue call(LuaValue value) { return valueOf(fromLua(value).toString()); }
        });
        textutils.set("unserialiseJSON", new OneArgFunction() {
            @Override public LuaValue call(LuaValue text) { return toLua(JsonParser.parseString(text.tojstring())); }
        });
        LuaValue os = lua.get("os");
        // startTimer returns 1 and cancelTimer returns nothing; no timer event is ever delivered.
        os.set("startTimer", new OneArgFunction() {
            @Override public LuaValue call(LuaValue seconds) { return ONE; }
        });
        os.set("cancelTimer", new OneArgFunction() {
            @Override public LuaValue call(LuaValue timer) { return NONE; }
        });
        // Throws on the very first wait, which is the only way the daemon's run ends in this test.
        os.set("pullEvent", new VarArgFunction() {
            @Override public Varargs invoke(Varargs args) { throw new LuaError("stopped"); }
        });
        lua.set("peripheral", peripheralApi);
        lua.set("textutils", textutils);
        return lua;
    }

    /** As CC's serialiser: a table becomes an object, and a function cannot be written. */
    private static JsonElement fromLua(LuaValue value) {
        // Checked first, so a function nested anywhere inside a table aborts the whole
        // serialisation.
        if (value.isfunction()) throw new LuaError("Cannot serialize type function");
        // A boolean stays a boolean and a number is written as a double (2 becomes 2.0); any other
        // scalar is written as its tojstring text.
        if (!value.istable()) return value.isboolean() ? new JsonPrimitive(value.toboolean())
                : value.isnumber() ? new JsonPrimitive(value.todouble()) : new JsonPrimitive(value.tojstring());
        JsonObject object = new JsonObject();
        // Walks the table with next() until the key is nil. Every key goes through tojstring, so a
        // Lua array {a, b} becomes {"1": a, "2": b}.
        for (Varargs entry = value.next(LuaValue.NIL); !entry.arg1().isnil(); entry = value.next(entry.arg1())) {
            object.add(entry.arg1().tojstring(), fromLua(entry.arg(2)));
        }
        return object;
    }

    private static LuaValue toLua(JsonElement json) {
        // Allocated before the type checks but returned only for JSON objects and arrays.
        LuaTable table = new LuaTable();
        if (json.isJsonObject()) {
            json.getAsJsonObject().entrySet().forEach(e -> table.set(e.getKey(), toLua(e.getValue())));
            return table;
        }
        if (json.isJsonArray()) {
            int i = 1;
            // JSON arrays become Lua sequences starting at index 1, so [21] becomes {21}.
            for (JsonElement e : json.getAsJsonArray()) table.set(i++, toLua(e));
            return table;
        }
        if (json.isJsonNull()) return LuaValue.NIL;
        // A JSON number becomes a Lua double, so 21 arrives in Lua as 21.0.
        JsonPrimitive p = json.getAsJsonPrimitive();
        return p.isBoolean() ? LuaValue.valueOf(p.getAsBoolean())
                : p.isNumber() ? LuaValue.valueOf(p.getAsDouble()) : LuaValue.valueOf(p.getAsString());
    }
}
