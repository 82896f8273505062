/*
 * Tests how the factory from the static home maps content types to processors. Matching ignores
 * case and parameters after ';', and an unknown or null type raises
 * ContentTypeNotSupportedException. registerContentType maps a new type onto a processor named by
 * key, and an unknown key is refused. application/json gets its string values filtered as HTML.
 */
package com.ibm.trl.acf.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.impl.html.HTMLActiveContentProcessor;
import com.ibm.trl.acf.impl.xmlfeed.XMLFeedActiveContentProcessor;

import org.junit.jupiter.api.Test;

class ActiveContentProcessorFactoryHomeTest {

	/**
	 * This is the same static lookup the other processor tests use.
	 */
	private final ActiveContentProcessorFactory factory = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory();

	@Test
	void contentTypesAreMatchedWithoutParametersOrCase() throws Exception {
		// Mixed case and a charset parameter still select the HTML processor.
		assertInstanceOf(HTMLActiveContentProcessor.class, factory.getActiveContentProcessor("Text/HTML; charset=UTF-8"));
		assertInstanceOf(XMLFeedActiveContentProcessor.class, factory.getActiveContentProcessor("application/atom+xml"));
		assertThrows(ContentTypeNotSupportedException.class, () -> factory.getActiveContentProcessor("image/png"));
		assertThrows(ContentTypeNotSupportedException.class, () -> factory.getActiveContentProcessor(null));
	}

	@Test
	void registeredContentTypesGoToTheNamedProcessor() throws Exception {
		// "html" names the target processor; afterwards the SVG type resolves to the very same
		// instance as "text/html".
		factory.registerContentType("html", "image/svg+xml");
		assertSame(factory.getActiveContentProcessor("text/html"), factory.getActiveContentProcessor("image/svg+xml"));
		// A processor name that has no implementation raises ActiveContentProcessorException.
		assertThrows(ActiveContentProcessorException.class, () -> factory.registerContentType("pdf", "application/pdf"));
	}

	@Test
	void jsonStringsAreFilteredAndTheRestIsKept() throws Exception {
		// After Java unescaping, "a" holds an img with an onerror handler. The expected output
		// drops onerror and writes src quoted, with the quotes JSON-escaped; "b" and the
		// non-string values pass unchanged.
		String json = "{\"a\": \"<img src=x onerror=\\\"alert(1)\\\">\", \"b\": \"x & \\\"y\\\"\", \"n\": [1, true]}";
		assertEquals("{\"a\": \"<img src=\\\"x\\\">\", \"b\": \"x & \\\"y\\\"\", \"n\": [1, true]}",
				factory.getActiveContentProcessor("application/json").process(json, "UTF-8"));
	}
}
