// Stand-in for OC2R's AbstractRPCMethod: one named method, run with the script's arguments.
package li.cil.oc2.api.bus.device.rpc;

import java.util.Optional;

public abstract class AbstractRPCMethod implements RPCMethodGroup {
    private final String name;

    /** Synchronized methods run on the server thread; the stand-in computer is called there already. */
    protected AbstractRPCMethod(String name, boolean isSynchronized, Class<?> returnType, RPCParameter... parameters) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public Optional<String> getDescription() { return Optional.empty(); }

    public Optional<String> getReturnValueDescription() { return Optional.empty(); }

    /** How the computer runs the method. */
    public final Object call(Object... args) { return invoke(args); }

    protected abstract Object invoke(Object... args);
}
