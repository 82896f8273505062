package com.ibm.team.repository.service.internal;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Status of a transaction, usable as a Future whose value is a Boolean.
 */
public interface ITransactionStatus extends Future<Boolean> {

	public Boolean get() throws InterruptedException;

	public Boolean get(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException;

	public byte transactionType();

	/**
	 * The interruptable flag chooses whether the wait may throw InterruptedException.
	 */
	public boolean isDone(boolean interruptable) throws InterruptedException;

	/**
	 * Sets up an anchor for keeping strong references to resources that are
	 * tied to the lifecycle of a transaction. When all strong references to the
	 * anchor are cleared, and the garbage collector feels like it, the resource
	 * will be cleaned up.
	 * 
	 * @param context
	 *            The resource that identifies the transaction-tied resource to
	 *            be cleaned up when the anchor is gc'ed.
	 * @param referenceQueue
	 *            Every cleanup is expected to call
	 *            {@link ReferenceQueue#poll()} until no more elements are
	 *            available.
	 * @return The anchor object.
	 */
	public <T> MemoryAnchor<T> createMemoryAnchor(final T context, final ReferenceQueue<Object> referenceQueue);

	/**
	 * Queues the callback for the running task. If the task has completed
	 * already, then executes the callback in the current thread.
	 * 
	 * @param callback
	 *            The callback.
	 */
	public void addCompleteCallback(Runnable callback);

	/**
	 * A weak reference to the transaction-status memento. The context stays strongly held until
	 * clearContext is called, so it can still be read after the referent has been queued for
	 * cleanup.
	 */
	public static class MemoryAnchor<T> extends WeakReference<Object> {
	
		private volatile T context;
	
		public MemoryAnchor(final T context, Object mementoCurrentTxnStatus, ReferenceQueue<Object> q) {
			super(mementoCurrentTxnStatus, q);
			this.context = context;
		}
	
		/**
		 * get is blocked so the memento can never be made strongly reachable again through this
		 * anchor.
		 */
		public Object get() {
			throw new UnsupportedOperationException();
		}
	
		public T getContext() {
			return context;
		}
	
		public void clearContext() {
			this.context = null;
		}
	
	}

}
