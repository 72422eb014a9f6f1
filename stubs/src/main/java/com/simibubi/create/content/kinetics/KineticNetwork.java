// Stand-in for Create's KineticNetwork: its members' stress and capacity summed.
package com.simibubi.create.content.kinetics;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

public class KineticNetwork {
    private final List<KineticBlockEntity> members = new ArrayList<>();

    public void add(KineticBlockEntity member) { members.add(member); }

    /**
     * Raw sum here, while Create multiplies each member's impact and capacity by its speed.
     */
    public float calculateStress() {
        float sum = 0;
        for (KineticBlockEntity member : members) sum += member.calculateStressApplied();
        return sum;
    }

    public float calculateCapacity() {
        float sum = 0;
        for (KineticBlockEntity member : members) sum += member.calculateAddedStressCapacity();
        return sum;
    }

    public int getSize() { return members.size(); }
}
