/*
 * Pools JDBC connections on top of AbstractPool, which holds the entries and is given the maximum
 * pool size and wait. New connections come from a connection factory, are checked for being closed
 * when taken, and are rolled back and closed when flushed. Each connection returned by
 * getConnection is recorded in an identity map until releaseConnection or discardConnection, and
 * that map feeds getPoolTrackingReport. A released connection older than the configured maximum
 * age is discarded and closed instead of being pooled. checkIdleConnections applies an idle and
 * closed check to the pool's entries through AbstractPool.apply.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class JDBCConnectionPool extends AbstractPool implements IConnectionPool {

	/**
	 * Gives the pool settings that may change while it runs.
	 */
	public interface IConnectionConfigurationProvider {
		/**
		 * @return the age (ms) after which a released connection is closed instead of pooled; 0 or
		 *         less keeps connections for ever
		 */
		long getConnectionMaxAgeInMs();
	}

	/**
	 * Log texts are resolved once, when the class loads.
	 */
	private static final String DATABASE_CONNECTION_CLOSED = Messages.getServerString("JDBCConnectionPool.databaseConnectionClosed");
	private static final String DATABASE_CONNECTION_FAILING = Messages.getServerString("JDBCConnectionPool.databaseConnectionFailing");
	private static final String JDBC_CONNECTION_POOL_NAME = "JDBC connection pool";

	private final IConnectionFactory connectionFactory;
	
	private IDbProvider fDbProvider;
	/**
	 * Idle threshold returned by getIdleTime, starting at -1 until setIdleTime is called; with
	 * that default, every connection checkIdleConnections visits passes the idle test, since any
	 * idleTime() of 0 or more is at least -1.
	 */
	private long fConnectionIdleTime = -1;

	/**
	 * May be null (the four-argument constructor passes null), in which case no connection is ever
	 * treated as too old.
	 */
	private final IConnectionConfigurationProvider configurationProvider;

	/**
	 * The connections handed out and not yet released or discarded, with where they were taken
	 * (only when pool traces are on) and when.
	 */
	private final Map<Connection, Allocation> allocations = new IdentityHashMap<Connection, Allocation>();

	/**
	 * Volatile because setEnablePoolTraces writes it and whichever thread takes a connection reads
	 * it, without a shared lock.
	 */
	private volatile boolean enablePoolTraces = false;

	/**
	 * Snapshot taken when a connection is handed out; the time and thread name belong to the
	 * thread that called getConnection.
	 */
	private static class Allocation {
		final long time = System.currentTimeMillis();
		final String threadName = Thread.currentThread().getName();
		final Throwable trace;

		Allocation(boolean withTrace) {
			// The Throwable only captures the current stack for the report; it is never thrown.
			trace = withTrace ? new Throwable("Connection taken from the pool") : null; //$NON-NLS-1$
		}
	}

	public JDBCConnectionPool(IConnectionFactory connectionFactory, int maxPoolSize, int maxWaitMilliseconds, IDbProvider aDbProvider) {
            this(connectionFactory, maxPoolSize, maxWaitMilliseconds, aDbProvider, null);
	}

	public JDBCConnectionPool(IConnectionFactory connectionFactory, int maxPoolSize, int maxWaitMilliseconds, IDbProvider aDbProvider, IConnectionConfigurationProvider configurationProvider) {
            super(maxPoolSize, maxWaitMilliseconds, JDBC_CONNECTION_POOL_NAME);
            this.connectionFactory = connectionFactory;
            fDbProvider = aDbProvider;
            this.configurationProvider = configurationProvider;
	}

	/**
	 * When on, the pool keeps the stack of the code that took each connection for
	 * {@link #getPoolTrackingReport()}.
	 */
	public void setEnablePoolTraces(boolean enable) {
		enablePoolTraces = enable;
	}

	/**
	 * @return the pool sizes, the semaphore statistics and each connection in use with its age,
	 *         thread and (with pool traces on) the stack that took it
	 */
	public String getPoolTrackingReport() {
		StringBuilder b = new StringBuilder();
		// A header line with max and current pool size, allocated count and semaphore statistics,
		// then one line per connection in use.
		b.append(NLS.bind("JDBC connection pool: max pool size {0}, current pool size {1}, allocated {2}; {3}", //$NON-NLS-1$
				getMaxPoolSize(), new Object[] { getCurrentPoolSize(), getAllocatedCount(), getSemaphoreStatsReport() }));
		long now = System.currentTimeMillis();
		// Holds the map's lock while iterating, so allocated and deallocated calls on other
		// threads cannot change it mid-report.
		synchronized (allocations) {
			for (Map.Entry<Connection, Allocation> each : allocations.entrySet()) {
				Allocation a = each.getValue();
				b.append('\n').append(NLS.bind("Connection {0} in use for {1} ms by thread {2}", //$NON-NLS-1$
						Integer.toHexString(System.identityHashCode(each.getKey())), new Object[] { now - a.time, a.threadName }));
				if (a.trace != null) {
					for (StackTraceElement e : a.trace.getStackTrace()) {
						b.append("\n\tat ").append(e); //$NON-NLS-1$
					}
				}
			}
		}
		return b.toString();
	}

	private void allocated(Connection conn) {
		synchronized (allocations) {
			allocations.put(conn, new Allocation(enablePoolTraces));
		}
	}

	private void deallocated(Connection conn) {
		synchronized (allocations) {
			allocations.remove(conn);
		}
	}

	/**
	 * @return whether the connection is older than the configured maximum age
	 */
	private boolean isTooOld(Connection conn) {
		// Only an IConnectionLeakWrapper carries a creation time, so any other connection is never
		// too old.
		if (configurationProvider == null || !(conn instanceof IConnectionLeakWrapper)) {
			return false;
		}
		long maxAge = configurationProvider.getConnectionMaxAgeInMs();
		// Example: with a maximum age of 60000 ms, a connection created 90000 ms ago is too old,
		// while a maximum of 0 or less never expires anything.
		return maxAge > 0 && System.currentTimeMillis() - ((IConnectionLeakWrapper) conn).getCreationTime() > maxAge;
	}

	@Override
	protected Object createEntry() throws TeamRepositoryException {
		return connectionFactory.createConnection();
	}


        @Override
        public String getLoggableDatabaseLocation() {
           return connectionFactory.getLoggableDatabaseLocation();
        }

	/**
	 * Flushes a JDBC <code>Connection</code> so it can be safely discarded. 
	 * If there is a problem, log and eat the error.
	 * 
	 */
	@Override
	protected void flushEntry(Object entry) {
		// Null entries are ignored.
		if (entry == null) {
			return;
		}
		Connection conn = (Connection)entry;
		try {
			// Rolls back open work first, so uncommitted changes are dropped rather than left to
			// the driver's behaviour on close.
			if (!conn.getAutoCommit()) {
				conn.rollback();
			}
			conn.close();
		} catch (SQLException e) {
                    // if this is a disconnected exception, then we don't need to report this
                    // since the connection is just plain dead.
                    if (!dbProvider().isDisconnectedException(e)) {
                        // Other SQL errors are logged with SQLState and error code and then
                        // swallowed, like any other exception, so flushing never throws.
                        String msg = NLS.bind("Failure during entry flush.  SQLState:  {0}, Error code:  {1}", e.getSQLState(), e.getErrorCode());
			getLog().error(msg, e);
                    }
		} catch (Exception e) {
			getLog().error("Failure during entry flush.", e);
		}
	}

        @Override
	public Connection getConnection() throws TeamRepositoryException {
		// A null entry means AbstractPool supplied none within the maximum wait; the server log
		// gets the server message and the caller an InternalRepositoryException with the client
		// message.
		Connection conn = (Connection)super.getEntry();
		
		if (conn == null) {
			String serverMessage = 
				NLS.bind(Messages.getServerString("JDBCConnectionPool.databaseConnectionNotAvailable"), getMaxWaitMilliseconds());
			getLog().error(serverMessage);
			String clientMessage = 
				NLS.bind(Messages.getClientString("JDBCConnectionPool.databaseConnectionNotAvailable"), getMaxWaitMilliseconds());
			throw new InternalRepositoryException(clientMessage);
		} else if (isClosed((IJazzConnection) conn)) {
			getLog().info(DATABASE_CONNECTION_CLOSED);
			super.discardEntry(conn);
			return getConnection();
		}
		// Recorded only once the connection has passed the check and is about to be returned.
		allocated(conn);
		return conn;
	}

	public void releaseConnection(Connection conn) {
		// The allocation record is dropped before the age test, so the connection leaves the
		// tracking report whether it is pooled or closed.
		deallocated(conn);
		if (isTooOld(conn)) {
			// Removed from the pool first, then rolled back and closed by flushEntry.
			super.discardEntry(conn);
			flushEntry(conn);
			return;
		}
		super.releaseEntry(conn);
	}

	public void discardConnection(Connection conn) throws InternalRepositoryException {
		deallocated(conn);
		super.discardEntry(conn);
		flushEntry(conn);
	}
	

	/**
	 * close the connection pool
	 */
	public void close() {
		// Flushes the pooled entries, closing their connections, before closing the factory.
		flushAll();
        connectionFactory.close();
	}
	
	/**
	 * Connections whose idleTime() exceeds this get a keep-alive round trip before being trusted.
	 */
	private static final int VALIDATION_CACHE_THRESHOLD = 10 * 1000;

	private boolean isClosed(IJazzConnection c) {
		if (c == null)
			throw new IllegalArgumentException("The connection parameter must not be null.");
		try {
			if (c.idleTime() > VALIDATION_CACHE_THRESHOLD) {
				getLog().trace("Revalidating connection");
				try {
					// If the keep-alive fails the connection is closed, so the isClosed test below
					// then reports it as closed.
					dbProvider().performKeepAliveOperation(c);
				} catch (SQLException e) {
					getLog().trace("Connection appears down", e);
					c.close();
				}
			}
        	if (c.isClosed()) {               
        		return true;
        	} else {
        		return false;
        	}
		} catch (SQLException e) {
                    // Any SQLException while checking counts as closed, so the caller discards the
                    // connection; only a failure that is not a disconnect is logged, as a warning.
                    if (c.getProvider().isDisconnectedException(e)) {
                        return true;
                    } else {
                        getLog().warn(DATABASE_CONNECTION_FAILING);
                        return true;
                    }
		}
	}

	public final Log getLog()
	{
		// Looks the log up by class name on each call.
		return LogFactory.getLog(JDBCConnectionPool.class.getName());
	}

	@Override
	public void checkIdleConnections(long idleTimeSec) throws TeamRepositoryException {
		// The argument only gates the check: zero or less skips it, while the threshold compared
		// below comes from getIdleTime().
		if (idleTimeSec <= 0) return;
		if (getLog().isTraceEnabled()) {
			getLog().trace(NLS.bind("max pool size: {0}, current pool size: {1}, allocated count: {2}", getMaxPoolSize(), getCurrentPoolSize(), getAllocatedCount()));
		}
		super.apply(new VoidFunction() {
			public void value(Object o) throws InternalRepositoryException{
				IJazzConnection c = (IJazzConnection) o;
				// Only connections idle at least getIdleTime() are validated; each one found
				// closed is removed from the pool and flushed through discardConnection.
				if (c.idleTime() >= getIdleTime()) {
					if (isClosed(c)) {
						getLog().info(DATABASE_CONNECTION_CLOSED);
						discardConnection(c);
					}
				}
			}
		});
	}

	public IDbProvider dbProvider() {
		return fDbProvider;
	}

	public long getIdleTime() {
		return fConnectionIdleTime;
	}

	public void setIdleTime(long ms) {
		fConnectionIdleTime = ms;
	}
}
