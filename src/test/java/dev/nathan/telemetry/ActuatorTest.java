/*
 * Boots a dedicated-server host with Create loaded, places actuators next to target blocks and
 * drives them with HTTP POST bodies, checking both the JSON reply and the world afterwards:
 * redstone output, Create filters, sign text, a packager address and NBT persistence. All tests
 * share one level, so each works in its own x band to keep placed blocks apart. The post helper
 * parses every reply as a JSON object, so a non-object reply fails with a parse error instead of
 * an assertion.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;

import dev.nathan.telemetry.block.ActuatorBlock;
import dev.nathan.telemetry.block.ActuatorBlockEntity;
import dev.nathan.telemetry.block.ProbeBlockEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;

/** J8 redstone over POST, J9 Create filters, J10 signs, J21 persistence. */
class ActuatorTest {
    /**
     * Error returned when a list or blacklist is posted while the machine's filter is still a
     * plain item rather than a Create Filter item.
     */
    private static final String NO_FILTER_ITEM = "put a Filter item in the machine first";

    @BeforeAll
    static void boot() {
        // Runs once for the class; every test reuses this host and its level.
        TestHost.boot(Dist.DEDICATED_SERVER, "create");
    }

    /** An actuator east of {@code target}, facing west into it. */
    private static ActuatorBlockEntity facing(BlockPos target) {
        return TestHost.place("actuator", target.relative(Direction.EAST), Direction.EAST);
    }

    private static JsonObject post(ActuatorBlockEntity a, String body) {
        // Goes through the real HTTP endpoint by the actuator's id and parses the body, so it
        // suits only replies that are JSON objects.
        return JsonParser.parseString(TestHost.post(a.endpointId(), body).body()).getAsJsonObject();
    }

    private static void assertSignal(ActuatorBlockEntity a, int level, boolean powered) {
        BlockPos pos = a.getBlockPos();
        BlockState state = TestHost.level().getBlockState(pos);
        // Checks all six sides, so the actuator must emit the same strength in every direction;
        // the direction name labels any side that fails.
        for (Direction d : Direction.values()) assertEquals(level, state.getSignal(TestHost.level(), pos, d), d.toString());
        // POWERED follows the output: true at 7 or 15, false at 0.
        assertEquals(powered, state.getValue(ActuatorBlock.POWERED));
    }

    private static List<String> lines(SignBlockEntity sign) {
        // Reads the front text unfiltered, which always gives four lines even when they are empty.
        return Arrays.stream(sign.getText(true).getMessages(false)).map(Component::getString).toList();
    }

    private static JsonArray ids(String... ids) {
        // Builds the expected filterItems array; JsonArray equality depends on order, so ids must
        // be listed in the order the reply uses.
        JsonArray array = new JsonArray();
        for (String id : ids) array.add(id);
        return array;
    }

    @Test
    void postDrivesRedstoneAndPulses() throws Exception {
        ActuatorBlockEntity a = facing(new BlockPos(0, 64, 0));
        // redstone sets the strength directly, and the reply echoes it under state.redstone.
        JsonObject reply = post(a, "{\"redstone\":7}");
        assertTrue(reply.get("ok").getAsBoolean());
        assertEquals(7, reply.getAsJsonObject("state").get("redstone").getAsInt());
        assertSignal(a, 7, true);
        // on:false switches output off, giving strength 0 and POWERED false.
        post(a, "{\"on\":false}");
        assertSignal(a, 0, false);

        // The tick that runs the POST counts the pulse down once; two more end it.
        reply = JsonParser.parseString(TestHost.post(a.endpointId(), "{\"pulse\":3}", () -> a.power() == 15).body()).getAsJsonObject();
        // A pulse drives full strength 15, and the reply still reports all 3 ticks remaining.
        assertEquals(15, reply.getAsJsonObject("state").get("redstone").getAsInt());
        assertEquals(3, reply.getAsJsonObject("state").get("pulseRemaining").getAsInt());
        // Trace: the POST tick leaves 2, this tick leaves 1 with output still 15, and the next
        // reaches 0 and switches off.
        TestHost.tick(1);
        assertSignal(a, 15, true);
        TestHost.tick(1);
        assertSignal(a, 0, false);

        // A JSON array and a non-JSON body are both refused with 400.
        assertEquals(400, TestHost.post(a.endpointId(), "[1]").statusCode());
        assertEquals(400, TestHost.post(a.endpointId(), "nope").statusCode());
        // A probe takes no commands, so a POST to it gets 405 instead of 400.
        ProbeBlockEntity probe = TestHost.place("probe", new BlockPos(0, 64, 4), Direction.EAST);
        assertEquals(405, TestHost.post(probe.endpointId(), "{\"redstone\":1}").statusCode());
    }

    @Test
    void postProgramsCreateFilters() {
        BlockPos depotPos = new BlockPos(10, 64, 0);
        TestHost.set(depotPos, AllBlocks.DEPOT);
        ActuatorBlockEntity a = facing(depotPos);
        // The depot's filter is read back from the world so the check covers the machine, not only
        // the reply.
        FilteringBehaviour depot = ((SmartBlockEntity) TestHost.level().getBlockEntity(depotPos)).getBehaviour(FilteringBehaviour.TYPE);

        // A plain item id becomes the filter; the reply carries both a filter result and the
        // updated state.
        JsonObject reply = post(a, "{\"filter\":\"minecraft:cobblestone\"}");
        assertTrue(reply.getAsJsonObject("filter").get("ok").getAsBoolean());
        assertEquals("minecraft:cobblestone", reply.getAsJsonObject("filter").get("filter").getAsString());
        assertEquals("minecraft:cobblestone", reply.getAsJsonObject("state").getAsJsonObject("filter").get("filter").getAsString());
        assertEquals(Items.COBBLESTONE, depot.getFilter().getItem());

        // A list or a blacklist flag needs a Filter item already installed; both bodies fail with
        // the same message and leave cobblestone in place.
        for (String body : List.of("{\"filter\":[\"minecraft:cobblestone\",\"minecraft:iron_ingot\"]}",
                "{\"filter\":\"minecraft:iron_ingot\",\"blacklist\":true}")) {
            JsonObject filter = post(a, body).getAsJsonObject("filter");
            assertFalse(filter.get("ok").getAsBoolean(), body);
            assertEquals(NO_FILTER_ITEM, filter.get("error").getAsString());
        }
        assertEquals(Items.COBBLESTONE, depot.getFilter().getItem());

        // With a Filter item installed, the object form writes the item list into it and sets its
        // blacklist component.
        depot.setFilter(new ItemStack(AllItems.FILTER.get()));
        JsonObject filter = post(a, "{\"filter\":{\"items\":[\"minecraft:cobblestone\",\"minecraft:iron_ingot\"],\"blacklist\":true}}")
                .getAsJsonObject("filter");
        assertTrue(filter.get("ok").getAsBoolean());
        assertEquals("create:filter", filter.get("filter").getAsString());
        assertEquals(ids("minecraft:cobblestone", "minecraft:iron_ingot"), filter.getAsJsonArray("filterItems"));
        assertTrue(filter.get("blacklist").getAsBoolean());
        assertEquals(Boolean.TRUE, depot.getFilter().get(AllDataComponents.FILTER_ITEMS_BLACKLIST));

        // An unknown item fails the whole request, so ok and error sit at the top level, not under
        // filter.
        reply = post(a, "{\"filter\":\"minecraft:no_such_item\"}");
        assertFalse(reply.get("ok").getAsBoolean());
        assertEquals("unknown item minecraft:no_such_item", reply.get("error").getAsString());

        // clearFilter keeps the Filter item but empties its list and drops the blacklist key; the
        // depot still holds create:filter, not an empty stack.
        filter = post(a, "{\"clearFilter\":true}").getAsJsonObject("filter");
        assertTrue(filter.get("ok").getAsBoolean());
        assertEquals("create:filter", filter.get("filter").getAsString());
        assertEquals(new JsonArray(), filter.getAsJsonArray("filterItems"));
        assertFalse(filter.has("blacklist"));
        assertEquals(AllItems.FILTER.get(), depot.getFilter().getItem());

        BlockPos tunnelPos = new BlockPos(20, 64, 0);
        TestHost.set(tunnelPos, AllBlocks.BRASS_TUNNEL);
        // A brass tunnel filters per side; the actuator east of it sets only the EAST filter and
        // leaves WEST empty.
        ActuatorBlockEntity t = facing(tunnelPos);
        assertTrue(post(t, "{\"filter\":\"minecraft:iron_ingot\"}").getAsJsonObject("filter").get("ok").getAsBoolean());
        SidedFilteringBehaviour tunnel = (SidedFilteringBehaviour) ((SmartBlockEntity) TestHost.level().getBlockEntity(tunnelPos))
                .getBehaviour(FilteringBehaviour.TYPE);
        assertEquals(Items.IRON_INGOT, tunnel.getFilter(Direction.EAST).getItem());
        assertTrue(tunnel.getFilter(Direction.WEST).isEmpty());

        BlockPos stonePos = new BlockPos(30, 64, 0);
        TestHost.set(stonePos, Blocks.STONE);
        // Stone has no filtering behaviour, so the request reports that the target is not a Create
        // machine.
        filter = post(facing(stonePos), "{\"filter\":\"minecraft:cobblestone\"}").getAsJsonObject("filter");
        assertFalse(filter.get("ok").getAsBoolean());
        assertEquals("target is not a Create machine with a filter", filter.get("error").getAsString());
    }

    @Test
    void postWritesTheSignOfTheFacedBlock() {
        BlockPos stonePos = new BlockPos(40, 64, 0);
        TestHost.set(stonePos, Blocks.STONE);
        // The sign stands on top of the target block, so the actuator must find a sign next to the
        // block it faces.
        TestHost.set(stonePos.above(), Blocks.OAK_SIGN);
        SignBlockEntity sign = (SignBlockEntity) TestHost.level().getBlockEntity(stonePos.above());
        ActuatorBlockEntity a = facing(stonePos);

        // A string body splits on newlines; of the four lines, unused ones come back empty.
        assertTrue(post(a, "{\"sign\":\"A\\nB\"}").getAsJsonObject("sign").get("ok").getAsBoolean());
        assertEquals(List.of("A", "B", "", ""), lines(sign));
        // The object form takes a line list and a side, and the reply echoes the side used.
        JsonObject reply = post(a, "{\"sign\":{\"lines\":[\"x\",\"y\"],\"side\":\"up\"}}").getAsJsonObject("sign");
        assertEquals("up", reply.get("side").getAsString());
        assertEquals(List.of("x", "y", "", ""), lines(sign));
        // clearSign blanks all four lines.
        assertTrue(post(a, "{\"clearSign\":true}").getAsJsonObject("sign").get("ok").getAsBoolean());
        assertEquals(List.of("", "", "", ""), lines(sign));

        reply = post(a, "{\"sign\":{\"lines\":[\"x\"],\"side\":\"sideways\"}}").getAsJsonObject("sign");
        // An unknown side is refused with a message listing the six accepted names.
        assertEquals("invalid side (use up/down/north/south/east/west)", reply.get("error").getAsString());
        sign.setWaxed(true);
        // Once waxed, the sign refuses writes and keeps the blank lines from the earlier clear.
        reply = post(a, "{\"sign\":\"waxed\"}").getAsJsonObject("sign");
        assertFalse(reply.get("ok").getAsBoolean());
        assertEquals("sign is waxed", reply.get("error").getAsString());
        assertEquals(List.of("", "", "", ""), lines(sign));

        BlockPos bare = new BlockPos(50, 64, 0);
        TestHost.set(bare, Blocks.STONE);
        // With no sign near the target, the error begins with "no sign found" and the reply
        // carries a non-empty signScan array.
        reply = post(facing(bare), "{\"sign\":\"hello\"}").getAsJsonObject("sign");
        assertFalse(reply.get("ok").getAsBoolean());
        assertTrue(reply.get("error").getAsString().startsWith("no sign found"));
        assertFalse(reply.getAsJsonArray("signScan").isEmpty());

        BlockPos packagerPos = new BlockPos(60, 64, 0);
        TestHost.set(packagerPos, AllBlocks.PACKAGER);
        TestHost.set(packagerPos.above(), Blocks.OAK_SIGN);
        PackagerBlockEntity packager = (PackagerBlockEntity) TestHost.level().getBlockEntity(packagerPos);
        assertEquals("", packager.getSignAddress());
        // Writing the sign above a Create packager also sets the packager's address; the two lines
        // join with no separator, giving BaseNorth.
        post(facing(packagerPos), "{\"sign\":\"Base\\nNorth\"}");
        assertEquals("BaseNorth", packager.getSignAddress());
    }

    @Test
    void saveLoadBoundsValuesAndKeepsThePasswordOffTheUpdateTag() {
        HolderLookup.Provider registries = TestHost.level().registryAccess();
        BlockPos pos = new BlockPos(70, 64, 0);
        ActuatorBlockEntity a = facing(pos);
        // Sets id, password, require flag and power 9, all of which must survive a save and load.
        a.configure("pump", "secret", true);
        a.setPower(9);
        // A fresh entity at the same position loads the saved tag, so every checked value has to
        // come from NBT.
        ActuatorBlockEntity copy = new ActuatorBlockEntity(a.getBlockPos(), a.getBlockState());
        copy.loadWithComponents(a.saveWithoutMetadata(registries), registries);
        assertEquals(a.endpointId(), copy.endpointId());
        assertEquals("secret", copy.password());
        assertTrue(copy.requirePassword());
        assertEquals(9, copy.power());

        // Tampered values are corrected on load: "bad id!" loses its space and "!" to become
        // "badid", power 99 clamps to 15 and pulse -4 saves back as 0.
        CompoundTag bad = a.saveWithoutMetadata(registries);
        bad.putString("EndpointId", "bad id!");
        bad.putInt("Power", 99);
        bad.putInt("Pulse", -4);
        copy = new ActuatorBlockEntity(a.getBlockPos(), a.getBlockState());
        copy.loadWithComponents(bad, registries);
        assertEquals("badid", copy.endpointId());
        assertEquals(15, copy.power());
        assertEquals(0, copy.saveWithoutMetadata(registries).getInt("Pulse"));

        ProbeBlockEntity probe = TestHost.place("probe", new BlockPos(70, 64, 4), Direction.EAST);
        probe.configure("tank", "hunter2", true);
        // The probe gets the same round trip for its id, password and flag.
        ProbeBlockEntity probeCopy = new ProbeBlockEntity(probe.getBlockPos(), probe.getBlockState());
        probeCopy.loadWithComponents(probe.saveWithoutMetadata(registries), registries);
        assertEquals(probe.endpointId(), probeCopy.endpointId());
        assertEquals("hunter2", probeCopy.password());
        assertTrue(probeCopy.requirePassword());

        // Update tags sent to clients leave out Password yet still carry RequirePassword, for both
        // actuator and probe.
        for (CompoundTag update : List.of(a.getUpdateTag(registries), probe.getUpdateTag(registries))) {
            assertFalse(update.contains("Password"), update.toString());
            assertTrue(update.getBoolean("RequirePassword"));
        }
    }
}
