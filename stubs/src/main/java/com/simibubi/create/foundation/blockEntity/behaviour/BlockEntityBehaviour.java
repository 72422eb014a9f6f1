// Stand-in for Create's BlockEntityBehaviour: a part of a SmartBlockEntity.
package com.simibubi.create.foundation.blockEntity.behaviour;

/**
 * No owning block entity here; Create builds each behaviour with one.
 */
public abstract class BlockEntityBehaviour {
    public abstract BehaviourType<?> getType();
}
