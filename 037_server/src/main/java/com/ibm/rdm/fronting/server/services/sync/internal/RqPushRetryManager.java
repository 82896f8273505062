/*
 * Keeps, per project, the RqTLogRRC entries whose push should be retried, keyed by URI, with a
 * count of retries left. scheduleRetry records a log, addTLogsToRetry adds queued logs to the
 * caller's batch and spends one retry each, and removeTLog drops an entry by URI.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RqPushRetryManager {

	public static RqPushRetryManager INSTANCE = new RqPushRetryManager();
	private static Log logger = LogFactory.getLog(RqPushRetryManager.class);
	
	private RqPushRetryManager() {
		
	}
	
	private static int NUM_RETRIES = 3;
	
	private static class RetryTLog {
		RqTLogRRC tLog;
		int retries;
		
		public static RetryTLog create(RqTLogRRC tLog) {
			RetryTLog retryTLog = new RetryTLog();
			retryTLog.tLog = tLog;
			retryTLog.retries = NUM_RETRIES;
			return retryTLog;
		}
	}
	
	
	/**
	 * Starts as the shared empty map, and scheduleRetry swaps in a HashMap on first use. Until
	 * then every lookup returns null, so addTLogsToRetry and removeTLog do nothing.
	 */
	private Map<String, Map<String, RetryTLog>> retryQueue = Collections.emptyMap();

	/**
	 * Add re-pushable TLogs to list
	 * @param rrcProjectId
	 * @param tLogs
	 */
	public void addTLogsToRetry(String rrcProjectId, List<RqTLogRRC> tLogs) {
		Map<String, RetryTLog> retryTLogs = retryQueue.get(rrcProjectId);
		
		if (retryTLogs != null){
			
			
			// Logs already in the batch are taken out of the queue first, so no log is added
			// twice. Each entry left over is then appended to the batch and loses one retry.
			for (RqTLogRRC tLog : tLogs){
				retryTLogs.remove(tLog.getURI());
			}
			Iterator<String> iter = retryTLogs.keySet().iterator();
			while(iter.hasNext()) {
				RetryTLog next = retryTLogs.get(iter.next());
				next.retries--;
				
				tLogs.add(next.tLog);
				getLogger().info(rrcProjectId + " is getting tLog " + next.tLog.getURI() + " to retry");
			}
		}
		
				
		
	}
	
	public synchronized Log getLogger(){
		return RqPushRetryManager.logger;
	}

	/**
	 * Schedule TLog for re-push
	 * @param rrcProjectId
	 * @param tLog
	 */
	public void scheduleRetry(String rrcProjectId, RqTLogRRC tLog) {
		if (retryQueue == Collections.EMPTY_MAP) {
			// if empty map, create a new HashMap
			retryQueue = new HashMap<String, Map<String, RetryTLog>>();
		}
			
		// Create a Map for the current project, if one doesn't exist already
		Map<String, RetryTLog> retryTLogs = retryQueue.get(rrcProjectId);
		if (retryTLogs == null) {
			retryTLogs = new HashMap<String, RetryTLog>();
			retryQueue.put(rrcProjectId, retryTLogs);
		}

		RetryTLog existingRetryTLog = retryTLogs.get(tLog.getURI());
		
		// This is an identity test. A different object with the same URI replaces the entry and
		// restarts at NUM_RETRIES (3). Example: an entry scheduled at 3 is drawn three times down
		// to 0, and the next scheduleRetry with the same object removes it.
		if (existingRetryTLog == null || existingRetryTLog.tLog != tLog){

			retryTLogs.put(tLog.getURI(), RetryTLog.create(tLog));
			
			
		} else {
			
			if (existingRetryTLog.retries == 0) {
				
				logger.info(rrcProjectId + ": Have retried " +   tLog.getURI() 
						+ NUM_RETRIES + " times. Will not try again.");
				retryTLogs.remove(tLog.getURI());
			}
			
		}
		
		
	}

	public void removeTLog(String rrcProjectId, String uri) {
		Map<String, RetryTLog> retryTLogs = retryQueue.get(rrcProjectId);
		if (retryTLogs != null)
			retryTLogs.remove(uri);
		
	}

}
