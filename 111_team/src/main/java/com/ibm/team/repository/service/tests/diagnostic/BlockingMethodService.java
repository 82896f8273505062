/*
 * Test service whose calls park on a shared condition until released, so a caller can hold several
 * requests blocked at once. method1, method2 and method3 each enter waitForLock and wait there.
 * waitForBlocked lets a test wait until a given number are parked, and unblock releases every call
 * parked at that moment. The counter and both conditions are guarded by the one ReentrantLock.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingMethodService extends AbstractService implements
        IBlockingMethodService {

    private Lock lock = new ReentrantLock();
    /**
     * Number of calls currently parked in waitForLock. It is read and written only while lock is
     * held.
     */
    private int numWaiting = 0;
    private Condition numWaitingIncreased = lock.newCondition();
    private Condition unblockRequested = lock.newCondition();

    public void method1() throws TeamRepositoryException {
        waitForLock();
    }

    public void method2() throws TeamRepositoryException {
        waitForLock();
    }

    public void method3() throws TeamRepositoryException {
        waitForLock();
    }

    public void waitForBlocked(int count) throws TeamRepositoryException {
        lock.lock();
        try {
            // The loop rechecks the count after each wake, since signalAll fires on every arrival.
            // For example, count 3 wakes on the first and second arrivals and only exits on the
            // third.
            while (numWaiting < count) {
                try {
                    numWaitingIncreased.await();
                } catch (InterruptedException e) {
                    throw new TeamRepositoryException(
                            "Failed to wait for correct number of blocked calls", e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void waitForLock() throws TeamRepositoryException {
        lock.lock();
        try {
            ++numWaiting;
            numWaitingIncreased.signalAll();
            // await releases lock while parked, which lets unblock and waitForBlocked acquire it
            // in the meantime.
            unblockRequested.await();
            --numWaiting;
        } catch (InterruptedException e) {
            throw new TeamRepositoryException("Failed to wait for lock", e);
        } finally {
            lock.unlock();
        }
    }

    public void unblock() {
        lock.lock();
        try {
            // Only threads already waiting are woken. A call that arrives afterwards blocks until
            // the next unblock.
            unblockRequested.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
