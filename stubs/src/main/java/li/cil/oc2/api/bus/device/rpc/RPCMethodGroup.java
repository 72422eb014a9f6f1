// Stand-in for OC2R's RPCMethodGroup: the methods a device offers under one name.
package li.cil.oc2.api.bus.device.rpc;

public interface RPCMethodGroup {
    String getName();
}
