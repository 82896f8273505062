package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryGroupFigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * One time frame (today, yesterday, ...) of the "recently updated" section of the user dashboard:
 * the artifacts of the section's feed last modified within the time frame, as table rows or as
 * details, as the section's display state says.
 */
public class TimeGroupEditPart extends AbstractGraphicalEditPart implements FeedReadListener<Object>,
		RecentActivityUtil.LastModifiedDateFetcher {

	private Repository repo;
	private RecentActivityUtil.RecentActivityTimeFrame timeFrame;
	private UserDashboardSettings.RecentUpdateDisplayState displayState;
	private UserDashboardFeedReadJob job;
	private UserDashboard dashboard;

	/**
	 * The artifacts of the time frame; null until the feed was read.
	 */
	private List<Object> entries;

	public TimeGroupEditPart(Repository repo, RecentActivityUtil.RecentActivityTimeFrame timeFrame,
			UserDashboardSettings.RecentUpdateDisplayState displayState, UserDashboardFeedReadJob job,
			UserDashboard dashboard) {
		this.repo = repo;
		this.timeFrame = timeFrame;
		this.displayState = displayState;
		this.job = job;
		this.dashboard = dashboard;
		setModel(timeFrame);
		// Every time group of the section registers with the same job, so one read feeds all of
		// them.
		job.addQueryListener(this);
	}

	@Override
	protected IFigure createFigure() {
		return new EntryGroupFigure(getTitle(), getViewer().getResourceManager());
	}

	private String getTitle() {
		// No entries, whether unread or empty, shows the message text instead of a count.
		String count = entries == null || entries.isEmpty() ? ExplorerMessages.RecentActivityGroupEditPart_0
				: Integer.toString(entries.size());
		return NLS.bind(Messages.RecentActivityUtil_How_Recent_Title,
				new String[] { RecentActivityUtil.getHowRecentTitle(timeFrame, false), count });
	}

	@Override
	public IFigure getContentPane() {
		return ((GroupFigure) getFigure()).getDescriptionFigure();
	}

	@Override
	protected List getModelChildren() {
		return entries == null ? Collections.emptyList() : entries;
	}

	@Override
	protected EditPart createChild(Object model) {
		Entry entry = (Entry) model;
		// The display state picks the kind of child part; changeDisplayState relies on this.
		if (UserDashboardSettings.RecentUpdateDisplayState.DETAILED_LIST == displayState) {
			return new EntryDetailsPart(entry, job.getFolderCache(), job.getTagCache(),
					ArtifactControlListEvent.GroupBy.lastModified, dashboard, null, null);
		}
		return new RecentlyUpdatedEntryEditPart(entry, job.getFolderCache(), job.getTagCache());
	}

	@Override
	protected void createEditPolicies() {
	}

	/**
	 * Reads the section's feed again; the groups of the section share the read.
	 */
	@Override
	public void refresh() {
		// The read runs in the background: super.refresh shows the current entries now, and the
		// new ones arrive through readFinished.
		job.schedule();
		super.refresh();
	}

	/**
	 * Keeps the artifacts of the feed read that belong to this time frame.
	 */
	public void readFinished(List<Object> results) {
		// Each group filters its own copy, so no group's filter changes the list the job hands to
		// the other groups.
		final List<Object> read = RecentActivityUtil.filter(new ArrayList<Object>(results), this, timeFrame,
				repo.getJFSRepository());
		// readFinished runs on the job's thread; entries and figures are changed only on the UI
		// thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The part may have been deactivated, for example by closing the dashboard, before
				// the runnable runs; then nothing is updated.
				if (!isActive()) {
					return;
				}
				entries = read;
				refreshChildren();
				((GroupFigure) getFigure()).setHeaderText(getTitle());
			}
		});
	}

	public Date getLastModifiedDate(Object obj) {
		return ((Entry) obj).getLastModifiedDate();
	}

	/**
	 * Shows the artifacts as table rows or as details.
	 */
	public void changeDisplayState(UserDashboardSettings.RecentUpdateDisplayState state) {
		if (state == displayState) {
			return;
		}
		displayState = state;
		// refreshChildren keeps existing parts whose model is unchanged, so the old parts are
		// removed first to get parts of the new kind. The children are iterated over a copy
		// because removeChild changes the list.
		for (Object child : new ArrayList<Object>(getChildren())) {
			removeChild((EditPart) child);
		}
		refreshChildren();
	}
}
