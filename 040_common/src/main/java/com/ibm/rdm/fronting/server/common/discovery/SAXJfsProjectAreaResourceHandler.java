/*
 * Turns a project-areas XML stream into JFSProjectAreaResource objects through SAX callbacks,
 * raising a flag when an element opens and clearing it when it closes. The area name comes from
 * the project-area element's name attribute when it opens. Text of url, roles-url, links-url and
 * members-url is collected while their flags are set, and archived text sets a boolean. Closing a
 * project-area builds the object, resets the gathered values and appends it to the list that
 * getParsedProjectAreas returns.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser to parse the project areas given XML referenced in the JazzFoundationService.
 *
 *  - GET https://localhost:9443/jts/service/com.ibm.team.repository.service.internal.discovery.IDiscoveryRestService/projectAreas?includeArchived=false
 *
 */
public class SAXJfsProjectAreaResourceHandler extends DefaultHandler {
    boolean inProjects;
    boolean inProject;
    boolean inUrl;
    boolean inRolesUrl;
    boolean inLinksUrl;
    boolean inMembersUrl;
    /**
     * Set while inside an archived element; the parsed value itself is kept in currentArchived.
     */
    boolean isArchived;

    private String currentUrl = null;
    private String currentName = null;
    private String currentRolesUrl = null;
    private String currentLinksUrl = null;
    private String currentMembersUrl = null;
    private boolean currentArchived;

    private List<JFSProjectAreaResource> jfsProjectAreaResources = new ArrayList<JFSProjectAreaResource>();

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws  SAXException {
        if ("project-areas".equals(localName)) {
            this.inProjects = true;
        } else if ("project-area".equals(localName))  {
            this.inProject = true;
            // The name is read from the attribute named name, looked up with the element's
            // namespace URI, and stays null when no such attribute is found.
            this.currentName = attributes.getValue(uri, "name");
        } else if ("url".equals(localName)) {
            this.inUrl = true;
        } else if ("roles-url".equals(localName)) {
            this.inRolesUrl = true;
        } else if ("links-url".equals(localName)) {
            this.inLinksUrl = true;
        } else if ("members-url".equals(localName)) {
            this.inMembersUrl = true;
        } else if ("archived".equals(localName)) {
            this.isArchived = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if ("project-areas".equals(localName)) {
            this.inProjects = false;
        } else if ("project-area".equals(localName)) {
            JFSProjectAreaResource projectArea = new JFSProjectAreaResource(this.currentName, this.currentUrl, this.currentRolesUrl, this.currentLinksUrl, this.currentMembersUrl, this.currentArchived);
            // Every gathered value is reset after the area is built, and currentArchived goes back
            // to false, so an area with no archived element counts as not archived.
            this.currentName = null;
            this.currentUrl = null;
            this.currentRolesUrl = null;
            this.currentLinksUrl = null;
            this.currentMembersUrl = null;
            this.currentArchived = false;
            this.jfsProjectAreaResources.add(projectArea);
            this.inProject = false;
        } else if ("url".equals(localName)) {
            this.inUrl = false;
        } else if ("roles-url".equals(localName)) {
            this.inRolesUrl = false;
        } else if ("links-url".equals(localName)) {
            this.inLinksUrl = false;
        } else if ("members-url".equals(localName)) {
            this.inMembersUrl = false;
        } else if ("archived".equals(localName)) {
            this.isArchived = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // The project-areas wrapper tag carries no text of interest
        if (this.inProjects) {
        }

        // Each URL value is concatenated across characters calls because SAX may deliver one
        // element's text in several chunks; null means no text has been seen yet for the current
        // area.
        if (this.inUrl) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentUrl == null) {
                this.currentUrl = new String(text);
            } else {
                this.currentUrl += new String(text);
            }
        }

        if (this.inRolesUrl) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentRolesUrl == null) {
                this.currentRolesUrl = new String(text);
            } else {
                this.currentRolesUrl += new String(text);
            }
        }

        if (this.inLinksUrl) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentLinksUrl == null) {
                this.currentLinksUrl = new String(text);
            } else {
                this.currentLinksUrl += new String(text);
            }
        }

        if (this.inMembersUrl) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);

            if (this.currentMembersUrl == null) {
                this.currentMembersUrl = new String(text);
            } else {
                this.currentMembersUrl += new String(text);
            }
        }

        // Boolean.parseBoolean gives true only for the word true in any letter case, so "TRUE"
        // yields true while "yes" or "1" yield false; each chunk is parsed on its own and the
        // latest chunk sets the value.
        if (this.isArchived) {
            char[] text = new char[length];
            System.arraycopy(ch, start, text, 0, length);
            String isArchivedString = new String(text);
            this.currentArchived = Boolean.parseBoolean(isArchivedString);
        }
    }

    public List<JFSProjectAreaResource> getParsedProjectAreas() {
        return this.jfsProjectAreaResources;
    }
}
