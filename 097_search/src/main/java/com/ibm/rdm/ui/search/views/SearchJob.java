/*
 * Serves as the base for background jobs that compute search results: it holds the full-text flag,
 * sort and group settings and the query field that subclasses fill in, and records cancellation so
 * subclasses can poll it.
 */
package com.ibm.rdm.ui.search.views;

import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import org.eclipse.core.runtime.jobs.Job;

abstract public class SearchJob extends Job {
	
	protected boolean isFullText; 
	protected ArtifactControlListEvent.SortBy sortBy;
	protected ArtifactControlListEvent.GroupBy groupBy;
	/**
	 * Not set here; getQuery returns null until a subclass assigns it.
	 */
	protected Query query;
	
	/**
	 * Set by canceling(), which the Jobs framework calls when cancel is requested; nothing here
	 * resets it.
	 */
	private boolean canceled;
	
	public SearchJob(boolean isFullText, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy) {
		super(RDMUISearchMessages.SearchJob_Compute_Search_Results);
		
		this.isFullText = isFullText;
		this.sortBy = sortBy;
		this.groupBy = groupBy;
	}
	
	public boolean isFullText() {
		return isFullText;
	}
	
	public void setSortBy(ArtifactControlListEvent.SortBy sortBy) {
		this.sortBy = sortBy;
	}
	
	/**
	 * Sets both values together, so grouping and sorting are updated in one call.
	 */
	public void setGroupAndSortBy(ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.SortBy sortBy) {
		this.groupBy = groupBy;
		this.sortBy = sortBy;
	}
	
	public Query getQuery() {
		return query;
	}
	
	protected boolean wasCanceled() {
		return canceled;
	}
	
	@Override
	protected void canceling() {
		super.canceling();
		this.canceled = true;
	}
	
}
