/*
 * Stress-tests FeedDocumentCache by storing a thousand very large strings under distinct keys and
 * then reading every key back. No results are asserted, so the test passes as long as no exception
 * or error is thrown. Entry timeouts come from the server's configured maximum lifetime.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.feed.internal.FeedDocumentCache;
import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.util.Date;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedCacheTest extends TestCase {
	
	private static Log _logger = LogFactory.getLog(FeedCacheTest.class);
	private long entryLifetime = 0;
	
	public void setUp(){
		if(entryLifetime != 0){
			return;
		}
		
		// The configured lifetime is in seconds; for example, 3600 gives 3,600,000 ms. The
		// multiplication is done in int before the result is widened to long.
		int maxLifetime = ServerConfiguration.INSTANCE.getIntegerConfigProperty("com.ibm.team.repository",
				"entrycache.maxlifetime");
		entryLifetime = maxLifetime*1000;
		_logger.debug("Cache initialized - entryLifetime is " + Long.toString(entryLifetime) + " milliseconds");
	}
	
	public void testGCSoftRefs() throws Exception
	{
		FeedDocumentCache feedCache = FeedDocumentCache.INSTANCE;
		
		for(int i =0;i < 1000; i++){
			String key = "key" + Integer.toString(i);
			// A million chars per value, so a billion in total across the loop.
			String value = new String(new char[1000000]);
			
			feedCache.get(null, key);
			
			Date cacheTimeout = new Date(System.currentTimeMillis()+ entryLifetime);
			feedCache.put(null, cacheTimeout, key, value);
		}
		
		for(int i =0;i < 1000; i++){
			String key = "key" + Integer.toString(i);
			feedCache.get(null, key);
		}
	}
	
}
