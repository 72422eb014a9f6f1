// Stand-in for CC: Tweaked's IComputerAccess: the computer a peripheral is attached to.
package dan200.computercraft.api.peripheral;

import org.jetbrains.annotations.Nullable;

public interface IComputerAccess {
    int getID();

    void queueEvent(String event, @Nullable Object... arguments);
}
