package com.ibm.rdm.fronting.server.common.discovery;

/**
 * One process role of a JFS project area, as listed by the project area's roles URL.
 */
public class JFSRoleResource {
    private String url;
    private String id;
    private String label;
    private String description;

    /**
     * All four values are stored as given, and none is checked for null.
     */
    public JFSRoleResource(String url, String id, String label, String description) {
        super();
        this.url = url;
        this.id = id;
        this.label = label;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
