/*
 * Tests lookups in the shared content type, charset and namespace tables. A content type is found
 * only by its exact, case-sensitive literal. A charset is found by either its legacy Java name or
 * its nio name. A byte order marker matches only when every marker byte agrees, and the namespace
 * context maps prefixes to URIs and back.
 */
package com.ibm.rdm.fronting.server.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentTypesAndCharSetsTest {

	@Test
	void findsContentTypeByExactLiteralOnly() {
		assertEquals(HttpContentTypes.RdfXml, HttpContentTypes.findByMimeTypeLiteral("application/rdf+xml"));
		// the charset parameter is part of the literal
		assertEquals(HttpContentTypes.SparqlUtf8, HttpContentTypes.findByMimeTypeLiteral("application/sparql-query;charset=UTF-8"));
		// The literal without its charset parameter, or in upper case, matches no constant, so
		// callers must pass the literal exactly as declared.
		assertNull(HttpContentTypes.findByMimeTypeLiteral("application/sparql-query"));
		assertNull(HttpContentTypes.findByMimeTypeLiteral("APPLICATION/RDF+XML"));
		// two constants share a literal: the first declared wins
		assertEquals(HttpContentTypes.Comment, HttpContentTypes.findByMimeTypeLiteral(HttpContentTypes.RRCComment.getMimeType()));
		// The diagram pair works the same way: the literal of the later constant returns the
		// earlier one.
		assertEquals(HttpContentTypes.RRCBusinessProcessDiagram, HttpContentTypes.findByMimeTypeLiteral(HttpContentTypes.RRCSimpleFlowDiagram.getMimeType()));
	}

	@Test
	void resolvesCharSetsByLegacyOrNioName() {
		// The legacy name Cp1252 and the nio name windows-1252 lead to the same constant.
		// Lower-case utf-8 and null both give null.
		assertEquals(CharSet.CP1252, CharSet.createCanonical("Cp1252"));
		assertEquals(CharSet.CP1252, CharSet.createCanonical("windows-1252"));
		assertEquals(CharSet.UTF16BE_BOM, CharSet.createCanonical("UnicodeBig"));
		assertNull(CharSet.createCanonical("utf-8"));
		assertNull(CharSet.createCanonical(null));
		// the label written into headers and URL encoding is the nio name
		assertEquals("UTF-8", CharSet.Utf8.toString());
		assertEquals("UTF-8", CharSet.Utf8.getMimeType());
		// The little-endian marker variant has no nio canonical form, so callers of this getter
		// must allow for null.
		assertNull(CharSet.UTF16LE_BOM.getJavaNioCanonicalForm());
	}

	@Test
	void detectsByteOrderMarkersOnlyWhenEveryByteMatches() {
		assertTrue(CharSet.Utf8.containsByteOrderMarker(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'a' }));
		// Two matching bytes followed by a zero are not enough. A two-byte marker matches only its
		// own byte order, and a charset without a marker never reports one.
		assertFalse(CharSet.Utf8.containsByteOrderMarker(new byte[] { (byte) 0xef, (byte) 0xbb, 0 }));
		assertTrue(CharSet.UTF16LE.containsByteOrderMarker(new byte[] { (byte) 0xff, (byte) 0xfe }));
		assertFalse(CharSet.UTF16BE.containsByteOrderMarker(new byte[] { (byte) 0xff, (byte) 0xfe }));
		assertFalse(CharSet.ISO8859_1.containsByteOrderMarker(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }));
		// Input shorter than the marker throws ArrayIndexOutOfBoundsException instead of returning
		// false, so callers must supply at least as many bytes as the marker has.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> CharSet.Utf8.containsByteOrderMarker(new byte[] { (byte) 0xef }));
	}

	@Test
	void namespaceContextResolvesBothWays() {
		RRCNamespaceContext context = RRCNamespaceContext.getInstance();
		assertEquals(IRRCNamespaceContext.RDF_NS, context.getNamespaceURI("rdf"));
		assertEquals("dcterms", context.getPrefix(IRRCNamespaceContext.DC_TERMS_NS));
		assertNull(context.getNamespaceURI("nosuchprefix"));
		// A null prefix is refused with IllegalArgumentException, while an unknown prefix gives
		// null.
		assertThrows(IllegalArgumentException.class, () -> context.getNamespaceURI(null));
		assertEquals(XmlNamespaces.RRS30, XmlNamespaces.findByUrl("http://www.ibm.com/xmlns/rdm/rdf/"));
		// Namespace URLs must match exactly, trailing slash included.
		assertNull(XmlNamespaces.findByUrl("http://www.ibm.com/xmlns/rdm/rdf"));
	}
}
