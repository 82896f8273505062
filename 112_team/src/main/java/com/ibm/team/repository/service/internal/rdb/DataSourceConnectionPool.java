/*
 * Serves connections from a DataSource found by its JNDI name. Getting a connection asks the data
 * source directly, and releasing one closes it. Pooling is left to the data source, so close and
 * the idle-time methods do nothing, and getIdleTime reports 0.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jndi.IJNDIService;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DataSourceConnectionPool implements IConnectionPool {

	static final String JNDI_DS_IS_NULL_MSG = Messages.getServerString("DataSourceConnectionPool.jndiDatasourceNull"); //$NON-NLS-1$
	static final String FAILED_LOOKUP_MSG = Messages.getServerString("DataSourceConnectionPool.failedToLookup"); //$NON-NLS-1$
	static final String FAILED_DISCARD_MSG = Messages.getServerString("DataSourceConnectionPool.failedToDiscard"); //$NON-NLS-1$
	static final String FAILED_DISCARD_AFTER_ROLLBACK_MSG = Messages.getServerString("DataSourceConnectionPool.failedToDiscardAfterRollback"); //$NON-NLS-1$
	static final String FAILED_ROLLBACK_MSG = Messages.getServerString("DataSourceConnectionPool.failedToRollback"); //$NON-NLS-1$
	static final String COULD_CLOSE_MSG = Messages.getServerString("DataSourceConnectionPool.couldNotClose"); //$NON-NLS-1$
	static final String ERROR_RELEASING_MSG = Messages.getServerString("DataSourceConnectionPool.errorReleasing"); //$NON-NLS-1$

	private DataSource dataSource;
	private final String dataSourceName;
	
	/**
	 * Looks up the name once, so a later rebinding in JNDI is not picked up. A null result is
	 * reported with the name bound into the message; a NamingException is wrapped without it.
	 */
	public DataSourceConnectionPool(String dataSourceName, IJNDIService service) throws TeamRepositoryException {
		this.dataSourceName = dataSourceName;
		try {
			Context initialContext = service.getInitialContext();
			dataSource = (DataSource) initialContext.lookup(dataSourceName);
			if (dataSource == null)
				throw new TeamRepositoryException(NLS.bind(JNDI_DS_IS_NULL_MSG, dataSourceName));
		} catch (NamingException e) {
			throw new TeamRepositoryException(FAILED_LOOKUP_MSG, e);
		}
	}

	/**
	 * Tries a plain close first. If that fails, it rolls back and closes again. A rollback failure
	 * logs both the rollback error and the original close error, and nothing is thrown.
	 */
	public void discardConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			try {
				getLogger().warn(FAILED_DISCARD_MSG);
				conn.rollback();
				try {
					conn.close();
				} catch (SQLException e1) {
					getLogger().error(FAILED_DISCARD_AFTER_ROLLBACK_MSG);
				}
			} catch (SQLException e2) {
				getLogger().warn(FAILED_ROLLBACK_MSG, e2);
				getLogger().error(COULD_CLOSE_MSG, e);
			}
		}
	}

	/**
	 * SQLException is wrapped, so callers handle only TeamRepositoryException.
	 */
	public Connection getConnection() throws TeamRepositoryException {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Close errors are logged and never thrown, so callers can release inside finally blocks.
	 */
	public void releaseConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			getLogger().error(ERROR_RELEASING_MSG, e);
		}
	}

	private Logger getLogger() {
		return Logger.getLogger(DataSourceConnectionPool.class.getCanonicalName());
	}

	/**
	 * Returns the JNDI name, not a connection URL.
	 */
	public String getLoggableDatabaseLocation() {
		return dataSourceName;
	}

	public void close() {
	}

	public void checkIdleConnections(long sec) throws TeamRepositoryException {
	}

	public long getIdleTime() {
		return 0L;
	}
	public void setIdleTime(long idleTime) {
	}

}
