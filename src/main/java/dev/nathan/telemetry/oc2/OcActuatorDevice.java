/*
 * Exposes one actuator block entity to OC2 as an RPC device with eight methods. Each method is an
 * inner class that reads or changes the wrapped entity and returns its result. Type names,
 * including the device name, are taken from the entity on each call, and the documentation visitor
 * describes each callback. Two devices wrapping the same entity are equal.
 */
package dev.nathan.telemetry.oc2;

import dev.nathan.telemetry.oc2.OcActuatorBlock.OcActuatorBlockEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import li.cil.oc2.api.bus.device.object.DocumentedDevice;
import li.cil.oc2.api.bus.device.object.NamedDevice;
import li.cil.oc2.api.bus.device.rpc.AbstractRPCMethod;
import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.api.bus.device.rpc.RPCMethodGroup;
import li.cil.oc2.api.bus.device.rpc.RPCParameter;

public final class OcActuatorDevice implements RPCDevice, NamedDevice, DocumentedDevice {

    /**
     * Parameter descriptors shared by the method instances of every device.
     */
    private static final RPCParameter VALUE_PARAM = new NamedRpcParameter(int.class, "value", "signal 0-15");
    private static final RPCParameter TICKS_PARAM = new NamedRpcParameter(int.class, "ticks", "pulse length in ticks");
    private static final RPCParameter FILTER_PARAM = new NamedRpcParameter(String.class, "filter", "JSON filter spec string");
    private static final RPCParameter SIGN_PARAM = new NamedRpcParameter(String.class, "sign", "sign text or JSON spec string");

    /**
     * The wrapped entity. Every RPC method delegates to it.
     */
    private final OcActuatorBlockEntity actuator;
    private final List<RPCMethodGroup> methods;

    public OcActuatorDevice(OcActuatorBlockEntity actuator) {
        this.actuator = actuator;
        // The method list is built once per device and returned unchanged by getMethodGroups.
        this.methods = List.of(
                new SetRedstoneMethod(),
                new GetRedstoneMethod(),
                new PulseMethod(),
                new SetFilterMethod(),
                new ClearFilterMethod(),
                new SetSignMethod(),
                new ClearSignMethod(),
                new GetNameMethod()
        );
    }

    @Override
    public List<String> getTypeNames() {
        // An unmodifiable copy of the entity's current names, so a renamed device reports its new
        // name.
        return List.copyOf(this.actuator.deviceTypeNames());
    }

    @Override
    public List<RPCMethodGroup> getMethodGroups() {
        return this.methods;
    }

    @Override
    public Collection<String> getDeviceTypeNames() {
        return this.actuator.deviceTypeNames();
    }

    @Override
    public void getDeviceDocumentation(DeviceVisitor visitor) {
        visitor.visitCallback("setRedstone")
                .description("Set analog redstone output 0-15.")
                .parameterDescription("value", "0-15");
        visitor.visitCallback("getRedstone")
                .description("Current redstone output.")
                .returnValueDescription("0-15");
        visitor.visitCallback("pulse")
                .description("Pulse redstone 15 for N ticks then off.");
        visitor.visitCallback("setFilter")
                .description("Apply Create filter. Pass JSON string, e.g. \"\\\"minecraft:cobblestone\\\"\" or \"[\\\"a\\\",\\\"b\\\"]\".");
        visitor.visitCallback("clearFilter")
                .description("Clear Create filter (keeps Filter item if present).");
        visitor.visitCallback("setSign")
                .description("Write adjacent sign (Create packager address). String or JSON lines/text.");
        visitor.visitCallback("clearSign")
                .description("Clear adjacent sign text.");
        visitor.visitCallback("getName")
                .description("Unique device name for find().");
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by entity identity, matching the identityHashCode below, so repeated
        // wrappers of one entity compare equal.
        return o instanceof OcActuatorDevice other && other.actuator == this.actuator;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.actuator);
    }

    private final class SetRedstoneMethod extends AbstractRPCMethod {

        private SetRedstoneMethod() {
            // The second argument is true for methods that change the world and false for the two
            // getters.
            super("setRedstone", true, void.class, VALUE_PARAM);
        }

        @Override
        protected Object invoke(Object... parameters) {
            // A missing or non-numeric argument gives 0, turning the output off. Fractions are
            // truncated, so 7.9 gives 7, and setPower then clamps the result.
            actuator.setPower(parameters.length > 0 && parameters[0] instanceof Number n ? n.intValue() : 0);
            return null;
        }
    }

    private final class GetRedstoneMethod extends AbstractRPCMethod {

        private GetRedstoneMethod() {
            super("getRedstone", false, int.class);
        }

        @Override
        protected Object invoke(Object... parameters) {
            return actuator.power();
        }
    }

    private final class PulseMethod extends AbstractRPCMethod {

        private PulseMethod() {
            super("pulse", true, void.class, TICKS_PARAM);
        }

        @Override
        protected Object invoke(Object... parameters) {
            // Defaults to 20 ticks when no number is given.
            int ticks = parameters.length > 0 && parameters[0] instanceof Number n ? n.intValue() : 20;
            actuator.pulse(ticks);
            return null;
        }
    }

    private final class SetFilterMethod extends AbstractRPCMethod {

        private SetFilterMethod() {
            super("setFilter", true, String.class, FILTER_PARAM);
        }

        @Override
        protected Object invoke(Object... parameters) {
            // A missing or null argument becomes the text "null", which setFilterJson parses to
            // JSON null. Non-string values are turned into text first.
            String spec = parameters.length > 0 && parameters[0] != null ? String.valueOf(parameters[0]) : "null";
            return actuator.setFilterJson(spec);
        }

        @Override
        public Optional<String> getReturnValueDescription() {
            return Optional.of("JSON result string");
        }
    }

    private final class ClearFilterMethod extends AbstractRPCMethod {

        private ClearFilterMethod() {
            super("clearFilter", true, String.class);
        }

        @Override
        protected Object invoke(Object... parameters) {
            return actuator.clearFilterJson();
        }
    }

    private final class SetSignMethod extends AbstractRPCMethod {

        private SetSignMethod() {
            super("setSign", true, String.class, SIGN_PARAM);
        }

        @Override
        protected Object invoke(Object... parameters) {
            // A missing argument becomes an empty JSON string, matching setSignJson's handling of
            // blank input.
            String raw = parameters.length > 0 && parameters[0] != null ? String.valueOf(parameters[0]) : "\"\"";
            return actuator.setSignJson(raw);
        }

        @Override
        public Optional<String> getReturnValueDescription() {
            return Optional.of("JSON result string");
        }
    }

    private final class ClearSignMethod extends AbstractRPCMethod {

        private ClearSignMethod() {
            super("clearSign", true, String.class);
        }

        @Override
        protected Object invoke(Object... parameters) {
            return actuator.clearSignJson();
        }
    }

    private final class GetNameMethod extends AbstractRPCMethod {

        private GetNameMethod() {
            super("getName", false, String.class);
        }

        @Override
        protected Object invoke(Object... parameters) {
            return actuator.deviceName();
        }
    }
}
