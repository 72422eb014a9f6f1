// Stand-in for OC2R's IEventSink: receives the events a device posts to a subscriber.
package li.cil.oc2.api.bus.device.rpc;

import java.util.UUID;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface IEventSink {
    void postEvent(UUID endpointAddress, JsonElement payload);
}
