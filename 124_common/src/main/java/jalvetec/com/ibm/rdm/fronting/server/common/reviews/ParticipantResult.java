/*
 * Holds one participant's result within a review and turns it into RDF/XML. It keeps the
 * participant URL, a done flag, the participant's review role, the associated review's URL and a
 * per-artifact status map. getXmlString emits either a full standalone rdf:RDF document or a bare
 * ParticipantResult element for embedding. In the embedded form, rdf:about comes from
 * getResourceURL, which is inherited from UpdateableResourceBase.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import java.util.Hashtable;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;

public class ParticipantResult extends UpdateableResourceBase {

	/**
	 * Written as the hasParticipant rdf:resource after XML escaping.
	 */
	private String participantURL;

	private boolean isDone;

	private ReviewRole role;

	/**
	 * Written as the associatedReview rdf:resource exactly as stored.
	 */
	private String associatedReviewURL;

	/**
	 * Keyed by artifact id. As a Hashtable, it rejects null keys and null values, and its
	 * iteration order (which fixes the order of the XML elements) does not follow insertion order.
	 */
	private Map<String, ParticipantResultStatus> artifactApprovalStates = new Hashtable<String, ParticipantResultStatus>();

	public ParticipantResult() {
	}

	public void setParticipant(String participant) {
		participantURL = participant;
	}

	public String getParticipant() {
		return participantURL;
	}

	public void setIsDone(boolean isDone) {
		this.isDone = isDone;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setReviewRole(ReviewRole participantRole) {
		this.role = participantRole;
	}

	public ReviewRole getReviewRole() {
		return this.role;
	}

	public void setAssociatedReviewURL(String associatedReviewURL) {
		this.associatedReviewURL = associatedReviewURL;
	}

	public String getAssociatedReviewURL() {
		return associatedReviewURL;
	}

	public void setArtifactApprovalStates(
			Map<String, ParticipantResultStatus> artifactApprovalStates) {
		// Stores the caller's map itself, so later changes the caller makes to it show up in the
		// XML.
		this.artifactApprovalStates = artifactApprovalStates;
	}

	public Map<String, ParticipantResultStatus> getArtifactApprovalStates() {
		return artifactApprovalStates;
	}

	public String getXmlString() {
		// Produces the standalone document form.
		return getXmlString(false);
	}

	/**
	 * Get the Xml Document Representation of the Participant Result
	 * 
	 * @param isPartOfAggregate
	 * @return
	 */
	public String getXmlString(boolean isPartOfAggregate) {
		StringBuffer xmlContent = new StringBuffer();
		String aboutValue = null;
		// Embedded: rdf:about is the quoted resource URL, e.g. "res/1" gives rdf:about="res/1".
		// Standalone: rdf:about="", which RDF/XML resolves to the document's base URI.
		if (isPartOfAggregate) {
			aboutValue = new StringBuilder("\"").append(getResourceURL())
					.append("\"").toString();
		} else {
			aboutValue = "\"\"";
		}

		// Only the standalone form emits the XML declaration and the rdf:RDF root with its
		// namespace declarations. An embedded element relies on the enclosing document to declare
		// the rrmReview and rdf prefixes.
		if (!isPartOfAggregate) {
			xmlContent
					.append(
							new StringBuilder(
									"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
									.append("<rdf:RDF\n")
									.append("	xmlns:rrmReview=\"")
									.append(
											XmlNamespaces.RRMReviews.getURL())
									.append("\"\n")
									.append(
											"	xmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n")
									.append(
											"	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
									.append("\n").toString());
		}

		xmlContent
				.append(
						new StringBuilder("	<rrmReview:ParticipantResult rdf:about=")
								.append(aboutValue).append(">\n").toString());
		xmlContent.append(new StringBuilder(
				"		<rrmReview:associatedReview rdf:resource=\"").append(
				associatedReviewURL).append("\" />\n").toString());
		xmlContent.append(new StringBuilder(
				"		<rrmReview:hasParticipant rdf:resource=\"").append(
				XMLUtil.escapeStringForXML(participantURL)).append("\" />\n").toString());
		// The role must be set before serializing, because its text is read here.
		xmlContent.append(new StringBuilder(
				"		<rrmReview:reviewRole>").append(role.getText()).append(
				"</rrmReview:reviewRole>\n").toString());
		xmlContent.append(new StringBuilder("		<rrmReview:isDone>").append(
				String.valueOf(isDone)).append("</rrmReview:isDone>\n")
				.toString());

		// Artifact Results
		for (Map.Entry<String, ParticipantResultStatus> entry : artifactApprovalStates
				.entrySet()) {
			xmlContent.append("		<rrmReview:hasArtifactResult>\n");
			xmlContent.append("			<rrmReview:ArtifactResult>\n");
			xmlContent
					.append(new StringBuilder(
							"				<rrmReview:artifactId>").append(
							entry.getKey())
							.append("</rrmReview:artifactId>\n").toString());
			xmlContent
					.append(new StringBuilder(
							"				<rrmReview:participantResultStatus>")
							.append(entry.getValue().getText()).append(
									"</rrmReview:participantResultStatus>\n")
							.toString());
			xmlContent.append("			</rrmReview:ArtifactResult>\n");
			xmlContent.append("		</rrmReview:hasArtifactResult>\n");
		}

		xmlContent.append("\n	</rrmReview:ParticipantResult>\n");

		// Closes the root element, which was opened only in standalone mode.
		if (!isPartOfAggregate) {
			xmlContent.append("</rdf:RDF>\n");
		}

		return xmlContent.toString();
	}
}
