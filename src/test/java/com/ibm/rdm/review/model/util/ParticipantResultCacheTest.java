package com.ibm.rdm.review.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.rdm.review.model.ParticipantResult;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Participant results are cached per review for a short time (rrc.review.resultcache.duration
 * milliseconds, 1000 by default), so bursts of reads reach the server once.
 */
class ParticipantResultCacheTest {

	@Test
	void resultsAreAnsweredFromTheCacheUntilTheyAreStale() throws Exception {
		ParticipantResultCache cache = new ParticipantResultCache();
		ParticipantResultModel first = new ParticipantResultModel("http://host/rm/reviews/R1", new ArrayList<ParticipantResult>());

		// put returns the value now cached for the review.
		assertSame(first, cache.put("http://host/rm/reviews/R1", first));
		assertSame(first, cache.get("http://host/rm/reviews/R1"));
		// results of the same review put again while fresh do not replace the cached ones
		ParticipantResultModel again = new ParticipantResultModel("http://host/rm/reviews/R1", new ArrayList<ParticipantResult>());
		// The fresh cached value is returned and kept, not the one just put.
		assertSame(first, cache.put("http://host/rm/reviews/R1", again));

		// 1100 ms is past the default duration of 1000 ms. A longer configured duration would make
		// this assertion fail.
		Thread.sleep(1100);
		assertNull(cache.get("http://host/rm/reviews/R1"));
		// The stale entry is removed when it is read, not only hidden.
		assertEquals(0, cache.size());
		assertSame(again, cache.put("http://host/rm/reviews/R1", again));
	}
}
