package dev.nathan.telemetry.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rules the bridge jobs rest on that the device tests do not reach: clamping, the code cap, cancel and the job cap. */
class BridgeJobQueueTest {
    @Test
    void timeoutsAreClampedAndOversizedCodeIsRefused() {
        // A timeout of 0 means the default; 10 is raised to the minimum and 10,000,000 lowered to
        // the maximum.
        assertEquals(BridgeJobQueue.DEFAULT_TIMEOUT_MS, BridgeJobQueue.clampTimeout(0));
        assertEquals(BridgeJobQueue.MIN_TIMEOUT_MS, BridgeJobQueue.clampTimeout(10));
        assertEquals(BridgeJobQueue.MAX_TIMEOUT_MS, BridgeJobQueue.clampTimeout(10_000_000));
        // Code of "x" characters is one byte per character, so this is one byte over the cap.
        assertThrows(IllegalArgumentException.class, () -> new BridgeJobQueue()
                .enqueueRun(BridgeJobQueue.Target.OC, "x".repeat(BridgeJobQueue.MAX_CODE_BYTES + 1), 0));
    }

    @Test
    void cancelledJobsLeaveTheQueueAndFinishedJobsAreDroppedFirstPastTheCap() throws InterruptedException {
        BridgeJobQueue queue = new BridgeJobQueue();
        BridgeJobQueue.Job cancelled = queue.enqueueRun(BridgeJobQueue.Target.CC, "a", 0);
        assertTrue(queue.cancel(cancelled.id));
        assertEquals("cancelled", cancelled.error);
        // An empty string means there is no job to poll.
        assertEquals("", queue.pollJobJson(BridgeJobQueue.Target.CC));

        BridgeJobQueue.Job oldest = queue.enqueueRun(BridgeJobQueue.Target.CC, "n0", 0);
        // The pause gives the oldest job an earlier time than every job after it.
        Thread.sleep(2);
        BridgeJobQueue.Job newest = null;
        // Together with the oldest job this fills the queue to exactly MAX_JOBS pending.
        for (int i = 1; i < BridgeJobQueue.MAX_JOBS; i++) newest = queue.enqueueRun(BridgeJobQueue.Target.CC, "n" + i, 0);
        // The cancelled job is gone from the queue, not merely marked.
        assertNull(queue.get(cancelled.id));
        assertEquals(BridgeJobQueue.MAX_JOBS, queue.pendingCount(BridgeJobQueue.Target.CC));

        // The newest job is done, so the next one past the cap drops it rather than the oldest, still pending.
        assertTrue(queue.complete(newest.id, true, "r"));
        queue.enqueueRun(BridgeJobQueue.Target.CC, "next", 0);
        assertNull(queue.get(newest.id));
        assertNotNull(queue.get(oldest.id));
    }
}
