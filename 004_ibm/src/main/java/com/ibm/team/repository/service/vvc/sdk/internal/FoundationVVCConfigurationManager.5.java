package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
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
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.NullProgressMonitor;

@Service(requiredServices={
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
configProperties={
    @ConfigProperty(name="repairHistoricVersionMode423843", type="BOOLEAN", defaultValue="false",
        required=false, updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED, accessPolicy=AccessPolicy.RESTRICTED,
        displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
        description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
})
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations "+
    "on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> " +
    "and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    // Item type of Version in the "com.ibm.team.vvc" namespace, used to build handles from bare
    // version ids when fixing flags.
    private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc");

	// Scopes accepted by setUnReferencedFlag; restore passes currentVersions.
	public enum UnReferencedActionScope { allVersions, currentVersions, nonCurrentVersions, specifiedVersions };

	private LocalConfigMgmtCacheManager cacheManager;


    @Override
    public boolean isVersionExplicitInConfiguration(String configurationId,
    		String conceptUri,
            String versionUri) throws TeamRepositoryException {
        // Each public method times itself and records the count in finally, so failed calls are
        // counted too.
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            if (versionUri == null)
                throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
            if (conceptUri == null)
                throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

            // Configurations are resolved through the cache manager, not a fresh query; a missing
            // id is reported as a TeamRepositoryException.
            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new TeamRepositoryException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$
            
            // Looks only at the explicit mapping for this concept in this configuration. If there
            // is no mapping the answer is false, even when the concept may resolve to that version
            // some other way.
            VersionInfoInternal versionStorage=
            	cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(conceptUri, configuration);
            boolean status=false;
            if (versionStorage!=null)
            	status=versionStorage.version.equals(versionUri);
            return status;
        } finally {
            updateExternalCounter("isVersionExplicitInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            if (conceptUri == null)
                throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

            ArrayList<String> conceptList = new ArrayList<String> (1);
            conceptList.add(conceptUri);
            // The three flags differ from the explicit variant, which passes false, false, false.
            // Here lookup goes beyond explicit mappings before it says whether the concept is
            // present.
            Map<String, VersionInfoInternal> result = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
            VersionInfoInternal versionStorage = result.get(conceptUri);
            return versionStorage != null;
        } finally {
            updateExternalCounter("isConceptInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public String getVersionInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            if (conceptUri == null)
                throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$

            ArrayList<String> conceptList = new ArrayList<String> (1);
            conceptList.add(conceptUri);
            // Reuses the bulk lookup with a one-element list; null is returned when the concept
            // has no version in the configuration.
            Map<String, IVersionInfo> result = getVersionsInConfiguration(configurationId, conceptList);
            String versionURL = null;
            IVersionInfo versionStorage = result.get(conceptUri);
            if (versionStorage != null)
                versionURL = versionStorage.getVersion();

            return versionURL;
        } finally {
            updateExternalCounter("getVersionInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public Map<String, IVersionInfo> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
        long start = startCounter();
    	try {
    	    if (configurationId == null)
                throw new TeamRepositoryException("Configuration must not be null"); // $NON-NLS-1$
            // An empty concept list is an error here, not an empty result map.
            if (conceptUris == null || conceptUris.size() <= 0)
                throw new TeamRepositoryException("Concept list must not be null or empty"); // $NON-NLS-1$

            // Checked up front so an unknown id fails with a clear message; a committed change set
            // id no longer resolves.
            if (cacheManager.getConfigurationFromCache(configurationId) == null)
                throw new TeamRepositoryException("Configuration was not found for configurationId: \'"+configurationId + "\'." +  // $NON-NLS-1$ //$NON-NLS-2$
                        " If this configurationId belongs to a changeset, it may have already been committed.");  // $NON-NLS-1$
    	    return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, true, true, false);
    	} finally {
    		updateExternalCounter("getVersionsInConfiguration", start); //$NON-NLS-1$
    	}
    }

    @Override
	public Map<String, IVersionInfo> getVersionsInConfigurationExplicitly(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
    	long start = startCounter();
    	try {
    	    if (configurationId == null)
                throw new TeamRepositoryException("Configuration must not be null"); // $NON-NLS-1$
            if (conceptUris == null || conceptUris.size() <= 0)
                throw new TeamRepositoryException("Concept list must not be null or empty"); // $NON-NLS-1$
    	    // Same as getVersionsInConfiguration but with all three flags false and no existence
    	    // check on the configuration. The counter name is shared with that method.
    	    return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, false, false, false);
    	} finally {
    		updateExternalCounter("getVersionsInConfiguration", start); //$NON-NLS-1$
    	}
    }

    @Override
    public Collection<String> getConfigurationDependencies(String configurationId, boolean recursive) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$

            Collection<Configuration> dependencies = this.cacheManager.getDependents(configuration, recursive);
            List<String> dependencyIds = new ArrayList<String>(dependencies.size());
            // The raw cast lets each Configuration be passed as a ConfigurationHandle to the cache
            // lookup. It only works while Configuration implements ConfigurationHandle.
            for (ConfigurationHandle dependencyHandle : (Collection<ConfigurationHandle>) (Collection) dependencies) {
                dependencyIds.add(this.cacheManager.getConfigurationFromCache(dependencyHandle).getId());
            }
            return dependencyIds;
        } finally {
            updateExternalCounter("getConfigurationDependencies", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // Always recursive; both this method and getConfigurationDependencies update their own
            // counters.
            return getConfigurationDependencies(configurationId, true);
        } finally {
            updateExternalCounter("getDependencies", start); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$

            return configuration.isArchived();
        } finally {
            updateExternalCounter("isConfigurationArchived", start); //$NON-NLS-1$
        }
    }

    @Override
    public String getConfigurationType(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$

            return configuration.getType().getLiteral();
        } finally {
            updateExternalCounter("getConfigurationType", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new ItemNotFoundException("Configuration not found in repository: "+configurationId); //$NON-NLS-1$
            // Explicit concepts are listed only for live, non-baseline configurations; archived or
            // baseline configurations are rejected.
            if (configuration.isArchived() || configuration.isBaseline())
                throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived");  //$NON-NLS-1$

            // get active mapping table entries
            Map<String, VersionInfoInternal> result = cacheManager.getConceptToConfigVersionCache().
                                                            getActiveConceptsAndVersions(configuration);

            // Starts at capacity 1 and grows as needed; the order follows the map returned by the
            // cache.
            ArrayList<String> concepts = new ArrayList<String> (1);
            for (Map.Entry<String, VersionInfoInternal> entry : result.entrySet())
                concepts.add(entry.getKey());

            return concepts;
        } finally {
            updateExternalCounter("getExplicitConceptsInConfiguration", start); //$NON-NLS-1$
        }
    }

    @Override
    public String getParent(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            String result = null;
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            // An unknown configuration or a missing parent yields null instead of an exception,
            // unlike the other getters.
            if (configuration != null) {
                Configuration parent = this.cacheManager.getConfigurationFromCache(configuration.getFullParent());
                result = (parent != null ? parent.getId() : null);
            }

            return result;
        } finally {
            updateExternalCounter("getParent", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getAllConfigurationsForComponent(String componentId, boolean includeStreams, boolean includeBaselines,
            boolean includeChangeSets) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (componentId == null)
                throw new TeamRepositoryException("ComponentId must not be null"); //$NON-NLS-1$
            // With every kind excluded no query can match, so an empty set is returned without
            // touching the cache or the query service.
            if (!includeStreams && !includeBaselines && !includeChangeSets)
                return Collections.emptySet();
            Component component = cacheManager.getComponentFromCache(componentId);
            // LinkedHashSet keeps query order while dropping repeated ids; the query is also
            // marked distinct.
            Collection<String> configIds = new LinkedHashSet<String>(100);
            
            BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            IPredicate filter = model.component()._eq(query.newItemHandleArg());
            
            // Runs only when at least one kind is excluded; with all three included the filter
            // stays on component alone. Streams are type 0, baselines type 1, change sets types 2
            // or 3, and the requested types are OR'd into one clause, so streams plus change sets
            // gives type=0 OR (type=2 OR type=3).
            if (!includeStreams || !includeBaselines || !includeChangeSets) {
                // only include the explicitly requested streams, baselines, etc.
                IPredicate tmp = null;
                if (includeStreams)
                    tmp = model.type()._eq(0);
                if (includeBaselines) {
                    IPredicate b = model.type()._eq(1);
                    if (tmp == null)
                        tmp = b;
                    else
                        tmp = tmp._or(b);
                }
                if (includeChangeSets) {
                    IPredicate cs = model.type()._eq(2)._or(model.type()._eq(3));
                    if (tmp == null)
                        tmp = cs;
                    else
                        tmp = tmp._or(cs);
                }
                filter = filter._and(tmp);
            }
            query.filter(filter);
            query.distinct();

            IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] { component });
            try {
                while (queryResult.hasNext()) {
                    // Handles are fetched in pages of at most 2048, so a component with 5000
                    // configurations takes three fetches: 2048, 2048 and 904.
                    IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
                    IItem[] allConfigurations;
                    allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
                    for (IItem configurationItem : allConfigurations) {
                        Configuration configuration = (Configuration)configurationItem;
                        // Fetched entries can be null, presumably for items that could not be
                        // read, and are skipped rather than failing the whole listing.
                        if (configuration != null) {
                            configIds.add(configuration.getId());
                        }
                    }
                }
            } finally {
                // The query result is closed in finally so it is released even when a fetch throws
                // partway through paging.
                queryResult.close();
            }
            return configIds;
        } finally {
            updateExternalCounter("getAllConfigurationsForComponent", start); //$NON-NLS-1$
        }
    }

    @Override
    public Collection<String> getAllConfigurations() throws TeamRepositoryException {
        long start = startCounter();
        try {
            Collection<String> configIds = new LinkedHashSet<String>(1000);

            IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[0]);
            try {
                while (queryResult.hasNext()) {
                    IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
                    IItem[] allConfigurations;
                    allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
                    for (IItem configurationItem : allConfigurations) {
                        Configuration configuration = (Configuration)configurationItem;
                        if (configuration != null) {
                            configIds.add(configuration.getId());
                        }
                    }
                }
            } finally {
                queryResult.close();
            }
            return configIds;
        } finally {
            updateExternalCounter("getAllConfigurations", start); //$NON-NLS-1$
        }
    }

    private IItemQuery getItemQueryAllConfigurations() {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        return query;
    }

    @Override
    public Map<String, IVersionInfo2> getNewMappingsSince(final String configurationId, final long sinceTimestamp) throws TeamRepositoryException {
    	long start = startCounter();
        try {
            if (configurationId == null)
                throw new TeamRepositoryException("configurationId must not be null"); // $NON-NLS-1$

            Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null)
                throw new TeamRepositoryException("Configuration not found in repository: "+configurationId); // $NON-NLS-1$

            // Immutable configurations are rejected because they never gain mappings after
            // creation.
            if (isImmutable(configuration))
                throw new TeamRepositoryException("This configuration is immutable and will not have new mappings: "+configurationId);

            return queryForRecentVersions(configuration, sinceTimestamp);
    	} finally {
    		updateExternalCounter("getNewMappingsSince", start); //$NON-NLS-1$
    	}
    }

    @Override
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			// A null id is passed straight to the cache lookup; the result is true only when the
			// cache returns a configuration.
			return this.cacheManager.getConfigurationFromCache(configId) != null;
    	} finally {
    		updateExternalCounter("doesConfigurationExist", start); //$NON-NLS-1$
    	}
	}

    @Override
    public void restoreConfiguration(final String configurationId) throws TeamRepositoryException {
        long start=startCounter();
    	try{
            if (configurationId == null)
                throw new TeamRepositoryException("configurationId is null");
            // The whole restore runs in one transaction; the leading arguments are passed as they
            // stand to runInTransaction.
            runInTransaction(5,true,false,new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    Configuration configuration = getConfigurationFromCache(configurationId,"configuration",true,null,null);
                    // Restore is refused while the owning component is archived, before anything
                    // is unarchived.
                    ensureComponentIsNotArchived(configuration);
                    configuration=(Configuration)getConfigurationManagementService().unarchiveConfiguration(configuration);
                    // Clears the unreferenced flag on the current versions of the restored
                    // configuration only; baseline versions are handled in the next step.
                    setUnReferencedFlag(configuration,UnReferencedActionScope.currentVersions,true,null,null);
                    // Must follow unarchiving so the baselines are looked up on the live
                    // configuration.
                    restoreAllBaselineVersionsInConfiguration(configuration);
                    // The cache is refreshed only after all version flags change, so readers of
                    // the cache see the restored state.
                    cacheManager.handleReplaceConfiguration(configuration);
                    // The component's bloom filter is dropped because restored versions change
                    // which concepts the component holds.
                    cacheManager.invalidateBloomFilterCache(configuration.getComponent());
                    return null;
                }
            });
       } finally {
           updateExternalCounter("restoreConfiguration",start);
       }
   }

   // Collects the baselines to repair: the configuration itself if it is a baseline or aggregate
   // baseline, or the baselines found in it if it is a stream or aggregate stream. Any other type,
   // such as a change set, is left untouched.
   private void restoreAllBaselineVersionsInConfiguration(final Configuration configuration) throws TeamRepositoryException
   {
       debug("restoreBaselineVersionsInConfiguration %s",configuration.getItemId());

       Set<Configuration>set=new HashSet();
       if (configuration.isBaselineOrAggregateBaseline())
       {
           set.add(configuration);
       }
       else
       if (configuration.isStreamOrAggregateStream())
       {
           Collection<Configuration>cc= getBaselinesInConfiguration(configuration,false);
           set.addAll(cc);
       }
       else
       {
           return;
       }
       Iterator<Configuration>it=set.iterator();
       while (it.hasNext())
       {
           final Configuration baseline=it.next();
           ((IInternalTransactionService)this.getService(IInternalTransactionService.class)).runInTransaction(
                false, new IRepositoryRunnable<Void>() {
                        @Override
                        public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                            // clear the unreferenced flag on versions of the baseline that were wrongly marked
                            LocalVersioningTable table=getVersionTable(txMediator);
                            Set<UUID>versionIds=table.getIncorrectUnreferencedVersionsInConfiguration(baseline,new NullProgressMonitor());
                            for (UUID versionId : versionIds)
                            {
                                IItemHandle versionHandle=VERSION_ITEM_TYPE.createItemHandle(versionId,null);
                                Version version=(Version)getRepositoryItemService().fetchItem(versionHandle,RepositoryItemService.COMPLETE);
                                // Re-checks the flag on the fetched item and saves only versions
                                // still marked unreferenced, so a version already cleared is not
                                // saved again.
                                if (version.isUnreferenced())
                                {
                                    // Changes go to a working copy because the fetched item is not
                                    // edited directly; the copy is what gets saved.
                                    Version oldVersion=(Version)version.getWorkingCopy();
                                    oldVersion.setUnreferenced(false);
                                    getRepositoryItemService().saveItemInTxn(oldVersion);
                                    debug("version --> %s restored",version.getItemId());
                                }
                            }
                            return null;
                        }
           });
       }
   }
}
