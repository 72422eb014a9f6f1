package dev.nathan.telemetry.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Rules the bridge jobs rest on: timeouts, validation, final states, expiry and the cap. */
class BridgeJobQueueTest {
    @Test
    void timeoutsAreClampedAndNamesValidated() {
        assertEquals(BridgeJobQueue.DEFAULT_TIMEOUT_MS, BridgeJobQueue.clampTimeout(0));
        assertEquals(BridgeJobQueue.MIN_TIMEOUT_MS, BridgeJobQueue.clampTimeout(10));
        assertEquals(BridgeJobQueue.MAX_TIMEOUT_MS, BridgeJobQueue.clampTimeout(10_000_000));
        BridgeJobQueue queue = new BridgeJobQueue();
        assertThrows(IllegalArgumentException.class, () -> queue.enqueueRegister(BridgeJobQueue.Target.CC, "1bad", "x", 0));
        assertThrows(IllegalArgumentException.class, () -> queue.enqueueCall(BridgeJobQueue.Target.CC, " ", "[]", 0));
        assertThrows(IllegalArgumentException.class,
                () -> queue.enqueueRun(BridgeJobQueue.Target.OC, "x".repeat(BridgeJobQueue.MAX_CODE_BYTES + 1), 0));
        assertEquals("[]", queue.enqueueCall(BridgeJobQueue.Target.CC, "f", null, 0).args);
    }

    @Test
    void finishedJobsStayFinishedAndLeaveTheQueue() {
        BridgeJobQueue queue = new BridgeJobQueue();
        BridgeJobQueue.Job cancelled = queue.enqueueRun(BridgeJobQueue.Target.CC, "a", 0);
        BridgeJobQueue.Job done = queue.enqueueRun(BridgeJobQueue.Target.CC, "b", 0);
        assertTrue(queue.cancel(cancelled.id));
        assertFalse(queue.complete(cancelled.id, true, "late"));
        JsonObject taken = JsonParser.parseString(queue.pollJobJson(BridgeJobQueue.Target.CC)).getAsJsonObject();
        assertEquals(done.id, taken.get("id").getAsString());
        assertEquals("b", taken.get("code").getAsString());
        assertEquals("", queue.pollJobJson(BridgeJobQueue.Target.OC));
        assertTrue(queue.complete(done.id, false, null));
        assertEquals("ERROR", done.status.name());
        assertEquals("failed", done.error);
        assertFalse(queue.cancel(done.id));
        assertEquals("UNKNOWN", JsonParser.parseString(queue.statusJson("nope")).getAsJsonObject().get("status").getAsString());
    }

    @Test
    void jobsPastTheirDeadlineExpireAndTheOldestIsDroppedPastTheCap() throws InterruptedException {
        BridgeJobQueue queue = new BridgeJobQueue();
        BridgeJobQueue.Job quick = queue.enqueueRun(BridgeJobQueue.Target.OC, "x", 1);
        Thread.sleep(BridgeJobQueue.MIN_TIMEOUT_MS + 50);
        assertEquals(1, queue.expireTimedOut());
        assertEquals("timeout after 1000ms", quick.error);
        assertEquals("", queue.pollJobJson(BridgeJobQueue.Target.OC));

        for (int i = 0; i < BridgeJobQueue.MAX_JOBS; i++) queue.enqueueRun(BridgeJobQueue.Target.CC, "n" + i, 0);
        assertNull(queue.get(quick.id));
        assertEquals(BridgeJobQueue.MAX_JOBS, queue.pendingCount(BridgeJobQueue.Target.CC));
    }
}
