package com.ibm.team.repository.service.vvc.sdk.internal;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.eclipse.emf.ecore.EClass;

/**
 * Provides internal VVC functions, not for general consumption.
 * 
 */
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService{
	
	/**
	 * Prefix string for public API names.
	 */
	public static final String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + "."; //$NON-NLS-1$

	/**
	 * Prefix string for private API names.
	 */
	public static final String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class.getName() + "."; //$NON-NLS-1$
	

	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc"); //$NON-NLS-1$  //$NON-NLS-2$

	private static final Object TIMESTAMP_PROVIDER_KEY = new Object();
	
	private LocalConfigMgmtCacheManager cacheManager;
	
	/**
	 * If this flag is set, all requests for configuration items will be serviced locally and not by internal service
	 */
	private boolean useLocalVersioning = true;

	/**
	 * When local versioning is on, the query runs here and is timed under the private name;
	 * otherwise the call is passed on unchanged to the internal cache service.
	 */
	@Override
	public IDataQueryResult getUnreferencedStorageURLsSince(long from, long to) throws TeamRepositoryException {
		if (useLocalVersioning) {
			long startTime = startCounter();
			Timestamp since = new Timestamp(from);
			Timestamp until = new Timestamp(to);
			// The two timestamps fill the two date placeholders in order: the lower bound, then
			// the upper bound. Both bounds are inclusive.
			IDataQueryResult ret = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedStartEndTime(), new Timestamp[]{since, until});
			updateCounter(PRIVATE_CLASS_NAME + "getUnreferencedStorageURLsSince", startTime); //$NON-NLS-1$
			return ret;
		} else {
			return getInternalCacheService().getUnreferencedStorageURLsSince(from, to);
		}		
	}	

	
	@Override
	public IDataQueryResult getUnreferencedStorageURLsByModifiedTimeSince(long from, long to) throws TeamRepositoryException {
		if (useLocalVersioning) {
			long startTime = startCounter();
			Timestamp since = new Timestamp(from);
			Timestamp until = new Timestamp(to);
			IDataQueryResult ret = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime(), new Timestamp[]{since, until});
			updateCounter(PRIVATE_CLASS_NAME + "getUnreferencedStorageURLsByModifiedTimeSince", startTime); //$NON-NLS-1$
			return ret;
		} else {
			return getInternalCacheService().getUnreferencedStorageURLsByModifiedSince(from, to);
		}		
	}	

	
	@Override
	public IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(long from, long to) throws TeamRepositoryException {
		if (useLocalVersioning) {
			long startTime = startCounter();
			Timestamp since = new Timestamp(from);
			Timestamp until = new Timestamp(to);
			IDataQueryResult ret = getServerQueryService().queryData(getDataQueryVersionStorageByReferencedByModifiedStartEndTime(), new Timestamp[]{since, until});
			updateCounter(PRIVATE_CLASS_NAME + "getReferencedStorageURLsByModificationTimeSince", startTime); //$NON-NLS-1$
			return ret;
		} else {
			return getInternalCacheService().getReferencedStorageURLsByModifiedSince(from, to);
		}		
	}	
	
	/**
	 * Selects storage of unreferenced versions whose creation time lies within the two inclusive
	 * date arguments.
	 */
	private IDataQuery getDataQueryVersionStorageByUnreferencedStartEndTime() 
	{
		BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);

		IPredicate chainedPredicate = 	queryModel.unreferenced()._eq(Boolean.TRUE)
				._and(queryModel.creationTime()._gtOrEq(dataQuery.newDateTimeArg()))
				._and(queryModel.creationTime()._ltOrEq(dataQuery.newDateTimeArg()));
		
		dataQuery.filter(chainedPredicate);
		dataQuery.select(queryModel.storage());
		return dataQuery;	
	}	
	
	/**
	 * Same as above, but filters by modification time instead of creation time.
	 */
	private IDataQuery getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime() 
	{
		BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);

		IPredicate chainedPredicate = 	queryModel.unreferenced()._eq(Boolean.TRUE)
				._and(queryModel.modified()._gtOrEq(dataQuery.newDateTimeArg()))
				._and(queryModel.modified()._ltOrEq(dataQuery.newDateTimeArg()));
		
		dataQuery.filter(chainedPredicate);
		dataQuery.select(queryModel.storage());
		return dataQuery;	
	}	

	/**
	 * Referenced versions, meaning unreferenced is false, filtered by modification time.
	 */
	private IDataQuery getDataQueryVersionStorageByReferencedByModifiedStartEndTime() 
	{
		BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);

		IPredicate chainedPredicate = 	queryModel.unreferenced()._eq(Boolean.FALSE)
				._and(queryModel.modified()._gtOrEq(dataQuery.newDateTimeArg()))
				._and(queryModel.modified()._ltOrEq(dataQuery.newDateTimeArg()));
		
		dataQuery.filter(chainedPredicate);
		dataQuery.select(queryModel.storage());
		return dataQuery;	
	}	
	
	
	/**
	 * Builds a handle from the id alone and fetches the full item. A null id returns null without
	 * touching the repository.
	 */
	@Override
	public Version fetchVersion(UUID uuid) throws TeamRepositoryException {

		if (uuid != null) {
			VersionHandle vHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid, null);
			return (Version)getRepositoryItemService().fetchItem(vHandle, IRepositoryItemService.COMPLETE);
		}
		return null;
	}	

	
	/**
	 * Every concept returned for the configuration stays as a key in the result. Its value is null
	 * when no current version exists, when the version item cannot be fetched, or when it is
	 * marked internal.
	 */
	@Override
	public Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException 
	{
		Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>(1);
		
		// get the target versions
		Map<String, VersionInfoInternal> targetVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, false);
		
		// filter the result
		for (Map.Entry<String, VersionInfoInternal> entry : targetVersions.entrySet()) 
		{
			VersionInfoInternal vi = entry.getValue();
			if (vi != null) 
			{
				// Each entry costs one complete item fetch, so large concept collections mean as
				// many repository reads.
				Version v = fetchVersion(vi.itemId);
				if (v != null && !v.isInternal())
				{
					result.put(entry.getKey(), vi);
				}
				else
				{
					result.put(entry.getKey(), null);
				}
			}	
			else
			{
				result.put(entry.getKey(), null);
			}
		}
		
		return result;
	}

	/**
	 * Top-level configurations, those with no parent, that belong to the component given as the
	 * single item handle argument.
	 */
	private IDataQuery getDataQueryTopLevelConfigurationsInSpace() {
		BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;				
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);		
		IPredicate gPredicate = queryModel.component()._eq(dataQuery.newItemHandleArg())
				._and(queryModel.parent()._isNull());		
		dataQuery.filter(gPredicate);
		dataQuery.select(queryModel.id());
		return dataQuery;
	}
	
	private IDataQuery getDataQueryTopLevelConfigurations() {
		BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;			
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);		
		IPredicate gPredicate = queryModel.parent()._isNull();		
		dataQuery.filter(gPredicate);
		dataQuery.select(queryModel.id());
		return dataQuery;
	}
	
	@Override
	public Collection<String> getTopLevelConfigurations(String componentUri) throws TeamRepositoryException {
		long startTime = startCounter();
		Collection<String> configIds = new LinkedHashSet<String>(1);
		IDataQuery query = null;
		IDataQueryResult queryResult = null;
		if (componentUri != null) { 
			query = getDataQueryTopLevelConfigurationsInSpace();
			Component configurationSpace = getInternalComponent(componentUri);		
			queryResult = getServerQueryService().queryData(query, new Object[]{configurationSpace.getItemHandle()});			
		} else {
			query = getDataQueryTopLevelConfigurations();
			queryResult = getServerQueryService().queryData(query, new Object[0]);
		}
		// The result is always closed, even when reading a row fails.
		try {
			while (queryResult.hasNext()) {
				String id = queryResult.nextDataRow().getString(0);
				configIds.add(id);
			}
		} finally {
			queryResult.close();
		}

		updateCounter(PUBLIC_CLASS_NAME + "getTopLevelConfigurations", startTime); //$NON-NLS-1$
		return configIds;
	}
	
	@Override
	public void updateConfigurationDuringDelivery(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts) throws TeamRepositoryException {
		long startTime = startCounter();
		// Delivery passes no extra parameters and true as the last flag; any background job data
		// returned is discarded.
		internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, null, null, true);		
		updateCounter(PRIVATE_CLASS_NAME + "updateConfigurationDuringDelivery", startTime); //$NON-NLS-1$		
	}
	
	/**
	 * Reads the migration flag from the repository service properties, false by default.
	 */
	private static boolean isMigrationInProgress() {
		boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false); //$NON-NLS-1$
		return migratingRepository;
	}

	@Override
	public Timestamp getNextTimestamp() {
		// All timestamps share one private key, so values from this manager come from a single
		// sequence in the provider.
		return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(TIMESTAMP_PROVIDER_KEY);
	}

	@Override
	public void updateConfigurationNameAndDescription(final String configurationId, final String newName, final String newDescription) throws TeamRepositoryException {
		
		long startTime = startCounter();
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
		
			@Override
			public Void run() throws TeamRepositoryException {
	
				// get Configuration
				Configuration configuration = getConfiguration(configurationId);
				
				if (configuration == null)
				{
					throw new ItemNotFoundException("Configuration not found: " + configurationId); //$NON-NLS-1$
				}
				// At least one of name or description must be given; a null value means "leave
				// unchanged".
				if (newName == null && newDescription == null)
				{
					throw new TeamRepositoryException("Either new name or new description must not be null"); //$NON-NLS-1$
				}	
				
				// A null argument never counts as "same", so passing only one new value is checked
				// against that value alone. The getName and getDescription calls assume the stored
				// values are non-null.
				boolean sameName = newName != null && configuration.getName().equals(newName);
				boolean sameDescription = newDescription != null && configuration.getDescription().equals(newDescription);				
				
				if (sameName && sameDescription)
				{
					throw new TeamRepositoryException("New name and description are the same as old name and description"); //$NON-NLS-1$
				}
				
				// check for unique name in same component
				if (!sameName && newName != null) {
					if (configuration.isStream())
					{
						String component = getComponent(configurationId);
						if (!isStreamNameUnique(newName, component))
						{
							throw new TeamRepositoryException("Stream with name already exists: " + newName); //$NON-NLS-1$
						}						
					}
					else if (configuration.isBaseline())
					{
						String component = getComponent(configurationId);						
						if (!isBaselineNameUnique(newName, component))
						{
							throw new TeamRepositoryException("Baseline with name already exists: " + newName); //$NON-NLS-1$
						}
					}
				}				
				
				// modify Configuration name and/or description
				Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();		
				
				if (newName != null)
					configWorkingCopy.setName(newName);
				if (newDescription != null)
					configWorkingCopy.setDescription(newDescription);
				
				// persist								
				configuration = (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
				
				// The cache is updated with the saved item inside the transaction, so later cache
				// reads see the new name and description.
				cacheManager.handleReplaceConfiguration(configuration);
				return null;
			}		
		
		});
		
		updateCounter(PRIVATE_CLASS_NAME + "updateConfigurationNameAndDescription", startTime); //$NON-NLS-1$
		
	}
	
	@Override
	public void updateChangeSetName(final String changeSetId, final String newName) throws TeamRepositoryException {

		long startTime = startCounter();
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
		
			@Override
			public Void run() throws TeamRepositoryException {
	
				// get ChangeSet
				ChangeSet changeSet = getInternalChangeSet(changeSetId);
				
				if (changeSet == null)
				{
					throw new ItemNotFoundException("changeSetId not found: " + changeSetId); //$NON-NLS-1$
				}
				
				if (newName == null)
				{
					throw new TeamRepositoryException("new name must not be null"); //$NON-NLS-1$
				}		
				
				// The rename is rejected when the name would not change, matching
				// updateConfigurationNameAndDescription.
				if (newName != null && changeSet.getName().equals(newName))
				{
					throw new TeamRepositoryException("new name is same as old name"); //$NON-NLS-1$
				}	
				
				// modify ChangeSet name
				ChangeSet workingCopy = (ChangeSet) changeSet.getWorkingCopy();	
								
				workingCopy.setName(newName);				
				
				// persist								
				ChangeSet savedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(workingCopy);
				
				// The cache receives the saved copy, not the working copy, so it holds the
				// persisted state.
				cacheManager.handleReplaceChangeSet(savedChangeSet);
				return null;
			}		
		
		});
		
		updateCounter(PRIVATE_CLASS_NAME + "updateChangeSetName", startTime); //$NON-NLS-1$
		
	}	
	
	@Override
	public String getChangeSetTitle(String changeSetId) throws TeamRepositoryException {
		
		long startTime = startCounter();
		// Only the cache is consulted; a missing change set is reported as not found rather than
		// returned as null.
		String title = null;
		if (changeSetId == null)
			throw new TeamRepositoryException("Illegal value for changeSetId: null"); //$NON-NLS-1$
		
		// get changeSet
		ChangeSet cs = cacheManager.getChangeSetFromCache(changeSetId);
		
		if (cs != null)
		{
			title = cs.getName();
			updateCounter(PRIVATE_CLASS_NAME + "getChangeSetTitle", startTime); //$NON-NLS-1$
			return title;
		}
		else
		{
			throw new ItemNotFoundException("changeSetId does not exist: " + changeSetId); //$NON-NLS-1$
		}
	}
	
	@Override
	public List<String> getChangeSets(String configurationId, Collection<String> userIds, Collection<ChangeSetState> changeSetStates) throws TeamRepositoryException {
				
		long startTime = startCounter();
				
		if (configurationId == null)
		{
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		
		// get configuration
		IConfigurationHandle configurationHandle = cacheManager.getConfigurationFromCache(configurationId);		
		Configuration configuration = (Configuration) configurationHandle;
				
		if (configuration != null)
		{			
			Timestamp creationTime = null;
			if (configuration.isBaseline()) 
			{
				creationTime = configuration.getCreationTime();
				// From here on configurationHandle names the parent stream, not the baseline that
				// was passed in, so the parentStream filter below matches the stream's change
				// sets.
				configurationHandle = configuration.getParent();
			}
			
			// build query
			BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
			IDataQuery query = IDataQuery.FACTORY.newInstance(changeSetModel);
				
			IPredicate basePredicate = changeSetModel.parentStream()._eq(configurationHandle);
			List<Object> queryParams = new ArrayList<Object>();
			
			// add creation time related parameters if we are dealing with baseline
			if (creationTime != null) {
				basePredicate = basePredicate._and(changeSetModel.creationTime()._ltOrEq(query.newDateTimeArg()));				
				queryParams.add(creationTime);
			}		
	
			// filter for optional contributor userIds
			if (userIds != null && !userIds.isEmpty())
			{	
				List<IItemHandle> contributorHandles = new ArrayList<IItemHandle>(1); 
				for (String userId : userIds) 
				{
					if (userId != null)
					{
						// find the contributor for given user id
						IContributorHandle contributorHandle = (IContributorHandle) getContributorService().fetchContributorByUserId(userId);
						if (contributorHandle != null)
						{
							contributorHandles.add(contributorHandle);
						}
					}
				}
				
				// User ids that are null or that resolve to no contributor are skipped. If none
				// resolve, no creator filter is added at all, so every creator's change sets are
				// returned rather than none.
				if (!contributorHandles.isEmpty())
				{
					LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(changeSetModel.creator().itemId(), query, contributorHandles);
					basePredicate = basePredicate._and(inHandleList.predicate);
					queryParams.addAll(inHandleList.values);
				}
			}
			
			// Each given state becomes one equality test, and they are joined with OR so that a
			// change set in any listed state matches. An empty or null collection falls back to
			// state 0 only.
			IPredicate stateCheck = null;
			if (changeSetStates != null && !changeSetStates.isEmpty())
			{
				int i = 0;
				for (ChangeSetState changeSetState : changeSetStates)
				{
					if (i == 0)
					{
						stateCheck = changeSetModel.state()._eq(changeSetState.getValue());
						i++;
					}
					else
					{
						stateCheck = stateCheck._or(changeSetModel.state()._eq(changeSetState.getValue()));
					}
				}
			}
			else
			{
				// default: fetch only change sets in state 0
				stateCheck = changeSetModel.state()._eq(0);
			}
			
			if (stateCheck != null)
			{
				basePredicate = basePredicate._and(stateCheck);				
			}
			
			// execute query
			IDataQueryResult queryResult = null;
			List<String> changeSets = new ArrayList<String>(1);
	
			query.filter(basePredicate);
			query.distinct();
			// Newest change sets come first; distinct keeps each id once even if joins repeat
			// rows.
			query.orderByDsc(changeSetModel.creationTime());			
			query.select(changeSetModel.id());			
			
			// Parameters must appear in the same order as their placeholders in the predicate: the
			// creation time first (baselines only), then the contributor handles.
			queryResult = getServerQueryService().queryData(query, queryParams.isEmpty() ? IQueryService.EMPTY_PARAMETERS : queryParams.toArray());
			try {
				while (queryResult.hasNext()) {
					IDataRow row = queryResult.nextDataRow();
					String changeSetId = (String) row.getString(0);				
					changeSets.add(changeSetId);
				}				
			} finally {
				queryResult.close();
			}	
			
			updateCounter(PUBLIC_CLASS_NAME + "getChangeSets", startTime); //$NON-NLS-1$
			return changeSets;
		}
		else
		{
			throw new TeamRepositoryException("configurationId does not exist"); //$NON-NLS-1$
		}		
	}
		
	@Override
	public boolean doesMappingForConceptExist(String conceptUri) throws TeamRepositoryException {

		long startTime = startCounter();
		try
		{
			BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery query = IDataQuery.FACTORY.newInstance(model);

			List<Object> queryParams = new ArrayList<Object>();			
			IPredicate filter = model.concept()._eq(query.newStringArg());
			queryParams.add(conceptUri);			
			query.filter(filter);
			query.distinct();
			// A single row is enough to prove a mapping exists.
			query.setResultLimit(1);
			query.select(model.version());

			IDataQueryResult versionQueryResult = getServerQueryService().queryData(query, queryParams.toArray());
			
			try {
				return (versionQueryResult.hasNext());
			} finally {
				versionQueryResult.close();
			}			
		}
		finally
		{
			// The counter is updated in finally, so the call is timed even when the query throws.
			updateCounter(PUBLIC_CLASS_NAME + "doesMappingForConceptExist", startTime); //$NON-NLS-1$
		}
	}
}
