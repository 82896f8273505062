package com.ibm.rdm.fronting.server.cache.aggregate;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;

import java.io.Serializable;
import java.util.List;

/**
 * Interface representing an aggregate cache entry.
 */
public interface IAggregateCacheEntry extends ICacheEntry {

	/**
	 * Utility class to encapsulate an aggregated resource url and its etag 
	 *
	 */
	public static class AggregateElement implements Serializable {
		String url;
		String eTag;
		
		public AggregateElement (String url, String eTag) {
			this.url = url;
			this.eTag = eTag;
		}
		
		public String getUrl() {
			return url;
		}
		
		public String getETag(){
			return eTag;
		}
		/**
		 * See Object.equals.
		 * 
		 * Returns true if the url and eTag are the same
		 */
		public boolean equals(Object object) {
			// Equality needs both url and eTag to match. If the other element's url or eTag is
			// null, the result is false, so an element with a null field is never equal even to
			// itself.
			if(object instanceof AggregateElement){
				boolean urlCheck = ((AggregateElement) object).getUrl() != null && ((AggregateElement) object).getUrl().equals(url);
				boolean eTagCheck = ((AggregateElement) object).getETag() != null && ((AggregateElement) object).getETag().equals(eTag);
				if (urlCheck && eTagCheck){
					return true;
				}
				return false;
			} else {
				// For a non-AggregateElement this falls back to identity equality, which is always
				// false here.
				return super.equals(object);
			}
		}
	}

	
	/**
 	 * Retrieves a list of resources contained in the aggregate entry.  This list is to be used 
 	 * to validate the aggregate set where a calculated etag (using the resource's etags) 
 	 * is checked against the aggregate etag 
	 */
	public List<AggregateElement> getAggregateElements();
	
	/**
	 * Sets list of resources contained by the aggregate entry.
	 */
	public void setAggregateElements(List<AggregateElement> elements);

	/**
	 * Returns whether this entry should be publicly cacheable 
	 */
	public boolean allowsRemoteCaching();
	
	/**
	 * Mark the aggregate entry to indicate to callers who use the entry that it is no longer "fresh".
	 */
	public void expired();
}
