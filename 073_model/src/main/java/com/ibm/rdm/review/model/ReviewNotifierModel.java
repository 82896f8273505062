/*
 * Routes change notifications to subclass hooks. By default each one is delivered at once, and
 * while notifications are disabled they are dropped. While queuing, they are buffered without
 * duplicates until fireQueuedNotifications sends them as one batch in first-seen order, clears the
 * buffer and ends queuing.
 */
package com.ibm.rdm.review.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ReviewNotifierModel {
	private List<Object> queue;
	
	protected boolean doQueue = false;
	protected boolean doNotify = true;
	
	public ReviewNotifierModel(){
		queue = new ArrayList<Object>();
	}
	
	public void disableNotifications(){
		doNotify = false;
	}
	public void enableNotifications(){
		doNotify = true;
	}
	
	public void queueNotificaitons(){
		doQueue = true;
	}
	public synchronized void fireQueuedNotifications(){
		batchNotifyReviewChanged(queue.toArray(new Object[] {}));
		queue.clear();
		doQueue = false;
	}
	public void notify(Object property){
		if(doNotify){
			if(doQueue){
				queue(property);
			}else{
				notifyReviewChanged(property);
			}
		}
	}
	/**
	 * Duplicates are found with equals, so queuing name, owner, name yields the batch [name,
	 * owner].
	 */
	private void queue(Object property){
		if(!queue.contains(property)){
			queue.add(property);
		}
		
	}
	
	abstract void notifyReviewChanged(Object property);

	abstract void batchNotifyReviewChanged(Object[] properties);
	
}
