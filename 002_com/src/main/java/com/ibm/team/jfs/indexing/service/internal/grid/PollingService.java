/*
 * Tracks, per consumer key, the latest indexed change as a string in a distributed map, so pollers
 * can ask whether anything changed. Stored values take the forms "#" (no resource found),
 * "uuid#millis", "uuid#millis|pending" or "|pending". recordChange and recordPendingChange update
 * the map in compare-and-swap retry loops and mirror each written value to the backup server
 * through the primary/backup manager. getLastChangeInfo and hasPendingChange read the map on a
 * primary, or a locally cached property on a backup. activate must run first, since it looks up
 * every service and opens the map.
 */
package com.ibm.team.jfs.indexing.service.internal.grid;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.indexing.common.IPrimaryAndBackupServersManager;
import com.ibm.team.jfs.indexing.service.IPollingService;
import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;

import java.util.HashMap;

public class PollingService extends AbstractService implements IPollingService {

	/**
	 * Stored when the seeding query finds no resource, so the query is not repeated; readers turn
	 * it into null.
	 */
	private static final String NO_CHANGE_INFO = "#"; //$NON-NLS-1$
	
	private IDistributedMap<String, String, TeamRepositoryException> distributedMap;
	private IOAuthProviderService oAuthProviderService;
	private IServerQueryService queryService;
	private IResourceServiceInternal resourceService;
  
	private IPrimaryAndBackupServersManager primaryAndBackupManager;
	private ITransactionService transactionService;
	/**
	 * A plain per-instance map, filled only on a backup server by getHighAvailabilityChangeInfo.
	 */
	private HashMap<String, String> cachedBackupChangeInfo = new HashMap<String, String>();
	

	public PollingService() {
	}

	@Override
	protected void activate() {
		super.activate();
		
		IDistributedOperationService service = (IDistributedOperationService) getService(IDistributedOperationService.class);
		oAuthProviderService = (IOAuthProviderService) getService(IOAuthProviderService.class);
		try {
			// The map is shared under the class name plus ".changes"; a failure to open it aborts
			// activation.
			distributedMap = service.getStringKeyedMap(PollingService.class.getName()+".changes" /*$NON-NLS-1$*/, new StringValueSerializer());
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
		queryService = (IServerQueryService) getService(IServerQueryService.class);
		resourceService = (IResourceServiceInternal) getService(IResourceServiceInternal.class);
		transactionService = (ITransactionService) getService(ITransactionService.class);
		primaryAndBackupManager = (IPrimaryAndBackupServersManager) getService(IPrimaryAndBackupServersManager.class);
	}
	
	@Override
	protected void deactivate() {
		distributedMap = null;
		super.deactivate();
	}

	@Override
	public String getLastChangeInfo(String lastKnownChangeInfo, String consumerKey)
			throws TeamRepositoryException {

		// check to see if we are running on the backup server, if so do the work there.
		String lastStoredChangeInfo = null;
		if (primaryAndBackupManager.isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS)) {
			lastStoredChangeInfo = getHighAvailabilityChangeInfo(consumerKey);
		} else {		
			lastStoredChangeInfo = getDistributedChangeInfo(consumerKey);			
		}
		if (lastStoredChangeInfo == null)
			return null;

		// For "abc#100|200" the index is 7 and "abc#100" is compared. For "|200" the index is 0,
		// and null is returned because nothing has been committed yet.
		int indexOfPending = lastStoredChangeInfo.indexOf('|');
		if (indexOfPending == 0) {
			return null;
		} else if (indexOfPending != -1) {
			// there are pending changes
			lastStoredChangeInfo = lastStoredChangeInfo.substring(0, indexOfPending);
		}

		if (lastKnownChangeInfo != null && lastKnownChangeInfo.equals(lastStoredChangeInfo)) {
			return null;  // no change
		}

		return lastStoredChangeInfo;
	}

	private String getDistributedChangeInfo(String consumerKey) throws TeamRepositoryException {
		String lastChangeInfo = (String)distributedMap.get(consumerKey);
		// The first read for a key seeds it from the last modified resource, with a null consumer
		// filter for internal_consumer. putIfAbsent makes concurrent seeders agree on whichever
		// value landed first.
		if (lastChangeInfo == null) { // no data present => query for the last modified resource.
			IResource resource = Queries.queryForLastModifiedResourceOrBaselineOrReindexRequest(queryService, resourceService, oAuthProviderService, ("internal_consumer".equals(consumerKey))?null:consumerKey); //$NON-NLS-1$
			if (resource == null) {
				lastChangeInfo = NO_CHANGE_INFO;
			} else {
				long timestamp = resource.modified().getTime();
				lastChangeInfo = resource.getStateId().getUuidValue() + "#" /*$NON-NLS-1$*/+ String.valueOf(timestamp);
			}
			String oldChangeInfo = distributedMap.putIfAbsent(consumerKey, lastChangeInfo);
			if (oldChangeInfo != null)
				lastChangeInfo = oldChangeInfo;
		}
		return (NO_CHANGE_INFO.equals(lastChangeInfo)) ? null : lastChangeInfo;
	}

	@Override
	public long getTimestamp(String changeInfo) {
		// "abc#123" gives 123, and "abc" gives -1. A value that still has a pending part, such as
		// "abc#123|456", also gives -1 because "123|456" does not parse.
		int hash = changeInfo.indexOf('#');
		if (hash < 0)
			return -1;
		try {
			return Long.parseLong(changeInfo.substring(hash+1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public boolean hasPendingChange(String lastKnownChangeInfo, String consumerKey, long lastProcessedTimestamps) throws TeamRepositoryException {
				
		String lastStoredChangeInfo = null;
		if (primaryAndBackupManager.isRunningOnBackupServer(IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS)) {
			lastStoredChangeInfo = getHighAvailabilityChangeInfo(consumerKey);
		} else {		
			lastStoredChangeInfo = getDistributedChangeInfo(consumerKey);			
		}
		if (lastStoredChangeInfo == null)
			return false;

		// With stored "abc#100|300", a processed timestamp of 250 gives true. A processed
		// timestamp of 300 with known "abc#100" gives false, while known "xyz" gives true.
		int indexOfPending = lastStoredChangeInfo.indexOf('|');
		if (indexOfPending != -1) {
			// There are pending changes, but are they newer than what we have already processed?
			long pendingChangeTimestamps = Long.parseLong(lastStoredChangeInfo.substring(indexOfPending+1));
			if (pendingChangeTimestamps > lastProcessedTimestamps)
				return true;
			if (lastKnownChangeInfo != null && lastKnownChangeInfo.equals(lastStoredChangeInfo.substring(0,indexOfPending)))
				return false;  // no newer pending change
		} else {
			// No pending changes, but are they newer than what we have already proccessed?
			if (lastKnownChangeInfo != null && lastKnownChangeInfo.equals(lastStoredChangeInfo))
				return false;  // no newer pending change
		}
	
		return true;  // there is a change
	}

	@Override
	public void recordChange(IResource resource, String consumerKey) throws TeamRepositoryException {
		
		// since we're recording a change, this node is not running as the backup server
    	primaryAndBackupManager.setRunningOnBackupServer(false, IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS);

		long timestamp = resource.modified().getTime();
		String changeInfo = resource.getStateId().getUuidValue() + "#" /*$NON-NLS-1$*/+ String.valueOf(timestamp);
		String key = consumerKey;
		try {
			// The || evaluation asks isConsumerPrivate only when the first two tests fail. A
			// failed lookup is logged, and the change is also filed under internal_consumer.
			if (!HttpIndexingService.ENABLE_MULTI_INDEXING || "internal_consumer".equals(consumerKey) || oAuthProviderService.isConsumerPrivate(key))  //$NON-NLS-1$
				key = "internal_consumer"; //$NON-NLS-1$
		} catch (IllegalArgumentException i) {
			getLog().error("", i); //$NON-NLS-1$
			key = "internal_consumer"; //$NON-NLS-1$
		} catch (TeamRepositoryException t) {
			getLog().error("", t); //$NON-NLS-1$
			key = "internal_consumer"; //$NON-NLS-1$
		}


		// A failed putIfAbsent or replace means another writer changed the value after the get, so
		// the value is read again and the step retried.
		while (true) {

			String oldValue = distributedMap.get(key);
			if (oldValue == null) {
				if (distributedMap.putIfAbsent(key, changeInfo) != null)
					continue;
        
				recordChangeForHighAvailability(key, changeInfo);				
				break;
			}
			// The sentinel is replaced by the plain change, and the mirror call after the branch
			// then runs.
			if (NO_CHANGE_INFO.equals(oldValue)) {
				if (!distributedMap.replace(key, oldValue, changeInfo))
					continue;
			} else {
				// A pending timestamp is kept only if it is newer than this change. From
				// "a#100|300", a change at 200 gives "b#200|300", while one at 300 or 400 gives
				// "b#300" or "b#400", since that pending change is covered.
				String pendingInfo = changeInfo;
				int indexOfPending = oldValue.lastIndexOf('|');
				if (indexOfPending != -1) {
					long oldPending = Long.parseLong(oldValue.substring(indexOfPending+1));
					if (oldPending > timestamp)
						pendingInfo += '|' + String.valueOf(oldPending);
				}
				
				if (!distributedMap.replace(key, oldValue, pendingInfo))
					continue;

				recordChangeForHighAvailability(key, pendingInfo);
				break;
			}
			
			recordChangeForHighAvailability(key, changeInfo);
			break;
		}

	}
	
	@Override
	public void recordPendingChange(IResource resource, String consumerKey) throws TeamRepositoryException {
		
		// Since we are recording a change, this node is not running as the backup server
    	primaryAndBackupManager.setRunningOnBackupServer(false, IPrimaryAndBackupServersManager.IndexKind.ASYNCHRONOUS);
		
		long timestamps = resource.modified().getTime();
		
		String key = consumerKey;
		try {
			if (!HttpIndexingService.ENABLE_MULTI_INDEXING || "internal_consumer".equals(consumerKey) || oAuthProviderService.isConsumerPrivate(key))  //$NON-NLS-1$
				key = "internal_consumer"; //$NON-NLS-1$
		} catch (IllegalArgumentException i) {
			getLog().error("", i); //$NON-NLS-1$
			key = "internal_consumer"; //$NON-NLS-1$
		} catch (TeamRepositoryException t) {
			getLog().error("", t); //$NON-NLS-1$
			key = "internal_consumer"; //$NON-NLS-1$
		}


		while (true) {

			String oldValue = distributedMap.get(key);
			if (oldValue == null) {
				String changeInfo = '|' + String.valueOf(timestamps);
				if (distributedMap.putIfAbsent(key, changeInfo) != null)
					continue;
				
				recordChangeForHighAvailability(key, changeInfo);				
				break;
			}
			if (NO_CHANGE_INFO.equals(oldValue)) {
				String changeInfo = '|' + String.valueOf(timestamps);
				if (!distributedMap.replace(key, oldValue, changeInfo))
					continue;

				recordChangeForHighAvailability(key, changeInfo);
				break;
			} else {
				// -1 stands for no pending part, so any real timestamp replaces it.
				long oldPending = -1;
				int indexOfPending = oldValue.lastIndexOf('|');
				if (indexOfPending != -1) 
					oldPending = Long.parseLong(oldValue.substring(indexOfPending+1));
				
				// An equal or older pending change leaves both the map and the backup untouched.
				if (oldPending >= timestamps) 
					break; // older pending change => nothing to do.

				// The committed part is kept and the pending part replaced: both "a#100|300" and
				// "a#100" become "a#100|400" for a timestamp of 400.
				String changeInfo = (indexOfPending == -1 ? oldValue : oldValue.substring(0, indexOfPending)) + '|' + timestamps;					 
				if (!distributedMap.replace(key, oldValue, changeInfo))
					continue;

				recordChangeForHighAvailability(key, changeInfo);
				break;
			}
		}

	}
	
	/**
	 * Writes to the backup only when the manager reports that this key needs it.
	 */
	public void recordChangeForHighAvailability(String key, String changeInfo) throws TeamRepositoryException {
		
		// Update the backup server with the change being processed, when it needs one.

        if (!primaryAndBackupManager.needToUpdateBackupServer(key))
            return;

        primaryAndBackupManager.writeProperty(key, changeInfo);		

	}
	
	/**
	 * Refreshes the cache from the primary's property only when the manager asks for it; otherwise
	 * it returns the cached value, which is null for a key never read.
	 */
	private String getHighAvailabilityChangeInfo(String key) throws TeamRepositoryException {
		

        if (primaryAndBackupManager.needToReadPrimaryServer(key))
		    cachedBackupChangeInfo.put(key, primaryAndBackupManager.readProperty(key));
	    
		return cachedBackupChangeInfo.get(key);
	}

}
