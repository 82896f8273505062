/*
 * Tests the source helpers. A stylesheet and a document, each built from a string, feed a standard
 * JAXP transform. A classpath lookup of a missing resource must give a source whose input stream
 * is null rather than throw.
 */
package com.ibm.rqm.xml.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class SourcesTest {

    @Test
    void stylesheetAndDocumentFromStringsFeedATransform() throws Exception {
        String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:template match='/'>plan <xsl:value-of select='/testplan/title'/></xsl:template>"
                + "</xsl:stylesheet>";
        // The text output method makes the result the literal "plan " followed by the title, with
        // no XML declaration in front.
        Transformer t = TransformerFactory.newInstance().newTransformer(Sources.fromString(xslt));
        StringWriter out = new StringWriter();
        t.transform(Sources.fromString("<testplan><title>Release 1</title></testplan>"), new StreamResult(out));
        assertEquals("plan Release 1", out.toString());
    }

    @Test
    void missingClasspathResourceGivesASourceWithoutInput() {
        assertNull(Sources.fromClasspath("no/such/resource.xsl").getInputStream());
    }
}
