/*
 * Maps contributor user ids and identity UUIDs to contributor item UUIDs through two transactional
 * caches on a distributed map, named cacheName plus .username and .identity. On a miss, each cache
 * calls its policy object, which runs a prepared data query and returns the single matching item
 * id or null. Lookups go through get with the current transaction status. Changes inside a
 * transaction go through replace or invalidateAfterTxn, which check the transaction first and then
 * record the change against it. When caseInsensitive is set, user ids are folded to one case for
 * keys and matched with an ignore-case LIKE in the query.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;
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
import com.ibm.team.repository.service.internal.util.SerializeableSerializer;

import java.io.Serializable;
import java.util.Collection;

/**
 * This class caches contributor query results, keyed by user id and by identity.
 */
public class ContributorCache {
    /**
     * Keyed by the user id as folded by convertToCacheKey; values are contributor item ids.
     */
    private final ITransactionalCache<String, UUID, IServerQueryService> cache;

    /**
     * Keyed by identity UUID, with the same kind of item-id values as the user-id cache.
     */
    private final ITransactionalCache<com.ibm.team.repository.common.UUID, com.ibm.team.repository.common.UUID, IServerQueryService> idCache;

    /**
     * Built once in the constructor and reused, with one bound argument per lookup.
     */
    private IDataQuery contributorByUserIdQuery;
    private IDataQuery contributorByIdQuery;
    private boolean caseInsensitive;

    /**
     * Serializable pair of a contributor item id and its archived flag.
     */
    public static class UserCacheInfo implements Serializable {
        private static final long serialVersionUID = 3945733419944354633L;
        private final UUID itemId;
        private final boolean isArchived;

        public UserCacheInfo(UUID id, boolean isArchived) {
            this.itemId = id;
            this.isArchived = isArchived;
        }

        public UUID getItemId() {
            return itemId;
        }

        public boolean isArchived() {
            return isArchived;
        }
    }

    /**
     * Policy for the user-id cache. Only computeValue does work, running executeQuery on a miss.
     * The hooks are empty, no extra info is kept, keys pass through unchanged, and batch
     * computation throws UnsupportedOperationException.
     */
    private class ContributorCacheHelper implements TransactionalCache.Policy<String, String, UUID, IServerQueryService, Object> {

        @Override
        public void cacheAdded(String key) {
            // Not needed.
        }

        @Override
        public void cacheAutoUpdated(String key) {
            // Not needed.
        }

        @Override
        public void cacheHit(String key) {
            // Not needed.

        }

        @Override
        public void cacheInvalidated(String key) {
            // Not needed.
        }

        @Override
        public void cacheMiss(String key) {
            // Not needed.
        }

        @Override
        public UUID computeValue(String key, IServerQueryService context) throws TeamRepositoryException {
            // The key arrives already folded by convertToCacheKey, so a case-insensitive lookup
            // queries with the lower-cased id.
            return executeQuery(context, key);
        }

        @Override
        public void computeValues(Collection<String> keys, IServerQueryService context, TransactionalCache.ComputeCallback<String, UUID> callback)
                throws TeamRepositoryException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object computeExtraInfo(String key, UUID value) {
            return null;
        }

        @Override
        public void extraInfoChanged(String key, Object oldExtraInfo, Object newExtraInfo) {
            // ignore
        }

        @Override
        public String toInternalKey(String key) {
            return key;
        }

    }

    /**
     * The same policy shape for the identity cache, resolving misses with executeIdQuery.
     */
    private class ContributorIdCacheHelper implements TransactionalCache.Policy<UUID, UUID, UUID, IServerQueryService, Object> {

        @Override
        public void cacheAdded(UUID key) {
            // Not needed.
        }

        @Override
        public void cacheAutoUpdated(UUID key) {
            // Not needed.
        }

        @Override
        public void cacheHit(UUID key) {
            // Not needed.
        }

        @Override
        public void cacheInvalidated(UUID key) {
            // Not needed.
        }

        @Override
        public void cacheMiss(UUID key) {
            // Not needed.
        }

        @Override
        public UUID computeValue(UUID key, IServerQueryService context) throws TeamRepositoryException {
            return executeIdQuery(context, key);
        }

        @Override
        public void computeValues(Collection<UUID> keys, IServerQueryService context,
                TransactionalCache.ComputeCallback<UUID, UUID> callback) throws TeamRepositoryException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object computeExtraInfo(UUID keys, UUID value) {
            return null;
        }

        @Override
        public void extraInfoChanged(UUID key, Object oldExtraInfo, Object newExtraInfo) {
        }

        @Override
        public UUID toInternalKey(UUID key) {
            return key;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ContributorCache(boolean caseInsensitive, String cacheName, IDistributedOperationService distributedService)
            throws TeamRepositoryException {
        this.caseInsensitive = caseInsensitive;

        // The raw cast lets StringKeySerializer serve as a String-to-String key serializer; the
        // annotation silences the resulting warnings.
        IDistributedMap.Serializer<String, String> keySerizlizer = (IDistributedMap.Serializer) new StringKeySerializer();
        // Same serializer instance is used for both caches.
        IDistributedMap.Serializer<UUID, byte[]> valueSerializer = new SerializeableSerializer<UUID>(getClass().getClassLoader());

        cache = new TransactionalCache<String, UUID, IServerQueryService>(new ContributorCacheHelper(), distributedService,
                cacheName + ".username", keySerizlizer, valueSerializer); //$NON-NLS-1$

        IDistributedMap.Serializer<com.ibm.team.repository.common.UUID, String> idKeySerizlizer = new UUIDKeySerializer();
        idCache = new TransactionalCache<com.ibm.team.repository.common.UUID, com.ibm.team.repository.common.UUID, IServerQueryService>(new ContributorIdCacheHelper(), distributedService,
                cacheName + ".identity", idKeySerizlizer, valueSerializer); //$NON-NLS-1$

        // caseInsensitive picks an ignore-case LIKE or exact equality for the user-id query, so it
        // must agree with the key folding in convertToCacheKey.
        contributorByUserIdQuery = createContributorByUserIdQuery(caseInsensitive);
        contributorByIdQuery = createContributorByIdQuery();
    }

    /**
     * Upper- then lower-casing folds case, so ids that differ only in letter case share one key:
     * "Alice" becomes "ALICE" and then "alice". Null passes through unchanged.
     */
    private String convertToCacheKey(String userId) {
        if (userId == null) {
            return userId;
        }
        if (caseInsensitive) {
            return userId.toUpperCase().toLowerCase();
        } else {
            return userId;
        }
    }

    public com.ibm.team.repository.common.UUID get(String userId, IInternalTransactionService txnSvc, IServerQueryService queryService) throws InterruptedException,
            TeamRepositoryException {
        ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
        // The current transaction status is handed to the cache together with the query service
        // that computeValue uses on a miss.
        return cache.getComplete(convertToCacheKey(userId), queryService, currentStatus);
    }

    public com.ibm.team.repository.common.UUID get(com.ibm.team.repository.common.UUID identity, IInternalTransactionService txnSvc, IServerQueryService queryService) throws InterruptedException,
            TeamRepositoryException {
        ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
        return idCache.getComplete(identity, queryService, currentStatus);
    }

    public void invalidateAfterTxn(String userId, IInternalTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException {
        // The transaction check runs before the cache is touched, so a failing check leaves the
        // entry as it is; the invalidation uses the same folded key that get looks up.
        txnSvc.checkValidTransaction(6);
        ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
        cache.invalidateInTxn(convertToCacheKey(userId), currentStatus);
    }

    public void invalidateAfterTxn(com.ibm.team.repository.common.UUID identity, IInternalTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException {
        txnSvc.checkValidTransaction(6);
        ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
        // The identity-keyed counterpart; identities are used as keys with no folding.
        idCache.invalidateInTxn(identity, currentStatus);
    }

    public void replace(String userId, com.ibm.team.repository.common.UUID itemId, IInternalTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException {
        txnSvc.checkValidTransaction(4);
        ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
        // Replacement is keyed by the folded user id, matching the key get uses.
        cache.replaceInTxn(convertToCacheKey(userId), itemId, currentStatus);
    }

    public void replace(com.ibm.team.repository.common.UUID identity, com.ibm.team.repository.common.UUID itemId, IInternalTransactionService txnSvc) throws IllegalStateException, TeamRepositoryException {
        txnSvc.checkValidTransaction(4);
        ITransactionStatus currentStatus = txnSvc.getCurrentTransactionStatus();
        idCache.replaceInTxn(identity, itemId, currentStatus);
    }

    private static IDataQuery createContributorByUserIdQuery(boolean caseInsensitive) {
        BaseContributorRecordQueryModel.ContributorRecordQueryModel crqm = BaseContributorRecordQueryModel.ContributorRecordQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(crqm);
        query.select(crqm.itemId());
        IPredicate matchUserIdPredicate;
        if (caseInsensitive) {
            // '!' is declared as the LIKE escape character, which is why executeQuery escapes !, _
            // and % in the id before binding it.
            matchUserIdPredicate = crqm.userIds().userId()._ignoreCaseLike(query.newStringArg(), '!');
        } else {
            matchUserIdPredicate = crqm.userIds().userId()._eq(query.newStringArg());
        }
        query.filter(matchUserIdPredicate);
        return query;
    }

    /**
     * 
     * @param queryService
     * @param userId
     * @return The contributor UUID or <code>null</code> if the contributor cannot be found
     * @throws TeamRepositoryException
     */
    protected com.ibm.team.repository.common.UUID executeQuery(IServerQueryService queryService, String userId) throws TeamRepositoryException {
        // @formatter:off
        /*
         * 
         * select ContributorRecord.itemId from ContributorDB.ContributorRecord where ContributorRecord.userIds.userId like ?
         * 
         * or
         * 
         * select ContributorRecord.itemId from ContributorDB.ContributorRecord where ContributorRecord.userIds.userId = ?
         */
        // @formatter:on

        IDataQueryResult aResult = null;

        try {
            if (caseInsensitive) {
                // Order matters: '!' is doubled first so the escapes added for _ and % are not
                // doubled again. Example: a_b! becomes a_b!! and then a!_b!!, matching the literal
                // text a_b! rather than treating _ as a wildcard.
                userId = userId.replace("!", "!!"); //$NON-NLS-1$ //$NON-NLS-2$
                userId = userId.replace("_", "!_"); //$NON-NLS-1$ //$NON-NLS-2$
                userId = userId.replace("%", "!%"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            aResult = queryService.queryData(contributorByUserIdQuery, new Object[] { userId });
        } catch (TeamRepositoryException e) {
            // The message shows the id after any escaping.
            String message = NLS.bind("Error querying for contributor: {0}", userId); //$NON-NLS-1$
            throw new TeamRepositoryException(message, e);
        }

        try {
            // Zero rows give null and exactly one gives its item id. A second row skips both
            // returns, and once finally has closed the result it leads to the exception below.
            if (!aResult.hasNext()) {
                return null;
            }

            IDataRow row = aResult.nextDataRow();
            // Column 0 is the itemId chosen by select in the prepared query.
            com.ibm.team.repository.common.UUID itemId = row.getUUID(0);

            if (!aResult.hasNext()) {
                return itemId;
            }
        } finally {
            if (aResult != null) {
                aResult.close();
            }
        }

        String message = NLS.bind("Found more than one contributor with userId ''{0}''", userId); //$NON-NLS-1$
        throw new TeamRepositoryException(message);
    }

    private static IDataQuery createContributorByIdQuery() {
        BaseContributorRecordQueryModel.ContributorRecordQueryModel crq = BaseContributorRecordQueryModel.ContributorRecordQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(crq);
        query.select(crq.itemId());
        // Matches a contributor whose identities collection holds the given id.
        query.filter(crq.identities().id()._eq(query.newUUIDArg()));
        return query;
    }

    /**
     * 
     * @param queryService
     * @param identity
     * @return The contributor UUID or <code>null</code> if the contributor cannot be found
     * @throws TeamRepositoryException
     */
    protected com.ibm.team.repository.common.UUID executeIdQuery(IServerQueryService queryService, com.ibm.team.repository.common.UUID identity) throws TeamRepositoryException {
        // @formatter:off
        /*
         * 
         * select ContributorRecord.itemId from ContributorDB.ContributorRecord where ContributorRecord.identities.id = ?
         */
        // @formatter:on

        IDataQueryResult aResult = null;

        try {
            aResult = queryService.queryData(contributorByIdQuery, new Object[] { identity });
        } catch (TeamRepositoryException e) {
            String message = NLS.bind("Error querying for contributor: {0}", identity); //$NON-NLS-1$
            throw new TeamRepositoryException(message, e);
        }

        try {
            // The same zero, one or many handling as executeQuery, closing the result in finally
            // before a duplicate raises the exception below.
            if (!aResult.hasNext()) {
                return null;
            }

            IDataRow row = aResult.nextDataRow();
            com.ibm.team.repository.common.UUID itemId = row.getUUID(0);

            if (!aResult.hasNext()) {
                return itemId;
            }
        } finally {
            if (aResult != null) {
                aResult.close();
            }
        }

        String message = NLS.bind("Found more than one contributor with identity ''{0}''", identity); //$NON-NLS-1$
        throw new TeamRepositoryException(message);
    }

}
