/*
 * Shows a section of recent comments across the user's projects. A ReadCommentsJob fetches comment
 * infos and, as a side effect, fills a map from resource URL to resource entry. filter narrows the
 * results by the current display state and keeps at most seven. createChild turns each comment
 * into a Comment model using its resource entry. The display state starts from
 * UserDashboardSettings and follows its changes through a listener. The listener is registered in
 * the constructor and removed in removeNotify.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.RecentActivityUtil.ResourceEntry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;
import com.ibm.rdm.ui.explorer.editparts.CommentFromExternalEditPart;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.CommentsDisplayState;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.DisplayStateListener;
import com.ibm.rdm.ui.explorer.userdashboard.figures.RecentCommentsSectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;

public class CommentsEditPart extends SectionEditPart {

	/**
	 * Filled by ReadCommentsJob.doReadResults and read by createChild, keyed by the resource URL
	 * of each comment entry.
	 */
	private Map<String, ResourceEntry> commentResourceEntries = new HashMap<String, ResourceEntry>();
	/**
	 * Current filter (all, by me or for me); it selects both the section label and what filter
	 * keeps.
	 */
	private CommentsDisplayState displayState;

	/**
	 * Forwards settings changes to updateSection.
	 */
	private DisplayStateListener listener = new DisplayStateListener() {

		public void displayStateChanged(Object newValue) {
			updateSection((CommentsDisplayState)newValue);
		}
	};
	private Map<CommentsDisplayState, String> labels;

	public CommentsEditPart(Repository repo) {
		super(repo);
		displayState = UserDashboardSettings.getInstance()
				.getCommentsDisplayState();
		UserDashboardSettings.getInstance().addCommentListener(listener);
		initLabels();
	}
	
	/**
	 * Reads comments for the user's projects since getRecentDate.
	 */
	protected AbstractReadFeedJob createJob() {
		return new ReadCommentsJob(UserDashboardUtil.getProjects(getRepository()), getRecentDate());
	}

	/**
	 * Returns null for a state that initLabels did not register.
	 */
	public String getSectionLabel(CommentsDisplayState type) {
		return labels.get(type);
	}

	private void initLabels() {
		labels = new HashMap<CommentsDisplayState, String>();
		labels.put(CommentsDisplayState.ALL_COMMENTS, ExplorerMessages.CommentsEditPart_0);
		labels.put(CommentsDisplayState.COMMENTS_BY_ME, ExplorerMessages.CommentsEditPart_1);
		labels.put(CommentsDisplayState.COMMENTS_FOR_ME, ExplorerMessages.CommentsEditPart_2);
	}

	protected IFigure createFigure() {
		IFigure parentFigure = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(parentFigure,
				getViewer().getResourceManager());
		return new RecentCommentsSectionFigure(this,
				getSectionName(), boldFont);
	}

	protected String getSectionName() {
		return getSectionLabel(displayState);
	}

	protected List filter(List entries) {
		List result = RecentCommentsProcessor.process(entries, displayState, getRepository());
		// Caps the list at seven entries: 10 processed results give the first 7, while 5 give all
		// 5. subList returns a view of result, not a copy.
		if (result.size() < 7) {
			return result;
		}
		return result.subList(0, 7);
	}

	protected EditPart createChild(Object model) {
		if (model instanceof RecentCommentInfo) {
			RecentCommentInfo commentInfo = (RecentCommentInfo) model;
			CommentEntry commentEntry = commentInfo.getCommentEntry();
			// The entry must exist, because getComment reads its uri and projectName without a
			// null check; doReadResults fills the map before the results are returned.
			ResourceEntry resourceEntry = commentResourceEntries
					.get(RecentActivityUtil.getResourceURL(commentEntry));
			CommentFromExternalEditPart recentActivityEntryCommentsEditPart = new RecentUserActivityEntryCommentsEditPart(
					getComment(commentEntry, resourceEntry), resourceEntry);
			recentActivityEntryCommentsEditPart.setParent(this);
			return recentActivityEntryCommentsEditPart;
		}

		return super.createChild(model);
	}

	/**
	 * Builds a Comment whose parent group is keyed by the resource URL. It finds the repository
	 * for that URL and the project by name, then lets CommentHelper fill in the comment's fields.
	 */
	private Comment getComment(CommentEntry commentEntry,
			ResourceEntry commentResourceEntry) {
		String resourceURL = commentResourceEntry.uri;
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		String projectName = commentResourceEntry.projectName;

		Comment comment = new Comment();
		CommentElementGroup commentGroup = new CommentElementGroup(resourceURL
				.toString(), resourceURL.toString());
		// trimQuery drops any query part, so a URL ending in "res?x=1" is stored as ending in
		// "res".
		commentGroup.resourceURI = URI.createURI(resourceURL.toString())
				.trimQuery();
		comment.parent = commentGroup;
		CommentHelper.getInstance().populateCommentUsingEntry(comment,
				commentEntry, repo.getProject(projectName),
				DateFormatUtil.DATE_FORMAT);
		return comment;
	}

	public void updateSection(CommentsDisplayState newState) {
		// Refreshes only when the state actually changes, so repeated notifications of the same
		// state cost nothing.
		if (!displayState.equals(newState)) {
			displayState = newState;
			refreshComments();
		}
	}

	public void refreshComments() {
		refreshChildren();
	}
	
	/**
	 * Unregisters from the settings singleton before the part goes away, so later state changes no
	 * longer reach it.
	 */
	public void removeNotify() {
		UserDashboardSettings.getInstance().removeCommentsListener(listener);
		super.removeNotify();
	}

	class ReadCommentsJob extends UserDashboardFeedReadJob<RecentCommentInfo> {
		public ReadCommentsJob(List<Project> projects, Date sinceDate) {
			super(ExplorerMessages.CommentsEditPart_3, projects, sinceDate);
		}

		protected List doReadResults() {
			// The recent activity API takes an array, so the project list is copied into one of
			// matching size.
			Project[] projects = new Project[getProjects().size()];
			getProjects().toArray(projects);
			List<RecentCommentInfo> ret = RecentActivityUtil.getRecentCommentInfos(projects, getSinceDate());
			// Side effect: stores the resource entry of every returned comment in
			// commentResourceEntries for later use by createChild.
			RecentActivityUtil.getResourceInfos(commentResourceEntries, ret);
			return ret;
		}
	}

	/**
	 * No placeholder child is shown when nothing is found; the section is simply empty.
	 */
	protected List noResultsChildren() {
		return Collections.EMPTY_LIST;
	}
}
