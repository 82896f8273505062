/*
 * Exercises AbstractPool through a small ResourcePool subclass whose entries are Resource objects.
 * Under their own lock, these record which thread holds them and whether they were flushed, so a
 * double handout, a release from the wrong thread or a flush of a busy entry throws
 * IllegalStateException. Single-threaded tests check the pool's size counters across get, release
 * and flushAll, and check that a full pool refuses one more request. ResourceWorker repeatedly
 * takes and returns a resource. It stores any Throwable in caught rather than throwing, so the
 * test thread must rethrow it. Each test starts with createResourcePool, which sets
 * theResourcePool and poolSize.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdb.AbstractPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import junit.framework.TestCase;

public class TestAbstractPool extends TestCase {
    static final int MAX_ELAPSED = 100;
    private ResourcePool theResourcePool;
    /**
     * Mirrors the maxEntries given to createResourcePool, and tests use it as the expected
     * capacity.
     */
    private int poolSize;

    static class ResourceWorker implements Runnable, Callable<Boolean> {
        /**
         * Binds each running worker to its thread so the static say method can prefix output with
         * that worker's thread number and loop index.
         */
        private static ThreadLocal workerOnThread = new ThreadLocal();
        /**
         * Shared by all workers; it holds the thread that most recently obtained a resource, and
         * is used to count how often control switched between threads.
         */
        private static volatile Thread lastThread = null;
        volatile Throwable caught = null;
        /**
         * Written only after all loops finish without error, so it stays 0 when run fails partway.
         */
        volatile int interleaved = 0;
        volatile int[] getTimes;
        volatile int[] releaseTimes;
        private final ResourcePool pool;
        private final int threadNumber;
        private final int loopCount;
        private final int loopSleepTime;
        private int loop;

        public ResourceWorker(ResourcePool pool, int threadNumber, int loopCount, int loopSleepTime) {
            this.pool = pool;
            this.threadNumber = threadNumber;
            this.loopCount = loopCount;
            this.loopSleepTime = loopSleepTime;
        }

        public static void say(String msg) {
            ResourceWorker worker = (ResourceWorker) workerOnThread.get();
            if (worker == null) {
                System.out.println(msg);
            } else {
                System.out.println(worker.prefix() + msg);
            }
        }

        private String prefix() {
            return "[" + threadNumber + ", " + loop + "] ";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            workerOnThread.set(this);
            try {
                Thread currentThread = Thread.currentThread();
                int interleavedInt = 0;
                // The loop field itself is the counter, so prefix() reports the current iteration
                // in any message printed during the loop.
                for (loop = 0; loop < loopCount; ++loop) {
                    Resource resource = getResource();
                    // Counts an interleave whenever this thread takes a resource right after a
                    // different thread took one. The first iteration counts if lastThread was
                    // another thread or still null.
                    if (lastThread != currentThread) {
                        lastThread = currentThread;
                        ++interleavedInt;
                    }
                    // Cycles the hold time so that iteration 0 yields, iteration 1 sleeps
                    // loopSleepTime, iteration 2 releases at once, and iteration 4 sleeps again
                    // because 4 % 3 is 1.
                    switch (loop % 3) {
                    case 0:
                        Thread.yield();
                        break;
                    case 1:
                        Thread.sleep(loopSleepTime);
                        break;
                    default:
                        break;
                    }
                    pool.releaseResource(resource);
                }
                interleaved = interleavedInt;
            } catch (Throwable e) {
                caught = e;
            }
        }

        Resource getResource() {
            try {
                return pool.getResource();
            } catch (TeamRepositoryException e) {
                e.fillInStackTrace();
                String msg = prefix() + "getResource failed";
                System.out.println(msg);
                throw new RuntimeException(msg, e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Boolean call() throws Exception {
            // A 1 ms pause before starting, then a true result only if run recorded no Throwable.
            sleep(1);
            run();
            return Boolean.valueOf(caught == null);
        }
    }

    /**
     * Constructor for TestAbstractPool.
     */
    public TestAbstractPool() {
        super();
    }

    /**
     * Constructor for TestAbstractPool.
     * 
     * @param name
     *            Name of the fixture.
     */
    public TestAbstractPool(String name) {
        super(name);
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    /**
     * Sleeps for at least duration ms by wall clock, swallowing InterruptedException. After a
     * short sleep it reduces duration by the time elapsed since the start and sleeps again.
     */
    private static void sleep(long duration) {
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
            }
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed >= duration)
                return;
            duration -= elapsed;
        }
    }

    /**
     * Test test code
     */
    public void testContentsAreStable() {
        // Not pre-populated, so the pool starts with no idle entries and none allocated.
        createResourcePool(3, 1000, false);

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(0, theResourcePool.getCurrentPoolSize());
        assertEquals(0, theResourcePool.getAllocatedCount());

        Set resources = new HashSet();
        getN(poolSize, resources);

        assertEquals(poolSize, resources.size());
        assertAllocationStatus(resources, true);
        assertLiveStatus(resources, true);

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(0, theResourcePool.getCurrentPoolSize());
        assertEquals(poolSize, theResourcePool.getAllocatedCount());

        releaseAll(resources);

        assertAllocationStatus(resources, false);
        assertLiveStatus(resources, true);

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(poolSize, theResourcePool.getCurrentPoolSize());
        assertEquals(0, theResourcePool.getAllocatedCount());

        // The set still holds the first batch, so its size staying at poolSize shows the pool
        // handed back the same released objects instead of new ones.
        getN(poolSize, resources);

        assertEquals(poolSize, resources.size());
        assertAllocationStatus(resources, true);
        assertLiveStatus(resources, true);

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(0, theResourcePool.getCurrentPoolSize());
        assertEquals(poolSize, theResourcePool.getAllocatedCount());

        releaseAll(resources);

        assertAllocationStatus(resources, false);
        assertLiveStatus(resources, true);

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(poolSize, theResourcePool.getCurrentPoolSize());
        assertEquals(0, theResourcePool.getAllocatedCount());
        // After the flush the pool holds no idle entries, and every earlier resource must report
        // not live.
        theResourcePool.flushAll();

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(0, theResourcePool.getCurrentPoolSize());
        assertEquals(0, theResourcePool.getAllocatedCount());

        assertLiveStatus(resources, false);

        getN(poolSize, resources);
        // The set doubles from 3 to 6, which shows that after a flush the pool creates new
        // Resource objects instead of reusing flushed ones.
        assertEquals(poolSize * 2, resources.size());

        assertEquals(poolSize, theResourcePool.getMaxPoolSize());
        assertEquals(0, theResourcePool.getCurrentPoolSize());
        assertEquals(poolSize, theResourcePool.getAllocatedCount());
    }

    public void testEntryLimit1() {
        entryLimitHelper(1);
    }

    public void testEntryLimit2() {
        entryLimitHelper(2);
    }

    public void testEntryLimit3() {
        entryLimitHelper(3);
    }

    /**
     * Fills a pool of n and expects the next request to time out with TeamRepositoryException. The
     * fail call throws an assertion error, which the catch does not intercept, so an
     * over-allocation fails the test.
     */
    private void entryLimitHelper(int n) {
        createResourcePool(n, 50, false);
        Set resources = new HashSet();
        getN(poolSize, resources);
        try {
            Resource resource = theResourcePool.getResource();
            resources.add(resource);
            fail("Allocated too many resources");
        } catch (TeamRepositoryException e) {
        }
        releaseAll(resources);
    }

    public void testNonMTResourceWorker() throws Exception {
        // Pre-populated with 2 entries; a single worker never holds more than one resource, so
        // every request should succeed.
        createResourcePool(2, 10, true);
        ResourceWorker worker = new ResourceWorker(theResourcePool, 0, 50, 1);
        worker.run();
        if (worker.caught != null) {
            if (worker.caught instanceof Exception) {
                // Rethrows the recorded Throwable with its own type so the test reports the
                // original failure rather than a generic one.
                throw (Exception) worker.caught;
            } else if (worker.caught instanceof Error) {
                throw (Error) worker.caught;
            } else {
                fail(worker.caught.toString());
            }
        }
    }

    /**
     * JUnit 3 only runs methods whose names begin with test, so this stress run has to be called
     * explicitly. It starts twice as many workers as the pool has entries, so half of them wait at
     * any time.
     */
    public void do_not_testMTResourceWorkers() throws Exception {
        createResourcePool(20, 3000, true);
        int numThreads = 2 * poolSize;
        ResourceWorker[] workers = new ResourceWorker[numThreads];
        List<Callable<Boolean>> threads = new ArrayList<Callable<Boolean>>(numThreads);
        for (int i = 0; i < numThreads; ++i) {
            ResourceWorker worker = new ResourceWorker(theResourcePool, i, 100, 20);
            threads.add(worker);
            workers[i] = worker;
        }

        // Run the threads.

        long startTime = System.currentTimeMillis();
        // invokeAll blocks until every worker's call has returned, so elapsed covers the whole
        // run.
        Executors.newFixedThreadPool(numThreads).invokeAll(threads);
        long elapsed = System.currentTimeMillis() - startTime;
        // With a pool of 20 there are 40 workers doing 100 get/release cycles each, which gives
        // 4000 operations.
        int operations = 100 * numThreads;
        double msPerOp = elapsed / (1.0 * operations);

        int totalInterleaved = 0;
        for (int ndx = 0; ndx < threads.size(); ++ndx) {
            ResourceWorker worker = workers[ndx];
            if (worker.caught != null) {
                if (worker.caught instanceof Exception) {
                    throw (Exception) worker.caught;
                } else if (worker.caught instanceof Error) {
                    throw (Error) worker.caught;
                } else {
                    fail(worker.caught.toString());
                }
            }
            assertTrue(worker.interleaved > 0);
            totalInterleaved += worker.interleaved;
        }

        // Integer division; for example, totals of 2010 over 40 threads give 50, which just meets
        // the expected average.
        int averageInterleaved = totalInterleaved / numThreads;
        int expectedInterleaved = 50;
        String msg = "averageInterleaved was " + averageInterleaved + ", but expected greater than "
                + expectedInterleaved;
        assertTrue(msg, averageInterleaved >= expectedInterleaved);

        // For 40 threads the allowed average is 80 ms per operation.
        int msPerOpTarget = 40 + numThreads;
        if (msPerOp > msPerOpTarget) {
            fail("Allocating resources too slowly (" + msPerOp + ", target " + msPerOpTarget + ")"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Utility method to create a resource pool, optionally pre-populated.
     */
    private void createResourcePool(int maxEntries, int maxWaitSecs, boolean populatePool) {
        theResourcePool = new ResourcePool(maxEntries, maxWaitSecs);
        poolSize = maxEntries;

        // Taking every entry and then releasing it leaves maxEntries idle entries in the pool
        // before the test begins.
        if (populatePool) {
            Set resources = new HashSet();
            getN(poolSize, resources);
            releaseAll(resources);
        }
    }

    /**
     * Utility method to allocate n resources.
     */
    private void getN(int n, Collection resources) {
        int ndx = 0;
        try {
            // Post-increment makes ndx the 1-based number of the failing request. For n = 3, a
            // failure on the third getResource reports "3 of 3".
            while (ndx++ < n) {
                Resource conn = theResourcePool.getResource();
                resources.add(conn);
            }
        } catch (TeamRepositoryException e) {
            e.printStackTrace();
            fail("Unable to allocate resource " + ndx + " of " + n);
        }
    }

    /**
     * Utility method to release a list of resources.
     */
    private void releaseAll(Collection resources) {
        Iterator iter = resources.iterator();
        while (iter.hasNext()) {
            Resource resource = (Resource) iter.next();
            theResourcePool.releaseResource(resource);
        }
    }

    private void assertAllocationStatus(Collection resources, boolean allocated) {
        Iterator iter = resources.iterator();
        while (iter.hasNext()) {
            Resource resource = (Resource) iter.next();
            assertEquals(allocated, resource.isAllocated());
        }
    }

    private void assertLiveStatus(Collection resources, boolean live) {
        Iterator iter = resources.iterator();
        while (iter.hasNext()) {
            Resource resource = (Resource) iter.next();
            assertEquals(live, resource.isLive());
        }
    }

    static class Resource {
        public Resource(ResourcePool pool) {
            this.pool = pool;
        }

        final Thread allocationThread = Thread.currentThread();

        final ResourcePool pool;

        private Thread ownerThread = null;

        private int allocateCount = 0;

        private boolean flushed = false;

        /**
         * Only an unflushed resource held by no thread may be handed out; the owner becomes the
         * calling thread and allocateCount rises by one.
         */
        public synchronized void allocated() {
            if (flushed)
                throw new IllegalStateException("Resource has already been flushed!");

            Thread currentThread = Thread.currentThread();
            if (ownerThread != null) {
                if (ownerThread == currentThread)
                    throw new IllegalStateException("Resource already allocated by current thread!");
                else
                    throw new IllegalStateException("Resource already allocated by another thread!");
            }

            ownerThread = currentThread;
            ++allocateCount;
        }

        /**
         * Only the thread that allocated the resource may release it, which catches cross-thread
         * release and double release.
         */
        public synchronized void released() {
            if (flushed)
                throw new IllegalStateException("Resource has already been flushed!");

            Thread currentThread = Thread.currentThread();
            if (ownerThread != currentThread) {
                if (ownerThread == null)
                    throw new IllegalStateException("Resource not currently allocated by any thread!");
                else
                    throw new IllegalStateException("Resource currently allocated by another thread!");
            }

            ownerThread = null;
        }

        /**
         * Refuses a flush from another pool, a second flush, or a flush while a thread still holds
         * the resource. A flushed resource then rejects both allocation and release.
         */
        public synchronized void flushed(ResourcePool pool) {
            if (this.pool != pool)
                throw new IllegalStateException("Resource not owned by this pool!");
            if (flushed)
                throw new IllegalStateException("Resource has already been flushed!");

            if (isAllocated())
                throw new IllegalStateException("Resource to be flushed is currently allocated!");

            flushed = true;
        }

        public synchronized int getAllocateCount() {
            return allocateCount;
        }

        public synchronized Thread getOwnerThread() {
            return ownerThread;
        }

        public synchronized boolean isAllocated() {
            return ownerThread != null;
        }

        public synchronized boolean isLive() {
            return !flushed;
        }

        public ResourcePool getPool() {
            return pool;
        }
    }

    static class ResourcePool extends AbstractPool {
        private static final String POOL_NAME = "Dummy pool";

        public ResourcePool(int maxEntries, int maxWaitMs) {
            super(maxEntries, maxWaitMs, POOL_NAME);
            createEntry();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Object createEntry() {
            return new Resource(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void flushEntry(Object entry) {
            Resource resource = (Resource) entry;
            resource.flushed(this);
        }

        /**
         * A null from getEntry is turned into TeamRepositoryException, which entryLimitHelper
         * relies on to detect a full pool. allocated() then claims the resource for the calling
         * thread.
         */
        public Resource getResource() throws TeamRepositoryException {
            Resource resource = (Resource) super.getEntry();
            if (resource == null)
                throw new TeamRepositoryException("Timed out waiting for resource"); //$NON-NLS-1$
            resource.allocated();
            return resource;
        }

        public void releaseResource(Resource resource) {
            // Ownership is cleared before the entry goes back to the pool; done the other way
            // round, a waiting thread could receive it while it is still marked owned and fail in
            // allocated().
            resource.released();
            super.releaseEntry(resource);
        }

        public void discardResource(Resource resource) {
            // The entry is removed from the pool first and then marked flushed, so the resource
            // counts as not live afterwards.
            super.discardEntry(resource);
            flushEntry(resource);
        }
    }
}
