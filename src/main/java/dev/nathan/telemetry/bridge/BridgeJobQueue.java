package dev.nathan.telemetry.bridge;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process queue of jobs for the CC and OC sides of the bridge.
 *
 * <p>Three
 * job types are supported:
 * <ul>
 *   <li>{@code RUN} — an arbitrary Lua snippet.</li>
 *   <li>{@code REGISTER} — a named Lua procedure.</li>
 *   <li>{@code CALL} — invocation of a previously registered procedure with
 *       JSON arguments.</li>
 * </ul>
 * Every job carries an explicit timeout. A job that hasn't been completed by the
 * deadline is marked {@link Status#ERROR} with a timeout message.
 */
public final class BridgeJobQueue {
	/**
	 * Cap on tracked jobs of any status; finished jobs count too until evicted by dropOldest, which
	 * takes finished jobs before pending or running ones.
	 */
	public static final int MAX_JOBS = 32;
	public static final int MAX_CODE_BYTES = 256 * 1024;
	public static final int DEFAULT_TIMEOUT_MS = 30_000;
	public static final int MIN_TIMEOUT_MS = 1_000;
	/**
	 * Timeouts are clamped to 1 s – 5 min; zero or negative requests get the 30 s default.
	 */
	public static final int MAX_TIMEOUT_MS = 5 * 60_000;

	public enum Target { CC, OC }
	public enum Type { RUN, REGISTER, CALL }
	public enum Status { PENDING, RUNNING, DONE, ERROR, CANCELLED }

	public static final class Job {
		public final String id;
		public final Target target;
		public final Type type;
		public final String code;   // when type == RUN or REGISTER
		public final String name;   // when type == REGISTER or CALL
		public final String args;   // when type == CALL — JSON array string
		public final int timeoutMs;
		public final long createdAt;
		public final long deadlineAt;
		/**
		 * Volatile because get() reads status outside the lock.
		 */
		public volatile Status status;
		public volatile String result;
		public volatile String error;

		Job(Target target, Type type, String code, String name, String args, int timeoutMs) {
			// 12 hex characters from a random UUID; collisions are unlikely but not checked.
			this.id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			this.target = target;
			this.type = type;
			this.code = code == null ? "" : code;
			this.name = name == null ? "" : name;
			// Null or blank args become "[]", so a CALL always carries a JSON array string.
			this.args = args == null || args.isBlank() ? "[]" : args;
			this.timeoutMs = clampTimeout(timeoutMs);
			this.createdAt = System.currentTimeMillis();
			// Example: created at 1,000,000 ms with a 30,000 ms timeout gives a deadline of
			// 1,030,000.
			this.deadlineAt = createdAt + this.timeoutMs;
			this.status = Status.PENDING;
		}

		/** JSON view of the job; the inputs are included only when requested. */
		public JsonObject toJson(boolean includeInputs) {
			long now = System.currentTimeMillis();
			JsonObject json = new JsonObject();
			json.addProperty("id", id);
			json.addProperty("target", target.name());
			json.addProperty("type", type.name());
			json.addProperty("status", status.name());
			json.addProperty("createdAt", createdAt);
			json.addProperty("timeoutMs", timeoutMs);
			json.addProperty("deadlineAt", deadlineAt);
			json.addProperty("ageMs", Math.max(0, now - createdAt));
			long remaining = deadlineAt - now;
			// Finished jobs report 0 remaining rather than a negative or stale countdown.
			json.addProperty("remainingMs", status == Status.PENDING || status == Status.RUNNING
					? Math.max(0, remaining) : 0);
			if (includeInputs) {
				if (type == Type.RUN || type == Type.REGISTER) json.addProperty("code", code);
				if (type == Type.REGISTER || type == Type.CALL) json.addProperty("name", name);
				if (type == Type.CALL) json.addProperty("args", args);
			} else if (type == Type.REGISTER || type == Type.CALL) {
				json.addProperty("name", name);
			}
			if (result != null) json.addProperty("result", result);
			if (error != null) json.addProperty("error", error);
			return json;
		}
	}

	private final ArrayDeque<Job> pendingCc = new ArrayDeque<>();
	private final ArrayDeque<Job> pendingOc = new ArrayDeque<>();
	/**
	 * Holds every job including finished ones, so status can be polled after completion.
	 */
	private final ConcurrentHashMap<String, Job> byId = new ConcurrentHashMap<>();

	/** Number of PENDING or RUNNING jobs for the given side. */
	public synchronized int pendingCount(Target side) {
		int n = 0;
		for (Job j : byId.values()) {
			if (j.target != side) continue;
			if (j.status == Status.PENDING || j.status == Status.RUNNING) n++;
		}
		return n;
	}

	/** Enqueue an inline Lua snippet for the given target. */
	public synchronized Job enqueueRun(Target target, String code, int timeoutMs) {
		validateCode(code);
		Job j = new Job(target, Type.RUN, code, "", "[]", timeoutMs);
		return enqueue(j);
	}

	/** Register a reusable named procedure on the given target. */
	public synchronized Job enqueueRegister(Target target, String name, String code, int timeoutMs) {
		validateName(name);
		validateCode(code);
		Job j = new Job(target, Type.REGISTER, code, name, "[]", timeoutMs);
		return enqueue(j);
	}

	/** Call a previously registered procedure with optional JSON args. */
	public synchronized Job enqueueCall(Target target, String name, String argsJson, int timeoutMs) {
		validateName(name);
		validateArgs(argsJson);
		Job j = new Job(target, Type.CALL, "", name, argsJson, timeoutMs);
		return enqueue(j);
	}

	/** Look up a job by ID. Returns null if unknown. */
	public Job get(String id) {
		if (id == null) return null;
		return byId.get(id);
	}

	/**
	 * Mark every PENDING/RUNNING job whose deadline has elapsed as ERROR.
	 *
	 * @return number of jobs that just expired
	 */
	public synchronized int expireTimedOut() {
		long now = System.currentTimeMillis();
		int expired = 0;
		for (Job j : byId.values()) {
			if (j.status != Status.PENDING && j.status != Status.RUNNING) continue;
			// Strictly after the deadline; a job polled exactly at deadlineAt is still alive.
			if (now > j.deadlineAt) {
				j.status = Status.ERROR;
				j.error = "timeout after " + j.timeoutMs + "ms";
				// Expired jobs leave the queues but stay in byId so pollers see the timeout error.
				pendingCc.remove(j);
				pendingOc.remove(j);
				expired++;
			}
		}
		return expired;
	}

	/**
	 * Pop the next PENDING job for the given side, mark it RUNNING, and return
	 * its JSON envelope. Returns the empty string when nothing is queued.
	 */
	public synchronized String pollJobJson(Target target) {
		// Expire first so a job past its deadline is never handed out as RUNNING.
		expireTimedOut();
		ArrayDeque<Job> q = target == Target.CC ? pendingCc : pendingOc;
		for (Iterator<Job> it = q.iterator(); it.hasNext();) {
			Job j = it.next();
			// Queues hold only PENDING jobs normally; the check guards against stale entries.
			if (j.status != Status.PENDING) continue;
			// Removed from the queue once RUNNING; it now finishes only through complete, cancel
			// or timeout.
			it.remove();
			j.status = Status.RUNNING;
			return j.toJson(true).toString();
		}
		return "";
	}

	/** Compact status view (no inputs) for CC/OC to poll. */
	public synchronized String statusJson(String id) {
		expireTimedOut();
		Job j = get(id);
		if (j == null) {
			JsonObject unknown = new JsonObject();
			unknown.addProperty("ok", false);
			unknown.addProperty("error", "unknown job");
			unknown.addProperty("status", "UNKNOWN");
			return unknown.toString();
		}
		return j.toJson(false).toString();
	}

	/** Finish an unfinished job with a result or an error message. */
	public synchronized boolean complete(String id, boolean ok, String resultOrError) {
		Job j = byId.get(id);
		if (j == null) return false;
		// Terminal states are final: a late completion after a timeout or cancel is refused and
		// returns false.
		if (j.status == Status.DONE || j.status == Status.ERROR || j.status == Status.CANCELLED) {
			return false;
		}
		if (ok) {
			j.status = Status.DONE;
			j.result = resultOrError == null ? "" : resultOrError;
			j.error = null;
		} else {
			j.status = Status.ERROR;
			j.error = resultOrError == null ? "failed" : resultOrError;
		}
		pendingCc.remove(j);
		pendingOc.remove(j);
		return true;
	}

	/** Cancel a job that hasn't finished. */
	public synchronized boolean cancel(String id) {
		Job j = byId.get(id);
		if (j == null) return false;
		if (j.status == Status.DONE || j.status == Status.ERROR || j.status == Status.CANCELLED) {
			return false;
		}
		j.status = Status.CANCELLED;
		j.error = "cancelled";
		pendingCc.remove(j);
		pendingOc.remove(j);
		return true;
	}

	private Job enqueue(Job j) {
		expireTimedOut();
		while (byId.size() >= MAX_JOBS) dropOldest();
		byId.put(j.id, j);
		if (j.target == Target.CC) pendingCc.addLast(j);
		else pendingOc.addLast(j);
		return j;
	}

	private void dropOldest() {
		Job oldest = null;
		long minCreated = Long.MAX_VALUE;
		boolean oldestLive = true;
		for (Job j : byId.values()) {
			boolean live = j.status == Status.PENDING || j.status == Status.RUNNING;
			// A finished job goes before any live one; a live job goes only when none is finished.
			if ((oldestLive && !live) || (live == oldestLive && j.createdAt < minCreated)) {
				minCreated = j.createdAt;
				oldest = j;
				oldestLive = live;
			}
		}
		if (oldest != null) {
			byId.remove(oldest.id);
			pendingCc.remove(oldest);
			pendingOc.remove(oldest);
		}
	}

	public static int clampTimeout(int requested) {
		if (requested <= 0) return DEFAULT_TIMEOUT_MS;
		return Math.min(MAX_TIMEOUT_MS, Math.max(MIN_TIMEOUT_MS, requested));
	}

	private static void validateCode(String code) {
		if (code == null) return;
		// The limit is in UTF-8 bytes, not characters; a null code passes and Job stores it as "".
		int bytes = code.getBytes(StandardCharsets.UTF_8).length;
		if (bytes > MAX_CODE_BYTES) {
			throw new IllegalArgumentException("code exceeds " + MAX_CODE_BYTES + " bytes");
		}
	}

	private static void validateName(String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("name required");
		}
		// Names must be identifier-like, at most 64 characters, starting with a letter or
		// underscore.
		if (name.length() > 64 || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("invalid function name");
		}
	}

	private static void validateArgs(String args) {
		// Only size is checked; the args text is not parsed as JSON here.
		if (args == null) return;
		int bytes = args.getBytes(StandardCharsets.UTF_8).length;
		if (bytes > MAX_CODE_BYTES) {
			throw new IllegalArgumentException("args exceed " + MAX_CODE_BYTES + " bytes");
		}
	}
}
