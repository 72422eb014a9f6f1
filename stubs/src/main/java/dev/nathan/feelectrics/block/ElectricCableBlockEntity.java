// Stand-in for the electrics mod's cable block entity: voltage and amperage; nothing here switches it to pass power on.
package dev.nathan.feelectrics.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricCableBlockEntity extends BlockEntity {
    private double voltage;
    private double amperage;

    public ElectricCableBlockEntity(BlockPos pos, BlockState state) { super(ElectricCableBlock.TYPE, pos, state); }

    public double voltage() { return voltage; }
    public double amperage() { return amperage; }
    public boolean transferAllowed() { return false; }

    public void setVoltage(double voltage) { this.voltage = voltage; }
    public void setAmperage(double amperage) { this.amperage = amperage; }
}
