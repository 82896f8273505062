/*
 * Describes one link type (name, description, etag, about URL, an optional OSLC link type, and its
 * attribute types) and writes it out as an RDF/XML LinkType document. Attribute types are kept in
 * two maps: types defined inline, keyed by their about URL, and references to other types, keyed
 * by their resource URL. SAXLinkTypesHandler fills these objects when it parses, and getXmlString
 * reads them. The oslc_rm namespace and its element are written only when an OSLC link type has
 * been set.
 */
package com.ibm.rdm.fronting.server.common.link;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.HashMap;
import java.util.Map;

public class ClientLinkType {
	
	public static final String NAMESPACE__RRM = "http://www.ibm.com/xmlns/rrm/1.0/";
	
	private String name;
	private String description;
	private String etag;
	private String aboutUrl;
	private String oslcLinkType;

	/**
	 * Defined attribute types keyed by about URL; adding a second type with the same URL replaces
	 * the first.
	 */
	private Map<String, ClientRRMAttributeType> attributeTypes;
	/**
	 * Referenced attribute types keyed by resource URL; these are written only as pointers,
	 * without label or value type.
	 */
	private Map<String, ClientRRMAttributeType> attributeTypeRefs;
	
	public ClientLinkType(String name, String description) {
		this.name = name;
		this.description = description;
		this.attributeTypes = new HashMap<String, ClientRRMAttributeType>();
		this.attributeTypeRefs = new HashMap<String, ClientRRMAttributeType>();
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getAbout() {
		return aboutUrl;
	}

	public void setAbout(String linkTypeUrl) {
		this.aboutUrl = linkTypeUrl;
	}
	
	public String getEtag() {
		return etag;
	}

	public void setETag(String etag) {
		this.etag = etag;
	}

	public void setOslcLinkType(String oslcLinkType) {
		this.oslcLinkType = oslcLinkType;
	}
	
	public String getOslcLinkType() {
		return oslcLinkType;
	}
	
	/**
	 * Returns true for any non-null value, including an empty string.
	 */
	private boolean isOslcLinkType() {
		if (oslcLinkType != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * The key is read when the type is added, so setting the about URL afterwards does not move
	 * the entry.
	 */
	public void addAttributeType(ClientRRMAttributeType attrType) {
		attributeTypes.put(attrType.getAboutRefUrl(), attrType);
	}
	
	public void addAttributeTypeReference(ClientRRMAttributeType attrType) {
		attributeTypeRefs.put(attrType.getResourceRefUrl(), attrType);
	}
	
	/**
	 * Returns the live map, so changes made by a caller show up in later getXmlString output.
	 */
	public Map<String, ClientRRMAttributeType> getAttributeTypes() {
		return attributeTypes;
	}
	
	public Map<String, ClientRRMAttributeType> getAttributeTypeReferences() {
		return attributeTypeRefs;
	}
	
	/**
	 * Writes, in order: the header, the title, the optional description and OSLC link type, then
	 * defined attribute types, then references. The about URL and etag are not written, and
	 * rdf:about is left empty.
	 */
	public String getXmlString() {
		
		StringBuffer xmlContent = new StringBuffer();
		
		xmlContent.append(
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>\n" +
"<rdf:RDF\n"); 
	// Uses the same test as the oslcLinkType element below, so the oslc_rm prefix is declared
	// exactly when it is used.
	if ( isOslcLinkType() ) {
	xmlContent.append(
"	xmlns:oslc_rm=\"" + XmlNamespaces.OSLC_RM.getURL() + "\"\n");	
	}
	xmlContent.append(
"	xmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"\n" +
" 	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
"  	xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" +
"  	xmlns:dc=\"http://purl.org/dc/terms/\">\n");

		xmlContent.append('\n');
		
		xmlContent.append("	<rrm:LinkType rdf:about=\"\">\n");
		
		// A null name comes back null from escapeXml and is written as the text "null"; a null
		// description is left out.
		xmlContent.append("		<dc:title>" + escapeXml(name) + "</dc:title>\n");
		if (description != null) {
		xmlContent.append("		<dc:description>" + escapeXml(description) + "</dc:description>\n");
		}
		if ( isOslcLinkType() ) {
		xmlContent.append("		<oslc_rm:oslcLinkType>" + escapeXml(getOslcLinkType()) + "</oslc_rm:oslcLinkType>\n");	
		}
		
		// Each defined type is nested inline with its about URL, label and value type, in HashMap
		// iteration order.
		for (ClientRRMAttributeType attrType : attributeTypes.values()) {
			
			xmlContent.append("		<rrm:attribute>\n");
			
			xmlContent.append("			<rrm:AttributeType rdf:about=\"" + escapeXml(attrType.getAboutRefUrl()) + "\">\n");
			xmlContent.append("				<rdfs:label>" + escapeXml(attrType.getLabel()) + "</rdfs:label>\n");
			xmlContent.append("				<rrm:attributeValueType rdf:resource=\"" + escapeXml(attrType.getValueType()) + "\"/>\n");
			xmlContent.append("			</rrm:AttributeType>\n");
	
			xmlContent.append("		</rrm:attribute>\n");	
		}

		// References are written as empty rrm:attribute elements that point to the resource URL.
		for (ClientRRMAttributeType attrType : attributeTypeRefs.values()) {
			
			xmlContent.append("		<rrm:attribute rdf:resource=\"" + escapeXml(attrType.getResourceRefUrl()) + "\"/>\n");
		}
	
		xmlContent.append("\n	</rrm:LinkType>\n");
		
		xmlContent.append("</rdf:RDF>\n");
		
		return xmlContent.toString();
	}
	
	/**
	 * Escapes the same five characters as ClientLink.escapeXml and also passes null through
	 * unchanged.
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
