/*
 * Checks that the Atom, RDF and JSON writers each escape one URL holding & and " for their own
 * format. The two XML forms use the &amp; and &quot; entities; JSON uses backslash escapes,
 * escaping / as well and leaving & raw.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FilterResultsWriterTest {

	@Test
	void urlsAreEscapedForTheFormatTheyAreWrittenIn() {
		// A single entry keeps the output order fixed, so the JSON can be compared whole.
		Map<String, Filter.ChangeStatus> urls = Collections.singletonMap("http://x/r?a=1&b=\"2\"", Filter.ChangeStatus.Updated);

		String atom = AtomFilterResultsWriter.INSTANCE.serializeResults(urls);
		assertTrue(atom.contains("<link rel=\"via\" href=\"http://x/r?a=1&amp;b=&quot;2&quot;\"/>"), atom);
		String rdf = RDFFilterResultsWriter.INSTANCE.serializeResults(urls);
		assertTrue(rdf.contains("<location rdf:resource=\"http://x/r?a=1&amp;b=&quot;2&quot;\"/>"), rdf);
		String json = JSONFilterResultsWriter.INSTANCE.serializeResults(urls);
		assertTrue(json.equals("[{\"rdf:resource\":\"http:\\/\\/x\\/r?a=1&b=\\\"2\\\"\", \"status\":\"updated\"}]"), json);
	}
}
