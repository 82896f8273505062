/*
 * Adapts a map from the distributed data service to the repository's map interface. Each call is
 * forwarded unchanged, and DistributedOperationException is rethrown as TeamRepositoryException
 * with the original as its cause. The wrapper holds no state besides the wrapped map.
 */
package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

/**
 * Object to wrap an {@link IDistributedMap} into an
 * {@link IDistributedOperationService.IDistributedMap} which works with {@link TeamRepositoryException}s
 */
public class RepoDistributedMapWrapper<K, V> implements
		IDistributedOperationService.IDistributedMap<K, V> {
	private final IDistributedMap<K, V, DistributedOperationException> distributedMap;

	public RepoDistributedMapWrapper(
			IDistributedMap<K, V, DistributedOperationException> cache) {
		this.distributedMap = cache;
	}

	/**
	 * No checked exception is translated here; the call is forwarded directly.
	 */
	public void destroy() {
		distributedMap.destroy();	
	}

	public V get(K key) throws TeamRepositoryException {
		try {
			return distributedMap.get(key);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Unlike the other methods, this catches every Exception, so unchecked failures also reach the
	 * caller as TeamRepositoryException.
	 */
	public V putIfAbsent(K key, V value) throws TeamRepositoryException {
		try {
			return distributedMap.putIfAbsent(key, value);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		} 
	}

	/**
	 * Conditional removal: the boolean reports whether the backing map removed the pair.
	 */
	public boolean remove(K key, V value) throws TeamRepositoryException {
		try {
			return distributedMap.remove(key, value);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Returns whatever the backing map reports as the removed value.
	 */
	public V remove(K key) throws TeamRepositoryException {
		try {
			return distributedMap.remove(key);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public boolean replace(K key, V oldValue, V newValue) throws TeamRepositoryException {
		try {
			return distributedMap.replace(key, oldValue, newValue);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

}
