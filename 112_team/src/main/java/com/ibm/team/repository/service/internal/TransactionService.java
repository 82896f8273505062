/*
 * Runs callers' work against a RepositoryDatabase in nested, new, read-uncommitted or exclusive
 * transactions, and brackets each run by adding its start time to a shared list and removing it
 * afterwards, even on failure. getEarliestTransactionStartTime reads that list to report when the
 * oldest running transaction began. The database and the shared list are created in activate and
 * dropped in deactivate, so every transaction method needs the service to be active. The service
 * also caches whether the database rows are versioned, and forwards post-transaction tasks and
 * status queries to the database.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IStateCacheCounterService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.emf.ecore.EObject;

/**
 * Provides nested transaction handling.
 */
public class TransactionService extends AbstractService implements ITransactionService, IInternalTransactionService, IInternalPrimitiveTransactionService {

	/**
	 * Configuration keys whose integer values are passed to the RepositoryDatabase constructor as
	 * the maximum number of entries and the maximum wait in milliseconds.
	 */
	private static final String POOL_SIZE = "rdb.mediator.pool.size"; //$NON-NLS-1$
	private static final String WAIT_MS="rdb.mediator.pool.wait"; //$NON-NLS-1$
	
	/**
	 * Key under which the distributed operation service holds the list of in-flight start times,
	 * so every holder of this key sees the same list.
	 */
	private static final String IN_FLIGHT_TRANSACTIONS_MAP_NAME = "com.ibm.team.repository.service.internal.TransactionService.inFlightTransactions"; //$NON-NLS-1$

	private RepositoryDatabase repositoryDatabase;

	private volatile int hasRowVersioning; // tri-state: 0 - not checked, 1 - no, 2 - yes

	/**
	 * Holds the start times in milliseconds of running transactions. The list is never changed in
	 * place: each update builds a new list and swaps it in with compareAndSet.
	 */
	private IDistributedOperationService.IDistributedValue<List<Long>> inFlightTransactions;

	@Override
	protected void activate() {
		ICounterService counterService = getService(IStateCacheCounterService.class);
		IComponentMetadataProviderManagerService cmpms =
			getService(IComponentMetadataProviderManagerService.class);
		IInternalAsynchronousTaskSchedulerService taskScheduler =
			getService(IInternalAsynchronousTaskSchedulerService.class);
		IConnectionPoolService connectionService = getService(IConnectionPoolService.class);
		IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
		int maxEntries = getIntegerConfigProperty(POOL_SIZE);
		int maxWaitMs = getIntegerConfigProperty(WAIT_MS);
		// Set up the item type caches before the repository database is created.
		ItemTypesToDBIDs.INSTANCE.setState(connectionService, cmpms);
		// activate cannot throw a checked exception, so a TeamRepositoryException from creating
		// the database or value holder is rethrown unchecked, and the service does not activate.
		try {
			repositoryDatabase = new RepositoryDatabase(cmpms, maxEntries, maxWaitMs, counterService, taskScheduler,
					connectionService, distributedOperationService);
			inFlightTransactions = distributedOperationService.getValueHolder(
					IN_FLIGHT_TRANSACTIONS_MAP_NAME,
					new SerializeableSerializer<List<Long>>(getClass().getClassLoader()));
		} catch (TeamRepositoryException t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	protected void deactivate() {
		ItemTypesToDBIDs.INSTANCE.setState(null, null);
		// The null check lets deactivate run even when activate failed before the database was
		// assigned.
		if (repositoryDatabase!=null) {
			repositoryDatabase.stop();
			repositoryDatabase=null;
		}
		// Resetting to "not checked" makes the next activation query the database again rather
		// than trust a cached answer.
		hasRowVersioning = 0;
	}

	public final void checkValidTransaction(int validTxnMask) {
		int txnType=repositoryDatabase.currentTransactionType();
		// Bitwise test: the call passes when the current type shares at least one bit with the
		// mask. For example, type 2 with mask 3 gives 2 & 3 = 2 and passes, while type 4 with mask
		// 3 gives 0 and throws.
		if ((txnType & validTxnMask)!=0) return;
		throw new IllegalStateException("Illegal transaction in progress for service method call."); //$NON-NLS-1$
	}

	public final <T> T runInTransaction(boolean readOnly, final ITransactionRunnable<T> block) throws TeamRepositoryException {
		final IRepositoryRunnable<T> runnable = createRepositoryRunnable(block);
		//noinspection UnnecessaryLocalVariable
		return runInTransaction(readOnly, runnable);
	}

	public final <T> T runInNewTransaction(final boolean readOnly, final ITransactionRunnable<T> block) throws TeamRepositoryException {
		final IRepositoryRunnable<T> runnable = createRepositoryRunnable(block);
		// A new connection is used so that a new transaction is started.
		return getService(IConnectionPoolService.class).withNewConnection(new IConnectionRunnable<T>() {
			public T run(Connection txConnection) throws TeamRepositoryException {
				// Registration happens inside the new-connection callback, so the recorded start
				// time covers only the new transaction's own run.
				long timestamp = registerTransaction();
				try {
					return repositoryDatabase.runInNewTransaction(readOnly, runnable);
				} finally {
					unregisterTransaction(timestamp);
				}
			}
		});
	}

	public final <T> T runReadUncommittedTransaction(final ITransactionRunnable<T> block) throws TeamRepositoryException {
		final IRepositoryRunnable<T> runnable = createRepositoryRunnable(block);
		//noinspection UnnecessaryLocalVariable
		return runReadUncommittedTransaction(runnable);
	}

	public <E> E runInTransaction(boolean readOnly, IRepositoryRunnable<E> block) throws TeamRepositoryException {
		long timestamp = registerTransaction();
		try {
			return repositoryDatabase.runInTransaction(readOnly, block);
		} finally {
			unregisterTransaction(timestamp);
		}
	}

	public <E> E runReadUncommittedTransaction(IRepositoryRunnable<E> block) throws TeamRepositoryException {
		long timestamp = registerTransaction();
		try {
			return repositoryDatabase.runInReadUncommittedTransaction(block);
		}  finally {
			unregisterTransaction(timestamp);
		}
	}

	public <E> E runExclusive(IRepositoryRunnable<E> block) throws TeamRepositoryException {
		long timestamp = registerTransaction();
		try {
			return repositoryDatabase.runExclusive(block);
		}  finally {
			unregisterTransaction(timestamp);
		}
	}

	/**
	 * With in-flight times [1500, 1200, 1800] the sorted set's first element, 1200, is returned. A
	 * null or empty list means no transaction is running, so the current time is returned.
	 */
	public long getEarliestTransactionStartTime() throws TeamRepositoryException {
		long current = getTimeService().getCurrentTimeMillis();
		List<Long> startTimes = inFlightTransactions.get();
		if (startTimes == null) {
			return current;
		}
		SortedSet<Long> sortedTimes = new TreeSet<Long>(startTimes);
		if (sortedTimes.isEmpty()) {
			return current;
		} else {
			return sortedTimes.first();
		}
	}

	/**
	 * @return The registered timestamp.
	 */
	private long registerTransaction() throws TeamRepositoryException {
		// The time is read once before the loop, so a retry registers the same value that is
		// returned to the caller for unregistering.
		long current = getTimeService().getCurrentTimeMillis();
		while (true) {
			List<Long> oldStartTimes = inFlightTransactions.get();
			List<Long> newStartTimes;
			if (oldStartTimes == null) {
				newStartTimes = new ArrayList<Long>();
			} else {
				// A copy is made so that oldStartTimes stays unchanged for the compareAndSet
				// comparison below.
				newStartTimes = new ArrayList<Long>(oldStartTimes);
			}
			// Two transactions that start in the same millisecond each add an entry, so the list
			// can hold duplicate values.
			newStartTimes.add(current);

			// compareAndSet fails when another update replaced the list after the get, and the
			// loop then rereads it and retries with the new contents.
			if (inFlightTransactions.compareAndSet(oldStartTimes, newStartTimes)) {
				break;
			}
		}
		return current;
	}

	/**
	 * 
	 * @see #registerTransaction()
	 * @param timestamp The timestamp to unregister.
	 */
	private void unregisterTransaction(long timestamp) throws TeamRepositoryException {
		// Mirrors registerTransaction: copy the current list, drop the timestamp, and retry the
		// swap until no concurrent update intervenes.
		while (true) {
			List<Long> oldStartTimes = inFlightTransactions.get();
			if (oldStartTimes == null) {
				// Maybe it was cleared?
				break;
			}

			List<Long> newStartTimes = new ArrayList<Long>(oldStartTimes);
			// This should only remove one entry, but can't hurt...
			newStartTimes.remove(timestamp);

			if (inFlightTransactions.compareAndSet(oldStartTimes, newStartTimes)) {
				break;
			}
		}
	}

	public int currentTransactionType() {
		return repositoryDatabase.currentTransactionType();
	}

	public int outermostTransactionType() {
		return repositoryDatabase.outermostTransactionType();
	}

	public void queuePostOutermostTransactionTask(String componentId, String taskId, EObject[] parameters) {
		repositoryDatabase.queuePostOutermostTransactionTask(componentId, taskId, parameters);
	}

	/**
	 * The executor runs when the outermost transaction's status is set: transactionSucceeded after a
	 * commit (or a completed read), transactionFailed otherwise.
	 */
	public void queuePostOutermostTransactionSyncExecutor(final IPostOutermostTransactionSyncExecutor executor) {
		// The status belongs to the transaction running on the calling thread, and there is none
		// outside a transaction.
		final ITransactionStatus status = getCurrentTransactionStatus();
		if (status == null) {
			throw new IllegalStateException("Must only be called during a transaction"); //$NON-NLS-1$
		}
		status.addCompleteCallback(new Runnable() {
			public void run() {
				boolean succeeded;
				try {
					// get waits for the outcome, and only an explicit TRUE counts as success.
					succeeded = Boolean.TRUE.equals(status.get());
				} catch (InterruptedException e) {
					// The interrupt flag is restored, and the interrupted wait is reported to the
					// executor as a failure.
					Thread.currentThread().interrupt();
					succeeded = false;
				}
				if (succeeded) {
					// The flag passed is true for any transaction type other than write, such as a
					// read-only run.
					executor.transactionSucceeded(status.transactionType() != IRepositoryDatabase.TXN_WRITE);
				} else {
					executor.transactionFailed();
				}
			}
		});
	}

	public IRepositoryDatabase getRepositoryDatabase() {
		return repositoryDatabase;
	}

	/**
	 * Adapts the public runnable to the internal form. The mediator is ignored, so the block has
	 * to reach the database through other services.
	 */
	private <T> IRepositoryRunnable<T> createRepositoryRunnable(final ITransactionRunnable<T> block) {
		return new IRepositoryRunnable<T>() {
			public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return block.run();
			}
		};
	}

	public ITransactionStatus getCurrentTransactionStatus() {
		return repositoryDatabase.getCurrentTransactionStatus();
	}
	
	public void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] parameters) {
		queuePostOutermostTransactionTask(componentId, taskId, parameters);
	}

	public boolean isDBRowVersioned() throws TeamRepositoryException {
		// The volatile field is read once into rv, so the switch works on one consistent value
		// even if another thread updates the cache meanwhile.
		int rv = hasRowVersioning;
		switch (rv) {
			case 1:
				return false;
			case 0:
				// Go do DB check.
				boolean r = runInTransaction(true, new IRepositoryRunnable<Boolean>() {
					public Boolean run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						// The cast assumes the database hands out RDB mediators, which supply both
						// the provider and the transaction's JDBC connection.
						IRdbRepositoryDataMediator m = (IRdbRepositoryDataMediator) txMediator;
						try {
							return m.getProvider().isRowVersioned(m.getTxConnection());
						} catch (SQLException e) {
							throw new InternalRepositoryException(e);
						}
					}

				}).booleanValue();
				hasRowVersioning = r ? 2 : 1;
				return r;
			default:
				return true;
		}
	}

	private ITimeService getTimeService() {
		return getService(ITimeService.class);
	}
}
