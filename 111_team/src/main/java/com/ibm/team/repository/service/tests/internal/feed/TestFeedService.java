/*
 * Overrides getQueryFeedProvider as public so tests in this package can call it; the result comes
 * straight from FeedService.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.service.feed.internal.FeedService;

import java.util.Map;

public class TestFeedService extends FeedService {

	@Override
	public QueryFeedProvider getQueryFeedProvider(Map<String, String[]> parameterMap) {
		return super.getQueryFeedProvider(parameterMap);
	}

}
