/*
 * Hands out sequential numbers per pair of keys, keeping each counter as a small plain-text
 * resource under the configured storage URL. Callers reserve a value, read it without changing it,
 * or give the last one back; each write is a conditional PUT carrying the ETag last seen, or a
 * POST when no resource exists yet. The current value and its ETag come from the recent-feeds
 * cache when present, otherwise from a GET, and every successful write refreshes that cache entry.
 * Writers on the same URL serialize on one shared lock object per URL, and conflicting writes
 * (409) are retried up to a fixed limit.
 */
package com.ibm.rdm.fronting.server.services.uid;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.recentfeeds.IRecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheEntry;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.instrumentation.IInteractionsLogger;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.PreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class UIDService implements IUIDService {

	/**
	 * Upper bound on attempts in the increment and return loops; a non-409 error in the increment
	 * loop adds 5 toward it, so at most two such errors are tolerated.
	 */
	private static final int MAX_RETRIES = 10; 

	/**
	 * Raised when a counter cannot be read or written; the carried response is null when the
	 * failure came from reading rather than from an HTTP write.
	 */
	public static class UIDUpdateException extends Exception{

		private static final long serialVersionUID = 1L;
		private HttpResponse uidResponse;
		
		public UIDUpdateException(String msg, HttpResponse uidResponse){
			super(msg);
			this.uidResponse = uidResponse;
		}
		
		public HttpResponse getUidResponse() {
			return uidResponse;
		}
	}
	
	private static Log logger = LogFactory.getLog(UIDService.class);
	
	private ICacheType recentUidCacheType = RecentFeedsCacheType.RECENT_UID_CACHE_TYPE;
	
	/**
	 * Pairs a counter value with the ETag it was read or written with; the value is -1 when the
	 * stored body could not be parsed as an integer.
	 */
	public class UidEntry{

		private String etag;
		private int uid;
		
		public UidEntry(int uid, String etag){
			super();
			this.etag = etag;
			this.uid = uid;
		}
		
		public String getEtag() {
			return etag;
		}

		public void setEtag(String etag) {
			this.etag = etag;
		}

		public int getUid() {
			return uid;
		}

		public void setUid(int uid) {
			this.uid = uid;
		}
		
	}
	
	// LinkedHashMap using Java's access order mechanism
	private class UIDUrlLinkedHashMap<K,V> extends LinkedHashMap<K, V>{

		private static final int MAX_ENTRIES = 15;

		public UIDUrlLinkedHashMap(int initialCapacity, float loadFactor,
				boolean accessOrder) {
			super(initialCapacity, loadFactor, accessOrder);
		}

		protected boolean removeEldestEntry(Map.Entry eldest) {
			if (size() > MAX_ENTRIES) {
				return true;
			}
			return false;

		}
	}

	// object for synchronization
	private Object synchronizedObject = new Object();
	/**
	 * Maps each counter URL to the object its writers synchronize on, so calls on different
	 * counters do not block each other.
	 */
	private Map<String, Object> synchronizedLocks = Collections.synchronizedMap(new HashMap<String, Object>());
	
	private Map<String, String> cachedUIDUrls = Collections.synchronizedMap(new UIDUrlLinkedHashMap<String,String>(5,.75f,true));

	private IInternalServiceProvider serviceProvider;
	
	private IPreAuthorizedHttpClientWrapperService preauthorizedHttpClient;

	/**
	 * Builds a dedicated pre-authorized client, taking the interactions logger from the provider;
	 * it is used for POST, DELETE and response finalization.
	 */
	public UIDService(IInternalServiceProvider serviceProvider) {

		this.serviceProvider = serviceProvider;
		IInteractionsLogger interactionsLogger = serviceProvider.getService(IInteractionsLogger.class);
		preauthorizedHttpClient = new PreAuthorizedHttpClientWrapperService(serviceProvider, interactionsLogger);
		preauthorizedHttpClient.setPassThruOwningContext(false);
	}

	
	

	@Override
	public int createUID(String key1, String key2, int initialCount,
			IInternalHttpServiceExecutionContext context) {
		HttpResponse response = null;
		// Counter URL from getURL; the request body sent is the string "1".
		String url = getURL(key1, key2);
		try {

			
			try {
				response = doPostUID(url, 1, context);
			} catch (Exception e) {

				e.printStackTrace();
			}
			
			// Only 201 Created counts as success here; any other status is logged and still
			// returned to the caller.
			if (response.getStatusLine().getStatusCode() != 201){
				logger.error("Could not create UID; status on POST: "
					+ response.getStatusLine().getStatusCode() + ": "
					+ response.getStatusLine().getReasonPhrase());
			}
			
			return response.getStatusLine().getStatusCode();
		}
		finally {
			// The response is always handed back to the client in the finally block so its
			// resources are released even when the status check fails.
			if (response != null) {
				try {
					preauthorizedHttpClient.finalizeResponse(response);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		
	}
	

	@Override
	public void deleteUID(String key1, String key2, IInternalHttpServiceExecutionContext context) throws Exception {

		String url = getURL(key1, key2);

		// A DELETE that does not answer 200 raises UnexpectedResponseException; the response is
		// finalized on both paths.
		HttpResponse jfsResponse = preauthorizedHttpClient.deleteResource(url, "*", context.getRequest());
		try {
			if (200 != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);

			}
		} finally {
			preauthorizedHttpClient.finalizeResponse(jfsResponse);
		}
		
	}

	/**
	 * Convenience form that reserves exactly one number.
	 */
	public int getAndIncrementNextNumber(String key1, String key2,
			IInternalHttpServiceExecutionContext context) throws UIDUpdateException {
		
		return getAndIncrementNextNumber(key1, key2, 1, context);
	}
	
	/**
	 * Chooses POST when no stored value exists and a conditional PUT otherwise; any exception is
	 * logged and yields null, which the callers treat like a conflict to retry.
	 */
	private HttpResponse writeUIDResource(IInternalHttpServiceExecutionContext context, String url,
			boolean exists, String etag, int incrementedNumber) {
		HttpResponse response = null;
		try {
			if (!exists) {
				// create a new UID resource
				response = doPostUID(url, incrementedNumber, context);
			} else {
				response = doPutUID(url, incrementedNumber, etag, context);
			}
		} catch (Exception e) {
			logger.error("Exception occurred while doing PUT on UID resource", e);
		}
		return response;
	}
	
	/**
	 * Wraps any read failure in UIDUpdateException with no response; a null result means the
	 * resource is absent (404 or 410).
	 */
	private UidEntry getUIDResource(IInternalHttpServiceExecutionContext context, String url) throws UIDUpdateException {
		UidEntry nextUID = null;
		try {
			nextUID = doGetUID(url, context);
		} catch (Exception e) {
			throw new UIDUpdateException("Could not read UID resource " + url + ": " + e.getLocalizedMessage(), null);
		}
		
		return nextUID;
	}

	/**
	 * Double-checked creation: the unsynchronized get is the fast path, and the second get under
	 * synchronizedObject keeps two threads racing on a new URL from creating two different lock
	 * objects.
	 */
	private Object getSynchronizedLock(String url){

		Object object = this.synchronizedLocks.get(url);
		if (object == null){
			synchronized (synchronizedObject) {
				object = this.synchronizedLocks.get(url);
				if (object == null){
					object = new Object();
					this.synchronizedLocks.put(url, object);
				}
			}
			
		}
		return object;
	}
	
	@Override
	public int getAndIncrementNextNumber(String key1, String key2, int incrementCount,
			IInternalHttpServiceExecutionContext context) throws UIDUpdateException {

		// Returns the current stored value and advances the stored value by incrementCount, so the
		// caller owns the range [current, current + incrementCount).
		String url = getURL(key1, key2);
        
        // the current value is taken from the cache if present, otherwise read from the UID resource
        int nextUID = -1;
        
		// All read-modify-write steps for this URL run under its one lock, so within this instance
		// only one thread advances a given counter at a time.
		synchronized (getSynchronizedLock(url)) {

			// retry loop
			int retries = 0;
			HttpResponse response = null;
			while (retries < MAX_RETRIES) {

				IRecentFeedsCacheService cacheService = context
						.getService(IRecentFeedsCacheService.class);

				UidEntry uidEntry = getUidEntryFromCacheOrCreateIfNot(context, url,
						cacheService);

				String etag = null;
				boolean exists = false;

				if (uidEntry != null) {
					nextUID = uidEntry.getUid();
					etag = uidEntry.getEtag();
					// A non-negative value means a resource was read, so the write must be a PUT
					// guarded by the ETag.
					if ((nextUID > -1)){
						exists = true;
					}

				}
				
				// A missing counter starts at 1: with incrementCount 3, the POST stores 4 and the
				// caller gets 1.
				if (nextUID <0){
					nextUID = 1;
				}
				// now return the next nextUID for usage and increment the stored
				// value by an amount equal to incrementCount
				int incrementedNumber = nextUID + incrementCount;

				try {
					response = writeUIDResource(context, url, exists, etag,
							incrementedNumber);

					if (response == null
							|| (response.getStatusLine() != null && response
									.getStatusLine().getStatusCode() == 409)) {
						// possibly another request got in between this one's GET and
						// PUT/POST. The response is null if the write failed with an exception.
						retries++;
						continue;
					}

					// Both 200 (PUT) and 201 (POST) are accepted as a successful write.
					if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 201) {
						
						String method = "POST";
						if (exists){
							method = "PUT";
						}
						String msg = "Could not write UID (" + incrementedNumber + "); status on " + method + ": "
								+ response.getStatusLine().getStatusCode() + ": "
								+ response.getStatusLine().getReasonPhrase();
						logger.error(msg);
						// try once more before aborting, then tell the caller
						retries += 5;

						if (retries >= MAX_RETRIES) {
							throw new UIDUpdateException(msg, response);
						}
						continue;

					}
					
					// HTTP request succeeded
					updateCacheWithEntry(url, response, cacheService,
							incrementedNumber);

					
					break;

				} finally {
					if (response != null) {
						try {
							// Released through HttpResponseUtil here, while the other paths use
							// the client's finalizeResponse.
							HttpResponseUtil.finalize(response);
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
			}
			
			// When every attempt is a 409 or a null response, the loop ends and the caller is told
			// that nothing was stored.
			if (retries >= MAX_RETRIES) {
				throw new UIDUpdateException("Could not write UID after " + MAX_RETRIES + " attempts", response);
			}
			return nextUID;
		}

	}

	/**
	 * A missing ETag header leaves the cached ETag null.
	 */
	private void updateCacheWithEntry(String url, HttpResponse response,
			IRecentFeedsCacheService cacheService, int incrementedNumber) {
		
		// write request succeeded
		Header firstHeader = response.getFirstHeader("ETag");
		String updatedEtag = null;
		if (firstHeader != null) {
			updatedEtag = firstHeader.getValue();
		}

		UidEntry newEntry = new UidEntry(incrementedNumber, updatedEtag);
		try {
			cacheService.updateResourceContent(recentUidCacheType, new RecentFeedsCacheEntry(
					url, updatedEtag, newEntry));
		} catch (Exception e) {
			// a cache failure should not fail the write
		}
	}

	/**
	 * Cache first, then the server; exceptions from the cache are ignored so a cache problem only
	 * costs a GET, while a failed server read propagates as UIDUpdateException.
	 */
	private UidEntry getUidEntryFromCacheOrCreateIfNot(
			IInternalHttpServiceExecutionContext context, String url,
			IRecentFeedsCacheService cacheService) throws UIDUpdateException {
		UidEntry uidEntry = null;
		try {

			uidEntry = (UidEntry)cacheService.getResourceContent(recentUidCacheType, url, context);
			
		} catch (Exception e) {
			// a cache failure should not fail the UID lookup
		}

		if (uidEntry == null) {

			// UID not available in cache, so do a GET on the Jazz server

			uidEntry = getUIDResource(context, url);


		}
		return uidEntry;
	}

	/**
	 * Reads the value the next reservation would return without writing; a missing resource
	 * reports 1, matching where a new counter starts.
	 */
	@Override
	public int getNextNumber(String key1, String key2,
			IInternalHttpServiceExecutionContext context) {

		String url = getURL(key1, key2);

		IRecentFeedsCacheService cacheService = context
				.getService(IRecentFeedsCacheService.class);

		UidEntry uidEntry = null;
		try {

			uidEntry = (UidEntry)cacheService.getResourceContent(recentUidCacheType, url, context);
			
		} catch (Exception e) {
			// a cache failure should not fail the UID lookup
		}

		// On a cache miss the server value is fetched and stored in the cache; read failures
		// become IllegalStateException because this method declares no checked exception.
		if (uidEntry == null){
			// UID not available in cache, so do a GET on the Jazz server
			try {
				uidEntry = getUIDResource(context, url);
			} catch (UIDUpdateException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			
			try {
				
				// Exceptions from this cache update are swallowed, including when the resource was
				// absent and uidEntry is null.
				cacheService.updateResourceContent(recentUidCacheType, new RecentFeedsCacheEntry(
								url, uidEntry.getEtag(), uidEntry));
				
			} catch (Exception e) {
				// a cache failure should not fail the UID lookup
			}
		}

		int nextUID = uidEntry != null ? uidEntry.getUid() : -1;
		if (nextUID < 0) {
			nextUID = 1;
		}
		
		return nextUID;

	}

	/**
	 * Gives a reserved number back by writing it as the stored value, so it is handed out again;
	 * returns true only when the server answered 200.
	 */
	@Override
	public boolean returnUID(String key1, String key2, int valueToReturn, IInternalHttpServiceExecutionContext context) {

		boolean returnSuccess = false;
		String url = getURL(key1, key2);

		// retry loop
		int retries = 0;

		HttpResponse response = null;

		int nextUID = -1;
		synchronized (getSynchronizedLock(url)){
			
			while (retries < MAX_RETRIES) {

				IRecentFeedsCacheService cacheService = context.getService(IRecentFeedsCacheService.class);
				
				UidEntry uidEntry;
				try {
					uidEntry = getUidEntryFromCacheOrCreateIfNot(context, url, cacheService);
				} catch (UIDUpdateException e) {
					// the stored value is unknown, so nothing is given back
					logger.error(e.getMessage());
					return false;
				}
				
				
				String etag = null;
				boolean exists = false;
				
				if (uidEntry != null) {
					nextUID = uidEntry.getUid();
					etag = uidEntry.getEtag();
					if ((nextUID > -1)){
						exists = true;
					}

				}
				
				if (nextUID <0){
					nextUID = 1;
				}
				

				// only the most recently handed out value can be given back
				try {
					
					// Example: stored value 10 means 9 was the last number handed out, so
					// returning 9 writes 9; returning 8 writes nothing, leaves response null and
					// the loop ends with false.
					if (valueToReturn == nextUID - 1) {
						// write the value back to the resource
						response = writeUIDResource(context, url, exists, etag, valueToReturn);
						
						// only on a 200 response the value has been decremented successfully
						if (response != null && response.getStatusLine().getStatusCode() == 200){
							returnSuccess = true;
						}
						
					}

					// A 409 means the ETag was stale; the loop reads the entry again and retries.
					if (response != null && response.getStatusLine() != null
							&& response.getStatusLine().getStatusCode() == 409) {
						// possibly another request got in between this one's GET and
						// PUT
						retries++;
						continue;
					}

					if (response != null && response.getStatusLine() != null && response.getStatusLine().getStatusCode() != 200) {
						// failure is only logged, no exception is thrown
						String method = "POST";
						if (exists){
							method = "PUT";
						}
						logger.error("Could not return UID (" + valueToReturn + "); status on " + method + ": "
								+ response.getStatusLine().getStatusCode() + ": "
								+ response.getStatusLine().getReasonPhrase());
					}

					// The cache is refreshed only after a 200, so a failed return leaves the
					// cached value and ETag unchanged.
					if (response != null && returnSuccess){
						// if returned the value, update the cache
						updateCacheWithEntry(url, response, cacheService, valueToReturn);
					}
					
					break;

				} finally {
					if (response != null) {
						try {
							preauthorizedHttpClient.finalizeResponse(response);
						} catch (Exception e) {
	
							e.printStackTrace();
						}
					}
				}
			}
		}

		return returnSuccess;
	}

	
	
	/**
	 * Builds the counter URL from the String.hashCode of each key, joined by "_": keys "a" and "b"
	 * give storage URL + UID namespace + "/97_98".
	 */
	private String getURL(String key1, String key2) {
		String hashUrl = null;
		if (key1 != null){
			hashUrl = String.valueOf(key1.hashCode());
		}
		
		if (key2 != null){
			if (hashUrl != null){
				hashUrl = hashUrl + "_";
			}
			hashUrl = hashUrl + String.valueOf(key2.hashCode());
		}

		
		return Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.UID.getNamespace()
				+ "/" + hashUrl;
	}
	
	/**
	 * Maps 404 and 410 to null, any other non-200 to UnexpectedResponseException after logging,
	 * and 200 to an entry built from the body and the ETag header.
	 */
	private UidEntry doGetUID(String url, IInternalHttpServiceExecutionContext context) throws Exception {
		
		HttpResponse jfsResponse = doGetWithPreAuth(url, new HashMap<String, String>());

		try {
			if (404 == jfsResponse.getStatusLine().getStatusCode() || 410 == jfsResponse.getStatusLine().getStatusCode()) {
				// resource is not found or deleted
				return null;
			} else if (200 != jfsResponse.getStatusLine().getStatusCode()) {

				logger.error("Could not read UID; status on GET: "
						+ jfsResponse.getStatusLine().getStatusCode() + ": "
						+ jfsResponse.getStatusLine().getReasonPhrase());

				throw new UnexpectedResponseException(jfsResponse);

			}else{

				InputStream content = jfsResponse.getEntity().getContent();
				String contentToString = StreamUtil
						.inputStreamToString(content);
				
				int nextNumber = -1;
				if (contentToString != null) {
					try {
						// A body that is not an integer leaves the value at -1, which callers
						// treat like a missing counter.
						nextNumber = Integer.valueOf(contentToString);
					} catch (NumberFormatException e) {

						e.printStackTrace();
					}
				}
				
				// return the etag
				Header firstHeader = jfsResponse.getFirstHeader("ETag");
				String etag = null;
				if (firstHeader != null){
					etag = firstHeader.getValue();
				}
				
				return new UidEntry(nextNumber, etag);
			}

		} finally {
			if (jfsResponse != null) {
				preauthorizedHttpClient.finalizeResponse(jfsResponse);
			}
		}
	}

	/**
	 * Issues a GET through the pre-authorized client found in a context built by
	 * getPreAuthContext, with the given headers attached to the request.
	 */
	public static HttpResponse doGetWithPreAuth(String url, Map<String, String> headers)throws Exception{
		IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.GET,url,headers);
		IPreAuthorizedHttpClientWrapperService preAuthHttpClient = context.
											getService(IPreAuthorizedHttpClientWrapperService.class);
		return preAuthHttpClient.getResource(url, context.getRequest());
	}
	
	
/**
 * Writes the number as UTF-8 text/plain with If-Match set to the given ETag, so the server can
 * reject the PUT with 409 if the resource changed since it was read.
 */
private HttpResponse doPutUID(String resourceURL, int initialCount, String etag, IInternalHttpServiceExecutionContext context) throws Exception{
		
		String contentType = HttpContentTypes.TextPlain.getMimeType();
	
		HashMap<String,String> hashMap = new HashMap<String,String>();
		hashMap.put("If-Match", etag);
		return doPutWithPreAuth(String.valueOf(initialCount).getBytes("UTF-8"),contentType, resourceURL, hashMap);
	}

	public static HttpResponse doPutWithPreAuth(byte[] resourceBytes, String contentType, String storageUrl,Map<String, String> customHeaders)throws Exception{
		IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.PUT,storageUrl,customHeaders);
		IHttpClientWrapperService httpClient = (IPreAuthorizedHttpClientWrapperService)context.
												getService(IPreAuthorizedHttpClientWrapperService.class);
		return httpClient.putResource(storageUrl, resourceBytes, resourceBytes.length, contentType, context.getRequest());
	}
	
	
	/**
	 * Creates a request for the given method, URL and headers plus a locally built 200 OK
	 * response, and wraps them in an execution context owned by the Activator instance; a null
	 * header map is treated as empty.
	 */
	public static IInternalHttpServiceExecutionContext getPreAuthContext(HttpConstants.HttpMethod method,String url,Map<String, String> headers){
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1),200,"OK"));
		HttpRequest request = new BasicHttpRequest(method.toString(),url);
		if(headers == null){
			headers = new HashMap<String, String>();
		}
		for (String headerName : headers.keySet()) {
			request.addHeader(new BasicHeader(headerName, headers.get(headerName)));
		}
		return new InternalHttpExecutionContext(
				 												Activator.getInstance(),
				 												request,
				 												response,
				 												true);
	}
	
  	
	/**
	 * Splits the URL at its last "/": ".../uid/97_98" posts to ".../uid" with resource name
	 * "97_98", carrying the number as text/plain.
	 */
	private HttpResponse doPostUID(String resourceURL, int initialCount, IInternalHttpServiceExecutionContext context) throws Exception{
        
		
		String contentType = HttpContentTypes.TextPlain.getMimeType();
		
		// POST to the parent URL, with the last path segment as the resource name
		int index = resourceURL.lastIndexOf("/");
		String baseResourceURL = resourceURL.substring(0, index);
		String resourceName = resourceURL.substring(index + 1);
		
		return preauthorizedHttpClient.postResource(baseResourceURL, String.valueOf(initialCount), 
				contentType, resourceName, context.getRequest());
	}

}
