/*
 * Caches entries by URL, wrapping each in an EntryCacheEntry that records its ETag and creation
 * time. An entry in the cache for 1500 ms or less is never considered expired; older entries fall
 * back to the base class check. put skips entries with no mime type or the wrapper mime type and
 * returns them unchanged.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.URLBasedCache;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;

public class EntryCache extends URLBasedCache<EntryCacheEntry, Entry> {
	public EntryCache(int maxSize) {
		super(maxSize);
	}
	@Override
	protected EntryCacheEntry createEntry(Entry value) {
		String etag = value.getETag();
		return new EntryCacheEntry(etag,value);
	}

	@Override
	protected Entry getValue(EntryCacheEntry entry) {
		return entry.entry;
	}
	
	@Override
	protected IRequirementsRepository getRequirementsRepository(String url) {
		// Resolves the repository from the global repository list by the resource URL.
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		return repository.getJFSRepository();
	}
	
	protected boolean isExpired(EntryCacheEntry entry) {
		long timeInCache = System.currentTimeMillis() - entry.createdTime;
		if (timeInCache <= 1500) {
			return false;
		}
		return super.isExpired(entry);
		
	}
	@Override
	public Entry put(String url, Entry entry) {
		
		String mimeType = entry.getMimeType();
		// Only entries with a non-null, non-wrapper mime type are stored; others are returned as
		// they are without touching the cache.
		if(mimeType !=null && !MimeTypeRegistry.WRAPPER.getMimeType().equals(mimeType)){
				return super.put(url, entry);
		}	
		else{
			return entry;
		}
	}
}
