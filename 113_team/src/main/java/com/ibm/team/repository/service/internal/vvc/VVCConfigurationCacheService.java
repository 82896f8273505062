/*
 * Keeps VVC configurations (streams, baselines and change sets, as the error messages name them)
 * and the concept-to-version mappings they hold, storing both as repository items and keeping
 * VVCCacheManager's caches in step. Mutating calls look a configuration up through the cache
 * manager and check its type and archived state. They then save working copies inside a
 * transaction and pass the saved item to the cache manager so its caches reflect the change. Read
 * calls gather a configuration with its dependents and, when asked, its parent and grandparent,
 * then consult per-configuration concept-to-version caches or storage-to-concept caches. Version
 * items carry current, deleted and unreferenced flags, which the time-range storage queries filter
 * on. activate must run first because it builds the cache manager and the timing counters.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;

/**
 * Serves as both the public and the internal cache service. Apart from the counters, the converter
 * factory and the test-mode queue, all state lives in the VVCCacheManager created in activate, so
 * every path that reads cacheManagerService depends on activation having run.
 */
@ServiceName("VVCConfigurationCacheService")
@ServiceDescription("This service provides an API to fetch and maintain a cache of VVC configuration data. There are two models associated with this data: <link>repository:com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration</link> and <link>repository:com.ibm.team.repository.service.internal.vvc.vvcmodel.Version</link>.")
@ServiceMotivation("This service caches the result of expensive operations for faster access.")
@Visibility("public")
@Comment("A service to maintain a local cache of VVC configuration data.")
public class VVCConfigurationCacheService
    extends AbstractService
    implements IInternalVVCConfigurationCacheService, IVVCConfigurationCacheService {

    /**
     * Selects which versions of a configuration setUnReferencedFlag visits: every version, only
     * those flagged current, only those not current, or every version narrowed by a supplied list
     * of version strings.
     */
    public static enum UnReferencedActionScope {
        allVersions,
        currentVersions,
        nonCurrentVersions,
        specifiedVersions
    }
    
    /**
     * Counter group for the public interface's methods; createCounters registers one range counter
     * per declared method under it, each measuring elapsed milliseconds under
     * VVC_SERVICE_FACET_TIME.
     */
    public static final String VVC_SERVICE_GROUP = "VVC Configuration Cache Service";
    public static final String VVC_INTERNAL_SERVICE_GROUP = "VVC Internal Configuration Cache Service";
    public static final String VVC_INTERNAL_CONCRETE_SERVICE_GROUP = "VVC Internal Configuration Cache Implementation Service";
    public static final String VVC_SERVICE_FACET_TIME = "Elapsed time (in ms)";

    /**
     * Prefixes that, joined with a method name, form the keys of the counters map. updateCounter
     * must receive exactly the prefix the counter was created with, otherwise the lookup misses
     * and the timing is not recorded.
     */
    public static final String PUBLIC_CLASS_NAME = IVVCConfigurationCacheService.class.getName() + ".";
    public static final String PRIVATE_CLASS_NAME = IInternalVVCConfigurationCacheService.class.getName() + ".";
    public static final String IMPL_CLASS_NAME = VVCConfigurationCacheService.class.getName() + ".";
    /**
     * EClass used only to rebuild a version handle from a cached item id in
     * queryForCurrentVersion.
     */
    private static final EClass VERSION_ECLASS = ItemUtil.getEClass(
            "Version", "com.ibm.team.vvc");

    
    /**
     * Literal of the immutable change-set type, compared with type literals in getAllParents to
     * decide whether the grandparent is also in scope.
     */
    private static final String CONFIG_TYPE_CHANGE_SET_IMMUTABLE = ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.getLiteral();
    //This is set to a single marker object rather than null, because ConcurrentHashMap does not allow null values.
    protected static final IVVCConfigurationCacheService.VersionAndStorage DELETED_MARKER = new IVVCConfigurationCacheService.VersionAndStorage("<deleted>", "<deleted>");

    /**
     * Item type from which createVersionItem creates each new version item.
     */
    private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
            VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc");

    /**
     * Assigned in activate; every configuration lookup and cache refresh goes through it, so it is
     * null until activation.
     */
    private VVCCacheManager cacheManagerService;
    /**
     * Keyed by prefix plus method name. Filled only by createCounters, which runs only from
     * activate, and read by updateCounter afterwards.
     */
    private HashMap<String, IRangeCounter> counters = new HashMap<String, IRangeCounter>();
    // Whether counters are enabled is decided by AbstractConfigurationHelperCache.
    private static final boolean areCountersEnabled = AbstractConfigurationHelperCache.areCountersEnabled();
    /**
     * Set and cleared by the register and unregister methods. Each QueryFilterExecutor reads it
     * once in its constructor, so an executor built earlier keeps the converter it got.
     */
    private IVVCUriConverterFactory converterFactory = null;
    
    /**
     * When true, handleConfigurationUpdates queues each update after its outermost transaction
     * succeeds, for getUpdateJobs to drain; when false nothing is queued and getUpdateJobs returns
     * an empty list.
     */
    private boolean isServiceBeingInvokedFromJUnits = false;
    /**
     * Non-blocking concurrent queue, filled from post-transaction callbacks and drained by
     * getUpdateJobs.
     */
    private ConcurrentLinkedQueue<UnReferencedVersionsToConsider> updateJobs = new ConcurrentLinkedQueue<UnReferencedVersionsToConsider>();
    Logger LOGGER = Logger.getLogger(VVCConfigurationCacheService.class);
    
    
    /**
     * All set-up happens in activate; nothing is initialised here.
     */
    public VVCConfigurationCacheService()
    {
        
    }

    /**
     * Registers a range counter for every method declared on the public interface, then one
     * internal counter and four implementation counters by hand. Overloaded public methods share
     * one key, so put keeps only the counter created last for that name, and both overloads report
     * into it.
     */
    private void createCounters()
    {
        // getDeclaredMethods returns only the methods declared on that interface itself, so a
        // method the interface inherits from a super-interface gets no counter here.
        Method[] publicMethods = IVVCConfigurationCacheService.class.getDeclaredMethods();
        for(Method publicMethod : publicMethods)
        {
            String qualifiedName = PUBLIC_CLASS_NAME + publicMethod.getName();
            IRangeCounter counter = getCounterService().createRangeCounter(VVC_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
            counters.put(qualifiedName, counter);
        }

        // The internal prefix gets this single counter; updateCounter records nothing for any key
        // that was not registered in this method.
        String qualifiedName = PRIVATE_CLASS_NAME+"getUnreferencedStorageURLsSince";
        IRangeCounter counter = getCounterService().createRangeCounter(VVC_INTERNAL_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
        counters.put(qualifiedName, counter);

        qualifiedName = IMPL_CLASS_NAME+"activate";
        counter = getCounterService().createRangeCounter(VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
        counters.put(qualifiedName, counter);

        qualifiedName = IMPL_CLASS_NAME+"getAllRelevantConfigurations";
        counter = getCounterService().createRangeCounter(VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
        counters.put(qualifiedName, counter);

        qualifiedName = IMPL_CLASS_NAME+"getCaches";
        counter = getCounterService().createRangeCounter(VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
        counters.put(qualifiedName, counter);

        qualifiedName = IMPL_CLASS_NAME+"getNewMappingsSince";
        counter = getCounterService().createRangeCounter(VVC_INTERNAL_CONCRETE_SERVICE_GROUP, qualifiedName, VVC_SERVICE_FACET_TIME);
        counters.put(qualifiedName, counter);
    }
    
    /**
     * Counters are created before the start time is taken, so the activate timing has a counter to
     * land in. The cache manager receives the item, query, internal transaction and counter
     * services it needs.
     */
    @Override
    protected void activate()
    {
        createCounters();
        long start = startCounter();
        cacheManagerService = new VVCCacheManager(getRepositoryItemService(),
                        getServerQueryService(), getInternalTransactionService(),  getCounterService());
        if(areCountersEnabled)
        {
            updateCounter(IMPL_CLASS_NAME+"activate", start);
        }
    }
    
    /**
     * Validates type and parent, builds a new configuration linked to its parent, copies
     * dependents for baselines, and saves it. Baselines are then saved a second time to set the
     * immutable flag. Per the messages here, type value 0 is a stream (workspace), 1 a baseline
     * and 2 a change set. Value 3 may not be created through this method.
     */
    @Override
    public void createConfiguration(String configurationId, String parentConfigurationId,
            String configurationTypeString)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if (configurationTypeString == null)
            throw new IllegalArgumentException("configurationTypeString may not be null");
        // ConfigurationType.get yields null for a string that is no known literal; that case
        // becomes an IllegalArgumentException.
        ConfigurationType configurationType = ConfigurationType.get(configurationTypeString);
        if (configurationType == null)
            throw new IllegalArgumentException("Illegal value for configurationTypeString:  " + configurationTypeString);

        if (configurationType.getValue() == 3)
            throw new IllegalArgumentException("May not create a configuration of type " + configurationType.getLiteral());
        
        // Only a stream may be a root; every other type needs a parent. Example: creating a change
        // set with a null parent fails here, before any lookup.
        if (parentConfigurationId == null && configurationType.getValue() != 0)
        {
            throw new TeamRepositoryException("parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE");
        }
        // Duplicate ids are rejected through the cache manager before any item is built.
        Configuration existingConfig = cacheManagerService.getConfiguration(configurationId);
        if(existingConfig != null)
        {
            throw new TeamRepositoryException("configurationId already exists: "+configurationId);
        }
        
        Timestamp creationTimestamp = new Timestamp(System.currentTimeMillis());

        Configuration parent = null;
        if (parentConfigurationId != null)
        {
            // The parent rules form a chain: a stream hangs off a baseline, a baseline off a
            // stream, and a change set off a stream. Any other pairing is refused.
            parent = getConfiguration(parentConfigurationId);
            if (configurationType.getValue() == 0 && parent.getType().getValue() != 1)
                throw new TeamRepositoryException("Streams can only inherit from baselines");
            if (configurationType.getValue() == 1 && parent.getType().getValue() != 0)
                throw new TeamRepositoryException("Baselines can only inherit from streams");
            if (configurationType.getValue() == 2 && parent.getType().getValue() != 0)
                throw new TeamRepositoryException("Change sets can only inherit from streams");            
            // An archived parent is refused even when the types fit.
            if(parent.isArchived()) 
            {    
                throw new TeamRepositoryException("Cannot create a new configuration with an archived parent");
            }
        }
        
        Configuration configuration = getConfiguration(configurationId);
        if (configuration != null)
            throw new TeamRepositoryException("Configuration already exists: " + configurationId); //$NON-NLS-1$
        // A fresh, unsaved item of the configuration item type; its fields are filled below before
        // the save.
        configuration = (Configuration)IConfiguration.ITEM_TYPE.createItem();
        
        if (parent != null){
            configuration.setParent(parent);
            // A new baseline takes over its parent stream's dependents. If the stream has none,
            // the stream's own parent is consulted instead. Example: stream S with no dependents
            // sits under baseline B0 with dependents [D1]; a baseline created under S starts with
            // [D1].
            if (configurationType.getValue() == 1) {
                List<Configuration> parentDependents = parent.getDependents();
                if (parentDependents != null && !(parentDependents.isEmpty())) {
                    configuration.getDependents().addAll(parentDependents);
                } else {
                    // Reassigning parent here only affects where dependents are copied from; the
                    // parent link already set on the new configuration stays the direct parent.
                    parent = getConfiguration(parent.getFullParent());
                    if (parent != null) {
                        parentDependents = parent.getDependents();
                        if (parentDependents != null && !(parentDependents.isEmpty()))
                            configuration.getDependents().addAll(parentDependents);
                    } 
                }
            }
        }
        // Configurations are saved in the public context with the timestamp taken before the
        // parent checks as their creation time.
        configuration.setContextId(IContext.PUBLIC);
        configuration.setId(configurationId);
        configuration.setCreationTime(creationTimestamp);
        configuration.setType(configurationType);
        
        // saveItem returns the saved state, which the baseline branch below edits further.
        Configuration newConfiguration = getRepositoryItemService().saveItem(configuration);

        // Baselines are marked immutable through a working copy of the just-saved state and a
        // second save, so the stored baseline ends with the flag set.
        if (configurationType.getValue() == 1)
        {
            newConfiguration = (Configuration) newConfiguration.getWorkingCopy();
            newConfiguration.setImmutable(true);
            getRepositoryItemService().saveItem(newConfiguration);
        }
        
        // Timing is reported only when counters are enabled; otherwise the start time taken above
        // is discarded. The same pattern closes most public methods.
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"createConfiguration", start);
        }
    }

    /**
     * Looks the concept up across the configuration, its dependents and, optionally, its parents,
     * then compares the version URL found. A deletion marker met first in the scan resolves the
     * concept to null, so the result is false.
     */
    @Override
    public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri,
            boolean includeParentConfigurations)
            throws TeamRepositoryException
    {
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        if (versionUri == null)
        {
            throw new IllegalArgumentException("versionUri must not be null");
        }
        if (conceptUri == null)
        {
            throw new IllegalArgumentException("conceptUri must not be null");
        }
        
        // A one-element list lets the multi-concept lookup serve a single concept.
        List<String> conceptList = new ArrayList<String>(1);
        conceptList.add(conceptUri);
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> result = getInternalVersionsInConfiguration(configurationId, conceptList, includeParentConfigurations, 
                true);

        IVVCConfigurationCacheService.VersionAndStorage versionStorage = result.get(conceptUri);
        // The comparison uses equals, so only an exact, case-sensitive match of the version URL
        // counts.
        if (versionStorage != null && versionStorage.version.equals(versionUri))
        {
            return true;
        }        
        return false;   
    }
    
    
    /**
     * Reads each concept from one configuration's cache only. A concept absent from the cache is
     * left out of the map, which lets the caller try the next cache. A deleted marker becomes a
     * key mapped to null, which stops the caller from looking further. Example: cache {a→v1,
     * b→DELETED}, concepts [a,b,c] give {a→v1, b→null}.
     */
    private Map<String, VersionAndStorage> getVersionURLInCacheOrUpdates(List<String> concepts, ConceptToVersionCache conceptToVersionCache) throws TeamRepositoryException {       

        IVVCConfigurationCacheService.VersionAndStorage foundVersionAndStorage;
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> results = new HashMap<String, IVVCConfigurationCacheService.VersionAndStorage>(1);
        
        for(String concept : concepts)
        {
            foundVersionAndStorage = conceptToVersionCache.get(concept);
            if(foundVersionAndStorage != null)
            {
                // version is in local cache, either as a match or as a "deleted" marker
                if(foundVersionAndStorage.equals(DELETED_MARKER))
                {
                    // The key is still added, so the caller treats the concept as resolved (as
                    // deleted) and asks no further cache about it.
                    results.put(concept, null);
                }
                else
                {
                    results.put(concept, foundVersionAndStorage);
                }
            }
        }        
        return results;

}
    
    /**
     * True only when the first entry found for the concept is a real version; a deletion marker or
     * no entry at all both give false.
     */
    @Override
    public boolean isConceptInConfiguration(String configurationId, String conceptUri, boolean includeParentConfigurations)
            throws TeamRepositoryException
    {
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        if (conceptUri == null)
        {
            throw new IllegalArgumentException("conceptUri must not be null");
        }
        
        List<String> conceptList = new ArrayList<String>(1);
        conceptList.add(conceptUri);
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> result = getInternalVersionsInConfiguration(configurationId, conceptList, includeParentConfigurations, 
                true);

        IVVCConfigurationCacheService.VersionAndStorage versionStorage = result.get(conceptUri);
        if (versionStorage != null)
        {
            return true;
        }        
        return false;   
    }

    /**
     * Delegates to getVersionsInConfiguration, so parents and dependents are always included and
     * that method's counter is updated too. Returns null when the concept is missing or deleted.
     */
    @Override
    public String getVersionInConfiguration(String configurationId, String conceptUri)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        if (conceptUri == null)
        {
            throw new IllegalArgumentException("conceptUri must not be null");
        }
        
        List<String> conceptList = new ArrayList<String>(1);
        conceptList.add(conceptUri);
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> result = getVersionsInConfiguration(configurationId, conceptList);
        String versionURL = null;
        IVVCConfigurationCacheService.VersionAndStorage versionStorage = result.get(conceptUri);
        if (versionStorage != null)
            versionURL = versionStorage.version;
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getVersionInConfiguration", start);        
        }
        return versionURL;
    }
    
    /**
     * Applies added versions and removed concepts in two transactions. A read-only one validates
     * the configuration and fetches its concept-to-version cache, then a write transaction saves
     * the version items. Either input may be null, but not both.
     */
    @Override
    public void updateConfiguration(String configurationId, final Map<String, VersionAndStorage> addedVersions, 
            final Collection<String> removedConcepts)
                    throws TeamRepositoryException
    {
        long start = startCounter();
        if (configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        else if (addedVersions == null && removedConcepts == null)
        {
            throw new IllegalArgumentException("either addedVersions or removedVersions must not be null");
        }
        // One-element arrays carry results out of the anonymous runnable, since it cannot assign
        // the outer method's locals.
        final ConceptToVersionCache[] cachedVersionInfo = new ConceptToVersionCache[1];
        final Configuration[] configInfo = new Configuration[1];
        // Validate the configuration and fetch its concept to version cache in a read-only transaction.
        getTransactionService().runInTransaction(true, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                // Missing, archived and immutable configurations are refused before anything is
                // written. The immutable check uses type values 1 and 3.
                Configuration configuration = getConfiguration(configurationId);
                if (configuration == null)
                    throw new ItemNotFoundException("Configuration not found: " + configurationId);
                if(configuration.isArchived())
                {
                    throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " +configurationId);
                }
                else if(isConfigurationTypeImmutable(configuration.getType().getValue()))
                {
                    throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable");
                }

                configInfo[0] = configuration;
                // This cache is the one the write phase consults for each concept's current
                // version, and the one later handed to the cache manager.
                cachedVersionInfo[0] = cacheManagerService.getConceptToVersionCache(configuration);
                return null;
            }
        });         
        
        // All version saves for this update happen inside this single write transaction.
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                handleConfigurationUpdates(configInfo[0], addedVersions, removedConcepts, cachedVersionInfo[0]);
                return null;
            }
       }); 

        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"updateConfiguration", start);        
        }
    }

    /**
     * Type values 1 and 3 count as immutable. The check looks only at the type, not at the
     * immutable flag that createConfiguration sets on baselines.
     */
    private boolean isConfigurationTypeImmutable(int configurationType)
    {
        if(configurationType == 1 ||
                configurationType == 3)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Writes one deletion-marker version per removed concept and one version per added concept,
     * all stamped with the same creation time. It then reports the window from the oldest replaced
     * current version up to now to the cache manager. Removals go first, so for a concept in both
     * inputs the added version is written last and replaces the marker in localUpdatesInConfig.
     */
    private void handleConfigurationUpdates(Configuration configuration, Map<String, VersionAndStorage> addedVersions,
            Collection<String> removedConcepts, ConceptToVersionCache conceptToVersionCache)
            throws TeamRepositoryException
    {
        Timestamp creationTime = new Timestamp(System.currentTimeMillis());
        // oldestTime starts at now and only moves earlier. Example: now is T and the replaced
        // versions were created at T-5s and T-2s, so oldestTime ends at T-5s; with nothing
        // replaced it stays T.
        Timestamp oldestTime = creationTime;
        ConcurrentHashMap<String, VersionAndStorage> localUpdatesInConfig = new ConcurrentHashMap<String, IVVCConfigurationCacheService.VersionAndStorage>();
        Timestamp oldVersionTimestamp = null;
        // Process removed versions
        if (removedConcepts != null)
        {
            for (String removedConcept : removedConcepts)
            {
                // A concept removed and re-added in the same call gets a deletion marker that is
                // not current, so only the added version is left current.
                boolean isCurrent = true;
                if(addedVersions != null)
                {
                    if(addedVersions.containsKey(removedConcept))
                    {
                        isCurrent = false;
                    }
                }
                // The returned timestamp is the creation time of the version this call made
                // non-current, or null when there was none.
                oldVersionTimestamp  = createVersionItem(configuration, removedConcept, DELETED_MARKER, isCurrent, true, creationTime, conceptToVersionCache, 
                        localUpdatesInConfig);
                if(oldVersionTimestamp!=null)
                {
                    if(oldVersionTimestamp.before(oldestTime))
                    {
                        oldestTime = oldVersionTimestamp;
                    }
                }
            }
        }
        // Process added versions
        if (addedVersions != null)
        {
            for (Map.Entry<String, VersionAndStorage> addedVersionEntry : addedVersions.entrySet())
            {
                String concept = addedVersionEntry.getKey();
                VersionAndStorage version = addedVersionEntry.getValue();
                oldVersionTimestamp = createVersionItem(configuration, concept, version, true, false, creationTime, conceptToVersionCache, 
                        localUpdatesInConfig);
                if(oldVersionTimestamp!=null)
                {
                    if(oldVersionTimestamp.before(oldestTime))
                    {
                        oldestTime = oldVersionTimestamp;
                    }
                }
            }
        }
        if(addedVersions != null || removedConcepts != null)
        {
            // Let the cache manager know about the update, passing the versions saved here so the caches
            // can be refreshed with them.
            final UnReferencedVersionsToConsider update = new UnReferencedVersionsToConsider(oldestTime, creationTime, configuration);  
            cacheManagerService.handleConfigurationUpdates(update, localUpdatesInConfig, conceptToVersionCache);
            // Only in test mode is the update queued, and only once the outermost transaction
            // succeeds; a failed transaction leaves the queue unchanged.
            if(this.isServiceBeingInvokedFromJUnits)
            {
                //This is a part of JUnit test execution
                getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() {
                    
                    @Override
                    public void transactionSucceeded(boolean wasReadOnly) {
                        updateJobs.offer(update);                                
                    }
                    
                    @Override
                    public void transactionFailed() {                   
                    }
                });
            }
        }
    }
    
    /**
     * Builds and saves a new version item for the concept after first clearing the current flag on
     * the concept's previous current version, found through the cache. Returns that previous
     * version's creation time, or null when the cache yields no current version for the concept.
     */
    private Timestamp createVersionItem(Configuration configuration, String conceptName, IVersionInfo versionAndStorage, boolean isCurrent, boolean isDeleted, 
            Timestamp creationTime,  ConceptToVersionCache conceptToVersionCache,  
            ConcurrentHashMap<String, VersionAndStorage> localUpdates) throws TeamRepositoryException
    {
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Creating new version item for configuration: "+configuration.getId()+", concept: "+conceptName+ ", version: "+versionAndStorage.getVersion());
        }
        // The new item is filled in full up front but saved only after the previous version has
        // been handled.
        Version version = (Version)VERSION_ITEM_TYPE.createItem();
        version.setContextId(IContext.PUBLIC);
        version.setConfiguration(configuration);
        version.setConcept(conceptName);
        version.setVersion(versionAndStorage.getVersion());
        version.setStorage(versionAndStorage.getStorage());
        version.setCurrent(isCurrent);
        version.setDeleted(isDeleted);
        version.setCreationTime(creationTime);

        Timestamp oldVersionTimeStamp = null;
        boolean retryForStaleData = false;
        // The current version is looked up through conceptToVersionCache, which was obtained at the start of updateConfiguration.
        // A stale save is retried once.
        do {
            // Retry rule: the first StaleDataException sets retryForStaleData and the loop fetches
            // the previous version again; a second one is rethrown. A successful save, or a
            // previous version that is absent or no longer current, clears the flag and ends the
            // loop.
            Version oldVersion = queryForCurrentVersion(conceptName, conceptToVersionCache);
            // Only a version still flagged current is touched; any other contributes no timestamp
            // and needs no save.
            if(oldVersion != null && oldVersion.isCurrent())
            {
                // Recorded before the save attempt, so a retry overwrites it with the value from
                // the re-fetched version.
                oldVersionTimeStamp = oldVersion.getCreationTime();
                // Unset the current flag on the previous version.
                oldVersion = (Version)oldVersion.getWorkingCopy();   
                try {
                oldVersion.setCurrent(false);
                VersionHandle oldVersionHandle = saveVersionInTxn(oldVersion);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuilder("Saved version state: ").append(oldVersionHandle.getStateId().getUuidValue()).toString());   
                }
                retryForStaleData = false;
                } catch (StaleDataException e){
                    if (retryForStaleData) {
                        throw e;
                    } else {
                        if (LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug(new StringBuilder("Save attempt failed for version state: ").append(oldVersion.getStateId().getUuidValue()).toString());   
                        }
                        retryForStaleData = true;
                    }
                } 
            }
            else
            {
                // Nothing left to unset
                retryForStaleData = false;
            }
        } while (retryForStaleData == true);
        // The new version is saved only after the previous one has been stored as non-current.
        VersionHandle newVersionHandle = saveVersionInTxn(version);
        // localUpdates is keyed by concept, so a later call for the same concept replaces the
        // earlier entry. The item id from the new handle lets queryForCurrentVersion rebuild a
        // handle to this version later.
        localUpdates.put(version.getConcept(), new IVVCConfigurationCacheService.VersionAndStorage(version.getVersion(), version.getStorage(), version.getCreationTime(),
                newVersionHandle.getItemId()));
        return oldVersionTimeStamp;
    }
    
    /**
     * Every version write in this class goes through here, so setCurrentUuid is applied before
     * each saveItemInTxn.
     */
    private VersionHandle saveVersionInTxn(Version version) throws TeamRepositoryException 
    {
        version.setCurrentUuid();
        return (VersionHandle)getRepositoryItemService().saveItemInTxn(version);
    }

    /*
     * Returns the version item recorded in the cache for the concept, or null if there is none.
     */
    private Version queryForCurrentVersion(String concept, ConceptToVersionCache conceptToVersionCache) throws TeamRepositoryException
    {
        VersionHandle version = null;
        VersionAndStorage vs = conceptToVersionCache.get(concept);
        // An entry without an item id produces no handle, and the method then returns null.
        if(vs != null && vs.itemId != null)
        {
            version = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, vs.itemId, null); 
        }
        Version currentVersion = null;
        if(version != null)
        {
            // Fetching with COMPLETE loads the version's stored fields, including the current flag
            // and creation time that createVersionItem reads.
            currentVersion = (Version) getRepositoryItemService().fetchItem(version, IRepositoryItemService.COMPLETE);
        }
        return currentVersion;             
    }    
        
    /**
     * Appends the configurations named by the dependency ids to the configuration's dependents,
     * saves, and refreshes the cache with the saved item. Archived and immutable configurations
     * are refused inside the transaction.
     */
    @Override
    public void addDependencies(String configurationId, final Collection<String> dependencies)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null");
        // An empty collection is rejected rather than treated as a no-op.
        if (dependencies == null || dependencies.size() == 0)
            throw new IllegalArgumentException("dependencies must not be null or empty");
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configurationId);
                if (configuration == null)
                {
                    throw new TeamRepositoryException("Configuration not found in repository: " +configurationId);
                }
                if(configuration.isArchived())
                {
                    throw new TeamRepositoryException("Cannot add dependencies to an archived configuration");
                }
                if(isConfigurationTypeImmutable(configuration.getType().getValue()))
                {
                    throw new TeamRepositoryException("Cannot add dependencies to an immutable configuration");
                }
                
                // Ids that do not resolve are dropped by getDependencyHandles, so only known
                // configurations are appended.
                List<ConfigurationHandle> dependencyHandles = getDependencyHandles(dependencies);
                configuration = (Configuration) configuration.getWorkingCopy();
                configuration.getDependents().addAll(dependencyHandles);
                configuration = getRepositoryItemService().saveItem(configuration);
                // The cache manager gets the saved state so later lookups see the new dependents.
                cacheManagerService.handleReplaceConfiguration(configuration);
                return null;
            }
       });
       if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"addDependencies", start);        
        }
    }

    /**
     * Removes every current dependent whose id appears in dependencies; ids that match no
     * dependent are ignored.
     */
    @Override
    public void removeDependencies(String configurationId, final Collection<String> dependencies)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null");
        if (dependencies == null || dependencies.size() == 0)
            throw new IllegalArgumentException("dependencies must not be null or empty");
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configurationId);
                if (configuration == null)
                    throw new TeamRepositoryException("Configuration not found in repository: " +configurationId);
                if(configuration.isArchived())
                {
                    throw new TeamRepositoryException("Cannot remove dependencies to an archived configuration");
                }
                if(isConfigurationTypeImmutable(configuration.getType().getValue()))
                {
                    throw new TeamRepositoryException("Cannot remove dependencies from an immutable configuration");
                }
                configuration = (Configuration) configuration.getWorkingCopy();
                List<ConfigurationHandle> currentDependents = configuration.getDependents();
                // Iterator.remove drops entries from the working copy's list during the scan.
                Iterator iter = currentDependents.iterator();
                while(iter.hasNext()) {
                    ConfigurationHandle dependent = (ConfigurationHandle)iter.next();
                    // Each dependent is resolved through the cache to compare by id. A dependent
                    // that no longer resolves is left as it is.
                    Configuration dependentConfig = getConfiguration(dependent);
                    if(dependentConfig != null && dependencies.contains(dependentConfig.getId())) {
                        iter.remove();
                    }
                }
                configuration = getRepositoryItemService().saveItem(configuration);
                cacheManagerService.handleReplaceConfiguration(configuration);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"removeDependencies", start);        
       }
    }

    /**
     * Returns the ids of all transitive dependents, including those inherited from the parent or
     * grandparent when the configuration has none of its own. The LinkedHashSet keeps discovery
     * order and drops repeats. Parents themselves are not included.
     */
    @Override
    public Collection<String> getDependencies(String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if (configurationId == null)
            throw new IllegalArgumentException("configurationId must not be null");
        Configuration configuration = getConfiguration(configurationId);
        if (configuration == null)
            throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
        Set<Configuration> dependencies = new LinkedHashSet<Configuration>();
        getAllDependents(configuration, configuration.getType().getLiteral(), dependencies);
        List<String> dependencyIds = new ArrayList<String>(dependencies.size());
        for (ConfigurationHandle dependencyHandle : dependencies)
        {
            // Each collected entry is resolved through the cache again to read its id.
            dependencyIds.add(getConfiguration(dependencyHandle).getId());
        }
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getDependencies", start);
        }
        return dependencyIds;
    }

    /**
     * Unknown ids are skipped, so the returned list can be shorter than the input.
     */
    protected List<ConfigurationHandle> getDependencyHandles(Collection<String> dependencies)
            throws TeamRepositoryException
    {
        List<ConfigurationHandle> handles = new ArrayList<ConfigurationHandle>(dependencies.size());
        for (String dependencyId : dependencies)
        {
            ConfigurationHandle dependencyHandle = this.getConfiguration(dependencyId);
            if (dependencyHandle != null)
                handles.add(dependencyHandle);
        }
        return handles;
    }

    /**
     * Archives the configuration when allowed and marks all its versions unreferenced. For an
     * already archived configuration storage is left alone, but it is still removed from the
     * caches. Any other refusal, such as unarchived children or existing dependents, raises "Child
     * is unarchived".
     */
    @Override
    public void archiveConfiguration(final String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configurationId);
                if(configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+ configurationId);                    
                }
                if(isConfigurationArchiveable(configuration))
                {
                    configuration = setConfigurationArchived(configuration, true);
                    // Versions become unreferenced (isReferenceable false) in the same transaction
                    // that sets the archived flag.
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false);
                }
                else
                { 
                    if(configuration.isArchived())
                    {
                        // Already Archived
                    }
                    else
                    {
                        throw new TeamRepositoryException("Child is unarchived");//Unarchived Child
                    }    
                }
                // Reached on both the newly archived and the already archived paths.
                cacheManagerService.handleRemoveConfiguration(configuration);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"archiveConfiguration", start);
       }
    }
   
    /**
     * Clears the archived flag only when the direct parent is not archived. It then marks current
     * versions referenced again, while non-current versions stay unreferenced. A configuration
     * that is not archived passes through untouched, while an archived one with an archived parent
     * raises an error.
     */
    @Override
    public void unArchiveConfiguration(final String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configurationId);
                if(configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+ configurationId);                    
                }         
                if(isConfigurationUnArchiveable(configuration))
                {
                    configuration = setConfigurationArchived(configuration, false);
                    // Only currentVersions is restored; archiving marked every version
                    // unreferenced, so older versions keep that flag.
                    setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true);
                    cacheManagerService.handleReplaceConfiguration(configuration);
                }
                else
                { 
                    if(!configuration.isArchived())
                    {
                        // Not Archived
                    }
                    else
                    {
                        throw new TeamRepositoryException("Ancestor is archived");
                    }                    
                }
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"unArchiveConfiguration", start);
       }
    }
    
    @Override
    public boolean isConfigurationArchived(String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        Configuration configuration = getConfiguration(configurationId);
        if(configuration == null)
        {
            throw new ItemNotFoundException("Configuration not found in repository: "+ configurationId);                    
        }    
        boolean result = configuration.isArchived();
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"isConfigurationArchived", start);
        }
        return result;
    } 
    
    /**
     * False for a configuration that is not archived or whose direct parent is archived; a missing
     * parent counts as allowed. Only one level up is checked.
     */
    protected boolean isConfigurationUnArchiveable(Configuration config)
            throws TeamRepositoryException
    { 
        if(!config.isArchived())
            return false;          
        Configuration parentConfig  = getConfiguration(config.getFullParent());
        if(parentConfig!=null && parentConfig.isArchived())
        {
            return false;
        }
        return true;
    }

    /**
     * Streams and baselines (values 0 and 1) need every child configuration to be archived; other
     * types must have no dependents at all. A configuration that is already archived is never
     * archiveable, which archiveConfiguration treats as a no-op.
     */
    private boolean isConfigurationArchiveable(Configuration config)
            throws TeamRepositoryException
    {        
        if(config.isArchived())
            return false;        
        if(config.getType().getValue() == 1 || config.getType().getValue() == 0)
        {
            return !checkForUnarchivedChildren(config);
        }        
        else
        { 
            List<Configuration> dependents = config.getDependents();
            if(dependents.size()>0)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Queries child configurations whose archived column is false, so any row means an unarchived
     * child exists. The result is closed in finally even when hasNext throws.
     */
    private boolean checkForUnarchivedChildren(Configuration configuration)
            throws TeamRepositoryException
    {
        IDataQueryResult queryResult  = getServerQueryService().queryData(getDataQueryConfigurationChildren(), new Object[] { configuration.getItemHandle(), false });
        boolean toReturn = true;
        try
        {
            if(queryResult.hasNext())
            {
                toReturn = true;
            }
            else
            {
                toReturn = false;
            }
        }
        finally
        {
            queryResult.close();
        }
        return toReturn;
    }

    /**
     * Edits a working copy rather than the cached item and returns the saved state for the
     * caller's follow-up steps.
     */
    protected Configuration setConfigurationArchived(final Configuration configuration, boolean archived)
            throws TeamRepositoryException
    {        
        Configuration configWorkingCopy = (Configuration)configuration.getWorkingCopy();
        configWorkingCopy.setArchived(archived);
        return getRepositoryItemService().saveItem(configWorkingCopy);        
    }
    
    /**
     * Returns the type literal. An unknown id raises a plain TeamRepositoryException here rather
     * than ItemNotFoundException.
     */
    @Override
    public String getConfigurationType(String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        Configuration configuration = getConfiguration(configurationId);
        if(configuration == null)
        {
            throw new TeamRepositoryException("Configuration not found in repository: "+ configurationId);                    
        }
        
        String result = configuration.getType().getLiteral();
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getConfigurationType", start);
        }
        return result;
    }
    
    /**
     * Compares the literal with CONFIG_TYPE_WORKSPACE; it inherits getConfigurationType's error
     * for unknown ids and updates that method's counter.
     */
    private boolean isConfigurationStream(String configurationId)
            throws TeamRepositoryException
    {
        String configType = getConfigurationType(configurationId);
        return configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
    }

    
    /**
     * Returns storage URLs of unreferenced versions whose creation time lies in [since, until],
     * both ends inclusive. The open result is returned, so closing it is left to the caller.
     */
    @Override
    public IDataQueryResult getUnreferencedStorageURLsSince(long sinceTimestamp, long untilTimestamp)
            throws TeamRepositoryException
    {
        long start = startCounter();
        Timestamp since = new Timestamp(sinceTimestamp);
        Timestamp until = new Timestamp(untilTimestamp);

        IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedStartEndTime(), new Timestamp[] { since, until });
        if(areCountersEnabled)
        {
            updateCounter(PRIVATE_CLASS_NAME+"getUnreferencedStorageURLsSince", start);
        }
        return result;
    }
    
    /**
     * Same selection, but bounded on the modified time instead of the creation time, both ends
     * inclusive.
     */
    @Override
    public IDataQueryResult getUnreferencedStorageURLsByModifiedSince(long sinceTimestamp, long untilTimestamp)
            throws TeamRepositoryException
    {
        long start = startCounter();
        Timestamp since = new Timestamp(sinceTimestamp);
        Timestamp until = new Timestamp(untilTimestamp);

        IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime(), new Timestamp[] { since, until });
        if(areCountersEnabled)
        {
            updateCounter(PRIVATE_CLASS_NAME+"getUnreferencedStorageURLsByModifiedSince", start);
        }
        return result;
    }

    /**
     * Counterpart for versions still referenced, also bounded on the modified time.
     */
    @Override
    public IDataQueryResult getReferencedStorageURLsByModifiedSince(long sinceTimestamp, long untilTimestamp)
            throws TeamRepositoryException
    {
        long start = startCounter();
        Timestamp since = new Timestamp(sinceTimestamp);
        Timestamp until = new Timestamp(untilTimestamp);

        IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionStorageByReferencedByModifiedStartEndTime(), new Timestamp[] { since, until });
        if(areCountersEnabled)
        {
            updateCounter(PRIVATE_CLASS_NAME+"getReferencedStorageURLsByModifiedSince", start);
        }
        return result;
    }

    
    /**
     * For a mutable configuration, returns the concepts whose current version was created at or
     * after sinceTimestamp. A concept whose current version is a deletion maps to null. Immutable
     * configurations are refused.
     */
    @Override
    public Map<String, IVVCConfigurationCacheService.VersionAndStorage> getNewMappingsSince(String configurationId, long sinceTimestamp)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if (configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
       
        Configuration configuration = getConfiguration(configurationId);
        if (configuration == null)
        {
            throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
        }
    
        if (isConfigurationTypeImmutable(configuration.getType().getValue()))
        {
            throw new TeamRepositoryException("This configuration is immutable and will not have new mappings: "+ configurationId);
        } 
        
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> result = queryForRecentVersions(configuration, sinceTimestamp);
        if (areCountersEnabled)
        {
            updateCounter(IMPL_CLASS_NAME + "getNewMappingsSince", start);
        }
        return result;
    }    
    
    private Map<String, IVVCConfigurationCacheService.VersionAndStorage> queryForRecentVersions(
            Configuration configuration, long sinceTimestamp)
            throws TeamRepositoryException
    {
        Timestamp since = new Timestamp(sinceTimestamp);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getNewMappingsSince: " + configuration.getId() + " sincetime: " + since);
        }
        // The arguments fill the query's placeholders in order: the configuration handle, then the
        // lower time bound.
        IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionsByConfigurationAndModified(), new Object[] { configuration.getItemHandle(), since});
        try {
            Map<String, IVVCConfigurationCacheService.VersionAndStorage> conceptMap = new HashMap<String, IVVCConfigurationCacheService.VersionAndStorage>();
            while(result.hasNext())
            {
                IDataRow row = result.nextDataRow();
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("VersionsByConfigurationAndModified - concept: " + row.getString(0) + 
                            " | version: " + row.getString(1) + " | storage: " + row.getString(2) + " | isDeleted: " + row.getBoolean(3) );
                }
                // Columns 0 to 3 are concept, version, storage and deleted, in the order
                // getDataQueryVersionsByConfigurationAndModified selects them.
                IVVCConfigurationCacheService.VersionAndStorage newVersionStorage = new IVVCConfigurationCacheService.VersionAndStorage(row.getString(1), row.getString(2));
                boolean isDeleted = row.getBoolean(3);
                if(!isDeleted) {
                    // If the query returns several rows for one concept, the last row read wins.
                    conceptMap.put(row.getString(0), newVersionStorage);
                } else {
                    conceptMap.put(row.getString(0), null);                    
                }
            }
            return conceptMap;
        }
        finally {
            result.close();
        }
    }    

    
    /**
     * Turns a mutable, unarchived change set (type value 2) into the immutable change-set type and
     * refreshes the cache with the saved item. The already-immutable check runs first, so an
     * immutable change set gets that message rather than the type error.
     */
    @Override
    public void makeConfigurationImmutable(final String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();        
        if(configurationId == null)
        {
            throw new IllegalArgumentException("openChangeSetId must not be null");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configurationId);
                if (configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
                }
                if(isConfigurationTypeImmutable(configuration.getType().getValue()))
                {
                    throw new TeamRepositoryException("This configuration is already immutable: "+configurationId);
                }
                if(configuration.isArchived())
                {
                    throw new TeamRepositoryException("Cannot make configuration immutable, it is archived: "+configurationId);
                }
                if(configuration.getType().getValue() != 2)
                {
                    throw new TeamRepositoryException(
                            "Invalid configuration type. Cannot make anything immutable other than changeset: "+configurationId);
                }

                configuration = (Configuration) configuration.getWorkingCopy();
                configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
                configuration = getRepositoryItemService().saveItem(configuration);
                cacheManagerService.handleReplaceConfiguration(configuration);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"makeConfigurationImmutable", start);        
       }
    }
    
    /**
     * Deletes change-set configurations only. The lookup and type check run outside the
     * transaction. Inside it, the item is deleted, all its versions are marked unreferenced, and
     * it is dropped from the caches.
     */
    @Override
    public void deleteConfiguration(final String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        final Configuration configuration = getConfiguration(configurationId);
        if (configuration == null)
            throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);

        if (configuration.getType().getValue() == 0 ||
              configuration.getType().getValue() == 1)
        {
            throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: " 
                    + configurationId);
        }

        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException
            {
                // Delete, then version flags, then cache removal, all within one write
                // transaction.
                getRepositoryItemService().deleteItem(configuration);
                setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false);
                cacheManagerService.handleRemoveConfiguration(configuration);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"deleteConfiguration", start);        
       }
    }

    /**
     * Two placeholders, a parent handle and an archived flag. Only the archived column is
     * selected, because the caller only tests whether any row exists.
     */
    private IDataQuery getDataQueryConfigurationChildren()
    {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.parent()._eq(query.newItemHandleArg())._and(model.archived()._eq(query.newBooleanArg())));
        query.select(model.archived());
        return query;
    }

    /**
     * Placeholders are the lower and upper creation-time bounds, in that order, matching the
     * Timestamp array callers pass.
     */
    private IDataQuery getDataQueryVersionStorageByUnreferencedStartEndTime()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);        
        query.filter(model.unreferenced()._eq(true)._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))._and(model.creationTime()._ltOrEq(query.newDateTimeArg())));
        query.select(model.storage());
        return query;
    }
    
    /**
     * Same shape as the creation-time query but filtering on the modified column.
     */
    private IDataQuery getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);        
        query.filter(model.unreferenced()._eq(true)._and(model.modified()._gtOrEq(query.newDateTimeArg()))._and(model.modified()._ltOrEq(query.newDateTimeArg())));
        query.select(model.storage());
        return query;
    }
    
    private IDataQuery getDataQueryVersionStorageByReferencedByModifiedStartEndTime()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);        
        query.filter(model.unreferenced()._eq(false)._and(model.modified()._gtOrEq(query.newDateTimeArg()))._and(model.modified()._ltOrEq(query.newDateTimeArg())));
        query.select(model.storage());
        return query;
    }
        
    /**
     * Version items of one configuration, with a single item-handle placeholder; no flag filter,
     * so archived and deletion versions are included.
     */
    private IItemQuery getItemQueryAllVersionsByConfiguration()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.configuration()._eq(query.newItemHandleArg()));
        return query;
    }

    /**
     * Only current versions qualify. deleted is added in a second select call, which places it as
     * the fourth column after concept, version and storage.
     */
    private IDataQuery getDataQueryVersionsByConfigurationAndModified()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
                ._and(model.current()._isTrue()));
        query.select(model.concept(), model.version(), model.storage());
        query.select(model.deleted());
        return query;
    }

    /**
     * Like the all-versions query, narrowed to versions with the current flag set; the next query
     * narrows to those without it.
     */
    private IItemQuery getItemQueryCurrentVersionsByConfiguration()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue()));
        return query;
    }

    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration()
    {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isFalse()));
        return query;
    }

    /**
     * Services are looked up on each call rather than held in fields.
     */
    private IRepositoryItemService getRepositoryItemService()
    {
        return getService(IRepositoryItemService.class);
    }

    /**
     * QueryFilterExecutor treats a null result from this lookup as no JPI conversion.
     */
    private IJPIMappingService getJpiMappingService()
    {
        return getService(IJPIMappingService.class);
    }
    private IServerQueryService getServerQueryService()
    {
        return getService(IServerQueryService.class);
    }
    
    private ICounterService getCounterService()
    {
        return getService(ICounterService.class);
    }

    private ITransactionService getTransactionService()
    {
        return getService(ITransactionService.class);
    }
    
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    /**
     * Always includes parents and dependents. Every requested concept appears in the result,
     * mapped to null when it was not found or was deleted.
     */
    @Override
    public Map<String, VersionAndStorage> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris)
            throws TeamRepositoryException
    {
        long start = startCounter();
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> result = getInternalVersionsInConfiguration(configurationId, conceptUris,true, true);
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getVersionsInConfiguration", start);        
        }
        return result;
    }

    /**
     * Scans the caches of every relevant configuration and keeps, for each concept, the first
     * entry met in the returned map's iteration order. Later caches are asked only about concepts
     * still unresolved, and the scan stops once every concept has a key. Example: concepts [a,b],
     * the first cache has a→v1, the second a→v2 and b→DELETED; the result is {a→v1, b→null}.
     */
    private Map<String, IVVCConfigurationCacheService.VersionAndStorage> getInternalVersionsInConfiguration(String configurationId, Collection<String> conceptUris,
            boolean includeParentConfigurations, boolean includeDependents) throws TeamRepositoryException {
            
        if (configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        if(conceptUris == null || conceptUris.isEmpty())
        {
            throw new IllegalArgumentException("conceptUris must not be null and should not be empty");
        } 
               
        // Get all parents and dependents for a configuration.
        List<String> configIds = new ArrayList<String>(1);
        // The relevant set holds the configuration and its dependents. With
        // includeParentConfigurations it also holds the parent and, for change sets, the
        // grandparent, each with their dependents.
        configIds.add(configurationId);
        Set<Configuration> relevantConfigs = getAllRelevantConfigurations(configIds,includeParentConfigurations, includeDependents);
        Map<Configuration, ConceptToVersionCache> configToVersionStorageMap = cacheManagerService.getCaches(relevantConfigs);
        Collection<String> urlsNotFound = new ArrayList<String>(1);
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> result = new HashMap<String, IVVCConfigurationCacheService.VersionAndStorage>(1);
        // Cannot remove this and use conceptURIs, since multiple caches may be examined and multiple calls to remove would

        // make the objects invalid in the collection.
        ArrayList<String> urlsToIterate = new ArrayList<String>(1);
        urlsToIterate.addAll(conceptUris);
        for (Map.Entry<Configuration, ConceptToVersionCache> entry : configToVersionStorageMap.entrySet()) {
            ConceptToVersionCache cache = entry.getValue();    
            // Concepts already resolved, including those resolved to null by a deletion marker,
            // are dropped before the next cache is consulted.
            urlsToIterate.removeAll(result.keySet());
            Map<String,IVVCConfigurationCacheService.VersionAndStorage> conceptMap = getVersionURLInCacheOrUpdates(urlsToIterate, cache);
            result.putAll(conceptMap);
            if (result.size() == conceptUris.size())
                break;            
        }
        // Concepts found in no cache are added with a null value, so the result has a key for
        // every requested concept.
        urlsNotFound.addAll(conceptUris);
        urlsNotFound.removeAll(result.keySet());
        
        for(String concept : urlsNotFound)
        {
            result.put(concept, null);
        }
        return result;
    }    

    /**
     * Drains the queue into a new list in FIFO order, so each call returns only the updates queued
     * since the previous call. Outside test mode the queue is not read and an empty list is
     * returned.
     */
    @Override
    public List<UnReferencedVersionsToConsider> getUpdateJobs(){
        ArrayList<UnReferencedVersionsToConsider> jobs = new ArrayList<UnReferencedVersionsToConsider>(1); 
        if(isServiceBeingInvokedFromJUnits)
        {
            Iterator<UnReferencedVersionsToConsider> iterator = updateJobs.iterator();
            while(iterator!=null &&  iterator.hasNext())
            {
                jobs.add(iterator.next());
                iterator.remove();
            }
            return jobs;
        }
        return jobs;
    }
    

    /**
     * Wraps the id in a one-element list and delegates; dependents are always included, and
     * parents only on request.
     */
    @Override
    public boolean isStorageURLInConfiguration(String configurationId, String storageURL,
            boolean includeParentConfigurations)
            throws TeamRepositoryException
    {
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationIds must not be null");
        }
        if(storageURL == null)
        {
            throw new IllegalArgumentException("storageURL must not be null");
        }
            
        List<String> configIds = new ArrayList<String>(1);
        configIds.add(configurationId);
        return isStorageURLInConfigurations(configIds, storageURL, includeParentConfigurations);
    }

    /**
     * Includes parent configurations. The four-argument form it calls records no timing, so this
     * counter covers the whole check.
     */
    @Override
    public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri)
            throws TeamRepositoryException
    {
        long start = startCounter();
        boolean result = isVersionInConfiguration(configurationId, conceptUri, versionUri, true);
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"isVersionInConfiguration", start);        
        }
        return result;
    }
    
    @Override
    public boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        long start = startCounter();
        boolean result = isConceptInConfiguration(configurationId, conceptUri, true);
        if(areCountersEnabled) {
            updateCounter(PUBLIC_CLASS_NAME+"isConceptInConfiguration", start);        
        }
        return result;
    }

    @Override
    public boolean isStorageURLInConfiguration(String configurationId, String storageURL)
            throws TeamRepositoryException
    {
        long start = startCounter();
        boolean result = isStorageURLInConfiguration(configurationId, storageURL, true);
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"isStorageURLInConfiguration", start);
        }
        return result;
    }
    
    /**
     * Adds the parent and, for both change-set types, the grandparent as well, each optionally
     * with its dependents. Snapshots take no ancestors; with includeDependents they only add their
     * own dependents again. Example: a change set under stream S, which sits under baseline B,
     * adds S and B.
     */
    private void getAllParents(Configuration configId, String configType, boolean includeDependents, Set<Configuration> configurations)
            throws TeamRepositoryException
    {
        // Types are compared by literal here, not by numeric value.
        if(!configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT))
        {
            Configuration parent = getConfiguration(configId.getFullParent());
            if(parent == null) {
                // A missing parent ends the walk before the grandparent step.
                return;
            }

            configurations.add(parent);
            if (includeDependents) {
                getAllDependents(parent, parent.getType().getLiteral(), configurations);
            }
        
            if (configType.equals(CONFIG_TYPE_CHANGE_SET_IMMUTABLE) || configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET))
            {   
                Configuration grandParent  = getConfiguration(parent.getFullParent());
                if (grandParent == null)
                    return;
                configurations.add(grandParent);
                if (includeDependents) {
                    getAllDependents(grandParent, grandParent.getType().getLiteral(), configurations);
                }
            }
        } else if (includeDependents){
            getAllDependents(configId, configId.getType().getLiteral(), configurations);
        }
    }

    /**
     * When a configuration has no dependents of its own, it falls back to its parent's. For
     * non-stream types it falls back further to the grandparent's if the parent also has none. It
     * then recurses through each dependent. A dependent already in the result set is not
     * recursed into again, so a cycle of dependents ends.
     */
    private void getAllDependents(Configuration configId, String configType, Set<Configuration> configurations)
            throws TeamRepositoryException
    {
        List<Configuration> dependents = configId.getDependents();

        
        if ( (dependents == null || dependents.isEmpty()))
        {

            if (configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT))
                return;

            Configuration parent = getConfiguration(configId.getFullParent());
            if (parent != null) {
                dependents = parent.getDependents();
             
                // Example: a change set with no dependents whose parent stream also has none takes
                // the grandparent's dependents. A stream in the same position stops at its
                // parent's empty list. Each recursive call passes the dependent's own type
                // literal, so the same fallback applies at every level.
                if (dependents == null || (dependents.isEmpty() && (!configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE))))
                {
                    Configuration grandParentStream = getConfiguration(parent.getFullParent());
                    if (grandParentStream != null)
                        dependents = grandParentStream.getDependents();
                } 
            }           
        }
        if (dependents == null || dependents.isEmpty()){     
            return;
        } else {
            for (ConfigurationHandle dependent : dependents) {
                Configuration config = getConfiguration(dependent);
                // Set.add returns false for an entry already present, which both skips duplicates
                // and stops cycles.
                if (config != null && configurations.add(config)) {
                    getAllDependents(config, config.getType().getLiteral(), configurations);
                }
            }
        }
    }

    /**
     * Dependents are always included; only the parent walk is optional.
     */
    @Override
    public boolean isStorageURLInConfigurations(Collection<String> configIds, String storageURL,
            boolean includeParentConfigurations) throws TeamRepositoryException {
        
        if(configIds == null || configIds.isEmpty())
        {
            throw new IllegalArgumentException("configIds must not be null or empty");
        }        
        if(storageURL == null)
        {
            throw new IllegalArgumentException("storageURL must not be null");
        }

        Set<Configuration> relevantConfigs = getAllRelevantConfigurations(configIds, includeParentConfigurations, true);
        return isStorageURLInScope(storageURL, relevantConfigs);
    }
    
    /**
     * Unknown ids are skipped rather than rejected, so an all-unknown list yields an empty set and
     * every lookup against it finds nothing.
     */
    private Set<Configuration> getAllRelevantConfigurations(Collection<String> configIds, boolean includeParentConfigurations, boolean includeDependents)            
            throws TeamRepositoryException {
        long start = startCounter();
        if (configIds == null)
        {    
            throw new IllegalArgumentException("configIds must not be null");
        }
        if (configIds.isEmpty())
        {
            throw new IllegalArgumentException("configIds must not be empty");
        }
        
        Set<Configuration> resultConfigs = new LinkedHashSet<Configuration>(1);  

        for (String configId : configIds)
        {
            Configuration configuration = getConfiguration(configId);
            if (configuration == null)
                continue;
            String configType = configuration.getType().getLiteral();
            resultConfigs.add(configuration);
            if (includeDependents)
                getAllDependents(configuration, configType, resultConfigs);
            // Parents are walked only for configurations that have one. Dependents are gathered
            // first, so they precede parents in the ordered set.
            if (includeParentConfigurations && configuration.getFullParent() != null)
                getAllParents(configuration, configType, includeDependents, resultConfigs);
        }
        if(areCountersEnabled) {
            updateCounter(IMPL_CLASS_NAME + "getAllRelevantConfigurations", start);
        }
        return resultConfigs;
    }

    /**
     * Matches a trailing "--" followed by digits, the revision suffix removed before the path is
     * mapped.
     */
    private final static Pattern REVISION_SUFFIX = Pattern.compile("--\\d+$");
    
    // Maps a DM model storage URL to its concept URL by dropping the revision suffix and
    // replacing the storage path segment with the matching concept path segment.
    // Returns null for URLs that are not DM model storage URLs.
    private static String getDMModelConceptFromVersionUri(String uri)
    {
        // Example: a storage URL ending in "/storage/<models segment>/m1--7" becomes one ending in
        // "/models/m1"; "--7" is removed only when it ends the string.
        String res = REVISION_SUFFIX.matcher(uri).replaceFirst("");

        // Checked in the order models, links, link types. Only the first matching segment kind is
        // rewritten, and a URL with none of them gives null.
        if (res.contains("/storage/com.ibm.xtools.rmps.models/"))
            return res.replace("/storage/com.ibm.xtools.rmps.models/", "/models/");
        else if (res.contains("/storage/com.ibm.xtools.rmps.links/"))
            return res.replace("/storage/com.ibm.xtools.rmps.links/", "/links/");
        else if (res.contains("/storage/com.ibm.xtools.rmps.linktypes/"))
            return res.replace("/storage/com.ibm.xtools.rmps.linktypes/", "/linktypes/");
        else 
            return null;
    }

    
    /**
     * Finds the concept for a storage URL, by path rewrite or else through the cache manager's
     * storage-to-concept cache. It then asks the concept-to-configuration-version cache whether
     * that storage belongs to a version in any of relevantConfigs. A URL with no known concept is
     * out of scope.
     */
    private boolean isStorageURLInScope(String storageURL, Set<Configuration> relevantConfigs)
            throws TeamRepositoryException
    {

        if(relevantConfigs == null)
        {
            throw new IllegalArgumentException("relevantConfigs must not be null");
        }
        if(storageURL == null)
        {
            throw new IllegalArgumentException("storageURL must not be null");
        }
            
        String conceptURL = getDMModelConceptFromVersionUri(storageURL);
        if (conceptURL == null) {
            // When the above conversion couldn't find a concept from a version
            // we'll look the storage URL up in the storage to concept cache
            // managed by VVCCacheManager.

            StorageConceptCache storageConceptCache = cacheManagerService.getStorageConceptCache();
            conceptURL = storageConceptCache.get(storageURL);
        }
        if (conceptURL == null) {
            return false;
        }
        
        OldConceptToConfigurationVersionCache conceptToConfigurationVersionCache = 
            cacheManagerService.getConceptToConfigVersionCache();
        // A non-null version URL means some configuration in the set maps the concept to this
        // storage.
        String versionURL = conceptToConfigurationVersionCache.getVersion(conceptURL, storageURL, relevantConfigs);
        if(versionURL != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Reads only the configuration's own cache, with no parents or dependents. Unlike
     * isVersionInConfiguration, it uses the raw entry, so a deletion marker is not first turned
     * into null.
     */
    @Override
    public boolean isVersionExplicitInConfiguration(String configurationId, String conceptUri, String versionUri) throws TeamRepositoryException {

        long start = startCounter();
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        if (versionUri == null)
        {
            throw new IllegalArgumentException("versionUri must not be null");
        }
        if (conceptUri == null)
        {
            throw new IllegalArgumentException("conceptUri must not be null");
        }        
        Configuration configuration = getConfiguration(configurationId);
        if(configuration == null)
        {
            throw new TeamRepositoryException("Configuration not found in repository: "+ configurationId); 
        }
        
        ConceptToVersionCache result = cacheManagerService.getConceptToVersionCache(configuration);
        
        // A null cache is treated as no entry rather than as an error.
        IVVCConfigurationCacheService.VersionAndStorage versionStorage = (result != null) ? result.get(conceptUri) : null;
        boolean status = (versionStorage!=null && versionStorage.version.equals(versionUri)) ? true : false;
        
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"isVersionExplicitInConfiguration", start);
        }
        
        return status;
    }
    
    /**
     * Decides whether storage URIs fall within the scope of a set of configurations for one query.
     * The relevant configurations and their component ids are computed on the first call of either
     * method and then reused. Configuration changes made after that point are therefore not
     * reflected in this executor.
     */
    private class QueryFilterExecutor implements IQueryFilterExecutor {
        
        
        private Set<Configuration> relevantConfigs = null;
        private Set<String> relevantComponents = null;
        private Collection<String> configIds;
        private IVVCUriConverter converter;
        private IJPIMappingService jpiService;
        private ConceptToConfigurationVersionCacheForBulk bulkConceptToConfigVersionCache = null;
        private StorageConceptCacheForBulk bulkStorageToConceptCache = null;
        
        /**
         * The JPI mapping service and the URI converter are captured once here; a converter
         * factory registered later does not affect this executor.
         */
        public QueryFilterExecutor(Collection<String> queryConfigIds, IInternalVVCConfigurationCacheService.QueryExecutorContext context) {
            this.configIds = queryConfigIds;
            jpiService = getJpiMappingService();
            this.converter = (converterFactory != null) ? converterFactory.createVVCUriConverter(context) : null;
        }
        
        @Override
        public boolean checkQueryScopeFor(String storageURI, String componentURI) throws TeamRepositoryException {
            // No configuration ids means no scope restriction, so every URI passes.
            if(configIds==null||configIds.isEmpty()) {
                return true;
            } else {
                if (relevantConfigs == null) {
                    // Do this one time per query filter (when first call is made to this method)
                    relevantConfigs = getAllRelevantConfigurations(configIds, true, true);
                    relevantComponents = getComponentIds(relevantConfigs);
                }

                // Both URIs are turned from JPI form into URL form before they are compared with
                // component ids and looked up as storage.
                if (this.jpiService != null) {
                    storageURI = this.jpiService.jpiToUrl(storageURI);
                    componentURI = (componentURI == null) ? null : this.jpiService.jpiToUrl(componentURI);
                }
                
                // A hit without a component is never rejected by the component test. One with a
                // component outside the relevant set fails without any storage lookup.
                if ((componentURI == null) || relevantComponents.contains(componentURI)) {
                    // If version is not in any relevant configuraton then not in the working set.
                    String uri = (converter != null) ? converter.getVVCRelatedUri(storageURI) : storageURI;
                    return isStorageURLInScope(uri, relevantConfigs);
                } else {
                    return false;
                }
            }
        }
        
        /**
         * Filters hits by component as the single-hit method does. It then bulk-loads fresh
         * storage-to-concept and concept-to-configuration-version caches for the remaining URIs.
         * Hits whose concept has a version in the relevant configurations are kept, in input
         * order.
         */
        @Override
        public List<IQueryFilterExecutorBulkElement> checkQueryScopeFor(List<IQueryFilterExecutorBulkElement> storageURIsAcrossAllComponents)
                throws TeamRepositoryException {
            
            
            if(configIds==null||configIds.isEmpty()) {
                return storageURIsAcrossAllComponents;
            } else {
                if (relevantConfigs == null) {              
                    // Do this one time per query filter (when first call is made to this method)
                    relevantConfigs = getAllRelevantConfigurations(configIds, true, true);
                    relevantComponents = getComponentIds(relevantConfigs);
                }               
                
                List<IQueryFilterExecutorBulkElement> storageURIs = new ArrayList<IQueryFilterExecutorBulkElement>();
                
                for (IQueryFilterExecutorBulkElement hit : storageURIsAcrossAllComponents) {
                    if ((hit.getComponentURI() != null) && (!relevantComponents.contains(hit.getComponentURI())))
                    {
                        continue;
                    }
                    storageURIs.add(hit);
                }
                
                List<IQueryFilterExecutorBulkElement> results = new ArrayList<IQueryFilterExecutorBulkElement>();
                
                // New bulk caches are built on every call and stored in fields, replacing those
                // from any earlier call.
                bulkConceptToConfigVersionCache = new ConceptToConfigurationVersionCacheForBulk(cacheManagerService.getConfigurationCache(), 
                        getCounterService(), getServerQueryService(), getService(IComponentMetadataProviderManagerService.class), VVCCacheManager.getCacheGroupName());
                bulkStorageToConceptCache = new StorageConceptCacheForBulk(getCounterService(), getServerQueryService(), VVCCacheManager.getCacheGroupName());
              
                // The concepts found for the storage URIs drive the second bulk load.
                List<String> concepts = bulkStorageToConceptCache.bulkLoadCache(storageURIs, getServerQueryService(), converter);
                bulkConceptToConfigVersionCache.bulkLoadCache(concepts, getServerQueryService());

                for (IQueryFilterExecutorBulkElement element : storageURIs) {
                    String uri = element.getStorageURI();
                    // URIs pass through the converter here just as in the single-hit method before
                    // the cache lookup.
                    if (converter != null)
                        uri = converter.getVVCRelatedUri(uri);
                    String conceptURL = bulkStorageToConceptCache.get(uri);
                    if(conceptURL != null &&
                            bulkConceptToConfigVersionCache.getVersion(conceptURL, uri, relevantConfigs) != null){
                        results.add(element);
                    }
                }
                return results;
            }
        }

        
        /**
         * Configurations whose component is not cached, or has no id, add nothing.
         */
        private Set<String> getComponentIds(Set<Configuration> configs)
                throws TeamRepositoryException {
            Set<String> components = new LinkedHashSet<String>(configs.size());
            for(Configuration config : configs)
            {
                Component component = cacheManagerService.getComponentFromCache(config.getComponent());
                if(component != null && component.getId()!=null)
                {
                    components.add(component.getId());
                }
            }
            return components;
        }
    }

    /**
     * Each call gets a new executor with its own lazily computed scope.
     */
    @Override
    public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds,
            IInternalVVCConfigurationCacheService.QueryExecutorContext context) throws TeamRepositoryException {
        return new QueryFilterExecutor(configIds, context);
    }
    
    /**
     * Lists the concepts active in the configuration's own cache only. Baselines (type value 1)
     * and archived configurations are refused.
     */
    @Override
    public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException{
        long start = startCounter();            
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }    
        
        Configuration configuration = getConfiguration(configurationId);       
        
        if(configuration == null)
        {
            throw new ItemNotFoundException("Configuration not found in repository: "+ configurationId); 
        }
        
        if (configuration.isArchived() || configuration.getType().getValue() == 1)
            throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived");

        ConceptToVersionCache cache = cacheManagerService.getConceptToVersionCache(configuration);
        Collection<String> conceptList = cache.getActiveConcepts(getServerQueryService());
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getExplicitConceptsInConfiguration", start);        
        }        
        return conceptList;
    }
    
    /**
     * Unknown ids and root configurations both give null rather than an error.
     */
    @Override
    public String getParent(String configurationId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        String result = null;
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        Configuration configuration = getConfiguration(configurationId);
        if(configuration != null)
        {
            Configuration parent = getConfiguration(configuration.getFullParent());
            result = parent != null ? parent.getId() : null; 
        }
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getParent", start);
        }
        return result;
    }
    
    /**
     * Wall-clock milliseconds; updateCounter reports the difference from this value as elapsed
     * time.
     */
    private long startCounter()
    {
        return System.currentTimeMillis();
    }
    /**
     * Names with no registered counter are ignored.
     */
    private void updateCounter(String methodName, long startTime)
    {
        IRangeCounter counter = counters.get(methodName);
        if(counter!=null)
        {
            getCounterService().updateCounter(counter, (System.currentTimeMillis() - startTime));
        }
    }

    private Configuration getConfiguration(ConfigurationHandle handle) throws TeamRepositoryException
    {
        return cacheManagerService.getConfiguration(handle);
    }

    /**
     * Every configuration lookup in this class, by id or by handle, goes through the cache
     * manager.
     */
    @Override
    public Configuration getConfiguration(String configurationId) throws TeamRepositoryException
    {
       return cacheManagerService.getConfiguration(configurationId);        
    }

    /**
     * Collects the ids of all configurations, archived ones included, fetching items in pages of
     * up to 2048 handles. The LinkedHashSet drops repeated ids and keeps fetch order.
     */
    @Override
    public Collection<String> getAllConfigurations() throws TeamRepositoryException {
        long start = startCounter();
        Collection<String> configIds = new LinkedHashSet<String>(1);
        
        IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[0]);
            
        while (queryResult.hasNext()) {
            IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
            IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
            for (IItem configurationItem : allConfigurations) {
                Configuration configuration = (Configuration) configurationItem;
                configIds.add(configuration.getId());
            }
        }
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getAllConfigurations", start);        
        }        
        return configIds;
    }
    
    private IItemQuery getItemQueryAllConfigurations()
    {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        return IItemQuery.FACTORY.newInstance(model);
    }

    /**
     * Migration-only: the migration check runs before the argument checks, so a null id outside
     * migration reports the migration error.
     */
    @Override
    public void markAllVersionsAsUnReferenced(final String configId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(!cacheManagerService.isMigrationInProgress()){
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        if(configId == null)
        {
            throw new IllegalArgumentException("configId must not be null");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configId);
                if (configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+configId);
                }                
                setUnReferencedFlag(configuration,UnReferencedActionScope.allVersions, false);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"markAllVersionsAsUnReferenced", start);        
       }
    }
    
    /**
     * Migration-only. Marks unreferenced just the versions of the configuration whose version
     * string is in versions; an empty list is rejected here.
     */
    @Override
    public void markSpecifiedVersionsAsUnReferenced(final String configId, final Collection<String> versions)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(!cacheManagerService.isMigrationInProgress()){
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        if(configId == null)
        {
            throw new IllegalArgumentException("configId must not be null");
        }
        if(versions == null || versions.isEmpty()){
            throw new IllegalArgumentException("versions must not be null and cannot be empty");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configId);
                if (configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+configId);
                }                
                setUnReferencedFlag(configuration,UnReferencedActionScope.specifiedVersions, false, versions);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"markSpecifiedVersionsAsUnReferenced", start);        
       }
    } 
    
    /**
     * Migration-only. Marks every non-current version of the configuration unreferenced, leaving
     * current versions as they are.
     */
    @Override
    public void markNonCurrentVersionsAsUnReferenced(final String configId)
            throws TeamRepositoryException
    {
        long start = startCounter();
        if(!cacheManagerService.isMigrationInProgress()){
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        if(configId == null)
        {
            throw new IllegalArgumentException("configId must not be null");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configId);
                if (configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+configId);
                }               
                setUnReferencedFlag(configuration,UnReferencedActionScope.nonCurrentVersions, false);
                return null;
            }
       });
       if(areCountersEnabled)
       {
           updateCounter(PUBLIC_CLASS_NAME+"markNonCurrentVersionsAsUnReferenced", start);        
       }
    }    

    /**
     * Migration-only wrapper that runs the scoped flag update for an id inside a write
     * transaction. Passing specifiedVersions here supplies no version list, so every version of
     * the configuration is visited.
     */
    @Override
    public void setUnReferencedFlag(final String configId,final UnReferencedActionScope scope, final boolean isReferenceable)
            throws TeamRepositoryException
    {
        if(!cacheManagerService.isMigrationInProgress()){
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        if(configId == null)
        {
            throw new IllegalArgumentException("configId must not be null");
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run()
                    throws TeamRepositoryException
            {
                Configuration configuration = getConfiguration(configId);
                if (configuration == null)
                {
                    throw new ItemNotFoundException("Configuration not found in repository: "+configId);
                }                
                setUnReferencedFlag(configuration,scope, isReferenceable);
                return null;
            }
       });
    }
    
    private void setUnReferencedFlag(Configuration configId,final UnReferencedActionScope scope, final boolean isReferenceable)
            throws TeamRepositoryException
    {
        setUnReferencedFlag(configId, scope, isReferenceable, null);
    }
        
    /**
     * Pages through the versions chosen by scope, 2048 handles at a time, and rewrites only those
     * whose unreferenced flag differs from !isReferenceable. Example: with isReferenceable true, a
     * version whose unreferenced flag is true is saved with false, and one already false is left
     * alone.
     */
    private void setUnReferencedFlag(Configuration configId,final UnReferencedActionScope scope, final boolean isReferenceable, final Collection<String> versionsToBeSet)
            throws TeamRepositoryException
    {
        IItemQueryResult queryResult = null;
        // specifiedVersions uses the all-versions query and is narrowed in memory below by version
        // string.
        if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions) {
            queryResult = getServerQueryService().queryItems(
                getItemQueryAllVersionsByConfiguration(),
                new Object[]{configId});
        } else if (scope == UnReferencedActionScope.nonCurrentVersions) {
            queryResult = getServerQueryService().queryItems(
                getItemQueryNonCurrentVersionsByConfiguration(),
                new Object[]{configId});
        } else if (scope == UnReferencedActionScope.currentVersions) {
            queryResult = getServerQueryService().queryItems(
                getItemQueryCurrentVersionsByConfiguration(),
                new Object[]{configId});            
        }
        
        // Reached only with a null scope, which leaves nothing to do.
        if(queryResult == null)
            return;
        
        boolean checkVersionsCollection = true;
        // With no list the filter is off, and every version from the query is considered.
        if (versionsToBeSet == null || versionsToBeSet.isEmpty())
            checkVersionsCollection = false;

        try {
            while (queryResult.hasNext()) {
                IItemHandle[] versionHandles = queryResult.nextHandles(2048);
                IItem[] dbVersions = getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE);

                for (IItem version : dbVersions) {                
                    Version next = (Version) version;
                    // Matching is by the version string, not by concept or storage.
                    if (checkVersionsCollection && !versionsToBeSet.contains(next.getVersion())) {
                        continue;
                    }    
                    
                    boolean shouldWeSet = true; 
                    if( isReferenceable && next.isUnreferenced() ||// next version is not referenced, and we should set to referenced -> set
                            !isReferenceable && !next.isUnreferenced())//next version is referenced, and we should set it to unreferenced -> set
                    {
                        shouldWeSet = true; //Value needs to change
                    }
                    else
                    {
                        shouldWeSet = false;//Value already set
                    }
                        
                    if (shouldWeSet)
                    {
                        next = (Version) next.getWorkingCopy();
                        next.setUnreferenced(!isReferenceable);
                        saveVersionInTxn(next);
                    }
                }
            }
        } finally {
            // Closed in finally, so the query result is released even when a fetch or save throws.
            queryResult.close();
        }
        return;
    }
    
    @Override
    public void registerUriConverterFactory(IVVCUriConverterFactory factory) throws TeamRepositoryException {
        converterFactory = factory;
    }
    
    /**
     * Clears the registered factory whichever argument is passed.
     */
    @Override
    public void unRegisterUriConverterFactory(IVVCUriConverterFactory factory) throws TeamRepositoryException {
        converterFactory = null;        
    }

    /**
     * This method checks whether the input configuration exists or not
     */
    @Override
    public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
        // Existence is judged by the cache manager's lookup, the same one every other method uses.
        Configuration config = cacheManagerService.getConfiguration(configId);
        if(config != null)
        {
            return true;
        }              
        return false;
    }
    
    /**
     * Switches test-mode queueing. Updates committed while it is false are never queued
     * afterwards.
     */
    @Override
    public void enableOrDisableQueueForJunits(boolean isServiceBeingInvokedFromJUnitTest){
        isServiceBeingInvokedFromJUnits = isServiceBeingInvokedFromJUnitTest;
    }
    
    /**
     * Returns whether the cache manager reports a configuration migration in progress.
     */
    @Override
    public boolean isMigrationInProgress(){
       // Gate read by every migration-only method before it does anything.
       return cacheManagerService.isMigrationInProgress();
    }

    /*
     * This method returns the list of children configuration IDs for a given stream or baseline
     */
    @Override
    public Collection<String> getChildren(String configurationId, boolean excludeArchived)
            throws TeamRepositoryException
    {
        long start = startCounter();
        ArrayList<String> children = new ArrayList<String>(1);
        if(configurationId == null)
        {
            throw new IllegalArgumentException("configId must not be null");
        }
        Configuration configuration = getConfiguration(configurationId);
        if(configuration == null)
        {
            throw new ItemNotFoundException("Configuration not found in repository: "+ configurationId);                    
        }
        // Uses isBaseline and isStream rather than the numeric type checks used elsewhere.
        if(!configuration.isBaseline() && !configuration.isStream())
        {
            throw new TeamRepositoryException("Input configuration should be a stream or a baseline only: "+ configurationId);
        }
        
        // Lists the ids of direct children of a stream or baseline, meaning configurations whose
        // parent is this one, optionally leaving out archived children. Grandchildren are not
        // included. The query is built anew on each call because the archived filter is optional.
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.parent()._eq(query.newItemHandleArg());
        if(excludeArchived)
        {
            predicate = predicate._and(model.archived()._isFalse());
        }
        query.filter(predicate);
        query.select(model.id());
        
        IDataQueryResult queryResult  = getServerQueryService().queryData(query, new Object[] { configuration.getItemHandle() });
        try
        {
            while(queryResult.hasNext())
            {
                IDataRow row = queryResult.nextDataRow();
                children.add(row.getString(0));
            }
        }
        finally
        {
            queryResult.close();
        }
        if(areCountersEnabled)
        {
            updateCounter(PUBLIC_CLASS_NAME+"getChildren", start);
        }
        return children;
    }
    
}
