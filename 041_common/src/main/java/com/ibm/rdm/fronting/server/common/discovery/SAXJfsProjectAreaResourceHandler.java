/*
 * Turns a SAX stream of project areas into JFSProjectAreaResource objects using the same flag
 * pattern as the member handler. startElement raises a flag per known element and reads the
 * project name from an attribute, characters joins text chunks into the current fields, and
 * endElement of project-area builds one resource and clears the fields. The archived element is
 * parsed into a boolean instead of kept as text. Results are read through getParsedProjectAreas
 * after parsing and keep growing if the instance is reused.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXJfsProjectAreaResourceHandler extends DefaultHandler {

	// Internal state variables
	boolean inProjects;
	boolean inProject;
	boolean inUrl;
	boolean inSummary;
	boolean inDescription;
	boolean inRolesUrl;
	boolean inLinksUrl;
	boolean inMembersUrl;
	/**
	 * Unlike its name suggests, this only marks being inside an archived element; the parsed value
	 * is kept in currentArchived.
	 */
	boolean isArchived;

	// Project Area variables
	private String currentUrl = null;
	private String currentName = null;
	private String currentSummary = null;
	private String currentDescription = null;
	private String currentRolesUrl = null;
	private String currentLinksUrl = null;
	private String currentMembersUrl = null;
	/**
	 * Defaults to false and is set back to false after each project, so a project with no archived
	 * element counts as not archived.
	 */
	private boolean currentArchived;

	private List<JFSProjectAreaResource> jfsProjectAreaResources = new ArrayList<JFSProjectAreaResource>();

	/*
	 * Event Handlers
	 */
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if ("project-areas".equals(localName)) {
			inProjects = true;
		} else if ("project-area".equals(localName)) {
			inProject = true;
			// Looks up the name attribute by the element's namespace URI and local name; it is
			// null when no such attribute is found.
			currentName = attributes.getValue(uri, "name");
		} else if ("summary".equals(localName)) {
			inSummary = true;
		} else if ("description".equals(localName)) {
			inDescription = true;
		} else if ("url".equals(localName)) {
			// Matched by local name, so roles-url, links-url and members-url never trigger this
			// branch.
			inUrl = true;
		} else if ("roles-url".equals(localName)) {
			inRolesUrl = true;
		} else if ("links-url".equals(localName)) {
			inLinksUrl = true;
		} else if ("members-url".equals(localName)) {
			inMembersUrl = true;
		} else if ("archived".equals(localName)) {
			isArchived = true;
		}
	}

	public void endElement(String uri, String localName, String name) {
		if ("project-areas".equals(localName)) {
			inProjects = false;
		} else if ("project-area".equals(localName)) {
			// Argument order is name, summary, description, url, roles, links, members, archived,
			// which differs from the field order above and must match the JFSProjectAreaResource
			// constructor.
			JFSProjectAreaResource projectArea = new JFSProjectAreaResource(currentName, currentSummary, currentDescription, currentUrl, currentRolesUrl, currentLinksUrl, currentMembersUrl, currentArchived);
			currentName = null;
			currentSummary = null;
			currentDescription = null;
			currentUrl = null;
			currentRolesUrl = null;
			currentLinksUrl = null;
			currentMembersUrl = null;
			currentArchived = false;
			jfsProjectAreaResources.add(projectArea);
			inProject = false;
		}
		
		else if ("url".equals(localName)) {
			inUrl = false;
		} else if ("summary".equals(localName)) {
			inSummary = false;
		} else if ("description".equals(localName)) {
			inDescription = false;
		} else if ("roles-url".equals(localName)) {
			inRolesUrl = false;
		} else if ("links-url".equals(localName)) {
			inLinksUrl = false;
		} else if ("members-url".equals(localName)) {
			inMembersUrl = false;
		} else if ("archived".equals(localName)) {
			isArchived = false;
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (inProjects) {

		}
		// Each URL and text field joins its chunks because SAX may split one text node, e.g. "Team
		// " then "A" gives "Team A".
		if (inUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentUrl == null) {
				currentUrl = new String(text);
			} else {
				currentUrl = currentUrl + new String(text);
			}

		}
		if (inRolesUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentRolesUrl == null) {
				currentRolesUrl = new String(text);
			} else {
				currentRolesUrl = currentRolesUrl +  new String(text);
			}
		}
		if (inSummary) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentSummary == null) {
				currentSummary = new String(text);
			} else {
				currentSummary = currentSummary + new String(text);
			}
		}
		if (inDescription) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentDescription == null) {
				currentDescription = new String(text);
			} else {
				currentDescription = currentDescription + new String(text);
			}
		}
		if (inLinksUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentLinksUrl == null) {
				currentLinksUrl = new String(text);
			} else {
				currentLinksUrl = currentLinksUrl +  new String(text);
			}
		}
		if (inMembersUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentMembersUrl == null) {
				currentMembersUrl = new String(text);
			} else {
				currentMembersUrl = currentMembersUrl +  new String(text);
			}
		}
		// Each chunk is parsed alone and replaces the previous value; parseBoolean ignores case,
		// so "True" gives true and "yes" gives false.
		if (isArchived) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			String isArchivedString = new String(text);
			currentArchived = Boolean.parseBoolean(isArchivedString);
		}

	}

	/**
	 * Returns the internal list itself, one entry per closed project-area, in document order.
	 */
	public List<JFSProjectAreaResource> getParsedProjectAreas() {
		return jfsProjectAreaResources;
	}

}
