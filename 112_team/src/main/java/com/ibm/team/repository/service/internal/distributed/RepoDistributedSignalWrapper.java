/*
 * Adapts a signal from the distributed data service to the repository's signal interface. Trigger,
 * wait and watch calls are forwarded unchanged, and DistributedOperationException is rethrown as
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedSignal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.concurrent.CountDownLatch;

/**
 * Object to wrap an {@link IDistributedSignal} into an
 * {@link IDistributedOperationService.IDistributedSignal} which works with {@link TeamRepositoryException}s
 */
public class RepoDistributedSignalWrapper implements IDistributedOperationService.IDistributedSignal {
	private IDistributedSignal<DistributedOperationException> signal;

	public RepoDistributedSignalWrapper(IDistributedSignal<DistributedOperationException> signal) {
		this.signal = signal;
	}

	public void trigger() throws TeamRepositoryException {
		try {
			signal.trigger();
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * InterruptedException is not caught, so it reaches the caller unchanged and the thread's
	 * interruption can be handled there.
	 */
	public void waitFor() throws TeamRepositoryException,
			InterruptedException {
		try {
			signal.waitFor();
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * The timeout is passed through untouched; its unit and its expiry behaviour are whatever the
	 * backing signal defines.
	 */
	public void waitFor(long timeout) throws TeamRepositoryException,
			InterruptedException {
		try {
			signal.waitFor(timeout);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * The caller's latch goes straight to the backing signal. Pass the same instance to unwatch to
	 * stop watching.
	 */
	public void watch(CountDownLatch latch) throws TeamRepositoryException {
		try {
			signal.watch(latch);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void unwatch(CountDownLatch latch) throws TeamRepositoryException {
		try {
			signal.unwatch(latch);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}
}
