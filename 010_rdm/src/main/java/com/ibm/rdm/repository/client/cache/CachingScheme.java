package com.ibm.rdm.repository.client.cache;

import com.ibm.rdm.client.api.RestResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the bodies of resources read from or written to a repository, with their response code
 * and headers, so that a read can be answered locally while the server reports the ETag
 * unchanged. The most entries kept is the system property rrc.cachingscheme.size (default 256).
 * A scheme made with policies keeps only the content types its acceptance policy accepts and, when
 * its eviction policy finds it too full, drops the entries its eviction strategy chooses.
 */
public class CachingScheme {

	/**
	 * Read once when the class loads. This bounds the entry count even when no eviction policy is
	 * set.
	 */
	private static final int MAX_ENTRIES = Integer.getInteger("rrc.cachingscheme.size", 256); //$NON-NLS-1$

	/**
	 * A cached resource.
	 */
	public static class CacheEntry {
		public final byte[] bytes;
		public Map<String, String> responseHeaders;
		public int responseCode;
		public String contentType;

		CacheEntry(byte[] bytes, String contentType, int responseCode, Map<String, String> responseHeaders) {
			this.bytes = bytes;
			this.contentType = contentType;
			this.responseCode = responseCode;
			// Case-insensitive keys let getETag find the header whatever case the server used,
			// e.g. "etag".
			this.responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			// A null header map leaves the entry without headers, and so without an ETag.
			if (responseHeaders != null) {
				this.responseHeaders.putAll(responseHeaders);
			}
		}

		String getETag() {
			return responseHeaders.get("ETag"); //$NON-NLS-1$
		}
	}

	private final DefaultCache<String, CacheEntry> entries = new DefaultCache<String, CacheEntry>(MAX_ENTRIES);

	private AcceptancePolicy acceptancePolicy;
	private EvictionPolicy evictionPolicy;
	private EvictionStrategy evictionStrategy;

	protected CachingScheme() {
	}

	/**
	 * A scheme with no policies and no strategy. It keeps every type, and only the entry count
	 * bounds it.
	 */
	public static CachingScheme create() {
		return new CachingScheme();
	}

	/**
	 * A scheme that keeps what the acceptance policy accepts (everything when null), up to what the
	 * eviction policy allows (no limit but the number of entries when null), dropping entries in
	 * the order of the eviction strategy (least recently used when null).
	 */
	public static CachingScheme create(AcceptancePolicy acceptancePolicy, EvictionPolicy evictionPolicy, EvictionStrategy evictionStrategy) {
		CachingScheme scheme = new CachingScheme();
		scheme.acceptancePolicy = acceptancePolicy;
		scheme.evictionPolicy = evictionPolicy;
		// A strategy is always set here, so the eviction loop in store runs whenever an eviction
		// policy is given.
		scheme.evictionStrategy = evictionStrategy != null ? evictionStrategy : new LRUEvictionStrategy();
		return scheme;
	}

	public AcceptancePolicy getAcceptancePolicy() {
		return acceptancePolicy;
	}

	public EvictionPolicy getEvictionPolicy() {
		return evictionPolicy;
	}

	public EvictionStrategy getEvictionStrategy() {
		return evictionStrategy;
	}

	/**
	 * Keeps the entry when the acceptance policy takes its type, then drops entries while the
	 * eviction policy finds the cache too full.
	 */
	private synchronized void store(String url, CacheEntry entry) {
		// A rejected type also drops any older entry for the URL, so an old body is never answered
		// for it.
		if (acceptancePolicy != null && !acceptancePolicy.accept(entry.contentType)) {
			remove(url);
			return;
		}
		entries.put(url, entry);
		// Null only for schemes from create(), which track no order.
		if (evictionStrategy != null) {
			evictionStrategy.entryAdded(url);
		}
		if (evictionPolicy != null && evictionStrategy != null) {
			// May evict the entry just added if the strategy picks it.
			while (evictionPolicy.isExceeded(getCachedBytes(), entries.size())) {
				String victim = evictionStrategy.selectEntryToEvict();
				// Null means nothing is left to evict. Without this break, the loop would never
				// end while the policy stays exceeded.
				if (victim == null) {
					break;
				}
				remove(victim);
			}
		}
	}

	private synchronized void remove(String url) {
		entries.invalidateEntry(url);
		if (evictionStrategy != null) {
			evictionStrategy.entryRemoved(url);
		}
	}

	/**
	 * The bytes of content the cache holds.
	 */
	public synchronized long getCachedBytes() {
		long total = 0;
		for (CacheEntry entry : entries.values()) {
			// Sums every entry on each call, so the cost grows with the number of entries.
			total += entry.bytes.length;
		}
		return total;
	}

	/**
	 * The ETag of the cached resource, or null when nothing is cached for the URL.
	 */
	public String getETag(String url) {
		CacheEntry entry = entries.get(url);
		return entry == null ? null : entry.getETag();
	}

	public synchronized CacheEntry getResource(String url) {
		CacheEntry entry = entries.get(url);
		// Reports the read so the strategy's order, e.g. LRU, counts it as a use.
		if (entry != null && evictionStrategy != null) {
			evictionStrategy.entryAccessed(url);
		}
		return entry;
	}

	/**
	 * Caches the body of a successful read and returns the response with a stream over the same
	 * bytes; other responses are returned as they are.
	 */
	public RestResponse createResource(String url, RestResponse response) throws IOException {
		// Only a 200 with a body is cached. A 304, an error or an empty body is passed through
		// untouched.
		if (response.getResponseCode() != 200 || response.getStream() == null) {
			return response;
		}
		// The stream can be read only once, so it is drained here and the caller gets a new stream
		// over the copy.
		byte[] bytes = readAll(response.getStream());
		store(url, new CacheEntry(bytes, response.getResponseHeaders().get("Content-Type"), response.getResponseCode(), //$NON-NLS-1$
				response.getResponseHeaders()));
		response.setStream(new ByteArrayInputStream(bytes), bytes.length);
		return response;
	}

	public void createResource(String url, String contentType, byte[] contents, int responseCode, Map<String, String> responseHeaders) {
		store(url, new CacheEntry(contents, contentType, responseCode, responseHeaders));
	}

	/**
	 * Caches the content about to be written and returns a stream over the same bytes to send.
	 * The entry has no ETag until updateHeader records the server's answer.
	 */
	public InputStream createResource(String url, String contentType, InputStream contents, int contentLength) throws IOException {
		byte[] bytes = readAll(contents);
		// Response code 0 and no headers until updateHeader records the server's answer.
		store(url, new CacheEntry(bytes, contentType, 0, null));
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Records the answer to a write: a 200 or 201 keeps the content with the new headers, any other
	 * code drops it.
	 */
	public synchronized void updateHeader(String url, String contentType, int responseCode, Map<String, String> responseHeaders) {
		CacheEntry entry = entries.get(url);
		// Nothing cached for this URL (e.g. it was evicted or rejected), so there is nothing to
		// confirm.
		if (entry == null) {
			return;
		}
		if (responseCode == 200 || responseCode == 201) {
			// A 201 is stored as 200 so later reads treat it like a normal read. The bytes are the
			// ones written.
			store(url, new CacheEntry(entry.bytes, contentType, 200, responseHeaders));
		} else {
			remove(url);
		}
	}

	public void deleteCache(String url) {
		remove(url);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Closes the stream even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}
}
