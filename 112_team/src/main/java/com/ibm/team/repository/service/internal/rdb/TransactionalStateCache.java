/*
 * Caches specific item states inside transactions, keyed internally by the pair of item id and
 * state id. The private helper loads missing states through the item's mediator, either singly by
 * state handle or in batches through the generic or non-generic fetch, and it freezes each state
 * before caching. add stores an item under its state handle. invalidate clears every cached state
 * of one item by matching its item id and type. invalidateState clears one exact key, and
 * invalidateAllStates clears all keys. The constructor passes no distributed service, name or
 * serializers, and each fetched state must carry the state id that was asked for.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;

import java.sql.Connection;
import java.util.List;

public class TransactionalStateCache extends AbstractTransactionalItemCache<IItemHandle, UUIDPair, Item> {

    private static class StateCacheHelper extends AbstractCacheHelper<IItemHandle, UUIDPair, Item> {
        public StateCacheHelper(IComponentMetadataProviderManagerService cmpms, ICounterService counterService) {
            super(cmpms, counterService, STATE_CACHE);
        }

        @Override
        public Item computeValue(IItemHandle stateHandle, Connection conn) throws TeamRepositoryException {
            IMediatorService mediatorService = serviceFor(stateHandle);
            // The whole state handle is passed, so the mediator fetches that exact state, fully
            // loaded.
            Item itemState = mediatorService.fetchState(conn, stateHandle, IMediatorService.COMPLETE);
            makeImmutableAndProtect(itemState);
            return itemState;
        }

        @Override
        protected IItemHandle convertToHandle(Item item) {
            // Returns the state handle, which matches the key that add uses when it stores an
            // item.
            return item.getStateHandle();
        }

        @Override
        protected Item[] nonGenericHandleFetch(IMediatorService svc, Connection conn, List<IItemHandle> handles)
                throws TeamRepositoryException {
            // toArray keeps the list order, so the handles reach fetchMultipleStates in the order
            // they were given.
            IItemHandle[] stateHandles = handles.toArray(new IItemHandle[handles.size()]);
            return svc.fetchMultipleStates(conn, stateHandles, IMediatorService.COMPLETE);
        }

        @Override
        protected List<Item> genericHandleFetch(IGenericMediatorService gSvc, Connection conn,
                List<IItemHandle> handles) throws TeamRepositoryException {
            return gSvc.fetchStates(conn, handles);
        }

        @Override
        public UUIDPair toInternalKey(IItemHandle key) {
            // Two states of one item get distinct keys. For example, handles for item A with
            // states s1 and s2 map to (A,s1) and (A,s2) and are cached side by side.
            return new UUIDPair(key.getItemId(), key.getStateId());
        }
    }

    static final String ITEM_MUST_BE_CONCRETE_MSG = Messages.getServerString("TransactionalStateCache.itemTypeMustBeConcrete"); //$NON-NLS-1$

    static final String EXPECTED_SAME_STATE_ID_MSG = Messages.getServerString("TransactionalStateCache.expectedStateId"); //$NON-NLS-1$

    static final String EXPECTED_SAME_ITEM_ID_MSG = Messages.getServerString("TransactionalStateCache.expectedItemId"); //$NON-NLS-1$

    static final String STATE_CACHE = "State Cache"; //$NON-NLS-1$

    public TransactionalStateCache(IComponentMetadataProviderManagerService cmpms, ICounterService counterService) throws TeamRepositoryException {
        // Passes null for the distributed service, the cache name and both serializers. Only the
        // helper is supplied.
        super(new StateCacheHelper(cmpms, counterService), null, null, null, null);
    }

    /**
     * Put the supplied item into the cache under its state handle.
     *
     * @param item
     * @param curTxnStatus
     * @throws TeamRepositoryException
     */
    public void add(Item item, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        IItemHandle stateHandle = item.getStateHandle();
        // replaceInTxn overwrites any entry already held for the same state handle within the
        // transaction.
        cache.replaceInTxn(stateHandle, item, curTxnStatus);
    }

    public void delete(IItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        // Deleting does not store null here, as the current-state cache does. It clears every
        // cached state of the item.
        invalidate(handle, curTxnStatus);
    }

    /**
     * Invalidate every cached state of the item that has the same item id and item type as the handle.
     *
     * @param handle
     */
    public void invalidate(final IItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache.KeyMatcher<IItemHandle> matcher = new ITransactionalCache.KeyMatcher<IItemHandle>() {
            @Override
            public boolean matches(IItemHandle key) {
                // The state id is ignored, so a handle for state s1 also clears s2 of the same
                // item. Both the item id and the item type must match.
                if (handle.sameItemId(key) && handle.getItemType() == key.getItemType()) {
                    return true;
                }
                return false;
            }
        };
        // The handle is passed along with the matcher, so the base cache has a key for this
        // transactional invalidation as well as the rule.
        cache.invalidateInTxnIfMatching(matcher, handle, curTxnStatus);
    }

    @Override
    protected void validateFetchedState(IItemHandle handle, Item itemState) throws InternalRepositoryException {
        // The base checks run first. A state whose state id differs from the handle's then fails,
        // and the message is bound to the handle and the fetched item.
        super.validateFetchedState(handle, itemState);
        // test for same state id
        if (!handle.getStateId().equals(itemState.getStateId())) {
            throw new InternalRepositoryException(NLS.bind(EXPECTED_SAME_STATE_ID_MSG, handle, new Object[] { itemState }));
        }
    }

    /**
     * Invalidate the cache entry for exactly this state handle, unconditionally.
     *
     * @param handle
     * @throws TeamRepositoryException
     */
    public void invalidateState(IItemHandle handle, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        // Unlike invalidate, no matcher is used, so other states of the same item stay cached.
        cache.invalidateInTxn(handle, curTxnStatus);
    }

    /**
     * Invalidate every cached state.
     */
    public void invalidateAllStates(ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        // Delegates to the inherited invalidateAll within the given transaction status.
        invalidateAll(curTxnStatus);
    }
}
