/*
 * Finds test artifacts whose current version in a configuration was copied unchanged from a
 * baseline by a merge, and compares their outgoing links with the links the same state had in that
 * baseline. Links that exist only in the target are reported, and depending on the flags the item
 * gets a new version and those links are deleted, with audit and TRS events written. Control runs
 * from execute through processParams and repair, then getProjectAreaInfos, doProjectArea, doLinks
 * and doItem. The static flags set by processParams and the static service fields set by repair
 * are shared by every later step, so repair must run after both. Per-configuration counters
 * collect in ConfigStats and are printed at the end.
 */
package com.ibm.rqm.web.service.repair;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.common.diff.IDiffHandler;
import com.ibm.rqm.common.diff.util.SetOperations;
import com.ibm.rqm.common.service.internal.rest.diff.DiffHandlerRegistryReader;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.model.Datapool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionElementResult;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.ExecutionResultGroup;
import com.ibm.rqm.execution.common.model.TestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.model.Keyword;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.model.ExecutionElement2;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.VersionedTestSuite;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This repair tool can find and optionally repair extraneous links from merges. This tool should be run locally (via
 * repotools on the server).
 * <p>
 * Usage: <samp>
 * repotools FindMergedLinkIssues [[-verbose] [-includeBaselines] [-incrementVersionOnUnedited [-deleteExtraLinksOnUnedited]] [-deleteExtraLinksOnEdited]]
 * </samp>
 * <p>
 * <dl>
 * <dt>verbose</dt>
 * <dd>Print more diagnostics.</dd>
 * <dt>incrementVersionOnUnedited</dt>
 * <dd>Increment the version of items that were restored by a merge with extra links, but unedited since. Causes expected TRS incremental sync</dd>
 * <dt>deleteExtraLinksOnUnedited</dt>
 * <dd>Delete extra links on items that were restored by a merge and then not edited.</dd>
 * <dt>deleteExtraLinksOnEdited</dt>
 * <dd>Delete extra links items that were restored by a merge and then edited.</dd>
 * </dl>
 *
 * By default, the repository is not modified.
 * <p>
 * CAUTION: the <samp>incrementVersionOnUnedited</samp> and <samp>deleteExtraLinksOnUnedited</samp> will create new versions of artifacts.
 */
/**
 * Exit codes:
 * <ul>
 * <li>0 All repair operations were successful.</li>
 * <li>1 The repository is online, or the operation was cancelled.</li>
 * <li>2 The repository does not exist.</li>
 * </ul>
 */
public class FindMergedLinkIssues extends LocalRepositoryCommand {
   /**
    * Returned both when a server is running and when the user answers no to the modification
    * prompt.
    */
   public static final int RC_SERVER_IS_RUNNING = 1;
   public static final int RC_DATABASE_DOES_NOT_EXIST = 2;

   /**
    * Names of the unary command-line switches, checked by processParams through
    * isUnaryParameterSpecified.
    */
   private static final String PARAM_VERBOSE = "verbose";
   private static final String PARAM_INCLUDE_BASELINES = "includeBaselines";
   private static final String PARAM_INCREMENT_VERSION_ON_UNEDITED = "incrementVersionOnUnedited";
   private static final String PARAM_DELETE_EXTRA_LINKS_ON_UNEDITED = "deleteExtraLinksOnUnedited";
   private static final String PARAM_DELETE_EXTRA_LINKS_ON_EDITED = "deleteExtraLinksOnEdited";

   private Logger log = Logger.getLogger(FindMergedLinkIssues.class);
   /**
    * Flags are written only by processParams and execute, and read by repair, doProjectArea and
    * doItem; being static they keep their values for the life of the JVM.
    */
   private static boolean verbose = false;
   private static boolean includeBaselines = false;
   private static boolean deleteExtraLinksOnEdited = false;
   private static boolean deleteExtraLinksOnUnedited = false;
   private static boolean incrementVersionOnUnedited = false;
   /**
    * True when either unedited option was given; it gates any change in the not-edited-since-merge
    * branch of doItem.
    */
   private static boolean repairUnedited = false;

   /**
    * True when any option that writes to the repository was given; execute then asks for
    * confirmation before starting.
    */
   private static boolean modificationPromptNeeded = false;

   /**
    * Services are looked up in repair after login and stay null until then; they are static so the
    * anonymous callables and transaction runnables can reach them.
    */
   private static IRepositoryItemService rSvc = null;
   private static IQueryService qSvc = null;
   private static IQualityManagerConfigurationService qmcSvc = null;
   private static ILinkService linkSvc = null;
   private static ILinkServiceLibrary linkSvcLibrary = null;
   private static IConfigurationAwareRepositoryItemService carSvc = null;
   private static ITransactionService txnSvc = null;
   private static IAuditEventService auditSvc = null;
   private static ITrsEventService trsEventSvc = null;
   /**
    * Resolved from the item type registry by name and namespace; Type.TEST_ENVIRONMENT reads this
    * field when the Type enum is first used.
    */
   private static IItemType assetConfigurationType = IItemType.IRegistry.INSTANCE.getItemType(LmPackage.eINSTANCE.getAssetConfiguration().getName(), "com.ibm.rational.test.lm");

   /**
    * Threshold on the weighted count returned by doItem (3 per new version, 1 per deleted link);
    * the check happens after each item, so one transaction can go a little past it.
    */
   private final static int NumberOfItemsModifiedPerTransaction = 1000;

   /**
    * Collects the type names of items with extra links that isRepairSupported rejects, across all
    * configurations, for the closing report.
    */
   private static Set<String> itemTypesWithIssuesThatAreNotSupported = new HashSet<String>();

   /**
    * Compared with namespace URI plus "." plus type name in isRepairSupported.
    */
   private static final String ITEM_TYPE_PLAN = "com.ibm.rqm.planning.VersionedTestPlan";
   private static final String ITEM_TYPE_CASE = "com.ibm.rqm.planning.VersionedTestCase";
   /**
    * MessageFormat pattern for the audit text: {0} is the link type id and {1} the link target
    * string.
    */
   private static final String ClearedExtraLink = "Cleared an extra link of type {0} to {1}";

   /**
    * Cache read by fetchConfig, keyed by configuration item id.
    */
   private Map<UUID, IConfiguration> configsMap = new HashMap<UUID, IConfiguration>();

   /**
    * Order matters: parse switches and confirm, set log level, start the service registry, refuse
    * to run against a live server or a missing database, then log in, repair and log out. The
    * outer finally stops the registry even on the early returns.
    */
   protected int execute() throws Exception {
      try {
         processParams();
         // The prompt is shown only when a modifying option was given and the command reports that
         // a prompt is required.
         if (modificationPromptNeeded) {
            if (isPromptRequired()) {
               boolean proceed = prompt("Modify the repository to repair extra links from a merge in all project areas.   Do you wish to proceed? (Y/N)?", "Y");
               if (!proceed) {
                  logInfo("Operation cancelled - no modifications were made to the repository.");
                  return RC_SERVER_IS_RUNNING;
               }
            }
         }
         // If debug logging is already enabled by configuration, verbose output is forced on;
         // otherwise the -verbose switch chooses DEBUG or INFO.
         if (log.isDebugEnabled()) {
            verbose = true;
         } else {
            log.setLevel(verbose ? Level.DEBUG : Level.INFO);
         }

         TeamServiceRegistry.INSTANCE.start(new String[0]);
         if (isServerRunning()) {
            return RC_SERVER_IS_RUNNING;
         }

         boolean databaseExists = databaseExists();
         if (!databaseExists) {
            logDatabaseDoesNotExistMessage();
            return RC_DATABASE_DOES_NOT_EXIST;
         }
         // logout is called in the finally only when login reported success, so a repair that
         // throws still logs out.
         boolean loginSuccessful = false;
         try {
            loginSuccessful = login();
            repair();

         } finally {
            if (loginSuccessful) {
               logout();
            }
         }

      } finally {
         TeamServiceRegistry.INSTANCE.stop();
      }
      return 0;
   }

   public final <T> T getServiceX(Class<T> serviceClass) {
      return super.getService(serviceClass);
   }

   /**
    * The unary switches are independent, but deleteExtraLinksOnUnedited also turns on
    * incrementVersionOnUnedited and repairUnedited, because links are deleted only on a freshly
    * saved version; for example "-deleteExtraLinksOnUnedited" alone sets all three.
    */
   private void processParams() {
      if (isUnaryParameterSpecified(PARAM_VERBOSE)) {
         verbose = true;
      }
      if (isUnaryParameterSpecified(PARAM_INCLUDE_BASELINES)) {
         includeBaselines = true;
      }
      if (isUnaryParameterSpecified(PARAM_INCREMENT_VERSION_ON_UNEDITED)) {
         incrementVersionOnUnedited = true;
         repairUnedited = true;
      }
      if (isUnaryParameterSpecified(PARAM_DELETE_EXTRA_LINKS_ON_UNEDITED)) {
         deleteExtraLinksOnUnedited = true;
         incrementVersionOnUnedited = true;
         repairUnedited = true;
      }
      if (isUnaryParameterSpecified(PARAM_DELETE_EXTRA_LINKS_ON_EDITED)) {
         deleteExtraLinksOnEdited = true;
      }
      modificationPromptNeeded = deleteExtraLinksOnEdited || deleteExtraLinksOnUnedited || incrementVersionOnUnedited;
   }

   /**
    * Looks up every service the later steps use, logs the mode, runs doProjectArea for each
    * candidate project area, then prints per-configuration and summary statistics and the
    * description of each Stat.
    */
   private void repair() throws TeamRepositoryException {

      rSvc = getService(IRepositoryItemService.class);
      qSvc = getService(IQueryService.class);
      qmcSvc = getService(IQualityManagerConfigurationService.class);
      linkSvc = getService(ILinkService.class);
      linkSvcLibrary = (ILinkServiceLibrary) linkSvc.getServiceLibrary(ILinkServiceLibrary.class);
      carSvc = getService(IConfigurationAwareRepositoryItemService.class);
      txnSvc = getService(ITransactionService.class);
      auditSvc = getService(IAuditEventService.class);
      trsEventSvc = getService(ITrsEventService.class);

      log.info("==================================================================================");
      // No modifying switch was given, so every path in doItem only logs and counts.
      if (!deleteExtraLinksOnEdited && !deleteExtraLinksOnUnedited && !incrementVersionOnUnedited) {
         log.info("Report only - no modifications will be made to the repository");
      } else {
         log.info("Modifications will be made to the repository to repair streams:");
         if (deleteExtraLinksOnUnedited) {
            log.info("	Items that have extra links from a merge that have not been edited since the merge will be have a new version with extra links removed.");
         } else if (incrementVersionOnUnedited) {
            log.info("	Items that have extra links from a merge that have not been edited since the merge will be have a new version.");
         }
         if (deleteExtraLinksOnEdited) {
            log.info("	Items that have extra links from a merge that have been edited since the merge will be have a new version with extra links removed.");
         }
      }

      // Project areas come back sorted by name case-insensitively, so every listing below follows
      // that order.
      List<ProjectAreaInfo> pais = getProjectAreaInfos();
      if (verbose) {
         log.info("==================================================================================");
         log.info("Archived Project Areas");
         boolean none = true;
         for (ProjectAreaInfo pai : pais) {
            if (pai.projectArea.isArchived()) {
               none = false;
               log.info("	" + pai.projectArea.getName());
            }
         }
         if (none) {
            log.info("	<None>");
         }
      }
      if (verbose) {
         log.info("==================================================================================");
         log.info("Active Project Areas that have no baselines");
         boolean none = true;
         for (ProjectAreaInfo pai : pais) {
            if (!pai.projectArea.isArchived() && !pai.containsBaseline) {
               none = false;
               log.info("	" + pai.projectArea.getName());
            }
         }
         if (none) {
            log.info("	<None>");
         }
      }

      log.info("==================================================================================");
      log.info("Project Areas to consider");
      // Only project areas that are not archived and hold at least one baseline or aggregate
      // baseline are processed; the same filter is used for the statistics below.
      for (ProjectAreaInfo pai : pais) {
         if (!pai.projectArea.isArchived() && pai.containsBaseline) {
            log.info("	" + pai.projectArea.getName());
            doProjectArea(pai);
         }
      }

      log.info("==================================================================================");
      log.info("Per-configuration Statistics");
      // Totals count only configurations with at least one nonzero counter, split by stream or
      // baseline.
      int totalBaselines = 0;
      int baselineStats[] = ConfigStats.getEmptyCounters();
      int totalStreams = 0;
      int streamStats[] = ConfigStats.getEmptyCounters();
      for (ProjectAreaInfo pai : pais) {
         if (!pai.projectArea.isArchived() && pai.containsBaseline) {
            log.info("	" + pai.projectArea.getName());
            for (IConfiguration cfg : pai.configurations) {
               // Same filter as doProjectArea, so only configurations that were processed are
               // reported.
               if (includeBaselines || cfg.isStream()) {
                  // getConfigStats creates an empty entry for a configuration that recorded
                  // nothing, and hasNonZeroCounters then hides it.
                  ConfigStats cs = ConfigStats.getConfigStats(cfg);
                  boolean hasAnyCounters = cs.hasNonZeroCounters();
                  if (hasAnyCounters) {
                     if (cfg.isStream()) {
                        totalStreams++;
                        ConfigStats.aggregateCounters(streamStats, cs.counters);
                     } else {
                        totalBaselines++;
                        ConfigStats.aggregateCounters(baselineStats, cs.counters);
                     }
                     logConfiguration(cfg);
                     cs.logStats(log);
                  }
               }
            }
         }
      }
      log.info("==================================================================================");
      log.info("Summary Statistics");
      log.info("	Baselines with issues: " + totalBaselines);
      ConfigStats.logStats(log, baselineStats);
      log.info("	Streams with issues: " + totalStreams);
      ConfigStats.logStats(log, streamStats);

      // Printed only when some item with extra links had a type other than test plan or test case.
      if (!itemTypesWithIssuesThatAreNotSupported.isEmpty()) {
         log.info("==================================================================================");
         log.info("Item types for which there are extra links for which the tool does not yet have repair support ");
         for (String s : itemTypesWithIssuesThatAreNotSupported) {
            log.info("	" + s);
         }
      }

      log.info("==================================================================================");
      log.info("Description of Statistics");
      printStatDescription(Stat.MergedNotFoundInBaseline);
      log.info("");
      log.info("Statistics about artifacts that were merged with extra links and not edited after the merge:");
      printStatDescription(Stat.NumberOfNewVersionsOfUneditedItems);
      log.info("");
      printStatDescription(Stat.ItemRestoredWithExtraLinks);
      printStatDescription(Stat.NumberOfExtraLinks);
      printStatDescription(Stat.NumberOfExtraLinksDeleted);
      log.info("");
      log.info("Statistics about artifacts that were merged with extra links but that have been edited after the merge:");
      printStatDescription(Stat.ItemRestoredAndEditedWithExtraLinks);
      printStatDescription(Stat.NumberOfExtraLinksOnEditedItem);
      printStatDescription(Stat.NumberOfExtraLinksOnEditedItemDeleted);
   }

   private void printStatDescription(Stat s) {
      log.info("	" + s.name() + " - " + s.getDescription());
   }

   /**
    * Walks the area's configurations in the order set by getProjectAreaInfos (baselines first,
    * then by name), skipping baselines unless -includeBaselines was given. doLinks runs inside
    * executeWithActiveConfiguration, so its queries and fetches resolve against that
    * configuration.
    */
   private void doProjectArea(final ProjectAreaInfo pai) throws TeamRepositoryException {
      for (final IConfiguration cfg : pai.configurations) {
         if (includeBaselines || cfg.isStream()) {
            logConfiguration(cfg);
            qmcSvc.executeWithActiveConfiguration(new Callable<Void>() {
               public Void call() throws Exception {
                  doLinks(cfg, pai.projectArea);
                  return null;
               }
            }, cfg);
         }
      }
   }

   /**
    * Queries auditable links for the distinct item ids of source items of the given type, with the
    * type bound to the query's item type argument. It reads pages of 512 rows until no page is
    * left and returns an empty set when there are no such links.
    */
   Set<UUID> getItemsWithLinks(IItemType type) throws TeamRepositoryException {
      IDataQuery query = null;
      BaseAuditableLinkQueryModel.AuditableLinkQueryModel queryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
      query = IDataQuery.FACTORY.newInstance(queryModel);
      BaseItemHandleQueryModel.ItemHandleQueryModel referencedItem = queryModel.sourceRef().referencedItem();
      IPredicate predicate = referencedItem._isTypeOf(query.newItemTypeArg());
      query.filter(predicate);
      query.distinct();
      query.select(referencedItem.itemId());

      IDataQueryPage page = qSvc.queryData(query, new Object[] {
         type
      }, 512);

      Set<UUID> results = new HashSet<UUID>();
      while (true) {
         for (int pos = 0; pos < page.getSize(); pos++) {
            IDataRow row = page.getRow(pos);
            results.add(row.getUUID(/* resultNumber= */0));
         }
         // The page token and next start position from the current page drive the next fetch; the
         // loop ends on the first page without a next page.
         if (!page.hasNext()) {
            break;
         }
         page = (IDataQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
      }

      return results;
   }

   /**
    * For each Type in enum order it gathers the ids of items with outgoing links and processes
    * them in a series of transactions. Each transaction consumes ids until the weighted
    * modification count reaches NumberOfItemsModifiedPerTransaction; for example, items that each
    * need a new version and one deleted link add 4, so a transaction breaks after 250 of them.
    */
   private void doLinks(final IConfiguration cfg, final IProjectArea projectArea) throws TeamRepositoryException {
      // Held in an object because the anonymous runnable cannot assign a captured local.
      final MutableInt nItemsModified = new MutableInt();

      for (Type t : Type.values()) {
         final IItemType type = t.getType();
         final Set<UUID> itemIds = getItemsWithLinks(type);

         // Iterate again and again until there are no items left;
         // each processed item is removed from this set.
         while (!itemIds.isEmpty()) {
            // Reset so that each transaction gets its own budget.
            nItemsModified.n = 0;
            // Process the items in batched transactions
            txnSvc.runInTransaction(/* singleTransaction= */false, new ITransactionRunnable<Void>() {
               public Void run() throws TeamRepositoryException {

                  Iterator<UUID> iter = itemIds.iterator();
                  while (iter.hasNext()) {
                     UUID itemId = iter.next();
                     iter.remove(); // ensures forward progress
                     // The handle has no state, so doItem resolves it against the active
                     // configuration.
                     IConfigurationAwareItemHandle h = (IConfigurationAwareItemHandle) type.createItemHandle(itemId, /* state= */null);
                     nItemsModified.n += doItem(h, cfg, projectArea);
                     // Leaving the loop ends this transaction; the remaining ids are picked up by
                     // the next pass of the outer while loop.
                     if (nItemsModified.n >= NumberOfItemsModifiedPerTransaction) {
                        break;
                     }
                  }
                  return null;
               }
            });
         }
      }
   }

   /**
    * Returns the weighted count of repository changes made for one item, 0 when nothing was
    * written. The item is skipped unless its history in cfg has a merge record whose state equals
    * the item's state in the merge source and there are older versions in cfg. Otherwise it splits
    * into the not-edited-since-merge case and the edited-since-merge case.
    */
   private int doItem(IConfigurationAwareItemHandle h, IConfiguration cfg, IProjectArea projectArea) throws TeamRepositoryException {
      int nItemsModified = 0;
      // Changes are never made when the target is a baseline or aggregate baseline, even with
      // -includeBaselines; such items are only reported.
      ConfigStats stats = ConfigStats.getConfigStats(cfg);
      boolean targetIsBaseline = cfg.isBaselineOrAggregateBaseline();

      // Null means no history record in cfg carries a previous configuration, so the item was not
      // merged into cfg and nothing is done.
      MergeInfo mi = getMergeFromConfiguration(h, cfg);
      if (mi != null) {
         // The merge record's previous configuration is the merge source, treated below as the
         // baseline.
         IConfiguration baselineCfg = fetchConfig(mi.rec.previousConfiguration);
         IItemHandle baselineStateHandle = fetchItemStateInConfiguration(h, baselineCfg);
         if (baselineStateHandle == null) {
            stats.incrementCounter(Stat.MergedNotFoundInBaseline);
            log.info("			???:  " + getArtifactString(h) + " item merged but not found in baseline: " + baselineCfg.getName());
            return 0;
         }

         if (!(mi.rec.stateHandle.getStateId().equals(baselineStateHandle.getStateId()))) { // This was a manual merge operation
            if (verbose) {
               log.info("			OK: Item " + h.getItemType().getName() + " " + h.getItemId().getUuidValue() + " was manually merged");
            }
            return 0;
         }

         // False when the merge record is the oldest in cfg's history, meaning the item first
         // reached cfg through the merge; such items are left alone.
         if (!mi.hasVersionsInConfigurationBeforeMerge) {
            return 0;
         }

         // Runs under the configuration made active by doProjectArea, while the next lookup runs
         // under the merge source.
         Collection<ILink> linksFromTargetCfg = findLinksFromSourceHandle(h);

         LinkedList<ILink> linksFromSourceCfg = new LinkedList<ILink>(findLinksFromSourceHandle(h, baselineCfg));

         // noinspection unchecked
         Collection<ILink> linksOnlyInTarget = SetOperations.difference(linksFromTargetCfg, linksFromSourceCfg, ItemUtil.itemIdComparator);

         if (verbose && linksOnlyInTarget.isEmpty()) {
            log.info("			OK:  " + getArtifactString(h) + " was restored with no extra links from baseline: " + baselineCfg.getName());
         }

         if (!linksOnlyInTarget.isEmpty()) {
            boolean repairSupportedForType = isRepairSupported(h);
            if (!repairSupportedForType) {
               itemTypesWithIssuesThatAreNotSupported.add(h.getItemType().getName());
            }
            boolean haveSavedItem = false;
            // The merge record is the first in the history list, which this code reads as the
            // newest, so the item has not been edited since the merge.
            if (mi.isLatestVersionInConfiguration) {
               stats.incrementCounter(Stat.ItemRestoredWithExtraLinks);
               log.info("			: " + getArtifactString(h) + " was restored with extra links from baseline: " + baselineCfg.getName());
               for (ILink link : linksOnlyInTarget) {
                  // Repair needs an unedited switch, a stream target and a test plan or test case;
                  // otherwise each extra link is only logged.
                  if (repairUnedited && !targetIsBaseline && repairSupportedForType) {
                     if (!haveSavedItem) {
                        // One new version is made per item, before the first link is handled; the
                        // handle is replaced by the returned one so the audit events refer to it.
                        // It counts 3 toward the transaction budget.
                        h = (IConfigurationAwareItemHandle) incrementVersionAndCreateTrsEvent(h, projectArea);
                        nItemsModified += 3;
                        haveSavedItem = true;
                        // NumberOfNewVersionsOfUneditedItems counts only runs that increment
                        // without deleting, so a deleting run does not add to it.
                        if (!deleteExtraLinksOnUnedited) {
                           stats.incrementCounter(Stat.NumberOfNewVersionsOfUneditedItems);
                        }
                     }
                     if (deleteExtraLinksOnUnedited) {
                        rSvc.deleteItemInTxn(link);
                        log.info("				Deleted Link:" + getLinkString(link));
                        nItemsModified++;
                        stats.incrementCounter(Stat.NumberOfExtraLinksDeleted);
                     }
                     // An audit event is written for every extra link on this path, including when
                     // the version was only incremented and the link kept.
                     doAuditEvent(h, link);
                  } else {
                     log.info("				Check Link:" + getLinkString(link));
                  }
               }
               // Counts every extra link on the item, whether or not it was repaired.
               stats.incrementCounter(Stat.NumberOfExtraLinks, linksOnlyInTarget.size());
            } else { // not latest version in stream
               // Links changed more than a few seconds after the merge were probably added after it.
               long safeItemMergeTime = mi.rec.timestamp.getTime() + 5000;

               for (Iterator<ILink> iter = linksOnlyInTarget.iterator(); iter.hasNext();) {
                  ILink link = iter.next();
                  // The link is looked up through its own history in the target configuration; a
                  // null record keeps the link in the list.
                  IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle> linkRec = getCurrentVersionFromConfiguration((IConfigurationAwareItemHandle) link, cfg);
                  if (linkRec != null && linkRec.timestamp.getTime() > safeItemMergeTime) {
                     if (verbose) {
                        log.info("				Link Added After Merge:" + getLinkString(link));
                     }
                     iter.remove();
                  }
               }
               // The item counts as restored-and-edited only if some extra link survives the time
               // filter.
               if (!linksOnlyInTarget.isEmpty()) {
                  log.info("			CHECK:  Item " + getArtifactString(h) + " was restored and since edited with extra links" + " from baseline: " + baselineCfg.getName());
                  stats.incrementCounter(Stat.ItemRestoredAndEditedWithExtraLinks);
                  for (ILink link : linksOnlyInTarget) {
                     // Repair on edited items needs -deleteExtraLinksOnEdited, a stream target and
                     // a supported type; a new version is made once per item as in the unedited
                     // branch.
                     if (deleteExtraLinksOnEdited && !targetIsBaseline && repairSupportedForType) {
                        if (!haveSavedItem) {
                           h = (IConfigurationAwareItemHandle) incrementVersionAndCreateTrsEvent(h, projectArea);
                           nItemsModified += 3;
                           haveSavedItem = true;
                        }
                        rSvc.deleteItemInTxn(link);
                        log.info("				Deleted Link:" + getLinkString(link));
                        nItemsModified++;
                        stats.incrementCounter(Stat.NumberOfExtraLinksOnEditedItemDeleted);
                        doAuditEvent(h, link);
                     } else {
                        log.info("				Check Link:" + getLinkString(link));
                     }
                     // Counts each surviving extra link, deleted or not.
                     stats.incrementCounter(Stat.NumberOfExtraLinksOnEditedItem);
                  }
               }
            }
         }
      }
      return nItemsModified;
   }

   /**
    * Uses the diff handler registered for the item's type to create a new version of the root
    * item, then records a TRS item-modified event in the project area and returns the handle of
    * the new version.
    */
   private IItemHandle incrementVersionAndCreateTrsEvent(IItemHandle h, IProjectArea projectArea) throws TeamRepositoryException {
      IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(h.getItemType());
      h = handler.incrementVersionOnRootItem(h);

      trsEventSvc.createItemModifiedEvent(h, projectArea);
      return h;
   }

   /**
    * Only versioned test plans and test cases can be repaired; other types with extra links are
    * reported and listed by repair.
    */
   private boolean isRepairSupported(IItemHandle h) {
      String type = h.getItemType().getNamespaceURI() + "." + h.getItemType().getName();
      if (type.equals(ITEM_TYPE_PLAN)) {
         return true;
      } else if (type.equals(ITEM_TYPE_CASE)) {
         return true;
      }
      return false;
   }

   /**
    * Casts the item to a versioned execution script and fetches the script it points to, complete.
    */
   private IExecutionScript getScriptFromVersionableItem(IItem item) throws TeamRepositoryException {
      IVersionedExecutionScript script = (IVersionedExecutionScript) item;
      return (IExecutionScript) rSvc.fetchItem(script.getExecutionScript(), IRepositoryItemService.COMPLETE);
   }

   /**
    * Builds a label such as "TEST_CASE(42: Login)", or "DATAPOOL(name)" when no numeric id is set;
    * for a type outside Type it falls back to the item type name and UUID. Each call fetches the
    * item and usually its parent, so it reads from the repository.
    */
   private String getArtifactString(IItemHandle h) throws TeamRepositoryException {
      Type type = Type.getFromItemType(h.getItemType());
      if (type == null) {
         return h.getItemType().getName() + "(" + h.getItemId().getUuidValue() + ")";
      }
      String typeName = type.name();
      String name = null;
      int id = 0;
      IItem item = rSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
      switch (type) {
         case TEST_PLAN:
            IVersionedTestPlan vtp = (IVersionedTestPlan) item;
            ITestPlan tp = (ITestPlan) rSvc.fetchItem(vtp.getTestPlan(), IRepositoryItemService.COMPLETE);
            name = tp.getName();
            id = tp.getId();
            break;

         case TEST_CASE:
            IVersionedTestCase vcase = (IVersionedTestCase) item;
            ITestCase testcase = (ITestCase) rSvc.fetchItem(vcase.getTestCase(), IRepositoryItemService.COMPLETE);
            name = testcase.getName();
            id = testcase.getId();
            break;

         case SCRIPT:
            IExecutionScript script = getScriptFromVersionableItem(item);
            name = script.getName();
            id = script.getId();
            break;

         case SUITE:
            IVersionedTestSuite vsuite = (IVersionedTestSuite) item;
            ITestSuite suite = (ITestSuite) rSvc.fetchItem(vsuite.getTestSuite(), IRepositoryItemService.COMPLETE);
            name = suite.getName();
            id = suite.getId();
            break;

         // A step has no numeric id of its own, so the label names the parent script's id and name
         // and id stays 0.
         case SCRIPT_STEP:
            IExecutionElement2 ee2 = (IExecutionElement2) item;
            IItem ves = rSvc.fetchItem(ee2.getVExecutionScript(), IRepositoryItemService.COMPLETE);
            IExecutionScript script2 = getScriptFromVersionableItem(ves);
            name = "Step of SCRIPT(" + script2.getId() + ") " + script2.getName();
            break;

         case TC_RESULT:
            IExecutionResult er = (IExecutionResult) item;
            name = er.getName();
            id = er.getId();
            break;

         // Only the UUID is available, so id stays 0 and no number is printed.
         case TC_RESULT_STEP:
            IExecutionElementResult eer = (IExecutionElementResult) item;
            name = "Execution Element Result " + eer.getItemId().getUuidValue();
            break;

         case TS_RESULT:
            IExecutionResultGroup erg = (IExecutionResultGroup) item;
            name = erg.getName();
            id = erg.getId();
            break;

         case TCER:
            ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) item;
            name = tcer.getName();
            id = tcer.getId();
            break;

         case TSER:
            ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) item;
            name = tser.getName();
            id = tser.getId();
            break;

         case DATAPOOL:
            IDatapool dp = (IDatapool) item;
            name = dp.getName();
            break;

         case KEYWORD:
            IKeyword kw = (IKeyword) item;
            name = kw.getName();
            id = kw.getId();
            break;
         case TEST_ENVIRONMENT:
            AssetConfiguration env = (AssetConfiguration) item;
            name = env.getName();
            break;
         default:
            return "unsupported type: " + typeName;

      }

      StringBuilder sb = new StringBuilder(typeName);
      sb.append('(');
      // Zero means the type has no numeric id, so the "id: " prefix is omitted.
      if (id != 0) {
         sb.append(id);
         sb.append(": ");
      }
      sb.append(name);
      sb.append(')');
      return sb.toString();
   }

   /**
    * URI references print the URI, item references print the artifact label, and any other kind of
    * reference yields an empty string.
    */
   private String getLinkTargetString(ILink link) throws TeamRepositoryException {
      IReference ref = link.getTargetRef();
      if (ref.isURIReference()) {
         IURIReference uRef = (IURIReference) ref;
         return uRef.getURI().toString();
      } else if (ref.isItemReference()) {
         IItemReference iRef = (IItemReference) ref;
         IItemHandle h = iRef.getReferencedItem();
         return getArtifactString(h);
      }
      return "";
   }

   /**
    * Formats a link as link type id, then "->", then the target string.
    */
   private String getLinkString(ILink link) throws TeamRepositoryException {
      StringBuilder sb = new StringBuilder(link.getLinkTypeId());
      sb.append("->");
      sb.append(getLinkTargetString(link));
      return sb.toString();
   }

   /**
    * Records on the item's history which extra link was handled, using the ClearedExtraLink
    * pattern.
    */
   private void doAuditEvent(IItemHandle h, ILink link) throws TeamRepositoryException {
      String s = MessageFormat.format(ClearedExtraLink, link.getLinkTypeId(), getLinkTargetString(link));
      auditSvc.createEvent(h, s);
   }

   /**
    * Builds an item reference to the handle and collects every link page with it as source; the
    * configuration is whatever the caller has made active.
    */
   private Collection<ILink> findLinksFromSourceHandle(final IItemHandle handle) throws TeamRepositoryException {
      IReference reference = linkSvcLibrary.referenceFactory().createReferenceToItem(handle);
      ILinkQueryPage linkpage = linkSvcLibrary.findLinksBySource(reference);
      return linkpage.getAllLinksFromHereOn();
   }

   /**
    * Same lookup, but run with cfg made active for the call.
    */
   private Collection<ILink> findLinksFromSourceHandle(final IItemHandle handle, final IConfiguration cfg) throws TeamRepositoryException {
      return qmcSvc.executeWithActiveConfiguration(new Callable<Collection<ILink>>() {
         public Collection<ILink> call() throws Exception {
            return findLinksFromSourceHandle(handle);
         }
      }, cfg);
   }

   /**
    * Reads the cache first and on a miss fetches the complete configuration item.
    */
   private IConfiguration fetchConfig(IConfigurationHandle handle) throws TeamRepositoryException {
      IConfiguration cfg = configsMap.get(handle.getItemId());
      if (cfg == null) {
         cfg = (IConfiguration) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
      }
      return cfg;
   }

   /**
    * Returns the state handle of h as seen with cfg active; doItem treats null as the item being
    * absent from cfg.
    */
   private IItemHandle fetchItemStateInConfiguration(final IConfigurationAwareItemHandle h, final IConfiguration cfg) throws TeamRepositoryException {
      return qmcSvc.executeWithActiveConfiguration(new Callable<IItemHandle>() {
         public IItemHandle call() throws Exception {
            return rSvc.fetchStateHandle(h);
         }
      }, cfg);
   }

   /**
    * Scans the history in cfg for the first record with a previous configuration. Its position
    * decides the flags: with 3 records and the merge at position 2, isLatest is false and
    * hasVersionsBefore is true; at position 1 isLatest is true; at position 3 hasVersionsBefore is
    * false.
    */
   private MergeInfo getMergeFromConfiguration(IConfigurationAwareItemHandle h, IConfiguration cfg) throws TeamRepositoryException {
      boolean isLatestVersionInConfiguration, hasVersionsInConfigurationBeforeMerge;

      Map<IConfigurationHandle, List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>>> history = carSvc.getItemHistory(h, new IConfigurationHandle[] {
         cfg
      });

      List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>> recs = history.get(cfg);
      if (recs != null) {
         int i = 0;
         for (IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle> rec : recs) {
            i++;
            if (rec.previousConfiguration != null) {
               isLatestVersionInConfiguration = (i == 1);
               hasVersionsInConfigurationBeforeMerge = (i < recs.size());
               return new MergeInfo(rec, isLatestVersionInConfiguration, hasVersionsInConfigurationBeforeMerge);
            }
         }
      } else {
         // A missing history list is only warned about; the method then returns null, so the item
         // is skipped.
         log.warn("			WARN " + getArtifactString(h) + " has no history - server timezone configuration issue?");
      }
      return null;
   }

   /**
    * Returns the newest history record of h in cfg, or null when there is none. The caller in
    * doItem checks the result for null.
    */
   private IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle> getCurrentVersionFromConfiguration(IConfigurationAwareItemHandle h, IConfiguration cfg) throws TeamRepositoryException {

      Map<IConfigurationHandle, List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>>> history = carSvc.getItemHistory(h, new IConfigurationHandle[] {
         cfg
      });

      List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>> recs = history.get(cfg);
      // An empty list also yields null.
      return (recs != null && recs.size() > 0) ? recs.get(0) : null;

   }

   /**
    * Groups all configurations by project area, fetching each project area once, and records
    * whether the area holds a baseline. Configurations are sorted first, so each area's list keeps
    * the order baselines first, then by name case-insensitively.
    */
   private List<ProjectAreaInfo> getProjectAreaInfos() throws TeamRepositoryException {
      Map<UUID, ProjectAreaInfo> projectAreaToConfigsMap = new HashMap<UUID, ProjectAreaInfo>();

      IConfiguration[] configs = qmcSvc.getConfigurations();

      Arrays.sort(configs, new Comparator<IConfiguration>() {

         public int compare(IConfiguration o1, IConfiguration o2) {

            boolean b1 = o1.isBaselineOrAggregateBaseline();
            boolean b2 = o2.isBaselineOrAggregateBaseline();
            if (b1 != b2) {
               // Baselines and aggregate baselines sort before streams.
               return b1 ? -1 : 1;
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
         }
      });
      for (IConfiguration cfg : configs) {
         IProjectAreaHandle pah = qmcSvc.getProjectAreaHandle(cfg);
         ProjectAreaInfo pai = projectAreaToConfigsMap.get(pah.getItemId());
         if (pai == null) {
            IProjectArea pa = (IProjectArea) rSvc.fetchItem(pah, IRepositoryItemService.COMPLETE);
            pai = new ProjectAreaInfo(pa);
            projectAreaToConfigsMap.put(pa.getItemId(), pai);
         }
         pai.addConfiguration(cfg);
      }

      List<ProjectAreaInfo> pais = new ArrayList<ProjectAreaInfo>(projectAreaToConfigsMap.values());
      Collections.sort(pais, new Comparator<ProjectAreaInfo>() {

         public int compare(ProjectAreaInfo o1, ProjectAreaInfo o2) {
            return o1.projectArea.getName().compareToIgnoreCase(o2.projectArea.getName());
         }
      });
      return pais;
   }

   /**
    * Prints an indented line marking the configuration as baseline or stream, followed by its
    * name.
    */
   private void logConfiguration(IConfiguration configuration) {
      if (log.isInfoEnabled()) {
         boolean isBaseline = configuration.isBaselineOrAggregateBaseline();
         StringBuilder sb = new StringBuilder("		");
         sb.append(isBaseline ? "Baseline: " : "Stream:   ");
         sb.append(configuration.getName());

         log.info(sb.toString());
      }
   }

   /**
    * Counters indexed by Stat ordinal, one object per configuration item id. The map is static, so
    * the same object is returned across all project areas for a given configuration.
    */
   private static class ConfigStats {
      int counters[] = new int[Stat.values().length];
      private static Map<UUID, ConfigStats> map = new HashMap<UUID, ConfigStats>();

      public void incrementCounter(Stat s) {
         counters[s.ordinal()]++;
      }

      public void incrementCounter(Stat s, int amount) {
         counters[s.ordinal()] += amount;
      }

      /**
       * Creates and registers an empty entry on first request for a configuration.
       */
      public static ConfigStats getConfigStats(IConfiguration cfg) {
         ConfigStats c = map.get(cfg.getItemId());
         if (c == null) {
            c = new ConfigStats();
            map.put(cfg.getItemId(), c);
         }
         return c;
      }

      public boolean hasNonZeroCounters() {
         for (int i = 0; i < Stat.values().length; i++) {
            if (counters[i] != 0) {
               return true;
            }
         }
         return false;
      }

      public void logStats(Logger log) {
         logStats(log, this.counters);
      }

      /**
       * Prints one line per Stat in enum order; also used for the summary arrays built by
       * getEmptyCounters.
       */
      public static void logStats(Logger log, int counters[]) {
         for (Stat s : Stat.values()) {
            StringBuilder sb = new StringBuilder("			");
            sb.append(s.toString());
            sb.append(": ");
            sb.append(counters[s.ordinal()]);
            log.info(sb.toString());
         }
      }

      public static int[] getEmptyCounters() {
         return new int[Stat.values().length];
      }

      /**
       * Adds counters element by element into aggregate; both arrays have one entry per Stat.
       */
      public static void aggregateCounters(int aggregate[], int counters[]) {
         for (int i = 0; i < aggregate.length; i++) {
            aggregate[i] += counters[i];
         }
      }
   }

   /**
    * Result of getMergeFromConfiguration: the merge history record plus the two position flags
    * doItem uses to choose its branch.
    */
   private static class MergeInfo {
      public MergeInfo(IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle> rec, boolean isLatestVersionInConfiguration, boolean hasVersionsInConfigurationBeforeMerge) {
         this.rec = rec;
         this.isLatestVersionInConfiguration = isLatestVersionInConfiguration;
         this.hasVersionsInConfigurationBeforeMerge = hasVersionsInConfigurationBeforeMerge;
      }

      IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle> rec;
      boolean isLatestVersionInConfiguration;
      boolean hasVersionsInConfigurationBeforeMerge;
   }

   private static class MutableInt {
      int n = 0;
   }

   /**
    * Holds a project area, its configurations in sorted order, and whether any of them is a
    * baseline or aggregate baseline.
    */
   private static class ProjectAreaInfo {
      public ProjectAreaInfo(IProjectArea projectArea) {
         this.projectArea = projectArea;
         configurations = new ArrayList<IConfiguration>();
         containsBaseline = false;
      }

      IProjectArea projectArea;
      List<IConfiguration> configurations;
      boolean containsBaseline;

      public void addConfiguration(IConfiguration cfg) {
         configurations.add(cfg);
         if (cfg.isBaselineOrAggregateBaseline()) {
            containsBaseline = true;
         }
      }
   }

   /**
    * Declaration order fixes the counter index of each statistic and the order in which logStats
    * prints them.
    */
   enum Stat {
      MergedNotFoundInBaseline("Number of test artifacts in the configuration that were merged but not found in the source baseline."),
      ItemRestoredWithExtraLinks("Number of test artifacts in the configuration that have been merged but not since edited, that have extra links from the merge."),
      NumberOfNewVersionsOfUneditedItems("Number of new versions created for test artifacts in the configuration that have been merged but not since edited, that have extra links from the merge."),
      NumberOfExtraLinks("Number of extra links from test artifacts in the configuration that have been merged but not since edited."),
      NumberOfExtraLinksDeleted("Number of deleted extra links from test artifacts in the configuration that have been merged but not since edited."),
      ItemRestoredAndEditedWithExtraLinks("Number of test artifacts in the configuration that have been merged and since edited, that have extra links from the merge."),
      NumberOfExtraLinksOnEditedItem("Number of extra links from test artifacts in the configuration that have been merged and since edited."),
      NumberOfExtraLinksOnEditedItemDeleted("Number of Deleted extra links from test artifacts in the configuration that have been merged and since edited.");

      private String description;

      public String getDescription() {
         return description;
      }

      Stat(String description) {
         this.description = description;
      }
   }

   /**
    * Declaration order fixes the order in which doLinks processes item types; each constant
    * carries the item type used to query links and build handles.
    */
   private enum Type {
      TEST_PLAN(VersionedTestPlan.ITEM_TYPE),
      TEST_CASE(VersionedTestCase.ITEM_TYPE),
      SCRIPT(VersionedExecutionScript.ITEM_TYPE),
      SUITE(VersionedTestSuite.ITEM_TYPE),
      SCRIPT_STEP(ExecutionElement2.ITEM_TYPE),
      TC_RESULT(ExecutionResult.ITEM_TYPE),
      TC_RESULT_STEP(ExecutionElementResult.ITEM_TYPE),
      TS_RESULT(ExecutionResultGroup.ITEM_TYPE),
      TCER(TestcaseExecutionRecord.ITEM_TYPE),
      TSER(TestSuiteExecutionRecord.ITEM_TYPE),
      DATAPOOL(Datapool.ITEM_TYPE),
      KEYWORD(Keyword.ITEM_TYPE),
      TEST_ENVIRONMENT(assetConfigurationType);

      private IItemType itemType;
      private static Map<String, Type> map = null;

      Type(IItemType itemType) {
         this.itemType = itemType;
      }

      IItemType getType() {
         return itemType;
      }

      /**
       * Each type name is stored twice, plain and with "Handle" appended, so lookups by the name
       * of an item type or of its handle type both resolve.
       */
      private static void initMap() {
         map = new HashMap<String, Type>();
         for (Type t : values()) {
            String typeName = t.itemType.getName();
            map.put(typeName, t);
            map.put(typeName + "Handle", t);
         }
      }

      /**
       * The map is built on first use; an unknown type name returns null, which getArtifactString
       * handles.
       */
      private static Type getFromItemType(IItemType itemType) {
         if (map == null) {
            initMap();
         }
         return map.get(itemType.getName());
      }

   }

}
