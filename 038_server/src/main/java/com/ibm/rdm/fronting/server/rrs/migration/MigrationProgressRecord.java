/*
 * Collects the progress of a repository migration as counters, text values and timestamps, and
 * turns them into RDF models for live status and for a final report. The migration command calls
 * the notify methods, which update concurrent maps keyed by the property resources imported from
 * MigrationProgress, and most resource-level notifications are also passed to a MigrationArchive.
 * makeModel reads those maps according to the state manager's current state, while makeReportModel
 * and notifyTerminate turn the recorded enter and exit times into a metrics file inside the
 * archive. Counters must be seeded before makeModel reads them, which is why the constructor and
 * notifyEvent set them.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import static com.ibm.rdm.fronting.server.rrs.migration.MigrationProgress.*;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.indexing.IndexerStatusParser;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationEvent;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationState;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationStateException;
import com.ibm.rdm.fronting.server.core.request.async.internal.TaskTrackerResourceBuilder;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class MigrationProgressRecord {

    private final static Log log = LogFactory.getLog(MigrationProgressRecord.class);

    private final IMigrationStateManager migrationStateManager;

    private final IIndexingHelper indexingHelper;

    private final RRC20toRRS30MigrationCommand migrationCommand;

    /**
     * Global counters keyed by property resource; each entry is created once and then mutated in
     * place, so readers see updates without the map being replaced.
     */
    private Map<Resource, AtomicInteger> counter = new ConcurrentHashMap<Resource, AtomicInteger>();

    /**
     * Per-storage-area counters, keyed by namespace, then by property; only
     * incrementStorageAreaCounter fills it, and makeReportModel reads its resourcesCompleted
     * entries.
     */
    private Map<String, Map<Resource, AtomicInteger>> storageAreaCounter = new ConcurrentHashMap<String, Map<Resource, AtomicInteger>>();

    /**
     * Text values keyed by property, such as the current storage area and the dashboard status and
     * errors, read by makeModel through get() on the stored reference.
     */
    private Map<Resource, AtomicReference<String>> names = new ConcurrentHashMap<Resource, AtomicReference<String>>();

    /**
     * Millisecond time each migration state was last entered; a later entry of the same state
     * overwrites the earlier one.
     */
    private Map<MigrationState, AtomicLong> enterStateEvent = new ConcurrentHashMap<MigrationState, AtomicLong>();

    /**
     * Millisecond time each state was last left; makeReportModel iterates this map, so a state
     * appears in the report only once it has been exited.
     */
    private Map<MigrationState, AtomicLong> exitStateEvent = new ConcurrentHashMap<MigrationState, AtomicLong>();

    /**
     * Millisecond time each storage-area namespace was entered, paired with the exit map below in
     * makeReportModel.
     */
    private Map<String, AtomicLong> enterStorageAreaEvent = new ConcurrentHashMap<String, AtomicLong>();

    private Map<String, AtomicLong> exitStorageAreaEvent = new ConcurrentHashMap<String, AtomicLong>();

    private final MigrationArchive migrationArchive;

    /**
     * Seeds the storage-area and resource counters and the current area name so that makeModel can
     * read them in the repository-migration and verification states without finding a missing
     * entry.
     */
    public MigrationProgressRecord(RRC20toRRS30MigrationCommand migrationCommand, IMigrationStateManager migrationStateManager, IIndexingHelper indexingHelper) {
        this.migrationCommand = migrationCommand;
        this.migrationStateManager = migrationStateManager;
        this.indexingHelper = indexingHelper;

        setName(storageAreaCurrent, "");

        setCounter(storageAreaCompleted, 0);
        setCounter(storageAreaTotal, 0);

        setCounter(resourcesCompleted, 0);
        setCounter(resourcesCreated, 0);
        setCounter(resourcesDeleted, 0);
        setCounter(resourcesInError, 0);
        setCounter(resourcesUpdated, 0);
        setCounter(resourcesMoved, 0);

        // The archive is identified by the construction time in milliseconds as a decimal string,
        // and its directory is created at once so that later notifications can write into it.
        this.migrationArchive = new MigrationArchive(System.currentTimeMillis() + "");
        migrationArchive.makeArchiveDirectory();
    }

    /**
     * Sets the total number of storage areas, reported with storageAreaCompleted to show progress
     * across areas.
     */
    public void notifyStorageAreaCount(int count) {
        setCounter(storageAreaTotal, count);
    }

    public void notifyEnterStorageArea(String storageAreaNamespace) {
        // The completed count is raised on entry, so it includes the area now being processed:
        // entering the first of three areas gives completed 1 and total 3.
        setName(storageAreaCurrent, storageAreaNamespace);
        incrementCounter(storageAreaCompleted);

        recordEnterStorageArea(storageAreaNamespace);

        log.info(NLS.bind(Messages.MigrationProgressRecord_0, new String[] { storageAreaNamespace }));
    }

    /**
     * Wraps the given progress model and percentage in task tracker content for the state
     * manager's tracker URI and stores it on the state manager; the percentage is passed as its
     * decimal string and the third builder argument as null.
     */
    public void publishStatus(String status, int percentageComplete, Model progressModel) throws Exception{
        TaskTrackerResourceBuilder taskTrackerResourceBuilder = new TaskTrackerResourceBuilder(migrationStateManager.getTaskTrackerUri());
        Model taskStatusModel = taskTrackerResourceBuilder.buildTaskTrackerResourceContent1(status, Integer.toString(percentageComplete), null, progressModel);
        migrationStateManager.setTaskStatusModel(taskStatusModel);
    }

    public void notifyExitStorageArea(String storageAreaNamespace) {
        recordExitStorageArea(storageAreaNamespace);
    }

    /**
     * Only the latest exit time per namespace is kept; makeReportModel reports only namespaces
     * found here.
     */
    private void recordExitStorageArea(String storageAreaNamespace) {
        exitStorageAreaEvent.put(storageAreaNamespace, new AtomicLong(System.currentTimeMillis()));
    }

    private void recordEnterStorageArea(String storageAreaNamespace) {
        enterStorageAreaEvent.put(storageAreaNamespace, new AtomicLong(System.currentTimeMillis()));
    }

    /**
     * Sets a free-form text property, such as the dashboard status or errors, by property
     * resource.
     */
    public void notifyDashboardStatus(Resource resource, String nameValue) {
        setName(resource, nameValue);
    }

    /**
     * Overwrites a counter, such as the dashboard total or completed count, creating it if needed.
     */
    public void notifyDashboardStatus(Resource resource, int intValue) {
        setCounter(resource, intValue);

    }

    /**
     * Counts a processed resource globally and, when its service is known, under that service's
     * namespace so the report can show completions per storage area.
     */
    public void notifyProcessing(MigrationResource migrationResource) {
        try {
            incrementCounter(resourcesCompleted);

            if (migrationResource.service != null) {
                incrementStorageAreaCounter(migrationResource.service.getNamespace(), resourcesCompleted);
                // The logged identifier is the namespace in braces followed by the resource id,
                // for example {ns}id, together with the revision.
                log.info(NLS.bind(Messages.MigrationProgressRecord_1, new String[]{"{" + migrationResource.service.getNamespace() + "}" + migrationResource.resourceId, migrationResource.revision}));
            } else {
                log.info(NLS.bind(Messages.MigrationProgressRecord_1, new String[]{"{UNKNOWN}" + migrationResource.resourceId, migrationResource.revision}));
            }
        } finally {
            // Placed in finally so the archive records the completion even if counting or logging
            // throws.
            migrationArchive.resourceProcessingComplete(migrationResource);
        }
    }


    /**
     * The archive is updated before the counter; if the archive call throws, resourcesUpdated is
     * not increased.
     */
    public void notifyUpdate(MigrationResource migrationResource) {
        migrationArchive.resourceUpdate(migrationResource);

        incrementCounter(resourcesUpdated);
    }

    public void notifyMove(MigrationResource migrationResource) {
        migrationArchive.resourceMove(migrationResource);
        incrementCounter(resourcesMoved);
    }

    /**
     * Adds the whole model owning the given resource, not only that resource's statements, to the
     * archive under the given file name.
     */
    public void notifyResource(Resource resource, String fileName) {
        migrationArchive.addToArchive(resource.getModel(), fileName);
    }

    public void notifyDelete(MigrationResource migrationResource) {
        migrationArchive.resourceDelete(migrationResource);

        incrementCounter(resourcesDeleted);
    }

    /**
     * An error not tied to a resource is archived but not counted in resourcesInError.
     */
    public void notifyError(SoftMigrationException exception) {
        migrationArchive.error(exception);
    }

    /**
     * A resource-level error is both archived and counted in resourcesInError.
     */
    public void notifyError(MigrationResource migrationResource, SoftMigrationException exception) {
        migrationArchive.resourceError(migrationResource, exception);

        incrementCounter(resourcesInError);
    }

    public void notifyTransformError(MigrationResource migrationResource) {
        migrationArchive.transformError(migrationResource);
    }

    public void notifyCreate() {
        incrementCounter(resourcesCreated);
    }

    /**
     * Writes the state and storage-area timings as migration-metrics.rdf and then builds the final
     * archive; any exception is printed and not rethrown, so termination carries on.
     */
    public void notifyTerminate() {
        try {
            Model reportModel = makeReportModel();
            migrationArchive.addToArchive(reportModel, "migration-metrics.rdf");
            migrationArchive.makeMigrationArchive();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Hands a status parser built with the configured OAuth consumer properties to the indexing
     * helper; each status document that parser finishes reading runs endDocument below, which
     * refreshes the indexing counters and publishes status.
     */
    public void trackIndexing(IInternalHttpServiceExecutionContext httpContext) {
        //Track indexing status
        IConfig config = httpContext.getService(IConfig.class);
        OAuthConsumerProperties consumer = config.getOAuthConsumerProperties();
        MigrationIndexerStatusParser indexerStatusParser = new MigrationIndexerStatusParser(consumer);
        indexingHelper.waitForIndexing(httpContext, indexerStatusParser);

        indexerStatusParser.isBacklog();
    }


    /**
     * Inner class so that endDocument can write into this record's counters and reach the
     * migration command; startTime marks when tracking began.
     */
    private class MigrationIndexerStatusParser extends IndexerStatusParser {
        private final long startTime;

        public MigrationIndexerStatusParser(OAuthConsumerProperties consumer) {
            super(consumer);
            startTime = System.currentTimeMillis();
        }

        // refresh ui about estimated indexer completion times
        @Override
        public void endDocument() throws SAXException {
            // Elapsed milliseconds since the parser was built, cast to int and divided by 1000 as
            // integers, so 4500 ms gives 4 seconds; query and search share this same duration.
            int durationSeconds = (int) Math.ceil(((int) (System.currentTimeMillis() - startTime)) / 1000);
            setCounter(indexingQueryDuration, durationSeconds);
            setCounter(indexingSearchDuration, durationSeconds);

            // longValues is inherited from IndexerStatusParser and holds, per indexer, the parsed
            // long values keyed by element name.
            Map<QName, Long> queryLongValues = longValues.get(IndexerStatusParser.QName.QUERY_INDEXER);
            Map<QName, Long> searchLongValues = longValues.get(IndexerStatusParser.QName.SEARCH_INDEXER);

            // Without a remaining-time value the estimate is Integer.MAX_VALUE, the same value
            // notifyEvent seeds on entering INDEXING; otherwise the value is divided by 1000, so
            // 90500 gives 90.
            int queryRemainingSeconds = queryLongValues.get(IndexerStatusParser.QName.REMAINING_TIME) == null ? Integer.MAX_VALUE : (int) Math.ceil(queryLongValues.get(IndexerStatusParser.QName.REMAINING_TIME).intValue()/1000);
            int searchRemainingSeconds = searchLongValues.get(IndexerStatusParser.QName.REMAINING_TIME) == null ? Integer.MAX_VALUE : (int) Math.ceil(searchLongValues.get(IndexerStatusParser.QName.REMAINING_TIME).intValue()/1000);

            setCounter(indexingQueryEstimate, queryLongValues.get(IndexerStatusParser.QName.REMAINING_TIME) == null ? Integer.MAX_VALUE : queryRemainingSeconds);
            setCounter(indexingSearchEstimate, searchLongValues.get(IndexerStatusParser.QName.REMAINING_TIME) == null ? Integer.MAX_VALUE : searchRemainingSeconds);

            log.info("Tracking indexing status.."); //$NON-NLS-1$
            // Publishes with an empty status message so the refreshed indexing values reach the
            // task tracker.
            migrationCommand.publishStatusInternal("");
        }
    }


    /**
     * Stamps the exit time under the state current before the transition, lets the state manager
     * move to the new state, then stamps the entry time under the state it now reports, so each
     * event yields one exit and one entry record.
     */
    public void notifyEvent(IInternalHttpServiceExecutionContext httpContext, MigrationEvent migrationEvent) {
        try {
            recordExitState();

            switch(migrationEvent) {
                case INITIALISED:
                    // Seeds the dashboard values that makeModel reads in MIGRATING_DASHBOARDS; the
                    // duration starts at Integer.MAX_VALUE.
                    setName(dashboardStatus, "");
                    setName(dashboardErrors, "");
                    setCounter(dashboardTotal, 0);
                    setCounter(dashboardCompleted, 0);
                    setCounter(dashboardDuration, Integer.MAX_VALUE);

                    migrationStateManager.notifyEvent(httpContext, migrationEvent);

                    recordEnterState();

                    break;
                case INDEXING:
                    // Resets the indexing durations to zero and the estimates to Integer.MAX_VALUE
                    // before tracking begins, so makeModel has values during INDEXING.
                    setCounter(indexingQueryDuration, 0);
                    setCounter(indexingSearchDuration, 0);
                    setCounter(indexingQueryEstimate, Integer.MAX_VALUE);
                    setCounter(indexingSearchEstimate, Integer.MAX_VALUE);

                    migrationStateManager.notifyEvent(httpContext, migrationEvent);

                    recordEnterState();

                    break;
                default:
                    migrationStateManager.notifyEvent(httpContext, migrationEvent);

                    recordEnterState();


            }
        } catch (MigrationStateException exception) {
            // Rethrown unchecked so callers need not declare the state manager's checked
            // exception.
            throw new RuntimeException(exception);
        }
    }

    private void recordExitState() {
        MigrationState migrationState = migrationStateManager.getCurrentState();
        exitStateEvent.put(migrationState, new AtomicLong(System.currentTimeMillis()));
    }

    private void recordEnterState() {
        MigrationState migrationState = migrationStateManager.getCurrentState();
        enterStateEvent.put(migrationState, new AtomicLong(System.currentTimeMillis()));
    }

    /**
     * Creates the holder on first use; later calls replace only the held value, so readers keeping
     * the holder see the change.
     */
    private void setName(Resource resource, String nameValue) {
        AtomicReference<String> name = names.get(resource);
        if(name == null) {
            name = new AtomicReference<String>(null);
            names.put(resource, name);
        }
        name.getAndSet(nameValue);
    }

    private void incrementCounter(Resource resource) {
        incrementCounterMap(counter, resource);
    }

    /**
     * Builds the inner map for a namespace on its first increment.
     */
    private void incrementStorageAreaCounter(String storageAreaNamepsace, Resource resource) {
        Map<Resource, AtomicInteger> counter = storageAreaCounter.get(storageAreaNamepsace);
        if(counter == null) {
            counter = new HashMap<Resource, AtomicInteger>();
            storageAreaCounter.put(storageAreaNamepsace, counter);
        }
        incrementCounterMap(counter, resource);
    }

    /**
     * A missing counter starts at zero before the increment, so the first call for a property
     * stores 1.
     */
    private void incrementCounterMap(Map<Resource, AtomicInteger> counter, Resource resource) {
        AtomicInteger count = counter.get(resource);
        if(count == null) {
            count = new AtomicInteger(0);
            counter.put(resource, count);
        }
        count.getAndIncrement();
    }

    /**
     * Creates the counter at zero when absent, then overwrites it with the given value.
     */
    private void setCounter(Resource resource, int intValue) {
        AtomicInteger count = counter.get(resource);
        if(count == null) {
            count = new AtomicInteger(0);
            counter.put(resource, count);
        }
        count.set(intValue);
    }

    /**
     * Builds the live progress model: the phase properties are always present, and the other
     * properties depend on the current state; states not listed in the switch add only the phase
     * properties.
     */
    public Model makeModel() {
        Model model = MigrationProgress.initialiseModel();

        Resource rootResource = model.createResource();

        MigrationState migrationState = migrationStateManager.getCurrentState();

        rootResource.addProperty(phaseCurrent, model.createTypedLiteral(migrationState.name()));
        // Completed phases are the ordinal minus one and the total is the count of states minus
        // two; a state with ordinal 3 reports 2 completed phases.
        rootResource.addProperty(phaseCompleted, model.createTypedLiteral(migrationState.ordinal()-1));
        rootResource.addProperty(phaseTotal, model.createTypedLiteral(MigrationState.values().length - 2));

        switch(migrationState) {
            case INDEXING:
                // Durations are written as xsd:duration literals of whole seconds, e.g. 42 becomes
                // 42s.
                rootResource.addProperty(indexingQueryDuration, model.createTypedLiteral(counter.get(indexingQueryDuration).intValue() + "s", XSDDatatype.XSDduration)); //$NON-NLS-1$
                rootResource.addProperty(indexingQueryEstimate, model.createTypedLiteral(counter.get(indexingQueryEstimate).intValue() + "s", XSDDatatype.XSDduration)); //$NON-NLS-1$
                rootResource.addProperty(indexingSearchDuration, model.createTypedLiteral(counter.get(indexingSearchDuration).intValue() + "s", XSDDatatype.XSDduration)); //$NON-NLS-1$
                rootResource.addProperty(indexingSearchEstimate, model.createTypedLiteral(counter.get(indexingSearchEstimate).intValue() + "s", XSDDatatype.XSDduration)); //$NON-NLS-1$
                break;
            case MIGRATING_REPOSITORY:
                rootResource.addProperty(resourcesCreated, model.createTypedLiteral(counter.get(resourcesCreated).intValue()));
                rootResource.addProperty(resourcesDeleted, model.createTypedLiteral(counter.get(resourcesDeleted).intValue()));

                rootResource.addProperty(resourcesCompleted, model.createTypedLiteral(counter.get(resourcesCompleted).intValue()));
                rootResource.addProperty(resourcesInError, model.createTypedLiteral(counter.get(resourcesInError).intValue()));
                rootResource.addProperty(resourcesUpdated, model.createTypedLiteral(counter.get(resourcesUpdated).intValue()));
                rootResource.addProperty(resourcesMoved, model.createTypedLiteral(counter.get(resourcesMoved).intValue()));

                // Reads the current area name seeded by the constructor as an empty string and
                // replaced on each notifyEnterStorageArea.
                rootResource.addProperty(storageAreaCurrent, model.createTypedLiteral(names.get(storageAreaCurrent).get()));
                rootResource.addProperty(storageAreaCompleted, model.createTypedLiteral(counter.get(storageAreaCompleted).intValue()));
                rootResource.addProperty(storageAreaTotal, model.createTypedLiteral(counter.get(storageAreaTotal).intValue()));
                break;
            case MIGRATING_DASHBOARDS:
                rootResource.addProperty(dashboardStatus, model.createTypedLiteral(names.get(dashboardStatus).get()));
                rootResource.addProperty(dashboardCompleted, model.createTypedLiteral(counter.get(dashboardCompleted).intValue()));
                rootResource.addProperty(dashboardTotal, model.createTypedLiteral(counter.get(dashboardTotal).intValue()));
                rootResource.addProperty(dashboardErrors, model.createTypedLiteral(names.get(dashboardErrors).get()));
                rootResource.addProperty(dashboardDuration, model.createTypedLiteral(counter.get(dashboardDuration).intValue() + "s", XSDDatatype.XSDduration)); //$NON-NLS-1$
                break;
            // Verification shows the final resource counters without the storage-area values.
            case MANUAL_VERIFICATION:
                rootResource.addProperty(resourcesCreated, model.createTypedLiteral(counter.get(resourcesCreated).intValue()));
                rootResource.addProperty(resourcesDeleted, model.createTypedLiteral(counter.get(resourcesDeleted).intValue()));

                rootResource.addProperty(resourcesCompleted, model.createTypedLiteral(counter.get(resourcesCompleted).intValue()));
                rootResource.addProperty(resourcesInError, model.createTypedLiteral(counter.get(resourcesInError).intValue()));
                rootResource.addProperty(resourcesUpdated, model.createTypedLiteral(counter.get(resourcesUpdated).intValue()));
                rootResource.addProperty(resourcesMoved, model.createTypedLiteral(counter.get(resourcesMoved).intValue()));
                break;
        }

        return model;
    }

    /**
     * Builds the timing report: one resource per exited state with its exit time and, if known,
     * its entry time, and one resource per exited storage area with both times and its completed
     * count.
     */
    public Model makeReportModel() {
        Model model = MigrationProgress.initialiseModel();

        for(MigrationState migrationState : exitStateEvent.keySet()) {
            Resource migrationStateResource = model.createResource(migrationState.asResource());
            migrationStateResource.addProperty(exitTime, model.createTypedLiteral(exitStateEvent.get(migrationState).longValue()));

            if(enterStateEvent.get(migrationState) != null) {
                migrationStateResource.addProperty(enterTime, model.createTypedLiteral(enterStateEvent.get(migrationState).longValue()));
            }
        }

        // Each exited namespace is expected to have an entry time, since notifyEnterStorageArea
        // records one before any exit.
        for(String storageAreaNamespace : exitStorageAreaEvent.keySet()) {
            Resource storageAreaResource = model.createResource(storageAreaNamespace);
            storageAreaResource.addProperty(exitTime, model.createTypedLiteral(exitStorageAreaEvent.get(storageAreaNamespace).longValue()));
            storageAreaResource.addProperty(enterTime, model.createTypedLiteral(enterStorageAreaEvent.get(storageAreaNamespace).longValue()));
            // Uses 0 when the namespace has no counter map or no resourcesCompleted entry, which
            // happens when no processed resource in that area had a known service.
            storageAreaResource.addProperty(resourcesCompleted, model.createTypedLiteral(storageAreaCounter.get(storageAreaNamespace) != null && storageAreaCounter.get(storageAreaNamespace).get(resourcesCompleted) != null ? storageAreaCounter.get(storageAreaNamespace).get(resourcesCompleted).longValue() : 0));
        }

        return model;
    }
}
