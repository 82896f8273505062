/*
 * Runs a background job that reads a list of results through the subclass's doReadResults, lets
 * the subclass update caches with that list in refreshCaches, then passes the same list to each
 * registered FeedReadListener through readFinished. Only listeners added before notification
 * receive that run's results, and an OK status is returned once all of them have been called.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Abstract class for reading the feed in a background job
 * 
 * When complete the results will be fed back to the interested listeners
 * through the FeedReadListener API
 */
public abstract class AbstractReadFeedJob<ElementType> extends Job {

	/**
	 * Identity-based list, so adding the same listener object twice keeps one entry, while
	 * distinct objects that are equal are each kept and each notified.
	 */
	private ListenerList listeners;
	
	public AbstractReadFeedJob(String name) {
		super(name);
		listeners = new ListenerList(ListenerList.IDENTITY);
	}
    
    protected abstract List<ElementType> doReadResults();
    
    public void addQueryListener ( FeedReadListener queryListener ) {
    	listeners.add(queryListener);
    }
	
    @SuppressWarnings("unchecked")
	private void notifyListeners(List<ElementType> results) {
		Object[] listenersArray = listeners.getListeners();
		for (int i = 0; i < listenersArray.length; i++) {
			FeedReadListener listener = ((FeedReadListener) listenersArray[i]);
			listener.readFinished(results);
		}
	}
    
    protected void refreshCaches(List<ElementType> results) {
    }

	@Override
	protected IStatus run(IProgressMonitor monitor) 
	{
		List<ElementType> results = doReadResults();
		refreshCaches(results);
		notifyListeners(results);
		return new Status ( Status.OK, RDMUIExplorerPlugin.getPluginId(), null );
	}
}
