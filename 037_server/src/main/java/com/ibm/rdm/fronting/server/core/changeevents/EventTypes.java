package com.ibm.rdm.fronting.server.core.changeevents;

//Defines the various kind of events for which users can subscribe for the change events
public enum EventTypes {
	/**
	 * Each name is the literal matched against the listensto value in the listener query, so
	 * renaming one breaks its registrations.
	 */
	CreateReqEvent ("CreateReqEvent"),
	UpdateReqEvent("UpdateReqEvent"),
	DeleteReqEvent("DeleteReqEvent"),
	DeleteArtifactEvent("DeleteArtifactEvent"),
	CreateLinkEvent("CreateLinkEvent"),
	DeleteLinkEvent("DeleteLinkEvent");
	
	private final String eventTypeName;
	
	EventTypes(String eventType){
		this.eventTypeName = eventType;
	}

	public String getEventTypeName() {
		return eventTypeName;
	}
	
}
