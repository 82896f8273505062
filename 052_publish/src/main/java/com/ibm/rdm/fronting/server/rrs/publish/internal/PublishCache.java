package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of enumeration information used while publishing.
 */
public class PublishCache {

	private final static int ENUM_CACHE_STARTUP_SIZE = 1000;
	private final static int UNACCEPTABLE_ENUM_CACHE_SIZE = 5000; //give or take
	private final static long ENUM_CACHE_TTL = 2500000L;
	
	public static class EnumInfo {
		private String literal;
		private String value;
		
		private int hits;
		private long lastHitTime;
		
		public EnumInfo(String literal, String value)
		{
			this.literal = literal;
			this.value = value;
			this.lastHitTime = Calendar.getInstance().getTimeInMillis();
		}
		
		public String getLiteral()
		{
			return literal;
		}

		public String getValue()
		{
			return value;
		}
		
		public int getHits()
		{
			return hits;
		}
		
		public void touch()
		{
			hits++;
			lastHitTime = Calendar.getInstance().getTimeInMillis();
		}
		
		public long getLastHitTime(){
			return lastHitTime;
		}
	}
	
	private static Map<String, EnumInfo> enumValues =  new HashMap<String, EnumInfo>(ENUM_CACHE_STARTUP_SIZE);
	
	/**
	 * Returns the cached entry for the given URI and records a hit on it.
	 * @param enumUri
	 * The URI of the enumeration to be retrieved.
	 * @return
	 * The cached value, or null if none is cached.
	 */
	public static synchronized EnumInfo getEnum(String enumUri)
	{
		EnumInfo toReturn = enumValues.get(enumUri);
		if (toReturn != null){
			toReturn.touch();
		}
		return toReturn;
	}
	
	private static int totalCacheEntries = 0;
	
	public static synchronized void putEnum(String enumUri, EnumInfo info)
	{
		// Also counts as a hit on the existing entry; a duplicate put keeps the first EnumInfo and
		// ignores the new one.
		if (getEnum(enumUri) != null) {
			return;
		}
		enumValues.put(enumUri, info);
		totalCacheEntries++;
		// Cleanup runs only after the map passes 5000 entries, once per insert that keeps it above
		// that size.
		if (enumValues.size() > UNACCEPTABLE_ENUM_CACHE_SIZE) {
			boolean stuffGone = cleanupExpiredEntries();
			// Low-hit eviction runs only when no entry has expired, so one cleanup never does both
			// passes.
			if (!stuffGone) {
				cleanupLowHits();
			}
		}	
	}
	
	/**
	 * @return true if any expired entries were removed from the cache
	 */
	private synchronized static boolean cleanupExpiredEntries(){
		boolean stuffGone = false;
		long now = Calendar.getInstance().getTimeInMillis();
		int count = 0;
		// Iterates over a copied key array so entries can be removed from the map during the loop.
		for (String key : enumValues.keySet().toArray(new String[0])) {
			// ENUM_CACHE_TTL is in milliseconds: 2500000 ms is about 41.7 minutes since the last
			// hit.
			if (now - enumValues.get(key).getLastHitTime() > ENUM_CACHE_TTL) {
				enumValues.remove(key);
				stuffGone = true;
				totalCacheEntries--;
				count++;
			}
		}
		PublishService.logger.error(String.format("CLEAN: %s expired", count));
		return stuffGone;
	}
	
	/**
	 * Remove elements from cache whose hit count is at most the average
	 * minus 1 standard deviation (or the average, if the deviation is not smaller)
	 */
	private synchronized static void cleanupLowHits(){
		int count = 0;
		int hitAverage = getHitsAverage();
		int hitStdDev = getHitsStandardDeviation(hitAverage);
		// Check if stddev is < avg. Could be 0.
		boolean stdDevLtAvg = (hitStdDev < hitAverage);
		int cutOff = hitAverage;
		// Example: average 10, deviation 4 gives cutoff 6; deviation 12 keeps cutoff 10. With all
		// hits equal the deviation is 0, so every entry is at the cutoff and the whole cache is
		// emptied.
		if (stdDevLtAvg) cutOff = hitAverage - hitStdDev;
		
		for (String key : enumValues.keySet().toArray(new String[0])) {
			if (enumValues.get(key).getHits() <= cutOff) {
				enumValues.remove(key);
				totalCacheEntries--;
				count++;
			}
		}		
		PublishService.logger.error(String.format("CLEAN: %s lows", count));
	}
	
	private synchronized static int getHitsAverage(){
		int sum = 0;
		for (EnumInfo info : enumValues.values()){
			sum += info.getHits();
		}
		// Integer division truncates: hits 1, 2, 2 give 5 / 3 = 1.
		return sum == 0 ? 0 : sum / enumValues.size();
	}
	 
	private synchronized static int getHitsStandardDeviation(int hitAverage)
	{
		int sum = 0;
		int x = 0;
		for (EnumInfo info : enumValues.values()){
			x = info.getHits() - hitAverage;
			x = x * x;
			sum += x;
		}
		if (sum == 0) {
			return 0;
		}
		// Truncated variance then truncated root: squared sum 7 over 3 entries gives 2, and
		// sqrt(2) gives 1.
		x = sum / enumValues.size();
		if (x == 0) {
			return 0;
		}
		return (int)Math.sqrt(x);
	}

	public synchronized static int getTotalCacheEntries(){
		return totalCacheEntries;
	}

}
