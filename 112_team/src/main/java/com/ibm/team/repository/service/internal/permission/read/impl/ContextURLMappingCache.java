package com.ibm.team.repository.service.internal.permission.read.impl;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.util.Collection;

/**
 * A cache mainatining a mapping between context IDs and the URL associated with the membership cached in ContextMembersCache.
 * 
 */
public class ContextURLMappingCache {

	private ContextManagerService contextService;

	/**
	 * A cache mapped by context URL mapped to context IDs.
	 */
	private ITransactionalCache<String, UUID, ContextManagerService> contextURLMap;

	/**
	 * Cache policy for the URL map: values come from the database by URL, and all notification
	 * hooks do nothing.
	 */
	private class ContextURLMappingCacheHelper implements TransactionalCache.Policy<String, String, UUID, ContextManagerService, Object> {

		public ContextURLMappingCacheHelper() {
		}
		public UUID computeValue(String key, ContextManagerService context) throws TeamRepositoryException {
			return retrieveContextId(key);
		}


		/**
		 * Only single-key computation is supported; any caller asking for a batch gets an
		 * UnsupportedOperationException.
		 */
		public void computeValues(Collection<String> keys,
				ContextManagerService context,
				TransactionalCache.ComputeCallback<String, UUID> callback)	throws TeamRepositoryException {
			throw new UnsupportedOperationException();
		}



		public String toInternalKey(String key) {
			return key;
		}

		public void cacheAdded(String key) {			
		}
		public void cacheAutoUpdated(String key) {
		}
		public void cacheHit(String key) {
		}
		public void cacheInvalidated(String key) {
		}
		public void cacheMiss(String key) {
		}

		public Object computeExtraInfo(String key, UUID value) {
			return null;
		}

		public void extraInfoChanged(String key, Object oldExtraInfo, Object newExtraInfo) {
		}

	}

	/**
	 *  Initialize the context:URL map.  
	 *  
	 *  This should only be called for context URL maps.
	 */
	public ContextURLMappingCache( ContextManagerService contextManagerService, IDistributedOperationService distributedOperationService, String mapName )
			throws TeamRepositoryException {

		contextService= contextManagerService;
		ContextURLMappingCacheHelper helper= new ContextURLMappingCacheHelper();
		// Values are single context UUIDs, so a plain transactional cache is used rather than a
		// collection cache; the serializer uses this class's loader for deserialization.
		contextURLMap = new TransactionalCache<String, String, UUID, ContextManagerService, Object>(helper, distributedOperationService, mapName, 
				new StringKeySerializer(), new SerializeableSerializer<UUID>(getClass().getClassLoader()));
	}

	/**
	 * Maps a context URL with a context id
	 * This is only allowed for context URL maps.
	 * 
	 * @param contextURL
	 * @return the context id mapped to the context URL
	 * @throws TeamRepositoryException
	 */
	public UUID getContextId(String contextURL) throws TeamRepositoryException {

		ITransactionStatus txStatus= getTransactionStatus();
		// A URL not yet cached is looked up in the database through retrieveContextId; the result
		// may be null when the database has no mapping.
		return contextURLMap.getComplete(contextURL, contextService, txStatus);

	}

	/**
	 * Add a mapping between a context URL and a particular context.
	 * 
	 * @param contextURL
	 * @param contextId
	 * @throws IllegalStateException
	 * @throws TeamRepositoryException
	 */
	public void addContextURLMapping(String contextURL, UUID contextId) throws IllegalStateException, TeamRepositoryException {

		// The transaction check runs before any cache change, so a call outside a transaction
		// accepted by check code 4 fails without touching the map.
		validateTransaction(4);
		ITransactionStatus currentStatus= getTransactionStatus();

		// The write becomes part of the current transaction instead of going straight to the
		// shared map.
		contextURLMap.replaceInTxn(contextURL, contextId, currentStatus);
	}

	/**
	 * Remove a context URL mapping.
	 * 
	 * @param contextURL
	 * @throws TeamRepositoryException
	 */
	public void removeContextURLMapping(String contextURL) throws TeamRepositoryException {

		ITransactionStatus txStatus= getTransactionStatus();
		// Invalidating only drops the cached entry, so a later lookup reads the mapping again from
		// the database.
		contextURLMap.invalidateInTxn(contextURL, txStatus);

	}

	private ITransactionStatus getTransactionStatus() {

		return contextService.getInternalTransactionService().getCurrentTransactionStatus();
	}

	private void validateTransaction(int transactionCode) {

		IInternalTransactionService txnSvc= contextService.getInternalTransactionService();
		txnSvc.checkValidTransaction(transactionCode);
	}

	/**
	 * Runs in a separate transaction opened with the true flag, so a cache miss can be loaded even
	 * outside the caller's transaction.
	 */
	private UUID retrieveContextId(final String contextURL) throws TeamRepositoryException {
		IInternalTransactionService transactionService = contextService.getInternalTransactionService();
		return transactionService.runInTransaction(
				true ,
				new IRepositoryRunnable<UUID>(){

					public UUID run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator)txMediator;
						UUID result = itemContextMediator.fetchContextId(contextURL);
						return result;
					}

				}
				);
	}
}
