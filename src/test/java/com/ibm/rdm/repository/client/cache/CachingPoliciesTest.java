/*
 * Checks the cache policies working together and alone. A MIME-type acceptance policy, a
 * byte-limit eviction policy and least-recently-used eviction are combined in one CachingScheme.
 * Each policy is rebuilt from its class name and memento. The size strings the byte limit parses
 * are also checked.
 */
package com.ibm.rdm.repository.client.cache;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CachingPoliciesTest {

	/**
	 * Only the length matters, since the scheme's byte total counts array lengths, not contents.
	 */
	private static byte[] bytes(int n) {
		return new byte[n];
	}

	@Test
	void keepsAcceptedTypesWithinTheByteLimitDroppingTheLeastRecentlyUsed() {
		// Accepted types are a semicolon-separated list, and the limit "10" is ten bytes.
		CachingScheme scheme = CachingScheme.create(new MimeTypeAcceptancePolicy("text/plain;image/png"),
				new CachedBytesEvictionPolicy("10"), new LRUEvictionStrategy());
		// The type here carries a charset parameter, yet a is expected to stay cached, so
		// acceptance must match on the type before its parameters.
		scheme.createResource("http://host/rm/a", "text/plain; charset=UTF-8", bytes(4), 200, null);
		scheme.createResource("http://host/rm/b", "image/png", bytes(4), 200, null);
		// application/msword is not in the accepted list, so doc is never cached, and its byte is
		// never counted.
		scheme.createResource("http://host/rm/doc", "application/msword", bytes(1), 200, null);
		// reading a makes b the least recently used
		assertNotNull(scheme.getResource("http://host/rm/a"));
		// Adding c would make 4 + 4 + 4 = 12 bytes, over the limit of 10. Dropping b, the least
		// recently used at 4 bytes, leaves a and c with 8 bytes.
		scheme.createResource("http://host/rm/c", "text/plain", bytes(4), 200, null);

		assertNull(scheme.getResource("http://host/rm/doc"));
		assertNull(scheme.getResource("http://host/rm/b"));
		assertNotNull(scheme.getResource("http://host/rm/a"));
		assertNotNull(scheme.getResource("http://host/rm/c"));
		assertEquals(8, scheme.getCachedBytes());
	}

	@Test
	void policiesAreMadeAgainFromTheirSavedClassNamesAndMementos() {
		MimeTypeAcceptancePolicy acceptance = new MimeTypeAcceptancePolicy("text/plain;image/gif");
		CachedBytesEvictionPolicy eviction = new CachedBytesEvictionPolicy("1.5K");

		AcceptancePolicy restoredAcceptance = AcceptancePolicy.create(acceptance.getClass().getName(), acceptance.getMemento());
		// The eviction policy's memento getter is named getMememto. The strategy is rebuilt from
		// its class name alone, and an unknown class name is expected to throw
		// IllegalArgumentException.
		EvictionPolicy restoredEviction = EvictionPolicy.create(eviction.getClass().getName(), eviction.getMememto());
		EvictionStrategy restoredStrategy = EvictionStrategy.create(LRUEvictionStrategy.class.getName());

		assertEquals("text/plain;image/gif", restoredAcceptance.getMemento());
		assertTrue(restoredAcceptance.accept("image/gif"));
		assertFalse(restoredAcceptance.accept("image/png"));
		// 1.5K is 1.5 × 1024 = 1536 bytes.
		assertEquals(1536, ((CachedBytesEvictionPolicy) restoredEviction).getMaxBytes());
		assertTrue(restoredStrategy instanceof LRUEvictionStrategy);
		assertThrows(IllegalArgumentException.class, () -> EvictionStrategy.create("no.such.Strategy"));
	}

	@Test
	void cacheSizesTakeTheUnitsOfThePreferencePage() {
		// K, M and G are powers of 1024, and the lower-case k is accepted too. 8MB is 8 × 1024 ×
		// 1024 = 8388608, and 1.5G is 1.5 × 1024³ = 1610612736. A bare number is bytes, and
		// non-numeric text is rejected.
		assertEquals(8388608, new CachedBytesEvictionPolicy("8MB").getMaxBytes());
		assertEquals(512 * 1024, new CachedBytesEvictionPolicy("512k").getMaxBytes());
		assertEquals(3L * 1024 * 1024 * 1024 / 2, new CachedBytesEvictionPolicy("1.5G").getMaxBytes());
		assertEquals(100, new CachedBytesEvictionPolicy("100").getMaxBytes());
		assertThrows(IllegalArgumentException.class, () -> new CachedBytesEvictionPolicy("lots"));
	}
}
