/*
 * Adds fixed help lines to the tooltips of this mod's block items, choosing the text by the simple
 * class name of the block each item places. Calling register twice would print every line twice,
 * since each call adds another listener.
 */
package dev.nathan.telemetry.client;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Client-side wiring: tooltips only.
 */
public final class ClientSetup {
    private ClientSetup() {
    }

    public static void register(final IEventBus bus) {
        // Tooltip events are posted on the game-wide NeoForge bus, so the listener is added there.
        NeoForge.EVENT_BUS.addListener(ClientSetup::onTooltip);
    }

    private static void onTooltip(final ItemTooltipEvent event) {
        // Items that do not place a block, such as tools, leave the tooltip untouched.
        if (!(event.getItemStack().getItem() instanceof BlockItem block)) return;
        final String name = block.getBlock().getClass().getSimpleName();
        // Matching is by exact simple class name, so a block class with any other name, a subclass
        // included, gets no lines.
        if (name.equals("ProbeBlock")) {
            event.getToolTip().add(Component.literal("Faces a machine, chest, cable, tank, funnel, or kinetic."));
            event.getToolTip().add(Component.literal("GET http://<ip>:<port>/<id> for live JSON."));
        } else if (name.equals("ActuatorBlock")) {
            event.getToolTip().add(Component.literal("POST to set redstone (0–15) or a Create filter."));
            event.getToolTip().add(Component.literal("POST http://<ip>:<port>/<id>  {\"redstone\":15}"));
        } else if (name.equals("OcProbeBlock")) {
            event.getToolTip().add(Component.literal("Same samples as the HTTP probe, over OpenComputers II: Reimagined."));
            event.getToolTip().add(Component.literal("Bus device \"telemetry\" + unique name — right-click to set."));
            event.getToolTip().add(Component.literal("d:find(\"name\"):getJson()"));
        } else if (name.equals("CcOcBridgeBlock")) {
            event.getToolTip().add(Component.literal("Job bridge between OC2R and CC: Tweaked."));
            event.getToolTip().add(Component.literal("OC: submitCc / pollJob — CC: submitOc / pollJob"));
            event.getToolTip().add(Component.literal("Run both side daemons (see README)."));
        }
    }
}
