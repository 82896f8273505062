/*
 * Tests how FeedService.getQueryFeedProvider maps a request parameter map to a QueryFeedProvider,
 * through the TestFeedService subclass that widens that method to public. Each test builds a fresh
 * map of parameter name to value array, fills the provider key, the itemType key or both, and
 * compares the returned enum constant. The cases expect a single recognised value under either key
 * to select its provider. They expect an empty, null, unrecognised or multi-valued entry, or two
 * keys naming different providers, to give UNKNOWN.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.service.feed.internal.FeedService.QueryFeedProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

// simple unit test case for FeedService where SQL and JDBC are not needed
// and we don't care about the file system
public class FeedServiceSimpleUnitTestCase extends TestCase {

	/**
	 * A new instance per test, created in setUp.
	 */
	private TestFeedService feedService;

	@Override
	public void setUp() {
		// JUnit 3 calls setUp before each test method, so every test gets its own service.
		feedService = new TestFeedService();
	}

	// End of setUp()

	// testGetQueryFeedProvider_provider_*
	// {valid_value, should_return}:
	// "build", BUILD_EVENTS
	// "team", TEAM_EVENTS
	// "workItem", WORK_ITEM_EVENTS
	// "query", QUERY
	// {single_value, should_return}:
	// "", UNKNOWN
	// null, UNKNOWN
	// multi_value, UNKNOWN

	public void testGetQueryFeedProvider_provider_build() {
		// Each key maps to an array of values, so one parameter can carry several values, as the
		// multi-value cases below use.
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		// Only the provider key is set; itemType is absent.
		parameterMap.put("provider", new String[]{"build"});

		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_provider_build()

	public void testGetQueryFeedProvider_provider_team() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("provider", new String[]{"team"});

		assertEquals(QueryFeedProvider.TEAM_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_provider_team()

	/**
	 * The camel-case spelling workItem is used here; the lowercase and uppercase spellings are
	 * covered in the provider tests of the other test classes.
	 */
	public void testGetQueryFeedProvider_provider_workItem() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("provider", new String[]{"workItem"});

		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_provider_workItem()

	public void testGetQueryFeedProvider_provider_query() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("provider", new String[]{"query"});

		assertEquals(QueryFeedProvider.QUERY,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_provider_query()

	public void testGetQueryFeedProvider_provider_unknown() {
		// Arrays.asList accepts the null element, so the loop also covers an array holding a
		// single null; builds checks that a near match of build is not accepted, and true checks
		// an arbitrary word.
		List<String> unknownValues = Arrays.asList("", null,
				"foo", Boolean.TRUE.toString(), "builds");
		for (String unknownValue : unknownValues) {
			Map<String, String[]> parameterMap = new HashMap<String, String[]>();
			parameterMap.put("provider", new String[]{unknownValue});

			// The value is passed as the assertion message, so a failure names the input that did
			// not map to UNKNOWN.
			assertEquals(unknownValue,
					QueryFeedProvider.UNKNOWN, feedService.getQueryFeedProvider(parameterMap));
		}

		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		// Two values under one key, even two recognised ones, are expected to yield UNKNOWN rather
		// than the first value's provider.
		parameterMap.put("provider", new String[]{"build", "team"});

		assertEquals(QueryFeedProvider.UNKNOWN,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_provider_unknown()

	// testGetQueryFeedProvider_itemType_*
	// {valid_value, expected_result}:
	// "build", QueryFeedProvider.BUILD_EVENTS
	// "team", QueryFeedProvider.TEAM_EVENTS
	// "workItem", QueryFeedProvider.WORK_ITEM_EVENTS
	// "query", QueryFeedProvider.QUERY
	// {single-value, expected_result}:
	// "", QueryFeedProvider.UNKNOWN
	// null, QueryFeedProvider.UNKNOWN
	// multi_value, QueryFeedProvider.UNKNOWN

	public void testGetQueryFeedProvider_itemType_build() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		// Same cases as the provider tests, but under the itemType key, which is expected to
		// select providers the same way.
		parameterMap.put("itemType", new String[]{"build"});

		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_itemType_build()

	public void testGetQueryFeedProvider_itemType_team() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("itemType", new String[]{"team"});

		assertEquals(QueryFeedProvider.TEAM_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_itemType_team()

	public void testGetQueryFeedProvider_itemType_workItem() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("itemType", new String[]{"workItem"});

		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_itemType_workItem()

	public void testGetQueryFeedProvider_itemType_query() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("itemType", new String[]{"query"});

		assertEquals(QueryFeedProvider.QUERY,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_itemType_query()

	public void testGetQueryFeedProvider_itemType_unknown() {
		List<String> unknownValues = Arrays.asList("", null,
				"foo", Boolean.TRUE.toString(), "builds");
		for (String unknownValue : unknownValues) {
			Map<String, String[]> parameterMap = new HashMap<String, String[]>();
			parameterMap.put("itemType", new String[]{unknownValue});

			assertEquals(unknownValue,
					QueryFeedProvider.UNKNOWN, feedService.getQueryFeedProvider(parameterMap));
		}

		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		// A multi-valued itemType is expected to behave like a multi-valued provider.
		parameterMap.put("itemType", new String[]{"build", "team"});

		assertEquals(QueryFeedProvider.UNKNOWN,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_itemType_unknown()

	// testGetQueryFeedProvider_providerAnditemType_*
	// {valid_value, valid_value expect_result}:
	// "build", "build", QueryFeedProvider.BUILD_EVENTS
	// "build", "team", QueryFeedProvider.UNKNOWN

	public void testGetQueryFeedProvider_providerAnditemType_sameProvider() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("provider", new String[]{"build"});
		// Both keys are present and agree, so the expected result is that shared provider.
		parameterMap.put("itemType", new String[]{"build"});

		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_providerAnditemType_sameProvider()

	public void testGetQueryFeedProvider_providerAnditemType_differentProvider() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		parameterMap.put("provider", new String[]{"build"});
		// The keys disagree, build against team, so neither wins and UNKNOWN is expected.
		parameterMap.put("itemType", new String[]{"team"});

		assertEquals(QueryFeedProvider.UNKNOWN,
				feedService.getQueryFeedProvider(parameterMap));
	}// End of testGetQueryFeedProvider_providerAnditemType_differentProvider()

} // End of FeedServiceSimpleUnitTestCase
