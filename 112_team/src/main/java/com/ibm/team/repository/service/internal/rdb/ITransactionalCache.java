package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Cache that tracks invalidations and replacements occurring within a transaction.
 */
public interface ITransactionalCache<K,V,C> {
	
	/**
	 * Predicate used by the matching invalidation methods to select cache keys.
	 */
	public interface KeyMatcher<K1> {
		public boolean matches(K1 key); 
	}

	/**
	 * Enforced default value for transactional caches
	 * @param key
	 * @param context
	 * @param status
	 * @return value
	 */
	Future<V> get(K key, C context, ITransactionStatus status) throws TeamRepositoryException;
	
	/**
	 * <p>Enforced default value for transactional caches
	 * <p><b>WARNING!</b>
	 * <p>This method is intended for cases where caches are used purely for optimization
	 * of read performance.
	 * @param key
	 * @param context
	 * @param status
	 * @return value
	 */
	V getComplete(K key, C context, ITransactionStatus status) throws TeamRepositoryException;
	
	/**
	 * Gets Futures which will eventually return the values associated with the given keys in this cache,
	 * unless <code>status</code> has visibility to an uncommitted update of the value associated with a
	 * given key.
	 * <p>
	 * This method has default value when caching.
	 * @param key keys for the values to be returned
	 * @param context argument used to compute the value if it is not yet present in this cache.
	 * @param status indicates the transaction which may have visibility on uncommitted entries
	 * @return Futures that will eventually have the values
	 */
	List<Future<V>> get(Collection<? extends K> key, C context, ITransactionStatus status) throws TeamRepositoryException;
	
	/**
	 * Returns the value associated with <code>key</code> in this cache if there is a version available to <code>status</code> 
	 * and there is a reasonable expectation of completion, or <code>null</code> if there is no cached value.  Value may be
	 * a future so care is needed. 
	 * 
	 * @param key
	 * @param status indicates the transaction which may have visibility on uncommitted entries
	 * @return possible null value
	 */
	IFutureValue<V> getIfPresent(K key, ITransactionStatus status) throws TeamRepositoryException;
		
	/**
	 * Invalidates a key with respect to a transaction, that is the invalidation will be
	 * immediately visible on <code>status</code> but anyone talking to this cache trying
	 * to read the current value will be blocked until this transaction completes.
	 * @param key
	 * @param status
	 */
	void invalidateInTxn(K key, ITransactionStatus status) throws TeamRepositoryException;
	
	/**
	 * Makes the value visible to the given transaction only, with the same blocking for other
	 * readers as invalidateInTxn until that transaction completes.
	 */
	void replaceInTxn(K key, V value, ITransactionStatus status) throws TeamRepositoryException;
	
	/**
	 * This is like {@link #invalidateInTxn(Object, ITransactionStatus)} but it allows
	 * using a matcher for the key to find the entries that need to be invalidated. This 
	 * is very inefficient, prefer the first method if you have a simple key.
	 * @param matcher used to identify keys that need to be invalidated
	 * @param status
	 */
	void invalidateInTxnIfMatching(KeyMatcher<K> matcher, ITransactionStatus status) throws TeamRepositoryException;
	
	/**
	 * This is like {@link #invalidateInTxn(Object, ITransactionStatus)} but it allows
	 * using a matcher for the key to find the entries that need to be invalidated. This 
	 * is very inefficient, prefer the first method if you have a simple key.
	 * @param matcher used to identify keys that need to be invalidated
	 * @param status
	 */
	void invalidateInTxnIfMatching(KeyMatcher<K> matcher, K aNewKey, ITransactionStatus status) throws TeamRepositoryException;

	/**
	 * Drops the value of the key for every transaction (outside of any transaction), e.g. when
	 * another node changed it.
	 */
	void invalidate(K key) throws TeamRepositoryException;

	/**
	 * Drops every value for every transaction.
	 */
	void invalidateAll() throws TeamRepositoryException;
		
}
