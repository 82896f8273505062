package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.InListValueTempTableManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Cursor over a query that builds each row as an Object array typed by the given output codes. A
 * null current row means not started; an empty array means finished.
 */
public class QueryFetchRows extends FetchRows implements AutoCloseable {
	
    static final String ERROR_IN_NEXT = Messages.getServerString("QueryFetchRows.errorInNExt");
    static final String ERROR_PREPARING_QUERY = Messages.getServerString("QueryFetchRows.errorPreparingQuery"); //$NON-NLS-1$

    private final int[]            fOutputTypes;
    private final int              fMaxRows;
    private final IDbProvider      fDbProvider;
    private final InListValueTempTableManager fTempTableManager;
    private final Connection       fConnection;
    private Object []              fCurrentRow;
    
    private int maxRows() {
        return fMaxRows;
    }
    
    private void currentRow(Object [] o) {
        fCurrentRow = o;
    }
    
    protected IDbProvider dbProvider() {
        return fDbProvider;
    }

    public Object[] currentRow() {
    	return fCurrentRow;
    }
    
    public QueryFetchRows(Connection c, String sqlQuery, int[] parmTypes,
            Object[] parameters, int[] outputTypes, IDbProvider p) throws SQLException {
    	// maxRows 0 and maxQueryTime -1 are passed on to the superclass with no temp-table
    	// manager.
    	this(c, sqlQuery, parmTypes, parameters, outputTypes, p, 0, null, -1);
    }

    /**
     * @param c a connection from which to get the query statement and cursor from.
     * @param sqlQuery the query text
     * @param parmTypes the types of the inputs
     * @param parameters the values suitable for binding into the query.
     * @param outputTypes the output types for each column in the result set.
     * @param p database provider for the connection {@code c}.
     * @param maxRows the maximum number of rows to fetch.
     * @param tempTableManager an object that created temporary tables during the query preparation and that must be cleaned up when the resources are closed.
     * @param maxQueryTime maximum time to run the query.
     * @throws SQLException
     */
    public QueryFetchRows (Connection c, String sqlQuery, int[] parmTypes,
            Object[] parameters, int[] outputTypes, IDbProvider p, int maxRows, InListValueTempTableManager tempTableManager, int maxQueryTime) throws SQLException {
        super(c, sqlQuery, parmTypes, parameters, maxQueryTime);
        fOutputTypes = outputTypes;
        fMaxRows = maxRows;
        fDbProvider = p;
		fConnection = c;
		fTempTableManager = tempTableManager;
    }
    
	/**
	 * Superclass resources go first, then any temp tables the query needed are dropped on the same
	 * connection.
	 */
	public void closeResources() throws InternalRepositoryException {
		super.closeResources();
		if (fTempTableManager != null) {
			try {
				fTempTableManager.drop(fConnection);
			} catch (TeamRepositoryException e) {
				throw new InternalRepositoryException("The temp tables associated with the query could not be cleaned up.", e);
			}
		}
	}

    /**
     * Same as {@link #closeResources()}, so a fetcher can be used in a try-with-resources statement.
     */
    public void close() throws InternalRepositoryException {
        closeResources();
    }

    public boolean next() throws InternalRepositoryException {
    	// The query runs lazily on the first call, with the row cap applied just before it runs.
    	if (resultSet() == null) {
    		setMaxRows(maxRows());
    		executeQuery();
    	}
    	try {
    		boolean result = resultSet().next();
			if (result) {
    			processRow();
    			incrRowNumber();
    		} else {
    			// The empty array marks the end, which hasFinished checks for; resources close at
    			// once.
    			currentRow(new Object [] {});
    			closeResources();
    		}
    		return result;
    	} catch (SQLException e) {
    		throw new InternalRepositoryException(generateMsg(ERROR_IN_NEXT), e);
    	}
    }

    protected boolean isTimestamp(int i) throws SQLException {
        // output type code 3 marks a timestamp column
        if (fOutputTypes[i - 1] == 3)
            return true;
        return super.isTimestamp(i);
    }

    /**
     * The checks run in order, so a column that is both CLOB and string is read as a plain string
     * without provider conversion.
     */
    protected void processRow() throws SQLException {
        Object[] row = new Object[fOutputTypes.length];
        for (int i = 0; i < fOutputTypes.length; i++) {
            int colIndex = i + 1;
            if (isClob(colIndex)) row[i] = getString(colIndex);
            else if (isTimestamp(colIndex)) row[i] = getTimestamp(colIndex);
            else if (isString(colIndex)) row[i] = dbProvider().convertOutputStringData(getString(colIndex));
            else row[i] = getObject(colIndex);
        }
        currentRow(row);
    }

    /**
     * Returns nothing once finished. If a row was already read with next, it is kept as the first
     * element so no row is lost. Resources close even on error.
     */
    public List<Object []> allData() throws InternalRepositoryException {
    	if (hasFinished()) return Collections.emptyList();
    	List<Object []> results = new LinkedList<Object []>();
    	try {
    		if (hasStarted()) results.add(currentRow());
    		while (next()) results.add(currentRow());
    		return results;
    	} finally {
    		closeResources();
    	}	
    }
    
    public boolean hasFinished() {
    	if (currentRow() != null && currentRow().length == 0) return true;
    	return false;
    }
    
    public boolean hasStarted() {
    	if (currentRow() != null) return true;
    	return false;
    }

}
