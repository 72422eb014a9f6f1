package dev.nathan.telemetry.oc2;

import com.google.gson.JsonObject;

import dev.nathan.telemetry.net.EndpointIds;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

/**
 * In-process queue of jobs that HTTP POSTs to an actuator hand to the OC2 computer next to it.
 *
 * <p>Three job types are supported:
 * <ul>
 *   <li>{@code RUN} — a shell command.</li>
 *   <li>{@code WRITE_FILE} — content written to a path.</li>
 *   <li>{@code READ_FILE} — a path read back as the result.</li>
 * </ul>
 * Jobs have no timeout. Every actuator creates one whether or not OC2R is loaded, so this class
 * references no OC2 or Minecraft class.
 */
public final class ActuatorJobQueue {
    /** Cap on tracked jobs of any status; finished jobs count too until dropped as the oldest. */
    public static final int MAX_JOBS = 32;

    public enum Type { RUN, WRITE_FILE, READ_FILE }
    /**
     * PENDING until polled and RUNNING until completed. DONE and ERROR are final.
     */
    public enum Status { PENDING, RUNNING, DONE, ERROR }

    /**
     * A job's inputs are fixed at creation. Only status, result and error change afterwards.
     */
    public static final class Job {
        public final String id;
        public final Type type;
        public final String command;  // when type == RUN
        public final String path;     // when type == WRITE_FILE or READ_FILE
        public final String content;  // when type == WRITE_FILE
        public final String encoding; // when type == WRITE_FILE
        public final long createdAt;
        /** Volatile because toJson may be called outside the queue's lock. */
        public volatile Status status;
        /**
         * complete() sets result only when ok is true and error only when ok is false.
         */
        public volatile String result;
        public volatile String error;

        Job(Type type, String command, String path, String content, String encoding) {
            // Job ids come from the same generator as endpoint ids.
            this.id = EndpointIds.generate();
            this.type = type;
            // Null inputs become "" so toJson never writes a null property. A missing encoding
            // becomes "utf8".
            this.command = command == null ? "" : command;
            this.path = path == null ? "" : path;
            this.content = content == null ? "" : content;
            this.encoding = encoding == null ? "utf8" : encoding;
            this.createdAt = System.currentTimeMillis();
            this.status = Status.PENDING;
        }

        /** JSON view of the job; the inputs are included only when requested. */
        public JsonObject toJson(boolean includeInputs) {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("type", type.name());
            json.addProperty("status", status.name());
            json.addProperty("createdAt", createdAt);
            // Inputs are included in the JSON that pollJobJson hands to the computer. Other
            // callers can leave them out.
            if (includeInputs) {
                if (type == Type.RUN) json.addProperty("command", command);
                if (type == Type.WRITE_FILE || type == Type.READ_FILE) json.addProperty("path", path);
                if (type == Type.WRITE_FILE) {
                    json.addProperty("content", content);
                    json.addProperty("encoding", encoding);
                }
            }
            // Result and error are absent until complete() sets one of them.
            if (result != null) json.addProperty("result", result);
            if (error != null) json.addProperty("error", error);
            return json;
        }
    }

    /** PENDING jobs in arrival order. */
    private final ArrayDeque<Job> pending = new ArrayDeque<>();
    /** Every tracked job including finished ones, oldest first, so status can be polled. */
    private final LinkedHashMap<String, Job> byId = new LinkedHashMap<>();

    /** Queue a shell command. */
    public synchronized Job enqueueRun(String command) {
        // Unused inputs are passed as "". Encoding is null so the job takes the "utf8" default.
        return enqueue(new Job(Type.RUN, command, "", "", null));
    }

    /** Queue a file write. */
    public synchronized Job enqueueWrite(String path, String content, String encoding) {
        return enqueue(new Job(Type.WRITE_FILE, "", path, content, encoding));
    }

    /** Queue a file read. */
    public synchronized Job enqueueRead(String path) {
        return enqueue(new Job(Type.READ_FILE, "", path, "", null));
    }

    /** Look up a job by ID. Returns null if unknown. */
    public synchronized Job get(String id) {
        if (id == null) return null;
        return byId.get(id);
    }

    /** Number of PENDING or RUNNING jobs. */
    public synchronized int pendingCount() {
        // Counts over byId rather than pending, because RUNNING jobs have already left pending.
        int n = 0;
        for (Job j : byId.values()) {
            if (j.status == Status.PENDING || j.status == Status.RUNNING) n++;
        }
        return n;
    }

    /**
     * Pop the oldest PENDING job, mark it RUNNING, and return its JSON with inputs. Returns the
     * empty string when nothing is queued.
     */
    public synchronized String pollJobJson() {
        Job j = pending.pollFirst();
        if (j == null) return "";
        // The status changes before serializing, so the returned JSON already reads RUNNING.
        j.status = Status.RUNNING;
        return j.toJson(true).toString();
    }

    /** Finish an unfinished job with a result or an error message. */
    public synchronized boolean complete(String id, boolean ok, String resultOrError) {
        Job j = get(id);
        if (j == null) return false;
        // Finished jobs are final: a second completion is refused.
        if (j.status == Status.DONE || j.status == Status.ERROR) return false;
        // Result or error is set before the status so readers never see DONE without it.
        if (ok) {
            j.result = resultOrError == null ? "" : resultOrError;
            j.status = Status.DONE;
        } else {
            j.error = resultOrError == null ? "failed" : resultOrError;
            j.status = Status.ERROR;
        }
        // A job completed while still PENDING is removed here, so pollJobJson never hands it out.
        // For a RUNNING job this finds nothing.
        pending.remove(j);
        return true;
    }

    /**
     * Evicts before inserting, so byId never exceeds MAX_JOBS. With 32 tracked, the 33rd enqueue
     * drops the first. Eviction ignores status, so an unfinished job can be dropped too.
     */
    private Job enqueue(Job j) {
        while (byId.size() >= MAX_JOBS) dropOldest();
        byId.put(j.id, j);
        pending.addLast(j);
        return j;
    }

    private void dropOldest() {
        // byId keeps insertion order, so its first entry is the oldest job.
        Job oldest = byId.values().iterator().next();
        byId.remove(oldest.id);
        // Removing the dropped job from pending stops it from being polled later. Afterwards get()
        // returns null for it and complete() returns false.
        pending.remove(oldest);
    }
}
