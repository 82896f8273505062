/*
 * Reads a compact rendering RDF/XML response: its title, icon, and small and large preview links
 * and sizes, alongside an ETag that the caller supplies. The stream is handed to the
 * RDFXMLDocument base class. Each getter then queries the base class's XML parser afresh, finding
 * an element by namespace and local name and reading either its text or one of its attributes.
 * Nothing is cached, so repeated calls repeat the lookup and the getters can be called in any
 * order.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs;

import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import com.ibm.rdm.fronting.server.common.xml.constants.DC;
import com.ibm.rdm.fronting.server.common.xml.constants.RDF;

import java.io.InputStream;
import java.net.URI;

import org.w3c.dom.Element;

public class CompactRenderingDocument extends RDFXMLDocument {
		
	/**
	 * Kept only so getETag can return it; it plays no part in reading the XML.
	 */
	private String eTag;

	public CompactRenderingDocument(InputStream xml, String eTag) {
		super(xml);
		this.eTag = eTag;
	}
	
	public String getETag() {
		return this.eTag;
	}

	public String getTitle() {
		// The title goes through replaceNonBreakingSpaces, so "a&nbsp;b" is returned as "a b".
		return replaceNonBreakingSpaces(getDefaultElementString(DC.NAMESPACE_URI, DC.TITLE));
	}

	/**
	 * Only the literal text "&nbsp;" is replaced, not the U+00A0 character; null passes through so
	 * a missing title stays null.
	 */
	private String replaceNonBreakingSpaces(String str){
		if(str != null)
			return str.replaceAll("&nbsp;", " ");
		return null;
	}
	
	public URI getIconURI() {
		// URI.create throws IllegalArgumentException when the rdf:resource value does not parse as
		// a URI.
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "icon"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public boolean hasSmallPreview(){
		// Only the presence of the element decides the answer; its attributes and content are not
		// read.
		if(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "smallPreview") != null)
			return true;
		return false;
		
	}

	public boolean hasLargePreview(){
		if(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "largePreview") != null)
			return true;
		return false;
		
	}
	
	public URI getSmallPreviewURI(){
		return URI.create(getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "smallPreview"), RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public String getSmallPreviewPreferredWidth(){
		// Returned as the raw attribute string with no numeric parsing, so a caller gets "200"
		// rather than an int. The attribute is in the presentation namespace, not the RDF one.
		return getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "smallPreview"), "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "preferred_width");
	}

	public String getSmallPreviewPreferredHeight(){
		return getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "smallPreview"), "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "preferred_height");
	}
	
	public URI getLargePreviewURI(){
		Element large = getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "largePreview");
		// Unlike getSmallPreviewURI, this checks for the element first and returns null when there
		// is no largePreview element.
		if(large == null) return null;
		return URI.create(getXMLParser().getAttribute(large, RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
	}
	
	public String getLargePreviewPreferredWidth(){
		return getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "largePreview"), "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "preferred_width");
	}

	public String getLargePreviewPreferredHeight(){
		return getXMLParser().getAttribute(getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "largePreview"), "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "preferred_height");
	}
}
