// Stand-in for CC: Tweaked's PeripheralCapability: the block capability computers ask for on each side.
package dan200.computercraft.api.peripheral;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class PeripheralCapability {
    private static final BlockCapability<IPeripheral, Direction> CAPABILITY =
            BlockCapability.create(ResourceLocation.fromNamespaceAndPath("computercraft", "peripheral"), IPeripheral.class, Direction.class);

    private PeripheralCapability() {}

    public static BlockCapability<IPeripheral, Direction> get() { return CAPABILITY; }
}
