/*
 * Resolves a contributor's user id, or a contributor identity UUID, to the contributor record's
 * item id through two transactional caches built on the distributed operation service. On a miss,
 * each cache calls its policy helper, which runs a data query built once in the constructor. The
 * query returns null for no match, the item id for one match, and throws for several. Callers read
 * through get and, within a transaction, record invalidations or replacements against the current
 * transaction status. When case insensitivity is on, user ids are folded to one form before keying
 * the cache, and the query ignores case.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;
import com.ibm.team.repository.common.DuplicateUserIdException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.util.UUIDValueSerializer;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

public class ContributorCache {

	/**
	 * Keyed by the user id after convertToCacheKey has folded it, so with case insensitivity on,
	 * every spelling variant of an id shares one entry.
	 */
	private final ITransactionalCache<String, UUID, IServerQueryService> cache;
	/**
	 * Keyed by the identity UUID as given; no folding applies to this cache.
	 */
	private final ITransactionalCache<UUID, UUID, IServerQueryService> idCache;
	private boolean caseInsensitive;
	private IDataQuery contributorByUserIdQuery;
	private IDataQuery contributorByIdQuery;
	
	/**
	 * Policy for the user id cache: single-key misses go to executeQuery, keys pass through
	 * unchanged, cache events are ignored and no extra info is kept.
	 */
	private class ContributorCacheHelper implements TransactionalCache.Policy<String, String, UUID, IServerQueryService, Object> {
		
		public ContributorCacheHelper() {
			
		}

		public UUID computeValue(String key, IServerQueryService context) throws TeamRepositoryException {
			
			return executeQuery(context, key);
		}

		/**
		 * Batch computation is not supported and always throws, so this cache can only be filled
		 * one key at a time.
		 */
		public void computeValues(Collection<String> keys, IServerQueryService context, TransactionalCache.ComputeCallback<String, UUID> callback)
				throws TeamRepositoryException {
			
			throw new UnsupportedOperationException();
			
		}

		/**
		 * Identity mapping is enough because callers fold the user id before it reaches the cache.
		 */
		public String toInternalKey(String key) {
			return key;
		}

		public void cacheAdded(String key) {
			// Do nothing
		}

		public void cacheAutoUpdated(String key) {
			// Do nothing
		}

		public void cacheHit(String key) {
			// Do nothing
		}

		public void cacheInvalidated(String key) {
			// Do nothing
		}

		public void cacheMiss(String key) {
			// Do nothing
		}

		public Object computeExtraInfo(String key, UUID value) {
			return null;
		}

		public void extraInfoChanged(String key, Object oldExtraInfo, Object newExtraInfo) {
			// Do nothing	
		}
		
	}
	
	/**
	 * Same policy shape as the user id helper, but misses go to executeIdQuery with the identity
	 * UUID.
	 */
	private class ContributorIdCacheHelper implements TransactionalCache.Policy<UUID, UUID, UUID, IServerQueryService, Object> {
		
		public ContributorIdCacheHelper() {
			
		}

		public UUID computeValue(UUID key, IServerQueryService context) throws TeamRepositoryException {
			
			return executeIdQuery(context, key);
		}

		public void computeValues(Collection<UUID> keys, IServerQueryService context, TransactionalCache.ComputeCallback<UUID, UUID> callback)
				throws TeamRepositoryException {
			
			throw new UnsupportedOperationException();
			
		}

		public UUID toInternalKey(UUID key) {
			return key;
		}

		public void cacheAdded(UUID key) {
			// Do nothing
		}

		public void cacheAutoUpdated(UUID key) {
			// Do nothing
		}

		public void cacheHit(UUID key) {
			// Do nothing
		}

		public void cacheInvalidated(UUID key) {
			// Do nothing
		}

		public void cacheMiss(UUID key) {
			// Do nothing
		}

		public Object computeExtraInfo(UUID key, UUID value) {
			return null;
		}

		public void extraInfoChanged(UUID key, Object oldExtraInfo, Object newExtraInfo) {
			// Do nothing	
		}
		
	}
	
	

	public ContributorCache(boolean caseInsensitive, String cacheName, IDistributedOperationService distributedService) throws TeamRepositoryException
	{
		this.caseInsensitive = caseInsensitive;
		// The raw cast adapts the string serializer to the declared generic type.
		IDistributedMap.Serializer<String, String> keySerializer = (IDistributedMap.Serializer) new StringKeySerializer();
		IDistributedMap.Serializer<UUID, byte[]> valueSerializer = new UUIDValueSerializer();
		// The name suffixes keep the two distributed maps apart under one base name; both caches
		// reuse the same UUID value serializer.
		cache = new TransactionalCache<>(new ContributorCacheHelper(), distributedService, cacheName+".username", keySerializer, valueSerializer);
		IDistributedMap.Serializer<UUID, String> idKeySerializer = new UUIDKeySerializer();
		idCache = new TransactionalCache<>(new ContributorIdCacheHelper(), distributedService, cacheName+".identity", idKeySerializer, valueSerializer);
		// The query is chosen once by the case flag, so the matching mode is fixed for the life of
		// this object.
		contributorByUserIdQuery = createContributorByUserIdQuery(caseInsensitive);
		contributorByIdQuery = createContributorByIdQuery();
	}
	
	private String convertToCacheKey(final String userId)
	{
		String result;
		if (userId == null)
		{
			result = userId;
		}
		else if (this.caseInsensitive)
		{
			// Folding to upper and then lower case with Locale.ROOT keeps the key independent of
			// the default locale, e.g. "JSmith" becomes "jsmith". A null id passes through
			// unchanged.
			result = userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
		}
		else
		{
			result = userId;
		}
		return result;
	}
	
	public UUID get(String userId, IInternalPrimitiveTransactionService txnSvc, IServerQueryService queryService) throws InterruptedException, TeamRepositoryException
	{
		ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
		// On a miss the folded key is what reaches executeQuery, which is safe because the
		// case-insensitive query ignores case anyway.
		return this.cache.getComplete(convertToCacheKey(userId), queryService, currentStatus);
	}
	
	public UUID get(UUID identity, IInternalPrimitiveTransactionService txnSvc, IServerQueryService queryService) throws InterruptedException, TeamRepositoryException
	{
		ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
		return this.idCache.getComplete(identity, queryService, currentStatus);
	}
	
	public void invalidateAfterTxn(String userId, IInternalPrimitiveTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException
	{
		// The transaction is checked before the invalidation is recorded against the current
		// transaction status.
		txnSvc.checkValidTransaction(6);
		ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
		this.cache.invalidateInTxn(convertToCacheKey(userId), currentStatus);
	}
	
	public void invalidateAfterTxn(UUID identity, IInternalPrimitiveTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException
	{
		txnSvc.checkValidTransaction(6);
		ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
		this.idCache.invalidateInTxn(identity, currentStatus);
	}
	
	public void replace(String userId, UUID itemId, IInternalPrimitiveTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException
	{
		// As with invalidation, the new item id is tied to the current transaction status rather
		// than written straight into the map.
		txnSvc.checkValidTransaction(4);
		ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
		this.cache.replaceInTxn(convertToCacheKey(userId), itemId, currentStatus);
	}
	
	public void replace(UUID identity, UUID itemId, IInternalPrimitiveTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException
	{
		txnSvc.checkValidTransaction(4);
		ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
		this.idCache.replaceInTxn(identity, itemId, currentStatus);
	}
	
	private static IDataQuery createContributorByUserIdQuery(boolean caseInsensitive)
	{
		final BaseContributorRecordQueryModel.ContributorRecordQueryModel contributorModel = BaseContributorRecordQueryModel.ContributorRecordQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(contributorModel);
		query.select(contributorModel.itemId());
		final IPredicate matchUserIdPredicate;
		if (caseInsensitive) {
			// The '!' escape character here pairs with the escaping done in executeQuery, so a
			// LIKE match acts as an exact case-insensitive comparison.
			matchUserIdPredicate = contributorModel.userIds().userId()._ignoreCaseLike(query.newStringArg(), '!');
		} else {
			matchUserIdPredicate = contributorModel.userIds().userId()._eq(query.newStringArg());
		}
		query.filter(matchUserIdPredicate);
		return query;
	}
	
	protected UUID executeQuery(IServerQueryService queryService, String userId) throws TeamRepositoryException
	{
		IDataQueryResult result = null;
		try
		{
			if (this.caseInsensitive)
			{
				// Escape SQL wildcards with !
				userId = userId.replace("!", "!!");
				userId = userId.replace("_", "!_");
				userId = userId.replace("%", "!%");
			}
			// The argument fills the single string parameter created by newStringArg in the
			// prebuilt query.
			result = queryService.queryData(this.contributorByUserIdQuery, new Object[] { userId });
		}
		catch (TeamRepositoryException e)
		{
			// In case-insensitive mode the message shows the escaped form of the id.
			String message = NLS.bind("Error querying for contributor: {0}", userId);
			throw new TeamRepositoryException(message, e);
		}
		try
		{
			// No matching row yields null rather than an error.
			if (!result.hasNext())
			{
				return null;
			}
			IDataRow row = result.nextDataRow();
			UUID itemId = row.getUUID(0);
			// Exactly one row returns its item id. A second row leaves the try, so finally closes
			// the result before the duplicate error is raised below.
			if (!result.hasNext())
			{
				return itemId;
			}
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}
		String message = NLS.bind("Found more than one contributor with userId ''{0}''", userId);
		// A duplicate user id gets its own exception type, unlike the plain
		// TeamRepositoryException used for duplicate identities.
		throw new DuplicateUserIdException(message);
	}
	
	private static IDataQuery createContributorByIdQuery()
	{
		final BaseContributorRecordQueryModel.ContributorRecordQueryModel contributorModel = BaseContributorRecordQueryModel.ContributorRecordQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(contributorModel);
		query.select(contributorModel.itemId());
		// Matches a contributor whose identities collection holds an entry with this UUID.
		query.filter(contributorModel.identities().id()._eq(query.newUUIDArg()));
		return query;
	}
	
	protected UUID executeIdQuery(IServerQueryService queryService, UUID identity) throws TeamRepositoryException
	{
		IDataQueryResult result = null;
		try
		{
			// Runs the same way as executeQuery but without escaping, since the UUID argument is
			// compared with equality.
			result = queryService.queryData(this.contributorByIdQuery, new Object[] { identity });
		}
		catch (TeamRepositoryException e)
		{
			String message = NLS.bind("Error querying for contributor: {0}", identity);
			throw new TeamRepositoryException(message, e);
		}
		try
		{
			if (!result.hasNext())
			{
				return null;
			}
			IDataRow row = result.nextDataRow();
			UUID itemId = row.getUUID(0);
			// Only a single match returns; a second row falls through to the error below once the
			// result is closed.
			if (!result.hasNext())
			{
				return itemId;
			}
		}
		finally
		{
			if (result != null)
			{
				result.close();
			}
		}
		String message = NLS.bind("Found more than one contributor with identity ''{0}''", identity);
		throw new TeamRepositoryException(message);
	}
	
	/**
	 * Immutable serializable pair of a contributor item id and its archived flag.
	 */
	public static class UserCacheInfo implements Serializable {
	    private static final long serialVersionUID = 3945733419944354633L;
	    
		private final UUID itemId;
	    private final boolean isArchived;
		
		public UserCacheInfo(UUID itemId, boolean isArchived) {
			super();
			this.itemId = itemId;
			this.isArchived = isArchived;
		}
		public UUID getItemId() {
			return itemId;
		}
		public boolean isArchived() {
			return isArchived;
		}
	}
}
