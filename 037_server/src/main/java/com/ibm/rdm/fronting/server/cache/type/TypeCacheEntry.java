package com.ibm.rdm.fronting.server.cache.type;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.Header;

/**
 * Entry whose url and key come from a TypeCacheKey, so they follow setNoLongerCurrent.
 */
public class TypeCacheEntry extends SimpleCacheEntry implements ICacheEntry {
	
	private static final long serialVersionUID = -7648544535223083775L;
	
	private final TypeCacheKey typeCacheKey;

	public TypeCacheEntry(TypeCacheKey typeCacheKey, TypeCacheObject typeObj) {
		// The key passed here is ignored by the superclass, which stores its own hash of the url.
		super(typeCacheKey.getUrl(), typeObj, typeCacheKey.getKey());
		this.typeCacheKey = typeCacheKey;
	}
	
	@Override
	public String getKey() {
		// Read from the key object so a recomputed key is reflected.
		return this.typeCacheKey.key;
	}
	
	@Override
	public String getUrl() {
		return this.typeCacheKey.getUrl();
	}
	
	@Override
	public TypeCacheObject getContents() {
		return (TypeCacheObject) super.getContents();
	}
	
	public TypeCacheKey getTypeCacheKey() {
		return this.typeCacheKey;
	}
	
	/**
	 * TypeCacheEntry key entry.  Made from the uri and revision of the object from which
	 * we're caching the type
	 *
	 */
	public static class TypeCacheKey implements Serializable {


		private static final long serialVersionUID = -1764870139221522777L;

		// uri of the resource (without revision specifier) from which we're caching the type
		private final String uri; 
		
		// revision of the object from which we're caching the type, given directly or taken from the ETag header
		private String revision;
		
		// the corresponding cache key
		private String key;
		
		// whether the key refers to the current revision
		private boolean isCurrentAtCreation;
		
		// takes the revision from the ETag response header
		public TypeCacheKey(String uri, Header[] headers, boolean isCurrentAtCreation) {
			this.uri = uri;
			this.isCurrentAtCreation = isCurrentAtCreation;
			// The revision is the first ETag found; headers must not be null. With no headers the
			// revision stays null.
			for (Header header: headers) {
				if ("ETag".equals(header.getName())) {
					this.revision = stripQuotes(header.getValue());
					break;
				}
				else{
					this.revision = null;
				}
			}
			// Depends on isCurrentAtCreation and the revision being set first, since getUrl reads them.
			this.key = SimpleCacheEntry.hash(this.getUrl());
			this.headers = headers;
		}
		
		private static String stripQuotes(String etag){
			// Values of two characters or fewer are returned unchanged, so "\"\"" keeps its
			// quotes.
			if (etag == null || etag.length() <= 2) return etag;
			if (etag.startsWith("\"")) 
				etag = etag.substring(1); 
			if (etag.endsWith("\"")) 
				etag = etag.substring(0, etag.length()-1);
			return etag;
		}
		
		// takes the revision directly; no headers are kept
		public TypeCacheKey(String uri, String revision, boolean isCurrentAtCreation) {
			this.uri = uri;
			this.revision = revision;
			this.isCurrentAtCreation = isCurrentAtCreation;
			// For a non-current key with null revision the url ends in "?revision=null".
			this.key = SimpleCacheEntry.hash(this.getUrl());
			this.headers = null;
		}
		
		// headers the key was built from; null when the revision was given directly
		private final Header[] headers;
		
		/**
		 * Changes the key, so an entry stored under the old key is not found through this one.
		 */
		public void setNoLongerCurrent(){
			this.isCurrentAtCreation = false;
			// recompute the key for the revisioned url
			this.key = SimpleCacheEntry.hash(this.getUrl());
		}

		/**
		 * The uri alone while current, uri + revision otherwise
		 */
		public String getUrl(){
			// Example: uri "/r", revision "3", not current gives "/r?revision=3"; current gives
			// "/r".
			return this.uri + (this.isCurrentAtCreation ? "" : "?revision="+this.revision);
		}
		
		public String getRevisionedUrl(){
			// Unlike getUrl, includes the revision whenever one is known.
			if (this.revision != null)
				return this.uri + "?revision=" + this.revision;
			else
				return this.uri;
		}
		
		public String getKey(){
			return this.key;
		}
		
		public String getRevision(){
			return this.revision;
		}
		
		/**
		 * True when both the uri and the revision are known
		 */
		public boolean isValidForUpdate() {
			if (this.revision == null || this.uri == null)
				return false;
			return true;
		}

		public String getUri() {
			return this.uri;
		}

		public Header[] getHeaders(){
			return this.headers;
		}
		
	}
	
	
	public static class TypeCacheObject implements Serializable {
		private static final long serialVersionUID = -7563691526779196801L;
		
		/**
		 * Package-private with no getter here.
		 */
		final Date cacheDate;
		
		private final Resource typeResource;
		
		public TypeCacheObject(Date cacheDate, Resource typeResource){
			this.cacheDate = cacheDate;
			this.typeResource = typeResource;
		}
		
		public Resource getTypeResource() {
			return this.typeResource;
		}
	}
	
}
