/*
 * Builds the telemetry object for one monitor. It writes header fields, the monitor's position and
 * facing, and the id and position of the block one step in the facing direction. It then passes
 * that same object to every reader to add its own sections. toCompactJson serialises the result
 * without pretty printing or HTML escaping.
 */
package dev.nathan.telemetry.probe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Builds one telemetry line for a monitor probe. */
public final class ProbeSampler {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ProbeSampler() {}

    public static JsonObject sample(Level level, BlockPos monitorPos, Direction facing, String monitorKind) {
        // The target is the adjacent block the monitor faces, and readers query the target's face
        // pointing back first.
        BlockPos targetPos = monitorPos.relative(facing);
        BlockState state = level.getBlockState(targetPos);

        JsonObject root = new JsonObject();
        root.addProperty("mod", "telemetry_monitors");
        root.addProperty("kind", monitorKind);
        root.addProperty("gameTime", level.getGameTime());
        root.addProperty("dimension", level.dimension().location().toString());

        JsonObject monitor = new JsonObject();
        monitor.addProperty("x", monitorPos.getX());
        monitor.addProperty("y", monitorPos.getY());
        monitor.addProperty("z", monitorPos.getZ());
        monitor.addProperty("facing", facing.getSerializedName());
        root.add("monitor", monitor);

        JsonObject target = new JsonObject();
        target.addProperty("id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        target.addProperty("x", targetPos.getX());
        target.addProperty("y", targetPos.getY());
        target.addProperty("z", targetPos.getZ());
        root.add("target", target);

        // Readers write straight into root, so a reader key equal to a header key replaces that
        // header value.
        ProbeReaders.sampleAll(new ProbeContext(level, monitorPos, targetPos, facing, root));
        return root;
    }

    public static String toCompactJson(JsonObject root) {
        return GSON.toJson(root);
    }
}
