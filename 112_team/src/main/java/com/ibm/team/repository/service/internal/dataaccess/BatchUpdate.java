package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.DbUtil;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class used to do updates in batches.
 * 
 */
public abstract class BatchUpdate {

	static Log logger = LogFactory.getLog(BatchUpdate.class);

    /**
     * These message templates are loaded once when the class is initialized and are shared by
     * every subclass.
     */
    static final String BATCH_UPDATE_EXPECTED_ONE_ROW_MSG =  
        Messages.getServerString("BatchUpdate.expectedOneRow");
    static final String BATCH_UPDATE_MISMATCH_MSG = 
        Messages.getServerString("BatchUpdate.mismatchOfBatchsAndResults");
    static final String BATCH_UPDATE_EXCEPTION_MSG = 
        Messages.getServerString("BatchUpdate.errorProcessingStatements");
    static final String SQLEXCEPTION_MSG = 
        Messages.getServerString("BatchUpdate.sqlExceptionProcessingStatement");
    
    /**
     * Set the parameters for the prepared statement
     * 
     * @param ps prepared statement to use
     * @param object  object used to get parameters 
     * @param ndx index of parameter set in the batch
     * @throws SQLException
     */
    public abstract void setParams(PreparedStatement ps, Object object, int ndx) throws SQLException;
    
    /**
     * Result from update of each object must be exactly one.
     * 
     * @return true  if the result must be exactly one.  Default is false. 
     */
    public boolean resultMustBe1() {
    	// Subclasses override this to make checkResult reject any row count other than one.
    	return false;
    }
    
    /**
     * THis method is called to check the result and can be overriden 
     * if more complicated checking is needed.
     * 
     * @param result  result value for the operation
     * @param arg the object used to generate the batch operations
     * @throws InternalRepositoryException 
     */
    public void checkResult(int result, Object arg, int ndx, String stmt) throws InternalRepositoryException {
    	/* Result can be -2 (SUCCESS_NO_INFO) if the underlying JDBC does not provide a row count for 
    	 * batch updates
    	 */
        if (resultMustBe1() && result != 1 &&
        		result != -2) {
        	
        	// -2 is Statement.SUCCESS_NO_INFO, so a driver that reports no counts still passes.
        	// Counts such as 0 or 3 are rejected.
        	throw new InternalRepositoryException(NLS.bind(BATCH_UPDATE_EXPECTED_ONE_ROW_MSG, 
                    Integer.valueOf(result), stmt));
        }
    }
    /**
     * Execute the sql statement as a batch update
     * 
     * @param sql  sql to execute
     * @param args  array of objects used to get parameters
     * @return results for each execution
     * @throws InternalRepositoryException 
     */
    public int[] execute(Connection conn, String sql, Object args[]) throws InternalRepositoryException {
        PreparedStatement ps = null;
        int results[] = null;
        try {
            ps = conn.prepareStatement(sql);
            IDbProvider dbProvider = BatchingRowReceiver.getDbProvider(conn);
            
        	// If the database does not support batch update then we will not use it
        	boolean supportsBatchUpdates = dbProvider.supportsBatchUpdatesWithRowCounts(conn);
            // Only the row-by-row path needs its own array. The batch path takes the array
            // returned by executeBatch instead.
            if (!supportsBatchUpdates) {
            	results = new int[args.length];
            }
            for (int ndx=0; ndx<args.length; ++ndx) {
                Object arg = args[ndx];
                this.setParams(ps, arg, ndx);
                if (supportsBatchUpdates) {
                	ps.addBatch();
                } else {
                	// The provider runs each update one at a time, so results[ndx] always pairs
                	// with args[ndx].
                	results[ndx] = dbProvider.executeUpdate(ps);
                }
            }
            if (supportsBatchUpdates) {
            	results = ps.executeBatch();
            	// The check loop below reads results[ndx] for every arg. A shorter array would
            	// fail there with an index error instead of this message.
            	if (results.length != args.length) {
            		throw new InternalRepositoryException(NLS.bind(BATCH_UPDATE_MISMATCH_MSG, 
	                    		Integer.valueOf(args.length), Integer.valueOf(results.length)));
            	}
            }
            //check result
            for (int ndx=0; ndx<args.length; ++ndx) {
            	Object arg = args[ndx];
                checkResult(results[ndx], arg, ndx, sql);
            }
            // Nulling ps after close keeps the finally block from closing it a second time.
            ps.close();
            ps = null;
            return results;
        } catch (BatchUpdateException buex) {
        	// BatchUpdateException extends SQLException, so it must be caught first. This handler
        	// also logs the batch failure at debug level before rethrowing.
        	String msg = DbUtil.sqlExceptionString(buex);
        	msg =  NLS.bind(BATCH_UPDATE_EXCEPTION_MSG, sql, msg);
        	logger.debug(msg, buex);
            throw new InternalRepositoryException(msg, buex);
        } catch (SQLException ex) {
            String msg = DbUtil.sqlExceptionString(ex);
        	throw new InternalRepositoryException(NLS.bind(SQLEXCEPTION_MSG, sql, msg), ex);
        } finally {
            // Reached with ps set only when an exception escaped. A failure to close is swallowed
            // so it does not replace that exception.
            if (ps != null) {
            	try {
            		ps.close();
            		ps = null;
            	} catch (SQLException ex) {
                    //don't override any exceptions that might be occurring
            		//just allow garbage collector to deal with it! 
                }
            }
        }
    }

}
