/*
 * Declares the overloads for fetching resource entries by URL and gives a base class that reduces
 * them to one call. In the base class each single-URL overload fills in CachingPolicy.DEFAULT and
 * Entry.class as needed and ends in fetch(repository, url, cachingPolicy, entryType), which
 * subclasses must supply. The URI overload first finds the repository owning the URL, and the
 * array overloads fetch one URL at a time into a FetchPropertiesMap.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties.CachingPolicy;
import com.ibm.rdm.repository.client.query.model.FetchProperties.FetchPropertiesMap;

import org.eclipse.emf.common.util.URI;

public interface IFetchPropertiesHelper extends IFetchPropertiesHelper2 {

	public Entry fetch(URI url);

	public Entry fetch(Repository repository, String url);
	public FetchPropertiesMap fetch(Repository repository, String[] fetchPropertiesURLs);
	public FetchPropertiesMap fetch(Repository repository, String[] fetchPropertiesURLs, Class<? extends Entry> entryType);
	public Entry fetch(Repository repository, String url, Class<? extends Entry> entryType);

	public Entry fetch(Repository repository, String url, CachingPolicy cachingPolicy);
	public Entry fetch(Repository repository, String url, CachingPolicy cachingPolicy, Class<? extends Entry> entryType);

	public abstract static class AbstractFetchPropertiesHelper implements IFetchPropertiesHelper {

		@Override
		public FetchPropertiesMap fetch(Repository repository,
				String[] fetchPropertiesURLs) {
			return fetch(repository, fetchPropertiesURLs, Entry.class);
		}

		@Override
		public FetchPropertiesMap fetch(Repository repository,
				String[] fetchPropertiesURLs, Class<? extends Entry> entryType) {
			FetchPropertiesMap map = new FetchPropertiesMap();
			// Each URL is fetched separately with the default caching policy and keyed by its own
			// string; an empty array gives an empty map.
			for (String url : fetchPropertiesURLs) {
				map.put(
					url,
					this.fetch(repository, url, entryType)
				);
			}
			return map;
		}

		@Override
		public Entry fetch(URI url) {
			// The repository is looked up in RepositoryList from the URI's string form, and the
			// lookup result is dereferenced directly before its JFS repository is used.
			return fetch(
				RepositoryList.getInstance().findRepositoryForResource(url.toString()).getJFSRepository(),
				url.toString()
			);
		}

		@Override
		public Entry fetch(Repository repository, String url) {
			return fetch(repository, url, CachingPolicy.DEFAULT);
		}

		@Override
		public Entry fetch(Repository repository, String url, Class<? extends Entry> entryType) {
			return fetch(
				repository,
				url,
				CachingPolicy.DEFAULT,
				entryType
			);
		}

		@Override
		public Entry fetch(Repository repository, String url,
				CachingPolicy cachingPolicy) {
			return this.fetch(repository, url, cachingPolicy, Entry.class);
		}
		
	}
}
