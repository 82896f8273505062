/*
 * Keeps contribution trees, keyed by global configuration URI, in a size-bounded LRU in-memory
 * cache backed by one repository item per URI, whose JSON content holds the tree. Saving turns a
 * tree into JSON, stores that as content, creates or updates the item with retries, and only then
 * puts an immutable deep copy into the in-memory cache. Reads go through the cache, whose
 * computeValueForKey override finds the item, fetches and parses its JSON back into a tree and
 * wraps it immutably. URI-valued JSON properties pass through the JPI mapping service on both the
 * write and the read path when it has mappings. activate must run before any call that touches the
 * in-memory cache, since it is the only place that creates it.
 */
package com.ibm.team.gc.sdk.service.internal;

import com.ibm.team.gc.sdk.common.AbstractCache;
import com.ibm.team.gc.sdk.common.CacheProperties;
import com.ibm.team.gc.sdk.common.JsonJpiMapper;
import com.ibm.team.gc.sdk.common.ServiceCallArguments;
import com.ibm.team.gc.sdk.common.ServiceCallMonitor;
import com.ibm.team.gc.sdk.common.metrics.IRepositoryBackedCacheMetrics;
import com.ibm.team.gc.sdk.common.metrics.RepositoryBackedCacheMetrics;
import com.ibm.team.gc.sdk.internal.model.gcsdk.DBTrsModeContributionTree;
import com.ibm.team.gc.sdk.internal.model.gcsdk.DBTrsModeContributionTreeHandle;
import com.ibm.team.gc.sdk.internal.model.gcsdk.GcsdkFactory;
import com.ibm.team.gc.sdk.internal.model.gcsdk.query.BaseDBTrsModeContributionTreeQueryModel.DBTrsModeContributionTreeQueryModel;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionPair;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionTree;
import com.ibm.team.repository.service.globalconfiguration.model.IContributionTree;
import com.ibm.team.repository.service.globalconfiguration.model.IContributionUriPair;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This service maintains an in-memory cache of contribution trees that is backed by repository items
 * holding the trees as JSON content.
 */
public class TrsModeContributionTreeCacheService extends AbstractService
    implements
        ITrsModeContributionTreeCacheService {

    /**
     * Non-static inner class so that its constructor and loader can reach getService, queryHandle
     * and the JSON helpers of the enclosing service; keys are global configuration URIs and values
     * are immutable trees.
     */
    private class ContributionTreeCache
        extends
            AbstractCache<String, IContributionTree, TrsModeContributionTreeCacheService, TeamRepositoryException> {

        public ContributionTreeCache(int maxSize) {
            // Bounds the cache to maxSize entries with LRU eviction and hands the base cache the
            // counter service, this service as context, a display name and the shared logger; the
            // counter service is looked up here, at construction time.
            super(new CacheProperties().setLRU(maxSize),
                (ICounterService) getService(ICounterService.class), TrsModeContributionTreeCacheService.this,
                "GC SDK contribution tree cache (TRS)", LOG);
        }

        /**
         * Loads one tree from the repository by finding the item for the URI, fetching it
         * completely, reading and parsing its JSON content, and wrapping the rebuilt tree
         * immutably. A URI with no item ends in ItemNotFoundException rather than a null value.
         */
        @Override
        protected IContributionTree computeValueForKey(String globalConfigurationUri,
            TrsModeContributionTreeCacheService context) throws TeamRepositoryException {
            DBTrsModeContributionTreeHandle handle = queryHandle(globalConfigurationUri);
            if (handle == null) {
                throw new ItemNotFoundException("No DBTrsModeContributionTreeHandle for " + globalConfigurationUri);
            }

            IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
            DBTrsModeContributionTree dbTrsModeContributionTree = (DBTrsModeContributionTree) repoItemService.fetchItem(
                handle, IRepositoryItemService.COMPLETE);
            try {
                JSONObject jsonTree = retrieveJsonContent(dbTrsModeContributionTree.getJsonContent());
                return new ImmutableContributionTree(getContributionTree(jsonTree));
            } catch (ContentNotFound e) {
                LOG.info("The JSON content referenced by " + dbTrsModeContributionTree + " cannot be found. " +
                    "The item referencing it will be deleted and ItemNotFoundException" +
                    " will be thrown so that the cache will get refilled.");
                repoItemService.deleteItem(handle);
                throw new ItemNotFoundException("No DBTrsModeContributionTreeHandle for " + globalConfigurationUri);
            }
        }

    }

    private static final Log LOG = LogFactory.getLog(TrsModeContributionTreeCacheService.class);

    /**
     * Upper bound on saveItem attempts in saveContributionTree; the counter starts at 1 and is
     * checked after pre-increment, so exactly 10 attempts are made before the last failure is
     * rethrown.
     */
    private static final int maximumNumberOfSaveAttempts = 10;

    private ContributionTreeCache contributionTreeCache;

    /**
     * Property names of the stored JSON document; renaming one makes items written earlier
     * unreadable, since the JSON reader requires component, configuration, etag and mutable.
     */
    private static final String jsonKeyConfiguration = "configuration";
    private static final String jsonKeyComponent = "component";
    private static final String jsonKeyServiceProvider = "serviceProvider";
    private static final String jsonKeyProjectArea = "projectArea";
    private static final String jsonKeyOverriddenConfiguration = "overridden";
    private static final String jsonKeyChildren = "child";
    private static final String jsonKeyMutable = "mutable";
    /**
     * Optional when reading; an item written without it is read back as version 1.
     */
    private static final String jsonKeyContributionVersion = "contributionVersion";
    private static final String jsonKeyEtag = "etag";

    /**
     * Reads the cache bound from configuration and falls back to 50000 entries when the property
     * is unset; until this runs the cache field is null.
     */
    public void activate() {
        Integer value = getIntegerConfigProperty("TrsModeContributionTreeCacheService.maxCacheSize");
        int maxCacheSize = (value == null) ? 50000 : value.intValue();
        contributionTreeCache = new ContributionTreeCache(maxCacheSize);
    }

    /**
     * Asks the repository for at most one tree item, so the answer reflects stored items only, not
     * the in-memory cache, and costs a single row whatever the number of items.
     */
    public boolean isCacheEmpty() throws TeamRepositoryException {
        DBTrsModeContributionTreeQueryModel model = DBTrsModeContributionTreeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.setResultLimit(1);
        IServerQueryService queryService = getService(IServerQueryService.class);
        try (IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);) {
            return !queryResult.hasNext();
        }
    }

    /**
     * Lists the configuration URI column of every stored item, which can include URIs not
     * currently held in memory.
     */
    public List<String> getGlobalConfigurationUris() throws TeamRepositoryException {
        ServiceCallMonitor monitor = new ServiceCallMonitor(LOG, null);
        try {
            monitor.start(this, "getGlobalConfigurationUris", new ServiceCallArguments());

            DBTrsModeContributionTreeQueryModel model = DBTrsModeContributionTreeQueryModel.ROOT;
            IDataQuery query = IDataQuery.FACTORY.newInstance(model);
            query.select(model.configurationUri());

            IServerQueryService queryService = getService(IServerQueryService.class);
            // Rows are appended to a linked list while streaming and copied into an ArrayList on
            // return, so callers get an indexable list.
            List<String> gcUris = new LinkedList<String>();
            try (IDataQueryResult queryResult = queryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS);) {
                while (queryResult.hasNext()) {
                    String gcUri = queryResult.nextDataRow().getString(0);
                    gcUris.add(gcUri);
                }
            }
            monitor.setResult(new Object[] { "Number of cache entries=" + gcUris.size() });
            return new ArrayList<String>(gcUris);
        } catch (Throwable throwable) {
            monitor.setThrowable(throwable);

            if (throwable instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) throwable;
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            throw new TeamRepositoryException(throwable);
        } finally {
            monitor.finalizeServiceCall();
        }
    }

    /**
     * Persists a tree and refreshes its in-memory entry. The JSON content is stored once, before
     * the retry loop, and every attempt points its item at that same content.
     */
    @Override
    public void saveContributionTree(IContributionTree contributionTree)
        throws TeamRepositoryException, IllegalArgumentException {
        ServiceCallMonitor monitor = new ServiceCallMonitor(LOG, null);
        try {
            // The URI is read before validation so that the monitor can record it, and a null tree
            // or URI is rejected only after monitor.start, so the rejection is recorded too.
            String globalConfigurationUri = (contributionTree == null) ? null : contributionTree.getConfigurationURI();
            monitor.start(this, "saveContributionTree", new ServiceCallArguments("globalConfigurationUri",
                globalConfigurationUri));

            if (contributionTree == null) {
                throw new IllegalArgumentException("null contributionTree");
            }

            if (globalConfigurationUri == null) {
                throw new IllegalArgumentException("contributionTree has null configurationUri");
            }

            JSONObject jsonTree = getJson(contributionTree);
            IContent jsonContent = saveJsonContent(jsonTree);

            IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);

            // Each attempt re-queries the handle, so an item that appeared or disappeared since
            // the previous attempt is updated or created accordingly. Example: the first save
            // throws StaleDataException, numberOfAttempts becomes 2, and the loop fetches the
            // newer item and tries again.
            int numberOfAttempts = 1;
            while (true) {
                DBTrsModeContributionTreeHandle handle = queryHandle(globalConfigurationUri);
                final DBTrsModeContributionTree dbTrsModeContributionTree;
                // No item exists yet for this URI, so a new public one is built holding the URI
                // and the content reference.
                if (handle == null) {
                    dbTrsModeContributionTree = (DBTrsModeContributionTree) GcsdkFactory.eINSTANCE
                        .createDBTrsModeContributionTree().getWorkingCopy();
                    dbTrsModeContributionTree.setContextId(IContext.PUBLIC);
                    dbTrsModeContributionTree.setConfigurationUri(globalConfigurationUri);
                    dbTrsModeContributionTree.setJsonContent(jsonContent);
                } else {
                    // An item exists, so a working copy of its complete latest state is edited and
                    // only its content reference is swapped.
                    dbTrsModeContributionTree = (DBTrsModeContributionTree) repoItemService.fetchItem(handle,
                        IRepositoryItemService.COMPLETE).getWorkingCopy();
                    dbTrsModeContributionTree.setJsonContent(jsonContent);
                }

                try {
                    repoItemService.saveItem(dbTrsModeContributionTree);
                    // The cache is updated only after saveItem succeeds and receives a deep
                    // immutable copy, so later changes to the caller's tree object do not reach
                    // the cached entry.
                    contributionTreeCache.put(globalConfigurationUri, new ImmutableContributionTree(contributionTree));
                    return;
                } catch (StaleDataException | ItemNotFoundException e) {
                    if (++numberOfAttempts > maximumNumberOfSaveAttempts) {
                        throw e;
                    }
                } catch (TeamRepositoryException exception) {
                    // Only a TeamRepositoryException whose direct cause is an SQL integrity
                    // constraint violation is retried, under the same limit; any other cause is
                    // rethrown at once.
                    Throwable cause = exception.getCause();
                    if (cause instanceof SQLIntegrityConstraintViolationException) {
                        if (++numberOfAttempts > maximumNumberOfSaveAttempts) {
                            throw exception;
                        }
                        continue;
                    }
                    throw exception;
                }
            }
        } catch (Throwable throwable) {
            // Rethrowing the caught Throwable compiles because the try block can only throw the
            // declared checked exceptions; the monitor records it first.
            monitor.setThrowable(throwable);
            throw throwable;
        } finally {
            monitor.finalizeServiceCall();
        }
    }

    /**
     * Serves the tree through the in-memory cache; every value this class places in the cache is
     * an ImmutableContributionTree, whose child lists cannot be modified by callers.
     */
    @Override
    public IContributionTree getContributionTree(String globalConfigurationUri)
        throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException {
        ServiceCallMonitor monitor = new ServiceCallMonitor(LOG, null);
        try {
            monitor.start(this, "getContributionTree", new ServiceCallArguments("globalConfigurationUri",
                globalConfigurationUri));

            if (globalConfigurationUri == null) {
                throw new IllegalArgumentException("null globalConfigurationUri");
            }

            return contributionTreeCache.get(globalConfigurationUri);
        } catch (Throwable throwable) {
            monitor.setThrowable(throwable);
            throw throwable;
        } finally {
            monitor.finalizeServiceCall();
        }
    }

    /**
     * Removes the memory entry before the stored item, so the entry is gone even when no item
     * exists; a null handle means nothing is stored and the call returns quietly.
     */
    public void deleteContributionTree(String globalConfigurationUri)
        throws TeamRepositoryException, IllegalArgumentException {
        ServiceCallMonitor monitor = new ServiceCallMonitor(LOG, null);
        try {
            monitor.start(this, "deleteContributionTree", new ServiceCallArguments("globalConfigurationUri",
                globalConfigurationUri));

            if (globalConfigurationUri == null) {
                throw new IllegalArgumentException("null globalConfigurationUri");
            }

            contributionTreeCache.remove(globalConfigurationUri);

            DBTrsModeContributionTreeHandle handle = queryHandle(globalConfigurationUri);
            if (handle != null) {
                IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
                repoItemService.deleteItem(handle);
            }
        } catch (Throwable throwable) {
            monitor.setThrowable(throwable);
            throw throwable;
        } finally {
            monitor.finalizeServiceCall();
        }
    }

    /**
     * Finds the item for one URI with an equality filter and returns the first match, or null when
     * none exists; if several items carried the same URI, only the first one the query returns is
     * used.
     */
    private DBTrsModeContributionTreeHandle queryHandle(String globalConfigurationUri) throws TeamRepositoryException {
        DBTrsModeContributionTreeQueryModel model = DBTrsModeContributionTreeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.configurationUri()._eq(globalConfigurationUri));

        IServerQueryService queryService = getService(IServerQueryService.class);
        try (IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);) {
            if (queryResult.hasNext()) {
                return (DBTrsModeContributionTreeHandle) queryResult.nextHandle();
            }
            return null;
        }
    }

    /**
     * Drops only the in-memory entry; the stored item and its content stay in the repository.
     */
    public void removeContributionTreeFromMemoryOnly(String globalConfigurationUri) throws IllegalArgumentException {
        ServiceCallMonitor monitor = new ServiceCallMonitor(LOG, null);
        try {
            monitor.start(this, "removeContributionTreeFromMemoryOnly", new ServiceCallArguments(
                "globalConfigurationUri", globalConfigurationUri));

            if (globalConfigurationUri == null) {
                throw new IllegalArgumentException("null globalConfigurationUri");
            }

            contributionTreeCache.remove(globalConfigurationUri);
        } catch (Throwable throwable) {
            monitor.setThrowable(throwable);
            throw throwable;
        } finally {
            monitor.finalizeServiceCall();
        }
    }

    /**
     * Goes through getContributionTree, so a URI with no tree fails with the same exceptions
     * instead of returning null.
     */
    public String getGlobalConfigurationEtag(String globalConfigurationUri) throws TeamRepositoryException {
        return getContributionTree(globalConfigurationUri).getEtag();
    }

    public boolean isMutable(String globalConfigurationUri)
        throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException {
        // Also goes through getContributionTree, so an unknown URI fails with the same exceptions
        // rather than returning false.
        return getContributionTree(globalConfigurationUri).isMutable();
    }

    @Override
    public void clear() throws TeamRepositoryException {
        ServiceCallMonitor monitor = new ServiceCallMonitor(LOG, null);
        try {
            monitor.start(this, "clear", new ServiceCallArguments());

            // clear in-memory cache
            contributionTreeCache.clear();

            // clear persistent cache
            DBTrsModeContributionTreeQueryModel model = DBTrsModeContributionTreeQueryModel.ROOT;
            // An unfiltered query, so every stored tree item is matched and deleted one by one
            // while the result is iterated.
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            IServerQueryService queryService = getService(IServerQueryService.class);
            IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
            try (IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);) {
                while (queryResult.hasNext()) {
                    repoItemService.deleteItem(queryResult.nextHandle());
                }
            }
        } catch (Throwable throwable) {
            monitor.setThrowable(throwable);
            throw throwable;
        } finally {
            monitor.finalizeServiceCall();
        }
    }

    /**
     * Turns the JSON into UTF-8 bytes and stores them as JSON content, with the byte count as its
     * length and a hash computed over the same bytes.
     */
    private IContent saveJsonContent(JSONObject json) throws TeamRepositoryException {
        try {
            IJPIMappingService jpiMappingService = (IJPIMappingService) getService(IJPIMappingService.class);
            if (jpiMappingService.hasMappings()) {
                JsonJpiMapper.mapJsonUrisToJpis(json, jpiMappingService, true, jsonUriPropertyNames);
            }

            final byte[] bytes = json.toString().getBytes(Charset.forName("UTF-8"));

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            // Hashing reads the stream to its end; reset rewinds the ByteArrayInputStream to its
            // start so storeContent3 receives every byte.
            HashCode hashCode = HashCode.createHashCode(inputStream);
            inputStream.reset();

            IContentService contentService = getService(IContentService.class);
            return contentService.storeContent3("application/json", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE,
                inputStream, bytes.length, null, hashCode);
        } catch (IOException ioe) {
            throw new TeamRepositoryException(ioe);
        }
    }

    /**
     * Reads stored content fully into memory, in a buffer sized from its raw length, decodes it as
     * UTF-8 and parses it; the JPI mapping then runs with the flag false, where saveJsonContent
     * passes true, over the same property names.
     */
    private JSONObject retrieveJsonContent(IContent content) throws TeamRepositoryException {
        int length = (int) content.getRawLength();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length);

        IContentService contentService = getService(IContentService.class);
        contentService.retrieveContent(content, outputStream);
        try {
            final String jsonString = new String(outputStream.toByteArray(), "UTF-8");
            final JSONObject json = JSONObject.parse(new StringReader(jsonString));

            IJPIMappingService jpiMappingService = (IJPIMappingService) getService(IJPIMappingService.class);
            if (jpiMappingService.hasMappings()) {
                JsonJpiMapper.mapJsonUrisToJpis(json, jpiMappingService, false, jsonUriPropertyNames);
            }
            return json;
        } catch (IOException ioe) {
            throw new TeamRepositoryException(ioe);
        }
    }

    /**
     * Only these five keys go through JPI mapping; etag, mutable and contributionVersion are not
     * URIs and are left out.
     */
    private static final Set<String> jsonUriPropertyNames = new HashSet<String>(Arrays.asList(new String[] {
        jsonKeyConfiguration, jsonKeyComponent, jsonKeyServiceProvider,
        jsonKeyProjectArea, jsonKeyOverriddenConfiguration }));

    /**
     * Builds the root JSON object. Configuration and component are always written, service
     * provider and project area only when set, and an overridden configuration is never written
     * for the root; the child key is left out when there are no children.
     */
    private JSONObject getJson(IContributionTree contributionTree) {
        JSONObject jsonTree = new JSONObject();
        jsonTree.put(jsonKeyConfiguration, contributionTree.getConfigurationURI());
        jsonTree.put(jsonKeyComponent, contributionTree.getComponentURI());
        String serviceProvider = contributionTree.getOslcServiceProviderURI();
        if (serviceProvider != null) {
            jsonTree.put(jsonKeyServiceProvider, serviceProvider);
        }
        String projectArea = contributionTree.getProjectAreaURI();
        if (projectArea != null) {
            jsonTree.put(jsonKeyProjectArea, projectArea);
        }

        jsonTree.put(jsonKeyMutable, contributionTree.isMutable());
        jsonTree.put(jsonKeyEtag, contributionTree.getEtag());
        jsonTree.put(jsonKeyContributionVersion, contributionTree.getContributionVersion());

        JSONArray childrenJson = getChildrenJson(contributionTree);
        if (childrenJson != null) {
            jsonTree.put(jsonKeyChildren, childrenJson);
        }

        return jsonTree;
    }

    /**
     * Recursively turns a pair's children into JSON, returning null for an empty list so that
     * leaves carry no child key. Example: a root with two children, the first of which has one
     * child, yields a two-element array whose first element holds a one-element child array.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private JSONArray getChildrenJson(IContributionUriPair pair) {
        List<IContributionUriPair> children = pair.getChildren();
        if (children.isEmpty()) {
            return null;
        }

        JSONArray childrenJson = new JSONArray();
        for (IContributionUriPair child : children) {
            JSONObject childJson = new JSONObject();
            // The object is added before it is filled; the array keeps the reference, so the later
            // puts still show up in it.
            childrenJson.add(childJson);

            childJson.put(jsonKeyConfiguration, child.getConfigurationURI());
            childJson.put(jsonKeyComponent, child.getComponentURI());
            String overriddenConfiguration = child.getOverriddenConfigurationURI();
            if (overriddenConfiguration != null) {
                childJson.put(jsonKeyOverriddenConfiguration, overriddenConfiguration);
            }
            String serviceProvider = child.getOslcServiceProviderURI();
            if (serviceProvider != null) {
                childJson.put(jsonKeyServiceProvider, serviceProvider);
            }
            String projectArea = child.getProjectAreaURI();
            if (projectArea != null) {
                childJson.put(jsonKeyProjectArea, projectArea);
            }

            JSONArray grandChildrenJson = getChildrenJson(child);
            if (grandChildrenJson != null) {
                childJson.put(jsonKeyChildren, grandChildrenJson);
            }
        }

        return childrenJson;
    }

    /**
     * Rebuilds a mutable ContributionTree from JSON and fails with TeamRepositoryException when
     * component, configuration, etag or mutable is missing; a value of the wrong JSON type fails
     * with ClassCastException instead.
     */
    private IContributionTree getContributionTree(JSONObject jsonTree) throws TeamRepositoryException {
        String componentUri = (String) jsonTree.get(jsonKeyComponent);
        if (componentUri == null) {
            throw new TeamRepositoryException("JSON is missing required " + jsonKeyComponent + " property");
        }
        String configurationUri = (String) jsonTree.get(jsonKeyConfiguration);
        if (configurationUri == null) {
            throw new TeamRepositoryException("JSON is missing required " + jsonKeyConfiguration + " property");
        }
        String etag = (String) jsonTree.get(jsonKeyEtag);
        if (etag == null) {
            throw new TeamRepositoryException("JSON is missing required " + jsonKeyEtag + " property");
        }
        Boolean mutable = (Boolean) jsonTree.get(jsonKeyMutable);
        if (mutable == null) {
            throw new TeamRepositoryException("JSON is missing required " + jsonKeyMutable + " property");
        }
        Long contributionVersionLong = (Long) jsonTree.get(jsonKeyContributionVersion);
        // Example: an item without contributionVersion yields version 1, while a stored 3 is read
        // as Long 3 and becomes int 3.
        int contributionVersion = (contributionVersionLong == null) ? 1 : contributionVersionLong.intValue();
        ContributionTree contributionTree = new ContributionTree(componentUri, configurationUri, etag,
            mutable.booleanValue(), contributionVersion);

        String serviceProvider = (String) jsonTree.get(jsonKeyServiceProvider);
        if (serviceProvider != null) {
            contributionTree.setOslcServiceProviderURI(serviceProvider);
        }

        String projectArea = (String) jsonTree.get(jsonKeyProjectArea);
        if (projectArea != null) {
            contributionTree.setProjectAreaURI(projectArea);
        }

        JSONArray jsonChildren = (JSONArray) jsonTree.get(jsonKeyChildren);
        if (jsonChildren != null) {
            contributionTree.getChildren().addAll(getChildren(jsonChildren));
        }

        return contributionTree;
    }

    /**
     * Recursively rebuilds child pairs in array order with the same required keys as the root,
     * minus etag and mutable; the overridden configuration may be absent and is then passed as
     * null.
     */
    private List<IContributionUriPair> getChildren(JSONArray jsonChildren) throws TeamRepositoryException {
        List<IContributionUriPair> children = new ArrayList<IContributionUriPair>(jsonChildren.size());
        for (Iterator<Object> childIterator = jsonChildren.iterator(); childIterator.hasNext();) {
            JSONObject jsonChild = (JSONObject) childIterator.next();
            String componentUri = (String) jsonChild.get(jsonKeyComponent);
            if (componentUri == null) {
                throw new TeamRepositoryException("JSON is missing required " + jsonKeyComponent + " property");
            }
            String configurationUri = (String) jsonChild.get(jsonKeyConfiguration);
            if (configurationUri == null) {
                throw new TeamRepositoryException("JSON is missing required " + jsonKeyConfiguration + " property");
            }
            ContributionPair contributionPair = new ContributionPair(componentUri, configurationUri,
                (String) jsonChild.get(jsonKeyOverriddenConfiguration));
            String serviceProvider = (String) jsonChild.get(jsonKeyServiceProvider);
            if (serviceProvider != null) {
                contributionPair.setOslcServiceProviderURI(serviceProvider);
            }
            String projectArea = (String) jsonChild.get(jsonKeyProjectArea);
            if (projectArea != null) {
                contributionPair.setProjectAreaURI(projectArea);
            }

            // The pair is added before its grandchildren are attached; the list keeps the
            // reference, so the returned structure is complete either way.
            children.add(contributionPair);

            JSONArray jsonGrandchildren = (JSONArray) jsonChild.get(jsonKeyChildren);
            if (jsonGrandchildren != null) {
                contributionPair.getChildren().addAll(getChildren(jsonGrandchildren));
            }
        }

        return children;
    }

    /**
     * Reports the configured LRU bound, the current in-memory entry count and the stored item
     * count; the count query is expected to return one row, and 0 is used if it returns none.
     */
    @Override
    public IRepositoryBackedCacheMetrics getCacheMetrics() throws TeamRepositoryException {
        DBTrsModeContributionTreeQueryModel model = DBTrsModeContributionTreeQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.select(query.count());

        IServerQueryService queryService = getService(IServerQueryService.class);
        int numberOfRepositoryItems = 0;
        try (IDataQueryResult queryResult = queryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS);) {
            if (queryResult.hasNext()) {
                IDataRow onlyRow = queryResult.nextDataRow();
                numberOfRepositoryItems = onlyRow.getInt(0);
            }
        }

        return new RepositoryBackedCacheMetrics(contributionTreeCache.getCacheProperties().getLRUMaxLimit(),
            contributionTreeCache.size(), numberOfRepositoryItems);
    }

    /**
     * Snapshot of a tree taken at construction: the three scalar values are copied here and the
     * pair structure is deep-copied by the superclass, so later edits to the source tree do not
     * show through.
     */
    private static class ImmutableContributionTree extends ImmutableContributionUriPair implements IContributionTree {

        private final String etag;
        private final boolean mutable;
        private final int contributionVersion;

        private ImmutableContributionTree(IContributionTree contributionTree) {
            super(contributionTree);
            this.etag = contributionTree.getEtag();
            this.mutable = contributionTree.isMutable();
            this.contributionVersion = contributionTree.getContributionVersion();
        }

        @Override
        public String getEtag() {
            return etag;
        }

        @Override
        public boolean isMutable() {
            return mutable;
        }

        @Override
        public int getContributionVersion() {
            return contributionVersion;
        }

    }

    /**
     * Read-only deep copy of a pair and all of its descendants, built recursively in the
     * constructor.
     */
    private static class ImmutableContributionUriPair implements IContributionUriPair {

        private final String componentUri;
        private final String configurationUri;
        private final String overriddenConfigurationUri;
        private final String projectAreaUri;
        private final String oslcServiceProviderUri;
        private final List<IContributionUriPair> immutableChildren;

        private ImmutableContributionUriPair(IContributionUriPair contributionUriPair) {
            this.componentUri = contributionUriPair.getComponentURI();
            this.configurationUri = contributionUriPair.getConfigurationURI();
            this.overriddenConfigurationUri = contributionUriPair.getOverriddenConfigurationURI();
            this.projectAreaUri = contributionUriPair.getProjectAreaURI();
            this.oslcServiceProviderUri = contributionUriPair.getOslcServiceProviderURI();
            List<IContributionUriPair> children = contributionUriPair.getChildren();
            // Pairs without children share the immutable empty list instead of allocating a new
            // one.
            if (!children.isEmpty()) {
                this.immutableChildren = new ArrayList<IContributionUriPair>(children.size());
                for (IContributionUriPair child : children) {
                    this.immutableChildren.add(new ImmutableContributionUriPair(child));
                }
            } else {
                this.immutableChildren = Collections.emptyList();
            }
        }

        @Override
        public String getComponentURI() {
            return componentUri;
        }

        @Override
        public String getConfigurationURI() {
            return configurationUri;
        }

        @Override
        public String getOverriddenConfigurationURI() {
            return overriddenConfigurationUri;
        }

        @Override
        public String getProjectAreaURI() {
            return projectAreaUri;
        }

        @Override
        public String getOslcServiceProviderURI() {
            return oslcServiceProviderUri;
        }

        @Override
        public List<IContributionUriPair> getChildren() {
            // Wrapping on every call keeps callers from adding or removing children of a cached
            // tree.
            return Collections.unmodifiableList(immutableChildren);
        }

        public String toString() {
            return getClass().getSimpleName() + '(' + configurationUri + ')';
        }

    }

}
