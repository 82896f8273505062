/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a signal within this process.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

public class InMemorySignal implements IDistributedSignal<DistributedOperationException> {

	private final Set<CountDownLatch> watchers = new CopyOnWriteArraySet<CountDownLatch>();
	private long triggerCount;

	public void trigger() {
		synchronized (this) {
			triggerCount++;
			notifyAll();
		}
		for (CountDownLatch latch : watchers) {
			latch.countDown();
		}
	}

	public void waitFor() throws InterruptedException {
		synchronized (this) {
			long seen = triggerCount;
			while (triggerCount == seen) {
				wait();
			}
		}
	}

	public void waitFor(long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		synchronized (this) {
			long seen = triggerCount;
			long left = timeout;
			while (triggerCount == seen && left > 0) {
				wait(left);
				left = end - System.currentTimeMillis();
			}
		}
	}

	public void watch(CountDownLatch latch) {
		watchers.add(latch);
	}

	public void unwatch(CountDownLatch latch) {
		watchers.remove(latch);
	}
}
