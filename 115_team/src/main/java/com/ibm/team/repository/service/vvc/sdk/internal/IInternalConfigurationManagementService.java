package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Internal configuration management operations, beyond the public service.
 */
public interface IInternalConfigurationManagementService
{
    public enum ChangesetOrderBy
    {
        NAME,
        CREATEDBY,
        CREATED_ON,
        LAST_MODIFIED_ON,
        COMMITTED;
        
        /**
         * Maps client property names to constants; the keys differ from the constant names, e.g.
         * "lastModified" gives LAST_MODIFIED_ON.
         */
        public static ChangesetOrderBy fromString(String prop)
        {
            // A null prop throws NullPointerException from the string switch, not
            // IllegalArgumentException.
            switch (prop)
            {
            case "createdOn":
                return CREATED_ON;
            case "committed":
                return COMMITTED;
            case "createdBy":
                return CREATEDBY;
            case "lastModified":
                return LAST_MODIFIED_ON;
            case "name":
                return NAME;
            default:
                // Any unrecognised name, including a differently cased one, is rejected with the
                // name as message.
                throw new IllegalArgumentException(prop);
            }
        }
    }
    
    public enum ComponentOrderBy
    {
        NAME, 
        MODIFIED;
        
        /**
         * Only "lastModified" and "name" are accepted; "lastModified" maps to MODIFIED here.
         */
        public static ComponentOrderBy fromString(String prop)
        {
            switch (prop)
            {
            case "lastModified":
                return MODIFIED;
            case "name":
                return NAME;
            default:
                // Unknown names are rejected rather than falling back to a default order.
                throw new IllegalArgumentException(prop);
            }
        }
    }
    /**
     * Each constant applies its own direction to a query, so callers need no branching on
     * direction.
     */
    public enum OrderByDirection
    {
        ASCENDING
        {

            @Override
            public void orderBy(IQuery q, IField field)
            {
                q.orderByAsc(field);
            }

            @Override
            public void orderByUsingLocale(IQuery q, IStringField field)
            {
                q.orderByAscUsingLocale(field);
            }
        },
        DESCENDING
        {

            @Override
            public void orderBy(IQuery q, IField field)
            {
                q.orderByDsc(field);
            }

            @Override
            public void orderByUsingLocale(IQuery q, IStringField field)
            {
                q.orderByDscUsingLocale(field);
            }
        };
        
        /**
         * Package-private abstract; only the constants here implement it.
         */
        abstract void orderBy(IQuery q, IField field);
        
        abstract void orderByUsingLocale(IQuery q, IStringField field);
        
        public static OrderByDirection forAscending(boolean ascending)
        {
            // False gives DESCENDING; there is no neutral option.
            return ascending ? ASCENDING:DESCENDING;
        }
    }

    /**
     * The component is required; the configuration may be null.
     */
    public class ComponentConfigurationPair
    {
        public final IComponent component;
        public final IConfiguration configuration;

        public ComponentConfigurationPair(IComponent component, IConfiguration configuration)
        {
            if (component == null)
            {
                // Rejected immediately so a missing component fails at construction, not at later
                // use.
                throw new NullPointerException();
            }
            this.component = component;
            this.configuration = configuration;
        }
    }
    
    /**
     * Mutable pair of two versions, used as input to getCommonAncestors.
     */
    public class VersionInfoPair {
        public VersionInfoInternal info1;
        public VersionInfoInternal info2;
       
        public VersionInfoPair(VersionInfoInternal info1, VersionInfoInternal info2){
        	this.info1 = info1;
        	this.info2 =info2;
        }
    }
    
    /**
     * Collects version info per concept and the configurations involved.
     */
    public class ConceptsAndConfigurations
    {
        private Map<String, IVersionInfo> versionInfo = new HashMap<>();
        /**
         * Capacity one because a single shared configuration is the common case; insertion order
         * is kept.
         */
        private Set<String> configurations = new LinkedHashSet<>(1); // Optimize for just one in common
        
        /**
         * The first info added for a concept wins; later ones for the same concept are ignored.
         */
        public void addVersionInfo(String concept, IVersionInfo info)
        {
            if( !versionInfo.containsKey(concept))
            {
                versionInfo.put(concept, info);
            }
        }
        
        /**
         * Null configurations are skipped; duplicates collapse in the set.
         */
        public void addConfiguration(String configuration)
        {
            if( configuration != null)
            {
                configurations.add(configuration);
            }
        }
        
        public Map<String, IVersionInfo> getVersionInfo()
        {
            // The live map is returned, so callers' changes affect this object.
            return versionInfo;
        }
        
        public Set<String> getConfigurations()
        {
            // The live set is returned, so callers' changes affect this object.
            return configurations;
        }
    }
    
    /*
     * Update the name and description for a Stream or Workspace 
     * No effect on baselines
     */
    void updateConfigurationNameAndDescription( String configurationID, String name, String description) throws TeamRepositoryException;
     
    /*
     * get changeset title based on the changeset ID
     */
    String getChangeSetTitle(String changeSetId) throws TeamRepositoryException;
     
    /*
     * get info for a collection of ChangeSets
     */
    Map<String, ChangeSetInfo> getChangeSetInfosFromChangeSets(Collection<ChangeSet> changeSetList) throws TeamRepositoryException;
    
    /*
     * get a ChangeSet by its handle
     */
    ChangeSet getChangeSetByHandle(IChangeSetHandle changeSetHandle) throws TeamRepositoryException;

    /*
     * Get ChangeSet by itemid
     */
    ChangeSet getChangeSetById(String changeSetId) throws TeamRepositoryException;

    /*
     * handle delivery session updates
     */
    void handleDeliverySessionUpdates(Collection<IChangeSetHandle> changeSets, String deliverySessionId) throws TeamRepositoryException;
    
    /*
     * update configuration data for a particular configuration during delivery
     */
    void updateConfigurationDuringDelivery(final String configurationId,
            final Map<String, IVersionInfo> deliverVersionInfos, final Collection<String> conceptsWithSpecifiedVersions,
            final ConceptFilters conceptFilters, final Map<String, String> uuidToComponentInfo,final String deliverySessionId) throws TeamRepositoryException;

    /*
     * Calculate Delta Change Sets Between Streams
     */
    Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(String sourceStreamID, String targetStreamID) throws TeamRepositoryException;
    
    /*
     * Calculate Effective Delta Change Sets Between Streams
     */
    Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(String sourceStreamID, String targetStreamID) throws TeamRepositoryException;

    /*
     * Compute Change Set Dependencies for a set of change sets
     */

    void computeChangeSetDependencies(Collection<String> changeSetUUids) throws TeamRepositoryException;
    /*
     * Get Versions in a Change Set
     */

    Map<String, VersionInfoInternal> getVersionsInChangeSet(Collection<String> changeSetUUids, boolean includeDeleted, boolean latestOnly ) throws TeamRepositoryException;

    /*
     * Get All Versions For All Concept In a Change Set
     */

    Map<String, List<VersionInfoInternal>> getAllVersionsForAllConceptsInChangeSets(Collection<String> changeSetUUids, boolean includeDeleted, boolean latestOnly ) throws TeamRepositoryException;
    
    /*
     * Get all change set dependencies not in a stream and not a part of a list of change sets
     */
    Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String component, Collection<String> changeSets, boolean onlineChangeSetSourceOnly) throws TeamRepositoryException;

    /*
     * Get all change set dependencies
     */

    Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(Collection<String> changeSets, boolean linearOnly) throws TeamRepositoryException;
    
    /*
     * Get the configuration data for the collection of concept ids passed in
     */
    public Map<String, VersionInfoInternal> getVersions(String configurationId, Collection<String> managedConceptIds) throws TeamRepositoryException;

    /**
     * Return a new instance of the configuration management participant.
     */
    LocalConfigurationManagementParticipant getParticipant() throws TeamRepositoryException;
    
    /**
     * Return a new instance of the IQueryFilterExecutor.
     * @param contextSpaceIds - space Ids that are to be used as the context.
     * @return IQueryFilterExecutor to be used to execute queries.
     */
    IQueryFilterExecutor getQueryFilterExecutor(Collection<String> contextSpaceIds) throws TeamRepositoryException;
    
    /**
     * Return a new instance of the IQueryFilterExecutor that uses the VersionUriFilter to optimize queries used by this executor.
     *
     * @param contextSpaceIds
     * @param versionUriFilter
     * @throws TeamRepositoryException
     */
    IQueryFilterExecutor getQueryFilterExecutorWithVersionUri(Collection<String> contextSpaceIds,
            Predicate<String> versionUriFilter) throws TeamRepositoryException;
    
    /**
     * Query for StorageUrls that have been marked for removal since 'startTime' - limited by the latest time of 'endTime'.
     * @param startTime - start time value criteria for the map entries
     * @param endTime - end time value criteria for the map entries
     * @return container with the queryResult
     * @exception TeamRepositoryException if an error occurs while updating.
     */
    public IDataQueryResult getUnreferencedStorageURLsSince(long startTime, long endTime) throws TeamRepositoryException;
    
    /**
     * Query for StorageUrls that have been marked for removal since 'startTime' - limited by the latest time of 'endTime' and returns it as "LastModifiedTime"
     * @param startTime - start time value criteria for the map entries
     * @param endTime - end time value criteria for the map entries
     * @return container with the queryResult
     * @exception TeamRepositoryException if an error occurs while updating.
     */
    public IDataQueryResult getUnreferencedStorageURLsByModifiedTimeSince(long startTime, long endTime) throws TeamRepositoryException;

    /**
     * Undo the effects of MarkUnreferencedStorageURLsForRemoval
     * @param unreferencedStorageURLs
     * @exception TeamRepositoryException if an error occurs while updating.
     */
    public void removeUnreferencedStorageURLs(Collection<String> unreferencedStorageURLs) throws TeamRepositoryException;
    
    /**
     * Returns the referenced storage URLs from the configuration table whose last modified time is after the 'lastModifiedTime' allowing them to be returned in a journal kind of order.
     *
     * @param lastModifiedTime - value of the most recent time used.
     * @param startRow - beginning for start rows (0 based)
     *
     * @throws com.ibm.team.repository.common.TeamRepositoryException
     */
    public IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(long lastModifiedTime, long startRow, String[] numRows)
            throws TeamRepositoryException;
    
    /**
     * Returns the set of referenced storage urls for the given process area and mapped state
     *
     * @param spaceId
     * @param resolved
     * @throws TeamRepositoryException
     */
    public IDataQueryResult getReferencedStorageURLs(String spaceId, String resolved) throws TeamRepositoryException;

    /**
     * Delete the configuration handled over (really just setting a boolean to true in the database and the actual cleanup is done via other operations).
     *
     * @param configId
     * @throws TeamRepositoryException
     */
    public void deleteConfiguration(String configId) throws TeamRepositoryException;
    
    /**
     * Return the internal form of the change set.
     *
     * @param changeSetSourceId
     * @throws TeamRepositoryException
     */
    public ChangeSet getInternalChangeSet(String changeSetSourceId) throws TeamRepositoryException;

    /**
     * Return the internal form of the change sets.
     *
     * @param uuids
     * @throws TeamRepositoryException
     */
    public Map<String, ChangeSet> getInternalChangeSets(Collection<String> uuids) throws TeamRepositoryException;

    /*
     * Get a Configuration from the HClib cache
     */
    Configuration getConfiguration(String configId) throws TeamRepositoryException;

    /**
     * Get a Configuration by handle
     */
    Configuration getConfigurationByHandle(IConfigurationHandle configHandle) throws TeamRepositoryException;

    /*
     * Get a Component from the HClib through the cache
     */
    Component getInternalComponent(String componentID) throws TeamRepositoryException;

    /**
     * Order and direction both apply to the returned handles.
     */
    public List<IComponentHandle> queryComponents(List<UUID> selectedComponentUuids, String searchText,
            boolean isState, ComponentOrderBy orderBy, OrderByDirection direction)
            throws TeamRepositoryException;
    
    public List<IComponent> fetchComponents(Collection<? extends IComponentHandle> handles)
            throws TeamRepositoryException;
    
    /**
     * Returns a string result after updating the configuration with the given descriptions.
     */
    public String internalUpdateConfiguration(String configId, Map<String, IVersionInfo> connotUnmapState, 
    		final Collection<String> conceptsWithSpecifiedVersions, final ConceptFilters conceptFilters, String description) throws TeamRepositoryException;
    
    /**
     * Returns the data a background job needs for versions that may no longer be referenced.
     */
    UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(final String configUuid,
            final Map<String, IVersionInfo> uuidToVersions, final Collection<String> conceptsWithSpecifiedVersions,
            final ConceptFilters conceptFilters, final Map<String, Version> connotUnmapState,
            String eventLabel, boolean calledFromImporter) throws TeamRepositoryException;
    
    public Version fetchVersion(UUID uuid) throws TeamRepositoryException;
	
    public Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String configUUID, Collection<String> requestedConceptUuids) throws TeamRepositoryException;
    /**
     * Returns the latest versions of concepts in a change set since that concept was modified.
     *
     * @param uuid
     * @param configUUIDofSnapshot
     * @throws TeamRepositoryException
     */
    public ChangeSet[] getChangeSetforVersionMapping(String uuid, String configUUIDofSnapshot) throws TeamRepositoryException;
	
    public Set<IItemHandle> getMappingsForConfiguration(UUID configUUID) throws TeamRepositoryException;
    
    /**
     * Gives a timestamp for new versions.
     */
    public Timestamp getNextTimestamp();
	
    public void deleteOrphanedMappingsForConfiguration(UUID configUUID) throws TeamRepositoryException;
    
    void commitChangeSetDuringDelivery(String changeSetUUID, Set<String> changeSetOverrideConcepts, DeliverSession deliverSession, Collection<Delta> deltas) throws TeamRepositoryException;
    
    /**
     * commitPass selects the commit phase of delivery.
     */
    UnReferencedVersionsToConsider internalDeliverThatReturnsBackgroundJobData(String changeSetUUID, boolean commitPass, Set<String> changeSetOverrideConcepts,
    		DeliverSession deliverSession, Collection<Delta> deltas) throws TeamRepositoryException;
    
    UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetUUID, boolean autoAccept, Set<String> changeSetOverrideConcepts) throws TeamRepositoryException;
	
    /**
     * Returns relativeLocation of common ancestor for merging 
     */
    public Map<String, IVersionInfo> getCommonAncestors(Map<String, VersionInfoPair> relativeLocationVersionInfoPairs) throws TeamRepositoryException;
    
    /**
     * This is an internal changeset creator. Only used by internal callers. Does not do a lot of validations.
     */
    public ChangeSet internalCreateChangeSet(String componentUUID, String changeSetLabel, String description, Timestamp created, IContributorHandle contributor) throws TeamRepositoryException;
  
    /**
     * Return the id that is the explicit context for this configuration for security purposes
     * @param configId the config to check
     * @return explicit id will return the ProcessAreaHandle.
     * @throws TeamRepositoryException
     */
    public UUID getExplicitSecurityContext(String configId) throws TeamRepositoryException;
	
    /**
     * Get the unique title value.
     * This will return something like title_X where X is the smallest number to lead to a unique name for the
     * configuration type.
     *
     * This is used when copying components and streams so that we get good looking names.
     * @param title - title to be the base of the new title
     * @param type - Stream/Baseline
     * @param component - Component that is to for this.
     *
     * @return String - the most unique name for the configuration for this Component.
     * @throws TeamRepositoryException
     */
    public String getUniqueTitle(String title, ConfigurationType type, IComponentHandle component) throws TeamRepositoryException ;
   
    /**
     * This will get all of the versions that are in the configuration as a List which includes their context and versionName.
     *
     * @param configId
     * @param managedConceptIds
     * @throws TeamRepositoryException
     */
    public Map<String, List<Version>> internalGetAllVersionsInConfiguration(String configId, Collection<String> managedConceptIds) throws TeamRepositoryException;
    
    /**
     * This will get all of the change sets that have been delivered to the indicated configuration.
     *
     * @param configUUID
     * @throws TeamRepositoryException
     */
    public Set<String> getChangeSetsDeliveredToStream(String configUUID) throws TeamRepositoryException;

    /**
     * This will remove concepts from the contexts cache
     *
     * @param configUuid
     * @param uuids
     * @throws TeamRepositoryException
     */
    public boolean removeConceptsFromCache(String configUuid, List<String> uuids) throws TeamRepositoryException;
    
    /**
     * Returns both new objects; the pair requires a non-null component.
     */
    public ComponentConfigurationPair createComponentAndRootStream(String componentId,
            String componentParticipantId, UUID contextId,
            Map<String, Object> componentProperties) throws TeamRepositoryException;

    /**
     * Fetches a configuration from the cache. The configuration is
     * cached and if possible is returned from the cache
     * 
     * @param configUuid
     * @param contextId
     * @throws TeamRepositoryException
     */
    public Configuration getConfigurationFromCache(String configUuid, String contextId,
            boolean usesVFS, Boolean inJUnit, FoundationVVCConfigurationManager.Type type) throws TeamRepositoryException;

    public Component getComponentFromCache(IComponentHandle componentHandle, String contextId,
            boolean usesVFS, Boolean inJUnit)
            throws TeamRepositoryException;

    public Component getComponentFromCacheByUri(String componentUri, String contextId,
            boolean usesVFS, Boolean inJUnit) throws TeamRepositoryException;
    
    /**
     * Repairs configurations that have multiple versions of a concept marked as current.
     */  
    public Integer repairMultipleVersionsMarkedAsCurrent() throws TeamRepositoryException;
    
    /**
     * Dry run reports without changing data.
     */
    public String[] repairIncorrectlyUnreferencedVersions(boolean isDryRun) throws TeamRepositoryException;
      
    /**
     * Dry run counts repairs without recording changes.
     */
    public int repairVersionsWithIdenticalTimestamps(boolean isDryRun) throws TeamRepositoryException;
    
    ConceptsAndConfigurations getConceptsAndConfigurations() throws TeamRepositoryException;
    
    public List<String> getChangeSetsWithFilters(String componentUuid, Collection<String> conceptIds, 
            Collection<ChangeSetState> states, ChangesetOrderBy orderBy, OrderByDirection direction, String searchText) throws TeamRepositoryException;
    
    /**
     * Obtain a list of configurations that have multiple current versions.
     */
    List<UUID> getConfigsWithMultipleVersionsAsCurrent() throws TeamRepositoryException;
  
    /**
     * This will invalidate the HC cache for the regular config loader.
     */
    public void invalidateCacheForConcepts(Collection<String> conceptIds);

    Map<String, IVersionInfo> getVersionsInConfigurationExplicitly(String configId,
			Collection<String> managedConceptIds) throws TeamRepositoryException;

    /**
     * Same check used by the pre-add-tables migration validation.
     */
    List<UUID> getConfigsWithMultipleVersionsAtSameTimestamp()throws TeamRepositoryException ;

    Set<UUID> getIncorrectUnreferencedVersions(IProgressMonitor monitor) throws TeamRepositoryException;

    void updateChangeSetName(String changeSetURI, String name) throws TeamRepositoryException;

    IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(long since, long until) throws TeamRepositoryException;

    boolean isLocalVersioningEnabled();

    /*
     * Predicate to get all mappings.
     */
    IPredicate getPredicateChangeSetsInConfiguration(Configuration configuration, boolean getChangeSets) throws TeamRepositoryException;

    /**
     * Commits the change set of a delivery without a deliver session or deltas.
     */
    default void commitChangeSetDuringDelivery(String changeSetId, Set<String> conceptsToIgnore) throws TeamRepositoryException {
        commitChangeSetDuringDelivery(changeSetId, conceptsToIgnore, null, null);
    }

    /**
     * Updates the configuration during a delivery, with no concept filters and no previous merge versions.
     */
    default void updateConfigurationDuringDelivery(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts)
            throws TeamRepositoryException {
        updateConfigurationDuringDelivery(configurationId, addedVersions, removedConcepts, null, new HashMap<String, String>(), null);
    }

    /**
     * Updates the configuration (with no previous merge versions) and returns the data for the background job.
     */
    default UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId, Map<String, IVersionInfo> addedVersions,
            Collection<String> removedConcepts, ConceptFilters conceptFilter, String title, boolean isUpdateDuringDelivery) throws TeamRepositoryException {
        return internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, null, title, isUpdateDuringDelivery);
    }
}
