/*
 * URL-keyed cache of public tag tree data, storing each value with the ETag of its URL so the base
 * cache can compare it.
 */
package com.ibm.rdm.tag.util;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.cache.URLBasedCache;

import java.io.IOException;

public class PublicTagTreeCache extends URLBasedCache<PublicTagTreeCacheEntry, PublicTagTreeCacheValue>{
    
   
    public PublicTagTreeCache(int maxSize) {
		super(maxSize);		
	}
    
    
	@Override
	protected PublicTagTreeCacheEntry createEntry(PublicTagTreeCacheValue value)
	{
	   try
	   {
	      // A HEAD request on the value's URL supplies the ETag; if it fails with an IOException,
	      // null is returned instead of an entry.
	      Token head = RepositoryClient.INSTANCE.head(value.url);  
	      return new PublicTagTreeCacheEntry(value, head.getETag());
	   } catch(IOException e)
	   {
	      return null;
	   }
	}

	@Override
	protected PublicTagTreeCacheValue getValue(PublicTagTreeCacheEntry cacheEntry)
	{
		return cacheEntry.publicTagTreeCacheValue;
	}
}
