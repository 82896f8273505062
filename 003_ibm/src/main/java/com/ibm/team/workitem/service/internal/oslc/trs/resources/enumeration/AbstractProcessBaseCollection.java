/*
 * Serves a collection of (project area id, item id) pairs in pages, and subclasses supply the
 * pairs, the cache id and the resource built for each pair. A request reaches a
 * BaseItemPagedResourceProvider through getQueryResultProvider. Its queryItems either reloads a
 * list from a shared static LRU cache using the result token parameter, or builds the list with
 * getBaseItems and caches it under a newly generated token. A QueryResultIterator hands that list
 * out in sublists from the request's start index. Each item taken becomes a resource through
 * createResolvedResult, and the token lets a later request page through the same cached list.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.ItemImpl;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.ResultSize;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractPagedResourcesProvider;
import com.ibm.team.workitem.service.internal.oslc.resources.IPagedResourcesProvider;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.util.LRUCache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * BaseItem Collection represents collection of extracted data of different
 * processes. It has the project id and item id
 * 
 */
public abstract class AbstractProcessBaseCollection extends ItemCollectionResource implements ICollectionResource {

    /**
     * Request parameters given at construction; the paging provider and getCurrentPage read these,
     * not the parameters passed to their callers.
     */
    private final RequestParameters fParams;

    private final IRepositoryItemService fRepositoryService;

    protected final IProcessServerService fProcessServerService;

    /**
     * Built on first use by getQueryResultProvider and kept, so repeated calls on one collection
     * share one provider and its query state.
     */
    private BaseItemPagedResourceProvider fBaseItemPagedResourcesProvider;

    /**
     * Shared by all instances; only the first non-null service given to a constructor is kept, and
     * it is handed to the cache when the cache is first created.
     */
    private static IDistributedOperationService fDistributedOperationService;

    /**
     * Pages through a list of resolved results.
     */
    private class QueryResultIterator implements IQueryResult<IResolvedResult<BaseItem>> {

        /**
         * The full list being paged; fCurrentResolvedResults is a sublist view of it for the
         * current page, and fIterator walks that view.
         */
        private final List<IResolvedResult<BaseItem>> fResolvedResults;

        private List<IResolvedResult<BaseItem>> fCurrentResolvedResults = null;

        private Iterator<IResolvedResult<BaseItem>> fIterator = null;

        /**
         * Index where the next page is cut; update advances it by the page size each time it cuts
         * a page.
         */
        private int fStartIndex;

        private int fPageSize;

        /**
         * Added to fPageSize on every update call after the first page exists; it is zero by
         * default, so the page size stays fixed unless a caller sets it.
         */
        private int fPageSizeIncrement;

        /**
         * Stored and returned by getLimit; the paging in update does not consult it.
         */
        private int fLimit;

        /**
         * Token under which the list is cached; set by queryItems and returned by getToken.
         */
        private UUID fToken;

        private ResultSize fResultSize = ResultSize.EMPTY; // TODO Should
                                                           // this be
                                                           // ResultSize.EXISTENTIAL?

        public QueryResultIterator(List<IResolvedResult<BaseItem>> resolvedResults) {
            // Defaults: start at the first item, 100 items per page, no growth and a limit of -1.
            fStartIndex = 0;
            fPageSize = 100;
            fPageSizeIncrement = 0;
            fLimit = -1;

            fResolvedResults = resolvedResults;
        }

        public void setStartIndex(int startIndex) {
            Assert.isLegal(startIndex >= 0);
            fStartIndex = startIndex;
        }

        public int getStartIndex() {
            return fStartIndex;
        }

        public void setPageSize(int size) {
            Assert.isLegal(size > 0);
            fPageSize = size;

        }

        public void setPageSizeIncrement(int increment) {
            Assert.isLegal(increment >= 0);
            fPageSizeIncrement = increment;
        }

        public void setLimit(int limit) {
            fLimit = limit;
        }

        public int getLimit() {
            return fLimit;
        }

        public void setToken(UUID token) {
            fToken = token;
        }

        /**
         * Every accessor calls update first, which cuts a new page when the current one is used
         * up, so hasNext and next run through the whole list from the start index on.
         */
        public boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException {
            update(monitor);
            return fIterator.hasNext();
        }

        public IResolvedResult<BaseItem> next(IProgressMonitor monitor) throws TeamRepositoryException {
            update(monitor);
            return fIterator.next();
        }

        /**
         * Returns what is left of the current page, or the whole following page if the current one
         * was already used up.
         */
        public List<IResolvedResult<BaseItem>> nextPage(IProgressMonitor monitor) throws TeamRepositoryException {
            update(monitor);
            ArrayList<IResolvedResult<BaseItem>> list = new ArrayList<IResolvedResult<BaseItem>>();
            while (fIterator.hasNext()) {
                list.add(fIterator.next());
            }
            return list;
        }

        public ResultSize getResultSize(IProgressMonitor monitor) throws TeamRepositoryException {
            update(monitor);
            return fResultSize;
        }

        public int getTotalSize(IProgressMonitor monitor) throws TeamRepositoryException {
            return getResultSize(monitor).getTotal();
        }

        public UUID getToken(IProgressMonitor monitor) throws TeamRepositoryException {
            update(monitor);
            return fToken;
        }

        /**
         * Builds pages lazily. The first call records a ResultSize from the page size and the list
         * length, and later calls add the increment to the page size. The loop then cuts a sublist
         * whenever there is none yet, or when the current one is exhausted and items remain.
         */
        private void update(IProgressMonitor monitor) throws TeamRepositoryException {
            int totalSize = fResolvedResults.size();
            if (fCurrentResolvedResults == null) {
                fResultSize = new ResultSize(fPageSize, totalSize, totalSize);
            } else {
                fPageSize += fPageSizeIncrement;
            }

            while (fIterator == null || (!fIterator.hasNext() && fStartIndex < totalSize)) {
                // Example with 250 items, page size 100 and start 0: pages are [0,100) and
                // [100,200), then the remaining 50 clamps the size to 50 for [200,250). The start
                // then equals 250, the loop stops and hasNext turns false.
                int from = Math.min(fStartIndex, totalSize);
                int remaining = totalSize - from;
                // The clamp keeps subList in bounds, and the smaller size stays in fPageSize for
                // later pages.
                if (remaining < fPageSize) {
                    fPageSize = remaining;
                }
                // With a start of 300 on 250 items, from is 250 and the size becomes 0, so the
                // start index does not move and the loop ends after one empty page.
                fCurrentResolvedResults = fResolvedResults.subList(from, from + fPageSize);

                fIterator = fCurrentResolvedResults.iterator();
                // Starting past the total yields an empty page.
                fStartIndex += fPageSize;
            }
        }
    }

    /**
     * Wraps one BaseItem as a query result with a fixed score of 0.
     */
    private class ResolvedResult implements IResolvedResult<BaseItem> {
        private BaseItem fBase;

        public ResolvedResult(BaseItem base) {
            fBase = base;
        }

        public BaseItem getItem() {
            return fBase;
        }

        public double getScore() {
            return 0;
        }

    }

    /*** Static members *******************************************************/

    private static LRUCache<UUID, List<BaseItem>> cache = null;

    /**
     * These constants configure the shared LRU cache when getBaseItemCache first creates it.
     */
    private static final int CACHE_EXPIRATION_INTERVAL = 10 * 60 * 1000; // 10
                                                                         // minutes
                                                                         //
                                                                         // TODO
                                                                         // Make
                                                                         // configurable
    private static final int CACHE_CHECK_INTERVAL = 5 * 60 * 1000; // 5 minutes
                                                                   // TODO
                                                                   // Make
                                                                   // configurable
    private static final int CACHE_SIZE = 2; // TODO Make configurable

    /*** Constructors *********************************************************/

    public AbstractProcessBaseCollection(ResourceContext context, RequestParameters params,
            IAuditableServer auditableServer, IRepositoryItemService repositoryService,
            IProcessServerService processServerService, IDistributedOperationService distributedOperationService) {
        // The parent receives only the context and the auditable server; every other argument is
        // null.
        super(context, null, null, null, auditableServer, null, null);
        fParams = params;
        fRepositoryService = repositoryService;
        fProcessServerService = processServerService;
        // Goes through a synchronized static setter because the service lives in a static field
        // shared by all instances.
        setDistributedOperationService(distributedOperationService);
    }

    /*** Methods ***************************************************************/

    public URI getNextPage(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The next link comes from the child resources built by the parent class; when there is
        // none, the RDF nil URI is returned, so the result is never null.
        ICollectionResult result = getChildResources(parameters);
        URI nextPage = result.getNextLink();
        if (nextPage == null) {
            nextPage = URI.create(RDFIdentifiers.NIL.toString());
        }
        return nextPage;
    }

    public URI getCurrentPage() throws TeamRepositoryException, BadRequestException {
        try {
            // Uses the resource URI string as the path and the stored parameters as the query;
            // this URI constructor quotes illegal characters, and a syntax failure yields null.
            return new URI(null, null, getURI().toString(), fParams.toQueryString(false), null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    protected IPagedResourcesProvider getQueryResultProvider(RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        if (fBaseItemPagedResourcesProvider == null) {
            fBaseItemPagedResourcesProvider = new BaseItemPagedResourceProvider(fParams);
        }
        return fBaseItemPagedResourcesProvider;
    }

    public String getETag() throws TeamRepositoryException, BadRequestException {
        // No entity tag is offered for this collection.
        return null;
    }

    // TODO Remove me see IContext
    private static synchronized void setDistributedOperationService(
            IDistributedOperationService distributedOperationService) {
        if (fDistributedOperationService == null) {
            fDistributedOperationService = distributedOperationService;
        }
    }

    private static synchronized <V> LRUCache<UUID, List<BaseItem>> getBaseItemCache(String cacheId)
            throws TeamRepositoryException {
        // The cache is created once for the whole class, using the cacheId of the first caller,
        // and later calls get that same instance whatever id they pass. It takes a UUID key
        // serializer and BaseItemCollectionSerializer for its values.
        if (cache == null) {
            cache = new LRUCache<UUID, List<BaseItem>>(CACHE_SIZE, CACHE_CHECK_INTERVAL, CACHE_EXPIRATION_INTERVAL,
                    fDistributedOperationService, cacheId, new UUIDKeySerializer(),
                    new BaseItemCollectionSerializer());
        }
        return cache;
    }

    protected IProcessConfigurationData getProcessConfigurationData(IProjectAreaHandle projectAreaHandle,
            String entry) throws TeamRepositoryException {
        // Loads the complete project area, gets its server process and returns the project
        // configuration data for the given entry id; subclasses use this to read process-defined
        // data.
        IProcessArea projectAreaWorkingCopy = (IProcessArea) fRepositoryService.fetchItem(projectAreaHandle,
                IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = fProcessServerService.getServerProcess(projectAreaWorkingCopy);
        return serverProcess.getProjectConfigurationData(entry);

    }

    /**
     * 
     * @return a <strong>Unique</strong> Id for the element used by the cache to
     *         avoid conflicts
     * 
     */

    protected abstract String getCacheUniqueId();

    /**
     * Retrieves the base items according to the process
     * 
     * @param parameters
     *            the request parameters
     * @return the base items
     * @throws TeamRepositoryException
     * @throws BadRequestException
     */

    protected abstract ArrayList<BaseItem> getBaseItems(RequestParameters parameters) throws TeamRepositoryException,
            BadRequestException;

    /**
     * Creates the resource
     * 
     * @return the resolved resource
     * @throws TeamRepositoryException
     */

    protected abstract IResolvedResult<IResource> createResolvedResult(String projectId, String itemId)
            throws TeamRepositoryException;

    /*** Inner classes *******************************************************/

    private class BaseItemPagedResourceProvider extends AbstractPagedResourcesProvider<BaseItem> {

        /**
         * Built once by getQueryResult and reused for every hasNext, next and token lookup of this
         * provider.
         */
        private IQueryResult<IResolvedResult<BaseItem>> fQueryResults;

        protected BaseItemPagedResourceProvider(RequestParameters parameters) throws TeamRepositoryException,
                BadRequestException {
            super(null, parameters);
        }

        protected IQueryResult<IResolvedResult<BaseItem>> queryItems(RequestParameters parameters)
                throws TeamRepositoryException, BadRequestException {
            List<BaseItem> bases = null;
            // Reads the token from the provider's own parameters; a missing or unparsable token
            // leaves bases null, so a fresh list is built.
            IRequestParameter tokenParameter = getParameters().getParameter(RTCIdentifiers.PARAM_RESULT_TOKEN);
            UUID token = null;
            if (tokenParameter != null) {
                token = ResourceUtils.getUUID(tokenParameter.getValue());
                if (token != null) {
                    bases = getBaseItemCache(getCacheUniqueId()).getResultsFromCache(token);
                }
            }

            // Synchronizing on the shared cache makes concurrent requests build and store their
            // lists one at a time; this also covers a token whose list is no longer cached.
            LRUCache<UUID, List<BaseItem>> cache = getBaseItemCache(getCacheUniqueId());
            synchronized (cache) {
                if (bases == null) {

                    bases = getBaseItems(getParameters());

                    // A new token is generated for each rebuilt list, replacing any token from the
                    // request, and the list is cached under it.
                    token = UUID.generate();
                    cache.cacheResult(token, bases);
                }
            }

            List<IResolvedResult<BaseItem>> resources = new ArrayList<IResolvedResult<BaseItem>>();
            for (BaseItem base : bases) {
                resources.add(new ResolvedResult(base));
            }

            // Each BaseItem becomes a ResolvedResult, and the token is attached so page links can
            // point back to this cached list.
            QueryResultIterator result = new QueryResultIterator(resources);
            if (token != null) {
                result.setToken(token);
            }
            return result;
        }

        private IQueryResult<IResolvedResult<BaseItem>> getQueryResult() throws TeamRepositoryException,
                BadRequestException {
            // Page size and start index must be set before the first hasNext or next, because
            // update cuts the first page from them on its first call.
            if (fQueryResults == null) {
                fQueryResults = queryItems(getParameters());
                fQueryResults.setPageSize(getPageSize());
                fQueryResults.setStartIndex(getStartIndex());
            }
            return fQueryResults;
        }

        public boolean hasNext() throws TeamRepositoryException, BadRequestException {
            // An item is offered only if the list has more and fewer than a page's worth have been
            // taken since the start index, counted by the parent's next index.
            if (getQueryResult().hasNext(null) && getNextIndex() - getStartIndex() < getPageSize()) {
                return true;
            }
            return false;
        }

        protected IResolvedResult<BaseItem> readNext() throws TeamRepositoryException, BadRequestException {
            return hasNext() ? getQueryResult().next(null) : null;
        }

        public UUID getCurrentPage() throws TeamRepositoryException, BadRequestException {
            return getQueryResult().getToken(null);
        }

        public UUID getNextPage() throws TeamRepositoryException, BadRequestException {

            // XXX Devise a better mechanism to avoid this iteration on the
            // results just to retrieve the result token
            while (hasNext()) {
                // Drains the rest of this page so the list iterator sits at the page end; if items
                // remain past it, the same token is returned for the following request, otherwise
                // null.
                next();
            }

            return (getQueryResult().hasNext(null)) ? getQueryResult().getToken(null) : null;
        }

        public IResolvedResult<IResource> next() throws TeamRepositoryException, BadRequestException {
            IResolvedResult<BaseItem> next = readNext();

            if (next != null) {
                // Advances the next index that hasNext compares against the page size.
                updateNextIndex(getNextIndex() + 1);
            }
            String itemId = ((BaseItem) next.getItem()).getId();

            URI itemIdURI = null;
            try {
                // Treats the id as a URI path so that illegal characters are quoted.
                // ResourceUtils.createURI is the fallback on a syntax error, and the original id
                // is kept if that fallback returns null.
                itemIdURI = new URI(null, null, itemId, null);
            } catch (URISyntaxException us) {
                itemIdURI = ResourceUtils.createURI(itemId);
            }
            if (itemIdURI != null) {
                itemId = itemIdURI.toString();
            }
            // The subclass turns the project area id and the encoded item id into the resource
            // returned to the caller.
            return createResolvedResult(next.getItem().getProjectAreaId(), itemId);
        }

        public int getTotalSize() throws TeamRepositoryException, BadRequestException {
            return getQueryResult().getResultSize(null).getTotal();
        }

    }

    /**
     * Class that stores the collection element
     * 
     * 
     */
    public static class BaseItem extends ItemImpl implements Serializable {
        private static final long serialVersionUID = 7014009243875911802L;

        /**
         * Holds only a project area id and an item id, and the writeObject and readObject pair
         * below serializes just these two strings.
         */
        private String fProjectAreaId;

        private String fId;

        public BaseItem(String projectAreaId, String id) {
            fProjectAreaId = projectAreaId;
            fId = id;

        }

        public String getProjectAreaId() {
            return fProjectAreaId;
        }

        public String getId() {
            return fId;
        }

        // Implements custom serialization
        private void writeObject(ObjectOutputStream out) throws IOException {
            // Writes the two fields in a fixed order that readObject reads back; a change to one
            // method needs the same change in the other.
            out.writeObject(fProjectAreaId);
            out.writeObject(fId);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            fProjectAreaId = (String) in.readObject();
            fId = (String) in.readObject();
        }

        /**
         * These flags report false for every capability the item model asks about.
         */
        public boolean isAuditable() {
            return false;
        }

        public boolean isUnmanaged() {
            return false;
        }

        public boolean isSimple() {
            return false;
        }

        public boolean isConfigurationAware() {
            return false;
        }

    }

}
