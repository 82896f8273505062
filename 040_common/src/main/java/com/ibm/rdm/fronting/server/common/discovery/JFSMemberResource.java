/*
 * Holds one project member as parsed from a members XML feed: the member URL, user id, name,
 * mailbox and image values, plus the URLs of the roles the member holds. Every field is set once
 * in the constructor and only read back afterwards.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.List;

/**
 * A Java abstraction for a Member Resource in the JFS API.
 *
 */
public class JFSMemberResource {
    private String url;
    private String userId;
    private String foafName;
    private String foafMbox;
    private String foafImg;
    /**
     * Stored as passed in, so the caller that built this object and every reader of getRoleUrls
     * share the same list.
     */
    private List<String> roleUrls;

    public JFSMemberResource(String url, String userId, String foafName, String foafMbox, String foafImg, List<String> roleUrls) {
        super();
        this.url = url;
        this.userId = userId;
        this.foafName = foafName;
        this.foafMbox = foafMbox;
        this.foafImg = foafImg;
        this.roleUrls = roleUrls;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public String getFoafName() {
        return foafName;
    }

    public String getFoafMbox() {
        return foafMbox;
    }

    public String getFoafImg() {
        return foafImg;
    }

    public List<String> getRoleUrls() {
        return roleUrls;
    }
}
