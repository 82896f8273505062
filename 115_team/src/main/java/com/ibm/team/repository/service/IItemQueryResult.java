/*
 * Extends IQueryResult with reads of item handles: one at a time, a counted batch, or all as a
 * list or array. The server query service's item queries and fetchDeletedItems return it.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IQueryResult;
import java.util.List;
public interface IItemQueryResult extends IQueryResult {

    IItemHandle nextHandle() throws TeamRepositoryException;

    List<IItemHandle> toList() throws TeamRepositoryException;

    IItemHandle[] nextHandles(int count) throws TeamRepositoryException;

    IItemHandle[] toHandleArray() throws TeamRepositoryException;
}
