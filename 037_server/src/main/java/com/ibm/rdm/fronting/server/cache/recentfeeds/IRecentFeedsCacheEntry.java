package com.ibm.rdm.fronting.server.cache.recentfeeds;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;

public interface IRecentFeedsCacheEntry extends ICacheEntry{

	/**
	 * Returns the ETag for this cache entry.
	 *
	 * @return The ETag of the cached feed.
	 */
	public String getEtag();
	/**
	 * Implementations returning false ask that the entry stay out of remote caches.
	 */
	public boolean allowsRemoteCaching();
	public void expired();
}
