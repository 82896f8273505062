/*
 * Tests the inline-style parser, rendering each parsed attribute as name=value. Declarations come
 * back trimmed and in order. Any that is not a single name: value pair is dropped. For background,
 * only the colour is kept.
 */
package com.ibm.rqm.print.render.fop.xml.xslt.extension.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StyleParserTest {

    private static List<String> parse(String css) {
        return new StyleParser(css).parse().attributes.stream()
                .map(a -> a.name + "=" + a.value).collect(Collectors.toList());
    }

    @Test
    void readsDeclarationsInOrder() {
        assertEquals(List.of("color=red", "font-weight=bold"), parse(" color: red ; font-weight:bold; "));
    }

    @Test
    void backgroundKeepsOnlyTheColour() {
        // For background, in any letter case, only the colour token survives. "no-repeat rgb(255,
        // 165, 0) top" gives "rgb(255, 165, 0)", while background-color keeps its whole value.
        assertEquals(List.of("background=rgb(255, 165, 0)"), parse("background: no-repeat rgb(255, 165, 0) top"));
        assertEquals(List.of("BACKGROUND=#d0e4fe"), parse("BACKGROUND: #d0e4fe no-repeat"));
        assertEquals(List.of("background-color=#d0e4fe no"), parse("background-color: #d0e4fe no"));
    }

    @Test
    void skipsDeclarationsThatAreNotOneNameValuePair() {
        // "color" has no colon and the url value holds a second colon, so both are skipped. The
        // empty string yields no attributes.
        assertEquals(List.of("width=5px"), parse("color; background: url(http://x/y.png); width: 5px"));
        assertTrue(parse("").isEmpty());
    }
}
