/*
 * Runs XHTML through LastResortXhtmlXMLFilter as the SAX source of an identity transform and
 * compares the serialized result.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class LastResortXhtmlXMLFilterTest {

	@Test
	void onlyTheRootAndTheTextAreKept() throws Exception {
		String xhtml = "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>first <blink>bad</blink></p><table><tr><td>cell</td></tr></table></div>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// The filter wraps a namespace-aware reader, so elements arrive carrying the XHTML
		// namespace.
		LastResortXhtmlXMLFilter filter = new LastResortXhtmlXMLFilter(factory.newSAXParser().getXMLReader());
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Dropping the declaration lets the output be compared with the bare element.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();

		// The output keeps only the root div with its namespace; p, blink, table, tr and td are
		// dropped, but their text stays.
		transformer.transform(new SAXSource(filter, new InputSource(new StringReader(xhtml))), new StreamResult(out));

		// nested elements give way to spaces, so words of adjacent blocks stay apart
		assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\"> first bad cell </div>", out.toString().replaceAll("\\s+", " "));
	}
}
