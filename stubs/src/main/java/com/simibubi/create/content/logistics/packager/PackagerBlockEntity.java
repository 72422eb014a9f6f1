// Stand-in for Create's PackagerBlockEntity: takes its address from a sign on the block.
package com.simibubi.create.content.logistics.packager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PackagerBlockEntity extends SmartBlockEntity {
    private String signAddress = "";

    public PackagerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** Reads the front lines of the first adjacent sign, trimmed and joined; "" without a sign. */
    public void updateSignAddress() {
        signAddress = "";
        for (Direction d : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(d)) instanceof SignBlockEntity sign) {
                signAddress = Arrays.stream(sign.getText(true).getMessages(false))
                        .map(line -> line.getString().trim()).collect(Collectors.joining());
                return;
            }
        }
    }

    public String getSignAddress() { return signAddress; }
}
