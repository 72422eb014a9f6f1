/*
 * Wraps one probe block entity as an OC2R RPC device with two argument-free methods, getJson and
 * getName, that read the probe's current state on each call. Type names are taken from the probe
 * on every query, so a rename shows up once OC2R asks the provider again. Subscriptions pass
 * straight to the probe's subscriber map, which the probe's tick feeds. Equality depends only on
 * the wrapped probe, so separate device instances for the same block entity compare equal.
 */
package dev.nathan.telemetry.oc2;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import li.cil.oc2.api.bus.device.object.DocumentedDevice;
import li.cil.oc2.api.bus.device.object.NamedDevice;
import li.cil.oc2.api.bus.device.rpc.AbstractRPCMethod;
import li.cil.oc2.api.bus.device.rpc.IEventSink;
import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.api.bus.device.rpc.RPCEventSource;
import li.cil.oc2.api.bus.device.rpc.RPCMethodGroup;

/**
 * OpenComputers device backed by an OC probe block entity.
 * <p>
 * Exposes {@code getJson()} and {@code getName()}; event subscriptions are
 * forwarded to the probe, which pushes its latest sample to subscribers.
 */
public final class OcProbeDevice implements RPCDevice, NamedDevice, DocumentedDevice, RPCEventSource {

    private final OcProbeBlock.OcProbeBlockEntity probe;
    private final List<RPCMethodGroup> methods;

    public OcProbeDevice(OcProbeBlock.OcProbeBlockEntity probe) {
        this.probe = probe;
        // Built once per device; the list is immutable and both methods read the probe on each
        // invocation.
        this.methods = List.of(new GetJsonMethod(), new GetNameMethod());
    }

    @Override
    public List<String> getTypeNames() {
        // Same contents as getDeviceTypeNames, copied into an immutable list.
        return List.copyOf(probe.deviceTypeNames());
    }

    @Override
    public List<RPCMethodGroup> getMethodGroups() {
        return methods;
    }

    @Override
    public Collection<String> getDeviceTypeNames() {
        return probe.deviceTypeNames();
    }

    @Override
    public void getDeviceDocumentation(DocumentedDevice.DeviceVisitor visitor) {
        // Documentation only; the callback names must match the names passed to the method
        // constructors below.
        visitor.visitCallback("getJson")
                .description("Latest monitor sample as a compact JSON string (same as the HTTP/WebSocket probe).")
                .returnValueDescription("compact JSON string");
        visitor.visitCallback("getName")
                .description("Unique device name; also registered as a find() type name.")
                .returnValueDescription("device name string");
    }

    @Override
    public void subscribe(IEventSink sink, UUID endpointAddress) {
        probe.subscribe(sink, endpointAddress);
    }

    @Override
    public void unsubscribe(IEventSink sink) {
        probe.unsubscribe(sink);
    }

    @Override
    public boolean equals(Object other) {
        // Compares the wrapped probe by reference, so two wrappers of the same block entity are
        // the same device.
        return other instanceof OcProbeDevice o && o.probe == this.probe;
    }

    @Override
    public int hashCode() {
        // identityHashCode matches the reference comparison in equals.
        return System.identityHashCode(probe);
    }

    // ── RPC methods ──────────────────────────────────────────────────────────

    private final class GetJsonMethod extends AbstractRPCMethod {
        private GetJsonMethod() {
            // Named "getJson", takes no parameters and declares a String return.
            super("getJson", false, String.class);
        }

        @Override
        protected Object invoke(Object... args) {
            // Returns the cached sample without resampling, so it is "{}" before the probe's first
            // sample.
            return probe.lastJson();
        }

        @Override
        public Optional<String> getDescription() {
            return Optional.of("Latest monitor sample as a compact JSON string.");
        }

        @Override
        public Optional<String> getReturnValueDescription() {
            return Optional.of("compact JSON string");
        }
    }

    private final class GetNameMethod extends AbstractRPCMethod {
        private GetNameMethod() {
            super("getName", false, String.class);
        }

        @Override
        protected Object invoke(Object... args) {
            // Never null, since deviceName() maps null to "".
            return probe.deviceName();
        }

        @Override
        public Optional<String> getDescription() {
            return Optional.of("Unique device name used with devices:find(name).");
        }

        @Override
        public Optional<String> getReturnValueDescription() {
            return Optional.of("device name string");
        }
    }
}
