/*
 * Reuses the time-frame grouping of SortByDateEditPart for requirements by overriding its two
 * factory methods. Each frame's read becomes a ReadRequirementsFeedJob and each group a
 * RecentActivityGroupRequirementsEditPart. The base createChild calls doCreateQuery first,
 * attaches the feed listener, then passes the read to doCreateChild, so both overrides run for
 * every frame.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadRequirementsFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentActivityEntryFilter;
import com.ibm.rdm.ui.figures.GroupFigureListener;

import java.util.Date;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * The recent activity of the project's requirements, by time frame.
 */
public class SortByDateRequirementsEditPart extends SortByDateEditPart {

	public SortByDateRequirementsEditPart(Project project, RecentActivityEntryFilter entryFilter,
			FeedReadListener feedListener, GroupFigureListener groupFigureListener, ResourceManager resourceManager) {
		// Through the base class's default list, every group except today's starts collapsed.
		super(project, entryFilter, feedListener, groupFigureListener, resourceManager);
	}

	public SortByDateRequirementsEditPart(Project project, RecentActivityEntryFilter entryFilter,
			FeedReadListener feedListener, GroupFigureListener groupFigureListener, ResourceManager resourceManager,
			List<RecentActivityUtil.RecentActivityTimeFrame> collapsedGroups) {
		super(project, entryFilter, feedListener, groupFigureListener, resourceManager, collapsedGroups);
	}

	@Override
	protected EditPart doCreateChild(Object model, ReadFeedJob query) {
		// Takes the same arguments as the base group; a time frame listed in collapsedGroups
		// starts collapsed.
		return new RecentActivityGroupRequirementsEditPart((RecentActivityUtil.RecentActivityTimeFrame) model, query,
				entryFilter, groupFigureListener, resourceManager, collapsedGroups.contains(model));
	}

	@Override
	protected ReadFeedJob doCreateQuery(Project project, Date date, RecentActivityUtil.RecentActivityTimeFrame tFrame) {
		return new ReadRequirementsFeedJob(project, date, tFrame);
	}
}
