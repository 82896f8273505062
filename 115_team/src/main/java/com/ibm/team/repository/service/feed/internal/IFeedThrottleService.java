package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.service.feed.internal.FeedService.QueryFeedProvider;

/**
 * Tells feed readers how often they may poll a feed: adds its throttle properties to the feeds the feed service renders.
 */
public interface IFeedThrottleService {

	/**
	 * Adds the throttle properties of the provider's feeds to the feed (as feed attributes).
	 */
	void addThrottleManagementPropertiesToFeed(Feed feed, QueryFeedProvider provider);
}
