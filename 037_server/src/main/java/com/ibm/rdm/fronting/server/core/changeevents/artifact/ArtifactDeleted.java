package com.ibm.rdm.fronting.server.core.changeevents.artifact;

import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;

public class ArtifactDeleted implements RRSEvent {

	
	/**
	 * Fixed per class, so every instance reports DeleteArtifactEvent.
	 */
	private final EventTypes eventType = EventTypes.DeleteArtifactEvent;
	/*Once an artifact is deleted we would like to let other listerns know about the artifact URL as well as the project it has belonged to*/
	private String artifactURL;
	private String projectURL;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private String timeStamp;
	
	public ArtifactDeleted(String reqURL, String projectUrl)
	{
		this.artifactURL = reqURL;
		this.projectURL = projectUrl;
	}
	
	/**
	 * Delegates first so the URLs are set, then stores the timestamp, which is kept as passed with
	 * no parsing.
	 */
	public ArtifactDeleted(String reqURL, String projectUrl, String timeStamp)
	{
		this(reqURL, projectUrl);
		this.timeStamp = timeStamp;
	}
	
	public String getTimeStamp(){
		return timeStamp;
	}
	
	public String getArtifactURL(){
		return this.artifactURL;
	}
	
	public String getProjectURL(){
		return this.projectURL;
	}
	
	@Override
	public EventTypes getEventType() {
		// the type of the event
		return eventType;
	}
}
