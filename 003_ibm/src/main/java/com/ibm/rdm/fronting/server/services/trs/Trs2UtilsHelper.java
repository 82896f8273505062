/*
 * Publishes TRS 2.0 changelog events for modified and deleted resources through one shared
 * singleton whose bounded thread pool runs the posts in the background, and also offers small URL,
 * string and resource-closing utilities. Each publish method builds or receives a list of
 * ChangeLogEvent objects and submits a task that hands them to the TRS 2.0 changelog service. If
 * submission is refused, the same posting runs at once on the calling thread, so events are posted
 * in either case. Service and index lookups are created on first use and then cached. dispose
 * stops the pool, after which publish calls take the direct path.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that publishes modification and deletion events to the TRS
 * 2.0 changelog. Encapsulates one thread pool through which all
 * posts are submitted, and gives access to the configuration cache,
 * type system and indexing services.
 */
public class Trs2UtilsHelper {
    /**
     * Eagerly created at class load, so the pool and its threads exist for the whole life of the
     * class.
     */
    public static final Trs2UtilsHelper INSTANCE = new Trs2UtilsHelper();
    
    public static final String SEPARATOR = " - ";
    
	private static final int QUEUE_SIZE = 500;
	private ThreadPoolExecutor threadPool;
	private static IConfigurationCacheService SERVICE_ConfigurationCache;
	private static IProjectTypeSystemProvider SERVICE_TSProvider;
    
    private Trs2UtilsHelper() {
        int processors = Runtime.getRuntime().availableProcessors();        
        // Twice the processor count, so a 4-processor host gets 8 threads; core and maximum sizes
        // are equal, so the pool never grows beyond this.
        final int POOL_SIZE = (processors* 2); 

        // Tasks beyond the busy threads wait in a queue of at most QUEUE_SIZE entries; only when
        // that queue is full does the rejection handler below run.
        threadPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
    			60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(QUEUE_SIZE),
        		RRSConcurrency.makeThreadFactory("TRSPoster[" + System.currentTimeMillis() + "]"));
        
        // Lets even core threads exit after 60 idle seconds, so an idle server keeps no poster
        // threads alive.
        threadPool.allowCoreThreadTimeOut(true);
        // When the pool is saturated but running, CallerRunsPolicy runs the task on the submitting
        // thread instead of dropping it. The exception is thrown only after shutdown, which is the
        // one case the publish methods' catch blocks see.
        threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                if (e.isShutdown())
                    throw new RejectedExecutionException();
                super.rejectedExecution(r, e);
            }
        });
        RRSConcurrency.registerExecutor(threadPool);
    }    
    
    public void dispose() {
        // Interrupts running posts and discards queued ones; any later submit is rejected and
        // falls back to a direct post.
        threadPool.shutdownNow();
        RRSConcurrency.unregisterExecutor(threadPool);
    }
    
    /**
     * Looks up the service on the first call and caches it in a static field; a null lookup result
     * is not cached, so the lookup is tried again next time.
     */
    public static IConfigurationCacheService getConfigService() {
    	if (SERVICE_ConfigurationCache == null) {
    		SERVICE_ConfigurationCache = (IConfigurationCacheService) 
    				Activator.getInstance().getService(IConfigurationCacheService.class);    		
    	}
    	return SERVICE_ConfigurationCache;
    }
    
    public static IProjectTypeSystemProvider getTSProvider() {
    	if (SERVICE_TSProvider == null) {
    		SERVICE_TSProvider = (IProjectTypeSystemProvider) 
    				Activator.getInstance().getService(IProjectTypeSystemProvider.class);    		
    	}
    	return SERVICE_TSProvider;
    }

	/**
	 * Helper method that converts a generic array of Object 
	 * to an equivalent array of String.
	 * Any item that is not a String is reported to the tracer and skipped.
	 * 
	 * @param tracer tracer that receives the errors for skipped items
	 * @param objects the items to convert
	 * @return the String items, in their original order
	 */
	public static String[] toStringArray(Tracer tracer, Object[] objects) {
		// The objects array must be non-null; null elements fail the instanceof test and are
		// reported like any other non-String.
		List<String> strings = new ArrayList<String>(objects.length);
		for (Object object : objects) {
			if (object instanceof String) {
				strings.add((String) object);
			} else {
				tracer.error("Unexpected non-String Object in objects array: " + object); //$NON-NLS-1$
			}
		}
		return strings.toArray(new String[0]);
	}
	
    private IHttpIndexingService indexService = null;
    /**
     * Resolved lazily through ServiceManager on first use; getTripleIndex and getTextIndex both
     * depend on this lookup.
     */
    public IHttpIndexingService getIndexService() {    	
        if (indexService == null) {
            indexService = (IHttpIndexingService) ServiceManager.getService(this, IHttpIndexingService.class);
        }
        return indexService;
    } 

    private LiveIndexAgent tripleIndex = null;
    public LiveIndexAgent getTripleIndex() {    	    	
        if(tripleIndex == null) {
        	// 2 selects the triples index agent
        	tripleIndex = getIndexService().getLiveIndexAgent(2, null);
        }
        return tripleIndex;
    }
    
    private LiveIndexAgent textIndex = null;
    public LiveIndexAgent getTextIndex() {    	    	
        if(textIndex == null) {
        	// 1 selects the full text index agent
        	textIndex = getIndexService().getLiveIndexAgent(1, null);
        }
        return textIndex;
    }	

	/**
	 * Posts modification events to the TRS changelog
	 * 
	 * @param toPublish the events to post
	 * @return false if the argument is null or the task could not be submitted
	 */
    public synchronized boolean publishModifications(final List<ChangeLogEvent> toPublish) {    	
    	// Null is treated as a caller error (false), while an empty list below counts as success
    	// (true) with nothing posted.
    	if (toPublish == null) {
   			String msg = "Null argument for publishModifications"; //$NON-NLS-1$
   			TrsLogger.error(msg);
   			return false;
   		} 
    	
    	if (toPublish.isEmpty()) {
   			String msg = "Empty list, nothing to post in TRS"; //$NON-NLS-1$
   			TrsLogger.warn(msg);
   			return true;
   		}

		boolean status = true;
		try {
			// The list is captured by the task and read later on a pool thread, so the caller must
			// not change it after this call.
			threadPool.submit(new Runnable() {
				@Override
				public void run() {
	                TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish);
	    			TrsLogger.warn(toPublish.size() + " modification events posted to TRS changelog"); //$NON-NLS-1$
				}
			});
		}
		catch (RejectedExecutionException e) {
			// False reports that the events were posted synchronously here, not that posting
			// failed.
			status = false;
			
			TrsLogger.warn("Failed to submit TRS modifications task; executing directly"); //$NON-NLS-1$
			TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish);
			TrsLogger.warn(toPublish.size() + " modification events sync-posted to TRS changelog"); //$NON-NLS-1$
		}
		
		return status;
    }

    /**
     * Unlike publishModifications, this returns nothing, so callers cannot tell the queued path
     * from the direct one.
     */
    public synchronized void publishModification(final String versionedURL) {    	
		try {
			threadPool.submit(new Runnable() {
				@Override
				public void run() {			
					modificationEvent(versionedURL);
	    			TrsLogger.warn("Modification event posted to TRS changelog for " + versionedURL); //$NON-NLS-1$
				}
			});
		}
		catch (RejectedExecutionException e) {			
			TrsLogger.warn("Failed to submit TRS modification event task; executing directly"); //$NON-NLS-1$
			
			modificationEvent(versionedURL);
			
			TrsLogger.warn("Modification event sync-posted to TRS changelog for " + versionedURL); //$NON-NLS-1$
		}    	
    }
    
    /**
     * Static synchronized, so it locks the class rather than the instance; direct fallbacks and
     * pool threads therefore post single modifications one at a time.
     */
    private static synchronized void modificationEvent(final String versionedURL) {   	
		ArrayList<ChangeLogEvent> changeLogEvents = new ArrayList<ChangeLogEvent>(1);
		changeLogEvents.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, versionedURL));
        TrsService.instance().trs20ChangeLogService().addChangeLogEvents(changeLogEvents);
    }    
    
    public synchronized boolean publishTRSDeleteEvents(String[] versionedUrls) {
    	TrsLogger.debug("Posting TRS delete events"); //$NON-NLS-1$

    	// Invalid URLs are dropped inside the conversion, so the list can be shorter than the
    	// array; null input gives null, which is mapped to false here.
    	final List<ChangeLogEvent> toPublish = versionedURLsToChangeLogEvents(versionedUrls, ChangeLogEvent.EventType.DELETION);    	
    	if (toPublish == null) // error
    		return false;
    	
    	if (toPublish.isEmpty())
    		return true;
    	
    	TrsLogger.warn("Posting delete events on demand for urls list", toPublish); //$NON-NLS-1$
    	
		boolean status = true;
		try {
			threadPool.submit(new Runnable() {
				@Override
				public void run() {
	                TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish);
	    			// A single deletion is logged with its event; for larger batches only the
	    			// count is logged.
	    			if (1 == toPublish.size()) {
	        			TrsLogger.warn("Delete event posted to TRS changelog for " + toPublish.get(0)); //$NON-NLS-1$
	    			}
	    			else {
	        			TrsLogger.warn(toPublish.size() + " delete events posted to TRS changelog"); //$NON-NLS-1$
	    			}
				}
			});
		}
		catch (RejectedExecutionException e) {
			status = false;
			TrsLogger.warn("Failed to submit TRS deletions task; executing directly"); //$NON-NLS-1$
			TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish);
			
			if (1 == toPublish.size()) {
    			TrsLogger.warn("Delete event sync-posted to TRS changelog for " + toPublish.get(0)); //$NON-NLS-1$
			}
			else {
				TrsLogger.warn(toPublish.size() + " delete events sync-posted to TRS changelog"); //$NON-NLS-1$
			}
			
		}    	
    	
		return status;
    }	

    /**
     * Each entry is checked by checkVersionedURL; failures are logged and skipped rather than
     * aborting the batch. For three URLs where one is blank, the result holds two events.
     */
    public static List<ChangeLogEvent> versionedURLsToChangeLogEvents(String[] versionedUrls, ChangeLogEvent.EventType eventsType) {		
		/*
		 * Create list of change event for each one of the versioned urls
		 * to send to trs change log
		 */
		if (versionedUrls == null) {
   			String msg = "Null argument for publishTRSDeleteEvents"; //$NON-NLS-1$
   			TrsLogger.error(msg);
   			return null;
   		}
		
		List<ChangeLogEvent> toPublish = new ArrayList<ChangeLogEvent>(versionedUrls.length);
		
		if (versionedUrls.length == 0) {
			String msg = "Empty list, nothing to delete from TRS"; //$NON-NLS-1$
			TrsLogger.warn(msg);
			return toPublish;
		}		

		boolean status = true;
    	for (String versionedURL : versionedUrls) {
			status = checkVersionedURL(versionedURL);
			if (status) {
				toPublish.add(new ChangeLogEvent(eventsType, versionedURL));
			}
		}
    	
    	return toPublish;
    }
    
    private static boolean checkVersionedURL(String versionedURL) {
		if (CharUtil.isNullOrBlank(versionedURL)) {
			TrsLogger.error("Empty or null URL in the list to delete from TRS"); //$NON-NLS-1$
			return false;
		} else if (!versionedURL.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			TrsLogger.error("URL to POST does not seem to point to this server: " + versionedURL); //$NON-NLS-1$
			return false;
		}
		
		return true;
    }
    
    public static String getSlug(String url) {
        if (null == url)
            return null;
        return url.substring(url.lastIndexOf('/') + 1);
    }
    
    public static String decodeIfNeeded(String streamUrl) throws UnsupportedEncodingException{
        // Decodes as UTF-8 and keeps the result only if it is shorter. "a%20b" (5 chars) becomes
        // "a b" (3) and is returned, while "a+b" decodes to "a b" of equal length, so the original
        // is returned.
        String decoded = URLDecoder.decode(streamUrl, CharSet.Utf8.getJavaNioCanonicalForm());      
        if (decoded.length() < streamUrl.length())
        	return decoded;
        return streamUrl;
    }    
    
    public static String msg(String postUUID, String message) {
    	return postUUID + SEPARATOR + message;
    }

    /**
     * Each object is closed on its own and exceptions are discarded, so one failing close does not
     * stop the rest; objects that are neither type and null entries are ignored.
     */
    public static void close(Object ...objects) {
        for (Object object : objects) {
            try {
                if (object instanceof AutoCloseable)
                    ((AutoCloseable) object).close();
                else if (object instanceof Closeable)
                    ((Closeable) object).close();
            } catch (Exception e) {
                // swallow any exception
            }
        }
    }
    
}
