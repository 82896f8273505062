/*
 * Declares the repository lock id, whether to check lock ids, and a maximum connection age in
 * milliseconds.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
public interface IRepoLockService {

    String getRepoLockId() throws InternalRepositoryException;

    boolean shouldCheckRepoLockIds() throws InternalRepositoryException;

    long getConnectionMaxAgeInMs();
}
