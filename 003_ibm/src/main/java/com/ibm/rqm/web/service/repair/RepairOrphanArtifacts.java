/*
 * A local repository command that finds script steps and result steps cut off from their parents,
 * then archives or deletes them or records TRS archived events for them, unless reportOnly is set.
 * execute turns unary parameters into static flags and starts the TeamServiceRegistry. It refuses
 * to run while the server is up or the database is missing, then logs in, runs repair, and logs
 * out and stops the registry in finally blocks. repair loads four services into static fields that
 * both passes and the log helpers share. The scriptSteps and resultSteps flags choose which passes
 * run, script steps first.
 */
package com.ibm.rqm.web.service.repair;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.model.query.BaseExecutionElementResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.model.ExecutionElement2;
import com.ibm.rqm.planning.common.model.ManualExecutionScript;
import com.ibm.rqm.planning.common.model.query.BaseExecutionElement2QueryModel;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finds orphaned script steps and result steps and repairs them, or only
 * reports them when run in report-only mode.
 */
public class RepairOrphanArtifacts extends LocalRepositoryCommand {

	// exit code that denotes that the server is running.
	public final static int RC_SERVER_IS_RUNNING = 1;
	// exit code that denotes that the database does not exist
	public final static int RC_DATABASE_DOES_NOT_EXIST = 2;

	/**
	 * Its level is changed in execute to follow the verbose flag.
	 */
	private Logger log = Logger.getLogger(RepairOrphanArtifacts.class);

	/**
	 * The name of the parameter that specifies that this is a report only.
	 */
	private final static String PARAM_REPORT_ONLY = "reportOnly";
	private final static String PARAM_SCRIPT_STEPS = "scriptSteps";
	private final static String PARAM_RESULT_STEPS = "resultSteps";
	private final static String PARAM_VERBOSE = "verbose";

	/**
	 * Execute the command.
	 */
	@Override
	protected int execute() throws Exception {

		try {

			/*
			 * Process the command line arguments.
			 */
			processParams();

			// If debug logging is already on, verbose is forced on; otherwise the level is set
			// from verbose so that info lines always show.
			if (log.isDebugEnabled()) {
				verbose = true;
			} else {
				log.setLevel(verbose ? Level.DEBUG : Level.INFO);
			}

			// Start the TeamServiceRegistry
			TeamServiceRegistry.INSTANCE.start(new String[0]);

			/*
			 * If the server is running, then we don't make any progress,
			 * because we have no chance of having exclusive use of the
			 * database.
			 */
			if (isServerRunning()) {
				// Returns before login; the outer finally still stops the registry.
				return RC_SERVER_IS_RUNNING;
			}

			/*
			 * Make sure that the database exists.
			 */
			boolean warehouseDbExists = databaseExists();

			if (!warehouseDbExists) {
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			}

			// Tracks login success so logout runs only after a successful login, even when repair
			// throws.
			boolean loggedIn = false;
			try {
				/*
				 * Login.
				 */
				loggedIn = login();

				repair();

			} finally {
				if (loggedIn) {
					logout();
				}
			}

		} finally {
			// Stop the TeamServiceRegistry
			TeamServiceRegistry.INSTANCE.stop();
		}

		return 0;
	}

	/**
	 * The cast is unchecked, so a class that does not match surfaces only where the caller uses
	 * the result.
	 */
	@SuppressWarnings("unchecked")
	// Typed wrapper around the super's getService() method.
	public final <T> T getServiceX(final Class<T> c) {
		return (T) super.getService(c);

	}

	/**
	 * These default to false and are set only by processParams; the passes and both log helpers
	 * read them.
	 */
	private static boolean reportOnly = false;
	private static boolean verbose = false;
	private static boolean scriptSteps = false;
	private static boolean resultSteps = false;

	/*
	 * Parse the command line arguments.
	 */
	private void processParams() {
		// Each flag is unary: its presence turns it on. Without scriptSteps or resultSteps, repair
		// only logs its banner.
		if (isUnaryParameterSpecified(PARAM_REPORT_ONLY)) {
			RepairOrphanArtifacts.reportOnly = true;
		}
		if (isUnaryParameterSpecified(PARAM_VERBOSE)) {
			verbose = true;
		}
		if (isUnaryParameterSpecified(PARAM_SCRIPT_STEPS)) {
			scriptSteps = true;
		}
		if (isUnaryParameterSpecified(PARAM_RESULT_STEPS)) {
			resultSteps = true;
		}
	}

	/**
	 * Null until repair assigns them, so the passes and log helpers may run only after that.
	 */
	private static IRepositoryItemService rSvc = null;
	private static IQueryService qSvc = null;
	private static ITrsEventService trsSvc = null;
	private static IQualityManagerConfigurationService qmcSvc = null;

	@SuppressWarnings("unchecked")
	private void repair() throws TeamRepositoryException {

		rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		qSvc = (IQueryService) getService(IQueryService.class);
		trsSvc = (ITrsEventService) getService(ITrsEventService.class);
		qmcSvc = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);

		log.info("==================================================================================");

		// Every modifying call in both passes is guarded by !reportOnly, while the logging still
		// runs.
		if (reportOnly) {
			log.info("Report only - no modifications will be made to the repository");
		}

		/*
		 * Parts of the repair are optional.
		 */
		if (scriptSteps) {
			repairScriptSteps();
		}

		if (resultSteps) {
			repairResultSteps();
		}
	}

	private void repairScriptSteps() throws TeamRepositoryException {

		// The query has one handle argument, bound to each configuration's project area when it is
		// run.
		final IItemQuery scriptStepQuery = getScriptStepQuery();
		final IExecutionElement2Service ee2Svc = (IExecutionElement2Service) getService(
				IExecutionElement2Service.class);

		log.info("---------- Repair Script Steps ----------");

		// Each configuration is handled inside executeWithActiveConfiguration, so the query and
		// the fetches see that configuration's state.
		for (final IConfiguration config : qmcSvc.getConfigurations()) {

			qmcSvc.executeWithActiveConfiguration(new Callable<Void>() {
				@Override
				public Void call() throws Exception {

					logConfiguration(config);

					// Baselines cannot be changed, so this flag picks between only raising an
					// event and editing the step.
					final boolean isBaseline = config.isBaselineOrAggregateBaseline();

					if (log.isInfoEnabled()) {
						final String s = (isBaseline ? "BaseLine: " : "Stream:   ") + config.getName();
						log.info(s);
					}

					final IProjectArea projectArea = qmcSvc.getProjectArea(config);

					// The project area fills the handle argument of the script step predicate; 512
					// is the page size.
					final IItemQueryPage page = qSvc.queryItems(scriptStepQuery, new Object[] { projectArea },
							512);

					// visit returns true for every item.
					CommonUtils.visitAllItemsForPages(page, qSvc, rSvc, new CommonUtils.ItemVisitor() {
						@Override
						public boolean visit(final IItem item) throws TeamRepositoryException {
							final IExecutionElement2 ee2 = (IExecutionElement2) item;
							if (isBaseline) {
								// Baseline content cannot be changed, but a
								// TRS delete event can be generated.
								logEE2("Cannot repair but can generate TRS delete event", ee2);
								if (!reportOnly) {
									trsSvc.createItemArchivedEvent(ee2, projectArea);
								}
							} else {
								logEE2("Can repair", ee2);
								if (!reportOnly) {
									try {
										// A stream step is edited through a working copy: it is
										// archived, its attachments are cleared and it is saved
										// through ee2Svc.
										@SuppressWarnings("null")
										final IExecutionElement2 workingCopy = (IExecutionElement2) ee2
												.getWorkingCopy();
										workingCopy.setArchived(true);
										workingCopy.getAttachments().clear();
										ee2Svc.save(workingCopy);
									} catch (final TeamRepositoryException e) {
										// Caught per item, so one failed save is logged and the
										// pass goes on with the next step.
										logEE2("-- Cannot save this because of: " + e, ee2);
									}
								}
							}
							return true;
						}
					});
					return null;
				}
			}, config);
		}
	}

	private void logConfiguration(final IConfiguration configuration) {
		if (log.isInfoEnabled()) {
			final boolean isBaseline = configuration.isBaselineOrAggregateBaseline();
			final StringBuilder sb = new StringBuilder();
			sb.append(isBaseline ? "BaseLine: " : "Stream:   ");
			sb.append(configuration.getName());
			log.info(sb.toString());
		}
	}

	// Well known UUID of Configuration for homeless items.
	private final static UUID CONFIGURATION_FOR_HOMELESS_ITEMS = UUID.valueOf("_h7hVUJgUEeSwFtifJn_cwg");

	/**
	 * Result steps are not found per configuration. They are queried once across every stream and
	 * baseline, grouped by the configurations that contain them, and then each group is handled.
	 */
	private void repairResultSteps() throws TeamRepositoryException {

		final IConfigurationAwareRepositoryItemService cariSvc = (IConfigurationAwareRepositoryItemService) getService(
				IConfigurationAwareRepositoryItemService.class);
		final IItemQuery resultStepQuery = getResultStepQuery();

		// Maps a configuration id to the result steps found in it; a step held by three
		// configurations appears in three lists.
		final Map<UUID, List<IExecutionElementResultHandle>> map = new HashMap<>();

		log.info("---------- Repair Result Steps ----------");

		// No arguments, since the result step predicate has no handle argument.
		final IItemQueryPage page = qSvc.queryItems(resultStepQuery, new Object[0],
				512);

		CommonUtils.visitAllItemHandlesForPages(page, qSvc, new CommonUtils.ItemHandleVisitor() {
			@Override
			public boolean visit(final IItemHandle itemHandle) throws TeamRepositoryException {
				final IExecutionElementResultHandle eer = (IExecutionElementResultHandle) itemHandle;
				final List<IConfigurationHandle> configurationHandles = cariSvc.getConfigurationsContainingItem(eer,
						true);
				for (final IConfigurationHandle configurationHandle : configurationHandles) {
					// Creates the list for a configuration id the first time that id is seen.
					List<IExecutionElementResultHandle> eerHandles = map.get(configurationHandle.getItemId());
					if (eerHandles == null) {
						eerHandles = new ArrayList<>();
						map.put(configurationHandle.getItemId(), eerHandles);
					}
					eerHandles.add(eer);
				}
				return true;
			}
		});

		// A step can sit under several configurations, but Set.add returns false on a repeat, so
		// deleteAllStates runs once per step. For a step in configurations A and B, A deletes it;
		// B still logs it and, for an existing configuration, still raises its TRS event.
		final Set<UUID> deletedEER = new HashSet<>();
		for (final Map.Entry<UUID, List<IExecutionElementResultHandle>> entry : map.entrySet()) {
			final UUID configurationUUID = entry.getKey();
			// Builds a handle from the id alone so that the configuration can be fetched.
			final IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE
					.createItemHandle(configurationUUID, null);
			IConfiguration c = null;
			try {
				// The homeless-items configuration is never fetched, so c stays null and its steps
				// take the orphan branch.
				if (!configurationHandle.getItemId().equals(CONFIGURATION_FOR_HOMELESS_ITEMS)) {
					c = (IConfiguration) rSvc.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
				}
			} catch (final ItemNotFoundException e) {
				// vtable could still reference a Configuration
				// that has been deleted
			}
			// There is no configuration to take a project area from, so these steps are deleted
			// without a TRS event.
			if (c == null) {
				log.info("vtable for EER references Configuration that does not exist: "
						+ configurationHandle.getItemId().getUuidValue());
				for (final IExecutionElementResultHandle eerHandle : entry.getValue()) {
					logEER("Can delete orphaned Result Step", eerHandle);
					if (!reportOnly && deletedEER.add(eerHandle.getItemId())) {
						cariSvc.deleteAllStates(eerHandle);
					}
				}
			} else {
				final IConfiguration configuration = c;
				// For an existing configuration, the project area is read under that
				// configuration, a TRS archived event is raised for each step, and then the step
				// is deleted if it has not been deleted already.
				qmcSvc.executeWithActiveConfiguration(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						final IProjectArea projectArea = qmcSvc.getProjectArea(configuration);
						for (final IExecutionElementResultHandle eerHandle : entry.getValue()) {
							logEER("Can generate TRS delete event and delete orphaned Result Step", eerHandle);
							if (!reportOnly) {
								trsSvc.createItemArchivedEvent(eerHandle, projectArea);
								if (deletedEER.add(eerHandle.getItemId())) {
									cariSvc.deleteAllStates(eerHandle);
								}
							}
						}
						return null;
					}
				}, configuration);
			}
		}
	}

	/**
	 * Logs "  Script Step <uuid> - msg". In verbose mode it adds the script name and modified
	 * time, which costs one extra repository fetch per step.
	 */
	private void logEE2(final String msg, final IExecutionElement2 ee2) throws TeamRepositoryException {
		final StringBuilder sb = new StringBuilder("  Script Step ");
		sb.append(ee2.getItemId().getUuidValue());

		if (verbose) {
			// verbose output includes Script name and modified date
			@SuppressWarnings("null")
			final IManualExecutionScriptHandle scriptHandle = ((ExecutionElement2) ee2).getManualExecutionScript();
			// Matches the _isNull branch of the script step query.
			if (scriptHandle == null) {
				// this script step has no script
				sb.append(" (manualExecutionScript==null)");
			} else {
				final ManualExecutionScript script = (ManualExecutionScript) rSvc.fetchItem(scriptHandle, null);
				sb.append(" (");
				final String scriptName = script.getName();
				sb.append(scriptName == null ? "null" : scriptName);
				sb.append(")");
			}
			sb.append(" at ");
			sb.append(ee2.modified());
		}
		sb.append(" - ");
		sb.append(msg);
		log.info(sb.toString());
	}

	/**
	 * Logs "  Result Step <uuid> - msg". In verbose mode it fetches the full result to add its
	 * modified time.
	 */
	private void logEER(final String msg, final IExecutionElementResultHandle eerHandle)
			throws TeamRepositoryException {

		final StringBuilder sb = new StringBuilder("  Result Step ");
		sb.append(eerHandle.getItemId().getUuidValue());
		if (verbose) {
			// verbose output includes modified date
			final IExecutionElementResult eer = (IExecutionElementResult) rSvc.fetchItem(eerHandle, null);
			sb.append(" at ");
			sb.append(eer.modified());
		}
		sb.append(" - ");
		sb.append(msg);
		log.info(sb.toString());
	}

	private IItemQuery getScriptStepQuery() {
		final BaseExecutionElement2QueryModel.ExecutionElement2QueryModel stepModel = BaseExecutionElement2QueryModel.ExecutionElement2QueryModel.ROOT;

		final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(stepModel);
		// Selects steps in the given project area that are not archived and whose script is null
		// or archived.
		final IPredicate predicate = stepModel.projectArea()._eq(query.newItemHandleArg())
				._and(stepModel.archived()._isFalse())
				._and(stepModel.vExecutionScript()._isNull()._or(stepModel.vExecutionScript().archived()._isTrue()));

		query.filter(predicate);
		// distinct keeps a step from being returned more than once.
		query.distinct();

		return query;
	}

	private IItemQuery getResultStepQuery() {
		final BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel elementModel = BaseExecutionElementResultQueryModel.ExecutionElementResultQueryModel.ROOT;
		final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(elementModel);

		final BaseExecutionResultQueryModel.ExecutionResultQueryModel resultModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		// Matches result steps for which no execution result lists the step's id among its
		// stepResults, so none of them has a parent result.
		final IPredicate predicate = elementModel._exists(resultModel, elementModel.itemId(),
				resultModel.stepResults().itemId(), null)._not();
		// Searching all streams and baselines is why repairResultSteps groups its results by
		// configuration instead of looping over configurations.
		query.setQueryAgainstAllStreamsAndBaselines(true);
		query.distinct();

		query.filter(predicate);
		return query;

	}

}
