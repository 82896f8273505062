package com.ibm.rdm.repository.client.cache;

import com.ibm.rdm.client.api.RestResponse;

/**
 * Answers to HEAD (and GET) requests by URL, kept for a short while so that bursts of requests
 * for the same resource reach the server once. The time, in milliseconds, is the system property
 * rrc.headcache.time (default 3000).
 */
public class HeadCache extends DefaultTimeCache<String, RestResponse> {

	/**
	 * Read once when the class loads.
	 */
	private static final long TIME_TO_LIVE = Long.getLong("rrc.headcache.time", 3000); //$NON-NLS-1$

	public HeadCache() {
		// At most 256 URLs are kept.
		super(256, TIME_TO_LIVE);
	}
}
