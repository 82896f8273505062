/*
 * Adapts a single shared value from the distributed data service to the repository's value
 * interface. get, compareAndSet and destroy are forwarded unchanged, and
 * DistributedOperationException is rethrown as TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;

public class RepoDistributedValueWrapper<V> implements IDistributedOperationService.IDistributedValue<V> {
	private final IDistributedValue<V, DistributedOperationException> value;

	public RepoDistributedValueWrapper(
			IDistributedValue<V, DistributedOperationException> value) {
		this.value = value;
	}

	/**
	 * Returns the backing value's result unchanged, so false means the stored value did not match
	 * oldValue.
	 */
	public boolean compareAndSet(V oldValue, V newValue) throws TeamRepositoryException {
		try {
			return value.compareAndSet(oldValue, newValue);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public V get() throws TeamRepositoryException {
		try {
			return value.get();
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void destroy() throws TeamRepositoryException {
		try {
			value.destroy();
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}
}
