package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One entry of a project's recent comments feed.
 */
public class RecentCommentInfo {

	/**
	 * Same pattern as RecentArtifactInfo; both must match the date text of the feeds. Locale.US is
	 * needed for the English day and month names.
	 */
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
		// Unlike RecentArtifactInfo, a missing date gives null here, not the current time, so
		// callers must handle null.
		return updated == null ? null : DateFormatUtil.parse(FEED_DATE_FORMAT, updated, Locale.US);
	}

	/**
	 * The id of the user who wrote the comment; null when the feed names no author.
	 */
	public String getFromUser() {
		Author author = commentEntry.getAuthor();
		return author == null ? null : toUserId(author.getName());
	}

	/**
	 * The ids of the users the comment is directed to; empty when it is directed to nobody.
	 */
	public List<String> getToUser() {
		List<String> users = new ArrayList<String>();
		Comment comment = getComment();
		if (comment != null && comment.getDirectedTo() != null) {
			// Each addressee may be a plain user id or a user URL; both end up as an id.
			for (String user : comment.getDirectedTo()) {
				users.add(toUserId(user));
			}
		}
		return users;
	}

	/**
	 * The URI of the commented resource as the feed gives it (possibly relative to the
	 * repository's resources); null when the comment names no resource.
	 */
	public String getResourceURI() {
		Comment comment = getComment();
		if (comment == null || comment.getResourceUri() == null || comment.getResourceUri().isEmpty()) {
			return null;
		}
		// A comment may name several resources; only the first is returned.
		return comment.getResourceUri().get(0);
	}

	private Comment getComment() {
		return commentEntry.getContent() == null ? null : commentEntry.getContent().getComment();
	}

	/**
	 * A user URL stands for the user whose id is its last segment.
	 */
	private static String toUserId(String user) {
		if (user == null) {
			return null;
		}
		// For example ".../users/bob" gives "bob", and a plain "bob" stays as it is. A value
		// ending in "/" gives an empty id.
		int slash = user.lastIndexOf('/');
		return slash == -1 ? user : user.substring(slash + 1);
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
