// Stand-in for Minecraft's Level: block states, block entities and their tickers, game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");

    /** Only server levels exist here. */
    public final boolean isClientSide = false;
    private final ResourceKey<Level> dimension;
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {};
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
                ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public HolderLookup.Provider registryAccess() { return registries; }
    /**
     * Always true here; Minecraft answers whether the chunk holding pos is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Sets the state; a different block replaces the old block entity (setRemoved) and an entity
     * block gets a new one, placed in this level and loaded, with its ticker from getTicker.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored and true is always returned; Minecraft returns false when the
        // state does not change and reads the flags to choose neighbour and client updates.
        BlockState old = getBlockState(pos);
        BlockEntity existing = blockEntities.get(pos);
        if (old.getBlock() != state.getBlock() || existing == null) {
            if (existing != null) {
                blockEntities.remove(pos);
                tickers.remove(pos);
                existing.setRemoved();
            }
            states.put(pos, state);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) addBlockEntity(created);
            }
        } else {
            states.put(pos, state);
            existing.setBlockState(state);
        }
        return true;
    }

    /** Puts a new block entity at its position, loads it and finds its ticker. */
    @SuppressWarnings("unchecked")
    private void addBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        blockEntities.put(pos, be);
        be.setLevel(this);
        be.onLoad();
        BlockState state = getBlockState(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) entityBlock.getTicker(this, state, be.getType());
            if (ticker != null) tickers.put(pos, ticker);
        }
    }

    /** Advances game time and runs each block entity's ticker. */
    public void tick() {
        gameTime++;
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) e.getValue().tick(this, e.getKey(), getBlockState(e.getKey()), be);
        }
    }

    /**
     * Empty here; Minecraft tells the six neighbouring blocks that a neighbour changed.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    /**
     * Empty here; Minecraft sends the change to the clients that see this chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Capability lookups here are never cached, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {
    }
}
