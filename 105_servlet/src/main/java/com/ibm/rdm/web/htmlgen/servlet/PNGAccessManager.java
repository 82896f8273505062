/*
 * Keeps, for each credential key of the form oauthToken:requestTokenSecret, the list of cache
 * names that credential may fetch. The map holds at most 150 keys and drops the oldest inserted
 * key beyond that. A timer task removes keys idle for more than two minutes. The evictor and the
 * public access methods all synchronize on one lock object, and getInstance creates the instance
 * and starts the timer on its first call.
 */
package com.ibm.rdm.web.htmlgen.servlet;

import com.ibm.rdm.web.htmlgen.ConverterCredentials.OAuthCredentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a singleton class which manages access to private cached images. 
 *
 */
public class PNGAccessManager {
	
	/**
	 * removeEldestEntry runs after each put; once size exceeds the cap, the eldest key by
	 * insertion order is dropped, so with a cap of 150 the 151st key evicts the first.
	 */
	private class AccessCacheMap<String, AccessCacheEntry> extends LinkedHashMap<String, AccessCacheEntry>
	{
		private int MAX_ENTRIES;
		public AccessCacheMap(int taddInitialCapacity, int tmaxEntries)
		{
			super(taddInitialCapacity);
			MAX_ENTRIES = tmaxEntries;
		}
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, AccessCacheEntry> eldest)
		{
			if (size() > MAX_ENTRIES)
			{
				return true;
			}
			return false;
		}
	}
	/**
	 * Serves both as the timer period and as the idle limit.
	 */
	private static final long EVICTION_TIME = 120 * 1000; // 2 minutes
	private Object lock = new Object();

	private class AccessCacheEntry {
		
		private long lastAccessTime;
		
		private List<String> filenames = new ArrayList<String>();
		
		/**
		 * Creation counts as an access for eviction.
		 */
		public AccessCacheEntry() {
			lastAccessTime = System.currentTimeMillis();
		}
		
		public List<String> getFilenames() {
			return filenames;
		}
		public void touch() {
			lastAccessTime = System.currentTimeMillis();
		}
		
		public long getLastAccessTime() {
			return lastAccessTime;
		}
	}

	private class AccessCache {
		private Map<String, AccessCacheEntry> map;

		private AccessCache() {
			// Starts with capacity 10 and is capped at 150 keys.
			map = Collections.synchronizedMap( new AccessCacheMap<String, AccessCacheEntry>(10, 150));
		}

		public Map<String, AccessCacheEntry> getCacheMap() {
			return map;
		}
	}

	// Accessible files and last access time per credential key
	private AccessCache accessCache = new AccessCache();

	private static PNGAccessManager INSTANCE;

	private Timer evictionTimer;


	public static PNGAccessManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PNGAccessManager();
			INSTANCE.init();
		}
		return INSTANCE;
	}

	private void init() {
		evictionTimer = new Timer();
		// The first run is immediate and then every 120 s, so a key touched just after a run can
		// stay idle for almost four minutes before removal.
		evictionTimer.scheduleAtFixedRate(new AccessCacheEvictor(), 0, EVICTION_TIME);
	}

	public class AccessCacheEvictor extends TimerTask {

		public void run() {
			synchronized(PNGAccessManager.this.lock){
				long currentTime = System.currentTimeMillis();
				Map<String, AccessCacheEntry> map = accessCache.getCacheMap();
				Iterator<Map.Entry<String, AccessCacheEntry>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, AccessCacheEntry> cacheEntry = iterator.next();
					AccessCacheEntry entry = cacheEntry.getValue();
					// Removal needs idle time strictly greater than the limit.
					if ((currentTime - entry.getLastAccessTime()) > EVICTION_TIME) {
						iterator.remove();
					} 
				}
			}
		}
	}
	
	/**
	 * Example: token "t" and secret "s" give "t:s"; null parts become "null".
	 */
	public static String generateKey(String oauthToken, String requestTokenSecret) {
		StringBuilder builder = new StringBuilder();
		builder.append(oauthToken);
		builder.append(":");
		builder.append(requestTokenSecret);
		return builder.toString();
	}

	public boolean isAccessAllowed(OAuthCredentials user, String filename) {
		boolean matchFound = false;
		synchronized(PNGAccessManager.this.lock){
			String key = generateKey(user.getOauthToken(), user.getRequestTokenSecret());
			Map<String,AccessCacheEntry> map = accessCache.getCacheMap();
			AccessCacheEntry entry = map.get(key);
			// An unknown key gets an empty entry, so the check itself counts as activity and
			// returns false.
			if (entry == null) {
				entry = map.put(key, new AccessCacheEntry());
				entry = map.get(key);
			}
			entry.touch();
			List<String> files = entry.getFilenames();
			matchFound = files.contains(filename);
		}
		return matchFound;
	}

	public void addAccess(OAuthCredentials user, String filename) {
		synchronized(PNGAccessManager.this.lock){
			String key = generateKey(user.getOauthToken(), user.getRequestTokenSecret());
			Map<String,AccessCacheEntry> map = accessCache.getCacheMap();
			AccessCacheEntry entry = map.get(key);
			if (entry == null) {
				map.put(key, new AccessCacheEntry());
				entry = map.get(key);
			}
			entry.touch();
			List<String> files = entry.getFilenames();
			// Names are kept without duplicates.
			if (!files.contains(filename)) {
				files.add(filename);
			}
		}
	}

	public void denyAccess(OAuthCredentials user, String filename)
	{
	  synchronized(PNGAccessManager.this.lock){
		  String key = generateKey(user.getOauthToken(), user.getRequestTokenSecret());
		  Map<String,AccessCacheEntry> map = accessCache.getCacheMap();
		  AccessCacheEntry entry = map.get(key);
		  // For an unknown key there is nothing to revoke, and no entry is created.
		  if (entry == null) {
			  return;
		  }
		  entry.touch();
		  List<String> files = entry.getFilenames();
		  if (files.contains(filename)) {
			  files.remove(filename);
		  }
	  }
	}
}
