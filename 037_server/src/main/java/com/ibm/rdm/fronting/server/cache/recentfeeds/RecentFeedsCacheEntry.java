package com.ibm.rdm.fronting.server.cache.recentfeeds;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache entry for one feed, keyed by a hash of its URL and holding the ETag used to check
 * freshness.
 */
public class RecentFeedsCacheEntry  implements IRecentFeedsCacheEntry {

	String recentFeedKey;
	String recentFeedUrl;
	String recentFeedEtag;
	Object recentFeedContents;

	/**
	 * Returns the ETag for this cache entry.
	 *
	 * @return The ETag of the cached feed.
	 */
	public String getEtag() {
		return recentFeedEtag;
	}

	/**
	 * Sets the ETag for this cache entry.
	 * @param etag to set
	 */
	public void setEtag(String etag) {
		recentFeedEtag = etag;
	}

	public RecentFeedsCacheEntry(String url,String etag,Object contents) {
			recentFeedUrl = url;
			recentFeedEtag = etag;
			// The key is derived from the URL, so a null or empty URL makes the constructor throw
			// IllegalArgumentException.
			recentFeedKey = hash (url);
			recentFeedContents = contents;
	    }

	public Object getContents() {
		return recentFeedContents;
	}

	public String getKey() {
		return recentFeedKey;
	}

	public String getUrl() {
		return recentFeedUrl;
	}

	public void setContents(Object resource) {
		this.recentFeedContents = resource;
	}

	/**
	 * Feeds are kept local only; this always returns false.
	 */
	public boolean allowsRemoteCaching() {
		//we do not allow feeds to be stored in remote caches
		return false;
	}

	/**
	 * Called when the cache entry has expired.
	 */
	public void expired() {

	}



    /**
     * Return a hash of the specified value as a string.
     *
     * Algorithm used is SHA-1.
     *
     * @param inputVal Input string to hash
     * @return Hashed value of the string.
     */
	public static String hash(String inputVal) {
        /* Argument validation */
        if (inputVal == null || inputVal.length() == 0) {
            throw new IllegalArgumentException("Key must not be null or empty");
        }

        // Compute a hash for the string
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // The digest bytes are decoded with the platform charset, so the key string depends on
            // that charset and distinct URLs can share a hash.
            return new String(sha.digest(inputVal.getBytes()));
        } catch (NoSuchAlgorithmException e) {
          // SHA-1 is a required MessageDigest algorithm, so this is not expected to happen.
          throw new IllegalStateException(e);
        }

    }
}
