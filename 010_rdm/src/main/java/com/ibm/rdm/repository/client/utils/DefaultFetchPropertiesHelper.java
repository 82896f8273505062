/*
 * Fulfils the fetch-helper contract by passing requests straight to the static
 * FetchProperties.fetch methods, reached through the shared INSTANCE. The single-URL overloads
 * inherited from the base class all narrow to the four-argument fetch here. Both array overloads
 * are overridden, so a whole array goes to FetchProperties in one call instead of through the base
 * class's per-URL loop.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.FetchProperties.CachingPolicy;
import com.ibm.rdm.repository.client.query.model.FetchProperties.FetchPropertiesMap;

/**
 * The default singleton implementation for delegating fetch operations 
 * directly to {@link FetchProperties#fetch(Repository, String)}
 * and other {@link FetchProperties#fetch(Repository, String[]) overloads}. 
 *
 */
@SuppressWarnings("deprecation")
public class DefaultFetchPropertiesHelper extends IFetchPropertiesHelper.AbstractFetchPropertiesHelper {

	
	public static IFetchPropertiesHelper INSTANCE = new DefaultFetchPropertiesHelper();

	private DefaultFetchPropertiesHelper(){	}
	
	@Override
	public Entry fetch(Repository repository, String url,
			CachingPolicy cachingPolicy, Class<? extends Entry> entryType) {
		// FetchProperties takes the entry type before the caching policy, the reverse of this
		// method's parameter order.
		return FetchProperties.fetch(repository, url, entryType, cachingPolicy);
	}

	@Override
	public FetchPropertiesMap fetch(Repository repository, String[] fetchPropertiesURLs) {
		return FetchProperties.fetch(repository, fetchPropertiesURLs);
	}

	@Override
	public FetchPropertiesMap fetch(Repository repository, String[] fetchPropertiesURLs, Class<? extends Entry> entryType) {
		return FetchProperties.fetch(repository, fetchPropertiesURLs, entryType);
	}
	
}
