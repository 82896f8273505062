/*
 * Declares callbacks for single and batched resource changes. A flag tells the notifier whether a
 * listener takes a batch as one event or needs each event replayed singly.
 */
package com.ibm.rdm.repository.client.listener;

/**
 * Interface to be implemented by Class to listen to Resource changes  
 *
 */
public interface ResourceChangeListener {
	
	public abstract void repositoryChanged(ResourceEvent event);
	
	public abstract void repositoryChanged(QueuedBatchResourceEvent event);
	
	public abstract boolean canProcessQueuedEvents();
	
	public abstract class ResourceChangeListenerAdapter implements ResourceChangeListener {
		
		public void repositoryChanged(ResourceEvent event) {}
		
		public void repositoryChanged(QueuedBatchResourceEvent event) {}
		
		/**
		 * Returning false makes the no-argument queue flush deliver each queued event through the
		 * single-event callback.
		 */
		public boolean canProcessQueuedEvents() { return false; }

	};
}
