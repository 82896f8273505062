package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * a fake implementation of the transaction status.
 */
public class FakeTransactionStatus implements ITransactionStatus {

    /**
     * Guards done, successful, cancelled and commitInProgress together; the onComplete list has
     * its own monitor so runnables never run while this lock is held.
     */
    private final Object lock = new Object();
    private boolean done = false;
    private boolean successful = false;
    private boolean cancelled = false;
    private boolean commitInProgress = false;
    /**
     * Strong referent for memory anchors; cleared once the transaction ends so anchors can be
     * collected and anchors created afterwards come back null.
     */
    private Object memoryAnchor = new Object();
    private final byte transactionType;
    private final String id;
    private final List<Runnable> onCompleteRunnables = new ArrayList<Runnable>();

    public FakeTransactionStatus() {
        // The no-argument form always uses transaction type 4.
        this((byte) 4);
    }

    public FakeTransactionStatus(byte transactionType) {
        this.transactionType = transactionType;
        this.id = UUID.generate().getUuidValue();
    }

    public boolean isRemote() {
        return false;
    }

    public String getId() {
        return this.id;
    }

    public byte transactionType() {
        return this.transactionType;
    }

    /**
     * Only the first completion wins: returns false without side effects once done, by commit or
     * cancel. The interrupt flag is ignored.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this.lock) {
            if (this.done) {
                return false;
            }
            this.done = true;
            this.cancelled = true;
            this.successful = false;
        }
        // Runs outside the lock so a runnable may call back into this status without blocking on
        // it.
        runOnCompleteRunnables();
        this.memoryAnchor = null;
        return true;
    }

    /**
     * Copies and clears under the list's monitor, so each runnable runs at most once even if
     * completion paths race, and a runnable that registers another does not modify the list being
     * iterated.
     */
    private void runOnCompleteRunnables() {
        List<Runnable> clone;
        synchronized (this.onCompleteRunnables) {
            clone = new ArrayList<Runnable>(this.onCompleteRunnables);
            this.onCompleteRunnables.clear();
        }
        for (Runnable r : clone) {
            r.run();
        }
    }

    public FakeTransactionStatus cancel() {
        cancel(true);
        return this;
    }

    /**
     * Rejects a second commit or a commit after completion. txnDone runs in finally, so a commit
     * that throws still marks the status done and unsuccessful.
     */
    public void attemptCommit(Commiter commit) {
        synchronized (this.lock) {
            if (this.done) {
                throw new IllegalStateException("The transaction is already complete");
            }
            if (this.commitInProgress) {
                throw new IllegalStateException("A commit is already in progress");
            }
            this.commitInProgress = true;
        }
        boolean success = false;
        try {
            success = commit.commit();
        } finally {
            txnDone(success);
        }
    }

    /**
     * Throws if already done, so a cancel that lands during a commit makes the commit's own
     * txnDone throw. Wakes threads blocked in isDone(true).
     */
    public FakeTransactionStatus txnDone(boolean success) {
        synchronized (this.lock) {
            this.commitInProgress = false;
            this.lock.notifyAll();
            if (this.done) {
                throw new IllegalStateException("already done!");
            }
            this.done = true;
            this.successful = success;
        }
        runOnCompleteRunnables();
        this.memoryAnchor = null;
        return this;
    }

    /**
     * Never blocks: asking for the result before completion throws instead of waiting.
     */
    public Boolean get() {
        synchronized (this.lock) {
            if (!this.done) {
                throw new IllegalStateException("Single threaded fake txn status!");
            }
            if (this.cancelled) {
                throw new CancellationException();
            }
            return this.successful;
        }
    }

    public Boolean get(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    public boolean isCancelled() {
        synchronized (this.lock) {
            return this.cancelled;
        }
    }

    public boolean isDone() {
        synchronized (this.lock) {
            return this.done;
        }
    }

    /**
     * With waitIfEnding, blocks until any commit in progress finishes; txnDone's notifyAll ends
     * the wait. Cancel does not clear commitInProgress.
     */
    public boolean isDone(boolean waitIfEnding) throws InterruptedException {
        synchronized (this.lock) {
            while (waitIfEnding && this.commitInProgress) {
                this.lock.wait();
            }
            return this.done;
        }
    }

    /**
     * Create a memory anchor associated with the status
     *
     * @param <T> context object type
     * @param context context object retrievable from the memory anchor
     * @param q reference queue
     * @return Memory anchor, if transaction is still alive otherwise null
     * @throws IllegalArgumentException if <code>q</code> is null
     */
    public <T> MemoryAnchor<T> createMemoryAnchor(T context, ReferenceQueue<Object> q) {
        if (q == null)
            throw new IllegalArgumentException("Must provide a ReferenceQueue"); //$NON-NLS-1$
        // Reads the field once so the null check and the anchor use the same value even if
        // completion clears it concurrently.
        Object ma = this.memoryAnchor;
        if (ma == null) {
            return null;
        }
        return new MemoryAnchor<T>(context, ma, q);
    }

    /**
     * Register the runnable that will be run when the transaction completes. The runnable will run
     * whether the transaction completes normally (commit) or it is cancelled.
     */
    public void registerOnCompleteRunnable(Runnable r) {
        synchronized (this.onCompleteRunnables) {
            this.onCompleteRunnables.add(r);
        }
    }

    @Override
    public String toString() {
        // Reads under the lock so id, done and success are reported as one consistent snapshot.
        synchronized (this.lock) {
            return NLS.bind("{0}[id={1}, completed={2}, status={3}]", getClass().getName(), new Object[]{
                    this.id, this.done, this.successful});
        }
    }

    /**
     * Holds the work to be done in association with the transaction status
     */
    public static interface Commiter {

        /**
         * Implementations must either complete the work of the transaction successfully, and
         * release any resources held associated with it. Exceptions thrown from this method will
         * mark the transaction with a failure status
         *
         * @return <code>true</code> if successful
         */
        boolean commit();

    }

}
