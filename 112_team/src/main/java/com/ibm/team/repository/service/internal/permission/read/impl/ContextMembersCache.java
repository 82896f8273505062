package com.ibm.team.repository.service.internal.permission.read.impl;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollectionCache;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.util.Collection;
import java.util.List;

/**
 * A cache mainatining a mapping between users ( contributors) and contexts ( ex: projects /psedo projects ) the users are in.
 * 
 */
public class ContextMembersCache {

	/**
	 * Cache policy.
	 */
	class Policy
			implements
			TransactionalCache.Policy<String, String, TransactionalCollection<String>, ContextManagerService, Object> {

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

		public Object computeExtraInfo(String key, TransactionalCollection<String> value) {
			return null;
		}

		private TransactionalCollection<String> internalComputeValue(String key)
				throws TeamRepositoryException {
			// The valid-contexts key shares the map with contributor IDs, so it must be checked
			// first; otherwise it would be parsed as a contributor UUID and looked up as a user.
			if ( key.equals(VALID_CONTEXT_ID) ) {
				// Super special case for valid contexts
				return TransactionalCollection.newCollection(retrieveAllContexts());
			}
			else {
				return TransactionalCollection.newCollection(retrieveContexts(UUID.valueOf(key)));
			}
		}
		public TransactionalCollection<String> computeValue(String key, ContextManagerService context)
				throws TeamRepositoryException {
			return internalComputeValue(key);
		}

		public void computeValues(Collection<String> keys, ContextManagerService context,
				TransactionalCache.ComputeCallback<String, TransactionalCollection<String>> callback)
				throws TeamRepositoryException {

			// Need to potentially fetch each individually so just use the individual mechanism
			for (String key : keys ) {
				// Each key is computed on its own with a separate read transaction, so a batch of
				// N keys costs N fetches.
				callback.put(key, internalComputeValue(key));
			}
		}

		public void extraInfoChanged(String key, Object oldExtraInfo, Object newExtraInfo) {
		}

		public String toInternalKey(String key) {
			return key;
		}
	}

	/**
	 * The public context is stored as if it were a contributor: its entry lists every context that
	 * is public, so isPublic is a membership test on this key.
	 */
	private static final String PUBLIC_CONTEXT_ID = IContext.PUBLIC.getUuidValue();
	// Super special context that represents all valid contexts
	private static final String VALID_CONTEXT_ID = "_uWfHUAG4Ed62rKcEt-iJOA"; 

	private ContextManagerService contextService;

	/**
	 * Maps a user ID to a list of all the IDs of the contexts in which the user exists.
	 * The VALID_CONTEXT_ID is used to house the valid contexts.
	 */
	private ITransactionalCache<String, TransactionalCollection<String>, ContextManagerService> userContextsMap;

	/**
	 * The value serializer uses this class's loader so that cached collections coming back from
	 * the distributed map can be deserialized.
	 */
	ContextMembersCache( ContextManagerService service, IDistributedOperationService distributedOperationService, String mapName )
			throws TeamRepositoryException {

		contextService= service;
		Policy initialPolicy= new Policy();
		IDistributedMap.Serializer<TransactionalCollection<String>, byte[]> valueSeralizer= new SerializeableSerializer<TransactionalCollection<String>>(
				getClass().getClassLoader());

		userContextsMap= new TransactionalCollectionCache<String, String, String, ContextManagerService, Object>(initialPolicy, distributedOperationService, mapName,
				new StringKeySerializer() , valueSeralizer);
	}
	
	/**
	 * Add several users a to context.
	 * @param contextId
	 * @param contributors
	 * @throws TeamRepositoryException
	 */
	public void addContextMembers(UUID contextId, IContributorHandle[] contributors) throws TeamRepositoryException {
		
		for ( IContributorHandle contributor: contributors)
		{		
			addContextMember(contextId, contributor.getItemId());
		}
		// Marking the context valid happens even when the array is empty, so adding no members
		// still registers the context.
		setValidContext(contextId);
	}

	/**
	 * Add a user to a context.
	 * @param contextId
	 * @param contributorId
	 * @throws TeamRepositoryException
	 */
	public void addContextMember(UUID contextId, UUID contributorId)  throws TeamRepositoryException {
		
		String contributorIdValue= contributorId.getUuidValue();
		String contextValue= contextId.getUuidValue();
		addContextMember(contributorIdValue, contextValue);
		setValidContext(contextId);

	}

	/**
	 * Only updates an entry that is already cached; an absent entry is left alone so the next read
	 * recomputes it from the database with the new membership included.
	 */
	private void addContextMember(String contributorId, String contextId) throws TeamRepositoryException {
		
		ITransactionStatus status= getTransactionStatus();
		IFutureValue<TransactionalCollection<String>> listFuture= userContextsMap.getIfPresent(contributorId, status);

		if (listFuture != null) {
			try {
				TransactionalCollection<String> list= listFuture.get();

				if (list != null) {
					// add returns a new collection, and the map only sees the change through
					// replaceInTxn within the current transaction.
					TransactionalCollection<String> newList= list.add(contextId);
					userContextsMap.replaceInTxn(contributorId, newList, status);
				}
			} catch (InterruptedException e) {
				// If the pending value cannot be awaited, the entry is dropped rather than left
				// stale, so the next read refetches it.
				userContextsMap.invalidateInTxn(contributorId, status);
			}
		}
	}

	/**
	 * Remove several users from a context.
	 * @param contextId
	 * @param contributors
	 * @throws TeamRepositoryException
	 */
	public void removeContextMembers(UUID contextId, IContributorHandle[] contributors) throws TeamRepositoryException {
		
		for ( IContributorHandle contributor: contributors)
		{		
			removeContextMember(contextId, contributor.getItemId());
		}
	}

	/**
	 * Remove a user from a context.
	 * @param contextId
	 * @param contributorId
	 * @throws TeamRepositoryException
	 */
	public void removeContextMember(UUID contextId, UUID contributorId) throws TeamRepositoryException {
		
		String contributorIdValue= contributorId.getUuidValue();
		String contextValue= contextId.getUuidValue();

		removeContext(contributorIdValue, contextValue);
	}

	/**
	 * Mirrors addContextMember: an uncached contributor is skipped and an interrupted wait
	 * invalidates the entry.
	 */
	private void removeContext(String contributorId, String contextId) throws TeamRepositoryException {
		
		ITransactionStatus status= getTransactionStatus();
		IFutureValue<TransactionalCollection<String>> listFuture= userContextsMap.getIfPresent(contributorId, status);

		if (listFuture != null) {
			try {
				TransactionalCollection<String> list= listFuture.get();

				if (list != null) {
					TransactionalCollection<String> newList= list.remove(contextId);
					userContextsMap.replaceInTxn(contributorId, newList, status);
				}
			} catch (InterruptedException e) {
				userContextsMap.invalidateInTxn(contributorId, status);
			}
		}
	}

	ITransactionStatus getTransactionStatus() {
		return contextService.getInternalTransactionService().getCurrentTransactionStatus();
	}

	/**
	 * Get the ID of the contexts for which the user is a member of.
	 * 
	 * @param contributorId
	 * @return the ID of the contexts for which the user is a member if.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getUserContexts(UUID contributorId) throws TeamRepositoryException {
		
		String contributorIdValue= contributorId.getUuidValue();
		return getContexts(contributorIdValue);
		
	}

	/**
	 * Check if the user is a member of the context.
	 * @param contributorId
	 * @param contextId
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean isUserInContext(UUID contributorId, UUID contextId) throws TeamRepositoryException {
		
		String contributorIdValue= contributorId.getUuidValue();
		String contextIdValue= contextId.getUuidValue();

		ITransactionStatus status= getTransactionStatus();
		// getComplete computes a missing entry, so a first query for a contributor costs a
		// database read.
		TransactionalCollection<String> contexts= userContextsMap.getComplete(contributorIdValue, contextService, status);

		return contexts.contains(contextIdValue);
	}

	/**
	 * Check if a particular context is public.
	 * 
	 * @param contextId
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean isPublic(UUID contextId) throws TeamRepositoryException {
		// Works because the public key's entry holds the contexts made public, as if the public
		// context were a member of them.
		return isUserInContext(IContext.PUBLIC, contextId);
	}

	private Collection<String> getContexts(String contributorId) throws TeamRepositoryException {

		ITransactionStatus status= getTransactionStatus();
		TransactionalCollection<String> contexts= userContextsMap.getComplete(contributorId, contextService, status);
		return contexts.elements();
	}

	private List<String> retrieveContexts(final UUID contributorId)
			throws TeamRepositoryException {

		IInternalTransactionService transactionService = contextService.getInternalTransactionService();
		return transactionService.runInTransaction(
				true ,
				new IRepositoryRunnable<List<String> >(){

					public List<String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator)txMediator;
						List<String> result = itemContextMediator.fetchUserContexts(contributorId);
						return result;
					}

				}
				);

	}

	/**
	 * Passing true adds the context to the public entry; passing false removes the context from
	 * it. Listed members lose the context either way, and the context is always marked valid.
	 */
	public void setPublic(UUID contextId, boolean isPublic, List<String> removedFromContext) throws TeamRepositoryException {
		
		String contextString = contextId.getUuidValue();

		if ( isPublic ) {
			// adding contextId to user ID list for public membership
			addContextMember(PUBLIC_CONTEXT_ID, contextString);
		}
		else {
			removeContext(PUBLIC_CONTEXT_ID, contextString);
		}

		for (String removedMember: removedFromContext) {
			removeContext(removedMember , contextString);
		}
		setValidContext(contextId);
	}

	public boolean isValidContext(UUID contextId) throws TeamRepositoryException {
		
		ITransactionStatus status= getTransactionStatus();
		TransactionalCollection<String> contexts= userContextsMap.getComplete(VALID_CONTEXT_ID, contextService, status);

		return contexts.contains(contextId.getUuidValue());
		
	}

	public void setValidContext(UUID contextId) throws TeamRepositoryException {

		ITransactionStatus status= getTransactionStatus();
		// Loads the full valid-context list if it is not cached yet, so the first call after a
		// miss reads all contexts before appending.
		TransactionalCollection<String> validContexts= userContextsMap.getComplete(VALID_CONTEXT_ID, contextService, status);
		
		TransactionalCollection<String> newList= validContexts.add(contextId.getUuidValue());
		userContextsMap.replaceInTxn(VALID_CONTEXT_ID, newList, status);
	}
	
	private List<String> retrieveAllContexts() 
			throws TeamRepositoryException {

		IInternalTransactionService transactionService = contextService.getInternalTransactionService();
		return transactionService.runInTransaction(
				true ,
				new IRepositoryRunnable<List<String> >(){

					public List<String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator)txMediator;
						List<String> result = itemContextMediator.fetchAllContexts();
						return result;
					}
				}
				);

	}
	
}
