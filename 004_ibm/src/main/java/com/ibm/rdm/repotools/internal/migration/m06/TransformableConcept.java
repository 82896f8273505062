/*
 * Migrates one concept group: it transforms each state through a migration handler, imports the
 * transformed items through the DAO, and then records upgrade mappings and maps the migrated
 * states to configurations. Control runs from transformWithPerfRecorder to transformSingleConcept,
 * which handles each version or resource group. Each group goes to importStates, which handles one
 * transform input at a time and calls importItemsToRepository. After the main concept and any
 * additional concepts are transformed, addConceptUpgradeMappings and
 * mapMigratedItemStatesToConfigurations read the migrated item states that the import step stored
 * on each StateInfo. Two pieces of state live outside the ConceptInfo objects: effectiveRoot,
 * which is reset per concept group, and a static change set state cache shared by all instances.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import static com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.TransformRecorderSetter.setMilestone;
import static com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.TransformRecorderSetter.setTransformResult;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.concurrent.RMContext;
import com.ibm.rdm.fronting.server.concurrent.RMContextData;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.ExecutionResult;
import com.ibm.rdm.repotools.internal.migration.m06.IConsumerPerformanceRecorder.IMigrationHandlerWithTransformRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationDaoRecorder.Mapping;
import com.ibm.rdm.repotools.internal.migration.m06.VersionMappingTimestampHelper.Timestamps;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.IStarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.IConceptMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler.Action;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInput;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInputIterator;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Counters;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06Status.DataClass;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.rdm.service.artifacts.model.impl.ItemStateIdHelper;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService.MapType;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the collaborators for a migration run. Per-concept results are written into the
 * ConceptInfo and StateInfo objects passed in, whose statuses, data classes, transformed and
 * migrated item states are mutated as processing goes on.
 */
public class TransformableConcept {

	private static final IDNLog log = DNLogFactory.getLog(TransformableConcept.class);

	private final IMigrationDAO dao;
	private final Migration06PerfMetrics migrationPerfMetrics;
	private final IUpgradeMappingStorage upgradeMappingStrg;
	/**
	 * Turns a concept URI or a version URI into the resource id used as the key in the upgrade
	 * mapping storage.
	 */
	private final Function<String, String> toResourceId;
	/**
	 * Gets a chance to replace the ConceptInfo before transformation, but only when the handler
	 * migrates only versioned resources.
	 */
	private final IConceptInfoProcessor archivedStateAugmentor;
	/**
	 * Resolves a change set UUID to the UUID of that change set's own configuration, which is then
	 * compared against a ConfigInfo's configuration id.
	 */
	private final IChangesetConfigurationFinder changeSetConfigFinder;
	/**
	 * First state of the current concept group saved through SAVE_TRANSFORMED_STATE. It is reset
	 * to null at the start of each transformWithPerfRecorder call and kept across all version
	 * groups and additional concepts of that call. importStates uses it as the predecessor of the
	 * first input in each group.
	 */
	private StateInfo effectiveRoot = null;

	/**
	 * Consulted before an exception is wrapped or handled locally; rethrowIfRequired may propagate
	 * the exception instead.
	 */
	private final IExceptionPolicy exceptionPolicy;
	/**
	 * When true, configuration mapping runs twice, first as a recorded dry run and then for real,
	 * and the difference between the two recordings goes to the metrics.
	 */
	private final boolean includeMappingDiff;
	private final VersionMappingTimestampHelper versionMappingTimestampHelper;
	/**
	 * Static, so the cached change set states are shared by every instance and every concept for
	 * the life of the class.
	 */
	private static final Cache<String, ChangeSetState> changeSetStateCache;

	/**
	 * Nine arguments: mapping kind, item UUID, state UUID, configuration id, whether it is the
	 * change set configuration, change set id, timestamps, creator and item class name.
	 */
	private static final String MAP_LOG_FORMAT = "%s item %s, state %s, config %s (%s), changeset %s at %s, creator %s, type %s";
	/**
	 * The prefixes tag each outcome of addMappingToVersionTable: written, DAO failure, conflicting
	 * map type, duplicate, or no mapping timestamp.
	 */
	private static final String VT_MAP_SUCCESS = "vt-map: success:        ";
	private static final String VT_MAP_FAILURE = "vt-map: skip-failure:   ";
	private static final String VT_MAP_VIOLATION = "vt-map: skip-violation: ";
	private static final String VT_MAP_DUPLICATE = "vt-map: skip-duplicate: ";
	private static final String VT_MAP_TIMESTAMP = "vt-map: skip-missing-timestamp: ";

	static {
		// Bounded to 5000 change set ids, so older entries can be evicted; recordStats keeps hit
		// and miss counts.
		changeSetStateCache = CacheBuilder.newBuilder().maximumSize(5000L).recordStats().build();
	}

	/**
	 * starStarCSUtils and changeSetTimestampAdjuster are not kept as fields; they are only handed
	 * to the VersionMappingTimestampHelper.
	 */
	public TransformableConcept(IMigrationDAO dao, Migration06PerfMetrics migrationPerfMetrics,
			IUpgradeMappingStorage upgradeMappingStrg, Function<String, String> toResourceId,
			IStarStarChangeSetUtils starStarCSUtils, IConceptInfoProcessor archivedStateAugmentor,
			IExceptionPolicy exceptionPolicy, IChangesetConfigurationFinder changeSetFinder,
			IChangeSetCreationTimeAdjuster changeSetTimestampAdjuster, boolean includeMappingDiff) {
		super();
		this.dao = dao;
		this.migrationPerfMetrics = migrationPerfMetrics;
		this.upgradeMappingStrg = upgradeMappingStrg;
		this.toResourceId = toResourceId;
		this.archivedStateAugmentor = archivedStateAugmentor;
		this.exceptionPolicy = exceptionPolicy;
		this.changeSetConfigFinder = changeSetFinder;
		this.includeMappingDiff = includeMappingDiff;
		// The helper shares this class's logger and DAO, so its DAO reads go through the same data
		// access object as the imports.
		this.versionMappingTimestampHelper = new VersionMappingTimestampHelper(log, dao, starStarCSUtils,
				changeSetTimestampAdjuster);
	}

	/**
	 * Same as transformWithPerfRecorder with a null recorder, so every setMilestone and
	 * setTransformResult call below receives null.
	 */
	public void transform(ConceptInfo conceptInfo,
			IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler)
			throws Migration06Exception, RetryableDatabaseException {
		transformWithPerfRecorder(conceptInfo, migrationHandler, null);
	}

	/**
	 * Either skips the whole concept or transforms it together with the additional concepts its
	 * concept handler reports, then creates mappings if that handler asks for them. A concept is
	 * skipped when it is the handler's fronting URI, or when it is unversioned and the handler
	 * migrates only versioned resources. Any exception from the transform and mapping steps is
	 * wrapped in Migration06Exception unless the exception policy rethrows it. The finally block
	 * records the duration of the whole group even when an exception is thrown.
	 */
	public void transformWithPerfRecorder(ConceptInfo conceptInfo,
			IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler,
			IConsumerPerformanceRecorder.ITransformRecorder transformRecorder)
			throws Migration06Exception, RetryableDatabaseException {

		setMilestone(transformRecorder, "TransformableConcept - Started");

		// checkArgument throws IllegalArgumentException for a null handler. A null conceptInfo is
		// not checked and would fail when the concept URI is read next.
		Preconditions.checkArgument(migrationHandler != null);

		long conceptTransformStartTime = System.currentTimeMillis();
		String conceptUri = conceptInfo.getConcept();
		// Stays null when the concept is skipped or fails before the handler is asked for
		// additional concepts; the finally block tests for this.
		Collection<ConceptInfo> additionalConcepts = null;

		try {
			// reset each time:
			this.effectiveRoot = null;

			// The fronting URI identifies the storage area description resource, which is never
			// transformed; all its states are marked skipped and the concept is counted as not
			// saved.
			if (conceptUri.equals(migrationHandler.getFrontingUri())) {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("skipping concept ").append(conceptUri)
							.append(" because this is the URI of the storage area description resource. As a result, ")
							.append(conceptInfo.getNumberOfStates()).append(" states will be skipped.").toString());
				}

				markConceptAsSkipped(conceptInfo);

			} else {

				// Starts as the input concept. The identity comparison below detects whether the
				// augmentor returned a different object.
				ConceptInfo processedConcept = conceptInfo;

				if (migrationHandler.onlyMigratesVersionedResources()) {
					setMilestone(transformRecorder, "Before process concept");

					// Last chance to modify/adjust the ConceptInfo
					processedConcept = archivedStateAugmentor.process(conceptInfo);

					setMilestone(transformRecorder, "After process concept");
					if (processedConcept != conceptInfo) {
						log.trace(new StringBuilder("ConceptInfo has been augmented. Previous ConceptInfo:\n")
								.append(conceptInfo).toString());
					}
				}
				// Reassigned so that the transform, the mappings and the finally block all see the
				// augmented concept.
				conceptInfo = processedConcept;

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("ConceptInfo to be processed: ").append(conceptInfo).toString());
				}

				// Example: a handler that migrates only versioned resources, given a concept with
				// no VERSION table information, takes the else branch and marks every state
				// skipped. A handler that migrates unversioned resources transforms either kind.
				if (conceptInfo.isVersioned() || !migrationHandler.onlyMigratesVersionedResources()) {

					// One concept handler serves the main concept and every additional concept,
					// and is asked for the additional concepts only after the main transform has
					// run.
					IConceptMigrationHandler<TransformInput, List<TransformedItem>> conceptMigrationHandler = migrationHandler
							.getConceptMigrationHandler(conceptInfo);

					try {

						transformSingleConcept(conceptInfo, migrationHandler, conceptMigrationHandler,
								transformRecorder);
						additionalConcepts = conceptMigrationHandler.getAdditionalConcepts();

						for (ConceptInfo concept : additionalConcepts) {

							setMilestone(transformRecorder, "Additional resource - Before transform");

							// Each additional concept is counted once, together with its number of
							// states.
							migrationPerfMetrics.recordAdditionalConcept(1, concept.getNumberOfStates());

							// We do not pass the transformRecorder for additional concepts
							transformSingleConcept(concept, migrationHandler, conceptMigrationHandler, null);

							// Overrides the SUCCEEDED result set during the main import;
							// additional concepts get a null recorder, so they cannot set it back.
							setTransformResult(transformRecorder,
									ExecutionResult.SUCCEEDED_WITH_ADDITIONAL_CONCEPTS);

							setMilestone(transformRecorder, "Additional resource - After transform");
						}

						// create upgrade mappings (if migrator cares).
						if (conceptMigrationHandler.getShouldProcessMappings()) {

							// add additional concepts if we did them
							Collection<ConceptInfo> allConcepts = Lists.newArrayList(conceptInfo);
							// The main concept comes first. The same list feeds both the upgrade
							// mappings and the configuration mapping.
							allConcepts.addAll(additionalConcepts);

							setMilestone(transformRecorder, "Before addConceptUpgradeMappings");

							// Runs before the configuration mapping; both read the migrated item
							// states that importItemsToRepository added to each state.
							addConceptUpgradeMappings(migrationHandler, allConcepts);

							setMilestone(transformRecorder, "After addConceptUpgradeMappings");
							setMilestone(transformRecorder, "Before update mapMigratedStates");

							long mapStateStart = System.currentTimeMillis();
							// The main concept URI identifies the group in the mapping diff
							// report.
							mapMigratedItemStatesToConfigurations(conceptInfo.getConcept(), allConcepts);

							setMilestone(transformRecorder, "After update mapMigratedStates");

							if (log.isDebugEnabled()) {
								log.debug(new StringBuilder("Mapped configurations for concept group: ").
										append(conceptInfo.getConcept()).append(" in ").
										append(System.currentTimeMillis() - mapStateStart).append("ms").toString());
							}
						}
					} catch (Exception e) {
						// If the policy does not rethrow, the exception is wrapped even when it is
						// already a Migration06Exception.
						exceptionPolicy.rethrowIfRequired(e);
						throw new Migration06Exception(e);
					}

				} else {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("Skipping revisions of ").append(conceptUri)
								.append(" because this resource has no configuration information (not in VERSION table). As a result, ")
								.append(conceptInfo.getNumberOfStates()).append(" states will be skipped.")
								.toString());
					}
					markConceptAsSkipped(conceptInfo);
				}
			}
		} finally {
			// Capture the duration of the concept group (main + additionals)
			long conceptTransformDuration = System.currentTimeMillis() - conceptTransformStartTime;
			// Durations of zero milliseconds are never recorded. A diagnostic is written only when
			// recordConceptDuration returns true.
			if (conceptTransformDuration > 0) {
				if (migrationPerfMetrics.recordConceptDuration(conceptUri, conceptTransformDuration)) {
					// conceptInfo here is the augmented concept if the augmentor replaced it.
					Collection<ConceptInfo> allConcepts = Lists.newArrayList(conceptInfo);
					if (additionalConcepts != null) {
						allConcepts.addAll(additionalConcepts);
					}
					ConceptDiagnostic.record(conceptUri, allConcepts, conceptTransformDuration);
				}
			}
		}
	}

	/**
	 * Processes the states of one concept grouped by multimap key, which is a version for
	 * versioned concepts and a resource otherwise, passing each group to importStates. Once a
	 * group returns false, later groups are not transformed: their states that have no state value
	 * are marked failed, and all of them are still recorded. Every collected state id is sent to
	 * the metrics once at the end, and the concept is counted as saved or not saved.
	 */
	private void transformSingleConcept(ConceptInfo conceptInfo,
			IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler,
			IConceptMigrationHandler<TransformInput, List<TransformedItem>> conceptMigrationHandler,
			IConsumerPerformanceRecorder.ITransformRecorder transformRecorder) throws TeamRepositoryException {

		// A set, so a state id added both in importStates and here is recorded only once.
		Set<String> stateIdsToRecord = Sets.newHashSet();

		boolean isVersioned = conceptInfo.isVersioned();
		String conceptUri = conceptInfo.getConcept();

		Multimap<String, StateInfo> statesMap = conceptInfo.getStates();

		if (log.isInfoEnabled()) {
			Set<String> resourceOrVersionsToMigrate = statesMap.keySet();
			log.info(
					new StringBuilder("Processing ").append(conceptOrResource(isVersioned)).append("=").append(conceptUri)
							.append(", which has ").append(resourceOrVersionsToMigrate.size()).append(" ")
							.append(versionsOrResources(isVersioned)).toString());
		}

		// keys() yields a key once per value, so a group appears as repeats of its key. Only
		// consecutive repeats are skipped. Example: keys v1, v1, v2 process v1 once and then v2.
		Iterator<String> keys = statesMap.keys().iterator();
		String previousKey = null;
		boolean skipRemaining = false;
		while (keys.hasNext()) {
			String versionOrResource = keys.next();
			if (versionOrResource.equals(previousKey)) {
				continue;
			} else {
				previousKey = versionOrResource;
			}

			Collection<StateInfo> statesToProcess = statesMap.get(versionOrResource);

			if (!skipRemaining) {
				int numberOfStatesToProcess = statesToProcess.size();

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Processing ").append(conceptOrResource(isVersioned)).append("=")
							.append(conceptUri).append(", ").append(versionsOrResources(isVersioned)).append("=")
							.append(versionOrResource).append(", which has ").append(numberOfStatesToProcess)
							.append(" states").toString());
				}

				TransformInputIterator inputIterator = new TransformInputIterator(conceptUri, statesToProcess,
						migrationHandler.isConfigurationSensitive());
				// importStates returns false to ask that the rest of the concept be skipped; the
				// flag cannot be cleared again for this concept.
				skipRemaining = !importStates(conceptInfo, inputIterator, numberOfStatesToProcess, versionOrResource,
						conceptMigrationHandler, stateIdsToRecord, transformRecorder);
			} else {
				// Only states that never got a state value are marked failed, so states whose
				// status already holds one keep it.
				for (StateInfo si : statesToProcess) {
					if (si.getStatus().getState() == null) {
						si.getStatus().markFailed();
					}
					stateIdsToRecord.add(si.getStateId());
				}
			}
		}

		// Runs after all groups, so skipped groups are recorded as well.
		recordStateInfos(stateIdsToRecord, conceptInfo);

		// The concept counts as not saved if any group asked for the rest to be skipped.
		if (skipRemaining) {
			migrationPerfMetrics.recordConceptNotSaved(1);
		} else {
			migrationPerfMetrics.recordConceptSavedSuccessfully(1);
		}

	}

	/*
	 * @param conceptInfo: the concept being processed
	 * @param inputToProcess: the TransformInput to be processed
	 * @param numberOfStatesToProcess: only used for logging/messages
	 * @param stateKey: key in the original states map, only used for logging/messages
	 * 
	 * @return false if the remaining versions of the concept should be skipped.
	 */
	private boolean importStates(ConceptInfo conceptInfo, Iterator<TransformInput> inputToProcess,
			int numberOfStatesToProcess, String stateKey,
			IConceptMigrationHandler<TransformInput, List<TransformedItem>> conceptMigrationHandler,
			Set<String> stateIdsToRecord, IConsumerPerformanceRecorder.ITransformRecorder transformRecorder)
			throws RetryableDatabaseException {

		// Counts SAVE_TRANSFORMED_STATE and MIGRATED outcomes. It only decides the log level when
		// an import fails.
		int successfullyMigratedRevisionsOfThisConcept = 0;

		String conceptUri = conceptInfo.getConcept();

		boolean isVersioned = conceptInfo.isVersioned();
		// The last state the handler asked to save, set before the import runs, so a failed import
		// leaves it ahead of mostRecentlySaved.
		StateInfo lastTransformedState = null;
		// Starts at effectiveRoot, so the first input of each group gets the concept's first saved
		// state as its predecessor. For the first group of a concept this is null.
		StateInfo mostRecentlySaved = effectiveRoot;

		boolean skipRemaining = false;

		while (inputToProcess.hasNext()) {
			final TransformInput input = inputToProcess.next();
			final StateInfo state = input.getStateToTransform();

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Processing ").append(conceptOrResource(isVersioned)).append("=")
						.append(conceptUri).append(", ").append(versionsOrResources(isVersioned)).append("=")
						.append(stateKey).append(", stateId=").append(state.getStateId()).append(", ")
						.append(input.getChangeSetMapping()).toString());
			}

			try {
				// Pass TransformRecorder to the specific versions of transform that exist
				// so that the "prep" steps can be captured
				long transformStart = System.currentTimeMillis();
				// Only successful saves advance mostRecentlySaved, so ignored, migrated and failed
				// states never become a predecessor.
				input.setPredecessor(mostRecentlySaved);

				Pair<IMigrationHandler.Action, List<TransformedItem>> result;

				if (conceptMigrationHandler instanceof IMigrationHandlerWithTransformRecorder) {
					IMigrationHandlerWithTransformRecorder<TransformInput, List<TransformedItem>> handlerWithTransformRecorder = (IMigrationHandlerWithTransformRecorder<TransformInput, List<TransformedItem>>) conceptMigrationHandler;
					result = handlerWithTransformRecorder.transformWithTransformRecorder(input, transformRecorder);
				} else {
					result = conceptMigrationHandler.transform(input);
				}

				Action action = result.getLeft();
				List<TransformedItem> transformationResult = result.getRight();

				// Transform statistics are recorded for every action, but not when the transform
				// itself throws.
				state.getStatus().recordTransformStats(conceptMigrationHandler.getClass().getName(), transformStart);

				if (action.equals(IMigrationHandler.Action.SAVE_TRANSFORMED_STATE)) {

					lastTransformedState = state;

					// An empty result for a save is reported as an issue and thrown. The catch
					// below marks the state failed and the loop continues with the next input.
					if (transformationResult == null || transformationResult.isEmpty()) {
						log.error(new StringBuilder("No transformation result for SAVE_TRANSFORMED_STATE on ")
								.append(conceptInfo.toString()).toString());

						IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, state,
								Kind.UNKNOWN);
						MigrationIssueUtils.reportError(errorContext, IssueMessageId.NO_TRANSFORMATION_RESULT,
								IssueSeverity.ERROR);

						throw new Migration06Exception(
								new StringBuilder("Internal error: migrator inconsistency for ")
										.append(conceptInfo.getConcept()).toString());
					}

					try {
						setMilestone(transformRecorder, "importStates - Before repo import");

						importItemsToRepository(conceptInfo, state, transformationResult.iterator());

						setMilestone(transformRecorder, "importStates - After repo import");
						setTransformResult(transformRecorder, ExecutionResult.SUCCEEDED);

					} catch (Migration06Exception e) {
						// The policy may propagate the exception; otherwise it is rethrown to the
						// outer Migration06Exception catch, which marks the state failed.
						exceptionPolicy.rethrowIfRequired(e);

						logUnableToImportMigratedState(successfullyMigratedRevisionsOfThisConcept);

						throw e;
					}

					// The first state saved in the whole concept group becomes the effective root;
					// later versions and additional concepts do not replace it.
					if (effectiveRoot == null) {
						effectiveRoot = state;
					}
					mostRecentlySaved = state;
					successfullyMigratedRevisionsOfThisConcept++;
				} else if (action.equals(IMigrationHandler.Action.IGNORE_CONCEPT)) {
					log.debug(new StringBuilder("Migrator indicated concept ").append(conceptUri)
							.append(" should be ignored.  (This means that ").append(numberOfStatesToProcess)
							.append(" states will be ignored.)").toString());

					skipRemaining = true;
					setDataClassIfUnSet(state, DataClass.REDUNDANT_DATA_SKIPPED);
					stateIdsToRecord.add(state.getStateId());
					break;
				} else if (action.equals(IMigrationHandler.Action.IGNORE_TRANSFORMED_STATE)) {
					log.debug("Migrator indicated this transformed state should be ignored.");
					setDataClassIfUnSet(state, DataClass.REDUNDANT_DATA_SKIPPED);
				} else if (action.equals(IMigrationHandler.Action.MIGRATED)) {
					successfullyMigratedRevisionsOfThisConcept++;
					log.debug(new StringBuilder(
							"Migrator indicated it internally performed the migration on this concept: ")
							.append(conceptUri).toString());
				} else {
					throw new Migration06Exception(new StringBuilder("Internal error: unknown action ").append(action)
							.toString());
				}

			} catch (Migration06Exception e) {

				// Migration06Exception from this input is handled without consulting the policy
				// here. The state is marked failed and reported, and the loop goes on.
				String msg = "Migration exception:";
				log.error(msg, e);

				state.getStatus().markFailed(e);
				migrationPerfMetrics.captureProblem(msg, e);

				IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, state, Kind.UNKNOWN);
				MigrationIssueUtils.reportError(errorContext, IssueMessageId.STATE_TRANFORMATION_FAILURE,
						IssueSeverity.ERROR);

			} catch (Exception e) {
				// Any other exception, including the IllegalStateException from the working-copy
				// check, may be propagated by the policy; otherwise it is handled like a
				// Migration06Exception.
				exceptionPolicy.rethrowIfRequired(e);

				String msg = new StringBuilder(RRSNLS.getNLS(Messages.class).migration06_transform_failed)
						.append(state.toString()).toString();
				log.error(msg, e);

				state.getStatus().markFailed(e);
				migrationPerfMetrics.captureProblem(msg, e);

				IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, state, Kind.UNKNOWN);
				MigrationIssueUtils.reportError(errorContext, IssueMessageId.STATE_TRANFORMATION_FAILURE,
						IssueSeverity.ERROR);

			}

			// Inputs that did not break out of the loop default to UNSPEFICIED when no earlier
			// step set a data class, and their ids are recorded.
			setDataClassIfUnSet(state, DataClass.UNSPEFICIED);
			stateIdsToRecord.add(state.getStateId());
		}

		// Only versioned concepts that were not already told to skip are checked against the
		// handler's migration requirements.
		if (!skipRemaining && isVersioned) {
			boolean checkExistence = conceptMigrationHandler.atLeastOneRevisionMustMigrate(conceptUri);
			boolean checkLast = conceptMigrationHandler.lastRevisionMustMigrate(conceptUri);
			// Example: every state of v2 fails, but a state of v1 was saved earlier.
			// mostRecentlySaved then still holds the effective root from v1, so this check passes.
			if (checkExistence && (mostRecentlySaved == null)) {
				log.warn(new StringBuilder("None of the states of version ").append(stateKey).append(" of concept ")
						.append(conceptUri)
						.append(" were upgraded. Skipping remaining versions of the concept.").toString());

				IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, Kind.CONCEPT);
				MigrationIssueUtils.reportError(errorContext, IssueMessageId.NO_STATE_UPGRADE, IssueSeverity.UNKNOWN);

				skipRemaining = true;
			}

			if (!skipRemaining && checkLast) {
				// Example: s1 is saved, then s2 is transformed for saving but its import fails.
				// lastTransformedState is s2 and mostRecentlySaved is s1, so the rest of the
				// concept is skipped. If no input asked to save, the check fails as well.
				if ((lastTransformedState == null) || mostRecentlySaved != lastTransformedState) {
					log.error(new StringBuilder("Last revision of version ").append(stateKey).append(" of concept ")
							.append(conceptUri)
							.append(" failed to upgrade. Skipping remaining versions of the concept.").toString());

					IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, Kind.CONCEPT);
					MigrationIssueUtils.reportError(errorContext, IssueMessageId.NO_LAST_STATE_UPGRADE,
							IssueSeverity.UNKNOWN);

					skipRemaining = true;
				}
			}

			// Only logged; the returned value does not change.
			if (!skipRemaining && checkExistence && (this.effectiveRoot == null)) {
				log.error(new StringBuilder("Internal error: migrator inconsistency, no effective root is selected!")
						.toString());
			}
		}

		return !skipRemaining;
	}

	/**
	 * Ids come from this concept's own states, so each lookup is expected to find one.
	 */
	private void recordStateInfos(Set<String> stateIdsToRecord, ConceptInfo conceptInfo) {
		for (String id : stateIdsToRecord) {
			StateInfo state = conceptInfo.getStateInfo(id);
			this.migrationPerfMetrics.recordStateInfo(state);
		}
	}

	/**
	 * Every state gets REDUNDANT_DATA_SKIPPED unless it already has a data class, each state is
	 * recorded, and the concept is counted once as not saved.
	 */
	private void markConceptAsSkipped(ConceptInfo conceptInfo) {
		Collection<StateInfo> states = conceptInfo.getStates().values();
		for (StateInfo state : states) {
			setDataClassIfUnSet(state, DataClass.REDUNDANT_DATA_SKIPPED);
			this.migrationPerfMetrics.recordStateInfo(state);
		}
		migrationPerfMetrics.recordConceptNotSaved(1);
		return;
	}

	/**
	 * The first data class set wins. This is why the default UNSPEFICIED, applied after an input
	 * is handled, never overrides REDUNDANT_DATA_SKIPPED.
	 */
	private void setDataClassIfUnSet(StateInfo si, DataClass dc) {
		if (si.getStatus().getDataClass() == null) {
			si.getStatus().setDataClass(dc);
		}
	}

	private void logUnableToImportMigratedState(int successfullyMigratedStatesOfAConcept) {
		// A positive count means an earlier state of this group was saved or migrated, so this
		// failure is logged as an error rather than a warning.
		if (successfullyMigratedStatesOfAConcept > 0) {
			log.error(
					"Transformation was successful, but there was a failure importing the current transformed state. Predecessors of this concept have previously been imported successfully; failure to import the present state will be treated as an error.");
		} else {
			log.warn(
					"Transformation was successful, but there was a failure importing the current transformed state.");
		}
	}

	private String versionsOrResources(boolean isVersioned) {
		return isVersioned ? "versions" : "resources";
	}

	private String conceptOrResource(boolean isVersioned) {
		return isVersioned ? "concept" : "resource";
	}

	/**
	 * Imports each transformed item of one state on its own, fixing its predecessor first, and
	 * stores it on the state as transformed before the import and as migrated after it. The state
	 * is marked successful only after every item has been imported. If an item fails, items
	 * imported before it stay recorded as migrated.
	 */
	private List<TransformedItem> importItemsToRepository(ConceptInfo conceptInfo, StateInfo state,
			Iterator<TransformedItem> transformedItems) throws Migration06Exception, RetryableDatabaseException {
		// Try-with-resources stops the timer on both normal exit and exception.
		try (TimeCounter.Run run = Counters.importItemsToRepositoryTime.start()) {

			List<TransformedItem> migratedItems = Lists.newArrayList();
			long writeStart = System.currentTimeMillis();
			while (transformedItems.hasNext()) {

				TransformedItem transformed = transformedItems.next();

				ensurePredecessor(transformed, conceptInfo, state);

				// Added before the import, so an item whose import fails is among the transformed
				// states but not the migrated ones. Only migrated states feed the mapping steps.
				state.addTransformedState(transformed);

				IModelItem toSave = transformed.getItem();
				// Fails with IllegalStateException, not Migration06Exception, when the item is
				// null or not a working copy.
				Preconditions.checkState(toSave != null && toSave.isWorkingCopy());

				if (log.isTraceEnabled()) {
					log.trace(new StringBuilder("Importing state with itemid:").append(toSave.getItemId()).toString());
				}

				try {
					// The DAO decides the import method. The multi-item path still sends a
					// one-element list with no second collection entries.
					if (this.dao.getImportMethod() == IMigrationDAO.RepositoryImportMethod.USE_MULTI_ITEMS_IMPORT) {
						Collection<IModelItem> itemsToBeImported = Lists
								.<IModelItem> newArrayList(new IModelItem[] { toSave });
						this.dao.importItems(itemsToBeImported, Collections.emptyList());
					} else {
						this.dao.importItem(toSave, true);
					}
				} catch (TeamRepositoryException importException) {
					// If the policy does not rethrow, the state is marked failed and the error is
					// wrapped for importStates.
					exceptionPolicy.rethrowIfRequired(importException);

					state.getStatus().markFailed(importException);

					throw new Migration06Exception(importException);
				}

				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Imported state with itemid ").append(toSave.getItemId())
							.append(", stateId ").append(toSave.getStateId()).toString());
				}

				state.addMigratedItemState(transformed);
				migratedItems.add(transformed);
			}

			state.getStatus().markSuccessful(writeStart);

			return migratedItems;
		}
	}

	/**
	 * Gives Auditable items without a predecessor one. The first such item seen for an item id
	 * records its own id from ItemStateIdHelper as that item's root predecessor in the
	 * ConceptInfo. Later items of the same item id with no predecessor are given that root. Errors
	 * are logged and reported but not thrown, so the import goes ahead.
	 */
	private void ensurePredecessor(TransformedItem transformed, ConceptInfo conceptInfo, StateInfo stateInfo) {
		// Ensure the item has a predecessor set
		try {
			IModelItem modelItem = transformed.getItem();

			if (modelItem instanceof Auditable) {
				Auditable item = (Auditable) modelItem;

				UUID predUUID = item.getPredecessor();
				if (predUUID == null) {
					// Use the root predecessor recorded for the item, or record this state as the root
					UUID itemId = item.getItemId();
					UUID rootPredecessor = conceptInfo.getRootPredecessorStateId(itemId);
					if (rootPredecessor == null) {
						conceptInfo.setRootPredecessor(itemId, ItemStateIdHelper.ensureHasStateOrProposedStateId(item));
					} else {
						log.warn(new StringBuilder(
								"Saving item without a suitable predecessor set - using root predecessor. Item Id: ")
										.append(itemId).append(" State Id:")
										.append(ItemStateIdHelper.ensureHasStateOrProposedStateId(item)).toString());
						item.setPredecessor(rootPredecessor);
					}
				}
			}
		} catch (Exception e) {
			String msg = "Error checking predecessor value";
			log.error(msg, e);

			IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, stateInfo, Kind.UNKNOWN);
			MigrationIssueUtils.reportError(errorContext, IssueMessageId.PREDECESSOR_CHECK_FAILED,
					IssueSeverity.ERROR);

			this.migrationPerfMetrics.captureProblem(msg, e);
		}
	}

	/**
	 * Key for the integrity checker: item, configuration and mapping timestamp. Two mappings with
	 * equal values of all three collide, whatever their map type.
	 */
	private static class VersionPK {
		private final UUID itemId;
		private final String configId;
		private final Timestamp creation;

		public VersionPK(UUID itemId, String configId, Timestamp mapping) {
			this.itemId = itemId;
			this.configId = configId;
			this.creation = mapping;
		}

		@Override
		public int hashCode() {
			// Null fields contribute 0, which keeps hashCode consistent with the null-tolerant
			// equals below.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((configId == null) ? 0 : configId.hashCode());
			result = prime * result + ((creation == null) ? 0 : creation.hashCode());
			result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing classes instead of using instanceof means a subclass instance is never
			// equal to a VersionPK.
			if (getClass() != obj.getClass())
				return false;
			VersionPK other = (VersionPK) obj;
			if (configId == null) {
				if (other.configId != null)
					return false;
			} else if (!configId.equals(other.configId))
				return false;
			if (creation == null) {
				if (other.creation != null)
					return false;
			} else if (!creation.equals(other.creation))
				return false;
			if (itemId == null) {
				if (other.itemId != null)
					return false;
			} else if (!itemId.equals(other.itemId))
				return false;
			return true;
		}
	}

	/**
	 * Remembers the map type last stored for each key during one mapping run. Example: check(i, c,
	 * t, current) returns null; the same call again returns current, a duplicate; then check(i, c,
	 * t, notCurrent) returns current, a violation, and notCurrent replaces it.
	 */
	private static class MappingIntegrityChecker {
		private final ConcurrentMap<VersionPK, MapType> mappings = new ConcurrentHashMap<>();

		/**
		 * Records the mapping and returns the mapping type previously recorded for it,
		 * or null if there was none.
		 */
		public MapType check(UUID itemId, String configId, Timestamp mapping, MapType mapType) {
			// put both records and returns the old value, so the key is claimed even if the DAO
			// write that follows fails.
			VersionPK k = new VersionPK(itemId, configId, mapping);
			return mappings.put(k, mapType);
		}
	}

	/**
	 * Record stream membership or baselines for the migrated item states
	 */
	private void mapMigratedItemStatesToConfigurations(String conceptUri, Collection<ConceptInfo> conceptInfos)
			throws Migration06Exception {
		// One abbreviator serves both head lookups and both mapping runs.
		final Abbreviator abbreviator = new Abbreviator();

		Set<Mapping> recordingV1;
		// The dry run logs under the current correlator id with " DIFF" appended. It builds its
		// head lookup without contributed state mappings and uses an inactive recorder, whose
		// recording becomes the first side of the diff.
		if (includeMappingDiff) {
			final RMContext current = RMContext.capture();
			final RMContext innerLogCtx = RMContext
					.create(new RMContextData(current.getContextData().getCorrelatorId() + " DIFF",
							current.getContextData().getUserId()));
			innerLogCtx.makeCurrent();
			try {
				HeadStateLookup headLookup = HeadStateLookup.createWithoutContributedStateMappings(abbreviator,
						conceptInfos);

				// Each run gets its own checker; otherwise every mapping of the second run would
				// collide with the dry run's entries as a duplicate.
				MappingIntegrityChecker integrityChecker = new MappingIntegrityChecker();
				MigrationDaoRecorder recorder = MigrationDaoRecorder.createInactive(this.dao, true);
				for (ConceptInfo concept : conceptInfos) {
					if (!concept.isVersioned()) {
						continue; // no versioning, no config mapping
					}
					mapConceptStatesToConfigurations(abbreviator, recorder, headLookup, concept, integrityChecker);
				}
				recordingV1 = recorder.getRecording();
			} finally {
				// The previous context is restored even when the dry run throws.
				current.makeCurrent();
			}
		} else {
			recordingV1 = null;
		}

		// Upgrade mappings are added only here, after each versioned concept is mapped, so
		// unversioned concepts get none from this method.
		HeadStateLookup headLookup = HeadStateLookup.create(abbreviator, conceptInfos);

		MappingIntegrityChecker integrityChecker = new MappingIntegrityChecker();
		MigrationDaoRecorder recorder = MigrationDaoRecorder.createActive(this.dao, includeMappingDiff);
		for (ConceptInfo concept : conceptInfos) {
			if (!concept.isVersioned()) {
				continue; // no versioning, no config mapping
			}
			mapConceptStatesToConfigurations(abbreviator, recorder, headLookup, concept, integrityChecker);
			addUpgradeMappings(headLookup, concept);
		}
		Set<Mapping> recordingV2 = recorder.getRecording();

		if (includeMappingDiff) {
			// Compares the dry-run recording with the real one for this concept group and adds the
			// report to the metrics.
			MappingDiff md = MappingDiff.create(conceptUri, recordingV1, recordingV2);
			migrationPerfMetrics.addAffectedConfiguration(md.report());
		}
	}

	/**
	 * Maps every migrated item state of a concept to configurations in two passes, head mappings
	 * first and then non-head ones, so head mappings claim their integrity-checker keys first. If
	 * the lookup includes contributed mappings, the states each item was built from are mapped in
	 * two more passes. Pairs already handled are skipped there. Only failures from the first two
	 * passes are counted and reported.
	 */
	private void mapConceptStatesToConfigurations(Abbreviator abbreviator,
			MigrationDaoRecorder migrationDaoRecorder, HeadStateLookup headLookup, ConceptInfo conceptInfo,
			MappingIntegrityChecker integrityChecker) throws Migration06Exception {

		int headMappingFailures = 0;

		// Pairs of migrated item and change set id handled so far. Pair equality relies on the
		// TransformedItem's equals and hashCode.
		Set<Pair<TransformedItem, String>> processedChangeSetIds = Sets.newHashSet();
		for (int pass = 0; pass < 2; pass++) {
			final int passNumber = pass;

			boolean isHead = pass == 0; // pass 0 is only head states, pass 1 is only non-head states.
			for (StateInfo state : conceptInfo.getStates().values()) {
				Optional<VersionInfo> versionOpt = state.getVersionInfo();
				if (!versionOpt.isPresent())
					continue;
				VersionInfo version = versionOpt.get();
				log.debug(() -> String.format("mapConcept: pass %d migratedItems=%d, version=%s", passNumber,
						state.getMigratedItemStates().size(), abbreviator.getAbbreviation(version)));

				// Record mapping for each "migrated" (transformed, mutated, etc) state back
				// to the change set
				for (TransformedItem migratedItem : state.getMigratedItemStates()) {
					IModelItem migrated = migratedItem.getItem();
					UUID migratedStateId = migrated.getStateId();
					Set<String> changeSets = migratedItem.getChangeSetIds();

					log.debug(() -> String.format("mapConcept: pass %d transformed=%s", passNumber,
							abbreviator.getAbbreviation(migratedItem)));
					for (ConfigInfo configInfo : version.getConfigurationInfo()) {
						log.debug(() -> String.format("mapConcept: pass %d configInfo=%s", passNumber, configInfo));

						// Only configuration entries whose change set produced this migrated item
						// are mapped.
						if (!changeSets.contains(configInfo.changeSetId)) {
							log.debug(() -> String.format(
									"mapConcept: pass %d configInfo; inappropriate changeset %s", passNumber,
									configInfo.changeSetId));
							continue;
						}

						// Present when the lookup gives a map type for this change set, migrated
						// state id and mapping time.
						Optional<MapType> type = headLookup.getMapTypeForHeadState(configInfo.changeSetId,
								migratedStateId, configInfo.mappingTime);

						// We only process changeset/state pairs on the current pass.
						if (isHead == type.isPresent()) {
							// Adding to a set, so we want the hashCode/equals from the item and changeset
							// id.
							processedChangeSetIds.add(Pair.of(migratedItem, configInfo.changeSetId));
							headMappingFailures += mapMigratedItem("main", migrationDaoRecorder, integrityChecker,
									headLookup, migratedItem, configInfo);
						}
					}
				}
			}
		}

		if (headLookup.getIncludesContributedMappings()) {
			log.debug("mapConcept: processing contributed states");

			for (int contributedPass = 0; contributedPass < 2; contributedPass++) {
				int pass = contributedPass;

				// Contributions which are head states are mapped in the first pass, the others in the second.
				boolean isHead = pass == 0;
				for (StateInfo state : conceptInfo.getStates().values()) {
					Optional<VersionInfo> versionOpt = state.getVersionInfo();
					if (!versionOpt.isPresent())
						continue;
					for (TransformedItem migratedItem : state.getMigratedItemStates()) {
						IModelItem migrated = migratedItem.getItem();
						UUID migratedStateId = migrated.getStateId();
						Set<String> changeSets = migratedItem.getChangeSetIds();

						// The states this migrated item was built from; their configuration
						// entries are tried against the migrated item itself.
						Set<StateInfo> contributedStates = migratedItem.getContributedStates();
						log.trace(() -> String.format("mapConcept: pass %d contributed states", pass));
						for (StateInfo s : contributedStates) {
							Optional<VersionInfo> contributedVersionInfo = s.getVersionInfo();
							if (!contributedVersionInfo.isPresent())
								continue;

							for (ConfigInfo configInfo : contributedVersionInfo.get().getConfigurationInfo()) {
								Pair<TransformedItem, String> contributedItem = Pair.of(migratedItem,
										configInfo.changeSetId);
								// Skips pairs already mapped in the main passes or by an earlier
								// contributed state.
								if (processedChangeSetIds.contains(contributedItem)) {
									log.trace(() -> String.format(
											"mapConcept: pass %d item/changesetId already dealt with",
											pass));
									continue;
								}

								if (!changeSets.contains(configInfo.changeSetId)) {
									log.trace(() -> String.format(
											"mapConcept: pass %d contributed state not associated with changeset",
											pass));
									continue;
								}

								Optional<MapType> type = headLookup.getMapTypeForHeadState(configInfo.changeSetId,
										migratedStateId, configInfo.mappingTime);

								// We only process changeset/state pairs on the current pass.
								if (isHead == type.isPresent()) {
									processedChangeSetIds.add(contributedItem);

									// The failure count returned here is not added to
									// headMappingFailures.
									mapMigratedItem("contrib", migrationDaoRecorder, integrityChecker, headLookup,
											migratedItem, configInfo);
								}
							}
						}
						log.trace(() -> String.format("mapConcept: pass %d finished contributed states", pass));
					}
				}
			}
			log.debug("mapConcept: finish processing contributed states");
		}

		migrationPerfMetrics.recordSkippedMapHeadStates(conceptInfo.getConcept(), headMappingFailures);
		return;
	}

	/**
	 * Writes the mappings for one migrated item and one configuration entry and returns how many
	 * head mappings were skipped. An entry with no map type gets a notCurrent mapping to the
	 * change set configuration, unless the interim state changed after the mapping time. An entry
	 * with a map type is mapped to the change set configuration or to the entry's own
	 * configuration. A current stream mapping also gets a current mapping to the change set
	 * configuration.
	 */
	private int mapMigratedItem(String decoration, MigrationDaoRecorder migrationDaoRecorder,
			MappingIntegrityChecker integrityChecker, HeadStateLookup headLookup, TransformedItem migratedItem,
			ConfigInfo configInfo) throws Migration06Exception {
		IModelItem migrated = migratedItem.getItem();
		UUID migratedStateId = migrated.getStateId();

		// True when the entry targets the change set's own configuration rather than another
		// configuration such as a stream.
		String changeSetConfig = findChangeSetConfigFromChangeSetId(configInfo.changeSetId);
		boolean isChangeSetConfiguration = changeSetConfig.equals(configInfo.configurationId);
		int headMappingFailures = 0;

		Optional<MapType> type = headLookup.getMapTypeForHeadState(configInfo.changeSetId, migratedStateId,
				configInfo.mappingTime);

		// A state which is not a head state gets an interim notCurrent mapping to the
		// change set configuration; a head state is mapped with its head map type.
		if (!type.isPresent()) {
			// The interim state was modified after the mapping time, so it is not mapped.
			if (migratedItem.getInterimStateModifiedOn().after(configInfo.mappingTime)) {
				log.debug(() -> String.format(
						"mapMigratedItem: mod-after-mapping-interim: config %s, changeset %s, at %s after %s; item %s, state %s, type %s",
						configInfo.configurationId, configInfo.changeSetId, migratedItem.getInterimStateModifiedOn(),
						configInfo.mappingTime, migrated.getItemId().getUuidValue(),
						migrated.getStateId().getUuidValue(), migrated.getClass().getName()));
				return headMappingFailures;
			}

			Timestamps timestamps = versionMappingTimestampHelper.getMappingTime(migrated, configInfo,
					migratedItem.getInterimStateModifiedOn());
			// With isInterim true, addMappingToVersionTable returns 0 on every path that does not
			// throw, so interim skips never count as failures.
			headMappingFailures += addMappingToVersionTable(decoration, migrationDaoRecorder, integrityChecker, migrated,
					changeSetConfig, configInfo.changeSetId, MapType.notCurrent,
					migratedItem.getInterimStateModifier().getItemId().getUuidValue(), timestamps,
					true/* isChangeSetConfiguration */, true/* isInterim */);
		} else {
			MapType mapType = type.get();
			// Read through the static cache, so each change set is fetched from the DAO at most
			// once while its entry stays cached.
			ChangeSetState changeSetState = getChangeSetStatus(configInfo.changeSetId);
			if (isChangeSetConfiguration) {
				// When the change set state's value is 0, the time comes from the item's modified
				// time, falling back to the entry's mapping time if the helper finds no mapping
				// time. Any other value uses the mapping time directly.
				if (changeSetState.getValue() == 0) {
					Timestamps timestampsUsingModified = versionMappingTimestampHelper.getMappingTime(migrated,
							configInfo, migrated.getModified());
					if (migrated.getModified().after(configInfo.mappingTime)) {
						log.warn(() -> String.format(
								"mapMigratedItem: mod-after-mapping: config %s, changeset %s, at %s after %s; item %s, state %s",
								configInfo.configurationId, configInfo.changeSetId, migrated.getModified(),
								configInfo.mappingTime, migrated.getItemId().getUuidValue(),
								migrated.getStateId().getUuidValue()));
					}

					// Prefer the mapping time based on the item's modified time; fall back to the
					// change set's mapping time if none could be found.
					Timestamps timestamps;
					if (timestampsUsingModified.mapping != null) {
						timestamps = timestampsUsingModified;
					} else {
						log.warn(() -> String.format(
								"mapMigratedItem: mod-cannot-map: config %s, changeset %s, at %s after %s; item %s, state %s",
								configInfo.configurationId, configInfo.changeSetId, migrated.getModified(),
								configInfo.mappingTime, migrated.getItemId().getUuidValue(),
								migrated.getStateId().getUuidValue()));
						timestamps = versionMappingTimestampHelper.getMappingTime(migrated, configInfo,
								configInfo.mappingTime);
					}
					headMappingFailures += addMappingToVersionTable(decoration, migrationDaoRecorder, integrityChecker,
							migrated, changeSetConfig, configInfo.changeSetId, mapType, configInfo.creator,
							timestamps, isChangeSetConfiguration, false);
				} else {
					Timestamps timestamps = versionMappingTimestampHelper.getMappingTime(migrated, configInfo,
							configInfo.mappingTime);
					headMappingFailures += addMappingToVersionTable(decoration, migrationDaoRecorder, integrityChecker,
							migrated, configInfo.configurationId, configInfo.changeSetId, mapType,
							configInfo.creator, timestamps, isChangeSetConfiguration, false);
				}
			} else {
				// The stream mapping always uses the entry's mapping time. The change set mapping
				// added for a current type uses the item's modified time and is written first.
				Timestamps timestampsForStream = versionMappingTimestampHelper.getMappingTime(migrated, configInfo,
						configInfo.mappingTime);

				// A current stream mapping also gets a current mapping to the change set configuration.
				if (mapType == MapType.current) {
					Timestamps timestampsForCs = versionMappingTimestampHelper.getMappingTime(migrated, configInfo,
							migrated.getModified());

					headMappingFailures += addMappingToVersionTable(decoration, migrationDaoRecorder, integrityChecker, migrated,
							changeSetConfig, configInfo.changeSetId, MapType.current, configInfo.creator,
							timestampsForCs, true/* isChangeSetConfiguration */, false);
				}

				headMappingFailures += addMappingToVersionTable(decoration, migrationDaoRecorder, integrityChecker, migrated, configInfo.configurationId,
						configInfo.changeSetId, mapType, configInfo.creator, timestampsForStream,
						false/* isChangeSetConfiguration */, false);
			}
		}

		return headMappingFailures;
	}

	/**
	 * Writes one mapping through the recorder if it has a mapping timestamp and its key is new in
	 * the checker, returning 0, or throws if the DAO fails. Otherwise it skips the mapping as a
	 * missing timestamp, a duplicate or a map type violation. Interim or duplicate skips are
	 * warnings returning 0; any other skip is an error returning 1.
	 */
	private int addMappingToVersionTable(String decoration, MigrationDaoRecorder migrationDaoRecorder,
			MappingIntegrityChecker integrityChecker, IModelItem migrated, String configurationId, String changeSetId,
			MapType mapType,
			String creator, Timestamps timestamps, boolean isChangeSetConfiguration,
			boolean isInterim) throws Migration06Exception {
		// Example: decoration main, head, current gives main/head/current.
		String interimOrHead = isInterim ? (decoration + "/interim/" + mapType) : (decoration + "/head/" + mapType);
		boolean isDuplicate = false;
		String failureMsg;
		if (timestamps.mapping != null) {
			// Also stores mapType for the key, so a later call with the same item, configuration
			// and timestamp sees this one.
			MapType existingMappingType = integrityChecker
					.check(migrated.getItemId(), configurationId, timestamps.mapping, mapType);

			if (existingMappingType == null) {
				try {
					migrationDaoRecorder.mapState(migrated, configurationId, changeSetId, mapType,
							creator, timestamps.mapping);
					log.debug(() -> new StringBuilder(VT_MAP_SUCCESS).append(String.format(
							MAP_LOG_FORMAT, interimOrHead, migrated.getItemId().getUuidValue(),
							migrated.getStateId().getUuidValue(), configurationId, isChangeSetConfiguration,
							changeSetId, timestamps, creator, migrated.getClass().getName())).toString());
					return 0;
				} catch (TeamRepositoryException e) {
					String msg = new StringBuilder(VT_MAP_FAILURE).append(String.format(
							MAP_LOG_FORMAT, interimOrHead, migrated.getItemId().getUuidValue(),
							migrated.getStateId().getUuidValue(), configurationId, isChangeSetConfiguration,
							changeSetId, timestamps, creator, migrated.getClass().getName())).toString();
					log.error(msg, e);

					throw new Migration06Exception(msg, e);
				}
			}

			// Reached only when the key was already present, so existingMappingType is not null
			// here.
			if (existingMappingType.equals(mapType)) {
				failureMsg = new StringBuilder(VT_MAP_DUPLICATE).append(String.format(
						MAP_LOG_FORMAT, interimOrHead, migrated.getItemId().getUuidValue(),
						migrated.getStateId().getUuidValue(), configurationId, isChangeSetConfiguration,
						changeSetId, timestamps, creator, migrated.getClass().getName())).toString();
				isDuplicate = true;
			} else {
				failureMsg = new StringBuilder(VT_MAP_VIOLATION).append(String.format(
						MAP_LOG_FORMAT, interimOrHead, migrated.getItemId().getUuidValue(),
						migrated.getStateId().getUuidValue(), configurationId, isChangeSetConfiguration,
						changeSetId, timestamps, creator, migrated.getClass().getName())).toString();
			}
		} else {
			// Example: a head mapping with no timestamp logs an error and returns 1; the same with
			// isInterim true logs a warning and returns 0.
			String fragment = String.format(
					MAP_LOG_FORMAT, interimOrHead, migrated.getItemId().getUuidValue(),
					migrated.getStateId().getUuidValue(), configurationId, isChangeSetConfiguration,
					changeSetId, timestamps, creator, migrated.getClass().getName());
			failureMsg = new StringBuilder(VT_MAP_TIMESTAMP).append(fragment).toString();
		}

		// Skipped interim and duplicate mappings are only warnings; any other skipped
		// mapping counts as a head mapping failure.
		if (isInterim || isDuplicate) {
			log.warn(failureMsg);
			return 0;
		} else {
			log.error(failureMsg);
			return 1;
		}
	}

	/**
	 * One resource id is derived per concept and shared by all of its states.
	 */
	private void addUpgradeMappings(HeadStateLookup headLookup, ConceptInfo conceptInfo) {
		String conceptUri = conceptInfo.getConcept();
		String resourceId = this.toResourceId.apply(conceptUri);

		for (StateInfo state : conceptInfo.getStates().values()) {
			addUpgradeMappingsForState(state, conceptUri, resourceId, headLookup);
		}
	}

	private ChangeSet fetchChangeSet(String changeSetId) throws Migration06Exception {
		try {
			return dao.getChangeSet(changeSetId);
		} catch (TeamRepositoryException e) {
			throw new Migration06Exception(e);
		}
	}

	/**
	 * Guava wraps exceptions thrown by the loader, including the Migration06Exception from
	 * fetchChangeSet, in an ExecutionException, which is wrapped again here. A state read once is
	 * reused for all later concepts.
	 */
	private ChangeSetState getChangeSetStatus(String changeSetId) throws Migration06Exception {
		try {
			return changeSetStateCache.get(changeSetId, () -> {
				ChangeSet cs = fetchChangeSet(changeSetId);
				ChangeSetState s = cs.getState();

				log.debug(String.format("Changeset %s has state %s", changeSetId, s));
				return s;
			});
		} catch (ExecutionException e) {
			throw new Migration06Exception(e);
		}
	}

	private String findChangeSetConfigFromChangeSetId(final String changeSetId) throws Migration06Exception {
		// The change set id string is parsed with UUID.valueOf, and the finder's UUID is returned
		// as a string.
		final UUID csConfigUUID = this.changeSetConfigFinder.getCsConfUuid(UUID.valueOf(changeSetId));
		return csConfigUUID.getUuidValue();
	}

	private void addConceptUpgradeMappings(
			IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler,
			Collection<ConceptInfo> conceptInfos) {

		for (ConceptInfo conceptInfo : conceptInfos) {
			recordMappingForConcept(migrationHandler, conceptInfo);
		}
	}

	/**
	 * Adds at most one concept mapping per concept: the first migrated item, in state iteration
	 * order, that the handler accepts. The method then returns.
	 */
	private void recordMappingForConcept(
			IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler,
			ConceptInfo conceptInfo) {
		String conceptUri = conceptInfo.getConcept();
		String resourceId = this.toResourceId.apply(conceptUri);
		for (StateInfo stateInfo : conceptInfo.getStates().values()) {
			for (TransformedItem migrated : stateInfo.getMigratedItemStates()) {
				IModelItem migratedItem = migrated.getItem();
				if (migrationHandler.getShouldRecordConceptMappingFor(resourceId, migratedItem)) {
					this.upgradeMappingStrg.addItemConceptUpgradeMapping(resourceId, migratedItem);
					return;
				}
			}
		}
	}

	/**
	 * For every state an item was built from, records a mapping from that original state to the
	 * migrated item. Each mapping carries the version's resource id, or null without version info,
	 * and whether the migrated state is a head state. The work is timed.
	 */
	private void addUpgradeMappingsForState(StateInfo state, String conceptUri, String resourceId,
			HeadStateLookup headLookup) {
		try (TimeCounter.Run run = Counters.upgradeMappingsTime.start()) {
			for (TransformedItem migrated : state.getMigratedItemStates()) {
				IModelItem migratedItem = migrated.getItem();

				for (StateInfo contributedState : migrated.getContributedStates()) {
					String versionId;
					if (contributedState.getVersionInfo().isPresent()) {
						versionId = toResourceId.apply(contributedState.getVersionInfo().get().getVersion());
					} else {
						versionId = null;
					}

					// Depends only on the migrated item, so all its contributed states get the
					// same flag.
					boolean isHeadState = headLookup.isHeadState(migratedItem.getStateId());
					upgradeMappingStrg.addUpgradeMapping(resourceId, versionId, contributedState.getOriginalState(),
							migratedItem, isHeadState);

					// Used only in the debug line below.
					UUID jfsStateId = contributedState.getOriginalState().getStateId();

					if (log.isDebugEnabled()) {
						String info = new StringBuilder("\tMapping concept ").append(conceptUri).append(" -> ")
								.append(migratedItem.getItemId().getUuidValue()).append(" jfsStateId ")
								.append(jfsStateId).append("-> ").append(migratedItem.getStateId().getUuidValue())
								.append(" versionId ").append(versionId).toString();
						log.debug(info);
					}
				}
			}
		}
	}

}
