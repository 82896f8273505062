/*
 * Runs item queries and data queries with positional parameter arrays, returning an
 * IItemQueryResult or an IDataQueryResult. The variants differ in name or by an extra array of
 * context UUIDs. A query without parameters takes EMPTY_PARAMETERS.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
public interface IServerQueryService {

    /**
     * The parameters of a query that has none.
     */
    Object[] EMPTY_PARAMETERS = new Object[0];

    IItemQueryResult queryItemsPermissionsUnAware(IItemQuery itemQuery, Object[] parameters) throws TeamRepositoryException;

    IItemQueryResult queryItems(IItemQuery query, Object[] parms) throws TeamRepositoryException;

    IDataQueryResult queryData(IDataQuery query, Object[] parms) throws TeamRepositoryException;

    /**
     * Takes the same inputs as queryData plus an array of context UUIDs. queryItemsInContext below
     * adds the same array to item queries.
     */
    IDataQueryResult queryDataInContext(IDataQuery dataQuery, Object[] parms, UUID[] contextIds) throws TeamRepositoryException;

    IItemQueryResult queryItemsInContext(IItemQuery itemQuery, Object[] parameters, UUID[] contextIds) throws TeamRepositoryException;

    IDataQueryResult uncommittedQueryData(IDataQuery query, Object[] parms) throws TeamRepositoryException;

    IItemQueryResult uncommittedQueryItems(IItemQuery query, Object[] parms) throws TeamRepositoryException;
}
