package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;

import java.util.Date;
import java.util.Locale;

/**
 * One entry of a project's recent comments feed.
 */
public class RecentCommentInfo {

	private static final String FEED_DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss z"; //$NON-NLS-1$

	private final CommentEntry commentEntry;
	private final Project jfsProject;
	private String project;

	public RecentCommentInfo(CommentEntry commentEntry, Project jfsProject) {
		this.commentEntry = commentEntry;
		this.jfsProject = jfsProject;
	}

	public CommentEntry getCommentEntry() {
		return commentEntry;
	}

	public Project getJFSProject() {
		return jfsProject;
	}

	public Date getUpdatedDate() {
		String updated = commentEntry.getUpdated();
		return updated == null ? null : DateFormatUtil.parse(FEED_DATE_FORMAT, updated, Locale.US);
	}

	/**
	 * The name of the commented artifact's project, once set.
	 */
	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}
}
