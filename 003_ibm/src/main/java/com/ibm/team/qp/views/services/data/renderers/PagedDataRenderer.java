package com.ibm.team.qp.views.services.data.renderers;

import javax.servlet.http.HttpServletResponse;

import com.ibm.team.qp.data.providers.IDataProvider;
import com.ibm.team.qp.data.providers.IDataProvider.PagedDataProviderParams;
import com.ibm.team.qp.data.providers.PagedData;
import com.ibm.team.qp.server.HttpException;
import com.ibm.team.qp.server.ISessionContext;
import com.ibm.team.qp.services.AbstractDeclarativeService;
import com.ibm.team.qp.views.services.data.IRenderer;
import com.ibm.team.qp.views.services.data.IRequest;
import com.ibm.team.qp.views.services.data.IResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

/**
 * Base renderer class to provide common functionality when rendering paged data.
 * Request parameters are validated according to pageSize, limit and startIndex.
 */
public abstract class PagedDataRenderer extends AbstractDeclarativeService implements IRenderer  {
    /**
     * The maximum number of results that can be returned.
     */
    public static final int MAX_LIMIT = 1000;
    /**
     * The default page size with which to return results.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    /**
     * Validation runs first, so all the parameter rules below hold before any data is fetched. A
     * request with a token pages through an existing result set, and one without a token starts a
     * new query.
     */
    public IResponse render(IRequest request, ISessionContext sessionContext) throws TeamRepositoryException, HttpException {
        validateRequest(request);
        // If a token is set then we'll assume it is a next/previous query
        PagedData<IWorkItemHandle> pagedData = isPageRequest(request) ? getPagedData(request, sessionContext) :
            getData(request, new IDataProvider.DataProviderCriteria().pageSize(getPageSize(request)).limit(getLimit(request)),
                    sessionContext);

        return convertPagedDataToResponse(pagedData, request, sessionContext);
    }
    /**
     * To avoid requesting a next page when the next page doesn't exist, the last page of data has to be
     * calculated (and more data retrieved) when startIndex + pageSize is a multiple of limit.
     * In these cases we have to retrieve a larger results set and then
     * show a subset of the data. e.g. limit = 500 and startIndex = 250.      
     * @param request the request
     * @param sessionContext the session
     * @return a paged data instance representing the page of data to return
     * @throws TeamRepositoryException 
     * @throws HttpException 
     */
    private PagedData<IWorkItemHandle> getPagedData(IRequest request, ISessionContext sessionContext) throws TeamRepositoryException, HttpException {
        int startIndex = getStartIndex(request);
        int limit = getLimit(request);
        int pageSize = getPageSize(request);
        // ping the dataprovider for the desired page (startIndex) from the desired result set (token)
        if ((startIndex + pageSize) % limit == 0) {
            return getLastPage(request, startIndex, pageSize, limit, sessionContext);
        }
        else {
            // return the requested page
            PagedDataProviderParams getPagedDataParams = new PagedDataProviderParams().pageSize(pageSize)
                    .startIndex(startIndex).queryToken(UUID.valueOf(request.getParameter("token")));
            return getDeclarativeService(IDataProvider.class).getPagedData(
                    getPagedDataParams, sessionContext.getServiceProvider());
        }
    }
    /**
     * Calculate the nextPageToken by querying for the result set beyond the current page. limit needs to be
     * set to a larger value (algorithmically if startIndex + pageSize is a multiple of limit) thereby creating
     * a larger query token and a result set (of query ids) that contains more than requested. 
     * The nextPageToken is returned only if the next page contains more data than requested. 
     * @param request
     * @param startIndex
     * @param pageSize
     * @param limit
     * @param sessionContext
     * @return a paged data instance representing the page of data to return
     * @throws TeamRepositoryException
     * @throws HttpException
     */
    private PagedData<IWorkItemHandle> getLastPage(IRequest request, int startIndex, int pageSize,
     int limit, ISessionContext sessionContext)
        throws TeamRepositoryException, HttpException {
        PagedDataProviderParams params = new PagedDataProviderParams().pageSize(pageSize)
            .startIndex(startIndex).queryToken(UUID.valueOf(request.getParameter("token")));
        
        PagedData<IWorkItemHandle> lastPageData = getDeclarativeService(IDataProvider.class).getPagedData(
                params, sessionContext.getServiceProvider());
        // If limit is divisible by pageSize and startIndex + pageSize is a multiple of limit
        // then we weren't sure if there was really a last page. See if there is a next page and 
        // if data on it exists.
        if (lastPageData.getLimit() % limit == 0) {                    
            // Set limit beyond the current last page. Page size is the same.
            PagedData<IWorkItemHandle> nextPageData = getData(request,
                new IDataProvider.DataProviderCriteria().pageSize(pageSize)
                    .limit(startIndex + pageSize + limit), sessionContext);
            // Create a new page builder for the last page
            PagedData.PagedDataBuilder<IWorkItemHandle> builder = (PagedData.PagedDataBuilder<IWorkItemHandle>)new
                PagedData.PagedDataBuilder<IWorkItemHandle>().data(lastPageData.getData())
                .currentPageStartIndex(startIndex).limit(nextPageData.getLimit());

            // A larger result set shows there is data beyond this page, so the next page links to
            // the larger set's token.
            if (nextPageData.getLimit() > lastPageData.getLimit()) {
                // The larger result set contains more data, so mark that a next page exists.
                builder.hasNextPage(true).nextPageStartIndex(startIndex + pageSize).
                    nextPageToken(nextPageData.getNextPageToken());                  
            }
            lastPageData = builder.build();
        }
        return lastPageData;
    }
    /**
     * Validates the limit, pageSize and startIndex request parameters.
     * limit needs to be divisible by pageSize, and 
     * pageSize needs to be less than limit. startindex must be present when
     * a token param is present and needs to be a multiple of pagesize.  
     * @param request
     */
    protected void validateRequest(IRequest request) throws HttpException {
        int limit = getLimit(request);
        int pageSize = getPageSize(request);
            
        // pageSize must be smaller than limit and divide it evenly. For example, pageSize 50 with
        // limit 1000 is accepted, but 300 is not. A pageSize of 0 is caught by the first test, so
        // the modulo never divides by zero.
        if ((pageSize >= limit) || (limit % pageSize != 0)) {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getString("RequestParameters.INVALID_PAGE_SIZE"), pageSize, limit));            //$NON-NLS-1$
        }
        if (request.isParameterSet("token")) { //$NON-NLS-1$
            if (!request.isParameterSet("startIndex")) { //$NON-NLS-1$
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getString("RequestParameters.MISSING_PARAM"), "startIndex")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                // the start index can only be a multiple of page size (no magic start indexes)
                int startIndex = getStartIndex(request);
                // Start indexes must lie on page boundaries, so 100 is valid with pageSize 50 but
                // 120 is not.
                if (startIndex % pageSize != 0) {
                    throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getString("RequestParameters.INVALID_START_INDEX"), startIndex, pageSize));        //$NON-NLS-1$
                }
            }
        }
    }
    protected int getLimit(IRequest request) {
        // The limit is capped at MAX_LIMIT. A non-numeric limit throws NumberFormatException here,
        // not an HttpException.
        return (request.isParameterSet("limit")) ? Math.min(Integer.parseInt(request.getParameter("limit")),    //$NON-NLS-1$//$NON-NLS-2$
                MAX_LIMIT) : MAX_LIMIT;
    }

    protected int getPageSize(IRequest request) throws HttpException {
        int pageSize = DEFAULT_PAGE_SIZE;
        try {
            String pageSizeStr = request.getParameter("pageSize");     //$NON-NLS-1$
            if (pageSizeStr != null) {
                pageSize = Integer.parseInt(pageSizeStr);
            }
        } catch (NumberFormatException e) {
            // getLimit is evaluated here only to fill in the error message.
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getString("RequestParameters.INVALID_PAGE_SIZE"), request.getParameter("pageSize"), getLimit(request)));                //$NON-NLS-1$ //$NON-NLS-2$
        }
        return pageSize;
    }

    protected int getStartIndex(IRequest request) {
        // Callers only reach this after validateRequest has confirmed startIndex is set when a
        // token is present.
        return Integer.parseInt(request.getParameter("startIndex"));    //$NON-NLS-1$
    }
    
    protected boolean isPageRequest(IRequest request) {
        return request.isParameterSet("token"); //$NON-NLS-1$
    }
    /**
     * Build up the sort criteria that the data provider can use later on
     * 
     * @param request
     * @param criteria
     * @param sessionContext
     * @return DataProviderCriteria with sort criteria set.
     * @throws HttpException 
     */
    protected IDataProvider.DataProviderCriteria buildSortCriteria(IRequest request,
            IDataProvider.DataProviderCriteria criteria,
            ISessionContext sessionContext) throws HttpException {
        if (request.isParameterSet("sortBy")) {    //$NON-NLS-1$ 
            String[] sortBy = request.getParameterValues("sortBy");    //$NON-NLS-1$
            String[] sortDirections = request.getParameterValues("sortDirections");    //$NON-NLS-1$
            // Each sortBy value needs a matching direction at the same position.
            if (sortDirections == null ||
                (sortBy.length != sortDirections.length)) {            
                throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, 
                        NLS.bind(Messages.getString("RequestParameters.INVALID_SORT_PARAMETERS"), "sortBy", "sortDirections"));    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else {
                for (int i = 0; i < sortBy.length; i++) {
                    // Any direction other than "true", ignoring case, parses as false.
                    criteria = criteria.sort(Boolean.parseBoolean(sortDirections[i]), sortBy[i]); 
                }
            }
        }    
        return criteria;

    }
    /**
    * Should return appropriate request data based upon the user specified limit and pagesize
    * @throws HttpException 
    */
    protected abstract PagedData<IWorkItemHandle> getData(IRequest request,
            IDataProvider.DataProviderCriteria criteria, ISessionContext sc) throws TeamRepositoryException, HttpException;
    
    /**
     * Converts a PagedData instance to an IResponse instance to be returned to the client.
     * @param pagedData the paged data instance to be returned to the client. 
     * @param request
     * @param sessionContext
     * @return IResponse instance to return to the user.
     * @throws HttpException 
     * @throws TeamRepositoryException 
     */
    protected abstract IResponse convertPagedDataToResponse(
            PagedData<IWorkItemHandle> pagedData, IRequest request,
            ISessionContext sessionContext) throws TeamRepositoryException, HttpException;
}
