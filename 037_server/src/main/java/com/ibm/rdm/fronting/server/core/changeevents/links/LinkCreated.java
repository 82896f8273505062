package com.ibm.rdm.fronting.server.core.changeevents.links;

import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;

/**
 * Immutable-by-use record of a link created between two requirements, consumed by the publishing
 * recent-items handler.
 */
public class LinkCreated implements RRSEvent {

	/**
	 * Fixed per class; handlers cast to LinkCreated after matching this type's name, so it must
	 * stay in step with the class.
	 */
	private final EventTypes eventType= EventTypes.CreateLinkEvent; 
	private String requirementFromURL;
	private String requirementToURL;
	private String projectURL;
	private String timeStamp;
	

	/**
	 * Constructor - Gets the Create Link Event Object
	 * 
	 * @param reqFromURL
	 *            The URL of the requirement from which link is created
	 * @param reqToURL 
	 * 			  The URL of the requirement to which link is created
	 * @param projectUrl 
	 * 				The URL of the Project
	 * @param timeStamp
	 *            The event timestamp
	 */
	public LinkCreated(String reqFromURL, String reqToURL, String projectUrl, String timeStamp) {
		this.requirementFromURL = reqFromURL;
		this.projectURL = projectUrl;
		this.requirementToURL= reqToURL;
		this.timeStamp = timeStamp;
	}

	
	/**
	 * Returns the timeStamp of the Link Created Event
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Returns the URL of the requirement from which link is created
	 */
	public String getRequirementFromURL() {
		return requirementFromURL;
	}

	/**
	 * Returns the URL of the requirement to which link is created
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
