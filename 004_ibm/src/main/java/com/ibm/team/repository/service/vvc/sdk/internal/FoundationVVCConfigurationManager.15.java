package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDefaultQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EClass;

@Service(
    requiredServices = {
        ICounterService.class,
        IRepositoryItemService.class,
        IServerQueryService.class,
        ITransactionService.class,
        IInternalTransactionService.class,
        IContributorService.class,
        IServerDescriptionService.class,
        IItemCleanupService.class,
        IJPIMappingService.class,
        IConfigurationManagementService.class,
        IComponentMetadataProviderManagerService.class,
        IDeliveredChangeService.class,
        IInternalRepositoryItemService.class
    },
    configProperties = {
        @ConfigProperty(
            displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
            name = "repairHistoricVersionMode423843",
            type = "BOOLEAN",
            defaultValue = "false",
            required = false,
            description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description",
            accessPolicy = AccessPolicy.RESTRICTED,
            updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED)
    })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information."
        + " The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions."
        + " See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link>"
        + " and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService
        implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
	public Collection<String> getChildren(String configurationId, boolean excludeArchived) throws TeamRepositoryException
    {
		long startTime = startCounter();
		try {
    		// no configuration types given, so children of every type are returned
    		return getChildrenCommon(configurationId, excludeArchived);
		} finally {
			updateExternalCounter("getChildren", startTime);
		}
    }

	public List<String> getChildren2(String configurationId, boolean excludeArchived, ConfigurationType... types)
			throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	        return getChildrenCommon(configurationId, excludeArchived, types);
		} finally {
			updateExternalCounter("getChildren2", startTime);
		}
	}

	// Returns the ids of the direct children of a stream or baseline. An empty or null types array
	// means no type restriction. Throws ItemNotFoundException when the parent is not in the cache.
	private List<String> getChildrenCommon(String configurationId, boolean excludeArchived, ConfigurationType ... types) throws TeamRepositoryException
    {
		// argument checking and fetch the parent config just to double-check it exists and it can be a parent
		if(configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null");
		}

		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}

		// Only streams and baselines can have children; any other configuration is rejected
		// instead of returning an empty list.
		if (!configuration.isBaseline() && !configuration.isStream()) {
			throw new TeamRepositoryException("Input configuration must be a stream or a baseline: " + configurationId);
		}

		// construct a query on the parent and the optional configuration types
		final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		final List<Object> qParameters = new LinkedList<Object>();
		IPredicate qPredicate = model.parent()._eq(q.newItemHandleArg());
		qParameters.add(configuration.getItemHandle());

		// add the condition to exclude archived configurations
		if (excludeArchived) {
			qPredicate = qPredicate._and(model.archived()._isFalse());
		}

		if (types != null && types.length != 0) {
			final Set<ConfigurationType> typesSet = new HashSet<>(types.length);
			IPredicate typePredicate = null;
			for (ConfigurationType type : types) {
				// Null entries are ignored and duplicate types are added only once, so each
				// distinct type contributes one OR branch and one enum parameter.
				if (type != null && typesSet.add(type)) {
					final IPredicate p = model.type()._eq(q.newEnumArg());
					// Parameters must be added in the same order as their argument placeholders
					// are created in the predicate; the parent handle comes first, then one value
					// per distinct type.
					qParameters.add(type.getValue());
					if (typePredicate == null) {
						typePredicate = p;
					} else {
						typePredicate = typePredicate._or(p);
					}
				}
			}
			// If every given type was null, no type filter is applied and children of all types
			// are returned.
			if (typePredicate != null) {
				qPredicate = qPredicate._and(typePredicate);
			}
		}
		q.filter(qPredicate);
		// Children are returned oldest first, ordered by creation time.
		q.orderByAsc(model.creationTime());
		// we are only interested in the config IDs which are in one table
		q.select(model.id());

		// make the query and convert the results to a collection of config IDs
		IDataQueryResult r = getServerQueryService().queryData(q, qParameters.toArray());
		try {
			ArrayList<String> answer = new ArrayList<String>();
			while (r.hasNext()) {
				IDataRow row = r.nextDataRow();
				// the first (only) column is known to be the config ID
				answer.add(row.getString(0));
			}
			return answer;
		} finally {
			r.close();
		}
    }


	// Maps each found configuration id to its details. Ids that are not found, or whose details
	// fail with ItemNotFoundException, are left out of the map rather than reported as errors.
	public Map<String, IConfigurationDetails> getConfigurationDetails(Collection<String> configurationIds)
			throws TeamRepositoryException {
		long startTime = startCounter();
		try {
	        if (configurationIds == null)
	            throw new IllegalArgumentException("configurationIds must not be null");
	        if (configurationIds.isEmpty())
	            throw new IllegalArgumentException("configurationIds must not be empty");
	        // result map will be filled with config ID to details mapping
	        Map<String,IConfigurationDetails> result = new HashMap<String,IConfigurationDetails>(configurationIds.size());
			// Model objects
			final BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			// Construct query object
	        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			Collection<Configuration> configs = new ArrayList<Configuration>(configurationIds.size());
			LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.id(), q, configurationIds);
			q.filter(inIds.predicate);
			q.distinct();
			// create the query
			IItemQueryResult r = getServerQueryService().queryItems(q, inIds.values.toArray());
			try {
				while (r.hasNext()) {
					// Handles are fetched in batches of at most 2048 items to bound the size of
					// each fetch.
					IItemHandle[] handles = (IItemHandle[]) r.nextHandles(2048);
					IItem[] nextConfigs = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
					for (IItem item : nextConfigs) {
						Configuration config = (Configuration) item;
						// Items that could not be fetched come back as null and are skipped, so
						// missing ids simply have no entry in the result map.
						if(config != null) {
							configs.add(config);
						}
					}
				}
			} finally {
				r.close();
			}
			// translate the raw config objects into the details which are required
			for (Configuration config : configs) {
				String parentId = null;
				String parentStream = null;
				String parentBaseline = null;
				Collection<String> dependencies = null;
				String component = null;
				String projectArea = null;
				String securityContext = null;
				Contributor creator = null;
				Contributor modifiedBy = null;
				try {
					IConfigurationHandle parentHandle = config.getParent();
					Configuration parent = null;
					if (parentHandle != null) {
						parent = cacheManager.getConfigurationFromCache(parentHandle);
						if (parent != null) {
							parentId = parent.getId();
							// For a stream, the parent is taken as its baseline and the
							// grandparent as its stream; for a baseline, the parent is its stream.
							if (config.isStream()) {
								// Initialize parent baseline with the one from parent.
								parentBaseline = parentId;
								Configuration grandParent = cacheManager.getConfigurationFromCache(parent.getParent());
								if (grandParent != null) {
									parentStream = grandParent.getId();
								}
							} else if (config.isBaseline()) {
								// Initialize parent stream with the one from parent.
								parentStream = parentId;
							}
						}
					}
					dependencies = getDependencies(config.getId());
					// resolve the component
					Component configComponent = cacheManager.getComponentFromCache(config.getComponent());
					if (configComponent != null) {
						component = configComponent.getId();
						if (configComponent.getProjectAreaId() != null) {
							projectArea = configComponent.getProjectAreaId().getUuidValue();
						}
					}
					Configuration sc = config;
					// Any non-stream that has a parent takes its security context from the parent;
					// a stream uses its own. When no context is set, the project area id is used
					// instead.
					if (!config.isStream() && parent != null) {
						sc = parent;
					}
					if (sc != null && sc.getContext() != null) {
						securityContext = sc.getContext().getUuidValue();
					}
					if (securityContext == null) {
						securityContext = projectArea;
					}
					// fetch the creator Contributor
					IContributorHandle creatorHandle = config.getCreator();
					if (creatorHandle != null) {
						creator = (Contributor) getRepositoryItemService().fetchItem(creatorHandle, IRepositoryItemService.COMPLETE);
					}
					// fetch the modifiedBy Contributor
					IContributorHandle modifiedByHandle = config.getModifiedBy();
					if (modifiedByHandle != null) {
						modifiedBy = (Contributor) getRepositoryItemService().fetchItem(modifiedByHandle, IRepositoryItemService.COMPLETE);
					}
					ConfigurationDetails details = new ConfigurationDetails(config, (IContributor) creator, parentId, parentStream, parentBaseline, component, projectArea, (IContributor) modifiedBy, dependencies, securityContext);
					result.put(config.getId(), details);
				} catch (ItemNotFoundException e) {
					// skip configurations that can no longer be found
					continue;
				}
			}
	        return result;
		} finally {
			updateExternalCounter("getConfigurationDetails", startTime);
		}
	}

    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");
    
	private LocalConfigMgmtCacheManager cacheManager;

	@Override
	public IDefaultQueryResult getUnreferencedStorageURLsSince(final long sinceTimestamp, final long untilTimestamp)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
			// Checks that the current transaction state is valid before running the query in a
			// transaction of its own.
			getTransactionService().checkValidTransaction(6);
			final Timestamp since = new Timestamp(sinceTimestamp);
			final Timestamp until = new Timestamp(untilTimestamp);
			QueryFetchRows fetchRows = (QueryFetchRows) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<QueryFetchRows>() {
				@Override
				public QueryFetchRows run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					// The false flag selects the variant of the unreferenced-storage lookup for
					// this method; the ByModifiedTime variant passes true.
					return getVersionTable(txMediator).getUnreferencedVersionStorageURLs(since, until,false);
				}
			});
			return getDataResult(fetchRows);
		} finally {
			updateInternalCounter("getUnreferencedStorageURLsSince", startTime);
		}
	}
	
	@Override
	public void removeUnreferencedStorageURLs(final Collection<String> storageURLs) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					List<String> unreferencedVersionStorageURLs = getVersionTable(txMediator).getUnreferencedVersionStorageURLs(storageURLs);
					//Remove unreferenced storageURLs from the provided list.
					storageURLs.removeAll(unreferencedVersionStorageURLs);
					return null;
				}
			});
		} finally {
			// The counter is recorded under a different name from the method, so statistics for
			// this call appear under "filterUnreferencedStorageURLs".
			updateInternalCounter("filterUnreferencedStorageURLs", startTime);
		}
	}


	@Override
	public IDefaultQueryResult getUnreferencedStorageURLsByModifiedTimeSince(final long sinceTimestamp, final long untilTimestamp)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
			getTransactionService().checkValidTransaction(6);
			final Timestamp since = new Timestamp(sinceTimestamp);
			final Timestamp until = new Timestamp(untilTimestamp);
			QueryFetchRows fetchRows = (QueryFetchRows) getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<QueryFetchRows>() {
				@Override
				public QueryFetchRows run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					return getVersionTable(txMediator).getUnreferencedVersionStorageURLs(since, until,true);
				}
			});
			return getDataResult(fetchRows);
		} finally {
			updateInternalCounter("getUnreferencedStorageURLsByModifiedTimeSince", startTime);
		}
	}

	// Wraps a row cursor as a forward-only result of storage URLs, converting each stored JPI with
	// the JPI mapping service as it is read. A null cursor is reported as missing data rather than
	// an empty result.
	private IDefaultQueryResult getDataResult(final QueryFetchRows fetchRows) throws TeamRepositoryException {
		final String QUERY_RESULT_CLOSED_MSG = "Query result has been closed.";
		final String NO_MORE_ELEMENTS_MSG = "No more elements available";
		final String DATA_NOT_FOUND = "Data not found";
		
		if(fetchRows == null)
			throw new TeamRepositoryException(DATA_NOT_FOUND);
		
		return new IDefaultQueryResult<String>() {

			boolean isClosed = false;
			
			public boolean hasNext() throws TeamRepositoryException {
				// The cursor is lazy: the first call moves it onto the first row, so hasFinished()
				// is meaningful only once hasStarted() is true. Without this an unstarted cursor
				// would look like it had rows or none at random.
				if(!fetchRows.hasStarted()){
					fetchRows.next();
				}
				return !fetchRows.hasFinished();
			}

			@Override
			public String next() throws TeamRepositoryException {

				// next() may be called without a preceding hasNext(), so it also starts the cursor
				// itself.
				if(!fetchRows.hasStarted()){
					fetchRows.next();
				}
				
				if(fetchRows.hasFinished()){
					throw new TeamRepositoryException(NO_MORE_ELEMENTS_MSG);
				}
				
				// Reads the storage JPI from column 0 of the current row; each query run by
				// getVersionTable's lookup selects the storage JPI as its first column.
				String storageJpi = (String) fetchRows.currentRow()[0];
				
				// Advances the cursor before converting the value, so the next hasNext() reflects
				// the row after the one being returned.
				fetchRows.next();
				return getJpiMappingService().jpiToUrl(storageJpi);	
			}

			public void close() throws TeamRepositoryException {
				fetchRows.closeResources();
				isClosed = true;
			}

		    // Drains the remaining rows from the current position, not from the start, and closes
		    // the result afterwards; a second call fails because the result is then closed.
		    public List toList() throws TeamRepositoryException {
				if(isClosed())
					throw new TeamRepositoryException(QUERY_RESULT_CLOSED_MSG);

		    	List<String> aList = new ArrayList<String>();
		    	while(hasNext())
		    		aList.add((String)next());
		    	
		    	close();
		    	return aList;
		    }
		    
		    public boolean isClosed()
		    {
		    	return this.isClosed;
		    }
		};
	}

	@Override
	public IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(final long sinceTimestamp, final long untilTimestamp, String[] configIds)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
			Timestamp since = new Timestamp(sinceTimestamp);
			Timestamp until = new Timestamp(untilTimestamp);
			
			// version predicate:
			final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			// create query
			IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = null;
			Object[] params = null;
			// A null or empty configIds array means versions from all configurations are
			// considered.
			if (configIds != null && configIds.length > 0) {
				debug("getReferencedStorageURLsByModifiedTimeSince configIds: " + configIds.length + ", since: "+ since +", until: " + until);
				// With configuration ids the IN-list values come first, and since and until are
				// appended after them to match the order of the two date arguments created after
				// the IN predicate.
				LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.configuration().id(), q, Arrays.asList(configIds));
				// Both bounds are inclusive: versions modified exactly at since or at until are
				// included.
				predicate = inIds.predicate._and(model.unreferenced()._eq(false))
					._and(model.deleted()._eq(false))
					._and(model.modified()._gtOrEq(q.newDateTimeArg()))
					._and(model.modified()._ltOrEq(q.newDateTimeArg()));
				inIds.values.add(since);
				inIds.values.add(until);
				params = inIds.values.toArray();
			} else {
				debug("getReferencedStorageURLsByModifiedTimeSince since: "+ since +", until: " + until);

				predicate =  model.unreferenced()._eq(false)
					._and(model.deleted()._eq(false))
					._and(model.modified()._gtOrEq(q.newDateTimeArg()))
					._and(model.modified()._ltOrEq(q.newDateTimeArg()));
				params = new Timestamp[] { since, until };

			}
			q.filter(predicate);
			q.distinct();
			q.select(model.storage());
			return getServerQueryService().queryData(q, params);
		} finally {
			// The counter name differs slightly from the method name ("ModificationTime" instead
			// of "ModifiedTime").
			updateInternalCounter("getReferencedStorageURLsByModificationTimeSince", startTime);
	    }
	}
	
	@Override
	public IDataQueryResult getReferencedStorageURLs(String configurationId, String changesetId)
		throws TeamRepositoryException
	{
		long startTime = startCounter();
		try {
		    // create query
			final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = model.changeSet().id()._eq(q.newStringArg())
					._and(model.configuration().id()._eq(q.newStringArg()))
					// don't include unreferenced or deleted versions
					._and(model.deleted()._eq(false))
					._and(model.unreferenced()._eq(false))
					;
			q.filter(predicate);
			q.select(model.storage());
			q.distinct();
			// Parameter order follows the placeholders: the change set id first, then the
			// configuration id.
			return getServerQueryService().queryData(q, new Object[] { changesetId, configurationId });
		} finally {
			updateInternalCounter("getReferencedStorageURLs", startTime);
		}
	}
	
	// Groups the versions of the given concepts in one configuration by concept id. Each list is
	// newest first because of the descending creation-time order. Concepts with no versions get no
	// entry. The concepts argument must not be null, since its size is read.
	@Override
	public Map<String, List<Version>> internalGetAllVersionsInConfiguration(String configurationId, Collection<String> concepts)
			throws TeamRepositoryException {
		Configuration config = getConfigurationFromCache(configurationId, "configurationId", true, null, null);

		// create query
		final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

		// The configuration item is the first query parameter; the concept values from the IN
		// clause follow in the order they were added.
		IPredicate predicate = model.configuration()._eq(q.newItemHandleArg());
		final List<Object> values = new ArrayList<Object>(1 + concepts.size());
		values.add(config);

		LocalConfigMgmtCommonUtil.InClauseObject inIds = LocalConfigMgmtCommonUtil.inStringList(model.concept(), q, concepts);
		predicate = predicate._and(inIds.predicate);
		values.addAll(inIds.values);
		q.filter(predicate);
		q.orderByDsc(model.creationTime());
		Map<String, List<Version>> versions = new HashMap<String, List<Version>>(concepts.size());

		// make the query
		IItemQueryResult r = getServerQueryService().queryItems(q, values.toArray());
		try {
			while (r.hasNext()) {
				IItemHandle[] handles = (IItemHandle[]) r.nextHandles(2048);
				IItem[] items = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, IRepositoryItemService.COMPLETE);
				for (IItem item : items) {
					Version version = (Version) item;
					String id = version.getConcept();
					List<Version> list = versions.get(id);
					if (list == null) {
						list = new ArrayList<Version>(1);
						versions.put(id, list);
					}
					list.add(version);
				}
			}
			return versions;
		} finally {
			r.close();
		}
	}

	@Override
	public Version fetchVersion(UUID versionItemId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if (versionItemId == null) {
				throw new TeamRepositoryException("versionItemId is null");
			}

			// Builds a Version handle from the bare item id so the item can be fetched without
			// first querying for it.
			VersionHandle key = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, versionItemId, null);
			return (Version) fetchItem(key);
		} finally {
			updateInternalCounter("fetchVersion", startTime);
		}
	}

}
