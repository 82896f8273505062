package com.ibm.rdm.ui.gef.editmodel;

import org.eclipse.emf.common.notify.Notification;

/**
 * A listener which will be notified of model changes
 * in a domain of elements. 
 */
public interface DomainListener {
	/**
	 * This will be called when the elements are about to be affected
	 * by a change.
	 * Processing should not be performed.
	 */
	public void beginBatchProcessing();
	/**
	 * Reports a single model change; any number of these may occur
	 * between {@link #beginBatchProcessing()} and {@link #endBatchProcessing()}.
	 */
	public void notifyChanged(Notification n);
	/**
	 * This will be called when no more modifications will be made
	 * as a result of a completed change.
	 * It is safe to perform processing at this time.
	 */
	public void endBatchProcessing();
}
