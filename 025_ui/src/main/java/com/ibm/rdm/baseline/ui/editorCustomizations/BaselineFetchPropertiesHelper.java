package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;

/**
 * Serves entries from the baseline when it contains them and otherwise uses the default helper.
 */
public class BaselineFetchPropertiesHelper extends IFetchPropertiesHelper.AbstractFetchPropertiesHelper {

	private BaselineLoader baselineLoader;

	public BaselineFetchPropertiesHelper(BaselineLoader baselineLoader) {
		this.baselineLoader = baselineLoader;
	}

	@Override
	public Entry fetch(Repository repository, String url, FetchProperties.CachingPolicy cachingPolicy, Class<? extends Entry> entryType) {
		Entry artifact = baselineLoader.getBaselineArtifact(url, entryType);
		
		if (artifact == null) {
			// not part of the baseline, fall back on the default behavior
			artifact = DefaultFetchPropertiesHelper.INSTANCE.fetch(repository, url, cachingPolicy, entryType);
		}
		return artifact;
	}

	@Override
	public FetchProperties.FetchPropertiesMap fetch(Repository repository, String[] fetchPropertiesURLs, Class<? extends Entry> entryType) {
		
		// 1. fetch the entities for each url, we use the baseline query to ensure we only 
		// get entries that happen to be part of the baseline
		FetchProperties.FetchPropertiesMap inBaselineMap = 
			FetchProperties.fetchInBaseline(repository, 
					fetchPropertiesURLs, baselineLoader.getBaseline().getResourceUrl(), entryType);
		
		// 2. get all those that failed the baseline test (ie. is not in baseline)
		//    and do normal processing (fallback on default behavior) to get updated
		//    values
		for (String url : fetchPropertiesURLs) {
			// A null in the map means the URL is not in the baseline, so the default fetch fills
			// it with the current data.
			if (inBaselineMap.get(url) == null) {
				inBaselineMap.put(url, DefaultFetchPropertiesHelper.INSTANCE.fetch(repository, url));
			}
		}

		// Holds an entry for every requested URL, with baseline versions taking precedence.
		return inBaselineMap;
	}
}
