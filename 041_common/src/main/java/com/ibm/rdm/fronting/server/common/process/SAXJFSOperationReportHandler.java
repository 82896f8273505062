/*
 * SAX handler that reads an operation report. While parsing, it collects the report's
 * overallStatus, the text of each message element, the ids of action elements split by their
 * allowed flag, and a license-granted flag. The parser drives it through startElement, characters
 * and endElement. Callers read the getters after parsing ends. Elements are matched by local name
 * only.
 */
package com.ibm.rdm.fronting.server.common.process;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXJFSOperationReportHandler extends DefaultHandler {
	boolean inOperation_report;
	boolean inMessage;
	boolean inAction;
	private String overallStatus = null;
	private String currentMessage = null;
	private List<String> messages = new ArrayList<String>();
	/**
	 * Starts as true. Only a license-info element with granted="false" clears it, and nothing sets
	 * it back.
	 */
	private boolean licenseGranted = true;
	
	public List<String> getMessages() {
		return messages;
	}
	
	/**
	 * Puts a newline between messages but not after the last one, so ["a","b"] gives "a\nb" and an
	 * empty list gives "". A null message is appended as the text "null".
	 */
	public String getMessagesString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < messages.size(); i++) {
			buf.append(messages.get(i));
			if (i < messages.size() - 1) {
				buf.append("\n");
			}
		}
		return buf.toString();
	}
	
	private ArrayList<String> actionsNotAllowed = new ArrayList<String>();
	private ArrayList<String> actionsAllowed = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("operation-report".equals(localName)) { //$NON-NLS-1$
			inOperation_report = true;
			// Each operation-report start overwrites this, so the last report in the stream wins.
			overallStatus = attributes.getValue(uri, "overallStatus");
		} else if ("message".equals(localName)) { //$NON-NLS-1$
			inMessage = true;
			// Cleared here so that text from the previous message does not carry over into this
			// one.
			currentMessage = null;
		} else if ("action".equals(localName)) { //$NON-NLS-1$
			inAction = true;
			String actionId = attributes.getValue(uri, "actionId");
			// Any value other than "false" counts as allowed. Ids are kept in document order, and
			// duplicates are kept.
			if (attributes.getValue(uri, "allowed").equals("false")) {
				actionsNotAllowed.add(actionId);
			}
			else {
				actionsAllowed.add(actionId);
			}
		} else if ("license-info".equals(localName)) {
			if (attributes.getValue(uri, "granted").equals("false")) {
				licenseGranted = false;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if ("operation-report".equals(localName)) {
			inOperation_report = false;
		} else if ("message".equals(localName)) { //$NON-NLS-1$
			inMessage = false;
			// Adds the text collected from all characters() chunks. With no text it adds null.
			messages.add(currentMessage);
		} else if ("action".equals(localName)) { //$NON-NLS-1$
			inAction = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inMessage) {
			// Appends each chunk, so text that the parser splits into pieces is kept whole.
			String chunk = new String(ch, start, length);
			currentMessage = (currentMessage == null) ? chunk : currentMessage + chunk;
		}
	}

	/**
	 * Returns the handler's own list, so changes the caller makes show up here.
	 */
	public List<String> getActionsNotAllowed() {
		return actionsNotAllowed;
	}
	public String getOverallStatus() {
		return overallStatus;
	}
	public boolean getLicenseGranted() {
		return licenseGranted;
	}
	
}
