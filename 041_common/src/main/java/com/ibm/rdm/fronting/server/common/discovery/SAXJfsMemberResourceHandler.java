/*
 * Turns a SAX stream of project members into JFSMemberResource objects. startElement raises a flag
 * for the element just opened, characters appends text to the field of each raised flag, and
 * endElement of member builds a resource from the collected values and clears them. Elements are
 * matched by local name only, so any namespace prefix is accepted. After parsing, getParsedMembers
 * and getTotalMembers give the results, and they keep growing if the same instance parses again.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXJfsMemberResourceHandler extends DefaultHandler {

	// Internal state variables
	boolean inMembers;
	boolean inMember;
	boolean inUrl;
	boolean inUserId;
	boolean inFoafName;
	boolean inFoafMbox;
	boolean inFoafImg;
	
	boolean inRoleUrl;
	
	/**
	 * Recreated at every start tag, so it holds only the text seen since the latest start tag;
	 * only role-url reads it.
	 */
	private StringBuffer textOfElement;

	// Member variables
	private String currentUrl = null;
	private String currentUserId = null;
	private String currentFoafName = null;
	private String currentFoafMbox = null;
	private String currentFoafImg = null;
	/**
	 * A fresh list is made at each member start, so each built member keeps its own list of roles.
	 */
	private List<String> currentRoleUrls = null;

	private List<JFSMemberResource> jfsMemberResources = new ArrayList<JFSMemberResource>();

	/**
	 * Stays null when the members element has no total-members attribute.
	 */
	private Integer totalMembers;

	/*
	 * Event Handlers
	 */
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		textOfElement = new StringBuffer();
		if ("members".equals(localName)) {
			inMembers = true;
			// The attribute is looked up by qualified name, so it is found only when the document
			// uses the jp prefix; non-numeric text makes new Integer throw NumberFormatException.
			String totalMembersString = attributes.getValue("jp:total-members");
			if(totalMembersString != null){
				this.totalMembers = new Integer(totalMembersString);
			}
		} else if ("member".equals(localName)) {
			currentRoleUrls = new ArrayList<String>();
			inMember = true;
		} else if ("user-url".equals(localName)) {
			inUrl = true;
		} else if ("user-id".equals(localName)) {
			inUserId = true;
		} else if ("name".equals(localName)) {
			inFoafName = true;
		} else if ("mbox".equals(localName)) {
			inFoafMbox = true;
		} else if ("img".equals(localName)) {
			inFoafImg = true;
		} else if ("role-url".equals(localName)) {
			inRoleUrl = true;
		} 
	}

	public void endElement(String uri, String localName, String name) {
		if ("members".equals(localName)) {
			inMembers = false;
		} else if ("member".equals(localName)) {
			// Clearing the fields afterwards means a member missing an element gets null, not the
			// previous member's value; the role list is replaced at the next member start instead.
			JFSMemberResource member = new JFSMemberResource(currentUrl, currentUserId, currentFoafName, currentFoafMbox, currentFoafImg, currentRoleUrls);
			currentUrl = null;
			currentUserId = null;
			currentFoafName = null;
			currentFoafMbox = null;
			currentFoafImg = null;
			jfsMemberResources.add(member);
			currentFoafImg = null;
			inMember = false;
		} else if ("user-url".equals(localName)) {
			inUrl = false;
		} else if ("user-id".equals(localName)) {
			inUserId = false;
		} else if ("name".equals(localName)) {
			inFoafName = false;
		} else if ("mbox".equals(localName)) {
			inFoafMbox = false;
		} else if ("img".equals(localName)) {
			inFoafImg = false;
		} else if ("role-url".equals(localName)) {
			inRoleUrl = false;
			// A role-url must sit inside a member, since currentRoleUrls is null until the first
			// member start.
			currentRoleUrls.add(textOfElement.toString());
		}
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (inUrl) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentUrl == null) {
				currentUrl = new String(text);
			} else {
				currentUrl = currentUrl + new String(text);
			}
		}
		if (inUserId) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentUserId == null) {
				currentUserId = new String(text);
			} else {
				currentUserId = currentUserId + new String(text);
			}
		}
		if (inFoafName) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentFoafName == null) {
				currentFoafName = new String(text);
			} else {
				currentFoafName = currentFoafName +  new String(text);
			}
		}
		if (inFoafMbox) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentFoafMbox == null) {
				currentFoafMbox = new String(text);
			} else {
				currentFoafMbox = currentFoafMbox + new String(text);
			}
		}
		if (inFoafImg) {
			char[] text = new char[length];
			System.arraycopy(ch, start, text, 0, length);
			if (currentFoafImg == null) {
				currentFoafImg = new String(text);
			} else {
				currentFoafImg = currentFoafImg + new String(text);
			}
		}
		if (inRoleUrl) {
			// collected into the role URL list when the element ends
			textOfElement.append(ch, start, length);
		}

	}

	/**
	 * Returns the internal list itself, in document order.
	 */
	public List<JFSMemberResource> getParsedMembers() {
		return jfsMemberResources;
	}

	public Integer getTotalMembers() {
		return totalMembers;
	}

}
