/*
 * Maps deleted item states into configurations by draining DeletedState rows from a shared queue.
 * call() runs a TransactionAwareConsumer built around the queue, the active-producer counter and
 * the inner Consumer, which handles each chunk. For every row, consume builds the item handle,
 * gets the mapping time from VersionMappingTimestampHelper and maps the state as deleted through
 * the DAO, reporting and counting failures instead of stopping. Integrity-constraint violations
 * anywhere in a cause chain count as retryable and are ignored on retry.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.Preconditions;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.IStarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.model.AbstractConsumer;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService;

import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DeletionsConsumer extends AbstractConsumer<DeletedState ,Void> {
	
	/**
	 * Per-chunk callbacks used by the TransactionAwareConsumer; being an inner class, it reads the
	 * outer dao, metrics, helper and name fields.
	 */
	private class Consumer implements TransactionAwareConsumer.IConsumer<DeletedState> {
	    @Override
		public int addInput(List<DeletedState> inputChunk, DeletedState input) {
			// Each deletion row is added on its own and counted as one input.
			inputChunk.add(input);
			return 1;
		}
		
		@Override
		public void consume(
				List<DeletedState> inputChunk, IExceptionPolicy policy, IConsumerPerformanceRecorder recorder) throws RetryableDatabaseException, RetryableMigrationException {
			// Counters are local to one chunk and reach the metrics only after the loop, so a
			// rethrow from the policy skips recording for the whole chunk.
			long failed = 0;
			long succeeded = 0;
			for ( DeletedState  row : inputChunk) {
				// The row's item type builds the handle from the upgraded item and state ids; the
				// cast assumes that type yields an IModelItemHandle.
				IModelItemHandle stateHandle = (IModelItemHandle) row.itemType.createItemHandle(row.upgradedItemId, row.upgradedStateId);
				
				try {
					mapStateAsDeleted(stateHandle, row.configurationId, row.changesetId, row.modifiedById, row.creation);
					++succeeded;
				} catch (TeamRepositoryException | Migration06Exception e) {
                    // The policy may rethrow the wrapped error and end the chunk; otherwise the
                    // failure is logged, reported as a MAP_DELETION_FAILED issue keyed by the
                    // row's string form, captured in metrics, and the next row is processed.
                    policy.rethrowIfRequired(new RetryableMigrationException(e));
					String msg =new StringBuilder("Failed to map deletion for row: ").append(row).toString();
					log.error(msg, e);
					String identifier = row.toString();
					IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(
							identifier, Kind.UNKNOWN);
					MigrationIssueUtils.reportError(errorContext, IssueMessageId.MAP_DELETION_FAILED, IssueSeverity.ERROR);			
					migrationMetrics.captureProblem(msg, e);
					++failed;
				}
			}
			migrationMetrics.recordDeletionFails(failed);
			migrationMetrics.recordDeletionsSuccess(succeeded);
		}

		private void mapStateAsDeleted(IModelItemHandle handle, UUID configId, UUID changeSetId, UUID modifiedBy, Timestamp created)
		throws TeamRepositoryException, Migration06Exception {

            // The mapping time comes from the helper rather than straight from the row's creation
            // timestamp; only timestamps.mapping is used here.
            VersionMappingTimestampHelper.Timestamps timestamps = versionMappingTimestampHelper.getMappingTime(handle, configId, changeSetId, created);
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("mapStateAsDeleted: Mapping item: ")
                    .append(handle.getItemId()).append(", state:").append(handle.getStateId())
                    .append(" as 'deleted' to configuration: ").append(configId)
                    .append(" and changeset: ").append(changeSetId)
                    .append(" at ").append(timestamps.mapping).append(" by ").append(modifiedBy).toString());
            }
            // The DAO receives raw UUID values and the deleted map type; any DAO exception
            // propagates to consume, which handles it for that row alone.
            dao.mapState(handle, configId.getUuidValue(), changeSetId.getUuidValue(), 
                         IConfigurationManagementImportService.MapType.deleted, modifiedBy.getUuidValue(), timestamps.mapping);
		}

		

		@Override
		public String getName() {
			return consumerName;
		}

		/**
		 * No work is done before the transaction for deletion chunks.
		 */
		@Override
		public void preTransaction(List<DeletedState> inputChunk, IConsumerPerformanceRecorder recorder) {
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.repotools.internal.migration.m06.TransactionAwareConsumer.IConsumer#ignoreExceptionInRetry(java.lang.Object, java.lang.Exception)
		 */
		@Override
		public boolean ignoreExceptionInRetry(DeletedState deletedState, Exception e) {
			// Only failures that isRetryable accepts are ignored; any other exception returns
			// false and is left to the caller.
			if (isRetryable(e)) {
				//ignore the failure and continue with the migration
				log.warn(new StringBuilder("Deletion consumer ignoring failure to process deleted state: ")
						.append(deletedState).append(".  due to ").append(e)
						.toString());
				return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.repotools.internal.migration.m06.TransactionAwareConsumer.IConsumer#isRetryable(java.lang.Throwable)
		 */
		@Override
		public boolean isRetryable(Throwable t) {
			// Walks the cause chain starting from t itself, so a wrapper whose cause is an
			// SQLIntegrityConstraintViolationException returns true; t must not be null, since
			// getCause is called before any null check.
			do {
				if (t instanceof SQLIntegrityConstraintViolationException) {
					return true;
				}
				t = t.getCause();
			} while (t != null);
			return false;
		}
		

	}
	    
	private static final IDNLog log = DNLogFactory.getLog(DeletionsConsumer.class);

	private final String consumerName;
	private final TransactionAwareConsumer<DeletedState, Void> transactionAwareTransformer;
	private final IMigrationDAO dao;
	private final IStarStarChangeSetUtils starStarChangeSetUtils;
	private final Migration06PerfMetrics migrationMetrics;
    private final VersionMappingTimestampHelper versionMappingTimestampHelper;

	public DeletionsConsumer(String consumerName, BlockingQueue<DeletedState> inputQueue
			, AtomicInteger activeProducers, IMigrationDAO dao,  Migration06PerfMetrics migrationPerfMetrics
			, IStarStarChangeSetUtils starStarChangeSetUtils
			, IChangeSetCreationTimeAdjuster changeSetTimestampAdjuster) {
		super(inputQueue);
		Preconditions.checkNotNull(activeProducers);
		Preconditions.checkNotNull(migrationPerfMetrics);
		Preconditions.checkNotNull(dao);
		Preconditions.checkNotNull(starStarChangeSetUtils);
		this.consumerName = consumerName;
		this.dao = dao;
		this.migrationMetrics = migrationPerfMetrics;
		this.starStarChangeSetUtils = starStarChangeSetUtils;
		// The inner Consumer is created before versionMappingTimestampHelper is assigned; it only
		// reads that field once call() starts consuming.
		this.transactionAwareTransformer = new TransactionAwareConsumer<DeletedState, Void>(inputQueue
				, activeProducers, migrationPerfMetrics, new Consumer(), dao);
		this.versionMappingTimestampHelper = new VersionMappingTimestampHelper(log, dao, starStarChangeSetUtils, changeSetTimestampAdjuster);
	}


	@Override
	public Void call() throws Exception {
		return transactionAwareTransformer.call();
	}

}
