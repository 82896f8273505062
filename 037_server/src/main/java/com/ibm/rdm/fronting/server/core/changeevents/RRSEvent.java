package com.ibm.rdm.fronting.server.core.changeevents;

/*An interface representing an event*/

public interface RRSEvent {
	/*The event type is the property common to all events*/
	EventTypes getEventType();
}
