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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.ItemHandleSet;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Service(
		requiredServices = {ICounterService.class, 
			IInternalVVCConfigurationCacheService.class,
			IVVCConfigurationCacheService.class,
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
			IInternalRepositoryItemService.class
		},
		configProperties = {@ConfigProperty(
				name="repairHistoricVersionMode423843",
				type="BOOLEAN",
				defaultValue = "false",
				required = false,
				accessPolicy = AccessPolicy.RESTRICTED,
				updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
				displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
				description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"
		)}
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information." +
		" The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions." +
		" See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>."
)
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService  {
	// Every configuration, component and version lookup in this class goes through this cache
	// manager rather than a direct repository fetch.
	private LocalConfigMgmtCacheManager cacheManager;

	// This enum is the scope argument to setUnReferencedFlag and chooses which versions of a
	// configuration are affected.
	public enum UnReferencedActionScope {
		allVersions,
		currentVersions,
		nonCurrentVersions,
		specifiedVersions
	}

	// ------------------------ Version Information ------------------------------

	/**
	 * Get the version information for a set of changesets, resolving the
	 * creators and modifiers of all change sets together.
	 * 
	 * @param changeSets A collection of change set to retrieve information for.
	 * @return a map. Key of the map is the id of a change set, not the uri.
	 */
	public Map<String, ChangeSetInfo> getChangeSetInfosFromChangeSets(Collection<ChangeSet> changeSets) throws TeamRepositoryException {
		// The counter is started before validation and updated in a finally block, so calls that
		// fail or throw are still timed.
		long start = startCounter();
		try {
			// A set of item handles is used so that a contributor who created or modified several
			// change sets is collected only once, and the contributor fetch stays one batch
			// however many change sets share that contributor.
			Set<IContributorHandle> contributorHandles = new ItemHandleSet<IContributorHandle>();
			for (ChangeSet changeSet : changeSets) {
				if (changeSet.getCreator() != null) {
					contributorHandles.add(changeSet.getCreator());
				}
				if (changeSet.getModifiedBy() != null) {
					contributorHandles.add(changeSet.getModifiedBy());
				}
			}
			Map<UUID, IContributor> contributors = buildContributorMap(contributorHandles);
			// The map is keyed by change set id, so if the same id appears twice in the input, the
			// later entry replaces the earlier one. An empty input gives an empty map.
			Map<String, ChangeSetInfo> infos = new HashMap<String, ChangeSetInfo>(changeSets.size());
			// This second pass runs only after every contributor has been resolved, so each change
			// set is a map lookup rather than a separate fetch.
			for (ChangeSet changeSet : changeSets) {
				infos.put(changeSet.getId(), getChangeSetInfo(changeSet, contributors));
			}
			return infos;
		} finally {
			updateInternalCounter("getChangeSetInfosFromChangeSets", start);
		}
	}
	
	// Any of the creator, modifier, parent stream id and component id may be null here. A null
	// creator or modifier handle, a contributor missing from the map, a parent stream not in the
	// cache, or a component not in the cache each leaves the matching field null instead of
	// failing.
	private ChangeSetInfo getChangeSetInfo(ChangeSet changeSet, Map<UUID, IContributor> contributors) throws TeamRepositoryException {
		IContributor creator = null;
		IContributor modifiedBy = null;
		if (changeSet.getCreator() != null) {
			creator = contributors.get(changeSet.getCreator().getItemId());
		}
		if (changeSet.getModifiedBy() != null) {
			modifiedBy = contributors.get(changeSet.getModifiedBy().getItemId());
		}
		String parentStreamId = null;
		String componentId = null;
		Configuration parentStream = cacheManager.getConfigurationFromCache(changeSet.getParentStream());
		if (parentStream != null) {
			parentStreamId = parentStream.getId();
			// The component is looked up only when the parent stream resolves, because the stream
			// is the only source of the component handle.
			Component component = cacheManager.getComponentFromCache(parentStream.getComponent());
			if (component != null) {
				componentId = component.getId();
			}
		}
		return new ChangeSetInfo(changeSet, creator, modifiedBy, parentStreamId, componentId);
	}
	

	/**
	 * Get the version information for one concept from a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 *
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @param versionUri The version URI associated with the concept
	 * @return Boolean to indicate if the concept with with the specified version URI is reachable from the specified configuration
	 * @throws TeamRepositoryException
	 */
	public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri)  throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (versionUri == null) {
				throw new IllegalArgumentException("versionUri must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}
			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// These are the same flags that getVersionsInConfiguration passes, so this check also
			// walks dependencies, unlike isVersionExplicitInConfiguration.
			Map<String, VersionInfoInternal> versions =  cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
			VersionInfoInternal versionStorage = versions.get(conceptUri);

			// A concept that is reachable but at a different version gives false, the same as a
			// concept that is absent. The comparison is an exact string match on the version URI.
			return versionStorage != null && versionStorage.version.equals(versionUri);
		}finally{
			updateExternalCounter("isVersionInConfiguration", start);
		}
	}

	/**
	 * Get the version information for one concept from a single configuration.
	 *
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @param versionUri The version URI associated with the concept
	 * @return Boolean to indicate if the concept with with the specified version URI is reachable from the specified configuration <b>without</b> dependency traversal
	 * @throws TeamRepositoryException
	 */
	public boolean isVersionExplicitInConfiguration(String configurationId, String conceptUri, String versionUri)  throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (versionUri == null) {
				throw new IllegalArgumentException("versionUri must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}

			// Unlike isVersionInConfiguration, this method fails with an exception for an unknown
			// configuration instead of returning false.
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new TeamRepositoryException("Configuration not found in repository: "+configurationId);
			}

			// This reads only the concept-to-version entries stored for this configuration itself,
			// so a version that is visible only through a dependency is not found.
			VersionInfoInternal versionStorage = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(conceptUri, configuration);
			boolean status = versionStorage != null && versionStorage.version.equals(versionUri);
			return status;
		}finally{
			updateExternalCounter("isVersionExplicitInConfiguration", start);
		}
	}

	/**
	 * Check whether a concept is present in a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 * 
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @return isPresent to indicate if the concept is reachable from the specified configuration
	 * @throws TeamRepositoryException
	 */
	public boolean isConceptInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}
			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// Only presence is tested. Any version of the concept that is reachable through
			// dependencies counts.
			Map<String, VersionInfoInternal> result = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
			VersionInfoInternal versionStorage = result.get(conceptUri);

			return versionStorage != null;
		}finally{
			updateExternalCounter("isConceptInConfiguration", start);
		}
	}
	
	/**
	 * Get the version information for one concept from a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 * 
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUri The concept URI for which version information is required
	 * @return versionUri, or null if the concept is not found
	 * @throws TeamRepositoryException
	 */
	public String getVersionInConfiguration(String configurationId, String conceptUri)  throws TeamRepositoryException {
		
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}

			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// This goes through the public bulk method, so it takes on that method's checks and
			// its dependency traversal. The result is null both when the concept is absent and
			// when its stored version is null.
			Map<String, IVersionInfo> result =  getVersionsInConfiguration(configurationId, conceptList);
			String versionURL = null;
			IVersionInfo versionStorage = result.get(conceptUri);
			if (versionStorage != null) {
				versionURL = versionStorage.getVersion();
			}
			return versionURL;
		} finally {
			updateExternalCounter("getVersionInConfiguration", start);
		}
	}
	
	/**
	 * Get the version information for a set of concepts from a single configuration.
	 * <p>
	 * Getting the version information can be slow depending on
	 * the number and type of dependencies that a configuration has, since
	 * the dependencies are traversed.
	 *  
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUris The concepts for which version information is required
	 * @return The map of concept to version storage objects associated with the specified configuration and concepts
	 * @throws TeamRepositoryException
	 */
	public Map<String, IVersionInfo> getVersionsInConfiguration(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				// These checks throw TeamRepositoryException, not IllegalArgumentException as the
				// single-concept methods do. Callers that catch by type must allow for both.
				throw new TeamRepositoryException("Configuration must not be null");
			}
			// An empty concept collection is rejected rather than answered with an empty map.
			if (conceptUris == null || conceptUris.size() <= 0) {
				throw new TeamRepositoryException("Concept list must not be null or empty");
			}
			return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, true, true, false);
		} finally {
			updateExternalCounter("getVersionsInConfiguration", start);
		}
	}
	
	/**
	 * Get the version information for a set of concepts from a single configuration <b>without</b> dependency traversal.
	 *  
	 * @param configurationId The configuration for which you require version information of a concept
	 * @param conceptUris The concepts for which version information is required
	 * @return The map of concept to version storage objects associated with the specified configuration and concepts
	 * @throws TeamRepositoryException
	 */
	public Map<String, IVersionInfo> getVersionsInConfigurationExplicitly(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("Configuration must not be null");
			}
			if (conceptUris == null || conceptUris.size() <= 0) {
				throw new TeamRepositoryException("Concept list must not be null or empty");
			}
			// With all flags false, only the configuration's own entries are read and no
			// dependencies are traversed.
			return cacheManager.getExternalCurrentVersionsForConcepts(configurationId, conceptUris, false, false, false);
		} finally {
			updateExternalCounter("getVersionsInConfiguration", start);
		}
	}
	
	/**
	 * Get all the Configurations that are downstream of this Configuration.
	 * 
	 * @param configurationId The Configuration to start with.
	 * @param recursive determines whether to get the dependencies recursively or not. 
	 * @return a Collection of Configuration ids of the Configuration's dependencies.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getConfigurationDependencies(String configurationId, boolean recursive) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			// When recursive is false, only the direct dependents are returned. Otherwise the
			// whole downstream set is returned.
			Collection<Configuration> dependencies = cacheManager.getDependents(configuration, recursive);
			List<String> dependencyIds = new ArrayList<String>(dependencies.size());
			for (ConfigurationHandle dependencyHandle : dependencies) {
				// Each dependent is read again through the cache to get its id. The result is a
				// list, so it keeps the order that getDependents returns.
				dependencyIds.add(cacheManager.getConfigurationFromCache(dependencyHandle).getId());
			}
			return dependencyIds;
		} finally {
			updateExternalCounter("getConfigurationDependencies", start);
		}
	}

	/**
	 * Get all the Configurations that are downstream of this Configuration.
	 *
	 * @param configurationId The Configuration to start with.
	 * @return a Collection of Configuration ids of the Configuration's dependencies.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			// This call updates both this counter and the getConfigurationDependencies counter, so
			// time spent here is counted twice across the two names.
			return getConfigurationDependencies(configurationId, true);
		} finally {
			updateExternalCounter("getDependencies", start);
		}
	}
	
	/**
	 * Returns whether this Configuration has been marked as archived.
	 * 
	 * @param configurationId The Configuration to query the state of its Archival mark on.
	 * @return Whether or not the Configuration has been marked as archived.
	 * @throws TeamRepositoryException
	 */
	public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			return configuration.isArchived();
		} finally {
			updateExternalCounter("isConfigurationArchived", start);
		}
	}
	
	/**
	 * Return the literal name of the type of this Configuration.
	 * 
	 * @param configurationId The Configuration to query.
	 * @return The name of the Configuration's type.
	 * @throws TeamRepositoryException
	 */
	public String getConfigurationType(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			return configuration.getType().getLiteral();
		} finally {
			updateExternalCounter("getConfigurationType", start);
		}
	}
	
	/**
	 * Get a list of all the concepts explicitly represented in this Configuration.  A concept is
	 * explicitly represented if it's part of the entries for the Configuration.
	 * 
	 * @param configurationId The Stream or Change Set to start with.
	 * @return The list of all concept URIs that are explicitly represented in this Configuration.
	 * 
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new ItemNotFoundException("Configuration not found in repository: "+configurationId);
			}
			// Archived configurations and baselines are refused here, so this method serves only
			// live streams and change sets.
			if (configuration.isArchived() || configuration.isBaseline()) {
				throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived");
			}
			Map<String, VersionInfoInternal> result = cacheManager.getConceptToConfigVersionCache().getActiveConceptsAndVersions(configuration);
			// The list starts at capacity 1 and grows as needed. The result keeps the iteration
			// order of the returned map.
			ArrayList<String> concepts = new ArrayList<String>(1);
			for (Map.Entry<String, VersionInfoInternal> entry : result.entrySet()) {
				concepts.add(entry.getKey());
			}
			return concepts;
		} finally {
			updateExternalCounter("getExplicitConceptsInConfiguration", start);
		}
	}

	/**
	 * Get the parent Configuration for the one given.
	 * 
	 * @param configurationId the child Configuration.
	 * @return the id of the parent of this Configuration, or null if the Configuration
	 * or its parent is not found.
	 * 
	 * @throws TeamRepositoryException
	 */
	public String getParent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			String result = null;
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			// Unlike most lookups in this class, an unknown configuration gives null instead of
			// ItemNotFoundException. A configuration without a resolvable parent also gives null.
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration != null) {
				Configuration parent = cacheManager.getConfigurationFromCache(configuration.getFullParent());
				result = (parent != null) ? parent.getId() : null;
			}
			return result;
		} finally {
			updateExternalCounter("getParent", start);
		}
	}

	/**
	 * Get all the Configurations (Streams, Baselines, and Change Sets) associated with
	 * the Component identified by componentId.
	 *
	 * @param componentId the id for the Component to search.
	 * @param includeStreams whether to include Streams in the results, shortcut to filter them out of the collection.
	 * @param includeBaselines whether to include Baselines in the results, shortcut to filter them out of the collection.
	 * @param includeChangeSets whether to include Change Sets in the results, shortcut to filter them out of the collection.
	 * @return A Collection of Configuration ids that fit the specified criteria for the given
	 * Component.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getAllConfigurationsForComponent(String componentId, boolean includeStreams,
																			boolean includeBaselines, boolean includeChangeSets)
																			throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (componentId == null) {
				throw new TeamRepositoryException("ComponentId must not be null");
			}
			// If all three flags are false, no query is run and an empty set is returned.
			if (includeStreams || includeBaselines || includeChangeSets) {
				Component component = cacheManager.getComponentFromCache(componentId);

				// A LinkedHashSet drops duplicate ids and keeps the order in which the query
				// returns them.
				Collection<String> configIds = new LinkedHashSet<String>(100);
				BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

				IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
				IPredicate filter = model.component()._eq(query.newItemHandleArg());
				// When all three kinds are requested, no type predicate is added, so
				// configurations of any type value for the component are returned.
				if (!(includeStreams && includeBaselines && includeChangeSets)) {
					IPredicate tmp = null;
					if (includeStreams) {
						// type 0: streams
						tmp = model.type()._eq(0);
					}
					if (includeBaselines) {
						// type 1: baselines
						IPredicate b = model.type()._eq(1);
						if(tmp == null)
							tmp = b;
						else
							tmp = tmp._or(b);
					}
					if (includeChangeSets) {
						// types 2 and 3: change sets
						IPredicate cs =  model.type()._eq(2)
								._or(model.type()._eq(3));
						if(tmp == null)
							tmp = cs;
						else
							tmp = tmp._or(cs);
					}
					// The type alternatives are ORed together and then ANDed with the component
					// match. For example, streams plus change sets gives component = c AND (type 0
					// OR type 2 OR type 3).
					filter = filter._and(tmp);
				}
				query.filter(filter);
				query.distinct();

				// The component fills the single item handle argument created for the component
				// predicate.
				IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] {component});
				try {
					while (queryResult.hasNext()) {
						// Handles are fetched in batches of at most 2048, which bounds the number
						// of items loaded in one fetchItems call.
						IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
						IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
						for (IItem configurationItem: allConfigurations) {
							Configuration configuration = (Configuration)configurationItem;
							// Entries in the fetched array may be null, and null entries are
							// skipped.
							if (configuration != null) {
								configIds.add(configuration.getId());
							}
						}
					}
					return configIds;
				} finally {
					// The query result is closed on every path, including when a fetch throws.
					queryResult.close();
				}
			} else {
				// The shared empty set is immutable, so callers must not try to add to the
				// returned collection.
				return (Collection<String>)Collections.EMPTY_SET;
			}
		} finally {
			updateExternalCounter("getAllConfigurationsForComponent", start);
		}
	}

	/**
	 * Get all the Configurations (Streams, Baselines, and Change Sets) in the repository.
	 *
	 * @return A Collection of Configuration ids.
	 * @throws TeamRepositoryException
	 */
	public Collection<String> getAllConfigurations() throws TeamRepositoryException {
		long start = startCounter();
		try {
			Collection<String> configIds = new LinkedHashSet<String>(1000);
			// The query has no filter and no arguments, so every configuration in the repository
			// is paged through.
			IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(), new Object[0]);
			try {
				while (queryResult.hasNext()) {
					IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
					IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);
					for (IItem configurationItem: allConfigurations) {
						Configuration configuration = (Configuration)configurationItem;
						if (configuration != null) {
							configIds.add(configuration.getId());
						}
					}
				}
				return configIds;
			} finally {
				queryResult.close();
			}
		} finally {
			updateExternalCounter("getAllConfigurations", start);
		}
	}
	
	private IItemQuery getItemQueryAllConfigurations() {
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		return query;
	}

	/**
	 * Get all the new versions coming into a Stream or a Change Set since a given timestamp.
	 * @param configurationId The id of the Stream or a Change Set to start with.
	 * @param sinceTimestamp A timestamp to search from.
	 * @return Returns a Map, with the concept uri being the key, and the value is
	 * versionInfo.
	 * @throws TeamRepositoryException
	 */
	public Map<String, IVersionInfo2> getNewMappingsSince(String configurationId, long sinceTimestamp) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId must not be null");
			}
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			if (configuration == null) {
				throw new TeamRepositoryException("Configuration not found in repository: "+configurationId);
			}
			// Immutable configurations are rejected rather than answered with an empty map, so
			// callers can tell the two cases apart.
			if(isImmutable(configuration)){
				throw new TeamRepositoryException("This configuration is immutable and will not have new mappings: "+configurationId);
			} else {
				return queryForRecentVersions(configuration, sinceTimestamp);
			}
		} finally {
			updateExternalCounter("getNewMappingsSince", start);
		}
	}

	// Presence is judged only by the cache lookup. This method never throws for an unknown id.
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			return cacheManager.getConfigurationFromCache(configId) != null;
		} finally {
			updateExternalCounter("doesConfigurationExist", start);
		}
	}

	// Restores an archived configuration inside a single transaction, so the unarchive, the flag
	// update and the cache replacement are applied together.
	public void restoreConfiguration(final String configurationId) throws TeamRepositoryException{
		long start = startCounter();
		try {
			if(configurationId == null){
				throw new TeamRepositoryException("configurationId is null");
			}
			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {

				@Override
				public Void run() throws TeamRepositoryException {
					// The configuration is read inside the transaction, so a retried run sees
					// current state.
					Configuration configuration = (Configuration) getConfigurationFromCache(configurationId, "configuration", true, null, null);
					// This check runs before unarchiving, so a configuration whose component is
					// still archived is never restored.
					ensureComponentIsNotArchived(configuration);
					configuration = (Configuration) getConfigurationManagementService().unarchiveConfiguration(configuration);
					// Only the current versions of the restored configuration have their
					// unreferenced flag set. Non-current versions are left as they are.
					setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
					// The cache is replaced last, with the unarchived item, so it does not hold
					// the archived copy.
					cacheManager.handleReplaceConfiguration(configuration);
					return null;
				}
			});
		} finally {
			updateExternalCounter("restoreConfiguration", start);
		}

	}

}
