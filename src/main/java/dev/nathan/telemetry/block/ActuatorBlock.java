/*
 * Defines a six-way directional block whose behaviour lives in an ActuatorBlockEntity: the block
 * holds FACING and POWERED in its state and handles placement, rotation and mirroring, while the
 * power level, status text, endpoint id, password and per-tick work come from the entity. Redstone
 * queries read the entity's power() at the time they are asked, on every side. Using the block on
 * the server either prints the entity's status to chat when sneaking, or sends the player an
 * open-screen payload whose hint is a POST URL. A ticker exists only on the server side.
 */
package dev.nathan.telemetry.block;

import com.mojang.serialization.MapCodec;

import dev.nathan.telemetry.net.ModPayloads;
import dev.nathan.telemetry.net.OpenMonitorS2C;
import dev.nathan.telemetry.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

import org.jetbrains.annotations.Nullable;

/**
 * A block driven over HTTP: it emits an analog redstone level and acts on the block in front of
 * it, such as a Create filter or an adjacent sign.
 */
public final class ActuatorBlock extends BaseEntityBlock {

    /**
     * Built from the properties constructor and returned by codec(), which BaseEntityBlock needs
     * in order to serialize the block.
     */
    public static final MapCodec<ActuatorBlock> CODEC = simpleCodec(ActuatorBlock::new);
    /**
     * FACING covers all six directions, so the actuator can point up or down as well as sideways.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public ActuatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // super(properties) must run first because it builds stateDefinition from
        // createBlockStateDefinition; placement later replaces the north facing.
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
        // Without this override BaseEntityBlock would render the block invisible instead of
        // drawing its model.
        return RenderShape.MODEL;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Returning true makes neighbours query getSignal and getDirectSignal at all.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every side reads the block entity's 0-15 level; with no block entity it reads 0.
        return level.getBlockEntity(pos) instanceof ActuatorBlockEntity tile ? tile.power() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power equals weak power, so blocks the actuator touches pass the signal on.
        return this.getSignal(state, level, pos, direction);
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        // Wire joins from any side, which matches getSignal answering the same level on every
        // side.
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        // Only the server acts; the client's SUCCESS lets the hand swing without doing any work
        // itself.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // With no actuator entity at pos, or a player that is not a ServerPlayer, the click is
        // consumed and nothing is sent.
        if (!(level.getBlockEntity(pos) instanceof ActuatorBlockEntity tile)
                || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        // Sneaking prints the status to chat instead of opening the endpoint screen.
        if (player.isShiftKeyDown()) {
            player.sendSystemMessage(Component.literal(tile.statusChat()));
            return InteractionResult.CONSUME;
        }
        // The hint starts with POST because the actuator is driven by posting a JSON body to its
        // URL.
        ModPayloads.sendOpen(serverPlayer, new OpenMonitorS2C(
                pos, tile.endpointId(), tile.password(), tile.requirePassword(), "POST " + tile.pathUrl()));
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity holds the power level, endpoint and status that the other methods read back.
        return new ActuatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) {
            // No ticker on the client, so serverTick only ever runs server side.
            return null;
        }
        // createTickerHelper yields a ticker only when type is the actuator's registered type, and
        // null otherwise.
        return createTickerHelper(type, ModBlockEntities.actuator(), ActuatorBlockEntity::serverTick);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here or the constructor's setValue calls would fail.
        builder.add(FACING, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The actuator faces into the block it was placed against, which becomes its target.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; a rotation leaves UP and DOWN unchanged because it turns about the
        // vertical axis.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation of the current facing: LEFT_RIGHT on a north-facing
        // actuator gives a 180-degree turn, so it faces south, while an east-facing one is left as
        // it is.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
