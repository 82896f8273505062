package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.IDistributedOperationService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * This cache provides optimizations for maintaining {@link TransactionalCollection}'s. It attempts to  
 * merge new updates in with existing values in the cache if possible to eliminate invalidations.
 * This should only be used for collections. The merging of other structures isn't guaranteed to work.
 *
 * @see TransactionalCache
 */
public class TransactionalCollectionCache<K, I, V, C, E> extends TransactionalCache<K, I, TransactionalCollection<V>, C, E> {

    public TransactionalCollectionCache(Policy<K, I, TransactionalCollection<V>, C, E> policy) throws TeamRepositoryException {
        super(policy);
    }

    public TransactionalCollectionCache(Policy<K, I, TransactionalCollection<V>, C, E> policy, IDistributedOperationService distributedOperationService, String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<TransactionalCollection<V>, byte[]> valueSerializer) throws TeamRepositoryException {
        super(policy, distributedOperationService, cacheName, keySerializer, valueSerializer);
    }

    /**
     * Merge the new values with an existing factory strategy.
     *
     * @param existingValue
     * @param newValues
     * @return The new value to be stored in the cache depending on the strategy
     *         of the factory.
     */
    @Override
    protected ValueHolder mergeValues(IFutureValue<TransactionalCollection<V>> existingValue, List<ValueHolder> newValues) {
        TransactionalCollection<V> existingCollection;
        try {
            existingCollection = existingValue.get();
        } catch (InterruptedException e) {
            existingCollection = null;
        } catch (CancellationException e) {
            existingCollection = null;
        }

        List<TransactionalCollection<V>> collections = new ArrayList<TransactionalCollection<V>>(newValues.size());
        for (ValueHolder holder : newValues) {
            collections.add(holder.get());

        }
        TransactionalCollection<V> mergeValue = TransactionalCollection.mergeValues(existingCollection, collections);
        // Null tells the cache no merged value could be built from these updates.
        if (mergeValue == null)
            return null;
        return new ValueHolder(mergeValue);
    }
}
