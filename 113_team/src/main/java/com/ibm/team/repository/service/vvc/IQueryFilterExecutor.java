/*
 * Defines a check of whether an artifact, named by its storage and component URIs, falls within a
 * query filter's scope, either singly or in bulk.
 */
package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IQueryFilterExecutor {
    boolean checkQueryScopeFor(String artifactStorageURI, String componentURI) throws TeamRepositoryException;
    List<IQueryFilterExecutorBulkElement> checkQueryScopeFor(List<IQueryFilterExecutorBulkElement> bulkElements) throws TeamRepositoryException;
}
