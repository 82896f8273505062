/*
 * Turns a roles XML stream into a list of JFSRoleResource objects through SAX callbacks. Opening
 * url, id, label or description raises a flag, and characters appends text to the value for each
 * raised flag. Closing a role builds one JFSRoleResource from url, id, label and description in
 * that order, then clears them. getParsedMembers returns the roles gathered so far.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser to parse the roles given the following XML.
 *
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 * <roles>
 *     <role>
 *         <url>...</url>
 *         <id>...</id>
 *         <label>JTS Developer</label>
 *         <description>Default Developer Role</description>
 *     </role>
 * </roles>
 *
 */
public class SAXJfsRoleResourceHandler extends DefaultHandler {
    /**
     * Element names are compared against localName, so matching depends on the parser reporting
     * local names.
     */
    boolean inRoles;
    boolean inRole;
    boolean inId;
    boolean inLabel;
    boolean inDescription;
    boolean inUrl;

    private String currentUrl = null;
    private String currentId = null;
    private String currentLabel = null;
    private String currentDescription = null;

    /**
     * Filled in document order, one entry per closed role element.
     */
    private List<JFSRoleResource> jfsRoleResources = new ArrayList<JFSRoleResource>();

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws  SAXException {

        if ("roles".equals(localName)) {
            this.inRoles = true;
        } else if ("role".equals(localName))  {
            this.inRole = true;
        } else if ("url".equals(localName)) {
            this.inUrl = true;
        } else if ("id".equals(localName)) {
            this.inId = true;
        } else if ("label".equals(localName)) {
            this.inLabel = true;
        } else if ("description".equals(localName)) {
            this.inDescription = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if ("roles".equals(localName)) {
            this.inRoles = false;
        } else if ("role".equals(localName)) {
            // The role is built and added before the values are reset, so a role missing an
            // element gets null for it rather than the previous role's value.
            JFSRoleResource role = new JFSRoleResource(this.currentUrl, this.currentId, this.currentLabel, this.currentDescription);
            this.jfsRoleResources.add(role);
            this.inRole = false;
            this.currentId = null;
            this.currentLabel = null;
            this.currentDescription = null;
            this.currentUrl = null;
        } else if ("url".equals(localName)) {
            this.inUrl = false;
        } else if ("id".equals(localName)) {
            this.inId = false;
        } else if ("label".equals(localName)) {
            this.inLabel = false;
        } else if ("description".equals(localName)) {
            this.inDescription = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Values grow by concatenation because one element's text can arrive in several characters
        // calls; for example, chunks "Dev" and "eloper" join to "Developer".
        if (this.inId) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentId == null) {
                this.currentId = new String(text);
            } else {
                this.currentId += new String(text);
            }
        }

        if (this.inUrl) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentUrl == null) {
                this.currentUrl = new String(text);
            } else {
                this.currentUrl += new String(text);
            }
        }

        if (this.inLabel) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentLabel == null) {
                this.currentLabel = new String(text);
            } else {
                this.currentLabel += new String(text);
            }
        }

        if (this.inDescription) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentDescription == null) {
                this.currentDescription = new String(text);
            } else {
                this.currentDescription += new String(text);
            }
        }
    }

    /**
     * Returns the live list of parsed roles, not a copy, so changes made by the caller show in
     * later calls.
     */
    public List<JFSRoleResource> getParsedMembers() {
        return this.jfsRoleResources;
    }
}
