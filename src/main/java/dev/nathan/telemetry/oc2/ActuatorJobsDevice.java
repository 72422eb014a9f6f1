package dev.nathan.telemetry.oc2;

import dev.nathan.telemetry.block.ActuatorBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import li.cil.oc2.api.bus.device.object.DocumentedDevice;
import li.cil.oc2.api.bus.device.object.NamedDevice;
import li.cil.oc2.api.bus.device.rpc.AbstractRPCMethod;
import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.api.bus.device.rpc.RPCMethodGroup;
import li.cil.oc2.api.bus.device.rpc.RPCParameter;

/**
 * Exposes the job queue of one HTTP actuator to OC2, so a computer on the bus can take the jobs
 * that POSTs queued and report them finished.
 */
public final class ActuatorJobsDevice implements RPCDevice, NamedDevice, DocumentedDevice {

    /**
     * Names and descriptions OC2 shows for completeJob's arguments, listed in the positions invoke
     * reads them from.
     */
    private static final RPCParameter ID_PARAM = new NamedRpcParameter(String.class, "id", "job id");
    private static final RPCParameter OK_PARAM = new NamedRpcParameter(boolean.class, "ok", "success flag");
    private static final RPCParameter RESULT_PARAM = new NamedRpcParameter(String.class, "result", "result or error text");

    private final ActuatorBlockEntity actuator;
    private final List<RPCMethodGroup> methods;

    public ActuatorJobsDevice(ActuatorBlockEntity actuator) {
        this.actuator = actuator;
        // Built once per wrapper. List.of makes the list immutable.
        this.methods = List.of(new PollJobMethod(), new CompleteJobMethod());
    }

    @Override
    public List<String> getTypeNames() {
        // OC2 receives a copy, so changes to it cannot reach this device.
        return List.copyOf(this.typeNames());
    }

    @Override
    public List<RPCMethodGroup> getMethodGroups() {
        return this.methods;
    }

    @Override
    public Collection<String> getDeviceTypeNames() {
        return this.typeNames();
    }

    @Override
    public void getDeviceDocumentation(DeviceVisitor visitor) {
        visitor.visitCallback("pollJob")
                .description("Take the next queued HTTP job (RUN, WRITE_FILE or READ_FILE) with its inputs.")
                .returnValueDescription("JSON job or empty");
        visitor.visitCallback("completeJob")
                .description("Finish a taken job with its result, or with an error when ok is false.")
                .parameterDescription("id", "job id")
                .parameterDescription("ok", "success flag")
                .parameterDescription("result", "result or error text")
                .returnValueDescription("false for an unknown or already finished job");
    }

    @Override
    public boolean equals(Object o) {
        // Two devices are equal when they wrap the same block entity instance, as the provider
        // builds a new wrapper on every query.
        return o instanceof ActuatorJobsDevice other && other.actuator == this.actuator;
    }

    @Override
    public int hashCode() {
        // Uses the actuator's identity hash, matching the reference comparison in equals.
        return System.identityHashCode(this.actuator);
    }

    /**
     * The endpoint id is also a type name, so find() can pick one actuator among several; a blank
     * id is left out.
     */
    private List<String> typeNames() {
        // For example, endpoint id "pump" gives ["actuator_jobs", "pump"].
        List<String> names = new ArrayList<>(2);
        names.add("actuator_jobs");
        if (!this.actuator.endpointId().isBlank()) {
            names.add(this.actuator.endpointId());
        }
        return names;
    }

    private static String strAt(Object[] args, int index) {
        // A missing or null argument gives "". Any other value becomes its String.valueOf text.
        return args.length > index && args[index] != null ? String.valueOf(args[index]) : "";
    }

    /**
     * A Lua boolean, or a number where any nonzero value means success; anything else is false.
     */
    private static boolean boolAt(Object[] args, int index) {
        if (args.length > index && args[index] instanceof Boolean b) {
            return b;
        }
        // intValue truncates, so 0.5 counts as false and 1.0 as true. A string such as "true" is
        // false.
        return args.length > index && args[index] instanceof Number n && n.intValue() != 0;
    }

    private final class PollJobMethod extends AbstractRPCMethod {

        private PollJobMethod() {
            // Synchronized because taking a job republishes the actuator's snapshot.
            super("pollJob", true, String.class);
        }

        @Override
        protected Object invoke(Object... parameters) {
            // An empty string rather than null signals that no job is waiting.
            String job = ActuatorJobsDevice.this.actuator.jobQueue().pollJobJson();
            // Only a taken job changes the snapshot. An empty queue triggers no republish.
            if (!job.isEmpty()) {
                ActuatorJobsDevice.this.actuator.onJobsChanged();
            }
            return job;
        }

        @Override
        public Optional<String> getReturnValueDescription() {
            return Optional.of("JSON job or empty");
        }
    }

    private final class CompleteJobMethod extends AbstractRPCMethod {

        private CompleteJobMethod() {
            // Returns a boolean. The parameters are declared in the order id, ok, result.
            super("completeJob", true, boolean.class, ID_PARAM, OK_PARAM, RESULT_PARAM);
        }

        @Override
        protected Object invoke(Object... parameters) {
            // Arguments are read by position; missing ones fall back to "", false and "".
            boolean completed = ActuatorJobsDevice.this.actuator.jobQueue()
                    .complete(strAt(parameters, 0), boolAt(parameters, 1), strAt(parameters, 2));
            // A refused completion leaves the queue unchanged, so nothing is republished.
            if (completed) {
                ActuatorJobsDevice.this.actuator.onJobsChanged();
            }
            return completed;
        }
    }
}
