// Stand-in for a CC: Tweaked computer: an id, the events queued to it, and the peripheral it calls.
package dan200.computercraft.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.media.IMedia;
import dan200.computercraft.api.media.MediaCapability;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class CcComputer implements IComputerAccess {
    public record Event(String name, List<Object> args) {}

    private final int id;
    private final Queue<Event> events = new ConcurrentLinkedQueue<>();
    @Nullable private IPeripheral peripheral;

    public CcComputer(int id) { this.id = id; }

    @Override
    public int getID() { return id; }

    @Override
    public void queueEvent(String event, @Nullable Object... arguments) {
        events.add(new Event(event, Arrays.asList(arguments)));
    }

    /** The events queued and not yet pulled, oldest first. */
    public List<Event> events() { return List.copyOf(events); }

    /** Attaches to the peripheral the block at {@code pos} offers on {@code side}, as a computer or modem beside it does. */
    public void attach(Level level, BlockPos pos, Direction side) {
        peripheral = PeripheralCapability.get().getCapability(level, pos, null, null, side);
        if (peripheral != null) peripheral.attach(this);
    }

    /**
     * Calls the attached peripheral's {@code @LuaFunction} method by name, as {@code peripheral.call} does: missing
     * arguments are nil (an empty Optional).
     */
    public Object call(String method, Object... args) {
        // Matches the Java method name only; CC: Tweaked also honours names given in the
        // annotation.
        Method target = Arrays.stream(peripheral.getClass().getMethods())
                .filter(m -> m.getName().equals(method) && m.isAnnotationPresent(LuaFunction.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No such method " + method));
        Class<?>[] types = target.getParameterTypes();
        Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = i < args.length ? args[i] : null;
            // Arguments pass through as given; CC: Tweaked converts Lua values to the parameter
            // types.
            converted[i] = types[i] == Optional.class ? Optional.ofNullable(arg) : arg;
        }
        try {
            // Runs on the caller's thread even for mainThread methods, which CC: Tweaked runs on
            // the server thread.
            return target.invoke(peripheral, converted);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media a disk drive finds in the stack, or null when the item is not media. */
    @Nullable
    public static IMedia media(ItemStack stack) { return stack.getCapability(MediaCapability.get()); }
}
