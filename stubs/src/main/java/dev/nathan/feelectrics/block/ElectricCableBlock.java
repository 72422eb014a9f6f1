// Stand-in for the electrics mod's cable block; it and its block entity type register on first use.
package dev.nathan.feelectrics.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricCableBlock extends BaseEntityBlock {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("feelectrics", "electric_cable");
    public static final ElectricCableBlock CABLE = BuiltInRegistries.BLOCK.register(ID, new ElectricCableBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntityType<ElectricCableBlockEntity> TYPE = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ID,
            BlockEntityType.Builder.of(ElectricCableBlockEntity::new, CABLE).build(null));

    public ElectricCableBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ElectricCableBlockEntity(pos, state); }
}
