/*
 * Fetches property entries for resource URLs in batches, serving what it can from per-key entry
 * caches and describing the rest through DescribeQuery. Every public fetch overload funnels into
 * primFetch with a FetchHelper that supplies the DescribeQuery and the cache key: current-state
 * fetches key by entry class, baseline fetches by entry class plus baseline URL. Locally created
 * or edited entries live in a separate per-class cache; primFetch returns them when the server
 * gives no entry and discards them when fresh data arrives. All caches are static and shared by
 * every caller.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.client.api.Activator;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;

public class FetchProperties {

	/**
	 * DEFAULT reads the cache with the normal expiry, TOLERATE_STALENESS passes true as the cache
	 * read's staleness flag, and FORCE_REFRESH skips the cache read entirely.
	 */
	public enum CachingPolicy {
		DEFAULT,
		TOLERATE_STALENESS,
		FORCE_REFRESH;
	}
	
	private interface FetchHelper {
		DescribeQuery newDescribeQuery(Class<? extends Entry> entryClass);
		String getEntryCacheKey();
	}
	
	/**
	 * Keys are the URL strings exactly as the caller passed them, including any fragment or query
	 * part.
	 */
	public static class FetchPropertiesMap {
		
		Map<String, Entry> map = new HashMap<String, Entry>();
		
		public void put(String url, Entry entry) {
			map.put(url, entry);
		}
		
		public Entry get(String url) {
			return map.get(url);
		}
		
		public int size() {
			return map.size();
		}
		
		public Collection<Entry> values() {
			return map.values();
		}
		
	}
	
	/**
	 * Capacity of each EntryCache, from the system property rrc.fetchproperties.cache.size
	 * (default 512).
	 */
	private static int MAX_CACHE_ENTRIES = Integer.parseInt(System.getProperty("rrc.fetchproperties.cache.size", "512")); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * URLs are looked up and described 50 at a time.
	 */
	private static int BATCH_SIZE = 50;
	
	private static EntryCacheMap entryCacheMap = new EntryCacheMap();
	/**
	 * Locally created or modified entries, keyed first by entry class string and then by resource
	 * URL.
	 */
	private static DefaultCache<String, DefaultCache<String, Entry>> modifiedLocalCaches = new DefaultCache<String, DefaultCache<String, Entry>>(16);
	
	public static Entry fetch(Repository repository, String resourceUrl) {
		return fetch(repository, resourceUrl, CachingPolicy.DEFAULT);
	}
	
	public static Entry fetch(Repository repository, String resourceUrl, CachingPolicy cachingPolicy) {
		return fetch(repository, resourceUrl, Entry.class, cachingPolicy);
	}
	
	public static Entry fetch(Repository repository, String resourceUrl, Class<? extends Entry> entryClass) {
		return fetch(repository, resourceUrl, entryClass, CachingPolicy.DEFAULT);
	}
	
	public static Entry fetch(Repository repository, String resourceUrl, Class<? extends Entry> entryClass, CachingPolicy cachingPolicy) {
		// Looks the result up by the string as passed, so this is null when the resource is
		// missing or filtered out.
		return fetch(repository, new String[] { resourceUrl }, entryClass, cachingPolicy).get(resourceUrl);
	}
	
	public static FetchPropertiesMap fetch(Repository repository, URL[] urls) {
		List<String> locations = new ArrayList<String>();
		for (URL url : urls) {
			locations.add(url.toString());
		}
		return fetch(repository, locations.toArray(new String[] {}));
	}
	
	public static FetchPropertiesMap fetch(Repository repository, String[] locations) {
		return fetch(repository, locations, FetchProperties.CachingPolicy.DEFAULT);
	}
	
	public static FetchPropertiesMap fetch(Repository repository, String[] locations, CachingPolicy cachingPolicy) {
		return fetch(repository, locations, Entry.class, cachingPolicy);
	}
	
	public static Entry fetch(java.net.URL url, org.eclipse.core.runtime.IProgressMonitor monitor, QueryProperty ... properties)
	{
		String resourceUrl = url.toString();
		return fetch(resourceUrl, CachingPolicy.DEFAULT);		
	}
	
	/**
	 * Null when no known repository serves the URL.
	 */
	public static Entry fetch(String resourceUrl, CachingPolicy cachingPolicy) {
		com.ibm.rdm.repository.client.Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
		if(repo==null) return null;
		return fetch(repo.getJFSRepository(), resourceUrl,Entry.class, cachingPolicy);
	}

	public static Entry fetch(Resource resource, org.eclipse.core.runtime.IProgressMonitor monitor, QueryProperty ... properties) {
	    return fetch(resource.getURL(),monitor,properties);
	}
	
	public static FetchPropertiesMap fetch(Repository repository, String[] urls, Class<? extends Entry> entryClass) {
		return fetch(repository, urls, entryClass, FetchProperties.CachingPolicy.DEFAULT);
	}
	
	public static FetchPropertiesMap fetch(final Repository repository, final String[] urls, final Class<? extends Entry> entryClass, CachingPolicy cachingPolicy) {
		return primFetch(repository, urls, entryClass, cachingPolicy, new FetchHelper() {
			@Override
			public DescribeQuery newDescribeQuery(Class<? extends Entry> entryClass) {
				return new DescribeQuery(entryClass);
			}
			@Override
			public String getEntryCacheKey() {
				return entryClass.toString();
			}
		});
	}

	/**
	 * The entries of the resources as the baseline holds them; a resource the baseline does not
	 * hold has no entry in the map.
	 */
	public static FetchPropertiesMap fetchInBaseline(Repository repository, String[] urls, String baselineUrl) {
		return fetchInBaseline(repository, urls, baselineUrl, Entry.class);
	}

	public static FetchPropertiesMap fetchInBaseline(Repository repository, String[] urls, final String baselineUrl,
			final Class<? extends Entry> entryClass) {
		return primFetch(repository, urls, entryClass, CachingPolicy.DEFAULT, new FetchHelper() {
			@Override
			public DescribeQuery newDescribeQuery(Class<? extends Entry> entryClass) {
				return new DescribeQuery(entryClass) {
					@Override
					protected void customizeQueryForMultiFetch(Query query) {
						query.addCondition(ResourceParameters.newInBaselineParameter(baselineUrl));
					}
				};
			}
			@Override
			public String getEntryCacheKey() {
				// one cache per baseline, apart from the cache of the current state
				return entryClass.toString() + ' ' + baselineUrl;
			}
		});
	}

	/**
	 * The entry of the resource as the baseline holds it, or null when the baseline does not hold
	 * it.
	 */
	public static Entry fetchInBaseline(Repository repository, String url, String baselineUrl) {
		return fetchInBaseline(repository, url, baselineUrl, Entry.class);
	}

	public static Entry fetchInBaseline(Repository repository, String url, String baselineUrl, Class<? extends Entry> entryClass) {
		return fetchInBaseline(repository, new String[] { url }, baselineUrl, entryClass).get(url);
	}

	private static FetchPropertiesMap primFetch(Repository repository, String[] urls, Class<? extends Entry> entryClass, CachingPolicy cachingPolicy, FetchHelper helper) {

		// Large requests skip the cache under DEFAULT: 9 URLs are all described anew, 8 may still
		// come from the cache.
		if(urls.length > 8 && CachingPolicy.DEFAULT == cachingPolicy) {
			cachingPolicy = CachingPolicy.FORCE_REFRESH;
		}
		
		Map<String, Entry> urlMap = new HashMap<String, Entry>();
		List<String> urisForDescribe = new ArrayList<String>();
		
		String entryCacheKey = helper.getEntryCacheKey();
		EntryCache entryCache = entryCacheMap.get(entryCacheKey);
		if (entryCache == null) {
			entryCache = new EntryCache(MAX_CACHE_ENTRIES);
			entryCacheMap.put(entryCacheKey, entryCache);
		}
				
		// Walks the URLs in slices of BATCH_SIZE; 120 URLs give batches of 50, 50 and 20, and the
		// loop stops when 120 - 3*50 is no longer positive.
		for (int batchNum = 0; urls.length - batchNum*BATCH_SIZE>0; batchNum++) {
			
			String[] fullUrlStrings = new String[Math.min(urls.length - batchNum*BATCH_SIZE, BATCH_SIZE)];
			for (int i = 0; i < fullUrlStrings.length; i++) {
				String urlStr = urls[BATCH_SIZE*batchNum+i].toString();
				
			    int poundIndex = urlStr.indexOf('#');
			    if (poundIndex != -1) {
			      urlStr = urlStr.substring(0, poundIndex);
			    }
			   
			    int queryIndex = urlStr.indexOf('?');
			    if (queryIndex != -1) {
			      urlStr = urlStr.substring(0, queryIndex);
			    }
	
			    fullUrlStrings[i] = urlStr;
			}
	
			Entry[] cachedEntries = new Entry[fullUrlStrings.length];
	
			// numCached counts the slots get filled in cachedEntries; under FORCE_REFRESH it is 0
			// and every slot stays null.
			int numCached = CachingPolicy.FORCE_REFRESH == cachingPolicy ? 0 : entryCache.get(fullUrlStrings, 
					cachedEntries, (CachingPolicy.TOLERATE_STALENESS == cachingPolicy ? true : false));
			
			boolean allCached = (numCached == cachedEntries.length);
			if (numCached != 0) {
				for (int i = 0; i < fullUrlStrings.length; i++) {
					String fullUrl = fullUrlStrings[i];
					Entry cachedEntry = cachedEntries[i];
					if (fullUrl != null && cachedEntry != null) {
						urlMap.put(fullUrl, cachedEntry);
					}
				}
			}
			
			if (!allCached) {
				for (int i = 0; i < fullUrlStrings.length; i++) {
					if (cachedEntries[i]==null) {
						String urlStr = fullUrlStrings[i];
						if (urlStr != null) {
							urisForDescribe.add(urlStr);
						}
					}
				}
				// A new query is built for each batch that has a cache miss, using the helper so
				// baseline fetches get their extra condition.
				DescribeQuery query = helper.newDescribeQuery(entryClass);
				query.setRepository(repository);
				query.setEntryClass(entryClass);
				query.setUrl(urisForDescribe.toArray(new String[]{}));
						
				Results results = query.doRun();		
				// Described entries are keyed by their own URL property and written back to the
				// shared cache, which ignores wrapper-type entries.
				for (Entry entry : results.getEntries()) {
					String url = entry.getProperty(ResourceProperties.URL).toString();
					urlMap.put(url, entry);
					entryCache.put(url, entry);				
				}
			}
		}


		
		FetchPropertiesMap resultMap = new FetchPropertiesMap();
		
		// Rebuilds each stripped URL the same way as above so it matches the keys in urlMap.
		for (int i = 0; i < urls.length; i++) {
			String urlStr = urls[i].toString();
			
		    int poundIndex = urlStr.indexOf('#');
		    if (poundIndex != -1) {
		      urlStr = urlStr.substring(0, poundIndex);
		    }
		   
		    int queryIndex = urlStr.indexOf('?');
		    if (queryIndex != -1) {
		      urlStr = urlStr.substring(0, queryIndex);
		    }
		    
			Entry entry = urlMap.get(urlStr);
			// In the current state, fresh server data discards a local edit; with no server entry,
			// the local edit is returned instead.
			if(!entryCacheKey.equals(entryClass.toString())) {
				// local modifications belong to the current state only
			} else if(entry==null) { // check for locally modified data
				entry = getLocal(entryClass, urlStr);
			} else { // a new value returned. clear any local modified data
				deleteLocal(entryClass, urlStr);
			}
			
			// Skip entries that have none of the resource properties.
			if(entry != null && (entry.getProperty(ResourceProperties.CREATED_BY) != null
					|| entry.getProperty(ResourceProperties.RESOURCE_CONTEXT_ID) != null
					|| entry.getProperty(ResourceProperties.CONTENT_TYPE) != null)){
				// The result is stored under the caller's original string, so a URL with a
				// fragment keeps it as its key.
				resultMap.put(urls[i], entry);
			}
		}		
		
		return resultMap;
	}

	/**
	 * Returns the locally created or edited entry for the class and URL, or null when there is
	 * none.
	 */
	public static Entry getLocal(Class<? extends Entry> entryClass, String resourceUrl) {
		DefaultCache<String, Entry> modifiedLocalCache = modifiedLocalCaches.get(entryClass.toString());
		if(modifiedLocalCache!=null) 
			return modifiedLocalCache.get(resourceUrl);
		return null;
	}
	
	private static void deleteLocal(Class<? extends Entry> entryClass, String urlStr) {
		DefaultCache<String, Entry> modifiedLocalCache = modifiedLocalCaches.get(entryClass.toString());
		if(modifiedLocalCache!=null) 
			modifiedLocalCache.removeEntry(urlStr);
	}
	
	/**
	 * Builds an entry with the given properties and stores it in the class's local cache (created
	 * with size 16 on first use), where primFetch finds it when the server has no entry.
	 */
	public static <T extends Entry> T createLocal(Class<T> entryClass, Repository repository, String resourceUrl, QueryProperty[] properties, Object[] values) {
		DefaultCache<String, Entry> modifiedLocalCache = modifiedLocalCaches.get(entryClass.toString());
		if (modifiedLocalCache == null) {
			modifiedLocalCache = modifiedLocalCaches.put(entryClass.toString(), new DefaultCache<String, Entry>(16));
		}
		
		return (T)modifiedLocalCache.put(resourceUrl, createEntry(entryClass, repository, resourceUrl, properties, values));
	}
	
	/**
	 * Reuses the local entry if one exists, otherwise creates it; each values[i] is then set on
	 * properties[i] with the third argument true, so the arrays must be at least as long as
	 * properties.
	 */
	public static <T extends Entry> T updateLocal(Class<T> entryClass, Repository repository, String resourceUrl, QueryProperty[] properties, Object[] values) {
		DefaultCache<String, Entry> modifiedLocalCache = modifiedLocalCaches.get(entryClass.toString());
		if (modifiedLocalCache == null) {
			modifiedLocalCache = modifiedLocalCaches.put(entryClass.toString(), new DefaultCache<String, Entry>(16));
		}
		
		T entry = (T) modifiedLocalCache.get(resourceUrl);
		if (entry == null) {
			entry = createLocal(entryClass, repository, resourceUrl, properties, values);
		}
		
		for (int i = 0; i < properties.length; i++) {
			entry.setProperty(properties[i], values[i], true);
		}
		
		return entry;
	}

	/**
	 * Returns null, after logging at SEVERE, when the class cannot be instantiated or a property
	 * cannot be set. The URL is set after the given properties, so a URL among them is overwritten
	 * by resourceUrl.
	 */
	public static Entry createEntry(Class<? extends Entry> entryClass, Repository repository, String resourceUrl, QueryProperty[] properties, Object[] values) {
		Entry result = null;
		try {
			result = entryClass.newInstance();

			for (int i = 0; i < properties.length; i++) {
				result.setProperty(properties[i], values[i]);
			}
			
			result.setProperty(ResourceProperties.URL, URI.create(resourceUrl));
			result.setRepository(repository);
		}
		catch (Exception ex) {
			Activator.LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

}
