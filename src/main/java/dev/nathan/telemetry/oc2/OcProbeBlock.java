/*
 * Defines a directional probe block whose server-side block entity samples monitor data as JSON,
 * keeps a device name that is unique among loaded probes, and pushes each sample to OC2R event
 * subscribers. Using the block sends the name and a usage snippet to the client for the probe
 * screen; sneak-using prints status and the latest sample to chat instead. A ticker, created only
 * on the server, drives sampling and pushing at configured intervals. The static LOADED set,
 * filled in onLoad and emptied on removal or chunk unload, bounds name uniqueness. The name is
 * saved to NBT and sent to clients through the update tag and packet.
 */
package dev.nathan.telemetry.oc2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import dev.nathan.telemetry.config.TelemetryConfig;
import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.ModPayloads;
import dev.nathan.telemetry.net.OpenOcProbeS2C;
import dev.nathan.telemetry.probe.ProbeSampler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import li.cil.oc2.api.bus.device.rpc.IEventSink;
import li.cil.oc2.api.bus.device.rpc.RPCEventSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * OpenComputers probe block. Right-click opens the probe screen, sneak-right-click
 * prints the device name and current sample to chat.
 */
public final class OcProbeBlock extends BaseEntityBlock {

    public static final MapCodec<OcProbeBlock> CODEC = simpleCodec(OcProbeBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public OcProbeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; getStateForPlacement replaces it on placement.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client it reports success, so the hand swings; all real work happens on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A missing or foreign block entity, or a player that is not a ServerPlayer, consumes the
        // click without doing anything.
        if (!(level.getBlockEntity(pos) instanceof OcProbeBlockEntity probe)
                || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        if (player.isShiftKeyDown()) {
            player.sendSystemMessage(Component.literal(probe.statusChat()));
            return InteractionResult.CONSUME;
        }

        String name = probe.deviceName();
        // For a probe named "probe-2" the client is shown d:find("probe-2"):getJson().
        String usage = "d:find(\"" + name + "\"):getJson()";
        ModPayloads.sendOpenOc(serverPlayer, new OpenOcProbeS2C(pos, name, usage));
        return InteractionResult.CONSUME;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OcProbeBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide()) return null;
        // createTickerHelper returns null unless the queried type is the registered probe type, so
        // the lambda only ever receives probe entities.
        return createTickerHelper(
                type,
                OcIntegration.blockEntityType(),
                (lvl, pos, st, be) -> OcProbeBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces away from the player's click: clicking the top face (UP) gives FACING DOWN,
        // pointing the probe into the block it was placed on.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    // ── Block entity ─────────────────────────────────────────────────────────

    public static final class OcProbeBlockEntity extends BlockEntity implements RPCEventSource {

        /**
         * Concurrent set of server-side probes that are currently loaded; nameTaken scans it, and
         * loaded() exposes a read-only view.
         */
        private static final Set<OcProbeBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
        /**
         * Used only for chat output; disabling HTML escaping keeps characters like < and =
         * literal.
         */
        private static final Gson PRETTY = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create();

        /**
         * Maps each OC2R sink to the endpoint UUID it subscribed with; a repeat subscribe from the
         * same sink replaces its UUID.
         */
        private final Map<IEventSink, UUID> subscribers = new HashMap<>();
        /**
         * Not persisted, so each instance counts from 0 after loading.
         */
        private int tick;
        /**
         * Holds "{}" until the first sample; volatile so readers on other threads see the latest
         * string.
         */
        private volatile String lastJson = "{}";
        private String deviceName = "";

        public OcProbeBlockEntity(BlockPos pos, BlockState state) {
            super(OcIntegration.blockEntityType(), pos, state);
        }

        public static Set<OcProbeBlockEntity> loaded() {
            return Collections.unmodifiableSet(LOADED);
        }

        public static void serverTick(Level level, BlockPos pos, BlockState state, OcProbeBlockEntity probe) {
            probe.tick++;
            // Both config intervals must be positive, since a zero divisor throws
            // ArithmeticException. With an interval of 20, samples run on ticks 20, 40, 60 and so
            // on.
            if (probe.tick % TelemetryConfig.sampleIntervalTicks() == 0) {
                probe.sample();
            }
            // On a tick that is a multiple of both intervals, subscribers receive the sample
            // twice: once from sample() and once here.
            if (probe.tick % TelemetryConfig.wsPushIntervalTicks() == 0) {
                probe.pushToVm();
            }
        }

        public Direction facing() {
            BlockState state = this.getBlockState();
            // Falls back to NORTH when the current state lacks the property, for example if the
            // block was replaced.
            if (state.hasProperty(OcProbeBlock.FACING)) {
                return state.getValue(OcProbeBlock.FACING);
            }
            return Direction.NORTH;
        }

        public String deviceName() {
            return deviceName == null ? "" : deviceName;
        }

        public String lastJson() {
            return lastJson;
        }

        /**
         * Always includes "telemetry" and "telemetry_probe", plus the device name when it is
         * non-blank; each call builds a fresh list.
         */
        public Collection<String> deviceTypeNames() {
            List<String> names = new ArrayList<>(3);
            names.add("telemetry");
            names.add("telemetry_probe");
            if (!deviceName().isBlank()) {
                names.add(deviceName());
            }
            return names;
        }

        /**
         * The request is sanitized and deduplicated first; requesting the current name resolves to
         * that same name, because nameTaken skips this probe, so the method returns with no
         * update.
         */
        public void configureName(String requested) {
            String name = uniqueName(requested);
            if (name.equals(deviceName())) return;

            deviceName = name;
            this.setChanged();
            if (level != null) {
                BlockState state = this.getBlockState();
                // UPDATE_ALL notifies neighbours and sends the change to clients; capabilities are
                // invalidated so OC2R queries the provider again and sees the new type name.
                level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
                this.invalidateCapabilities();
                level.invalidateCapabilities(worldPosition);
            }
        }

        public String statusChat() {
            return "[Telemetry OC] find(\"" + deviceName() + "\")"
                    + "  also type \"telemetry\"\n"
                    + "With several probes: unique names, or wrench-name each Bus Interface.\n"
                    + pretty();
        }

        private String pretty() {
            try {
                // If lastJson does not parse, the raw string is shown instead of failing the chat
                // message.
                return PRETTY.toJson(JsonParser.parseString(lastJson));
            } catch (RuntimeException ignored) {
                return lastJson;
            }
        }

        // ── Naming ───────────────────────────────────────────────────────────

        private void ensureName() {
            // Gives a probe with no saved name a generated unique one when it loads on the server.
            if (deviceName().isBlank()) {
                deviceName = uniqueName("");
                this.setChanged();
            }
        }

        /**
         * A blank sanitized request falls back to a generated id. Collisions get the lowest free
         * numeric suffix: if "probe" and "probe-2" are taken, the result is "probe-3".
         */
        private String uniqueName(String requested) {
            String base = EndpointIds.sanitize(requested);
            if (base.isBlank()) {
                base = EndpointIds.generate();
            }
            if (!nameTaken(base)) {
                return base;
            }
            int suffix = 2;
            while (nameTaken(base + "-" + suffix)) {
                suffix++;
            }
            return base + "-" + suffix;
        }

        /**
         * Only probes in LOADED are checked, so a probe in an unloaded chunk can hold the same
         * name until both are loaded and one is renamed.
         */
        private boolean nameTaken(String name) {
            for (OcProbeBlockEntity other : LOADED) {
                if (other != this && name.equals(other.deviceName())) {
                    return true;
                }
            }
            return false;
        }

        // ── Sampling & push ──────────────────────────────────────────────────

        private void sample() {
            if (level == null || level.isClientSide()) return;

            JsonObject sample = ProbeSampler.sample(level, worldPosition, facing(), "oc_probe");
            // Assumes the sample contains a "monitor" object; the name written here overwrites any
            // name the sampler set.
            sample.getAsJsonObject("monitor").addProperty("name", deviceName());
            lastJson = ProbeSampler.toCompactJson(sample);
            // Each fresh sample is pushed at once, in addition to the interval push in serverTick.
            pushToVm();
        }

        private void pushToVm() {
            if (subscribers.isEmpty()) return;

            JsonElement payload;
            try {
                // The cached string is reparsed on every push; if it fails to parse, subscribers
                // receive an empty object.
                payload = JsonParser.parseString(lastJson);
            } catch (RuntimeException ignored) {
                payload = new JsonObject();
            }
            // Iterating a copy means a sink that subscribes or unsubscribes during postEvent
            // cannot cause a ConcurrentModificationException.
            for (Map.Entry<IEventSink, UUID> entry : List.copyOf(subscribers.entrySet())) {
                entry.getKey().postEvent(entry.getValue(), payload);
            }
        }

        // ── RPCEventSource ───────────────────────────────────────────────────

        @Override
        public void subscribe(IEventSink sink, UUID uuid) {
            subscribers.put(sink, uuid);
        }

        @Override
        public void unsubscribe(IEventSink sink) {
            subscribers.remove(sink);
        }

        // ── Lifecycle ────────────────────────────────────────────────────────

        @Override
        public void onLoad() {
            super.onLoad();
            // Only server-side instances take part in naming and the LOADED set; client copies
            // just mirror the synced name.
            if (level != null && !level.isClientSide()) {
                ensureName();
                LOADED.add(this);
            }
        }

        @Override
        public void setRemoved() {
            // Dropping from LOADED frees the name for other probes; clearing subscribers stops
            // further pushes to the VMs.
            LOADED.remove(this);
            subscribers.clear();
            super.setRemoved();
        }

        @Override
        public void onChunkUnloaded() {
            LOADED.remove(this);
            subscribers.clear();
            super.onChunkUnloaded();
        }

        // ── Persistence & sync ───────────────────────────────────────────────

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putString("DeviceName", deviceName());
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // loadAdditional runs before onLoad, so a missing tag reads as "" and ensureName then
            // assigns a fresh name.
            deviceName = EndpointIds.sanitize(tag.getString("DeviceName"));
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            CompoundTag tag = super.getUpdateTag(registries);
            // Putting the name into the update tag is what carries it to clients, both on chunk
            // load and after sendBlockUpdated.
            saveAdditional(tag, registries);
            return tag;
        }

        @Override
        @Nullable
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
