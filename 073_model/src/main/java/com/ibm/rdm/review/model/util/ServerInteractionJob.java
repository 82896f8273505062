/*
 * An Eclipse Job that performs one server interaction in doRun and reports the outcome to
 * registered listeners. run ignores its progress monitor and delegates to forceRun. forceRun can
 * also be called directly to do the work synchronously on the caller's thread. Listeners receive
 * the full ServerInteractionStatus, result included, while the job framework gets only its
 * IStatus.
 */
package com.ibm.rdm.review.model.util;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.Job;

public abstract class ServerInteractionJob<T> extends Job {

	private ListenerList listeners = new ListenerList();

	public interface ServerInteractionListener {
		public void serverInteractionComplete(ServerInteractionStatus status);
	}

	public static class ServerInteractionStatus<T> {
		private IStatus status;
		private T result;

		public ServerInteractionStatus(IStatus status, T result) {
			this.status = status;
			this.result = result;
		}

		public IStatus getStatus() {
			return status;
		}

		public T getResult() {
			return result;
		}
	}

	public ServerInteractionJob(String name) {
		super(name);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return forceRun();
	}

	public IStatus forceRun() {
		ServerInteractionStatus status = doRun();
		this.notifyLoadComplete(status);
		return status.getStatus();
	}

	private void notifyLoadComplete(ServerInteractionStatus status) {
		// getListeners returns a snapshot array, so listeners added or removed during notification
		// do not affect this pass.
		Object[] listeners = this.listeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((ServerInteractionListener) listeners[i])
					.serverInteractionComplete(status);
		}
	}

	abstract protected ServerInteractionStatus doRun();

	public void addListener(ServerInteractionListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(ServerInteractionListener listener) {
		this.listeners.remove(listener);
	}
}
