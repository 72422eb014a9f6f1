/*
 * Item that acts as ComputerCraft media for the bundled bridge scripts. It has a fixed label that
 * cannot be changed, a resource mount of the mod's lua/disk assets, and two tooltip lines telling
 * the player which programs to run.
 */
package dev.nathan.telemetry.bridge;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.media.IMedia;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/** Floppy disk that mounts the bundled CC-side bridge scripts. */
public final class BridgeDiskItem extends Item implements IMedia {
	public BridgeDiskItem(Properties properties) { super(properties); }

	@Override public String getLabel(HolderLookup.Provider registries, ItemStack stack) {
		return "CC↔OC Bridge Daemon";
	}

	/**
	 * Always refuses to relabel, so the label above stays fixed.
	 */
	@Override public boolean setLabel(ItemStack stack, String label) { return false; }

	@Override
	@Nullable
	public Mount createDataMount(ItemStack stack, ServerLevel level) {
		// The mount is created from the server's resources under the telemetry_monitors namespace
		// at the path lua/disk; each call creates a new mount.
		return ComputerCraftAPI.createResourceMount(
				level.getServer(), "telemetry_monitors", "lua/disk");
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.literal("Put in a disk drive, then:"));
		tooltip.add(Component.literal("  disk/install   or   disk/bridge_daemon"));
	}
}
