package com.ibm.rdm.repository.client.cache;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.URL;

/**
 * Caches values of resources by URL. An entry stays valid while the resource's ETag on the server
 * is the one it was cached with; a HEAD request tells.
 */
public abstract class URLBasedCache<CacheEntryType extends URLBasedCacheEntry, ValueType> extends AbstractCache<String, CacheEntryType, ValueType> {

	protected URLBasedCache(int maxSize) {
		super(maxSize);
	}

	public ValueType get(URL url) {
		// Keys are URL strings, so the URL and String forms share entries.
		return get(url.toString());
	}

	public ValueType put(URL url, ValueType value) {
		return put(url.toString(), value);
	}

	/**
	 * Expired when the entry has no ETag, the repository is unknown or unreachable, or the server
	 * reports another ETag.
	 */
	protected boolean isExpired(CacheEntryType cacheEntry) {
		String eTag = cacheEntry.getETag();
		// An entry without an ETag cannot be checked, so it is always treated as stale.
		if (eTag == null) {
			return true;
		}
		// String.valueOf accepts either the URL or the String that getURL may return.
		String url = String.valueOf(cacheEntry.getURL());
		IRequirementsRepository repository = getRequirementsRepository(url);
		if (repository == null) {
			return true;
		}
		try {
			// Every validity check is a round trip to the server. A failed request, or a null
			// response, counts as changed.
			RestResponse response = RRCRestClient.INSTANCE.performHead(repository, url);
			return response == null || !eTag.equals(response.getETag());
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The repository that answers the HEAD request for the URL.
	 */
	protected IRequirementsRepository getRequirementsRepository(String url) {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		// Null when no known repository holds the URL; the entry is then treated as expired.
		return repository == null ? null : repository.getJFSRepository();
	}
}
