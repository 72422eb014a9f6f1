// Stand-in for NeoForge's energy capability interface.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
