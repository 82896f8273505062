/*
 * Cache entry for ParticipantResultCache that carries a ParticipantResultModel as its token.
 */
package com.ibm.rdm.review.model.util;

import com.ibm.rdm.repository.client.cache.TimeCacheEntry;

public class ParticipantResultEntry extends TimeCacheEntry<ParticipantResultModel>{

	public ParticipantResultEntry(ParticipantResultModel token) {
		super(token);
	}

}
