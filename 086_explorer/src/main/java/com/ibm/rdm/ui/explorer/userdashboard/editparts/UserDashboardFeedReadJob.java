package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the feed of a user dashboard section for the user's projects since a date.
 */
public abstract class UserDashboardFeedReadJob<ElementType> extends AbstractReadFeedJob<ElementType> {

	private List<Project> projects;
	private Date sinceDate;

	/**
	 * The folders and tags of the artifacts read, by URL, for showing their paths and tags;
	 * filled by refreshCaches when the job needs them.
	 */
	protected Map<String, FolderTag> folderCache = new HashMap<String, FolderTag>();
	/**
	 * The getters hand out these same maps, so every part built from them sees later changes to
	 * them.
	 */
	protected Map<String, Tag> tagCache = new HashMap<String, Tag>();

	public UserDashboardFeedReadJob(String name, List<Project> projects, Date sinceDate) {
		super(name);
		this.projects = projects;
		this.sinceDate = sinceDate;
	}

	public List<Project> getProjects() {
		return projects;
	}

	public Date getSinceDate() {
		return sinceDate;
	}

	public Map<String, FolderTag> getFolderCache() {
		return folderCache;
	}

	public Map<String, Tag> getTagCache() {
		return tagCache;
	}
}
