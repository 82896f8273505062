package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.widgets.Display;

/**
 * An edit part that populates itself from a feed read job
 * 
 */
public abstract class FeedBasedEditPart extends DashboardRefreshEditpart
		implements FeedReadListener<Object> {

	/**
	 * An empty item to use if no results are found
	 */
	public static final Object NO_RESULTS = new Object();

	/**
	 * The repository
	 */
	protected Repository repo;
	
	/**
	 * The job that this edit part is using to populate itself
	 */
	private AbstractReadFeedJob job;
	
	/**
	 * The results of the most recent query.  Null until the first query has finished.  If
	 * the result set is empty, this list can be empty.
	 */
	private List<Object> entries;
	
	/**
	 * An empty item to use if a results are loading
	 */
	public static final Object LOADING = new Object();
	
	/**
	 * Constructor
	 * @param repo
	 */
	public FeedBasedEditPart(Repository repo) {
		this.repo = repo;
	}
	
	/**
	 * Returns the repository associated with this edit part
	 * @return repo
	 */
	public Repository getRepository() {
		return repo;
	}
	
	protected void superRefreshChildren() {
		super.refreshChildren();
		// Revalidate the parent so the surrounding figures are laid out
		// together with the refreshed children.
		getFigure().getParent().revalidate();
	}	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#refreshChildren()
	 */
	protected void refreshChildren() {
		// The job is started before the asynchronous refresh is queued, so the first refresh
		// usually finds entries still null and shows the loading child until readFinished triggers
		// another refresh.
		primRefreshChildren();
		
		// Refresh the children asynchronously on the UI thread
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				superRefreshChildren();
			}
		});
	}

	/**
	 * Starts the feed read that populates this edit part.  Subclasses may override.
	 */
	protected void primRefreshChildren() {
		// The job is created once and reused: a later refresh cancels the running read and
		// reschedules the same job, so the listener is registered only once.
		if (job != null) {
			job.cancel();
		} else {
			job = createJob();
			job.addQueryListener(this);
		}
		
		job.schedule();
	}
	
	/**
	 * Returns the job to use for feed reads.  This Method is called once before the
	 * very first feed read is done.
	 * @return job
	 */
	protected abstract AbstractReadFeedJob createJob();
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener#readFinished(java.util.List)
	 */
	public void readFinished(List<Object> results) {
		entries = results;
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// The read can finish after this edit part has been deactivated; refreshing a
				// removed part's children is skipped.
				if (isActive())
					superRefreshChildren();
			}
		});
	}
	
	/**
	 * If no results are found, this set of children will be created
	 * @return children
	 */
	protected List noResultsChildren() {
		List children = new ArrayList();
		children.add(NO_RESULTS);
		return children;
	}
	
	/**
	 * If results are in-flight, this set of children will be created
	 * @return children
	 */
	protected List loadingChildren() {
		List children = new ArrayList();
		children.add(LOADING);
		return children;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
	 */
	protected List getModelChildren() {
		// Null means no read has finished yet, which is different from an empty result, which
		// shows NO_RESULTS instead.
		if (entries == null)
			return loadingChildren();
		
		// The filtered list replaces entries, so a filter that sorts in place or drops items
		// affects what getEntries returns afterwards.
		entries = filter(entries);
		if (entries.size() == 0) {
			return noResultsChildren();
		}
		return entries;
	}

	/**
	 * Called to filter the set of entries that are to be displayed
	 * @param object
	 * @return result
	 */
	protected List filter(List object) {
		return object;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.editparts.AbstractEditPart#createChild(java.lang.Object)
	 */
	protected EditPart createChild(Object model) {
		// Any model other than NO_RESULTS, including LOADING, gets the second message; subclasses
		// handle real entries before calling this.
		if (NO_RESULTS.equals(model))
			return createStatusEditPart(ExplorerMessages.FeedBasedEditPart_0);

		return createStatusEditPart(ExplorerMessages.FeedBasedEditPart_1);
	}

	/**
	 * Creates a standard message edit part
	 * @param status
	 * @return editPart
	 */
	protected EditPart createStatusEditPart(final String status) {
		return new AbstractGraphicalEditPart() {
			protected IFigure createFigure() {
				return new Label(status);
			}
			protected void createEditPolicies() {}
		};
	}
	
	/**
	 * Returns the moment exactly six months before now, e.g. a call on 31 August gives the end of
	 * February as the calendar clamps the day. The formatted and parsed date is not used in the
	 * result.
	 */
	protected Date getRecentDate() {
		Calendar calendar = Calendar.getInstance();
		Date today = calendar.getTime();
		String formattedDate = RecentActivityUtil.formattedDate(today);
		today = RecentActivityUtil.parseDate(formattedDate);	
		calendar.add(Calendar.MONTH, -6);
		return calendar.getTime();
	}
	
	/**
	 * Gets the entries
	 */
	protected List getEntries() {
		return entries;
	}
}
