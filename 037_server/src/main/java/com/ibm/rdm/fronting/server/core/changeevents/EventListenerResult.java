package com.ibm.rdm.fronting.server.core.changeevents;

public enum EventListenerResult {
	/**
	 * FAILED is only logged and the event is dropped.
	 */
	SUCCESS,
	FAILED,
	/*If the listener is not able to process the task but still would like to get the task processed in a later point then this option can be used*/
	REATTEMPT
}
