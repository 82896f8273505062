/*
 * Holds one cached value together with the URL it came from, plus a key made from that URL's SHA-1
 * digest. The cache services look entries up by that key and then check that the stored URL
 * matches the one requested.
 */
package com.ibm.rdm.fronting.server.cache.simple;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleCacheEntry implements ICacheEntry
{
	private static final long serialVersionUID = 786397315416293634L;
	private final String url;
	private final String key;
	private final Object contents;
	
	public SimpleCacheEntry(String url, Object contents)
	{
		this(url, contents, hash(url));
	}
	
	public SimpleCacheEntry(String url, Object contents, String key)
	{
		this.url = url;
		this.key = hash(url);
		this.contents = contents;
	}

	public Object getContents()
	{
		return contents;
	}
	
	public String getKey() {
		return key;
	}
	
    public String getUrl() {
        return url;
    }
	
	/**
	 * Builds the cache key from the SHA-1 digest of the given string.
	 */
	public static String hash(String key) {
		// A null or empty URL is rejected before hashing, so a caller with a missing URL gets an
		// IllegalArgumentException instead of a key.
		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Key must not be null or empty");
		try {
			return new String(MessageDigest.getInstance("SHA-1").digest(key.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
    }
}
