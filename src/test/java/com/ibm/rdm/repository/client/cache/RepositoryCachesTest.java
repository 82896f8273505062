/*
 * Exercises the in-memory caches. A size-bounded DefaultCache makes room by dropping its least
 * recently read entries. A DefaultTimeCache lets entries expire after a time to live. A
 * CachingScheme keeps response bodies and ETags for reads and for writes, and drops a write the
 * server refuses.
 */
package com.ibm.rdm.repository.client.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.client.api.RestResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RepositoryCachesTest {

	@Test
	void fullCacheDropsTheLeastRecentlyReadFifth() {
		// Capacity 10: the ten puts fill it, so the eleventh put must make room first.
		DefaultCache<String, String> cache = new DefaultCache<String, String>(10);
		for (int i = 0; i < 10; i++) {
			cache.put("k" + i, "v" + i);
		}
		// reading k0 makes k1 and k2 the two oldest entries
		assertEquals("v0", cache.get("k0"));
		// Room is made by removing a fifth of the capacity, 10 / 5 = 2 entries (k1 and k2), which
		// leaves 10 − 2 + 1 = 9 entries.
		cache.put("k10", "v10");

		assertEquals(9, cache.size());
		assertNull(cache.get("k1"));
		assertNull(cache.get("k2"));
		assertEquals("v0", cache.get("k0"));
		assertEquals("v10", cache.get("k10"));
	}

	@Test
	void timedEntriesExpire() {
		DefaultTimeCache<String, String> lasting = new DefaultTimeCache<String, String>(16, 60000);
		// A negative time to live makes the entry stale as soon as it is stored; the read returns
		// null, and afterwards the cache reports size 0.
		DefaultTimeCache<String, String> gone = new DefaultTimeCache<String, String>(16, -1);
		lasting.put("user", "alice");
		gone.put("user", "alice");

		assertEquals("alice", lasting.get("user"));
		assertNull(gone.get("user"));
		assertEquals(0, gone.size());
	}

	@Test
	void readsAreKeptWithTheirETagAndRefusedWritesAreDropped() throws Exception {
		CachingScheme scheme = CachingScheme.create();
		// The response has a 200 code, an ETag header and a 4-byte body stream. The body is read
		// back through the response createResource returns, because the scheme takes over the
		// original stream.
		RestResponse response = RestResponse.newEmptyResponse();
		response.setResponseCode(200);
		response.setResponseHeaders(new HashMap<String, String>(Collections.singletonMap("ETag", "\"1\"")));
		response.setStream(new ByteArrayInputStream("body".getBytes("UTF-8")), 4);

		RestResponse returned = scheme.createResource("http://host/rm/res1", response);
		assertEquals("body", new String(readAll(returned.getStream()), "UTF-8"));
		assertEquals("\"1\"", scheme.getETag("http://host/rm/res1"));
		assertArrayEquals("body".getBytes("UTF-8"), scheme.getResource("http://host/rm/res1").bytes);

		// a write is cached while it is sent, and dropped when the server refuses it
		InputStream sent = scheme.createResource("http://host/rm/res1", "text/plain", new ByteArrayInputStream("new".getBytes("UTF-8")), 3);
		// The returned stream is read to its end before updateHeader, so the whole write has
		// passed through the scheme when the status arrives.
		assertEquals("new", new String(readAll(sent), "UTF-8"));
		Map<String, String> headers = new HashMap<String, String>();
		// 412 is HTTP Precondition Failed. After it, nothing is cached for res1, not even the body
		// stored by the earlier read.
		scheme.updateHeader("http://host/rm/res1", "text/plain", 412, headers);
		assertNull(scheme.getResource("http://host/rm/res1"));

		scheme.createResource("http://host/rm/res2", "text/plain", new ByteArrayInputStream("two".getBytes("UTF-8")), 3);
		// A 200 status with an ETag keeps the write, and the ETag from these headers becomes the
		// resource's ETag.
		scheme.updateHeader("http://host/rm/res2", "text/plain", 200, Collections.singletonMap("ETag", "\"2\""));
		assertEquals("\"2\"", scheme.getETag("http://host/rm/res2"));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		return in.readAllBytes();
	}
}
