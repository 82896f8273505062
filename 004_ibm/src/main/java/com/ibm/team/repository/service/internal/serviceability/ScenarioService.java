/*
 * Keeps named diagnostic scenarios as repository items, times individual runs of them, and
 * switches verbose logging for the logger classes each scenario lists. Each stored Scenario holds
 * handles to LoggingClassDetails items that name logger classes. Start and end calls record run
 * data in a bounded in-memory cache and feed elapsed milliseconds into per-scenario range counters
 * plus one summary counter. Per-scenario logging flags live in one string configuration property
 * written as "id::flag," segments. Most public entry points first run initialize() lazily, and
 * logging toggles are published on an MQTT topic so that other cluster nodes apply them locally
 * without rebroadcasting.
 */
package com.ibm.team.repository.service.internal.serviceability;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.ibm.team.jfs.app.distributed.IMqttCallback;
import com.ibm.team.jfs.app.distributed.IMqttService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.InvalidConfigurationPropertyException;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.ProvidesService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.serviceability.ScenarioRestService.ScenarioBean;
import com.ibm.team.repository.service.internal.serviceability.ScenarioRestService.ScenarioInstanceBean;
import com.ibm.team.repository.service.internal.serviceability.query.BaseScenarioQueryModel;
import com.ibm.team.repository.service.internal.verifiers.RepositoryVerifierRegistry;
import com.ibm.team.repository.service.serviceability.IScenarioService;
import com.ibm.team.repository.service.verifiers.IRepositoryVerifier;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares one required string property for the logging states; its default is the literal text
 * "null", which getScenarioLoggingStates treats the same as an empty value.
 */
@Service(
        requiredServices = { ICounterService.class, IInternalTransactionService.class, IRepositoryItemService.class,
                IServerQueryService.class, ITransactionService.class, IMqttService.class },
        configProperties = {
                @ConfigProperty(name = ScenarioService.SCENARIO_LOGGING_STATES,
                        type = "STRING",
                        displayableName = "This is not being displayed",
                        defaultValue = "null",
                        updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
                        accessPolicy = AccessPolicy.OPEN,
                        description = "This is the property to hold the logging enablement flag for the scenarios",
                        required = true), },
        provides = { @ProvidesService(service = IScenarioService.class),
                @ProvidesService(service = IInternalScenarioService.class), })
public class ScenarioService extends AbstractService implements IScenarioService, IInternalScenarioService {

    /**
     * The counter group for scenario service.
     */
    public static final String SCENARIO_SERVICE_GROUP = "scenarios"; //$NON-NLS-1$

    // Counter group for the single summary counter that accumulates the elapsed times of runs of
    // every scenario.
    public static final String SCENARIO_SUMMARY_GROUP = "scenariosSummary"; //$NON-NLS-1$

    // Name of that summary counter inside SCENARIO_SUMMARY_GROUP.
    public static final String SCENARIO_SUMMARY = "summary"; //$NON-NLS-1$

    /**
     * The counter facet.
     */
    public static final String SCENARIO_SERVICE_FACET_TIME = "elapsed time in millisecs"; //$NON-NLS-1$

    /**
     * The configuration property for scenario logging states
     */
    public static final String SCENARIO_LOGGING_STATES = "loggingStates"; //$NON-NLS-1$

    private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioService.class);

    // Range counters keyed by the scenario name passed to scenarioInstanceEnded, created on the
    // first ended run of that name.
    private final Map<String, IRangeCounter> scenarioCounters = new ConcurrentHashMap<String, IRangeCounter>(1);

    // Run data keyed by instance id, capped at 1000 entries; once full, older entries are evicted,
    // and an evicted active run's end call then finds no data and records no time.
    private final Map<String, ScenarioData> scenarioDetailsCache = new ConcurrentLinkedHashMap.Builder<String, ScenarioData>().maximumWeightedCapacity(1000)
            .build();

    // Set only as the last step of initialize(), so a failure partway leaves it false and the next
    // call retries; the existence checks stop seeded scenarios from being created twice.
    private boolean isServiceInitialized = false;

    // Stays null when no broker is available at activation, which turns updateClusterNodes into a
    // no-op.
    protected IMqttService mqttService = null;

    // Created in initialize(); updateCounter writes to it, so ending a run depends on
    // initialization having completed first.
    private IRangeCounter scenarioExecutionTimeSummaryForInterval = null;

    // Publisher and subscriber use the same topic string, so every node must agree on it.
    private static final String TOPIC = "ScenarioService.toggleLogging";

    // Seeds three built-in scenarios if no scenario of that exact name exists, each listing the
    // task classes whose loggers it toggles, then creates the summary counter. Each existence
    // check scans all stored scenarios, so this runs three full scans.
    private void initialize() throws TeamRepositoryException {

        String scenarioName1 = "Collect_Project_Metrics";
        String scenarioName2 = "Run_Data_Validation";
        String scenarioName3 = "Collect_Item_Count_Metrics";

        if (!doesScenarioExist(scenarioName1)) {
            List<String> classNames = new ArrayList<String>(1);
            String collector = "com.ibm.team.repository.service.internal.serviceability.ProjectMetricsCollectorTask";
            classNames.add(collector);
            String description = "This operation collects different project area specific metrics from the repository which help understand data growth and data distribution patterns";
            addScenarioInternal(scenarioName1, "Foundation", "Project Metrics ", description, classNames);
        }

        if (!doesScenarioExist(scenarioName2)) {
            List<String> classNames = new ArrayList<String>(1);
            String verifiermohawk = "com.ibm.team.repository.service.internal.serviceability.OnlineVerifyMetricsTask";
            classNames.add(verifiermohawk);
            // The data validation scenario also lists every registered repository verifier
            // implementation, so toggling it changes the level of each of those loggers; a
            // verifier whose class cannot load is logged and left out while the rest are still
            // added.
            List<IExtensionServiceElementDescriptor<IRepositoryVerifier>> descriptors = RepositoryVerifierRegistry.INSTANCE.getExtensionServiceElementDescriptors();
            for (IExtensionServiceElementDescriptor<IRepositoryVerifier> item : descriptors) {
                try {
                    classNames.add(item.getImplementationClass().getName());
                } catch (ClassNotFoundException e) {
                    LOGGER.error("Class not found when registering for verbose logging", e); //$NON-NLS-1$
                }
            }
            String description = "This operation is a scheduled background task which performs data integrity checks against the database to identify inconsistencies";
            addScenarioInternal(scenarioName2, "Foundation", "Data Validation", description, classNames);
        }
        if (!doesScenarioExist(scenarioName3)) {
            List<String> classNames = new ArrayList<String>(1);
            String collector = "com.ibm.team.repository.service.internal.serviceability.ItemCountMetricsCollectorTask";
            classNames.add(collector);
            String description = "This operation collects detailed item counts and item size information from the repository which help understand data growth and data distribution patterns";
            addScenarioInternal(scenarioName3, "Foundation", "Item Count Metrics", description, classNames);
        }

        // Created only after seeding succeeds, so the flag below is never set without this
        // counter.
        scenarioExecutionTimeSummaryForInterval = getCounterService().createRangeCounter(SCENARIO_SUMMARY_GROUP, SCENARIO_SUMMARY,
                SCENARIO_SERVICE_FACET_TIME);

        isServiceInitialized = true;
    }

    // Fetches the scenario by id and edits a working copy inside a transaction. Null fields keep
    // their stored values. A non-empty class list replaces the whole logging list, while a null or
    // empty one leaves it as is. Returns the id that was passed in.
    @Override
    public String updateScenario(String scenarioId, final String productName, final String componentName, final String description, final List<String> classNames)
            throws TeamRepositoryException {
        if (scenarioId == null) {
            throw new IllegalArgumentException("scenarioId must not be null"); //$NON-NLS-1$
        }

        if (!isServiceInitialized) {
            initialize();
        }
        IItemHandle handle = IScenario.ITEM_TYPE.createItemHandle(UUID.valueOf(scenarioId), null);
        final Scenario scenario = (Scenario) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        if (scenario == null) {
            throw new TeamRepositoryException("The scenario " + scenarioId + " does not exist in the system."); //$NON-NLS-1$
        }
        final IItemHandle[] result = new IItemHandle[1];
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                // Changes go to a working copy of the fetched item, and that copy is what gets
                // saved.
                Scenario workingCopy = (Scenario) scenario.getWorkingCopy();
                if (componentName != null) {
                    workingCopy.setComponentName(componentName);
                }
                if (description != null) {
                    workingCopy.setDescription(description);
                }
                if (productName != null) {
                    workingCopy.setProductName(productName);
                }
                if (classNames != null && !classNames.isEmpty()) {
                    // New handles are gathered here and attached only after the old list has been
                    // emptied.
                    ArrayList<ILoggingClassDetailsHandle> list = new ArrayList<ILoggingClassDetailsHandle>(1);
                    List<ILoggingClassDetailsHandle> loggingList = workingCopy.getLoggingDetails();
                    // Each old detail item is deleted so that the replaced entries do not remain
                    // stored without a scenario referring to them.
                    for (ILoggingClassDetailsHandle loggingClassHandle : loggingList) {
                        getRepositoryItemService().deleteItemInTxn(loggingClassHandle);
                    }

                    // Cleared after the deletions so the saved scenario refers to none of the
                    // deleted items.
                    workingCopy.getLoggingDetails().clear();
                    for (String name : classNames) {
                        LoggingClassDetails details = (LoggingClassDetails) LoggingClassDetails.ITEM_TYPE.createItem();
                        details.setClassName(name);
                        // Detail items use the public context, the same as in addScenarioInternal.
                        details.setContextId(IContext.PUBLIC);
                        ILoggingClassDetailsHandle loggingClassDetailsHandle = (ILoggingClassDetailsHandle) getRepositoryItemService().saveItemInTxn(details);
                        list.add(loggingClassDetailsHandle);
                    }
                    workingCopy.getLoggingDetails().addAll(list);
                }
                result[0] = getRepositoryItemService().saveItemInTxn(workingCopy);
                return null;
            }

        });

        return scenarioId;
    }

    // Creates a scenario and its detail items in one transaction. The details are saved first so
    // that their handles can be attached before the scenario itself is saved. Names are not
    // checked for uniqueness here. Returns the new item id with double-quote characters removed,
    // or throws if the save produced no handle.
    private String addScenarioInternal(String scenarioName, String productName, final String componentName, final String description, final List<String> classNames)
            throws TeamRepositoryException {
        // Final copies let the anonymous runnable capture these parameters.
        final String scenarioName1 = scenarioName;
        final String productName1 = productName;

        // A one-element array lets the anonymous runnable hand the saved handle back out, since
        // captured locals must be final.
        final IItemHandle[] result = new IItemHandle[1];
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                Scenario scenario = (Scenario) Scenario.ITEM_TYPE.createItem();
                scenario.setComponentName(componentName);
                scenario.setName(scenarioName1);
                scenario.setDescription(description);
                scenario.setContextId(IContext.PUBLIC);
                scenario.setProductName(productName1);
                if (classNames != null && !classNames.isEmpty()) {
                    ArrayList<ILoggingClassDetailsHandle> list = new ArrayList<ILoggingClassDetailsHandle>(1);
                    for (String name : classNames) {
                        LoggingClassDetails details = (LoggingClassDetails) LoggingClassDetails.ITEM_TYPE.createItem();
                        details.setClassName(name);
                        details.setContextId(IContext.PUBLIC);
                        ILoggingClassDetailsHandle handle = (ILoggingClassDetailsHandle) getRepositoryItemService().saveItemInTxn(details);
                        list.add(handle);
                    }
                    scenario.getLoggingDetails().addAll(list);
                }
                result[0] = getRepositoryItemService().saveItemInTxn(scenario);
                return null;
            }

        });
        if (result[0] == null) {
            throw new TeamRepositoryException("Failed to create scenario: " + scenarioName1);
        } else {
            // Quotes are stripped so the id has the same form as the ids getScenarios reports and
            // the keys of the logging-state map.
            return result[0].getItemId().getUuidValue().replace("\"", "");
        }

    }

    // Scenario name, component name and description are required. The product name and class list
    // may be null, and a scenario with no class list has nothing for internalToggleLogging to
    // switch.
    @Override
    public String addScenario(String scenarioName, String productName, final String componentName, final String description, final List<String> classNames)
            throws TeamRepositoryException {
        if (scenarioName == null) {
            throw new IllegalArgumentException("scenarioName must not be null"); //$NON-NLS-1$
        }
        if (componentName == null) {
            throw new IllegalArgumentException("productName must not be null"); //$NON-NLS-1$
        }
        if (description == null) {
            throw new IllegalArgumentException("description must not be null"); //$NON-NLS-1$
        }

        if (!isServiceInitialized) {
            initialize();
        }

        return addScenarioInternal(scenarioName, productName, componentName, description, classNames);
    }

    // Starts one timed run under a fresh random instance id and returns a bean carrying a header
    // key and value that callers can attach to later requests. The name is not checked against
    // stored scenarios, and the run is cached as active until scenarioInstanceEnded is called.
    @Override
    public ScenarioInstanceBean startingScenarioInstance(String scenarioName) throws TeamRepositoryException {
        if (scenarioName == null) {
            throw new IllegalArgumentException("scenarioName must not be null"); //$NON-NLS-1$
        }

        if (!isServiceInitialized) {
            initialize();
        }

        String uniqueInstanceId = getUniqueScenarioInstanceId();
        uniqueInstanceId = uniqueInstanceId.replace("\"", "");
        long startTime = startCounter();

        // ';' and '=' act as separators in the header value, so they are replaced; for example
        // "Build;x=1" becomes "Build,x:1", which gives "<id>;name=Build,x:1" before encoding.
        String updatedScenarioName = scenarioName.replaceAll(";", ",").replaceAll("=", ":");

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("A new instance of the scenario: " + //$NON-NLS-1$
                    updatedScenarioName + " has started:" + uniqueInstanceId); //$NON-NLS-1$
        }
        ScenarioInstanceBean bean = new ScenarioInstanceBean();
        bean.setScenarioName(updatedScenarioName);
        bean.setScenarioInstanceId(uniqueInstanceId);
        bean.setScenarioHeaderKey("x-com-ibm-team-scenario");
        // Stays empty only if UTF-8 encoding were unsupported, which every Java runtime is
        // required to support.
        String scenarioHeaderValue = "";
        try {
            // URL-encodes the whole value, so ';' becomes %3B, '=' becomes %3D and spaces become
            // '+'.
            scenarioHeaderValue = URLEncoder.encode(uniqueInstanceId + ";name=" + updatedScenarioName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Best effort
            // uniqueInstanceId and updatedScenarioName is supposed to always be encoded in UTF-8
        }
        bean.setScenarioHeaderValue(scenarioHeaderValue);

        ScenarioData scenarioData = new ScenarioData();
        scenarioData.setScenarioInstanceId(uniqueInstanceId);
        // The cache keeps the caller's original name, while the bean and the log use the sanitised
        // one.
        scenarioData.setScenarioName(scenarioName);
        scenarioData.setScenarioStartTime(startTime);
        scenarioData.setActive(true);

        // A user id is recorded only when the call runs inside a service request context;
        // otherwise the user name stays unset.
        TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
        if (serviceContext != null) {
            String userId = serviceContext.getUserid();
            scenarioData.setUserName(userId);
        }
        // Keyed by the quote-stripped id returned in the bean, and callers must pass that same id
        // to scenarioInstanceEnded.
        scenarioDetailsCache.put(uniqueInstanceId, scenarioData);
        return bean;

    }

    // Takes the cached run out, records its elapsed time, and stores it back as inactive so
    // getScenarioDetails can report it once. For an unknown or evicted id nothing is timed or
    // cached, but the end is still logged and the id returned. Timing goes under the name passed
    // here, not the name cached at start.
    @Override
    public String scenarioInstanceEnded(String scenarioName, String scenarioInstanceId) throws TeamRepositoryException {
        if (scenarioInstanceId == null) {
            throw new IllegalArgumentException("scenarioInstanceId must not be null"); //$NON-NLS-1$
        }

        if (scenarioName == null) {
            throw new IllegalArgumentException("scenarioName must not be null"); //$NON-NLS-1$
        }

        if (!isServiceInitialized) {
            initialize();
        }

        // Removing and then putting the entry back makes it a fresh entry in the bounded map.
        ScenarioData data = (ScenarioData) scenarioDetailsCache.remove(scenarioInstanceId);

        if (data != null) {
            Long startTime = data.getScenarioStartTime();
            long endTime = System.currentTimeMillis();
            if (startTime != null) {
                // Example: start 1000 and end 1250 add 250 ms to both this scenario's counter and
                // the summary counter.
                updateCounter(scenarioName, startTime.longValue(), endTime);
            }
            data.setScenarioEndTime(endTime);
            data.setActive(false);
            scenarioDetailsCache.put(scenarioInstanceId, data);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("An instance of the scenario: " + scenarioName + " has ended:" + scenarioInstanceId); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return scenarioInstanceId;

    }

    // Pages through every stored scenario 2048 handles at a time, fetches the complete items, and
    // maps each one to a bean. The logging flag comes from the configuration property, and
    // scenarios with no entry there report false. The query result is closed in the finally block
    // even when fetching fails.
    @Override
    public List<ScenarioBean> getScenarios() throws TeamRepositoryException {
        List<ScenarioBean> scenarios = new ArrayList<ScenarioBean>(1);
        if (!isServiceInitialized) {
            initialize();
        }

        // Parsed once per call, before the query runs.
        Map<String, Boolean> scenarioLoggingStates = getScenarioLoggingStates();

        IItemQueryResult queryResult = null;
        try {
            BaseScenarioQueryModel.ScenarioQueryModel model = BaseScenarioQueryModel.ScenarioQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

            queryResult = getServerQueryService().queryItems(query, new Object[0]);

            while (queryResult.hasNext()) {
                IItemHandle[] scenarioHandles = queryResult.nextHandles(1024 * 2);

                IItem[] allScenarios = getRepositoryItemService().fetchItems(scenarioHandles, IRepositoryItemService.COMPLETE);

                for (IItem scenarioItem : allScenarios) {
                    Scenario scenario = (Scenario) scenarioItem;
                    // Null slots in the fetched array are skipped.
                    if (scenario != null) {
                        ScenarioBean scenarioBean = new ScenarioBean();
                        scenarioBean.setScenarioName(scenario.getName());
                        scenarioBean.setComponentName(scenario.getComponentName());
                        scenarioBean.setDescription(scenario.getDescription());
                        // Quotes are stripped so the id matches the keys written by
                        // updateScenarioLoggingState.
                        String scenarioId = scenario.getItemId().getUuidValue().replace("\"", "");
                        scenarioBean.setScenarioId(scenarioId);
                        Boolean loggingState = scenarioLoggingStates.get(scenarioId);
                        scenarioBean.setAdvancedLoggingEnabled(loggingState != null ? loggingState.booleanValue() : false);
                        scenarios.add(scenarioBean);
                    }
                }
            }
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
        }

        return scenarios;
    }

    // Builds a bean for one scenario and throws if none exists. Unlike getScenarios, it uses the
    // caller's id string for both the bean and the flag lookup, so the flag is found only if that
    // string matches the stored key exactly.
    @Override
    public ScenarioBean getScenario(String scenarioId) throws TeamRepositoryException {
        if (scenarioId == null) {
            throw new IllegalArgumentException("scenarioId must not be null"); //$NON-NLS-1$
        }
        if (!isServiceInitialized) {
            initialize();
        }
        IItemHandle handle = IScenario.ITEM_TYPE.createItemHandle(UUID.valueOf(scenarioId), null);
        Scenario scenario = (Scenario) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        if (scenario == null) {
            throw new TeamRepositoryException("The scenario " + scenarioId + " does not exist in the system."); //$NON-NLS-1$
        }

        Map<String, Boolean> scenarioLoggingStates = getScenarioLoggingStates();

        ScenarioBean scenarioBean = new ScenarioBean();
        scenarioBean.setScenarioName(scenario.getName());
        scenarioBean.setComponentName(scenario.getComponentName());
        scenarioBean.setDescription(scenario.getDescription());
        scenarioBean.setScenarioId(scenarioId);
        Boolean loggingState = scenarioLoggingStates.get(scenarioId);
        scenarioBean.setAdvancedLoggingEnabled(loggingState != null ? loggingState.booleanValue() : false);
        return scenarioBean;
    }

    // Rewrites the whole property: parse it, set one entry, and serialise every entry as
    // "id::flag,". For example {a=true, b=false} becomes "a::true,b::false,", in HashMap iteration
    // order. The trailing comma does no harm because split drops trailing empty strings.
    private void updateScenarioLoggingState(final String scenarioId, final Boolean loggingState) {
        Map<String, Boolean> scenarioLoggingStates = getScenarioLoggingStates();
        // Update logging state
        scenarioLoggingStates.remove(scenarioId);
        scenarioLoggingStates.put(scenarioId, loggingState);
        // Save in the configuration property
        StringBuffer finalStringBuffer = new StringBuffer();
        for (Map.Entry<String, Boolean> updateEntry : scenarioLoggingStates.entrySet()) {
            String key = updateEntry.getKey();
            Boolean value = updateEntry.getValue();
            finalStringBuffer.append(key + "::" + value.toString() + ","); //$NON-NLS-1$
        }
        Map<String, Object> properties = new HashMap<String, Object>(1);
        properties.put(SCENARIO_LOGGING_STATES, finalStringBuffer.toString());
        updateConfigurationProperties(properties);
    }

    // Parses the property into a map; a missing, "null" or empty value gives an empty map.
    // Segments without "::" are skipped. Values go through Boolean.valueOf, so only "true" in any
    // case counts as enabled. For example "a::true,b::x,c::" gives {a=true, b=false, c=false}.
    private Map<String, Boolean> getScenarioLoggingStates() {
        HashMap<String, Boolean> result = new HashMap<String, Boolean>(1);
        String statesValue = getStringConfigProperty(SCENARIO_LOGGING_STATES);
        if (statesValue != null && !statesValue.equals("null") && !statesValue.equals("")) {
            // String.split drops trailing empty strings, so the trailing comma written by
            // updateScenarioLoggingState adds no empty segment.
            String[] scenarioSegs = statesValue.split(",");

            if (scenarioSegs == null || scenarioSegs.length == 0) {
                return result;
            }
            for (String currentSegment : scenarioSegs) {
                int index = currentSegment.indexOf("::");
                String scenarioId = null;
                String state = null;
                if (index != -1) {
                    scenarioId = currentSegment.substring(0, index);
                    if (currentSegment.length() >= (index + 2)) {
                        state = currentSegment.substring(index + 2);
                        Boolean stateValue = Boolean.valueOf(state);
                        result.put(scenarioId, stateValue);
                    }
                }
            }

        }

        return result;

    }

    // Creates a range counter named after the scenario in the given group and registers it in the
    // map, so later ends reuse it.
    private final IRangeCounter addCounter(Map<String, IRangeCounter> counters, ICounterService counterService, String group, String scenarioName) {
        IRangeCounter counter = counterService.createRangeCounter(group, scenarioName, SCENARIO_SERVICE_FACET_TIME);
        counters.put(scenarioName, counter);
        return counter;
    }

    private final ICounterService getCounterService() {
        return (ICounterService) getService(ICounterService.class);
    }

    // Lazily creates the per-scenario counter, then records the same elapsed milliseconds in it
    // and in the summary counter.
    private final void updateCounter(String scenarioName, long startTime, long endTime) {
        IRangeCounter counter = (IRangeCounter) scenarioCounters.get(scenarioName);
        ICounterService counterService = getCounterService();
        if (counter == null) {
            counter = addCounter(scenarioCounters, counterService, SCENARIO_SERVICE_GROUP, scenarioName);
        }
        counterService.updateCounter(counter, endTime - startTime);

        counterService.updateCounter(scenarioExecutionTimeSummaryForInterval, endTime - startTime);

    }

    // Uses the same wall clock as the end time in scenarioInstanceEnded, so their difference is
    // the elapsed milliseconds.
    private final long startCounter() {
        return System.currentTimeMillis();
    }

    private IServerQueryService getServerQueryService() {
        return (IServerQueryService) getService(IServerQueryService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private ITransactionService getTransactionService() {
        return (ITransactionService) getService(ITransactionService.class);
    }

    // A new random id for each run, so concurrent runs of one scenario never share a cache entry.
    private String getUniqueScenarioInstanceId() {
        return UUID.generate().getUuidValue();
    }

    // Throws if the scenario does not exist, otherwise deletes the item and returns the given id.
    @Override
    public String deleteScenario(String scenarioId) throws TeamRepositoryException {
        if (scenarioId == null) {
            throw new IllegalArgumentException("scenarioId must not be null"); //$NON-NLS-1$
        }
        if (!isServiceInitialized) {
            initialize();
        }
        IItemHandle handle = IScenario.ITEM_TYPE.createItemHandle(UUID.valueOf(scenarioId), null);
        Scenario scenario = (Scenario) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        if (scenario == null) {
            throw new TeamRepositoryException("The scenario " + scenarioId + " does not exist in the system."); //$NON-NLS-1$
        }
        getRepositoryItemService().deleteItem(scenario);
        return scenarioId;
    }

    // Copies every cached run, active or ended, and then drops the ended ones. As a result, each
    // ended run is reported exactly once, while active runs keep appearing until they end.
    @Override
    public List<ScenarioData> getScenarioDetails() {
        List<ScenarioData> scenarioDataList = new ArrayList<ScenarioData>(this.scenarioDetailsCache.values());

        // Clear previously active scenarios from cache
        this.scenarioDetailsCache.entrySet().removeIf(entry -> !entry.getValue().isActive());

        return scenarioDataList;
    }

    // Applies the toggle locally first; if that throws, nothing is broadcast, so other nodes
    // change only after this node succeeded.
    @Override
    public String toggleAdvancedLoggingForScenario(String scenarioId, boolean enableAdvancedLogging) throws TeamRepositoryException {
        scenarioId = internalToggleLogging(scenarioId, enableAdvancedLogging);

        updateClusterNodes(scenarioId, enableAdvancedLogging);
        return scenarioId;

    }

    // Scans every stored scenario, 2048 handles at a time, for an exact, case-sensitive name match
    // and returns on the first hit; the query result is always closed.
    @Override
    public boolean doesScenarioExist(String scenarioName) throws TeamRepositoryException {
        IItemQueryResult queryResult = null;
        try {
            BaseScenarioQueryModel.ScenarioQueryModel model = BaseScenarioQueryModel.ScenarioQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

            queryResult = getServerQueryService().queryItems(query, new Object[0]);

            while (queryResult.hasNext()) {
                IItemHandle[] scenarioHandles = queryResult.nextHandles(1024 * 2);

                IItem[] allScenarios = getRepositoryItemService().fetchItems(scenarioHandles, IRepositoryItemService.COMPLETE);

                for (IItem scenarioItem : allScenarios) {
                    Scenario scenario = (Scenario) scenarioItem;
                    if (scenario != null && scenario.getName() != null && scenario.getName().equals(scenarioName)) {
                        return true;
                    }
                }
            }
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
        }

        return false;
    }

    // Subscribes to the toggle topic with QoS 1 only if a broker is available at activation;
    // otherwise cross-node toggling stays off until the next activation. A subscribe failure is
    // only logged.
    @Override
    protected void activate() {
        mqttService = (IMqttService) getService(IMqttService.class);
        if (mqttService == null || !mqttService.isBrokerAvailable()) {
            mqttService = null;
        } else {
            try {
                mqttService.subscribeTopicWithQoS(TOPIC, new IMqttCallback() {
                    @Override
                    public boolean shouldGetOwnMessages() {
                        // Returning false means this node does not receive its own broadcasts, so
                        // a toggle is not applied twice on the node that sent it.
                        return false;
                    }

                    @Override
                    public void receiveMessage(String forTopic, byte[] message) {
                        // First byte carries the enablement flag, the rest is the scenario id
                        boolean enableAdvancedLogging = (message[0] == 1);
                        byte[] byteScenarioId = new byte[message.length - 1];
                        System.arraycopy(message, 1, byteScenarioId, 0, byteScenarioId.length);
                        try {
                            String ScenarioId = new String(byteScenarioId, "UTF-8");
                            // Only applies the toggle locally and never calls updateClusterNodes,
                            // so received messages are not published again.
                            internalToggleLogging(ScenarioId, enableAdvancedLogging);
                        } catch (TeamRepositoryException e) {
                            // Best effort
                        } catch (UnsupportedEncodingException e) {
                            LOGGER.error("Unsupported encoding error occurred: " + e); //$NON-NLS-1$
                        }
                    }

                    // Reset messages are ignored.
                    @Override
                    public void receiveResetMessage(String forTopic) {
                    }

                }, 1);
            } catch (IOException e) {
                LOGGER.error("Failed to subscribe to MQTT Broker", e); //$NON-NLS-1$
            }
        }
    }

    // Unsubscribes and clears the service reference; if unsubscribing throws, the reference is
    // kept and the error logged.
    @Override
    protected void deactivate() {
        if (mqttService != null) {
            try {
                mqttService.unsubscribeTopic(TOPIC);
                mqttService = null;
            } catch (IOException e) {
                LOGGER.error("Failed to unsubscribe from MQTT Broker", e); //$NON-NLS-1$
            }
        }
    }

    // Validates the id, fetches the scenario, and throws if it is missing. If the scenario lists
    // logging classes, it persists the flag and sets each listed log4j logger to DEBUG, or back to
    // the root logger's level when disabling. Detail items that can no longer be fetched, or that
    // have no class name, are skipped.
    private String internalToggleLogging(String scenarioId, boolean enableAdvancedLogging) throws TeamRepositoryException {
        if (scenarioId == null) {
            throw new IllegalArgumentException("scenarioId must not be null"); //$NON-NLS-1$
        }

        if (!isServiceInitialized) {
            initialize();
        }
        IItemHandle handle = IScenario.ITEM_TYPE.createItemHandle(UUID.valueOf(scenarioId), null);
        Scenario scenario = (Scenario) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        if (scenario == null) {
            throw new TeamRepositoryException("The scenario " + scenarioId + " does not exist in the system."); //$NON-NLS-1$
        }

        if (enableAdvancedLogging) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Verbose logging enabled for the scenario: " + scenario.getName()); //$NON-NLS-1$
            }
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Verbose logging disabled for the scenario: " + scenario.getName()); //$NON-NLS-1$
            }
        }

        List<ILoggingClassDetailsHandle> loggingList = scenario.getLoggingDetails();

        // A scenario with no logging classes returns here before the flag is persisted, so its
        // reported state does not change.
        if (loggingList == null || loggingList.isEmpty()) {
            return scenarioId;
        }

        // Persisted before any logger changes, so the stored state reflects the request even if a
        // later fetch fails.
        updateScenarioLoggingState(scenarioId, enableAdvancedLogging);
        for (ILoggingClassDetailsHandle loggingClassHandle : loggingList) {
            LoggingClassDetails loggingClass = (LoggingClassDetails) getRepositoryItemService().fetchItem(loggingClassHandle, IRepositoryItemService.COMPLETE);
            if (loggingClass == null) {
                continue;
            }
            String className = loggingClass.getClassName();
            if (className != null) {
                if (enableAdvancedLogging) {
                    LogManager.getLogger(className).setLevel(Level.DEBUG);
                } else {
                    // Disabling copies the root logger's current level onto the class logger; for
                    // example, with root at INFO the class logger is set to INFO explicitly rather
                    // than left to inherit.
                    LogManager.getLogger(className).setLevel(LogManager.getRootLogger().getLevel());
                }
            }
        }

        return scenarioId;

    }

    // Broadcasts the toggle as one flag byte (1 to enable, 0 to disable) followed by the scenario
    // id in UTF-8, with QoS 1. It does nothing without a broker, and failures are only logged, so
    // the local change stands.
    private void updateClusterNodes(String scenarioId, boolean enableAdvancedLogging) {
        if (mqttService != null && mqttService.isBrokerAvailable()) {
            try {
                byte[] byteScenarioId = scenarioId.getBytes("UTF-8"); //$NON-NLS-1$
                byte[] message = new byte[byteScenarioId.length + 1];
                message[0] = (byte) (enableAdvancedLogging ? 1 : 0);
                System.arraycopy(byteScenarioId, 0, message, 1, byteScenarioId.length);

                mqttService.publishMessageWithQoS(TOPIC, message, null, 1);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("Unsupported encoding error occurred: " + e); //$NON-NLS-1$
            } catch (IOException e) {
                LOGGER.error("Error broadcasting message to MQTT: " + e); //$NON-NLS-1$
            }
        }
    }

    // Sets one configuration property on another service. It validates the arguments, finds that
    // service's configuration by implementation class name, and checks that the property exists.
    // It then converts the text by type, for example "INTEGER" with "42" gives Integer 42, and
    // applies the value. An unrecognised type leaves the value null, so nothing is set and no
    // error is raised.
    @Override
    public void updateScenarioProperty(String serviceClassName, String propertyName, String newValue, String propertyType)
            throws TeamRepositoryException, InvalidConfigurationPropertyException {
        if (serviceClassName == null) {
            throw new IllegalArgumentException("serviceInterfaceClassName must not be null"); //$NON-NLS-1$
        }

        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName must not be null"); //$NON-NLS-1$
        }

        if (newValue == null) {
            throw new IllegalArgumentException("newValue must not be null"); //$NON-NLS-1$
        }

        if (propertyType == null) {
            throw new IllegalArgumentException("propertyType must not be null"); //$NON-NLS-1$
        }

        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(serviceClassName);
        if (config == null) {
            throw new InvalidConfigurationPropertyException(serviceClassName + " is not a valid service interface"); //$NON-NLS-1$
        }

        Map<String, Object> properties = null;
        try {
            properties = config.getPropertiesMap();
        } catch (TeamServiceRegistryException e1) {
            throw new InvalidConfigurationPropertyException(e1);
        }
        if (properties == null || !properties.containsKey(propertyName)) {
            throw new InvalidConfigurationPropertyException(propertyName + " is not a valid property on this service interface"); //$NON-NLS-1$
        }
        // The setter is called with the class name taken from the configuration, not the argument.
        String name = config.getServiceImplementationClassName();
        Object object = null;

        if ("STRING".equals(propertyType)) { //$NON-NLS-1$
            // Only strings are trimmed; numeric text is parsed as is, so " 5" fails to parse.
            object = newValue.trim();
        } else if ("INTEGER".equals(propertyType)) { //$NON-NLS-1$
            try {
                object = Integer.parseInt(newValue);
            } catch (NumberFormatException e) {
                throw new InvalidConfigurationPropertyException(e);
            }
        } else if ("LONG".equals(propertyType)) { //$NON-NLS-1$
            try {
                object = Long.parseLong(newValue);
            } catch (NumberFormatException e) {
                throw new InvalidConfigurationPropertyException(e);
            }
        } else if ("BOOLEAN".equals(propertyType)) { //$NON-NLS-1$
            // The comparison is exact, so "TRUE" or "True" is rejected.
            if (newValue.equals(Boolean.TRUE.toString()) || newValue.equals(Boolean.FALSE.toString())) {
                object = Boolean.parseBoolean(newValue);
            } else {
                throw new InvalidConfigurationPropertyException("Value of a boolean type has to be true or false"); //$NON-NLS-1$
            }
        }

        if (object != null) {
            OsgiServicesManager.INSTANCE.setConfigurationProperty(name, propertyName, object, true);
        }
        return;
    }

}
