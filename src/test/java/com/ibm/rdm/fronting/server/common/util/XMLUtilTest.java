package com.ibm.rdm.fronting.server.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class XMLUtilTest {

	@Test
	void escapesAndParsesXml() {
		String escaped = XMLUtil.escapeStringForXML("a<b & \"c\" 'd'>");
		Document doc = XMLUtil.parse(new StringReader("<r>" + escaped + "</r>"));
		assertEquals("a<b & \"c\" 'd'>", doc.getDocumentElement().getTextContent());
		assertThrows(RuntimeException.class, () -> XMLUtil.parse(new StringReader("<r>")));
	}

	@Test
	void flagsCharactersXmlCannotHold() {
		assertTrue(XMLUtil.testBadXmlCharacters("tab\tline\nok"));
		assertTrue(XMLUtil.testBadXmlCharacters(""));
		assertFalse(XMLUtil.testBadXmlCharacters("bell\u0007"));
		assertFalse(XMLUtil.testBadXmlCharacters("\uD83D\uDE00"));
	}

	@Test
	void pooledBuildersParseWithOrWithoutNamespaces() throws Exception {
		String xml = "<p:root xmlns:p='urn:x'><p:child/></p:root>";
		Document aware = XMLDocumentBuilderUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
		assertEquals("urn:x", aware.getDocumentElement().getNamespaceURI());
		Document plain = XMLDocumentBuilderUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
		assertNull(plain.getDocumentElement().getNamespaceURI());
		assertEquals("p:root", plain.getDocumentElement().getTagName());
		assertThrows(SAXException.class, () -> XMLDocumentBuilderUtil.parse(new ByteArrayInputStream("<a>".getBytes()), true));
		// the builder is handed back even after a failed parse, so the pool keeps working
		assertNotNull(XMLDocumentBuilderUtil.parse(new ByteArrayInputStream("<a/>".getBytes()), true));
	}

	@Test
	void copiesReadersUpToTheLimit() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		StreamUtil.copyReader(new InputStreamReader(new ByteArrayInputStream("abcdef".getBytes())), writer, 4);
		writer.flush();
		assertEquals("abcd", out.toString("UTF-8"));
		assertEquals("héllo", StreamUtil.readStream(new ByteArrayInputStream("héllo".getBytes(StandardCharsets.UTF_8))));
	}
}
