/*
 * Tests UriUtil's percent encoding and decoding, segment-wise path prefix checks, and building of
 * URIs from their parts.
 */
package com.ibm.team.repository.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

class UriUtilTest {

    @Test
    void encodesAndDecodesQueryValues() {
        String encoded = UriUtil.encode("a b/c&d=\u00e9");
        // Space becomes %20 rather than +, the reserved /, & and = are encoded too, and é becomes
        // its UTF-8 bytes C3 A9.
        assertEquals("a%20b%2Fc%26d%3D%C3%A9", encoded);
        assertEquals("a b/c&d=\u00e9", UriUtil.decode(encoded));
        // decode also accepts + as a space, and a lone % without hex digits stays as it is.
        assertEquals("a b", UriUtil.decode("a+b"));
        assertEquals("100%", UriUtil.decode("100%"));
    }

    @Test
    void comparesPathsBySegments() {
        URI jts = URI.create("https://h:9443/jts");
        // Prefixes match whole segments: /jts covers /jts/service/x, a trailing slash on the
        // prefix does not matter, but /jtsx is not under /jts.
        assertTrue(UriUtil.startsWithPath(URI.create("https://h:9443/jts/service/x"), jts));
        assertTrue(UriUtil.startsWithPath(URI.create("https://h:9443/jts"), URI.create("https://h:9443/jts/")));
        assertFalse(UriUtil.startsWithPath(URI.create("https://h:9443/jtsx"), jts));
    }

    @Test
    void buildsUrisOfAServerContext() throws URISyntaxException {
        URI local = URI.create("https://node1:9443/jts/");
        // The context path has no trailing slash, and a URI without a path gives the empty string.
        assertEquals("/jts", UriUtil.getAppContext(local));
        assertEquals("", UriUtil.getAppContext(URI.create("https://node1:9443")));
        // An already encoded path passes through without being encoded again, and a null fragment
        // is left out.
        URI uri = UriUtil.fromComponents("https", "node1", 9443, "/jts/a%20b", "x=1", null);
        assertEquals("https://node1:9443/jts/a%20b?x=1", uri.toString());
        // Port -1 is left out and a relative path gains a leading slash.
        assertEquals("http://h/p", UriUtil.fromComponents("http", "h", -1, "p", null, null).toString());
    }
}
