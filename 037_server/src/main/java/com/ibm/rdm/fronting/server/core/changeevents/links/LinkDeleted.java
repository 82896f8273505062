package com.ibm.rdm.fronting.server.core.changeevents.links;

import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;

/**
 * Record of a link removed between two requirements; the publishing handler turns it into a feed
 * item flagged as a delete.
 */
public class LinkDeleted implements RRSEvent {

	/**
	 * Handlers cast to LinkDeleted after matching this type's name, so this constant and the class
	 * must agree.
	 */
	private final EventTypes eventType= EventTypes.DeleteLinkEvent; 
	private String requirementFromURL;
	private String requirementToURL;
	private String projectURL;
	private String timeStamp;
	

	/**
	 * Constructor - Gets the Delete Link Event Object
	 * 
	 * @param reqFromURL
	 *            The URL of the requirement from which link is deleted
	 * @param reqToURL 
	 * 			  The URL of the requirement to which link is deleted
	 * @param projectUrl 
	 * 				The URL of the Project
	 * @param timeStamp
	 *            The event timestamp
	 */
	public LinkDeleted(String reqFromURL, String reqToURL, String projectUrl, String timeStamp) {
		this.requirementFromURL = reqFromURL;
		this.projectURL = projectUrl;
		this.requirementToURL= reqToURL;
		this.timeStamp = timeStamp;
	}

	
	/**
	 * Returns the timeStamp of the Link Deleted Event
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Returns the URL of the requirement from which link is deleted
	 */
	public String getRequirementFromURL() {
		return requirementFromURL;
	}

	/**
	 * Returns the URL of the requirement to which link is deleted
	 */
	public String getRequirementToURL() {
		return requirementToURL;
	}
	
	/**
	 * Returns the URL of associated project with the requirement
	 */
	public String getProjectURL() {
		return projectURL;
	}

	public EventTypes getEventType() {
		return eventType;
	}

}
