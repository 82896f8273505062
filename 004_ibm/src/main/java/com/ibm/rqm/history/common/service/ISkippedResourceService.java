package com.ibm.rqm.history.common.service;

import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.history.common.ISkippedResource;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.ArrayList;
import java.util.List;

public interface ISkippedResourceService extends IPagedSearchService {
    public ISkippedResource save(ISkippedResource skippedResource) throws TeamRepositoryException;

    public IPredicate getFilterPredicate(IQuery query, ArrayList<Object> params, IProjectAreaHandle[] projectAreas, String uri,
            boolean filterPastStates, String type, UUID itemId, UUID contextId, String stateName, String owner, Long minStartId, Long maxStartId,
            String additionalInfo, int resultLimit, String sortKey) throws TeamRepositoryException;

    public ISkippedResource getSkippedResource(UUID itemId, UUID contextId, String type) throws TeamRepositoryException;
    
    public List<ISkippedResource> findSkippedResources(UUID startId, UUID endId, String type) throws TeamRepositoryException;

    public void archiveSkippedResourceForPreviousState(ISkippedResource skippedResource) throws TeamRepositoryException;
}
