/*
 * Declares the probe and actuator blocks and a plain block item for each, through deferred
 * registers in the telemetry_monitors namespace. BLOCKS and ITEMS must both be registered for
 * these holders to resolve. Each item supplier calls get() on its block holder, so the items can
 * only be created after the blocks exist.
 */
package dev.nathan.telemetry.registry;

import dev.nathan.telemetry.block.ActuatorBlock;
import dev.nathan.telemetry.block.ProbeBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("telemetry_monitors");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("telemetry_monitors");

    /**
     * The probe and the actuator share hardness 2.0 and blast resistance 6.0, drop only with the
     * correct tool and use metal sounds; they differ only in map colour and conductivity.
     */
    public static final DeferredBlock<ProbeBlock> PROBE = BLOCKS.register("probe", () -> new ProbeBlock(
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN)
            .strength(2.0F, 6.0F)
            .requiresCorrectToolForDrops()
            .sound(SoundType.METAL)
    ));

    public static final DeferredItem<BlockItem> PROBE_ITEM = ITEMS.register(
        "probe",
        () -> new BlockItem(PROBE.get(), new Item.Properties())
    );

    /**
     * The actuator reports itself as a non-conductor in every state, so redstone power is not
     * carried through it the way it is through an ordinary solid block.
     */
    public static final DeferredBlock<ActuatorBlock> ACTUATOR = BLOCKS.register("actuator", () -> new ActuatorBlock(
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .strength(2.0F, 6.0F)
            .requiresCorrectToolForDrops()
            .sound(SoundType.METAL)
            .isRedstoneConductor((state, level, pos) -> false)
    ));

    public static final DeferredItem<BlockItem> ACTUATOR_ITEM = ITEMS.register(
        "actuator",
        () -> new BlockItem(ACTUATOR.get(), new Item.Properties())
    );

    private ModBlocks() {
    }
}
