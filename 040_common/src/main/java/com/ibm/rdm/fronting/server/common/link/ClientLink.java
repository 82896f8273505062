/*
 * Holds the data of one link (label, about URL, link type URL, etag, created date, source and
 * target URLs, and attribute values keyed by attribute type URL) and writes it out as an RDF/XML
 * document. Sources, targets and attribute values are changed only through the add and put
 * methods, because their getters return new collections. getXmlString reads the link type URL
 * twice, for the attr namespace and for rrm:hasLinkType, so it is written as the text "null" in
 * both places when it is unset.
 */
package com.ibm.rdm.fronting.server.common.link;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientLink {
	
	/**
	 * Same URI as the rrm prefix that getXmlString writes out literally.
	 */
	public static final String NAMESPACE__RRM = "http://www.ibm.com/xmlns/rrm/1.0/";
	public static final String CONTENT_TYPE_RDF = "application/rdf+xml";
	
	private String label;
	private String aboutURL;
	private String linkTypeUrl;
	private String etag;
	
	private Date created;
	
	private List<String> sources;
	private List<String> targets;
	
	/** map of 
	 * {key = urlOfAttributeType
	 * , value = valueOfAttribute}
	 */
	private Map<String,String> attributeValues = new HashMap<String,String>();

	/**
	 * The lists start empty, so a link with no sources or targets writes no linkSource or
	 * linkTarget elements.
	 */
	public ClientLink() {
		sources = new ArrayList<String>();
		targets = new ArrayList<String>();
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public String getAbout() {
		return aboutURL;
	}

	public void setAbout(String URL) {
		this.aboutURL = URL;
	}
	
	public String getLinkTypeUrl() {
		return linkTypeUrl;
	}

	public void setLinkTypeUrl(String linkTypeUrl) {
		this.linkTypeUrl = linkTypeUrl;
	}
	
	public String getEtag() {
		return etag;
	}

	public void setETag(String etag) {
		this.etag = etag;
	}
	
	public void addSourceUrl(String sourceURL) {
		sources.add(sourceURL);
	}
	
	/**
	 * Copies element by element, so adding to or clearing the returned list leaves this link
	 * unchanged.
	 */
	public List<String> getSourceURLs() {
		List<String> sourcesCopy = new ArrayList<String>();
		for (String sourceUrl : sources) {
			sourcesCopy.add(sourceUrl);
		}
		return sourcesCopy;
	}
	
	public void addTargetUrl(String targetURL) {
		targets.add(targetURL);
	}
	
	public List<String> getTargetURLs() {
		List<String> targetsCopy = new ArrayList<String>();
		for (String targetUrl : targets) {
			targetsCopy.add(targetUrl);
		}
		return targetsCopy;
	}
	
	public void putAttributeValue(String attributeTypeUrl, String attributeValue) {
		attributeValues.put(attributeTypeUrl, attributeValue);
	}
	
	/**
	 * A new map is built on each call; changing it does not change this link, although the String
	 * values are the same objects.
	 */
	public Map<String,String> getAttributeValues() {
		Map<String,String> attributeValuesCopy = new HashMap<String,String>();
		for (String key : attributeValues.keySet()) {
			attributeValuesCopy.put(key, attributeValues.get(key));
		}
		return attributeValuesCopy;
	}
	
	/**
	 * Writes, in order: the header with the attr prefix bound to the link type URL plus "#", then
	 * hasLinkType, the label, one linkSource per source, one linkTarget per target, and one attr
	 * element per attribute. The about URL, etag and created date are not written, and rdf:about
	 * is left empty.
	 */
	public String getXmlString() {
		
		StringBuffer xmlContent = new StringBuffer();
		
		xmlContent.append(
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>\n" +
"<rdf:RDF\n" +
"	xmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"\n" +
"	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
"	xmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\"\n" +
"	xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" +
"	xmlns:attr=\"" + escapeXml(linkTypeUrl) + "#\">\n" );

		xmlContent.append('\n');
		
		xmlContent.append("	<rrm:Link rdf:about=\"\">\n");
		
		xmlContent.append("		<rrm:hasLinkType rdf:resource=\"" + escapeXml(linkTypeUrl) + "\" />\n");
		
		// A null label is written as an empty rdfs:label rather than as the text "null".
		String label = this.label;
		if (null == label) {
			label = "";
		}
		xmlContent.append("		<rdfs:label>" + escapeXml(label) + "</rdfs:label>\n");
		
		for (String sourceURL : sources) {
			xmlContent.append("		<rrm:linkSource rdf:resource=\"" + escapeXml(sourceURL) + "\" />\n");
		}
		
		for (String targetUrl : targets) {			
			xmlContent.append("		<rrm:linkTarget rdf:resource=\"" + escapeXml(targetUrl) + "\" />\n");
		}	
		
		// Attribute elements come out in HashMap iteration order, not in the order they were put.
		for (String attrValKey : attributeValues.keySet()) {
			
			String attrTypeName = attrValKey.substring(attrValKey.indexOf("#") + 1);
			String val = attributeValues.get(attrValKey);
			
			xmlContent.append("		<attr:" + attrTypeName + ">" + escapeXml(val) + "</attr:" + attrTypeName + ">\n");
		}
		
		xmlContent.append("\n	</rrm:Link>\n");
		
		xmlContent.append("</rdf:RDF>\n");
		
		return xmlContent.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entity references, so a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;. Null comes back as null, which string concatenation writes as "null".
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
