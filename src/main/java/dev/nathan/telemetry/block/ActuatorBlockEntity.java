/*
 * Block entity exposing an HTTP-style endpoint through MonitorServer. POST bodies set its redstone
 * output (level, on/off or timed pulse), program Create filters and signs on the block in front,
 * and queue OC2R computer jobs, while a GET query with a job parameter reports that job's status.
 * After each change, refreshSnapshot rebuilds a JSON state, stores it in lastJson and publishes
 * it. Server-side instances join a static LOADED set and register with MonitorServer in onLoad,
 * and they leave both on removal or chunk unload. The endpoint id, password, power and pulse count
 * persist in NBT, and the client update tag drops the password.
 */
package dev.nathan.telemetry.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.nathan.telemetry.TelemetryMod;
import dev.nathan.telemetry.create.CreateFilters;
import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.MonitorServer;
import dev.nathan.telemetry.net.TelemetryDevice;
import dev.nathan.telemetry.oc2.ActuatorJobQueue;
import dev.nathan.telemetry.registry.ModBlockEntities;
import dev.nathan.telemetry.sign.SignActions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class ActuatorBlockEntity extends BlockEntity implements TelemetryDevice {
    /**
     * A concurrent key set gives weakly consistent iteration through loaded(), so readers never
     * hit ConcurrentModificationException while entities load or unload.
     */
    private static final Set<ActuatorBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
    /**
     * GSON writes the compact stored snapshot and PRETTY is used only for chat display; with HTML
     * escaping disabled, characters such as < and > stay literal.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final ActuatorJobQueue jobQueue = new ActuatorJobQueue();
    private String endpointId = "";
    private String password = "";
    private boolean requirePassword;
    private int power;
    private int pulseRemaining;
    /**
     * Starts as an empty object so lastJsonPretty and the state parse in handlePost have valid
     * JSON before the first refresh.
     */
    private String lastJson = "{}";

    public ActuatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.actuator(), pos, state);
    }

    public static Set<ActuatorBlockEntity> loaded() { return Collections.unmodifiableSet(LOADED); }
    public ActuatorJobQueue jobQueue() { return jobQueue; }

    /** Republishes the snapshot after the job queue has changed. */
    public void onJobsChanged() { refreshSnapshot(); }

    /**
     * Counts a pulse down once per server tick and cuts power when it reaches zero; for example,
     * pulse 3 gives 2, 1, then 0 and setPower(0) on the third tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ActuatorBlockEntity be) {
        if (be.pulseRemaining > 0) {
            be.pulseRemaining--;
            if (be.pulseRemaining == 0) be.setPower(0);
        }
    }

    public Direction facing() {
        BlockState state = getBlockState();
        // Falls back to NORTH when the current state has no FACING property.
        return state.hasProperty(ActuatorBlock.FACING) ? state.getValue(ActuatorBlock.FACING) : Direction.NORTH;
    }

    /** Block in front of the actuator that it drives and filters. */
    public BlockPos targetPos() { return worldPosition.relative(facing()); }

    public SignActions.SignAnchor signAnchor() {
        return new SignActions.SignAnchor(targetPos(), worldPosition);
    }

    /** Side of the target block that faces the actuator. */
    public Direction targetSide() { return facing().getOpposite(); }

    public int power() { return power; }

    public void setPower(int value) {
        // Clamps to the redstone range, so 20 becomes 15 and -3 becomes 0.
        int clamped = Mth.clamp(value, 0, 15);
        // Returns early only if the power is unchanged and the POWERED property already matches,
        // so a stale block state is still corrected.
        if (power == clamped
                && (level == null || getBlockState().getValue(ActuatorBlock.POWERED) == (clamped > 0))) {
            return;
        }
        power = clamped;
        // Without a server level, only the field changes; no world update or snapshot happens.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        boolean lit = power > 0;
        if (state.getValue(ActuatorBlock.POWERED) != lit) {
            // Only clients are flagged here, because neighbours are notified explicitly below.
            level.setBlock(worldPosition, state.setValue(ActuatorBlock.POWERED, lit), Block.UPDATE_CLIENTS);
        }
        setChanged();
        // Notify neighbours of the actuator and of each adjacent block.
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        for (Direction d : Direction.values()) {
            level.updateNeighborsAt(worldPosition.relative(d), getBlockState().getBlock());
        }
        refreshSnapshot();
    }

    @Override public String endpointId() { return endpointId == null ? "" : endpointId; }
    @Override public String password() { return password == null ? "" : password; }
    @Override public boolean requirePassword() { return requirePassword; }
    @Override public String pathUrl() { return "http://" + MonitorServer.publicBase() + "/" + endpointId(); }
    @Override public String kind() { return "actuator"; }
    @Override public boolean acceptsPost() { return true; }
    @Override public String lastJson() { return lastJson; }

    @Override
    public String lastJsonPretty() {
        try {
            // Re-parses the compact snapshot for pretty printing, and returns the raw string if it
            // fails to parse.
            return PRETTY.toJson(GSON.fromJson(lastJson, JsonObject.class));
        } catch (RuntimeException e) {
            return lastJson;
        }
    }

    public String statusChat() {
        return "[Telemetry Actuator] POST " + pathUrl()
                + (requirePassword ? " · password on" : " · open")
                + " · RS " + power
                + (ModList.get().isLoaded("oc2r") ? " · jobs " + jobQueue.pendingCount() : "")
                + "\n" + lastJsonPretty();
    }

    @Override
    public void configure(String newEndpointId, String newPassword, boolean newRequirePassword) {
        // Unregisters under the old id before changing it, then re-registers under the new one.
        MonitorServer.unregister(this);
        endpointId = EndpointIds.unique(newEndpointId, this);
        password = newPassword == null ? "" : newPassword;
        // A blank password forces requirePassword off; for example, ("", true) stores false.
        requirePassword = newRequirePassword && !password.isBlank();
        MonitorServer.register(this);
        setChanged();
        if (level != null) {
            // Pushes the new update tag to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            if (ModList.get().isLoaded("oc2r")) {
                // Capabilities are invalidated under OC2R so that cached lookups query this block
                // again after reconfiguration.
                invalidateCapabilities();
                level.invalidateCapabilities(worldPosition);
            }
        }
        refreshSnapshot();
    }

    @Override
    public JsonObject handleGetQuery(Map<String, String> query) {
        String jobId = query.get("job");
        // Without a job parameter it returns null and leaves the response to the caller.
        if (jobId == null) return null;
        JsonObject out = new JsonObject();
        if (!ModList.get().isLoaded("oc2r")) {
            out.addProperty("ok", false);
            out.addProperty("error", "oc2r not loaded");
            return out;
        }
        ActuatorJobQueue.Job job = jobQueue.get(jobId);
        if (job == null) {
            out.addProperty("ok", false);
            out.addProperty("error", "unknown job");
            return out;
        }
        out.addProperty("ok", true);
        out.add("job", job.toJson(false));
        return out;
    }

    @Override
    public JsonObject handlePost(JsonObject in) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        // Every step shares one try, so a RuntimeException such as getAsInt on a non-number sets
        // ok to false with the message. Steps that already ran keep their effects.
        try {
            // Pulse, on/off shorthand or redstone level (0–15).
            if (in.has("pulse")) {
                // A pulse lasts at least one tick, so pulse 0 becomes 1.
                pulseRemaining = Math.max(1, in.get("pulse").getAsInt());
                // pulse alone still asserts redstone while counting down
                if (!in.has("redstone") && !in.has("on")) setPower(15);
            }
            // redstone is applied after on, so {"on":true,"redstone":4} ends at 4.
            if (in.has("on")) setPower(in.get("on").getAsBoolean() ? 15 : 0);
            if (in.has("redstone")) setPower(in.get("redstone").getAsInt());

            // Filter programming (Create).
            if (in.has("clearFilter") && in.get("clearFilter").getAsBoolean()) {
                out.add("filter", clearFilter());
            } else if (in.has("filter")) {
                if (!ModList.get().isLoaded("create")) {
                    JsonObject fail = new JsonObject();
                    fail.addProperty("ok", false);
                    fail.addProperty("error", "Create is not loaded");
                    out.add("filter", fail);
                } else {
                    out.add("filter", applyFilterSpec(in.get("filter"), in));
                }
            }

            if (in.has("clearSign") && in.get("clearSign").getAsBoolean()) {
                // The side argument is optional and is passed as null when absent.
                String sideArg = in.has("side") ? in.get("side").getAsString() : null;
                out.add("sign", SignActions.clear(level, signAnchor(), sideArg));
            } else if (in.has("sign")) {
                out.add("sign", SignActions.apply(level, signAnchor(), in.get("sign")));
            }

            // Only one job is queued per request; enqueueJob prefers run, then writeFile, then
            // readFile.
            if (in.has("run") || in.has("writeFile") || in.has("readFile")) {
                JsonObject queued = enqueueJob(in);
                if (queued.has("jobId")) {
                    out.addProperty("jobId", queued.get("jobId").getAsString());
                    out.addProperty("queued", queued.get("queued").getAsBoolean());
                }
                // A job error turns the whole response to ok false.
                if (queued.has("error")) {
                    out.addProperty("ok", false);
                    out.addProperty("error", queued.get("error").getAsString());
                }
                out.add("job", queued);
            }
        } catch (RuntimeException e) {
            out.addProperty("ok", false);
            out.addProperty("error", String.valueOf(e.getMessage()));
        }
        // The snapshot is refreshed even after a failure, so the returned state shows any partial
        // changes.
        refreshSnapshot();
        // When level is null, refreshSnapshot returns early and this parses the previous lastJson.
        out.add("state", GSON.fromJson(lastJson, JsonObject.class));
        return out;
    }

    private JsonObject enqueueJob(JsonObject in) {
        JsonObject out = new JsonObject();
        if (!ModList.get().isLoaded("oc2r")) {
            out.addProperty("ok", false);
            out.addProperty("error", "oc2r not loaded — install OpenComputers II: Reimagined and bus-cable a computer to this actuator");
            return out;
        }
        ActuatorJobQueue.Job job;
        if (in.has("run")) {
            job = jobQueue.enqueueRun(in.get("run").getAsString());
        } else if (in.has("writeFile")) {
            JsonObject wf = in.getAsJsonObject("writeFile");
            // Missing path or content default to empty strings, and encoding defaults to utf8.
            String path = wf.has("path") ? wf.get("path").getAsString() : "";
            String content = wf.has("content") ? wf.get("content").getAsString() : "";
            String encoding = wf.has("encoding") ? wf.get("encoding").getAsString() : "utf8";
            job = jobQueue.enqueueWrite(path, content, encoding);
        } else {
            // This branch is reached only with readFile present, because handlePost calls here
            // only when one of the three keys exists.
            JsonObject rf = in.getAsJsonObject("readFile");
            String path = rf.has("path") ? rf.get("path").getAsString() : "";
            job = jobQueue.enqueueRead(path);
        }
        out.addProperty("ok", true);
        out.addProperty("jobId", job.id);
        out.addProperty("queued", true);
        return out;
    }

    private JsonObject applyFilterSpec(JsonElement filterSpec, JsonObject in) {
        // Needs a level to reach the target block; without one it reports "unloaded".
        if (level == null) {
            JsonObject fail = new JsonObject();
            fail.addProperty("ok", false);
            fail.addProperty("error", "unloaded");
            return fail;
        }
        return CreateFilters.applySpec(level, targetPos(), targetSide(), filterSpec, in);
    }

    private JsonObject clearFilter() {
        if (level == null) {
            JsonObject fail = new JsonObject();
            fail.addProperty("ok", false);
            fail.addProperty("error", "unloaded");
            return fail;
        }
        if (!ModList.get().isLoaded("create")) {
            JsonObject fail = new JsonObject();
            fail.addProperty("ok", false);
            fail.addProperty("error", "Create is not loaded");
            return fail;
        }
        return CreateFilters.clear(level, targetPos(), targetSide());
    }

    private void refreshSnapshot() {
        // Snapshots are built and published only on the server side.
        if (level == null || level.isClientSide) return;
        JsonObject json = new JsonObject();
        json.addProperty("mod", TelemetryMod.MOD_ID);
        json.addProperty("kind", "actuator");
        json.addProperty("id", endpointId());
        json.addProperty("path", "/" + endpointId());
        json.addProperty("redstone", power);
        json.addProperty("pulseRemaining", pulseRemaining);
        json.addProperty("dimension", level.dimension().location().toString());
        if (ModList.get().isLoaded("oc2r")) {
            // jobsPending appears only when OC2R is loaded.
            json.addProperty("jobsPending", jobQueue.pendingCount());
        }
        JsonObject target = new JsonObject();
        BlockPos tp = targetPos();
        BlockState tgt = level.getBlockState(tp);
        // The target entry records the registry id and coordinates of the block in front.
        target.addProperty("id", BuiltInRegistries.BLOCK.getKey(tgt.getBlock()).toString());
        target.addProperty("x", tp.getX());
        target.addProperty("y", tp.getY());
        target.addProperty("z", tp.getZ());
        json.add("target", target);
        if (ModList.get().isLoaded("create")) {
            JsonObject filter = CreateFilters.snapshot(level, tp, targetSide());
            // Empty filter and sign objects are left out of the snapshot.
            if (filter.size() > 0) json.add("filter", filter);
        }
        JsonObject sign = SignActions.snapshot(level, signAnchor());
        if (sign.size() > 0) json.add("sign", sign);
        lastJson = GSON.toJson(json);
        // Publishes only after lastJson holds the new compact state.
        MonitorServer.publish(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) return;
        // A blank id gets a generated one, and setChanged marks it for saving.
        if (endpointId().isBlank()) {
            endpointId = EndpointIds.generate();
            setChanged();
        }
        LOADED.add(this);
        MonitorServer.register(this);
        refreshSnapshot();
    }

    @Override
    public void setRemoved() {
        // Both removal and chunk unload drop the entity from LOADED and MonitorServer; onLoad adds
        // it back on reload.
        LOADED.remove(this);
        MonitorServer.unregister(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        LOADED.remove(this);
        MonitorServer.unregister(this);
        super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("EndpointId", endpointId());
        tag.putString("Password", password());
        tag.putBoolean("RequirePassword", requirePassword);
        tag.putInt("Power", power);
        tag.putInt("Pulse", pulseRemaining);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Saved values are sanitised on load: the id passes through EndpointIds.sanitize, power is
        // clamped to 0–15, and a negative pulse becomes 0. A saved countdown therefore resumes
        // after reload.
        endpointId = EndpointIds.sanitize(tag.getString("EndpointId"));
        password = tag.getString("Password");
        requirePassword = tag.getBoolean("RequirePassword");
        power = Mth.clamp(tag.getInt("Power"), 0, 15);
        pulseRemaining = Math.max(0, tag.getInt("Pulse"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reuses the full save and then strips the password so clients never receive it.
        saveAdditional(tag, registries);
        tag.remove("Password");
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag, so it is also free of the password.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
