/*
 * Fills an edit part's children from a repository query that runs in a background Eclipse job.
 * refreshChildren creates the query once from the subclass's createQuery and binds it to the
 * repository. It then cancels and reuses the single QueryJob, or creates it, schedules it, clears
 * the stored results and refreshes children at once. When the job finishes it stores the ResultSet
 * and, on the display thread, rebuilds the children from it if the part is still active.
 * createLoadingEditPart supplies a label part that shows the loading text.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.widgets.Display;

/**
 * An edit part that runs a query job to populate its children
 *
 */
public abstract class QueryBasedEditPart extends DashboardRefreshEditpart {

	private Repository repo;
	private ResultSet queryResults;
	Query query;
	QueryJob queryJob;
	
	public static final Object NO_RESULTS = new Object();
	
	public QueryBasedEditPart(Repository repo) {
		super();
		this.repo = repo;
	}
	
	protected void setQueryResults(ResultSet queryResults) {
		this.queryResults = queryResults;
	}
	
	protected ResultSet getQueryResults() {
		return queryResults;
	}
	
	protected Repository getRepository() {
		return repo;
	}
	
	/**
	 * Rebuilds children from the current results, then revalidates the parent figure so the
	 * section's new size is laid out. The figure must already have a parent.
	 */
	protected void superRefreshChildren() {
		super.refreshChildren();
		
		getFigure().getParent().revalidate();
	
	}

	@Override
	protected void createEditPolicies() {
		
	}
	
	protected abstract Query createQuery();
	
	protected QueryJob createQueryJob() {
		return new QueryJob(query);
	}
	
	protected void refreshChildren() {
		
		if (query == null) {
			query = createQuery();
		}
		// Set on every refresh, so the query always runs against this part's repository.
		query.setRepository(repo);
		
		// Only one job exists per part: a running instance is asked to cancel and is given the
		// query before it is rescheduled.
		if (queryJob != null) {
			queryJob.cancel();
			queryJob.updateQuery(query);
		} else {
			queryJob = createQueryJob();
		}
		queryJob.schedule();
		// Cleared after scheduling, so the immediate child refresh below sees no results until the
		// job sets them.
		queryResults = null;
		super.refreshChildren();
	}
	
	protected String getLoadingPartText() {
		return ExplorerMessages.QueryBasedEditPart_0;
	}
	
	protected EditPart createLoadingEditPart() {
		return new AbstractGraphicalEditPart() {

			@Override
			protected IFigure createFigure() {
				return new Label(getLoadingPartText());
			}

			@Override
			protected void createEditPolicies() {
				
			}
			
		};
	}
	
	
	
	
	class QueryJob extends Job {

		Query query;
		
		public QueryJob(Query query) {
			super("Query " + " job");
			this.query = query;
		}
		
		public synchronized void updateQuery(Query query) {
			this.query = query;
		}
		
		/**
		 * Runs the query synchronously without a progress monitor, then refreshes children on the
		 * calling thread.
		 */
		public void doRun() {
			setQueryResults(query.run(null));
			superRefreshChildren();
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			
			// Runs off the UI thread. The child refresh is posted with asyncExec because figures
			// must be changed on the display thread, and the isActive check skips parts that were
			// deactivated in the meantime.
			ResultSet results = query.run(monitor);
			
			setQueryResults(results);
			
			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					if (isActive()) {
						superRefreshChildren();
					}
				}
			});
			
			return Status.OK_STATUS;
		}
	}
	

}
