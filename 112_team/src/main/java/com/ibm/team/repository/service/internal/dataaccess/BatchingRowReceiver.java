package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.util.SqlExceptionUtils;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * IRowReceiver implementation for batching JDBC statements.
 * 
 * BatchingRowReceiver logically collects rows for an early update,
 * early delete, insert, update or delete. The rows are executed in
 * phases: first the early updates, then the early deletes, then the
 * inserts, then the updates and finally the deletes. Within a phase
 * the rows are grouped by SQL statement. Deletes are additionally
 * sorted by depth, so that the deeper (cascaded) deletes are executed
 * before the outer ones.
 * 
 * The executeBatch method bundles the rows received, using
 * Key compareTo and the TreeMap. Each row can be marked
 * as skipRow or doNotBatch, within executeBatch, individual rows
 * may not be batched and logically collected Row objects 
 * may be ignored.
 * 
 * BatchingRowReceiver can be used for only one transaction.
 * 
 */
public class BatchingRowReceiver implements IRowReceiver
{
    static final String FAILED_PREPARE_STMT_MSG = 
        Messages.getServerString("BatchingRowReceiver.failedPrepareStatement");
    static final String CLOSING_STMT_MSG = 
        Messages.getServerString("BatchingRowReceiver.closingStatement");
    static final String FAILED_TO_ADD_TO_BATCH_MSG =
        Messages.getServerString("BatchingRowReceiver.failedToAddToBatch");
    static final String EXECUTE_BATCH_FAILED_WITH_LEN_MSG =
        Messages.getServerString("BatchingRowReceiver.executeBatchFailedResults");
    static final String EXECUTE_BATCH_FAILED_MSG = 
        Messages.getServerString("BatchingRowReceiver.executeBatchFailed");
    static final String CLASS =  
        "\nClass: ";//NOT NLS
    static final String ITEM_HANDLE =  
        "\nItem Handle: ";//NOT NLS
    static final String BATCHING_ROW_RECIEVER = 
        "BatchingRowReceiver$Key(";//NOT NLS
    static final String PHASE = 
        "phase: ";//NOT NLS
    static final String DEPTH = 
        ", depth: ";//NOT NLS
    static final String COMMA_SPACE = 
        ", ";//NOT NLS
    static final String DOUBLE_QUOTE = 
        "\"";//NOT NLS
    static final String CLOSE_PAREN = 
        ")";//NOT NLS
    static final String BATCHING_ROW_RECIEVER_ROWS = 
        "BatchingRowReceiver(Rows:";//NOT NLS
    static final String NL = 
        "\n";//NOT NLS
    static final String TAB = 
        "\t";//NOT NLS

    /**
     * If true, execute each statement immediately.
     * Otherwise the statements are executed at the point when
     * execute is called.
     * 
     * The initial value is read from a repository service
     * property. This can be used to quickly debug code paths.
     */
    private boolean immediateMode = getConfiguredImmediateMode();
    
    /**
     * Guards the one-time refresh of txnTimestamp to the time service clock on the first statement
     * actually executed.
     */
    private boolean haveExecuted = false;
    
    /**
     * The connection used by this row receiver.
     */
    private final Connection conn;
    
    /**
     * Set of updates which may need to be executed as a batch 
     * along with their SQL statements.
     * 
     * This is collected as the data structure is walked for
     * an early update, insert, update, or delete.
     * 
     * This is executed when the execute() method is called.
     */
    private TreeMap<Key, List<IRow>> allRows = new TreeMap<Key, List<IRow>>();
    
    /**
     * Key for the lists, used to compare rows to eventually
     * write in each list. Statements in different lists may 
     * be collected into a batch, but the order of the 
     * execution and validateResult processing is maintained 
     * by phase and sql. 
     * 
     * Each set must have a unique SQL 
     * statement or else there is collision in the TreeMap. 
     */
    private static class Key implements Comparable {
        final int phase;
        final int depth; //only for delete to ensure that the cascaded deletes go first
        final String sql;
        public Key(int phase, int depth, String sql) {
            this.phase = phase;
            this.depth = depth;
            this.sql = sql;
        }
        /**
         * Defines an intelligent order for the keys found in the 
         * TreeMap such that the phases are always in the same order
         * and for deletes, sorted by depth with the deeper deletes
         * earlier in the set.
         * 
         * This method only returns equality if all three fields are
         * identical. Thus, the method is consistent
         * with equals
         */
        public int compareTo(Object o) {
            Key that = (Key) o;
            // Phases are the small constants 1 to 5, so the subtraction orders them directly.
            int result = this.phase - that.phase;
            if (result != 0) {
                return result;
            }
            // The negation sorts deeper keys first. With depth 3 and depth 1 in the same phase,
            // depth 3 runs before depth 1.
            result = -(this.depth - that.depth);
            if (result != 0) {
                return result;
            }
            // Rows sharing phase and depth are grouped by their exact (rewritten) SQL text. Each
            // distinct statement gets its own list.
            result = this.sql.compareTo(that.sql);
            if (result != 0) {
                return result;
            }
            return 0;
        }
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer(BATCHING_ROW_RECIEVER);
            sb.append(PHASE).append(phase);
            sb.append(DEPTH).append(depth);
            sb.append(COMMA_SPACE);
            sb.append(DOUBLE_QUOTE).append(sql).append(DOUBLE_QUOTE);
            sb.append(CLOSE_PAREN);
            return sb.toString();
        }
    }
    /**
     * The phase constants controlling the output order
     * to the DB. 
     */
    private static final int EARLY_UPDATE_PHASE = 1;
    private static final int EARLY_DELETE_PHASE = 2;
    private static final int INSERT_PHASE = 3;
    private static final int UPDATE_PHASE = 4;
    private static final int DELETE_PHASE = 5;

    
    private final MediatorDependencies dependencies;

    private final Timestamp txnTimestamp;


	private final boolean supportsBatchUpdates;
    /**
     * @param conn
     */
    public BatchingRowReceiver(Connection conn, MediatorDependencies dependencies) throws InternalRepositoryException {
        this.conn = conn;
        this.dependencies = dependencies;
        // This provisional value is overwritten in place on first execution. Callers holding the
        // object from transactionTime see the later time.
        this.txnTimestamp = new Timestamp(System.currentTimeMillis());
        try {
        	// Batch support is read once per receiver and applies to every statement it executes.
        	this.supportsBatchUpdates = getDbProvider(conn).supportsBatchUpdatesWithRowCounts(conn);
		} catch (SQLException e) {
			throw new InternalRepositoryException(e);
		}
    }

    /**
     * Execute batch code with immediateMode set 
     * externally.
     */
    public BatchingRowReceiver(Connection conn, MediatorDependencies dependencies, boolean immediateMode) throws InternalRepositoryException {
    	this(conn, dependencies);
        // This replaces the value the field initializer read from the service property.
        this.immediateMode = immediateMode;
    }

    public void validateConnection(Connection c) 
        throws InternalRepositoryException    
    {
        // Identity comparison: an equal but different Connection object is rejected.
        if (c != this.conn) {
            throw new InternalRepositoryException("The wrong connection is being used."); //$NON-NLS-1$
        }
    }

    
    /**
     * If immediateMode is on, just execute the row.
     * 
     * @param row
     * @return True if the row was executed, false
     *          if it needs to be saved for later.
     * @throws TeamRepositoryException 
     */
    private boolean isImmediate(IRow row) throws TeamRepositoryException
    {
        if (!immediateMode) {
            return false;
        }
        
        String stmt = row.getSQL();
        if (row.needsRewrite())
        {
            // The rewrite must match the one in receiveRow so the statement text is the same in
            // both paths.
            stmt = dependencies.getQueryRewriter().rewriteQuery(stmt);
        }
        List<IRow> rows = new ArrayList<IRow>(1);
        rows.add(row);
        executeBatch(stmt, rows);
        return true;
    }
    
    
    /**
     * Receive the row, looking up any pre-existing IRows for that 
     * phase and sql statement and adding it in, with a rewrite if 
     * necessary.
     * 
     * Do not receive the row until the isImmediate check
     * is completed.
     * 
     * @param row
     * @param phase
     * @param depth
     * @throws TeamRepositoryException 
     */
    private void receiveRow(IRow row, int phase, int depth) throws TeamRepositoryException {
        // In immediate mode the row never enters allRows, so phase and depth ordering do not
        // apply. Rows run in the order they arrive.
        if (isImmediate(row)) {
            return;
        }
        
        String sql = row.getSQL();
        if (row.needsRewrite())
        {
            sql = dependencies.getQueryRewriter().rewriteQuery(sql);
        }
        // The same SQL at a different phase or depth gets a separate key and list.
        Key key = new Key(phase, depth, sql);
        List<IRow> rows = allRows.get(key);
        if (rows == null) {
            rows = new LinkedList<IRow>(); //use linked list for quick insert and processing of result
            allRows.put(key, rows);
        }
        rows.add(row);
    }

    public void receiveEarlyUpdate(IRow row) throws TeamRepositoryException
    {
        receiveRow(row, EARLY_UPDATE_PHASE, 0);
    }

    public void receiveInsert(IRow row) throws TeamRepositoryException
    {
        receiveRow(row, INSERT_PHASE, 0);
    }

    public void receiveUpdate(IRow row) throws TeamRepositoryException
    {
        receiveRow(row, UPDATE_PHASE, 0);
    }    

    public void receiveDelete(IRow row, int depth, boolean isPartOfUpdate) throws TeamRepositoryException 
    {
        // A delete that is part of an update runs in the early delete phase, before any inserts. A
        // plain delete runs after all updates.
        int phase = isPartOfUpdate ? EARLY_DELETE_PHASE : DELETE_PHASE;
        receiveRow(row, phase, depth);
    }
        
    /**
     * Execute all the statements in order with proper batching.
     * 
     * Should be done with a single connection.
     * 
     * @throws TeamRepositoryException 
     */
    public void execute() throws TeamRepositoryException {
        // The map is swapped out before iterating. Rows received while this runs go into the fresh
        // map and are not executed by this call.
        TreeMap<Key, List<IRow>> rowsToExecute = allRows;
        allRows = new TreeMap<Key, List<IRow>>();
        Key key = null;
        String stmt = null;
        for (Map.Entry<Key, List<IRow>> entry : rowsToExecute.entrySet()) {
            key = entry.getKey();
            stmt = key.sql;
            List<IRow> rows = entry.getValue();
            executeBatch(stmt, rows);
        }
    }
    
    /**
     * Execute the batch.
     * 
     * sql compatible with PreparedStatement.
     * rows list of all the objects which can set parameters
     * @throws TeamRepositoryException 
     */
    private void executeBatch(String sql, List<IRow> rows)
            throws TeamRepositoryException {
        // Batching is off for the whole list when the provider lacks row-count support or when any
        // remaining row asks for it.
        boolean doNotBatch = !supportsBatchUpdates;
        
        //step 1: remove all the rows which don't need to be executed
        Iterator<IRow> iter = rows.iterator();
        while (iter.hasNext()) {
            IRow row = iter.next();
            if (row.skipRow()) {
                // This removes from the caller's list. Later steps index the list directly and
                // rely on skipped rows being gone.
                iter.remove();
            } else {
                doNotBatch |= row.doNotBatch();
            }
        }
        //step 2: if there are no rows to execute at this phase, skip executing any SQL statements
        if (rows.isEmpty()) {
            return;
        }
        //step 3: set the timestamp the first time we actually execute a statement
        if (!haveExecuted) {
            // The transaction time comes from the time service, not the system clock used in the
            // constructor.
            long currentTimeMillis = dependencies.getTimeService().getCurrentTimeMillis();
            txnTimestamp.setTime(currentTimeMillis);
            haveExecuted = true;
        }

        IRow firstRow = rows.get(0);
        PreparedStatement ps = null;
        //step 4: use firstRow for exceptions if can't prepare the statement.
        try {
            ps = conn.prepareStatement(sql);
        } catch (SQLException ex) {
            throw createIRE(FAILED_PREPARE_STMT_MSG, sql, firstRow, ex);
        }
        try {
            //step 5: execute the rows - each row will skip the validateResult 
            // if it does not execute properly
            if (!doNotBatch && rows.size() > 1) {
                jdbcSupportedBatch(rows, sql, ps);
            } else {
                simulatedBatch(rows, sql, ps);
            }
            //step 6: close the statement - use firstRow for exceptions
            // if there is an error on close.
            try {
                ps.close();
                ps = null;
            } catch (SQLException ex) {
                throw createIRE(CLOSING_STMT_MSG, sql, firstRow, ex);
            }
        } finally {
            if (ps != null) {
            	try {
            		ps.close();
            		ps = null;
            	}
            	catch (SQLException ex) {
                    //don't override any exceptions that might be occurring
            		//just allow garbage collector to deal with it! 
                }
            }
        }
    }
    /**
     * Maximum batch size.
     */
    private final int MAX_BATCH_SIZE = 512;
    
    /**
     * Use JDBC's support for batch update to process updates.
     * 
     * Batch size is limited to MAX_BATCH_SIZE. 
     * 
     * Caller is responsible for cleaning up ps.
     * 
     * @param rows
     * @param sql
     * @param ps
     * @throws TeamRepositoryException 
     */
    public void jdbcSupportedBatch(List<IRow> rows, String sql, PreparedStatement ps) throws TeamRepositoryException
    {
        // firstRow is only used to give context to exceptions that cannot be tied to a specific
        // row.
        IRow firstRow = rows.get(0);
        // Rows go in chunks of at most MAX_BATCH_SIZE. For example, 1100 rows run as 512, 512 and
        // 76.
        int start = 0;
        do {
            int ndx = start;
            Iterator<IRow> iter = rows.listIterator(ndx);
            while (iter.hasNext()) {
                IRow row = iter.next();
                // Rows skipped at this point are removed, so list positions stay aligned with the
                // positions in the update-count array.
                if (row.skipRow()) {
                    iter.remove();
                } else {
                    row.setParameters(ps);
                    try {
                        ps.addBatch();
                    } catch (SQLException ex) {
                        // ndx is the row's position within the list, not within the current chunk.
                        throw createIRE(NLS.bind(FAILED_TO_ADD_TO_BATCH_MSG, 
                                Integer.valueOf(ndx)),
                            sql, firstRow, ex);
                    }
                    ++ndx;
                    if ((ndx-start) == MAX_BATCH_SIZE) {
                        break;
                    }
                }
            }
            int[] results;
            
            try {
                results = ps.executeBatch();
            } catch (BatchUpdateException ex) {
                /*
                 * Different vendors implement different things.
                 * Oracle allows execution and continues, DB2
                 * stops batch execution. What this does is allow
                 * the current row handler to handle the exception.
                 * - For an update, this allows the version column to be correctly
                 *     updated on throw DuplicateIdException.
                 * - For delete or insert, this throws out the pkey in the exception
                 */
                int[] results1 = ex.getUpdateCounts();
                IRow row = firstRow;
                // A driver that stops at the failure returns counts only for the rows before it.
                // That makes start plus the count length the position of the failing row. If that
                // position is past the end, firstRow is reported instead.
                ndx = start + results1.length;
                if (ndx < rows.size())
                {
                    row = rows.get(ndx);
                    // The row's handler may throw its own exception first. Otherwise the generic
                    // exception below is thrown.
                    row.handleExecuteException(ex, this);
                }
                throw createIRE(NLS.bind(EXECUTE_BATCH_FAILED_WITH_LEN_MSG, 
                        Integer.valueOf(results1.length)),
                    sql, row, ex);
            } catch (SQLException ex) {
                throw createIRE(EXECUTE_BATCH_FAILED_MSG, sql, firstRow, ex);
            }
            // The number of rows added to this chunk, which is also the expected length of
            // results.
            int cnt = ndx - start;
            iter = rows.listIterator(start);
            // results is indexed from 0 within the chunk, while the iterator starts at start in
            // the list.
            for (ndx=0; ndx<cnt; ++ndx) {
                IRow row = iter.next();
                int count = results[ndx];
                row.validateResult(count);
            }
            // The loop ends once every remaining row has been processed, with start equal to the
            // list size.
            start += cnt;
        } while (start != rows.size());
    }
    
    /**
     * Simulate the effect of batch when JDBC does not support batch.
     * 
     * Caller is responsible for cleaning up ps.
     * 
     * @param rows
     * @param sql
     * @param ps
     * @throws TeamRepositoryException 
     */
    private void simulatedBatch(List<IRow> rows, String sql, PreparedStatement ps) 
        throws TeamRepositoryException
    {
        Iterator<IRow> iter = rows.iterator();

        IDbProvider dbProvider = getDbProvider(conn);
        
        // When this is true, every row after the first gets a freshly prepared statement. The
        // first row uses the statement the caller prepared.
        boolean closeAfterUse = dbProvider.closePreparedStatementAfterEachExecuteUpdate();
        
        boolean firstTime = true;
        while (iter.hasNext()) {
            IRow row = iter.next();
            if (!row.skipRow()) {
                if (closeAfterUse) {
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        try {
                            ps = conn.prepareStatement(sql);
                        } catch (SQLException ex) {
                            // A prepare failure is passed to the row's handler, not thrown
                            // directly.
                            row.handleExecuteException(ex, this);
                        }
                    }
                }
                try
                {
                    try {
                        row.setParameters(ps);
                        int count = dbProvider.executeUpdate(ps);
                        row.validateResult(count);
                    } finally {
                        if (closeAfterUse) {
                            // JDBC treats closing an already closed statement as a no-op, so the
                            // caller's later close of its own reference does no harm.
                            ps.close();
                        }
                    }
                } catch (SQLException ex) {
                    // Only SQLExceptions go to the row handler. Exceptions thrown by
                    // validateResult propagate unchanged.
                    row.handleExecuteException(ex, this);
                }
            }
        }
    }
    
    /**
     * createIRE provides a simple way for methods involving setting
     * parameters and executing to provide pretty printing for exceptions
     * 
     * @param msg
     * @param sql
     * @param row
     * @param connection 
     * @param ex
     * 
     * @return InternalRepositoryException
     */
    public static InternalRepositoryException createIRE(
        String msg,
        String sql,
        IRow row,
        Connection connection,
        SQLException ex)
    {
            StringBuffer buf = new StringBuffer(msg);
            IDbProvider provider = getDbProvider(connection);
            buf.append(SqlExceptionUtils.getExceptionString(
                    ex, connection, provider, sql));
            // The row's class, and its handle when present, are added to the message to identify
            // the row that failed.
            buf.append(CLASS).append(row.getClass().getName());
            if (row.getHandle() != null) {
                buf.append(ITEM_HANDLE).append(row.getHandle());
            }
            InternalRepositoryException ex2 = new InternalRepositoryException(buf.toString(), ex);
            // The handle is also attached as exception data, so callers can read it without
            // parsing the message.
            ex2.setData(row.getHandle());
            return ex2;
    }
    
    /**
     * createIRE provides a simple way for methods involving setting
     * parameters and executing to provide pretty printing for exceptions
     * 
     * @param msg
     * @param sql
     * @param row
     * @param ex
     * 
     * @return InternalRepositoryException
     */
    public InternalRepositoryException createIRE(
        String msg,
        String sql,
        IRow row,
        SQLException ex)
    {
        return createIRE(msg, sql, row, this.conn, ex);
    }
    
    
    /**
     * Get the db provider of the current repository database.
     * 
     * @param connection  - not used for the lookup. 
     * @return IDbProvider
     */
     static IDbProvider getDbProvider(Connection connection) {
         // The connection argument is ignored. The provider always comes from the current
         // repository database.
         return RepositoryDatabase.getCurrentDatabase().getDbProvider();
     }

     
    public Timestamp transactionTime() {
        return txnTimestamp;
    }

    private static boolean getConfiguredImmediateMode()
    {
        // When the property is not set, immediate mode depends on the default of
        // getBooleanProperty.
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.immediateMode");
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(BATCHING_ROW_RECIEVER_ROWS);
        // This lists only the keys not yet executed, because execute swaps allRows for an empty
        // map.
        Iterator iter = allRows.keySet().iterator();
        while (iter.hasNext()) {
            sb.append(NL).append(TAB).append(iter.next());
        }
        return sb.toString();
    }
}
