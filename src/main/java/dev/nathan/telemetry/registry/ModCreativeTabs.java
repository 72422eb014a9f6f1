/*
 * Registers one creative tab, titled by the itemGroup.telemetry_monitors translation key, with the
 * probe as its icon and the probe and actuator as its contents. The icon and the contents are
 * given as lambdas, so the item holders are resolved only when the tab is built or shown, after
 * the items are registered.
 */
package dev.nathan.telemetry.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "telemetry_monitors");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
        CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.telemetry_monitors"))
            .icon(() -> new ItemStack(ModBlocks.PROBE_ITEM.get()))
            .displayItems((params, output) -> {
                // Items appear in the order they are accepted: probe first, then actuator.
                output.accept(ModBlocks.PROBE_ITEM.get());
                output.accept(ModBlocks.ACTUATOR_ITEM.get());
            })
            .build());

    private ModCreativeTabs() {
    }
}
