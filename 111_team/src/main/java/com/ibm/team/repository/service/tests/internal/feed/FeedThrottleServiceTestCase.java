package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.service.feed.internal.FeedService.QueryFeedProvider;
import com.ibm.team.repository.service.feed.internal.IFeedAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class FeedThrottleServiceTestCase extends TestCase {

	private TestFeedThrottleService feedThrottleService;

	private TestFeed feed;

	@Override
	public void setUp() {
		feedThrottleService = new TestFeedThrottleService();
		feed = new TestFeed();
	}

	// testAddPollingServicePropertiesToFeed
	// INPUT PARAMETER VARIATIONS:
	// {newsFocusedValid, newsMarkedReadValid, viewFocusedValid, noNewsCountProp, noNewsScaleProp,
	//  noEventViewCountProp, noEventViewScaleProp, pollRate, eventType, serviceEnabled}:

	// {true, false, true, 3, 2, 5, 15, 60, BUILD_EVENTS, true}
	// {true, true, true, 3, 2, 5, 15, 60, BUILD_EVENTS, false}
	// {false, true, false, 3, 2, 5, 15, 60, TEAM_EVENTS, true}
	// {true, false, true, 3, 2, 5, 15, 60, TEAM_EVENTS, false}
	// {false, false, false, 3, 2, 5, 15, 60, WORK_ITEM_EVENTS, true}
	// {true, true, false, 3, 2, 5, 15, 60, WORK_ITEM_EVENTS, false}

	public void testAddPollingServicePropertiesToFeed() {
		addPollingServicePropertiesToFeed(true, false, true,
				3, 2, 5, 15, 60, QueryFeedProvider.BUILD_EVENTS, true);
		addPollingServicePropertiesToFeed(true, true, true,
				3, 2, 5, 15, 60, QueryFeedProvider.BUILD_EVENTS, false);

		addPollingServicePropertiesToFeed(false, true, false,
				3, 2, 5, 15, 60, QueryFeedProvider.TEAM_EVENTS, true);
		addPollingServicePropertiesToFeed(true, false, true,
				3, 2, 5, 15, 60, QueryFeedProvider.TEAM_EVENTS, false);

		addPollingServicePropertiesToFeed(false, false, false,
				3, 2, 5, 15, 60, QueryFeedProvider.WORK_ITEM_EVENTS, true);
		addPollingServicePropertiesToFeed(true, true, false,
				3, 2, 5, 15, 60, QueryFeedProvider.WORK_ITEM_EVENTS, false);
	}// End of testAddPollingServicePropertiesToFeed()

	/**
	 * Empty; provider parsing is covered in FeedServiceSimpleUnitTestCase and in the getProvider
	 * tests below.
	 */
	public void testGetQueryFeedProvider() {
	}// End of testGetQueryFeedProvider()

	// testQueryFeedProvider_getProvider_*
	// provider strings are matched regardless of case

	public void testQueryFeedProvider_getProvider_buildEvents() {
		assertEquals(QueryFeedProvider.BUILD_EVENTS, QueryFeedProvider.getProvider("build"));
		assertEquals(QueryFeedProvider.BUILD_EVENTS, QueryFeedProvider.getProvider("BUILD"));
		assertEquals(QueryFeedProvider.BUILD_EVENTS, QueryFeedProvider.getProvider("Build"));
	}// End of testQueryFeedProvider_getProvider_buildEvents()

	public void testQueryFeedProvider_getProvider_teamEvents() {
		assertEquals(QueryFeedProvider.TEAM_EVENTS, QueryFeedProvider.getProvider("team"));
		assertEquals(QueryFeedProvider.TEAM_EVENTS, QueryFeedProvider.getProvider("TEAM"));
		assertEquals(QueryFeedProvider.TEAM_EVENTS, QueryFeedProvider.getProvider("Team"));
	}// End of testQueryFeedProvider_getProvider_teamEvents()

	public void testQueryFeedProvider_getProvider_workItemEvents() {
		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS, QueryFeedProvider.getProvider("workItem"));
		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS, QueryFeedProvider.getProvider("workitem"));
		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS, QueryFeedProvider.getProvider("WorkItem"));
		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS, QueryFeedProvider.getProvider("WORKITEM"));
	}// End of testQueryFeedProvider_getProvider_workItemEvents()

	public void testQueryFeedProvider_getProvider_query() {
		assertEquals(QueryFeedProvider.QUERY, QueryFeedProvider.getProvider("query"));
		assertEquals(QueryFeedProvider.QUERY, QueryFeedProvider.getProvider("QUERY"));
		assertEquals(QueryFeedProvider.QUERY, QueryFeedProvider.getProvider("Query"));
	}// End of testQueryFeedProvider_getProvider_query()

	/**
	 * Digits, symbols, an empty string and a near match like "build2" all give UNKNOWN.
	 */
	public void testQueryFeedProvider_getProvider_other() {
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider("build2"));
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider("other"));
		// typed variable selects the String overload
		String nullString = null;
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider(nullString));
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider(""));
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider("foo"));
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider("123598"));
		assertEquals(QueryFeedProvider.UNKNOWN, QueryFeedProvider.getProvider("$!@#%^#$"));
	}// End of testQueryFeedProvider_getProvider_other()

	// HELPER METHOD FOR SETTING CONFIG PROPERTIES AND INVOKING
	// addThrottleManagementPropertiesToFeed() WITH
	// VARIATIONS ON PARAMETERS TO ENSURE THAT IT ADDS THOSE PROPERTIES
	private void addPollingServicePropertiesToFeed(boolean newsFocusedValid,
			boolean newsMarkedReadValid,
			boolean viewFocusedValid,
			int noNewsCountProp,
			int noNewsScaleProp,
			int noEventViewCountProp,
			int noEventViewScaleProp,
			int pollRate,
			QueryFeedProvider eventType,
			boolean serviceEnabled) {

		// Each key here must come back as a feed attribute whose value is the toString of the
		// object put in, e.g. 3 becomes "3" and true becomes "true".
		Map<String, Object> expectedFeedAttributeValues = new HashMap<String, Object>();
		expectedFeedAttributeValues.put("feed.throttle.threshold.noUpdates", noNewsCountProp);
		expectedFeedAttributeValues.put("feed.throttle.rate.noUpdates", noNewsScaleProp);
		expectedFeedAttributeValues.put("feed.throttle.threshold.noUse", noEventViewCountProp);
		expectedFeedAttributeValues.put("feed.throttle.rate.noUse", noEventViewScaleProp);
		expectedFeedAttributeValues.put("feed.throttle.validReadType.newsFocused", newsFocusedValid);
		expectedFeedAttributeValues.put("feed.throttle.validReadType.newsMarkedRead", newsMarkedReadValid);
		expectedFeedAttributeValues.put("feed.throttle.validReadType.viewFocused", viewFocusedValid);
		expectedFeedAttributeValues.put("feed.throttle.management.enabled", serviceEnabled);

		// The poll rate is stored under a key that depends on the provider, so it is left out of
		// the expected map and checked apart.
		Map<String, Object> configurationProperties = new HashMap<String, Object>();

		// setup configuration properties
		configurationProperties.put(feedThrottleService.getMinUpdateIntervalConfigPropertyName(eventType), pollRate);

		// update map with all the other feed attributes
		configurationProperties.putAll(expectedFeedAttributeValues);

		// set configuration properties
		feedThrottleService.updateConfigurationProperties(configurationProperties);

		// clear the test feed that way new values are easy to set
		feed = new TestFeed();

		// give feed update frequency
		feedThrottleService.addThrottleManagementPropertiesToFeed(feed, eventType);
		// Enabled means one attribute per expected entry plus
		// "feed.throttle.updateInterval.minimum", hence the size minus one.
		if (serviceEnabled) {
			// are all the feed attributes set
			List<IFeedAttribute> feedAttributes = feed.getAttributes();
			// assert we are stamping extra update interval attribute
			assertEquals(String.format("expectedFeedAttributeValues: %s%nfeed attribute values: %s%n", expectedFeedAttributeValues, feed.getAttributes()),
					expectedFeedAttributeValues.size(), feedAttributes.size() - 1);

			// If an attribute name is neither the interval nor an expected key, get returns null
			// and toString throws, so extra attributes fail the test.
			for (IFeedAttribute feedAttribute : feed.getAttributes()) {
				if (feedAttribute.getName().equals("feed.throttle.updateInterval.minimum"))
					assertEquals(pollRate, Integer.parseInt(feedAttribute.getValue()));
				else
					assertEquals(feedAttribute.getName(), expectedFeedAttributeValues.get(feedAttribute.getName()).toString(), feedAttribute.getValue());
			}
		} else {
			// should do nothing
			assertEquals(0, feed.getAttributes().size());
		}
	}// End of addPollingServicePropertiesToFeed()

}
