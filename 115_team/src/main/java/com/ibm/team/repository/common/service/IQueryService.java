/*
 * Declares running item and data queries with a parameter array and a page size, and getting
 * further pages through fetchPage. Variants restrict a query to an array of context ids, ignore
 * permissions, or run uncommitted. Each method declares TeamRepositoryException.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
public interface IQueryService {

    /**
     * The parameters of a query that has none.
     */
    Object[] EMPTY_PARAMETERS = new Object[0];

    /**
     * Data queries return IDataQueryPage and item queries IItemQueryPage; each takes the query,
     * its parameter array and the page size, in that order.
     */
    IDataQueryPage queryData(IDataQuery query, Object[] parms, int pageSize) throws TeamRepositoryException;

    /**
     * Takes a UUID token instead of a query, with a start index and page size, and returns the
     * general IQueryPage.
     */
    IQueryPage fetchPage(UUID token, int startIndex, int pageSize) throws TeamRepositoryException;

    IItemQueryPage queryItemsPermissionsUnAware(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException;

    /**
     * The InContext forms add an array of context UUIDs after the page size.
     */
    IItemQueryPage queryItemsInContext(IItemQuery itemQuery, Object[] parms, int pageSize, UUID[] contextIds) throws TeamRepositoryException;

    IItemQueryPage queryItems(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException;

    IDataQueryPage queryDataInContext(IDataQuery dataQuery, Object[] parms, int pageSize, UUID[] contextIds) throws TeamRepositoryException;

    /**
     * The uncommitted forms take the same arguments as queryItems and queryData.
     */
    IItemQueryPage uncommittedQueryItems(IItemQuery query, Object[] parms, int pageSize) throws TeamRepositoryException;

    IDataQueryPage uncommittedQueryData(IDataQuery query, Object[] parms, int pageSize) throws TeamRepositoryException;
}
