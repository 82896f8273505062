/*
 * Holds one project area's name, summary, description, URL, the URLs of its roles, links and
 * members feeds, and its archived flag. All fields but the id are fixed by the constructor; the id
 * is derived on demand from the URL.
 */
package com.ibm.rdm.fronting.server.common.discovery;

/**
 * A Java abstraction for a Project Area Resource in the JFS API.
 *
 */
public class JFSProjectAreaResource {
    private String name;
    private String summary;
    private String description;
    private String id;
    private String url;
    private String rolesUrl;
    private String linksUrl;
    private String membersUrl;
    private boolean isArchived;

    public JFSProjectAreaResource(String name, String summary, String description, String url, String rolesUrl, String linksUrl, String membersUrl, boolean isArchived) {
        super();
        this.name = name;
        this.summary = summary;
        this.description = description;
        this.url = url;
        this.rolesUrl = rolesUrl;
        this.linksUrl = linksUrl;
        this.membersUrl = membersUrl;
        this.isArchived = isArchived;
    }

    /**
     * Computed on first call and then cached: it is the text after the last slash of url, so
     * ".../project-areas/_A1" gives "_A1". A url with no slash yields the whole url, a url ending
     * in a slash yields an empty string, and a null url throws NullPointerException.
     */
    public String getId() {
        if (id == null) {
            id = url.substring(url.lastIndexOf("/") + 1);
        }
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getRolesUrl() {
        return rolesUrl;
    }

    public String getLinksUrl() {
        return linksUrl;
    }

    public String getMembersUrl() {
        return membersUrl;
    }

    public boolean isArchived() {
        return isArchived;
    }
}
