/*
 * Holds one cached entry with the ETag it had when cached and its creation time in milliseconds,
 * which EntryCache uses for its 1500 ms grace period.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.repository.client.cache.URLBasedCacheEntry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.net.URI;

public class EntryCacheEntry implements URLBasedCacheEntry {
	String eTag;
	Entry entry;
	long createdTime;
	
	public EntryCacheEntry(String eTag, Entry entry) {
		super();
		this.eTag = eTag;
		this.entry = entry;
		this.createdTime = System.currentTimeMillis();
	}
	public String getETag() {
		return eTag;
	}
	public String getURL() {
		// The URL is read from the entry's URL property each time, not stored separately.
		return entry.getProperty(ResourceProperties.URL).toString();
	}
}
