/*
 * Consumes concept records from a shared blocking queue and migrates them chunk by chunk, each
 * concept through the handler registered for its storage area. The constructor wraps an inner
 * Consumer in a TransactionAwareConsumer, and call() only delegates to that wrapper. Per chunk the
 * callbacks fetch item states when configured, warm the type finder cache with referenced resource
 * ids, then transform each concept with a fresh TransformableConcept. A concept that fails is
 * logged and reported as a migration issue, and the loop moves on to the next concept unless the
 * exception policy rethrows.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.monitoring.counter.ICounterService;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06TransformerNotFoundException;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.ICachePrefillParticipant;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.IStarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.model.AbstractConsumer;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.IConceptMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInput;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.rdm.service.core.provider.IModelItemTypeFinder;
import com.ibm.rdm.service.migration.IMigrationConfiguration;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class MigrationTransformer extends AbstractConsumer<ConceptInfo, Void> {
	private static final Log log = LogFactory.getLog(MigrationTransformer.class);

	public static final String COUNTER_GROUP_NAME = "MigrationTransformer";

	private final String consumerName;

	/**
	 * Keyed by storage name, the value that getStorageArea derives from a concept URI;
	 * getMigrationHandler looks handlers up here.
	 */
	private final Map<String, IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo>> migrationHandlers;
	private final Migration06PerfMetrics migrationPerfMetrics;
	private final TransactionAwareConsumer<ConceptInfo, Void> transactionAwareTransformer;
	private final IMigrationDAO dao;
	private final IChangesetConfigurationFinder changeSetConfigFinder;
	private final IChangeSetCreationTimeAdjuster timestampAdjuster;
	private final IServiceInfoRegistry serviceInfo;
	private final IUpgradeMappingStorage upgradeMappingStrg;
	private final IStarStarChangeSetUtils starStarCSUtils;
	private final IConceptInfoProcessor archivedStateAugmentor;

	/**
	 * Static, so one timer is shared by every transformer instance and thread; each concept's
	 * transform is timed as one run of it.
	 */
	private static final TimeCounter conceptsTransformed = ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createTimeCounter(COUNTER_GROUP_NAME, "conceptsTransformed", "state", "consume");

	private final IModelItemTypeFinder typeFinder;
	/**
	 * Both flags are read once from the migration configuration at construction, so a later
	 * configuration change does not affect a running transformer.
	 */
	private final boolean consumerDoesFetch;
	private final boolean includeMappingDiff;

	/**
	 * MigrationTransformer. Transforms the concepts taken from the input queue in transactional chunks.
	 */
	public MigrationTransformer(String consumerName, BlockingQueue<ConceptInfo> inputQueue, AtomicInteger activeMigrationProducers,
			Map<String, IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo>> migrationHandlers,
			Migration06PerfMetrics migrationPerfMetrics, IMigrationDAO dao, IStarStarChangeSetUtils starStarCSUtils, IConceptInfoProcessor archivedStateAugmentor,
			IModelItemTypeFinder typeFinder, IChangeSetCreationTimeAdjuster timestampAdjuster) {
		super(inputQueue);
		// The DAO is used by UpgradeMappingStorage, the wrapper and every TransformableConcept, so
		// a null fails here instead of mid-migration.
		Preconditions.checkNotNull(dao);
		this.consumerName = consumerName;
		this.migrationHandlers = migrationHandlers;
		this.migrationPerfMetrics = migrationPerfMetrics;
		this.dao = dao;
		this.serviceInfo = (IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class);
		this.starStarCSUtils = starStarCSUtils;
		this.archivedStateAugmentor = archivedStateAugmentor;
		this.upgradeMappingStrg = new UpgradeMappingStorage(this.dao);
		// The inner Consumer reads this instance's fields, including the toResourceId field, whose
		// initializer has already run before this constructor body.
		this.transactionAwareTransformer = new TransactionAwareConsumer<ConceptInfo, Void>(inputQueue, activeMigrationProducers, migrationPerfMetrics,
				new Consumer(), dao);
		
		this.typeFinder = typeFinder;
		IMigrationConfiguration config = (IMigrationConfiguration) ServiceManager.getService(this, IMigrationConfiguration.class);
		this.consumerDoesFetch = config.getConsumerDoesFetch();

		IServerQueryService queryService = (IServerQueryService) Activator.getInstance().getService(IServerQueryService.class);
		this.changeSetConfigFinder = new ChangesetConfigurationFinder(queryService);
		this.timestampAdjuster = timestampAdjuster;
		this.includeMappingDiff = config.getIncludeMappingDiff();
	}

	private class Consumer implements TransactionAwareConsumer.IConsumer<ConceptInfo> {

		@Override
		public int addInput(List<ConceptInfo> inputChunk, ConceptInfo candidateInput) {
			// The return value is the concept's state count, not 1, and the same count is recorded
			// as produced.
			int noOfStates = candidateInput.getStates().size();
			inputChunk.add(candidateInput);
			migrationPerfMetrics.recordStatesProduced(noOfStates);
			return noOfStates;
		}

		@Override
		public void preTransaction(List<ConceptInfo> inputChunk, IConsumerPerformanceRecorder recorder) {
			// Prefill iterates each concept's states, so any fetch of those states has to run
			// first.
			fetchItemStatesIfNecessary(inputChunk);
			typeFinderCachePrefill(inputChunk);
	}

		@Override
		public void consume(List<ConceptInfo> inputChunk, IExceptionPolicy exceptionHandler, IConsumerPerformanceRecorder recorder) throws RetryableDatabaseException {
			for (ConceptInfo conceptInfo : inputChunk) {
				try (TimeCounter.Run counter = conceptsTransformed.start()){
					long start = System.nanoTime();
					// A new TransformableConcept per concept, holding the shared collaborators and
					// this chunk's exception policy.
					TransformableConcept transformable = new TransformableConcept(dao, migrationPerfMetrics, upgradeMappingStrg, toResourceId, starStarCSUtils,
							archivedStateAugmentor, exceptionHandler, changeSetConfigFinder, timestampAdjuster, includeMappingDiff);

					// Throws Migration06TransformerNotFoundException for a concept with no storage
					// area; the catch below turns that into a reported issue for this concept
					// only.
					IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler = getMigrationHandler(conceptInfo.getConcept());
					ConsumerPerformanceRecorder.TransformRecorder transformRecorder = new ConsumerPerformanceRecorder.TransformRecorder();
					transformable.transformWithPerfRecorder(conceptInfo, migrationHandler, transformRecorder);
					IConsumerPerformanceRecorder.TransformRecorderSetter.setMilestone(transformRecorder, "Transform Completed");
					
					String baseType = migrationHandler.getFrontingUri();
					String subType = transformRecorder.getSubTypeName();
					// The recorder key includes the sub-type when the transform set one: base "B"
					// with sub-type "S" gives "B - S", while a null sub-type leaves just "B".
					String fullType = subType == null ? baseType : baseType + " - " + subType;	
					long end = System.nanoTime();
					IConsumerPerformanceRecorder.IExecutionRecorder perfMonitor = recorder.getRecorderByType(fullType);
					perfMonitor.setExecutionTime(conceptInfo.getConcept(), (end - start), transformRecorder.getTransformStatus(), transformRecorder.getMilestones());
				} catch (Exception e) {
					// The policy decides whether the exception leaves the chunk; if it returns,
					// the failure is logged, reported with kind UNKNOWN and captured in the
					// metrics, and the loop continues.
					exceptionHandler.rethrowIfRequired(e);
					String msg = ((Messages) RRSNLS.getNLS(Messages.class)).migration06_transform_failed + conceptInfo.toString();
					log.error(msg, e);
					IErrorContext errorContext = MigrationIssueUtils.createErrorContext(conceptInfo, Kind.UNKNOWN);
					MigrationIssueUtils.reportError(errorContext, IssueMessageId.STATE_TRANFORMATION_FAILURE, IssueSeverity.ERROR);

					migrationPerfMetrics.captureProblem(msg, e);
				}
			}
	}

	/**
	 * Fetch the states for the concepts if the property ConsumerDoesFetch is set to true.
	 */
		private void fetchItemStatesIfNecessary(List<ConceptInfo> conceptToFetchStates) {
			// With fetching off, the concepts are used with whatever states they already carry.
			if (consumerDoesFetch) {
				try {
					MigrationProducer.doGroupFetch(migrationPerfMetrics, dao, conceptToFetchStates);
				} catch (Exception e) {
					log.error("Consumer is not able to fetch item states", e);
					// Wrapped unchecked so the failure leaves preTransaction and no part of the
					// chunk is transformed without its states.
					throw new RuntimeException("Consumer is not able to fetch item states", e);
				}
			}
		}

		private void typeFinderCachePrefill(List<ConceptInfo> inputChunk) {
			// Used to add all references to cache so they will be retrieved together in one shot.
			if (typeFinder != null) {
				try {
					Set<String> idsToPrefill = new HashSet<String>();
					for (ConceptInfo conceptInfo : inputChunk) {
						try {
							// References are collected per concept and merged into the chunk-wide
							// set only after all its states are read, so a concept that throws
							// part way adds nothing.
							Set<String> prefillForConcept = new HashSet<String>(2);
							IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> handler = getMigrationHandler(conceptInfo.getConcept());
							IConceptMigrationHandler<TransformInput, List<TransformedItem>> conceptHandler = handler.getConceptMigrationHandler(conceptInfo);
							// Only concept handlers that implement ICachePrefillParticipant
							// contribute ids; others are passed over silently.
							if (conceptHandler instanceof ICachePrefillParticipant) {
								ICachePrefillParticipant prefill = (ICachePrefillParticipant) conceptHandler;
								Collection<StateInfo> states = conceptInfo.getStates().values();
								// Stays -1 until the first state whose reference collection is
								// present, then holds that collection's size.
								int firstStateCount = -1;
								for (StateInfo s : states) {
									Optional<Collection<String>> stateRefs = prefill.getReferencedResourceIdsForCachePrefill(s);
									if (stateRefs.isPresent()) {
										prefillForConcept.addAll(stateRefs.get());
										if (-1 == firstStateCount) {
											firstStateCount = stateRefs.get().size();
									}
								}
								}
								int prefillSizeForConcept = prefillForConcept.size();
								// The union can exceed the first state's count when later states
								// add references: first state {a, b} gives 2, a second state
								// adding c makes the union 3, and the debug line is written. If no
								// state had references, 0 > -1 also logs.
								if (prefillSizeForConcept > firstStateCount) {
									log.debug("Prefill found additional references after the initial state " + prefillForConcept + ", " + firstStateCount);
								}
								idsToPrefill.addAll(prefillForConcept);
							}
						} catch (Exception ignoredException) {
							log.debug("Unable to prefill cache for " + conceptInfo.getConcept());
						}
					}
					
					log.debug("Prefilling type finder cache with " + idsToPrefill.size() + " entries.");
					// The type finder is queried with resource ids, so the fronting URIs are converted first.
					typeFinder.getClassesOf(idsToPrefill.stream().map(uri -> ConverterUtils.getResourceIdFromFrontingUri(uri)).collect(Collectors.toSet()));
				} catch (Exception e) {
					// Any prefill failure is only a warning, so prefill never stops the chunk from
					// being transformed.
					log.warn("Unable to prefil for chunk: " + e.getMessage());
				}
			}
		}

		@Override
		public String getName() {
			return consumerName;
		}

		@Override
		public boolean isRetryable(Throwable t) {
			// Every failure is reported as not retryable.
			return false;
		}

		@Override
		public boolean ignoreExceptionInRetry(ConceptInfo consumable, Exception e) {
			// Exceptions are never ignored during a retry.
			return false;
		}
	}

	@Override
	public Void call() throws Exception {
		return transactionAwareTransformer.call();
	}

	/**
	 * Look-up migrationHandler for the conceptUri
	 */
	IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> getMigrationHandler(String conceptUri) throws Migration06TransformerNotFoundException {

		String storageArea = getStorageArea(conceptUri);
		// getStorageArea returns "" for a null or empty URI, so both cases end up in this
		// exception.
		if (storageArea == null || storageArea.isEmpty()) {
			throw new Migration06TransformerNotFoundException(NLS.bind(
					((Messages) RRSNLS.getNLS(Messages.class)).migration06_transform_transformernotfound, conceptUri));
		}
		// A non-empty storage area with no entry in the map yields null here rather than an
		// exception.
		return migrationHandlers.get(storageArea);
	}

	private Function<String, String> toResourceId = new Function<String, String>() {

		@Override
		public String apply(String frontingUri) {
			// An empty fronting URI maps to null instead of being looked up.
			if (frontingUri.isEmpty()) {
				return null;
			}
			IRRSResourceMapping mapping = serviceInfo.getResourceMapping(frontingUri);
			RRCConstants.Service service = mapping.getAssociatedServiceInfo();
			String jfsResourceName = mapping.getJFSResourceName();
			// The id is the service's fronting name and the JFS resource name joined by a slash,
			// e.g. "F" and "R" give "F/R".
			return service.getFrontingName() + "/" + jfsResourceName;
		}
	};

	private String getStorageArea(String resourceURI) {
		if (resourceURI == null || resourceURI.isEmpty()) {
			return "";
		}
		// The storage name comes from the service that the registry associates with the resource
		// mapping for this URI.
		IRRSResourceMapping resourceMapping = serviceInfo.getResourceMapping(resourceURI);
		RRCConstants.Service service = resourceMapping.getAssociatedServiceInfo();

		return service.getStorageName();
	}
}
