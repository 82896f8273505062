/*
 * Exposes the property-name lookup of FeedThrottleService as public, so tests can build the
 * configuration key for an event type's minimum update interval.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.service.feed.internal.FeedService;
import com.ibm.team.repository.service.feed.internal.FeedThrottleService;

public class TestFeedThrottleService extends FeedThrottleService {

	@Override
	public String getMinUpdateIntervalConfigPropertyName(FeedService.QueryFeedProvider eventType) {
		return super.getMinUpdateIntervalConfigPropertyName(eventType);
	}
}
