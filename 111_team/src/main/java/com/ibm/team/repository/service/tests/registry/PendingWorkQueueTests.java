/*
 * Unit tests pinning down the behaviour of PendingWorkQueue: next hands out each queued item once
 * and then returns null, complete rejects work that is unknown or not yet handed out, and
 * isAllWorkComplete reports whether nothing remains outstanding. A subclass re-exposes
 * isAllWorkComplete so the tests can call it, and a checker stub lets a test decide when work
 * counts as done. The two threaded tests use three two-party barriers to force a fixed
 * interleaving between a worker thread and the test thread, so each assertion sees a known queue
 * state.
 */
package com.ibm.team.repository.service.tests.registry;

import com.ibm.team.repository.common.transport.internal.registry.PendingWorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import junit.framework.TestCase;

public class PendingWorkQueueTests extends TestCase {

    /**
     * Widens isAllWorkComplete to public and forwards both constructors unchanged; it adds no
     * behaviour of its own.
     */
    private static class TestablePendingWorkQueue<T> extends PendingWorkQueue<T> {

        public TestablePendingWorkQueue(Collection<T> work) {
            super(work);
        }

        public TestablePendingWorkQueue(Collection<T> neededWork, PendingWorkQueue.WorkDoneChecker<T> checker) {
            super(neededWork, checker);
        }
        
        public boolean isAllWorkComplete() {
            return super.isAllWorkComplete();
        }
        
    }

    /**
     * Reports the same answer for every work item; the flag is volatile so a value set on the test
     * thread is seen by whichever thread the queue asks from.
     */
    private static class TestableWorkDoneChecker<T> implements PendingWorkQueue.WorkDoneChecker<T> {
    	
    	 volatile boolean allWorkDone = false;
    	
    	public boolean isWorkDone(T work) {
    		return allWorkDone;
    	}
    	public void setAllWorkDone(boolean done) {
    		allWorkDone = done;
    	}
    	
    }

    public void testNextEmpty() {
        Collection<Integer> numbers = new ArrayList<Integer>(1);
        TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers);
        assertEquals("First work", null, test.next());
    }

    public void testNextSingle() {
        Collection<Integer> numbers = new ArrayList<Integer>(1);
        numbers.add(0);
        TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers);
        assertEquals("First work", Integer.valueOf(0), test.next());
        assertEquals("Second work", null, test.next());
    }
    
    /**
     * The seen items go into a set because the test assumes nothing about the order next returns
     * them in; it only requires three non-null results, then null, covering 0, 1 and 2.
     */
    public void testNextMany() {
        Collection<Integer> numbers = new ArrayList<Integer>(3);
        numbers.add(0);
        numbers.add(1);
        numbers.add(2);
        Set<Integer> allSeenWork = new HashSet<Integer>();
        TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers);
        Integer next;
        next = test.next();
        assertNotNull("First work", next);
        allSeenWork.add(next);
        next = test.next();
        assertNotNull("Second work", next);
        allSeenWork.add(next);
        next = test.next();
        assertNotNull("Third work", next);
        allSeenWork.add(next);
        assertEquals("Fourth work", null, test.next());
        assertTrue("Zero", allSeenWork.contains(0));
        assertTrue("One", allSeenWork.contains(1));
        assertTrue("Two", allSeenWork.contains(2));
    }

    public void testCompleteSuccess() {
        Collection<Integer> numbers = new ArrayList<Integer>(1);
        numbers.add(0);
        TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers);
        // With one item queued and none taken the queue is not complete; once this same thread has
        // taken the item, the assertions expect true even before complete is called.
        assertEquals("all complete before next", false, test.isAllWorkComplete());
        Integer work = test.next();
        assertEquals("all complete after next", true, test.isAllWorkComplete());
        test.complete(work);
        assertEquals("all complete after complete", true, test.isAllWorkComplete());
    }

    public void testCompleteMultithread() throws InterruptedException, BrokenBarrierException {
        Collection<Integer> numbers = new ArrayList<Integer>(1);
        numbers.add(0);
        // afterNext makes the test wait until the worker holds the work, beforeComplete holds the
        // worker until the test has checked the in-progress state, and afterComplete makes the
        // test wait until complete has returned.
        final CyclicBarrier afterNext = new CyclicBarrier(2);
        final CyclicBarrier beforeComplete = new CyclicBarrier(2);
        final CyclicBarrier afterComplete = new CyclicBarrier(2);
        final TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers);
        Thread t = new Thread(new Runnable() {
            public void run() {
                Integer work = test.next();
                try {
                    afterNext.await();
                    beforeComplete.await();
                } catch (Throwable e) {
                    // Barrier waits throw checked exceptions that Runnable.run cannot declare, so
                    // they are rethrown unchecked.
                    throw new RuntimeException(e);
                }
                test.complete(work);
                try {
                    afterComplete.await();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });
        t.start();
        afterNext.await();
        // Work taken by another thread and not yet completed must keep the queue incomplete,
        // unlike the single-thread case above.
        assertEquals("all complete after next", false, test.isAllWorkComplete());
        beforeComplete.await();
        afterComplete.await();
        assertEquals("all complete after complete", true, test.isAllWorkComplete());
        t.join();
    }

    public void testMultithreadedWithChecker() throws InterruptedException, BrokenBarrierException {
        Collection<Integer> numbers = new ArrayList<Integer>(1);
        numbers.add(0);
        final CyclicBarrier afterNext = new CyclicBarrier(2);
        final CyclicBarrier beforeComplete = new CyclicBarrier(2);
        final CyclicBarrier afterComplete = new CyclicBarrier(2);
        TestableWorkDoneChecker<Integer> checker = new TestableWorkDoneChecker<Integer>();
        final TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers,checker);
        Thread t = new Thread(new Runnable() {
            public void run() {
                Integer work = test.next();
                try {
                    afterNext.await();
                    beforeComplete.await();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
                test.complete(work);
                try {
                    afterComplete.await();
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });
        t.start();
        afterNext.await();
        assertEquals("all complete after next", false, test.isAllWorkComplete());
        beforeComplete.await();
        afterComplete.await();
        // The checker is switched to report every item done only after the worker has completed
        // its work, just before the final assertion.
        checker.setAllWorkDone(true);
        assertEquals("all complete after complete", true, test.isAllWorkComplete());
        t.join();
    }

    public void testCompleteFailure() {
        Collection<Integer> numbers = new ArrayList<Integer>(1);
        numbers.add(0);
        TestablePendingWorkQueue<Integer> test = new TestablePendingWorkQueue<Integer>(numbers);
        try {
            // Item 1 was never queued, so completing it must fail.
            test.complete(1);
            fail("Should thrown IllegalStateException for unknown work completed");
        } catch (IllegalStateException e) {
            // good
        }
        try {
            // Item 0 is queued but was never returned by next, so completing it is out of order
            // and must also fail.
            test.complete(0);
            fail("Should thrown IllegalStateException for work completed out of order");
        } catch (IllegalStateException e) {
            // good
        }
    }

}
