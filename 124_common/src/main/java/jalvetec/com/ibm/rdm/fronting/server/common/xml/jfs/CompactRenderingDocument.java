/*
 * Reads a compact rendering RDF/XML response, passed to the superclass, and pairs it with an
 * entity tag that the caller supplies separately. Each getter queries the parser from getXMLParser
 * on every call, and nothing is cached between calls. The title comes from the Dublin Core title,
 * with literal "&nbsp;" text turned into spaces. Icon and preview links come from the rdf:resource
 * attribute of elements in the presentation namespace. Preview sizes come from that namespace's
 * preferred_width and preferred_height attributes and are returned as raw strings.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs;

import java.io.InputStream;
import java.net.URI;

import org.w3c.dom.Element;

import jalvetec.com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.DC;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.RDF;

public class CompactRenderingDocument extends RDFXMLDocument {

	/**
	 * Kept exactly as passed to the constructor; the XML content never sets or changes it.
	 */
	private String eTag;
	
	public CompactRenderingDocument(InputStream xml, String eTag) {
		super(xml);
		
		this.eTag = eTag;
	}
	
	public String getETag() {
		return eTag;
	}
	
	public String getTitle() {
		// Reads the title through the superclass default-element lookup, then normalises literal
		// non-breaking-space entities.
		return replaceNonBreakingSpaces(getDefaultElementString(DC.NAMESPACE_URI, DC.TITLE));
	}
	
	/**
	 * Only the literal text "&nbsp;" is replaced; a real U+00A0 character passes through
	 * unchanged. Null stays null.
	 */
	private String replaceNonBreakingSpaces(String str) {
		return str != null ? str.replaceAll("&nbsp;", " ") : null;
	}
	
	public URI getIconURI() {
		
		// URI.create throws IllegalArgumentException for malformed text and NullPointerException
		// for null, so a bad icon reference surfaces as an exception rather than a null result.
		return URI.create(
				getXMLParser().getAttribute(
						getXMLParser().getElementByName(
								"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
								"icon"), 
						RDF.NAMESPACE_URI, 
						RDF.ATTR_RESOURCE));
	}

	
	/**
	 * Tests presence only: it returns true as soon as the element is found, whatever attributes
	 * that element carries.
	 */
	public boolean hasSmallPreview() {
		if (getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "smallPreview") != null){
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean hasLargePreview() {
		if (getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "largePreview") != null){
			return true;
		}
		else {
			return false;
		}
	}

	public URI getSmallPreviewURI() {
		
		return URI.create(
				getXMLParser().getAttribute(
						getXMLParser().getElementByName(
								"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
								"smallPreview"), 
						RDF.NAMESPACE_URI, 
						RDF.ATTR_RESOURCE));
	}
	
	/**
	 * Returns the attribute's raw text; no number parsing or unit handling happens here, so
	 * callers must parse values such as 300 themselves.
	 */
	public String getSmallPreviewPreferredWidth() {
		
		return getXMLParser().getAttribute(
				getXMLParser().getElementByName(
						"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
						"smallPreview"), 
				"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
				"preferred_width");
	}

	public String getSmallPreviewPreferredHeight() {
		
		return getXMLParser().getAttribute(
				getXMLParser().getElementByName(
						"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
						"smallPreview"), 
				"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
				"preferred_height");
	}

	/**
	 * Looks the element up first and returns null when it is absent, so callers may use this
	 * getter without calling hasLargePreview beforehand.
	 */
	public URI getLargePreviewURI() {
		
		Element element = getXMLParser().getElementByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "largePreview");
		if (element == null) {
			return null;
		}
		
		return URI.create(
				getXMLParser().getAttribute(
						element, 
						RDF.NAMESPACE_URI, 
						RDF.ATTR_RESOURCE));
	}
	
	public String getLargePreviewPreferredWidth() {
		
		return getXMLParser().getAttribute(
				getXMLParser().getElementByName(
						"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
						"largePreview"), 
				"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
				"preferred_width");
	}

	public String getLargePreviewPreferredHeight() {
		
		return getXMLParser().getAttribute(
				getXMLParser().getElementByName(
						"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
						"largePreview"), 
				"http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", 
				"preferred_height");
	}
	
}
