// Stand-in for NeoForge's BlockCapability: asks the providers registered for the block and its block entity.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new ConcurrentHashMap<>();
    final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byBlockEntityType = new ConcurrentHashMap<>();

    /**
     * Each call makes a new capability, while NeoForge returns the one already made for that name.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>();
    }

    /** The state and block entity are read from the level where not given; the first non-null answer wins. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockState st = state != null ? state : level.getBlockState(pos);
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        for (IBlockCapabilityProvider<T, C> provider : byBlock.getOrDefault(st.getBlock(), List.of())) {
            T found = provider.getCapability(level, pos, st, be, context);
            if (found != null) return found;
        }
        if (be != null) {
            for (ICapabilityProvider<BlockEntity, C, T> provider : byBlockEntityType.getOrDefault(be.getType(), List.of())) {
                T found = provider.getCapability(be, context);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <K, V> List<V> listFor(Map<K, List<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }
}
