// Stand-in for Create's KineticBlockEntity: speed, stress applied, added capacity and its network.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    private float speed;
    private float stressApplied;
    private float addedCapacity;
    private KineticNetwork network;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public void setSpeed(float speed) { this.speed = speed; }

    public void setStress(float applied, float addedCapacity) {
        this.stressApplied = applied;
        this.addedCapacity = addedCapacity;
    }

    public float getTheoreticalSpeed() { return speed; }

    /** No speed while the network is overstressed. */
    public float getSpeed() { return isOverStressed() ? 0 : speed; }

    public float calculateStressApplied() { return stressApplied; }
    public float calculateAddedStressCapacity() { return addedCapacity; }

    public boolean isOverStressed() {
        // Worked out from the network on each call; Create reads a flag the network sets.
        KineticNetwork net = getOrCreateNetwork();
        return net.calculateStress() > net.calculateCapacity();
    }

    /** Joins the given network, whose sums then count this entity. */
    public void joinNetwork(KineticNetwork network) {
        network.add(this);
        this.network = network;
    }

    /** A network of its own until it joins another. */
    public KineticNetwork getOrCreateNetwork() {
        if (network == null) joinNetwork(new KineticNetwork());
        return network;
    }
}
