// Stand-in for Create's blocks and block entity types that the jobs face, registered under create.
package com.simibubi.create;

import java.util.List;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.SidedFilteringBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Create holds these as Registrate block entries read through get() and keeps block entity types
 * in a separate class; here each field is the block itself, with a type of its own registered
 * under the block's id.
 */
public final class AllBlocks {
    /** A machine with one filter slot. */
    public static final Machine DEPOT = register("depot", (type, pos, state) -> new SmartBlockEntity(type, pos, state) {
        @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) { behaviours.add(new FilteringBehaviour()); }
    });
    /** A machine with a filter slot per side. */
    public static final Machine BRASS_TUNNEL = register("brass_tunnel", (type, pos, state) -> new SmartBlockEntity(type, pos, state) {
        @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) { behaviours.add(new SidedFilteringBehaviour()); }
    });
    public static final Machine SHAFT = register("shaft", KineticBlockEntity::new);
    public static final Machine ANDESITE_FUNNEL = register("andesite_funnel", FunnelBlockEntity::new);
    public static final Machine PACKAGER = register("packager", PackagerBlockEntity::new);

    private AllBlocks() {}

    private static Machine register(String name, Factory factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        Machine block = BuiltInRegistries.BLOCK.register(id, new Machine(BlockBehaviour.Properties.of(), factory));
        block.type = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id, BlockEntityType.Builder.of(block::newBlockEntity, block).build(null));
        return block;
    }

    public interface Factory {
        BlockEntity create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** A block holding the block entity its factory makes, of its own type. */
    public static final class Machine extends BaseEntityBlock {
        private final Factory factory;
        private BlockEntityType<?> type;

        Machine(BlockBehaviour.Properties properties, Factory factory) {
            super(properties);
            this.factory = factory;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory.create(type, pos, state); }
    }
}
