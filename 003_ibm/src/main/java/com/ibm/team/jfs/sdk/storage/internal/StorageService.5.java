package com.ibm.team.jfs.sdk.storage.internal;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.ResourceWriteTransaction;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService, IOnlineMigrationService, StorageAreaDescription.Context {

    public class IteratorData {
        public IDataQuery dataQuery = null;
        public Object[] queryParameters = null;
    };

    /*
     * Query used to get all Resources belonging to a single storage area
     */
    private IItemQuery allResourcesForStorageAreaQuery = null;

    private PooledXmlReader xmlReaderPool;

    IResourceServiceInternal resourceService;
    ILocalConfigurationManagementService vvcConfigManagerService;
    private IInternalConfigurationManagementService internalConfigurationManagementService;
    private IConfigurationPropertiesService configurationPropertiesService;
    private Map<UUID, UUID> defaultComponentIds = null; // Accessed by multiple
														// threads

    private ICounterService counterService;
    private IRangeCounter collectResourcesCounter;
    private IRangeCounter collectStorageAreasCounter;
    private IRangeCounter findResourcesCounter;
    private IRangeCounter findStorageAreasCounter;

    private boolean tryAccept(String uri, String originalUri, String changeId, boolean archived,
            boolean withHistory, boolean includeLive, boolean includeArchived,
            IResourceCollector collector, IResourceServiceInternal resourceServiceInternal)
                    throws TeamRepositoryException {

        IResource resource;

	// A change id other than the marker "migrated2" means the caller's archived flag may be stale,
	// so the stored resource is fetched and its own archived flag wins.
	if (changeId != null && !changeId.equals("migrated2")) { //$NON-NLS-1$
	    IResourceHandle handle = resourceServiceInternal.basicGetResourceHandle(uri);
	    resource = resourceServiceInternal.basicFetchResource(handle, null);
	    // A resource that can no longer be fetched is skipped, and true is returned so collection
	    // keeps going rather than stopping.
	    if (resource == null) {
		return true;
	    }
            archived = resource.isArchived();
        }

        // An archived resource is reported only when the storage area keeps history and archived
        // resources were asked for; when either is false it is skipped with true, which keeps
        // iteration going.
        if (archived) {
            if (!withHistory) {
                return true;
            }

            if (!includeArchived) {
                return true;
            }
        } else {
            // A live resource is skipped, with true, when live resources were not requested.
            if (!includeLive) {
                return true;
            }
        }

        // The collector is given only the last path segment of the original URI, e.g.
        // "storage/area/doc1" gives "doc1". With no "/" at all, lastIndexOf returns -1 and the
        // whole string is passed. The collector's result is returned as is, so whether iteration
        // continues is up to the collector.
        return collector.acceptResource(originalUri.substring(originalUri.lastIndexOf("/") + 1));
    }

    /**
     * Collect all versions of all non-deleted resources in a storage area.
     *
     * @param storageAreaName
     *            the storage area name
     * @param filter
     *            a filter to select resources and their versions
     * @param collector
     *            a user-supplied callback
     * @param storageOptions
     *            options to control the search
     */
    @Override
    public void collectResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector, StorageOptions storageOptions)
	    throws JfsException {
        long start = System.currentTimeMillis();
        try {
            if (storageAreaName == null || storageAreaName.length() == 0) {
                throw new IllegalArgumentException(Messages.getServerString("StorageService.StorageAreaNameMustNotBeNull2")); //$NON-NLS-1$
            }
            // Null and empty names are rejected first, so the query always has a real storage area
            // prefix.
            findStorageAreaOrResources("storage/" + storageAreaName, filter, collector); //$NON-NLS-1$

        } finally {
            // The counter is created lazily after the first call, whether that call succeeded or
            // failed. Creation is not synchronized, so concurrent first calls may each create a
            // counter.
            if (collectResourcesCounter == null) { // Create the counter on
						   // first use
                collectResourcesCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.collectResources()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(collectResourcesCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Collect all live versions (i.e. those in the context's stream) of all
     * non-deleted resources in a storage area.
     *
     * @param storageAreaName
     *            the storage area name
     * @param filter
     *            a filter to select resources and their versions
     * @param collector
     *            a user-supplied callback
     */
    @Override
    public void findResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector) throws JfsException {
        long start = System.currentTimeMillis();
        try {

            if (storageAreaName == null || storageAreaName.length() == 0) {
                throw new IllegalArgumentException(Messages.getServerString("StorageService.StorageAreaNameMustNotBeNull2")); //$NON-NLS-1$
            }
            findStorageAreaOrResources("storage/" + storageAreaName, filter, collector); //$NON-NLS-1$

        } finally {
            if (findResourcesCounter == null) {
                findResourcesCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.findResources()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(findResourcesCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Collect all non-deleted application storage areas in this context
     *
     * @param filter
     *            a filter to select storage areas and their versions
     * @param collector
     *            a user-supplied callback
     */
    @Override
    public void collectStorageAreas(ResourceFilter filter, IResourceCollector collector, StorageOptions storageOptions) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            findStorageAreaOrResources(null, filter, collector);
        } finally {
            if (collectStorageAreasCounter == null) {
                collectStorageAreasCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.collectStorageAreas()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(collectStorageAreasCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Collect all live versions (i.e. those in the context's stream) of all
     * non-deleted application storage areas in this context
     *
     * @param filter
     *            a filter to select storage areas and their versions
     * @param collector
     *            a user-supplied callback
     */
    @Override
    public void findStorageAreas(ResourceFilter filter, IResourceCollector collector) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            findStorageAreaOrResources(null, filter, collector);
        } finally {
            if (findStorageAreasCounter == null) {
                findStorageAreasCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.findStorageAreas()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(findStorageAreasCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * @return a auto-generated name
     */
    private String generateName() {
        return UUID.generate().getUuidValue();
    }

    /**
     * @return the query used to get all Resources belonging to a single storage
     *         area
     */
    private IItemQuery getAllResourcesForStorageAreaQuery() {
        if (allResourcesForStorageAreaQuery == null) {
	    BaseResourceQueryModel.ResourceQueryModel queryModel = BaseResourceQueryModel.ResourceQueryModel.ROOT;
	    allResourcesForStorageAreaQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
	    IStringField field = queryModel.uri();
	    allResourcesForStorageAreaQuery.filter(field._like(allResourcesForStorageAreaQuery.newStringArg()));
        }
        return allResourcesForStorageAreaQuery;
    }

    private String getAuthorizationKey() {
	return getService(IResourceService.class).getCurrentConsumer();
    }

    public ICachedContentService getCachedContentService() {
        return getService(ICachedContentService.class);
    }

    private UUID getContextId(String contextURI) throws TeamRepositoryException {
	// Resolve the context from its String representation
	IInternalContextManagerService contextManager = getService(IInternalContextManagerService.class);
        UUID contextID = contextManager.getContextIDFor(contextURI);

        // Only a "/users/..." URI that the context manager cannot resolve falls back to a user
        // lookup. The substring skips "/users/", which is "users/".length() + 1 = 7 characters, so
        // "/users/jdoe" gives "jdoe".
        if (contextID == null && contextURI.startsWith("/users/")) { //$NON-NLS-1$
            String userID = UriUtil.decode(contextURI.substring("users/".length() + 1)); //$NON-NLS-1$
	    IContributorHandle contributorHandle = getContributor(userID);
	    if (contributorHandle == null) {
		ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
		String userSegment = "/users/";  //$NON-NLS-1$
		// When no contributor has this user id, the rest of the URI is read as a contributor item
		// UUID. UUID.valueOf throws IllegalArgumentException if the text is not a UUID, and that
		// exception is not caught here.
		String itemId = contextURI.substring(userSegment.length());
		identity.setId(UUID.valueOf(itemId));
		try {
		    IContributorRecordHandle contributorRecordHandle = getService(IContributorService.class).fetchContributorRecordByIdentity(identity);
		    // If no contributor record is found, or the lookup throws ItemNotFoundException, null
		    // is returned. The caller then treats the context as invalid.
		    if (contributorRecordHandle == null) {
			return null;
		    }
		}
		catch (ItemNotFoundException e) {
		    return null;
		}
		// The parsed UUID itself becomes the context id, not the handle of the contributor record.
		return UUID.valueOf(itemId);
	    }
            contextID = contributorHandle.getItemId();
        }
        return contextID;
    }

    private IContributorHandle getContributor(String userId) throws TeamRepositoryException {
	IContributorService contributorService = (IContributorService) getService(IContributorService.class);

	return contributorService.fetchContributorByUserId(userId);
    }

    /**
     * @param item
     *            the resource
     * @return the {@link com.ibm.team.jfs.resource.internal.Resource}
     *         currently in context
     * @throws TeamRepositoryException
     */
    private com.ibm.team.jfs.resource.internal.Resource getCurrentItem(IResource item) throws TeamRepositoryException {
        com.ibm.team.jfs.resource.internal.Resource currentItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService
                .getResourceByUri(ResourceUtil.computeOriginalUri(item), (String) null);
        return currentItem;
    }

    /**
     * @param resource
     *            a resource (wrapped in the Resource API)
     * @return the actual resource value in the object model
     */
    private IResource getInternalItem(com.ibm.team.jfs.sdk.storage.IResource resource) {
        return ((Resource) resource).getWorkingCopy();
    }

    /**
     * @param predecessorState
     *            the state handle of the predecessor
     * @return the predecessor state; for a change set state, its predecessor
     *         outside the change set
     * @throws InternalServerErrorException
     *             - on an internal problem
     */
    IResource getItemPredecessor(IAuditableHandle predecessorState) {
        if (predecessorState == null) {
            return null;
        }

        try {
            IResource resource = (IResource) resourceService.getResourceStateByHandle(predecessorState);

            // A non-null change id marks a change-set state. For such a state the real predecessor
            // is the one in the component container, outside the change set.
            String changeId = ResourceUtil.getChangeId(resource, resourceService.isFlattenedModel());

            if (changeId != null) {
                // this is a change set resource - get the predecessor from
                // component container
                resource = resourceService.basicFindPredecessor(resource);
            }

            return resource;
        } catch (TeamRepositoryException e) {
            // Repository failures are wrapped in an unchecked InternalServerErrorException, so
            // this method declares no checked exceptions.
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * For checking allowed operations with regards to ownership of the resource
     * and stream or changeset
     *
     * @param resource
     *            the resource in question
     * @return the component uri, or null if the resource has no component
     */
    String getComponentUri(IResource resource) {
	UUID componentId = resource.getComponentId();

	// If resource doesn't directly have a component, look up the default
	// component of its context in the configuration properties
	if (componentId == null) {
	    UUID contextId = resource.getContextId();
	    // PUBLIC and APPLICATION_MANAGED contexts never have a default component, so they are left
	    // out before the property map is read.
	    if (contextId != null && !contextId.equals(IContext.PUBLIC) && !contextId.equals(IContext.APPLICATION_MANAGED)) {
		componentId = getDefaultComponentId(contextId);
	    }
	}

	// If we found a component, get it's URI
	if (componentId != null) {
	    IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
	    try {
		// Use the cached component
		IComponent component = internalConfigurationManagementService.getComponentFromCache(componentHandle,
			"componentHandle", true, null); //$NON-NLS-1$
		// The component must be in the cache or retrievable; the result is not checked for null
		// before getId is called.
		return component.getId();
	    } catch (TeamRepositoryException e) {
		throw new InternalServerErrorException(e.getMessage(), e);
	    }
	}
	return null;
    }

    /**
     * Looks up the default component for the specified project. Reads the
     * default component for a project from a property of com.ibm.team.jfs
     *
     * @param contextId
     *            A repository context, see IStorageService.newStorageArea.
     * @return Specified default component, or null if none specified.
     */
    private UUID getDefaultComponentId(UUID contextId) {
        // This check uses ==, not equals, so a UUID instance that equals PUBLIC or
        // APPLICATION_MANAGED but is a different object reaches the map lookup. In that case the
        // map simply has no entry for it and null comes back.
        if (contextId == null || contextId == IContext.PUBLIC || contextId == IContext.APPLICATION_MANAGED) {
            return null;
        }
        return getDefaultComponentIds().get(contextId);
    }

    /**
     * Returns a cache of properties, initializing it if needed.
     */
    private Map<UUID, UUID> getDefaultComponentIds() {
	// Double-checked lazy initialisation. The field is filled while the lock is held, but it is
	// assigned before its entries are added. A thread that reads the field outside the lock may
	// therefore see the map before it is fully built.
	if (defaultComponentIds == null) {
	    synchronized (this) {
		if (defaultComponentIds == null) {
		    defaultComponentIds = new HashMap<UUID, UUID>();
		    Map<String,String> allProperties = configurationPropertiesService.getAllProperties();

		    for (Map.Entry<String, String> entry : allProperties.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("com.ibm.team.jfs.defaultComponent.")) { //$NON-NLS-1$
			    // A property such as "com.ibm.team.jfs.defaultComponent.<projectUUID>" =
			    // "<componentUUID>" maps a project to its component. A key or a value that is not
			    // a valid UUID is logged and skipped.
			    UUID projectId = getUuid(key.substring("com.ibm.team.jfs.defaultComponent.".length()), "key", key); //$NON-NLS-1$ //$NON-NLS-2$
			    if (projectId != null) {
				UUID defaultComponentId = getUuid(entry.getValue(), "value", key); //$NON-NLS-1$
                                if (defaultComponentId != null) {
                                    defaultComponentIds.put(projectId, defaultComponentId);
                                }
			    }
			}
		    }
		}
	    }
	}
	return defaultComponentIds;
    }

    /**
     * Returns a UUID from a string or null if it's not a valid UUID.
     *
     * @param uuidString
     *            String representation of UUID.
     * @param label
     *            Human-readable label to use in logging.
     * @param key
     *            Key from where String was derived.
     * @return UUID or null if not valid.
     */
    private UUID getUuid(String uuidString, String label, String key) {
        // Any string UUID.valueOf rejects gives null and a warning, never an exception.
        try {
            return UUID.valueOf(uuidString);
        } catch (IllegalArgumentException e) {
            getLog().warn(String
                    .format("Ignoring a default project area component due to invalid UUID in configuration property %s %s: %s", label, key, uuidString), //$NON-NLS-1$
                    e);
        }
        return null;
    }

    @Override
    public synchronized void resetDefaultComponentIds() {
        // Clearing the map under the lock makes the next call to getDefaultComponentIds re-read
        // the configuration properties.
        defaultComponentIds = null;
    }

    @Override
    public IConfigurationPropertiesService getConfigurationPropertiesService() {
        return configurationPropertiesService;
    }

    /**
     * Sets the component of a resource from the component URI
     *
     * @param resource
     *            the resource
     * @param componentUri
     *            the component URI
     */
    void setComponentUri(IResource resource, String componentUri) {
        resource.setComponentId(getComponentId(componentUri));
    }

    /**
     * Gets the id of the component identified by a URI
     *
     * @param componentUri
     *            the URI of the component
     * @return the id of the identified component or null
     */
    private UUID getComponentId(String componentUri) {
        // A null URI clears the resource's component, because setComponentUri then stores null.
        if (componentUri == null)
            return null;
        IComponent component;

        try {
            component = vvcConfigManagerService.getComponentByUri(componentUri);
	    return component.getItemId();
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * @param storageAreaUri -
     *            the storage area URI, or null to query storage areas
     * @param filter -
     *            the filter giving the context and whether live resources
     *            are included
     * @return the data query and its parameters
     * @throws TeamRepositoryException -
     */
    private IteratorData getIteratorData(String storageAreaUri,
	    ResourceFilter filter) throws TeamRepositoryException {

	String contextURL = filter.getContextURL();
	UUID contextId = null;
	if (contextURL != null) {
	    contextId = getContextId(contextURL);
	    // A context URL was given but could not be resolved. This is rejected rather than treated
	    // as "no context", because a null context id would widen the query to every context.
	    if (contextId == null) {
	        throw new IllegalArgumentException(Messages.getClientString("MigrationQueryResults.InvalideContext")); //$NON-NLS-1$
	    }
	}

	// Excluding live resources only has an effect in the flattened model; otherwise live resources
	// are always included.
	boolean includeLive = resourceService.isFlattenedModel() ?
	    filter.isLiveResourceIncluded() : true;

        IDataQuery query = null;
        Object[] queryParameters;
	// A null URI queries storage areas themselves. An application-scoped filter also limits them
	// to its consumer key, while any other filter passes a null key.
	if (storageAreaUri == null) {
	    String consumerKey = null;
	    if ((Object) filter instanceof ApplicationScopedStorageAreaFilter) {
		consumerKey = ((ApplicationScopedStorageAreaFilter) (Object) filter).getConsumerKey();
	    }
            queryParameters = IServerQueryService.EMPTY_PARAMETERS;
            query = Queries.getAllJFSStorageAreasDataQuery(consumerKey, !includeLive);
        } else if (contextId == null) {
            // The "/%" suffix makes the LIKE pattern match every resource below the storage area,
            // e.g. "storage/a/%" for "storage/a".
            queryParameters = new Object[] { storageAreaUri + "/%" }; //$NON-NLS-1$
            query = Queries.getAllResourcesForStorageAreaDataQuery(false, !includeLive);
	} else {
	    // With a context, the context id is a second query parameter, and the query variant is
	    // chosen with true to match it.
	    queryParameters = new Object[] { storageAreaUri + "/%", contextId }; //$NON-NLS-1$
	    query = Queries.getAllResourcesForStorageAreaDataQuery(true, !includeLive);
        }
        IteratorData data = new IteratorData();
        data.dataQuery = query;
        data.queryParameters = queryParameters;
        return data;
	}

    public PooledXmlReader getReaderPool() {
        // Lazy creation here is not synchronized, so concurrent first calls may each create a
        // reader pool.
        if (xmlReaderPool == null) {
            xmlReaderPool = RDFUtil.createReaderPool();
        }
        return xmlReaderPool;
    }

    /**
     * @param uri
     *            the resource uri
     * @param changeId
     *            the change set id
     * @return the {@link com.ibm.team.jfs.resource.internal.Resource} with
     *         given uri and change set id
     * @throws TeamRepositoryException
     */
    private com.ibm.team.jfs.resource.internal.Resource getResourceRaw(String uri, String changeId) throws TeamRepositoryException {
        return (com.ibm.team.jfs.resource.internal.Resource) resourceService.getResourceByUri(uri, changeId);
    }

    public IResourceServiceInternal getResourceService() {
	return resourceService;
    }

    /**
     * @param item - the resource
     * @param revision - the resource revision
     * @return the resource whose revision is specified
     * @throws ResourceNotFoundException -
     * @throws TeamRepositoryException -
     */
    private IResource getRevision(IResource item, String revision) throws ResourceNotFoundException, TeamRepositoryException {

	// The state id is written into the item's own state handle, so the item passed in is modified
	// by this call.
	IAuditableHandle handle = (IAuditableHandle) item.getStateHandle();

	UUID stateId = null;
        try {
            stateId = UUID.valueOf(revision);
        } catch (IllegalArgumentException e) {
            throw new ResourceNotFoundException();
        }
	((AuditableHandle) handle).setStateId(stateId);

	try {
	    IResource state = (IResource) resourceService.getResourceStateByHandle(handle);
	    if (state == null) {
		throw new ResourceNotFoundException();
	    } else if (ResourceUtil.getChangeId(state, resourceService.isFlattenedModel()) != null) {
		throw new ResourceNotFoundException();
            }
	    return state;
	}
        catch (ItemNotFoundException e) {
            throw new ResourceNotFoundException();
        }
    }

    public ITransactionService getTransactionService() {
        return getService(ITransactionService.class);
    }

    /**
     * Check history is enabled
     *
     * @param resource -
     *            the resource
     * @return the history enabled flag
     */
    private boolean historyEnabled(IResource resource) {
	// Storage areas and change-set resources always count as history enabled. Other resources take
	// the setting of their parent storage area.
	if (resource.isApplicationStorageArea()) {
            return true;
        }

	String changeId = ResourceUtil.getChangeId(resource, resourceService.isFlattenedModel());

	if (changeId != null) {
            return true;
        }
        // The parent URI is everything before the last "/", e.g. "storage/a/r1" gives "storage/a".
        int i = resource.getUri().lastIndexOf("/"); //$NON-NLS-1$
        String storageAreaUri = ResourceUtil.computeOriginalUri(resource.getUri().substring(0, i));
	return ((IHttpIndexingService) getService(IHttpIndexingService.class)).getIndexingContext().isHistoryEnabled(storageAreaUri);
    }

    /**
     * @return importMode
     * @throws TeamRepositoryException
     */
    private boolean importModeEnabled() throws TeamRepositoryException {
	// Import mode is on if any one of these holds: a migration is in progress, the
	// importModeEnabled property is set, or the resource service is migrating.
	if (!getService(IMigrationProgressService.class).isMigrationInProgress() &&
	    !getBooleanConfigProperty("importModeEnabled") && //$NON-NLS-1$
            !getService(IResourceServiceInternal.class).isMigrating()) {
	    return false;
        }
        return true;
    }

    @Override
    public boolean isImportModeEnabled() {
	try {
	    return importModeEnabled();
	} catch (TeamRepositoryException e) {
	    throw new InternalServerErrorException(e.getMessage(), e);
	}
    }

    public boolean isJazzAdmin() {
	IPermissionService permissionService = ((IPermissionService) getService(IPermissionService.class));

	try {
	    // assertPermission signals denial by throwing. Only PermissionDeniedException is turned
	    // into false; any other exception propagates.
	    permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
	    return true;
	} catch (PermissionDeniedException e) {
	    return false;
	}
    }

    /**
     * @param resource
     *            the resource to inspect
     * @return true if state update should be ignored
     */
    private boolean isIgoringState(com.ibm.team.jfs.sdk.storage.IResource resource) {
        return ((Resource) resource).isIgnoringState();
    }

    /**
     * @param resource
     *            the resource
     * @return new resource flag
     */
	private boolean isNew(com.ibm.team.jfs.sdk.storage.IResource resource) {
	    return ((Resource) resource).isNew();
    }

    private boolean isMigrating() {
	IResourceServiceInternal service = getService(IResourceServiceInternal.class);
        return service.isMigrating();
    }

    /**
     * @param resource
     *            the resource to inspect
     * @return set revision id flag
     */
	private boolean isSetRevisionId(com.ibm.team.jfs.sdk.storage.IResource resource) {
	    return ((Resource) resource).isSetRevisionId();
    }

    /**
     * @param storageAreaUri
     *            URI of storage area to check
     * @return true if storage area records history, false otherwise
     */
    private boolean isStorageAreaWithHistory(String storageAreaUri) {
	return ((IHttpIndexingService) getService(IHttpIndexingService.class)).getIndexingContext().isHistoryEnabled(storageAreaUri);
    }

    /**
     * Create a new change set
     *
     * @return the change set UUID
     */
    @Override
    public String newChange() {
	return UUID.generate().getUuidValue();
    }

    /**
     * Create a new resource
     *
     * This is a convenience method that prepares a new resource's
     * representation for local modifications (in memory) and does not write to
     * the repository.
     *
     * @param storageAreaName
     *            the storage area name (must not be null)
     * @param name
     *            the resource name (may be null)
     * @return a new Resource representation
     */
    @Override
    public com.ibm.team.jfs.sdk.storage.IResource newResource(String storageAreaName, String name) {
        // Only null is rejected here, and the name is not validated. A null resource name instead
        // gets a generated UUID name.
        if (storageAreaName == null) {
            throw new IllegalArgumentException(Messages.getClientString("StorageService.StorageAreaNameMustNotBeNull")); //$NON-NLS-1$
        }
        if (name != null && !ResourceUtil.isValidName(name)) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("StorageService.InvalidResourceName"), name));//$NON-NLS-1$
        }
        com.ibm.team.jfs.resource.internal.Resource resourceItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService.createDefaultResource();
        resourceItem.setUri(ResourceUtil.getResourceURI(storageAreaName, name == null ? generateName() : name));
        return new Resource(resourceItem, true, this);
    }

    /**
     * @param name
     *            the storage area name
     * @return a new storage area with given name and no children
     */
    public IStorageArea newStorageArea(String name) {
        // A null name is allowed and replaced by a generated UUID. A non-null name must pass
        // ResourceUtil.isValidName.
        if (name != null && !ResourceUtil.isValidName(name)) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("StorageService.InvalidStorageAreaName"), name));//$NON-NLS-1$
        }
        com.ibm.team.jfs.resource.internal.Resource storageAreaItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService.createDefaultApplicationStorageArea();

        storageAreaItem.setUri(ResourceUtil.getResourceURI(null, name == null ? generateName() : name));

        return new StorageArea(storageAreaItem, true, this);
    }

    /**
     * @param itemContent the resource content
     * @return the input stream
     */
    public InputStream retrieveContent(IContent itemContent) throws ConcurrentModificationException {

        try {
	    return resourceService.retrieveContent(itemContent, null);
        } catch (ContentNotFound e) {
            throw new ConcurrentModificationException();
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(Messages.getClientString("StorageService.ErrorWhileRetreivingContent"), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new InternalServerErrorException(Messages.getClientString("StorageService.ErrorWhileRetreivingContent2"), e); //$NON-NLS-1$
        }
    }

    private IResourceHandle runWriteTransaction(ResourceWriteTransaction writeTransaction,
	    String resourceNotificationId) throws JfsException, TeamRepositoryException {

	// Change notifications are tied to the current consumer's authorization key.
	ChangeNotifier changeNotifier = getChangeNotifier(getAuthorizationKey());
	IResourceHandle resourceHandle = ResourceWriteTransaction.runWriteTransaction(writeTransaction,
		resourceNotificationId, changeNotifier, getTransactionService(),
		getService(IInternalTransactionService.class), resourceService);

	return resourceHandle;
    }
}
