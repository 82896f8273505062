/*
 * Cache entry pairing a tag tree value with the ETag read when it was cached; its URL is the
 * value's URL, which the URL-keyed cache uses.
 */
package com.ibm.rdm.tag.util;

import com.ibm.rdm.repository.client.cache.URLBasedCacheEntry;

import java.net.URL;

public class PublicTagTreeCacheEntry implements URLBasedCacheEntry{
	PublicTagTreeCacheValue publicTagTreeCacheValue;
	String eTag;
	
	public PublicTagTreeCacheEntry(PublicTagTreeCacheValue publicTagTreeCacheValue, String eTag) {		
		this.publicTagTreeCacheValue = publicTagTreeCacheValue;
		this.eTag = eTag;
	}
	
	public String getETag() {		
		return eTag;
	}

	public URL getURL() {		
		return publicTagTreeCacheValue.url;
	}
}
