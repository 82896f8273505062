/*
 * Wraps a list of queued resource events in one event. The url, data, content type, event type and
 * project name are copied from a chosen root event, and the class name is reported from that root.
 * The notifier builds one of these when its queue is flushed.
 */
package com.ibm.rdm.repository.client.listener;

import java.net.URL;
import java.util.List;

public class QueuedBatchResourceEvent extends ResourceEvent {
	
	public static final int EVENT_BATCH = 4;
		
	public List<ResourceEvent> events;
	
	private ResourceEvent rootEvent;
	
	public QueuedBatchResourceEvent(List<ResourceEvent> events, ResourceEvent rootEvent)
	{
		this( events, rootEvent.url, rootEvent.data, rootEvent.contentType, rootEvent.eventType, rootEvent.projectName );
		// getClassName and getRootEvent read this field. The package-private constructor does not
		// set it.
		this.rootEvent = rootEvent;
	}
	
	QueuedBatchResourceEvent(List<ResourceEvent> events, URL url, Object data, String contentType, int eventType, String projectName)
	{
		super( url, data, contentType, eventType, projectName );
		this.events = events;
	}	
	
	public String getClassName() {
		return rootEvent.getClassName();
	}
	
	public ResourceEvent getRootEvent() {
		return rootEvent;
	}
}
