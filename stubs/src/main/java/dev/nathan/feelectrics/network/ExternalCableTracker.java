// Stand-in for the electrics mod's tracker of cables by level and position.
package dev.nathan.feelectrics.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ExternalCableTracker {
    private static final Map<Key, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ExternalCableTracker() {}

    @Nullable
    public static Entry get(Level level, BlockPos pos) { return ENTRIES.get(new Key(level, pos)); }

    public static void put(Level level, BlockPos pos, double volts, double amps) { ENTRIES.put(new Key(level, pos), new Entry(volts, amps)); }

    public record Entry(double voltage, double amperage) {}

    private record Key(Level level, BlockPos pos) {}
}
