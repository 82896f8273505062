package com.ibm.team.repository.common.internal.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A value that one thread sets once (or cancels) and other threads wait for.
 * <p>
 * The thread that creates the instance is its creator thread; subclasses use
 * {@link #isCreatorThread()} to keep mutators on it. {@link #done()} is called once, on the
 * thread that sets or cancels the value, after waiting readers have been released.
 * </p>
 */
public class FutureValue<V> implements IFutureValue<V>, Future<V> {

    private static final int ACTIVE = 0;
    private static final int SET = 1;
    private static final int CANCELLED = 2;

    private final Thread creator;
    /**
     * Guarded by this. The state leaves ACTIVE at most once, to SET or CANCELLED, and never
     * changes again.
     */
    private int state = ACTIVE;
    private V value;

    public FutureValue() {
        this.creator = Thread.currentThread();
    }

    /**
     * @return whether the current thread is the one that created this value
     */
    protected final boolean isCreatorThread() {
        return Thread.currentThread() == this.creator;
    }

    /**
     * Sets the value. Has no effect once the value is set or cancelled.
     * 
     * @return whether this call set the value
     */
    protected boolean set(V newValue) {
        synchronized (this) {
            if (this.state != ACTIVE) {
                return false;
            }
            this.value = newValue;
            this.state = SET;
            // Waiting readers are woken while the lock is held.
            notifyAll();
        }
        // done() runs outside the lock, so a subclass callback never holds this monitor while
        // readers resume.
        done();
        return true;
    }

    /**
     * Called once when the value is set or cancelled.
     */
    protected void done() {
        // nothing by default
    }

    /**
     * mayInterruptIfRunning is ignored, because nothing runs on behalf of this value.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (this.state != ACTIVE) {
                return false;
            }
            this.state = CANCELLED;
            notifyAll();
        }
        done();
        return true;
    }

    public synchronized boolean isCancelled() {
        return this.state == CANCELLED;
    }

    public synchronized boolean isDone() {
        return this.state != ACTIVE;
    }

    public synchronized V get() throws InterruptedException {
        // The loop re-checks after every wake-up, including spurious ones.
        while (this.state == ACTIVE) {
            wait();
        }
        return result();
    }

    public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // The deadline is fixed once, so repeated wake-ups do not extend it. A timeout of 2
        // seconds allows 2,000,000,000 ns in total. A zero or negative timeout throws
        // TimeoutException at once unless the value is already done.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (this.state == ACTIVE) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    /**
     * Returns null both while the value is unset and when it was set to null. Throws
     * CancellationException once cancelled.
     */
    public synchronized V getIfSet() {
        if (this.state == ACTIVE) {
            return null;
        }
        return result();
    }

    /**
     * Callers hold the lock and have already seen the state leave ACTIVE.
     */
    private V result() {
        if (this.state == CANCELLED) {
            throw new CancellationException();
        }
        return this.value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(getClass().getSimpleName()).append('[');
        synchronized (this) {
            switch (this.state) {
            case SET:
                sb.append("value='").append(this.value).append("']"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case CANCELLED:
                sb.append("cancelled]"); //$NON-NLS-1$
                break;
            default:
                sb.append("active]"); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }
}
