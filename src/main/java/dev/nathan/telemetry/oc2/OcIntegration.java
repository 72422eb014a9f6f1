/*
 * Registers the probe and actuator blocks, their block items, block entity types and OC2R block
 * device providers under the "telemetry_monitors" namespace, plus a third provider for an HTTP
 * actuator job queue. Every holder is a static field created when the class loads, but nothing
 * resolves until register(modBus) attaches the four DeferredRegisters to the mod event bus. The
 * item and block entity suppliers call get() on their block holders, so they depend on blocks
 * being registered first. The two accessors hand the resolved block entity types to the blocks,
 * and the creative-tab listener adds both items to the mod's own tabs.
 */
package dev.nathan.telemetry.oc2;

import dev.nathan.telemetry.TelemetryMod;

import li.cil.oc2.api.bus.device.provider.BlockDeviceProvider;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * OpenComputers 2R integration.
 *
 * <ul>
 *   <li>OC Probe — block entity that serves the monitor sample over OC2R device queries.</li>
 *   <li>OC Actuator — actuator block ({@link OcActuatorBlock}).</li>
 * </ul>
 */
public final class OcIntegration {

    /**
     * All four registers share one namespace; reusing ids such as "oc_probe" across them is fine
     * because each targets a separate registry.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("telemetry_monitors");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("telemetry_monitors");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "telemetry_monitors");
    /**
     * The registry key here comes from OC2R's own Registries class, not the vanilla one imported
     * above, hence the fully qualified name.
     */
    private static final DeferredRegister<BlockDeviceProvider> DEVICE_PROVIDERS =
            DeferredRegister.create(li.cil.oc2.api.util.Registries.BLOCK_DEVICE_PROVIDER,
                    "telemetry_monitors");

    /**
     * Strength 2.0 hardness and 6.0 blast resistance; requiresCorrectToolForDrops means breaking
     * it without a suitable tool yields no item.
     */
    public static final DeferredBlock<OcProbeBlock> OC_PROBE =
            BLOCKS.register("oc_probe", () -> new OcProbeBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(2.0F, 6.0F)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
            ));

    public static final DeferredItem<BlockItem> OC_PROBE_ITEM =
            ITEMS.register("oc_probe", () -> new BlockItem(OC_PROBE.get(), new Item.Properties()));

    /**
     * The supplier resolves OC_PROBE, so this type can only be built once the probe block exists;
     * build(null) supplies no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OcProbeBlock.OcProbeBlockEntity>> OC_PROBE_BE =
            BLOCK_ENTITIES.register("oc_probe", () ->
                    BlockEntityType.Builder.of(OcProbeBlock.OcProbeBlockEntity::new, OC_PROBE.get()).build(null));

    public static final DeferredHolder<BlockDeviceProvider, OcProbeDeviceProvider> OC_PROBE_PROVIDER =
            DEVICE_PROVIDERS.register("oc_probe", OcProbeDeviceProvider::new);

    /**
     * isRedstoneConductor returning false keeps the actuator from being treated as a solid
     * conductor that relays redstone power to its neighbours.
     */
    public static final DeferredBlock<OcActuatorBlock> OC_ACTUATOR =
            BLOCKS.register("oc_actuator", () -> new OcActuatorBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .strength(2.0F, 6.0F)
                            .requiresCorrectToolForDrops()
                            .sound(SoundType.METAL)
                            .isRedstoneConductor((state, level, pos) -> false)
            ));

    public static final DeferredItem<BlockItem> OC_ACTUATOR_ITEM =
            ITEMS.register("oc_actuator", () -> new BlockItem(OC_ACTUATOR.get(), new Item.Properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OcActuatorBlock.OcActuatorBlockEntity>> OC_ACTUATOR_BE =
            BLOCK_ENTITIES.register("oc_actuator", () ->
                    BlockEntityType.Builder.of(OcActuatorBlock.OcActuatorBlockEntity::new, OC_ACTUATOR.get()).build(null));

    public static final DeferredHolder<BlockDeviceProvider, OcActuatorDeviceProvider> OC_ACTUATOR_PROVIDER =
            DEVICE_PROVIDERS.register("oc_actuator", OcActuatorDeviceProvider::new);

    /** HTTP actuator job queue exposed as an OC2R device. */
    public static final DeferredHolder<BlockDeviceProvider, ActuatorJobsDeviceProvider> ACTUATOR_JOBS_PROVIDER =
            DEVICE_PROVIDERS.register("actuator_jobs", ActuatorJobsDeviceProvider::new);

    private OcIntegration() {}

    /**
     * Call this exactly once, during mod construction: the registers must be on the bus before the
     * registry events fire, or every holder above stays unbound.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        DEVICE_PROVIDERS.register(modBus);
        modBus.addListener(OcIntegration::onCreativeTab);
        // Logged on every call, regardless of whether the blocks later register successfully.
        TelemetryMod.LOGGER.info(
                "OC2R detected — OC Probe, OC Actuator, HTTP actuator job queue");
    }

    /**
     * Only valid after block entity types are registered; OcProbeBlockEntity's constructor goes
     * through this, so it cannot run earlier.
     */
    public static BlockEntityType<OcProbeBlock.OcProbeBlockEntity> blockEntityType() {
        return OC_PROBE_BE.get();
    }

    public static BlockEntityType<OcActuatorBlock.OcActuatorBlockEntity> ocActuatorBlockEntityType() {
        return OC_ACTUATOR_BE.get();
    }

    private static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Matches any creative tab whose key uses the mod namespace, so both items land in every
        // tab the mod owns and in no tab of other namespaces.
        if (event.getTabKey().location().getNamespace().equals("telemetry_monitors")) {
            event.accept(OC_PROBE_ITEM.get());
            event.accept(OC_ACTUATOR_ITEM.get());
        }
    }
}
