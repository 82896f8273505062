package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.service.IContributorService;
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
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.TopLevelConfigurations;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

@Service(requiredServices = {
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
        @ConfigProperty(name="repairHistoricVersionMode423843", type="BOOLEAN", defaultValue="false", required=false, 
            accessPolicy=AccessPolicy.RESTRICTED, updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED, 
            displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", 
            description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
    })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on " +
        "Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See " +
        "<link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and " +
        "<link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
        
    private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);
    
    private LocalConfigMgmtCacheManager cacheManager;
    
    enum Type {Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable }
    
    @Override
    public Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
        long start = startCounter();
        try {
            Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>(1);
            // Each concept maps to its current version or to null. A version is only returned when
            // its stored item exists and is not marked internal; otherwise the concept still
            // appears in the result with a null value.
            Map<String, VersionInfoInternal> targetVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, false);                    
            for (Map.Entry<String, VersionInfoInternal> entry : targetVersions.entrySet()) {
                VersionInfoInternal version = entry.getValue();
                if (version != null) {
                    Version internalVersion = fetchVersion(version.itemId); //fetch item to make sure it is not internal
                    if (internalVersion != null && !internalVersion.isInternal()) {
                        result.put(entry.getKey(), version);
                    } else {
                        result.put(entry.getKey(), null);
                    }
                } else {
                    result.put(entry.getKey(), null);
                }
                
            }
            return result;
        } finally {
            updateInternalCounter("getVersionsWhichAreNotMarkedInternal", start);
        }
    }
    
    private IDataQuery getDataQueryTopLevelConfigurationsInSpace() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.filter(model.component()._eq(query.newItemHandleArg())._and(model.parent()._isNull()));
        query.select(model.id());
        return query;
    }

    private IDataQuery getDataQueryTopLevelConfigurations() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        query.filter(model.parent()._isNull());
        query.select(model.id());
        return query;
    }

	public Collection<String> getTopLevelConfigurations(String componentUri) throws TeamRepositoryException {
		return getTopLevelConfigurationsWithComponent(componentUri).getConfigurationIds();
	}
	
	 public TopLevelConfigurations getTopLevelConfigurationsWithComponent(String componentUri) throws TeamRepositoryException {
	        long start = startCounter();
	        try {
	            // A LinkedHashSet keeps the query's row order and drops duplicate ids.
	            Collection<String> configIds = new LinkedHashSet<String>(1);
	            
	            IDataQuery query = null;
	            IDataQueryResult queryResult = null;
	            Component configurationSpace;
	            // A null component URI lists top-level configurations, those with no parent,
	            // across all components; otherwise only those in that component. The returned
	            // space is then null.
	            if (componentUri != null) {
	                query = getDataQueryTopLevelConfigurationsInSpace();
	                configurationSpace = getInternalComponent(componentUri);
	                queryResult = getServerQueryService().queryData(query, new Object[]{configurationSpace.getItemHandle()});
	            } else {
	                configurationSpace = null;
	                query = getDataQueryTopLevelConfigurations();
	                queryResult = getServerQueryService().queryData(query, new Object[0]);
	            }
	            
	            // The result is closed even if reading a row fails, so the query resources are
	            // always released.
	            try {
	                while (queryResult.hasNext()) {
	                    String id = queryResult.nextDataRow().getString(0);
	                    configIds.add(id);
	                }
	            } finally {
	                queryResult.close();
	            }
	            return new TopLevelConfigurations(configurationSpace, configIds);
	        } finally {
	            updateExternalCounter("getTopLevelConfigurations", start);
	        }
	    }

    @Override
    public void updateConfigurationDuringDelivery(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
            ConceptFilters filter, Map<String, String> previousMergeVersions, String sourceConfiguration)
            throws TeamRepositoryException {
        long start = startCounter();
        try {
            // Every previous merge version id is resolved to its Version item in the source
            // configuration before the update runs, so an unresolvable id fails the delivery
            // before anything is changed.
            Map<String, Version> previousMergeVersionItems = new HashMap<String, Version>(previousMergeVersions.size());
            for (Map.Entry<String, String> entry : previousMergeVersions.entrySet()) {
                String concept = entry.getKey();
                String previousMergeVersion = entry.getValue();
                previousMergeVersionItems.put(concept, getVersionItem(sourceConfiguration, concept, previousMergeVersion));
            }
            
            internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, filter, previousMergeVersionItems, null, true);
        } finally {
            updateInternalCounter("updateConfigurationDuringDelivery", start);
        }
    }
   
    // This reads a server-wide repository property, not this service's configuration.
    private static boolean isMigrationInProgress() {
        boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false);        
        return migratingRepository;
    }
    
    // A null property value, meaning unset, is treated as false.
    private boolean inRepairHistoricVersionMode() {
        Boolean repairHistoricVersionMode = getBooleanConfigProperty("repairHistoricVersionMode423843");        
        if (repairHistoricVersionMode != null && repairHistoricVersionMode) {
            return true;
        }
        return false;
    }

    @Override
    public Timestamp getNextTimestamp() {
        long start = startCounter();
        try {
            return ConfigurationManagementService.getNextTimestamp();
        } finally {
            updateInternalCounter("getNextTimestamp", start);
        }
    }
    
    @Override
    public void updateConfigurationNameAndDescription(final String configurationId, final String newName, final String newDescription) 
        throws TeamRepositoryException
    {
        long start = startCounter();
        try {
            // Each call below runs its work in a transaction through runInTransaction with 5 as
            // the first argument, so a failed check throws inside the transaction and nothing is
            // saved.
            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    Configuration configuration = getConfiguration(configurationId);
                    if (configuration == null) {
                        throw new ItemNotFoundException("Configuration not found: " + configurationId);
                    }
                    // At least one of the two values must be given. Both are then written as
                    // passed, so a null name or description clears that field on the saved
                    // configuration.
                    if (newName == null && newDescription == null) {
                        throw new TeamRepositoryException("Either new name or new description must not be null");
                    }
                    // A null new name never counts as the same name, so a description-only change
                    // still runs the uniqueness check below with a null name. Description equality
                    // is null-safe, so clearing a description compares correctly.
                    boolean sameName = newName != null && configuration.getName().equals(newName);
                    boolean sameDescription = ObjectUtils.equals(newDescription, configuration.getDescription());
                    if (sameName && sameDescription) {
                        throw new TeamRepositoryException("New name and description are the same as old name and description");
                    }
                    
                    // Check component-wide uniqueness for Streams and Baselines before applying the name change
                    if (!sameName) {
                        if (configuration.isStream()) {
                            String component = getComponent(configurationId);                           
                            if (!isStreamNameUnique(newName, component)) {
                                throw new TeamRepositoryException("Stream with name already exists: " + newName);
                            }
                        } else if (configuration.isBaseline()) {
                            String component = getComponent(configurationId);                           
                            if (!isBaselineNameUnique(newName, component)) {
                                throw new TeamRepositoryException("Baseline with name already exists: " + newName);
                            }
                        }
                    }
                    
                    Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
                    
                    configWorkingCopy.setName(newName);
                    configWorkingCopy.setDescription(newDescription);
                    
                    configuration = (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
                    // The cache is updated from the saved item, not the working copy, so later
                    // reads see the stored state.
                    cacheManager.handleReplaceConfiguration(configuration);
                    
                    // A change set configuration mirrors its name on the change set item, so the
                    // name is copied there too to keep the two in step. The new description is not
                    // copied.
                    if (configuration.isChangeSet()) {
                        ChangeSet changeSet = getChangeSetFromCache(configurationId);
                        if (changeSet != null) {
                            changeSet = (ChangeSet) changeSet.getWorkingCopy();
                            changeSet.setName(newName);
                            changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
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
            if (changeSetId == null) {
                throw new TeamRepositoryException("changeSetId is null");
            }
            if (newName == null) {
                throw new TeamRepositoryException("newName is null");
            }
            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    ChangeSet changeSet = getInternalChangeSet(changeSetId);
                    if (changeSet == null) {
                        throw new ItemNotFoundException(changeSetId);
                    }
                    // Renaming to the current name is a no-op and saves nothing.
                    if (newName.equals(changeSet.getName())) {
                        return null;
                    }
                    
                    changeSet = (ChangeSet) changeSet.getWorkingCopy();
                    changeSet.setName(newName);
                    changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
                    cacheManager.handleReplaceChangeSet(changeSet);
                    
                    // The change set's configuration is re-read with fetchItem before its working
                    // copy is made, so the save is based on the current stored item rather than
                    // the cached copy.
                    Configuration configuration = getConfigurationFromCache(changeSet.getId(), "change set configuration", false, Boolean.FALSE, Type.ChangeSet);
                    if (configuration != null) {
                        configuration = (Configuration) fetchItem(configuration).getWorkingCopy();
                        configuration.setName(newName);
                        configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
                        cacheManager.handleReplaceConfiguration(configuration);
                    }
                    
                    return null;
                }
            });
        } finally {
            updateInternalCounter("updateChangeSetName", start);
        }
    }
    
    public void updateChangeSetMergedFromHistorical(final String sChangeSetId, final Long sChangeSetTimeOrder, 
            final Map<String, Long> mergedFromChangeSetIds, final boolean isBackPointerUpdateRequired) 
        throws TeamRepositoryException 
    { 
        long start = startCounter();
        try {
            // Historical merge records are only accepted while the repository migration flag is
            // set; outside that mode the call fails before any transaction starts.
            if (!isMigrationInProgress()) {
                throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
            }
            runInTransaction(5, false, false, new ITransactionRunnable<Void>() {                        
                @Override
                public Void run() throws TeamRepositoryException {
                    Map<String, ChangeSet> mergedFromChangeSets = getInternalChangeSets(mergedFromChangeSetIds.keySet());
                    List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
                    changeSets.addAll(mergedFromChangeSets.values());
                    
                    // This aliases the caller's map rather than copying it, so putting the source
                    // change set's time order into it below also changes the caller's map.
                    Map<String, Long> changeSetTimeOrderMapping = mergedFromChangeSetIds;
            
                    // The source change set is only added to the pairing set when the back pointer
                    // is written, so without that update it takes no part in the delivered
                    // changes. A missing source is logged, not thrown, and the merged-from change
                    // sets are still paired with each other.
                    if (isBackPointerUpdateRequired) {                                          
                        ChangeSet changeSet = getInternalChangeSet(sChangeSetId);
                        if (changeSet == null) {
                            LOGGER.error("changeSetId not found: " + sChangeSetId);
                        } else {
                            ChangeSet workingCopy = (ChangeSet) changeSet.getWorkingCopy();
                            workingCopy.getMergedFrom().addAll(changeSets);
                            ChangeSet savedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(workingCopy);
                            cacheManager.handleReplaceChangeSet(savedChangeSet);
                            // The unsaved item read before the update is added here, not the saved
                            // copy; only its id and parent stream are read below.
                            changeSets.add(changeSet);
                            changeSetTimeOrderMapping.put(sChangeSetId, sChangeSetTimeOrder);
                        }
                    }
                    // Record a delivered change for every ordered pair of distinct change sets
                    if (changeSets.size() >= 2) {
                        
                        IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
                        
                        for (ChangeSet sChangeSet : changeSets) {
                            for (ChangeSet tChangeSet : changeSets) {
                                if (tChangeSet.getId().equals(sChangeSet.getId())) {
                                    continue;
                                }
                                DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();                        
                                // The timestamp comes from the target change set's time order, not
                                // the source's; a target id missing from the mapping yields a null
                                // Long and the unboxing throws, aborting the transaction.
                                deliverChangeWorkingCopy.setCreationTime(new Timestamp(changeSetTimeOrderMapping.get(tChangeSet.getId())));
                                                        
                                deliverChangeWorkingCopy.setChangeSet(sChangeSet);
                                deliverChangeWorkingCopy.setTargetStream(tChangeSet.getParentStream());
                                deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
                                getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
                            }                            
                        }
                    }
                    return null;
                }
            });
        } finally {
            updateExternalCounter("updateChangeSetMergedFromHistorical", start);
        }
    }
    
    @Override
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
            // An empty collection is rejected rather than returning an empty map.
            if (changeSetIds.isEmpty()) {
                throw new IllegalArgumentException("changeSetIds is empty");
            }
            List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetIds.size());
            // Every id must exist; one unknown id makes the whole call fail with
            // ItemNotFoundException.
            for (String changeSetId : changeSetIds) {
                changeSets.add(getChangeSetFromCache(changeSetId));
            }
            return getChangeSetInfosFromChangeSets(changeSets);
        } finally {
            updateExternalCounter("getChangeSetInfos", start);
        }
    }
    
    //No counters
    private final ChangeSet getChangeSetFromCache(String changeSetId) throws TeamRepositoryException {
        if (changeSetId == null) {
            throw new IllegalArgumentException("changeSetId is null");
        }
        ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);
        if (changeSet == null) {
            throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
        }
        
        return changeSet;
    }
    
    @Override
    public ChangeSet getChangeSetById(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return getChangeSetFromCache(changeSetId);
        } finally {
            updateInternalCounter("getChangeSetById", start);
        }
    }
     
    @Override
    public ChangeSet getChangeSetByHandle(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (changeSetHandle == null) {
                throw new TeamRepositoryException("changeSetHandle is null");
            }
            // An unknown handle throws instead of returning null.
            ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetHandle);
            if (changeSet == null) {
                throw new ItemNotFoundException("changeSetHandle does not exist: " + changeSetHandle);
            }
            return changeSet;
        } finally {
            updateInternalCounter("getChangeSetByHandle", start);
        }
    }
    
    // This applies only the user and state filters; the other three filters are passed as null.
    public List<String> getChangeSets(String configurationId, Collection<String> userIds, Collection<ChangeSetState> changeSetStates)
            throws TeamRepositoryException {
        return getChangeSetsWithFilters(configurationId, userIds, changeSetStates, null, null, null);
    }

}
