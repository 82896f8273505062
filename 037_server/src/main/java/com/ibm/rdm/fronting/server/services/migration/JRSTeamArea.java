package com.ibm.rdm.fronting.server.services.migration;

import java.util.HashMap;
import java.util.Map;

/**
 * A team area (project) of a Jazz Requirements Server, with the links of its resource
 * collections and its members' roles, and, once migrated, the project area and root folder it
 * became on this server.
 */
public class JRSTeamArea {

	private String id;
	private String title;
	private String author;
	private String updated;
	private String url;
	private String attributeGroupsUrl;
	private String bookmarksUrl;
	private String templatesUrl;
	private String tagListUrl;
	/**
	 * Each link stays null unless set. JRSTeamAreaResourceParser sets one only when it recognises
	 * the matching collection.
	 */
	private String reqproConnectionUrl;
	/**
	 * Starts empty, so it is never null unless null is passed to setRoleAssignments.
	 */
	private Map<String, java.util.ArrayList<String>> roleAssignments = new HashMap<String, java.util.ArrayList<String>>();
	/**
	 * Both stay null until set.
	 */
	private String jfsProjectContext;
	private String jfsRootFolder;

	/** The team's name, as it appears in its links under projects/rdm/teams/. */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	/** The link of the team area itself. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAttributeGroupsUrl() {
		return attributeGroupsUrl;
	}

	public void setAttributeGroupsUrl(String attributeGroupsUrl) {
		this.attributeGroupsUrl = attributeGroupsUrl;
	}

	public String getBookmarksUrl() {
		return bookmarksUrl;
	}

	public void setBookmarksUrl(String bookmarksUrl) {
		this.bookmarksUrl = bookmarksUrl;
	}

	public String getTemplatesUrl() {
		return templatesUrl;
	}

	public void setTemplatesUrl(String templatesUrl) {
		this.templatesUrl = templatesUrl;
	}

	/** The feed of the team's folders and tags. */
	public String getTagListUrl() {
		return tagListUrl;
	}

	public void setTagListUrl(String tagListUrl) {
		this.tagListUrl = tagListUrl;
	}

	public String getReqproConnectionUrl() {
		return reqproConnectionUrl;
	}

	public void setReqproConnectionUrl(String reqproConnectionUrl) {
		this.reqproConnectionUrl = reqproConnectionUrl;
	}

	/** The roles of each member: user id to role titles. The live map is returned. */
	public Map<String, java.util.ArrayList<String>> getRoleAssignments() {
		return roleAssignments;
	}

	/**
	 * Stores the given map itself, so later changes through either reference are seen by both.
	 */
	public void setRoleAssignments(Map<String, java.util.ArrayList<String>> roleAssignments) {
		this.roleAssignments = roleAssignments;
	}

	/** The project area this team became on this server. */
	public String getJFSProjectContext() {
		return jfsProjectContext;
	}

	public void setJFSProjectContext(String jfsProjectContext) {
		this.jfsProjectContext = jfsProjectContext;
	}

	/** The root folder of that project area. */
	public String getJFSRootFolder() {
		return jfsRootFolder;
	}

	public void setJFSRootFolder(String jfsRootFolder) {
		this.jfsRootFolder = jfsRootFolder;
	}
}
