/*
 * Read-only settings for a migration run, including producer and consumer thread counts, queue,
 * chunk and transaction sizes, switches for metrics, reports and link validity, and the link
 * validity CSV files. The interface declares only getters, so implementations decide where the
 * values come from.
 */
package com.ibm.rdm.service.migration;

import java.io.File;

public interface IMigrationConfiguration {
	int getNumberOfProducerThreads();
	int getNumberOfConsumerThreads();
	int getSharedQueueCapacity();
	int getDatabaseTransactionSize();
	int getInitialChunkCapacity();
	int getDatabaseStatisticsSize();
	boolean arePerformanceMetricsEnabled();
	boolean areAdditionalPerformanceMetricsEnabled();
	boolean getSkipLocksMigration();
	boolean getConsumerDoesFetch();
	int getConsumerChunkSize();
	File getLinkValidityCSVToFile();
	File getLinkValidityCSVFromFile();
	boolean isLinkValidityMigrationEnabled();
	boolean getLinkValidityLenientModeEnabled();
	boolean getCheckRepeatedNullPredecessor();
	Double getRandomlyInjectRetryableExceptions();
	boolean getSummaryReportEnabled();
	String getSummaryReportLevel();
	int getDumpCorePeriod();
	boolean getIncludeMappingDiff();
}
