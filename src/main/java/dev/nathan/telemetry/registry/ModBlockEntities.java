/*
 * Registers the probe and actuator block entity types in the telemetry_monitors namespace through
 * a deferred register, and offers accessors that resolve them. Each type is built from its block
 * in ModBlocks when its supplier runs, so the block holders must be resolvable by then. probe()
 * and actuator() return valid values only after registration has run.
 */
package dev.nathan.telemetry.registry;

import dev.nathan.telemetry.block.ActuatorBlockEntity;
import dev.nathan.telemetry.block.ProbeBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "telemetry_monitors");

    /**
     * Each type is valid only for its one block, and build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProbeBlockEntity>> PROBE =
        BLOCK_ENTITIES.register("probe", () ->
            BlockEntityType.Builder.of(ProbeBlockEntity::new, ModBlocks.PROBE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ActuatorBlockEntity>> ACTUATOR =
        BLOCK_ENTITIES.register("actuator", () ->
            BlockEntityType.Builder.of(ActuatorBlockEntity::new, ModBlocks.ACTUATOR.get()).build(null));

    private ModBlockEntities() {
    }

    public static BlockEntityType<ProbeBlockEntity> probe() {
        return PROBE.get();
    }

    public static BlockEntityType<ActuatorBlockEntity> actuator() {
        return ACTUATOR.get();
    }
}
