/*
 * Defines a six-way directional probe block; its state holds only FACING, and sampling, status
 * text and endpoint details live in ProbeBlockEntity, which is ticked on the server only. On the
 * server a sneaking click prints the entity's status to chat, and a normal click sends the player
 * an open-screen payload carrying the position, endpoint id, password, password flag and a GET URL
 * hint. It declares no redstone output.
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
 * Telemetry probe block. It samples the block it faces; right-click opens the endpoint screen,
 * sneak-right-click prints the URL and current sample to chat.
 */
public final class ProbeBlock extends BaseEntityBlock {

    /**
     * Returned by codec() so BaseEntityBlock can serialize the block; built from the properties
     * constructor.
     */
    public static final MapCodec<ProbeBlock> CODEC = simpleCodec(ProbeBlock::new);
    /**
     * All six directions are allowed, so the probe can sample the block above or below it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public ProbeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Facing north is only the default; getStateForPlacement sets the real facing.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Overrides BaseEntityBlock's invisible default so the block's model is drawn.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success so the hand swings; the server alone does the work below.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A missing probe entity, or a player that is not a ServerPlayer, consumes the click
        // without any reply.
        if (!(level.getBlockEntity(pos) instanceof ProbeBlockEntity probe)
                || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        // Sneaking takes the chat path and never opens the screen.
        if (player.isShiftKeyDown()) {
            player.sendSystemMessage(Component.literal(probe.statusChat()));
            return InteractionResult.CONSUME;
        }

        // The hint shows the URL for the current id, so the screen tells where to read the probe.
        ModPayloads.sendOpen(serverPlayer, new OpenMonitorS2C(
                pos, probe.endpointId(), probe.password(), probe.requirePassword(), "GET " + probe.pathUrl()));
        // CONSUME marks the click as handled on the server after either path.
        return InteractionResult.CONSUME;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity does the sampling and holds the endpoint id and password that useWithoutItem
        // reads.
        return new ProbeBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // A null ticker on the client keeps sampling on the server side only.
        if (level.isClientSide()) return null;
        // createTickerHelper returns a ticker only when type matches the registered probe type.
        return createTickerHelper(type, ModBlockEntities.probe(), ProbeBlockEntity::serverTick);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here before the constructor can set it in the default state.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The probe faces into the block it was placed against.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Turning a vertical facing leaves it unchanged, so UP and DOWN probes keep their facing
        // under any rotation.
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // FRONT_BACK on an east-facing probe maps to a 180-degree turn, so it faces west, while a
        // north-facing one stays put.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
