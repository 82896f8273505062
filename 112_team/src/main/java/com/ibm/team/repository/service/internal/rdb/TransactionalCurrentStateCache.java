/*
 * Caches the current state of managed items inside transactions, keyed internally by item id
 * alone. The private helper tells the base cache how to load a missing entry. A single load asks
 * the item's mediator for the current item by id. A batch load goes either through a generic
 * mediator or through an array of item ids. Each loaded item is frozen before it is cached. The
 * public replace, delete and invalidate methods forward to the inherited cache within the caller's
 * transaction status. The cache is built with a UUID key serializer and a value serializer that
 * refuses key matchers.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

import java.sql.Connection;
import java.util.List;

public class TransactionalCurrentStateCache extends AbstractTransactionalItemCache<IManagedItemHandle, UUID, ManagedItem> {

    private static class CurrentCacheHelper extends AbstractCacheHelper<IManagedItemHandle, UUID, ManagedItem> {
        public CurrentCacheHelper(IComponentMetadataProviderManagerService cmpms, ICounterService counterService) {
            // Registers the helper under this cache's display name, which the counter service can
            // report against.
            super(cmpms, counterService, CURRENT_STATE_CACHE);
        }

        @Override
        public ManagedItem computeValue(IManagedItemHandle handle, Connection conn) throws TeamRepositoryException {
            IMediatorService mediatorService = serviceFor(handle);
            UUID itemId = handle.getItemId();
            // COMPLETE asks for the full item rather than a partial one. makeImmutableAndProtect
            // runs before the return, so the instance placed in the cache is already frozen.
            Item item = mediatorService.fetchCurrent(conn, itemId, IMediatorService.COMPLETE);
            makeImmutableAndProtect(item);
            // The cast assumes that a current fetch through a managed handle yields a ManagedItem.
            return (ManagedItem) item;
        }

        @Override
        protected IManagedItemHandle convertToHandle(ManagedItem item) {
            IItemHandle h = item.getItemHandle();
            return (IManagedItemHandle) h;
        }

        @Override
        protected Item[] nonGenericHandleFetch(IMediatorService svc, Connection conn, List<IManagedItemHandle> handles)
                throws TeamRepositoryException {
            // The array is sized to the handle count and filled in list iteration order, so ids
            // keep the order of the handles passed in.
            UUID[] itemIds = new UUID[handles.size()];
            int i = 0;
            for (IManagedItemHandle h : handles) {
                itemIds[i++] = h.getItemId();
            }
            return svc.fetchMultipleCurrents(conn, itemIds, IMediatorService.COMPLETE);
        }

        @Override
        protected List<Item> genericHandleFetch(IGenericMediatorService gSvc, Connection conn,
                List<IManagedItemHandle> handles) throws TeamRepositoryException {
            return gSvc.fetchItems(conn, handles);
        }

        @Override
        public UUID toInternalKey(IManagedItemHandle key) {
            // Only the item id is used, so every state of one item shares a single entry, which
            // holds whatever is current.
            return key.getItemId();
        }
    }

    static final String CURRENT_STATE_CACHE = "Current State Cache";  //$NON-NLS-1$

    public TransactionalCurrentStateCache(IComponentMetadataProviderManagerService cmpms, ICounterService counterService, IDistributedOperationService distributedOperationService) throws TeamRepositoryException {
        // The class name serves as the distributed cache name, and UUIDKeySerializer turns the
        // item id key into a string for the distributed map.
        super(new CurrentCacheHelper(cmpms, counterService), distributedOperationService, TransactionalCurrentStateCache.class.getName(), new UUIDKeySerializer(), new TransactionalCurrentStateCacheSerializer());
    }

    /**
     * Set the supplied item as the current state in the cache for the handle in the {@link ManagedItem}
     *
     * @param item
     * @param curTxnStatus
     * @throws TeamRepositoryException
     */
    public void replace(ManagedItem item, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        IManagedItemHandle handle = (IManagedItemHandle) item.getItemHandle();
        // The key is taken from the item's own handle, so the caller only needs to supply the
        // item.
        cache.replaceInTxn(handle, item, curTxnStatus);
    }

    /**
     * Marks the item as deleted by replacing its current state in the cache with null.
     *
     * @param handle
     * @param curTxnStatus
     * @throws TeamRepositoryException
     */
    public void delete(IManagedItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        // Stores null as the value instead of dropping the entry, which unlike invalidate does not
        // leave the next read to recompute the item.
        cache.replaceInTxn(handle, null, curTxnStatus);
    }

    /**
     * Invalidate the handle.
     *
     * @param handle
     * @param curTxnStatus
     * @throws TeamRepositoryException
     */
    public void invalidate(IManagedItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        // Drops the entry for this handle in the transaction, so a later read loads it again
        // through computeValue.
        cache.invalidateInTxn(handle, curTxnStatus);
    }

    protected static class TransactionalCurrentStateCacheSerializer extends AbstractTransactionalItemCacheSerializer<IManagedItemHandle, ManagedItem> {

        @Override
        public ITransactionalCache.KeyMatcher<IManagedItemHandle> matcherFromBytes(byte[] bytes) {
            // This class invalidates only by single handle, so matchers are not expected to travel
            // through the distributed map. Both matcher methods throw rather than guess a format.
            throw new UnsupportedOperationException("The transactional current item cache doesn't use global invalidation, so serializing matchers shouldn't be required."); //$NON-NLS-1$
        }

        @Override
        public byte[] matcherToBytes(ITransactionalCache.KeyMatcher<IManagedItemHandle> value) {
            throw new UnsupportedOperationException("The transactional current item cache doesn't use global invalidation, so serializing matchers shouldn't be required."); //$NON-NLS-1$
        }

    }

}
