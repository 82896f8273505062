/*
 * Creates, modifies, archives and redacts quality-management components, streams and baselines,
 * answers queries about them, and keeps the per-project and per-user default stream records. Most
 * changes wrap the item in a ConfigurationSaveParameter and an operation object. The operation is
 * either run directly when override is set, or passed to the project area's server process through
 * adviseAndExecute, and a TRS created, modified or archived event is then recorded. When
 * CommonUtils.isMultiFGCEnabled is true, top-level creation switches to aggregated streams and
 * baselines, and PLE single-stream mode blocks component and stream changes. Asynchronous stream
 * creation runs on a three-thread pool that exists only between activate and deactivate, and its
 * progress is tracked through StreamCreationMonitor entries in a shared map.
 */
package com.ibm.rqm.configmanagement.service.internal;

import com.ibm.rqm.common.service.BasePagedSearchService;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.service.util.StreamOptions;
import com.ibm.rqm.configmanagement.common.IConfigurationDefault;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.configmanagement.service.StreamCreationMonitor;
import com.ibm.rqm.configmanagement.service.StreamCreationParticipantRegistry;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class QualityManagerConfigurationService extends
		BasePagedSearchService implements IQualityManagerConfigurationService,
		IDefaultConfigurationProvider {

	/**
	 * Wrapped around escaped search text on both sides so that _ignoreCaseLike matches anywhere in
	 * the value; for example the name filter "abc" is bound as "%abc%".
	 */
	private static final String PERCENT = "%"; //$NON-NLS-1$

	/**
	 * Built once when the class loads; getQueryFieldMap hands out this same instance, so every
	 * caller sees and shares the same map.
	 */
	private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();
	/**
	 * Monitors are keyed by their id; the map is shared between request threads and pool threads
	 * and is accessed while holding its own lock.
	 */
	private HashMap<UUID, StreamCreationMonitor> monitors = new HashMap<UUID, StreamCreationMonitor>();

	/**
	 * Receives each stream creation step at debug level and creation failures at error level.
	 */
	private static final Logger LOG = Logger.getLogger("com.ibm.rqm.stream.creation"); //$NON-NLS-1$

	/**
	 * Assigned in activate and shut down in deactivate; internalCreateStreamAsync submits to it,
	 * so async creation only works while the service is active.
	 */
	private ExecutorService executer;

	/**
	 * Keys are lower-cased with Locale.ROOT so lookups do not depend on the server locale. For
	 * example "componentName" is stored as "componentname" and maps to the component's name field,
	 * and the model's name and creation time attribute names map to the configuration's own name
	 * and creationTime fields.
	 */
	final private static HashMap<String, IField> initQueryFieldMap() {
		final IBaseConfigurationQueryModel.IConfigurationQueryModel model = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		HashMap<String, IField> queryFields = new HashMap<String, IField>();
		queryFields.put(VvcmodelPackage.eINSTANCE.getConfiguration_Name()
				.getName().toLowerCase(Locale.ROOT), model.name());

		queryFields.put("parentName".toLowerCase(Locale.ROOT),
				model.parent().name());

		queryFields.put(VvcmodelPackage.eINSTANCE.getConfiguration_CreationTime().getName().toLowerCase(Locale.ROOT),
				model.creationTime());
		queryFields.put("componentName".toLowerCase(Locale.ROOT),
				model.component().name());
		return queryFields;
	}

	/**
	 * The base service is activated first. The fixed pool of three threads then caps concurrent
	 * asynchronous stream creations at three, and further submissions wait in the pool's queue.
	 */
	@Override
	protected void activate() {
		super.activate();
		executer = Executors.newFixedThreadPool(3);
	}

	/**
	 * shutdown lets creations already submitted run to completion but rejects new ones, so
	 * internalCreateStreamAsync fails after this point.
	 */
	@Override
	protected void deactivate() {
		super.deactivate();
		executer.shutdown();
	}

	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}

	/**
	 * Thrown when an operation is not supported in single stream mode.
	 */
	private static class NotValidInSingleStreamModeException extends
			TeamRepositoryException {

		private static final long serialVersionUID = 1L;

		public NotValidInSingleStreamModeException(String message) {
			super(message);
		}

	}

	/**
	 * The single-stream check comes first, so nothing is created when the mode forbids it. The
	 * component is created through process advice (override false). Its stream working copy, named
	 * with the component's default stream name, is then created in a separate runInTransaction
	 * step with override true, so only that stream step bypasses advice. If the stream step fails,
	 * the component already exists and its created event has already been sent.
	 */
	@Override
	public IComponent createComponent(IProjectArea projectArea,
			String compName, String compDescription)
			throws TeamRepositoryException {
		
		// check single mode
		ISettingsService settingsSvc = getService(ISettingsService.class);
		if (settingsSvc.isPLESingleStreamEnabled(projectArea)) {
			throw new NotValidInSingleStreamModeException(
					"Component creation not supported");
		}
		
		// create component
		IComponent subComponent = createFGComponent(projectArea, compName,
				compDescription, false);

		IConfiguration subStreamWC = ConfigurationItemUtil
				.createConfiguration(
						ConfigurationItemUtil
								.getDefaultStreamNameForComponent(subComponent),
						null, getPublicRepositoryURL());

		// create sub root stream
		internalCreateSubRootStream(subComponent, subStreamWC, projectArea,
				true);

		return subComponent;
	}

	@Override
	public IComponent updateComponent(IComponent workingCopy)
			throws TeamRepositoryException {

		// The project area is resolved from the component's own handle through
		// ProjectAreaRepository rather than from a configuration, because a component is not a
		// configuration.
		ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(
				workingCopy);

		ProjectAreaRepository projectRepository = ProjectAreaRepository
				.make(getRepositoryItemService());
		IProjectAreaHandle projectAreaH = ConfigurationItemUtil
				.getProjectAreaHandle(workingCopy);
		IProjectArea projectArea = projectRepository.read(projectAreaH);

		ComponentManagementOperation operation = new ModifyComponentOperation(
				saveParam, projectArea, this);
		// Advice may reject the change by throwing; in that case no modified event is emitted.
		adviseAndExecute(operation);

		IComponent result = operation.getOperationResult();

		getTRSEventService().createItemModifiedEvent(result, projectArea);

		return result;
	}

	
	/**
	 * In multi-FGC mode the UUIDs in subConfigAdded become handles with no state id and are
	 * appended directly to the caller's working copy before saving. The stream is created as a
	 * root aggregate under the first component returned for the project area, so that mode needs
	 * at least one existing component. Otherwise the single-stream check applies and a plain root
	 * stream is created through internalCreateRootStream.
	 */
	@Override
	public IConfiguration createRootStream(IConfiguration streamWorkingCopy,
			IProjectArea projectArea, UUID[] subConfigAdded) throws TeamRepositoryException {

		IConfiguration rootConfig = null;
		
		// Multi FGC
		if (CommonUtils.isMultiFGCEnabled()) {
			// multi sub configuration

			// get all components
			IComponent[] components = getComponentsForProjectArea(projectArea);

			// add sub configuration
			if (subConfigAdded != null && subConfigAdded.length > 0) {
				List<IConfigurationHandle> subConfigs = streamWorkingCopy
						.getSubconfigurations();
				for (UUID subConfig : subConfigAdded) {
					IConfigurationHandle newSubConfigH = (IConfigurationHandle) IConfiguration.ITEM_TYPE
							.createItemHandle(subConfig, null);
					// Appends to the working copy's live subconfiguration list, so the caller's
					// object is changed as well.
					subConfigs.add(newSubConfigH);
				}
			}
			// create sub aggregation stream
			rootConfig = internalCreateRootAggregatedStream(streamWorkingCopy,
					projectArea, components[0], false);

		} else {
			// single sub configuration

			// check single mode
			ISettingsService settingsSvc = getService(ISettingsService.class);
			if (settingsSvc.isPLESingleStreamEnabled(projectArea)) {
				throw new NotValidInSingleStreamModeException(
						"Stream creation not supported");
			}

			// create stream
			rootConfig = internalCreateRootStream(streamWorkingCopy,
					projectArea, false);
		}
		return rootConfig;
	}

	@Override
	public IConfiguration createSubRootStream(IComponent component,
			IConfiguration streamWorkingCopy, IProjectArea projectArea)
			throws TeamRepositoryException {
		// Goes through process advice, unlike the override path used by createComponent.
		return internalCreateSubRootStream(component, streamWorkingCopy,
				projectArea, false);
	}

	/**
	 * Override runs each operation directly without process advice; getPrimordialStream uses this
	 * to bootstrap a project that has no configurations yet. In multi-FGC mode this builds the
	 * whole initial set of aggregate and sub streams; otherwise it creates one root stream with
	 * the project's default stream name.
	 */
	public IConfiguration createRootStreamWithOverride(IProjectArea projectArea)
			throws TeamRepositoryException {
		
		// Multi FGC
		if (CommonUtils.isMultiFGCEnabled()) {
			// overridden? = true
			return internalCreateInitialMultiFGCStreams(projectArea, true);
		} else {
			IConfiguration stream = ConfigurationItemUtil.createConfiguration(
					ConfigurationItemUtil.getDefaultStreamName(projectArea),
					null, getPublicRepositoryURL());
			return internalCreateRootStream(stream, projectArea, true);
		}
	}

	/**
	 * Multi-stream must be enabled before anything else is checked. An aggregated creation
	 * operation is chosen only for a top-level stream in multi-FGC mode. Sub-streams, and all
	 * streams outside multi-FGC mode, also pass the single-stream check. The method returns
	 * nothing, so callers cannot get the new stream from this call.
	 */
	@Override
	public void createStreamAsync(IConfiguration streamWorkingCopy,
			IConfigurationHandle parentBaseline, boolean isSubStream)
			throws TeamRepositoryException {
		
		ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(
				streamWorkingCopy, parentBaseline);

		IProjectArea projectArea = getProjectArea(parentBaseline);
		assertMultiStreamEnabled(projectArea);

		ConfigurationManagementOperation operation = null;
		// The parent baseline doubles as the source for the project area, so it must resolve to a
		// project area through the execution service.
		if (CommonUtils.isMultiFGCEnabled() && !isSubStream) { 
			// isMultiFGCEnabled
			// !isSubStream
			operation = new AggregatedStreamCreationOperation(
					saveParam, projectArea, this);
		} else {
			// singStream
			// check single mode
			ISettingsService settingsSvc = getService(ISettingsService.class);
			if (settingsSvc.isPLESingleStreamEnabled(projectArea)) {
				throw new NotValidInSingleStreamModeException(
						"Stream creation not supported");
			}

			operation = new StreamCreationOperation(
					saveParam, projectArea, this);
		}
		adviseAndExecute(operation);
	}

	/**
	 * isSubBaseline picks a plain baseline operation even in multi-FGC mode. override runs the
	 * operation directly with null arguments and skips process advice; otherwise advice may veto
	 * by throwing before any event is sent.
	 */
	@Override
	public IConfiguration createBaseline(IConfiguration baselineWorkingCopy,
			IConfigurationHandle parentStream, boolean isSubBaseline,
			boolean override) throws TeamRepositoryException {
		
		IConfiguration result = null;
		
		ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(
				baselineWorkingCopy, parentStream);
		
		IProjectArea projectArea = getProjectArea(parentStream);

		ConfigurationManagementOperation operation = null;
		if (CommonUtils.isMultiFGCEnabled() && !isSubBaseline) {
			operation = new AggregatedBaselineCreationOperation(
					saveParam, projectArea, this);
		} else {
			operation = new BaselineCreationOperation(
					saveParam, projectArea, this);
		}
		
		if (override) {
			operation.run(null, null);
		} else {
			adviseAndExecute(operation);
		}
		
		result = (IConfiguration) operation.getOperationResult();
		
		getTRSEventService().createItemCreatedEvent(result, projectArea);
		
		return result;
	}

	/**
	 * The operation type is chosen from the stored item: streams and aggregate streams use
	 * ModifyStreamOperation, and every other configuration is treated as a baseline.
	 */
	@Override
	public IConfiguration updateConfiguration(IConfiguration workingCopy)
			throws TeamRepositoryException {
		
		ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(
				workingCopy);
		
		IProjectArea projectArea = getProjectArea(workingCopy);
		
		ModifyConfigurationOperation operation = isStreamOperation(workingCopy) ? 
				new ModifyStreamOperation(saveParam, projectArea, this) : 
				new ModifyBaselineOperation(saveParam, projectArea, this);
		
		adviseAndExecute(operation);
		
		IConfiguration result = operation.getOperationResult();
		
		getTRSEventService().createItemModifiedEvent(result, projectArea);

		return result;
	}

	/**
	 * Returns false with no change and no event when the configuration is already archived. If the
	 * handle carries no state, the full item is fetched first. Only streams are blocked in
	 * single-stream mode, so baselines can still be archived there.
	 */
	@Override
	public boolean archiveConfiguration(IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		ITrsEventService trsEventService = getTRSEventService();
		
		IConfiguration configuration = (IConfiguration) configurationHandle
				.getFullState();
		if (configuration == null){
			configuration = (IConfiguration) repositoryItemService.fetchItem(
				configurationHandle, IRepositoryItemService.COMPLETE);
		}
		
		if (configuration.isArchived()) {
			return false;
		}
		
		ConfigurationSaveParameter configurationSaveParameter = new ConfigurationSaveParameter(
				configuration);
		
		IProjectArea projectArea = getProjectArea(configurationHandle);

		ArchiveConfigurationOperation archiveConfigurationOperation = null;
		if (isStreamOperation(configurationHandle)) {
			// check single mode
			ISettingsService settingsSvc = getService(ISettingsService.class);
			if (settingsSvc.isPLESingleStreamEnabled(projectArea)) {
				throw new NotValidInSingleStreamModeException(
						"Stream archive not supported");
			}
			
			archiveConfigurationOperation = new ArchiveStreamOperation(
					configurationSaveParameter, projectArea, this);
		} else {
			archiveConfigurationOperation = new ArchiveBaselineOperation(
					configurationSaveParameter, projectArea, this);
		}
		adviseAndExecute(archiveConfigurationOperation);

		trsEventService.createItemArchivedEvent(
				archiveConfigurationOperation.getOperationResult(),
				projectArea);
		
		return true;
	}

	/**
	 * Each call returns a new handler bound to this service; the raw cast adapts it to the generic
	 * return type.
	 */
	public PurgeHandler<IConfiguration> getPurgeHandler() {
		return (PurgeHandler) new ConfigurationPurgeHandler(this);
	}

	public RestoreHandler<IConfiguration> getRestoreHandler() {
		return (RestoreHandler) new ConfigurationRestoreHandler(this);
	}

	/**
	 * Returns false when the component is already archived. After the archive operation, an
	 * archive event is also sent for each configuration that the configuration management service
	 * reports as implicitly archived with the component, so TRS consumers see those configurations
	 * disappear too. These events are keyed by the project area handle, not the full project area.
	 */
	@Override
	public boolean archiveComponent(IComponentHandle componentHandle)
			throws TeamRepositoryException {
		
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		ITrsEventService trsEventService = getTRSEventService();
		
		IComponent component = (IComponent) componentHandle.getFullState();
		if (component == null){
			component = (IComponent) repositoryItemService.fetchItem(
					componentHandle, IRepositoryItemService.COMPLETE);
		}
		
		if (component.isArchived())
			return false;
		
		ConfigurationSaveParameter componentSaveParameter = new ConfigurationSaveParameter(
				component);
		
		IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil
				.getProjectAreaHandle(component);
		
		// check single mode
		ISettingsService settingsSvc = getService(ISettingsService.class);
		if (settingsSvc.isPLESingleStreamEnabled(projectAreaHandle)) {
			throw new NotValidInSingleStreamModeException(
					"Component archive not supported");
		}
		
		ProjectAreaRepository projectRepository = ProjectAreaRepository.make(getRepositoryItemService());
		IProjectArea projectArea = projectRepository.read(projectAreaHandle);
		
		ArchiveComponentOperation archiveComponentOperation = new ArchiveComponentOperation(
				componentSaveParameter, projectArea, this);
		adviseAndExecute(archiveComponentOperation);
		
		IComponent archivedComponent = archiveComponentOperation.getOperationResult();

		trsEventService.createItemArchivedEvent(archivedComponent,
				projectAreaHandle);

		for (IConfigurationHandle implicitlyArchivedConfiguration : getConfigMgmtService()
				.getImplicitlyArchivedConfigurations(archivedComponent)) {
			trsEventService.createItemArchivedEvent(
					implicitlyArchivedConfiguration, projectAreaHandle);
		}
		
		return true;
	}

	/**
	 * Unlike archiveComponent, this does no already-redacted check and sends no TRS event. It
	 * returns true whenever the advised operation completes without throwing, and blocks only in
	 * single-stream mode.
	 */
	@Override
	public boolean redactComponent(IComponentHandle componentHandle)
			throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		IComponent component = (IComponent) componentHandle.getFullState();
		
		if (component == null){
			component = (IComponent) repositoryItemService.fetchItem(
					componentHandle, IRepositoryItemService.COMPLETE);
		}
		
		ConfigurationSaveParameter componentSaveParameter = new ConfigurationSaveParameter(
				component);
		
		IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil
				.getProjectAreaHandle(component);
		
		// check single mode
		ISettingsService settingsSvc = getService(ISettingsService.class);
		if (settingsSvc.isPLESingleStreamEnabled(projectAreaHandle)) {
			throw new NotValidInSingleStreamModeException(
					"Component redaction not supported");
		}
		
		ProjectAreaRepository projectRepository = ProjectAreaRepository.make(getRepositoryItemService());
		IProjectArea projectArea = projectRepository.read(projectAreaHandle);
		
		RedactComponentOperation redactComponentOperation = new RedactComponentOperation(
				componentSaveParameter, projectArea, this);
		adviseAndExecute(redactComponentOperation);

		return true;
	}

	/**
	 * Treats both plain and aggregate streams as streams. The item is fetched in full only when
	 * the handle holds no state.
	 */
	private boolean isStreamOperation(IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		IConfiguration configuration = (IConfiguration) configurationHandle
				.getFullState();
		if (configuration == null) {
			configuration = (IConfiguration) getRepositoryItemService()
					.fetchItem(configurationHandle,
							IRepositoryItemService.COMPLETE);
		}
		return configuration.isStreamOrAggregateStream();
	}

	/**
	 * Returns the requested configuration context URI only when it is a valid URL that does not
	 * contain the UUID of the active local configuration. For example, a URI that embeds the
	 * active configuration's UUID names that local configuration, so null is returned. An invalid
	 * or missing URI also yields null.
	 */
	public String getGobalConfigurationUri() {
		String globalConfigurationUri = TeamServiceContext.getCurrent()
				.getRequestedConfigurationContextUri();
		if (URLUtil.isValidUrl(globalConfigurationUri)) {
			IConfiguration localConfiguration = getActiveConfiguration();
			if (localConfiguration == null
					|| !globalConfigurationUri.contains(localConfiguration
							.getItemId().getUuidValue()))
				return globalConfigurationUri;
		}
		return null;
	}

	/**
	 * Bound to the current TeamServiceContext, so each request thread has its own active
	 * configuration.
	 */
	public IConfiguration getActiveConfiguration() {
		return TeamServiceContext.getCurrent().getConfiguration();
	}

	/**
	 * Affects only the current thread's context; background tasks need a duplicated context to see
	 * it.
	 */
	public void setActiveConfiguration(IConfiguration configuration) {
		TeamServiceContext.getCurrent().setConfiguration(configuration);
	}

	public IConfiguration[] getStreams() throws TeamRepositoryException {
		return getConfigurationQueryResults(ConfigurationQuery.ALL_STREAMS);
	}

	/**
	 * A project with no components returns an empty array before any query is built. The query
	 * builder fills queryParams in the order it creates its arguments, and they are passed
	 * positionally in that order.
	 */
	public IConfiguration[] getStreamsForProjectArea(
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID[] components = getComponentUUIDs(projectArea);

		if (components.length == 0)
			return new IConfiguration[0];

		List<Object> queryParams = new ArrayList<Object>();
		
		IItemQuery query = ConfigurationQuery.createStreamsForProjectAreaQuery(
				components, queryParams);
		return getConfigurationQueryResults(query,
				queryParams.toArray(new Object[queryParams.size()]));
	}

	/**
	 * Returns the first matching stream, or null when the component has none.
	 */
	@Override
	public IConfiguration getRootStreamForComponent(IComponent component)
			throws TeamRepositoryException {

		return getConfigurationQueryResult(
				ConfigurationQuery.ROOT_STREAM_FOR_COMPONENT, component);
	}

	public IConfiguration[] getStreamsForComponent(IComponent component)
			throws TeamRepositoryException {
		return getConfigurationQueryResults(
				ConfigurationQuery.STREAMS_FOR_COMPONENT, component);
	}

	public IConfiguration[] getConfigurations() throws TeamRepositoryException {
		return getConfigurationQueryResults(ConfigurationQuery.ALL_CONFIGURATIONS);
	}

	@Override
	public IConfiguration[] getConfigurationsForProjectArea(
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		UUID[] components = getComponentUUIDs(projectArea);

		if (components.length == 0)
			return new IConfiguration[0];

		List<Object> queryParams = new ArrayList<Object>();
		IItemQuery query = ConfigurationQuery
				.createAllConfigurationsForProjectAreaQuery(components,
						queryParams);
		return getConfigurationQueryResults(query,
				queryParams.toArray(new Object[queryParams.size()]));
	}

	public IConfiguration[] getConfigurationsForComponent(IComponent component)
			throws TeamRepositoryException {

		return getConfigurationQueryResults(
				ConfigurationQuery.CONFIGURATIONS_FOR_COMPONENT, component);
	}

	/**
	 * Queries by the configuration's component, not by the configuration itself, so baselines of
	 * every stream of that component are returned.
	 */
	public IConfiguration[] getBaselinesForComponent(IConfiguration configuration)
			throws TeamRepositoryException {
		return getConfigurationQueryResults(
				ConfigurationQuery.BASELINES_FOR_COMPONENT, configuration.getComponent());
	}
	
	public IConfiguration[] getBaselinesForConfiguration(
			IConfiguration configuration) throws TeamRepositoryException {
		return getConfigurationQueryResults(
				ConfigurationQuery.ALL_BASELINES_FOR_STREAM, configuration);
	}

	public IComponent[] getComponents() throws TeamRepositoryException {
		return getComponentQueryResults(ConfigurationQuery.ALL_COMPONENTS);
	}

	/**
	 * Loads every page, 2048 handles at a time, and keeps only the item ids in the order the query
	 * returned them.
	 */
	@Override
	public UUID[] getAllChildrenOfConfiguration(UUID parent)
			throws TeamRepositoryException {

		final IQueryService qSvc = getService(IQueryService.class);
		IItemQueryPage page = qSvc.queryItems(
				ConfigurationQuery.ALL_CHILDREN_OF_PARENT,
				new Object[] { parent }, 2048);

		List<IItemHandle> list = CommonUtils.getAllItemHandlesForPages(page, qSvc);
		UUID[] configs = new UUID[list.size()];
		for (int i = 0; i < list.size(); i++) {
			configs[i] = list.get(i).getItemId();
		}
		return configs;

	}

	/**
	 * Builds a query on the fly with three filters: parent equal to the given handle, creation
	 * time strictly before the timestamp when one is given, and not archived. Results are sorted
	 * newest first. Parameters must be added in the same order the arguments are created, parent
	 * first and then timestamp. A null timestamp means no cutoff, so every non-archived child is
	 * returned.
	 */
	public List<IItemHandle> getChildrenDescendingOrderedByCreationTime(
			IConfigurationHandle parentConfiguration,
			Timestamp olderThanTimestamp) throws TeamRepositoryException {
		
		IQueryService queryService = getService(IQueryService.class);

		final IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;

		IPredicate predicate;
		List<Object> parameters = new ArrayList<Object>();
		
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);

		predicate = queryModel.parent()._eq(query.newItemHandleArg());
		parameters.add(parentConfiguration);

		if (olderThanTimestamp != null) {
			predicate = predicate._and(queryModel.creationTime()._lt(
					query.newDateTimeArg()));
			parameters.add(olderThanTimestamp);
		}

		predicate = predicate._and(queryModel.archived()._isFalse());
		query.filter(predicate);

		query.orderByDsc(queryModel.creationTime());

		return CommonUtils.getAllItemHandlesForPages(queryService.queryItems(query,
				parameters.toArray(new Object[parameters.size()]),
				2048), queryService);
	}

	/**
	 * Matches on the project area's UUID only, so the handle need not carry state.
	 */
	@Override
	public IComponent[] getComponentsForProjectArea(
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		return getComponentQueryResults(
				ConfigurationQuery.ALL_COMPONENTS_FOR_PROJECT_AREA, projectArea
						.getItemId());
	}

	/**
	 * Resolves the handle through the execution service, then reads the full project area item.
	 */
	@Override
	public IProjectArea getProjectArea(IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		ProjectAreaRepository projectRepository = ProjectAreaRepository
				.make(getRepositoryItemService());
		IProjectAreaHandle projectAreaHandle = getProjectAreaHandle(configurationHandle);
		return projectRepository.read(projectAreaHandle);
	}

	public IProjectAreaHandle getProjectAreaHandle(
			IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		IQualityManagerConfigurationExecutionService qmceSvc = getService(IQualityManagerConfigurationExecutionService.class);
		return qmceSvc.getProjectAreaHandle(configurationHandle);
	}

	/**
	 * The default is the contributor's own default if present, otherwise the project-wide one (see
	 * getConfigurationDefault). Null is returned when neither exists or when the configuration it
	 * points to has been deleted.
	 */
	@Override
	public IConfiguration getDefaultStream(IProjectAreaHandle projectArea,
			IContributorHandle contributor) throws TeamRepositoryException {

		IConfigurationDefault configDefault = getConfigurationDefault(
				projectArea, contributor);
		if (configDefault == null)
			return null;

		IConfigurationHandle configurationHandle = configDefault
				.getConfiguration();
		IRepositoryItemService itemService = getRepositoryItemService();
		if (!itemService.itemExists(configurationHandle))
			return null; // return null if the default doesn't exist any more.
		return (IConfiguration) itemService.fetchItem(configurationHandle,
				IRepositoryItemService.COMPLETE);
	}

	/**
	 * Double-checked bootstrap: the first query runs without a lock, then the query is repeated
	 * while holding this service's monitor. Initial streams are created with override only if
	 * there is still no project default and the project has no configurations at all. That newly
	 * created stream is returned directly. If configurations exist but no default does, the result
	 * is null.
	 */
	@Override
	public IConfiguration getPrimordialStream(IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		IConfigurationDefault configDefault = getPrimordialConfigurationDefault(projectArea);
		IProjectArea pa;
		if (configDefault == null) {
			synchronized (this) {
				configDefault = getPrimordialConfigurationDefault(projectArea);
				if (configDefault == null) {
					if (getConfigurationsForProjectArea(projectArea).length == 0) {
						pa = ProjectAreaRepository
								.make(getRepositoryItemService()).read(
										projectArea);
						return createRootStreamWithOverride(pa);
					}
				}
			}
		}
		if (configDefault == null)
			return null;

		IConfigurationHandle configurationHandle = configDefault
				.getConfiguration();
		IRepositoryItemService itemService = getRepositoryItemService();
		if (!itemService.itemExists(configurationHandle))
			return null; // return null if the default doesn't exist any more.
		return (IConfiguration) itemService.fetchItem(configurationHandle,
				IRepositoryItemService.COMPLETE);
	}

	/**
	 * The bucket key combines the project area and contributor, so concurrent saves for the same
	 * pair are serialised while other pairs proceed. The runnable may run again on retry, and
	 * saveDefaultStream re-reads the current default each time, so a retry works on fresh state.
	 */
	@Override
	public void saveDefaultStreamWithBucketLock(
			final IConfigurationHandle configuration,
			final IContributorHandle contributor, final URL globalConfigUrl)
			throws TeamRepositoryException {

		final IProjectArea projectArea = getProjectArea(configuration);

		final String bucketLockString = getBucketLockKey(projectArea,
				contributor);

		final IBucketLockService lockSvc = getService(IBucketLockService.class);

		ITransactionRunnable<Boolean> transactionWrapperRetry = new ITransactionRunnable<Boolean>() {
			public Boolean run() throws TeamRepositoryException {
				saveDefaultStream(configuration, contributor, globalConfigUrl);
				return true;
			}
		};

		lockSvc.runInTransactionSWithRetry(transactionWrapperRetry,
				projectArea, IConfigurationDefault.ITEM_TYPE.getName(),
				bucketLockString);
	}

	/**
	 * A new default item is created when none exists. One is also created when a contributor is
	 * given but the match found is the project-wide default, which has a null contributor. Without
	 * this, a user's choice would overwrite the project default. The global configuration URL is
	 * set only on new items; an existing default keeps its URL. The save needs an enclosing
	 * transaction.
	 */
	public void saveDefaultStream(IConfigurationHandle configuration,
			IContributorHandle contributor, URL globalConfigUrl)
			throws TeamRepositoryException {
		IProjectArea projectArea = getProjectArea(configuration);
		IConfigurationDefault configurationDefault = getConfigurationDefault(
				projectArea, contributor);
		if (configurationDefault == null
				|| (contributor != null && configurationDefault
						.getContributor() == null)) {
			configurationDefault = (IConfigurationDefault) IConfigurationDefault.ITEM_TYPE
					.createItem();
			configurationDefault.setProjectArea(projectArea);
			configurationDefault.setContributor(contributor);
			if (globalConfigUrl != null) {
				configurationDefault
						.setGlobalConfigUrl(globalConfigUrl.toString());
			}
		} else {
			configurationDefault = (IConfigurationDefault) configurationDefault
					.getWorkingCopy();
		}
		configurationDefault.setConfiguration(configuration);
		getRepositoryItemService().saveItemInTxn(configurationDefault);
	}

	public <E> E executeWithActiveConfiguration(Callable<E> block,
			IConfiguration configuration) throws TeamRepositoryException {
		// The unchecked cast trusts that block returns an E.
		return (E) runWithActiveConfiguration(block, configuration);
	}

	/**
	 * Uses the project's default configuration only when no configuration is active and PLE is
	 * disabled for the project; otherwise the active configuration, which may be null, is used.
	 */
	public <E> E executeWithDefaultConfigurationConfigurationIfNecessary(
			Callable<E> block, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		IConfiguration configuration = shouldExecutionWithDefaultConfiguration(projectArea) ? getDefaultConfiguration(projectArea)
				: getActiveConfiguration();
		return (E) runWithActiveConfiguration(block, configuration);
	}

	public <E> Map<IConfigurationHandle, E> executeForEachConfiguration(
			Callable<E> block, IConfiguration... configurations)
			throws TeamRepositoryException {
		return executeForEachConfigurationInCollection(block,
				Arrays.asList(configurations));
	}

	/**
	 * The map is sized at twice the input count to limit rehashing. Any exception from a block,
	 * checked or not, is wrapped in TeamRepositoryException and stops the loop, and results
	 * gathered so far are lost. A configuration listed twice keeps only its last result.
	 */
	public <E> Map<IConfigurationHandle, E> executeForEachConfigurationInCollection(
			Callable<E> block, Collection<IConfiguration> configurations)
			throws TeamRepositoryException {
		Map<IConfigurationHandle, E> resultMap = new HashMap<IConfigurationHandle, E>(
				configurations.size() * 2);
		for (IConfiguration configuration : configurations) {
			try {
				resultMap.put(configuration, executeWithActiveConfiguration(
						block, configuration));
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			}
		}
		return resultMap;
	}

	public <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreas(
			Callable<E> block, IProjectAreaHandle... projectAreas)
			throws TeamRepositoryException {
		return executeForEachStreamInProjectAreaCollection(block, Arrays
				.asList(projectAreas));
	}

	/**
	 * Results for all project areas are merged into one map; a stream returned for more than one
	 * area keeps the last result.
	 */
	public <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreaCollection(
			Callable<E> block, Collection<IProjectAreaHandle> projectAreas)
			throws TeamRepositoryException {
		Map<IConfigurationHandle, E> resultMap = new HashMap<IConfigurationHandle, E>();
		for (IProjectAreaHandle projectArea : projectAreas) {
			resultMap.putAll(executeForEachConfiguration(block,
					getStreamsForProjectArea(projectArea)));
		}
		return resultMap;
	}

	public <E> Map<IConfigurationHandle, E> executeForAllStreams(
			Callable<E> block) throws TeamRepositoryException {
		// Runs over every stream in the repository, regardless of project area.
		return executeForEachConfiguration(block, getStreams());
	}
	
	/**
	 * Builds a fixed initial layout in one runInTransaction call. It creates an aggregate
	 * component named after the project and a root aggregate stream whose name and description are
	 * the default stream name. Three sub-components then each get an initial stream that is
	 * contributed to the root aggregate in turn. Finally three more aggregate streams are created,
	 * each combining two of the three sub streams. The multi-stream check applies only when
	 * components already exist, and the project default is saved only when none existed before.
	 */
	private IConfiguration internalCreateInitialMultiFGCStreams(
			final IProjectArea projectArea, final boolean override) throws TeamRepositoryException {
		IConfiguration configuration = runInTransaction(false,
				new ITransactionRunnable<IConfiguration>() {
					public IConfiguration run() throws TeamRepositoryException {
						synchronized (this) {
							// aggregate component
							IComponent[] components = getComponentsForProjectArea(projectArea);
							boolean firstStream = components.length == 0;
							if (!firstStream) {
								assertMultiStreamEnabled(projectArea);
							}
							
							// create aggregate components
							IComponent initialAggregateComp = createAggregateComponent(
									projectArea, projectArea.getName(), override);
							
							// create aggregate config
							IConfiguration initialAggregateConfig = createRootAggregateStream(
									projectArea, 
									ConfigurationItemUtil
											.getDefaultStreamName(projectArea),
									ConfigurationItemUtil
											.getDefaultStreamName(projectArea),
									initialAggregateComp, new ArrayList<IConfigurationHandle>(), override);
						
							// create and contribution
							IConfiguration subConfig1 = createSubComponentAndInitialStream(
									projectArea, 
									"SubComp " + projectArea.getName(), //$NON-NLS-1$
									"", //$NON-NLS-1$
									override);
							// Reassigned so the next contribution starts from the latest saved
							// aggregate rather than a stale copy.
							initialAggregateConfig = contribute2AggregatedStreamn(projectArea,
									initialAggregateConfig, subConfig1, override);

							String subCompName = "SubComp2"; //$NON-NLS-1$
							
							IConfiguration subConfig2 = createSubComponentAndInitialStream(projectArea, subCompName, "", override); //$NON-NLS-1$
							initialAggregateConfig = contribute2AggregatedStreamn(projectArea,
									initialAggregateConfig, subConfig2, override);

							subCompName = "SubComp3"; //$NON-NLS-1$
							
							IConfiguration subConfig3 = createSubComponentAndInitialStream(projectArea, subCompName, "", override); //$NON-NLS-1$
							initialAggregateConfig = contribute2AggregatedStreamn(projectArea,
									initialAggregateConfig, subConfig3, override);
														
							List<IConfigurationHandle> subconfigs = new ArrayList<IConfigurationHandle>();
							subconfigs.add(subConfig1);
							subconfigs.add(subConfig2);
							// This aggregate and the two below are created with their
							// subconfiguration lists preset, so no contribution step is needed for
							// them.
							createRootAggregateStream(
									projectArea, "AggregateStream1", "include subConfig1 and subConfig2", //$NON-NLS-1$ //$NON-NLS-2$
									initialAggregateComp, subconfigs, override);

							List<IConfigurationHandle> subconfigs2 = new ArrayList<IConfigurationHandle>();
							subconfigs2.add(subConfig1);					
							subconfigs2.add(subConfig3);
							createRootAggregateStream(
									projectArea, "AggregateStream2", "includes subConfig1 and subConfig3", //$NON-NLS-1$ //$NON-NLS-2$
									initialAggregateComp, subconfigs2, override);
							
							List<IConfigurationHandle> subconfigs3 = new ArrayList<IConfigurationHandle>();
							subconfigs3.add(subConfig2);
							subconfigs3.add(subConfig3);
							createRootAggregateStream(
									projectArea, "AggregateStream3", "includes subConfig2 and subConfig3", //$NON-NLS-1$ //$NON-NLS-2$
									initialAggregateComp, subconfigs3, override);

							// Only the very first stream of a project becomes its project-wide
							// default, with a null contributor and no URL.
							if (firstStream) {
								saveDefaultStream(initialAggregateConfig, null, null);
							}
							return initialAggregateConfig;
						}
					}
				});
		return configuration;
	}

	/**
	 * override applies only to component creation; the sub-root stream is always created through
	 * process advice (override false).
	 */
	private IConfiguration createSubComponentAndInitialStream(final IProjectArea projectArea,
			String compName, String compDescription, boolean override) throws TeamRepositoryException {
		// create components
		IComponent subComponent = createFGComponent(projectArea, compName, compDescription, override);
		
		// create stream
		IConfiguration subStreamWC = ConfigurationItemUtil
				.createConfiguration(
						ConfigurationItemUtil
								.getDefaultStreamNameForComponent(subComponent),
						null, getPublicRepositoryURL());
		
		return internalCreateSubRootStream(subComponent, subStreamWC,
				projectArea, false);
	}

	/**
	 * Creates the component working copy, saves it through a ComponentCreationOperation that is
	 * advised unless override is set, and emits a created event for the saved result.
	 */
	private IComponent createFGComponent(final IProjectArea projectArea,
			String compName, String compDescription, boolean override) throws TeamRepositoryException {
		IComponent subComponentWC = ConfigurationItemUtil.createComponent(
				projectArea, getPublicRepositoryURL(), compName,
				compDescription);

		ConfigurationSaveParameter saveParamComp = new ConfigurationSaveParameter(
					subComponentWC);
		
		ComponentManagementOperation operationComp = new ComponentCreationOperation(
				saveParamComp, projectArea, this);
		
		if (override) {
			operationComp.run(null, null);
		} else {
			adviseAndExecute(operationComp);
		}
			
		IComponent subComponent = operationComp.getOperationResult();
			
		getTRSEventService().createItemCreatedEvent(subComponent,
				projectArea);
		return subComponent;
	}

	/**
	 * Appends the sub configuration to a working copy of the aggregate and saves it as a stream
	 * modification, advised unless override is set. The returned, newly saved aggregate is what
	 * later contributions must build on.
	 */
	private IConfiguration contribute2AggregatedStreamn(
			IProjectArea projectArea,
			IConfiguration aggregateConfig,
			IConfiguration subConfigResult,
			boolean override) throws TeamRepositoryException {

		// update sub config
		IConfiguration aggConfigResultWC = (IConfiguration) aggregateConfig.getWorkingCopy();
		addSubConfiguration(aggConfigResultWC, subConfigResult);

		// update aggregate configurations
		ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(
				aggConfigResultWC);
		ModifyConfigurationOperation operation = new ModifyStreamOperation(
				saveParam, projectArea, this);
	
		if (override) {
			operation.run(null, null);
		} else {
			adviseAndExecute(operation);
		}
		
		IConfiguration aggConfigResult = operation.getOperationResult();
		getTRSEventService().createItemModifiedEvent(aggConfigResult, projectArea);

		return aggConfigResult;
	}


	private void addSubConfiguration(IConfiguration aggregateConfigWC,
			IConfigurationHandle subConfig) {
		aggregateConfigWC.getSubconfigurations().add(subConfig);
	}

	/**
	 * When the project has no components yet, a component working copy named after the project is
	 * built and handed to the stream operation through the save parameter. Its created event is
	 * sent from the result's component afterwards, and the new stream becomes the project default.
	 * Otherwise the first existing component is reused, and multi-stream mode must be enabled.
	 */
	private IConfiguration internalCreateRootStream(
			final IConfiguration streamWorkingCopy,
			final IProjectArea projectArea, final boolean override)
			throws TeamRepositoryException {
		IConfiguration configuration = runInTransaction(false,
				new ITransactionRunnable<IConfiguration>() {
					public IConfiguration run() throws TeamRepositoryException {
						synchronized (this) {
							IComponent[] components = getComponentsForProjectArea(projectArea);
							boolean firstStream = components.length == 0;
							if (!firstStream) {
								assertMultiStreamEnabled(projectArea);
							}
							IComponent component = firstStream ? ConfigurationItemUtil
									.createComponent(projectArea,
											getPublicRepositoryURL(),
											projectArea.getName(), null)
									: components[0];
							IConfiguration result = internalCreateRootStream4Component(
									component, streamWorkingCopy, projectArea,
									override);
							if (firstStream) {
								saveDefaultStream(result, null, null);
								getTRSEventService().createItemCreatedEvent(
										result.getComponent(), projectArea);
							}
							return result;
						}
					}
				});

		return configuration;
	}

	/**
	 * Wraps the stream creation in runInTransaction so the operation and its created event run in
	 * one transactional unit.
	 */
	private IConfiguration internalCreateSubRootStream(
			final IComponent component,
			final IConfiguration streamWorkingCopy,
			final IProjectArea projectArea, final boolean override) throws TeamRepositoryException {
		IConfiguration configuration = runInTransaction(false,
				new ITransactionRunnable<IConfiguration>() {
					public IConfiguration run() throws TeamRepositoryException {
						synchronized (this) {
							return internalCreateRootStream4Component(
									component, streamWorkingCopy, projectArea, override);
						}
					}
				});

		return configuration;
	}

	/**
	 * The contributor-specific default is tried first, then the project-wide default, which is
	 * bound with only the project area. The assert holds only when assertions are enabled.
	 * Otherwise, if several defaults match, the first item loaded is returned. Null means neither
	 * level has a default.
	 */
	private IConfigurationDefault getConfigurationDefault(
			IProjectAreaHandle projectArea, IContributorHandle contributor)
			throws TeamRepositoryException {
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class))
				.queryItems(
						ConfigurationQuery.GET_USER_CONFIGURATION_DEFAULT,
						new Object[] {
								projectArea,
								contributor, },
						2048);
		int nResults = page.getResultSize();
		assert (nResults <= 1);
		if (nResults == 0) {
			page = ((IQueryService) getService(IQueryService.class)).queryItems(
					ConfigurationQuery.GET_PROJECT_CONFIGURATION_DEFAULT,
					new Object[] {projectArea },
					2048);
			nResults = page.getResultSize();
			assert (nResults <= 1);
		}
		if (nResults == 0)
			return null;

		List<IItem> results = CommonUtils.getAllItemsForPages(page, getRepositoryItemService(), 
				(IQueryService) getService(IQueryService.class));
		IConfigurationDefault configDefault = (IConfigurationDefault) results.get(0);
		
		return configDefault;
	}

	/**
	 * The key takes the form projectUuid + "." + contributorUuid, and the literal "null" replaces
	 * the contributor part for the project-wide default, so each project/user pair gets its own
	 * lock bucket.
	 */
	private static String getBucketLockKey(IProjectAreaHandle projectArea,
			IContributorHandle contributor) {
		String contrib = (contributor == null) ? "null" : contributor //$NON-NLS-1$
				.getItemId().getUuidValue();
		return projectArea.getItemId().getUuidValue() + "." + contrib; //$NON-NLS-1$
	}

	/**
	 * Queries only the project-wide default and never falls back to a user default.
	 */
	private IConfigurationDefault getPrimordialConfigurationDefault(
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class))
				.queryItems(
						ConfigurationQuery.GET_PROJECT_CONFIGURATION_DEFAULT,
						new Object[] { projectArea },
						2048);
		int nResults = page.getResultSize();
		assert (nResults <= 1);
		if (nResults == 0)
			return null;

		List<IItem> results = CommonUtils.getAllItemsForPages(page, getRepositoryItemService(), 
				(IQueryService) getService(IQueryService.class));
		IConfigurationDefault configDefault = (IConfigurationDefault) results.get(0);
		
		return configDefault;
	}
	
	/**
	 * Runs a data query whose first column holds component UUIDs, reading pages of 512 rows. Each
	 * further page is fetched by token and next start position until hasNext is false. A project
	 * with no components yields an empty array.
	 */
	private UUID[] getComponentUUIDs(IProjectAreaHandle projectArea) throws TeamRepositoryException {

		IDataQueryPage page = ((IQueryService) getService(IQueryService.class))
		.queryData(
				ConfigurationQuery.ALL_COMPONENT_UUIDS_FOR_PROJECT_AREA,
				new Object[] { projectArea.getItemId() },
				512);
		
        List<UUID> results = new ArrayList<UUID>();
        while (true) {
			for (int i = 0; i < page.getSize(); ++i) {
				IDataRow row = page.getRow(i);
				results.add(row.getUUID(0));
			}
		
	        if (!page.hasNext())
	        	break;
	        
	        // Each fetch replaces page, so the loop condition checks hasNext on the newest page.
	        page = (IDataQueryPage) ((IQueryService) getService(IQueryService.class))
	        										.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
        }
	    
		return results.toArray(new UUID[results.size()]);
	}
	
	/**
	 * Returns the first item after all pages are loaded, or null when nothing matched.
	 */
	private IConfiguration getConfigurationQueryResult(IItemQuery query,
			Object... parameters) throws TeamRepositoryException {
		List<IItem> results = getItemQueryResult(query, parameters);
		if (!results.isEmpty())
			return (IConfiguration) results.get(0);
		return null;
	}

	private IConfiguration[] getConfigurationQueryResults(IItemQuery query,
			Object... parameters) throws TeamRepositoryException {
		List<IItem> results = getItemQueryResult(query, parameters);
		return results.toArray(new IConfiguration[results.size()]);
	}

	private IComponent[] getComponentQueryResults(IItemQuery query,
			Object... parameters) throws TeamRepositoryException {
		List<IItem> results = getItemQueryResult(query, parameters);
		return results.toArray(new IComponent[results.size()]);
	}

	/**
	 * Loads every page, 2048 items at a time, through CommonUtils and returns full items, so large
	 * result sets are held in memory at once.
	 */
	private List<IItem> getItemQueryResult(IItemQuery query,
			Object... parameters) throws TeamRepositoryException {
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class))
				.queryItems(query, parameters, 2048);
		
		return CommonUtils.getAllItemsForPages(page, getRepositoryItemService(), 
				(IQueryService) getService(IQueryService.class));
	}

	/**
	 * Runs the operation through the server process of the operation's own process area, so the
	 * preconditions and follow-up actions configured for that area apply. A failing precondition
	 * surfaces as a thrown exception.
	 */
	private void adviseAndExecute(ConfigurationManagementOperation operation)
			throws TeamRepositoryException {
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
				.getServerProcess(operation.getProcessArea());
		serverProcess.adviseAndExecute(operation);
	}

	public IConfigurationManagementService getConfigMgmtService() {
		return (IConfigurationManagementService) getService(IConfigurationManagementService.class);
	}

	private ITrsEventService getTRSEventService() {
		return (ITrsEventService) getService(ITrsEventService.class);
	}

	/**
	 * Returns a URL only from a contributor's own default. When getConfigurationDefault falls back
	 * to the project-wide default (contributor null), the result is null.
	 */
	@Override
	public String getGlobalConfigurationDefaultUrl(
			IConfigurationHandle configuration, IContributorHandle contributor)
			throws TeamRepositoryException {
		String getGlobalConfigUrl = null;
		final IProjectArea pa = getProjectArea(configuration);
		IConfigurationDefault userDefault = getConfigurationDefault(pa,
				contributor);
		if (userDefault != null && userDefault.getContributor() != null) {
			getGlobalConfigUrl = userDefault.getGlobalConfigUrl();
		}

		return getGlobalConfigUrl;

	}

	/**
	 * An existing contributor default is updated in place. A null gcUrl leaves its URL unchanged
	 * but still saves the item. Without a contributor default, a new one pointing at the
	 * configuration is created through the bucket-locked path, which also records gcUrl.
	 */
	@Override
	public void setGlobalConfigurationDefaultUrl(
			IConfigurationHandle configuration, IContributorHandle contributor,
			URL gcUrl) throws TeamRepositoryException {
		final IProjectArea pa = getProjectArea(configuration);
		IConfigurationDefault userDefault = getConfigurationDefault(pa,
				contributor);
		if (userDefault != null && userDefault.getContributor() != null) {
			userDefault = (IConfigurationDefault) userDefault.getWorkingCopy();
			if (gcUrl != null) {
				userDefault.setGlobalConfigUrl(gcUrl.toString());
			}
			getRepositoryItemService().saveItemInTxn(userDefault);
		} else {
			saveDefaultStreamWithBucketLock(configuration, contributor, gcUrl);
		}

	}

	/**
	 * Does nothing when only the project-wide default exists, so the project default's URL is
	 * never cleared here.
	 */
	@Override
	public void unsetGlobalConfigurationDefaultUrl(
			IConfigurationHandle configuration, IContributorHandle contributor)
			throws TeamRepositoryException {

		final IProjectArea pa = getProjectArea(configuration);
		IConfigurationDefault userDefault = getConfigurationDefault(pa,
				contributor);
		if (userDefault != null && userDefault.getContributor() != null) {
			userDefault = (IConfigurationDefault) userDefault.getWorkingCopy();
			userDefault.setGlobalConfigUrl(null);
			getRepositoryItemService().saveItemInTxn(userDefault);
		}
	}

	/**
	 * Handles only project area handles and returns the project-wide default (null contributor);
	 * any other handle, a missing default, or a TeamRepositoryException yields null.
	 */
	public IConfiguration getDefaultConfiguration(IItemHandle itemHandle) {
		try {
			if (itemHandle instanceof IProjectAreaHandle) {
				return getDefaultStream((IProjectAreaHandle) itemHandle, null);
			}
		} catch (TeamRepositoryException e) {
		}
		return null;
	}

	public HashMap<String, IField> getQueryFieldMap() {
		return QUERY_FIELD_MAP;
	}

	/**
	 * Matches the text against the configuration name, the component name (only when QM FGC or PLE
	 * multi-stream is enabled), or the parent name, using '!' as the escape character. The whole
	 * OR is then ANDed with not archived, so archived configurations never match.
	 */
	public IPredicate createTextPredicate(IQuery query,
			List<Object> queryParams, IProjectAreaHandle projectArea,
			IStringInputArg textArg, String textFilter, Integer intVal,
			Float floatVal, Boolean boolVal) throws TeamRepositoryException {

		final IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg,
				'!');
		
		// FGC
		ISettingsService settingsSvc = getService(ISettingsService.class);
		if (settingsSvc.isQMFGCEnabled() || settingsSvc.isPLEMultiStreamEnabled(projectArea)) {
			textPredicate = textPredicate._or(queryModel.component().name()
					._ignoreCaseLike(textArg, '!'));
		}

		textPredicate = textPredicate._or(queryModel.parent().name()
				._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._and(queryModel.archived()._isFalse());
		return textPredicate;
	}

	public IItemQueryModel getQueryModel() {
		return IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
	}

	/**
	 * Parameters are appended in the same order their query arguments are created: project area
	 * UUID, excluded configuration UUID, name, parent name, parent list (through the helper) and
	 * component name. The component UUID is embedded as a literal, not a parameter. The "%"
	 * wrapping plus '!' escaping lets names containing wildcard characters match literally. An
	 * empty parents array returns null, meaning no configuration can match, so callers must handle
	 * null.
	 */
	@Override
	public IPredicate getConfigurationFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
			IProjectAreaHandle projectArea, boolean isStream, boolean isBaseline, boolean isSubConfig,
			String name, String parentName, UUID[] parents, String componentName,
			UUID componentUUId, UUID excludeConfigurationUUID, boolean excludeComponent, boolean topLevel, boolean isPurged,
			boolean isArchived, boolean includeArchived) {

		final IBaseConfigurationQueryModel.IConfigurationQueryModel queryModel = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
		
		// Always scopes results to the given project area through the component's project area id.
		IPredicate searchPredicate = queryModel.component().projectAreaId()._eq(searchQuery.newUUIDArg());

		queryParamList.add(projectArea.getItemId());

		if (componentUUId != null) {
			IPredicate componentPredicate = queryModel.component().itemId()._eq(componentUUId);
			if (excludeComponent) {
				componentPredicate = componentPredicate._not();
			}
			searchPredicate = searchPredicate._and(componentPredicate);
		}

		if (RestUtils.isParameterSet(excludeConfigurationUUID)){
			IPredicate currentConfigPredicate = queryModel.itemId()._eq(searchQuery.newUUIDArg());
			queryParamList.add(excludeConfigurationUUID);
			currentConfigPredicate = currentConfigPredicate._not();
			searchPredicate = searchPredicate._and(currentConfigPredicate);
		}
	
		// configuration types: 0 stream, 1 baseline, 4 aggregated stream, 5 aggregated baseline
		if (isStream) {
			if (CommonUtils.isMultiFGCEnabled() && !isSubConfig) {
				searchPredicate = searchPredicate
						._and(queryModel.type()._eq(4));
			} else {
				searchPredicate = searchPredicate
						._and(queryModel.type()._eq(0));
			}			
		}

		if (isBaseline) {
			if (CommonUtils.isMultiFGCEnabled() && !isSubConfig) {
				searchPredicate = searchPredicate
						._and(queryModel.type()._eq(5));
			} else {
				searchPredicate = searchPredicate
						._and(queryModel.type()._eq(1));
			}
		}

		if (name != null) {
			searchPredicate = searchPredicate._and(queryModel.name()._ignoreCaseLike(
					searchQuery.newStringArg(), '!'));
			queryParamList.add(PERCENT + CommonUtils.escapeSearchText(name, '!') + PERCENT);
		}

		// Top-level also pins the type, so combining it with isBaseline asks for two different
		// types at once and matches nothing.
		if (topLevel) {
			if (CommonUtils.isMultiFGCEnabled() && !isSubConfig) {
				searchPredicate = searchPredicate._and(queryModel.parent()._isNull())
				._and(queryModel.type()._eq(4));
			} else {
				searchPredicate = searchPredicate._and(queryModel.parent()._isNull())
				._and(queryModel.type()._eq(0));							
			}
		}

		if (parentName != null) {
			searchPredicate = searchPredicate._and(queryModel.parent().name()._ignoreCaseLike(
					searchQuery.newStringArg(), '!'));
			queryParamList.add(PERCENT + CommonUtils.escapeSearchText(parentName, '!') + PERCENT);
		}

		// Null parents means no parent filter, while an empty array returns null below.
		if (parents != null) {
			if (parents.length == 0) {
				return null;
			}
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(
					queryModel.parent()
					.itemId(), parents, queryParamList, searchQuery);
			
			searchPredicate = searchPredicate._and(inListPredicate);
		}

		if (componentName != null) {
			searchPredicate = searchPredicate._and(queryModel.component().name()._ignoreCaseLike(
					searchQuery.newStringArg(), '!'));
			queryParamList.add(PERCENT + CommonUtils.escapeSearchText(componentName, '!') + PERCENT);
		}

		// Purged takes precedence over archived, and archived over the default exclusion;
		// includeArchived only matters when neither flag is set.
		if (isPurged){
			searchPredicate = searchPredicate._and(queryModel.archived()._isNull());
		} else if (isArchived){
			searchPredicate = searchPredicate._and(queryModel.archived()._isTrue());
		} else if (!includeArchived){
			searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
		}				
		return searchPredicate;
	}

	/**
	 * Throws TeamRepositoryException with a localised message when PLE multi-stream is not enabled
	 * for the project area.
	 */
	private void assertMultiStreamEnabled(final IProjectAreaHandle pa)
			throws TeamRepositoryException {

		final ISettingsService settingsService = getService(ISettingsService.class);
		
		if (!settingsService.isPLEMultiStreamEnabled(pa)) {

			throw new TeamRepositoryException(
					Messages.getClientString("ChangeMangagementDisallowed")); //$NON-NLS-1$
		}
	}

	/**
	 * True only when no configuration is active on this thread and PLE is disabled for the
	 * project.
	 */
	private boolean shouldExecutionWithDefaultConfiguration(
			IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		if (getActiveConfiguration() == null
				&& !getService(ISettingsService.class).isPLEEnabled(
						projectAreaHandle))
			return true;
		return false;
	}

	/**
	 * The lookup holds the map's lock, but the cancel flag is set after releasing it. An unknown
	 * or already removed id is ignored. The running creation sees the flag through the monitor it
	 * was given.
	 */
	public void cancelStreamCreation(UUID configurationId) {
		StreamCreationMonitor monitor;
		synchronized (monitors) {
			monitor = getStreamMonitors().get(configurationId);
		}
		if (monitor != null) {
			monitor.setCanceled(true);
		}
	}

	/**
	 * Returns the live shared map, not a copy; callers must synchronise on it as this class does.
	 */
	@Override
	public HashMap<UUID, StreamCreationMonitor>  getStreamMonitors() {
		return monitors;
	}

	/**
	 * Delegates creation to the configuration management service, then emits a created event for
	 * the new aggregate stream.
	 */
	protected IConfiguration internalCreateAggregateStream(final IProjectArea projectArea,
			final IConfiguration aggregateStreamWorkingCopy,
			IConfigurationHandle parentBaseline)
			throws TeamRepositoryException {

		IConfiguration configuration = getConfigMgmtService()
				.createAggregateStream(aggregateStreamWorkingCopy,
						parentBaseline);
		
		getTRSEventService().createItemCreatedEvent(configuration, projectArea);
		return configuration;
	}

	/**
	 * The context is duplicated on the calling thread because pool threads have none. The monitor
	 * is registered before submission so cancelStreamCreation works at once. The task fetches the
	 * parent baseline and reads the project's result-exclusion option. It then creates the stream
	 * while skipping excluded types, deletes links to them, runs follow-up participants and sends
	 * the created event. The monitor is removed only on success.
	 */
	protected Future<IConfiguration> internalCreateStreamAsync(
			final IProjectArea projectArea,
			final IConfiguration configuration,
			final IConfigurationHandle parent) {
		logStreamCreationEvent(configuration.getName(), "Scheduling stream creation."); //$NON-NLS-1$
		final TeamServiceContext tsc = TeamServiceContext
				.duplicateContextForBackground();

		final StreamCreationMonitor monitor = new StreamCreationMonitor(configuration, projectArea.getItemId());
		synchronized (monitors) {
			monitors.put(monitor.getId(), monitor);
		}

		return executer.submit(new Callable<IConfiguration>() {

			public IConfiguration call() throws Exception {
				logStreamCreationEvent(configuration.getName(), "Executing stream creation."); //$NON-NLS-1$
				
				// Must precede every service call in the task, since they all read the current
				// context.
				TeamServiceContext.setCurrent(tsc);
				try {
					IConfiguration baseline = (IConfiguration) getRepositoryItemService()
							.fetchItem(parent,
									IRepositoryItemService.COMPLETE);
					// Gives the monitor its baseline and component before population starts, so
					// status queries can report them.
					monitor.setBaselineAndComponent(baseline);
					
					StreamOptions options = new StreamOptions();
					options.setExcludeResults(getExclusionOption(projectArea, "excludeResultsStreamCreation")); //$NON-NLS-1$

					logStreamCreationEvent(configuration.getName(), "Exclude Results: " + options.isExcludeResults()); //$NON-NLS-1$
					logStreamCreationEvent(configuration.getName(), "Exclude Execution Records: " + options.isExcludeExeRecords()); //$NON-NLS-1$
					
					IConfiguration result = getConfigMgmtService().
							createStreamExcludingTypes(configuration, parent, options.getTypesToExclude(), monitor);
					logStreamCreationEvent(configuration.getName(), "Stream populated."); //$NON-NLS-1$
					
					deleteLinksToExcludedTypes(result, options.getLinksToDelete());
					logStreamCreationEvent(configuration.getName(), "Auditable Links to excluded types deleted."); //$NON-NLS-1$
					
					runFollowupOperations(result, monitor);
					getTRSEventService().createItemCreatedEvent(result, projectArea);
					logStreamCreationEvent(configuration.getName(), "Stream created successfully."); //$NON-NLS-1$
					
					synchronized (monitors) {
						monitors.remove(monitor.getId());
					}
					
					return result;
				} catch (Exception e) {
					onError(monitor, e);
					throw e;
				}
			}

			// Participants are created fresh for every stream and run in registry order, with the
			// new stream as the active configuration. An exception from any participant skips the
			// remaining ones and fails the whole creation.
			private void runFollowupOperations(final IConfiguration result, IProgressMonitor monitor) throws CoreException,
					TeamRepositoryException {
				final IConfigurationElement[] elements = StreamCreationParticipantRegistry.INSTANCE.getAllParticipantExtensions();
				executeWithActiveConfiguration(new Callable<Object>() {

					public Object call() throws Exception {
						
						for (IConfigurationElement element : elements) {

							logStreamCreationEvent(configuration.getName(), 
									"Running followup operation: " + element.getAttribute("id")); //$NON-NLS-1$ //$NON-NLS-2$
							
							IStreamCreationParticipant participant = StreamCreationParticipantRegistry.INSTANCE
									.createParticipant(element);
							participant.runFollowupOperation(result, new NullProgressMonitor());
						}
						
						return null;
					}
				}, result);
			}

			// Records the cause's message when there is a cause, otherwise the exception's own
			// message, and sets an expiration so the failed monitor is eventually cleaned up.
			private void onError(StreamCreationMonitor
					monitor, Exception e) {
				LOG.error("[" + configuration.getName() + "] Error creating stream.", e); //$NON-NLS-1$ //$NON-NLS-2$ 
				String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
				monitor.setErrorMessage(msg);
				monitor.setExpiration();
				e.printStackTrace();
			}
		});
	}

	private void logStreamCreationEvent(String configurationName, String message) {
		LOG.debug("["+configurationName+"] " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reads the named project-level exclusion option from the execution service.
	 */
	private boolean getExclusionOption(IProjectArea projectArea, String exclusionOption) {
		IQualityManagerConfigurationExecutionService qmceSvc = getService(IQualityManagerConfigurationExecutionService.class);
		return qmceSvc.getExclusionOption(projectArea, exclusionOption);
	}

	/**
	 * Returns at once for a null or empty type list. Otherwise it runs with the new stream as the
	 * active configuration, so link queries apply to that stream. It walks result pages until
	 * next() returns null, prunes each page as described below, and deletes the remaining links.
	 */
	private void deleteLinksToExcludedTypes(final IConfiguration configuration, final List<String> linkTypes) throws TeamRepositoryException {
		
		if (linkTypes == null || linkTypes.isEmpty()){
			return;
		}
		
		executeWithActiveConfiguration(new Callable<Object>() {
			
			public Object call() throws Exception {
				final ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
				
				for (ILinkQueryPage page = linkServiceLibrary.findLinks(linkTypes.toArray(new String[linkTypes.size()])); page != null; page = page.next()) {
					
					final ILinkCollection linkCollection = page.getLinks();
					
					// keep only links modified since the configuration was created
					final Iterator<ILink> iterator = linkCollection.iterator();
					while (iterator.hasNext()) {
						final ILink link = iterator.next();
						if (link.modified().before(configuration.getCreationTime())){
							iterator.remove();
						}
					}
					linkServiceLibrary.deleteLinks(linkCollection);
				}
				return null;
			}
		}, configuration);
	}

	/**
	 * Only monitors whose expiration is set and strictly in the past are removed; monitors without
	 * an expiration, such as running creations, are kept. For example, an expiration of 1000 is
	 * removed at time 1001 but kept at exactly 1000.
	 */
	@Override
	public void cleanupStreamMonitors() {
		long currentTime = System.currentTimeMillis();
		synchronized (monitors) {
			Iterator<Map.Entry<UUID, StreamCreationMonitor>> iter = monitors.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<UUID, StreamCreationMonitor> entry = iter.next();
				Long expiration = entry.getValue().getExpiration();
				if (expiration != null && currentTime > expiration) {
					iter.remove();
				}
			}
		}
	}
	
	/**
	 * Builds an aggregate working copy with the given name, description and subconfiguration list,
	 * then creates it as a root aggregate under the given component.
	 */
	private IConfiguration createRootAggregateStream(
			final IProjectArea projectArea,
			String streamName, String streamDescription, IComponent initialAggregateComp, List<IConfigurationHandle> subConfigs, boolean override) throws TeamRepositoryException{
			
		IConfiguration aggregateRootStreamWC = ConfigurationItemUtil
			.createAggregateConfiguration(streamName,
					streamDescription,
					getPublicRepositoryURL(), subConfigs);

		return internalCreateRootAggregatedStream(
				aggregateRootStreamWC, projectArea, initialAggregateComp, override);
	}

	/**
	 * The save parameter pairs the working copy with its component. The operation is advised
	 * unless override is set, and a created event follows only if the operation succeeds.
	 */
	private IConfiguration internalCreateRootAggregatedStream(
			final IConfiguration aggregateRootStreamWC,
			final IProjectArea projectArea,
			IComponent initialAggregateComp, boolean override) throws TeamRepositoryException {

		final ConfigurationSaveParameter saveParamAggregate = new ConfigurationSaveParameter(
				aggregateRootStreamWC, initialAggregateComp);
	
		final RootAggregatedStreamCreationOperation operationRootAgg = new RootAggregatedStreamCreationOperation(
				saveParamAggregate, projectArea, this);
	
		if (override) {
			operationRootAgg.run(null, null);
		} else {
			adviseAndExecute(operationRootAgg);
		}
		
		IConfiguration initialAggregateConfig = operationRootAgg.getOperationResult();
		getTRSEventService().createItemCreatedEvent(initialAggregateConfig,
				projectArea);
		return initialAggregateConfig;
	}

	/**
	 * The project name serves as both the component's name and its description. Creation is
	 * advised unless override is set, and a created event is emitted for the saved component.
	 */
	private IComponent createAggregateComponent(
			final IProjectArea projectArea, String componentName, boolean override) throws TeamRepositoryException {
		IComponent aggregateCompWC = ConfigurationItemUtil.createComponent(
				projectArea, getPublicRepositoryURL(), componentName,
				componentName);

		final ConfigurationSaveParameter saveParamComp = new ConfigurationSaveParameter(
				aggregateCompWC);
		
		final ComponentManagementOperation operationComp = new ComponentCreationOperation(
				saveParamComp, projectArea, this);
		
		if (override) {
			operationComp.run(null, null);
		} else {	
			adviseAndExecute(operationComp);
		}
		
		IComponent aggregateComp = operationComp.getOperationResult();
		getTRSEventService().createItemCreatedEvent(aggregateComp, projectArea);
		
		return aggregateComp;
	}

	/**
	 * Shared by root and sub-root stream creation: the save parameter pairs the working copy with
	 * the target component. The operation runs directly when override is set, otherwise through
	 * advice, and the result's created event is emitted only after the operation succeeds.
	 */
	private IConfiguration internalCreateRootStream4Component(
			final IComponent component,
			final IConfiguration streamWorkingCopy,
			final IProjectArea projectArea, final boolean override)
			throws TeamRepositoryException {

		ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(
				streamWorkingCopy, component);
		RootStreamCreationOperation operation = new RootStreamCreationOperation(
				saveParam, projectArea, this);
		
		if (override) {
			operation.run(null, null);
		} else {
			adviseAndExecute(operation);
		}
		
		IConfiguration result = operation.getOperationResult();

		getTRSEventService().createItemCreatedEvent(result, projectArea);

		return result;
	}
}
