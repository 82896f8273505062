/*
 * Holds where a resource lives for a compact rendering: its folder, its project URL and name, and
 * the tags on it, each set and read through plain accessors.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.ibm.rdm.fronting.server.common.tag.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a resource lives: its folder, its project (URL and name) and the tags on it.
 */
public class LocationDetails extends CompactInfoBean {

	private String folder;
	private String projectUrl;
	private String projectName;
	/**
	 * Starts as an empty list, so getTags gives an empty list rather than null until setTags
	 * replaces it; getTags returns this same list, so a caller adding to it changes the bean.
	 */
	private List<Tag> tags = new ArrayList<Tag>();

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getProjectUrl() {
		return projectUrl;
	}

	public void setProjectUrl(String projectUrl) {
		this.projectUrl = projectUrl;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}
}
