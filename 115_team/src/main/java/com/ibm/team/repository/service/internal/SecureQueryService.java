/*
 * Wraps another query service: each query method first runs a check inherited from
 * AbstractSercureQueryService, then forwards the same arguments to the delegate and returns its
 * page unchanged. A failing check throws before the delegate is reached, so no query runs. The
 * context variants run two checks in order: the query check, then the membership check for the
 * given context ids. fetchPage forwards without a check of its own.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.service.IQueryService;

/**
 * Authorizes access to the paged query service, as {@link SecureServerQueryService} does for the
 * server query service: queries on application-managed item types only from their own component
 * (never remote), context queries only for members of the contexts, the permission-unaware query
 * only for permitted callers.
 */
public class SecureQueryService extends AbstractSercureQueryService implements IQueryService {

    /**
     * The service that runs queries once the checks pass; set once, in the constructor.
     */
    private final IQueryService delegate;

    /**
     * Package-private, so instances are made by code in this package; the context manager and
     * component id are handed to the base class.
     */
    SecureQueryService(IQueryService service, IReadOnlyContextManagerService contextManager, String dependentComponentId) {
        super(contextManager, dependentComponentId);
        this.delegate = service;
    }

    public IDataQueryPage queryData(IDataQuery query, Object[] parms, int pageSize) throws TeamRepositoryException {
        checkQueryAllowed(query);
        return delegate.queryData(query, parms, pageSize);
    }

    /**
     * A page of a result already computed by an allowed query.
     */
    public IQueryPage fetchPage(UUID token, int startIndex, int pageSize) throws TeamRepositoryException {
        // Takes only the token of an earlier query and has no query object to check, so it is
        // forwarded directly.
        return delegate.fetchPage(token, startIndex, pageSize);
    }

    public IItemQueryPage queryItemsPermissionsUnAware(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException {
        // Only the caller is checked here; the query itself is not passed to checkQueryAllowed.
        checkCaller();
        return delegate.queryItemsPermissionsUnAware(query, parms, pageSize);
    }

    public IItemQueryPage queryItemsInContext(IItemQuery itemQuery, Object[] parms, int pageSize, UUID[] contextIds) throws TeamRepositoryException {
        // The query check comes first, so a disallowed query fails even for a member of the
        // contexts.
        checkQueryAllowed(itemQuery);
        checkIsUserMemberInContext(contextIds);
        return delegate.queryItemsInContext(itemQuery, parms, pageSize, contextIds);
    }

    public IItemQueryPage queryItems(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException {
        checkQueryAllowed(query);
        return delegate.queryItems(query, parms, pageSize);
    }

    public IDataQueryPage queryDataInContext(IDataQuery dataQuery, Object[] parms, int pageSize, UUID[] contextIds) throws TeamRepositoryException {
        checkQueryAllowed(dataQuery);
        checkIsUserMemberInContext(contextIds);
        return delegate.queryDataInContext(dataQuery, parms, pageSize, contextIds);
    }

    /**
     * The uncommitted variants get the same query check as the committed ones.
     */
    public IItemQueryPage uncommittedQueryItems(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException {
        checkQueryAllowed(query);
        return delegate.uncommittedQueryItems(query, parms, pageSize);
    }

    public IDataQueryPage uncommittedQueryData(IDataQuery query, Object[] parms, int pageSize) throws TeamRepositoryException {
        checkQueryAllowed(query);
        return delegate.uncommittedQueryData(query, parms, pageSize);
    }
}
