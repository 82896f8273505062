/*
 * Holds the metadata of one artifact in a review as plain strings and writes it out as an RDF/XML
 * fragment, a rrm:hasArtifactReview element wrapping one rrm:ReviewArtifact. getXmlString writes a
 * child element only for each field that is non-null, and passes every value through escapeXml
 * first, so setters may be called in any order or skipped. getRdfTypeURL joins the RRMBase
 * namespace URL with the local type name.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class ReviewArtifact {

	private final static String RDF_TYPE = "ReviewArtifact";
	
	private String contentType;
	private String lastModifiedBy;
	private String lastModified;
	private String name;
	private String revisionResourceURL;
	private String resourceURL;
	private String id;
	
	public static String getRdfTypeURL() {
		return XmlNamespaces.RRMBase.getURL() + RDF_TYPE;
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

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModified() {
		return lastModified;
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
		this.id = rdfId;
	}

	public String getRdfId() {
		return id;
	}
	
	/**
	 * Builds an XML string representation of the artifact review item
	 * @return xml string for this review artifact
	 */
	public String getXmlString() {
		StringBuffer xmlContent = new StringBuffer();
		
		// The rdf:ID attribute is written only when an id is set; setRdfId("a1") yields
		// <rrm:ReviewArtifact rdf:ID="a1">, while a null id yields a bare <rrm:ReviewArtifact>.
		xmlContent.append("<rrm:hasArtifactReview>\n\t<rrm:ReviewArtifact" + (id != null ? " rdf:ID=\"" + escapeXml(id) + "\"" : "") + ">\n");
		
		if (name != null) xmlContent.append("\t\t<dc:title>" + escapeXml(name) + "</dc:title>\n");
		if (contentType != null) xmlContent.append("\t\t<dc:format>" + escapeXml(contentType) + "</dc:format>\n");
		// Contributor, artifact and revision values go into rdf:resource attributes rather than
		// element text, so their double quotes must be escaped as &quot; to keep the attribute
		// intact.
		if (lastModifiedBy != null) xmlContent.append("\t\t<dc:contributor rdf:resource=\"" + escapeXml(lastModifiedBy) + "\" />\n");
		if (lastModified != null) xmlContent.append("\t\t<dc:modified>" + escapeXml(lastModified) + "</dc:modified>\n");
		if (resourceURL != null) xmlContent.append("\t\t<rrm:artifact rdf:resource=\"" + escapeXml(resourceURL) + "\" />\n");
		if (revisionResourceURL != null) xmlContent.append("\t\t<rrm:artifactRevision rdf:resource=\"" + escapeXml(revisionResourceURL) + "\" />\n");
		// The closing tags are written unconditionally, so with every field null the result is
		// still a balanced, empty ReviewArtifact element.
		xmlContent.append("\t</rrm:ReviewArtifact>\n</rrm:hasArtifactReview>\n");
		
		return xmlContent.toString();
	}

	/**
	 * Null passes through as null; getXmlString leaves unset fields out of the XML.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each character is examined once and replaced by at most one entity, so nothing is
			// escaped twice; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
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
