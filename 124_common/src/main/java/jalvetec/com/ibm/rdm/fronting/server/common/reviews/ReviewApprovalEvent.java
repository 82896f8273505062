/*
 * Pairs a Review and Approval event type with the RDF change that caused it; both are fixed at
 * construction.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import jalvetec.com.ibm.rdm.fronting.server.common.diff.IRDFChange;

public class ReviewApprovalEvent {

	private ReviewApprovalEventType eventType;
	private IRDFChange associatedChange;
	public ReviewApprovalEvent(ReviewApprovalEventType eventType, IRDFChange associatedChange) {
		this.eventType = eventType;
		this.associatedChange = associatedChange;
	}
	/**
	 * @return the eventType
	 */
	public ReviewApprovalEventType getEventType() {
		return eventType;
	}
	/**
	 * @return the associatedChange
	 */
	public IRDFChange getAssociatedChange() {
		return associatedChange;
	}
	
	
}
