/*
 * Resolves a baseline's URL from a baseline id and a resource URI, then fetches the baseline entry
 * and artifacts as they exist inside that baseline. The constructor computes baselineUrl once, and
 * every later lookup is made against it. getRepository and getBaseline load on first use and keep
 * the result in a field, so later calls reuse the same repository and entry. Artifact lookups
 * strip any query string from the requested URL and ask FetchProperties for that resource in the
 * context of baselineUrl.
 */
package com.ibm.rdm.baseline.ui;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;

import org.eclipse.emf.common.util.URI;

public class BaselineLoader {

	private String baselineUrl;
	private BaselineEntry baseline;
	private Repository repo;

	/**
	 * @param baselineId The id of the baseline, appended to the repository's baselines URL
	 */
	public BaselineLoader(String baselineId, URI resourceURI) {
		// Computed eagerly, so the repository for resourceURI must be known to RepositoryList at
		// construction time.
		baselineUrl = computeBaselineUri(baselineId, resourceURI);
	}

	private String computeBaselineUri(String baselineId, URI resourceURI) {
		com.ibm.rdm.repository.client.Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceURI.toString());
		// Builds the URL from the repository's own URL plus two segments: a repository URL R and
		// id abc yield R/baselines/abc.
		return URI.createURI(repo.getJFSRepository().getJfsRepository().getUrlString()).appendSegment("baselines").appendSegment(baselineId).toString();
	}


	public BaselineEntry getBaseline() {
		// If both load attempts return null, baseline stays null and every call tries again.
		if (baseline == null)
			loadBaseline();

		return baseline;			

	}

	public Entry getBaselineArtifact(URI uri) {		
		return getBaselineArtifact(uri.toString());
	}

	public Entry getBaselineArtifact(URL url) {
		return getBaselineArtifact(url.toString());
	}

	public Entry getBaselineArtifact(String url){
		return getBaselineArtifact(url, Entry.class);
	}
	
	/**
	 * Returns the requested resource within the baseline 
	 */
	public Entry getBaselineArtifact(String url, Class<? extends Entry> entryType){
		// A query string is dropped before the fetch: "a?x=1" is fetched as "a", while a URL with
		// no '?' is used unchanged.
		int queryIndex = url.indexOf("?");
		return FetchProperties.fetchInBaseline(getRepository(), queryIndex == -1 ? url : url.substring(0, queryIndex), baselineUrl,entryType);
	}

	private Repository getRepository() {		
		// The repository is found from baselineUrl rather than from the resource URI, and is kept
		// after the first lookup.
		if (repo == null)
			repo = RepositoryList.getInstance().findRepositoryForResource(baselineUrl).getJFSRepository();
		return repo;
	}

	private void loadBaseline() {
		// First try retrieving the baseline through BaselineUtil
		baseline = BaselineUtil.getBaselineEntry(getRepository(), baselineUrl);

		// If that failed, fetch the baseline directly
		if (baseline == null){							
			// The fallback uses FORCE_REFRESH so it goes to the server instead of a cached copy;
			// the cast expects the fetch to return a BaselineEntry.
			baseline = (BaselineEntry) FetchProperties.fetch(getRepository(), baselineUrl, BaselineEntry.class, FetchProperties.CachingPolicy.FORCE_REFRESH);				 				
		}
	}

}
