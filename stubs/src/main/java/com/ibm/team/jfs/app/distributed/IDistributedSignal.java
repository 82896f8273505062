/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a signal the nodes of a cluster
 * can trigger and wait for.
 */
package com.ibm.team.jfs.app.distributed;

import java.util.concurrent.CountDownLatch;

public interface IDistributedSignal<E extends Exception> {

	/** Wakes every thread waiting for the signal and counts down every watching latch. */
	void trigger() throws E;

	/** Waits until the signal is next triggered. */
	void waitFor() throws E, InterruptedException;

	/** Waits until the signal is next triggered or the timeout (milliseconds) ends. */
	void waitFor(long timeout) throws E, InterruptedException;

	/** The latch is counted down each time the signal is triggered, until it is unwatched. */
	void watch(CountDownLatch latch) throws E;

	void unwatch(CountDownLatch latch) throws E;
}
