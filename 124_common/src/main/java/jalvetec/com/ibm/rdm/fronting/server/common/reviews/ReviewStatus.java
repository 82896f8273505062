/*
 * Review lifecycle states, each paired with the exact text that names it; parseString maps that
 * text back to its constant or rejects it.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;

public enum ReviewStatus {
	Draft("Draft"),  //$NON-NLS-1$
	Started("Started"),  //$NON-NLS-1$
	Paused("Paused"),  //$NON-NLS-1$
	Complete("Complete"),  //$NON-NLS-1$
	Finalized("Finalized"); //$NON-NLS-1$
	
	/**
	 * Compares the input case-sensitively with each constant's text in declaration order. "Paused"
	 * yields Paused, while "paused" or null match nothing and throw IllegalArgumentException with
	 * the unknown value bound into the localized message.
	 */
	public static ReviewStatus parseString(String reviewStatusString) {
		if ( Draft.getText().equals(reviewStatusString) )
			return Draft;
		else if ( Started.getText().equals(reviewStatusString) )
			return Started;
		else if ( Paused.getText().equals(reviewStatusString) )
			return Paused;
		else if ( Complete.getText().equals(reviewStatusString) )
			return Complete;
		else if ( Finalized.getText().equals(reviewStatusString) )
			return Finalized;

		String msg = NLS.bind(CommonMessages.Review_Status_Unknown, new String[] { reviewStatusString });
		throw new IllegalArgumentException(msg);
	}
	
	/** Private field to hold the text we'd like to associate with this enum instance */
	private final String text;
	
	ReviewStatus(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
}
