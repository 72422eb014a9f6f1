// Stand-in for OC2R's BlockDeviceQuery: the block a provider is asked about.
package li.cil.oc2.api.bus.device.provider;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface BlockDeviceQuery {
    Level getLevel();

    BlockPos getQueryPosition();
}
