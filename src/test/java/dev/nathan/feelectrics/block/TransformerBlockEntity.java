// Test fixture: a transformer block entity from an electrics build without the secondaryAmps getter.
package dev.nathan.feelectrics.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A minimal block entity whose readings are constants, so assertions can expect exact values.
 */
public class TransformerBlockEntity extends BlockEntity {
    /**
     * Registers the block when the class initializes; its newBlockEntity builds this class, so
     * placing the block yields an entity with these readings.
     */
    public static final Block TRANSFORMER = BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("feelectrics", "transformer"),
            new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TransformerBlockEntity(pos, state); }
            });

    public TransformerBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    /**
     * Fixed readings: 400 V in and 120 V out, with 0.75 A on the primary side.
     */
    public double primaryVoltage() { return 400; }
    public double secondaryVoltage() { return 120; }
    public double primaryAmps() { return 0.75; }
}
