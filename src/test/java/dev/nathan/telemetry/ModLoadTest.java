/*
 * Checks that the mod loads fully when run on the client with all four optional mods. Before
 * booting, it attaches a Log4j writer appender to the root logger so the startup address line can
 * be read back from LOG. The first test checks the registries for blocks, items and block entity
 * types, the order of the main creative tab, the probe reader ids and the network payload ids. The
 * second builds each item's tooltip and looks for its usage hint.
 */
package dev.nathan.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nathan.telemetry.probe.ProbeReader;
import dev.nathan.telemetry.probe.ProbeReaders;

import java.io.StringWriter;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** J1 with every optional mod loaded, on a client (J20 tooltips). */
class ModLoadTest {
    private static final StringWriter LOG = new StringWriter();

    @BeforeAll
    static void boot() {
        LoggerContext context = LoggerContext.getContext(false);
        // The appender must be started and attached before TestHost.boot runs, or the load message
        // would be logged before capture begins.
        Appender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, LOG, "capture", false, true);
        appender.start();
        LoggerConfig root = context.getConfiguration().getRootLogger();
        root.addAppender(appender, Level.INFO, null);
        // The root level is lowered to INFO as well, because an appender added at INFO still
        // receives nothing the logger itself filters out.
        root.setLevel(Level.INFO);
        context.updateLoggers();
        TestHost.boot(Dist.CLIENT, "oc2r", "computercraft", "create", "kubejs");
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(TelemetryMod.MOD_ID, path);
    }

    @Test
    void registersBlocksItemsTabReadersPayloadsAndLogsTheAddress() {
        // Each of the five blocks must have a block, an item and a block entity type, all
        // registered under the same id.
        for (String block : List.of("probe", "actuator", "oc_probe", "oc_actuator", "cc_oc_bridge")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(block)), block);
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id(block)), block);
        }
        // The tab order is fixed and bridge_disk comes last; bridge_disk is checked only here, so
        // only its item is tested.
        assertEquals(List.of("telemetry_monitors:probe", "telemetry_monitors:actuator", "telemetry_monitors:oc_probe",
                        "telemetry_monitors:oc_actuator", "telemetry_monitors:cc_oc_bridge", "telemetry_monitors:bridge_disk"),
                TestHost.host.tabContents(id("main")).stream().map(s -> s.getItem().toString()).toList());
        // Reader ids are compared in registration order, not as a set.
        assertEquals(List.of("energy", "electrics", "items", "fluids", "kinetics", "funnel"),
                ProbeReaders.all().stream().map(ProbeReader::id).toList());
        for (String payload : List.of("open_monitor", "save_monitor", "open_oc_probe", "save_oc_probe")) {
            assertTrue(PayloadRegistrar.REGISTERED.containsKey(id(payload)), payload);
        }
        // The logged address carries the port the test host listens on, followed by a placeholder
        // for the probe id.
        assertTrue(LOG.toString().contains("Telemetry Monitors loaded (127.0.0.1:" + TestHost.port + "/<probe-id>)"), LOG.toString());
    }

    @Test
    void blockItemsShowTheirHints() {
        assertTrue(tooltip("probe").contains("GET http://<ip>:<port>/<id> for live JSON."));
        assertTrue(tooltip("actuator").contains("POST http://<ip>:<port>/<id>  {\"redstone\":15}"));
        assertTrue(tooltip("oc_probe").contains("d:find(\"name\"):getJson()"));
        assertTrue(tooltip("cc_oc_bridge").contains("Run both side daemons (see README)."));
        // contains compares whole lines, so the two leading spaces are part of the expected hint.
        assertTrue(tooltip("bridge_disk").contains("  disk/install   or   disk/bridge_daemon"));
    }

    private static List<String> tooltip(String item) {
        Item it = BuiltInRegistries.ITEM.get(id(item));
        // The tooltip is built with an empty context, no player and the normal flag, and each line
        // is reduced to plain text for comparison.
        return new ItemStack(it).getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
    }
}
