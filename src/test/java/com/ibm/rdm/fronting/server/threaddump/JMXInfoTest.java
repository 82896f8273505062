/*
 * Checks a thread-dump helper against real contention between threads, plus its size formatting.
 * Each contention test builds the situation with latches, barriers or polling. It takes the dump
 * only once the threads are stuck, then asserts on the `TInfo` and `MonInfo` records it returns.
 * Every such test frees and joins its threads in a finally block, so a failed assertion leaves no
 * thread hanging.
 */
package com.ibm.rdm.fronting.server.threaddump;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

class JMXInfoTest {

	/**
	 * Polls every 5 ms with no timeout, so a thread that never reaches the state hangs the test
	 * rather than failing it.
	 */
	private static void waitForState(Thread t, Thread.State state) throws InterruptedException {
		while (t.getState() != state) {
			Thread.sleep(5);
		}
	}

	@Test
	void dumpShowsTheMonitorAThreadHoldsAndTheThreadBlockedOnIt() throws Exception {
		Object lock = new Object();
		// `held` makes sure the holder owns the monitor before the waiter starts, and `release` is
		// the only way the holder leaves it.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			synchronized (lock) {
				held.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					// ends the thread
				}
			}
		}, "dump-holder");
		holder.setDaemon(true);
		holder.start();
		held.await();
		Thread waiter = new Thread(() -> {
			synchronized (lock) {
				// Any statement will do here; the waiter only has to try to enter the monitor the
				// holder owns.
				lock.hashCode();
			}
		}, "dump-waiter");
		waiter.start();
		// The dump must wait until the waiter is BLOCKED, or its lock info could still be empty.
		waitForState(waiter, Thread.State.BLOCKED);
		try {
			JMXInfo jmx = new JMXInfo();
			List<TInfo> dump = jmx.getStackTraces();

			TInfo h = jmx.findTInfoById(dump, holder.getId());
			assertEquals("dump-holder", h.name);
			assertTrue(h.daemon);
			// The monitor is matched by identity hash code, because the holder may also report
			// other monitors.
			MonInfo mon = h.lockedMons.stream()
					.filter(m -> m.hashcode == System.identityHashCode(lock)).findFirst().orElse(null);
			assertNotNull(mon, "holder's monitors: " + h.lockedMons);
			assertEquals("java.lang.Object", mon.className);
			// The locking frame must be one of the holder's own stack elements, and `getMonInfo`
			// must map that frame back to the same object.
			assertTrue(Arrays.asList(h.elements).contains(mon.lockedFrame));
			assertSame(mon, h.getMonInfo(mon.lockedFrame));

			TInfo w = jmx.findTInfoById(dump, waiter.getId());
			assertEquals(Thread.State.BLOCKED, w.state);
			assertEquals(mon.toString(), w.lockinfo.toString());
			assertTrue(w.lockedMons.isEmpty());
		} finally {
			// Release before joining, or the holder never leaves the monitor and both joins wait
			// forever.
			release.countDown();
			holder.join();
			waiter.join();
		}
	}

	@Test
	void deadlockOnOwnableLocksIsFoundAndShownAsLockedSynchronizers() throws Exception {
		JMXInfo jmx = new JMXInfo();
		// With no deadlock the result is an empty array rather than null.
		assertArrayEquals(new long[0], jmx.getDeadlocks());

		ReentrantLock a = new ReentrantLock();
		ReentrantLock b = new ReentrantLock();
		// The barrier makes each thread hold its first lock before asking for the second, so the
		// cycle always forms.
		CyclicBarrier bothLocked = new CyclicBarrier(2);
		Thread t1 = new Thread(() -> crossLock(a, b, bothLocked), "dump-dl-1");
		Thread t2 = new Thread(() -> crossLock(b, a, bothLocked), "dump-dl-2");
		t1.start();
		t2.start();
		try {
			// Each lock has a queued thread only once both threads wait on each other, so the
			// deadlock is complete here.
			while (!(a.hasQueuedThreads() && b.hasQueuedThreads())) {
				Thread.sleep(5);
			}
			long[] ids = jmx.getDeadlocks();
			// Both sides are sorted because the order of the returned ids is not fixed.
			Arrays.sort(ids);
			long[] expected = { t1.getId(), t2.getId() };
			Arrays.sort(expected);
			assertArrayEquals(expected, ids);

			TInfo d1 = jmx.findTInfoById(jmx.getStackTraces(), t1.getId());
			assertEquals(1, d1.lockedSyncs.size());
			// A prefix match, since the JDK reports a ReentrantLock's synchronizer under a nested
			// class name such as `ReentrantLock$NonfairSync`.
			assertTrue(d1.lockedSyncs.get(0).className.startsWith(ReentrantLock.class.getName()));
			assertNotNull(d1.lockinfo);
		} finally {
			// Interrupting makes `lockInterruptibly` throw, and `crossLock` then unlocks its first
			// lock.
			t1.interrupt();
			t2.interrupt();
			t1.join();
			t2.join();
		}
	}

	@Test
	void sizesAreShownInTheLargestWholeUnit() {
		assertEquals("0", JMXInfo.readableFileSize(0));
		// Zero and negative sizes both come out as "0"; 3 × 1024 × 1024 = 3145728 bytes comes out
		// as "3 MB".
		assertEquals("0", JMXInfo.readableFileSize(-5));
		assertEquals("1 KB", JMXInfo.readableFileSize(1024));
		assertEquals("3 MB", JMXInfo.readableFileSize(3L * 1024 * 1024));
	}

	/**
	 * Any exception, whether an interrupt or a broken barrier, ends the thread quietly, and the
	 * finally block always gives back the first lock.
	 */
	private static void crossLock(ReentrantLock first, ReentrantLock second, CyclicBarrier bothLocked) {
		try {
			first.lockInterruptibly();
			try {
				bothLocked.await();
				second.lockInterruptibly();
				second.unlock();
			} finally {
				first.unlock();
			}
		} catch (Exception e) {
			// interrupted out of the deadlock
		}
	}
}
