/*
 * Checks that the tracked-resource-set (TRS) feed and the item repository list the same item
 * versions. It can also repair any mismatch by writing new change events. compare first fetches
 * every repository item's versioned URL and every item URL in the feed. The first pass
 * (calculateDiscrepancies and compareItems) removes the URLs found on both sides. The second pass
 * (processPotentialDifferences) lets change-log events excuse some of what is left. What remains
 * is stored in the shared TRSValidationProgress, and the status, repair and interrupt methods work
 * from that same object. A stop flag in that object is polled between steps and reset by cleanup.
 */
package com.ibm.rqm.oslc.trs.validator;

import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.oslc.archive.TRSArchiveRestoreJobHandler;
import com.ibm.rqm.oslc.common.ChangeLogEntryBean;
import com.ibm.rqm.oslc.common.IItemFetcherService;
import com.ibm.rqm.oslc.common.IModelTRSParserService;
import com.ibm.rqm.oslc.common.IRepositoryItemFetcherService;
import com.ibm.rqm.oslc.common.IRepositoryTRSParserService;
import com.ibm.rqm.oslc.common.ITRSComparatorService;
import com.ibm.rqm.oslc.common.ITRSConstants;
import com.ibm.rqm.oslc.common.ITRSParserService;
import com.ibm.rqm.oslc.common.ItemWrapperBean;
import com.ibm.rqm.oslc.common.LargeSetManager;
import com.ibm.rqm.oslc.common.ReportableEventLogger;
import com.ibm.rqm.process.trs.validation.TRSValidationProgress;
import com.ibm.rqm.process.trs.validation.TRSValidationProgress.STEPS;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class TRSComparatorService extends AbstractService implements ITRSComparatorService {

    /**
     * Chooses which parser getTRSParserService returns: false gives the IModelTRSParserService
     * implementation, true the IRepositoryTRSParserService one.
     */
    private boolean useRepository = false;
    /**
     * Shared run state: current step, stop flag, last result and both discrepancy lists. activate
     * must run before any public method, because every public method here reads it.
     */
    private TRSValidationProgress progress;

    /**
     * The instance is used for resetEventLog and reportProgress. Log lines themselves go through
     * the static TRSEventLogger.addEventsToLog.
     */
    private TRSEventLogger logger;

    @Override
    protected void activate() {
        logger = getTRSEventLogger();
        progress = getTRSValidatorProgress();
    }

    /**
     * Protected, so a subclass can override it and supply a different progress tracker.
     */
    protected TRSValidationProgress getTRSValidatorProgress() {
        return TRSValidationProgress.getProgressInstance(getService(IDistributedOperationService.class),
                                                         TRSEventLogger.LOGGER);
    }

    /**
     * Protected for the same reason: a subclass can supply its own event logger.
     */
    protected TRSEventLogger getTRSEventLogger() {
        return TRSEventLogger.getInstance(getService(IDistributedOperationService.class));
    }

    @Override
    public boolean compare(boolean autoRepair, boolean isFromREST) {

        final TRSArchiveRestoreJobHandler archiveJobManager = TRSArchiveRestoreJobHandler.getExistingInstance();

        // Only REST callers block here, polling every 5 seconds until archiving ends. Other
        // callers log the archive and go on at once.
        if (archiveJobManager != null && archiveJobManager.isArchivePendingOrInProgress())
        {
            TRSEventLogger.addEventsToLog("An archive job has been found: " + archiveJobManager.isArchivePendingOrInProgress());
            if (isFromREST) {
                while (archiveJobManager.isArchivePendingOrInProgress()) {
                    TRSEventLogger.addEventsToLog("Archive operation in progress, waiting 5 seconds");
                    try {
                        // An interrupt during the sleep is ignored, so the loop keeps polling
                        // until the archive job reports it is done.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        // do nothing.
                    }
                }

            }
        }
        // The previous run's properties are cleared before the step is set to STARTED, so status
        // queries never mix old results with the new run.
        progress.clearAllProperties();
        progress.setCurrentStep(STEPS.STARTED);
        logger.resetEventLog();
        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.validateStarted"));


        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.retriveRepoItems"));
        logger.reportProgress(1, 1);

        // Both services are obtained before the first stop check, so a stop requested this early
        // still returns before any fetching.
        IItemFetcherService service = getItemFetcherService();
        ITRSParserService trsService = getTRSParserService();
        if (progress.isComparisonStopped()) {
            cleanup();
            return false;
        }

        progress.setCurrentStep(STEPS.FETCHING_ITEMS);


        long timer = System.currentTimeMillis();
        // The start time is taken before either fetch begins. It is passed through
        // calculateDiscrepancies to orderEventsByItem for the second pass.
        long startTimeStamp = System.currentTimeMillis();
        //get the versioned URLs of the items from the repository
        ReportableEventLogger eventLoogger = getEventLogger();
        // The entries come back without the public repository URL prefix; compareItems prepends
        // that prefix before matching them against the feed.
        LargeSetManager<String> repositoryItemsLargeSet = service.getVersionedURLFromAllItemsOnly(eventLoogger);
        TRSEventLogger.addEventsToLog(
                Messages.getClientString("TRSComparatorLog.LogInfo.repoRetrieveTIme", new Object[] {System.currentTimeMillis() - timer}));

        // The second argument rises through the run: 35, 70, 85, 92, 99, and 100 after repair.
        logger.reportProgress(5, 35);

        if (progress.isComparisonStopped()) {
            cleanup();
            return false;
        }
        progress.setCurrentStep(STEPS.FETCHING_TRS);

        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.retrieveNparseItems"));
        timer = System.currentTimeMillis();
        //Get the items from the TRS feed
        Set<String> trsItems = trsService.getItemsFromTRS();
        TRSEventLogger.addEventsToLog(
                Messages.getClientString("TRSComparatorLog.LogInfo.trsRetrieveTime", new Object[] {System.currentTimeMillis() - timer}));

        logger.reportProgress(3, 70);


        if (progress.isComparisonStopped()) {
            cleanup();
            return false;
        }

        progress.setCurrentStep(STEPS.CALCULATING_DISCREPANCIES);
        // calculateDiscrepancies calls cleanup on each of its return paths, so the step is already
        // FINISHED and the stop flag cleared when it returns.
        boolean comparisonResult = calculateDiscrepancies(repositoryItemsLargeSet, trsItems, startTimeStamp);

        // Repair runs whatever the comparison returned, and works from the discrepancy lists
        // currently held in progress. Both cleanups are separate statements, so the feed-side
        // repair still runs when the repository-side one fails.
        if (autoRepair) {
            progress.setCurrentStep(STEPS.REPAIRING);
            logger.reportProgress(8, 100);
            boolean itemsInRepo = cleanUpItemsInRepoNotInTRS();
            boolean itemsInTRS = cleanUpItemsInTRSNotInRepo();
            // The first argument is 9 only when both repairs succeeded, and 10 otherwise.
            logger.reportProgress(itemsInRepo && itemsInTRS ? 9 : 10, 100);
            progress.clearComparisonResults();
        }
        progress.setCurrentStep(STEPS.FINISHED);
        return comparisonResult;
    }

    /**
     * First pass is a set difference: repository entries missing from the feed go to one list, and
     * feed URLs missing from the repository go to another. The second pass then filters both lists
     * using change-log events. Returns false on a read failure or a stop; otherwise returns the
     * second pass's result.
     */
    protected boolean calculateDiscrepancies(final LargeSetManager<String> repositoryItemsLargeSet, final Set<String> trsItems,
                                             long startTimestamp) {
        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.calcDiscrepencies1"));
        TRSEventLogger.addEventsToLog(Messages
                .getClientString("TRSComparatorLog.LogInfo.itemsCounts", new Object[] {repositoryItemsLargeSet.getSize(), trsItems.size()}));
        // Items found in the repository are removed from trsItems as they are matched
        long timer = System.currentTimeMillis();
        // Holds repository entries in their prefix-less form, exactly as the large set stores
        // them.
        final List<String> itemRepDiscrepancies = new ArrayList<String>();
        try {
            compareItems(repositoryItemsLargeSet, itemRepDiscrepancies, trsItems);
        } catch (IOException ioException) {
            TRSEventLogger.LOGGER.error(Messages.getClientString("TRSComparatorLog.errorAccessFiles"), ioException);
            cleanup();
            return false;
        }

        // so the trs has items that were not found in the repository
        List<String> trsItemDiscrepancies = new ArrayList<String>();
        for (String s : trsItems) {
            trsItemDiscrepancies.add(s);
        }

        logger.reportProgress(3, 85);

        TRSEventLogger.addEventsToLog(
                Messages.getClientString("TRSComparatorLog.LogInfo.discrepCalcTime1", new Object[] {System.currentTimeMillis() - timer}));

        //output
        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.pass1MissedRepo", new Object[] {itemRepDiscrepancies.size()}));
        // The individual URLs are written only at trace level; the count above is always logged.
        if (TRSEventLogger.LOGGER.isTraceEnabled() && itemRepDiscrepancies.size() > 0) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.repoNotFound"));

            for (String itemDisc : itemRepDiscrepancies) {
                TRSEventLogger.addEventsToLog(itemDisc.toString());
            }
        }


        // trsItems and trsItemDiscrepancies hold the same entries at this point, so either size
        // gives this count.
        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.pass1Missedfeed", new Object[] {trsItems.size()}));
        if (TRSEventLogger.LOGGER.isTraceEnabled() && trsItemDiscrepancies.size() > 0) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.trsNotFound"));
            for (String url : trsItemDiscrepancies) {
                TRSEventLogger.addEventsToLog(url);
            }
        }

        // Check if the process was interrupted
        if (progress.isComparisonStopped()) {
            cleanup();
            return false;
        }

        // processPotentialDifferences removes excused entries from both lists in place and stores
        // the survivors in progress.
        boolean result = processPotentialDifferences(itemRepDiscrepancies, trsItemDiscrepancies, startTimestamp);
        logger.reportProgress(result ? 6 : 7, 100);

        String matchMsg = Messages.getClientString("TRSComparatorLog.LogInfo.compareResultMatch");
        String DiscrepMsg = Messages.getClientString("TRSComparatorLog.LogInfo.compareResultDiscrep");

        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.compareResult") + (result ? matchMsg : DiscrepMsg));

        // cleanup also runs on the normal path, so the step becomes FINISHED before any
        // auto-repair switches it to REPAIRING.
        cleanup();
        return result;
    }

    /**
     * Walks the repository set chunk by chunk and prepends the public URL to each entry. It
     * removes the full URL from trsItems, or records the entry as a discrepancy when the URL is
     * absent. Example with prefix P: trsItems {Pa, Pb} and chunk {a, c} leave itemRepDiscrepancies
     * [c] and trsItems {Pb}. Pb is then dropped in the final loop if b does not match
     * VERSION_RESOURCE_PATTERN. Always returns true; a read failure is logged and rethrown.
     */
    private boolean compareItems(final LargeSetManager<String> repositoryItemsLargeSet, final List<String> itemRepDiscrepancies,
                                 final Set<String> trsItems) throws IOException {

        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.managerItemsCount") + repositoryItemsLargeSet.getSize());
        TRSEventLogger
                .addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.managerFilesCount") + repositoryItemsLargeSet.getFilesNumber());
        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.eventCompareStart"));

        final String publicRepositoryURL = getPublicRepositoryURL();
        final int publicRepositoryURLSize = publicRepositoryURL.length();
        // Captured before any removal, so totalSize - trsItems.size() in the progress line is the
        // number of URLs matched so far.
        final long totalSize = trsItems.size();
        // Scan for the items
        try {
            repositoryItemsLargeSet.exploreSets(new LargeSetManager.SetExplorer<String>() {
                // Initialised when the explorer object is created, so the logged time is measured
                // from the start of the scan. counter counts chunks.
                long t = System.currentTimeMillis();
                long counter = 0;

                @Override
                public void visit(Set<String> itemRepositoryChunkSet) {

                    // This return skips only the current chunk. Each later visit hits the same
                    // check, so no more matching is done once a stop is requested.
                    if (progress.isComparisonStopped()) {
                        return;
                    }

                    // Compare each item in the TRS Parsed items againt the items in the item repository and delete from trsItems if there is a match
                    for (Iterator<String> elementIterator = itemRepositoryChunkSet.iterator(); elementIterator.hasNext();) {
                        String item = elementIterator.next();

                        StringBuilder itemUrl = new StringBuilder(publicRepositoryURL).append(item);
                        // remove both tests for and consumes the URL, so each feed URL can match
                        // only once. A repository entry whose URL an earlier chunk already
                        // consumed is therefore recorded as a discrepancy.
                        if (!trsItems.remove(itemUrl.toString())) {
                            itemRepDiscrepancies.add(item);
                        }
                    }

                    // Log every 16 sets processed
                    if ((counter++ & 0xF) == 0) {
                        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.itemProcssCount",
                                                                               new Object[] {totalSize - trsItems.size(),
                                                                               System.currentTimeMillis() - t}));
                    }

                }
            });
        } catch (IOException e1) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.ErreventLoadFiles"));
            throw e1;
        }

        // Each remaining URL is expected to start with the public URL. The first
        // publicRepositoryURLSize characters are cut off without being compared.
        for (Iterator<String> elementIterator = trsItems.iterator(); elementIterator.hasNext();) {
            String item = elementIterator.next().substring(publicRepositoryURLSize);

            Matcher versionResourceMatcher = ITRSConstants.VERSION_RESOURCE_PATTERN.matcher(item);
            // Feed URLs that do not look like versioned resources are dropped, so they never count
            // as discrepancies.
            if (!versionResourceMatcher.find()) {
                elementIterator.remove();
            }
        }

        return true;
    }

    /**
     * Second pass. A repository entry is excused by an event with the same versioned URL, type 4
     * or 9, and a modified date after the fetched item's. A feed URL is excused by an event of
     * type 1 or 10 whose fetched item either has a type from getItemsNotInTransaction or carries
     * exactly the event's date. An item that cannot be fetched is never excused. On a stop it
     * returns false without storing any result.
     */
    protected boolean processPotentialDifferences(List<String> repositoryItemsLeft, List<String> trsDiscrepancies, long startTimestamp) {
        //we continue on to the second stage of the comparison process
        ITRSParserService trsParserService = getTRSParserService();
        IItemFetcherService itemFetcherService = getItemFetcherService();
        long timer = System.currentTimeMillis();
        TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.calcDiscrepencies2"));
        // Events are grouped by item id, so each discrepancy is checked only against events for
        // the same item.
        Map<String, List<ChangeLogEntryBean>> orderedEventsByItem = trsParserService.orderEventsByItem(startTimestamp);

        final String publicRepositoryURL = getPublicRepositoryURL();
        int publicRepositoryURLSize = publicRepositoryURL.length();
        // One builder is reused. Cutting it back to the prefix length on each iteration avoids
        // copying the prefix again for every item.
        StringBuilder sb = new StringBuilder(publicRepositoryURLSize + 150);
        sb = sb.append(publicRepositoryURL);

        Iterator<String> repoIterator = repositoryItemsLeft.iterator();

        TRSEventLogger.addTraceEventsToLog("Proceeding to review repository discrepancies against events");
        if (repoIterator != null) {
            while (repoIterator.hasNext()) {
                String item = repoIterator.next();
                // Null entries are skipped but stay in the list, so they still count toward the
                // remaining discrepancies.
                if (item == null) {
                    continue;
                }

                sb.setLength(publicRepositoryURLSize);
                sb = sb.append(item);
                String versionedItem = sb.toString();
                // Check if the process was interrupted
                if (progress.isComparisonStopped()) {
                    return false;
                }

                // Matching runs on the prefix-less entry. Groups 1 to 4 give type namespace, type
                // name, item id and state id; all four stay "" when the pattern is not found.
                Matcher versionResourceMatcher = ITRSConstants.VERSION_RESOURCE_PATTERN.matcher(item);
                Matcher projectAreaResourceMatcher = ITRSConstants.PROJECT_AREA_PATTERN.matcher(item);

                String itemId = "";
                String stateId = "";
                String itemTypeName = "";
                String itemTypeNamespace = "";
                String projectAreaItemId = "";

                if (versionResourceMatcher.find()) {
                    itemTypeNamespace = versionResourceMatcher.group(1);
                    itemTypeName = versionResourceMatcher.group(2);
                    itemId = versionResourceMatcher.group(3);
                    stateId = versionResourceMatcher.group(4);
                }
                List<ChangeLogEntryBean> applicableEvents = orderedEventsByItem.get(itemId);

                TRSEventLogger.addTraceEventsToLog("Found a total of " + StringUtils.serialize(applicableEvents)
                        + " events that are related to item " + item);

                // Check whether this discrepancy is valid(ignored) or not
                if (applicableEvents != null) {
                    for (ChangeLogEntryBean event : applicableEvents) {
                        // Check if the process was interrupted
                        if (progress.isComparisonStopped()) {
                            return false;
                        }
                        if (versionedItem.equals(event.getVersionedUrl())) {
                            // Find the projectAreaItemId
                            if (projectAreaResourceMatcher.find()) {
                                projectAreaItemId = projectAreaResourceMatcher.group(1);
                            }

                            ItemWrapperBean itemBean = itemFetcherService.getIndividualItem(projectAreaItemId,
                                                                                            itemId,
                                                                                            stateId,
                                                                                            itemTypeNamespace,
                                                                                            itemTypeName);
                            if (itemBean != null) {
                                String toDate = new java.text.SimpleDateFormat("dd-MM-yy:HH:mm:SS").format(itemBean.getModifiedDate());
                                String fromDate = new java.text.SimpleDateFormat("dd-MM-yy:HH:mm:SS").format(event.getModifiedDate());
                                TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.repoModified",
                                                                                       new Object[] {item, toDate, fromDate}));

                                // The comparison is strict. Example: an event dated 10:05 against
                                // an item modified at 10:00, with type 4, removes the entry and
                                // stops scanning events. Equal dates do not qualify.
                                if (event.getModifiedDate().after(itemBean.getModifiedDate())
                                    && (event.getEventType() == 4 || event.getEventType() == 9)) {
                                    repoIterator.remove();
                                    break;
                                }

                                // A non-qualifying match is only logged; the loop continues with
                                // the item's next event.
                                TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.itemNotInFeed") + event.toString());
                            } else {
                                TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.itemNotFound") + event.toString());
                            }
                        }
                    }
                }
            }
        }

        logger.reportProgress(3, 92);


        // Feed URLs here are full URLs, so both patterns are applied to the complete string rather
        // than a prefix-less entry.
        Iterator<String> trsDiscrepanciesIterator = trsDiscrepancies.iterator();
        TRSEventLogger.addTraceEventsToLog("Proceeding to review TRS discrepancies against events");
        while (trsDiscrepanciesIterator.hasNext()) {
            String url = trsDiscrepanciesIterator.next();

            // Check if the process was interrupted
            if (progress.isComparisonStopped()) {
                return false;
            }

            Matcher versionResourceMatcher = ITRSConstants.VERSION_RESOURCE_PATTERN.matcher(url);
            Matcher projectAreaMatcher = ITRSConstants.PROJECT_AREA_PATTERN.matcher(url);
            String itemId = "";
            String stateId = "";
            String itemTypeName = "";
            String itemTypeNamespaceUri = "";
            String projectAreaItemId = "";

            if (versionResourceMatcher.find()) {
                itemTypeNamespaceUri = versionResourceMatcher.group(1);
                itemTypeName = versionResourceMatcher.group(2);
                itemId = versionResourceMatcher.group(3);
                stateId = versionResourceMatcher.group(4);
            }

            if (projectAreaMatcher.find()) {
                projectAreaItemId = projectAreaMatcher.group(1);
            }

            List<ChangeLogEntryBean> applicableEvents = orderedEventsByItem.get(itemId);
            TRSEventLogger
                    .addTraceEventsToLog("Found a total of " + StringUtils.serialize(applicableEvents) + " events that are related to item " + url);
            // Check whether this discrepancy is valid(ignored) or not
            if (applicableEvents != null) {
                for (ChangeLogEntryBean event : applicableEvents) {
                    // Check if the process was interrupted
                    if (progress.isComparisonStopped()) {
                        return false;
                    }
                    Date feedDate = event.getModifiedDate();
                    // Only events of type 1 or 10 lead to a fetch. Other event types can never
                    // excuse a feed discrepancy.
                    if (event.getEventType() == 1 || event.getEventType() == 10) {

                        ItemWrapperBean item = itemFetcherService.getIndividualItem(projectAreaItemId,
                                                                                    itemId,
                                                                                    stateId,
                                                                                    itemTypeNamespaceUri,
                                                                                    itemTypeName);
                        if (item != null) {
                            String toDate = new java.text.SimpleDateFormat("dd-MM-yy:HH:mm:SS").format(item.getModifiedDate());
                            String fromDate = new java.text.SimpleDateFormat("dd-MM-yy:HH:mm:SS").format(feedDate);
                            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.feedModified",
                                                                                   new Object[] {item, toDate, fromDate}));

                            // For these item types an existing item is enough to excuse the
                            // discrepancy, without any date check. The set is rebuilt on every
                            // call.
                            if (getItemsNotInTransaction().contains(itemTypeName)) {
                                trsDiscrepanciesIterator.remove();
                                break;
                            }

                            // Date.equals compares down to the millisecond, so any difference in
                            // modified time leaves the URL as a discrepancy.
                            if (item.getModifiedDate().equals(feedDate)) {
                                trsDiscrepanciesIterator.remove();
                                break;
                            }
                        }
                    }
                }
            }
        }

        logger.reportProgress(3, 99);
        TRSEventLogger.addEventsToLog(
                Messages.getClientString("TRSComparatorLog.LogInfo.discrepCalcTime2", new Object[] {System.currentTimeMillis() - timer}));

        // These final lists are logged at normal level, unlike the first-pass lists, which appear
        // only at trace level.
        if (repositoryItemsLeft.size() > 0) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.repoNotFoundAfterComp"));
            for (String item : repositoryItemsLeft) {
                TRSEventLogger.addEventsToLog(item.toString());
            }
        }
        if (trsDiscrepancies.size() > 0) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.trsNotFoundAfterComp"));
            for (String url : trsDiscrepancies) {
                TRSEventLogger.addEventsToLog(url);
            }
        }

        // The lists are stored by reference. The cleanUp methods and the status getters later read
        // exactly these survivors.
        boolean comparisonResult = trsDiscrepancies.size() == 0 && repositoryItemsLeft.size() == 0;
        progress.setComparisonResult(comparisonResult, trsDiscrepancies, repositoryItemsLeft);
        return comparisonResult;
    }

    /**
     * The service is looked up under IRepositoryItemFetcherService and cast to the broader
     * interface. The cast fails at run time if the registered implementation does not implement
     * IItemFetcherService.
     */
    protected IItemFetcherService getItemFetcherService() {
        return (IItemFetcherService)getService(IRepositoryItemFetcherService.class);
    }

    private ITRSParserService getTRSParserService() {
        if (useRepository) {
            return (ITRSParserService)getService(IRepositoryTRSParserService.class);
        }
        return (ITRSParserService)getService(IModelTRSParserService.class);
    }

    @Override
    public boolean comparisonConcluded() {
        if (progress.getCurrentStep() == STEPS.FINISHED) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isComparisonInProgress() {
        return progress.isValidationInProgress();
    }

    @Override
    public boolean lastComparisonResult() {
        if (progress.getComparisonResult()
            || (progress.getLastTrsDiscrepancies() == null && progress.getLastRepositoryDiscrepancies() == null)
            || (progress.getLastTrsDiscrepancies().size() == 0 && progress.getLastRepositoryDiscrepancies().size() == 0)) {
            return true;
        }
        return false;
    }

    public List<String> getLastTrsDiscrepancies() {
        return progress.getLastTrsDiscrepancies();
    }

    public List<String> getLastRepositoryDiscrepancies() {
        return progress.getLastRepositoryDiscrepancies();
    }

    @Override
    public boolean cleanUpItemsInTRSNotInRepo() {
        IConfigurationAwareRepositoryItemService configItemService = getService(IConfigurationAwareRepositoryItemService.class);
        ISettingsService settingsService = getService(ISettingsService.class);
        IRepositoryItemService reposService = getService(IRepositoryItemService.class);

        List<String> lastTrsDiscrepancies = progress.getLastTrsDiscrepancies();
        boolean result = true;

        if (lastTrsDiscrepancies != null && lastTrsDiscrepancies.size() > 0) {
            ITrsEventService trsEventService = getService(ITrsEventService.class);
            for (String item : lastTrsDiscrepancies) {
                Matcher versionResourceMatcher = ITRSConstants.VERSION_RESOURCE_PATTERN.matcher(item);
                Matcher projectAreaMatcher = ITRSConstants.PROJECT_AREA_PATTERN.matcher(item);
                String itemId = "";
                String stateId = "";
                String itemTypeName = "";
                String itemTypeNamespaceUri = "";
                String projectAreaItemId = "";

                if (versionResourceMatcher.find()) {
                    itemTypeNamespaceUri = versionResourceMatcher.group(1);
                    itemTypeName = versionResourceMatcher.group(2);
                    itemId = versionResourceMatcher.group(3);
                    stateId = versionResourceMatcher.group(4);
                }
                if (projectAreaMatcher.find()) {
                    projectAreaItemId = projectAreaMatcher.group(1);
                }

                // The handle carries both item id and state id, so the event refers to that
                // specific state.
                IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespaceUri);
                IItemHandle itemHandle = itemType.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));
                // The project-area handle is built without a state id.
                IProjectAreaHandle paHandle =
                    (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);
                try {
                    // In the PLE branch the plain event is still written first; the
                    // per-configuration events are added after it.
                    if (settingsService.isPLEEnabled(paHandle) && itemHandle.isConfigurationAware()) {
                        trsEventService.createEvent(itemHandle, 4, paHandle, null, UUID.valueOf(stateId));

                        List<IConfigurationHandle> configurations =
                            configItemService.getConfigurationsContainingState((IConfigurationAwareItemHandle)itemHandle, true);
                        for (IConfigurationHandle configHandle : configurations) {
                            IConfiguration configItem =
                                (IConfiguration)reposService.fetchItem(configHandle, IRepositoryItemService.COMPLETE);
                            // Archived configurations get no event, and none is written when the
                            // URL yielded no state id.
                            if (!configItem.isArchived() && !com.ibm.rqm.oslc.internal.util.StringUtils.isEmpty(stateId)) {
                                trsEventService.createEvent(itemHandle, 6, paHandle, configHandle, UUID.valueOf(stateId));
                            }
                        }
                    } else {
                        trsEventService.createEvent(itemHandle, 4, paHandle, null, UUID.valueOf(stateId));
                    }
                    TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.deleteEvent") + " " + item);
                } catch (TeamRepositoryException e) {
                    TRSEventLogger.addEventsToLog(Messages
                            .getClientString("TRSComparatorLog.LogInfo.deleteEventDetail", new Object[] {itemTypeName, itemId, stateId}));
                    TRSEventLogger.LOGGER.error(e);
                    result = false;
                }
            }
        }

        if (result) {
            progress.cleanUpTrsDiscrepancies();
        }
        return result;
    }

    @Override
    public boolean cleanUpItemsInRepoNotInTRS() {
        ISettingsService settingsService = getService(ISettingsService.class);
        IRepositoryItemService reposService = getService(IRepositoryItemService.class);
        IConfigurationAwareRepositoryItemService configItemService = (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class);

        List<String> lastRepositoryDiscrepancies = progress.getLastRepositoryDiscrepancies();
        boolean result = true;
        if (lastRepositoryDiscrepancies != null && lastRepositoryDiscrepancies.size() > 0) {
            ITrsEventService trsEventService = getService(ITrsEventService.class);
            for (String item : lastRepositoryDiscrepancies) {
                Matcher versionResourceMatcher = ITRSConstants.VERSION_RESOURCE_PATTERN.matcher(item);
                Matcher projectAreaMatcher = ITRSConstants.PROJECT_AREA_PATTERN.matcher(item);
                String itemId = "";
                String stateId = "";
                String itemTypeName = "";
                String itemTypeNamespaceUri = "";
                String projectAreaItemId = "";

                if (versionResourceMatcher.find()) {
                    itemTypeNamespaceUri = versionResourceMatcher.group(1);
                    itemTypeName = versionResourceMatcher.group(2);
                    itemId = versionResourceMatcher.group(3);
                    stateId = versionResourceMatcher.group(4);
                }
                if (projectAreaMatcher.find()) {
                    projectAreaItemId = projectAreaMatcher.group(1);
                }
                // The stored entries are prefix-less, so the patterns are applied to the relative
                // form here.
                IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespaceUri);
                IItemHandle itemHandle = itemType.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));

                IProjectAreaHandle paHandle =
                    (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);

                try {
                    if (settingsService.isPLEEnabled(paHandle) && itemHandle.isConfigurationAware()) {
                        trsEventService.createEvent(itemHandle, 1, paHandle, null, UUID.valueOf(stateId));

                        List<IConfigurationHandle> configurations =
                            configItemService.getConfigurationsContainingState((IConfigurationAwareItemHandle)itemHandle, true);
                        for (IConfigurationHandle configHandle : configurations) {
                            IConfiguration configItem =
                                (IConfiguration)reposService.fetchItem(configHandle, IRepositoryItemService.COMPLETE);
                            if (!configItem.isArchived() && !com.ibm.rqm.oslc.internal.util.StringUtils.isEmpty(stateId)) {
                                trsEventService.createEvent(itemHandle, 5, paHandle, configHandle, UUID.valueOf(stateId));
                            }
                        }
                    } else {
                        trsEventService.createEvent(itemHandle, 1, paHandle, null, UUID.valueOf(stateId));
                    }
                    TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.createEvent") + " " + item);
                } catch (TeamRepositoryException e) {
                    TRSEventLogger.addEventsToLog(Messages
                            .getClientString("TRSComparatorLog.LogInfo.createEventDetail", new Object[] {itemTypeName, itemId, stateId}));
                    TRSEventLogger.LOGGER.error(e);
                    result = false;
                }
            }
        }
        if (result) {
            progress.cleanUpRepoDiscrepancies();
        }
        return result;
    }

    /**
     * Type names of items whose feed discrepancies are excused on existence alone, in
     * processPotentialDifferences. A new set is built on each call.
     */
    protected Set<String> getItemsNotInTransaction() {
        Set<String> items = new HashSet<String>();
        items.add(ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.getName());
        items.add(IBuildDefinition.ITEM_TYPE.getName());
        items.add(IBuildRecord.ITEM_TYPE.getName());
        return items;
    }

    /**
     * The flag is read before it is reset, so the stopped message is logged only when a stop was
     * actually requested. Every early return in compare goes through here.
     */
    private void cleanup() {
        progress.setCurrentStep(STEPS.FINISHED);
        if (progress.isComparisonStopped()) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.validateStopped"));
        }
        progress.setStopComparison(false);
    }

    /**
     * Any exception from the fetcher is logged and swallowed, so an interrupt request never fails.
     */
    private void stopItemFetching() {
        try {
            this.getItemFetcherService().interruptItemFetching();
        } catch (Exception e) {
            TRSEventLogger.LOGGER.error("Stopping fetch items", e);
        }
    }

    /**
     * Same pattern for the feed parser; failures are only logged.
     */
    private void stopTRSParsing() {
        try {
            this.getTRSParserService().interruptTRSParsing();
        } catch (Exception e) {
            TRSEventLogger.LOGGER.error("TRS parsing has been stopped by user request", e);
        }
    }

    @Override
    public void interruptComparison(boolean shouldCleanup) {
        STEPS currentStep = progress.getCurrentStep();
        progress.setStopComparison(true);
        if (this.isComparisonInProgress()) {
            TRSEventLogger.addEventsToLog(Messages.getClientString("TRSComparatorLog.LogInfo.validateWillStop"));
            switch (currentStep) {
                case FETCHING_ITEMS:
                    stopItemFetching();
                    break;
                case FETCHING_TRS:
                    stopTRSParsing();
                    break;
                default:
                    // Do nothing
            }
            // Check if we should clean the stop flag manually
            if (shouldCleanup) {
                cleanup();
            }
        }
    }

    /**
     * Adapts the fetcher's logging callbacks to TRSEventLogger. Plain messages go to the event
     * log; debug and error messages go to the underlying logger.
     */
    private ReportableEventLogger getEventLogger() {
        return new ReportableEventLogger() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void logMessage(String message) {
                TRSEventLogger.addEventsToLog(message);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void logDebugMessage(String message, Throwable e) {
                TRSEventLogger.LOGGER.debug(message, e);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void logErrorMessage(String message, Throwable e) {
                TRSEventLogger.LOGGER.error(message, e);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void reportProgress(int reportingIteration, double progress) {
                // The fractional progress is truncated by the int cast, so 42.9 is reported as 42.
                TRSComparatorService.this.logger.reportProgress(reportingIteration, (int)progress);

            }

        };
    }

}
