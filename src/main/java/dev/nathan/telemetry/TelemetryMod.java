/*
 * Bootstraps the mod by loading a JSON config from the config directory, registering block, item,
 * block-entity, creative-tab and payload registries on the mod bus, and installing built-in probe
 * readers. Optional pieces (OC2R integration, the CC/OC bridge, client setup and the KubeJS
 * readers event) are reached only through reflection by class name, so their classes load only
 * when the matching mod or client dist is present. A failed reflective call is logged as a warning
 * and startup continues. Game-bus listeners then register commands, hand the running server to
 * MonitorServer once it has started, and call MonitorServer.stopAll when it stops.
 */
package dev.nathan.telemetry;

import dev.nathan.telemetry.command.TelemetryCommands;
import dev.nathan.telemetry.config.TelemetryConfig;
import dev.nathan.telemetry.net.ModPayloads;
import dev.nathan.telemetry.net.MonitorServer;
import dev.nathan.telemetry.probe.ProbeReaders;
import dev.nathan.telemetry.registry.ModBlockEntities;
import dev.nathan.telemetry.registry.ModBlocks;
import dev.nathan.telemetry.registry.ModCreativeTabs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(TelemetryMod.MOD_ID)
public class TelemetryMod {
    public static final String MOD_ID = "telemetry_monitors";
    public static final Logger LOGGER = LogManager.getLogger("Telemetry Monitors");

    public TelemetryMod(IEventBus modEventBus) {
        // The config is loaded first so the closing log line can read its bind address and port.
        TelemetryConfig.load(FMLPaths.CONFIGDIR.get().resolve(MOD_ID + ".json"));

        ModBlocks.BLOCKS.register(modEventBus);
        ModBlocks.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);
        ProbeReaders.registerBuiltins();
        ModPayloads.register(modEventBus);

        if (ModList.get().isLoaded("oc2r")) {
            try {
                Class<?> integration = Class.forName("dev.nathan.telemetry.oc2.OcIntegration");
                // Exceptions thrown inside register arrive wrapped in InvocationTargetException,
                // which is a ReflectiveOperationException, so they are logged here too instead of
                // aborting the constructor.
                integration.getMethod("register", IEventBus.class).invoke(null, modEventBus);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("OC2R integration failed to load", e);
            }
        }

        // The bridge needs both mods, so it is only attempted when OC2R and ComputerCraft are both
        // loaded.
        if (ModList.get().isLoaded("oc2r") && ModList.get().isLoaded("computercraft")) {
            try {
                Class.forName("dev.nathan.telemetry.bridge.BridgeIntegration")
                        .getMethod("register", IEventBus.class).invoke(null, modEventBus);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("CC↔OC bridge failed to load", e);
            }
        }

        NeoForge.EVENT_BUS.addListener(TelemetryMod::onCommands);
        NeoForge.EVENT_BUS.addListener(TelemetryMod::onServerStarted);
        NeoForge.EVENT_BUS.addListener(TelemetryMod::onServerStopping);

        // Client-only setup is gated on the physical dist so dedicated servers never load the
        // client class.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                Class.forName("dev.nathan.telemetry.client.ClientSetup")
                        .getMethod("register", IEventBus.class).invoke(null, modEventBus);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("Client setup failed", e);
            }
        }

        LOGGER.info("Telemetry Monitors loaded ({}:{}/<probe-id>)", TelemetryConfig.bindAddress(), TelemetryConfig.port());
    }

    private static void onCommands(RegisterCommandsEvent event) {
        TelemetryCommands.register(event.getDispatcher());
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // MonitorServer receives the server reference only once the server has fully started.
        MonitorServer.setMinecraftServer(event.getServer());
        if (ModList.get().isLoaded("kubejs")) {
            try {
                // This runs at server start, after the constructor has already registered the
                // built-in readers.
                Class.forName("dev.nathan.telemetry.kubejs.TelemetryKubeJSPlugin")
                        .getMethod("postReadersEvent").invoke(null);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("Failed posting TelemetryEvents.readers", e);
            }
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        MonitorServer.stopAll();
    }
}
