package com.ibm.rdm.fronting.server.cache;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * An interface that defines the basics of cache type
 */
public interface ICacheType 
{
	/**
	 * Names the cache region; also used as the counter group for hits and misses.
	 */
	public abstract String getTypeKey();
	/**
	 * Checked on every read; when true the entry is removed and the lookup counts as an expired
	 * miss.
	 */
	public abstract boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext context) throws Exception;
}
