/*
 * Checks the SPARQL that CALMQueryServiceInternal.constructCALMQuery builds from link types,
 * resource URLs and project contexts. It also checks that a POST without a query runs through
 * doPostInternal without throwing. The assertions look for text fragments: one link type or one
 * context becomes a fixed triple, several become an OR filter, and resource URLs are always OR-ed
 * on ?linkSource.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.junit.jupiter.api.Test;

class CALMQueryServiceInternalTest {

	private final CALMQueryServiceInternal service = new CALMQueryServiceInternal();

	@Test
	void queriesLinksOfTheGivenResourcesByLinkType() {
		// One link type and one context give direct triples. The two resources are OR-ed in a
		// filter on ?linkSource, with two spaces before the ||.
		String sparql = service.constructCALMQuery(Collections.singletonList("http://x/types/implementedBy"),
				new String[] { "http://x/res/1", "http://x/res/2" }, Collections.singletonList("http://x/proj"));

		assertTrue(sparql.contains("?link rdf:predicate <http://x/types/implementedBy> ."), sparql);
		assertTrue(sparql.contains("?linkSource = <http://x/res/1>  || ?linkSource = <http://x/res/2>"), sparql);
		assertTrue(sparql.contains("?linkSource jazz:resourceContext <http://x/proj> ."), sparql);
	}

	@Test
	void severalLinkTypesAndContextsAreMatchedThroughFilters() {
		// Two link types and two contexts are filtered on ?linkTypeUrl and ?resourcecontext, with
		// two spaces after each ||.
		String sparql = service.constructCALMQuery(Arrays.asList("http://x/a", "http://x/b"),
				new String[] { "http://x/res/1" }, Arrays.asList("http://x/p1", "http://x/p2"));

		assertTrue(sparql.contains("?linkTypeUrl = <http://x/a> ||  ?linkTypeUrl = <http://x/b>"), sparql);
		assertTrue(sparql.contains("?resourcecontext = <http://x/p1> ||  ?resourcecontext = <http://x/p2>"), sparql);
	}

	@Test
	void resourceUrlsCannotBreakOutOfTheIri() {
		// The space, the '>' and the '}' are percent-encoded as %20, %3E and %7D, while the '.'
		// stays. A null context list gives no resourceContext clause.
		String sparql = service.constructCALMQuery(Collections.singletonList("http://x/t"),
				new String[] { "http://x/a b>} ." }, null);

		assertTrue(sparql.contains("<http://x/a%20b%3E%7D%20.>"), sparql);
		assertFalse(sparql.contains("jazz:resourceContext"), sparql);
	}

	@Test
	void postWithoutQueryEndsLikeGet() throws Exception {
		// The form body names one resource and has no query parameter. The owning context comes
		// from the header.
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", "/calmquery");
		request.setEntity(new StringEntity("resources=http://x/res/1"));
		request.addHeader("net.galbenia.jfs.owning-context", "http://x/proj");
		// A dynamic proxy answers getRequest with the request and every other method with null.
		IInternalHttpServiceExecutionContext context = (IInternalHttpServiceExecutionContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IInternalHttpServiceExecutionContext.class },
				(proxy, method, args) -> "getRequest".equals(method.getName()) ? request : null);

		// Only the absence of an exception is checked, not the response.
		assertDoesNotThrow(() -> service.doPostInternal(context));
	}
}
