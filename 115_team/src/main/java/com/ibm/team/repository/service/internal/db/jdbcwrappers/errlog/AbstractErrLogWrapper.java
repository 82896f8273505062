package com.ibm.team.repository.service.internal.db.jdbcwrappers.errlog;

import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.counters.CounterManager;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.dataaccess.IErrorLogWrapper;
import com.ibm.team.repository.service.internal.util.SqlExceptionUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Logs SQL exceptions, counts them per SQLState, and turns retryable ones into unchecked
 * exceptions.
 */
abstract public class AbstractErrLogWrapper implements IErrorLogWrapper {
	public static final Logger sqlExceptionLogger= Logger.getLogger("sqlExceptionLogger");

	/**
	 *
	 * @return the java time representation of now (the time in milliseconds it
	 * has been since the epoch)
	 */
	protected static long now() {
		return System.currentTimeMillis();
	}

	private static int nextSequenceNumber = 0;
	private final int sequenceNumber;

	public AbstractErrLogWrapper() {
		// Locking on the class keeps sequence numbers unique across threads constructing wrappers
		// at once.
		synchronized (AbstractErrLogWrapper.class) {
			sequenceNumber = nextSequenceNumber++;
		}
	}

	public final int getWrapperSequenceNumber() {
		return sequenceNumber;
	}

	protected abstract IDbProvider getProvider();

	protected abstract Connection getConnection();

	/**
	 * Returns the exception for non-retryable errors; retryable ones never return but throw
	 * UncheckedRepositoryException.
	 */
	protected SQLException logAndReturnException(String sql, SQLException ex, Object... parameters) {
		IDbProvider provider = getProvider();

		// Whenever a JDBC SQL exception happens its 'SQLState' is logged to create a statistic per SQLState
		String sqlState = ex.getSQLState();

		if (sqlState != null) {
			// Only the first line of the provider message goes into the counter name, e.g.
			// "(40001) deadlock" for a multi-line message.
			String humanReadableMessage = SqlExceptionUtils.getProviderDetails(ex, getConnection(), provider);
			String counterName = String.format("(%s) %s", ex.getSQLState(),
					humanReadableMessage.split("\n")[0]);
			IScalarCounter counter = CounterManager.INSTANCE.createScalarCounter("SQLState stats",
					counterName, "count");
			CounterManager.INSTANCE.incrementCounter(counter, 1L);
		}

		String msg = SqlExceptionUtils.getExceptionString(ex, getConnection(), provider, sql, parameters);
		msg += "\n";
		boolean isRetryable = false;

		// loop through all of the exceptions in case there is a retriable exception that we care about
		SQLException currentEx = ex;
		while (currentEx != null) {
			// Every exception in the getNextException chain is checked; one retryable entry
			// anywhere makes the whole error retryable.
			isRetryable = isRetryable | provider.isRetryable(currentEx);

			currentEx = currentEx.getNextException();
		}

		if (getErrorLogMode()) {
			if (isRetryable) {
				sqlExceptionLogger.error(msg, ex);
			} else {
				// these are most likely 'normal' problems that would happen every time for certain code
				// path combinations so attenuate these to not spam the log files with stack traces
				sqlExceptionLogger.info(msg, ex);
			}
		}

		if (isRetryable) {
			TeamRepositoryException tre = TeamRepositoryExceptionHelper.wrapException(msg, ex);
			// Reuses the wrapped exception when it is already retryable, otherwise builds a new
			// one from the same message and cause.
			RetryableDatabaseException dve = (tre instanceof RetryableDatabaseException)
					? (RetryableDatabaseException) tre
							: new RetryableDatabaseException(msg, ex);
					throw new UncheckedRepositoryException(dve);
		}

		return ex;
	}

	@Override
	public boolean getErrorLogMode() {
		// Always true here, and setErrorLogMode ignores its value, so logging cannot be turned off
		// in this class.
		return true;
	}

	@Override
	public void setErrorLogMode(boolean value) {
		// NO-OP
	}
}
