package com.ibm.rdm.repository.client.listener;

import java.net.URL;
import java.util.Date;

/**
 * Resource changed descriptor
 * 
 * @see ResourceChangeListener#repositoryChanged(ResourceEvent)
 */
public class ResourceEvent 
{
	/**
	 * a resource was updated
	 */
	public static final int EVENT_PUT = 0;
	
	/**
	 * a resource was deleted
	 */
	public static final int EVENT_DELETE = 1;
	
	/**
	 * a resource was created
	 */
	public static final int EVENT_CREATE = 2;
	
	/**
	 * a resource save was streamed to us
	 */
	public static final int EVENT_POST = 3;

	/**
	 * A resource was moved from one location to another
	 */
	public static final int EVENT_MOVE = 4;

	/**
	 * Kind of change for property updates; the value 9 is separate from the 0 to 4 range.
	 */
	public static final int EVENT_PROPERY_CHANGE = 9;	
	
	/**
	 * url of the changed resource 
	 */
	public URL url;
	
	/**
	 * content type of the changed resource
	 */
	public String contentType;

	/**
	 * kind of change, one of the EVENT_ constants
	 */
	public int eventType;

	public String projectName;
	
	/**
	 * The modified resource object.
	 */
	public Object data;
	
	public Date date;
	
	/**
	 * Constructors leave fields they do not take as null; only the fourth sets date.
	 */
	public ResourceEvent(URL url, String contentType, int eventType)
	{
		this.url = url;
		this.eventType = eventType;
		this.contentType = contentType;
	}
	
	public ResourceEvent(URL url, String contentType, int eventType, String projectName)
	{
		this.url = url;
		this.eventType = eventType;
		this.contentType = contentType;
		this.projectName = projectName;
	}
	
	public ResourceEvent(URL url, Object data, String contentType, int eventType, String projectName)
	{
		this.url = url;
		this.data = data;
		this.eventType = eventType;
		this.contentType = contentType;
		this.projectName = projectName;
	}
	
	public ResourceEvent(URL url, String contentType, int eventType, String projectName, Date date) {
		this.url = url;
		this.eventType = eventType;
		this.contentType = contentType;
		this.projectName = projectName;
		this.date = date;
	}
	
	/**
	 * Runtime class name; QueuedBatchResourceEvent overrides it to report its root event's class.
	 */
	public String getClassName(){
		return this.getClass().getName();
	}
}
