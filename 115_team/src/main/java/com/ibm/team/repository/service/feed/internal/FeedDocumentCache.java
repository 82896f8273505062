package com.ibm.team.repository.service.feed.internal;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches rendered feed documents by feed format and provider cache key until their expiry time. The documents are held
 * softly, so the garbage collector may drop them when memory runs short.
 */
public class FeedDocumentCache {

    public static final FeedDocumentCache INSTANCE = new FeedDocumentCache();

    private static final class Entry {
        final SoftReference<String> document;
        final long expires;

        Entry(String document, long expires) {
            this.document = new SoftReference<String>(document);
            this.expires = expires;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

    FeedDocumentCache() {
    }

    /**
     * @param format
     *            the feed format (may be null)
     * @param key
     *            the provider's cache key
     * @return the key the document is cached under (also its entity tag)
     */
    public String getKey(String format, String key) {
        return String.valueOf(format) + ':' + key;
    }

    /**
     * @return the cached document, or null when there is none, it expired or it was collected
     */
    public String get(String format, String key) {
        String cacheKey = getKey(format, key);
        Entry entry = entries.get(cacheKey);
        if (entry == null) {
            return null;
        }
        String document = entry.document.get();
        if (document == null || entry.expires <= System.currentTimeMillis()) {
            entries.remove(cacheKey, entry);
            return null;
        }
        return document;
    }

    /**
     * Caches the document until the expiry time.
     */
    public void put(String format, Date expires, String key, String document) {
        if (key == null || document == null || expires == null) {
            return;
        }
        entries.put(getKey(format, key), new Entry(document, expires.getTime()));
    }

    /**
     * @return the milliseconds the cached document stays valid, or -1 when there is none
     */
    public long getTimeout(String format, String key) {
        Entry entry = entries.get(getKey(format, key));
        if (entry == null) {
            return -1;
        }
        long remaining = entry.expires - System.currentTimeMillis();
        return remaining > 0 ? remaining : -1;
    }
}
