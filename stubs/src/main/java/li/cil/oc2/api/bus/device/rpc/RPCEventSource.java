// Stand-in for OC2R's RPCEventSource.
package li.cil.oc2.api.bus.device.rpc;

import java.util.UUID;

public interface RPCEventSource {
    void subscribe(IEventSink sink, UUID endpointAddress);

    void unsubscribe(IEventSink sink);
}
