/*
 * Wraps another IServerQueryService and forwards each query method to it unchanged, after running
 * an inherited check from AbstractSercureQueryService. Query methods pass the query to
 * checkQueryAllowed; the in-context variants also pass the context ids to
 * checkIsUserMemberInContext; the permissions-unaware item query runs only checkCaller. Any
 * exception thrown by a check ends the call before the wrapped service sees it.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

/**
 * Authorizes access to the query functionality
 */
public class SecureServerQueryService extends AbstractSercureQueryService implements IServerQueryService {
    
    /**
     * The wrapped service that every query method ends in; it is set once by casting the untyped
     * constructor argument, so a service of another type fails at construction with
     * ClassCastException rather than at the first query.
     */
    private final IServerQueryService delegate;
    
    SecureServerQueryService(Object service, IReadOnlyContextManagerService contextManager, String dependentComponentId) {
        super(contextManager, dependentComponentId);
        this.delegate = (IServerQueryService)service;
    }

    public IDataQueryResult queryData(IDataQuery dataQuery, Object[] dataQueryParameters) throws TeamRepositoryException {
        checkQueryAllowed(dataQuery);
        return delegate.queryData(dataQuery, dataQueryParameters);
    }

    public IDataQueryResult queryDataInContext(IDataQuery dataQuery,
            Object[] dataQueryParameters, UUID[] contextIds)
            throws TeamRepositoryException {
        checkQueryAllowed(dataQuery);
        // The membership check on contextIds runs only after the query check has passed, and the
        // delegate is reached only if both return normally.
        checkIsUserMemberInContext(contextIds);
        return delegate.queryDataInContext(dataQuery, dataQueryParameters, contextIds);
    }

    public IItemQueryResult queryItems(IItemQuery itemQuery,
            Object[] itemQueryParameters) throws TeamRepositoryException {
        checkQueryAllowed(itemQuery);
        return delegate.queryItems(itemQuery, itemQueryParameters);
    }

    public IItemQueryResult queryItemsInContext(IItemQuery itemQuery,
            Object[] itemQueryParameters, UUID[] contextIds)
            throws TeamRepositoryException {
        checkQueryAllowed(itemQuery);
        checkIsUserMemberInContext(contextIds);
        return delegate.queryItemsInContext(itemQuery, itemQueryParameters, contextIds);
    }

    public IItemQueryResult queryItemsPermissionsUnAware(IItemQuery itemQuery,
            Object[] itemQueryParameters) throws TeamRepositoryException {
        // Here the query object is not handed to any check; only checkCaller guards this path
        // before forwarding.
        checkCaller();
        return delegate.queryItemsPermissionsUnAware(itemQuery, itemQueryParameters);
    }

    /**{@inheritDoc}*/
    public IDataQueryResult uncommittedQueryData(IDataQuery dataQuery, Object[] params)
            throws TeamRepositoryException
    {
        checkQueryAllowed(dataQuery);
        return delegate.uncommittedQueryData(dataQuery, params);
    }

    /**{@inheritDoc}*/
    public IItemQueryResult uncommittedQueryItems(IItemQuery query, Object[] params)
            throws TeamRepositoryException
    {
        checkQueryAllowed(query);
        return delegate.uncommittedQueryItems(query, params);
    }
}
