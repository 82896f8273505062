/*
 * Holds the values of one artifact under review and writes them as an RDF/XML fragment. The
 * fragment is a hasArtifactReview element that wraps a ReviewArtifact node. It is built from
 * whichever fields the setters have filled, so set the fields before calling getXmlString.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class ReviewArtifact {

	/**
	 * Local name of the RDF type. getRdfTypeURL appends it to the RRMBase namespace URL.
	 */
	private static final String RDF_TYPE = "ReviewArtifact";
	private String contentType;
	private String lastModifiedBy;
	private String lastModified;
	private String name;
	private String revisionResourceURL;
	private String resourceURL;
	private String id;

	public ReviewArtifact() {
	}
	
	/**
	 * Builds the full type URI by joining the RRMBase namespace URL and RDF_TYPE with no
	 * separator, so the namespace string must already end in its own delimiter.
	 */
	public static String getRdfTypeURL() {
		StringBuilder rdfType = new StringBuilder(String.valueOf(XmlNamespaces.RRMBase.getURL())).append(RDF_TYPE);
		return rdfType.toString();
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public String getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public void setRevisionResourceUrl(String revisionResourceURL) {
		this.revisionResourceURL = revisionResourceURL;
	}

	public String getRevisionResourceUrl() {
		return revisionResourceURL;
	}
	
	public void setResourceUrl(String resourceURL) {
		this.resourceURL = resourceURL;
	}

	public String getResourceUrl() {
		return resourceURL;
	}	
	
	public void setRdfId(String rdfId) {
		id = rdfId;
	}
	
	public String getRdfId() {
		return id;
	}
	
	/**
	 * Writes the child elements in a fixed order: title, format, contributor, modified, artifact,
	 * artifactRevision. Fields holding URLs go out as rdf:resource attributes, and the other
	 * fields go out as element text. With no fields set, the result is just the two wrapper
	 * elements with an empty ReviewArtifact.
	 */
	public String getXmlString() {
		StringBuffer xmlContent = new StringBuffer();
		// Every field is escaped, so a name such as A&B is written as A&amp;B and cannot break the
		// element or attribute quoting. Unset fields are left out.
		xmlContent.append("<rrm:hasArtifactReview>\n" + "\t<rrm:ReviewArtifact"
			+ (id != null ? " rdf:ID=\"" + escapeXml(id) + "\"" : "") + ">\n");
		if (name != null) xmlContent.append("\t\t<dc:title>" + escapeXml(name) + "</dc:title>\n");
		if (contentType != null) xmlContent.append("\t\t<dc:format>" + escapeXml(contentType) + "</dc:format>\n");
		if (lastModifiedBy != null) xmlContent.append("\t\t<dc:contributor rdf:resource=\"" + escapeXml(lastModifiedBy)
			+ "\" />\n");
		if (lastModified != null) xmlContent.append("\t\t<dc:modified>" + escapeXml(lastModified) + "</dc:modified>\n");
		if (resourceURL != null) xmlContent.append("\t\t<rrm:artifact rdf:resource=\"" + escapeXml(resourceURL)
			+ "\" />\n");
		if (revisionResourceURL != null) xmlContent.append("\t\t<rrm:artifactRevision rdf:resource=\""
			+ escapeXml(revisionResourceURL) + "\" />\n");
		xmlContent.append("\t</rrm:ReviewArtifact>\n"
			+ "</rrm:hasArtifactReview>\n");
		return xmlContent.toString();
	}

	/**
	 * Replaces each of the five XML-special characters with its entity and copies every other
	 * character as it is. For example, <a href='x'> becomes &lt;a href=&apos;x&apos;&gt;.
	 * String.valueOf would turn null into "null", but getXmlString only calls this after its own
	 * null checks.
	 */
	private static String escapeXml(String value) {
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
