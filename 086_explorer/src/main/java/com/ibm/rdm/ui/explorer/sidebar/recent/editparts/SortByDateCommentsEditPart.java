package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadCommentsFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentActivityEntryFilter;
import com.ibm.rdm.ui.figures.GroupFigureListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * This class creates RecentActivityGroupCommentEditParts for
 * each how recent sub section of the Comment section for
 * Recent Activity.
 * 
 */
public class SortByDateCommentsEditPart extends SortByDateEditPart {

	// Resource information of the commented resources, keyed by resource URL.
	protected Map<String, RecentActivityUtil.ResourceEntry> commentResourceEntries = new HashMap<String, RecentActivityUtil.ResourceEntry>();
	
	// helper passed to the comments feed query
	private RecentActivityUtil.RecentActivityUtilHelper recentActivityUtilHelper;

	/**
	 * Construct SortByDateCommentsEditPart which populates Comments from External
	 * sources with the resource information of the comment.
	 * 
	 * @param project the Project
	 * @param recentActivityUtilHelper RecentActivity Helper
	 * @param entryFilter the entry filter
	 * @param feedListener the FeedReadListener
	 * @param groupFigureListener the GroupFigureListener
	 * @param resourceManager the ResourceManager
	 */
	public SortByDateCommentsEditPart(Project project,
			RecentActivityUtil.RecentActivityUtilHelper recentActivityUtilHelper,
			RecentActivityEntryFilter entryFilter,
			FeedReadListener feedListener,
			GroupFigureListener groupFigureListener,
			ResourceManager resourceManager) {
		super(project, entryFilter, feedListener, groupFigureListener,
				resourceManager);
		this.recentActivityUtilHelper = recentActivityUtilHelper;

	}
	
	/**
	 * Construct SortByDateCommentsEditPart which populates Comments from External
	 * sources with the resource information of the comment.
	 * 
	 * @param project the Project
	 * @param recentActivityUtilHelper RecentActivity Helper
	 * @param entryFilter the entry filter
	 * @param feedListener the FeedReadListener
	 * @param groupFigureListener the GroupFigureListener
	 * @param resourceManager the ResourceManager
	 * @param collapsedGroups the time frames whose groups start collapsed
	 */
	public SortByDateCommentsEditPart(Project project,
			RecentActivityUtil.RecentActivityUtilHelper recentActivityUtilHelper,
			RecentActivityEntryFilter entryFilter,
			FeedReadListener feedListener,
			GroupFigureListener groupFigureListener,
			ResourceManager resourceManager,
			List<RecentActivityUtil.RecentActivityTimeFrame> collapsedGroups
			) {
		super(project, entryFilter, feedListener, groupFigureListener,
				resourceManager, collapsedGroups);
		this.recentActivityUtilHelper = recentActivityUtilHelper;
	}


	/**
	 * @param model the query model
	 * @param query the query for the model
	 * 
	 * @return the RecentActivityGroupCommentEditPart
	 */
	@Override
	protected EditPart doCreateChild(Object model, ReadFeedJob query) {
		// A group starts collapsed only if its time frame is listed in collapsedGroups.
		boolean collapsed = false;
		if(collapsedGroups.contains(model)){
			collapsed = true;
		}
        // Every group shares the same commentResourceEntries map, so the resources read by one
        // feed are visible to all groups.
        return new RecentActivityGroupCommentsEditPart((RecentActivityUtil.RecentActivityTimeFrame)model, query, commentResourceEntries, entryFilter, groupFigureListener, resourceManager, collapsed);
	}

	/**
	 * @return the ReadFeedJob
	 */
	@Override
	protected ReadFeedJob doCreateQuery(Project project, Date date, RecentActivityUtil.RecentActivityTimeFrame tFrame) {
		// Each time frame gets its own comments feed job for the project and start date.
		return new ReadCommentsFeedJob(project, recentActivityUtilHelper, date, tFrame){
			// correlate the comments with their resources in commentResourceEntries
			protected void refreshCaches(List<RecentCommentInfo> results) {
				// The parent caches are refreshed first, then the shared map is updated with
				// resource information for these comments.
				super.refreshCaches(results);
				// This runs before child parts look up resource entries, which matters because a
				// missing entry means a URL-based fallback in getComment.
				RecentActivityUtil.getResourceInfos(SortByDateCommentsEditPart.this.commentResourceEntries, results, SortByDateCommentsEditPart.this.recentActivityUtilHelper);

			}
		};
	}	
}
