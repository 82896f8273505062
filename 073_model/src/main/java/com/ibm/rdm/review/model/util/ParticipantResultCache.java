/*
 * Caches participant results per review in a TimeCache built from the system properties
 * rrc.review.resultcache.size (default 5) and rrc.review.resultcache.duration (default 1000), read
 * once at class load. An entry matches a token when their review URLs are equal.
 */
package com.ibm.rdm.review.model.util;

import com.ibm.rdm.repository.client.cache.TimeCache;

public class ParticipantResultCache extends TimeCache<String, ParticipantResultEntry, ParticipantResultModel>{

	private static int MAX_RESULT_CACHE_ENTRIES = Integer.parseInt(System
			.getProperty("rrc.review.resultcache.size", "5"));
	private static int RESULT_CACHE_DURATION = Integer.parseInt(System.getProperty("rrc.review.resultcache.duration", "1000"));
	public ParticipantResultCache(){
		super(MAX_RESULT_CACHE_ENTRIES,RESULT_CACHE_DURATION);
	}
	@Override
	protected boolean equals(ParticipantResultEntry cachedHead,
			ParticipantResultModel token) {
		return cachedHead.token.reviewUrl.equals(token.reviewUrl);
	}
}
