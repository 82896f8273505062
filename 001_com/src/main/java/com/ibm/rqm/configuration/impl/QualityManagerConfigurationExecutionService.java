/*
 * Runs callables with particular configurations or subconfigurations made active, and queries
 * configurations, baselines and components through the repository query service. Most execute and
 * run methods end in configuration-switching helpers inherited from the superclass, and they
 * differ in how they choose the configuration and subconfiguration. The multi or single FGC mode,
 * read from CommonUtils, decides the query type codes and whether a subcomponent is resolved at
 * all. The two static queries are built once when the class loads; other queries are built on each
 * call, and every result is read across all pages.
 */
package com.ibm.rqm.configuration.impl;

import com.ibm.rqm.common.rest.dto.FGCInfoDTO;
import com.ibm.rqm.common.rest.dto.RestFactory;
import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Provides methods for executing code blocks in the context of configurations.
 */
public class QualityManagerConfigurationExecutionService extends
		AbstractService implements IQualityManagerConfigurationExecutionService {

	/**
	 * Built once at class initialization, so the type code (5 in multi FGC, 1 otherwise) is fixed
	 * by the mode at that moment. It takes three arguments in order: the parent stream handle, the
	 * lower creation time and the upper creation time.
	 */
	private static IItemQuery ALL_BASELINES_FOR_STREAM = createAllBaselinesForStreamQuery();

	/**
	 * Takes a single UUID argument, the project area id, and selects only the item ids of its
	 * components that are not archived, so no full items are loaded.
	 */
	private static IDataQuery ALL_COMPONENT_UUIDS_FOR_PROJECT_AREA = createAllComponentUUIDsForProjectAreaQuery();


	/**
	 * Looks up the {@link IRepositoryItemService} on every call.
	 */
	public IRepositoryItemService getIRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	/**
	 * Looks up the {@link IQueryService} on every call.
	 */
	public IQueryService getIQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}

	/**
	 * Looks up the {@link IServerQueryService} on every call.
	 */
	public IServerQueryService getIServerQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}

	/**
	 * Built anew on each call, so the FGC mode is read at call time: type code 4 in multi FGC, 0
	 * otherwise, and archived configurations are left out. It declares no arguments, which matches
	 * the empty parameter array that runQuery passes.
	 */
	private IItemQuery newItemQueryForAllStreams() {
	    IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        if (CommonUtils.isMultiFGCEnabled()) {
            query.filter(queryModel.type()._eq(4)
                         ._and(queryModel.archived()._isFalse()));
        }
        else {
            query.filter(queryModel.type()._eq(0)
                         ._and(queryModel.archived()._isFalse()));
        }
        return query;
	} 

	/**
	 * Walks each project area from CommonUtils, finds its component ids and then its
	 * configurations. Project areas without components are skipped, so no query is run with an
	 * empty in-list.
	 */
	@Override
	public Map<IConfiguration, IProjectAreaHandle> getAllConfigurations()
			throws TeamRepositoryException {
		Map<IConfiguration, IProjectAreaHandle> configurations = new HashMap<IConfiguration, IProjectAreaHandle>();
		List<IItem> projectAreaItems = CommonUtils.getAllProjectAreas(false,
				getIRepositoryItemService(), getIServerQueryService());
		for (IItem projectAreaItem : projectAreaItems) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectAreaItem
					.getItemHandle();
			List<UUID> componentUuids = getComponentUuids(projectAreaHandle);
			if (!componentUuids.isEmpty()) {
				List<IItem> configurationItems = getConfigurations(componentUuids);
				for (IItem configurationItem : configurationItems) {
					configurations.put((IConfiguration) configurationItem,
							projectAreaHandle);
				}
			}

		}
		return configurations;
	}

	@Override
	public IConfiguration getActiveConfiguration() {
		return (IConfiguration) getTeamServiceContext().getConfiguration();
	}

	@Override
	public <E> E executeWithActiveConfiguration(Callable<E> block,
			IConfiguration configuration) throws TeamRepositoryException {
		return runWithActiveConfiguration(block, configuration);
	}

	/**
	 * Streams are fetched as full items across all pages, and the block runs once per stream, one
	 * after another. Any exception, including a TeamRepositoryException, is wrapped in a new
	 * TeamRepositoryException and ends the loop, so the results already gathered are dropped.
	 */
	@Override
	public <E> Map<IConfigurationHandle, E> executeForAllStreams(
			Callable<E> block) throws TeamRepositoryException {
		Map<IConfigurationHandle, E> resultMap = new HashMap<IConfigurationHandle, E>();
		for (IItem item : fetchAll(runQuery(newItemQueryForAllStreams()))) {
			try {
				IConfiguration configuration = (IConfiguration) item;
				E results = executeWithActiveConfiguration(block, configuration);
				resultMap.put(configuration, results);
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		}
		return resultMap;
	}

	/**
	 * The arguments follow the query's argument order: parent stream, start as the inclusive lower
	 * bound, and the baseline's own creation time as the inclusive upper bound. For example, a
	 * start of 10:00 and a baseline created at 12:00 yield the stream's unarchived baselines
	 * created from 10:00 to 12:00, the given baseline included.
	 */
	@Override
	public List<IItemHandle> getPriorBaselines(IConfiguration baseline,
			Timestamp start) throws TeamRepositoryException {
		IConfigurationHandle stream = baseline.getParent();
		return getConfigurationQueryResults(ALL_BASELINES_FOR_STREAM,
				stream, start, baseline.getCreationTime());
	}

	private static IItemQuery createAllBaselinesForStreamQuery() {
	    IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel =
	        IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
	    IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	    IPredicate predicate = null;
	    if (CommonUtils.isMultiFGCEnabled()) {
	        predicate = queryModel.type()._eq(5);
	    } else {
	        predicate = queryModel.type()._eq(1);
	    }
	    // Each newItemHandleArg or newDateTimeArg call adds a positional argument, so these three
	    // lines fix the order in which callers must pass parent, start and end.
	    predicate = predicate._and(queryModel.parent()._eq(query.newItemHandleArg()));
	    predicate = predicate._and(queryModel.creationTime()._gtOrEq(query.newDateTimeArg()));
	    predicate = predicate._and(queryModel.creationTime()._ltOrEq(query.newDateTimeArg()));
	    predicate = predicate._and(queryModel.archived()._isFalse());
	    query.filter(predicate);
	    return query;
	}

	/**
	 * Returns a data query rather than an item query, so getComponentUuids reads UUIDs straight
	 * from the rows in column 0.
	 */
	private static IDataQuery createAllComponentUUIDsForProjectAreaQuery() {
		IBaseComponentQueryModel.IComponentQueryModel componentQueryModel = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(componentQueryModel);
		IPredicate predicate = componentQueryModel.projectAreaId()
				._eq(dataQuery.newUUIDArg());
		predicate = predicate._and(componentQueryModel.archived()._isFalse());
		dataQuery.filter(predicate);
		dataQuery.select(componentQueryModel.itemId());
		return dataQuery;
	}

	private List<IItemHandle> getConfigurationQueryResults(
			IItemQuery query, Object... parameters)
			throws TeamRepositoryException {

		
		return getItemQueryResultHandles(query, parameters);
	}

	private List<IItemHandle> getItemQueryResultHandles(IItemQuery query,
			Object... parameters) throws TeamRepositoryException {
		IQueryService queryService = getIQueryService();
		// Asks for pages of 2048 handles; CommonUtils then follows the remaining pages so the list
		// covers the whole result.
		IItemQueryPage page = queryService.queryItems(query, parameters, 2048);
		return CommonUtils.getAllItemHandlesForPages(page,
				(IQueryService) getService(IQueryService.class));
	}

	private List<IItem> fetchAll(IItemQueryPage page)
			throws TeamRepositoryException {
		return CommonUtils.getAllItemsForPages(page,
				getIRepositoryItemService(), getIQueryService());
	}

	/**
	 * Passes no parameters, so it only suits queries that declare no arguments, like the one from
	 * newItemQueryForAllStreams.
	 */
	private IItemQueryPage runQuery(IItemQuery query)
			throws TeamRepositoryException {
		IQueryService queryService = getIQueryService();
		return queryService.queryItems(query, new Object[0],
				2048);
	}

	@Override
	public <E> Map<IConfiguration, E> executeForEachConfiguration(
			Callable<E> block, IConfiguration... configurations)
			throws TeamRepositoryException {
		return executeForEachConfigurationInCollection(block,
				Arrays.asList(configurations));
	}

	@Override
	public <E> Map<IConfiguration, E> executeForEachConfigurationInCollection(
			Callable<E> block, Collection<IConfiguration> configurations)
			throws TeamRepositoryException {
		// An initial capacity of twice the size keeps the map from resizing: 10 configurations
		// give a requested capacity of 20, and with the default 0.75 load factor that holds 10
		// entries without rehashing. Configurations that are equal as keys run the block again,
		// and the last result wins.
		Map<IConfiguration, E> resultMap = new HashMap<IConfiguration, E>(
				configurations.size() * 2);
		for (IConfiguration configuration : configurations) {
			try {
				// The block runs with each configuration active in turn; the first failure is
				// wrapped and stops the rest.
				resultMap.put(configuration,
						executeWithActiveConfiguration(block, configuration));
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		}
		return resultMap;
	}

	/**
	 * Fetch a specific item in a given configuration. This is a convenience
	 * method to simplify the job of fetching a single item: the fetch is run
	 * as a block with the given configuration active.
	 */
	public IItem fetchItem(final IConfiguration configuration,
			final IItemHandle itemHandle) throws TeamRepositoryException {
		// A null handle returns null right away, without switching configuration.
		if (itemHandle == null) {
			return null;
		}
		// The service is looked up outside the block and captured as final, so the anonymous
		// Callable only performs the complete fetch while the configuration is active.
		final IRepositoryItemService service = getService(IRepositoryItemService.class);
		return runWithActiveConfiguration(new Callable<IItem>() {

			@Override
			public IItem call() throws Exception {
				return service.fetchItem(itemHandle,
						IRepositoryItemService.COMPLETE);
			}
		}, configuration);
	}

	/**
	 * In multi FGC, return the component of the item's subconfiguration;
	 * otherwise return the active configuration's component.
	 */
	public IComponent getComponent(IItemHandle itemHandle) throws TeamRepositoryException {
	    
	    // In multi FGC the handle must be configuration-aware. Its subconfiguration handle is
	    // resolved, fetched in full, and that configuration's component is fetched. The single FGC
	    // branch ignores itemHandle and uses the active configuration's component.
	    if (CommonUtils.isMultiFGCEnabled()) {
	        if (itemHandle instanceof IConfigurationAwareItemHandle == false) {
	            throw new TeamRepositoryException("Internal Error - IItemHandle must be IConfigurationAwareItemHandle to ask for its component");
	        }
	        IConfigurationAwareRepositoryItemService configrSvc = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
	        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
	        IConfigurationAwareItemHandle configItemH = (IConfigurationAwareItemHandle) itemHandle;
	        IConfigurationHandle subConfigH = configrSvc.getSubconfiguration(configItemH);
	        
	        IConfiguration subConfig = (IConfiguration) rSvc.fetchItem(subConfigH, IRepositoryItemService.COMPLETE); 
	        IComponentHandle componentHandle = subConfig.getComponent();
	        return (IComponent) getService(IRepositoryItemService.class).fetchItem(componentHandle,
	            IRepositoryItemService.COMPLETE);
	    } else {
    		IConfiguration configuration = getTeamServiceContext().getConfiguration();
    		IComponentHandle componentHandle = configuration.getComponent();
    		return (IComponent) getService(IRepositoryItemService.class).fetchItem(componentHandle,
    				IRepositoryItemService.COMPLETE);
	    }
	}

	/**
	 * Finds the subconfiguration of the given aggregate configuration that
	 * belongs to the given component.
	 */
	private IConfiguration getSubconfiguration(
			IConfigurationHandle aggregateConfigurationHandle,
			IComponentHandle subcomponentHandle)
			throws TeamRepositoryException {

		// Both models are the same ROOT. The _exists clause keeps configurations whose item id
		// appears among the subconfigurations of the aggregate matched by the first UUID argument,
		// if that aggregate is not archived.
		BaseConfigurationQueryModel.ConfigurationQueryModel querySubModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		IPredicate predicate = querySubModel._exists(queryModel, querySubModel.itemId(),
		                    queryModel.subconfigurations().itemId(),
				queryModel.itemId()._eq(query.newUUIDArg())
				._and(queryModel.archived()._isFalse()));

		predicate = predicate._and(querySubModel.component().itemId()._eq(query.newUUIDArg()));
		
		query.filter(predicate);
		query.select(queryModel.itemId());
		// The order follows the order in which newUUIDArg was called: aggregate configuration id
		// first, then subcomponent id.
		Object[] parameters = { aggregateConfigurationHandle.getItemId(),
				subcomponentHandle.getItemId() };

		IQueryService qSvc = (IQueryService) getService(IQueryService.class);
		// A page size of 2 is enough to tell one match from several without reading more rows.
		IDataQueryPage page = qSvc.queryData(query, parameters, 2);
		// Exactly one row means it is fetched in full; more than one is an error; no rows fall
		// through to the not-found error.
		if (page.getSize() == 1) {
			UUID itemId = page.getRow(0).getUUID(0);
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			return (IConfiguration) rSvc.fetchItem(
					IConfiguration.ITEM_TYPE.createItemHandle(itemId, null),
					IRepositoryItemService.COMPLETE);
		} else if (page.getSize() > 1) {
			throw new TeamRepositoryException(
					"Internal Error - found component multiple times in the aggregate configuration");
		}
		throw new TeamRepositoryException(
				"Internal Error - component not found in the aggregate configuration");

	}

	/**
	 * In multi FGC with a non-null subcomponent, the matching subconfiguration of the currently
	 * active configuration is found and made active for the block. Otherwise the block is called
	 * directly; a TeamRepositoryException passes through unchanged and other exceptions are
	 * wrapped.
	 */
	@Override
	public <E> E runWithActiveSubcomponent(Callable<E> block,
			IComponent subcomponent) throws TeamRepositoryException {
		if (block == null) {
			throw new IllegalArgumentException("block must not be null");
		}
		if (CommonUtils.isMultiFGCEnabled() && subcomponent != null) {
			IConfiguration configuration = getTeamServiceContext()
					.getConfiguration();
			IConfiguration subconfiguration = getSubconfiguration(
					configuration, subcomponent);

			return (E) runWithActiveSubconfiguration(block, subconfiguration);
		} else {
			try {
				return block.call();
			} catch (TeamRepositoryException e) {
				throw e;
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		}

	}


	@Override
	public <E> E runWithActiveSubcomponentUUID(Callable<E> block,
			UUID subcomponentUUID) throws TeamRepositoryException {

		IComponent subcomponent = null;
		// A null UUID calls the block directly without checking the FGC mode. A non-null UUID
		// always fetches the component, and runWithActiveSubcomponent then decides by the FGC mode
		// whether it is used.
		if (subcomponentUUID == null) {
			try {
				return block.call();
			} catch (TeamRepositoryException e) {
				throw e;
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			IComponentHandle h = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(subcomponentUUID, null);
			subcomponent = (IComponent) getService(IRepositoryItemService.class).fetchItem(h, 
					IRepositoryItemService.COMPLETE);
			return runWithActiveSubcomponent(block, subcomponent);
		}
	}


	/**
	 * The subconfiguration is looked up under the given configuration, not the active one. Only
	 * with a non-null UUID in multi FGC are both activated together; otherwise only the
	 * configuration is made active and the UUID is ignored.
	 */
	@Override
    public <E> E runWithActiveConfigurationAndSubcomponent(
            Callable<E> block,
            IConfiguration configuration,
            UUID subcomponentUUID)
            throws TeamRepositoryException {
	
        if (subcomponentUUID != null && CommonUtils.isMultiFGCEnabled()) {
            IComponentHandle h = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(subcomponentUUID, null);
            IComponent subcomponent = (IComponent) getService(IRepositoryItemService.class).fetchItem(h, 
                    IRepositoryItemService.COMPLETE);
            IConfiguration subconfiguration = getSubconfiguration(
                    configuration, subcomponent);
            return (E) runWithActiveConfigurations(block, configuration, subconfiguration);
        }
        return runWithActiveConfiguration(block, configuration);
    }
	   
    /**
     * Multi FGC takes the context's active subconfiguration and single FGC its configuration;
     * either way that configuration's component is fetched in full.
     */
    @Override
	public IComponent getActiveCreationComponent() throws TeamRepositoryException {
		IConfiguration configuration = null;
		if (CommonUtils.isMultiFGCEnabled()) {
			configuration = getTeamServiceContext().getSubconfiguration();
		} else {
			configuration = getTeamServiceContext().getConfiguration();
		}
		IComponentHandle componentHandle = configuration.getComponent();
		return (IComponent) getService(IRepositoryItemService.class).fetchItem(
				componentHandle, IRepositoryItemService.COMPLETE);
	}
	

	/**
	 * Enablement comes from ISettingsService, not the multi FGC check, and the component comes
	 * from getComponent. So in multi FGC a handle that is not configuration-aware makes this
	 * throw, and a null return means FGC is off.
	 */
	@Override
	public FGCInfoDTO getFGCInfoDTO(final IItemHandle itemHandle)
			throws TeamRepositoryException {
		
		ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
		if (settingsService.isQMFGCEnabled()) {
			FGCInfoDTO dto = RestFactory.eINSTANCE.createFGCInfoDTO();

			IComponent component = getComponent(itemHandle);
			dto.setComponentID(component.getItemId());
			dto.setComponentName(component.getName());
			return dto;
		}
		
		return null;
	}

	/**
	 * For a given project area, looks up an option value for a particular
	 * option field.
	 * 
	 * @param projectAreaHandle
	 *            - the project area handle
	 * @param exclusionOption
	 *            - the option field to get
	 * @return returns true if exclude is set otherwise false
	 */
	@Override
	public boolean getExclusionOption(IProjectAreaHandle projectAreaHandle,
			String exclusionOption) {
		// The project area's option with attribute CONFIGURATION_PREFERENCE holds JSON, and the
		// named key's value is turned into a string and read with Boolean.valueOf. So "TRUE" gives
		// true, while "yes", a missing key or a missing option give false. Lookup and parse errors
		// are logged and also give false.
		Boolean exclude = false;
		try {
			IOptionService optionService = (IOptionService) getService(IOptionService.class);
			IOption option = optionService.getByAttributes(projectAreaHandle,
					null, "CONFIGURATION_PREFERENCE", false);
			if (option != null) {
				JSONObject obj = JSONObject.parse(new StringReader(option
						.getValue()));
				Object value = obj.get(exclusionOption);
				if (value != null) {
					exclude = Boolean.valueOf(value.toString());
				}
			}
		} catch (TeamRepositoryException e) {
			getLog().error(e);
		} catch (IOException e) {
			getLog().error(e);
		}

		return exclude;
	}

	/**
	 * Return the project area for a given IConfigurationHandle.
	 * 
	 * @param configurationHandle
	 * @return the project area handle for a configuration.
	 * @throws TeamRepositoryException
	 */
	@Override
	public IProjectAreaHandle getProjectAreaHandle(
			IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		// Uses the state the handle already carries when present and fetches it otherwise, then
		// fetches the component to reach its project area id.
		IConfiguration configuration = (IConfiguration) configurationHandle
				.getFullState();
		if (configuration == null) {
			configuration = (IConfiguration) getService(
					IRepositoryItemService.class).fetchItem(configurationHandle,
					IRepositoryItemService.COMPLETE);
		}
		IComponent component = (IComponent) getService(
				IRepositoryItemService.class).fetchItem(
						configuration.getComponent(), IRepositoryItemService.COMPLETE);
		return getProjectAreaHandle(component);
	}

	public static IProjectAreaHandle getProjectAreaHandle(IComponent component) {
		// Casts to the internal Component class because the project area id is read from there;
		// the returned handle has a null state id.
		UUID paId = ((Component) component).getProjectAreaId();
		return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				paId, null);
	}

	/**
	 * Reads pages of 512 rows, gathering column 0 of each row, and follows the page token until
	 * hasNext is false. No matches give an empty list.
	 */
	private List<UUID> getComponentUuids(IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		IQueryService queryService = getIQueryService();
		IDataQueryPage dataQueryPage = queryService.queryData(
				ALL_COMPONENT_UUIDS_FOR_PROJECT_AREA, new Object[] { projectAreaHandle.getItemId() },
				512);
		List<UUID> componentUuids = new ArrayList<UUID>();
		while (true) {
			for (int position = 0; position < dataQueryPage.getSize(); ++position) {
				componentUuids.add(dataQueryPage.getRow(position).getUUID(0));
			}
			if (!dataQueryPage.hasNext()) {
				break;
			}
			dataQueryPage = (IDataQueryPage) queryService.fetchPage(
					dataQueryPage.getToken(),
					dataQueryPage.getNextStartPosition(), 512);
		}
		return componentUuids;
	}

	private List<IItem> getConfigurations(List<UUID> componentUuids)
			throws TeamRepositoryException {
		IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = 
		                IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
		List<Object> queryParameters = new ArrayList<Object>();
		// CommonUtils adds query arguments and fills queryParameters in step, which keeps the
		// parameter array in the order the in-list predicate expects.
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(
				queryModel.component().itemId(),
				componentUuids.toArray(new UUID[componentUuids.size()]),
				queryParameters, itemQuery);
		predicate = predicate._and(queryModel.archived()._isFalse());
		itemQuery.filter(predicate);
		IQueryService queryService = getIQueryService();
		IItemQueryPage itemQueryPage = queryService.queryItems(itemQuery,
				queryParameters.toArray(new Object[queryParameters.size()]),
				2048);
		// Every page is read and the items are fetched in full, so the whole matching set is held
		// in memory.
		return CommonUtils.getAllItemsForPages(itemQueryPage,
				getIRepositoryItemService(), getIQueryService());
	}
}
