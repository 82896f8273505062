/*
 * Redirects URLs opened inside a formal review to the content the review covers. Informal reviews,
 * and URLs whose query starts with revision=, pass through unchanged. The remaining results are
 * memoized per URL string in a cache owned by each redirector. primNormalizeURL tags review
 * artifacts with the review query through ReviewUtil. For any other URL it picks one of the
 * resource's revisions by comparing last-modified dates against the review's start timestamp. Two
 * redirectors are equal when their reviews share a URI.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class ReviewURLRedirector implements URLRedirector {
	private ReviewLoader reviewLoader;
	
	private DefaultCache<String, URL> CACHE = new DefaultCache<String, URL>(128);

	public ReviewURLRedirector(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}
	
	public URL normalizeURL(URL url) {
		if(!reviewLoader.getReview().getReviewInfo().isFormal()){
			return url;
		}
		
		//Leave URLs that already point to a revision unchanged
		String query = url.getQuery();
		if(query != null && query.startsWith("revision=")){ //$NON-NLS-1$
			return url;
		}
		
		// The cache is keyed by URL string, so the artifact lookup and the revision search run
		// only when a URL is not already cached.
		URL cached = CACHE.get(url.toString());
		if(cached == null){
			cached = CACHE.put(url.toString(), primNormalizeURL(url));
		}
		
		return cached;
		
	}
	
	private URL primNormalizeURL(URL url){
		//See if the resource is part of review. If so add the review query parameter.
		ArtifactInfo reviewArtifact = reviewLoader.getReviewArtifact(url.toString());
		if(reviewArtifact != null){
			
			// The redirect target is built from the artifact's URI in the review, not from the
			// requested URL.
			String result = ReviewUtil.appendReviewQuery(reviewArtifact.getURI(), reviewLoader.getReview());
			
			try {
				return new URL(result.toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(ReviewUIPlugin.getPluginId(), e);
				return url;
			}
		}
				
		
		Date startTimestamp = reviewLoader.getReview().getStartTimestamp();
		List<Entry> revisions = RevisionUtil.getRevisions(url);
		if (revisions != null && !revisions.isEmpty()){
			String urlString = null;

			// For revisions listed as modified at t5, t3 and t1 with the review starting at t4,
			// the loop stops on t3. If no revision predates the start, urlString ends as the last
			// revision's URL.
			for(Entry nextRevision : revisions){	//stop at the first revision modified before the review started
				urlString = nextRevision.getResourceUrl();
				if(nextRevision.getLastModifiedDate().before(startTimestamp)){
					break;
				}
			}
			
			try {
				return new URL(urlString);
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.review.ui", e); //$NON-NLS-1$
				return url;
			}

		}			
		
		return url;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the reviews' URIs, so separate redirectors for the same review
		// compare equal.
		if(this == obj || (obj instanceof ReviewURLRedirector && ((ReviewURLRedirector) obj).reviewLoader.getReview().getReviewInfo().getURI().equals(reviewLoader.getReview().getReviewInfo().getURI())))
			return true;
		
		return false;
	}
}
