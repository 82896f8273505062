/*
 * Aggregates performance and problem statistics from the migration's worker threads and renders
 * them as line-prefixed text reports through commons-logging. Callers feed it through the record,
 * add and capture methods. Per-state outcomes go into atomic per-data-class arrays and per-handler
 * atomic maps, query timings into a concurrent map of counters, and plain counts into the Counters
 * fields. Ranked items go into TopN trackers. printMetrics reads all of these, plus selected
 * counter-service groups, into one PrefixedLineOutputBuffer and logs it as a single info message,
 * followed by a separate end marker.
 */
package com.ibm.rdm.repotools.internal.migration.m06.reporting;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AtomicLongMap;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.monitoring.counter.ICounter;
import com.ibm.rdm.monitoring.counter.ICounterGroup;
import com.ibm.rdm.monitoring.counter.ICounterService;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.IgnoreStorageAreaMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformInput;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.service.migration.IMigrationConfiguration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Collects and logs performance metrics of the migration.
 */
public class Migration06PerfMetrics implements IMigrationMetrics {

	/**
	 * All reports, including the problem details, are written at info level through this logger.
	 */
	private static Log logger = LogFactory.getLog(Migration06PerfMetrics.class);
	private static Log detailLogger = LogFactory.getLog(Migration06PerfMetrics.class+".detail");

	/**
	 * Set once from the configuration. When false, recordStateInfo ignores its input and
	 * printMetrics prints nothing. The plain record methods further down still update Counters.
	 */
	private final boolean perfMetricsEnabled;
	/**
	 * Gates only the printing of registered IAdditionalMetric instances; registering them through
	 * addAdditionalMatrix is not gated.
	 */
	private final boolean additionalPerfMetricsEnabled;
	
	/**
	 * logCounters prints a counter-service group only when its name equals one of these strings
	 * exactly; all other groups are left out of the report.
	 */
	final Set<String> counterGroupsOfInterest = Sets.newHashSet( new String[] {
			"UpgradeMapping",
			"MigrationTransformer",
			"ResourceTypeService",
			"loadingCache",
	});

	/**
	 * Pairs a caller message with its throwable. The summaries group problems by the throwable's
	 * runtime class, while getFailureMessageAndOccurence groups them by the message.
	 */
	class Problem {
		public final String message;
		public final Throwable t;
		public Problem(String msg, Throwable t) {
			message= msg; 
			this.t= t;
		}
	}
	/**
	 * Keyed by the caller's query property key. addQueryExecutionTime creates entries lazily, and
	 * nothing in this class removes them.
	 */
	private ConcurrentMap<String, PerfMetricCounter> queryExecutionTimes = Maps.newConcurrentMap();

	/**
	 * Both values are only echoed in the report. They stay 0 unless the matching setter was
	 * called.
	 */
	private long MAX_STATES_TO_BULK_FETCH = 0;
	private int DB_FETCH_SIZE = 0;

	/**
	 * Set in the constructor, so the reported Duration is measured from the moment this object was
	 * created.
	 */
	private long migrationStartTime = 0;

	//Transformation stats
	private PerfMetricCounter totalStateTransformCounter = new PerfMetricCounter();
	/**
	 * Fed only by states whose status is COMPLETE and whose start and end times are both non-zero;
	 * it supplies the mean time to process a whole state.
	 */
	private PerfMetricCounter totalStateStartToCompleteCounter = new PerfMetricCounter();

	//Total time spent by each transform handler mapping states
	private AtomicLongMap<String> totalStateTransformTimePerHandler = AtomicLongMap.create();
	//Number of states mapped by a particular mapping handler
	private AtomicLongMap<String> totalStateTransformationsPerHandler = AtomicLongMap.create();
	/**
	 * Concurrent set handed out live by getSkippedStorageAreas so that callers can add to it
	 * directly; printMetrics prints one line per entry.
	 */
	private final Set<String> skippedStorageAreas;
	private final int numberofReadThreads;
	private final int numberOfTransformThreads;
	private final int sharedTQueueCapacity;

	//index corresponds to the ordinal of the DataClass enum; the last slot counts states without a data class
	private AtomicIntegerArray itemStatesSavedByDataClass = new AtomicIntegerArray(Migration06Status.DataClass.values().length + 1);
	/**
	 * Failure counterpart of the array above, indexed the same way. recordStateInfo increments
	 * exactly one of the two arrays for each state it accepts.
	 */
	private AtomicIntegerArray itemStatesSaveFailedByDataClass = new AtomicIntegerArray(Migration06Status.DataClass.values().length + 1);

	/**
	 * LinkedBlockingQueue allows concurrent adds while reporting iterates over it. captureProblem
	 * stops adding once the size is above MAX_CAPTURED_PROBLEMS.
	 */
	private Queue<Problem> capturedProblems = new LinkedBlockingQueue<Problem>();
	
	/**
	 * Optional. When it is null, the report prints N/A for the URI allocation count; otherwise it
	 * is evaluated at every print.
	 */
	private Supplier<Integer> getUriAllocationCount;

	/**
	 * Guarded by synchronizing on the list itself, both in addAdditionalMatrix and while
	 * printMetrics iterates it.
	 */
	private final List<IAdditionalMetric> additionalMetrics = Lists.newArrayList();
	/**
	 * Looked up once during construction; logCounters reads its groups again on every print, so
	 * the values shown are current.
	 */
	private final ICounterService counterService;
	
	/**
	 * The two duration trackers get a DurationToString formatter; the three size trackers are
	 * built without one. Each report is labelled by a short prefix passed to getReport.
	 */
	private final TopN<Long> longestTxns = new TopN<>(1_000, 25L, l -> new DurationToString(l).toString());
	private final TopN<String> largestPartnersTables = new TopN<>(1_000, 25L);
	private final TopN<String> largestStructures = new TopN<>(1_000, 25L);
	private final TopN<String> longestConceptTransform = new TopN<>(1_000, 25L, l -> new DurationToString(l).toString());
	private final TopN<String> largestMappingViolations = new TopN<>(1_000, 25L);
	
	/**
	 * Merged with a per-key sum by addAffectedConfiguration and printed only by the final report.
	 */
	private final Map<String,Integer> configsAffectedByMappingDiff;

	/**
	 * Reads every configuration value once and starts the duration clock. Construction
	 * dereferences Activator.getInstance() to obtain the counter service.
	 */
	public Migration06PerfMetrics(IMigrationConfiguration migrationConf) {	
		skippedStorageAreas= Sets.newConcurrentHashSet();		
		migrationStartTime = System.currentTimeMillis();
		perfMetricsEnabled = migrationConf.arePerformanceMetricsEnabled();
		additionalPerfMetricsEnabled = migrationConf.areAdditionalPerformanceMetricsEnabled();
		numberofReadThreads = migrationConf.getNumberOfProducerThreads();
		numberOfTransformThreads = migrationConf.getNumberOfConsumerThreads();
		sharedTQueueCapacity = migrationConf.getSharedQueueCapacity();
		counterService = (ICounterService) Activator.getInstance().getService(ICounterService.class);
		configsAffectedByMappingDiff = new ConcurrentHashMap<>();
	}

	/**
	 * Seeds both handler maps with zero so that logAverageTimesByHandler lists the handler even if
	 * it never transforms a state. Registering the same handler again resets its accumulated time
	 * and count to zero. recordStateInfo adds to these entries only when the handler name in the
	 * status matches this key exactly.
	 */
	public void registerMigrationHandler(IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler) {
		totalStateTransformTimePerHandler.put(getClassNameCustom(migrationHandler), 0L);
		totalStateTransformationsPerHandler.put(getClassNameCustom(migrationHandler), 0L);
	}

	/**
	 * Instances of IgnoreStorageAreaMigrationHandler are told apart by storage area, as in
	 * "pkg.IgnoreStorageAreaMigrationHandler (docs)". The test compares classes exactly, so a
	 * subclass gets only its bare class name.
	 */
	private String getClassNameCustom(IMigrationHandler<TransformInput, List<TransformedItem>, ConceptInfo> migrationHandler) {
		String classNameCustom = "";

		if (migrationHandler.getClass() == IgnoreStorageAreaMigrationHandler.class) {
			classNameCustom = migrationHandler.getClass().getName().concat((new StringBuilder(" (").append(migrationHandler.getIdentifiableStorageAreaName()).append(")")).toString());
		}
		else {
			classNameCustom = migrationHandler.getClass().getName();
		}
		
		return classNameCustom;
	}

	/**
	 * Stores the performance-related information contained in the given StateInfo object to the aggregate performance metrics
	 * for the main migration.
	 *
	 * @param stateInfo
	 */
	public void recordStateInfo(StateInfo stateInfo) {
		// When metrics are disabled, no per-state data is kept at all, so getTotalStatesProcessed
		// also returns 0.
		if (stateInfo == null || perfMetricsEnabled == false) {
			return;
		}
		
		// A state with no data class goes to the extra last slot. For example, with 5 DataClass
		// constants it lands at index 5, which logByDataclassSummary reports as No Type.
		int dataClassIndex = stateInfo.getStatus().getDataClass() == null ? Migration06Status.DataClass.values().length : stateInfo.getStatus().getDataClass().ordinal();
		
		Migration06Status stateStatus = stateInfo.getStatus();
		// A status with an attached exception counts as failed even when its state is not FAILED.
		if (stateStatus.getState() == Migration06Status.Migration06State.FAILED || stateStatus.getException() != null) {
			itemStatesSaveFailedByDataClass.incrementAndGet(dataClassIndex);	
		}
		else {
			itemStatesSavedByDataClass.incrementAndGet(dataClassIndex);		
		}

		// A zero timestamp is treated as unset. Example: start 1,000 and end 1,250 on a COMPLETE
		// state records 250.
		if ((stateStatus.getEndTime() != 0 && stateStatus.getStartTime() != 0) && stateStatus.getState() == Migration06Status.Migration06State.COMPLETE) {
			totalStateStartToCompleteCounter.recordTime(stateStatus.getEndTime() - stateStatus.getStartTime());
		}

		// Only states that name a transform handler contribute to transform timing. AtomicLongMap
		// creates an entry at zero for a name that was never registered, so unregistered handlers
		// still appear in the per-handler report.
		if (stateStatus.getTransformHandler() != null) {
			totalStateTransformCounter.combineCounters(stateStatus.getTransformCounter());
			totalStateTransformTimePerHandler.addAndGet(stateStatus.getTransformHandler(), stateStatus.getTransformCounter().getTotalTime());
			totalStateTransformationsPerHandler.incrementAndGet(stateStatus.getTransformHandler());
		}
	}
	
	/**
	 * Builds the whole report in one buffer and logs it with a single info call, so its lines stay
	 * together in the log. It returns before doing any work when metrics are disabled or info
	 * logging is off.
	 */
	public void printMetrics(String label, boolean finalPrint) {
	
		if (!(perfMetricsEnabled && logger.isInfoEnabled()))
			return;
	
		// The thread name in the prefix shows which thread produced each report.
		String prefixStr = Thread.currentThread().getName() + " Metrics: ";
		PrefixedLineOutputBuffer buffer = new PrefixedLineOutputBuffer(prefixStr);
		long migrationTotalTimeMs = System.currentTimeMillis() - migrationStartTime;
		buffer.println("Overview: " + label);
		buffer.println("Duration: " + new DurationToString(migrationTotalTimeMs));
		buffer.println("Migration Configuration: Number of Read Threads: " + numberofReadThreads);
		buffer.println("Migration Configuration: Number of Transform Threads: " + numberOfTransformThreads);
		buffer.println("Migration Configuration: Max Capacity of Producer Queue of ConceptInfos: " + sharedTQueueCapacity);		
		buffer.println("Migration Configuration: Max States To Fetch (may be exceeded in some circumstances): "+ MAX_STATES_TO_BULK_FETCH);
		buffer.println("Migration Configuration: DB Fetch Size: "+ DB_FETCH_SIZE);

		//Query execution times
		logQueryExecutionTimes(buffer);

		// Total number of state info
		buffer.println("Data Statistics: Total database rows read: " + Counters.numberOfDBRowsRead.getValue());
		buffer.println("Data Statistics: Total states actually transformed: "+ totalStateTransformCounter.getCount());
		buffer.println("Data Statistics: Total states actually written: " + Counters.importItemsToRepositoryTime.getCount());
		buffer.println("Data Statistics: Total archived resources: " + Counters.totalArchivedResources.getValue());
		buffer.println("Data Statistics: Total deletions read: " + Counters.totalDeletionsProduced.getValue());
		buffer.println("Data Statistics: Total deletions successfully mapped: " + Counters.totalDeletionsMapped.getValue());
		buffer.println("Data Statistics: Total deletions failed to map: " + Counters.totalDeletionsFailed.getValue());
		buffer.println("Data Statistics: Total absent change sets: " + Counters.totalAbsentChangeSets.getValue());
		buffer.println("Data Statistics: Total absent configurations: " + Counters.totalAbsentConfigurations.getValue());
		buffer.println("Data Statistics: Total states skipped due to discarded change sets: " + Counters.totalStatesSkippedDueToDiscardedCS.getValue());
		buffer.println("Data Statistics: Total states skipped due to null change sets: " + Counters.totalStatesSkippedDueToNullCS.getValue());
		buffer.println("Data Statistics: Total states skipped due to nonexistent configurations: " + Counters.totalStatesSkippedDueToNonexistentConfig.getValue());
		buffer.println("Data Statistics: Total skipped mapState (for Head states) calls due to integrity check failure: " + Counters.totalSkippedMapHeadStates.getValue());

		//ConceptInfo queue stats
		buffer.println("Queue Metrics: Time it takes a ConceptInfo object to be placed into Producer Queue (ie, mainly the time it's spent blocked/waiting to be placed in Producer Queue): " + getAverageTotalAndCount(Counters.timeWaitingOnProducerQueue));
		buffer.println("Queue Metrics: Total ConceptInfos queued for processing: " + Counters.totalConceptInfosQueuedForProcessing.getValue());
		buffer.println("Queue Metrics: Total ConceptInfos failed to queue for processing: " + Counters.totalConceptInfosFailedToEnqueue.getValue());
		buffer.println("Queue Metrics: Total States put in queue within ConceptInfos: " + Counters.totalStatesSubmittedToQueue.getValue());
		buffer.println("Queue Metrics: Total States failed to add to ConceptInfos: " + Counters.totalStatesFailedToGenerate.getValue());
		// Each TopN report starts on its own line after the heading; the short label passed to
		// getReport tags each of its entries.
		buffer.println("Queue Metrics: Top transactions: " + System.lineSeparator() + longestTxns.getReport("txn: "));
		buffer.println("Queue Metrics: Top structures: " + System.lineSeparator() + largestStructures.getReport("str: "));
		buffer.println("Queue Metrics: Top concepts: " + System.lineSeparator() + longestConceptTransform.getReport("con: "));
		buffer.println("Queue Metrics: Top partners tables: " + System.lineSeparator() + largestPartnersTables.getReport("pat: "));
		buffer.println("Queue Metrics: Top skipped head mappings: " + System.lineSeparator() + largestMappingViolations.getReport("map:"));

		//Additional concept mapping stats
		buffer.println("Additional Concepts: Total additional concepts fetched: " + Counters.totalAdditionalConcepts.getValue());
		buffer.println("Additional Concepts: Total states in the additional concepts: " + Counters.totalStatesInAdditionalConcepts.getValue());

		logByDataclassSummary(buffer);

		logProblemSummary(buffer);
		
		buffer.println("Concepts Saved: Concepts saved successfully: " + Counters.totalConceptsSaved.getValue());
		buffer.println("Concepts Saved: Concepts failed or skipped: " + Counters.totalConceptsUnsaved.getValue());

		buffer.println("State, RDF, and Config Retrieval: Time it takes to fetch states (done in bulk, when multiple states exist for single concept): "+ getAverageTotalAndCount(Counters.fetchContentCounterStatesTime));
		// Integer division. For example, 1,050 states fetched over 100 bulk fetches prints 10
		// states per bulk fetch; it prints 0 if either value is not positive.
		buffer.println("State, RDF, and Config Retrieval: Average number of states fetched with each call: "+getAveragePerCount(Counters.fetchContentCounterStates.getValue(), Counters.fetchContentCounterStatesTime.getCount()) +" states/per bulk fetch");
		buffer.println("State, RDF, and Config Retrieval: Time to stream RDF data for state via ContentService: "+ getAverageTotalAndCount(Counters.rdfContentConvertTime));
		buffer.println("State, RDF, and Config Retrieval: Time to fetch configuration for states: " + getAverageTotalAndCount(Counters.totalFetchConfigTime));

		buffer.println("Averages for States: Mean time to process entire state successfully: " + getAverageTotal(totalStateStartToCompleteCounter));
		buffer.println("Averages for States: Mean time to transform state: "+ getAverageTotalAndCount(totalStateTransformCounter));
		buffer.println("Averages for States: Mean time to store upgrade mapping per state: "+ getAverageTotalAndCount(Counters.upgradeMappingsTime));
		
		logAverageTimesByHandler(buffer);
		
		// Iterating the concurrent set is weakly consistent, so areas added during printing may or
		// may not appear.
		for (String skipped : skippedStorageAreas) {
			buffer.println("No migration handler found (resources not migrated) for storage area: " + skipped);
		}
		
		if (getUriAllocationCount != null)
			buffer.println("URI Allocation: Number of allocated URIs: " + getUriAllocationCount.get() );
		else
			buffer.println("URI Allocation: Number of allocated URIs: N/A\n");
		
		// While metrics print, holding the list's lock makes any concurrent addAdditionalMatrix
		// call wait.
		if (additionalPerfMetricsEnabled)
			synchronized (additionalMetrics) {
				for (IAdditionalMetric metric : additionalMetrics)
					metric.printMetrics(buffer);
			}

		// Only the final report lists the affected configurations, bracketed by begin and end
		// lines. The begin line gives the number of distinct configurations.
		if (finalPrint) {
			buffer.println("Configurations affected by mapping differences (begin): " + configsAffectedByMappingDiff.size());
			for (Map.Entry<String, Integer> e: configsAffectedByMappingDiff.entrySet())
				buffer.println("\taffected configuration: " + e.getKey() + ", count: " +e.getValue());
			buffer.println("Configurations affected by mapping differences (end)");
		}
		
		// Counter-service values are appended last, after all of this class's own statistics.
		logCounters(buffer);

		logger.info(buffer.getString());

		// The end marker goes into a fresh buffer with the same prefix and is logged as a separate
		// message.
		buffer = new PrefixedLineOutputBuffer(prefixStr);
		buffer.println("End of: " + label);

		logger.info(buffer.getString());
	}

	/**
	 * Final variant: it also prints the configurations affected by mapping differences.
	 */
	public void printFinalMetrics(String label) {
		printMetrics(label, true);
	}
	
	public void printMetrics(String label) {
		printMetrics(label, false);
	}
	
	/**
	 * Walks every group the service exposes and keeps only those named in counterGroupsOfInterest.
	 */
	private void logCounters(PrefixedLineOutputBuffer buffer) {
		for (ICounterGroup grp : counterService.getGroups()) {
			if (counterGroupsOfInterest.contains(grp.getName())) {
				for (ICounter c : grp.getCounters()) {
					buffer.println("Counter " + grp.getName() + "::" + c.getKey().name + ": " + formatCounter(c));
				}
			}
		}
	}

	/**
	 * Concatenates the entries with no separator between them, for example "(min,3 ms)(max,9 ms)".
	 */
	private String formatCounter(ICounter counter) {
		StringBuffer b = new StringBuffer();
		List<ICounter.Entry> entries = counter.getData();
		for (ICounter.Entry e : entries) {
			b.append("(").append(e.key).append(",").append(e.value.number).append(" ").append(e.value.unit).append(")");
		}
		return b.toString();
	}

	/**
	 * ConcurrentHashMap iteration order is unspecified, so the query lines may come out in any
	 * order.
	 */
	private void logQueryExecutionTimes(PrefixedLineOutputBuffer buffer) {
		buffer.println("Query Execution: Execution times contain query execution time and the time for fetching the first row");
		for (Map.Entry<String, PerfMetricCounter> e : queryExecutionTimes.entrySet()) {
			buffer.println("Query Execution: Query '" +e.getKey() + "': " + getAverageTotalAndCount(e.getValue()));
		}
	}

	/**
	 * Prints one row per DataClass constant, then the No Type slot, then the totals. Type names
	 * are padded to 23 characters and counts to 9. For example, 90 saved and 10 failed gives
	 * Total=100, Success=90 and Fail=10.
	 */
	private void logByDataclassSummary(PrefixedLineOutputBuffer buffer) {
		int successTotal=0;
		int failedTotal=0;
		
		int successCount = 0;
		int failedCount = 0;
		for (Migration06Status.DataClass dataClass: Migration06Status.DataClass.values()) {			
			successCount= itemStatesSavedByDataClass.get(dataClass.ordinal());
			failedCount= itemStatesSaveFailedByDataClass.get(dataClass.ordinal());
			buffer.println("StateInfos Processed: Number of item states (stateinfos) processed: Type="+StringUtils.rightPad(dataClass.toString()+":",23)+ "\tTotal="+StringUtils.rightPad(""+(successCount+failedCount),9)+"\tSuccess="+StringUtils.rightPad(""+successCount,9)+"\tFail="+StringUtils.rightPad(""+failedCount,9));
			successTotal+=successCount;
			failedTotal+=failedCount;
		}
		successCount= itemStatesSavedByDataClass.get(Migration06Status.DataClass.values().length);
		failedCount= itemStatesSaveFailedByDataClass.get(Migration06Status.DataClass.values().length);
		buffer.println("StateInfos Processed: Number of item states processed: No Type:  " +"\t\t\tTotal="+StringUtils.rightPad(""+(successCount+failedCount),9)+"\tSuccess="+StringUtils.rightPad(""+successCount,9)+"\tFail="+StringUtils.rightPad(""+failedCount,9));
		successTotal+=successCount;
		failedTotal+=failedCount;
		buffer.println("StateInfos Processed: Total number of Item States processed.  " +"\t\t\tTotal="+StringUtils.rightPad(""+(successTotal+failedTotal),9)+"\tSuccess="+StringUtils.rightPad(""+successTotal,9)+"\tFail="+StringUtils.rightPad(""+failedTotal,9));

		// The expected figure adds the states in additional concepts to the states submitted to
		// the queue, so it can be compared with the processed total above.
		long expectedStates = Counters.totalStatesInAdditionalConcepts.getValue() + Counters.totalStatesSubmittedToQueue.getValue();
		buffer.println("StateInfos Processed: Expected number of Item States processed (from migration queue + additional concepts): "+ expectedStates);

	}

	/**
	 * Renders only the problem section with a prefix chosen by the caller. Unlike printMetrics, it
	 * does not check perfMetricsEnabled.
	 */
	public String getProblemSummary(String prefix) {
		PrefixedLineOutputBuffer buffer = new PrefixedLineOutputBuffer(prefix);
		logProblemSummary(buffer);
		return buffer.getString();
	}
	private void logProblemSummary(PrefixedLineOutputBuffer buffer) {
		// Counts problems by the exact runtime class of their throwable and prints them sorted by
		// class name, so the output order is stable between runs.
		buffer.println("Problems encountered: "+"Total: "+ capturedProblems.size());

		//exception class and count
		if (capturedProblems.size()  > 0) {
			Map<Class<? extends Throwable>,Integer> counters = Maps.newHashMap();
			for (Problem p : capturedProblems) {
				Integer i = counters.get(p.t.getClass());
				if (i == null ) {
					i = 1;
				}
				else {
					i++;
				}
				counters.put(p.t.getClass(), i);
			}

			List<Class<? extends Throwable>> classes = counters.keySet().stream()
					.sorted(Comparator.comparing(c -> c.getName()))
					.collect(Collectors.toList());

			for (Class<? extends Throwable> c: classes) {
				buffer.println("Problems encountered: "+ c.getName() + "\t\t" +counters.get(c));
			}
		}
	}

	/**
	 * Returns null when there is nothing to report. Otherwise it returns a one-line summary such
	 * as "Exceptions: 3; skipped mappings: 0".
	 */
	public String getProblemsDetected() {

		long totalSkippedMapHeadStates = Counters.totalSkippedMapHeadStates.getValue();

		if (capturedProblems.size() == 0 && totalSkippedMapHeadStates <= 0)
			return null;
		
		return String.format("Exceptions: %d; skipped mappings: %d", capturedProblems.size(), totalSkippedMapHeadStates);
	}

	/**
	 * Not gated by perfMetricsEnabled. It logs every captured problem with its full stack trace in
	 * one info message, which can be large when many problems were captured.
	 */
	public void printProblemDetails() {
		PrefixedLineOutputBuffer buffer = new PrefixedLineOutputBuffer("Problem details: ");

		buffer.println("Total number of problems encountered: "+ capturedProblems.size());

		//exception class, message and stack trace of each problem
		if (capturedProblems.size()  > 0) {
			for (Problem p : capturedProblems) {
				buffer.println("problem: "+ p.t.getClass().getName() + "\t" +p.message + "\n" +ExceptionUtils.getStackTrace(p.t));
			}
		}

		logger.info(buffer.getString());
	}

	/**
	 * Utility method for calculating the average number of items handled per operation
	 * @param count - the total number of items handled
	 * @param fetches - the number of times the operation was performed
	 * @return - the number of items per operation
	 */
	private long getAveragePerCount(long count, long fetches) {
		// Returns 0 when either argument is zero or negative, which also avoids dividing by zero.
		if (fetches <= 0 || count <= 0)
			return 0;
		return count / fetches;
	}
	
	// Prints the average times for each of the migration handlers
	private void logAverageTimesByHandler(PrefixedLineOutputBuffer buffer) {
		// Copies the keys into a TreeSet so that handlers are printed in alphabetical order.
		SortedSet<String> sortedKeySet = new TreeSet<String>(totalStateTransformTimePerHandler.asMap().keySet());

		for (String migrationHandlerName : sortedKeySet) {
			long count = totalStateTransformationsPerHandler.get(migrationHandlerName);
			// Matched by substring against the names that getClassNameCustom builds. Such handlers
			// get the no-op line whatever their count.
			if (migrationHandlerName.contains("IgnoreStorageAreaMigrationHandler")) {
				buffer.println("State Transform Time by Transformation Handler:" + migrationHandlerName+": This is a no-op migration handler. Intentionally, no resources were migrated for this storage area.");				
			}
			else if (count > 0) {
				// Truncating division. For example, a total of 1,000 over 3 states gives 333.
				long average =  totalStateTransformTimePerHandler.get(migrationHandlerName) / count;
				buffer.println("State Transform Time by Transformation Handler: " + migrationHandlerName+" state transform time: " + new DurationToString(average));
			}
			else {
				buffer.println("State Transform Time by Transformation Handler: " + migrationHandlerName + ": No states transformed by this handler.");
			}
		}
	}

	/**
	 * Utility method for printing out a combination of timing metrics
	 */
	private String getAverageTotalAndCount(PerfMetricCounter counter) {
		// With a count of 0 or 1, only the total is printed.
		if (counter.getCount() > 1) {
			return "Average: "+new DurationToString(Math.round(counter.getAverageTime()))+", Count: "+counter.getCount()+", Total: "+new DurationToString(counter.getTotalTime());
		}
		else {
			return new DurationToString(counter.getTotalTime()).toString();
		}
	}
	
	/**
	 * The TimeCounter supplies its own formatted mean and total.
	 */
	private String getAverageTotalAndCount(TimeCounter counter) {
		return "Average: " + counter.getMeanFormatted() + ", Count: " + counter.getCount() + ", Total: " + counter.getTotalFormatted();
	}

	/**
	 * Utility method for printing out a combination of timing metrics
	 */
	private String getAverageTotal(PerfMetricCounter counter) {
		// Same rule as getAverageTotalAndCount, but without the total in the multi-sample case.
		if (counter.getCount() > 1) {
			return "Average: "+new DurationToString(Math.round(counter.getAverageTime()))+", Count: "+counter.getCount();
		}
		else {
			return new DurationToString(counter.getTotalTime()).toString();
		}
	}

	/**
	 * @return - number of items written to the repository
	 */
	public int getNumberOfWrittenObjects()
	{
		// Uses the number of samples of the repository write timer as the count of written items.
		return Counters.importItemsToRepositoryTime.getCount();
	}

	/**
	 * Adds query execution time for a particular query to the query metrics calculator
	 * @param propertyKeyForQuery
	 * @param queryTime
	 */
	public void addQueryExecutionTime(String propertyKeyForQuery, long queryTime)
	{
		// putIfAbsent returns null when this call inserted the new counter, so the inserted
		// counter is then looked up; otherwise the existing counter is used. Either way, each key
		// ends up with a single shared counter.
		PerfMetricCounter counter = queryExecutionTimes.putIfAbsent(propertyKeyForQuery, new PerfMetricCounter());
		if (counter == null) {
			queryExecutionTimes.get(propertyKeyForQuery).recordTime(queryTime);
		} else {
			counter.recordTime(queryTime);
		}

	}

	public Set<String> getSkippedStorageAreas() {
		return skippedStorageAreas;
	}

	/**
	 * This and the record methods that follow only forward their values to Counters; none of them
	 * checks perfMetricsEnabled.
	 */
	public void recordStatesProduced(int states) {
		Counters.numberOfProducedObjects.add(states);
	}	

	public void recordConceptInfosQueue(long concepts) {
		Counters.totalConceptInfosQueuedForProcessing.add(concepts);
	}

	public void recordFailuresToEnqueueConceptInfos(long concepts) {
		Counters.totalConceptInfosFailedToEnqueue.add(concepts);
	}

	public void recordStatesFailedToGenerate(long states) {
		Counters.totalStatesFailedToGenerate.add(states);
	}

	public void recordStatesSubmittedtoQueue(long states) {
		Counters.totalStatesSubmittedToQueue.add(states);
	}

	public void recordConceptSavedSuccessfully(long states) {
		Counters.totalConceptsSaved.add(states);
	}
	public void recordConceptNotSaved(long states) {
		Counters.totalConceptsUnsaved.add(states);
	}
	
	/**
	 * Used only for display in the report's configuration lines.
	 */
	public void setMAX_STATES_TO_BULK_FETCH(long mAX_STATES_TO_BULK_FETCH) {
		MAX_STATES_TO_BULK_FETCH = mAX_STATES_TO_BULK_FETCH;
	}

	public void setDB_FETCH_SIZE(int dB_FETCH_SIZE) {
		DB_FETCH_SIZE = dB_FETCH_SIZE;
	}

	/**
	 * Limits how many problems are kept in memory.
	 */
	private final static int MAX_CAPTURED_PROBLEMS = 5000;

	/**
	 * The check comes before the add, so the queue stops growing at MAX_CAPTURED_PROBLEMS + 1
	 * entries. Problems beyond that are dropped silently and are not counted by getTotalFailures.
	 */
	public void captureProblem(String msg,Throwable t) {
		if (capturedProblems.size() > MAX_CAPTURED_PROBLEMS ) 
			return;			
		capturedProblems.add(new Problem(msg,t));
	}

	public void recordDeletionsProduced(long deletions) {
		Counters.totalDeletionsProduced.add(deletions);
	}
	public void recordDeletionsSuccess(long deletions) {
		Counters.totalDeletionsMapped.add(deletions);
	}
	public void recordDeletionFails(long deletions) {
		Counters.totalDeletionsFailed.add(deletions);
	}
	public void recordStateSkippedDueToDiscardedCs(long skipped) {
		Counters.totalStatesSkippedDueToDiscardedCS.add(skipped);
	}
	public void recordStateSkippedDueToNullCs(long skipped) {
		Counters.totalStatesSkippedDueToNullCS.add(skipped);
	}
	public void recordStateSkippedDueToNonexistentConfig(long skipped) {
		Counters.totalStatesSkippedDueToNonexistentConfig.add(skipped);
	}
	
	public void recordAbsentChangeSets(long absentChangesets) {
		Counters.totalAbsentChangeSets.add(absentChangesets);
	}
	public void recordAbsentConfigurations(long absentConfigurations) {
		Counters.totalAbsentConfigurations.add(absentConfigurations);
	}

	/**
	 * Every value is added to the total, but a zero count is kept out of the ranking of skipped
	 * head mappings.
	 */
	public void recordSkippedMapHeadStates(String conceptUri, long skippedMapHeadStates) {
		Counters.totalSkippedMapHeadStates.add(skippedMapHeadStates);
		if (0L != skippedMapHeadStates) largestMappingViolations.add(Pair.of(conceptUri, skippedMapHeadStates));
	}
	
	/**
	 * Collects report lines in a synchronized StringBuffer. Each println adds the prefix before
	 * the text and a newline after it.
	 */
	public static class PrefixedLineOutputBuffer {

		private final StringBuffer buffer= new StringBuffer(4096);
		private final String prefix;

		public PrefixedLineOutputBuffer(String prefix ) {
			this.prefix= prefix;
		}

		public void println(String log) {
			buffer.append(prefix);
			buffer.append(log);
			buffer.append("\n");
		}

		public String getString() {
			return buffer.toString();
		}
	}

	/**
	 * Sums the same slots as logByDataclassSummary, including No Type, but without printing
	 * anything. It returns 0 when per-state metrics are disabled.
	 */
	public int getTotalStatesProcessed() {
		int successTotal=0;
		int failedTotal=0;
		
		int successCount = 0;
		int failedCount = 0;
		for (Migration06Status.DataClass dataClass: Migration06Status.DataClass.values()) {			
			successCount= itemStatesSavedByDataClass.get(dataClass.ordinal());
			failedCount= itemStatesSaveFailedByDataClass.get(dataClass.ordinal());
			successTotal+=successCount;
			failedTotal+=failedCount;
		}
		successCount= itemStatesSavedByDataClass.get(Migration06Status.DataClass.values().length);
		failedCount= itemStatesSaveFailedByDataClass.get(Migration06Status.DataClass.values().length);
		successTotal+=successCount;
		failedTotal+=failedCount;
		return successTotal+failedTotal;
	}

	/**
	 * Reflects only the captured problems, so it is bounded by the capture limit.
	 */
	public int getTotalFailures() {
		return capturedProblems.size();
	}

	/**
	 * intValue truncates the counter's value if it exceeds the int range.
	 */
	public int getConceptsSaved() {
		return Counters.totalConceptsSaved.getValue().intValue() ;
	
	}

	public int getConceptsSkipped() {
		return Counters.totalConceptsUnsaved.getValue().intValue();
	}

	/**
	 * Both counters are updated in the same call, so additional concepts and their states are
	 * always recorded together.
	 */
	public void recordAdditionalConcept(long additionalConcept, long statesInTheConcepts)
	{
		Counters.totalAdditionalConcepts.add(additionalConcept);
		Counters.totalStatesInAdditionalConcepts.add(statesInTheConcepts);

	}

	public void recordArchivedResources(long i)
	{
		Counters.totalArchivedResources.add(i);
	}
	
	public void setAllocatedUriCount(Supplier<Integer> getUriAllocationCount) {
		this.getUriAllocationCount = getUriAllocationCount;
	}

	/**
	 * Holds the list's lock, so a registration cannot interleave with a print that is iterating
	 * the list.
	 */
	public void addAdditionalMatrix(IAdditionalMetric metric) {
		synchronized (additionalMetrics) {
			additionalMetrics.add(metric);
		}
	}

	/**
	 * Groups problems by their message text. For example, messages A, A and B give {A=2, B=1}.
	 */
	public Map<String, Integer> getFailureMessageAndOccurence()
	{
		Map<String, Integer> failuresByMessage=new HashMap<>();
		for(Problem failure:capturedProblems) {
			String failureKey=failure.message;
			if(failuresByMessage.containsKey(failureKey))
				failuresByMessage.put(failureKey, failuresByMessage.get(failureKey)+1);
			else
				failuresByMessage.put(failureKey, 1);
		}
		
		return failuresByMessage;
	}

	/**
	 * @param tid id of the transaction 
	 * @param durationMs duration of it in ms
	 */
	public boolean recordTransactionDuration(long tid, long durationMs) {
		// Ranked by duration, with the transaction id as the key; the result of TopN.add is
		// returned unchanged.
		return longestTxns.add(Pair.of(tid, durationMs));
	}
	
	/**
	 * @param configFreqs counts keyed by configuration
	 */
	public void addAffectedConfiguration(Map<String, Integer> configFreqs) {
		// Adds incoming counts to the existing ones, for example 3 existing plus 2 incoming gives
		// 5. ConcurrentHashMap.compute applies each per-key update atomically.
		for (Map.Entry<String, Integer> e : configFreqs.entrySet())
			configsAffectedByMappingDiff.compute(e.getKey(), (k,v) -> e.getValue() + (v == null ? 0 : v));
	}

	/**
	 * @param concept
	 * @param ptSize
	 */
	public boolean recordPartnersTableSize(String concept, long ptSize) {
		// The concept is the key and the partners-table size is the value ranked.
		return largestPartnersTables.add(Pair.of(concept, ptSize));
	}

	/**
	 * @param uri
	 * @param size
	 */
	@Override
	public boolean recordStructureSize(String uri, long size) {
		// The structure's URI is the key and its size is the value ranked.
		return largestStructures.add(Pair.of(uri, size));
	}

	/**
	 * @param conceptUri
	 * @param conceptTransformDurationMs
	 */
	public boolean recordConceptDuration(String conceptUri, long conceptTransformDurationMs) {
		// The concept URI is the key and its transform duration is the value ranked.
		return longestConceptTransform.add(Pair.of(conceptUri, conceptTransformDurationMs));
	}

	/**
	 * Implementations append their own lines to the shared report buffer; printMetrics calls them
	 * only when additional metrics are enabled.
	 */
	public interface IAdditionalMetric {
		void printMetrics(PrefixedLineOutputBuffer buffer);
	}
}
