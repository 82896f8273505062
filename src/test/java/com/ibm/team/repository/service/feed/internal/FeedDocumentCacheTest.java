/*
 * Checks FeedDocumentCache, which keys documents by feed format and provider and serves each one
 * until its expiry date.
 */
package com.ibm.team.repository.service.feed.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class FeedDocumentCacheTest {

    @Test
    void cachedDocumentIsServedUntilItExpires() {
        FeedDocumentCache cache = new FeedDocumentCache();
        cache.put("ATOM", new Date(System.currentTimeMillis() + 60000), "provider-1", "<feed/>");

        assertEquals("<feed/>", cache.get("ATOM", "provider-1"));
        assertNull(cache.get("RSS", "provider-1"), "documents are cached per feed format");
        // The timeout is the time left until expiry, so it falls a little under the 60000 ms
        // given, because time passes between put and this call.
        long timeout = cache.getTimeout("ATOM", "provider-1");
        assertTrue(timeout > 0 && timeout <= 60000);
    }

    @Test
    void expiredOrUnknownDocumentsAreNotServed() {
        FeedDocumentCache cache = new FeedDocumentCache();
        // A null format is accepted as a key, and an expiry 1 ms in the past makes the entry stale
        // from the start.
        cache.put(null, new Date(System.currentTimeMillis() - 1), "old", "<feed/>");

        assertNull(cache.get(null, "old"));
        assertEquals(-1, cache.getTimeout(null, "old"));
        assertEquals(-1, cache.getTimeout(null, "never-cached"));
    }
}
