/*
 * Declares, under the telemetry_monitors namespace, the bridge block, its block item, the bridge
 * disk, the bridge block entity type and an OC2 block device provider. register attaches these
 * deferred registers and two listeners to the given bus. The creative-tab listener adds the bridge
 * item and disk to tabs in the mod's namespace. The capability listener exposes a
 * BridgeCcPeripheral on the block entity and the disk item as CC media. DeferredRegister entries
 * only exist once their register has been attached to the mod bus, so register has to be called
 * before registry events fire.
 */
package dev.nathan.telemetry.bridge;

import dan200.computercraft.api.media.MediaCapability;
import dan200.computercraft.api.peripheral.PeripheralCapability;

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
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration and capability wiring for the CC↔OC bridge. */
public final class BridgeIntegration {
	private static final DeferredRegister.Blocks BLOCKS =
			DeferredRegister.createBlocks("telemetry_monitors");
	private static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("telemetry_monitors");
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE,
					"telemetry_monitors");
	private static final DeferredRegister<BlockDeviceProvider> DEVICE_PROVIDERS =
			DeferredRegister.create(li.cil.oc2.api.util.Registries.BLOCK_DEVICE_PROVIDER,
					"telemetry_monitors");

	public static final DeferredBlock<CcOcBridgeBlock> BRIDGE = BLOCKS.register("cc_oc_bridge",
			() -> new CcOcBridgeBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_PURPLE).strength(2.0F, 6.0F)
					.requiresCorrectToolForDrops().sound(SoundType.METAL)));
	/**
	 * BRIDGE.get() sits inside the supplier, so the block is resolved only when items are
	 * registered.
	 */
	public static final DeferredItem<BlockItem> BRIDGE_ITEM = ITEMS.register("cc_oc_bridge",
			() -> new BlockItem(BRIDGE.get(), new Item.Properties()));
	public static final DeferredItem<BridgeDiskItem> BRIDGE_DISK =
			ITEMS.register("bridge_disk",
					() -> new BridgeDiskItem(new Item.Properties().stacksTo(1)));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CcOcBridgeBlock.CcOcBridgeBlockEntity>>
			BRIDGE_BE = BLOCK_ENTITIES.register("cc_oc_bridge", () ->
			BlockEntityType.Builder.of(CcOcBridgeBlock.CcOcBridgeBlockEntity::new, BRIDGE.get()).build(null));
	public static final DeferredHolder<BlockDeviceProvider, BridgeOcDeviceProvider>
			BRIDGE_PROVIDER = DEVICE_PROVIDERS.register("cc_oc_bridge",
			BridgeOcDeviceProvider::new);

	private BridgeIntegration() {}

	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
		BLOCK_ENTITIES.register(bus);
		DEVICE_PROVIDERS.register(bus);
		bus.addListener(BridgeIntegration::onCreativeTab);
		bus.addListener(BridgeIntegration::onRegisterCapabilities);
		// This message is logged on every call to register; nothing here checks for the other
		// mods.
		TelemetryMod.LOGGER.info("OC2R + CC: Tweaked detected — CC↔OC bridge enabled");
	}

	public static BlockEntityType<CcOcBridgeBlock.CcOcBridgeBlockEntity> blockEntityType() {
		return BRIDGE_BE.get();
	}

	private static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
		// Matches every tab whose key is in the mod's namespace, so the bridge item and disk are
		// added to each such tab.
		if (event.getTabKey().location().getNamespace().equals("telemetry_monitors")) {
			event.accept(BRIDGE_ITEM.get());
			event.accept(BRIDGE_DISK.get());
		}
	}

	private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
		event.registerBlockEntity(PeripheralCapability.get(), BRIDGE_BE.get(),
				(be, side) -> new BridgeCcPeripheral(be));
		event.registerItem(MediaCapability.get(),
				(stack, ignored) -> (BridgeDiskItem) stack.getItem(), BRIDGE_DISK.get());
	}
}
