/*
 * Exposes a bridge block entity on the OC bus as an RPC device. The constructor builds one method
 * object per remote call; each unpacks the loosely typed argument array with the static helpers
 * and forwards to a single method on the shared block entity, returning its string or boolean
 * result unchanged. The type names come from the entity, so a device name configured there becomes
 * a key for find(). Equality follows the identity of the wrapped entity, so separate wrappers for
 * one entity compare equal.
 */
package dev.nathan.telemetry.bridge;

import dev.nathan.telemetry.oc2.NamedRpcParameter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import li.cil.oc2.api.bus.device.object.DocumentedDevice;
import li.cil.oc2.api.bus.device.object.NamedDevice;
import li.cil.oc2.api.bus.device.rpc.AbstractRPCMethod;
import li.cil.oc2.api.bus.device.rpc.RPCDevice;
import li.cil.oc2.api.bus.device.rpc.RPCMethodGroup;
import li.cil.oc2.api.bus.device.rpc.RPCParameter;

/** OC {@code find("name")} device - submit / poll / register / call Lua functions. */
public final class BridgeOcDevice implements RPCDevice, NamedDevice, DocumentedDevice {
  /**
   * These descriptors are shared by every method object. The invoke bodies read arguments by
   * position, so the order in which a constructor lists these parameters must match the indexes
   * used in its invoke.
   */
  private static final RPCParameter CODE_PARAM = new NamedRpcParameter(
      String.class, "code", "Lua source");
  private static final RPCParameter NAME_PARAM = new NamedRpcParameter(
      String.class, "name", "registered function name");
  private static final RPCParameter ARGS_PARAM = new NamedRpcParameter(
      String.class, "args", "JSON array of arguments");
  private static final RPCParameter ID_PARAM = new NamedRpcParameter(
      String.class, "id", "job id");
  private static final RPCParameter OK_PARAM = new NamedRpcParameter(
      boolean.class, "ok", "success flag");
  private static final RPCParameter RESULT_PARAM = new NamedRpcParameter(
      String.class, "result", "result or error text");
  /**
   * The untimed methods pass 0 for this themselves. The timed ones pass through whatever number
   * the caller gave.
   */
  private static final RPCParameter TIMEOUT_PARAM = new NamedRpcParameter(
      int.class, "timeoutMs", "timeout ms (0=default 30000)");

  /**
   * This is the single block entity that every method delegates to. It is also the identity that
   * equals and hashCode compare.
   */
  private final CcOcBridgeBlock.CcOcBridgeBlockEntity bridge;
  /**
   * The list is built once per wrapper and is immutable from List.of, so getMethodGroups can hand
   * it out directly.
   */
  private final List<RPCMethodGroup> methods;

  public BridgeOcDevice(CcOcBridgeBlock.CcOcBridgeBlockEntity bridge) {
    this.bridge = bridge;
    this.methods = List.of(
        new SubmitCcMethod(),
        new SubmitCcTimedMethod(),
        new RegisterCcMethod(),
        new RegisterCcTimedMethod(),
        new CallCcMethod(),
        new CallCcTimedMethod(),
        new PollMethod(),
        new CancelMethod(),
        new PollJobMethod(),
        new CompleteJobMethod(),
        new PeersMethod(),
        new GetNameMethod());
  }

  @Override
  public List<String> getTypeNames() {
    // deviceTypeNames builds a fresh mutable list. Copying it gives callers an immutable list, and
    // none of its elements are null because deviceName() never returns null.
    return List.copyOf(bridge.deviceTypeNames());
  }

  @Override
  public List<RPCMethodGroup> getMethodGroups() {
    return methods;
  }

  @Override
  public Collection<String> getDeviceTypeNames() {
    return bridge.deviceTypeNames();
  }

  /**
   * Callbacks are matched by name, so these strings must stay in step with the names passed to the
   * method constructors below. There are twelve of each.
   */
  @Override
  public void getDeviceDocumentation(DeviceVisitor visitor) {
    visitor.visitCallback("submitCc")
        .description("Enqueue free Lua for the CC daemon (30s timeout).")
        .returnValueDescription("job id");
    visitor.visitCallback("submitCcTimed")
        .description("submitCc with timeoutMs (1000–300000, 0=default).");
    visitor.visitCallback("registerCc")
        .description("Register a named function on the CC daemon (name, code). Code must return a function.");
    visitor.visitCallback("registerCcTimed")
        .description("registerCc with timeoutMs.");
    visitor.visitCallback("callCc")
        .description("Call a registered CC function (name, argsJson). argsJson is a JSON array string.");
    visitor.visitCallback("callCcTimed")
        .description("callCc with timeoutMs.");
    visitor.visitCallback("poll")
        .description("JSON status: status, result/error, ageMs, remainingMs, timeoutMs.");
    visitor.visitCallback("cancel")
        .description("Cancel a pending/running job.");
    visitor.visitCallback("pollJob")
        .description("Take next CC→OC job JSON for the OC daemon.");
    visitor.visitCallback("completeJob")
        .description("Report OC-side job finished.");
    visitor.visitCallback("peers")
        .description("Attached CC ids + pending counts.");
    visitor.visitCallback("getName")
        .description("Unique device name for find().");
  }

  @Override
  public boolean equals(Object o) {
    // Two wrappers around the same entity are equal, even though the provider builds a new
    // BridgeOcDevice on every query.
    return o instanceof BridgeOcDevice other && other.bridge == this.bridge;
  }

  @Override
  public int hashCode() {
    // The identity hash of the entity agrees with the reference comparison in equals.
    return System.identityHashCode(bridge);
  }

  /**
   * A missing or null first argument becomes an empty string. Any other value goes through
   * String.valueOf, so the number 5 becomes "5".
   */
  private static String firstString(Object... args) {
    return args.length > 0 && args[0] != null ? String.valueOf(args[0]) : "";
  }

  private static String strAt(Object[] args, int index) {
    return args.length > index && args[index] != null ? String.valueOf(args[index]) : "";
  }

  /**
   * Only numbers are accepted; a string such as "5000" yields 0. Fractions are truncated by
   * intValue, so 1500.9 becomes 1500.
   */
  private static int timeoutAt(Object[] args, int index) {
    if (args.length > index && args[index] instanceof Number n) {
      return n.intValue();
    }
    return 0;
  }

  /**
   * A Boolean is used as is and a number is true when its int value is nonzero, so 0.5 truncates
   * to 0 and gives false. Anything else counts as true only if its text is "true", ignoring case,
   * and a missing argument is false.
   */
  private static boolean boolAt(Object[] args, int index) {
    if (args.length > index && args[index] != null) {
      if (args[index] instanceof Boolean b) {
        return b;
      }
      if (args[index] instanceof Number n) {
        return n.intValue() != 0;
      }
      return Boolean.parseBoolean(String.valueOf(args[index]));
    }
    return false;
  }

  private final class SubmitCcMethod extends AbstractRPCMethod {
    private SubmitCcMethod() {
      // The boolean flag is true for every method that changes the queue and false for poll, peers
      // and getName.
      super("submitCc", true, String.class, CODE_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      // This passes 0 as the timeout, the value the parameter text marks as the default.
      return bridge.submitCc(firstString(args), 0);
    }
  }

  private final class SubmitCcTimedMethod extends AbstractRPCMethod {
    private SubmitCcTimedMethod() {
      super("submitCcTimed", true, String.class, CODE_PARAM, TIMEOUT_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      return bridge.submitCc(firstString(args), timeoutAt(args, 1));
    }
  }

  private final class RegisterCcMethod extends AbstractRPCMethod {
    private RegisterCcMethod() {
      super("registerCc", true, String.class, NAME_PARAM, CODE_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      // Both values go through strAt, so a missing name or missing code is forwarded as an empty
      // string.
      return bridge.registerCc(strAt(args, 0), strAt(args, 1), 0);
    }
  }

  private final class RegisterCcTimedMethod extends AbstractRPCMethod {
    private RegisterCcTimedMethod() {
      super("registerCcTimed", true, String.class, NAME_PARAM, CODE_PARAM, TIMEOUT_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      return bridge.registerCc(strAt(args, 0), strAt(args, 1), timeoutAt(args, 2));
    }
  }

  private final class CallCcMethod extends AbstractRPCMethod {
    private CallCcMethod() {
      super("callCc", true, String.class, NAME_PARAM, ARGS_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      // A missing or null argument list becomes "[]" rather than an empty string, so the call goes
      // out as a JSON array with no elements.
      String json = args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "[]";
      return bridge.callCc(strAt(args, 0), json, 0);
    }
  }

  private final class CallCcTimedMethod extends AbstractRPCMethod {
    private CallCcTimedMethod() {
      super("callCcTimed", true, String.class, NAME_PARAM, ARGS_PARAM, TIMEOUT_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      String json = args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "[]";
      return bridge.callCc(strAt(args, 0), json, timeoutAt(args, 2));
    }
  }

  private final class PollMethod extends AbstractRPCMethod {
    private PollMethod() {
      super("poll", false, String.class, ID_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      // A missing id reaches statusJson as an empty string.
      return bridge.statusJson(firstString(args));
    }
  }

  private final class CancelMethod extends AbstractRPCMethod {
    private CancelMethod() {
      super("cancel", true, boolean.class, ID_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      return bridge.cancelJob(firstString(args));
    }
  }

  private final class PollJobMethod extends AbstractRPCMethod {
    private PollJobMethod() {
      super("pollJob", true, String.class);
    }

    @Override
    protected Object invoke(Object... args) {
      // The entity marks itself changed only when a job was actually taken, that is, when the
      // string is non-empty.
      return bridge.pollOcJob();
    }

    @Override
    public Optional<String> getReturnValueDescription() {
      return Optional.of("JSON job or empty");
    }
  }

  private final class CompleteJobMethod extends AbstractRPCMethod {
    private CompleteJobMethod() {
      super("completeJob", true, boolean.class, ID_PARAM, OK_PARAM, RESULT_PARAM);
    }

    @Override
    protected Object invoke(Object... args) {
      // Through boolAt, the values true, 1 and "true" all report success.
      return bridge.completeJob(strAt(args, 0), boolAt(args, 1), strAt(args, 2));
    }
  }

  private final class PeersMethod extends AbstractRPCMethod {
    private PeersMethod() {
      super("peers", false, String.class);
    }

    @Override
    protected Object invoke(Object... args) {
      return bridge.peersJson();
    }
  }

  private final class GetNameMethod extends AbstractRPCMethod {
    private GetNameMethod() {
      super("getName", false, String.class);
    }

    @Override
    protected Object invoke(Object... args) {
      return bridge.deviceName();
    }
  }
}
