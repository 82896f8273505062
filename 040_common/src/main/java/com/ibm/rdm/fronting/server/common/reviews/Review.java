/*
 * Holds the editable fields of a review, its artifacts keyed by string and its participant URLs,
 * and serializes them as an RDF/XML document with a single rrm:Review element whose rdf:about is
 * empty. The getters return the live list and map, so callers add artifacts and participants by
 * changing them before calling getXmlString.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Review extends UpdateableResourceBase {

	private static final String RDF_TYPE = "Review";	

	/**
	 * Joins the RRM base namespace URL with the local name Review, which is the same element name
	 * getXmlString writes.
	 */
	public static String getRdfTypeURL() {
		return XmlNamespaces.RRMBase.getURL() + RDF_TYPE;
	}

	private String name;
	private String description;
	private String instructions;
	private String dueDate;
	private String modifiedDate;
	private String createdBy;
	private ReviewStatus reviewState;
	private List<String> participants = new ArrayList<String>();

	/**
	 * Hashtable rejects null keys and values and does not keep insertion order, so artifact
	 * elements can appear in any order in the XML.
	 */
	private Map<String, ReviewArtifact> reviewArtifacts = new Hashtable<String, ReviewArtifact>();
	
	public Review(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getInstructions() {
		return this.instructions;
	}
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	public String getDueDate() {
		return dueDate;
	}
	
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate  = modifiedDate;
		
	}
	
	public String getModifiedDate() {
		return modifiedDate;
	}
	
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	public void setReviewState(ReviewStatus reviewState) {
		this.reviewState = reviewState;
	}
	
	
	public ReviewStatus getReviewState() {
		return reviewState;
	}

	public Map<String, ReviewArtifact> getReviewArtifacts() {
		return reviewArtifacts;
	}

	public List<String> getParticipants() {
		return participants;
	}
	
	/**
	 * Returns an XML strings which represents the review object
	 */
	@Override
	public String getXmlString() {

		StringBuffer xmlContent = new StringBuffer();

		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<rdf:RDF\n" +
				"\txmlns:rrm=\"" + XmlNamespaces.RRMBase.getURL() +"\"\n" +
				"\txmlns:dc=\"http://purl.org/dc/terms/\"\n" +
				"\txmlns:h=\"http://www.w3.org/TR/REC-html40\"\n" +
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" +
				"\n" +
		"\t<rrm:"+ RDF_TYPE + " rdf:about=\"\">\n");		
		

		xmlContent.append("\t\t<dc:title>" +escapeXml(name) + "</dc:title>\n");
		// The description is appended unescaped because rdf:parseType Literal reads its content as
		// XML markup, so it must already be a well-formed XML fragment.
		xmlContent.append("\t\t<dc:description rdf:parseType=\"Literal\">" +description + "</dc:description>\n");
		xmlContent.append("\t\t<rrm:reviewInstructions>"+escapeXml(instructions)+"</rrm:reviewInstructions>\n");
		xmlContent.append("\t\t<rrm:reviewDueDate>"+escapeXml(dueDate) +"</rrm:reviewDueDate>\n");
		// Only the status is optional here; a null title, instructions or due date still produces
		// its element, holding the text null through escapeXml.
		if (reviewState != null) {
			xmlContent.append("\t\t<rrm:reviewStatus>"+reviewState.getText() +"</rrm:reviewStatus>\n");
		}

		for (ReviewArtifact artifact : reviewArtifacts.values()) {
			// Each artifact writes its own fragment, which lands inside the Review element before
			// the participant links.
			xmlContent.append(artifact.getXmlString()+"\n");
			
		}

		xmlContent.append("\n");
		for (String particpantURL : participants) {
			xmlContent.append("\t\t<rrm:participant rdf:resource=\"" + escapeXml(particpantURL) +"\" />\n");
		}
		xmlContent.append("\n\t</rrm:"+RDF_TYPE+">\n");
		xmlContent.append("</rdf:RDF>\n");
		return xmlContent.toString();
	}

	private static String escapeXml(String value) {
		// String.valueOf turns null into the text null instead of failing; each of the five XML
		// special characters becomes its entity, so a<b&c becomes a&lt;b&amp;c.
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	
}
