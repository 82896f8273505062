/*
 * Presents one ITransactionalCache whose real cache can be switched on and off at run time. While
 * a delegate cache exists, every interface call is passed to it unchanged. While it is null, each
 * miss is computed through the provider's policy and kept only in per-transaction maps inside
 * inTransactionCache. Those maps are keyed by transaction id and removed when the transaction
 * completes. Calls with a null, remote or finished transaction status skip those maps, and the
 * global put and invalidate calls do nothing. The constructor hands the wrapper to the properties
 * service under the provider's name.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is intended to wrap another cache implementation.
 * 
 * The expectation is that the wrapped cache can be enabled or not at run-time
 *
 */
public class TransactionalCacheWrapper<K , I, V, C, E> implements ITransactionalCache<K, V, C> {

    protected final TransactionalCache.Policy<K, I, V, C, E> policy;
    protected final TransactionalCacheProvider<K, I, V, C, E> provider;
    
    // For writes within a transaction, provide a thread safe cache transaction only
    protected final ConcurrentHashMap<String, ConcurrentHashMap<I, ComputedValue<K,V>>> inTransactionCache; 

    /**
     * Null means disabled. Each method reads this into a local once, so a concurrent setEnabled
     * cannot change it between the null check and the call.
     */
    protected volatile ITransactionalCache<K, V, C> cache;
    
    /**
     * The wrapper starts disabled and stays so until setEnabled(true) supplies a delegate.
     */
    public TransactionalCacheWrapper(TransactionalCacheProvider<K, I, V, C, E> cacheProvider, ICachePropertiesService propsSvc) throws TeamRepositoryException {
        this.policy = cacheProvider.getPolicy();
        this.provider = cacheProvider;
        this.cache = null;
        this.inTransactionCache = new ConcurrentHashMap<>();
        propsSvc.registerCache(provider.getName(), this);
    }
    
    /**
     * Enabling keeps an existing delegate; disabling drops it, and a later enable creates a fresh
     * one from the provider. The per-transaction maps are left as they are either way.
     */
    public void setEnabled(boolean value) throws TeamRepositoryException {
        if (value) {
            if (cache == null) {
                cache = provider.createTransactionalCache();
            }
        } else {
            cache = null;
        }
    }
    
    /**
     * An already-completed future around a computed value. get never blocks and ignores the
     * timeout; the future cannot be cancelled and always reports done. The key is kept for
     * invalidateInTxnIfMatching.
     */
    private static class ComputedValue<K, Val> implements IFutureValue<Val>{

        private final Val value;
        private final K key;

        ComputedValue(K key, Val value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public Val get() {
            return value;
        }

        public K getKey() { return key; }

        @Override
        public Val get(long timeout, TimeUnit unit) {
            return value;
        }

        public Val getIfSet() {
            return value;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }
        
        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
    
    /**
     * Callback handed to policy.computeValues in the batch get. Each value the policy reports
     * lands both in that call's result map and in the transaction's map.
     */
    private class FetchResults implements TransactionalCache.ComputeCallback<K, V>{

        final HashMap<I, Future<V>> results;
        final ITransactionStatus status;
        
        public FetchResults(HashMap<I, Future<V>> results, ITransactionStatus status) {
            this.results = results;
            this.status = status;
        }

        public void put(K key, V value) throws TeamRepositoryException {
            results.put(policy.toInternalKey(key), new ComputedValue<>(key, value));
            storeInCache(status, key, value);
        }
        
    }
    
    private IFutureValue<V> getFromCache(ITransactionStatus status, K key) throws TeamRepositoryException {
        try {
            // A null, remote or finished transaction has no per-transaction store, so every lookup
            // misses and callers compute the value again.
            if (status == null || status.isDone(true) || status.isRemote()) {
                return null;
            }
            I ik = policy.toInternalKey(key);
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(id);
            if (map == null) {
                return null;
            }
            return map.get(ik);
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private void storeInCache(ITransactionStatus status, K key, V value) throws TeamRepositoryException {
        try {
            if (status == null || status.isRemote() || status.isDone(true)) {
                return;
            }
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>> map = null;
            map = inTransactionCache.get(id);
            if (map == null) {
                ConcurrentHashMap<I, ComputedValue<K, V>> newMap = new ConcurrentHashMap<>();
                boolean success = false;
                // putIfAbsent settles a race between threads creating the map for one transaction.
                // The losing thread gets the winner's map back and registers no cleanup hook,
                // because the winner did.
                map = inTransactionCache.putIfAbsent(id, newMap);
                try {
                    if (map == null) {
                        // Removes the transaction's whole map once the transaction completes.
                        status.registerOnCompleteRunnable(new Runnable() {

                            @Override
                            public void run() {
                                inTransactionCache.remove(id);
                            }});
                        // Rechecked after registering the hook. If the transaction finished
                        // meanwhile, this returns with success still false, so the finally removes
                        // the map and nothing is stored.
                        if (status.isDone(false)) {
                            return;
                        }
                        map = newMap;
                    }
                    success = true;
                } finally {
                    if (!success)
                        inTransactionCache.remove(id);
                }
            }
            I ik = policy.toInternalKey(key);
            ComputedValue<K, V> newValue = new ComputedValue<>(key, value);
            // Overwrites any earlier value for the same internal key.
            map.put(ik, newValue);
                      
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private void removeFromCache(ITransactionStatus status, K key) throws TeamRepositoryException {
        try {
            if (status == null || status.isDone(true) || status.isRemote()) {
                return;
            }
            I ik = policy.toInternalKey(key);
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(id);
            if (map == null) {
                return;
            }
            map.remove(ik);
                      
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }
    public void clearCache(ITransactionStatus status) throws TeamRepositoryException {
        try {
            if (status == null || status.isDone(true) || status.isRemote()) { 
                return;
            }
            String id = status.getId();
            ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(id);
            if (map == null) {
                return;
            }
            // Empties the entries but leaves the map registered; the completion hook still removes
            // it later.
            map.clear();
                      
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
    }
    @Override
    public List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            return c.get(keys, context, curTxnStatus);
        }
        // Sized so all keys fit under HashMap's default 0.75 load factor. For example, 30 keys
        // give capacity 40, and 40 × 0.75 = 30.
        HashMap<I, Future<V>> resultMap = new HashMap<>(keys.size() * 4 / 3);
        ArrayList<K> missingKeys = new ArrayList<>(keys.size());
        for (K key : keys) {
            Future<V> value = getFromCache(curTxnStatus, key);
            if (value != null) {
                resultMap.put(policy.toInternalKey(key), value);
            } else {
                missingKeys.add(key);
            }
        }
        FetchResults results = new FetchResults(resultMap, curTxnStatus);
        // Runs even when missingKeys is empty. Each value the policy reports arrives through
        // FetchResults.put.
        policy.computeValues(missingKeys, context, results);
        ArrayList<Future<V>> result = new ArrayList<>(keys.size());
        // Results follow the order of the input keys. Keys with equal internal keys share one
        // entry, and a key the policy never reports gives null in its slot.
        for (K key : keys) {
            result.add(resultMap.get(policy.toInternalKey(key)));
        }
        return result;
    }

    @Override
    public void replaceInTxn(K key, V value, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            c.replaceInTxn(key, value, curTxnStatus);
            return;
        }
        // While disabled, a replace just overwrites this transaction's entry, and no value is
        // computed.
        storeInCache(curTxnStatus, key, value);
    }

    @Override
    public Future<V> get(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            return c.get(key, context, curTxnStatus);
        }
        Future<V> f = getFromCache(curTxnStatus, key);
        if (f != null) {
            return f;
        }
        // Computed on the calling thread. With no usable transaction the value is returned but not
        // kept, so the next call computes it again.
        V value = policy.computeValue(key, context);
        // When we actually get the value, our job is done
        // Future operations with this key will just get this value
        storeInCache(curTxnStatus, key, value);
        return new ComputedValue<K,V>(key, value);
    }

    public V getComplete(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        // Retries only on cancellation, which a ComputedValue never reports, so only a delegate's
        // future can cause another round. ExecutionException is unwrapped to its cause.
        for (;;) {
            Future<V> fV = get(key, context, curTxnStatus);
            try {
                return fV.get();
            } catch (ExecutionException e) {
                throw new TeamRepositoryException(e.getCause());
            } catch (InterruptedException e) {
                throw new InternalRepositoryException(e);
            } catch (CancellationException e) {
                continue;
            }
        }

    }

    @Override
    public IFutureValue<V> getIfPresent(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            return c.getIfPresent(key, curTxnStatus);
        }
        // While disabled, a value is present only if it was stored earlier in this same
        // transaction.
        return getFromCache(curTxnStatus, key);
    }

    @Override
    public void invalidateInTxn(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            c.invalidateInTxn(key, curTxnStatus);
            return;
        }
        
        removeFromCache(curTxnStatus, key);
    }

    @Override
    public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            c.invalidateInTxnIfMatching(matcher, curTxnStatus);
            return;
        }
        try {
            if (curTxnStatus == null || curTxnStatus.isDone(true) || curTxnStatus.isRemote()) {
                return;
            }
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
        final ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(curTxnStatus.getId());
        if (map == null) {
            return;
        }
        // ConcurrentHashMap iterators are weakly consistent and support remove, so entries can be
        // dropped while other threads write. The matcher tests each entry's stored original key,
        // not its internal key.
        for (Iterator<ComputedValue<K, V>> iterator = map.values().iterator(); iterator.hasNext();) {
            ComputedValue<K, V> cv = iterator.next();
            if (matcher.matches(cv.getKey())) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Delegates to the enabled cache's matcher-only call; otherwise it removes the same entries as
     * the method above.
     */
    public void invalidateInTxnIfMatching(KeyMatcher<K> matcher, K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            c.invalidateInTxnIfMatching(matcher, curTxnStatus);
            return;
        }
        try {
            if (curTxnStatus == null || curTxnStatus.isDone(true) || curTxnStatus.isRemote()) {
                return;
            }
        } catch (InterruptedException e) {
            throw new TeamRepositoryException(e);
        }
        final ConcurrentHashMap<I, ComputedValue<K, V>> map = inTransactionCache.get(curTxnStatus.getId());
        if (map == null) {
            return;
        }
        for (Iterator<ComputedValue<K, V>> iterator = map.values().iterator(); iterator.hasNext();) {
            ComputedValue<K, V> cv = iterator.next();
            if (matcher.matches(cv.getKey())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void invalidateAllInTxn(ITransactionStatus curTxnStatus) throws TeamRepositoryException {
        ITransactionalCache<K , V, C> c = this.cache;
        if (c != null) {
            c.invalidateAllInTxn(curTxnStatus);
            return;
        }
        // Empties the transaction's map rather than removing it.
        clearCache(curTxnStatus);
    }

    @Override
    public void putIfAbsent(K key, V value) throws TeamRepositoryException {
        ITransactionalCache<K, V, C> c = this.cache;
        if (c != null) {
            c.putIfAbsent(key, value);
            return;
        }
        // No global cache
    }

    @Override
    public void invalidateGlobalValue(K key) throws TeamRepositoryException {
        ITransactionalCache<K, V, C> c = this.cache;
        if (c != null) {
            c.invalidateGlobalValue(key);
            return;
        }
        // No global cache
    }

    
}
