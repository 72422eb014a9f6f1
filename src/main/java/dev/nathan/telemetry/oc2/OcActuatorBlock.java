/*
 * Runs a redstone actuator block that OC2 computers drive through its block entity, which stores a
 * device name, an output strength of 0-15 and a pulse countdown. setPower clamps the value, keeps
 * the POWERED state in step and notifies nearby blocks, while getSignal reads the stored power
 * back. The server ticker counts pulses down to zero. A static set of loaded server-side entities
 * keeps names unique, and filter and sign calls act on the block this one faces and report results
 * as JSON strings.
 */
package dev.nathan.telemetry.oc2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.MapCodec;

import dev.nathan.telemetry.create.CreateFilters;
import dev.nathan.telemetry.net.EndpointIds;
import dev.nathan.telemetry.net.ModPayloads;
import dev.nathan.telemetry.net.OpenOcProbeS2C;
import dev.nathan.telemetry.sign.SignActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class OcActuatorBlock extends BaseEntityBlock {

    /**
     * Codec returned by codec(). It rebuilds the block from its properties alone.
     */
    public static final MapCodec<OcActuatorBlock> CODEC = simpleCodec(OcActuatorBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public OcActuatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is unpowered. Placement replaces the facing.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false));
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
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strength comes from the block entity's power field, not from POWERED. It is the same
        // toward every direction, and it is 0 when no actuator entity is present.
        return level.getBlockEntity(pos) instanceof OcActuatorBlockEntity tile ? tile.power() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strong signal equals the weak one, so a block touching the actuator on any side is
        // strongly powered at the stored level.
        return this.getSignal(state, level, pos, direction);
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        // The client only reports success. The server side below decides what happens.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!(level.getBlockEntity(pos) instanceof OcActuatorBlockEntity tile)) {
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Sneaking prints the status text in chat instead of sending the probe screen packet.
            if (player.isShiftKeyDown()) {
                player.sendSystemMessage(Component.literal(tile.statusChat()));
                return InteractionResult.CONSUME;
            }
            // The example call is built from the current name. A name "pump" gives
            // d:find("pump"):setRedstone(15).
            String example = "d:find(\"" + tile.deviceName() + "\"):setRedstone(15)";
            ModPayloads.sendOpenOc(serverPlayer, new OpenOcProbeS2C(pos, tile.deviceName(), example));
            return InteractionResult.CONSUME;
        }
        // Players that are not ServerPlayer instances get no reply.
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OcActuatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, so pulse countdowns advance on the server alone.
        if (level.isClientSide) {
            return null;
        }
        return createTickerHelper(type, OcIntegration.ocActuatorBlockEntityType(),
                (lvl, pos, st, be) -> OcActuatorBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing points back at the clicked face's block. Placing the actuator on top of a
        // block (clicked face UP) gives DOWN, so the target is the block it was placed against.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation of FACING.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    public static final class OcActuatorBlockEntity extends BlockEntity {
        /**
         * Holds server-side entities between onLoad and removal or chunk unload. It is used for
         * name uniqueness and exposed read-only through loaded().
         */
        private static final Set<OcActuatorBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

        /**
         * Blank until onLoad on the server assigns a generated name, or until loadAdditional reads
         * a saved one.
         */
        private String deviceName = "";
        /**
         * Kept within 0-15 by setPower. loadAdditional reads the saved value without clamping.
         */
        private int power;
        /**
         * Ticks left in the current pulse. 0 means no pulse is pending.
         */
        private int pulseRemaining;

        public OcActuatorBlockEntity(BlockPos pos, BlockState state) {
            super(OcIntegration.ocActuatorBlockEntityType(), pos, state);
        }

        public static Set<OcActuatorBlockEntity> loaded() {
            return Collections.unmodifiableSet(LOADED);
        }

        /**
         * pulse(3) stores 3, so the third tick brings the count to 0 and calls setPower(0).
         * setPower leaves the countdown alone, so a value set during a pulse is still replaced by
         * 0 when the pulse ends.
         */
        public static void serverTick(Level level, BlockPos pos, BlockState state, OcActuatorBlockEntity tile) {
            if (tile.pulseRemaining > 0) {
                tile.pulseRemaining--;
                if (tile.pulseRemaining == 0) {
                    tile.setPower(0);
                }
            }
        }

        public Direction facing() {
            BlockState state = this.getBlockState();
            // Falls back to NORTH if the state lacks FACING.
            if (state.hasProperty(OcActuatorBlock.FACING)) {
                return state.getValue(OcActuatorBlock.FACING);
            }
            return Direction.NORTH;
        }

        public BlockPos targetPos() {
            // The neighbour in the facing direction. Filter and sign calls act on it.
            return this.worldPosition.relative(this.facing());
        }

        public Direction targetSide() {
            // The face of the target block that touches this actuator.
            return this.facing().getOpposite();
        }

        public int power() {
            return this.power;
        }

        public String deviceName() {
            // Never returns null, so callers can call isBlank and equals directly.
            return this.deviceName == null ? "" : this.deviceName;
        }

        /**
         * Builds a new list on each call: two fixed type names, plus the device name when it is
         * not blank, so OC2 can look the device up by its name.
         */
        public Collection<String> deviceTypeNames() {
            List<String> names = new ArrayList<>(3);
            names.add("telemetry_actuator");
            names.add("actuator");
            if (!this.deviceName().isBlank()) {
                names.add(this.deviceName());
            }
            return names;
        }

        public void configureName(String raw) {
            // The raw text goes through uniqueName, so a taken name gets a suffix. If the result
            // equals the current name, nothing is saved or resent.
            String next = this.uniqueName(raw);
            if (next.equals(this.deviceName())) {
                return;
            }
            this.deviceName = next;
            this.setChanged();
            if (this.level != null) {
                BlockState state = this.getBlockState();
                // UPDATE_ALL updates neighbours and clients so the new name reaches the client.
                // Capabilities are then invalidated so OC2 rebuilds the device with the new type
                // names.
                this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_ALL);
                this.invalidateCapabilities();
                this.level.invalidateCapabilities(this.worldPosition);
            }
        }

        public void setPower(int value) {
            // Out-of-range values are clamped, for example 20 becomes 15 and -3 becomes 0.
            int clamped = Mth.clamp(value, 0, 15);
            // The call returns early only when both the field and POWERED already match. A loaded
            // entity whose saved power disagrees with its block state is still resynced. Without a
            // level, only the field is compared.
            if (this.power == clamped
                    && (this.level == null || this.getBlockState().getValue(OcActuatorBlock.POWERED) == clamped > 0)) {
                return;
            }

            this.power = clamped;
            // Off-world or on the client, only the field is updated.
            if (this.level == null || this.level.isClientSide) {
                return;
            }

            BlockState state = this.getBlockState();
            boolean powered = this.power > 0;
            // Writes the state only when POWERED actually flips, so changes from 5 to 10 skip
            // setBlock but still notify neighbours below.
            if (state.getValue(OcActuatorBlock.POWERED) != powered) {
                // UPDATE_CLIENTS only sends the change to clients. Neighbours are notified below,
                // after the power field is set.
                this.level.setBlock(this.worldPosition, state.setValue(OcActuatorBlock.POWERED, powered), Block.UPDATE_CLIENTS);
            }
            this.setChanged();
            // Neighbours of this block and of each of the six adjacent positions are notified.
            // Blocks two steps away, which may draw strong power through an adjacent block, then
            // re-read the signal.
            this.level.updateNeighborsAt(this.worldPosition, this.getBlockState().getBlock());
            for (Direction direction : Direction.values()) {
                this.level.updateNeighborsAt(this.worldPosition.relative(direction), this.getBlockState().getBlock());
            }
        }

        public void pulse(int ticks) {
            // The pulse always runs at full strength for at least one tick, so ticks of 0 or below
            // become 1.
            this.pulseRemaining = Math.max(1, ticks);
            this.setPower(15);
        }

        public String setFilterJson(String filterJsonOrRaw) {
            // Returns the same error JSON for an entity with no level or one on the client.
            if (this.level == null || this.level.isClientSide) {
                return "{\"ok\":false,\"error\":\"unloaded\"}";
            }
            // Checks that Create is loaded before CreateFilters is touched.
            if (!ModList.get().isLoaded("create")) {
                return "{\"ok\":false,\"error\":\"Create is not loaded\"}";
            }
            try {
                // Null or blank input becomes the JSON literal null.
                String raw = filterJsonOrRaw == null ? "" : filterJsonOrRaw.trim();
                JsonElement spec;
                try {
                    // Text that fails to parse as JSON is wrapped whole as a JSON string, so plain
                    // item text can be passed without quotes.
                    spec = JsonParser.parseString(raw.isEmpty() ? "null" : raw);
                } catch (RuntimeException ignored) {
                    spec = new JsonPrimitive(raw);
                }
                JsonObject body = new JsonObject();
                // The target block and its facing side are handed to CreateFilters, which builds
                // the reply.
                return CreateFilters.applySpec(this.level, this.targetPos(), this.targetSide(), spec, body).toString();
            } catch (RuntimeException e) {
                // Double quotes in the message are turned into single quotes and the rest escaped
                // as a JSON string, so the hand-built reply stays parseable. A null message becomes
                // the text "null".
                return "{\"ok\":false,\"error\":" + new JsonPrimitive(String.valueOf(e.getMessage()).replace("\"", "'")) + "}";
            }
        }

        public String clearFilterJson() {
            if (this.level == null || this.level.isClientSide) {
                return "{\"ok\":false,\"error\":\"unloaded\"}";
            }
            if (!ModList.get().isLoaded("create")) {
                return "{\"ok\":false,\"error\":\"Create is not loaded\"}";
            }
            // Uses the same guards as setFilterJson and clears the filter on the target block's
            // facing side.
            return CreateFilters.clear(this.level, this.targetPos(), this.targetSide()).toString();
        }

        public String setSignJson(String payloadJsonOrRaw) {
            if (this.level == null || this.level.isClientSide) {
                return "{\"ok\":false,\"error\":\"unloaded\"}";
            }
            try {
                // Unlike filters, blank input becomes an empty JSON string rather than null, and
                // no Create check is made.
                String raw = payloadJsonOrRaw == null ? "" : payloadJsonOrRaw.trim();
                JsonElement body;
                try {
                    body = JsonParser.parseString(raw.isEmpty() ? "\"\"" : raw);
                } catch (RuntimeException ignored) {
                    body = new JsonPrimitive(raw);
                }
                // The anchor pairs the target position with this actuator's own position.
                SignActions.SignAnchor anchor = new SignActions.SignAnchor(this.targetPos(), this.worldPosition);
                return SignActions.apply(this.level, anchor, body).toString();
            } catch (RuntimeException e) {
                // Error replies are built the same way as in setFilterJson.
                return "{\"ok\":false,\"error\":" + new JsonPrimitive(String.valueOf(e.getMessage()).replace("\"", "'")) + "}";
            }
        }

        public String clearSignJson() {
            if (this.level == null || this.level.isClientSide) {
                return "{\"ok\":false,\"error\":\"unloaded\"}";
            }
            SignActions.SignAnchor anchor = new SignActions.SignAnchor(this.targetPos(), this.worldPosition);
            // Clears the sign, passing a null body.
            return SignActions.clear(this.level, anchor, null).toString();
        }

        public String statusChat() {
            // Three chat lines: the find() call with the current name, the available method names,
            // and the current redstone output.
            return "[Telemetry OC Actuator] find(\"" + this.deviceName()
                    + "\")\nsetRedstone / pulse / setFilter / clearFilter / setSign / clearSign\nRS " + this.power;
        }

        private void ensureName() {
            // Assigns a name only when the current one is blank, so a saved or configured name
            // survives reloads.
            if (this.deviceName().isBlank()) {
                this.deviceName = this.uniqueName("");
                this.setChanged();
            }
        }

        private String uniqueName(String raw) {
            // The input is sanitized, and blank input gets a generated base. If loaded actuators
            // already use "pump" and "pump-2", the result is "pump-3".
            String base = EndpointIds.sanitize(raw);
            if (base.isBlank()) {
                base = EndpointIds.generate();
            }
            if (!this.nameTaken(base)) {
                return base;
            }

            // Append the first free numeric suffix, starting at 2.
            int suffix = 2;
            String candidate = base + "-" + suffix;
            while (this.nameTaken(candidate)) {
                suffix++;
                candidate = base + "-" + suffix;
            }
            return candidate;
        }

        private boolean nameTaken(String candidate) {
            // A linear scan over LOADED that skips this entity. Names held by unloaded actuators
            // are not seen and can be reused.
            for (OcActuatorBlockEntity tile : LOADED) {
                if (tile != this && candidate.equals(tile.deviceName())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLoad() {
            super.onLoad();
            // The name is settled before the entity joins LOADED. Client copies never join the
            // set.
            if (this.level != null && !this.level.isClientSide) {
                this.ensureName();
                LOADED.add(this);
            }
        }

        @Override
        public void setRemoved() {
            // Leaving the set on removal keeps removed entities from blocking names.
            LOADED.remove(this);
            super.setRemoved();
        }

        @Override
        public void onChunkUnloaded() {
            // Chunk unloads also leave the set, so only entities in loaded chunks count.
            LOADED.remove(this);
            super.onChunkUnloaded();
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // Keys read back by loadAdditional, which sanitizes the name and does not notify
            // neighbours.
            tag.putString("DeviceName", this.deviceName());
            tag.putInt("Power", this.power);
            tag.putInt("PulseRemaining", this.pulseRemaining);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            this.deviceName = EndpointIds.sanitize(tag.getString("DeviceName"));
            this.power = tag.getInt("Power");
            this.pulseRemaining = tag.getInt("PulseRemaining");
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            CompoundTag tag = super.getUpdateTag(registries);
            // The update tag carries the full saved data, so clients receive the name, the power
            // and the pulse count.
            this.saveAdditional(tag, registries);
            return tag;
        }

        @Nullable
        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            // Sends the update tag to clients when the block is updated, for example after
            // configureName.
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
