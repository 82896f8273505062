/*
 * SAX handler that gathers a folder's name, summary and parent text, and the text of each resource
 * element into a list. startElement sets the flag for the element entered and clears its stored
 * text, characters appends text while a flag is set, and endElement clears the flag. Closing a
 * resource also adds its text to the list. Elements are matched on the qualified name, so a
 * prefixed name such as x:resource does not match.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXFolderResourcesHandler extends DefaultHandler {
	
	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getParent() {
		return parent;
	}

	public List<String> getFolderResources() {
		return folderResources;
	}

	boolean inTitle;
	
	boolean inSummary;
	
	boolean inParent;
	
	boolean inFolderResources;
	
	boolean inResource;

	
	private String currentFolderResource = null;
	
	private String title = null;
	
	private String summary = null;
	
	private String parent = null;

	private List<String> folderResources = null;
	
	/**
	 * The list is created here and never cleared, so reusing the handler for a second document
	 * adds to the first one's list.
	 */
	public SAXFolderResourcesHandler() {
		super();
		title = null;
		summary = null;
		parent = null;
		folderResources = new ArrayList<String>();
	}


	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if ("folderResources".equals(name))
			inFolderResources = true;

		else if ("resource".equals(name)) {
			inResource = true;
			// Cleared on each resource so that each entry starts from empty.
			currentFolderResource = null;
		} else if ("name".equals(name)) {
			inTitle = true;
			// Clearing here means that when several name elements appear, the last one's text is
			// kept; summary and parent work the same way.
			title = null;
		} else if ("summary".equals(name)) {
			inSummary = true;
			summary = null;
		} else if ("parent".equals(name)) {
			inParent = true;
			parent = null;
		}
	}

	public void endElement(String uri, String localName, String name) {
		if ("folderResources".equals(name))
			inFolderResources = false;
		else if ("resource".equals(name)) {
			// The entry is added even when no text arrived, in which case it is null.
			inResource = false;
			//store it
			folderResources.add(currentFolderResource);
			
		} else if ("name".equals(name)) {
			inTitle = false;
		} else if ("summary".equals(name)) {
			inSummary = false;
		} else if ("parent".equals(name)) {
			inParent = false;
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Resource text counts only while inside folderResources.
		if (inResource && inFolderResources) {
			// Text arriving in several chunks is joined; the fields below work the
			// same way.
			currentFolderResource = join(currentFolderResource, ch, start, length);
		}
		if (inTitle) {
			title = join(title, ch, start, length);
		}
		if (inSummary) {
			summary = join(summary, ch, start, length);
		}
		if (inParent) {
			parent = join(parent, ch, start, length);
		}
	}

	/**
	 * Appends a chunk of character data to the text gathered so far, which is null at the start
	 * of the element.
	 */
	private static String join(String text, char[] ch, int start, int length) {
		String chunk = new String(ch, start, length);
		// Example: chunks "ab" then "cd" turn null into "ab" and then "abcd".
		return text == null ? chunk : text + chunk;
	}
}
