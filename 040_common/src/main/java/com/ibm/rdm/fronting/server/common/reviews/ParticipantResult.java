/*
 * Holds one participant's outcome in a review and writes it as RDF/XML by hand: the participant,
 * their role, the owning review, a done flag and a status for each artifact. getXmlString with no
 * argument writes a complete standalone document. Passing true writes only the ParticipantResult
 * element, so a caller can embed several of them inside its own rdf:RDF wrapper, which must
 * declare the rrmReview and rdf prefixes used here.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.util.Hashtable;
import java.util.Map;

public class ParticipantResult extends UpdateableResourceBase {

	private String participantURL;
	private boolean isDone;
	private ReviewRole role;
	private String associatedReviewURL;
	/**
	 * Keyed by artifact id. As a Hashtable it rejects null keys and values, and its iteration
	 * order does not follow insertion, so the order of the emitted artifact results can differ
	 * from the order the entries were added.
	 */
	private Map<String, ParticipantResultStatus> artifactApprovalStates = new Hashtable<String, ParticipantResultStatus>();

	public void setParticipant(final String participantURL) {
		this.participantURL=participantURL;
	}

	public String getParticipant() {
		return participantURL;
	}

	public void setIsDone(final boolean isDone) {
		this.isDone=isDone;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setReviewRole(ReviewRole participantRole) {
		this.role=participantRole;
	}

	public ReviewRole getReviewRole() {
		return role;
	}

	public void setAssociatedReviewURL(String associatedReviewURL) {
		this.associatedReviewURL=associatedReviewURL;
	}

	public String getAssociatedReviewURL() {
		return associatedReviewURL;
	}
	
	public void setArtifactApprovalStates(Map<String, ParticipantResultStatus> artifactApprovalStates) {
		// Keeps the caller's map object itself, so later changes the caller makes to that map
		// appear in this object's XML.
		this.artifactApprovalStates = artifactApprovalStates;
	}
	
	public Map<String, ParticipantResultStatus> getArtifactApprovalStates() {
		return artifactApprovalStates;
	}

	@Override
	public String getXmlString() {
		return getXmlString(false);
	}


	/**
	 * role must be set before this is called, because its text is read without a null check.
	 */
	public String getXmlString(boolean isPartOfAggregate) {
		StringBuffer xmlContent = new StringBuffer();

		String aboutValue = null;

		// In aggregate mode the element is identified by its own resource URL. Standalone it uses
		// rdf:about="", which RDF/XML resolves against the base URI of the document.
		if (isPartOfAggregate) {
			aboutValue = new StringBuilder("\"").append(this.getResourceURL()).append("\"").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			aboutValue = "\"\""; //$NON-NLS-1$
		}

		if (!isPartOfAggregate) {
			xmlContent.append(new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<rdf:RDF\n") //$NON-NLS-1$ //$NON-NLS-2$
					.append("\txmlns:rrmReview=\"").append(XmlNamespaces.RRMReviews.getURL()).append("\"\n") //$NON-NLS-1$ //$NON-NLS-2$
					.append("\txmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n") //$NON-NLS-1$
					.append("\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n").append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		
		}

		xmlContent.append(new StringBuilder("\t<rrmReview:ParticipantResult rdf:about=") //$NON-NLS-1$
				.append(aboutValue)
				.append(">\n").toString()); //$NON-NLS-1$
		xmlContent.append(new StringBuilder("\t\t<rrmReview:associatedReview rdf:resource=\"").append(associatedReviewURL).append("\" />\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append(new StringBuilder("\t\t<rrmReview:hasParticipant rdf:resource=\"").append(XMLUtil.escapeStringForXML(participantURL)).append("\" />\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append(new StringBuilder("\t\t<rrmReview:reviewRole>").append(role.getText()).append("</rrmReview:reviewRole>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		xmlContent.append(new StringBuilder("\t\t<rrmReview:isDone>").append(String.valueOf(isDone)).append("</rrmReview:isDone>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Each map entry becomes one hasArtifactResult block. For example, a single entry mapping
		// a1 to Approved yields one block holding a1 and the text of Approved, and an empty map
		// yields no blocks.
		for (Map.Entry<String, ParticipantResultStatus> entry : artifactApprovalStates.entrySet()) {
			xmlContent.append("\t\t<rrmReview:hasArtifactResult>\n"); //$NON-NLS-1$
			xmlContent.append("\t\t\t<rrmReview:ArtifactResult>\n"); //$NON-NLS-1$
			xmlContent.append(new StringBuilder("\t\t\t\t<rrmReview:artifactId>").append(entry.getKey()).append("</rrmReview:artifactId>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			xmlContent.append(new StringBuilder("\t\t\t\t<rrmReview:participantResultStatus>").append(entry.getValue().getText()).append("</rrmReview:participantResultStatus>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			xmlContent.append("\t\t\t</rrmReview:ArtifactResult>\n"); //$NON-NLS-1$
			xmlContent.append("\t\t</rrmReview:hasArtifactResult>\n"); //$NON-NLS-1$
		}

		xmlContent.append("\n\t</rrmReview:ParticipantResult>\n"); //$NON-NLS-1$
		
		// Only the standalone form closes the rdf:RDF element opened above.
		if (!isPartOfAggregate) {
			xmlContent.append("</rdf:RDF>\n"); //$NON-NLS-1$
		}
		
		return xmlContent.toString();

	}

	
}
