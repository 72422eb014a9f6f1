// Stand-in for OC2R's RPCParameter.
package li.cil.oc2.api.bus.device.rpc;

import java.util.Optional;

public interface RPCParameter {
    Class<?> getType();

    Optional<String> getName();

    Optional<String> getDescription();
}
