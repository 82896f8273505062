package com.ibm.rdm.fronting.server.services.calm.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CALMQueryServiceInternalTest {

	private final CALMQueryServiceInternal service = new CALMQueryServiceInternal();

	@Test
	void queriesLinksOfTheGivenResourcesByLinkType() {
		String sparql = service.constructCALMQuery(Collections.singletonList("http://x/types/implementedBy"),
				new String[] { "http://x/res/1", "http://x/res/2" }, Collections.singletonList("http://x/proj"));

		assertTrue(sparql.contains("?link rdf:predicate <http://x/types/implementedBy> ."), sparql);
		assertTrue(sparql.contains("?linkSource = <http://x/res/1>  || ?linkSource = <http://x/res/2>"), sparql);
		assertTrue(sparql.contains("?linkSource jazz:resourceContext <http://x/proj> ."), sparql);
	}

	@Test
	void severalLinkTypesAndContextsAreMatchedThroughFilters() {
		String sparql = service.constructCALMQuery(Arrays.asList("http://x/a", "http://x/b"),
				new String[] { "http://x/res/1" }, Arrays.asList("http://x/p1", "http://x/p2"));

		assertTrue(sparql.contains("?linkTypeUrl = <http://x/a> ||  ?linkTypeUrl = <http://x/b>"), sparql);
		assertTrue(sparql.contains("?resourcecontext = <http://x/p1> ||  ?resourcecontext = <http://x/p2>"), sparql);
	}

	@Test
	void resourceUrlsCannotBreakOutOfTheIri() {
		String sparql = service.constructCALMQuery(Collections.singletonList("http://x/t"),
				new String[] { "http://x/a b>} ." }, null);

		assertTrue(sparql.contains("<http://x/a%20b%3E%7D%20.>"), sparql);
		assertFalse(sparql.contains("jazz:resourceContext"), sparql);
	}
}
