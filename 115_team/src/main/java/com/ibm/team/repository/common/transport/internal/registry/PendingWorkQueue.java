package com.ibm.team.repository.common.transport.internal.registry;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Work shared by several threads: each piece is handed out once ({@link #next()}) and reported
 * done ({@link #complete(Object)}); {@link #waitForComplete()} waits until all of it is done. Work
 * the waiting thread took itself counts as done (it can't wait for itself), and so does work a
 * {@link WorkDoneChecker} reports as done.
 * 
 * @param <T> the kind of work
 */
public class PendingWorkQueue<T> {

    /**
     * Tells whether a piece of work that another thread is doing has in effect been done.
     */
    public interface WorkDoneChecker<T> {
        boolean isWorkDone(T work);
    }

    /**
     * How often waitForComplete checks again without a notification, so work that the checker
     * reports as done is seen within about 100 ms.
     */
    private static final long CHECK_INTERVAL_MILLIS = 100;

    private final LinkedList<T> pending;
    /**
     * Maps each handed-out piece to the thread that took it, which isAllWorkComplete compares with
     * the waiting thread. The map is keyed by identity.
     */
    private final Map<T, Thread> inProgress = new IdentityHashMap<T, Thread>();
    /**
     * May be null; then a wait ends only through complete() or through the waiting thread's own
     * work.
     */
    private final WorkDoneChecker<T> checker;

    public PendingWorkQueue(Collection<T> work) {
        this(work, null);
    }

    public PendingWorkQueue(Collection<T> work, WorkDoneChecker<T> checker) {
        // A copy, so later changes to the caller's collection don't reach the queue.
        this.pending = new LinkedList<T>(work);
        this.checker = checker;
    }

    /**
     * @return the next piece of work, handed to the calling thread, or null when none is left
     */
    public synchronized T next() {
        if (pending.isEmpty()) {
            return null;
        }
        T work = pending.removeFirst();
        // Recorded with the taking thread, so that thread's own waitForComplete doesn't wait for
        // this piece.
        inProgress.put(work, Thread.currentThread());
        return work;
    }

    /**
     * Reports a piece of work handed out by {@link #next()} as done.
     * 
     * @throws IllegalStateException when the work was not handed out (or is unknown)
     */
    public synchronized void complete(T work) {
        if (!inProgress.containsKey(work)) {
            throw new IllegalStateException("Work completed that was not handed out: " + work); //$NON-NLS-1$
        }
        inProgress.remove(work);
        // notifyAll wakes every waiter to check again. A single notify might wake one whose
        // condition is still false.
        notifyAll();
    }

    /**
     * @return whether nothing is left to hand out and all work handed out is done, counting the
     *         calling thread's own work and work the checker reports as done
     */
    protected synchronized boolean isAllWorkComplete() {
        if (!pending.isEmpty()) {
            return false;
        }
        Thread current = Thread.currentThread();
        for (Map.Entry<T, Thread> e : inProgress.entrySet()) {
            // The caller holds this piece itself, so waiting for it would never end.
            if (e.getValue() == current) {
                continue;
            }
            // Called while holding the queue's lock, so a checker that waits on another thread
            // which needs the queue would block both.
            if (checker != null && checker.isWorkDone(e.getKey())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Waits until all work is complete (see {@link #isAllWorkComplete()}).
     */
    public synchronized void waitForComplete() throws InterruptedException {
        // wait releases the lock, so next() and complete() can run meanwhile. The loop also covers
        // spurious wakeups.
        while (!isAllWorkComplete()) {
            // timed, because work may become done through the checker without a notification
            wait(CHECK_INTERVAL_MILLIS);
        }
    }
}
