/*
 * Server-side block entity that samples the block in front of it, as given by its FACING property,
 * and hands the snapshot to MonitorServer for HTTP and WebSocket clients. serverTick advances a
 * per-entity counter: every sampleIntervalTicks it rebuilds lastJson through ProbeSampler and
 * publishes it, and every wsPushIntervalTicks it publishes again. onLoad assigns an endpoint id if
 * none is set, adds the entity to the static LOADED set and registers it with MonitorServer;
 * setRemoved and onChunkUnloaded undo both steps. configure re-registers the entity under a new
 * unique id. The id, password and flag persist through NBT, while the client update tag gets only
 * the id and flag.
 */
package dev.nathan.telemetry.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.nathan.telemetry.config.TelemetryConfig;
import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.MonitorServer;
import dev.nathan.telemetry.net.TelemetryDevice;
import dev.nathan.telemetry.probe.ProbeSampler;
import dev.nathan.telemetry.registry.ModBlockEntities;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Periodically samples the block in front of it and exposes telemetry over HTTP and WebSocket. */
public class ProbeBlockEntity extends BlockEntity implements TelemetryDevice {
	/** Probes currently loaded on the server. */
	private static final Set<ProbeBlockEntity> LOADED =
			ConcurrentHashMap.newKeySet();
	/**
	 * Compact parser, used only to turn lastJson back into a JsonObject before pretty-printing.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping()
			.setPrettyPrinting()
			.create();

	/** Capability token used in the monitor URL. */
	private String endpointId = "";
	/**
	 * Never null after configure or load; an empty value means no password is set.
	 */
	private String password = "";
	/**
	 * configure keeps this false whenever the password is blank, but loadAdditional takes the
	 * saved value as it is.
	 */
	private boolean requirePassword;
	/**
	 * Counts server ticks since this entity was created and is never reset, so both cadences in
	 * serverTick are taken modulo it.
	 */
	private int tick;
	/** Last sampled snapshot as compact JSON. */
	private String lastJson = "{}";

	public ProbeBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.probe(), pos, state);
	}

	public static Set<ProbeBlockEntity> loaded() { return Collections.unmodifiableSet(LOADED); }

	/** Server-only sampling, with separate WebSocket broadcast cadence. */
	public static void serverTick(Level level, BlockPos pos, BlockState state, ProbeBlockEntity be) {
		// The pre-increment means the first sample comes at tick == interval, not on the first
		// tick; with an interval of 20, samples happen at ticks 20, 40 and so on. On a tick that
		// both intervals divide, publish runs twice, once inside sample and once on the next line.
		if (++be.tick % TelemetryConfig.sampleIntervalTicks() == 0) be.sample();
		if (be.tick % TelemetryConfig.wsPushIntervalTicks() == 0) MonitorServer.publish(be);
	}

	/**
	 * Falls back to NORTH when the current block state has no FACING property, so sampling still
	 * has a direction.
	 */
	public Direction facing() {
		BlockState state = getBlockState();
		return state.hasProperty(ProbeBlock.FACING)
				? state.getValue(ProbeBlock.FACING)
				: Direction.NORTH;
	}

	/**
	 * The sampled target is the neighbouring block one step in the facing direction.
	 */
	public BlockPos targetPos() { return worldPosition.relative(facing()); }

	/** Capability token embedded in the monitor URL. */
	@Override public String endpointId() { return endpointId == null ? "" : endpointId; }
	/** Shared password used to unlock access to the monitor. */
	@Override public String password() { return password == null ? "" : password; }
	@Override public boolean requirePassword() { return requirePassword; }
	/**
	 * Both URLs are built from MonitorServer's public base plus endpointId(), which never returns
	 * null.
	 */
	@Override public String pathUrl() {
		return "http://" + MonitorServer.publicBase() + "/" + endpointId();
	}
	public String wsUrl() {
		return "ws://" + MonitorServer.publicBase() + "/" + endpointId();
	}
	@Override public String kind() { return "probe"; }
	@Override public String lastJson() { return lastJson; }
	@Override public String lastJsonPretty() {
		// Parses and re-serialises to pretty-print; if lastJson does not parse as a JSON object,
		// the raw string is returned instead.
		try { return PRETTY.toJson(GSON.fromJson(lastJson, JsonObject.class)); }
		catch (RuntimeException ignored) { return lastJson; }
	}
	public String statusChat() {
		return "[Telemetry] " + pathUrl()
				+ (requirePassword ? " · password on" : " · open")
				+ "\nWS " + wsUrl() + "\n" + lastJsonPretty();
	}

	@Override
	public void configure(String id, String newPassword, boolean passwordRequired) {
		// The entity is unregistered before its id and password fields change and registered again
		// afterwards.
		MonitorServer.unregister(this);
		this.endpointId = EndpointIds.unique(id, this);
		this.password = newPassword == null ? "" : newPassword;
		// A password is required only when it is non-blank; for example, passwordRequired true
		// with a password of "  " stores false.
		this.requirePassword = passwordRequired && !this.password.isBlank();
		MonitorServer.register(this);
		// setChanged marks the entity for saving, and sendBlockUpdated makes clients receive the
		// new update tag through getUpdatePacket.
		setChanged();
		if (level != null) level.sendBlockUpdated(
				worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	/** Generates an ID only when none is set. */
	private void ensureId() {
		if (endpointId().isBlank()) { this.endpointId = EndpointIds.generate(); setChanged(); }
	}

	private void sample() {
		// Sampling needs a server level; on the client, or with no level, it does nothing.
		if (level == null || level.isClientSide) return;
		JsonObject snap = ProbeSampler.sample(level, worldPosition, facing(), "probe");
		// Overwrites the sampler's monitor object with this probe's current id and path, so the
		// snapshot matches the URL even right after configure.
		snap.getAsJsonObject("monitor").addProperty("id", endpointId());
		snap.getAsJsonObject("monitor").addProperty("path", "/" + endpointId());
		lastJson = ProbeSampler.toCompactJson(snap);
		MonitorServer.publish(this);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Ids, the LOADED set and server registration are handled on the server side only.
		if (level != null && !level.isClientSide) {
			ensureId();
			LOADED.add(this);
			MonitorServer.register(this);
		}
	}

	@Override
	public void setRemoved() {
		// setRemoved and onChunkUnloaded both drop the entity from LOADED and from MonitorServer,
		// so neither way of leaving the world leaves a stale entry.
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
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
		super.saveAdditional(tag, reg);
		tag.putString("EndpointId", endpointId());
		// The password is saved to disk, but getUpdateTag adds only the id and flag.
		tag.putString("Password", password());
		tag.putBoolean("RequirePassword", requirePassword);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
		super.loadAdditional(tag, reg);
		// A stored id passes through EndpointIds.sanitize on load, while the password and flag are
		// taken as they are.
		this.endpointId = EndpointIds.sanitize(tag.getString("EndpointId"));
		this.password = tag.getString("Password");
		this.requirePassword = tag.getBoolean("RequirePassword");
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
		CompoundTag tag = super.getUpdateTag(reg);
		tag.putString("EndpointId", endpointId());
		tag.putBoolean("RequirePassword", requirePassword);
		return tag;
	}

	@Nullable
	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet carries the tag built by getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
