/*
 * Creates, changes, archives, redacts and queries configurations (streams and baselines) and
 * components for project areas, and runs caller work with a chosen configuration made active. Most
 * changes wrap the item in a ConfigurationSaveParameter and build an operation object. The
 * operation runs through the project area's server process (adviseAndExecute), or runs directly
 * when an override flag is set. Its result is then read and a TRS created, modified or archived
 * event is recorded. Default-stream records are found by query, user record first and project
 * record second. Stream creation can be scheduled on a three-thread pool, whose progress is shared
 * through the synchronized monitors map.
 */
package com.ibm.rqm.configmanagement.service.internal;

import com.ibm.rqm.common.service.BasePagedSearchService;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.IConfigurationChangeListener;
import com.ibm.rqm.common.service.util.LogUtils;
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
import com.ibm.rqm.process.deployment.configlistener.ConfigListenerUtils;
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
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel.IConfigurationQueryModel;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

public class QualityManagerConfigurationService extends BasePagedSearchService implements
        IQualityManagerConfigurationService, IDefaultConfigurationProvider
{

    /**
     * Both sides of escaped search text are wrapped in this so that an ignore-case LIKE matches
     * substrings; the name filter "abc" becomes "%abc%".
     */
    private static final String PERCENT = "%";
    /**
     * Built once when the class loads and handed out as the same instance by getQueryFieldMap;
     * keys are lower-case so lookups must lower-case the requested field name too.
     */
    private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();

    /**
     * This synchronized map is written by request threads and by pooled creation threads; a copy
     * of it is taken while holding its lock.
     */
    private Map<UUID, StreamCreationMonitor> monitors = Collections.synchronizedMap(new HashMap<UUID, StreamCreationMonitor>());

    private static final Logger LOG = Logger.getLogger(QualityManagerConfigurationService.class);

    /**
     * Created in activate and shut down in deactivate, so scheduling a stream creation needs an
     * activated service.
     */
    private ExecutorService executer;

    /**
     * Initializes the field map using the model fields for {@link IConfiguration}.
     * <p>
     * Note: The keys of this map are initialized as {@link String#toLowerCase(Locale)} in the {@link Locale}
     * {@link Locale#ROOT} to prevent locale dependant behaviour.
     * 
     * @return Query fields map.
     */
    private static HashMap<String, IField> initQueryFieldMap()
    {
        // All entries below hang off this single root model, so every field is reached from the
        // configuration item itself or through its parent, component or modifiedBy links.
        IConfigurationQueryModel model = IConfigurationQueryModel.ROOT;
        HashMap<String, IField> queryFields = new HashMap<String, IField>();
        // The key is the EMF feature name of the configuration's name attribute, lower-cased, so
        // it tracks the model rather than a hand-written string.
        queryFields.put(
                VvcmodelPackage.eINSTANCE.getConfiguration_Name().getName().toLowerCase(Locale.ROOT),
                model.name());
        // Sorting or filtering by "parentName" resolves to the parent configuration's name field,
        // not to a field of the configuration itself.
        queryFields.put("parentName".toLowerCase(Locale.ROOT), model.parent().name());
        queryFields.put(
                VvcmodelPackage.eINSTANCE.getConfiguration_CreationTime().getName()
                        .toLowerCase(Locale.ROOT), model.creationTime());
        // The "componentname" key reaches the owning component's name through the component link.
        queryFields.put("componentName".toLowerCase(Locale.ROOT), model.component().name());
        queryFields.put("modified".toLowerCase(Locale.ROOT), model.modified());
        // The "modifiedby" key maps to the contributor's name rather than the contributor handle,
        // so text comparisons work on it.
        queryFields.put("modifiedBy".toLowerCase(Locale.ROOT), model.modifiedBy().name());
        return queryFields;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.AbstractService#activate()
     */
    @Override
    protected void activate()
    {
        // The base class is activated before the pool exists, so the service framework is ready
        // before any creation can be scheduled.
        super.activate();
        // A fixed pool of three means at most three stream creations run at once; any further
        // submissions wait in the pool's queue.
        executer = Executors.newFixedThreadPool(3);
    };

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.AbstractService#deactivate()
     */
    @Override
    protected void deactivate()
    {
        super.deactivate();
        // shutdown lets running and queued creations finish but refuses new submissions, which
        // then fail with RejectedExecutionException.
        executer.shutdown();
    }

    /**
     * The service is looked up on every call rather than cached in a field.
     */
    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    /**
     * An exception thrown when operations are called that are not valid in single stream mode. It extends
     * the {@link TeamRepositoryException} class.
     */
    private static class NotValidInSingleStreamModeException extends TeamRepositoryException
    {
        private static final long serialVersionUID = 1L;

        public NotValidInSingleStreamModeException(String message)
        {
            super(message);
        }
    }

    /**
     * Builds a component with its own default-named root stream. The component is created through
     * an advised operation, then the stream is created with override set, so only the component
     * step passes through process advice.
     */
    public IComponent createComponent(IProjectArea projectArea, String compName, String compDescription)
            throws TeamRepositoryException
    {
        ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
        // The mode check runs before anything is saved, so a single-stream project area is left
        // with no partial component.
        if (settingsSvc.isPLESingleStreamEnabled(projectArea))
        {
            throw new NotValidInSingleStreamModeException("Component creation not supported");
        }

        IComponent subComponent = createFGComponent(projectArea, compName, compDescription, false);

        // The stream working copy gets the default stream name derived from the new component and
        // a null second argument.
        IConfiguration subStreamWC = ConfigurationItemUtil.createConfiguration(
                ConfigurationItemUtil.getDefaultStreamNameForComponent(subComponent), null,
                getPublicRepositoryURL());

        // Passing true makes RootStreamCreationOperation run directly instead of through
        // adviseAndExecute; the call runs inside its own runInTransaction block.
        internalCreateSubRootStream(subComponent, subStreamWC, projectArea, true);

        return subComponent;
    }

    /**
     * Saves component changes through ModifyComponentOperation; the project area comes from the
     * component itself rather than from a configuration.
     */
    public IComponent updateComponent(IComponent workingCopy) throws TeamRepositoryException
    {
        ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(workingCopy);

        ProjectAreaRepository projectRepository = ProjectAreaRepository
                .make(getRepositoryItemService());
        IProjectAreaHandle projectAreaH = ConfigurationItemUtil.getProjectAreaHandle(workingCopy);
        IProjectArea projectArea = projectRepository.read(projectAreaH, new String[0]);

        ComponentManagementOperation operation = new ModifyComponentOperation(saveParam,
                projectArea, this);

        // If the server process rejects or fails the operation the exception propagates here, so
        // no modified event is recorded for a change that was not made.
        adviseAndExecute(operation);
        IComponent result = (IComponent) operation.getOperationResult();
        // The event uses the operation's result, which is the saved component, not the working
        // copy the caller passed in.
        getTRSEventService().createItemModifiedEvent(result, projectArea);
        return result;
    }

    /**
     * Rejects single-stream project areas, then creates the stream through the advised path
     * (override false).
     */
    public IConfiguration createRootStream(IConfiguration streamWorkingCopy,
            IProjectArea projectArea, UUID[] subConfigAdded) throws TeamRepositoryException
    {
        ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
        if (settingsSvc.isPLESingleStreamEnabled(projectArea))
        {
            throw new NotValidInSingleStreamModeException("Stream creation not supported");
        }
        // internalCreateRootStream reuses the project's first component if one exists; only in a
        // project with no components does it create one and record this stream as the project
        // default.
        IConfiguration rootConfig = internalCreateRootStream(streamWorkingCopy, projectArea, false);

        return rootConfig;
    }

    /**
     * Creates a root stream for an existing component in its own transaction through the advised
     * path.
     */
    public IConfiguration createSubRootStream(IComponent component,
            IConfiguration streamWorkingCopy, IProjectArea projectArea) throws TeamRepositoryException
    {
        return internalCreateSubRootStream(component, streamWorkingCopy, projectArea, false);
    }

    /**
     * Creates the project's first root stream, with the default name, without process advice;
     * getPrimordialStream uses this for lazy setup when a project has no configurations.
     */
    public IConfiguration createRootStreamWithOverride(IProjectArea projectArea)
            throws TeamRepositoryException
    {
        IConfiguration stream = ConfigurationItemUtil.createConfiguration(
                ConfigurationItemUtil.getDefaultStreamName(projectArea), null,
                getPublicRepositoryURL());
        return internalCreateRootStream(stream, projectArea, true);
    }

    /**
     * Builds a stream from a parent baseline by running StreamCreationOperation through the server
     * process; the project area is taken from the parent baseline, not from the working copy.
     */
    public void createStreamAsync(IConfiguration streamWorkingCopy,
            IConfigurationHandle parentBaseline, boolean isSubStream) throws TeamRepositoryException
    {
        ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(streamWorkingCopy,
                parentBaseline);

        IProjectArea projectArea = getProjectArea(parentBaseline);
        // This throws a localized error when multi-stream is off, before the single-stream check
        // below, which throws the dedicated single-stream exception instead.
        assertMultiStreamEnabled(projectArea);
        ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
        if (settingsSvc.isPLESingleStreamEnabled(projectArea))
        {
            throw new NotValidInSingleStreamModeException("Stream creation not supported");
        }
        ConfigurationManagementOperation operation = new StreamCreationOperation(saveParam,
                projectArea, this);
        adviseAndExecute(operation);
    }

    /**
     * Creates a baseline under the given parent stream; with override set the operation runs
     * directly and skips process advice, otherwise it is advised.
     */
    public IConfiguration createBaseline(IConfiguration baselineWorkingCopy,
            IConfigurationHandle parentStream, boolean isSubBaseline, boolean override)
            throws TeamRepositoryException
    {
        IConfiguration result = null;
        ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(baselineWorkingCopy,
                parentStream);

        IProjectArea projectArea = getProjectArea(parentStream);

        ConfigurationManagementOperation operation = new BaselineCreationOperation(saveParam,
                projectArea, this);
        if (override)
        {
            // Null arguments are passed because the direct path has no advisor context; the result
            // is still read from the operation below.
            operation.run(null, null);
        }
        else
        {
            adviseAndExecute(operation);
        }
        // Both paths leave the saved baseline in the operation result, so the created event is
        // recorded either way.
        result = (IConfiguration) operation.getOperationResult();
        getTRSEventService().createItemCreatedEvent(result, projectArea);

        return result;
    }

    /**
     * Saves configuration changes with a stream or a baseline modify operation, chosen by the
     * stored item's type.
     */
    public IConfiguration updateConfiguration(IConfiguration workingCopy)
            throws TeamRepositoryException
    {
        ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(workingCopy);

        IProjectArea projectArea = getProjectArea(workingCopy);

        // isStreamOperation may fetch the item again when the working copy carries no full state;
        // aggregate streams count as streams here.
        ModifyConfigurationOperation o = isStreamOperation(workingCopy) ? new ModifyStreamOperation(
                saveParam, projectArea, this) : new ModifyBaselineOperation(saveParam, projectArea,
                this);

        adviseAndExecute(o);
        IConfiguration result = o.getOperationResult();
        getTRSEventService().createItemModifiedEvent(result, projectArea);
        return result;
    }

    /**
     * Returns false without changes when the configuration is already archived and true after
     * archiving it. Throws for the project's primordial stream, and for streams in single-stream
     * mode; baselines are not blocked by that mode check.
     */
    public boolean archiveConfiguration(IConfigurationHandle configurationHandle)
            throws TeamRepositoryException
    {

        IRepositoryItemService repositoryItemService = getRepositoryItemService();
        ITrsEventService trsEventService = getTRSEventService();

        // A bare handle has no full state, so the complete item is fetched to read its archived
        // flag and name.
        IConfiguration configuration = (IConfiguration) configurationHandle.getFullState();

        if (configuration == null)
        {
            configuration = (IConfiguration) repositoryItemService.fetchItem(configurationHandle,
                    IRepositoryItemService.COMPLETE);
        }

        // If it is already archived then return false.
        if (configuration.isArchived())
            return false;

        ConfigurationSaveParameter configurationSaveParameter = new ConfigurationSaveParameter(
                configuration);

        IProjectArea projectArea = getProjectArea(configurationHandle);

        // Don't allow an archive of the primordial stream.
        IConfiguration defaultConfiguration = getPrimordialStream(projectArea);
        // sameItemId compares item ids only, so any state of the primordial stream matches and is
        // refused.
        if (defaultConfiguration != null && configuration.sameItemId(defaultConfiguration))
        {
            throw new TeamRepositoryException(Messages.getClientString(
                    "CanNotDeleteInitialStream", new Object[] { configuration.getName() }));
        }

        ConfigurationManagementOperation o = null;
        ArchiveConfigurationOperation archiveConfigurationOperation = null;
        // The stream/baseline decision picks the operation class, and with it the single-stream
        // check that only streams get.
        if (isStreamOperation(configurationHandle))
        {
            ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
            if (settingsSvc.isPLESingleStreamEnabled(projectArea))
            {
                throw new NotValidInSingleStreamModeException("Stream archive not supported");
            }
            archiveConfigurationOperation = new ArchiveStreamOperation(configurationSaveParameter,
                    projectArea, this);
        }
        else
        {
            archiveConfigurationOperation = new ArchiveBaselineOperation(configurationSaveParameter,
                    projectArea, this);
        }
        o = archiveConfigurationOperation;
        adviseAndExecute(o);
        // The archived result comes from the typed operation variable, because the base-typed one
        // does not expose the typed result.
        IConfiguration resultConfiguration = archiveConfigurationOperation.getOperationResult();
        // The TRS event is recorded before listeners are told, and only after adviseAndExecute has
        // succeeded.
        trsEventService.createItemArchivedEvent(resultConfiguration, projectArea);
        // publish this operation to the event listeners
        ConfigListenerUtils
                .publishConfigurationOperationToEventListeners(resultConfiguration,
                        IConfigurationChangeListener.CONFIG_OPERATION.ARCHIVE);
        return true;
    }

    public PurgeHandler<IConfiguration> getPurgeHandler()
    {
        // A new handler bound to this service is created on every call.
        return (PurgeHandler<IConfiguration>) new ConfigurationPurgeHandler(this);
    }

    public RestoreHandler<IConfiguration> getRestoreHandler()
    {
        return (RestoreHandler<IConfiguration>) new ConfigurationRestoreHandler(this);
    }

    /**
     * Returns false if the component is already archived. Otherwise archives it and records
     * archived events for it and for every configuration archived along with it, then notifies
     * listeners. Refused in single-stream mode and for the component that owns the primordial
     * stream.
     */
    @Override
    public boolean archiveComponent(IComponentHandle componentHandle) throws TeamRepositoryException
    {
        IRepositoryItemService repositoryItemService = getRepositoryItemService();
        ITrsEventService trsEventService = getTRSEventService();

        IComponent component = (IComponent) componentHandle.getFullState();

        if (component == null)
        {
            component = (IComponent) repositoryItemService.fetchItem(componentHandle,
                    IRepositoryItemService.COMPLETE);
        }

        // If it is already archived then return false.
        if (component.isArchived())
            return false;

        ConfigurationSaveParameter componentSaveParameter = new ConfigurationSaveParameter(component);

        IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil.getProjectAreaHandle(component);

        ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
        // Unlike configuration archiving, this check covers every component, whatever its type.
        if (settingsSvc.isPLESingleStreamEnabled(projectAreaHandle))
        {
            throw new NotValidInSingleStreamModeException("Component archive not supported");
        }

        // Don't allow an archive of the component with the primordial stream.
        IConfiguration defaultConfiguration = getPrimordialStream(projectAreaHandle);
        // Both null checks are needed: the project may have no primordial stream, and that stream
        // may carry no component.
        if (defaultConfiguration != null && defaultConfiguration.getComponent() != null
                && defaultConfiguration.getComponent().sameItemId(component))
        {
            throw new TeamRepositoryException(Messages.getClientString(
                    "CanNotDeleteComponentContaingInitialStream",
                    new Object[] { component.getName() }));
        }

        ProjectAreaRepository projectRepository = ProjectAreaRepository
                .make(getRepositoryItemService());
        // The full project area is read only because the operation constructor takes it; events
        // and the guards above use the handle.
        IProjectArea projectArea = projectRepository.read(projectAreaHandle, new String[0]);

        // Archive the component
        ArchiveComponentOperation archiveComponentOperation = new ArchiveComponentOperation(
                componentSaveParameter, projectArea, this);
        adviseAndExecute(archiveComponentOperation);
        IComponent archivedComponent = archiveComponentOperation.getOperationResult();
        trsEventService.createItemArchivedEvent(archivedComponent, projectAreaHandle);

        // Record archive events for the configurations archived along with the component
        IConfigurationHandle[] implicitlyArchivedConfigurations = getConfigMgmtService()
                .getImplicitlyArchivedConfigurations(archivedComponent);

        // Each configuration archived along with the component gets its own archived event under
        // the same project area handle, so TRS consumers see every item that went away.
        for (IConfigurationHandle implicitlyArchivedConfiguration : implicitlyArchivedConfigurations)
        {
            trsEventService.createItemArchivedEvent(implicitlyArchivedConfiguration,
                    projectAreaHandle);
        }

        // publish this operation to the event listeners
        ConfigListenerUtils.publishComponentOperationToEventListeners(component, Arrays
                .asList(implicitlyArchivedConfigurations),
                IConfigurationChangeListener.CONFIG_OPERATION.ARCHIVE);

        return true;
    };

    /**
     * Redacts a component through RedactComponentOperation. There is no already-archived shortcut,
     * it returns true whenever no exception is thrown, and it records no TRS event and notifies no
     * listeners. The same single-stream and primordial-stream guards as archiving apply.
     */
    @Override
    public boolean redactComponent(IComponentHandle componentHandle) throws TeamRepositoryException
    {
        IRepositoryItemService repositoryItemService = getRepositoryItemService();

        IComponent component = (IComponent) componentHandle.getFullState();

        if (component == null)
        {
            component = (IComponent) repositoryItemService.fetchItem(componentHandle,
                    IRepositoryItemService.COMPLETE);
        }

        // The save parameter wraps the fetched or cached full component, not the handle the caller
        // passed.
        ConfigurationSaveParameter componentSaveParameter = new ConfigurationSaveParameter(component);

        IProjectAreaHandle projectAreaHandle = ConfigurationItemUtil.getProjectAreaHandle(component);

        ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
        if (settingsSvc.isPLESingleStreamEnabled(projectAreaHandle))
        {
            throw new NotValidInSingleStreamModeException("Component redaction not supported");
        }

        ProjectAreaRepository projectRepository = ProjectAreaRepository
                .make(getRepositoryItemService());
        IProjectArea projectArea = projectRepository.read(projectAreaHandle, new String[0]);

        // Don't allow a redact of the component with the primordial stream.
        IConfiguration defaultConfiguration = getPrimordialStream(projectAreaHandle);
        if (defaultConfiguration != null && defaultConfiguration.getComponent() != null
                && defaultConfiguration.getComponent().sameItemId(component))
        {
            throw new TeamRepositoryException(Messages.getClientString(
                    "CanNotDeleteComponentContaingInitialStream",
                    new Object[] { component.getName() }));
        }

        // Redact the component
        RedactComponentOperation redactComponentOperation = new RedactComponentOperation(
                componentSaveParameter, projectArea, this);
        adviseAndExecute(redactComponentOperation);

        return true;
    }

    /**
     * Fetches the complete item when the handle carries no full state, so callers may pass either
     * handles or full items.
     */
    private boolean isStreamOperation(IConfigurationHandle configurationHandle)
            throws TeamRepositoryException
    {
        IConfiguration configuration = (IConfiguration) configurationHandle.getFullState();

        if (configuration == null)
        {
            configuration = (IConfiguration) getRepositoryItemService().fetchItem(
                    configurationHandle, IRepositoryItemService.COMPLETE);
        }
        return configuration.isStreamOrAggregateStream();
    }

    /**
     * Returns the requested configuration context URI only when it is a valid URL and does not
     * name the active local configuration. It counts as naming it when the URI text contains the
     * active configuration's UUID string; in that case, or for an invalid or missing URI, null is
     * returned.
     */
    public String getGobalConfigurationUri()
    {
        String globalConfigurationUri = TeamServiceContext.getCurrent()
                .getRequestedConfigurationContextUri();
        if (URLUtil.isValidUrl(globalConfigurationUri))
        {
            IConfiguration localConfiguration = getActiveConfiguration();
            // With no active configuration, any valid requested URI is treated as a global
            // configuration.
            if (localConfiguration == null
                    || !globalConfigurationUri.contains(localConfiguration.getItemId()
                            .getUuidValue()))
            {
                return globalConfigurationUri;
            }
        }
        return null;
    }

    public IConfiguration getActiveConfiguration()
    {
        // The active configuration lives in the current thread's TeamServiceContext, so it is per
        // request and not shared across threads.
        return TeamServiceContext.getCurrent().getConfiguration();
    }

    public void setActiveConfiguration(IConfiguration configuration)
    {
        // Any later call on this thread that reads the active configuration sees this value until
        // it is set again.
        TeamServiceContext.getCurrent().setConfiguration(configuration);
    }

    /**
     * The query getters below pass a predefined ConfigurationQuery and its positional parameters
     * to shared helpers that fetch every matching item in complete form.
     */
    public IConfiguration[] getStreams() throws TeamRepositoryException
    {
        return getConfigurationQueryResults(ConfigurationQuery.ALL_STREAMS);
    }

    public IConfiguration[] getStreamsForProjectArea(IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        return getConfigurationQueryResults(
                ConfigurationQuery.ALL_UNARCHIVED_STREAMS_IN_PROJECT_AREA, projectArea);
    }

    public IConfiguration getRootStreamForComponent(IComponent component)
            throws TeamRepositoryException
    {
        return getConfigurationQueryResult(ConfigurationQuery.ROOT_STREAM_FOR_COMPONENT, component);
    }

    public IConfiguration[] getStreamsForComponent(IComponent component)
            throws TeamRepositoryException
    {
        return getConfigurationQueryResults(ConfigurationQuery.STREAMS_FOR_COMPONENT, component);
    }

    public IConfiguration[] getConfigurations() throws TeamRepositoryException
    {
        return getConfigurationQueryResults(ConfigurationQuery.ALL_CONFIGURATIONS);
    }

    public IConfiguration[] getConfigurationsForProjectArea(IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        return getConfigurationQueryResults(
                ConfigurationQuery.ALL_UNARCHIVED_CONFIGURATIONS_IN_PROJECT_AREA, projectArea);
    }

    public IConfiguration[] getConfigurationsForProjectAreaIncludeArchived(
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        return getConfigurationQueryResults(ConfigurationQuery.ALL_CONFIGURATIONS_IN_PROJECT_AREA,
                projectArea);
    }

    public IConfiguration[] getConfigurationsForComponent(IComponent component)
            throws TeamRepositoryException
    {
        return getConfigurationQueryResults(ConfigurationQuery.CONFIGURATIONS_FOR_COMPONENT,
                component);
    }

    public IConfiguration[] getBaselinesForComponent(IConfiguration configuration)
            throws TeamRepositoryException
    {
        // The query is bound to the configuration's component, so it returns baselines across that
        // component rather than those of this one configuration.
        return getConfigurationQueryResults(ConfigurationQuery.BASELINES_FOR_COMPONENT,
                configuration.getComponent());
    }

    public IConfiguration[] getBaselinesForConfiguration(IConfiguration configuration)
            throws TeamRepositoryException
    {
        return getConfigurationQueryResults(ConfigurationQuery.ALL_BASELINES_FOR_STREAM,
                configuration);
    }

    public IComponent[] getComponents() throws TeamRepositoryException
    {
        return getComponentQueryResults(ConfigurationQuery.ALL_COMPONENTS);
    }

    public UUID[] getAllChildrenOfConfiguration(UUID parent) throws TeamRepositoryException
    {
        // Only item handles are collected here; no items are fetched, which keeps large
        // hierarchies cheap.
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        // 2048 is the page size; getAllItemHandlesForPages walks the remaining pages, so the
        // result is not capped at one page.
        IItemQueryPage page = qSvc.queryItems(ConfigurationQuery.ALL_CHILDREN_OF_PARENT,
                new Object[] { parent }, 2048);

        List<IItemHandle> list = CommonUtils.getAllItemHandlesForPages(page, qSvc);
        UUID[] configs = new UUID[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            // The ids keep the order the query returned; an empty result gives an empty array, not
            // null.
            configs[i] = list.get(i).getItemId();
        }
        return configs;
    }

    /**
     * Query all unarchived children of some parent, newest first.
     * 
     * @param parentConfiguration
     * @param olderThanTimestamp
     * @return
     * @throws TeamRepositoryException
     */
    public List<IItemHandle> getChildrenDescendingOrderedByCreationTime(
            IConfigurationHandle parentConfiguration, Timestamp olderThanTimestamp)
            throws TeamRepositoryException
    {
        IQueryService queryService = (IQueryService) getService(IQueryService.class);

        IConfigurationQueryModel queryModel = IConfigurationQueryModel.ROOT;

        List<Object> parameters = new ArrayList<Object>();

        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

        // Parameters are added to the list in the same order as their argument placeholders are
        // created, because the query binds them by position.
        IPredicate predicate = queryModel.parent()._eq(query.newItemHandleArg());
        parameters.add(parentConfiguration);

        // Passing the creation time of the last child from an earlier call continues strictly
        // below it, so that child is not returned twice; null returns all unarchived children.
        if (olderThanTimestamp != null)
        {
            predicate = predicate._and(queryModel.creationTime()._lt(query.newDateTimeArg()));
            parameters.add(olderThanTimestamp);
        }

        // The archived filter is applied in every case, with or without the timestamp bound.
        predicate = predicate._and(queryModel.archived()._isFalse());

        query.filter(predicate);
        // Descending creation time puts the newest child first, matching the paging by older-than
        // timestamp above.
        query.orderByDsc(queryModel.creationTime());

        return CommonUtils.getAllItemHandlesForPages(
                queryService.queryItems(query, parameters.toArray(new Object[parameters.size()]),
                        2048), queryService);
    }

    public IComponent[] getComponentsForProjectArea(IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        // The query takes the project area's UUID rather than the handle.
        return getComponentQueryResults(ConfigurationQuery.ALL_COMPONENTS_FOR_PROJECT_AREA,
                projectArea.getItemId());
    }

    /**
     * Resolves the owning project area through the execution service, then reads the full project
     * area item.
     */
    public IProjectArea getProjectArea(IConfigurationHandle configurationHandle)
            throws TeamRepositoryException
    {
        ProjectAreaRepository projectRepository = ProjectAreaRepository
                .make(getRepositoryItemService());
        IProjectAreaHandle projectAreaHandle = getProjectAreaHandle(configurationHandle);
        return projectRepository.read(projectAreaHandle, new String[0]);
    }

    public IProjectAreaHandle getProjectAreaHandle(IConfigurationHandle configurationHandle)
            throws TeamRepositoryException
    {
        return ((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class))
                .getProjectAreaHandle(configurationHandle);
    }

    /**
     * Returns the contributor's default stream if a user record exists, otherwise the project
     * default, otherwise null. A record pointing at a configuration that no longer exists is
     * logged and yields null instead of throwing.
     */
    public IConfiguration getDefaultStream(IProjectAreaHandle projectArea,
            IContributorHandle contributor) throws TeamRepositoryException
    {
        IConfigurationDefault configurationDefault = getConfigurationDefault(projectArea,
                contributor);
        if (configurationDefault != null)
        {
            try
            {
                return (IConfiguration) getRepositoryItemService().fetchItem(
                        configurationDefault.getConfiguration(), IRepositoryItemService.COMPLETE);
            }
            catch (ItemNotFoundException i)
            {
                // The message guards against a null project area so the warning itself cannot
                // throw.
                LOG.warn("Default stream does not exist for project area "
                        + (projectArea != null ? projectArea.getItemId() : "null"), i);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the project-level default stream, creating the first root stream when the project
     * has neither a default record nor any unarchived configuration. The check repeats inside the
     * lock so two threads of this service do not both create it.
     */
    public IConfiguration getPrimordialStream(IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        IConfigurationDefault configDefault = getPrimordialConfigurationDefault(projectArea);
        if (configDefault == null)
        {
            synchronized (this)
            {
                // check again, since could have been initialized since we prev- checked
                configDefault = getPrimordialConfigurationDefault(projectArea);
                // If configurations already exist but no default record does, nothing is created
                // and the method falls through to return null.
                if (configDefault == null
                        && getConfigurationsForProjectArea(projectArea).length == 0)
                {
                    IProjectArea pa = ProjectAreaRepository.make(getRepositoryItemService()).read(
                            projectArea, new String[0]);
                    // configuration is not init'd, so create the primordial stream
                    return createRootStreamWithOverride(pa);
                }
            }
        }

        // no primordial configuration default exists
        if (configDefault == null)
        {
            return null;
        }

        IConfigurationHandle configurationHandle = configDefault.getConfiguration();
        IRepositoryItemService itemService = getRepositoryItemService();
        // The existence check returns null for a deleted default instead of letting fetchItem fail
        // with ItemNotFoundException.
        if (itemService.itemExists(configurationHandle))
        {
            return (IConfiguration) itemService.fetchItem(configurationHandle,
                    IRepositoryItemService.COMPLETE);
        }

        // the primordial configuration no longer exists
        return null;
    }

    /**
     * Saves a default stream under a bucket lock keyed by project area and contributor, retrying
     * the transaction when needed. A retry runs saveDefaultStream again, which re-queries the
     * record each time. A project default (null contributor) and each user's default therefore
     * lock separately.
     */
    public void saveDefaultStreamWithBucketLock(final IConfigurationHandle configuration,
            final IContributorHandle contributor, final URL globalConfigUrl)
            throws TeamRepositoryException
    {
        IProjectArea projectArea = getProjectArea(configuration);
        final String bucketLockString = getBucketLockKey(projectArea, contributor);

        IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);

        ITransactionRunnable<Boolean> transactionWrapperRetry = new ITransactionRunnable<Boolean>()
        {
            public Boolean run() throws TeamRepositoryException
            {
                saveDefaultStream(configuration, contributor, globalConfigUrl);
                // The Boolean is only there to satisfy the runnable's return type; callers get
                // nothing back.
                return true; // return something
            }
        };

        // The lock key is scoped by the IConfigurationDefault item type name plus the
        // project.contributor string.
        lockSvc.runInTransactionSWithRetry(transactionWrapperRetry, projectArea,
                IConfigurationDefault.ITEM_TYPE.getName(), bucketLockString);
    }

    /**
     * Creates or updates the default record for the contributor, or the project default when the
     * contributor is null. The global configuration URL is written only when a new record is
     * created; an existing record keeps its URL.
     */
    @Override
    public void saveDefaultStream(IConfigurationHandle configuration,
            IContributorHandle contributor, URL globalConfigUrl) throws TeamRepositoryException
    {
        IProjectArea projectArea = getProjectArea(configuration);
        IConfigurationDefault configurationDefault = getConfigurationDefault(projectArea,
                contributor);

        // getConfigurationDefault falls back to the project record, so a contributor who finds a
        // record with no contributor gets a new user record instead of overwriting the project
        // default.
        if (configurationDefault == null
                || (contributor != null && configurationDefault.getContributor() == null))
        {
            // then we need to create, this is the first one
            configurationDefault = (IConfigurationDefault) IConfigurationDefault.ITEM_TYPE
                    .createItem();
            configurationDefault.setProjectArea(projectArea);
            configurationDefault.setContributor(contributor);
            if (globalConfigUrl != null)
            {
                configurationDefault.setGlobalConfigUrl(globalConfigUrl.toString());
            }
        }
        else
        {
            // Changes go to a working copy of the fetched record, which is what gets saved.
            configurationDefault = (IConfigurationDefault) configurationDefault.getWorkingCopy();
        }

        configurationDefault.setConfiguration(configuration);
        // saveItemInTxn saves inside the caller's transaction, so under the bucket lock it commits
        // or rolls back with that transaction.
        getRepositoryItemService().saveItemInTxn(configurationDefault);
    }

    public <E> E executeWithActiveConfiguration(Callable<E> block, IConfiguration configuration)
            throws TeamRepositoryException
    {
        // Delegates to the inherited runWithActiveConfiguration.
        return runWithActiveConfiguration(block, configuration);
    }

    public <E> E executeWithDefaultConfigurationConfigurationIfNecessary(Callable<E> block,
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        // if we are not operating with in a global configuration and 'block' is located within a
        // PLE-disabled code block, we MUST execute 'block' with the project area's
        // default configuration in effect.
        IConfiguration configuration = shouldExecutionWithDefaultConfiguration(projectArea) ? getDefaultConfiguration(projectArea) : getActiveConfiguration();
        return runWithActiveConfiguration(block, configuration);
    }

    public <E> Map<IConfigurationHandle, E> executeForEachConfiguration(Callable<E> block,
            IConfiguration... configurations) throws TeamRepositoryException
    {
        return executeForEachConfigurationInCollection(block, Arrays.asList(configurations));
    }

    /**
     * Runs the block once per configuration, in collection order, with that configuration active,
     * and maps each configuration to its result. A configuration appearing twice overwrites its
     * earlier entry.
     */
    public <E> Map<IConfigurationHandle, E> executeForEachConfigurationInCollection(
            Callable<E> block, Collection<IConfiguration> configurations)
            throws TeamRepositoryException
    {
        // The initial capacity is twice the count to keep the map below its default load factor: 5
        // configurations give capacity 10.
        Map<IConfigurationHandle, E> resultMap = new HashMap<IConfigurationHandle, E>(
                configurations.size() * 2);
        for (IConfiguration configuration : configurations)
        {
            try
            {
                E result = executeWithActiveConfiguration(block, configuration);
                resultMap.put(configuration, result);
            }
            catch (Exception e)
            {
                // let the caller decide how to handle the failure
                throw new TeamRepositoryException(e);
            }
        }
        return resultMap;
    }

    public <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreas(Callable<E> block,
            IProjectAreaHandle... projectAreas) throws TeamRepositoryException
    {
        return executeForEachStreamInProjectAreaCollection(block, Arrays.asList(projectAreas));
    }

    /**
     * Runs the block for every unarchived stream of each project area in turn and merges the
     * per-area maps; a stream key seen again overwrites its earlier result.
     */
    public <E> Map<IConfigurationHandle, E> executeForEachStreamInProjectAreaCollection(
            Callable<E> block, Collection<IProjectAreaHandle> projectAreas)
            throws TeamRepositoryException
    {
        Map<IConfigurationHandle, E> resultMap = new HashMap<IConfigurationHandle, E>();
        for (IProjectAreaHandle projectArea : projectAreas)
        {
            resultMap.putAll(executeForEachConfiguration(block,
                    getStreamsForProjectArea(projectArea)));
        }
        return resultMap;
    }

    public <E> Map<IConfigurationHandle, E> executeForAllStreams(Callable<E> block)
            throws TeamRepositoryException
    {
        // getStreams uses the ALL_STREAMS query, not scoped to a project area.
        return executeForEachConfiguration(block, getStreams());
    }

    /**
     * Creates and saves a component through ComponentCreationOperation, advised unless override is
     * set, and records its created event.
     */
    private IComponent createFGComponent(IProjectArea projectArea, String compName,
            String compDescription, boolean override) throws TeamRepositoryException
    {
        IComponent subComponentWC = ConfigurationItemUtil.createComponent(projectArea,
                getPublicRepositoryURL(), compName, compDescription);
        ConfigurationSaveParameter saveParamComp = new ConfigurationSaveParameter(subComponentWC);

        ComponentManagementOperation operationComp = new ComponentCreationOperation(saveParamComp,
                projectArea, this);
        if (override)
        {
            operationComp.run(null, null);
        }
        else
        {
            adviseAndExecute(operationComp);
        }
        IComponent subComponent = operationComp.getOperationResult();
        getTRSEventService().createItemCreatedEvent(subComponent, projectArea);
        return subComponent;
    }

    /**
     * Creates a root stream in a transaction. When the project has no components this is the first
     * stream: a component named after the project is built, the multi-stream check is skipped, and
     * the stream becomes the project default. Otherwise multi-stream must be enabled and the first
     * component returned by the query is used.
     */
    private IConfiguration internalCreateRootStream(final IConfiguration streamWorkingCopy,
            final IProjectArea projectArea, final boolean override) throws TeamRepositoryException
    {
        IConfiguration configuration = runInTransaction(false,
                new ITransactionRunnable<IConfiguration>()
                {
                    public IConfiguration run() throws TeamRepositoryException
                    {
                        synchronized (this)
                        {
                            IComponent[] components = getComponentsForProjectArea(projectArea);

                            // "First stream" means no components exist yet, not no configurations.
                            boolean firstStream = components.length == 0;
                            if (!firstStream)
                            {
                                assertMultiStreamEnabled(projectArea);
                            }

                            // The new component is only built here as an in-memory item and handed
                            // to the stream operation; its created event is recorded below from
                            // result.getComponent().
                            IComponent component = firstStream ? ConfigurationItemUtil
                                    .createComponent(projectArea, getPublicRepositoryURL(),
                                            projectArea.getName(), null) : components[0];
                            IConfiguration result = internalCreateRootStream4Component(component,
                                    streamWorkingCopy, projectArea, override);

                            if (firstStream)
                            {
                                // Null contributor and URL make this the project-level default
                                // record that getPrimordialStream looks for.
                                saveDefaultStream(result, null, null);
                                getTRSEventService().createItemCreatedEvent(result.getComponent(),
                                        projectArea);
                            }
                            return result;
                        }
                    }
                });
        return configuration;
    }

    private IConfiguration internalCreateSubRootStream(final IComponent component,
            final IConfiguration streamWorkingCopy, final IProjectArea projectArea,
            final boolean override) throws TeamRepositoryException
    {
        // Runs the stream creation in its own transaction, so a failure in advice or save rolls
        // back the whole creation.
        IConfiguration configuration = runInTransaction(false,
                new ITransactionRunnable<IConfiguration>()
                {
                    public IConfiguration run() throws TeamRepositoryException
                    {
                        synchronized (this)
                        {
                            return internalCreateRootStream4Component(component,
                                    streamWorkingCopy, projectArea, override);
                        }
                    }
                });
        return configuration;
    }

    /**
     * Looks up the user's default record first; when there is none it returns the project default
     * record. Callers tell the two apart by checking whether getContributor() is null. Returns
     * null when neither exists.
     */
    private IConfigurationDefault getConfigurationDefault(IProjectAreaHandle projectArea,
            IContributorHandle contributor) throws TeamRepositoryException
    {
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IItemQueryPage itemQueryPage;
        int resultSize;

        itemQueryPage = queryService.queryItems(
                ConfigurationQuery.GET_USER_CONFIGURATION_DEFAULT, new Object[] { projectArea,
                        contributor }, 2048);
        resultSize = itemQueryPage.getResultSize();
        // The project query runs only when the user query finds nothing, so an existing user
        // record always takes precedence.
        if (resultSize == 0)
        {
            itemQueryPage = queryService.queryItems(
                    ConfigurationQuery.GET_PROJECT_CONFIGURATION_DEFAULT,
                    new Object[] { projectArea }, 2048);
            resultSize = itemQueryPage.getResultSize();
        }
        if (resultSize > 0)
        {
            // Only the first handle is fetched; any further matches are ignored.
            return (IConfigurationDefault) getRepositoryItemService().fetchItem(
                    itemQueryPage.handlesAsArray()[0], IRepositoryItemService.COMPLETE);
        }

        return null;
    }

    private static String getBucketLockKey(IProjectAreaHandle projectArea,
            IContributorHandle contributor)
    {
        // The literal "null" stands in for a missing contributor, so project defaults share one
        // key: project UUID "p" gives "p.null", and with contributor UUID "c" gives "p.c".
        String contrib = (contributor == null) ? "null" : contributor.getItemId().getUuidValue();
        return new StringBuilder(projectArea.getItemId().getUuidValue()).append(".")
                .append(contrib).toString();
    }

    /**
     * Looks at the project-level record only and never returns a user default.
     */
    private IConfigurationDefault getPrimordialConfigurationDefault(IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IItemQueryPage itemQueryPage;
        int resultSize;

        itemQueryPage = queryService.queryItems(
                ConfigurationQuery.GET_PROJECT_CONFIGURATION_DEFAULT, new Object[] { projectArea },
                2048);
        resultSize = itemQueryPage.getResultSize();
        if (resultSize > 0)
        {
            return (IConfigurationDefault) getRepositoryItemService().fetchItem(
                    itemQueryPage.handlesAsArray()[0], IRepositoryItemService.COMPLETE);
        }

        return null;
    }

    private IConfiguration getConfigurationQueryResult(IItemQuery query, Object... parameters)
            throws TeamRepositoryException
    {
        IItem item = CommonUtils.getOneItemFromQuery(query, parameters,
                (IServerQueryService) getService(IServerQueryService.class),
                getRepositoryItemService());
        // The single matching item is cast to a configuration; the query must be one over
        // configurations.
        return (IConfiguration) item;
    }

    private IConfiguration[] getConfigurationQueryResults(IItemQuery query, Object... parameters)
            throws TeamRepositoryException
    {
        List<IItem> results = CommonUtils.getAllItemsFromQuery(query, parameters,
                (IServerQueryService) getService(IServerQueryService.class),
                getRepositoryItemService());
        // The array is sized to the list, so no matches give an empty array.
        return results.toArray(new IConfiguration[results.size()]);
    }

    private IComponent[] getComponentQueryResults(IItemQuery query, Object... parameters)
            throws TeamRepositoryException
    {
        List<IItem> results = CommonUtils.getAllItemsFromQuery(query, parameters,
                (IServerQueryService) getService(IServerQueryService.class),
                getRepositoryItemService());
        return results.toArray(new IComponent[results.size()]);
    }

    private void adviseAndExecute(ConfigurationManagementOperation operation)
            throws TeamRepositoryException
    {
        // The server process is chosen by the operation's own process area, so that area's
        // advisors and configuration apply.
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
                .getServerProcess(operation.getProcessArea());
        // Advisors run before execution; if one rejects, an exception is thrown and the operation
        // does not run.
        serverProcess.adviseAndExecute(operation);
    }

    public IConfigurationManagementService getConfigMgmtService()
    {
        return (IConfigurationManagementService) getService(IConfigurationManagementService.class);
    }

    private ITrsEventService getTRSEventService()
    {
        return (ITrsEventService) getService(ITrsEventService.class);
    }

    /**
     * Retrieve the URL of the global configuration which contains the given configuration and which
     * is the default configuration for the given contributor.
     * 
     * @param configuration
     * @param contributor
     * @return the global configuration within which the given configuration is defined.
     * @throws TeamRepositoryException
     */
    public String getGlobalConfigurationDefaultUrl(IConfigurationHandle configuration,
            IContributorHandle contributor) throws TeamRepositoryException
    {
        String getGlobalConfigUrl = null;
        IProjectArea pa = getProjectArea(configuration);
        IConfigurationDefault userDefault = getConfigurationDefault(pa, contributor);
        if(userDefault != null && userDefault.getContributor() != null) // user
        {
            getGlobalConfigUrl = userDefault.getGlobalConfigUrl();
        }
        return getGlobalConfigUrl;
    }

    /**
     * Finds the default configuration for the given contributor identified, in the project area
     * where the given configuration is defined, and records it as an association between the user
     * and the URL of the global configuration within which the default configuration is defined.
     * 
     * @param configuration
     * @param contributor
     * @param gcUrl global configuration URL to set for the given contributor
     * @throws TeamRepositoryException
     */
    public void setGlobalConfigurationDefaultUrl(IConfigurationHandle configuration,
            IContributorHandle contributor, URL gcUrl) throws TeamRepositoryException
    {
        IProjectArea pa = getProjectArea(configuration);
        IConfigurationDefault userDefault = getConfigurationDefault(pa, contributor);
        // Only a record with a contributor is changed, which keeps the project default from being
        // edited through a user call.
        if(userDefault != null && userDefault.getContributor() != null) // user
        {
            userDefault = (IConfigurationDefault) userDefault.getWorkingCopy();
            // A null URL leaves any stored URL as it was; clearing it needs
            // unsetGlobalConfigurationDefaultUrl.
            if (gcUrl != null)
            {
                userDefault.setGlobalConfigUrl(gcUrl.toString());
            }
            getRepositoryItemService().saveItemInTxn(userDefault);
        }
        else
        {
            // With no user record, one is created through the bucket-locked save, which also
            // points the user's default at the given configuration.
            saveDefaultStreamWithBucketLock(configuration, contributor, gcUrl);
        }
    }

    /**
     * Finds the default configuration for the given contributor identified, in the project area
     * where the given configuration is defined, and removes any association between the user and an
     * alternate global configuration URL where the default configuration may be defined. If there
     * is no default configuration for this user, this method is a no-op.
     * 
     * @param configuration
     * @param contributor
     * @throws TeamRepositoryException
     */
    public void unsetGlobalConfigurationDefaultUrl(IConfigurationHandle configuration,
            IContributorHandle contributor) throws TeamRepositoryException
    {
        IProjectArea pa = getProjectArea(configuration);
        IConfigurationDefault userDefault = getConfigurationDefault(pa, contributor);
        // When only the project default exists, nothing is changed.
        if(userDefault != null && userDefault.getContributor() != null) // user
        {
            userDefault = (IConfigurationDefault) userDefault.getWorkingCopy();
            userDefault.setGlobalConfigUrl(null);
            getRepositoryItemService().saveItemInTxn(userDefault);
        }
    }

    /**
     * Resolves the default configuration only for project-area handles. Other item types give
     * null, and repository errors are turned into null rather than thrown.
     */
    @Override
    public IConfiguration getDefaultConfiguration(IItemHandle itemHandle)
    {
        try
        {
            if (!(itemHandle instanceof IProjectAreaHandle))
            {
                return null;
            }
            else
            {
                // A null contributor still looks up user records first, then falls back to the
                // project default stream.
                return getDefaultStream((IProjectAreaHandle) itemHandle, null);
            }
        }
        catch (TeamRepositoryException e)
        {
            return null;
        }
    }

    @Override
    public HashMap<String, IField> getQueryFieldMap()
    {
        // Returns the shared static map, not a copy.
        return QUERY_FIELD_MAP;
    }

    /**
     * Matches the text against the configuration name or the parent's name, and also the component
     * name when multi-stream is enabled. All branches reuse the same textArg placeholder, so only
     * one bound value is needed; this method adds nothing to queryParams.
     */
    @Override
    public IPredicate createTextPredicate(IQuery query, List<Object> queryParams,
            IProjectAreaHandle projectArea, IStringInputArg textArg, String textFilter,
            Integer intVal, Float floatVal, Boolean boolVal) throws TeamRepositoryException
    {
        IConfigurationQueryModel queryModel = IConfigurationQueryModel.ROOT;
        // '!' is the escape character, matching the one passed to escapeSearchText where search
        // values are bound.
        IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg, '!');
        // don't match component name for single stream PSEs
        ISettingsService settingsSvc = (ISettingsService) getService(ISettingsService.class);
        if (settingsSvc.isPLEMultiStreamEnabled(projectArea))
        {
            textPredicate = textPredicate._or(queryModel.component().name()
                    ._ignoreCaseLike(textArg, '!'));
        }
        textPredicate = textPredicate._or(queryModel.parent().name()
                ._ignoreCaseLike(textArg, '!'));
        return textPredicate;
    }

    @Override
    public IItemQueryModel getQueryModel()
    {
        return IConfigurationQueryModel.ROOT;
    }

    /**
     * Builds the search filter by AND-ing clauses in a fixed order. Each clause with a placeholder
     * adds its value to queryParamList right after creating the placeholder, so positions stay in
     * step. Returns null when an empty parents array is given.
     */
    public IPredicate getConfigurationFilterPredicate(IQuery searchQuery,
            ArrayList<Object> queryParamList, IProjectAreaHandle projectArea, boolean isStream,
            boolean isBaseline, boolean isSubConfig, String name, String parentName, UUID[] parents,
            String componentName, UUID componentUUId, UUID excludeConfigurationUUID,
            boolean excludeComponent, boolean topLevel, boolean isPurged, boolean isArchived,
            boolean includeArchived, String modifiedBy, UUID itemId, Long modifiedFrom, Long modifiedTo)
    {
        IConfigurationQueryModel queryModel = IConfigurationQueryModel.ROOT;

        // Every search is limited to configurations whose component belongs to the project area,
        // which is always the first bound parameter.
        IPredicate searchPredicate = queryModel.component().projectAreaId()
                ._eq(searchQuery.newUUIDArg());
        queryParamList.add(projectArea.getItemId());

        if (componentUUId != null)
        {
            // The component UUID is put into the predicate as a literal, so it adds no query
            // parameter.
            IPredicate componentPredicate = queryModel.component().itemId()
                    ._eq(componentUUId);
            // With excludeComponent the clause is negated to mean "any component except this one".
            if (excludeComponent)
                componentPredicate = componentPredicate._not();
            searchPredicate = searchPredicate._and(componentPredicate);
        }

        if (RestUtils.isParameterSet(excludeConfigurationUUID))
        {
            IPredicate currentConfigPredicate = queryModel.itemId()._eq(
                    searchQuery.newUUIDArg());
            queryParamList.add(excludeConfigurationUUID);
            currentConfigPredicate = currentConfigPredicate._not();
            searchPredicate = searchPredicate._and(currentConfigPredicate);
        }
        if (isStream)
        {
            // Type 0 is the stream value and type 1 the baseline value; setting both flags asks
            // for type 0 and type 1 together, which no item matches.
            searchPredicate = searchPredicate._and(queryModel.type()._eq(0));
        }
        if (isBaseline)
        {
            searchPredicate = searchPredicate._and(queryModel.type()._eq(1));
        }

        if (name != null)
        {
            searchPredicate = searchPredicate._and(queryModel.name()._ignoreCaseLike(
                    searchQuery.newStringArg(), '!'));
            // The value is escaped with '!' before wrapping in PERCENT, so user-typed % or _ are
            // matched literally.
            queryParamList.add(new StringBuilder(PERCENT).append(CommonUtils.escapeSearchText(name,
                    '!')).append(PERCENT).toString());
        }

        if (topLevel)
        {
            // topLevel also forces type 0, so top-level means streams without a parent.
            searchPredicate = searchPredicate._and(queryModel.parent()._isNull())._and(
                    queryModel.type()._eq(0));
        }

        if (parentName != null)
        {

            searchPredicate = searchPredicate._and(queryModel.parent().name()._ignoreCaseLike(
                    searchQuery.newStringArg(), '!'));
            queryParamList.add(new StringBuilder(PERCENT).append(
                    CommonUtils.escapeSearchText(parentName, '!'))
                    .append(PERCENT).toString());
        }

        if (parents != null)
        {
            // Values already added to queryParamList stay there when null is returned.
            if (parents.length == 0)
                return null;
            // The helper creates one placeholder per UUID and adds each UUID to the parameter list
            // itself.
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(
                    queryModel.parent().itemId(), parents, queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(inListPredicate);
        }

        if (componentName != null)
        {
            searchPredicate = searchPredicate._and(queryModel.component().name()._ignoreCaseLike(
                    searchQuery.newStringArg(), '!'));
            queryParamList.add(new StringBuilder(PERCENT).append(CommonUtils.escapeSearchText(
                    componentName, '!')).append(PERCENT).toString());
        }

        // The archived options are exclusive with this precedence: isPurged (archived is null),
        // then isArchived (true), then unarchived only unless includeArchived is set.
        if (isPurged)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isNull());
        }
        else if (isArchived)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isTrue());
        }
        else if (!includeArchived)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
        }

        if (modifiedBy != null)
        {
            searchPredicate = searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(
                    searchQuery.newStringArg(), '!'));
            queryParamList.add(new StringBuilder(PERCENT).append(CommonUtils.escapeSearchText(
                    modifiedBy, '!')).append(PERCENT).toString());
        }

        if (itemId != null)
        {
            searchPredicate = searchPredicate
                    ._and(queryModel.itemId()._eq(searchQuery.newUUIDArg()));
            queryParamList.add(itemId);
        }

        if (modifiedFrom != null)
        {
            searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery
                    .newDateTimeArg()));
            // Epoch milliseconds become a Timestamp; from is inclusive and to exclusive, so from
            // 1000 and to 2000 match modified times in [1000, 2000).
            queryParamList.add(new Timestamp(modifiedFrom));
        }

        if (modifiedTo != null)
        {
            searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery
                    .newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedTo));
        }

        return searchPredicate;

    }

    /**
     * Return the previous version of an item in the active configuration.
     * 
     * @param itemHandle
     * @param stateId
     * @param repositoryItemService
     * @return the previous version of this item in the active configuration
     * @throws TeamRepositoryException
     */
    public IAuditableHandle getPreviousVersionOfItem(final IItemHandle itemHandle, final UUID stateId,
            final IConfiguration configuration, final IProjectAreaHandle projectAreaHandle, 
            final IRepositoryItemService repositoryItemService) throws TeamRepositoryException
    {
        boolean projectIsPLEnabled = ((ISettingsService) getService(ISettingsService.class))
                .isPLEEnabled(projectAreaHandle);
        if (projectIsPLEnabled)
        {
            return getPreviousVersionOfItemInPleEnabledProjectArea(itemHandle, stateId, configuration, repositoryItemService);
        }
        else
        {
            return getPreviousVersionOfItemInNonPleEnabledProjectArea(itemHandle, stateId, repositoryItemService);
        }
    }

    /**
     * Return the previous version of an item in the active configuration. This method includes details
     * about configuration context.
     * 
     * @param itemHandle
     * @param stateId
     * @param repositoryItemService
     * @return the previous version of this item in the active configuration
     * @throws TeamRepositoryException
     */
    public IAuditableHandle getPreviousVersionOfItemInPleEnabledProjectArea(final IItemHandle itemHandle, final UUID stateId,
            final IConfiguration configuration, final IRepositoryItemService repositoryItemService) throws TeamRepositoryException
    {
        // Measured only for the debug timing message below.
        long start = System.currentTimeMillis();

        IAuditableHandle previousStateHandle = null;

        if (! itemHandle.isAuditable())
        {
            previousStateHandle = null;
        }
        else 
        {
            previousStateHandle = runWithActiveConfiguration(
                new Callable<IAuditableHandle>() {
                    @Override
                    public IAuditableHandle call() throws Exception
                    {
                        // A handle for the requested state of the same item is built so
                        // fetchAllStates and sameStateId work on that exact state.
                        IAuditableHandle auditableH = (IAuditableHandle)itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), stateId);

                        IAuditableHandle[] stateHandles;
                        boolean found = false;
                        try {
                            stateHandles = repositoryItemService.fetchAllStates(auditableH);
                            for (IAuditableHandle stateHandle : stateHandles) 
                            {
                                // Null entries in the state array are skipped and neither match
                                // nor count as the next state.
                                if (stateHandle != null)
                                {
                                    // If we have found the provided state, return the next one
                                    if (found) 
                                    {
                                        return stateHandle;
                                    }
                                    // else, try to find it
                                    else if (stateHandle.sameStateId(auditableH)) 
                                    {
                                        found = true;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // The failure is logged as a warning and the method goes on to return
                            // null, so callers never see it as an exception.
                            LogUtils.warning(
                                "com.ibm.rqm.configmanagement.service", 
                                e, 
                                "PREVIOUS_STATE_NOT_FOUND_WARNING", 
                                 new Object [] {itemHandle.getItemType(), itemHandle.getItemId().getUuidValue()});
                        }

                        return null;
                    }
                },
                configuration);
        }

        if (LOG.isDebugEnabled())
        {
            String clazz = QualityManagerConfigurationService.class.getSimpleName();
            String method = "getPreviousVersionOfItemInPleEnabledProjectArea";
            LOG.debug(clazz + "." + method + ": " + "takes " + (System.currentTimeMillis() - start) + "ms");
        }

        return previousStateHandle;
    }

    /**
     * Return the previous version of an item in the active configuration 
     * for a project area that does not support configurations
     * @param itemHandle
     * @param stateId
     * @param repositoryItemService
     * @return the previous version of this item in the active configuration
     * @throws TeamRepositoryException
     */
    public IAuditableHandle getPreviousVersionOfItemInNonPleEnabledProjectArea(final IItemHandle itemHandle, final UUID stateId,
            final IRepositoryItemService repositoryItemService) throws TeamRepositoryException
    {
        long start = System.currentTimeMillis();

        IAuditableHandle previousStateHandle = null;

        if (! itemHandle.isAuditable())
        {
            previousStateHandle = null;
        }
        else 
        {
            IAuditableHandle auditableH = (IAuditableHandle)itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), stateId);
            IAuditable auditable;
            try {
                // Requesting only PREDECESSOR_STATE_PROPERTY limits the fetch to the one field
                // needed.
                auditable = repositoryItemService.fetchState(auditableH, 
                    new String [] {IAuditable.PREDECESSOR_STATE_PROPERTY});
                previousStateHandle = auditable.getPredecessorState();
            }
            catch (Exception e)
            {
                LogUtils.warning(
                    "com.ibm.rqm.configmanagement.service", 
                    e, 
                    "PREVIOUS_STATE_NOT_FOUND_WARNING", 
                     new Object [] {itemHandle.getItemType(), itemHandle.getItemId().getUuidValue()});
            }
        }

        if (LOG.isDebugEnabled())
        {
            String clazz = QualityManagerConfigurationService.class.getSimpleName();
            String method = "getPreviousVersionOfItemInPleEnabledProjectArea";
            LOG.debug(clazz + "." + method + ": " + "takes " + (System.currentTimeMillis() - start) + "ms");
        }

        return previousStateHandle;
    }


    /**
     * Throws a localized TeamRepositoryException when the project area is not enabled for multiple
     * streams.
     */
    private void assertMultiStreamEnabled(IProjectAreaHandle pa) throws TeamRepositoryException
    {
        ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
        if (!settingsService.isPLEMultiStreamEnabled(pa))
        {
            throw new TeamRepositoryException(
                    Messages.getClientString("ChangeMangagementDisallowed"));
        }
    }

    /**
     * True only when no configuration is active on this thread and the project area is not
     * PLE-enabled.
     */
    private boolean shouldExecutionWithDefaultConfiguration(IProjectAreaHandle projectAreaHandle)
            throws TeamRepositoryException
    {
        if (getActiveConfiguration() == null
                && !((ISettingsService) getService(ISettingsService.class))
                        .isPLEEnabled(projectAreaHandle))
        {
            return true;
        }
        return false;
    }

    /**
     * Only flags the monitor; the running creation has to notice the flag. Unknown or already
     * finished ids, whose monitor is gone, are ignored.
     */
    @Override
    public void cancelStreamCreation(UUID configurationId)
    {
        StreamCreationMonitor monitor = monitors.get(configurationId);
        if (monitor != null)
        {
            monitor.setCanceled(true);
        }
    }

    /**
     * Returns a snapshot taken while holding the map's lock, because copying iterates a
     * synchronized map and that needs its lock; later changes to the result do not reach the live
     * map.
     */
    public HashMap<UUID, StreamCreationMonitor> getStreamMonitors()
    {
        HashMap<UUID, StreamCreationMonitor> unmodifiableHashMap = new HashMap<UUID, StreamCreationMonitor>();
        if (monitors != null)
        {
            synchronized (monitors)
            {
                unmodifiableHashMap.putAll(monitors);
            }
        }
        return unmodifiableHashMap;
    }

    protected IConfiguration internalCreateAggregateStream(IProjectArea projectArea,
            IConfiguration aggregateStreamWorkingCopy, IConfigurationHandle parentBaseline)
            throws TeamRepositoryException
    {
        // The configuration-management service creates the aggregate stream directly, with no
        // operation object or process advice, and the created event follows.
        IConfiguration configuration = getConfigMgmtService().createAggregateStream(
                aggregateStreamWorkingCopy, parentBaseline);
        getTRSEventService().createItemCreatedEvent(configuration, projectArea);
        return configuration;
    }

    /**
     * Schedules stream creation from a parent baseline on the pool and returns its Future. The
     * monitor is registered before submission, so cancel and status calls see it while queued. On
     * success the monitor is removed; on failure it keeps the error message and an expiration
     * until cleanupStreamMonitors drops it.
     */
    protected Future<IConfiguration> internalCreateStreamAsync(
            final IProjectArea projectArea,
            final IConfiguration configuration, final IConfigurationHandle parent)
    {
        logStreamCreationEvent(configuration.getName(), "Scheduling stream creation.");
        // duplicate the team service context so that the async call is in a similar context to the
        // current thread
        final TeamServiceContext tsc = TeamServiceContext.duplicateContextForBackground();
        final StreamCreationMonitor monitor = new StreamCreationMonitor(configuration,
                projectArea.getItemId());
        // The map is keyed by the monitor's id, which is what cancelStreamCreation looks up.
        monitors.put(monitor.getId(), monitor);

        return executer.submit(new Callable<IConfiguration>()
        {

            public IConfiguration call() throws Exception
            {
                logStreamCreationEvent(configuration.getName(), "Executing stream creation.");
                // The copied context is installed before any service call on this worker thread so
                // repository access runs under the caller's context.
                TeamServiceContext.setCurrent(tsc);
                try
                {
                    // set the baseline and component to the monitor.
                    IConfiguration baseline = (IConfiguration) getRepositoryItemService()
                            .fetchItem(parent, IRepositoryItemService.COMPLETE);
                    // The parent baseline is fetched complete so the monitor can record the
                    // baseline and its component.
                    monitor.setBaselineAndComponent(baseline);

                    StreamOptions options = new StreamOptions();

                    // Both exclusion flags come from project settings through the execution
                    // service; StreamOptions turns them into item types to skip and link types to
                    // delete.
                    options.setExcludeResults(getExclusionOption(projectArea,
                            "excludeResultsStreamCreation"));
                    options
                            .setExcludeExeRecords(getExclusionOption(projectArea,
                                    "excludeExeRecordsStreamCreation"));

                    logStreamCreationEvent(configuration.getName(), "Exclude Results: "
                            + options.isExcludeResults());
                    logStreamCreationEvent(configuration.getName(), "Exclude Execution Records: "
                            + options.isExcludeExeRecords());

                    // The monitor is passed in, so the cancel flag set by cancelStreamCreation
                    // reaches the population step.
                    IConfiguration result = getConfigMgmtService().createStreamExcludingTypes(
                            configuration, parent, options.getTypesToExclude(), monitor);
                    logStreamCreationEvent(configuration.getName(), "Stream populated.");
                    // Links are cleaned only after population, because the new stream's creation
                    // time decides which links are removed.
                    deleteLinksToExcludedTypes(result, options.getLinksToDelete());
                    logStreamCreationEvent(configuration.getName(),
                            "Auditable Links to excluded types deleted.");
                    // Follow-up participants run before the created event, so consumers see the
                    // stream only after every participant has finished.
                    runFollowupOperations(result, monitor);
                    getTRSEventService().createItemCreatedEvent(result, projectArea);
                    logStreamCreationEvent(configuration.getName(), "Stream created successfully.");
                    // Only successful creations drop their monitor here; failed ones stay for
                    // error reporting.
                    monitors.remove(monitor.getId());
                    return result;
                }
                catch (Exception e)
                {
                    onError(monitor, e);
                    // Rethrowing makes Future.get report the failure as an ExecutionException.
                    throw e;
                }

            }

            // Runs every registered participant in registry order, each newly created, with the
            // new stream active. The first participant that throws stops the rest and sends the
            // creation into onError.
            private void runFollowupOperations(final IConfiguration result,
                    IProgressMonitor monitor) throws CoreException, TeamRepositoryException
            {
                final IConfigurationElement[] elements = StreamCreationParticipantRegistry.INSTANCE
                        .getAllParticipantExtensions();
                executeWithActiveConfiguration(new Callable<Object>()
                {
                    public Object call() throws Exception
                    {
                        for (IConfigurationElement element : elements)
                        {
                            logStreamCreationEvent(configuration.getName(),
                                    "Running followup operation: " + element.getAttribute("id"));
                            IStreamCreationParticipant participant = StreamCreationParticipantRegistry.INSTANCE
                                    .createParticipant(element);
                            participant.runFollowupOperation(result, new NullProgressMonitor());
                        }
                        return null;
                    };
                }, result);
            }

            private void onError(StreamCreationMonitor monitor, Exception e)
            {
                LOG.error("[" + configuration.getName() + "] Error creating stream.", e);
                // The cause's message is preferred, since wrapped repository exceptions carry the
                // meaningful text there.
                String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                monitor.setErrorMessage(msg);
                // The expiration lets cleanupStreamMonitors remove this failed monitor later;
                // running monitors have none and are kept.
                monitor.setExpiration();
                e.printStackTrace();
            }

        });
    }

    private void logStreamCreationEvent(String configurationName, String message)
    {
        // Every stream creation step is logged at debug level with the configuration name in
        // brackets.
        LOG.debug("[" + configurationName + "] " + message);
    }

    private boolean getExclusionOption(IProjectArea projectArea, String exclusionOption)
    {
        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
        return qmceSvc.getExclusionOption(projectArea, exclusionOption);
    }

    /**
     * With the new stream active, finds links of the given types page by page and deletes those
     * not modified before the stream's creation time. An empty or null list returns without
     * touching links.
     */
    private void deleteLinksToExcludedTypes(IConfiguration configuration, final List<String> linkTypes)
            throws TeamRepositoryException
    {
        if (linkTypes == null || linkTypes.isEmpty())
        {
            return;
        }
        executeWithActiveConfiguration(new Callable<Object>()
        {
            public Object call() throws Exception
            {
                ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
                        .getServiceLibrary(ILinkServiceLibrary.class);
                ILinkQueryPage page = linkServiceLibrary.findLinks(linkTypes
                        .toArray(new String[linkTypes.size()]));
                while (page != null)
                {
                    ILinkCollection linkCollection = page.getLinks();
                    for (Iterator<ILink> iterator = linkCollection.iterator(); iterator.hasNext();)
                    {
                        ILink link = iterator.next();
                        // For a stream created at time T, a link modified at T-1 is kept and links
                        // at T or later are deleted, since before is strict.
                        if (link.modified().before(configuration.getCreationTime()))
                        {
                            // Only delete the links created in the new stream (created as part of
                            // stream creation)
                            iterator.remove();
                        }
                    }
                    // Only the links left in the collection after the removals are deleted, one
                    // page at a time.
                    linkServiceLibrary.deleteLinks(linkCollection);
                    // A null next page ends the loop.
                    page = page.next();
                }
                return null;
            }
        }, configuration);
    }

    /**
     * Removes failed monitors whose expiration is past. It iterates a snapshot, so removing from
     * the live map meanwhile cannot throw ConcurrentModificationException; monitors with no
     * expiration stay.
     */
    public void cleanupStreamMonitors()
    {
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, StreamCreationMonitor>> iter = getStreamMonitors().entrySet()
                .iterator();
        while (iter.hasNext())
        {
            Map.Entry<UUID, StreamCreationMonitor> entry = iter.next();
            Long expiration = entry.getValue().getExpiration();
            if (expiration != null && currentTime > expiration)
            {
                monitors.remove(entry.getKey());
            }
        }
    }

    /**
     * Creates a root aggregated stream for the given aggregate component, advised unless override
     * is set, and records its created event.
     */
    private IConfiguration internalCreateRootAggregatedStream(
            IConfiguration aggregateRootStreamWC, IProjectArea projectArea,
            IComponent initialAggregateComp, boolean override) throws TeamRepositoryException
    {
        ConfigurationSaveParameter saveParamAggregate = new ConfigurationSaveParameter(
                aggregateRootStreamWC, initialAggregateComp);
        RootAggregatedStreamCreationOperation operationRootAgg = new RootAggregatedStreamCreationOperation(
                saveParamAggregate, projectArea, this);
        if (override)
        {
            operationRootAgg.run(null, null);
        }
        else
        {
            adviseAndExecute(operationRootAgg);
        }
        IConfiguration initialAggregateConfig = operationRootAgg.getOperationResult();
        getTRSEventService().createItemCreatedEvent(initialAggregateConfig, projectArea);
        return initialAggregateConfig;
    }

    private IComponent createAggregateComponent(IProjectArea projectArea, String componentName,
            boolean override) throws TeamRepositoryException
    {
        // The component name is passed as both name and description.
        IComponent aggregateCompWC = ConfigurationItemUtil.createComponent(projectArea,
                getPublicRepositoryURL(), componentName, componentName);
        ConfigurationSaveParameter saveParamComp = new ConfigurationSaveParameter(aggregateCompWC);
        ComponentManagementOperation operationComp = new ComponentCreationOperation(saveParamComp,
                projectArea, this);
        if (override)
        {
            operationComp.run(null, null);
        }
        else
        {
            adviseAndExecute(operationComp);
        }

        IComponent aggregateComp = operationComp.getOperationResult();
        getTRSEventService().createItemCreatedEvent(aggregateComp, projectArea);
        return aggregateComp;
    }

    /**
     * Creates a root stream for a component; both the root-stream and sub-root-stream paths share
     * it. Process advice is skipped when override is set, and a created event is recorded for the
     * stream.
     */
    private IConfiguration internalCreateRootStream4Component(IComponent component,
            IConfiguration streamWorkingCopy, IProjectArea projectArea, boolean override) throws TeamRepositoryException
    {
        // The save parameter carries the component so the operation binds the stream to it.
        ConfigurationSaveParameter saveParam = new ConfigurationSaveParameter(streamWorkingCopy, component);
        RootStreamCreationOperation operation = new RootStreamCreationOperation(saveParam, projectArea, this);

        if (override)
        {
            operation.run(null, null);
        }
        else
        {
            adviseAndExecute(operation);
        }

        IConfiguration result = operation.getOperationResult();
        getTRSEventService().createItemCreatedEvent(result, projectArea);
        return result;
    }
}
