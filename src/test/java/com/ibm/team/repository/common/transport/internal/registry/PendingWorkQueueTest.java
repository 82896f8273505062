/*
 * Tests PendingWorkQueue, which hands each piece of work to one caller of next() and tracks its
 * completion across threads. Two latches pace a worker thread so the test can check the queue
 * while the worker still holds a piece. Other tests cover work taken by the asking thread, a
 * completion check given to the constructor, and completing work that was never handed out.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PendingWorkQueueTest {

    @Test
    void handsOutEachPieceOnceAndWaitsForOtherThreads() throws Exception {
        final PendingWorkQueue<String> q = new PendingWorkQueue<String>(Arrays.asList("a", "b"));
        final CountDownLatch taken = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The worker takes a piece, then waits on release before completing it, so its piece stays
        // outstanding.
        Thread worker = new Thread(() -> {
            String w = q.next();
            taken.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            q.complete(w);
        });
        worker.start();
        // Waiting on taken ensures the worker already holds one piece, so the test thread gets the
        // other.
        taken.await();
        String mine = q.next();
        // Both pieces are handed out, so next answers null.
        assertNull(q.next());
        q.complete(mine);
        assertFalse(q.isAllWorkComplete(), "work of another thread is still running");
        release.countDown();
        // waitForComplete blocks until the worker completes its piece after release.
        q.waitForComplete();
        assertTrue(q.isAllWorkComplete());
        worker.join(TimeUnit.SECONDS.toMillis(5));
    }

    @Test
    void ownWorkAndCheckedWorkCountAsDone() throws Exception {
        PendingWorkQueue<String> own = new PendingWorkQueue<String>(Arrays.asList("x"));
        // A piece taken by the same thread that asks counts as done without complete().
        own.next();
        assertTrue(own.isAllWorkComplete());

        // The check answers true for "y", so the piece taken by another thread counts as done
        // without complete().
        final PendingWorkQueue<String> checked = new PendingWorkQueue<String>(Arrays.asList("y"), work -> work.equals("y"));
        Thread t = new Thread(() -> checked.next());
        t.start();
        t.join();
        assertTrue(checked.isAllWorkComplete());
    }

    @Test
    void refusesCompletingWorkNotHandedOut() {
        PendingWorkQueue<Integer> q = new PendingWorkQueue<Integer>(Arrays.asList(0));
        // 1 was never queued and 0 is queued but not yet handed out; both are refused, and 0 is
        // still available afterwards.
        assertThrows(IllegalStateException.class, () -> q.complete(1));
        assertThrows(IllegalStateException.class, () -> q.complete(0));
        assertEquals(Integer.valueOf(0), q.next());
    }
}
