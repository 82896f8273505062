/*
 * Serves REST requests that create, update, list and archive streams, sub-streams, baselines and
 * components, and turns repository configurations into DTOs. Each post method creates an item when
 * the request has no item id. Otherwise it fetches the item, edits a working copy and saves it
 * through the quality-manager configuration service. Read methods fetch items through the
 * repository item service and pass them to the toConfigurationDTO and toComponentDTO overloads,
 * which fetch linked contributors, parents, sub-configurations, components and project areas as
 * needed. toDTO arranges a flat configuration array into a parent and child tree. Paged search
 * support builds a filter predicate and then maps each result handle to a DTO.
 */
package com.ibm.rqm.configmanagement.service.internal.rest;

import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.MultiValuedMap;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.configmanagement.common.web.rest.dto.ComponentDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.ConfigurationDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.GlobalConfigurationContentsDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.GlobalConfigurationDTO;
import com.ibm.rqm.configmanagement.common.web.rest.dto.RestFactory;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.service.StreamCreationMonitor;
import com.ibm.rqm.configmanagement.service.internal.Messages;
import com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRawService;
import com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRestService;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Services are looked up through getService each time they are needed and are never held in
 * fields, so the class keeps no state of its own between requests.
 */
@SuppressWarnings("restriction")
public class ConfigurationManagementRestService
		extends BasePagedSearchRestService
		implements IConfigurationManagementRestService {

	/**
	 * The service is looked up afresh on every call. Several methods below repeat the same lookup
	 * inline instead of calling this helper.
	 */
	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	/**
	 * Create new or update existing stream - with parent or no parent (rooted at project area).
	 */
	@Override
	public ConfigurationDTO postStream(ParamsPostConfiguration params)
			throws TeamRepositoryException {
		// A null itemId means create, and any other value updates that configuration in place. On
		// create, a parent id makes the new stream a child of that parent. Without a parent, the
		// stream is rooted at the project area together with the given sub-configurations.
		if (params.itemId == null) {
			return createStream(params.name, params.description, params.parent, params.projectArea, params.subConfigIdsAdded);
		} else {
			// Only this update path passes the added and removed sub-configuration ids. The
			// sub-stream and baseline updates pass null for both and so leave sub-configuration
			// membership as it is.
			return updateConfiguration(params.itemId, params.name, params.description, params.subConfigIdsAdded, params.subConfigIdsRemoved);
		}
	}

	/**
	 * Create new or update existing sub-stream.
	 */
	@Override
	public ConfigurationDTO postSubStream(ParamsPostConfiguration params)
			throws TeamRepositoryException {
		if (params.itemId == null) {
			// The component UUID is passed along, but createSubStream uses it only when no parent
			// is given.
			return createSubStream(params.name, params.description, params.parent, params.projectArea, params.componentUUID);
		} else {
			return updateConfiguration(params.itemId, params.name, params.description, null, null);
		}
	}

	/**
	 * Create new or update existing baseline.
	 */
	@Override
	public ConfigurationDTO postBaseline(ParamsPostConfiguration params)
			throws TeamRepositoryException {
		if (params.itemId == null) {
			// The false flag asks for an ordinary baseline, while postSubBaseline passes true. The
			// permission override flag goes to the service unchanged.
			return createBaseline(params.name, params.description, params.parent, false, params.actionPermissionOverride);
		} else {
			// An update only replaces the name and description. The null lists mean no
			// sub-configurations are added or removed.
			return updateConfiguration(params.itemId, params.name, params.description, null, null);
		}
	}

	/**
	 * Create new or update existing sub-baseline.
	 */
	@Override
	public ConfigurationDTO postSubBaseline(ParamsPostConfiguration params)
			throws TeamRepositoryException {
		if (params.itemId == null) {
			return createBaseline(params.name, params.description, params.parent, true, params.actionPermissionOverride);
		} else {
			return updateConfiguration(params.itemId, params.name, params.description, null, null);
		}
	}

	/**
	 * Create new or update existing component.
	 */
	@Override
	public ComponentDTO postComponent(ParamsPostComponent params)
			throws TeamRepositoryException {
		// The project area is checked before the branch, so the request needs it even for an
		// update, although updateComponent never reads it.
		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_1", new Object[] { "projectArea" } ));
		}
		if (params.itemId == null) {
			return createComponent(params.projectArea, params.name, params.description);
		} else {
			return updateComponent(params.itemId, params.name, params.description);
		}
	}

	/**
	 * Find all configurations for a project area. (Configurations with no parent will have no hierarchy.)
	 */
	@Override
	public ConfigurationDTO[] getConfigurations(ParamsGetConfigurations params)
			throws TeamRepositoryException {
		// Starts as an empty array, so a default-only request with no default stream, or an item
		// id that fetches nothing, gives an empty result and not null.
		IConfiguration[] configurations = new IConfiguration[0];
		IProjectAreaHandle pa = null;
		IConfiguration defaultConfiguration = null;
		if (RestUtils.isParameterSet(params.projectArea)) {
			// The handle and the primordial stream are resolved only when a project area is given.
			// Otherwise pa stays null and no DTO is flagged as the project default.
			pa = ( IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(params.projectArea, null);

			defaultConfiguration = getConfigurationManagementService().getPrimordialStream(pa);
		}

		// In default-only mode the user's default stream for the project area is returned on its
		// own, and itemId is ignored.
		if (params.defaultOnly) {
			IContributorHandle contributorHandle = getAuthenticatedContributor();

			IConfiguration configuration = getConfigurationManagementService().getDefaultStream(
					pa,
					contributorHandle);

			if (configuration != null) {
				configurations = new IConfiguration[] { configuration };
			}
		} else {
			if (RestUtils.isParameterSet(params.itemId)) {
				IItemHandle configHandle = IConfiguration.ITEM_TYPE.createItemHandle(params.itemId, null);
				// With an item id, only that configuration is returned. When a project area is
				// also given, it must own the configuration.
				IConfiguration configuration = (IConfiguration)getRepositoryItemService().fetchItem(configHandle, IRepositoryItemService.COMPLETE);
				if (configuration != null) {
					boolean isValidConfig = true;
					if (pa != null) {
						IProjectArea cPa = getConfigurationManagementService().getProjectArea(configuration);
						// Ownership is tested by comparing the owning project area's item id with
						// the requested UUID.
						isValidConfig = cPa.getItemId().equals(params.projectArea);
					}
					if (!isValidConfig)
					{
						// Configuration does not belong to the given project area; return the default
						return new ConfigurationDTO[] { toConfigurationDTO(defaultConfiguration) };
					}
					configurations = new IConfiguration[] { configuration };
				}
			}
			else {
				// Without an item id, every configuration of the project area is returned, and
				// toDTO nests children under their parents.
				configurations = getConfigurationManagementService().getConfigurationsForProjectArea(pa);
			}
		}
		// Only configurations whose parent is not in the array become top-level entries, and the
		// rest are nested beneath them. A lone configuration always comes back as a single
		// top-level entry.
		return toDTO(configurations, defaultConfiguration);
	}

	/**
	 * Fetch data for multiple configuration item ids.
	 */
	@Override
	public ConfigurationDTO[] postGetConfigurations(
			ParamsPostGetConfigurations params) throws TeamRepositoryException {
		// One handle is built per requested id, in request order.
		int nConfigs = params.itemIds.length;
		IConfigurationHandle[] configurationHandles = new IConfigurationHandle[nConfigs];
		for (int i = 0; i < nConfigs; i++) {
			configurationHandles[i] = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.itemIds[i], null);
		}
		// All items are fetched in a single batch call. The results are read back by position, so
		// items[i] is taken as the item for itemIds[i].
		IItem[] items = getRepositoryItemService().fetchItems(configurationHandles, IRepositoryItemService.COMPLETE);

		IConfiguration[] configurations = new IConfiguration[nConfigs];
		for (int i = 0; i < nConfigs; i++) {
			configurations[i] = (IConfiguration)items[i];
		}

		List<ConfigurationDTO> dtos = new ArrayList<ConfigurationDTO>();
		for (IConfiguration configuration : configurations) {
			// Unlike getConfigurations, the result is flat, and no entry is flagged as the project
			// default.
			dtos.add(toConfigurationDTO(configuration));
		}

		return dtos.toArray(new ConfigurationDTO[dtos.size()]);
	}

	/**
	 * Store the specified configuration item id as the default configuration for the logged-in user.
	 */
	@Override
	public ConfigurationDTO[] postUserDefaultConfiguration(
			ParamsPostUserDefaultConfiguration params)
			throws TeamRepositoryException {
		IConfigurationHandle configurationHandle = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.configurationId, null);

		IContributorHandle contributorHandle = getAuthenticatedContributor();

		// The default is stored first. The fetch and conversion that follow only build the
		// response.
		getConfigurationManagementService().saveDefaultStreamWithBucketLock(configurationHandle, contributorHandle, null);

		IConfiguration configuration = (IConfiguration)getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);

		IConfiguration[] configurations = { configuration };

		// The project area is taken from the configuration itself, so the DTO is flagged when the
		// configuration is that area's primordial stream.
		IProjectArea pa = getConfigurationManagementService().getProjectArea(configurationHandle);

		IConfiguration defaultConfiguration = getConfigurationManagementService().getPrimordialStream(pa);

		return toDTO(configurations, defaultConfiguration);
	}

	private ConfigurationDTO createStream(String name, String description, UUID parentitemId, UUID projectAreaItemId, UUID[] subConfigAdded) throws TeamRepositoryException {
		// The configuration is first built in memory with the public repository URL. Each branch
		// below then hands it to the configuration service.
		IConfiguration configuration = ConfigurationItemUtil.createConfiguration(name, description, getPublicRepositoryURL());
		IConfigurationHandle parent = null;
		if (parentitemId != null) {
			parent = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(parentitemId, null);
			((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).createStreamAsync(configuration, parent, false);
			return toConfigurationDTO(configuration);
		} else {
			IProjectArea projectArea = (IProjectArea)getRepositoryItemService().fetchItem(
					IProjectArea.ITEM_TYPE.createItemHandle(projectAreaItemId, null), IRepositoryItemService.COMPLETE);
			// Without a parent, the project area is fetched in full. The stored root stream
			// returned by the service replaces the local object before conversion.
			configuration = ((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).createRootStream(configuration, projectArea, subConfigAdded);
			return toConfigurationDTO(configuration);
		}
	}

	private ConfigurationDTO createSubStream(String name, String description, UUID parentitemId, UUID projectAreaItemId, UUID componentUUID) throws TeamRepositoryException {
		IConfiguration configuration = ConfigurationItemUtil.createConfiguration(name, description, getPublicRepositoryURL());

		IRepositoryItemService repoItemSvc = getRepositoryItemService();
		IConfigurationHandle parent = null;
		if (parentitemId != null) {
			parent = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(parentitemId, null);
			((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).createStreamAsync(configuration, parent, true);
			return toConfigurationDTO(configuration);
		} else {
			IProjectArea projectArea = (IProjectArea)repoItemSvc.fetchItem(
					IProjectArea.ITEM_TYPE.createItemHandle(projectAreaItemId, null), IRepositoryItemService.COMPLETE);
			// The component is fetched only on this root path. When a parent is given,
			// componentUUID is never read.
			IComponent component = (IComponent)repoItemSvc.fetchItem(
					IComponent.ITEM_TYPE.createItemHandle(componentUUID, null), IRepositoryItemService.COMPLETE);
			configuration = ((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).createSubRootStream(component, configuration, projectArea);
			return toConfigurationDTO(configuration);
		}
	}

	private ComponentDTO createComponent(UUID projectAreaUUID, String name, String description) throws TeamRepositoryException {
		// The project area is read through ProjectAreaRepository with an empty property list
		// before the service creates the component in it.
		ProjectAreaRepository projectRepository = ProjectAreaRepository.make(getRepositoryItemService());
		IProjectAreaHandle projectAreaH = ProjectAreas.makeHandle(projectAreaUUID);
		IProjectArea projectArea = projectRepository.read(projectAreaH, new String[] {});

		IComponent component = ((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).createComponent(projectArea, name, description);
		return toComponentDTO(component);
	}

	private ComponentDTO updateComponent(UUID componentItemUUID, String name, String description) throws TeamRepositoryException {
		IItemHandle handle = IComponent.ITEM_TYPE.createItemHandle(componentItemUUID, null);
		IComponent componentWC = (IComponent) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		// Edits go to a working copy of the fetched component. The DTO is built from the component
		// the service returns after saving that copy.
		componentWC = (IComponent)componentWC.getWorkingCopy();
		// Name and description are both replaced by the request values exactly as given.
		componentWC.setName(name);
		componentWC.setDescription(description);
		IComponent component = ((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).updateComponent(componentWC);
		return toComponentDTO(component);
	}

	private ConfigurationDTO createBaseline(String name, String description, UUID parentitemId, boolean isSubBaseline, boolean createPermissionOverride)
			throws TeamRepositoryException {
		IConfiguration configuration = ConfigurationItemUtil.createConfiguration(name, description, getPublicRepositoryURL());
		IConfigurationHandle parent = null;
		if (parentitemId != null) {
			// A null parentitemId leaves parent null. That null goes to createBaseline as is.
			parent = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(parentitemId, null);
		}
		// isSubBaseline and the permission override flag come straight from postBaseline or
		// postSubBaseline, and the returned stored baseline replaces the local object.
		configuration = ((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).createBaseline(configuration, parent, isSubBaseline, createPermissionOverride);
		return toConfigurationDTO(configuration);
	}

	private ConfigurationDTO updateConfiguration(UUID itemId, String name,
			String description, UUID[] subConfigsAdded, UUID[] subConfigsRemoved) throws TeamRepositoryException {
		IItemHandle handle = IConfiguration.ITEM_TYPE.createItemHandle(itemId, null);
		IConfiguration configuration = (IConfiguration) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		// Removals and additions below change the list returned by getSubconfigurations and never
		// set it back, so they take effect only through that list.
		configuration = (IConfiguration) configuration.getWorkingCopy();
		configuration.setName(name);
		configuration.setDescription(description);

		// Remove subconfigurations as necessary
		List<IConfigurationHandle> subConfigs = configuration.getSubconfigurations();
		// Removals run before additions. For example, with a list [A, B], removing [A] and adding
		// [A] gives [B, A].
		if (subConfigsRemoved != null && subConfigsRemoved.length > 0) {
			int listCnt = subConfigs.size();
			if (listCnt > 0) {
				for (UUID subConfRemoved : subConfigsRemoved) {
					boolean fnd = false;
					// The loop walks backwards over the current list size, and
					// stops at the first match. Each requested id therefore removes at most one
					// entry. Later ids may see indexes that an earlier removal has shifted.
					for (int j = subConfigs.size()-1; j >= 0 && !fnd; j--) {
						IConfigurationHandle subConfig = subConfigs.get(j);
						// Entries are matched by item id alone.
						if (subConfig.getItemId().equals(subConfRemoved)) {
							subConfigs.remove(j);
							fnd = true;
						}
					}
				}
			}
		}

		// Add subconfigurations as necessary
		if (subConfigsAdded != null && subConfigsAdded.length > 0) {
			// Added ids are appended with no duplicate check, so adding an id that is already
			// present leaves two entries for it.
			for (UUID subConfAdded : subConfigsAdded) {
				IConfigurationHandle newSubConfigH = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(subConfAdded, null);
				subConfigs.add(newSubConfigH);
			}
		}

		// The stored configuration returned by the service, not the local working copy, is
		// converted.
		configuration = ((IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class)).updateConfiguration(configuration);
		return toConfigurationDTO(configuration);
	}

	private IQualityManagerConfigurationService getConfigurationManagementService() {
		return  (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
	}

	private IConfigurationManagementRawService getConfigurationManagementRawService() {
		return (IConfigurationManagementRawService) getService(IConfigurationManagementRawService.class);
	}

	private ConfigurationDTO[] toDTO(IConfiguration[] configurations, IConfiguration defaultConfiguration) throws TeamRepositoryException {
		// First pass: each configuration whose parent is in the array is filed under that parent.
		// The others get an empty entry, so they are keyed as roots.
		MultiValuedMap<IConfiguration, IConfiguration> parentMap = new MultiValuedMap<IConfiguration, IConfiguration>();
		for (IConfiguration configuration : configurations) {
			// Example: for [S, C] where C's parent is S, S is keyed with no children and C is
			// filed under S. If C's parent were outside the array, C would also be a root.
			IConfiguration parent = getConfiguration(configuration.getParent(), configurations);
			if (parent == null) {
				parentMap.putAll(configuration, Collections.<IConfiguration>emptyList());
			} else {
				parentMap.put(parent, configuration);
			}
		}
		List<ConfigurationDTO> dtos = new ArrayList<ConfigurationDTO>();
		// Second pass: only roots start a DTO. Children are reached through the recursive toDTO,
		// so each configuration appears once, under its parent.
		for (IConfiguration configuration : configurations) {
			IConfiguration parent = getConfiguration(configuration.getParent(), configurations);
			if (parent == null) {
				dtos.add(toDTO(configuration, parentMap, defaultConfiguration));
			}
		}
		return dtos.toArray(new ConfigurationDTO[dtos.size()]);
	}

	/**
	 * Linear search by item id, so for n configurations the tree build makes up to n times n
	 * comparisons. A null handle, or a parent missing from the array, returns null, which the
	 * callers treat as a root.
	 */
	private IConfiguration getConfiguration(IConfigurationHandle handle, IConfiguration[] configurations) {
		if (handle != null) {
			for (IConfiguration configuration : configurations) {
				if (configuration.getItemId().equals(handle.getItemId())) {
					return configuration;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Builds the DTO for one configuration, then appends a recursively built DTO for each child
	 * filed under it. A null collection means it has no children.
	 */
	private ConfigurationDTO toDTO(IConfiguration configuration, MultiValuedMap<IConfiguration, IConfiguration> parentMap, IConfiguration defaultConfiguration) throws TeamRepositoryException {
		ConfigurationDTO dto = toConfigurationDTO(configuration, defaultConfiguration);
		Collection<IConfiguration> children = parentMap.getCollection(configuration);
		if (children != null) {
			for (IConfiguration child : children) {
				dto.getChildren().add(toDTO(child, parentMap, defaultConfiguration));
			}
			return dto;
		} else {
			return dto;
		}
	}

	private ConfigurationDTO toConfigurationDTO(IConfiguration configuration) throws TeamRepositoryException {
		// The component is included and no entry is flagged as the project default.
		return toConfigurationDTO(configuration, true);
	}

	private ConfigurationDTO toConfigurationDTO(IConfiguration configuration, boolean includeComponent) throws TeamRepositoryException {
		// Passing null as the default means projectDefault is never set by this overload.
		return toConfigurationDTO(configuration, includeComponent, null);
	}

	private ConfigurationDTO toConfigurationDTO(IConfiguration configuration,
			IConfiguration defaultConfiguration) throws TeamRepositoryException {
		// Used by the tree, search and monitor paths. The component is always included, and the
		// known primordial stream lets the matching DTO be flagged.
		return toConfigurationDTO(configuration, true, defaultConfiguration);
	}

	private ConfigurationDTO toConfigurationDTO(IConfiguration configuration, boolean includeComponent,
			IConfiguration defaultConfiguration) throws TeamRepositoryException {
		// Every linked item (modifier, each sub-configuration, parent and component) is fetched
		// separately, so one call can lead to several repository reads and recursive conversions.
		IRepositoryItemService itemSvc = getRepositoryItemService();

		ConfigurationDTO dto = RestFactory.eINSTANCE.createConfigurationDTO();
		dto.setItemId(configuration.getItemId().getUuidValue());
		dto.setName(configuration.getName());
		dto.setDescription(configuration.getDescription());
		dto.setArchived(configuration.isArchived());
		Date modified = configuration.modified();
		if (modified != null) {
			// Times are sent as milliseconds since the epoch in string form. For example, a Date
			// of 1000 ms becomes "1000".
			dto.setModified(Long.toString(modified.getTime()));
		}
		IContributorHandle modifiedBy = configuration.getModifiedBy();
		if (modifiedBy != null) {
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO((IContributor)itemSvc.fetchItem(modifiedBy, IRepositoryItemService.COMPLETE)));
		}
		// Aggregate baselines and aggregate streams are reported with the same flags as plain
		// ones.
		dto.setBaseline(configuration.isBaseline() || configuration.isAggregateBaseline());
		dto.setStream(configuration.isStream() || configuration.isAggregateStream());
		// The configuration must be the internal Configuration class, because the id is read
		// through a cast.
		dto.setId(((Configuration)configuration).getId());

		if (defaultConfiguration != null) {
			// The comparison uses item ids only, so any state of the primordial stream is flagged
			// as the project default.
			if (configuration.getItemId().equals(defaultConfiguration.getItemId())) {
				dto.setProjectDefault(true );
			}
		}

		// Add subconfigurations
		List<IConfigurationHandle> subConfigs = configuration.getSubconfigurations();
		if (subConfigs != null) {
			// Each sub-configuration is fetched and converted recursively with the same default
			// and with its component included. Null entries are skipped.
			for (IConfigurationHandle subConfigH : subConfigs) {
				if (subConfigH != null) {
					IConfiguration subConfig = (IConfiguration)itemSvc.fetchItem(subConfigH, IRepositoryItemService.COMPLETE);
					dto.getSubConfigs().add(toConfigurationDTO(subConfig, defaultConfiguration));
				}
			}
		}

		if (configuration.getCreationTime() != null) {
			dto.setCreationTime(Long.toString(configuration.getCreationTime().getTime()));
		}

		if (configuration.getStateId() != null) {
			dto.setStateId(configuration.getStateId().getUuidValue());
		}

		IConfigurationHandle parent = configuration.getParent();
		if (parent != null) {
		    // The parent's item id comes straight from the handle, but its name requires a full
		    // fetch of the parent.
		    dto.setParentItemId(parent.getItemId().getUuidValue());
		    IConfiguration parentConfiguration = (IConfiguration)itemSvc.fetchItem(
		    		parent, IRepositoryItemService.COMPLETE);
		    dto.setParentName(parentConfiguration.getName());
		}
		// includeComponent is false only when toComponentDTO converts a component's root stream.
		if (includeComponent) {
			IComponentHandle componentHandle = configuration.getComponent();
			if (componentHandle != null) {
			    IComponent component = (IComponent)itemSvc.fetchItem(
			    		componentHandle, IRepositoryItemService.COMPLETE);
			    dto.setComponent(toComponentDTO(component));
			}
		}
		return dto;
	}

	/**
	 * A lighter form used only by getGlobalConfigurationContents. It has no id, project-default
	 * flag, sub-configurations, creation time, state or parent, and it names the component by item
	 * id without fetching it.
	 */
	private ConfigurationDTO toMinimalConfigurationDTO(IConfiguration configuration) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = getRepositoryItemService();

		ConfigurationDTO dto = RestFactory.eINSTANCE.createConfigurationDTO();
		dto.setItemId(configuration.getItemId().getUuidValue());
		dto.setName(configuration.getName());
		dto.setDescription(configuration.getDescription());
		dto.setArchived(configuration.isArchived());
		Date modified = configuration.modified();
		if (modified != null) {
			dto.setModified(Long.toString(modified.getTime()));
		}
		IContributorHandle modifiedBy = configuration.getModifiedBy();
		if (modifiedBy != null) {
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO((IContributor)repositoryItemService.fetchItem(modifiedBy, IRepositoryItemService.COMPLETE)));
		}
		dto.setBaseline(configuration.isBaseline() || configuration.isAggregateBaseline());
		dto.setStream(configuration.isStream() || configuration.isAggregateStream());

		// getComponent is dereferenced with no null check, so this form requires every
		// configuration to have a component.
		dto.setComponentItemId(configuration.getComponent().getItemId().getUuidValue());

		return dto;
	}

	/**
	 * Get the default global configuration URL of a configuration for the authenticated user.
	 */
	@Override
	public GlobalConfigurationDTO getGlobalConfigurationDefault(
			ParamsGlobalConfigurationDetails params)
			throws TeamRepositoryException {
		IContributorHandle contributorHandle = getAuthenticatedContributor();

		IConfigurationHandle configuration = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.configurationId, null);

		// A null URL leaves url unset, but a DTO is returned in every case.
		String defaultGcUrl =  getConfigurationManagementService().getGlobalConfigurationDefaultUrl(configuration, contributorHandle);
		GlobalConfigurationDTO dto = RestFactory.eINSTANCE.createGlobalConfigurationDTO();
		if (defaultGcUrl != null) {
			dto.setUrl(defaultGcUrl);
		}

		return dto;
	}

	/**
	 * Set the default global configuration URL of a configuration for the authenticated user.
	 */
	@Override
	public void postGlobalConfigurationDefault(
			ParamsGlobalConfigurationDetails params)
			throws TeamRepositoryException {
		IContributorHandle contributorHandle = getAuthenticatedContributor();

		IConfigurationHandle configuration =
				(IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.configurationId, null);

		// A null gcUrl goes to the service as null. A malformed one is wrapped in
		// TeamRepositoryException, so callers see one exception type.
		URL gcUrl = null;
		if (params.gcUrl != null) {
			try {
				gcUrl = new URL(params.gcUrl);
			} catch (MalformedURLException e) {
				throw new TeamRepositoryException(e);
			}
		}

		getConfigurationManagementService().setGlobalConfigurationDefaultUrl(configuration, contributorHandle, gcUrl);

	}

	/**
	 * Verify that the GC URL is valid.
	 */
	@Override
	public GlobalConfigurationDTO postVerifyGlobalConfiguration(
			ParamsGlobalConfigurationDetails params)
			throws TeamRepositoryException {
		IConfigurationHandle configuration =
				(IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.configurationId, null);

		// If verifyGlobalConfiguration returns without throwing, the request URL is echoed back
		// unchanged. No result of the check is used.
		getConfigurationManagementRawService().verifyGlobalConfiguration(configuration, params.gcUrl);

		GlobalConfigurationDTO dto = RestFactory.eINSTANCE.createGlobalConfigurationDTO();
		dto.setUrl(params.gcUrl);

		return dto;
	}

	/**
	 * Delete the default global configuration URL of a configuration for the authenticated user.
	 */
	@Override
	public void postDeleteGlobalConfigurationDefault(
			ParamsGlobalConfigurationDetails params)
			throws TeamRepositoryException {
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		IConfigurationHandle configuration =
				(IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.configurationId, null);

		getConfigurationManagementService().unsetGlobalConfigurationDefaultUrl(configuration, contributorHandle);
	}

	/**
	 * Get the local configurations for a global configuration.
	 */
	@Override
	public ConfigurationDTO[] getGlobalToLocalConfiguration(
			ParamsGlobalConfigurationDetails params)
			throws TeamRepositoryException {
		IConfigurationHandle cHandle =
				(IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.configurationId, null);
		// The configuration is fetched with a null property list and its component in full. The
		// component supplies the project area id in one branch and is passed to the lookup in the
		// other.
		IConfiguration config = (IConfiguration) getRepositoryItemService().fetchItem(cHandle, null);
		IComponent component = (IComponent) getRepositoryItemService().fetchItem(config.getComponent(), IRepositoryItemService.COMPLETE);
		IConfigurationHandle [] configList = null;
		// With isQMFGCEnabled, every local configuration of the component's project area for the
		// URL is returned. Otherwise the single local configuration for this component is wrapped
		// in a one-element array.
		if (((ISettingsService)getService(ISettingsService.class)).isQMFGCEnabled()) {
			IProjectAreaHandle projectAreaH = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(component.getProjectAreaId(),null);
			configList = getConfigurationManagementRawService().getLocalConfigurationHandlesFGC(params.gcUrl, projectAreaH );
		} else {
			configList = new IConfigurationHandle[1];
			configList[0] = getConfigurationManagementRawService().getLocalConfigurationHandle(params.gcUrl, component);
		}
		return toConfigurationDTOs(configList);
	}

	private ConfigurationDTO[] toConfigurationDTOs(IConfigurationHandle[] fgcConfigs) throws TeamRepositoryException {
		List<ConfigurationDTO> list = new ArrayList<ConfigurationDTO>();
		// Each handle is fetched with a null property list and converted with its component,
		// keeping the input order.
		for (IConfigurationHandle configHandle : fgcConfigs) {
			IConfiguration config = (IConfiguration)getRepositoryItemService().fetchItem(configHandle, null);
			list.add(toConfigurationDTO(config));
		}
		return list.toArray(new ConfigurationDTO[list.size()]);
	}

	private ProjectAreaDTO toProjectAreaDTO(IProjectArea projectArea) {
        // Uses the process layer's own RestFactory. Its simple name clashes with the imported DTO
        // RestFactory, so the fully qualified name is required.
        ProjectAreaDTO dto = com.ibm.team.process.internal.common.rest.RestFactory.eINSTANCE.createProjectAreaDTO();
        dto.setName(projectArea.getName());
        dto.setItemId(projectArea.getItemId().getUuidValue());
        return dto;
    }

	/**
	 * Get the local configurations of a project area for a global configuration.
	 */
	@Override
	public ConfigurationDTO[] getGlobalToLocalConfiguration2(
			ParamsGlobalConfi2LocalConfig params)
			throws TeamRepositoryException {
		IQualityManagerConfigurationService qmConfigSvc =
				(IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class);

		IProjectAreaHandle projectAreaH = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(params.projectAreaUUID, null);

		// Components are read on every call, but only the branch where isQMFGCEnabled is false
		// uses them, and then only the first one.
		IComponent[] components = qmConfigSvc.getComponentsForProjectArea(projectAreaH);
		IConfigurationHandle [] configList = null;
		if (((ISettingsService)getService(ISettingsService.class)).isQMFGCEnabled()) {
			configList = getConfigurationManagementRawService().getLocalConfigurationHandlesFGC(params.gcUrl, projectAreaH );
		} else {
			configList = new IConfigurationHandle[1];
			configList[0] = getConfigurationManagementRawService().getLocalConfigurationHandle(params.gcUrl, components[0]);
		}
		return toConfigurationDTOs(configList);
	}

	public IPagedSearchService getPagedSearchService() {
		// The configuration service is returned cast to IPagedSearchService, so that service
		// object must implement both interfaces.
		return (IPagedSearchService)getService(IQualityManagerConfigurationService.class);
	}

	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery,
			ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {
		// Every search needs a project area. Without it the request fails before any filter is
		// built.
		if (!RestUtils.isParameterSet(pagingParams.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_1", new Object[] { "projectArea" }));
		}
		// At most one of parent, grandParent and topLevel may be set. For example, parent together
		// with topLevel gives a count of 2 and is rejected.
		int filterCount = 0;
		if (RestUtils.isParameterSet(pagingParams.parent)) {
			filterCount++;
		}
		if (RestUtils.isParameterSet(pagingParams.grandParent)) {
			filterCount++;
		}
		if (pagingParams.topLevel) {
			filterCount++;
		}
		if (filterCount > 1) {
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_2"));
		}
		// A search may ask for streams or for baselines, but not both at once.
		if (pagingParams.isStream && pagingParams.isBaseline) {
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_3"));
		}

		IQualityManagerConfigurationService qmConfigSvc =
				(IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class);
		IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.projectArea), null);
		// Unset text and id filters are normalized to null before being passed on, and the id
		// strings are parsed with UUID.valueOf.
		String name = RestUtils.isParameterSet(pagingParams.name) ? pagingParams.name : null;
		String parentName = RestUtils.isParameterSet(pagingParams.parentName) ? pagingParams.parentName : null;
		String componentName = RestUtils.isParameterSet(pagingParams.componentName) ? pagingParams.componentName : null;
		UUID componentUUID = RestUtils.isParameterSet(pagingParams.componentItemId) ? UUID.valueOf(pagingParams.componentItemId) : null;
		UUID excludeConfigurationUUID = RestUtils.isParameterSet(pagingParams.excludeConfigurationUUID) ?
				UUID.valueOf(pagingParams.excludeConfigurationUUID) : null;
		UUID[] parents = null;
		// These checks test for null rather than using isParameterSet. parent wins if both are
		// present, and a grandparent is expanded through getAllChildrenOfConfiguration, whose
		// array becomes the parent filter.
		if (pagingParams.parent != null) {
			parents = new UUID[] { pagingParams.parent };
		} else if (pagingParams.grandParent != null) {
			parents = qmConfigSvc.getAllChildrenOfConfiguration(pagingParams.grandParent);
		}

		// All checked and normalized filters, plus the raw boolean flags, go to the service, which
		// returns the predicate that the search runs.
		return qmConfigSvc.getConfigurationFilterPredicate(searchQuery, queryParamList, projectArea, pagingParams.isStream,
				pagingParams.isBaseline, pagingParams.isSubConfig, name, parentName, parents, componentName, componentUUID,
				excludeConfigurationUUID, pagingParams.excludeComponent, pagingParams.topLevel, pagingParams.isPurged, pagingParams.isArchived, pagingParams.includeArchived);
	}

	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
		UUID projectAreaUUID = UUID.valueOf(params.projectArea);
		IConfiguration defaultConfiguration = null;
		// The primordial stream is looked up once per page and reused to flag the project default
		// in each DTO.
		if (RestUtils.isParameterSet(params.projectArea)) {
				IProjectAreaHandle pa = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUUID, null);
				defaultConfiguration = getConfigurationManagementService().getPrimordialStream(pa);
		}
		List<ConfigurationDTO> dtoList = new ArrayList<ConfigurationDTO>(results.size());
		IRepositoryItemService itemSvc = getRepositoryItemService();
		// Each result handle is fetched one at a time, so the returned list matches results
		// position for position.
		for (IItemHandle itemHandle : results) {
			IConfiguration configuration = (IConfiguration)itemSvc.fetchItem(itemHandle,
    				IRepositoryItemService.COMPLETE);
			dtoList.add(toConfigurationDTO(configuration, defaultConfiguration));
		}
		return dtoList;
	}

	/**
	 * Gets the components of the local configurations of a global configuration that contain the given item.
	 */
	@Override
	public ComponentDTO[] getComponentsContainingItem(ParamsGetComponentsContainingItem params)
			throws TeamRepositoryException {
		// Argument checks throw IllegalArgumentException, not TeamRepositoryException, and they
		// run before any service lookup.
		if (StringUtils.isNotSet(params.itemTypeNamespace)) {
			throw new IllegalArgumentException("itemTypeNamespace must not be null or empty");
		}
		if (StringUtils.isNotSet(params.itemTypeName)) {
			throw new IllegalArgumentException("itemTypeName must not be null or empty");
		}
		if (params.itemId == null) {
			throw new IllegalArgumentException("itemId must not be null");
		}
		if (!URLUtil.isValidUrl(params.gcUri)) {
			throw new IllegalArgumentException("gcUri must not be null, empty, or invalid URI");
		}

		List<ComponentDTO> componentDtos = new ArrayList<ComponentDTO>();

		// The item type is resolved from name and namespace. The handle also carries the request's
		// state id.
		ItemType itemType = ItemUtil.itemTypeFor(params.itemTypeName, params.itemTypeNamespace);
        IItemHandle itemHandle = itemType.createItemHandle(params.itemId, params.stateId);
        // Items that are not configuration-aware give an empty array, not an exception.
        if ( itemHandle.isConfigurationAware()) {
        	IConfigurationManagementRawService configurationManagementRawService =
        			(IConfigurationManagementRawService)getService(IConfigurationManagementRawService.class);
        	IRepositoryItemService repositoryItemService = (IRepositoryItemService)getRepositoryItemService();
	        List<IConfigurationHandle> configurationHandles = configurationManagementRawService.getLocalConfigurationHandlesContainingItem(
	        		params.gcUri, (IConfigurationAwareItemHandle)itemHandle);
	        // Components are returned only when more than one local configuration contains the
	        // item. Zero or one match gives an empty array.
	        if (configurationHandles.size()>1) {
	        	IItem[] configurationItems = repositoryItemService.fetchItems(configurationHandles.toArray(new IConfigurationHandle[configurationHandles.size()]),
	    				IRepositoryItemService.COMPLETE);
	    		for (IItem configurationItem : configurationItems) {
	    			IConfiguration configuration = (IConfiguration) configurationItem;
	    			IComponent component = (IComponent) repositoryItemService.fetchItem(configuration.getComponent(), IRepositoryItemService.COMPLETE);
	    			// The abbreviated form is used here, which skips the project area, modifier
	    			// and root-stream fetches of the full form.
	    			componentDtos.add(toComponentDTO(component, true));
	    		}
	        }
        }
        return componentDtos.toArray(new ComponentDTO[componentDtos.size()]);
	}

	/**
	 * Gets all configurations of the given project area that are still
	 * in the process of being created.
	 */
	@Override
	public ConfigurationDTO[] getInProgressConfigurations(ParamsGetInFlightConfigurations params) throws TeamRepositoryException {
		IQualityManagerConfigurationService configMgmtService = getConfigurationManagementService();
		List<ConfigurationDTO> inProgress = new ArrayList<ConfigurationDTO>();
		Collection<StreamCreationMonitor> monitors;
		// The monitor map is copied while holding its lock, so the slower DTO conversion below
		// runs on the copy without the lock.
		synchronized (configMgmtService.getStreamMonitors()) {
			monitors = new ArrayList<StreamCreationMonitor>(configMgmtService.getStreamMonitors().values());
		}
		for (StreamCreationMonitor monitor : monitors) {
			// Without a project area no monitor matches, and the result is empty.
			if (RestUtils.isParameterSet(params.projectArea) &&
					monitor.getProjectAreaItemId().equals(params.projectArea)) {
				ConfigurationDTO dto = toConfigurationDTO(monitor.getConfiguration());
				// Progress, error message and cancel state come from the monitor, not from the
				// configuration itself.
				dto.setCreationProgress(monitor.getProgress());
				dto.setCreationErrorMsg(monitor.getErrorMessage());
				dto.setCreationCancelled(monitor.isCanceled());
				inProgress.add(dto);
			}
		}

		// Cleanup runs after the snapshot is taken, on every call, whatever the project area
		// filter.
		configMgmtService.cleanupStreamMonitors();

		return inProgress.toArray(new ConfigurationDTO[inProgress.size()]);
	}

	/**
	 * Gets a single component.
	 */
	@Override
	public ComponentDTO getComponentDTO(ParamsGetConfigurations params)
			throws TeamRepositoryException {
		// The component handle is built from itemId alone, and the other request fields are not
		// read.
		IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(params.itemId, null);
		IRepositoryItemService itemSvc = getRepositoryItemService();
		IComponent component = (IComponent)itemSvc.fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
		return toComponentDTO(component);
	}

	private ComponentDTO toComponentDTO(IComponent component) throws TeamRepositoryException {
		return toComponentDTO(component, false);
	}

	/**
	 * @param component
	 * @param isAbbreviated Return ComponentDTO with only item id, id, name and description
	 */
	private ComponentDTO toComponentDTO(IComponent component, boolean isAbbreviated) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		IQualityManagerConfigurationService qualityManagerConfigurationService =
				(IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);

		ComponentDTO componentDTO = RestFactory.eINSTANCE.createComponentDTO();
		componentDTO.setItemId(component.getItemId().getUuidValue());
		componentDTO.setId(component.getId());
		componentDTO.setName(component.getName());
		componentDTO.setDescription(component.getDescription());
		// The full form adds archived state, project area, modification data and the root stream.
		// Each of these needs a further fetch or service call.
		if (!isAbbreviated) {
			Component comp = (Component)component;
			componentDTO.setArchived(component.isArchived());
			UUID projectAreaId = comp.getProjectAreaId();
			if (projectAreaId != null) {
				componentDTO.setProjectAreaItemId(projectAreaId.getUuidValue());
				IProjectArea projectArea = (IProjectArea)repositoryItemService.fetchItem(
						IProjectArea.ITEM_TYPE.createItemHandle(projectAreaId, null), new String[] { "name" });
				if (projectArea != null) {
					componentDTO.setProjectAreaName(projectArea.getName());
				}
			}
			Date modified = component.modified();
			if (modified != null) {
				componentDTO.setModified(Long.toString(modified.getTime()));
			}

			IContributorHandle modifiedBy = component.getModifiedBy();
			if (modifiedBy != null) {
				componentDTO.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO((IContributor)repositoryItemService.fetchItem(modifiedBy,
						IRepositoryItemService.COMPLETE)));
			}
			IConfiguration rootStream = qualityManagerConfigurationService.getRootStreamForComponent(component);
			if (rootStream != null) {
				// Passing false leaves out the stream's component, which keeps toComponentDTO and
				// toConfigurationDTO from calling each other without end.
				componentDTO.setRootStream(toConfigurationDTO(rootStream, false));
			}
		}
		return componentDTO;
	}

	/**
	 * Gets the components of a configuration or, without a configuration, of a project area.
	 */
	@Override
	public ComponentDTO[] getFGComponents(ParamsGetConfigurations params)
			throws TeamRepositoryException {
		// A configuration id takes precedence over a project area. With multi-FGC enabled, the
		// components of the configuration's sub-configurations are returned. Otherwise the
		// configuration's own component is returned.
		if (RestUtils.isParameterSet(params.itemId)) {
			IConfigurationHandle configHandle = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(params.itemId, null);
			if (CommonUtils.isMultiFGCEnabled()) {
				return getSubComponentsAggregateConfigQueryResult(configHandle);
			}
			else {
				return getComponentForConfig(configHandle);
			}
		}
		else if (RestUtils.isParameterSet(params.projectArea)) {
			return getSubComponentsProjectAreaQueryResult(params);
		}
		else {
			// A request with neither an item id nor a project area is rejected.
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_4"));
		}
	}

	/**
	 * Gets all configurations and all associated components involved in a global configuration
	 */
	@Override
	public GlobalConfigurationContentsDTO getGlobalConfigurationContents(ParamsGlobalConfigContents params)
			throws TeamRepositoryException {
		IRepositoryItemService itemSvc = getRepositoryItemService();
		IConfigurationManagementRawService cmrVc =
				(IConfigurationManagementRawService)getService(IConfigurationManagementRawService.class);

		// Without a project area the handle is null and is passed to the lookup as null.
		IProjectAreaHandle projectAreaH = RestUtils.isParameterSet(params.projectAreaUUID) ?
				(IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(params.projectAreaUUID, null) : null;

		GlobalConfigurationContentsDTO contents = RestFactory.eINSTANCE.createGlobalConfigurationContentsDTO();
		contents.setUrl(params.gcUrl);

		// The local configurations for the URL drive everything below. Components and project
		// areas are derived from them, never queried on their own.
		IConfigurationHandle[] configurations = cmrVc.getLocalConfigurationHandlesFGC(params.gcUrl, projectAreaH);

		// First add configurations to the Global Configuration
		Set<UUID> components = new HashSet<UUID>();
		List<ConfigurationDTO> configurationDTOs = contents.getConfigurations();
		for (IConfigurationHandle h : configurations) {
			IConfiguration configuration = (IConfiguration)itemSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
			ConfigurationDTO configDto = toMinimalConfigurationDTO(configuration);
			configurationDTOs.add(configDto);
			components.add(configuration.getComponent().getItemId());
		}

		// Add components
		Set<UUID> projectAreas = new HashSet<UUID>();
		List<ComponentDTO> componentDTOs = contents.getComponents();
		for (UUID uuid : components) {
			IItemHandle h = IComponent.ITEM_TYPE.createItemHandle(uuid, null);
			IComponent component = (IComponent)itemSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
			ComponentDTO componentDto = toComponentDTO(component);
			componentDTOs.add(componentDto);
			// HashSet iteration order is unspecified, so components and project areas are not
			// listed in configuration order.
			projectAreas.add(component.getProjectAreaId());
		}

		// Add project areas
		ProjectAreaRepository projectRepository = ProjectAreaRepository.make(getRepositoryItemService());
		List<ProjectAreaDTO> paDTOs = contents.getProjectAreas();
		for (UUID uuid : projectAreas) {
			// Each project area is read with an empty property list and reduced to its name and
			// item id.
			IProjectArea pa = projectRepository.read(ProjectAreas.makeHandle(uuid), new String[] {});
			ProjectAreaDTO paDTO = toProjectAreaDTO(pa);
			paDTOs.add(paDTO);
		}

		return contents;
	}

	private ComponentDTO[] getComponentForConfig(
			IConfigurationHandle configHandle) throws TeamRepositoryException {
		BaseComponentQueryModel.ComponentQueryModel compQueryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		BaseConfigurationQueryModel.ConfigurationQueryModel configQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(compQueryModel);

		// Selects non-archived components that are the component of the configuration whose item
		// id equals the bound argument.
		query.filter(
		 		compQueryModel._exists(configQueryModel, compQueryModel.itemId(),
						configQueryModel.component().itemId(),
						configQueryModel.itemId()._eq(query.newUUIDArg())._and(
								compQueryModel.archived()._isFalse())));

		// The single UUID argument created by newUUIDArg is bound by position from this array.
		Object[] parameters = { configHandle.getItemId() };
		return runComponentDataQuery(compQueryModel, query, parameters);
	}

	private ComponentDTO[] getSubComponentsProjectAreaQueryResult(ParamsGetConfigurations params) throws TeamRepositoryException {
		BaseComponentQueryModel.ComponentQueryModel compQueryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(compQueryModel);
		// The archive filters are exclusive, and the first match wins. isPurged selects components
		// whose archived flag is null. Otherwise isArchived selects archived ones. Otherwise only
		// non-archived ones are kept unless includeArchived is set, which adds no archive filter.
		IPredicate predicate = compQueryModel.projectAreaId()._eq(query.newUUIDArg());
		if (params.isPurged) {
			predicate = predicate._and(compQueryModel.archived()._isNull());
		}
		else if (params.isArchived) {
			predicate = predicate._and(compQueryModel.archived()._isTrue());
		}
		else if (!params.includeArchived) {
			predicate = predicate._and(compQueryModel.archived()._isFalse());
		}
		query.filter(predicate);
		// params.projectArea fills the single UUID argument.
		Object[] parameters = { params.projectArea };
		return runComponentDataQuery(compQueryModel, query, parameters);
	}

	/*
	 * Returns all components involved in this aggregate configuration.
	 */
	private ComponentDTO[] getSubComponentsAggregateConfigQueryResult(
			IConfigurationHandle aggregateConfigHandle) throws TeamRepositoryException {
		BaseComponentQueryModel.ComponentQueryModel compQueryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		BaseConfigurationQueryModel.ConfigurationQueryModel configQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(compQueryModel);

		// Same shape as getComponentForConfig, but it matches the components of the aggregate
		// configuration's sub-configurations instead of its own component.
		query.filter(
		 		compQueryModel._exists(configQueryModel, compQueryModel.itemId(),
						configQueryModel.subconfigurations().component().itemId(),
						configQueryModel.itemId()._eq(query.newUUIDArg())._and(
								compQueryModel.archived()._isFalse())));

		Object[] parameters = { aggregateConfigHandle.getItemId() };
		return runComponentDataQuery(compQueryModel, query, parameters);
	}

	private ComponentDTO[] runComponentDataQuery( BaseComponentQueryModel.ComponentQueryModel compQueryModel, IItemQuery query, Object[] parameters) throws TeamRepositoryException {
		 // distinct stops a component that is reached through several configurations from being
		 // listed twice.
		 query.distinct();

		IQueryService qSvc = (IQueryService)getService(IQueryService.class);
		IRepositoryItemService rSvc = getRepositoryItemService();
		// The first page holds up to 512 handles, and later pages request Integer.MAX_VALUE as
		// their size. The result size from the first page only sets the list's starting capacity.
		IItemQueryPage page = qSvc.queryItems(query, parameters, 512);
		List<ComponentDTO> results = new ArrayList<ComponentDTO>(page.getResultSize());
		do {
			IItem[] items = rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE);
			for (IItem item : items) {
				// Null entries from fetchItems are skipped, so the array can be shorter than the
				// query's result size.
				if (item != null) {
					IComponent component = (IComponent)item;
					results.add(toComponentDTO(component));
				}
			}

			// The loop ends after converting a page that reports no next page.
			if (!page.hasNext())
				break;
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		} while (true);
		return results.toArray(new ComponentDTO[results.size()]);
	}

	@Override
	public int postArchiveConfigurations(ParamsArchive parameters) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(parameters.itemIds)) {
			// An unset itemIds list is rejected before any item is touched.
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_1", new Object[] { "itemIds"} ));
		}

		IQualityManagerConfigurationService qualityManagerConfigurationService =
				(IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);

		int archivedCount = 0;

		// Ids are handled one by one, and the count covers only calls where archiveConfiguration
		// returns true. For example, three ids where the service returns true for two give 2.
		for (String itemId : parameters.itemIds) {
			IConfigurationHandle configurationHandle =
					(IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);

			if (qualityManagerConfigurationService.archiveConfiguration(configurationHandle)) {
				archivedCount++;
			}
		}
		return archivedCount;
	}

	@Override
	public int postArchiveComponents(ParamsArchive parameters) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(parameters.itemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("ConfigurationManagementRestService_1", new Object[] { "itemIds"} ));
		}

		IQualityManagerConfigurationService qualityManagerConfigurationService =
				(IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);

		int archivedCount = 0;

		for (String itemId : parameters.itemIds) {
			IComponentHandle componentHandle =
					(IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);

			// Permissions are checked per component against its own project area. The check uses
			// the component save action with the delete operation and, when redaction is
			// requested, the redact operation.
			IPermissionService permissionService = (IPermissionService)getService(IPermissionService.class);
			IComponent component = (IComponent)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
			IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil.getProjectAreaHandle(component);
			boolean missingDeletePermission = !permissionService.hasPermissionProcessAreaHandle(projectAreaHandle, "com.ibm.rqm.config.mgmt.component.save",
					"delete");
			boolean canRedact = true;
			if (parameters.redact) {
				canRedact = permissionService.hasPermissionProcessAreaHandle(projectAreaHandle, "com.ibm.rqm.config.mgmt.component.save",
						"redact");
			}
			// canRedact starts as true, so missingRedactPermission is false whenever redaction was
			// not requested.
			boolean missingRedactPermission = parameters.redact && !canRedact;

			String msg = null;
			// Picks one message key for the combination of missing permissions. Any missing
			// permission ends the request by throwing.
			if(missingDeletePermission) {
				if (missingRedactPermission) {
					msg = "ConfigurationManagementRestService_error_delete_redact";
				}
				else {
					msg = "ConfigurationManagementRestService_error_delete";
				}
			}
			else if (missingRedactPermission) {
				msg = "ConfigurationManagementRestService_error_redact";
			}
			if (msg != null) {
				throw new TeamRepositoryException(Messages.getClientString(msg));
			}

			// Redaction follows only an archive that returns true. A component the service does
			// not archive is not redacted and is not counted.
			if (qualityManagerConfigurationService.archiveComponent(componentHandle)) {
				archivedCount++;
				if (parameters.redact) {
					qualityManagerConfigurationService.redactComponent(componentHandle);
				}
			}
		}
		return archivedCount;
	}
}
