/*
 * Builds per-artifact review progress for a review's compact view. load reads the project context
 * URL from the review's resourceContext statement in the info's model. It first maps each reviewed
 * artifact id to its title. It then runs a SPARQL query for the review's participant results,
 * describes them in one batch, and tallies counts per artifact over approvers and required
 * reviewers. Both maps are stored on the info, which load returns.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reviews.ParticipantResultStatus;
import com.ibm.rdm.fronting.server.common.reviews.ReviewRole;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.ReviewCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reviews.internal.ReviewServiceInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewDataLoader extends DataLoader<ReviewCompactInfo> {

	private final ReviewCompactInfo info;
    
    public ReviewDataLoader(ReviewCompactInfo info) {
		this.info = info;
	}

	public static ReviewDataLoader getInstance(ReviewCompactInfo info) {
        return new ReviewDataLoader(info);
    }

    @Override
    public ReviewCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
    	// The review resource must carry a resourceContext statement whose object is a resource,
    	// since its URI scopes the results query.
    	Statement contextProp = info.getModel().getProperty(info.getResource(), JFSFoundationVocabulary.resourceContext);
    	String projectContextUrl = contextProp.getResource().getURI();
     	initializeArtifactTitles();
     	initializeReviewResults(context, projectContextUrl, info.getUri()); 
        return info;
    }
    private void initializeReviewResults(IInternalHttpServiceExecutionContext context, String projectContextUrl, String uri) throws IOException 
	{
		// Each row returned by this query must bind "uri" to a participant result, because the
		// loop below reads only that binding.
		String query = ReviewServiceInternal.buildResultsForReviewQuery(projectContextUrl, uri);
		
		//execute the query
		List<String> uris = new ArrayList<String>();
		
		Map<String, String[]> params = new HashMap<String, String[]>();
		
		//Add the baseline if any
    	String baseline = CompactRenderer.getBaseline(context); 
    	
        // The baseline parameter is added only when the request names one, so queries on the
        // current state carry no extra parameter.
        if (baseline != null) {
            params.put("baseline", new String[] {baseline});
        }
    				
		QueryResults results = QueryServiceUtil.querySparql(query, context, params, false);
		for (Result r : results.getResults()) 
		{
			Binding b = r.getBindingByName("uri");
			String u = b.getUri();
			uris.add(u);
		}

		//Describe all the URIs collected above
		Map<String, DescribeResult> descResults = QueryServiceUtil.describe(uris, null, context, true);
				
		// Maps artifact id to three counters: index 0 counts responses given, index 1 counts
		// expected responses, and index 2 counts disapprovals.
		HashMap<String, int[]> reviewResults = new HashMap<String, int[]>();
		for (String u : uris) 
		{
			DescribeResult participantResult = descResults.get(u);
			String role = participantResult.getFirstDescribeEntry("reviewRole").getValue();
			DescribeEntry[] result = participantResult.getDescribeEntries("hasArtifactResult");
			for (int i = 0; i < result.length; i++ )
			{
				String key = result[i].getValue();
				DescribeResult artifactResult = descResults.get(key);
				String artifactId = artifactResult.getFirstDescribeEntry("artifactId").getValue();
				String reviewResult = artifactResult.getFirstDescribeEntry("participantResultStatus").getValue();
				updateMap(reviewResults, role, artifactId, reviewResult);
			}
		}
		info.setReviewResults(reviewResults);
	}	
	
	private void initializeArtifactTitles() 
	{
		HashMap<String, String> artifactUriToTitle = new HashMap<String, String>();
		// A null object matches any object, so this lists every artifact review of the review.
		// Statement.getProperty reads from each statement's object, the artifact review itself.
		StmtIterator artifacts = info.getModel().listStatements(info.getResource(), RRMReviews.hasArtifactReview, (RDFNode)null);
		while(artifacts.hasNext())
		{
			Statement s = artifacts.next();
			String aId = s.getProperty(RRMReviews.artifactId).getString();
			String title = s.getProperty(DCTerms.title).getString();
			// The map is keyed by artifact id; a repeated id keeps the last title seen.
			artifactUriToTitle.put(aId, title);
		}
		info.setArtifactTitles(artifactUriToTitle);
	}
	
	/**
	 * Only approvers and required reviewers are counted; other roles create no entry. For example,
	 * an approver Approved, a required reviewer Disapproved and an approver with any other status
	 * on one artifact give [2, 3, 1].
	 */
	private void updateMap(Map<String, int[]> artifactToResults, String role, String artifactId,	String reviewResult) 
	{
		ReviewRole reviewRole = ReviewRole.parseString(role);
		ParticipantResultStatus status = ParticipantResultStatus.parseString(reviewResult);
		if ((reviewRole == ReviewRole.Approver) || (reviewRole == ReviewRole.RequiredReviewer))
		{
			int[]frac = artifactToResults.get(artifactId);
			if (frac == null)
			{
				frac = new int[3];
				artifactToResults.put(artifactId, frac);
			}
			frac[1]++;
			if ((status == ParticipantResultStatus.Approved) || (status == ParticipantResultStatus.Disapproved) ||
			    (status == ParticipantResultStatus.Abstained) ||  (status == ParticipantResultStatus.Reviewed))
			{
				frac[0]++;
				if (status == ParticipantResultStatus.Disapproved)
				{
					frac[2]++;
				}
			}
		}
	}
}
