/*
 * Carries out a server rename: it reads URL mapping events from a feed and applies each one to the
 * repository database inside a transaction. It also rewrites the public and JTS URL configuration
 * properties and lets registered rename handlers react. renameServer fetches the events that
 * follow the latest stored event and passes them to processMappingEvents. That method notifies
 * callback handlers that the rename started, runs processMappingEvent per event, then reindexes
 * URL columns, invalidates caches and notifies that the rename finished. Config changes are
 * recorded in a per-event map so a failure can revert them, and the calling thread is granted
 * query access for the run and restored afterward.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.jfs.app.util.urlmapping.ConfigPropertyUtil;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingEvent;
import com.ibm.team.jfs.app.util.urlmapping.IURLMappingService;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameStatusUtil;
import com.ibm.team.jfs.app.util.urlmapping.URLMappingException;
import com.ibm.team.jfs.app.util.urlmapping.URLMappingServiceFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.BaseServerDescriptionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.IURLMappingMediator;
import com.ibm.team.repository.service.internal.ServerDescriptionService;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IServerRenameEventHandler;
import com.ibm.team.repository.service.mapping.QueryDuringServerRenameAccessController;
import com.ibm.team.repository.service.mapping.nls.Messages;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.osgi.util.NLS;

/**
 * Fields hold only the collaborators and settings given to the constructor and are never
 * reassigned, so per-run data such as the config change map lives in locals of the processing
 * methods.
 */
public class ServerRenameHelper {

    private IInternalPrimitiveTransactionService transactionService;
    private IJPIMappingService fJPIMappingService;
    private IInternalJPIMappingService internalJPIMappingService;
    private IComponentService componentService;
    private IComponentMetadataProviderManagerService cmpmService;
    private IInternalPrefixUrlLockService urlLockService;
    private IInternalServerRenameProgressService renameProgressService;
    private IMappingService fMappingService;
    private IInternalMappingEventService mappingEventService;
    private IServerModeService serverModeService;
    /**
     * When equal to "APPLICATION", forces the branch that creates mapping event records locally
     * even if serverModeService does not report this application; any other value, including null,
     * leaves the decision to serverModeService.
     */
    private String serverModeForTests;
    /**
     * May be null or empty, in which case every notify method returns at once; handlers flagged by
     * isTestHandler are called after the others in each notify method.
     */
    private Collection<IServerRenameCallbackHandler> serverRenameStatusChangeCallbackHandlers;

    private static final Logger LOGGER = Logger.getLogger(ServerRenameHelper.class);

    static {
        // Sets INFO only when no level is configured for this logger, so an explicitly configured
        // level is kept and debug messages stay off by default.
        if (LOGGER.getLevel() == null) {
            LOGGER.setLevel(Level.INFO);
        }
    }

    /**
     * Stores the given collaborators as is; none are checked for null here, so a null service
     * shows up only when a method that uses it runs.
     */
    public ServerRenameHelper(IInternalPrimitiveTransactionService transactionService,
            IJPIMappingService jpiMappingService, IInternalJPIMappingService internalJPIMappingService,
            IComponentService componentService, IComponentMetadataProviderManagerService cmpmService,
            IInternalPrefixUrlLockService urlLockService, IInternalServerRenameProgressService renameProgressService,
            IMappingService mappingService, IInternalMappingEventService mappingEventService,
            IServerModeService serverModeService, String serverModeForTests,
            Collection<IServerRenameCallbackHandler> serverRenameCallbackHandlers) {
        this.transactionService = transactionService;
        this.fJPIMappingService = jpiMappingService;
        this.internalJPIMappingService = internalJPIMappingService;
        this.componentService = componentService;
        this.cmpmService = cmpmService;
        this.urlLockService = urlLockService;
        this.renameProgressService = renameProgressService;
        this.fMappingService = mappingService;
        this.mappingEventService = mappingEventService;
        this.serverModeService = serverModeService;
        this.serverModeForTests = serverModeForTests;
        this.serverRenameStatusChangeCallbackHandlers = serverRenameCallbackHandlers;
    }

    private void logInfo(String message) {
        LOGGER.info(message);
    }

    private void logDebug(String message) {
        LOGGER.debug(message);
    }

    /**
     * Never throws: any exception, including one from reading the feed or parsing the sleep
     * property, is logged at error level and the method returns.
     */
    public void renameServer(String mappingEventServiceURL) {
        try {
            // The start time is handed to finishServerRename, which logs the elapsed milliseconds.
            long serverRenameStarttTime = System.currentTimeMillis();
            optionalSleepDelay();
            // Grants this thread query access for the rename; the returned previous state is
            // restored in the finally below, so the thread is left as it was found.
            Boolean previousState = QueryDuringServerRenameAccessController.setCurrentThreadAllowedAccess();
            try {
                List<IURLMappingEvent> mappingEvents = getServerRenameEventsToProcess(mappingEventServiceURL);
                // With nothing to process the rename is still closed out: the progress flag is
                // cleared, a 100 percent OK status is sent under a freshly generated id since
                // there is no event id, and handlers are told the rename finished.
                // notifyRenameStarted is not called on this path.
                if (mappingEvents == null || mappingEvents.size() == 0) {
                    String message = Messages.getServerString("ServerRenameHelper.NoMappingEventsToProcess");
                    logInfo(message);
                    finishServerRename(serverRenameStarttTime);
                    notifyUpdateRenameStatus(UUID.generate().toString(), ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 100);
                    notifyRenameFinished();
                    return;
                }

                String message = Messages.getServerString("ServerRenameHelper.ProcessingServerRenameMappingEvents");
                logInfo(message);
                // processMappingEvents notifies handlers of the finish itself, so this path does
                // not call notifyRenameFinished; if it throws, finishServerRename is skipped and
                // the outer catch logs the error.
                processMappingEvents(mappingEvents);
                finishServerRename(serverRenameStarttTime);
            } finally {
                QueryDuringServerRenameAccessController.resetCurrentThreadAllowedAccess(previousState);
            }
        } catch (Exception e) {
            String message = Messages.getServerString("ServerRenameHelper.ErrorProcessingServerRenameEvents");
            LOGGER.error(message, e);
        }
    }

    /**
     * The parameter is the start time, not the current time: a start 1000 ms before now logs a
     * duration of 1000. The in-progress flag is cleared before the message is logged.
     */
    private void finishServerRename(long now) {
        renameProgressService.setServerRenameInProgress(false);
        long duration = System.currentTimeMillis() - now;
        String pattern = Messages.getServerString("ServerRenameHelper.ServerRenameCompletedSuccessfully");
        // NLS.bind fills the pattern's placeholder with the duration in milliseconds.
        String message = NLS.bind(pattern, duration); //$NON-NLS-1$
        logInfo(message);
    }

    private List<IURLMappingEvent> getServerRenameEventsToProcess(String mappingEventServiceURL) throws TeamRepositoryException {
        // The newest stored mapping event id marks where the feed left off; when none is stored,
        // null is passed to the factory as the starting id.
        UUID lastMappingEvent = mappingEventService.getLatestMappingEventId();
        String lastMappingEventString = (lastMappingEvent == null) ? null : lastMappingEvent.getUuidValue();
        String message = "Obtaining mapping events from feed ''{0}''";
        logDebug(NLS.bind(message, mappingEventServiceURL));
        try {
            IURLMappingService mappingService = URLMappingServiceFactory.getURLMappingService(mappingEventServiceURL, lastMappingEventString);
            // A URLMappingException from the feed is wrapped, so callers only handle
            // TeamRepositoryException.
            return mappingService.getAllUrlMappingEvents();
        } catch (URLMappingException e) {
            message = Messages.getServerString("ServerRenameHelper.ErrorRetrievingMappingEventsFromJTS");
            throw new TeamRepositoryException(message, e);
        }
    }

    /**
     * Events are processed in list order and the first failing event ends the loop, so later
     * events are not attempted. It sets and restores the thread's query access itself, so it can
     * also be called directly.
     */
    public void processMappingEvents(final List<IURLMappingEvent> mappingEvents) throws TeamRepositoryException {
        Boolean previousState = QueryDuringServerRenameAccessController.setCurrentThreadAllowedAccess();
        boolean isAtLeastOneMappingEventProcessed = false;
        try {
            // Ids are gathered first so handlers learn every event id in one renameStarted call
            // before any event is processed.
            List<String> mappingEventIds = new ArrayList<String>(mappingEvents.size());
            for (IURLMappingEvent mappingEvent : mappingEvents) {
                mappingEventIds.add(mappingEvent.getMappingEventId());
            }

            notifyRenameStarted(mappingEventIds);
            for (IURLMappingEvent mappingEvent : mappingEvents) {
                processMappingEvent(mappingEvent);
                // Set only after an event returns normally: if the first event fails, indexing and
                // cache invalidation are skipped, while a failure in a later event still lets them
                // run for the events already applied.
                isAtLeastOneMappingEventProcessed = true;
            }
        } finally {
            try {
                if (isAtLeastOneMappingEventProcessed) {
                    // An exception from indexing is not caught here and, thrown from a finally
                    // block, replaces any exception from the loop; the inner finally blocks still
                    // notify handlers and restore access.
                    ensureItemURLColumnsAreIndexed();
                    try {
                        // Cache invalidation failures are only logged, so they neither hide the
                        // loop's exception nor stop the finish notification.
                        invalidateCache();
                    } catch (TeamRepositoryException e) {
                        LOGGER.error(Messages.getServerString("ServerRenameHelper.ErrorInvalidatingItemCache"), e);
                    }
                }
            } finally {
                try {
                    // Runs even when the loop or indexing throws; the nested finally restores the
                    // thread's query access even if a handler throws.
                    notifyRenameFinished();
                } finally {
                    QueryDuringServerRenameAccessController.resetCurrentThreadAllowedAccess(previousState);
                }
            }
        }
    }

    /**
     * Indexes URL columns with hashes for every component, in dependency order, under runExclusive
     * rather than runInTransaction.
     */
    private void ensureItemURLColumnsAreIndexed() throws TeamRepositoryException {
        // find all components
        final List<String> components = getAllComponents();
        // iterate over components and index url columns
        transactionService.runExclusive(new IRepositoryRunnable<Object>() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ((IURLMappingMediator) txMediator).indexItemURLColumnsWithHashes(components);
                return null;
            }
        });
    }

    /**
     * Read once from the system property below when the class loads, so changing the property
     * later has no effect. When true, each event fails right after the config URLs are rewritten,
     * which exercises the revert path.
     */
    private static final boolean isThrowExceptionForTesting;
    private static final String PROPERTY_IS_THROW_EXCEPTION = "com.ibm.team.serverrename.throwException";
    static {
        isThrowExceptionForTesting = Boolean.parseBoolean(System.getProperty(PROPERTY_IS_THROW_EXCEPTION, Boolean.FALSE.toString()));
    }

    private static final String CONFIG_PROPERTY_PUBLIC_URL = "server.webapp.url";
    private static final String CONFIG_PROPERTY_JTS_URL = "server.jts.url";
    /**
     * All database work for one event runs in a single runInTransaction call, and config property
     * changes made along the way are collected so handleMappingEventError can put them back. An
     * IdempotentMappingsException passes through untouched; other failures are logged, reverted
     * and reported before being rethrown.
     */
    private void processMappingEvent(final IURLMappingEvent mappingEvent) throws TeamRepositoryException {
        final String mappingEventIdString = mappingEvent.getMappingEventId();
        // The string form of the id is used for logging and status reports, the UUID form for
        // database lookups and record creation.
        final UUID mappingEventId = UUID.valueOf(mappingEvent.getMappingEventId());
        String message;
        String pattern = Messages.getServerString("ServerRenameHelper.ProcessingMappingEvent");
        message = NLS.bind(pattern, mappingEventIdString); //$NON-NLS-1$
        logInfo(message);

        // Map for saving config properties changes so they can be reverted on failure
        final Map<String, URIPair> configPropertyChangesMap = new HashMap<String, URIPair>();

        // 1. Process the mapping event and update the repository db.
        try {
            // Every step from reading or creating the event record to the extension calls runs
            // inside this one runnable; an exception leaving it is sorted by the catch clauses
            // below.
            transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {

                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    MappingEvent dbMappingEvent = null;
                    // Outside application mode the event record is only read here; in application
                    // mode, or when serverModeForTests is "APPLICATION", this thread creates it
                    // from the event's URL mappings.
                    if (!serverModeService.isThisApplication() && !"APPLICATION".equals(serverModeForTests)) {
                        dbMappingEvent = mappingEventService.getMappingEvent(mappingEventId);
                    } else {
                        long threadId = Thread.currentThread().getId();
                        try {
                            dbMappingEvent = mappingEventService.createMappingEvent(mappingEvent.getUrlMappings(), mappingEventId);
                        } catch (TeamRepositoryException e) {
                            // If creation fails but a record with this id exists, the event is
                            // treated as handled by another thread: the debug log says this thread
                            // is not processing it and the runnable returns early. Otherwise the
                            // failure is rethrown wrapped.
                            if (doesMappingEventExist(mappingEventId)) {
                                logDebug(NLS.bind("Thread {0} is not processing mapping event {1}", threadId, mappingEventIdString));
                                return null;
                            }
                            throw new TeamRepositoryException(e);
                        }
                        logDebug(NLS.bind("Thread {0} is processing mapping event {1}", threadId, mappingEventIdString));
                    }
                    // Read before this event's mappings are added, so it is false when the mapping
                    // table is still empty, as on an initial rename. It decides both the queryable
                    // mapping strategy and whether URL hashes are computed below.
                    boolean hasMappings = fJPIMappingService.hasMappings();
                    boolean shouldUseUpdateStrategyToUpdateQueryableMappings = shouldUseUpdateMappingStrategyToUpdateQueryableMappings();

                    optionalSleepDelay();
                    // Cases: mappings present with the update strategy go to
                    // updateQueryableMappings; mappings present without it are removed here and
                    // rebuilt by loadQueryableProperties; no mappings means load only.
                    if (hasMappings && !shouldUseUpdateStrategyToUpdateQueryableMappings) {
                        removeAllQueryableMapping(txMediator);
                    }
                    // Progress for one event runs 10, 20, 50, 55 (only when there were no
                    // mappings), 60, 90 (only when extensions run) and 100.
                    notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 10);

                    IPersistentUriPairOperations operations = addJPIMappings(mappingEvent.getUrlMappings(), mappingEventId,
                            ServerRenameHelper.this.internalJPIMappingService);
                    // Thrown before result mappings, queryable mappings or config properties are
                    // touched for this event.
                    if (operations.getJpiTableOperations().size() == 0) {
                        // the mappings change nothing in the mapping table, so there is nothing to re-index
                        throw new IdempotentMappingsException(Messages.getServerString(NLS_WARNING_IDEMPOTENT_MAPPINGS));
                    }

                    // Stores on the event record the mappings actually applied, as returned by
                    // addJPIMappings, rather than the list from the feed.
                    addResultUrlMappings(dbMappingEvent, operations.getUrlMappings());
                    notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 20);

                    if (hasMappings && shouldUseUpdateStrategyToUpdateQueryableMappings) {
                        // Uses the item id of the event record obtained above, which in
                        // application mode is the record created in this transaction.
                        updateQueryableMappings(txMediator, dbMappingEvent.getItemId());
                    } else {
                        loadQueryableProperties(txMediator);
                    }
                    notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 50);

                    if (!hasMappings) {
                        // on an initial rename, the item url hashes need to be calculated
                        ((IURLMappingMediator) txMediator).updateURLsWithHashes(getAllComponents());
                        notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 55);
                    }

                    // Config updates are applied inside renamePublicAndJTSURL before this runnable
                    // returns, and each change is recorded in configPropertyChangesMap for a
                    // possible revert.
                    renamePublicAndJTSURL(operations.getUrlMappings(), configPropertyChangesMap, false);
                    notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 60);

                    // Test hook from the class-load property: the failure comes after the config
                    // URLs changed, so the catch below has changes to revert.
                    if (isThrowExceptionForTesting) {
                        throw new TeamRepositoryException("Test Exception");
                    }

                    // Extensions run unless the system property holds something other than exactly
                    // "true". The server description service is switched on only around the two
                    // handler passes; if either pass throws, deactivateServerDescriptionService is
                    // not reached.
                    if (shouldCallExtensionToHandleServerRenameEvent()) {
                        activateServerDescriptionServiceForReports();
                        // LinkedHashMap keeps the order of the applied mappings for handlers.
                        // Capacity is sized from the feed's mapping count, so 4 mappings give 9. A
                        // repeated source URI keeps its first position but takes the last target.
                        Map<String, String> orderedUrlChangesMap = new LinkedHashMap<String, String>(mappingEvent.getUrlMappings()
                                .size() * 2 + 1);
                        for (URIPair uriPair : operations.getUrlMappings()) {
                            orderedUrlChangesMap.put(uriPair.sourceUri, uriPair.targetUri);
                        }
                        processServerRenameEventInComponents(orderedUrlChangesMap);

                        notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 90);

                        // Config file changes are collected only after every handler has handled
                        // the rename event; these changes are not recorded in
                        // configPropertyChangesMap.
                        processConfigurationFileChangesInComponents(orderedUrlChangesMap);
                        deactivateServerDescriptionService();
                    }

                    // Sent whether or not the extension step ran.
                    notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createStatus(IStatus.OK, ""), 100);
                    return null;
                }
            });
        } catch (IdempotentMappingsException e) {
            throw e;
        } catch (TeamRepositoryException e) {
            // A failure while reverting or reporting is swallowed, so the caller receives the
            // original exception unchanged.
            try {
                handleMappingEventError(mappingEventIdString, e, configPropertyChangesMap);
            } catch (Exception e1) {
                // ignored so that the original exception is still thrown
            }
            throw e;
        } catch (Exception e) {
            try {
                handleMappingEventError(mappingEventIdString, e, configPropertyChangesMap);
            } catch (Exception e1) {
                // ignored so that the original exception is still thrown
            }
            throw new TeamRepositoryException(e);
        }

    }

    /**
     * True when getMappingEvent finds a record for the id; a failing lookup propagates as
     * TeamRepositoryException.
     */
    private boolean doesMappingEventExist(UUID mappingEventId) throws TeamRepositoryException {
        boolean isFound = false;

        MappingEvent mappingEvent = mappingEventService.getMappingEvent(mappingEventId);
        if (mappingEvent != null) {
            return true;
        }

        return isFound;
    }

    /**
     * The revert and the status update each have their own catch, so a failed revert still lets
     * the error status reach handlers, and neither failure escapes this method.
     */
    private void handleMappingEventError(String mappingEventIdString, Throwable throwable,
            Map<String, URIPair> configPropertyChangesMap) {
        String serverMessage;
        // Revert the config property changes made so far.
        String pattern = Messages.getServerString("ServerRenameHelper.ErrorProcessingServerRenameMappingEvent");
        serverMessage = NLS.bind(pattern, mappingEventIdString); //$NON-NLS-1$
        LOGGER.error(serverMessage, throwable);
        try {
            final boolean isRevert = true;
            // With null pairs and isRevert set, renamePublicAndJTSURL computes each property's
            // value from the pair recorded under its name instead of from mappings.
            renamePublicAndJTSURL(null, configPropertyChangesMap, isRevert);
        } catch (TeamRepositoryException e1) {
            serverMessage = Messages.getServerString("ServerRenameHelper.ErrorUpdatingTeamserverPropertiesAfterFailure"); //$NON-NLS-1$
            LOGGER.error(serverMessage, e1);
        }

        try {
            String clientMessage = Messages.getClientString("ServerRenameHelper.ErrorProcessingServerRenameEvents");
            // Uses the overload without a percentage; the state sent is still IN_PROGRESS, with
            // the error carried in the status.
            notifyUpdateRenameStatus(mappingEventIdString, ServerRenameStatusUtil.createErrorStatus(clientMessage, throwable));
        } catch (TeamRepositoryException e1) {
            serverMessage = Messages.getServerString("ServerRenameHelper.ErrorUpdatingRenameStatus"); //$NON-NLS-1$
            LOGGER.error(serverMessage, e1);
        }
    }

    /**
     * Switched on only for the span of the extension handler calls in processMappingEvent.
     */
    private void activateServerDescriptionServiceForReports() {
        renameProgressService.setServerDescriptionServiceActivationState(true);
    }

    private void deactivateServerDescriptionService() {
        renameProgressService.setServerDescriptionServiceActivationState(false);
    }

    /**
     * Each handler maps a service implementation class to property changes, and null or empty
     * results are skipped. All changes go into one shared update, applied once at the end and only
     * if at least one non-null value was queued.
     */
    private void processConfigurationFileChangesInComponents(Map<String, String> urlChanges) throws TeamRepositoryException {
        List<IServerRenameEventHandler> serverRenameHandlers = ServerRenameHandlerRegistry.INSTANCE.getServerRenameEventHandlers();
        logInfo(Messages.getServerString("ServerRenameHelper.UpdatingConfigurationProperties")); //$NON-NLS-1$
        ServiceConfigurationUpdate update = OsgiServicesManager.INSTANCE.createConfigurationUpdate(true);
        boolean updateRequired = false;
        for (IServerRenameEventHandler serverRenameEventHandler : serverRenameHandlers) {
            @SuppressWarnings("rawtypes")
            Map<Class, Map<String, String>> configurationChanges = serverRenameEventHandler
                    .getTeamServerPropertiesConfigurationFileChanges(urlChanges);
            if (configurationChanges == null || configurationChanges.size() == 0) {
                continue;
            }

            // Entries with a null value are skipped by updateConfigurationFiles and do not set
            // updateRequired.
            for (Map.Entry<Class, Map<String, String>> entry : configurationChanges.entrySet()) {
                @SuppressWarnings("rawtypes")
                Class clazz = entry.getKey();
                Map<String, String> propertyValueChanged = entry.getValue();
                if (updateConfigurationFiles(clazz, propertyValueChanged, update)) {
                    updateRequired = true;
                }
            }
        }
        if (updateRequired) {
            update.apply();
        }
    }

    /*
     * Updates the config properties "server.webapp.url" and "server.jts.url" from the given URL mappings, or reverts
     * them when isRevert is set. Each change is recorded in configPropertyChangesMap so that it can be reverted later.
     */
    private void renamePublicAndJTSURL(List<URIPair> uriPairs, Map<String, URIPair> configPropertyChangesMap, boolean isRevert)
            throws TeamRepositoryException {
        String message;
        message = Messages.getServerString("ServerRenameHelper.UpdatingPublicAndJTSURLS"); //$NON-NLS-1$
        logInfo(message);
        // uriPairs is null in revert mode, so pairs are only traced on the forward path.
        if (uriPairs != null) {
            for (URIPair uriPair : uriPairs) {
                LOGGER.trace("URIPair = " + uriPair.sourceUri + "->" + uriPair.targetUri);
            }
        }
        try {
            // Both properties share this update: nothing reaches the config until apply() at the
            // end, and only when at least one property queued a value.
            ServiceConfigurationUpdate update = OsgiServicesManager.INSTANCE.createConfigurationUpdate(true);
            String currentPublicURL = getPublicURL();
            LOGGER.trace("currentPublicURL=" + currentPublicURL);
            boolean publicURLUpdate = false;
            // A property missing from the service configuration is left alone, and nothing is
            // recorded for it.
            if (currentPublicURL != null) {
                // Forward mode derives the new value from the mapping pairs; revert mode derives
                // it from the pair recorded under the property name.
                String newPublicURL = isRevert ? ConfigPropertyUtil.getNewConfigPropertyValueForRevert(CONFIG_PROPERTY_PUBLIC_URL,
                        currentPublicURL, configPropertyChangesMap) : ConfigPropertyUtil.getNewConfigPropertyValue(uriPairs,
                        currentPublicURL);
                LOGGER.trace("newPublicURL=" + newPublicURL + ", isRevert=" + isRevert);
                if (ConfigPropertyUtil.hasConfigPropertyChanged(currentPublicURL, newPublicURL)) {
                    // A new value starting with "unknown." aborts with the property name, old and
                    // new value in the message, before the lock service or the config is touched.
                    if (newPublicURL.startsWith("unknown.")) {
                        String msg = Messages.getServerString(NLS_UnknownURIDetected);
                        msg = NLS.bind(msg, new Object[] { CONFIG_PROPERTY_PUBLIC_URL, currentPublicURL, newPublicURL });
                        throw new TeamRepositoryException(msg);
                    }
                    LOGGER.trace("setting publicURL to " + newPublicURL);
                    // The lock service gets the new public URL before the config file update is
                    // queued or applied.
                    urlLockService.setPublicUrl(newPublicURL);

                    // update the configuration file
                    Map<String, String> propertyValueUpdates = new HashMap<String, String>(3);
                    propertyValueUpdates.put(CONFIG_PROPERTY_PUBLIC_URL, newPublicURL);
                    publicURLUpdate = updateConfigurationFiles(BaseServerDescriptionService.class, propertyValueUpdates, update);
                    LOGGER.trace("publicURLUpdate=" + publicURLUpdate);

                    // Save info for revert
                    configPropertyChangesMap.put(CONFIG_PROPERTY_PUBLIC_URL, new URIPair(currentPublicURL, newPublicURL));
                }
            }

            // The JTS URL goes through the same steps as the public URL, except that no lock
            // service call is made.
            String currentJTSURL = getJTSURL();
            boolean JTSURLUpdate = false;
            if (currentJTSURL != null) {
                String newJTSURL = isRevert ? ConfigPropertyUtil.getNewConfigPropertyValueForRevert(CONFIG_PROPERTY_JTS_URL,
                        currentJTSURL, configPropertyChangesMap) : ConfigPropertyUtil.getNewConfigPropertyValue(uriPairs, currentJTSURL);
                if (ConfigPropertyUtil.hasConfigPropertyChanged(currentJTSURL, newJTSURL)) {
                    // An abort here comes after the public URL was set on urlLockService and
                    // recorded in the map, but before apply(), so that queued file update is not
                    // applied.
                    if (newJTSURL.startsWith("unknown.")) {
                        String msg = Messages.getServerString(NLS_UnknownURIDetected);
                        msg = NLS.bind(msg, new Object[] { CONFIG_PROPERTY_JTS_URL, currentJTSURL, newJTSURL });
                        throw new TeamRepositoryException(msg);
                    }
                    // update the configuration file
                    Map<String, String> propertyValueUpdates = new HashMap<String, String>(3);
                    propertyValueUpdates.put(CONFIG_PROPERTY_JTS_URL, newJTSURL);
                    JTSURLUpdate = updateConfigurationFiles(ServerDescriptionService.class, propertyValueUpdates, update);

                    // Save info for revert
                    configPropertyChangesMap.put(CONFIG_PROPERTY_JTS_URL, new URIPair(currentJTSURL, newJTSURL));
                }
            }

            // Example: a changed public URL with an unchanged JTS URL gives publicURLUpdate true,
            // so one apply() writes only the public URL property.
            if (publicURLUpdate || JTSURLUpdate) {
                update.apply();
            }
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Reads from the configuration registered for the service interface; returns null when the
     * property is absent, and a non-String value would throw ClassCastException.
     */
    private String getJTSURL() throws TeamServiceRegistryException {
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfiguration(IServerDescriptionService.class);
        Map<String, Object> propertyValues = config.getPropertiesMap();
        Object value = propertyValues.get(CONFIG_PROPERTY_JTS_URL);
        return (String) value;
    }

    /**
     * Reads through the interface IBaseServerDescriptionService, while renamePublicAndJTSURL
     * writes through the implementation class BaseServerDescriptionService.
     */
    private String getPublicURL() throws TeamServiceRegistryException {
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfiguration(IBaseServerDescriptionService.class);
        Map<String, Object> propertyValues = config.getPropertiesMap();
        Object value = propertyValues.get(CONFIG_PROPERTY_PUBLIC_URL);
        return (String) value;
    }

    /**
     * The default is "true"; the comparison is exact and case-sensitive, so "TRUE" or "yes" turn
     * extensions off.
     */
    private boolean shouldCallExtensionToHandleServerRenameEvent() {
        String value = System.getProperty("com.ibm.team.serverrename.callExtensions", Boolean.TRUE.toString());
        return value.equals(Boolean.TRUE.toString());
    }

    private void processServerRenameEventInComponents(Map<String, String> urlChanges) throws TeamRepositoryException {
        logInfo(Messages.getServerString("ServerRenameHelper.ProcessingServerRenameExtensions")); //$NON-NLS-1$

        // The root id is fetched once and given to each handler through setRootRootId before its
        // handleRenameEvent call. Handlers run in registry order, and an exception stops the rest.
        UUID repositoryRoot = getRepoRootId();
        List<IServerRenameEventHandler> serverRenameHandlers = ServerRenameHandlerRegistry.INSTANCE.getServerRenameEventHandlers();
        for (IServerRenameEventHandler serverRenameEventHandler : serverRenameHandlers) {
            serverRenameEventHandler.setRootRootId(repositoryRoot);
            serverRenameEventHandler.handleRenameEvent(urlChanges);
        }
    }

    @SuppressWarnings("rawtypes")
    private boolean updateConfigurationFiles(Class clazz, Map<String, String> propertyValueUpdates,
            ServiceConfigurationUpdate update) {
        // Looks up the configuration by implementation class name; changes are only queued on
        // update and take effect when the caller applies it.
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(clazz.getName());

        boolean configurationChanged = false;
        for (Map.Entry<String, String> entry : propertyValueUpdates.entrySet()) {
            String propertyKey = entry.getKey();
            String value = entry.getValue();
            // Returns true if at least one property was queued: {a -> x, b -> null} queues only a
            // and returns true.
            if (value != null) {
                config.addUpdate(update, propertyKey, value);
                configurationChanged = true;
            }
        }
        return configurationChanged;
    }

    /**
     * Replaces the record's URL changes with the applied mappings, carrying each pair's derived
     * flag. The save is skipped only when both lists are empty, so a record with 3 changes and an
     * empty result is still cleared and saved.
     */
    private void addResultUrlMappings(MappingEvent mappingEvent, List<URIPair> resultURLMappings) throws TeamRepositoryException {
        if (mappingEvent.getURLChanges().size() == 0 && resultURLMappings.size() == 0) {
            return;
        }

        // Edits go to a working copy, which saveMappingEvent then persists.
        MappingEvent workingCopy = (MappingEvent) mappingEvent.getWorkingCopy();
        workingCopy.getURLChanges().clear();
        for (URIPair urlMapping : resultURLMappings) {
            URLChangeEvent newChangeEvent = RepositoryFactory.eINSTANCE.createURLChangeEvent();
            newChangeEvent.setOldURL(urlMapping.sourceUri);
            newChangeEvent.setNewURL(urlMapping.targetUri);
            newChangeEvent.setDerived(urlMapping.derived);

            workingCopy.getURLChanges().add(newChangeEvent);
        }
        mappingEventService.saveMappingEvent(workingCopy);
    }

    /**
     * Pairs are logged at debug level only; the returned operations describe what addMappings2
     * changed, and processMappingEvent checks them for an empty list of table operations.
     */
    private IPersistentUriPairOperations addJPIMappings(List<URIPair> mappings, UUID mappingEventId,
            IInternalJPIMappingService jpiMappingService) throws TeamRepositoryException {

        for (URIPair mapping : mappings) {
            String pattern = "Adding URL Mapping with source ''{0}'' and target ''{1}''"; //$NON-NLS-1$
            String message = NLS.bind(pattern, mapping.sourceUri, mapping.targetUri);
            logDebug(message);

        }
        return jpiMappingService.addMappings2(mappings, mappingEventId);
    }

    // The update strategy is always used on SQL Server. Elsewhere it is used unless the
    // delete/recreate strategy is requested through a system property.
    private boolean shouldUseUpdateMappingStrategyToUpdateQueryableMappings() {
        IDbProvider dbProvider = cmpmService.getDbProvider();
        // The provider name is compared case-insensitively.
        if (dbProvider.getName().equalsIgnoreCase("SQL_SERVER")) {//$NON-NLS-1$
            return true;
        }
        // Returns true when the property is exactly "false", its default; any other value, such as
        // "true" or "yes", selects delete and recreate.
        String useDeleteAndRecreateStrategyToUpdateQueryableMappings = System.getProperty(
                "com.ibm.updatequeryablemappings.useDeleteAndRecreateStrategy", Boolean.FALSE.toString());
        return useDeleteAndRecreateStrategyToUpdateQueryableMappings.equals(Boolean.FALSE.toString());
    }

    /**
     * Builds queryable mappings from scratch for all components in dependency order; used when no
     * mappings existed and after removeAllQueryableMapping.
     */
    private void loadQueryableProperties(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        String message = "Adding queryable url mappings...";//$NON-NLS-1$
        logDebug(message);
        // compute all the initial url mappings for each component.
        List<String> allComponents = getAllComponents();
        ((IURLMappingMediator) txMediator).loadInitialQueryableURLMappingsForComponents(allComponents);
    }

    private void removeAllQueryableMapping(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        String message = "Removing all queryable url mappings ...";//$NON-NLS-1$
        logDebug(message);

        ((IURLMappingMediator) txMediator).removeAllQueryableMappings();
    }

    /**
     * Works from the event record's item id instead of rebuilding every mapping.
     */
    private void updateQueryableMappings(IRepositoryDataMediator txMediator, UUID mappingEventId) throws TeamRepositoryException {
        String message = "Updating queryable url mappings...";//$NON-NLS-1$
        logDebug(message);

        ((IURLMappingMediator) txMediator).updateQueryableURLMappings(mappingEventId);
    }

    /**
     * Components come back as namespace URIs in the order given by asDependencySortedArray; an
     * empty component collection gives an empty list.
     */
    private List<String> getAllComponents() {
        Collection<EPackage> ePackages = componentService.getComponentPackages();
        EPackage[] sorted = EMFPackageUtil.INSTANCE.asDependencySortedArray(ePackages.toArray(new EPackage[ePackages.size()]), true);
        List<String> packageStrings = new ArrayList<String>(sorted.length);
        for (EPackage ePackage : sorted) {
            packageStrings.add(ePackage.getNsURI());
        }
        return packageStrings;
    }

    /**
     * A missing root is reported as an error rather than passed to handlers as null.
     */
    private UUID getRepoRootId() throws TeamRepositoryException {
        return transactionService.runInTransaction(true, new IRepositoryRunnable<UUID>() {

            public UUID run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RepositoryRoot repoRoot = txMediator.getRepositoryRoot(cmpmService, fMappingService);
                if (repoRoot == null) {
                    throw new TeamRepositoryException("Repo root id must not be null");
                }
                return repoRoot.getItemId();
            }
        });

    }

    /**
     * Runs under runExclusive like the indexing step, and only once after the loop over events,
     * not per event.
     */
    private void invalidateCache() throws TeamRepositoryException {
        String message = "Invalidating item and state cache";//$NON-NLS-1$
        logDebug(message);

        transactionService.runExclusive(new IRepositoryRunnable<Object>() {

            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ((IURLMappingMediator) txMediator).invalidateCache();
                return null;
            }
        });
    }

    /**
     * This and the notify methods below call non-test handlers first, then test handlers, so a
     * test handler sees each call after the others. A handler exception stops the notification and
     * propagates.
     */
    private void notifyRenameStarted(List<String> mappingEventId) throws TeamRepositoryException {
        if (serverRenameStatusChangeCallbackHandlers == null || serverRenameStatusChangeCallbackHandlers.size() == 0) {
            return;
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (!handler.isTestHandler()) {
                handler.renameStarted(mappingEventId);
            }
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (handler.isTestHandler()) {
                handler.renameStarted(mappingEventId);
            }
        }
    }

    private void notifyRenameFinished() throws TeamRepositoryException {
        if (serverRenameStatusChangeCallbackHandlers == null || serverRenameStatusChangeCallbackHandlers.size() == 0) {
            return;
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (!handler.isTestHandler()) {
                handler.renameFinished();
            }
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (handler.isTestHandler()) {
                handler.renameFinished();
            }
        }
    }

    /**
     * Error path overload: no percentage is sent.
     */
    private void notifyUpdateRenameStatus(String mappingEventId, IStatus status) throws TeamRepositoryException {
        if (serverRenameStatusChangeCallbackHandlers == null || serverRenameStatusChangeCallbackHandlers.size() == 0) {
            return;
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (!handler.isTestHandler()) {
                handler.updateRenameStatusWithoutPercentComplete(mappingEventId, status,
                        ServerRenameApplicationStatus.MappingEventStatus.STATE.IN_PROGRESS);
            }
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (handler.isTestHandler()) {
                handler.updateRenameStatusWithoutPercentComplete(mappingEventId, status,
                        ServerRenameApplicationStatus.MappingEventStatus.STATE.IN_PROGRESS);
            }
        }
    }

    /**
     * Percent values come from processMappingEvent and from the empty-feed path in renameServer,
     * which reports 100.
     */
    private void notifyUpdateRenameStatus(String mappingEventId, IStatus status, int percentComplete) throws TeamRepositoryException {
        if (serverRenameStatusChangeCallbackHandlers == null || serverRenameStatusChangeCallbackHandlers.size() == 0) {
            return;
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (!handler.isTestHandler()) {
                handler.updateRenameStatus(mappingEventId, status, percentComplete,
                        ServerRenameApplicationStatus.MappingEventStatus.STATE.IN_PROGRESS);
            }
        }

        for (IServerRenameCallbackHandler handler : serverRenameStatusChangeCallbackHandlers) {
            if (handler.isTestHandler()) {
                handler.updateRenameStatus(mappingEventId, status, percentComplete,
                        ServerRenameApplicationStatus.MappingEventStatus.STATE.IN_PROGRESS);
            }
        }
    }

    /**
     * Passed as the lookup key to Messages.getServerString when an event changes nothing in the
     * mapping table.
     */
    private static final String NLS_WARNING_IDEMPOTENT_MAPPINGS = "The mappings do not introduce any new "
            + "mappings or alter any existing mappings.";
    private static final String NLS_UnknownURIDetected = "ServerRenameHelper.UnknownURIDetected";

    /*
     * Test hook: waits for the number of milliseconds given by the system property
     * "com.ibm.team.test.serverrename.timeout"
     */
    private void optionalSleepDelay() {
        // The default "0" means no wait; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, which reaches the caller's catch.
        String value = System.getProperty("com.ibm.team.test.serverrename.timeout", "0");
        int sleepTime = Integer.valueOf(value);
        try {
            if (sleepTime > 0) {
                logDebug("Waiting for " + value + "ms to test the usage of servlet filter");
                // An interrupt ends the wait early and is not rethrown.
                Thread.sleep(sleepTime);
            }
        } catch (InterruptedException e) {
            // Do nothing
        }
    }
}
