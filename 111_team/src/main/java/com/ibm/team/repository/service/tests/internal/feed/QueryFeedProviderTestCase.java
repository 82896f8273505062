package com.ibm.team.repository.service.tests.internal.feed;

import static com.ibm.team.repository.service.feed.internal.FeedService.QueryFeedProvider.getProvider;

import com.ibm.team.repository.service.feed.internal.FeedService.QueryFeedProvider;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * Covers both getProvider overloads and the string each enum constant maps back to.
 */
public class QueryFeedProviderTestCase extends TestCase {

	// getProvider(String)
	// KNOWN_VALUE VARIATIONS:
	// {provider, should_return}
	// "build", BUILD_EVENTS
	// "team", TEAM_EVENTS
	// "workItem", WORK_ITEM_EVENTS
	// "workitem", WORK_ITEM_EVENTS
	// "query", QUERY

	// UNKNOWN VALUE VARIATIONS:
	// {provider, should_return}
	// "", UNKNOWN
	// null, UNKNOWN
	// "foo", UNKNOWN
	// Boolean.TRUE.toString(), UNKNOWN
	// "builds", UNKNOWN

	public void testGetProvider_known() {

		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				getProvider("build"));

		assertEquals(QueryFeedProvider.TEAM_EVENTS,
				getProvider("team"));

		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS,
				getProvider("workItem"));

		// Lookup ignores case, so "workitem" and "workItem" map to the same constant.
		assertEquals(QueryFeedProvider.WORK_ITEM_EVENTS,
				getProvider("workitem"));

		assertEquals(QueryFeedProvider.QUERY,
				getProvider("query"));
	}// End of testGetProvider_known()

	public void testGetProvider_unknown() {
		List<String> unknownValues = Arrays.asList("", null,
				"foo", Boolean.TRUE.toString(), "builds");
		// A null element in this list goes to the String overload and gives UNKNOWN without
		// throwing.
		for (String unknownValue : unknownValues) {
			assertEquals(QueryFeedProvider.UNKNOWN,
					getProvider(unknownValue));
		}
	}// End of testGetProvider_unknown()

	// getProvider(List<String>)
	// SINGLE_VALUE VARIATIONS:
	// {length_1_known_value, should_return}
	// "build", BUILD_EVENTS

	// DUAL_VALUE VARIATIONS:
	// {known_value, known_value, should_return}:
	// "build", "BUILD", BUILD_EVENTS
	// "build", "build", BUILD_EVENTS

	// UNKNOWN VALUE VARIATIONS:
	// {values, should_return}:
	// "build", null, UNKNOWN
	// null, "build", UNKNOWN
	// "build", "workitem", UNKNOWN
	// null, UNKNOWN

	public void testGetProvider_listOfString_known() {

		// A list gives a provider only if every element names the same one, ignoring case.
		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				getProvider(Arrays.asList("build")));
		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				getProvider(Arrays.asList("build", "BUILD")));
		assertEquals(QueryFeedProvider.BUILD_EVENTS,
				getProvider(Arrays.asList("build", "build")));
	}// End of testGetProvider_listOfString_known()

	/**
	 * One null element makes the whole list UNKNOWN, whichever position it holds.
	 */
	public void testGetProvider_listOfString_unknown() {

		// lists containing a null value
		assertEquals(QueryFeedProvider.UNKNOWN,
				getProvider(Arrays.asList("build", null)));
		assertEquals(QueryFeedProvider.UNKNOWN,
				getProvider(Arrays.asList(null, "build")));

		// Multiple_known_values, should_return
		// "build", "workitem", UNKNOWN
		assertEquals(QueryFeedProvider.UNKNOWN,
				getProvider(Arrays.asList("build", "workitem")));

		// A one-element array of null checks the null case when the list holds a single element.
		assertEquals(QueryFeedProvider.UNKNOWN,
				getProvider(Arrays.asList(new String[1])));
	}// End of testGetProvider_listOfString_unknown()

	// getProviderString()
	// {provider_enum, expected_result}
	// BUILD_EVENTS, "build"
	// QUERY, "query"
	// TEAM_EVENTS, "team"
	// WORK_ITEM_EVENTS, "workItem"
	// UNKNOWN, null

	public void testGetProviderString() {
		// getProviderString gives the camel-case form for WORK_ITEM_EVENTS, and null for UNKNOWN
		// since it has no parameter value.
		assertEquals("build",
				QueryFeedProvider.BUILD_EVENTS.getProviderString());
		assertEquals("query",
				QueryFeedProvider.QUERY.getProviderString());
		assertEquals("team",
				QueryFeedProvider.TEAM_EVENTS.getProviderString());
		assertEquals("workItem",
				QueryFeedProvider.WORK_ITEM_EVENTS.getProviderString());
		assertEquals(null,
				QueryFeedProvider.UNKNOWN.getProviderString());
	}// End of testGetProviderString()

}
