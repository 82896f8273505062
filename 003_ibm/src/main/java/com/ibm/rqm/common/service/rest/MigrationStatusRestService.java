/*
 * Serves an admin-guarded REST resource under "/migration" that reports on asynchronous artifact
 * migrators and lets callers change their persisted settings or queue lifecycle commands for them.
 * A status request builds one MigratorStatus per registered migrator, fills in completed and
 * remaining item counts from a grouped query, sorts the list by name, and then overlays the
 * enabled flag, state and last run duration taken from persisted MigratorSettings. Setting changes
 * read the whole settings map, change one or more entries and save them back, inside a transaction
 * in most methods. Force, retry and initialize endpoints hand a LifeCycleCommand to a new
 * AsynchronousMigrationLifecycleManager, either for one stream or, with a null stream, for the
 * migrator as a whole.
 */
package com.ibm.rqm.common.service.rest;

import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.server.ReaderResource;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Param;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.rqm.common.AsynchronousMigrationLifecycleManager;
import com.ibm.rqm.common.AsynchronousMigrationLifecycleManager.LifeCycleCommand;
import com.ibm.rqm.common.MigratorSettings;
import com.ibm.rqm.common.MigratorStatus;
import com.ibm.rqm.common.MigratorStreamProgress;
import com.ibm.rqm.common.MigratorStreamProgressManager;
import com.ibm.rqm.common.service.IMigrationStatusService;
import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.common.service.util.QueryDataHelper.DataQueryCollector;
import com.ibm.rqm.deployment.model.query.BaseMigrationItemQueryModel.MigrationItemQueryModel;
import com.ibm.rqm.process.migration.framework.AsynchronousMigratorRegistryReader;
import com.ibm.rqm.process.migration.framework.IArtifactMigrator;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.rest.JazzAdminsGuard;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

//@formatter:off
@RestResource(
    path = "/migration",
    defaultRequestHeaders= { "Accept: application/json", "Content-Type: application/json" },
    messages= "messages",
    properties={
        @Property(name="HtmlSerializer.title", value="$L{title}"),
        @Property(name="HtmlSerializer.description", value="$L{description}"),
        @Property(name="HtmlDocSerializer.links", value="{up:'$R{requestParentURI}', options:'?method=OPTIONS'}"),
        @Property(name="RestServlet.allowMethodParam", value="true")
    },
    guards=JazzAdminsGuard.class
)
@Service (
        requiredServices= {
            IRepositoryItemService.class,
            IQueryService.class,
            IPersistedPropertiesRestService.class,
            IChangeEventService.class,
            ITransactionService.class
        }
)
//@formatter:on
public class MigrationStatusRestService extends JazzDefaultRestResource implements IMigrationStatusService
{
    // Answers OPTIONS for any subpath with a description of this resource that the REST framework
    // builds from the resource and the request.
    @RestMethod(path = "/*", name = "OPTIONS")
    public ResourceOptions getOptions(RestRequest req)
    {
        return new ResourceOptions(this, req);
    }

    /* (non-Javadoc)
     * @see com.ibm.rqm.common.service.IMigrationStatusService#status(java.lang.String)
     */
    @Override
    @RestMethod(
        path = "/",
        name = "GET",
        converters = { MigratorStatusConvertor.class })
    public List<MigratorStatus> status (@Param(value = "configurationUUID") String configurationUUID)
            throws TeamRepositoryException
    {
        // The configuration UUID is optional; when it is absent the handle stays null and
        // queryAllStatus counts items across all configurations.
        IConfigurationHandle configurationHandle = null;
        if (configurationUUID != null)
        {
            configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(configurationUUID), null);
        }
        // The same configurationUUID is passed on as the stream UUID, so a supplied UUID makes
        // each state come from per-stream progress rather than from the stored settings.
        return addSettingsInformationToStatus(queryAllStatus((IQueryService) getService(IQueryService.class),
                configurationHandle), configurationUUID);
    }

    @RestMethod(path = "/enablement", name = "GET")
    public ReaderResource enablement (RestRequest req)
            throws IOException
    {
        // Returns a static HTML form from a resource file; the form is expected to post back to
        // the POST handler on the same path.
        return req.getReaderResource("MigrationStatusRestService_enablementForm.html", true); //$NON-NLS-1$
    }

    @RestMethod(path = "/enablement", name = "POST")
    public String enablementPost (@Content
    final EnablementBean enablementBean, @Messages
    final ResourceBundle nls)
            throws Exception
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("EnablementBean: " + enablementBean); //$NON-NLS-1$
        }
        final IPersistedPropertiesRestService persistedPropertiesRestService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        // The settings read, the comparison and the save all run in one transaction runnable, so
        // the change is computed against the settings as read in that transaction.
        return transactionService.runInTransaction(false, new ITransactionRunnable<String>()
        {
            public String run () throws TeamRepositoryException
            {
                Map<String, MigratorSettings> settingsMap = MigratorSettings.getMigratorSettings(persistedPropertiesRestService);
                MigratorSettings settings = settingsMap.get(enablementBean.id);
                // A save happens only when the requested flag differs from the stored one; for
                // example, stored enabled=true and posted enabled=true skips the save and returns
                // the "noUpdatesRequired" message.
                if (settings.enabled != enablementBean.enabled)
                {
                    settings.enabled = enablementBean.enabled;
                    MigratorSettings.saveMigratorSettings(persistedPropertiesRestService, settings);
                    return nls.getString("updated"); //$NON-NLS-1$
                }
                return nls.getString("noUpdatesRequired"); //$NON-NLS-1$
            }
        });
    }

    // Holds the fields of the POSTed enablement body: id selects the migrator in the settings map,
    // enabled is the wanted flag, and name is not read by the handler.
    public class EnablementBean
    {
        public String id = null;

        public String name = null;

        public Boolean enabled = null;

        @Override
        public String toString ()
        {
            // Serialises the bean to JSON so that the debug log entry shows every field.
            return JsonSerializer.DEFAULT.toString(this);
        }
    }

    // Saves the posted settings object as given, with no transaction wrapper and no merge against
    // the stored values.
    @RestMethod(path = "/settings", name = "PATCH")
    public void settings (@Content
    MigratorSettings settings)
            throws TeamRepositoryException
    {
        MigratorSettings.saveMigratorSettings((IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class),
                settings);
    }

    // Queues a FORCE command limited to one stream; both path segments reach the manager
    // unchanged.
    @RestMethod(path = "/force/{migratorId}/{streamUUID}", name = "POST")
    public void force (String migratorId, String streamUUID)
            throws TeamRepositoryException
    {
        queueCommand(LifeCycleCommand.FORCE, migratorId, streamUUID);
    }

    @RestMethod(path = "/retry/{migratorId}/{streamUUID}", name = "POST")
    public void retry (String migratorId, String streamUUID) throws TeamRepositoryException
    {
        queueCommand(LifeCycleCommand.RETRY, migratorId, streamUUID);
    }

    @RestMethod(path = "/initialize/{migratorId}/{streamUUID}", name = "POST")
    public void initialize (String migratorId, String streamUUID, @Param(value = "daysSince")
    int daysSince)
            throws TeamRepositoryException
    {
        // The days-since value is saved before the command is queued, so the setting is already
        // persisted by the time INITIALIZE enters the queue.
        setInitializeDaysSinceCreation(migratorId, daysSince);
        queueCommand(LifeCycleCommand.INITIALIZE, migratorId, streamUUID);
    }

    // This overload has no stream segment and queues the command with a null stream UUID, which
    // addresses the migrator as a whole.
    @RestMethod(path = "/force/{migratorId}", name = "POST")
    public void force (String migratorId)
            throws TeamRepositoryException
    {
        queueCommand(LifeCycleCommand.FORCE, migratorId, null);
    }

    @RestMethod(path = "/retry/{migratorId}", name = "POST")
    public void retry (String migratorId) throws TeamRepositoryException
    {
        queueCommand(LifeCycleCommand.RETRY, migratorId, null);
    }

    @RestMethod(path = "/initialize/{migratorId}", name = "POST")
    public void initialize (String migratorId, @Param(value = "daysSince")
    int daysSince)
            throws TeamRepositoryException
    {
        setInitializeDaysSinceCreation(migratorId, daysSince);
        queueCommand(LifeCycleCommand.INITIALIZE, migratorId, null);
    }

    /* (non-Javadoc)
     * @see com.ibm.rqm.common.service.IMigrationStatusService#setInitializeDaysSinceCreation(java.lang.String, int)
     */
    @Override
    public void setInitializeDaysSinceCreation (final String migratorId, final int daysSince)
            throws TeamRepositoryException
    {
        final IPersistedPropertiesRestService persistedPropertiesRestService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        transactionService.runInTransaction(false, new ITransactionRunnable<Void>()
        {
            public Void run () throws TeamRepositoryException
            {
                Map<String, MigratorSettings> settingsMap = MigratorSettings.getMigratorSettings(persistedPropertiesRestService);
                MigratorSettings settings = settingsMap.get(migratorId);
                settings.itemDaysSinceCreation = daysSince;
                MigratorSettings.saveMigratorSettings(persistedPropertiesRestService, settings);
                return null;
            }
        });
    }

    /* (non-Javadoc)
     * @see com.ibm.rqm.common.service.IMigrationStatusService#setEnabledStateAllMigrators(boolean)
     */
    @Override
    public void setEnabledStateAllMigrators (final boolean enabled)
            throws Exception
    {
        final IPersistedPropertiesRestService persistedPropertiesRestService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        transactionService.runInTransaction(false, new ITransactionRunnable<Void>()
        {
            public Void run () throws TeamRepositoryException
            {
                Map<String, MigratorStatus> migratorStatusMap = readExtensionDefinitions();
                // The ids come from the registry, not from the stored settings, so the loop covers
                // exactly the registered migrators.
                List<String> migratorIds = new ArrayList<String>(migratorStatusMap.keySet());
                Map<String, MigratorSettings> settings = MigratorSettings.getMigratorSettings(persistedPropertiesRestService);
                for (String migratorId : migratorIds)
                {
                    MigratorSettings migratorSettings = settings.get(migratorId);
                    migratorSettings.enabled = enabled;
                }
                MigratorSettings.saveMigratorSettings(persistedPropertiesRestService, settings);
                return null;
            }
        });
    }

    // Looks up the four services and builds a new lifecycle manager on every call, so no manager
    // state is kept in this resource between requests.
    private void queueCommand (LifeCycleCommand command, String migratorId, String streamUUID)
            throws TeamRepositoryException
    {
        IPersistedPropertiesRestService propertiesService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);

        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IQueryService queryService = (IQueryService) getService(IQueryService.class);

        IChangeEventService changeEventService = (IChangeEventService) getService(IChangeEventService.class);

        AsynchronousMigrationLifecycleManager manager = new AsynchronousMigrationLifecycleManager(itemService, queryService,
                propertiesService, changeEventService);
        manager.queueCommand(command, migratorId, streamUUID);
    }

    private List<MigratorStatus> addStreamProgressInformationToStatus (List<MigratorStatus> migratorStatusList, String configUUID)
            throws TeamRepositoryException
    {
        if (configUUID == null)
        {
            return migratorStatusList;
        }
        MigratorStreamProgressManager progressManager = new MigratorStreamProgressManager(
                (IRepositoryItemService) getService(IRepositoryItemService.class),
                (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class));
        Map<String, MigratorStreamProgress> progressByMigratorId = progressManager.getMigratorStreamProgress(configUUID);
        Map<String, MigratorSettings> migratorSettingsMap = MigratorSettings
                .getMigratorSettings((IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class));
        for (MigratorStatus status : migratorStatusList)
        {
            MigratorSettings migratorSettings = migratorSettingsMap.get(status.migratorId);
            if (migratorSettings != null)
            {
                MigratorStreamProgress progress = progressByMigratorId.get(status.migratorId);
                status.migratorState = progress.migratorState;
            }
        }
        return migratorStatusList;
    }

    // Changes the given status objects in place and returns the same list. A migrator without
    // stored settings keeps the values set by its constructor and the query.
    private List<MigratorStatus> addSettingsInformationToStatus (List<MigratorStatus> migratorStatusList, String streamUUID)
            throws TeamRepositoryException
    {
        MigratorStreamProgressManager progressManager = new MigratorStreamProgressManager(
                (IRepositoryItemService) getService(IRepositoryItemService.class),
                (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class));
        Map<String, MigratorSettings> migratorSettingsMap = MigratorSettings
                .getMigratorSettings((IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class));
        for (MigratorStatus status : migratorStatusList)
        {
            MigratorSettings migratorSettings = migratorSettingsMap.get(status.migratorId);
            if (migratorSettings != null)
            {
                status.enabled = migratorSettings.enabled;
                // When a stream UUID is given, the state comes from the stream's progress record;
                // otherwise it comes from the migrator's global settings.
                if (streamUUID != null)
                {
                    MigratorStreamProgress progress = progressManager.getProgressForStream(status.migratorId, streamUUID);
                    status.migratorState = progress.migratorState;
                }
                else
                {
                    status.migratorState = migratorSettings.migratorState;
                }
                // The last run duration always comes from the global settings, even when the state
                // is taken from a stream.
                status.lastRunDuration = migratorSettings.lastRunDuration;
            }
            // Each status is logged only when debug is enabled, which avoids building the string
            // otherwise.
            if (getLog().isDebugEnabled())
            {
                getLog().debug("MigratorStatus: " + status); //$NON-NLS-1$
            }
        }
        return migratorStatusList;
    }

    // Groups migration items by migrator id and migrated flag and counts each group. For example,
    // migrator "A" with 30 migrated items and 5 unmigrated items yields the rows ("A", true, 30)
    // and ("A", false, 5), which set countComplete to 30 and countRemaining to 5.
    private List<MigratorStatus> queryAllStatus (IQueryService queryService, IConfigurationHandle configurationHandle)
            throws TeamRepositoryException
    {
        final Map<String, MigratorStatus> migratorStatusMap = readExtensionDefinitions();
        QueryDataHelper<MigrationItemQueryModel> helper = new QueryDataHelper<MigrationItemQueryModel>(queryService, MigrationItemQueryModel.ROOT);
        ISelectionElement[] selectors = new ISelectionElement[] { helper.model().migratorId(),
                helper.model().migrated(), helper.query().count() };
        helper.query().groupBy(helper.model().migratorId());
        helper.query().groupBy(helper.model().migrated());
        if (configurationHandle != null)
        {
            // The placeholder made by newItemHandleArg is bound to the configuration handle by the
            // addParameter call that follows, so the filter and its parameter must be added
            // together.
            helper._and(helper.model().configuration()._eq(helper.query().newItemHandleArg()));
            helper.addParameter(configurationHandle);
        }
        helper.executeDataQuery(selectors, new DataQueryCollector()
        {
            @Override
            public void handleRow (IDataRow row)
            {
                // Column indexes follow the order of the selectors array: 0 is migratorId, 1 is
                // the migrated flag, 2 is the count.
                updateMigratorStatus(migratorStatusMap, row.getString(0), row.getBoolean(1), row.getLong(2));
            }
        });

        // The list is built from HashMap values, which have no defined order, so it is sorted
        // before it is returned.
        List<MigratorStatus> migratorStatusList = new ArrayList<MigratorStatus>(migratorStatusMap.values());

        // Sorts by name with String.compareTo in ascending order, placing entries whose name is
        // null before named ones.
        Collections.sort(migratorStatusList, new Comparator<MigratorStatus>() {

            public int compare (MigratorStatus migratorStatus1, MigratorStatus migratorStatus2)
            {
                if ((migratorStatus1 == null && migratorStatus2 == null)
                        || (migratorStatus1.name == null && migratorStatus2.name == null))
                {
                    return 0;
                }

                if (migratorStatus1 == null || migratorStatus1.name == null)
                {
                    return Integer.MIN_VALUE;
                }

                if (migratorStatus2 == null || migratorStatus2.name == null)
                {
                    return Integer.MAX_VALUE;
                }

                return migratorStatus1.name.compareTo(migratorStatus2.name);
            }
        });
        return migratorStatusList;
    }

    // Builds one status per registered migrator, keyed by its id; if two migrators share an id,
    // the later one replaces the earlier one in the map.
    private Map<String, MigratorStatus> readExtensionDefinitions ()
            throws TeamRepositoryException
    {
        Map<String, MigratorStatus> migratorStatusMap = new HashMap<String, MigratorStatus>();
        List<IArtifactMigrator> migrators = AsynchronousMigratorRegistryReader.getInstance().getArtifactMigrators();
        for (IArtifactMigrator migrator : migrators)
        {
            MigratorStatus migratorStatus = new MigratorStatus(migrator.getId(), migrator.getName(), migrator.getDescription());
            String migratorDependencyId = migrator.getMigratorDependencyId();
            // The dependency id is matched against the other migrators' ids without regard to
            // case, and the first match supplies dependencyName; with no match the field keeps
            // whatever the constructor set.
            if (StringUtils.isSet(migratorDependencyId))
            {
                for (IArtifactMigrator next : migrators)
                {
                    if (next.getId().equalsIgnoreCase(migratorDependencyId))
                    {
                        migratorStatus.dependencyName = next.getName();
                        break;
                    }
                }
            }
            migratorStatusMap.put(migrator.getId(), migratorStatus);
        }
        return migratorStatusMap;
    }

    // Each query row sets exactly one of the two counters; because the query groups by the
    // migrated flag, each counter of a migrator is set at most once.
    private void updateMigratorStatus (Map<String, MigratorStatus> migratorStatusMap, String migratorId, boolean migrated, long count)
    {
        MigratorStatus status = migratorStatusMap.get(migratorId);
        if (migrated)
        {
            status.countComplete = count;
        }
        else
        {
            status.countRemaining = count;
        }
    }
}
