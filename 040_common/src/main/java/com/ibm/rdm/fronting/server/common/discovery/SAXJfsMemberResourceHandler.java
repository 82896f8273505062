/*
 * Turns a members XML stream into a list of JFSMemberResource objects as a SAX parser reports
 * start, text and end events. startElement raises a flag for the element just opened, characters
 * appends text to the value for each raised flag, and endElement clears the flag. Closing a member
 * element builds one JFSMemberResource from the gathered values and resets them. The handler keeps
 * state across events, so one instance serves one parse, and getParsedMembers returns the
 * accumulated list afterwards.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser to parse the members given the following XML.
 *
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 * <members>
 *     <member url="...">
 *         <user-url>...</user-url>
 *         <user-id>...</user-id>
 *         <foaf:name>...</foaf:name>
 *         <foaf:mbox>...</foaf:mbox>
 *         <foaf:img>...</foaf:img>
 *         <role-url>...</role-url>
 *         <role-url>...</role-url>
 *     </member>
 * </members>
 *
 */
public class SAXJfsMemberResourceHandler extends DefaultHandler {
    /**
     * Flags are matched on localName, which drops any prefix, so foaf:name sets inFoafName, as
     * would any other element whose local name is name; a SAX parser supplies localName only when
     * namespace processing is on.
     */
    boolean inMembers;
    boolean inMember;
    boolean inUrl;
    boolean inUserId;
    boolean inFoafName;
    boolean inFoafMbox;
    boolean inFoafImg;
    boolean inRoleUrl;

    /**
     * Holds role-url text only; startElement replaces it on every element, so it holds just the
     * text of the element most recently opened.
     */
    private StringBuffer textOfElement;
    private String currentUrl       = null;
    private String currentUserId    = null;
    private String currentFoafName  = null;
    private String currentFoafMbox  = null;
    private String currentFoafImg   = null;
    private List<String> currentRoleUrls = null;

    private List<JFSMemberResource> jfsMemberResources = new ArrayList<JFSMemberResource>();

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws  SAXException {

        textOfElement = new StringBuffer();

        if ("members".equals(localName)) {
            this.inMembers = true;
        } else if ("member".equals(localName))  {
            // Each member gets a fresh role list, which the built JFSMemberResource keeps after
            // the member closes.
            this.currentRoleUrls = new ArrayList<String>();
            this.inMember = true;
        } else if ("user-url".equals(localName)) {
            this.inUrl = true;
        } else if ("user-id".equals(localName)) {
            this.inUserId = true;
        } else if ("name".equals(localName)) {
            this.inFoafName = true;
        } else if ("mbox".equals(localName)) {
            this.inFoafMbox = true;
        } else if ("img".equals(localName)) {
            this.inFoafImg = true;
        } else if ("role-url".equals(localName)) {
            this.inRoleUrl = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if ("members".equals(localName)) {
            this.inMembers = false;
        } else if ("member".equals(localName)) {
            // The member is built before the current values are cleared, and user-url text lands
            // in its url. Clearing afterwards keeps one member's values from leaking into the next
            // when that member lacks an element.
            JFSMemberResource member = new JFSMemberResource(this.currentUrl, this.currentUserId, this.currentFoafName, this.currentFoafMbox, this.currentFoafImg, this.currentRoleUrls);
            this.currentUrl         = null;
            this.currentUserId      = null;
            this.currentFoafName    = null;
            this.currentFoafMbox    = null;
            this.currentFoafImg     = null;
            this.jfsMemberResources.add(member);
            this.currentFoafImg     = null;
            this.inMember         = false;
        } else if ("user-url".equals(localName)) {
            this.inUrl = false;
        } else if ("user-id".equals(localName)) {
            this.inUserId = false;
        } else if ("name".equals(localName)) {
            this.inFoafName = false;
        } else if ("mbox".equals(localName)) {
            this.inFoafMbox = false;
        } else if ("img".equals(localName)) {
            this.inFoafImg = false;
        } else if ("role-url".equals(localName)) {
            this.inRoleUrl = false;
            // Role URLs are added on close rather than in characters, because SAX may split one
            // text node across several characters calls and the buffer joins the pieces first;
            // chunks "ab" and "c" give one entry "abc".
            this.currentRoleUrls.add(textOfElement.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text is appended rather than assigned for the same reason: split chunks of one element
        // join up, and null marks that no text has been seen yet for this member.
        if (this.inUrl) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentUrl == null) {
                this.currentUrl = new String(text);
            } else {
                this.currentUrl += new String(text);
            }
        }

        if (this.inUserId) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentUserId == null) {
                this.currentUserId = new String(text);
            } else {
                this.currentUserId += new String(text);
            }
        }

        if (this.inFoafName) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentFoafName == null) {
                this.currentFoafName = new String(text);
            } else {
                this.currentFoafName += new String(text);
            }
        }

        if (this.inFoafMbox) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentFoafMbox == null) {
                this.currentFoafMbox = new String(text);
            } else {
                this.currentFoafMbox += new String(text);
            }
        }

        if (this.inFoafImg) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentFoafImg == null) {
                this.currentFoafImg = new String(text);
            } else {
                this.currentFoafImg += new String(text);
            }
        }

        if (this.inRoleUrl) {
            textOfElement.append(ch, start, length);
        }
    }

    public List<JFSMemberResource> getParsedMembers() {
        return this.jfsMemberResources;
    }
}
