/*
 * Looks up repository configurations (streams, baselines and subconfigurations) together with
 * their components and project areas, and runs caller-supplied Callable blocks with a chosen
 * configuration active. Discovery goes from project areas, to their non-archived component UUIDs
 * (read through a shared static data query), to the non-archived configurations of those
 * components, and ends in a map from configuration to project area. Execution methods go through
 * executeWithActiveConfiguration or the inherited runWithActiveConfiguration(s). Checked failures
 * are wrapped in TeamRepositoryException, and the first failing block stops the loop. The two
 * static queries are built once and shared by all instances, with their arguments bound on each
 * call.
 */
package com.ibm.rqm.configuration.impl;

import com.ibm.rqm.common.rest.dto.FGCInfoDTO;
import com.ibm.rqm.common.rest.dto.RestFactory;
import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.team.gc.sdk.service.IGlobalConfigurationService;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QualityManagerConfigurationExecutionService extends AbstractService
        implements IQualityManagerConfigurationExecutionService {

    /**
     * Built once when the class loads. Its three arguments are bound in the order they were
     * created: the parent stream handle, the lower creation time and the upper creation time,
     * which matches how getPriorBaselines passes them.
     */
    private static IItemQuery ALL_BASELINES_FOR_STREAM = createAllBaselinesForStreamQuery();
    /**
     * Takes one UUID argument, the project area id. It returns a single itemId column, so each row
     * is read with getUUID(0).
     */
    private static IDataQuery ALL_COMPONENT_UUIDS_FOR_PROJECT_AREA = createAllComponentUUIDsForProjectAreaQuery();

    protected static final Log LOGGER = LogFactory.getLog(QualityManagerConfigurationExecutionService.class);

    /**
     * Each of these three getters looks the service up again through getService on every call
     * instead of caching it.
     */
    public IRepositoryItemService getIRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    public IQueryService getIQueryService() {
        return (IQueryService) getService(IQueryService.class);
    }

    public IServerQueryService getIServerQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    /**
     * The query declares no arguments, so runQuery can bind an empty parameter array.
     */
    private IItemQuery newItemQueryForAllStreams() {
        IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // type 0 selects streams
        query.filter(queryModel.type()._eq(0)._and(queryModel.archived()._isFalse()));
        return query;
    }

    /**
     * Configurations are keyed as returned by the paged item query and are not refetched.
     * HashMap.put means a configuration seen twice keeps the project area of the later project
     * area in the loop.
     */
    public Map<IConfiguration, IProjectAreaHandle> getAllConfigurations() throws TeamRepositoryException {
        Map<IConfiguration, IProjectAreaHandle> configurations = new HashMap<IConfiguration, IProjectAreaHandle>();

        // Loop over all the active project area fetching the components for each project area and then the configuration for each components
        List<IItem> projectAreaItems = CommonUtils.getAllProjectAreas(false, getIRepositoryItemService(), getIServerQueryService());
        for (IItem projectAreaItem : projectAreaItems) {
            // Fetch all the component associated to the project area
            IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectAreaItem.getItemHandle();
            List<UUID> componentUuids = getComponentUuids(projectAreaHandle);
            // An empty list is skipped so that getConfigurations never builds an in-list predicate
            // with no values.
            if (!componentUuids.isEmpty()) {
                // Fetch all the configuration associated to the component previously fetched.
                List<IItem> configurationItems = getConfigurations(componentUuids);
                for (IItem configurationItem : configurationItems) {
                    configurations.put((IConfiguration) configurationItem, projectAreaHandle);
                }
            }
        }

        return configurations;
    }

    /**
     * Same walk as getAllConfigurations, with two differences: each configuration is refetched
     * with COMPLETE state, and baselines are dropped for project areas where the single-stream
     * setting is on. For those project areas only non-baseline configurations remain.
     */
    public Map<IConfiguration, IProjectAreaHandle> getAllOperationalConfigurations() throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService((IRepositoryItemService.class));
        ISettingsService settingsService = (ISettingsService) getService((ISettingsService.class));
        Map<IConfiguration, IProjectAreaHandle> configurations = new HashMap<IConfiguration, IProjectAreaHandle>();

        // Loop over all the active project area fetching the components for each project area and then the configuration for each components
        List<IItem> projectAreaItems = CommonUtils.getAllProjectAreas(false, getIRepositoryItemService(), getIServerQueryService());
        for (IItem projectAreaItem : projectAreaItems) {
            // Fetch all the component associated to the project area
            IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectAreaItem.getItemHandle();
            // Read once per project area, before its components are queried, and then applied to
            // every configuration of that area.
            boolean isSingleStreamEnabled = settingsService.isPLESingleStreamEnabled(projectAreaHandle);
            List<UUID> componentUuids = getComponentUuids(projectAreaHandle);
            if (!componentUuids.isEmpty()) {
                // Fetch all the configuration associated to the component previously fetched.
                List<IItem> configurationItems = getConfigurations(componentUuids);
                for (IItem configurationItem : configurationItems) {
                    // The COMPLETE fetch supplies the full state that isBaseline is read from.
                    IConfiguration config = (IConfiguration) service.fetchItem(configurationItem, IRepositoryItemService.COMPLETE);
                    if (isSingleStreamEnabled && config.isBaseline()) {
                        continue;
                    }
                    configurations.put(config, projectAreaHandle);
                }
            }
        }

        return configurations;
    }

    public IConfiguration getActiveConfiguration() {
        return getTeamServiceContext().getConfiguration();
    }

    public <E> E executeWithActiveConfiguration(Callable<E> block, IConfiguration configuration) throws TeamRepositoryException {
        return runWithActiveConfiguration(block, configuration);
    }

    @Override
    public <E> Map<IConfigurationHandle, E> executeForAllStreams(java.util.concurrent.Callable<E> block) throws TeamRepositoryException {
        Map<IConfigurationHandle, E> resultMap = new HashMap<IConfigurationHandle, E>();
        // runQuery returns only the first page. fetchAll follows the remaining pages and fetches
        // the items.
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
     * Returns handles of non-archived baselines that share this baseline's parent stream and were
     * created from start up to this baseline's creation time, both bounds inclusive. The given
     * baseline meets the upper bound by equality, so it can appear in the result. A start later
     * than its creation time yields an empty list.
     */
    public List<IItemHandle> getPriorBaselines(IConfiguration baseline, Timestamp start) throws TeamRepositoryException {
        IConfigurationHandle stream = baseline.getParent();
        return getConfigurationQueryResults(ALL_BASELINES_FOR_STREAM, stream, start, baseline.getCreationTime());
    }

    private static IItemQuery createAllBaselinesForStreamQuery() {
        IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // type 1 selects baselines
        IPredicate predicate = queryModel.type()._eq(1);
        // Each newXxxArg call adds a positional argument. The order of these predicates fixes the
        // order in which parameters must be passed.
        predicate = predicate._and(queryModel.parent()._eq(query.newItemHandleArg()));
        predicate = predicate._and(queryModel.creationTime()._gtOrEq(query.newDateTimeArg()));
        predicate = predicate._and(queryModel.creationTime()._ltOrEq(query.newDateTimeArg()));
        predicate = predicate._and(queryModel.archived()._isFalse());
        query.filter(predicate);
        return query;
    }

    private static IDataQuery createAllComponentUUIDsForProjectAreaQuery() {
        IBaseComponentQueryModel.IComponentQueryModel componentQueryModel = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
        IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(componentQueryModel);
        // The archived filter restricts the result to active components. select makes the query
        // return only component ids, not whole items.
        IPredicate predicate = componentQueryModel.projectAreaId()._eq(dataQuery.newUUIDArg());
        predicate = predicate._and(componentQueryModel.archived()._isFalse());
        dataQuery.filter(predicate);
        dataQuery.select(componentQueryModel.itemId());
        return dataQuery;
    }

    private List<IItemHandle> getConfigurationQueryResults(IItemQuery query, Object... parameters) throws TeamRepositoryException {
        return getItemQueryResultHandles(query, parameters);
    }

    /**
     * Asks for a first page of 2048 handles. CommonUtils then follows any further pages, so the
     * list holds every match, not just the first page.
     */
    private List<IItemHandle> getItemQueryResultHandles(IItemQuery query, Object... parameters) throws TeamRepositoryException {
        IQueryService queryService = getIQueryService();
        IItemQueryPage page = queryService.queryItems(query, parameters, 2048);
        return CommonUtils.getAllItemHandlesForPages(page, (IQueryService) getService((IQueryService.class)));
    }

    private List<IItem> fetchAll(IItemQueryPage page) throws TeamRepositoryException {
        return CommonUtils.getAllItemsForPages(page, getIRepositoryItemService(), getIQueryService());
    }

    private IItemQueryPage runQuery(IItemQuery query) throws TeamRepositoryException {
        IQueryService queryService = getIQueryService();
        // The empty array matches a query with no declared arguments, such as the stream query.
        return queryService.queryItems(query, new Object[] {}, 2048);
    }

    /**
     * The varargs array is viewed as a list. An empty call returns an empty map without running
     * the block.
     */
    public <E> Map<IConfiguration, E> executeForEachConfiguration(Callable<E> block, IConfiguration... configurations) throws TeamRepositoryException {
        return executeForEachConfigurationInCollection(block, Arrays.asList(configurations));
    }

    public <E> Map<IConfiguration, E> executeForEachConfigurationInCollection(Callable<E> block, Collection<IConfiguration> configurations) throws TeamRepositoryException {
        // Sizing the map at twice the count keeps it under HashMap's default 0.75 load factor, so
        // it never rehashes. For example, 10 configurations request capacity 20, which rounds up
        // to 32 with a threshold of 24. A configuration listed twice runs the block twice but
        // keeps only the last result.
        Map<IConfiguration, E> resultMap = new HashMap<IConfiguration, E>(configurations.size() * 2);
        for (IConfiguration configuration : configurations) {
            try {
                // Any failure, checked or not, is wrapped and stops the loop. Results from earlier
                // configurations are lost.
                resultMap.put(configuration, executeWithActiveConfiguration(block, configuration));
            } catch (Exception e) {
                throw new TeamRepositoryException(e);
            }
        }
        return resultMap;
    }

    /**
     * A null handle returns null without entering any configuration. The service is looked up
     * before the anonymous Callable so that the block can capture it as a final local.
     */
    public IItem fetchItem(final IConfiguration configuration, final IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            return null;
        }
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        return (IItem) runWithActiveConfiguration(new Callable<IItem>() {

            @Override
            public IItem call() throws Exception {
                return service.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            }
        }, configuration);

    }

    /**
     * First tries a plain fetch in the current context. If that yields nothing, it asks which
     * configurations contain the item and refetches the item under the first one returned. The
     * handle must be an IConfigurationAwareItemHandle for the second step, otherwise the cast
     * fails.
     */
    public IItem fetchItemFromAnyConfiguration(IItemHandle itemHandle) throws TeamRepositoryException {
        IItem item = null;
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        try {
            // ItemNotFoundException is deliberately swallowed so that a miss falls through to the
            // configuration search below. Other exceptions still propagate.
            item = (IItem) rSvc.fetchItem(itemHandle, null);
        } catch (ItemNotFoundException nfe) {

        }

        if (item != null) {
            return item;
        }

        List<IConfigurationHandle> configs = ((IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class))
                .getConfigurationsContainingItem((IConfigurationAwareItemHandle) itemHandle, false);

        if (configs == null || configs.size() == 0) {
            // Raised when no configuration contains the item. The message carries the item type
            // name and its UUID.
            throw new ItemNotFoundException("Configuration for " + itemHandle.getItemType().getName() + " itemId not found: " + itemHandle.getItemId().getUuidValue());
        }

        // Only the first configuration in the returned list is used, even when several contain the
        // item.
        IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configs.get(0), IRepositoryItemService.COMPLETE);
        return fetchItem(configuration, itemHandle);
    }

    /**
     * Finds the one configuration listed among the aggregate's subconfigurations whose component
     * matches. Exactly one match returns that configuration fully fetched, and zero or several
     * matches throw.
     */
    private IConfiguration getSubconfiguration(IConfigurationHandle aggregateConfigurationHandle, IComponentHandle subcomponentHandle) throws TeamRepositoryException {
        BaseConfigurationQueryModel.ConfigurationQueryModel querySubModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
        // The exists clause ties the selected configuration id to the subconfiguration ids of the
        // non-archived configuration whose id is the first UUID argument. The next predicate
        // restricts the component id to the second UUID argument.
        IPredicate predicate = querySubModel._exists(queryModel, querySubModel.itemId(), queryModel.subconfigurations().itemId(), queryModel.itemId()
                ._eq(query.newUUIDArg())._and(queryModel.archived()._isFalse()));
        predicate = predicate._and(querySubModel.component().itemId()._eq(query.newUUIDArg()));
        query.filter(predicate);
        query.select(queryModel.itemId());

        // The aggregate id comes first and the component id second, matching the order in which
        // the two UUID arguments were created above.
        Object[] parameters = new Object[] { aggregateConfigurationHandle.getItemId(), subcomponentHandle.getItemId() };

        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        // A page size of 2 is enough to tell one match from several. If two rows come back,
        // getSize is 2 and the duplicate error is thrown.
        IDataQueryPage page = qSvc.queryData(query, parameters, 2);

        if (page.getSize() == 1) {
            UUID itemId = page.getRow(0).getUUID(0);

            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            return (IConfiguration) rSvc.fetchItem(IConfiguration.ITEM_TYPE.createItemHandle(itemId, null), IRepositoryItemService.COMPLETE);
        } else if (page.getSize() > 1) {
            throw new TeamRepositoryException("Internal Error - found component multiple times in the aggregate configuration");
        } else {
            throw new TeamRepositoryException("Internal Error - component not found in the aggregate configuration");
        }
    }

    @Override
    public IComponent getComponent(IItemHandle h) throws TeamRepositoryException {
        IConfiguration configuration = getTeamServiceContext().getConfiguration();
        IComponentHandle componentHandle = configuration.getComponent();
        return (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(componentHandle,
                IRepositoryItemService.COMPLETE);
    }

    @Override
    public <E> E runWithActiveSubcomponent(Callable<E> block, IComponent subcomponent) throws TeamRepositoryException {
        if (block == null) {
            throw new IllegalArgumentException("block must not be null");
        }
        try {
            return block.call();
        } catch (TeamRepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }

    @Override
    public <E> E runWithActiveSubcomponentUUID(Callable<E> block, UUID subcomponentUUID) throws TeamRepositoryException {
        return runWithActiveSubcomponent(block, (IComponent) null);
    }

    /**
     * A null UUID just activates the configuration. Otherwise the component is fetched and its
     * subconfiguration inside the configuration is resolved, and both are made active together.
     * The resolution step throws unless the component appears exactly once.
     */
    public <E> E runWithActiveConfigurationAndSubcomponent(Callable<E> block, IConfiguration configuration, UUID subcomponentUUID) throws TeamRepositoryException {
        if (subcomponentUUID == null) {
            return runWithActiveConfiguration(block, configuration);
        }
        IComponentHandle h = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(subcomponentUUID, null);
        IComponent subcomponent = (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(h, IRepositoryItemService.COMPLETE);
        // The fetched IComponent is passed where an IComponentHandle is expected. Only its item id
        // is used to bind the query.
        IConfiguration subconfiguration = getSubconfiguration(configuration, subcomponent);
        return runWithActiveConfigurations(block, configuration, subconfiguration);
    }

    /**
     * Reads the component from the configuration active in the current service context, so it must
     * run inside a configuration context.
     */
    public IComponent getActiveCreationComponent() throws TeamRepositoryException {
        IConfiguration configuration = getTeamServiceContext().getConfiguration();
        IComponentHandle componentHandle = configuration.getComponent();
        return (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(componentHandle,
                IRepositoryItemService.COMPLETE);
    }

    /**
     * Both the id and the name come from the component of the active configuration, as resolved by
     * getComponent.
     */
    public FGCInfoDTO getFGCInfoDTO(IItemHandle h) throws TeamRepositoryException {
        FGCInfoDTO dto = RestFactory.eINSTANCE.createFGCInfoDTO();
        IComponent component = getComponent(h);
        dto.setComponentID(component.getItemId());
        dto.setComponentName(component.getName());
        return dto;
    }

    /**
     * Reads the project area's CONFIGURATION_PREFERENCE option as JSON text and looks up the
     * requested key. The key's string form goes through Boolean.valueOf, so only "true", in any
     * case, gives true. For example, "TRUE" gives true, while 1 becomes "1" and gives false. A
     * missing option or key gives false, and so does any lookup or parse error, which is logged
     * instead of thrown.
     */
    public boolean getExclusionOption(IProjectAreaHandle projectAreaHandle, String exclusionOption) {
        // Boxed so that Boolean.valueOf can be assigned directly. It is never null, so unboxing at
        // the return cannot throw.
        Boolean exclude = false;
        try {

            IOption option = ((IOptionService) getService((IOptionService.class))).getByAttributes(projectAreaHandle, null, "CONFIGURATION_PREFERENCE", false);

            if (option != null) {
                JSONObject obj = JSONObject.parse(new StringReader(option.getValue()));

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
     * Uses the state already held by the handle when there is one, and fetches the configuration
     * only otherwise. Its component is always fetched to read the project area id.
     */
    public IProjectAreaHandle getProjectAreaHandle(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
        IConfiguration configuration = (IConfiguration) configurationHandle.getFullState();
        if (configuration == null) {
            configuration = (IConfiguration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(configurationHandle,
                    IRepositoryItemService.COMPLETE);
        }
        IComponent component = (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(configuration.getComponent(),
                IRepositoryItemService.COMPLETE);
        return getProjectAreaHandle(component);
    }

    /**
     * Casts to the internal Component class to read the project area id, so any other IComponent
     * implementation causes a ClassCastException. The handle is created without fetching, so the
     * project area's existence is not checked.
     */
    public static IProjectAreaHandle getProjectAreaHandle(final IComponent component) {
        final UUID paId = ((Component) component).getProjectAreaId();
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(paId, null);
    }

    /**
     * Reads component ids in pages of 512 and returns an empty list for a project area with no
     * active components.
     */
    private List<UUID> getComponentUuids(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        IQueryService queryService = getIQueryService();

        IDataQueryPage dataQueryPage = queryService.queryData(ALL_COMPONENT_UUIDS_FOR_PROJECT_AREA, new Object[] { projectAreaHandle.getItemId() }, 512);
        List<UUID> componentUuids = new ArrayList<UUID>();

        while (true) {
            for (int position = 0; position < dataQueryPage.getSize(); position++) {
                componentUuids.add(dataQueryPage.getRow(position).getUUID(0));
            }

            // The loop stops once the current page reports no further pages. Otherwise the next
            // page is requested by token and start position.
            if (!dataQueryPage.hasNext()) {
                break;
            }

            dataQueryPage = (IDataQueryPage) queryService.fetchPage(dataQueryPage.getToken(), dataQueryPage.getNextStartPosition(), 512);
        }
        return componentUuids;
    }

    /**
     * CommonUtils builds an in-list predicate over the component ids and appends the matching
     * bound values to queryParameters. Those values are then passed in that order, so the list
     * must not be reordered between the two calls.
     */
    private List<IItem> getConfigurations(List<UUID> componentUuids) throws TeamRepositoryException {
        IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);

        List<Object> queryParameters = new ArrayList<Object>();
        IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.component().itemId(), componentUuids.toArray(new UUID[componentUuids.size()]), queryParameters,
                itemQuery);
        predicate = predicate._and(queryModel.archived()._isFalse());
        itemQuery.filter(predicate);

        // The first page holds up to 2048 configurations. getAllItemsForPages follows the rest and
        // fetches the items.
        IItemQueryPage itemQueryPage = getIQueryService().queryItems(itemQuery, queryParameters.toArray(new Object[queryParameters.size()]), 2048);
        return CommonUtils.getAllItemsForPages(itemQueryPage, getIRepositoryItemService(), getIQueryService());
    }

    /**
     * Returns true only when the global configuration service reports that the URL is a global
     * configuration URL. An HTTP failure reaching the service is logged at info level, and any
     * other repository error at error level. In both cases the method returns false instead of
     * throwing.
     */
    public boolean isGlobalConfigurationURL(String url) throws TeamRepositoryException {
        IGlobalConfigurationService gcSdkService = (IGlobalConfigurationService) getService(IGlobalConfigurationService.class);
        try {
            return gcSdkService.isGlobalConfigurationURL(url);
        } catch (JfsHttpException e) {
            LOGGER.info(String.format("Unable to contact GC Service to valid GC Context: %s, Reason: %s", url, e.getMessage()));
        } catch (TeamRepositoryException tre) {
            // Any other generic TeamRepositoryException.
            LOGGER.error(String.format("Error occurred while validating GC Context: %s, Reason: %s", url, tre.getMessage()));
        }

        return false;
    }
}
