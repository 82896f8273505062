package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;

/**
 * Representation of the Review.
 * 
 */
public class Review extends UpdateableResourceBase {
	/**
	 * Appended to the RRM base namespace to form the type URL, and used as the element name in
	 * getXmlString.
	 */
	private static final String RDF_TYPE = "Review"; //$NON-NLS-1$
	private String name;
	private String description;
	private String instructions;
	private String dueDate;
	private String modifiedDate;
	private String createdBy;
	private ReviewStatus reviewState;
	private List<String> participants = new ArrayList<String>();
	/**
	 * Keyed by string, and a Hashtable rejects null keys and values. Iteration order is
	 * unspecified, so artifact order in the XML may vary.
	 */
	private Map<String, ReviewArtifact> reviewArtifacts 
		= new Hashtable<String, ReviewArtifact>();
	

	/**
	 * Gets the fully qualified URL that corresponds to the RDF Type for all Review Resources.
	 * @return The fully qualified URL that corresponds to the RDF Type for all Review Resources
	 */
	public static String getRdfTypeURL() {
		return XmlNamespaces.RRMBase.getURL() + RDF_TYPE;
	}
	
	/**
	 * Creates the new Review with a specified name
	 * 
	 * @param name The name of the Review
	 */
	public Review(String name) {
		this.name = name;
	}
	/**
	 * Sets the name of the Review.
	 * 
	 * @param name The name of the Review.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Gets the name of the Review.
	 * @return The name of the Review.
	 */
	public String getName() {
		return this.name;
	}
	/**
	 * Sets the Description of the Review.
	 * 
	 * @param description The Description of the Review.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Gets the Description of the Review.
	 * 
	 * @return The Description of the Review.
	 */
	public String getDescription() {
		return this.description;
	}
	/**
	 * Sets the instructions for the Review.
	 * 
	 * @param instructions The instructions for the Review.
	 */
	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
	/**
	 * Gets the instructions for the Review.
	 * 
	 * @return The instructions for the Review.
	 */
	public String getInstructions() {
		return this.instructions;
	}
	/**
	 * Sets the Due Date for the Review.
	 * 
	 * @param dueDate The Due Date for the Review as a String containing a dateTime value.
	 */
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	/**
	 * Gets the Due Date for the Review as a String containing the dateTime value.
	 */
	public String getDueDate() {
		return this.dueDate;
	}
	/**
	 * Sets the Modified Date for this Review.
	 * @param modifiedDate The Modified Date as a String containing a dateTime value.
	 */
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	/**
	 * Gets the Modified Date for this Review as a String containing a dateTime value.
	 * @return The Modified Date for this Review as a String containing a dateTime value.
	 */
	public String getModifiedDate() {
		return this.modifiedDate;
	}
	/**
	 * Sets the User ID of the person who created this Review.
	 * 
	 * @param createdBy The User ID of the person who created this Review.
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	/**
	 * Gets the User ID of the person who created this Review.
	 * @return The User ID of the person who created this Review.
	 */
	public String getCreatedBy() {
		return this.createdBy;
	}
	/**
	 * Sets the status of this Review.
	 * @param reviewState The status of this Review.
	 */
	public void setReviewState(ReviewStatus reviewState) {
		this.reviewState = reviewState;
	}
	/**
	 * Gets the status of this Review.
	 */
	public ReviewStatus getReviewState() {
		return this.reviewState;
	}
	

	/**
	 * Gets the Artifacts that have been included in this Review.
	 * 
	 * @return The Artifacts that have been included in this Review.
	 */
	public Map<String, ReviewArtifact> getReviewArtifacts() {
		// Returns the live map, so changes by callers alter what getXmlString writes.
		return reviewArtifacts;
	}
	
	/**
	 * Gets the participants of this Review as the list of their URLs.
	 * 
	 * @return The participants of this Review as the list of their URLs.
	 */
	public List<String> getParticipants() {
		// Returns the live list. Callers add participant URLs here directly.
		return participants;
	}
	
	
	/**
	 * Builds an RDF/XML document with an empty rdf:about, so the resource is relative to the
	 * document it is posted to. Field values are XML-escaped, except the description, which is
	 * written as XML markup. Null fields print as "null", and a null review state is left out.
	 */
	public String getXmlString() {
		StringBuffer xmlContent = new StringBuffer();				
		xmlContent.append(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
			"<rdf:RDF\n" + //$NON-NLS-1$
			"\txmlns:rrm=\"" + XmlNamespaces.RRMBase.getURL() + "\"\n" + //$NON-NLS-1$ //$NON-NLS-2$
			"\txmlns:dc=\"http://purl.org/dc/terms/\"\n" + //$NON-NLS-1$
			"\txmlns:h=\"http://www.w3.org/TR/REC-html40\"\n" + //$NON-NLS-1$
			"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" + //$NON-NLS-1$
			"\n" + //$NON-NLS-1$
			"\t<rrm:" + RDF_TYPE + " rdf:about=\"\">\n" //$NON-NLS-1$ //$NON-NLS-2$
			); 
		xmlContent.append("\t\t<dc:title>" + escapeXml(name) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// parseType Literal lets the description carry XML markup instead of plain text.
		xmlContent.append("\t\t<dc:description rdf:parseType=\"Literal\">" + description + "</dc:description>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		xmlContent.append("\t\t<rrm:reviewInstructions>" + escapeXml(instructions) + "</rrm:reviewInstructions>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		xmlContent.append("\t\t<rrm:reviewDueDate>" + escapeXml(dueDate) + "</rrm:reviewDueDate>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (reviewState != null) {
			xmlContent.append("\t\t<rrm:reviewStatus>" + reviewState.getText() + "</rrm:reviewStatus>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		for (ReviewArtifact artifact : reviewArtifacts.values()) {
			xmlContent.append(artifact.getXmlString() + "\n");		 //$NON-NLS-1$
		}
		xmlContent.append("\n"); //$NON-NLS-1$
		for (String particpantURL : participants) {
			xmlContent.append("\t\t<rrm:participant rdf:resource=\"" + escapeXml(particpantURL) + "\" />\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The closing tag is written literally and must match the opening one built from RDF_TYPE.
		xmlContent.append("\n\t</rrm:Review>\n</rdf:RDF>\n"); //$NON-NLS-1$
		return xmlContent.toString();
	}

	private static String escapeXml(String value) {
		return XMLUtil.escapeStringForXML(String.valueOf(value));
	}
	
	
}
