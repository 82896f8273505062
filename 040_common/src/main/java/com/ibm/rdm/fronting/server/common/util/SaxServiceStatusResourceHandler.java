/*
 * SAX handler that collects the text of status and service elements, matched by local name, into
 * two buffers. Text from every matching element is appended and the buffers are never cleared, so
 * two status elements give their texts joined, and getStatus returns an empty string when none
 * appears.
 */
package com.ibm.rdm.fronting.server.common.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxServiceStatusResourceHandler extends DefaultHandler {
	
	public static final String RUNNING_STATUS = "running";   
	public static final String STARTRUP_STATUS = "startup";   
	public static final String DISABLED_STATUS = "disabled";
	
	boolean inService;
	
	boolean inStatus;
	
	
	StringBuilder service = new StringBuilder();
	StringBuilder status = new StringBuilder();

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// Local names are filled in only by a namespace-aware parser, such as those from
		// SAXParserUtil.
		if ("status".equals(localName))
			inStatus = true;

		else if ("service".equals(localName))
			inService = true;
	}

	public void endElement(String uri, String localName, String name) {
		if ("status".equals(localName))
			inStatus = false;
		else if ("service".equals(localName)) 
			inService = false;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inService) {
			char tempChars[] = new char[length];
			System.arraycopy(ch, start, tempChars, 0, length);
			service.append(tempChars);
		}
		if (inStatus) {
			char tempChars[] = new char[length];
			System.arraycopy(ch, start, tempChars, 0, length);
			status.append(tempChars);
		}
	}
	
	public String getStatus() {
		return status.toString();
	}
}
