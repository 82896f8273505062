/*
 * Defines the multi-fetch cache type as a singleton with a private constructor, keyed by
 * "MULTI_FETCH_CACHE" and never reported as expired by its own check, and provides a helper that
 * refreshes a cached aggregate entry with newer elements.
 */
package com.ibm.rdm.fronting.server.cache.multifetch;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFetchCacheType implements ICacheType {
    private static String MULTI_FETCH_CACHE = "MULTI_FETCH_CACHE";
    
	public static MultiFetchCacheType INSTANCE = new MultiFetchCacheType();
	
	private MultiFetchCacheType() {
		
	}

	@Override
	public String getTypeKey() {
		return MULTI_FETCH_CACHE;
	}

	@Override
	public boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext context) {
		return false;
	}

	/**
	 * Clones an MF entry with its contents, replacing each of its elements
	 * by the given element with the same URL, if there is one.
	 */
    public static AggregateCacheEntry cloneAndMergeEntry(IAggregateCacheEntry entry, List<IAggregateCacheEntry.AggregateElement> aggregateElements)
    {
		
		// The contents are copied into a new HashMap, so the clone's map is separate from the
		// original entry's map.
		Map<String, String> triplesMap = new HashMap<String, String>();
		triplesMap.putAll((Map<String, String>) entry.getContents());
		List<IAggregateCacheEntry.AggregateElement> elements = new ArrayList<IAggregateCacheEntry.AggregateElement>();
		
  	    	// Order follows the existing entry, and each element is swapped for the first fresh
  	    	// element with an equal URL. Example: existing A1 and B1 with fresh B2 and C2 gives
  	    	// A1, B2; C2 is dropped because only URLs already in the entry are kept.
  	    	for( IAggregateCacheEntry.AggregateElement element : entry.getAggregateElements() ) {
				boolean foundMatch = false;
				for( IAggregateCacheEntry.AggregateElement freshElement : aggregateElements ){
					if( freshElement.getUrl().equals(element.getUrl())) {
						foundMatch = true;
						elements.add(freshElement);
						break;
					}
				}
				if (!foundMatch){
					elements.add(element);
				}
			}
    	
		return new AggregateCacheEntry(entry.getUrl(), elements, triplesMap);
	}
}
