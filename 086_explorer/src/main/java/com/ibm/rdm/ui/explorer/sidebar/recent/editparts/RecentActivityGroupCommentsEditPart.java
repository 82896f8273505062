package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.editparts.CommentFromExternalEditPart;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentActivityEntryFilter;
import com.ibm.rdm.ui.figures.GroupFigureListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * This class creates a RecentActivityGroupEditPart for a given collection of Comments
 * given a particular RecentActivityTimeFrame.
 */
public class RecentActivityGroupCommentsEditPart extends RecentActivityGroupEditPart<RecentCommentInfo> {

	private Map<String, RecentActivityUtil.ResourceEntry> commentResourceEntries;

	/**
	 * Construct a RecentActivityGroupEditPart from the given collection.
	 * 
	 * @param howRecent the RecentActivityTimeFrame
	 * @param query the model 
	 * @param commentResourceEntries collection  
	 * @param entryFilter the entry filter
	 * @param groupFigureListener the GroupFigureListener
	 * @param resourceManager the ResourceManager
	 */
	public RecentActivityGroupCommentsEditPart(RecentActivityUtil.RecentActivityTimeFrame howRecent, ReadFeedJob query,
											Map<String, RecentActivityUtil.ResourceEntry> commentResourceEntries, 
											RecentActivityEntryFilter entryFilter, GroupFigureListener groupFigureListener,
											ResourceManager resourceManager) {
		super(howRecent, query, entryFilter, groupFigureListener, resourceManager);
		this.commentResourceEntries  = commentResourceEntries;
	}
	
	/**
	 * Construct a RecentActivityGroupEditPart from the given collection.
	 * 
	 * @param howRecent the RecentActivityTimeFrame
	 * @param query the model 
	 * @param commentResourceEntries the Map of commentResource entries
	 * @param entryFilter the entry filter
	 * @param groupFigureListener the GroupFigureListener
	 * @param resourceManager the ResourceManager
	 * @param collapse indicates whether or not to collapse/hide the list
	 */
	public RecentActivityGroupCommentsEditPart(RecentActivityUtil.RecentActivityTimeFrame howRecent, ReadFeedJob query,
											Map<String, RecentActivityUtil.ResourceEntry> commentResourceEntries, 
											RecentActivityEntryFilter entryFilter, GroupFigureListener groupFigureListener,
											ResourceManager resourceManager, boolean collapse) {
		super(howRecent, query, entryFilter, groupFigureListener, resourceManager, collapse);
		this.commentResourceEntries  = commentResourceEntries;
	}
	
	@Override
	protected EditPart doCreateChild(Object model) {
		// Children are always RecentCommentInfo here, so the cast fails on any other model.
		RecentCommentInfo commentInfo = (RecentCommentInfo) model;
		CommentEntry commentEntry = commentInfo.getCommentEntry();
		
		// match it to the comment resource entry to create the edit part.
		RecentActivityUtil.ResourceEntry resourceEntry = commentResourceEntries.get(RecentActivityUtil.getResourceURL(commentEntry));
		CommentFromExternalEditPart recentActivityEntryCommentsEditPart = new CommentFromExternalEditPart(getComment(commentEntry, resourceEntry), resourceEntry);
		recentActivityEntryCommentsEditPart.setParent(this);
		// Creates the figure before the part is handed back to the parent.
		recentActivityEntryCommentsEditPart.fetchDefferedProperties();
		return recentActivityEntryCommentsEditPart;
	}
		
	/**
	 * Builds a Comment model from a feed entry, resolving repository and project from the resource
	 * entry when known, otherwise from the resource URL.
	 */
	private Comment getComment(CommentEntry commentEntry, RecentActivityUtil.ResourceEntry commentResourceEntry) {
		Project project = null;
		Repository repo = null;
		String resourceUrl = null;

		if (commentResourceEntry != null) {
			resourceUrl = commentResourceEntry.uri;
			repo = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
			String projectName = commentResourceEntry.projectName;
			if (projectName != null){
				// Assumes a repository is found for every resource URL; a null repo throws here.
				project = repo.getProject(projectName);
			}
		} else {
			resourceUrl = RecentActivityUtil.getResourceURL(commentEntry);
			repo = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
		    try {
				// If the URL is malformed the project stays null and the comment is still
				// populated.
				project = repo.getProjectFromResourceURL(new URL(resourceUrl));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		Comment comment = new Comment();	
		CommentElementGroup commentGroup = new CommentElementGroup(resourceUrl, resourceUrl);
		// The query part is trimmed so the group's resource URI names the resource alone.
		commentGroup.resourceURI = URI.createURI(resourceUrl).trimQuery();
		comment.parent = commentGroup;
		CommentHelper.getInstance().populateCommentUsingEntry(comment, commentEntry, project, DateFormatUtil.DATE_FORMAT);

		return comment;
	}
	
	@Override
	public Date getLastModifiedDate(Object obj) {
		return ((RecentCommentInfo)obj).getUpdatedDate();
	}

}
