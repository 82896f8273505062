package com.ibm.rdm.repository.client.cache;

/**
 * A cached resource with the ETag it had when it was cached.
 */
public interface URLBasedCacheEntry {

	/**
	 * Null makes URLBasedCache treat the entry as expired.
	 */
	String getETag();

	/**
	 * The URL of the resource, as a URL or as its string.
	 */
	Object getURL();
}
