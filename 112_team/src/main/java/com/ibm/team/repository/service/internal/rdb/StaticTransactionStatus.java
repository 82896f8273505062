/*
 * Implements ITransactionStatus with an outcome and completion flag that are fixed at construction
 * and never change. Both get calls return the stored Boolean at once without waiting. cancel never
 * succeeds, and completion callbacks are dropped.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.TimeUnit;

public class StaticTransactionStatus implements ITransactionStatus {

    private Boolean status;
    private boolean completed;

    /**
     * The no-argument form stands for a transaction that has already finished with a true outcome.
     */
    public StaticTransactionStatus() {
        this(Boolean.TRUE, true);
    }

    public StaticTransactionStatus(boolean status, boolean completed) {
        this.status = status;
        this.completed = completed;
    }

    @Override
    public byte transactionType() {
        return 4;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public Boolean get() {
        return status;
    }

    @Override
    public Boolean get(long timeout, TimeUnit unit) {
         return status;
    }

    @Override
    public boolean isCancelled() {
        // Cancellation is read from the completion flag, so a status built with completed false
        // reports not done and cancelled at the same time.
        return !completed;
    }

    @Override
    public boolean isDone() {
        return completed;
    }

    @Override
    public <T> MemoryAnchor<T> createMemoryAnchor(T context, ReferenceQueue<Object> q) {
        return null;
    }

    @Override
    public void addCompleteCallback(Runnable runnable) {
        // nothing to do
    }

    @Override
    public boolean isDone(boolean waitIfEnding) {
        return completed;
    }
}
