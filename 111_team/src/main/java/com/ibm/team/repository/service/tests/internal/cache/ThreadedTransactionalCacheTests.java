/*
 * Concurrency tests for TransactionalCache, using a policy whose computeValue takes a permit from
 * the Semaphore context, gives it back, and returns the key itself. A semaphore with zero permits
 * therefore parks a computing thread until it is released. This lets a test hold one computation
 * open while another request for the same key runs. Three tests check that get, the list form of
 * get and getIfPresent on the main thread are not held up by that parked computation. The fourth
 * times two threads that fetch 100 keys in opposite orders under one transaction status.
 */
package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import junit.framework.TestCase;

public class ThreadedTransactionalCacheTests extends TestCase {

    /**
     * Upper bound in milliseconds for the main thread's batch get in the reordered test; a longer
     * run fails the assertion.
     */
    private static final long MAX_TIME_FOR_REORDERED_TEST = 2000L;

    private TransactionalCache.Policy<Integer, Integer, Integer, Semaphore, Object> createPolicy() {

        return new TransactionalCache.Policy<Integer, Integer, Integer, Semaphore, Object>() {

            @Override
            public void cacheAdded(Integer key) {
            }

            @Override
            public void cacheAutoUpdated(Integer key) {
            }

            @Override
            public void cacheHit(Integer key) {
            }

            @Override
            public Integer toInternalKey(Integer key) {
                return key;
            }

            @Override
            public Integer computeValue(Integer key, Semaphore context) throws TeamRepositoryException {
                try {
                    // Blocks while the semaphore has no permits; the permit is handed back at
                    // once, so a one-permit semaphore is never held for long and serves many
                    // computations in turn.
                    context.acquire();
                    Integer res = key;
                    context.release();
                    return res;
                } catch (InterruptedException e) {
                    // An interrupt while waiting reaches the cache as a TeamRepositoryException.
                    throw new TeamRepositoryException(e);
                }
            }

            @Override
            public void computeValues(Collection<Integer> keys, Semaphore context,
                    TransactionalCache.ComputeCallback<Integer, Integer> callback) throws TeamRepositoryException {
                // Computes keys one at a time in the order given, so a batch stops at the first
                // key whose computation has to wait.
                for (Integer key : keys) {
                    callback.put(key, computeValue(key, context));
                }
            }

            @Override
            public Object computeExtraInfo(Integer key, Integer value) {
                return null;
            }

            @Override
            public void cacheInvalidated(Integer key) {
            }

            @Override
            public void cacheMiss(Integer key) {
            }

            @Override
            public void extraInfoChanged(Integer key, Object oldExtraInfo, Object newExtraInfo) {
            }

        };

    }

    public void testGetDeadlock() throws TeamRepositoryException, InterruptedException {
        final TransactionalCache.Policy<Integer, Integer, Integer, Semaphore, Object> policy = createPolicy();
        final TransactionalCache<Integer, Integer, Integer, Semaphore, Object> cache = new TransactionalCache<Integer, Integer, Integer, Semaphore, Object>(
                policy);

        // With zero permits, the background thread's computation of key 1 stays parked in acquire
        // until the release near the end of the test.
        final Semaphore lockedSemaphore = new Semaphore(0);
        final Integer lockedKey = 1;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFutureValue<Integer> futureValue = cache.get(lockedKey, lockedSemaphore,
                            new FakeTransactionStatus());
                    // Exceptions are only printed, so the thread still ends and join can return.
                    futureValue.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

        // Spins until the background thread is actually waiting in acquire, so the request below
        // is made while the first computation is still pending.
        while (lockedSemaphore.getQueueLength() == 0) {
            Thread.yield();
        }

        // One permit lets the main thread's own computation pass straight through; its get()
        // returns only if the cache does not make it wait on the parked computation of the same
        // key.
        Semaphore unlockedSemaphore = new Semaphore(1);
        ITransactionStatus status = new FakeTransactionStatus();
        IFutureValue<Integer> futureValue2 = cache.get(lockedKey, unlockedSemaphore, status);
        futureValue2.get();

        // Releasing the permit lets the parked thread finish, so join does not hang.
        lockedSemaphore.release();
        t.join();
    }

    public void testGetMultipleDeadlock() throws TeamRepositoryException, InterruptedException, ExecutionException {
        final TransactionalCache.Policy<Integer, Integer, Integer, Semaphore, Object> policy = createPolicy();
        final TransactionalCache<Integer, Integer, Integer, Semaphore, Object> cache = new TransactionalCache<Integer, Integer, Integer, Semaphore, Object>(
                policy);

        final Semaphore lockedSemaphore = new Semaphore(0);
        final Integer lockedKey = 1;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFutureValue<Integer> futureValue = cache.get(lockedKey, lockedSemaphore,
                            new FakeTransactionStatus());
                    futureValue.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

        while (lockedSemaphore.getQueueLength() == 0) {
            Thread.yield();
        }

        Semaphore unlockedSemaphore = new Semaphore(1);
        ITransactionStatus status = new FakeTransactionStatus();
        // Same setup as testGetDeadlock but through the list form of get; the single returned
        // future must complete while the other computation is still pending.
        List<Future<Integer>> futureValue2 = cache.get(Collections.singletonList(lockedKey), unlockedSemaphore, status);
        futureValue2.get(0).get();

        lockedSemaphore.release();
        t.join();
    }

    public void testGetIfPresentDeadlock() throws TeamRepositoryException, InterruptedException {
        final TransactionalCache.Policy<Integer, Integer, Integer, Semaphore, Object> policy = createPolicy();
        final TransactionalCache<Integer, Integer, Integer, Semaphore, Object> cache = new TransactionalCache<Integer, Integer, Integer, Semaphore, Object>(
                policy);

        final Semaphore lockedSemaphore = new Semaphore(0);
        final Integer lockedKey = 1;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IFutureValue<Integer> futureValue = cache.get(lockedKey, lockedSemaphore,
                            new FakeTransactionStatus());
                    futureValue.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The try/finally releases the parked thread even when the assertion fails, so join cannot
        // hang the suite.
        try {
            t.start();

            while (lockedSemaphore.getQueueLength() == 0) {
                Thread.yield();
            }

            ITransactionStatus status = new FakeTransactionStatus();
            IFutureValue<Integer> ifPresent = cache.getIfPresent(lockedKey, status);
            // A value that another transaction is still computing must not be reported as present.
            assertNull(ifPresent);
        } finally {
            lockedSemaphore.release();
            t.join();
        }
    }

    /**
     * Test that when two threads request the values from the cache in a different order,
     * deadlock is avoided.
     */
    public void testGetMultipleReorderedDeadlock() throws TeamRepositoryException, InterruptedException,
            BrokenBarrierException {
        final TransactionalCache.Policy<Integer, Integer, Integer, Semaphore, Object> policy = createPolicy();
        final TransactionalCache<Integer, Integer, Integer, Semaphore, Object> cache = new TransactionalCache<Integer, Integer, Integer, Semaphore, Object>(
                policy);

        // Both threads share this status and this one-permit semaphore, so their computations
        // contend for the same permit.
        final ITransactionStatus status = new FakeTransactionStatus();
        final Semaphore unlockedSemaphore = new Semaphore(1);
        final List<Integer> keys;
        final List<Integer> reversedKeys;
        {
            int numberOfKeys = 100;
            keys = new ArrayList<Integer>(numberOfKeys);
            reversedKeys = new ArrayList<Integer>(numberOfKeys);
            for (int i = 0; i < numberOfKeys; ++i) {
                keys.add(i);
                // With 100 keys, keys runs from 0 to 99 and reversedKeys from 99 down to 0; for
                // example, i = 0 adds 0 to keys and 99 to reversedKeys.
                reversedKeys.add(numberOfKeys - 1 - i);
            }
        }
        {
            // Two parties: both threads leave await together, so their opposite-order requests
            // overlap as much as possible.
            final CyclicBarrier barrier = new CyclicBarrier(2);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        barrier.await();
                        cache.get(keys, unlockedSemaphore, status);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
            barrier.await();
            long start = System.currentTimeMillis();
            // Only the main thread's call is timed. Because the orders are opposite, each thread
            // reaches keys that the other is already computing, so the two requests must not block
            // each other for this call to finish under MAX_TIME_FOR_REORDERED_TEST.
            cache.get(reversedKeys, unlockedSemaphore, status);
            long end = System.currentTimeMillis();
            assertTrue(String.format(
                    "Less than %d milliseconds should be needed to compute the values, but it took %d milliseconds.",
                    MAX_TIME_FOR_REORDERED_TEST, end - start), (end - start) < MAX_TIME_FOR_REORDERED_TEST);
        }
    }

}
