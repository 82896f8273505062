package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class VersionTable {

    private static final int THREAD_COUNT = Integer.getInteger("VERSIONTABLE_THREAD_POOL_COUNT", 30);
    private static final int AWAIT_TERMINATION_TIMEOUT = Integer
            .getInteger("VERSIONTABLE_EXECUTORSERVICE_AWAIT_TERMINATION_TIMEOUT_IN_MINUTES", 120);

    private static final JazzLog log = JazzLog.getLog(VersionTable.class);
    private final IDbProvider provider;
    private final Table versionTable;
    private final ICounterService counterService;

    /**
     * Builds a bind list with one placeholder per value, such as "(?, ?, ?)" for a size of 3. A
     * size below 1 is rejected.
     */
    private String inArgList(int size) {
        Preconditions.checkArgument(size > 0, "size must be at least 1");
        StringBuilder sb = new StringBuilder();
        sb.append("(?");
        for (int i = 1; i < size; i++) {
            sb.append(", ?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * A single excluded type uses "<> ?". Larger counts use NOT IN with that many placeholders.
     * The caller must not pass 0, since inArgList rejects it.
     */
    private String generateTypesToExcludeClause(int totalTypesToExclude) {
        if (totalTypesToExclude == 1) {
            return " <> ? ";
        }
        return new StringBuilder(" NOT IN ").append(inArgList(totalTypesToExclude)).toString();
    }

    /**
     * Copies the parent stream's version rows, as of the baseline timestamp, into the child stream
     * using parallel batch inserts that each commit on their own. Returns the total number of rows
     * inserted. Cancels and errors roll back the caller's connection and delete the child's rows
     * as described below.
     */
    public int duplicateRowsForStream(final Connection connection, final boolean isNew,
            final Timestamp baselineTimestamp, final UUID childStreamId, final Timestamp duplicatedRowTimestamp,
            final UUID parentStreamId, final IProgressMonitor finalProgressMonitor,
            final List<Integer> dbIdsToExclude, final IInternalTransactionService internalTransactionService)
            throws TeamRepositoryException {
        return CounterHelper.call(this.counterService, "VersionTable", "duplicateRowsForStream",
                new CounterHelper.Callable<Integer, TeamRepositoryException>() {
                    @Override
                    public Integer call(CounterHelper helper) throws TeamRepositoryException {

                        log.debug("duplicateRowsForStream: Inserting rows for version table for {0} stream {1}.",
                                new Object[] { isNew ? "new" : "existing", childStreamId });

                        long tableStartTime = System.currentTimeMillis();

                        String childStreamIdString = childStreamId.getUuidValue();
                        String parentStreamIdString = parentStreamId.getUuidValue();

                        // With no monitor, a NullProgressMonitor is used and no sub task is shown.
                        // With a monitor, a cancel is checked both before and after the work-unit
                        // query.
                        final IProgressMonitor progressMonitor;
                        final String subTaskNamePattern;
                        if (finalProgressMonitor == null) {
                            progressMonitor = new NullProgressMonitor();
                            subTaskNamePattern = null;
                        } else {
                            progressMonitor = finalProgressMonitor;
                            if (progressMonitor.isCanceled()) {
                                throw new OperationCanceledException();
                            }

                            // -1 is kept when counting fails, so the task still begins, just
                            // without a known total of work units.
                            int totalWorkUnits = -1;
                            try {
                                long workUnitStartTime = System.currentTimeMillis();
                                totalWorkUnits = computeWorkUnitsForDuplicatingRowsForStream(connection,
                                        parentStreamIdString, baselineTimestamp, dbIdsToExclude);
                                long workUnitTime = System.currentTimeMillis() - workUnitStartTime;
                                log.debug("duplicateRowsForStream: Computed {0} work units in {1} ms.", new Object[] {
                                        Integer.valueOf(totalWorkUnits), Long.valueOf(workUnitTime) });
                            } catch (SQLException e) {
                                log.debug("duplicateRowsForStream: Could not compute work units.", e);
                            }

                            String mainTaskKey;
                            String subTaskNamePatternKey;
                            if (isNew) {
                                mainTaskKey = "VersionTable.duplicateRowsProgressMainTask.new";
                                subTaskNamePatternKey = "VersionTable.duplicateRowsProgressSubTask.new";
                            } else {
                                mainTaskKey = "VersionTable.duplicateRowsProgressMainTask.existing";
                                subTaskNamePatternKey = "VersionTable.duplicateRowsProgressSubTask.existing";
                            }

                            progressMonitor.beginTask(Messages.getClientString(mainTaskKey), totalWorkUnits);

                            subTaskNamePattern = Messages.getClientString(subTaskNamePatternKey);
                            if (progressMonitor.isCanceled()) {
                                throw new OperationCanceledException();
                            }

                        }

                        // Generate the UUID for non-current versions when
                        // duplicating into an existing configuration
                        String nonCurrentIdString = (isNew) ? null : UUID.generate().getUuidValue();

                        long totalStartNanoTime = System.nanoTime();
                        log.debug("duplicateRowsForStream: Inserting rows for version table {0}.",
                                new Object[] { versionTable.getLogicalName() });

                        if (subTaskNamePattern != null) {
                            progressMonitor.subTask(
                                    NLS.bind(subTaskNamePattern, versionTable.getLogicalName(), new Object[0]));
                        }

                        // Validation runs before any insert, so a failure here leaves nothing to
                        // clean up.
                        duplicateRowsForStream_ValidateExistingRows(connection, childStreamIdString,
                                duplicatedRowTimestamp, isNew);

                        int tableBatchCount = 0;
                        int tableRowCount = 0;

                        /*
                         * Used for debugging to include the last SQL
                         * statement run.
                         */
                        String sqlForSelect = null;
                        String sqlForInsert = null;

                        int batchSize = getBatchSize();

                        try {
                            long sqlForSelectStartTime = System.currentTimeMillis();

                            sqlForSelect = getSqlSelectForDuplicatingVersionRows();

                            try (PreparedStatement psItemIds = connection.prepareStatement(sqlForSelect);) {
                                // A fetch size is only set when the provider gives a positive one,
                                // so the driver default applies otherwise.
                                if (provider.getFetchSize() > 0) {
                                    psItemIds.setFetchSize(provider.getFetchSize());
                                }

                                // Parameter order must match the select built by
                                // getSqlSelectForDuplicatingVersionRows: the parent stream id,
                                // then the baseline timestamp twice.
                                psItemIds.setString(1, parentStreamIdString);

                                provider.setTimestampArg(psItemIds, 2, baselineTimestamp);
                                provider.setTimestampArg(psItemIds, 3, baselineTimestamp);
                                try (ResultSet resultItemIds = psItemIds.executeQuery();) {
                                    long sqlForSelectTime = System.currentTimeMillis() - sqlForSelectStartTime;

                                    log.debug("duplicateRowsForStream: Query to get all item_ids took {0} ms.",
                                            new Object[] { Long.valueOf(sqlForSelectTime) });

                                    // The insert SQL is built once and shared by all batch tasks.
                                    // Each task prepares its own statement on its own connection.
                                    sqlForInsert = getSqlInsertSelectForDuplicatingVersionRows(isNew, dbIdsToExclude,
                                            true);
                                    final String insertSQL = sqlForInsert;

                                    ExecutorService executorService = Executors
                                            .newFixedThreadPool(VersionTable.THREAD_COUNT);
                                    List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
                                    boolean operationCanceledFlag = false;
                                    // Reads item ids from the select in chunks of up to batchSize
                                    // and submits one insert task per chunk. Only the first and
                                    // last id of each chunk are passed on, so the insert picks its
                                    // rows by that id range. This relies on the select returning
                                    // ids in a sorted order. With batchSize 500 and 1200 ids,
                                    // three tasks are made, covering 500, 500 and 200 ids.
                                    while (true) {

                                        // On cancel, stop the pool right away, but finish the wait
                                        // below before throwing. shutdownNow() interrupts the
                                        // running batches, and each one checks for that interrupt
                                        // before it runs its insert.
                                        if (progressMonitor.isCanceled()) {
                                            executorService.shutdownNow();
                                            operationCanceledFlag = true;
                                            break;
                                        }

                                        String fItemId = null;
                                        String lItemId = null;
                                        int numOfItemsInBatch = 0;
                                        // Once next() returns false, the loop below sees fItemId
                                        // still null and stops.
                                        if (!resultItemIds.isClosed()) {
                                            if (resultItemIds.next()) {
                                                fItemId = resultItemIds.getString(1);
                                                lItemId = fItemId;
                                                numOfItemsInBatch++;

                                                while ((numOfItemsInBatch < batchSize) && resultItemIds.next()) {
                                                    lItemId = resultItemIds.getString(1);
                                                    numOfItemsInBatch++;
                                                }
                                            }

                                        }
                                        if (fItemId != null) {
                                            final String firstItemId = fItemId;
                                            final String lastItemId = lItemId;
                                            tableBatchCount++;
                                            final int iterationCount = tableBatchCount;
                                            // Each batch runs in its own new transaction on a
                                            // different connection than the caller's, so it
                                            // commits on its own. Rows committed by batches are
                                            // not undone by rolling back the caller's connection.
                                            // That is why the cancel and error paths also delete
                                            // by child stream id.
                                            try {
                                                futures.add(executorService.submit(new Callable<Integer>() {

                                                    @Override
                                                    public Integer call() throws TeamRepositoryException {
                                                        return internalTransactionService.runInNewTransaction(false,
                                                                new ITransactionRunnable<Integer>() {
                                                                    @Override
                                                                    public Integer run() throws TeamRepositoryException {
                                                                        return internalTransactionService
                                                                                .runInTransaction(false,
                                                                                        new IRepositoryRunnable<Integer>() {
                                                                                            @Override
                                                                                            public Integer run(
                                                                                                    IRepositoryDataMediator txMediator)
                                                                                                    throws TeamRepositoryException {
                                                                                                Connection conn = ((IRdbRepositoryDataMediator) txMediator)
                                                                                                        .getTxConnection();
                                                                                                int batchRowCount = 0;
                                                                                                long batchInsertStartTime = System
                                                                                                        .currentTimeMillis();
                                                                                                try (PreparedStatement insertPS = conn
                                                                                                        .prepareStatement(
                                                                                                                insertSQL);) {
                                                                                                    setParamsForDuplicatingVersionRows(
                                                                                                            insertPS,
                                                                                                            parentStreamIdString,
                                                                                                            baselineTimestamp,
                                                                                                            childStreamIdString,
                                                                                                            isNew,
                                                                                                            firstItemId,
                                                                                                            lastItemId,
                                                                                                            duplicatedRowTimestamp,
                                                                                                            nonCurrentIdString,
                                                                                                            dbIdsToExclude);
                                                                                                    // A cancel seen inside a worker stops the whole
                                                                                                    // pool. The interrupt check that follows then stops
                                                                                                    // this batch before its insert runs.
                                                                                                    if (progressMonitor
                                                                                                            .isCanceled()) {
                                                                                                        executorService
                                                                                                                .shutdownNow();
                                                                                                    }
                                                                                                    // Set by shutdownNow() from cancel handling. The
                                                                                                    // batch throws instead of inserting, so no more rows
                                                                                                    // are committed after a cancel.
                                                                                                    if (Thread
                                                                                                            .currentThread()
                                                                                                            .isInterrupted()) {
                                                                                                        throw new OperationCanceledException(
                                                                                                                "Thread interrupted due to executor shutDownNow.");
                                                                                                    }
                                                                                                    batchRowCount = insertPS
                                                                                                            .executeUpdate();
                                                                                                } catch (SQLException e) {
                                                                                                    duplicateRowsForStream_DebugSqlException(
                                                                                                            e,
                                                                                                            connection,
                                                                                                            iterationCount,
                                                                                                            parentStreamIdString,
                                                                                                            baselineTimestamp,
                                                                                                            childStreamIdString,
                                                                                                            isNew,
                                                                                                            firstItemId,
                                                                                                            lastItemId,
                                                                                                            duplicatedRowTimestamp,
                                                                                                            nonCurrentIdString,
                                                                                                            dbIdsToExclude);
                                                                                                    throw TeamRepositoryExceptionHelper
                                                                                                            .wrapInternalException(
                                                                                                                    e);
                                                                                                }
                                                                                                long batchInsertTime = System
                                                                                                        .currentTimeMillis()
                                                                                                        - batchInsertStartTime;
                                                                                                log.debug(
                                                                                                        "duplicateRowsForStream: committed batch insert {0}: inserted {1} rows in {2} ms.",
                                                                                                        new Object[] {
                                                                                                                Integer.valueOf(
                                                                                                                        iterationCount),
                                                                                                                Integer.valueOf(batchRowCount),
                                                                                                                Long.valueOf(
                                                                                                                        batchInsertTime) });
                                                                                                // One unit per committed batch. With a monitor, the
                                                                                                // total comes from
                                                                                                // computeWorkUnitsForDuplicatingRowsForStream, or
                                                                                                // stays -1 if that query failed.
                                                                                                progressMonitor
                                                                                                        .worked(1);
                                                                                                return batchRowCount;
                                                                                            }
                                                                                        });
                                                                    }
                                                                });
                                                    }

                                                }));
                                            } catch (RejectedExecutionException e) {

                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    boolean awaitTerminationDone = false;
                                    try {
                                        executorService.shutdown();
                                        awaitTerminationDone = executorService.awaitTermination(
                                                VersionTable.AWAIT_TERMINATION_TIMEOUT, TimeUnit.MINUTES);
                                    } catch (InterruptedException e) {

                                    }
                                    if (operationCanceledFlag) {
                                        throw new OperationCanceledException();
                                    }
                                    // Row counts are only summed from finished futures. An
                                    // unfinished future means the wait timed out or was
                                    // interrupted, and either case ends in
                                    // OperationCanceledException. That exception leads the outer
                                    // handler to roll back and delete the child stream's rows.
                                    for (Future<Integer> future : futures) {
                                        try {
                                            if (future.isDone()) {
                                                tableRowCount += future.get();
                                            } else {
                                                // If the pool reports full termination, a future
                                                // that is not done can only be one that was never
                                                // run, so this is treated as a cancel.
                                                if (awaitTerminationDone) {
                                                    throw new OperationCanceledException();
                                                }
                                                // Stop the batches still running and give them up to
                                                // five more minutes to stop before failing with a
                                                // timeout message.
                                                executorService.shutdownNow();
                                                executorService.awaitTermination(5, TimeUnit.MINUTES);
                                                throw new OperationCanceledException(
                                                        "Timeout occured while duplication of rows for child stream.");
                                            }
                                        } catch (ExecutionException e) {
                                            if (e.getCause() instanceof OperationCanceledException) {
                                                throw (OperationCanceledException) e.getCause();
                                            } else if (e.getCause() instanceof InternalRepositoryException) {
                                                if (e.getCause().getCause() != null
                                                        && e.getCause().getCause() instanceof SQLException) {
                                                    throw (SQLException) e.getCause().getCause();
                                                }
                                                throw new OperationCanceledException(e.getMessage());
                                            } else {
                                                throw new OperationCanceledException(e.getMessage());
                                            }
                                        } catch (InterruptedException e) {
                                            throw new OperationCanceledException(e.getMessage());
                                        }
                                    }

                                }
                            }

                        } catch (OperationCanceledException e) {
                            /*
                             * Operation was cancelled. Delete rows.
                             */
                            log.debug("duplicateRowsForStream: Cancelled.");
                            DbUtil.rollback(connection);

                            // Regardless of "isNew", we will call the delete on
                            // the child streamId.
                            deleteRowsForConfiguration(connection, childStreamIdString);

                            log.debug("duplicateRowsForStream: Cleanup complete.");

                            throw e;
                        } catch (SQLException se) {

                            /*
                             * If there is a SQLException, print out all the
                             * values so we can debug it.
                             */

                            log.debug("START duplicateRowsForStream SQLException report");
                            log.debug("   isNew: " + isNew);
                            log.debug("   versionTable: " + versionTable.getQualifiedName());
                            log.debug("   batchesDone: " + tableBatchCount + ", batchSize: " + batchSize);
                            log.debug("   streamIdString: " + childStreamIdString);
                            log.debug("   duplicatedRowTimestamp: " + duplicatedRowTimestamp + " ("
                                    + duplicatedRowTimestamp.getTime() + ")");
                            log.debug("   parentStreamIdString: " + parentStreamIdString);
                            log.debug("   baselineTimestamp: " + baselineTimestamp.toString() + " ("
                                    + baselineTimestamp.getTime() + ")");
                            log.debug("   nonCurrentIdString: " + nonCurrentIdString);
                            log.debug("   SQL (for select): " + sqlForSelect);
                            log.debug("   SQL (for insert): " + sqlForInsert);
                            log.debug("   SQLException: ", se);
                            log.debug("END duplicateRowsForStream SQLException report");
                            /*
                             * Operation was aborted due to an SQLException.
                             * Delete the rows of a new stream.
                             */

                            log.debug("duplicateRowsForStream: Aborted due to exception.");
                            DbUtil.rollback(connection);

                            if (isNew) {
                                deleteRowsForConfiguration(connection, childStreamIdString);

                                log.debug("duplicateRowsForStream: Cleanup complete.");
                            }
                            throw TeamRepositoryExceptionHelper.wrapInternalException(se);
                        }
                        long tableTime = System.currentTimeMillis() - tableStartTime;
                        // Using "n/a" avoids dividing by zero when no rows or no batches were
                        // done.
                        Object rowTime = (tableRowCount == 0) ? "n/a" : Double.valueOf(tableTime / (double) tableRowCount);
                        Object batchTime = (tableBatchCount == 0) ? "n/a"
                                : Double.valueOf(tableTime / (double) tableBatchCount);
                        log.debug(
                                "duplicateRowsForStream: Finished inserting {0} rows for version table {1} in {2} ms ({3} ms/row, {4} batches, {5} ms/batch).",
                                new Object[] { Integer.valueOf(tableRowCount), versionTable.getLogicalName(),
                                        Long.valueOf(tableTime), rowTime, Integer.valueOf(tableBatchCount), batchTime });

                        double totalMilliTime = (System.nanoTime() - totalStartNanoTime) / 1000000.0D;
                        log.debug(
                                "duplicateRowsForStream: Finished inserting {0} rows for version table for {1} stream {2} in {3} ms.",
                                new Object[] { Integer.valueOf(tableRowCount), isNew ? "new" : "existing", childStreamId,
                                        Double.valueOf(totalMilliTime) });

                        progressMonitor.done();
                        return tableRowCount;

                    }
                });
    }
}
