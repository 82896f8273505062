/*
 * Maps each review role to its display text, and parseString turns that text back into the
 * matching constant.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

/**
 * Enumeration with valid values for the review role property
 */
public enum ReviewRole {
	RequiredReviewer("Required Reviewer"), OptionalReviewer("Optional Reviewer"), Approver("Approver");
	
	private final String text;
	
	public static ReviewRole parseString(String reviewRole) {
		if(RequiredReviewer.getText().equals(reviewRole)){
			return RequiredReviewer;
		}
		if(OptionalReviewer.getText().equals(reviewRole)){
			return OptionalReviewer;
		}
		if(Approver.getText().equals(reviewRole)){
			return Approver;
		}
		// Matching is exact and case-sensitive, so null, "approver" or "Approver " with a trailing
		// space all reach this throw.
		throw new IllegalArgumentException("The parameter " + reviewRole +
				" did not correspond to a known Review Role value");
	}
	
	private ReviewRole(String text) {
		this.text = text;
	}


	public String getText() {
		return text;
	}

}
