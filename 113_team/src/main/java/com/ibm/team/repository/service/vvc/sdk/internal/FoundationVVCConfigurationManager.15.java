package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Service(
	requiredServices={ICounterService.class, IInternalVVCConfigurationCacheService.class, IVVCConfigurationCacheService.class, 
	           IRepositoryItemService.class, IServerQueryService.class, ITransactionService.class, IInternalTransactionService.class, IContributorService.class,
	           IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class, IConfigurationManagementService.class,
	           IComponentMetadataProviderManagerService.class, IInternalRepositoryItemService.class},
	configProperties={
			@ConfigProperty(
					name = "repairHistoricVersionMode423843",
					type = "BOOLEAN",
					defaultValue = "false",
					required = false,
					accessPolicy = AccessPolicy.RESTRICTED,
					updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
					displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
					description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"
			),
	}
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. " +
		"The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. " +
		"See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> " +
		"and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements
			IInternalConfigurationManagementService, ILocalConfigurationManagementService {
			
	// A single private key object, so every timestamp handed out by getNextTimestamp comes from
	// one sequence within UniqueTimestampProvider. No other caller can share that sequence because
	// none can reach this key.
	private static final Object TIMESTAMP_PROVIDER_KEY = new Object();
	
	private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);
	
	private LocalConfigMgmtCacheManager cacheManager;
	
	enum Type {
		Stream,
		Baseline,
		ChangeSetMutable,
		ChangeSetImmutable,
		StreamOrBaseline,
		ChangeSet,
		StreamOrChangeSetMutable
	}
	
	/**
	 * Tells us if the system is in repairHistoricVersionMode423843.
	 * 
	 * @return true if the repairHistoricVersionMode423843 property is set to true, false otherwise
	 */
	private boolean inRepairHistoricVersionMode() {
		Boolean repairHistoricVersionMode = getBooleanConfigProperty("repairHistoricVersionMode423843");
		// An unset property yields null, which is treated the same as false.
		if (repairHistoricVersionMode != null && repairHistoricVersionMode) {
			return true;
		} else {
			return false;
		}

	}
	
	// Each call is timed, and the finally block records the counter even when the provider throws.
	public Timestamp getNextTimestamp() {
		long start = startCounter();
		try {
			return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(TIMESTAMP_PROVIDER_KEY);
		} finally {
			updateInternalCounter("getNextTimestamp", start);
		}
	}
	
	public void updateConfigurationNameAndDescription(final String configurationId, final String newName, final String newDescription) throws TeamRepositoryException {
		long start = startCounter();
		try {
			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {             
				public Void run() throws TeamRepositoryException {	
					Configuration configuration = getConfiguration(configurationId);
					
					if (configuration == null) {
						throw new ItemNotFoundException("Configuration not found: " + configurationId); //$NON-NLS-1$
					}
					
					// At least one of the two values must be supplied. Passing both as null is
					// rejected before anything is written.
					if (newName == null && newDescription == null) {
						throw new TeamRepositoryException("Either new name or new description must not be null");
					}
					
					// A null argument never counts as "same". So with only a new description
					// given, sameName is false and the name branch below still runs.
					boolean sameName = newName != null && configuration.getName().equals(newName);
					boolean sameDescription = newDescription != null && configuration.getDescription().equals(newDescription);
					
					// This rejects only the case where both supplied values equal the current
					// ones. A single unchanged value passed alongside a changed one is accepted.
					if (sameName && sameDescription) {
						throw new TeamRepositoryException("New name and description are the same as old name and description");
					}
					
					// Name uniqueness is checked per component, and only for streams and
					// baselines. Other configuration kinds skip the check.
					if (sameName == false) {
						if (configuration.isStream()) {
							String component = getComponent(configurationId);
							if (!isStreamNameUnique(newName, component)) {
								throw new TeamRepositoryException("Stream with name already exists: " + newName); //$NON-NLS-1$
							}
						} else if (configuration.isBaseline()) {
							String component = getComponent(configurationId);
							if (!isBaselineNameUnique(newName, component)) {
								throw new TeamRepositoryException("Baseline with name already exists: " + newName); //$NON-NLS-1$
							}
						}	
					}
					
					// Both setters run unconditionally, so whichever argument is null is written
					// through as given.
					Configuration configWorkingCopy = (Configuration)configuration.getWorkingCopy();
					configWorkingCopy.setName(newName);
					configWorkingCopy.setDescription(newDescription);
					configuration = getRepositoryItemService().saveItem(configWorkingCopy);
					cacheManager.handleReplaceConfiguration(configuration);
					// A change set configuration and its change set item carry the same name. Here
					// the change set item is renamed too, so the two stay in step. Its description
					// is not copied.
					if (configuration.isChangeSet()) {
						ChangeSet changeSet = getChangeSetFromCache(configurationId);
						if (changeSet != null) {
							changeSet = (ChangeSet)changeSet.getWorkingCopy();
							changeSet.setName(newName);
							changeSet = getRepositoryItemService().saveItem(changeSet);
							cacheManager.handleReplaceChangeSet(changeSet);
						}
					}
					return null;
				}
			});
		} finally {
			updateInternalCounter("updateConfigurationNameAndDescription", start);
		}
	}

	public void updateChangeSetName(final String changeSetId, final String newName) throws TeamRepositoryException {
		long start = startCounter();
		try {		
			// These null checks run before the transaction is opened, so bad input fails without
			// starting one.
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetId is null");
			}

			if (newName == null) {
				throw new TeamRepositoryException("newName is null");
			}

			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {             
				public Void run() throws TeamRepositoryException {	
					ChangeSet changeSet = getInternalChangeSet(changeSetId);

					if (changeSet == null) {
						throw new ItemNotFoundException(changeSetId);
					}

					// Renaming to the current name is treated as an error rather than a no-op.
					if (newName.equals(changeSet.getName())) {
						throw new TeamRepositoryException("newName equals current name");
					}

					changeSet = (ChangeSet) changeSet.getWorkingCopy();
					changeSet.setName(newName);

					changeSet = getRepositoryItemService().saveItem(changeSet);
					cacheManager.handleReplaceChangeSet(changeSet); 

					// This is the reverse of the sync in updateConfigurationNameAndDescription.
					// Renaming the change set also renames its configuration when one is cached.
					Configuration configuration = getConfigurationFromCache(changeSet.getId(), "change set configuration", false, Boolean.valueOf(false), Type.ChangeSet);

					if (configuration != null) {
						// re-fetch the cached configuration before taking a working copy
						configuration = (Configuration)fetchItem(configuration).getWorkingCopy();
						configuration.setName(newName);
						configuration = getRepositoryItemService().saveItem(configuration);
						cacheManager.handleReplaceConfiguration(configuration);
					}
					
					return null;
				}
			});
		} finally {
			updateInternalCounter("updateChangeSetName", start);
		}
	}	

	public void updateChangeSetMergedFromHistorical(final String sChangeSetId,
			final Long sChangeSetTimeOrder,
			final Map<String, Long> mergedFromChangeSetIds,
			final boolean isBackPointerUpdateRequired)
	throws TeamRepositoryException {		
		long start = startCounter();
		try {
			
			// This is allowed only while migration is in progress. Otherwise the call fails before
			// any transaction starts.
			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			} 
			
			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {             
				public Void run() throws TeamRepositoryException {
					// The merged-from change sets are collected first. The target change set is
					// appended below only when the back-pointer update runs and the target is
					// found.
					Map<String, ChangeSet> mergedFromChangeSets = getInternalChangeSets(mergedFromChangeSetIds.keySet());
					List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
					changeSets.addAll(mergedFromChangeSets.values());
					
					// This is the caller's map, not a copy. The put below adds the target change
					// set's time order into the map the caller passed in.
					Map<String, Long> changeSetTimeOrderMapping = mergedFromChangeSetIds;
					
					if (isBackPointerUpdateRequired) {
						// merged to change set
						ChangeSet changeSet = getInternalChangeSet(sChangeSetId);			
						if (changeSet == null) {
							LOGGER.error("changeSetId not found: " + sChangeSetId);
						} else {
							ChangeSet workingCopy = (ChangeSet)changeSet.getWorkingCopy();
							// The merged-from list on the target is extended, not replaced.
							// Calling this twice with the same ids adds them again.
							workingCopy.getMergedFrom().addAll(changeSets);		
							ChangeSet savedChangeSet = getRepositoryItemService().saveItem(workingCopy);
							cacheManager.handleReplaceChangeSet(savedChangeSet);
							
							// The target is added after the save so it takes part in the pairing
							// below. The unmodified item is used here, not the saved copy.
							changeSets.add(changeSet);				
							changeSetTimeOrderMapping.put(sChangeSetId, sChangeSetTimeOrder);
						}
					}

					// At least two change sets are needed to form a pair. Fewer means there is
					// nothing to record.
					if (changeSets.size() < 2) {
						return null;			
					}

					IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
						
					// One DeliveredChange is created for every ordered pair of distinct change
					// sets. For example, 3 change sets give 3 × 2 = 6 items. Every change set id
					// in the list must have an entry in changeSetTimeOrderMapping, because its
					// value becomes the creation time.
					for (ChangeSet sChangeSet : changeSets) {
						for (ChangeSet tChangeSet : changeSets) {
							if (tChangeSet.getId().equals(sChangeSet.getId())) {
								continue;
							}									
							DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();
							// The creation time comes from the target change set's time order, not
							// from the source change set.
							deliverChangeWorkingCopy.setCreationTime(new Timestamp(changeSetTimeOrderMapping.get(tChangeSet.getId())));
							deliverChangeWorkingCopy.setChangeSet(sChangeSet);
							deliverChangeWorkingCopy.setTargetStream(tChangeSet.getParentStream());
							deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
							getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
						}
					}

					return null;
				}
			});
		} finally {
			updateExternalCounter("updateChangeSetMergedFromHistorical", start);
		}
	}
	
	public String getChangeSetTitle(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			return getChangeSetById(changeSetId).getName();
		} finally {
			updateInternalCounter("getChangeSetTitle", start);
		}
	}
	
	public Map<String, ChangeSetInfo> getChangeSetInfos(Collection<String> changeSetIds) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (changeSetIds == null) {
				throw new IllegalArgumentException("changeSetIds is null");	
			}

			if (changeSetIds.isEmpty()) {
				throw new IllegalArgumentException("changeSetIds is empty");	
			}		

			List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetIds.size());
			for (String changeSetId : changeSetIds) {
				// Any missing id throws ItemNotFoundException from getChangeSetFromCache. The
				// whole call then fails instead of returning partial results.
				changeSets.add(getChangeSetFromCache(changeSetId));
			}

			return getChangeSetInfosFromChangeSets(changeSets);		
		} finally {
			updateExternalCounter("getChangeSetInfos", start);
		}
	}

	/**
	 * Gets the change set with the given id from the cache manager.
	 * 
	 * @param changeSetId
	 * @return change set
	 * @throws ItemNotFoundException if the change set does not exist
	 */
	private final ChangeSet getChangeSetFromCache(String changeSetId) throws TeamRepositoryException {
		// Unlike getChangeSetByHandle, a null id here raises IllegalArgumentException rather than
		// TeamRepositoryException.
		if (changeSetId == null) {
			throw new IllegalArgumentException("changeSetId is null");
		}

		ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);

		// The cache manager could not find the change set.
		if (changeSet == null) {
			throw new ItemNotFoundException("Change set does not exist: " + changeSetId); //$NON-NLS-1$
		}

		return changeSet;
	}

	public ChangeSet getChangeSetById(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
				return getChangeSetFromCache(changeSetId);
		} finally {
			updateInternalCounter("getChangeSetById", start);
		}
	}

	public ChangeSet getChangeSetByHandle(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		long start = startCounter();	
		try {
			if (changeSetHandle == null) {
				throw new TeamRepositoryException("changeSetHandle is null");
			}


			// This is the same lookup as getChangeSetFromCache, but keyed by handle and with its
			// own null and not-found messages.
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetHandle);
			if (changeSet == null) {		
				throw new ItemNotFoundException("changeSetHandle does not exist: " + changeSetHandle);
			}

			return changeSet;
		} finally {
			updateInternalCounter("getChangeSetByHandle", start);
		}
	}

	public List<String> getChangeSets(String configurationId,
			Collection<String> userIds,
			Collection<ChangeSetState> changeSetStates)
	throws TeamRepositoryException {
		// This is the same query as getChangeSetsWithFilters with no name filter.
		return getChangeSetsWithFilters(configurationId, userIds, changeSetStates, null);
	}

	public List<String> getChangeSetsWithFilters(String configurationId,
			Collection<String> userIds,
			Collection<ChangeSetState> changeSetStates,
			String changeSetName)
	throws TeamRepositoryException {

		long start = startCounter();
		try {
			if(configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			IConfigurationHandle configurationHandle = cacheManager.getConfigurationFromCache(configurationId);
			
			// The cache result is cast before the null check. A cast of null stays null, so the
			// check still catches a missing configuration.
			Configuration configuration = (Configuration)configurationHandle;
			if (configuration == null) {
				throw new TeamRepositoryException("configurationId does not exist");
			}

			Timestamp creationTime = null;

			// Handle baseline case
			if (configuration.isBaseline()) {
				// For a baseline, the query switches to the parent stream and keeps only change
				// sets created at or before the baseline's creation time.
				creationTime = configuration.getCreationTime();
				configurationHandle = configuration.getParent();
			} 

			int i=0;
			BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
			IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(changeSetModel);
			IPredicate basePredicate = changeSetModel.parentStream()._eq(configurationHandle);

			List<Object> queryParams = new ArrayList<Object>();		

			// Handle creationTime case
			if (creationTime != null) {		
				basePredicate = basePredicate._and(changeSetModel.creationTime()._ltOrEq(query.newDateTimeArg()));
				queryParams.add(creationTime);
			}

			// Handle userIds
			if (userIds != null && !userIds.isEmpty()) {
				// User ids that do not resolve to a contributor are skipped. If none resolve, no
				// creator filter is applied at all, rather than returning an empty result.
				List<IItemHandle> contributorHandles = new ArrayList<IItemHandle>(1);					
				for (String userId : userIds) {
					if (userId != null) {
						IContributorHandle handle = getContributorService().fetchContributorByUserId(userId);	
						if (handle != null) {
							contributorHandles.add(handle);		
						}
					}
				}

				if (!contributorHandles.isEmpty()) {
					LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(changeSetModel.creator().itemId(), query, contributorHandles);
					basePredicate = basePredicate._and(inHandleList.predicate);
					queryParams.addAll(inHandleList.values);
				}
			}

			// Handle user states 		
			IPredicate stateCheck = null;	
			// The first state starts the predicate and each later state is OR-ed onto it. For
			// example, states A and B give state = A or state = B.
			if ((changeSetStates != null) && (!changeSetStates.isEmpty())) {
				i=0;
				for (ChangeSetState state : changeSetStates) {
					if (i == 0) {
						stateCheck = changeSetModel.state()._eq(state.getValue());
						i++;
					} else {
						stateCheck = stateCheck._or(changeSetModel.state()._eq(state.getValue()));
					}
				}
			} else {
				// With no states given, only change sets whose state value is 0 are returned. This
				// differs from the user id filter, where an empty collection means no filter.
				stateCheck = changeSetModel.state()._eq(0);
			}

			if (stateCheck != null) {
				basePredicate = basePredicate._and(stateCheck);
			}

			// Handle change set name criteria
			if (changeSetName != null) {
				IPredicate changeSetNamePredicate = changeSetModel.name()._ignoreCaseLike(query.newStringArg(), '\\');
				basePredicate = basePredicate._and(changeSetNamePredicate);
				// The name is escaped and wrapped in '%' so it matches anywhere in the name,
				// ignoring case. For example, "fix" becomes "%fix%". Backslash is the escape
				// character declared in the predicate above.
				queryParams.add(new StringBuilder().append('%').append(escapeLike(changeSetName)).append('%').toString());
			}

			final List<String> changeSets = new ArrayList<String>(1);
			query.filter(basePredicate);
			// Results are newest first by creation time, and only ids are selected.
			query.distinct();
			query.orderByDsc(changeSetModel.creationTime());
			query.select(changeSetModel.id());	

			IDataQueryResult queryResult = null;
			// Parameters are added in the same order as their args are created in the predicate:
			// creation time, then handles, then the name pattern.
			queryResult = getServerQueryService().queryData(query, (queryParams.isEmpty() ? IQueryService.EMPTY_PARAMETERS : queryParams.toArray()));	

			try {
				while (queryResult.hasNext()) {
					IDataRow row = queryResult.nextDataRow();
					String changeSetId = row.getString(0);
					changeSets.add(changeSetId);
				}
				return changeSets;
			} finally {
				// The result is closed even if reading a row throws.
				queryResult.close();
			}	
		} finally {
			updateExternalCounter("getChangeSets", start);
		}		
	}	

	public boolean doesMappingForConceptExist(String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		try {
			final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);

			List<Object> queryParams = new ArrayList<Object>();

			IPredicate filter = model.concept()._eq(query.newStringArg());
			queryParams.add(conceptUri);

			query.filter(filter);
			query.distinct();
			// Only existence matters, so the query stops after the first matching version.
			query.setResultLimit(1);
			query.select(model.version());	

			IDataQueryResult versionQueryResult = getServerQueryService().queryData(query, queryParams.toArray());	
			try {
				return versionQueryResult.hasNext();
			} finally {
				versionQueryResult.close();
			}
		} finally {
			updateExternalCounter("doesMappingForConceptExist", start);
		}		
	}	
}
