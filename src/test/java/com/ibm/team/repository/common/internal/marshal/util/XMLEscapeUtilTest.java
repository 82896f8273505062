package com.ibm.team.repository.common.internal.marshal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XMLEscapeUtilTest {

    @Test
    void escapesMarkupAndControlCharacters() {
        String escaped = XMLEscapeUtil.convert("a<b>&\"c'\u0001\t");
        assertEquals("a&lt;b&gt;&amp;&quot;c&apos;&#x1;\t", escaped);
        assertEquals("a&lt;b&gt;&amp;&quot;c&apos;\u0001\t", XMLEscapeUtil.decodeControlChars(escaped));
        assertEquals("&#x41;", XMLEscapeUtil.decodeControlChars("&#x41;"));
    }

    @Test
    void checksXmlNames() {
        assertTrue(XMLConstructionUtil.validXMLName("ns:item-1.a_b"));
        assertFalse(XMLConstructionUtil.validXMLName("1item"));
        assertFalse(XMLConstructionUtil.validXMLName("a b"));
        assertFalse(XMLConstructionUtil.validXMLName(""));
    }
}
