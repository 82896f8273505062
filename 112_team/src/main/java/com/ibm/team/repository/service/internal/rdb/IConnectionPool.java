package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * Connections come from getConnection and must be returned through exactly one of
 * releaseConnection or discardConnection.
 */
public interface IConnectionPool {
	/**
	 * get a connection from the pool
	 * @return java.sql.Connection
	 */
    public Connection getConnection() throws TeamRepositoryException;

    /**
     * put a connection back into the pool when done
     * @param c
     */
    public void releaseConnection(Connection c);

    
    /**
     * When there are failures with a connection, take it out of
     * circulation so it cannot be handed out again
     * @param c
     */
    public void discardConnection(Connection c) throws InternalRepositoryException;
    
    /**
     * method to get a key that can be used for a log message for connection context
     */
    public String getLoggableDatabaseLocation();
    
    /**
     * Close all connections
     */
    public void close();
    
    /**
     * check the idle connections for those that are beyond the idle limit and close them
     * @param idleTimeSec 
     * @throws TeamRepositoryException 
     */
	public void checkIdleConnections(long idleTimeSec) throws TeamRepositoryException;

	/**
	 * @return idle threshold
	 */
	public long getIdleTime();

	/**
	 * set the idle threshold in ms
	 * @param ms
	 */
	public void setIdleTime(long ms);
}
