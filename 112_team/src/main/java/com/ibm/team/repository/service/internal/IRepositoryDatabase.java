package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import org.eclipse.emf.ecore.EObject;

/**
 * Runs work inside repository transactions and reports the kind of transaction now running.
 */
public interface IRepositoryDatabase {

	/**
	 * Not running in a transaction
	 */
	public static final byte TXN_NONE = 1;

	/**
	 * Currently running in a read only transaction. Write operations are
	 * prohibited.
	 */
	public static final byte TXN_READ = 2;

	/**
	 * Currently running in a writable transaction
	 */
	public static final byte TXN_WRITE = 4;

	/**
	 * Currently running in a read uncommitted transaction
	 */
	public static final byte TXN_READ_UNCOMMITTED = 8;

	/**
	 * readOnly chooses between a TXN_READ and a TXN_WRITE transaction.
	 */
	public abstract <E> E runInTransaction(boolean readOnly, IRepositoryRunnable<E> runnable) throws TeamRepositoryException;

	public abstract <E> E runInReadUncommittedTransaction(IRepositoryRunnable<E> runnable) throws TeamRepositoryException;

	public abstract <E> E runExclusive(IRepositoryRunnable<E> runnable) throws TeamRepositoryException;

	/**
	 * Queues a named job with its objects to run after the outermost transaction ends. The boolean
	 * return reports whether it was queued.
	 */
	public abstract boolean queuePostOutermostTransactionTask(String tag, String jobName, EObject[] objects);

	/**
	 * Return the {@link #TXN_READ}, {@link #TXN_WRITE} or {@link #TXN_NONE} as
	 * appropriate
	 */
	public abstract byte currentTransactionType();

	/**
	 * Return the {@link #TXN_READ}, {@link #TXN_WRITE} or {@link #TXN_NONE} as
	 * appropriate
	 */
	public abstract byte outermostTransactionType();

	public abstract ITransactionStatus getCurrentTransactionStatus();

	public IDbProvider getDbProvider();

	/**
	 * Unlike runInTransaction, this always starts a transaction of its own.
	 */
	public <E> E runInNewTransaction(boolean readOnly, IRepositoryRunnable<E> runnable) throws TeamRepositoryException;

	/**
	 * @return whether URL mappings are active and some mapping exists
	 */
	public boolean hasJPIMappings() throws TeamRepositoryException;

}
