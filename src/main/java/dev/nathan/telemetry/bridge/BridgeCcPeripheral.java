/*
 * CC:Tweaked peripheral that forwards each Lua call to one bridge block entity. Before delegating,
 * it replaces null strings with "" and fills in absent optional arguments with defaults: a timeout
 * of 0 and args of "[]". attach and detach pass each connected computer to the bridge. The job
 * methods are flagged mainThread, while peers and getName carry no such flag. equals compares
 * bridge identity, so two wrappers over the same bridge count as one peripheral.
 */
package dev.nathan.telemetry.bridge;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * CC:Tweaked peripheral. Computers call methods directly and enqueue OC jobs.
 * Job-queue methods run on the main thread.
 */
public final class BridgeCcPeripheral implements IPeripheral {
	/**
	 * All state lives in this block entity; the wrapper keeps nothing else.
	 */
	private final CcOcBridgeBlock.CcOcBridgeBlockEntity bridge;

	public BridgeCcPeripheral(CcOcBridgeBlock.CcOcBridgeBlockEntity bridge) { this.bridge = bridge; }

	@Override
	public String getType() { return "cc_oc_bridge"; }

	@Override
	public void attach(IComputerAccess computer) {
		bridge.attachComputer(computer);
	}

	@Override
	public void detach(IComputerAccess computer) {
		bridge.detachComputer(computer);
	}

	@LuaFunction(mainThread = true)
	public final String submitOc(String code, Optional<Integer> timeoutMs) {
		// A missing timeout becomes 0, and the bridge receives that value unchanged.
		return bridge.submitOc(code == null ? "" : code, timeoutMs.orElse(0));
	}

	@LuaFunction(mainThread = true)
	public final String registerOc(String name, String code, Optional<Integer> timeoutMs) {
		return bridge.registerOc(name == null ? "" : name, code == null ? "" : code, timeoutMs.orElse(0));
	}

	@LuaFunction(mainThread = true)
	public final String callOc(String name, Optional<String> args, Optional<Integer> timeoutMs) {
		// Omitted args default to an empty JSON array string.
		return bridge.callOc(name == null ? "" : name, args.orElse("[]"), timeoutMs.orElse(0));
	}

	@LuaFunction(mainThread = true)
	public final String poll(String jobId) { return bridge.statusJson(jobId == null ? "" : jobId); }

	@LuaFunction(mainThread = true)
	public final boolean cancel(String jobId) { return bridge.cancelJob(jobId == null ? "" : jobId); }

	/** CC-side job queue: poll next job, complete job. */
	@LuaFunction(mainThread = true)
	public final String pollJob() { return bridge.pollCcJob(); }

	@LuaFunction(mainThread = true)
	public final boolean completeJob(String jobId, boolean ok, String result) {
		// A null result becomes "", so the bridge never receives null from Lua.
		return bridge.completeJob(jobId == null ? "" : jobId, ok, result == null ? "" : result);
	}

	/** JSON snapshot of the bridge's peers. */
	@LuaFunction
	public final String peers() { return bridge.peersJson(); }

	@LuaFunction
	public final String getName() { return bridge.deviceName(); }

	@Override
	public boolean equals(@Nullable IPeripheral other) {
		// Reference comparison on the bridge, not equality of the wrappers themselves.
		return other instanceof BridgeCcPeripheral o && o.bridge == this.bridge;
	}
}
