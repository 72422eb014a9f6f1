// Stand-in for OC2R's RPCDevice: a device scripts find by type name and call by method name.
package li.cil.oc2.api.bus.device.rpc;

import java.util.List;

import li.cil.oc2.api.bus.device.Device;

public interface RPCDevice extends Device {
    List<String> getTypeNames();

    List<RPCMethodGroup> getMethodGroups();
}
