package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

/**
 * The available statuses that Participant Result Resources can have.
 * 
 *
 */
public enum ParticipantResultStatus {
		NotStarted("Not Started"), // Not Yet Started
		InProgress("In Progress"), 
		Reviewed("Reviewed"), 
		Approved("Approved"),
		Disapproved("Disapproved"),
		Abstained("Abstained"),
		Finalised("Finalised");
		
		private final String text;
		/**
		 * Matching is exact and case sensitive against the display text. Anything else, including
		 * null, throws IllegalArgumentException.
		 */
		public static ParticipantResultStatus parseString(String participantResultString){
			if("Not Started".equals(participantResultString)) { //$NON-NLS-1$
				return NotStarted;
			} else if("In Progress".equals(participantResultString)) { //$NON-NLS-1$
				return InProgress;
			} else if("Reviewed".equals(participantResultString)) { //$NON-NLS-1$
				return Reviewed;
			} else if("Approved".equals(participantResultString)) { //$NON-NLS-1$
				return Approved;
			} else if("Disapproved".equals(participantResultString)) { //$NON-NLS-1$
				return Disapproved;
			} else if("Abstained".equals(participantResultString)) { //$NON-NLS-1$
				return Abstained;
			} else if("Finalised".equals(participantResultString)) { //$NON-NLS-1$
				return Finalised;
			}
			throw new IllegalArgumentException("The parameter " + participantResultString + " did not correspond to a known Participant Result Status value"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * The text is the value stored and matched by parseString, so the two must stay in step.
		 */
		private ParticipantResultStatus(String text) {
			this.text = text;
		}

		/**
		 * Gets a string representation that corresponds to the status
		 * @return The string representation of the status.
		 */
		public String getText() {
			return this.text;
		}
}
