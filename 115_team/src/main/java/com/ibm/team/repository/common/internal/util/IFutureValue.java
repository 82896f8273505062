package com.ibm.team.repository.common.internal.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A value that is computed once and read by any number of threads.
 */
public interface IFutureValue<V> extends Future<V> {

    String toString();

    /**
     * Cancelling marks the value as cancelled, so later get() and getIfSet() calls throw
     * CancellationException.
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Waits until the value is set.
     * 
     * @throws java.util.concurrent.CancellationException if the value was cancelled
     */
    V get() throws InterruptedException;

    /**
     * Like get(), but throws TimeoutException once the timeout passes with the value still unset.
     */
    V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

    /**
     * @return the value if it is set, else <code>null</code> (without waiting)
     * @throws java.util.concurrent.CancellationException if the value was cancelled
     */
    V getIfSet();

    boolean isCancelled();

    boolean isDone();
}
