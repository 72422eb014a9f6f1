package dev.nathan.telemetry.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Rules the bridge jobs rest on that the device tests do not reach: clamping, the code cap, cancel and the job cap. */
class BridgeJobQueueTest {
    @Test
    void timeoutsAreClampedAndOversizedCodeIsRefused() {
        assertEquals(BridgeJobQueue.DEFAULT_TIMEOUT_MS, BridgeJobQueue.clampTimeout(0));
        assertEquals(BridgeJobQueue.MIN_TIMEOUT_MS, BridgeJobQueue.clampTimeout(10));
        assertEquals(BridgeJobQueue.MAX_TIMEOUT_MS, BridgeJobQueue.clampTimeout(10_000_000));
        assertThrows(IllegalArgumentException.class, () -> new BridgeJobQueue()
                .enqueueRun(BridgeJobQueue.Target.OC, "x".repeat(BridgeJobQueue.MAX_CODE_BYTES + 1), 0));
    }

    @Test
    void cancelledJobsLeaveTheQueueAndTheOldestIsDroppedPastTheCap() {
        BridgeJobQueue queue = new BridgeJobQueue();
        BridgeJobQueue.Job cancelled = queue.enqueueRun(BridgeJobQueue.Target.CC, "a", 0);
        assertTrue(queue.cancel(cancelled.id));
        assertEquals("cancelled", cancelled.error);
        assertEquals("", queue.pollJobJson(BridgeJobQueue.Target.CC));

        for (int i = 0; i < BridgeJobQueue.MAX_JOBS; i++) queue.enqueueRun(BridgeJobQueue.Target.CC, "n" + i, 0);
        assertNull(queue.get(cancelled.id));
        assertEquals(BridgeJobQueue.MAX_JOBS, queue.pendingCount(BridgeJobQueue.Target.CC));
    }
}
