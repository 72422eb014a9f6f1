// Stand-in for CC: Tweaked's IPeripheral: a block's interface to attached computers.
package dan200.computercraft.api.peripheral;

import org.jetbrains.annotations.Nullable;

public interface IPeripheral {
    String getType();

    default void attach(IComputerAccess computer) {}

    default void detach(IComputerAccess computer) {}

    boolean equals(@Nullable IPeripheral other);
}
