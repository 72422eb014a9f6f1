// Stand-in for Create's FunnelBlockEntity: the target of the mod's throughput mixin.
package com.simibubi.create.content.logistics.funnel;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FunnelBlockEntity extends SmartBlockEntity {
    public FunnelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** Called for each stack the funnel moves; the mixin injects at its head, which cannot run here. */
    public void onTransfer(ItemStack stack) {}
}
