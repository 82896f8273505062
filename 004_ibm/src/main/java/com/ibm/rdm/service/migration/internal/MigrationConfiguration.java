/*
 * Resolves the migration tuning settings, such as thread counts, queue and chunk sizes, metric and
 * report switches, and link-validity CSV locations, from the configuration properties service,
 * falling back to built-in defaults. activate() must run first, since it fetches the two services
 * every lookup depends on and reads the two settings that are fixed for the service's lifetime.
 * The integer sizes and the two CSV files are resolved on first request and cached, while the
 * boolean and report-level getters query the configuration again on every call. All reads go
 * through three private helpers that parse the value, log it and apply the default.
 */
package com.ibm.rdm.service.migration.internal;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.ibm.rdm.service.migration.IMigrationConfiguration;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The framework must supply both listed services; activate() looks them up with getService, and
 * the transaction service is only used to find the database provider when sizing consumer threads.
 */
@Service(requiredServices = {IConfigurationPropertiesService.class,
		IInternalPrimitiveTransactionService.class})
public class MigrationConfiguration extends AbstractService implements
		IMigrationConfiguration {

	private final Log logger = LogFactory.getLog(MigrationConfiguration.class);

	private static final String CONSUMER_THREADS = "com.ibm.rdm.service.migration.consumerThreads";
	private static final String PRODUCER_THREADS = "com.ibm.rdm.service.migration.producerThreads";
	private static final String SHARED_QUEUE_CAPACITY = "com.ibm.rdm.service.migration.sharedQueueCapacity";
	private static final String DATABASE_TRANSACTION_SIZE = "com.ibm.rdm.service.migration.databaseTransactionSize";
	private static final String CHUNK_SIZE = "com.ibm.rdm.service.migration.chunkSize";
	private static final String INITIAL_CHUNK_CAPACITY = "com.ibm.rdm.service.migration.initialChunkCapacity";
	private static final String PERFORMANCE_METRICS_ENABLED = "com.ibm.rdm.service.migration.performanceMetricsEnabled";
	private static final String ADDITIONAL_PERFORMANCE_METRICS_ENABLED = "com.ibm.rdm.service.migration.additionalPerformanceMetricsEnabled";
	private static final String SKIP_LOCKS_MIGRATION = "com.ibm.rdm.service.migration.skipLocksMigration";
	private static final String DATABASE_STATISTICS_SIZE = "com.ibm.rdm.service.migration.databaseStatisticsSize";
	private static final String CONSUMER_DOES_FETCH = "com.ibm.rdm.service.migration.consumerDoesFetch";
	private static final String CHECK_REPEATED_NULL_PREDECESSOR = "com.ibm.rdm.service.migration.checkRepeatedNullPredecessor";
	private static final String FAILURE_INJECTION_PROBABILITY = "com.ibm.rdm.service.migration.failureInjectionProbability";
	private static final String SUMMARY_REPORT_ENABLED = "com.ibm.rdm.service.migration.summaryReportEnabled";
	private static final String SUMMARY_REPORT_LEVEL = "com.ibm.rdm.service.migration.summaryReportLevel";
	private static final String JVM_DUMP_PERIOD_MINUTES = "com.ibm.rdm.service.migration.jvmDumpPeriodMinutes";
	private static final String INCLUDE_MAPPING_DIFF="com.ibm.rdm.service.migration.includeMappingDiff";

	public static final String LINK_VALIDITY_ENABLED = "com.ibm.rdm.repotools.06.linkvalidity.migration.enabled";

    public static final String PROP_LINK_VALIDITY_CSV_JTS_TO_FILE = "com.ibm.rdm.repotools.06.linkvalidity.migration.toFile";
    public static final String PROP_LINK_VALIDITY_CSV_JTS_FROM_FILE = "com.ibm.rdm.repotools.06.linkvalidity.migration.fromFile";
    public static final String PROP_LINK_VALIDITY_CSV_JTS_FROM_FILE_DEFAULT_NAME = "rmLinkValidityFromFile.csv";
    public static final String PROP_LINK_VALIDITY_LENIENT_MODE = "com.ibm.rdm.repotools.06.linkvalidity.migration.lenientMode";

    public static final String PROP_LINK_VALIDITY_CSV_JTS_TO_FILE_DEFAULT_NAME =  "rmLinkValidityToFile.csv";

	public static final String JAZZ_HOME_DEV_PROP = "com.ibm.rdm.service.jazzHome";

    private final int defaultNumberofProducerThreads = 1;
	private final int defaultSharedTQueueCapacity = 10000;
	private final int defaultDatabaseTransactionSize = 100;
	private final int defaultChunkSize = 1000;
	private final int defaultInitialChunkCapacity = 10;
	private final int defaultDatabaseStatisticsSize = 2000;
	private boolean defaultPerformanceMetricsEnabled = true;
	private boolean defaultAdditionalPerformanceMetricsEnabled = false;
	private boolean defaultSkipLocksMigration = false;
	private boolean defaultConsumerDoesFetch = false;
	private boolean defaultReportSummaryEnabled = true;
	private String defaultReportSummaryLevel = "Error"; 
	// A value of -1 marks "not resolved yet"; getIntProperty only returns a positive parsed value
	// or a positive default, so after the first call the sentinel is never seen again.
	private volatile int numberOfConsumerThreads = -1;
	private volatile int numberOfProducerThreads = -1;
	private volatile int sharedQueueCapacity = -1;
	private volatile int databaseTransactionSize = -1;
	private volatile int initialChunkCapacity = -1;
	private volatile int databaseStatisticsSize = -1;
	// Null means the CSV location has not been resolved yet; once set, the File is reused and
	// later property changes are not seen.
	private File linkValidityFromFile = null;
	private File linkValidityToFile = null;

	private IConfigurationPropertiesService configService;
	private IInternalPrimitiveTransactionService transactionService;
	private int chunkSize = -1;
	private boolean checkRepeatedNullPredecessor = false;
	// Stays null when the property is absent or unparsable, which callers of
	// getRandomlyInjectRetryableExceptions receive as "no injection".
	private Double failureInjectionRate = null;

	@Override
	protected void activate() {
		super.activate();
		// configService must be assigned before any property helper runs, because each helper
		// dereferences it, including the two reads just below.
		this.configService = getService(IConfigurationPropertiesService.class);
		this.transactionService = getService(IInternalPrimitiveTransactionService.class);
		this.checkRepeatedNullPredecessor = getBooleanProperty(CHECK_REPEATED_NULL_PREDECESSOR, false);
		String rate = getStringProperty(FAILURE_INJECTION_PROBABILITY, null);
		if (rate != null) {
			try {
				// The parsed rate is clamped into 0..1, so "1.5" gives 1.0 and "-0.2" gives 0.0.
				failureInjectionRate = Math.max(0, Math.min(1,Double.parseDouble(rate)));
			} catch (Exception e) {// an unparsable rate leaves failure injection disabled
			}
		}
	}
	/**
	 * @return number of consumer threads to be used to migrate the data from JTS to RM
	 */
	public int getNumberOfConsumerThreads() {
		if (numberOfConsumerThreads == -1) {
			// The default argument is evaluated before getIntProperty runs, so on the first call
			// the database provider and processor count are always queried and logged, even when
			// the property holds a valid value.
			this.numberOfConsumerThreads = getIntProperty(CONSUMER_THREADS, getProcessorAllocationForConsumers());
		}
		return numberOfConsumerThreads;
	}

	/**
	 * @return number of producer threads to be used to read the data from JTS
	 */
	public int getNumberOfProducerThreads() {
		if (numberOfProducerThreads == -1) {
			this.numberOfProducerThreads = getIntProperty(PRODUCER_THREADS, defaultNumberofProducerThreads);
		}
		return numberOfProducerThreads;
	}

	/**
	 * @return size of the shared queue
	 */
	public int getSharedQueueCapacity() {
		if (sharedQueueCapacity == -1) {
			this.sharedQueueCapacity = getIntProperty(SHARED_QUEUE_CAPACITY, defaultSharedTQueueCapacity);
		}
		return sharedQueueCapacity;
	}

	/**
	 * @return number of items to be migrated per transaction. Will be used in consumers
	 */
	public int getDatabaseTransactionSize() {
		if (databaseTransactionSize == -1) {
			this.databaseTransactionSize = getIntProperty(DATABASE_TRANSACTION_SIZE, defaultDatabaseTransactionSize);
		}
		return databaseTransactionSize;
	}

	/**
	 * @return number of items to get in each chunk from the producers
	 */
	public int getConsumerChunkSize() {
		if (chunkSize == -1) {
			this.chunkSize = getIntProperty(CHUNK_SIZE, defaultChunkSize);
		}
		return chunkSize;
	}

	/**
	 * @return initial capacity of chunk used by the producers
	 */
	public int getInitialChunkCapacity() {
		if (initialChunkCapacity == -1) {
			this.initialChunkCapacity = getIntProperty(INITIAL_CHUNK_CAPACITY, defaultInitialChunkCapacity);
		}
		return initialChunkCapacity;
	}
	
	/**
	 * @return maximum number of database statistics to keep
	 */
	public int getDatabaseStatisticsSize() {
		if (databaseStatisticsSize == -1) {
			this.databaseStatisticsSize = getIntProperty(DATABASE_STATISTICS_SIZE, defaultDatabaseStatisticsSize);
		}
		return databaseStatisticsSize;
	}

	/**
	 * HIGH LEVEL PERFORMANCE METRICS: enabled by default.
	 *
	 * @return whether to enable performance metrics or not
	 */
	public boolean arePerformanceMetricsEnabled() {
		// Not cached: the property is read and logged on each call, so a configuration change is
		// picked up by the next caller.
		return getBooleanProperty(PERFORMANCE_METRICS_ENABLED, this.defaultPerformanceMetricsEnabled);
	}

	/**
	 * ADDITIONAL PERFORMANCE METRICS: disabled by default.
	 *
	 * @return whether to enable additional performance metrics
	 */
	public boolean areAdditionalPerformanceMetricsEnabled() {
		return getBooleanProperty(ADDITIONAL_PERFORMANCE_METRICS_ENABLED,
				this.defaultAdditionalPerformanceMetricsEnabled);
	}

	@Override 
	public boolean getSkipLocksMigration() {
		return getBooleanProperty(SKIP_LOCKS_MIGRATION, this.defaultSkipLocksMigration);
	}

	// Accepts only a positive integer; a missing, empty, non-numeric, zero or negative value falls
	// back to defaultValue, and either outcome is logged.
	private int getIntProperty(String propertyName, int defaultValue) {
		String value = this.configService.getString(propertyName);
		// nullToEmpty turns a missing property into "", which tryParse rejects by returning null,
		// so absent and unparsable values take the same path; for example "abc" or "0" both yield
		// the default.
		Integer i = Ints.tryParse(Strings.nullToEmpty(value));
		if (i != null && i > 0) {
			logger.info(String.format("%s is set to %s", propertyName, i));
			return i;
		}
		logger.info(String.format("%s is set to default value of %s", propertyName, defaultValue));
		return defaultValue;
	}

	private boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		String value = this.configService.getString(propertyName);
		if (value != null) {
			// Any non-null value counts as set: only "true" in any letter case gives true, so a
			// value such as "yes" gives false rather than the default.
			boolean b = Boolean.parseBoolean(value);
			logger.info(String.format("%s is set to %s", propertyName, b));
			return b;
		}
		logger.info(String.format("%s is set to default value %s", propertyName, defaultValue));
		return defaultValue;
	}

	private String getStringProperty(String propertyName, String defaultValue) {
		// The label only keeps the log line readable; a null default is still returned as null.
		String defaultValueLabel = defaultValue;
		if (defaultValue == null) {
			defaultValueLabel = "null";
		}
		String value = this.configService.getString(propertyName);
		if (value != null) {
			logger.info(String.format("%s is set to %s", propertyName, value));
			return value;
		}
		logger.info(String.format("%s is set to default value %s", propertyName, defaultValueLabel));
		return defaultValue;
	}

	private int getAvailableProcessors() {
		int procCount = Runtime.getRuntime().availableProcessors();
		logger.info("Available processors: " + procCount);
		return procCount;
	}

	private int getProcessorAllocationForConsumers() {
		IDbProvider dbProvider = this.transactionService.getRepositoryDatabase().getDbProvider();
		int procCount = getAvailableProcessors();
		int processorsToAllocate = 1;
		// A provider whose name contains "DERBY" in any case gets a single consumer regardless of
		// processor count.
		if (dbProvider.getName().toUpperCase().contains("DERBY")) {
			processorsToAllocate = 1;
		} else if (procCount > 2) {
			// With more than two processors, twice the count minus one is used, for example 8
			// processors give 2 * 7 = 14 consumers; with 1 or 2 processors the count itself is
			// used.
			processorsToAllocate = 2 * (procCount - 1);
		} else if (procCount > 0) {
			processorsToAllocate = procCount;
		}
		return processorsToAllocate;
	}

	public boolean getConsumerDoesFetch() {
		return getBooleanProperty(CONSUMER_DOES_FETCH, this.defaultConsumerDoesFetch);
	}

    @Override
    public boolean isLinkValidityMigrationEnabled() {
    	return getBooleanProperty(LINK_VALIDITY_ENABLED, false);
    }

    private File getLinkValidityFileHelper(String propertyName, String defaultFileName) {

        File fileToReturn = null;
        // The empty-string default lets Strings.isNullOrEmpty treat an unset and an empty property
        // the same way, both selecting the default file name.
        String csvFilePath = getStringProperty(propertyName, "");
        boolean useDefaultValue = Strings.isNullOrEmpty(csvFilePath);
        File jazzHome = null;
        String jazzHomeDevEnv = System.getProperty(JAZZ_HOME_DEV_PROP);

        // The system property, when non-empty, replaces the conf directory as the base; the result
        // is the parent of whichever directory is chosen here.
        if (!Strings.isNullOrEmpty(jazzHomeDevEnv)) {
            jazzHome = new File(jazzHomeDevEnv);
        } else {
            jazzHome = new File("conf");
            // "conf" is relative, so it resolves against the process working directory; starting
            // in /srv/server gives /srv/server/conf, whose parent /srv/server is used below.
            jazzHome = new File(jazzHome.getAbsolutePath());
        }

        // Place the CSV file in the parent of the conf directory if no
        // property is set.
        if (useDefaultValue) {
        	// Continuing that example, the default file becomes
        	// /srv/server/rmLinkValidityToFile.csv.
        	String absolutizedPath = jazzHome.getParentFile().getAbsolutePath() + File.separator + defaultFileName;
            fileToReturn = new File(absolutizedPath);
        } else {
        	// Normalize slashes and backslashes to the separator of the
            // operating system the server runs on.
            csvFilePath = csvFilePath.replace("/", File.separator);
            // After both replacements every separator matches the host, so "data/links.csv"
            // becomes "data\links.csv" on Windows and a backslash path becomes slash-separated
            // elsewhere.
            csvFilePath = csvFilePath.replace("\\", File.separator);

            // Relative paths are resolved against the parent of the conf directory
            File file = new File(csvFilePath);
            if (file.isAbsolute()) {
                fileToReturn = file;
            } else {
            	// A relative value such as "data/links.csv" with base /srv/server resolves to
            	// /srv/server/data/links.csv.
            	String absolutizedPath = jazzHome.getParentFile().getAbsolutePath() + File.separator + csvFilePath;
                fileToReturn = new File(absolutizedPath);
            }
        }
        return fileToReturn;
    }

    @Override
    public File getLinkValidityCSVToFile() {
        // The resolved location is computed and logged once, then reused for every later call.
        if (linkValidityToFile != null) {
            return linkValidityToFile;
        }
        File fileToReturn = getLinkValidityFileHelper(PROP_LINK_VALIDITY_CSV_JTS_TO_FILE, PROP_LINK_VALIDITY_CSV_JTS_TO_FILE_DEFAULT_NAME);
        logger.info (String.format("Property %s set to %s", PROP_LINK_VALIDITY_CSV_JTS_TO_FILE, fileToReturn.getAbsoluteFile()));
        linkValidityToFile = fileToReturn;
        return fileToReturn;
    }

    @Override
    public File getLinkValidityCSVFromFile() {
        if (linkValidityFromFile != null) {
            return linkValidityFromFile;
        }
        // Same resolution as the to-file getter, but with its own property, default name and cache
        // field, so the two files are resolved independently.
        File fileToReturn = getLinkValidityFileHelper(PROP_LINK_VALIDITY_CSV_JTS_FROM_FILE, PROP_LINK_VALIDITY_CSV_JTS_FROM_FILE_DEFAULT_NAME);
        logger.info (String.format("Property %s set to %s", PROP_LINK_VALIDITY_CSV_JTS_FROM_FILE, fileToReturn.getAbsoluteFile()));
        linkValidityFromFile = fileToReturn;
        return fileToReturn;
    }

    @Override
    public boolean getLinkValidityLenientModeEnabled() {
        // Lenient mode defaults to true, but any set value other than "true" turns it off.
        return getBooleanProperty(PROP_LINK_VALIDITY_LENIENT_MODE, true);
    }

	public boolean getCheckRepeatedNullPredecessor() {
		// Fixed at activation, unlike the other boolean settings that are re-read per call.
		return this.checkRepeatedNullPredecessor;
	}

	public Double getRandomlyInjectRetryableExceptions() {
		// Either null or a value within 0..1 after the clamping in activate().
		return this.failureInjectionRate;
	}
	
	public boolean getSummaryReportEnabled() {
		// Re-read on every call, so switching the summary report on or off takes effect at the
		// caller's next query.
		return getBooleanProperty(SUMMARY_REPORT_ENABLED, defaultReportSummaryEnabled);
	}

	public String getSummaryReportLevel() {
		// Returned unchecked: any non-null configured text is passed on as the level, otherwise
		// "Error".
		return getStringProperty(SUMMARY_REPORT_LEVEL, defaultReportSummaryLevel);
	}

	public int getDumpCorePeriod(){
		// Not cached, and because getIntProperty rejects non-positive values, an unset, zero or
		// invalid property all yield 0.
		return getIntProperty(JVM_DUMP_PERIOD_MINUTES, 0);
	}

	public boolean getIncludeMappingDiff(){
		// Defaults to false when the property is absent; like the other booleans it is re-read and
		// logged on each call.
		return this.getBooleanProperty(INCLUDE_MAPPING_DIFF, false);
	}
}
