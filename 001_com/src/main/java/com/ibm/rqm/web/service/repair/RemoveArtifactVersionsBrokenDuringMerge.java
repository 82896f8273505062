/*
 * Command-line repository tool that runs against the database only while the server is not
 * running. For each non-archived project area with at least one baseline, it finds test plan and
 * test case versions whose underlying artifact has a null state id, and counts them per
 * configuration. execute reads the parameters, prompts when repair was requested, logs in and
 * calls repair. repair groups configurations by project area, processes each area, then prints
 * per-configuration and summary counts. Counters live in the static ConfigStats map keyed by
 * configuration item id, which both the processing pass and the reporting pass read.
 */
package com.ibm.rqm.web.service.repair;

import com.ibm.rqm.common.diff.IDiffHandler;
import com.ibm.rqm.common.service.internal.rest.diff.DiffHandlerRegistryReader;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestPlanQueryModel;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RemoveArtifactVersionsBrokenDuringMerge extends LocalRepositoryCommand {

	/**
	 * Returned from execute when isServerRunning is true, before any login or query takes place.
	 */
	public static final int RC_SERVER_IS_RUNNING = 1;
	public static final int RC_DATABASE_DOES_NOT_EXIST = 2;

	private static final String PARAM_VERBOSE = "verbose";
	private static final String PARAM_INCLUDE_BASELINES = "includeBaselines";
	private static final String PARAM_DO_REPAIR = "doRepair";
	
	

	/**
	 * Each constant's ordinal indexes the ConfigStats counter arrays, so the array length follows
	 * the number of constants and their declaration order sets the print order.
	 */
	enum Stat {
		TestPlanVersionsBrokenDuringMerge("Number of test plans in the configuration for which the result of the merge was a broken version."),
		TestCaseVersionsBrokenDuringMerge("Number of test cases in the configuration for which the result of the merge was a broken version."),
		
		TestPlansRemoved("Number of test plans removed"),
		TestCasesRemoved("Number of test cases removed"),
		
		AuditableLinksFromBrokenArtifacts("Number of auditable links from artifacts broken from a merge"),
		AuditableLinksRemoved("Number of auditable links removed");
		
		
		private String description;
		
		public String getDescription() {
			return description;
		}

		Stat(String description)
		{
			this.description = description;
		}
	}
	
	/**
	 * Instance logger whose level execute may change according to the verbose flag.
	 */
	private Logger log = Logger.getLogger(FindMergedLinkIssues.class);

	@Override
	protected int execute() throws Exception {
		/*
		 Reports, and optionally removes, test plan and test case versions that are the result
		 of a broken merge.

			Parameters:
			  doRepair

			    (optional) Remove the broken test plan and test case versions, and archive the
			    auditable links from them. Baselines are never modified.

			    If project areas are already archived, or are not associated with any baselines, they are
			    not considered.

			  includeBaselines

			    (optional) Include baselines and display statistics for them so that they can be checked.

			  verbose

			    (optional - default is false) Display each broken artifact and the number of its links.
		 */
		try {

			// process all params
			processParams();
		
			// Only doRepair sets this flag, so report-only runs never prompt.
			if (modificationPromptNeeded) {
				if (isPromptRequired()) {
					boolean proceed =
							prompt("Modify the repository to remove broken artifact versions from merges in all project areas. Do you wish to proceed? (Y/N)?", "Y"); //$NON-NLS-1$
					if (!proceed) {
						logInfo("Operation cancelled - no modifications were made to the repository."); //$NON-NLS-1$
						return RC_SERVER_IS_RUNNING;
					}
				}
			}
			
			// When the logger is already at debug, verbose is forced on and the level is left as
			// it is; otherwise the level is set to DEBUG or INFO from the verbose flag.
			if (log.isDebugEnabled()) // Debug mode makes verbose default to true.
				verbose = true;
			else {
				log.setLevel(verbose ? Level.DEBUG : Level.INFO);
			}


			// The registry starts before the server and database checks, and the outer finally
			// stops it on every exit path, including the early returns.
			TeamServiceRegistry.INSTANCE.start(new String[0]);

			if (isServerRunning())
				return RC_SERVER_IS_RUNNING;

			boolean databaseExists = databaseExists();

			if (!databaseExists) {
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			}

			boolean loginSuccessful = false;

			try {

				loginSuccessful = login();
				repair();
			} finally {
				// logout runs only if login returned true; an exception from repair still
				// propagates after logout.
				if (loginSuccessful) {
					logout();
				}
			}
		} finally {
			TeamServiceRegistry.INSTANCE.stop();
		}

		return 0;
	}

	/**
	 * Static flags set by processParams and read by repair, doItems and the anonymous callbacks;
	 * they are only ever set to true, so they keep their values if execute runs again in the same
	 * JVM.
	 */
	private static boolean verbose = false;
	private static boolean includeBaselines = false;
	private static boolean removeVersionsBrokenDuringMerge = false;
	private static boolean modificationPromptNeeded = false;
	
	/**
	 * Each unary parameter can only turn its flag on; doRepair also arms the confirmation prompt.
	 */
	private void processParams() {
		

		if (isUnaryParameterSpecified(PARAM_VERBOSE))
			verbose = true;
		
		if (isUnaryParameterSpecified(PARAM_INCLUDE_BASELINES))
			includeBaselines = true;
		
		if (isUnaryParameterSpecified(PARAM_DO_REPAIR))
		{
			removeVersionsBrokenDuringMerge = true;
			modificationPromptNeeded = true;
		}
	}

	/**
	 * These services are assigned at the start of repair, after login, and stay null before then,
	 * so the helper methods depend on being reached from repair.
	 */
	private static IRepositoryItemService rSvc = null;
	private static IServerQueryService sqSvc = null;
	private static IQualityManagerConfigurationService qmcSvc = null;
	private static ILinkService linkSvc = null;
	private static ILinkServiceLibrary linkSvcLibrary = null;
	private static ITransactionService txnSvc = null;
	private static IConfigurationAwareRepositoryItemService carSvc = null;
	

	private void repair() throws TeamRepositoryException {
		rSvc = getService(IRepositoryItemService.class);
		sqSvc = getService(IServerQueryService.class);
		qmcSvc = getService(IQualityManagerConfigurationService.class);
		linkSvc = getService(ILinkService.class);
		linkSvcLibrary = linkSvc.getServiceLibrary(ILinkServiceLibrary.class);
		txnSvc = getService(ITransactionService.class);
		carSvc = getService(IConfigurationAwareRepositoryItemService.class);
		
		log.info("==================================================================================");
		if (removeVersionsBrokenDuringMerge)
		{
			log.info("Modifications will be made to the repository to repair streams:");
			log.info("\tTest Case versions that are the result of a broken merge will be removed.");
			log.info("\tTest Plan versions that are the result of a broken merge will be removed.");
		}
		else
			log.info("Report only - no modifications will be made to the repository");
		
		// Project areas come back sorted by name, each with its configurations in baseline-first
		// order.
		List<ProjectAreaInfo> pais = getProjectAreaInfos();
		
		// log info about archived project areas
		if (verbose)
		{
			log.info("==================================================================================");
			log.info("Archived Project Areas");
			boolean none = true;
			for (ProjectAreaInfo pai : pais)
				if (pai.projectArea.isArchived())
				{
					none = false;
					log.info("\t" + pai.projectArea.getName());
				}
			if (none)
				log.info("\t<None>");
		}
		
		// Log about project areas that have no baselines, then skip them
		if (verbose)
		{
			log.info("==================================================================================");
			log.info("Active Project Areas that have no baselines");
			boolean none = true;
			for (ProjectAreaInfo pai : pais)
				if (!pai.projectArea.isArchived() && !pai.containsBaseline)
				{
					none = false;
					log.info("\t" + pai.projectArea.getName());
				}
			if (none)
				log.info("\t<None>");
		}
			
		// Repair project areas that are not archived and have at least one baseline
		log.info("==================================================================================");
		log.info("Project Areas to consider");
		// Only these areas are processed; archived areas and areas without any baseline are listed
		// above in verbose mode but are not touched.
		for (ProjectAreaInfo pai : pais)
			if (!pai.projectArea.isArchived() && pai.containsBaseline)
			{
				log.info("\t" + pai.projectArea.getName());
				doProjectArea(pai);
			}
		
		// print statistics per configuration and aggregated for all baselines and streams
		log.info("==================================================================================");
		log.info("Per-configuration Statistics");
		int totalBaselines = 0;
		int[] baselineStats = ConfigStats.getEmptyCounters();
		int totalStreams = 0;
		int[] streamStats = ConfigStats.getEmptyCounters();
		// This reporting pass reads the ConfigStats filled by doProjectArea, with the same area
		// and stream/baseline filters; configurations whose counters are all zero are left out of
		// both the listing and the totals.
		for (ProjectAreaInfo pai : pais)
		{
			if (!pai.projectArea.isArchived() && pai.containsBaseline)
			{
				log.info("\t" + pai.projectArea.getName());
				for (IConfiguration cfg : pai.configurations)
				{
					if (includeBaselines || cfg.isStream())
					{
						ConfigStats cs = ConfigStats.getConfigStats(cfg);
						if (cs.hasNonZeroCounters())
						{
							if (cfg.isStream())
							{
								// Streams and baselines are totalled separately, and the totals
								// count configurations rather than items. For example, two streams
								// with broken versions and one stream with none give "Streams with
								// issues: 2".
								totalStreams++;
								ConfigStats.aggregateCounters(streamStats, cs.counters);
							}
							else
							{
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
		log.info("\tBaselines with issues: " + totalBaselines);
		ConfigStats.logStats(log, baselineStats);
		log.info("\tStreams with issues: " + totalStreams);
		ConfigStats.logStats(log, streamStats);
		
		log.info("==================================================================================");
		log.info("Description of Statistics");
		for (Stat s : Stat.values())
			printStatDescription(s);
	}
	
	private void printStatDescription(Stat s) {
		log.info("\t" + s.name() + " - " + s.getDescription());
	}

	/**
	 * The test plan and test case passes run inside executeWithActiveConfiguration so their
	 * queries resolve against cfg. Stats are fetched for every configuration, so a baseline
	 * skipped here still gets a zeroed entry in the map.
	 */
	private void doProjectArea(ProjectAreaInfo pai) throws TeamRepositoryException {

		for (final IConfiguration cfg : pai.configurations)
		{
			final ConfigStats stats = ConfigStats.getConfigStats(cfg);
			if (includeBaselines || cfg.isStream())    // normally skip processing baselines
				{
				logConfiguration(cfg);
				
				qmcSvc.executeWithActiveConfiguration(new Callable<Void>()
									{
										@Override
										public Void call() throws Exception {
											
											doTestPlans(cfg, stats);
											doTestCases(cfg, stats);
											return null;
										}
									},
									cfg);
				}
		}
	}
	
	/**
	 * Selects distinct versioned test plans whose referenced test plan has a null state id, the
	 * condition counted as broken by a merge. It passes them to doItems with the test plan diff
	 * handler, which deletes the items and reads their id and name.
	 */
	private void doTestPlans(IConfiguration cfg, ConfigStats stats) throws TeamRepositoryException {
		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(VersionedTestPlan.ITEM_TYPE);
		BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel queryModel = BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT;
		IPredicate predicate = queryModel.testPlan().stateId()._isNull();
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(predicate);
		query.distinct();
		doItems(query, handler, cfg, stats, Stat.TestPlanVersionsBrokenDuringMerge, Stat.TestPlansRemoved);		
	}
	
	/**
	 * Same selection as doTestPlans, applied to versioned test cases with the test case counters.
	 */
	private void doTestCases(IConfiguration cfg, ConfigStats stats) throws TeamRepositoryException {
		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(VersionedTestCase.ITEM_TYPE);
		BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel queryModel = BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT;
		IPredicate predicate = queryModel.testCase().stateId()._isNull();
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(predicate);
		query.distinct();
		doItems(query, handler, cfg, stats, Stat.TestCaseVersionsBrokenDuringMerge, Stat.TestCasesRemoved);		
	}

	/**
	 * Mutable holder so the anonymous runnable, which can only capture final locals, can remember
	 * across batches that the item type header was already printed.
	 */
	private static class MutableBool
	{
		boolean b = false;
	}
	
	private void doItems(IItemQuery query, final IDiffHandler<?> handler, final IConfiguration cfg, final ConfigStats stats, final Stat broken, final Stat removed) throws TeamRepositoryException {
		final IItemQueryResult queryResult = sqSvc.queryItems(query, IQueryService.EMPTY_PARAMETERS);
		// isBaselineOrAggregateBaseline also covers aggregate baselines, so no baseline
		// configuration of either kind has items deleted or links archived.
		final boolean isBaseline = cfg.isBaselineOrAggregateBaseline();

		try {
			
			final MutableBool haveDisplayedType = new MutableBool();
			
			// Each iteration pulls up to 100 handles inside its own transaction, so a large result
			// is handled in bounded batches until hasNext returns false.
			while (queryResult.hasNext()) {					
				txnSvc.runInTransaction(false, new ITransactionRunnable<Void>() 
					{
						@Override
						public Void run() throws TeamRepositoryException {
							IItemHandle[] handles = queryResult.nextHandles(100);
							for (IItemHandle h: handles)
							{
								// Every handle counts as broken whether or not it is deleted, so
								// report-only and repair runs show the same broken counts.
								stats.incrementCounter(broken);
								
								if (removeVersionsBrokenDuringMerge && !isBaseline) 
								{
									handler.deleteItem(h);
									stats.incrementCounter(removed);
								}

								if (verbose)
								{											
									if (!haveDisplayedType.b)
									{
										log.info("\t\t\t" + h.getItemType().getName());
										haveDisplayedType.b = true;
									}
									log.info(getArtifactInfoFromSourceBaseline(handler, cfg, h));											
								}
								
								// Links are found from a reference built on the handle, after any
								// deletion above. Both link counters add the whole collection
								// size.
								Collection<ILink> links = findLinksFromSourceHandle(h);
								if (!links.isEmpty())
								{
									stats.incrementCounter(Stat.AuditableLinksFromBrokenArtifacts, links.size());
									if (removeVersionsBrokenDuringMerge && !isBaseline) {
										linkSvcLibrary.archiveLinks(links);
										stats.incrementCounter(Stat.AuditableLinksRemoved, links.size());
									}										
									if (verbose)
										log.info("\t\t\t\t\tNumber of links: " + links.size());
								}											
							}
							return null;
						}
					}
				);
			}
		} finally {
			// The query result is closed even if a batch throws.
			queryResult.close();
		}
	}
	
	/**
	 * Describes a broken version by the id and name it has in the first predecessor configuration
	 * returned for it in targetCfg; the item is fetched with cfgSource active. If there are no
	 * predecessors or a TeamRepositoryException is thrown, it falls back to the item's UUID with
	 * the same indentation.
	 */
	private String getArtifactInfoFromSourceBaseline(final IDiffHandler<?> handler, final IConfiguration targetCfg, final IItemHandle stateHandle) {
		try {
			List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> predecessors = carSvc.getPredecessorConfigurations((IConfigurationAwareItemHandle)stateHandle, targetCfg);
			if (!predecessors.isEmpty())
			{
				final StringBuilder sb = new StringBuilder();
				sb.append("\t\t\t\t");
				// Only the first predecessor in the returned list is used.
				IConfigurationHandle cfgSourceHandle = predecessors.get(0).configuration;
				IConfiguration cfgSource = (IConfiguration)rSvc.fetchItem(cfgSourceHandle, IRepositoryItemService.COMPLETE);
				qmcSvc.executeWithActiveConfiguration(new Callable<Void>()
					{
						@Override
						public Void call() throws Exception {
							IItem item = rSvc.fetchItem(stateHandle, IRepositoryItemService.COMPLETE);
							sb.append(handler.getId(item, rSvc));
							sb.append(": ");
							sb.append(handler.getName(item, rSvc));
							return null;
						}
					},
					cfgSource);
				return sb.toString();
			}
		} catch (TeamRepositoryException e) {
			// ignore
		}
		return "\t\t\t\t" + stateHandle.getItemId().getUuidValue();
	}

	/**
	 * Per-configuration counter block, shared through a static map so that doItems and the
	 * reporting pass in repair see the same counts for a configuration.
	 */
	private static class ConfigStats
	{
		/**
		 * Keyed by configuration item id, so separate IConfiguration objects for the same
		 * configuration share one entry; the map is static and never cleared.
		 */
		private static Map<UUID, ConfigStats> map = new HashMap<UUID, ConfigStats>();
		
		 int[] counters = new int[Stat.values().length];
		
		public void incrementCounter(Stat s) {
			counters[s.ordinal()]++;
		}
		
		public void incrementCounter(Stat s, int amount) {
			counters[s.ordinal()] += amount;
		}
		
		/**
		 * Get-or-create: the first call for a configuration adds a zeroed entry.
		 */
		public static ConfigStats getConfigStats(IConfiguration cfg)
		{
			ConfigStats c = map.get(cfg.getItemId());
			if (c==null)
			{
				c = new ConfigStats();
				map.put(cfg.getItemId(), c);
			}
			return c;
		}
		
		public boolean hasNonZeroCounters() {
			for (int i=0; i < Stat.values().length; i++)
			{
				if (counters[i] != 0)
					return true;
			}
			return false;
		}
		
		public void logStats(Logger log) {
			logStats(log, counters);
		}
		
		/**
		 * Prints one line per Stat in declaration order; stats needs at least one slot for each
		 * Stat.
		 */
		public static void logStats(Logger log, int[] stats) {
			for (Stat s : Stat.values())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("\t\t\t");
				sb.append(s.toString());
				sb.append(": ");
				sb.append(stats[s.ordinal()]);
				log.info(sb.toString());
			}
		}
		
		public static int[] getEmptyCounters() {
			return new int[Stat.values().length];
		}

		/**
		 * Adds counters element by element into aggregate, and counters must be at least as long
		 * as aggregate. For example, {1,0,...} plus {2,3,...} gives {3,3,...}.
		 */
		public static void aggregateCounters(int[] aggregate, int[] counters) {
			for (int i=0; i < aggregate.length; i++)
			{
				aggregate[i] += counters[i];
			}
		}
	}

	/**
	 * Collects every link whose source is the given item by reading the link query page from its
	 * start to the end.
	 */
	private Collection<ILink> findLinksFromSourceHandle(IItemHandle handle) throws TeamRepositoryException {

		IReference reference = linkSvcLibrary.referenceFactory().createReferenceToItem(handle);
		ILinkQueryPage linkpage = linkSvcLibrary.findLinksBySource(reference);
		return linkpage.getAllLinksFromHereOn();			
	}

	
	/**
	 * Groups configurations under one project area. containsBaseline becomes true once any added
	 * configuration is a baseline or aggregate baseline, and it never goes back to false.
	 */
	private static class ProjectAreaInfo
	{
		public ProjectAreaInfo(IProjectArea projectArea) {
			super();
			this.projectArea = projectArea;
			this.configurations = new ArrayList<IConfiguration>();
			this.containsBaseline = false;
		}
		IProjectArea projectArea;
		List<IConfiguration> configurations;
		boolean containsBaseline;
		
		public void addConfiguration(IConfiguration cfg) {
			this.configurations.add(cfg);
			if (cfg.isBaselineOrAggregateBaseline())
				this.containsBaseline = true;
		}
	}
	
	/**
	 * Groups all configurations by project area and fetches each project area only once. The
	 * result is the project areas sorted by name without regard to case.
	 */
	private List<ProjectAreaInfo> getProjectAreaInfos() throws TeamRepositoryException {
		Map<UUID,ProjectAreaInfo> projectAreaToConfigsMap = new HashMap<UUID,ProjectAreaInfo>();
		
		IConfiguration[] configs = qmcSvc.getConfigurations();
		
		// baselines first, then by name
		Arrays.sort(configs, new Comparator<IConfiguration>()
				{
					@Override
					public int compare(IConfiguration o1, IConfiguration o2) {
						boolean b1 = o1.isBaselineOrAggregateBaseline();
						boolean b2 = o2.isBaselineOrAggregateBaseline();
						if (b1 != b2)
							return b1 ? -1 : 1;
						return o1.getName().compareToIgnoreCase(o2.getName());
					}
				});
		
		for (IConfiguration cfg : configs)
		{
			final IProjectAreaHandle pah = qmcSvc.getProjectAreaHandle(cfg);			
			ProjectAreaInfo pai = projectAreaToConfigsMap.get(pah.getItemId());
			if (pai == null)
			{
				// The area is fetched only the first time it is seen; later configurations of the
				// same area reuse the cached info.
				IProjectArea pa = (IProjectArea)rSvc.fetchItem(pah, IRepositoryItemService.COMPLETE);
				pai = new ProjectAreaInfo(pa);
				projectAreaToConfigsMap.put(pa.getItemId(), pai);
			}		
			pai.addConfiguration(cfg);
		}
		
		List<ProjectAreaInfo> pais = new ArrayList<ProjectAreaInfo>(projectAreaToConfigsMap.values());
		Collections.sort(pais, new Comparator<ProjectAreaInfo>()
				{
					@Override
					public int compare(ProjectAreaInfo o1, ProjectAreaInfo o2) {
						return o1.projectArea.getName().compareToIgnoreCase(o2.projectArea.getName());
					}
				});
		return pais;
	}
		
	/**
	 * Prints the configuration name after a padded label, and does nothing when INFO logging is
	 * off.
	 */
	private void logConfiguration(IConfiguration configuration) {
		if (log.isInfoEnabled()) {
			boolean isBaseline = configuration.isBaselineOrAggregateBaseline(); 
			StringBuilder sb = new StringBuilder();
			sb.append("\t\t");
			sb.append(isBaseline ? "Baseline: " : "Stream:   ");
			sb.append(configuration.getName());
			log.info(sb.toString());
		}
		
	}
}
