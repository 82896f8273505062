/*
 * Compact info for a review. It adds a due date, an active role, per-stakeholder progress counts
 * and artifact titles, and renders review completion as HTML. initialize describes the resource
 * itself when no graph is passed, runs the generic resource steps, then the review summary loader.
 * Full data runs the generic loader, then the review loader. Title and creator come from
 * review-specific properties.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.reviews.ReviewRole;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.loader.DataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ReviewDataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ReviewSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReviewCompactInfo extends ResourceCompactInfo {
	
	/**
	 * Built once when the class loads, from the configured front-side URL; the approval images in
	 * getArtifactReviewCompletion are resolved against it.
	 */
	private final static String URL_PREFIX = Config.getInstance().getRDMFrontSideURL()+"/images/";
	protected static final String REVIEW_IMG = "review.gif";

	private Map<String,int[]> reviewResults;	// map of stakeholders->[numCompletedArtifact,numArtifacts,numDisapproved]
	private Date due;
	private ReviewRole activeRole;
	
	private Map<String,String> artifactUriToTitle;

	
	public String getIconName() {
		return REVIEW_IMG;
	}
	
	public void setDue(Date due) {
		this.due = due;
	}

	public String getDue() {
		return Formatter.formatCompactRenderDateTime(this.due);
	}

	/**
	 * Needs a due date: with due still null, Date.after throws NullPointerException.
	 */
	public boolean isOverdue() {
		Date now = new Date();
		return now.after(due);
	}

	public void setActiveRole(ReviewRole role) {
		activeRole = role;
	}

	public ReviewRole getActiveRole() {
		return activeRole;
	}

	public Map<String,int[]> getReviewResults() {
		return reviewResults;
	}
	
	public void setReviewResults(Map<String,int[]> reviewResults) {
		this.reviewResults = reviewResults;
	}

	@Override
	public String getElementNameRepresentingCompactTitle() {
		return DCTerms.title.toString();
	}

	@Override
	public String getElementRepresentingCreator() {
		return RRMReviews.owner.toString();
	}

	@Override
	public void initialize(
			boolean summaryOnly, 
			boolean large,
			String uri, 
			Model resourceGraph,
			IInternalHttpServiceExecutionContext context,
			String contentType) throws Exception {
		
		// With no graph passed in, the resource is described against the baseline taken from the
		// request context.
		if (resourceGraph == null){
			resourceGraph = DataLoader.describeResource(context, uri, CompactRenderer.getBaseline(context));
		}

		// Because super.initialize calls loadFullData when summaryOnly is false, the review data
		// loader runs before the review summary loader below.
		super.initialize(summaryOnly, large, uri, resourceGraph, context, contentType);
		
		//Load review specific summary data
		ReviewSummaryDataLoader.getInstance(this).load(context);
	}
	
	@Override
	public void loadFullData(IInternalHttpServiceExecutionContext context) throws Exception {
		super.loadFullData(context);
		ReviewDataLoader.getInstance(this).load(context);
	}
	
	public String getArtifactTitle( String artifactURI)
	{
		// Needs setArtifactTitles first; a URI that is not in the map gives null.
		return  artifactUriToTitle.get( artifactURI);
	}

	public void setArtifactTitles(HashMap<String, String> artifactUriToTitle) {
		this.artifactUriToTitle = artifactUriToTitle;
	}
	
	/**
	 * frac follows the reviewResults layout. Examples: {3,4,0} gives "75% reviewed", {4,4,0} gives
	 * Approved, {4,4,1} gives Disapproved, and {0,0,0} gives "0% reviewed". The exact 100.0 test
	 * passes only when the first two counts are equal.
	 */
	public String getArtifactReviewCompletion( int[] frac)
	{
		double percentage = 0.0;
		
		if( frac[1] != 0){ //numArtifacts != 0
			percentage = ((double)frac[0] / (double)frac[1])*100.0;
	
			if( percentage == 100.0){
				if( frac[2] == 0){ //numDisapproved = 0				
					return "<img src=\"" + URL_PREFIX + "art-rev-approve.gif\"></img>Approved";
				}
				else{
					return "<img src=\"" + URL_PREFIX + "art-rev-disapprove.gif\"></img>Disapproved";
				}
			}
		}
		
		java.util.Formatter f = new java.util.Formatter();
		// %.0f rounds, so 2 of 3 prints 67; %% prints a literal percent sign, and out() returns
		// the StringBuilder the no-argument Formatter writes into.
		f.format("<span style=\"width: 16px; height:16px\"></span>%.0f%% reviewed", percentage);  //pad image width 16px: TODO: 16 should not be hardcode
		return f.out().toString();
	}

	/**
	 * Overloads the inherited UserDetails setter; this String version fills the creator field, so
	 * getCreator returns it, and creatorUser is left unchanged.
	 */
	public void setCreatorUser(String creator){
		this.creator = creator;
	}
}
