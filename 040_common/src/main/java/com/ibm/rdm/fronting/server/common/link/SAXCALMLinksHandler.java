/*
 * SAX handler that turns an RDF/XML document of links into ClientLink objects. startElement sets a
 * flag for each known element and takes URLs from rdf:resource attributes. characters gathers
 * label and attribute text and parses the created date. When an rrm:Link element closes, a
 * ClientLink is built from everything gathered and the per-link state is cleared. Links collect in
 * document order and are read with getParsedLinks, so each instance serves one parse.
 */
package com.ibm.rdm.fronting.server.common.link;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXCALMLinksHandler extends DefaultHandler {
	
	boolean inRDFElement;
	boolean inLinkElement;
	boolean inHasLinkTypeElement;
	boolean inCreatedElement;
	boolean inLabelElement;
	boolean inSourceURLElement;
	boolean inTargetURLElement;
	boolean inAttributeValueElement;
	
	String rdfLabel;
	String rrmLink;
	String rrmLinkType;
	Date dcCreated;
	
	/** namespace URI plus local name of the attribute value element currently being read
	 */
	String currentAttributeValueName;
	
	List<String> sourceURLs = new ArrayList<String>();
	List<String> targetURLs = new ArrayList<String>();	
	
	/** map of 
	 * {key = urlOfAttributeType
	 * , value = valueOfAttribute}
	 */
	Map<String, String> attributeValues = new HashMap<String, String>();
	
	List<ClientLink> clientLinks = new ArrayList<ClientLink>();

	/**
	 * Elements are matched by local name only, so the namespace of known names does not matter.
	 * Any element not listed, including unknown wrappers, is treated as an attribute value.
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
	
		/* <rdf:RDF> */
		if ("RDF".equals(localName)) {
			
			this.inRDFElement = true;

		/* <rrm:Link> */
		} else if ("Link".equals(localName)) {
			
			this.inLinkElement = true;
			
		/* <rdfs:label> */
		} else if ("label".equals(localName)) {

			this.inLabelElement = true;
			this.rdfLabel = null;

		/* <dc:created> */
		} else if ("created".equals(localName)) {
			
			this.inCreatedElement = true;
			
		/* <rrm:hasLinkType> */
		} else if ("hasLinkType".equals(localName)) {
			
			this.inHasLinkTypeElement = true;
			// getValue with a qualified name finds the attribute only when it is written with the
			// rdf prefix; otherwise the stored URL is null.
			this.rrmLinkType = attributes.getValue("rdf:resource");
			
		/* <rrm:linkSource> */
		} else if ("linkSource".equals(localName)) {
			
			this.inSourceURLElement = true;
			this.sourceURLs.add(attributes.getValue("rdf:resource"));
			
		/* <rrm:linkTarget> */
		} else if ("linkTarget".equals(localName)) {
			
			this.inTargetURLElement = true;
			this.targetURLs.add(attributes.getValue("rdf:resource"));
			
		/* <attr:[attrName]> */
		} else {
			
			this.inAttributeValueElement = true;
			this.currentAttributeValueName = uri + localName;
			this.attributeValues.remove(this.currentAttributeValueName);
		}
	}
	
	public void endElement(String uri, String localName, String name) {
		
		/* </rdf:RDF> */
		if ("RDF".equals(localName)) {
			
			this.inRDFElement = false;
			
		/* </rrm:Link> */
		} else if ("Link".equals(localName)) {
			
			this.inLinkElement = false;
			
			// Built from the state gathered since the previous Link ended; the about URL and etag
			// are never set here.
			ClientLink parsedLink = new ClientLink();
			parsedLink.setLabel(this.rdfLabel);
			parsedLink.setLinkTypeUrl(this.rrmLinkType);
			parsedLink.setCreated(this.dcCreated);
			for (String sourceURL : sourceURLs) {
				parsedLink.addSourceUrl(sourceURL);
			}
			for (String targetURL : targetURLs) {
				parsedLink.addTargetUrl(targetURL);
			}			
			for (String attrValueKey : attributeValues.keySet()) {
				parsedLink.putAttributeValue(attrValueKey, attributeValues.get(attrValueKey));
			}
			clientLinks.add(parsedLink);
			
			// Cleared so that the next Link does not inherit this link's label, type, URLs or
			// attributes.
			this.rdfLabel = null;
			this.rrmLinkType = null;
			this.sourceURLs.clear();
			this.targetURLs.clear();
			this.attributeValues.clear();
			
		/* </rrm:hasLinkType> */
		} else if ("hasLinkType".equals(localName)) {
			
			this.inHasLinkTypeElement = false;
			
		/* </dc:created> */
		} else if ("created".equals(localName)) {
			
			this.inCreatedElement = false;
		
		/* </rdfs:label> */
		} else if ("label".equals(localName)) {
	
			this.inLabelElement = false;
			
		/* </rrm:linkSource> */
		} else if ("linkSource".equals(localName)) {
			
			this.inSourceURLElement = false;
			
		/* </rrm:linkTarget> */
		} else if ("linkTarget".equals(localName)) {
			
			this.inTargetURLElement = false;
	
		/* </attr:[attrName]> */
		} else {
			
			this.inAttributeValueElement = false;
		}
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		/* <rdfs:label> */
		if (inLabelElement) {
		
			// characters may arrive in several chunks; each chunk is appended to the previous ones.
			String chunk = getString(ch, start, length);
			// For example, chunks "Req" and "uires" give the label "Requires". The label is reset
			// to null at each label start tag.
			this.rdfLabel = this.rdfLabel == null ? chunk : this.rdfLabel + chunk;
		}
		if (inCreatedElement) {
			
			// Each chunk is parsed on its own against the pattern year-month-day, "T",
			// hours:minutes:seconds.milliseconds, then a literal "Z".
			this.dcCreated = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", getString(ch, start, length));
		}
		if (inAttributeValueElement) {
		
			String chunk = getString(ch, start, length);
			String previous = attributeValues.get(this.currentAttributeValueName);
			// Chunks are concatenated under the current key in the same way as the label.
			attributeValues.put(this.currentAttributeValueName, previous == null ? chunk : previous + chunk);
		}
	}
	
	/**
	 * Copies the slice out because a SAX parser may reuse the char array between callbacks.
	 */
	private String getString(char[] ch, int start, int length) {
		
		char[] text = new char[length];
		System.arraycopy(ch, start, text, 0, length);
		return new String(text);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<ClientLink> getParsedLinks() {
		return this.clientLinks;
	}
	
}
