package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.Messages;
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
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        IInternalRepositoryItemService.class },
     configProperties = {
         @ConfigProperty(name = "repairHistoricVersionMode423843",
                         type = "BOOLEAN",
                         defaultValue = "false",
                         required = false,
                         accessPolicy = AccessPolicy.RESTRICTED,
                         updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
                         displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
                         description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
     })
@ServiceName ( "FoundationVVCConfigurationManager" )
@ServiceDescription ( "This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>." )
@ServiceMotivation ( "Provides API for the applications to interact with configuration management." )
@Visibility ( "public" )
@Comment ( "A service to maintain configuration information for the domain resources." )
@SuppressWarnings("deprecation")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService , ILocalConfigurationManagementService
{
    
    private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);

    //caches
    private LocalConfigMgmtCacheManager cacheManager;

    private ConfigurationUpdateLockManager lockManager;
    
    /**
     * Get the baselines and rollup baselines whose parent is the given configuration
     * 
     * @param handle
     * @param includeArchived
     * @return empty if no baselines found
     * @throws TeamRepositoryException
     */
    private Set<Configuration> getBaselinesInConfiguration(IConfigurationHandle handle, boolean includeArchived) throws TeamRepositoryException
    {
        Set<Configuration> baselines = new HashSet<Configuration>();

        BaseConfigurationQueryModel.ConfigurationQueryModel configurationModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(configurationModel);
        // Results are collected into a HashSet, so the ascending creation-time order does not
        // survive into the returned set.
        query.distinct();
        query.orderByAsc(configurationModel.creationTime());
        // Selects configurations of type 1 or 5 under the given parent; _or is applied to the type
        // check before _and, so the parent filter covers both types.
        IPredicate predicate =           configurationModel.parent()._eq(query.newItemHandleArg())._and(configurationModel.type()._eq(1)
                                           ._or(configurationModel.type()._eq(5)));
        if (!includeArchived) {
            predicate = predicate._and(configurationModel.archived()._isFalse());
        }
        query.filter(predicate);
        populateItems(query, baselines, new Object[] {handle});
        return baselines;
    }

    // Configurations without a component pass; otherwise the component is fetched and an archived
    // one raises a three-part error naming it.
    private void ensureComponentIsNotArchived(Configuration configuration) throws TeamRepositoryException, ThreePartRepositoryException {
        IComponentHandle componentHandle = configuration.getComponent();
        if (componentHandle == null) {
            return;
        }
        IComponent component = (IComponent) getRepositoryItemService().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
        if (component.isArchived()) {
            throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
                                                   MESSAGES.getClientString("FoundationVVCConfigurationManager_ComponentOfConfigIsArchived"))
                .setExplanation(MESSAGES.getClientString("FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$explanation"))
                .setUserAction(MESSAGES.getClientString("FoundationVVCConfigurationManager_ComponentOfConfigIsArchived$useraction",component.getName()));
        }
    }
    
	// Delegates with no change-set creation time or creator, and records the elapsed time under
	// the same counter name as the full variant.
	public void updateConfigurationHistorical(String configurationId, String updateTitle,
			                                Map<String, MigrationVersionInfo> versionAdditions, ConceptFilters conceptFilter)
			                                		throws TeamRepositoryException
			                                	{
		long start = startCounter();
		try {			
			updateConfigurationHistorical2(configurationId, updateTitle, versionAdditions, conceptFilter, null, null);
		} finally {
			updateExternalCounter("updateConfigurationHistorical", start);
		}
	}
      
	// Only callable while migration is in progress; the checks run in order so a null id or map
	// fails before the migration-mode check.
	public void updateConfigurationHistorical2(
			String configurationId,
			String updateTitle,
			Map<String, MigrationVersionInfo> versionAdditions,
			ConceptFilters conceptFilter, 
			Timestamp changeSetCreationTime,
			IContributorHandle changesetCreator
	) throws TeamRepositoryException {
		
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId must not be null");
			}
			if (versionAdditions == null) {
				throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
			}
			
			debug("Update historical configuration data: %s, updateTitle: %s, versionAdditions: %d",
	                configurationId, updateTitle, versionAdditions.size());

			if (!isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}
			
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
	        if (configuration == null) {
	            throw new ItemNotFoundException("Configuration not found: " + configurationId);
	        }

	        // The map is copied into a map of IVersionInfo so the migration entries can be passed
	        // where the general version type is expected; no concepts are removed.
	        Map<String, IVersionInfo> versions = new HashMap<String, IVersionInfo>();
        	versions.putAll(versionAdditions);
        	
	        internalUpdateConfiguration(
	    		configurationId, 
	    		versions, 
	    		null, 
	    		conceptFilter, 
	    		updateTitle, 
	    		changeSetCreationTime,
	    		changesetCreator);

        } finally {
			updateExternalCounter("updateConfigurationHistorical", start);
	    }
	}

	// Only callable in repair-historic-version mode, enabled by the
	// repairHistoricVersionMode423843 property, which takes effect without restart.
	public void updateHistoricalVersion(String configurationUri, String concept, Timestamp historicalCreated, String newVersion, String newStorage) throws TeamRepositoryException {
		long start = startCounter();
		try {
            if (configurationUri == null) {
                throw new TeamRepositoryException("configurationId must not be null");
            }
            if (concept == null) {
                throw new TeamRepositoryException("concept must not be null");
            }
            if (historicalCreated == null) {
                throw new TeamRepositoryException("historical version created timestamp must not be null");
            }

            debug("Updating historical version... created: %s, configId: %s, concept: %s. New version: %s, new storage: %s",
            		historicalCreated.toString(), configurationUri, concept, newVersion, newStorage);

            if (!inRepairHistoricVersionMode()) {
                throw new TeamRepositoryException("This API should be invoked only during repair historic version mode.");
            }

            Configuration configuration = cacheManager.getConfigurationFromCache(configurationUri);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration not found: " + configurationUri);
            }

            Version historicalVersionItem = getVersionItem(configurationUri, concept, historicalCreated);
            // The old storage is read before the working copy changes it, because cache
            // invalidation below must target the storage the caches were keyed by.
            String historicalStorage = historicalVersionItem.getStorage();
            Version updatedHistoricalVersionItem = (Version)historicalVersionItem.getWorkingCopy();
            updatedHistoricalVersionItem.setVersion(newVersion);
            updatedHistoricalVersionItem.setStorage(newStorage);

            // The lock is taken per concept and configuration and is always released in finally,
            // even if the update or invalidation throws.
            final ConfigurationUpdateLockManager.ConceptConfigTuple key = lockManager.acquireLock(concept, configuration.getId());
            try {
                getInternalRepositoryItemService().updateState(historicalVersionItem, updatedHistoricalVersionItem);
                cacheManager.invalidateCachesForConceptAndStorage(concept, historicalStorage);
                // The bloom filter cache is per component, so it is dropped for the
                // configuration's component after the version row changes.
                cacheManager.invalidateBloomFilterCache(configuration.getComponent());
            } finally {
                lockManager.releaseLock(key);
            }
		} finally {
			updateExternalCounter("updateHistoricalVersion", start);
        }
	}

    public String updateConfiguration(String configurationId,
                                    String updateTitle,
                                    Map<String, IVersionInfo> addedVersions,
                                    Collection<String> removedConcepts,
                                    ConceptFilters conceptFilter)
                                    throws TeamRepositoryException{

        long start = startCounter();
        try {
            debug("Update configuration: %s, updateTitle: %s", configurationId, updateTitle);
            
            if (configurationId == null) {
                throw new TeamRepositoryException("configurationId must not be null");
            }
            // At least one of addedVersions or removedConcepts must be given; both may be
            // non-null.
            if ((addedVersions == null) && (removedConcepts == null)) {
                throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
            }
    
            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            if (configuration == null) {
                throw new ItemNotFoundException("Configuration not found: " + configurationId);
            }
   
            return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, updateTitle);
        } finally {
            updateExternalCounter("updateConfiguration", start);
        }
    }

    public boolean isStreamNameUnique(String streamName, String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (streamName == null) {
                throw new TeamRepositoryException("streamName is null");
            }
            if (parentComponentId == null) {
                throw new TeamRepositoryException("parentComponentId is null");
            }
            boolean result = false;
            Component component = cacheManager.getComponentFromCache(parentComponentId);
            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" + parentComponentId);
            }
            // Type 0 is the stream type; uniqueness is checked only within the given component.
            result = isConfigurationUnique(streamName, 0, component);
            return result;
        } finally {
            updateExternalCounter("isStreamNameUnique", start);
        }
    }

    public boolean isComponentNameUnique(String title) throws TeamRepositoryException {
        long start = startCounter();
        try {
            // ANY matches components in every project area, so this checks the name across the
            // whole repository.
            return internalIsComponentNameUnique(title, ANY);
        } finally {
            updateExternalCounter("isComponentNameUnique", start);
        }
    }
    
    public boolean isComponentNameUniqueInProjectArea(String title, UUID projectArea) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return internalIsComponentNameUnique(title, projectArea);
        } finally {
            updateExternalCounter("isComponentNameUnique", start);
        }
    }               

    private boolean internalIsComponentNameUnique(String title, UUID projectArea) throws TeamRepositoryException {
        if (title == null) {
            throw new TeamRepositoryException("title must not be null");
        }

        BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filter = null;
        Object[] parameters = null;
        
        // null: components without a project area; ANY: components in any project area
        if (projectArea == null) {
	        filter = model.projectAreaId()._isNull()
				        ._and(model.name()._eq(query.newStringArg()));
	        parameters = new Object[] { title };
        } else if (projectArea.equals(ANY)) {
	        filter =  model.name()._eq(query.newStringArg());
	        parameters = new Object[] { title};
        } else { 
        	filter = model.projectAreaId()._eq(query.newUUIDArg()) 
		        		._and(model.name()._eq(query.newStringArg()));
        	parameters = new Object[] { projectArea, title };
        }
        
        query.filter(filter);
        query.select(new ISelectionElement[]{model.id()});
        // One hit is enough to show the name is taken, so the query stops after a single row; the
        // result is closed in finally.
        query.setResultLimit(1);
        IDataQueryResult queryResult = getServerQueryService().queryData(query, parameters);
        try {
            return ! queryResult.hasNext();
        } finally {
            queryResult.close();
        }
    }

    public boolean isBaselineNameUnique(String baselineName, String parentComponentId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (baselineName == null) {
                throw new TeamRepositoryException("streamName is null");
            }
            if (parentComponentId == null) {
                throw new TeamRepositoryException("parentComponentId is null");
            }
            Component component = cacheManager.getComponentFromCache(parentComponentId);
            if (component == null) {
                throw new ItemNotFoundException("Component does not exist:" + parentComponentId);
            }
            // Type 1 is the baseline type; the null-name message still reads "streamName".
            return isConfigurationUnique(baselineName, 1, component);
        } finally {
            updateExternalCounter("isBaselineNameUnique", start);
        }
    }

    private boolean isConfigurationUnique(String name, int configType, IComponentHandle component) throws TeamRepositoryException {
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate filter = model.name()._eq(query.newStringArg())
                                    ._and(model.type()._eq(query.newEnumArg()))
                                    ._and(model.component()._eq(query.newItemHandleArg()));
        query.filter(filter);
        query.select(new ISelectionElement[]{model.id()});
        query.setResultLimit(1);
        // The parameter order must match the argument order in the filter: name, type, component.
        IDataQueryResult result = getServerQueryService().queryData(query, new Object[]{name, configType, component});
        try {
            return ! result.hasNext();
        } finally {
            result.close();
        }
    }

	private void internalCreateConfiguration(Configuration newConfiguration,
			String parentConfigurationId, String componentId, String configurationTypeString, 
			String title, String description) throws TeamRepositoryException {
		IComponentHandle componentHandle = null;
		// A null component id is allowed here; the later method then requires a parent
		// configuration instead.
		if (componentId != null) {
			componentHandle = cacheManager.getComponentFromCache(componentId);
			if (componentHandle == null) {
				throw new ItemNotFoundException(
						"component does not exist: " + componentId);
			}
		}
		internalCreateConfigurationForParentOrComponent(newConfiguration,
				parentConfigurationId, componentHandle, configurationTypeString,
				title,description);
	}

	private Configuration internalCreateConfigurationForParentOrComponent(Configuration newConfiguration, String parentConfigurationId,
			                                    IComponentHandle component, String configurationTypeString, String title, String description)
			                                        throws TeamRepositoryException
			                        {
		
		if (newConfiguration == null) {
			throw new TeamRepositoryException("newConfiguration is null");
		}
		if (configurationTypeString == null) {
			throw new TeamRepositoryException("configurationTypeString may not be null");
		}
		ConfigurationType configurationType = ConfigurationType.get(
				configurationTypeString);
		if (configurationType == null) {
			throw new TeamRepositoryException(
					"Illegal value for configurationTypeString:  " + configurationTypeString);
		}
		
		// Type 3 configurations can never be created through this path.
		if (configurationType.getValue() == 3){
			throw new TeamRepositoryException(
					"May not create a configuration of type " + configurationType.getLiteral());
		}

		// Together with the next check: a configuration without a parent needs a component and
		// must be of type 0.
		if (parentConfigurationId == null && component == null) {
			throw new TeamRepositoryException("parentConfigurationId may be null only if component id is not null.");
		}
		if (parentConfigurationId == null
				&& configurationType.getValue() != 0) {
			throw new TeamRepositoryException("parentConfigurationId may be null "
							+ "only if configurationType is CONFIG_TYPE_WORKSPACE");
		}
		// Duplicate ids are rejected before anything is saved, so a failed create leaves the cache
		// and repository unchanged.
		if (cacheManager.getConfigurationFromCache(newConfiguration.getId())!= null) {
			throw new TeamRepositoryException("configurationId already exists: "	+ newConfiguration.getId());
		}
		if (title == null) {
			throw new TeamRepositoryException("title is null");
		}

		// The limit is on UTF-8 bytes, not characters: a 100-character title of 3-byte characters
		// is 300 bytes and is rejected, while 250 ASCII characters pass.
		if(title.getBytes(Charset.forName("utf-8")).length > 250L){
			throw new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR,
											   MESSAGES.getClientString("FoundationVVCConfigurationManager.ChangeSetNameTooLong",
											   250L));
		}
		
		// The timestamp is drawn before validation of the parent finishes, and is used only when
		// the caller did not preset a creation time.
		Timestamp creationTimestamp = getNextTimestamp();

		Configuration parent = null;
		if (parentConfigurationId != null) {
			parent = cacheManager.getConfigurationFromCache(parentConfigurationId);
			if (configurationType.getValue() == 0
					&& !parent.isBaseline()) {
				throw new TeamRepositoryException(
						"Streams can only inherit from baselines");
			}
			if (configurationType.getValue() == 1
					&& !parent.isStream()) {
				throw new TeamRepositoryException(
						"Baselines can only inherit from streams");
			}			
			if (configurationType.getValue() == 2
					&& !parent.isStream()) {
				throw new TeamRepositoryException(
						"Change sets can only inherit from streams");
			}
			// A child of an archived parent is allowed only if it is itself marked archived.
			if (parent.isArchived() && !newConfiguration.isArchived()) {
				throw new TeamRepositoryException				
					("Cannot create a new configuration with an archived parent");
			}
		}

		// This branch may reassign parent to the full parent's configuration (or null) while
		// copying dependents, and the later check before initiateDeliveredChangeUpdates sees that
		// reassigned value, not the original parent.
		if (parent != null) {
			newConfiguration.setParent(parent);
			newConfiguration.setComponent(parent.getComponent());
			if (configurationType.getValue() == 1) {
				//for a new baseline get a copy of the parent's dependents
				List<Configuration> parentDependents = parent.getDependents();
				if (parentDependents != null && !parentDependents.isEmpty())
					newConfiguration.getDependents().addAll(parentDependents);
				else {
					//otherwise fall back to the dependents of the parent's full parent
					parent = cacheManager.getConfigurationFromCache(parent.getFullParent());
					if (parent != null) {
						parentDependents = parent.getDependents();
						if (parentDependents != null && !parentDependents.isEmpty())
							newConfiguration.getDependents().addAll(parentDependents);
					}
				}
			}
			else if (configurationType.getValue() == 0) {
				//a new stream takes the context of the stream its parent baseline came from
				Configuration parentStream = 
						cacheManager.getConfigurationFromCache(parent.getParent());
				newConfiguration.setContext(parentStream.getContext());
			}
		}
		else {
			newConfiguration.setComponent(component);
		}

		// The context id is always set to public, after any context copied from the parent stream
		// above.
		newConfiguration.setContextId(IContext.PUBLIC);


		if (newConfiguration.getCreationTime() == null){
			newConfiguration.setCreationTime(creationTimestamp);
		}
		if (newConfiguration.getCreator() == null){
			newConfiguration.setCreator(getAuthenticatedContributor());
		}
		newConfiguration.setType(configurationType);
        // Only streams and baselines get a uniquified title; change sets and other types keep the
        // title as given.
        if (newConfiguration.isStream() || newConfiguration.isBaseline()) {
            title = getUniqueTitle(title, newConfiguration.getType(), newConfiguration.getComponent());
        }
		newConfiguration.setName(title);
		if (description != null) {
			newConfiguration.setDescription(description);
		}
		//By Definition a baseline is immutable
		if (configurationType.getValue() == 1) {
			newConfiguration.setImmutable(true);
		}
		// The cache is refreshed from the saved item, but the method returns the unsaved
		// newConfiguration instance.
		Configuration updatedConfig = (Configuration)getRepositoryItemService().saveItem(newConfiguration);
		cacheManager.handleReplaceConfiguration(updatedConfig);
		// Delivered-change updates run only for a stream created with a parent; a stream created
		// from a component alone skips them.
		if (updatedConfig.isStream()  && parent != null)
			initiateDeliveredChangeUpdates(updatedConfig, parent);
		return newConfiguration;
	}
    
    // Escapes the LIKE wildcards and the escape character itself with a backslash
    private static String escapeLike(String value) {
            StringBuilder buf = new StringBuilder(value.length());
            for (int i=0; i<value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '_':
                    case '\\':
                    case '%':
                        buf.append('\\');
                }
                buf.append(c);
            }
            return buf.toString();
    }
}
