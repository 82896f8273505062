package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadArtifactsFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentActivityEntryFilter;
import com.ibm.rdm.ui.figures.GroupFigureListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * The contents of a recent activity section of the sidebar: one group per time frame (today,
 * yesterday, past week, past month), each reading the project's recent artifacts of its time
 * frame when it is expanded.
 */
public class SortByDateEditPart extends AbstractGraphicalEditPart {

	/**
	 * The time frames shown, newest first.
	 */
	private static final RecentActivityUtil.RecentActivityTimeFrame[] TIME_FRAMES = {
			RecentActivityUtil.RecentActivityTimeFrame.TODAY, RecentActivityUtil.RecentActivityTimeFrame.YESTERDAY,
			RecentActivityUtil.RecentActivityTimeFrame.PAST_WEEK, RecentActivityUtil.RecentActivityTimeFrame.PAST_MONTH };

	protected Project project;
	protected RecentActivityEntryFilter entryFilter;
	protected FeedReadListener feedListener;
	protected GroupFigureListener groupFigureListener;
	protected ResourceManager resourceManager;

	/**
	 * The time frames whose groups start collapsed.
	 */
	protected List<RecentActivityUtil.RecentActivityTimeFrame> collapsedGroups;

	/**
	 * The groups start collapsed except the first (today).
	 */
	public SortByDateEditPart(Project project, RecentActivityEntryFilter entryFilter, FeedReadListener feedListener,
			GroupFigureListener groupFigureListener, ResourceManager resourceManager) {
		this(project, entryFilter, feedListener, groupFigureListener, resourceManager, defaultCollapsedGroups());
	}

	public SortByDateEditPart(Project project, RecentActivityEntryFilter entryFilter, FeedReadListener feedListener,
			GroupFigureListener groupFigureListener, ResourceManager resourceManager,
			List<RecentActivityUtil.RecentActivityTimeFrame> collapsedGroups) {
		this.project = project;
		this.entryFilter = entryFilter;
		this.feedListener = feedListener;
		this.groupFigureListener = groupFigureListener;
		this.resourceManager = resourceManager;
		// The list is kept as given, not copied. It must not be null, since doCreateChild calls
		// contains on it.
		this.collapsedGroups = collapsedGroups;
		// The project is the model, so GEF registers this part under the project in the viewer.
		setModel(project);
	}

	private static List<RecentActivityUtil.RecentActivityTimeFrame> defaultCollapsedGroups() {
		List<RecentActivityUtil.RecentActivityTimeFrame> collapsed = new ArrayList<RecentActivityUtil.RecentActivityTimeFrame>();
		// Starting at 1 leaves TODAY, the first frame, expanded. The list holds YESTERDAY,
		// PAST_WEEK and PAST_MONTH.
		for (int i = 1; i < TIME_FRAMES.length; i++) {
			collapsed.add(TIME_FRAMES[i]);
		}
		return collapsed;
	}

	@Override
	protected IFigure createFigure() {
		Figure figure = new Figure();
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(true);
		figure.setLayoutManager(layout);
		return figure;
	}

	@Override
	protected List getModelChildren() {
		// A new list each call keeps TIME_FRAMES unchanged. Its order is the order of the groups,
		// newest first.
		List<RecentActivityUtil.RecentActivityTimeFrame> frames = new ArrayList<RecentActivityUtil.RecentActivityTimeFrame>();
		for (RecentActivityUtil.RecentActivityTimeFrame frame : TIME_FRAMES) {
			frames.add(frame);
		}
		return frames;
	}

	/**
	 * The group of a time frame, with the read of its recent activity.
	 */
	@Override
	protected EditPart createChild(Object model) {
		// The date is taken when the group is created. Its time frame is counted from then, not
		// from when it is expanded.
		ReadFeedJob query = doCreateQuery(project, new Date(), (RecentActivityUtil.RecentActivityTimeFrame) model);
		// The feed listener is optional; without it the read has no listener.
		if (feedListener != null) {
			query.addQueryListener(feedListener);
		}
		return doCreateChild(model, query);
	}

	/**
	 * The group part of a time frame.
	 */
	protected EditPart doCreateChild(Object model, ReadFeedJob query) {
		// Frames not in collapsedGroups start expanded.
		return new RecentActivityGroupEditPart((RecentActivityUtil.RecentActivityTimeFrame) model, query, entryFilter,
				groupFigureListener, resourceManager, collapsedGroups.contains(model));
	}

	/**
	 * The read of the recent activity of a time frame.
	 */
	protected ReadFeedJob doCreateQuery(Project project, Date date, RecentActivityUtil.RecentActivityTimeFrame tFrame) {
		return new ReadArtifactsFeedJob(project, date, tFrame);
	}

	/**
	 * Expands or collapses all groups.
	 */
	public void setGroupsVisibility(boolean visible) {
		for (Object child : getChildren()) {
			// Only group parts are expanded or collapsed; other children are skipped.
			if (child instanceof RecentActivityGroupEditPart) {
				((RecentActivityGroupEditPart) child).setGroupVisibility(visible);
			}
		}
	}

	/**
	 * No edit policies are installed, so this part answers no requests itself.
	 */
	@Override
	protected void createEditPolicies() {
	}

	@Override
	public Object getAdapter(Class key) {
		if (key == Project.class) {
			return project;
		}
		return super.getAdapter(key);
	}
}
