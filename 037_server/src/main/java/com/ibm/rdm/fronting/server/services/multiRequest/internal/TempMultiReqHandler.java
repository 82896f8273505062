/*
 * Turns an XML document of MultiRequest elements into a list of MultiRequestInfo objects as a SAX
 * parser walks it. startElement raises a flag for each element it recognises and, for each
 * MultiRequest, starts a new MultiRequestInfo that takes its location from the rdf:about
 * attribute. characters collects text only while inside a leaf element, and endElement copies that
 * text into the current request or into the pending header name or value, then clears it. Closing
 * an httpHeader stores the pending name and value on the request, and closing a MultiRequest
 * appends the request to the list that getMultiRequests returns once parsing is done.
 */
package com.ibm.rdm.fronting.server.services.multiRequest.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TempMultiReqHandler extends DefaultHandler {

	/**
	 * Elements are matched on both local name and namespace URI, and SAX fills these in only when
	 * the parser is namespace-aware; otherwise no element matches.
	 */
	private static final String rdfNs = XmlNamespaces.Rdf.getURL();
	private static final String rrmMultiNs = XmlNamespaces.RRMMultiRequest.getURL();

	boolean inRDFElement;
	boolean inRequestElement;
	boolean inMethodElement;
	boolean inHeaderElement;
	boolean inHeaderNameElement;
	boolean inHeaderValueElement;
	boolean inContentTypeElement;
	boolean inRequestContentElement;

	/**
	 * Text buffer shared by every leaf element. It is replaced with a new buffer after each leaf
	 * element closes, so text from one element never carries into the next.
	 */
	StringBuffer textOfElement = new StringBuffer();
	String currentLocation;
	
	String currentMethod;
	String currentHeaderName;
	String currentHeaderValue;
	String currentContentType;
	String currentRequestContent;

	/**
	 * Request that child elements write into. It is set when a MultiRequest opens, so child
	 * elements are expected to appear inside one; before the first MultiRequest it is null.
	 */
	MultiRequestInfo currentMultiRequest;
	ArrayList<MultiRequestInfo> multiRequests = new ArrayList<>();

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("RDF".equals(localName) && rdfNs.equals(uri)) {
			inRDFElement = true;
		} else if ("MultiRequest".equals(localName) && rrmMultiNs.equals(uri)) {
			inRequestElement = true;
			this.currentMultiRequest = new MultiRequestInfo();

			// getValue gives null when the rdf:about attribute is absent, so the location can be
			// null.
			String location = attributes.getValue(rdfNs, "about");
			this.currentMultiRequest.setLocation(location);
		} else if ("httpMethod".equals(localName) && rrmMultiNs.equals(uri)) {
			inMethodElement = true;
		} else if ("httpHeaderName".equals(localName) && rrmMultiNs.equals(uri)) {
			inHeaderNameElement = true;
		} else if ("httpHeaderValue".equals(localName) && rrmMultiNs.equals(uri)) {
			inHeaderValueElement = true;
		} else if ("httpHeader".equals(localName) && rrmMultiNs.equals(uri)) {
			inHeaderElement = true;
		} else if ("contentType".equals(localName) && rrmMultiNs.equals(uri)) {
			inContentTypeElement = true;
		} else if ("requestContent".equals(localName) && rrmMultiNs.equals(uri)) {
			inRequestContentElement = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if ("RDF".equals(localName) && rdfNs.equals(uri)) {
			inRDFElement = false;

		} else if ("MultiRequest".equals(localName) && rrmMultiNs.equals(uri)) {
			inRequestElement = false;

			multiRequests.add(currentMultiRequest);
		} else if ("httpMethod".equals(localName) && rrmMultiNs.equals(uri)) {
			inMethodElement = false;

			currentMultiRequest.setMethod(textOfElement.toString());
			textOfElement = new StringBuffer();
		} else if ("httpHeaderName".equals(localName) && rrmMultiNs.equals(uri)) {
			inHeaderNameElement = false;

			currentHeaderName = textOfElement.toString();
			textOfElement = new StringBuffer();
		} else if ("httpHeaderValue".equals(localName) && rrmMultiNs.equals(uri)) {
			inHeaderValueElement = false;

			currentHeaderValue = textOfElement.toString();
			textOfElement = new StringBuffer();
		} else if ("httpHeader".equals(localName) && rrmMultiNs.equals(uri)) {
			inHeaderElement = false;

			// Stores the name and value captured by the httpHeaderName and httpHeaderValue
			// children that closed before this element.
			currentMultiRequest.getHeaders().put(currentHeaderName, currentHeaderValue);
		} else if ("contentType".equals(localName) && rrmMultiNs.equals(uri)) {
			inContentTypeElement = false;

			currentContentType = textOfElement.toString();
			textOfElement = new StringBuffer();
			currentMultiRequest.setContentType(currentContentType);
		} else if ("requestContent".equals(localName) && rrmMultiNs.equals(uri)) {
			inRequestContentElement = false;

			currentRequestContent = textOfElement.toString();
			textOfElement = new StringBuffer();
			currentMultiRequest.setContent(currentRequestContent);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one element's text across several calls, so the text is appended rather
		// than assigned. Whitespace and text outside the five leaf elements is dropped.
		if (inMethodElement || inHeaderNameElement || inHeaderValueElement || inRequestContentElement || inContentTypeElement) {
			textOfElement.append(ch, start, length);
		}
	}
	
	/**
	 * Returns the handler's own list, which is complete only after the parse has finished.
	 */
	public List<MultiRequestInfo> getMultiRequests() {
		return multiRequests;
	}

}
