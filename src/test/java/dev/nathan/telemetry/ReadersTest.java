/*
 * Boots a dedicated server with Create and KubeJS and builds, in one shared setup, an energy store
 * and a two-tank fluid handler on stone, a two-shaft kinetic network, an electric cable and a
 * tracked external cable. Each test places a probe on the east side of one target, ticks, and
 * parses the JSON the probe serves at its endpoint id over HTTP. The setup is shared by every test
 * in the class, and the electrics test rewrites the tracker entry at TRACKED. The funnel test
 * feeds the throughput tracker directly, then checks that the mixin config lists the funnel mixin
 * and that its injection targets onTransfer.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;

import dev.latvian.mods.kubejs.KubeJS;
import dev.nathan.feelectrics.block.ElectricCableBlock;
import dev.nathan.feelectrics.block.ElectricCableBlockEntity;
import dev.nathan.feelectrics.block.TransformerBlockEntity;
import dev.nathan.feelectrics.network.ExternalCableTracker;
import dev.nathan.telemetry.block.ProbeBlockEntity;
import dev.nathan.telemetry.kubejs.TelemetryKubeJSPlugin;
import dev.nathan.telemetry.mixin.FunnelBlockEntityMixin;
import dev.nathan.telemetry.probe.ProbeReaders;
import dev.nathan.telemetry.throughput.ItemThroughputTracker;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.Inject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** J3 readers (energy, fluids, kinetics, electrics), J18 KubeJS readers, J19 funnel throughput. */
class ReadersTest {
    /**
     * Targets are 4 blocks apart along z, so a probe one block east of one target is not next to
     * any other target.
     */
    private static final BlockPos ENERGY = new BlockPos(0, 64, 0);
    private static final BlockPos FLUID = new BlockPos(0, 64, 4);
    private static final BlockPos SHAFT = new BlockPos(0, 64, 8);
    private static final BlockPos CABLE = new BlockPos(0, 64, 12);
    private static final BlockPos TRACKED = new BlockPos(0, 64, 16);
    /**
     * SOURCE is the west neighbour of SHAFT, so it is on the side away from the probe that SHAFT's
     * test places to the east.
     */
    private static final BlockPos SOURCE = new BlockPos(-1, 64, 8);

    @BeforeAll
    static void boot() {
        // Registered before boot, so by the time probes sample, the reader with id x writes x = 1
        // into each sample; the KubeJS test depends on this without posting the event itself.
        KubeJS.script("TelemetryEvents", "readers", e -> ((TelemetryKubeJSPlugin.ReadersEvent) e).add("x", ctx -> ctx.put("x", 1)));
        // Writes a loopback config on a free port and loads the create and kubejs mods alongside
        // this one.
        TestHost.boot(Dist.DEDICATED_SERVER, "create", "kubejs");
        // Charges 5 FE each tick, so every pair of samples sees delta / ticks = 5.
        IEnergyStorage energy = new IEnergyStorage() {
            // Reads the game time on every call, so the stored value changes tick by tick; the
            // energy test compares it with 5 × the sample's own gameTime, so stored is expected to
            // be read on the tick the sample is stamped.
            public int getEnergyStored() { return (int) (5 * TestHost.level().getGameTime()); }
            public int getMaxEnergyStored() { return 100_000; }
            public boolean canExtract() { return true; }
            public boolean canReceive() { return false; }
        };
        // Tank 0 holds 500 of water and tank 1 is empty; with capacities of 1000 × (tank + 1), the
        // expected totals are 500 stored of 1000 + 2000 = 3000.
        FluidStack[] tanks = {new FluidStack(Fluids.WATER, 500), FluidStack.EMPTY};
        IFluidHandler fluid = new IFluidHandler() {
            public int getTanks() { return 2; }
            public FluidStack getFluidInTank(int tank) { return tanks[tank]; }
            public int getTankCapacity(int tank) { return 1000 * (tank + 1); }
        };
        RegisterCapabilitiesEvent caps = new RegisterCapabilitiesEvent();
        // Both providers are attached to stone but return null away from their own position, so
        // ENERGY exposes only energy, FLUID only fluids, and the stone at TRACKED neither.
        caps.registerBlock(Capabilities.EnergyStorage.BLOCK, (lvl, pos, state, be, side) -> pos.equals(ENERGY) ? energy : null, Blocks.STONE);
        caps.registerBlock(Capabilities.FluidHandler.BLOCK, (lvl, pos, state, be, side) -> pos.equals(FLUID) ? fluid : null, Blocks.STONE);

        // TRACKED is plain stone, so any electrics reading there can only come from
        // ExternalCableTracker.
        for (BlockPos pos : new BlockPos[] {ENERGY, FLUID, TRACKED}) TestHost.set(pos, Blocks.STONE);
        TestHost.set(SHAFT, AllBlocks.SHAFT);
        TestHost.set(SOURCE, AllBlocks.SHAFT);
        KineticNetwork network = new KineticNetwork();
        KineticBlockEntity shaft = (KineticBlockEntity) TestHost.level().getBlockEntity(SHAFT);
        KineticBlockEntity source = (KineticBlockEntity) TestHost.level().getBlockEntity(SOURCE);
        shaft.setSpeed(32);
        // The shaft applies 8 stress with no capacity and the source applies 4 with 64 capacity,
        // giving the expected network stress of 8 + 4 = 12, capacity 0 + 64 = 64 and size 2.
        shaft.setStress(8, 0);
        source.setStress(4, 64);
        shaft.joinNetwork(network);
        source.joinNetwork(network);
        TestHost.set(CABLE, ElectricCableBlock.CABLE);
        ElectricCableBlockEntity cable = (ElectricCableBlockEntity) TestHost.level().getBlockEntity(CABLE);
        // With 2.5 set next, the expected cable power is 120 × 2.5 = 300 watts.
        cable.setVoltage(120);
        cable.setAmperage(2.5);
        // The expected watts for this entry are 230 × 4 = 920.
        ExternalCableTracker.put(TestHost.level(), TRACKED, 230, 4);
    }

    /** A probe east of the target, facing it. */
    private static ProbeBlockEntity probe(BlockPos target) {
        // The probe goes on the target's east neighbour, with EAST passed as the clicked face.
        return TestHost.place("probe", target.relative(Direction.EAST), Direction.EAST);
    }

    /** The HTTP sample of a new probe facing the target, after two sample intervals. */
    private static JsonObject probeSample(BlockPos target) {
        ProbeBlockEntity probe = probe(target);
        TestHost.tick(20);
        return sample(probe);
    }

    private static JsonObject sample(ProbeBlockEntity probe) {
        // TestHost.get keeps ticking the server until the response arrives; the endpoint id is
        // used as the whole path.
        return JsonParser.parseString(TestHost.get(probe.endpointId()).body()).getAsJsonObject();
    }

    @Test
    void energyReportsStoredCapacityAndRate() {
        JsonObject sample = probeSample(ENERGY);
        JsonObject energy = sample.getAsJsonObject("energy");
        // Stored is checked against the sample's gameTime rather than a fixed value, since the
        // number of ticks before sampling depends on boot.
        assertEquals(5 * sample.get("gameTime").getAsLong(), energy.get("stored").getAsLong());
        assertEquals(100_000, energy.get("capacity").getAsInt());
        assertEquals(5.0, energy.get("fePerTick").getAsDouble());
        // 5 FE per tick × 20 ticks per second = 100.
        assertEquals(100.0, energy.get("fePerSecond").getAsDouble());
        // The energy-only target yields no fluids key, so readers with nothing to report add
        // nothing.
        assertFalse(sample.has("fluids"));
    }

    @Test
    void fluidsReportEachTankAndTheTotal() {
        JsonObject sample = probeSample(FLUID);
        JsonObject fluids = sample.getAsJsonObject("fluids");
        JsonArray tanks = fluids.getAsJsonArray("tanks");
        assertEquals("minecraft:water", tanks.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(500, tanks.get(0).getAsJsonObject().get("amount").getAsInt());
        assertEquals(1000, tanks.get(0).getAsJsonObject().get("capacity").getAsInt());
        // An empty tank is still listed, with the id "empty".
        assertEquals("empty", tanks.get(1).getAsJsonObject().get("id").getAsString());
        assertEquals(500, fluids.get("totalAmount").getAsLong());
        assertEquals(3000, fluids.get("capacity").getAsLong());
        assertFalse(sample.has("energy"));
    }

    @Test
    void kineticsReportTheShaftAndItsNetwork() {
        JsonObject kinetics = probeSample(SHAFT).getAsJsonObject("kinetics");
        assertEquals(32f, kinetics.get("speed").getAsFloat());
        assertEquals(8f, kinetics.get("stressApplied").getAsFloat());
        assertEquals(12f, kinetics.get("networkStress").getAsFloat());
        assertEquals(64f, kinetics.get("networkCapacity").getAsFloat());
        assertEquals(2, kinetics.get("networkSize").getAsInt());
    }

    @Test
    void electricsReadTheCableEntityOrTheTrackerFallback() {
        JsonObject cable = probeSample(CABLE).getAsJsonObject("electrics");
        assertEquals("cable", cable.get("kind").getAsString());
        assertEquals(120.0, cable.get("volts").getAsDouble());
        assertEquals(2.5, cable.get("amps").getAsDouble());
        assertEquals(300.0, cable.get("watts").getAsDouble());

        // Kept in a variable so the same probe can be sampled again after the tracker entry
        // changes.
        ProbeBlockEntity probe = probe(TRACKED);
        TestHost.tick(20);
        JsonObject tracked = sample(probe).getAsJsonObject("electrics");
        assertEquals("external_cable", tracked.get("kind").getAsString());
        assertEquals(920.0, tracked.get("watts").getAsDouble());
        // A tracked cable with neither voltage nor current is no reading.
        ExternalCableTracker.put(TestHost.level(), TRACKED, 0, 0);
        // Another 20 ticks lets the probe take a new sample after the tracker is set to zero.
        TestHost.tick(20);
        assertFalse(sample(probe).has("electrics"));

        // A transformer whose secondary amps cannot be read has no amps or watts, and the reading stands.
        BlockPos transformerPos = new BlockPos(0, 64, 28);
        TestHost.set(transformerPos, TransformerBlockEntity.TRANSFORMER);
        JsonObject transformer = probeSample(transformerPos).getAsJsonObject("electrics");
        assertEquals(120.0, transformer.get("secondaryVolts").getAsDouble());
        assertFalse(transformer.has("amps"), transformer.toString());
        assertFalse(transformer.has("watts"));
    }

    @Test
    void kubeJsReaderAddsItsKeyAndRepostingReplacesIt() {
        // Nothing is set at this position, yet the key appears, since the KubeJS reader writes it
        // for any target.
        assertEquals(1, probeSample(new BlockPos(0, 64, 24)).get("x").getAsInt());
        TelemetryKubeJSPlugin.postReadersEvent();
        // Posting the event again leaves one reader with id x, so a reader added under an existing
        // id replaces it instead of adding a second.
        assertEquals(1, ProbeReaders.all().stream().filter(r -> r.id().equals("x")).count());
    }

    @Test
    void funnelTransfersShowAsItemThroughput() throws Exception {
        BlockPos funnelPos = new BlockPos(0, 64, 20);
        TestHost.set(funnelPos, AllBlocks.ANDESITE_FUNNEL);
        ProbeBlockEntity probe = probe(funnelPos);
        // What the injected FunnelBlockEntityMixin code does at the head of onTransfer.
        ItemThroughputTracker.record(TestHost.level(), funnelPos, new ItemStack(Items.COBBLESTONE, 16));
        // Ten ticks keep the recorded transfer inside the window the next sample reads.
        TestHost.tick(10);
        // A GET is answered off the server thread, so it is sent without ticking: each sample starts a new window.
        String body = TestHost.HTTP.send(HttpRequest.newBuilder(TestHost.uri(probe.endpointId())).build(), BodyHandlers.ofString()).body();
        JsonObject throughput = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("itemThroughput");
        // The 16 cobblestone recorded before ticking all count in this window.
        assertEquals(16, throughput.get("windowItems").getAsInt());
        assertTrue(throughput.get("itemsPerSecond").getAsDouble() > 0);
        assertEquals("minecraft:cobblestone", throughput.get("lastItem").getAsString());

        // Reads the mixin config from the test classpath and checks its package and that
        // FunnelBlockEntityMixin is listed.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("telemetry_monitors.mixins.json")) {
            JsonObject config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals("dev.nathan.telemetry.mixin", config.get("package").getAsString());
            assertTrue(config.getAsJsonArray("mixins").toString().contains("\"FunnelBlockEntityMixin\""));
        }
        // Throws NoSuchMethodException, failing the test, if Create's FunnelBlockEntity has no
        // public onTransfer(ItemStack).
        FunnelBlockEntity.class.getMethod("onTransfer", ItemStack.class);
        // Takes the first method carrying @Inject and fails with NoSuchElementException if there
        // is none.
        Method injected = Arrays.stream(FunnelBlockEntityMixin.class.getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        assertEquals(List.of("onTransfer"), Arrays.asList(injected.getAnnotation(Inject.class).method()));
    }
}
