/*
 * Lets a thread wait until the work tracked by this progress monitor is finished. done releases a
 * latch that blockUntilDone waits on, the cancel flag is read and written under the monitor's
 * lock, and the progress and name callbacks do nothing.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.IProgressMonitor;

public class WaitableMonitor implements IProgressMonitor {

	private CountDownLatch doneLatch;
	private boolean canceled;

	public WaitableMonitor() {
		// The count of one means the first call to done releases every waiter; later calls have no
		// effect.
		this.doneLatch = new CountDownLatch(1);
		this.canceled = false;
	}

	public void beginTask(String name, int totalWork) {
	}

	public void done() {
		doneLatch.countDown();
	}

	public boolean isCanceled() {
		synchronized(this) {
			return canceled;
		}
	}

	public void setCanceled(boolean canceled) {
		synchronized(this) {
			this.canceled = canceled;
		}
	}

	public void setTaskName(String name) {
	}

	public void subTask(String name) {
	}

	public void worked(int work) {
	}

	public void internalWorked(double work) {
	}

	public void blockUntilDone() throws InterruptedException {
		// Returns at once if done was already called, and throws InterruptedException if the
		// waiting thread is interrupted.
		doneLatch.await();
	}

}
