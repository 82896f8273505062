package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.diff.IRDFChange;

/**
 * This pairs an event type with the RDF change behind it. Neither value is checked, so either may
 * be null.
 */
public class ReviewApprovalEvent {

	private ReviewApprovalEventType eventType;
	private IRDFChange associatedChange;
	
	/**
	 * Creates a new Review Approval event
	 * @param eventType - The type of the event
	 * @param associatedChange - The change related to this event
	 */
	public ReviewApprovalEvent(ReviewApprovalEventType eventType, IRDFChange associatedChange)
	{
		this.eventType = eventType;
		this.associatedChange = associatedChange;
	}
	
	public ReviewApprovalEventType getEventType() {
		return eventType;
	}

	public IRDFChange getAssociatedChange() {
		return associatedChange;
	}


}
