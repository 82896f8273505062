/*
 * Receives database requests as serialized request beans through a named service node and answers
 * each with a serialized result bean. The constructor obtains a JDBC connection and a statement,
 * using one static connection shared by all instances for the "jet" tag. When asked, it also
 * creates the service node, and only a successful creation marks the server ready. Each command
 * flows from CommandReceived to dbAccessRequestHandler, which dispatches on the request's access
 * type to RunDbExclusive for updates, queries, batch updates and table checks, then records a
 * numeric return code and any error text in the result. The task-server callbacks check the
 * readiness flag first; run parks the serving thread on a monitor until serverDeactivate and
 * terminate close the node, release database resources and clear serverActive under notification.
 */
package com.ibm.rdm.dbaccess;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dbaccess.bean.DbAccessRequestBean;
import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.dbaccess.exception.DbAccessException;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.engine.TWGTaskServer;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This server provides services to applications with their database
 * request and result handled via passing object(s).
 * <ul>
 * The general supported requests include following:
 * <pre>
 * 1. Database Table creation                 (DB_ACCESS_TYPE_CREATE_TABLE)
 * eg. "CREATE TABLE " + tableNamePrefix +"student" + " (name VARCHAR(20) NOT NULL, age INTEGER NOT NULL)"
 *
 * 2. Database Table drop                     (DB_ACCESS_TYPE_DROP_TABLE)
 * eg. "DROP TABLE " + tableNamePrefix +"student";
 *
 * 3. Add a row to a table                  (DB_ACCESS_TYPE_UPDATE)
 * eg. String stmt = "INSERT INTO " + tableNamePrefix +"student"
 *                 + " VALUES('Sample', 35)";
 * 
 * 4. Batch operation                               (DB_ACCESS_TYPE_BATCH_UPDATE)
 * eg. several INSERT statements passed as sqlBatchStatements
 * 
 * 5. Table verification                    (DB_ACCESS_TYPE_TABLE_VERIFICATION)
 * eg. String stdtablename = "student";
 *
 * 6. Query from table                    (DB_ACCESS_TYPE_QUERY)
 * eg. String sqlStatement = "SELECT * FROM " + tableNamePrefix + "student";
 * </pre>
 * </ul>
 * @see DbAccessRequestBean @see DbAccessResultBean
 */
public class DbAccessServer implements TWGTaskServer
{

    // for the service node to receive request
    private static DbAccessServerServiceNode sn  = null;

    /**
     * Assigned in init just before the node is constructed with it; otherwise read only for trace
     * and error messages.
     */
    private static String snName  = null;

    // for server readiness
    private static boolean serverReady = false;

    /**
     * Passed as the wait argument to JdbcConnection.getConnection on both the shared and the
     * pooled path.
     */
    private static final int WAIT_TIME = 600000;

    /**
     * Pool key passed to getConnection and freeConnection. Because it is the constant "jet",
     * DB_TAG.equalsIgnoreCase("jet") is always true: the constructor takes the shared-connection
     * branch and releaseConnection skips its body.
     */
    private static final String DB_TAG = "jet";

    /**
     * Static, so the connection obtained by the first call to getSingletonConnection is shared by
     * every DbAccessServer instance in the class loader.
     */
    private static Connection conn = null;

    /**
     * Lazily obtains the shared connection: the first call asks the pool and caches the result in
     * the static field, and later calls return the cached connection without touching the pool. If
     * getConnection yields null, conn stays null and the next call asks again.
     */
    private final Connection getSingletonConnection()
    {
        if (conn == null)
        {
            // jdbcConnection is set only on the instance that actually performs the lookup. Later
            // instances that reuse the cached conn keep jdbcConnection null, so their
            // releaseConnectionToPool drops the reference without calling freeConnection.
            jdbcConnection = JdbcConnection.getInstance();
            conn = jdbcConnection.getConnection(DB_TAG, WAIT_TIME);
        }

        return conn;
    }

    /**
     * Creates and registers the service node. serverReady becomes true only when the node
     * constructor succeeds and Create() returns true. Every failure is logged, not rethrown, and
     * leaves serverReady false, so serverActivate, subtaskActivate and run all return early.
     */
    private final void init() throws DbAccessException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.init()");
        }

        try
        {
            snName = "RDMDbAccessServer";

            // Passes this so the node's CommandReceived routes every recognized request to
            // dbAccessRequestHandler on this instance.
            sn = new DbAccessServerServiceNode(this, snName);

            if (sn != null && sn.Create())
            {
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- service node(" + snName + ") created");
                }
                // serverReady is static, so once any instance's node has been created the flag is
                // true for all instances; nothing in this class sets it back to false.
                serverReady = true;
            }
            else
            {
                RdmDebug.error("-- service node(" + snName + ") not created");
            }
        }
        catch (ServiceNodeException e)
        {
            RdmDebug.error("-- ServiceNodeException: " + e.getMessage());
        }
        catch (Exception e)
        {
            RdmDebug.error("-- Exception " + e.getMessage());
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.debugH("-- DbAccessServer readiness: " + (serverReady ? "true" : "false"));
            RdmDebug.exitH("DbAccessServer.init()");
        }
    }

    /**
     * Closes the result set, then the statement, then returns the connection, releasing dependents
     * before the connection they come from. terminate calls it directly, in addition to the
     * garbage collector. A DbAccessException from closing the result set or statement is logged
     * and skips the remaining steps.
     */
    protected void finalize()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.finalize()");
        }

        try
        {
            closeResultSet();
            closeStatement();
            releaseConnectionToPool();
        }
        catch (DbAccessException e)
        {
            RdmDebug.error("-- DbAccessException raised: " + e.getMessage());
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.finalize()");
        }
    }

    /**
     * Public release hook. With the shared "jet" connection it only traces, leaving the result
     * set, statement and shared connection open for the next request.
     */
    public void releaseConnection()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.releaseConnection()");
        }

        // the shared singleton connection is kept open
        if (!DB_TAG.equalsIgnoreCase("jet"))
        {
            try
            {
                closeResultSet();
                closeStatement();
                releaseConnectionToPool();
            }
            catch (DbAccessException e)
            {
                RdmDebug.error("-- DbAccessException raised: " + e.getMessage());
            }
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.releaseConnection()");
        }
    }

    /**
     * Returns false until init has created the service node, so the framework does not treat the
     * server as started; otherwise returns true with no further work.
     */
    public boolean serverActivate(TWGTask task)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.serverActivate()");
        }

        if (!serverReady)
        {
            if (TWGRas.isTraceRDM)
            {
                RdmDebug.exitH("DbAccessServer.serverActivate()");
            }
            return serverReady; // false
        }

        // the task is to carry out necessary work (if any) to be done to bring a
        // server up and ready for
        // service. this activate is typically done once at server start time.
        // there are 3 major groups of work:
        // 1. server initialization
        // 2. server specific work (e.g. resource acquisition, client/server
        // connection request etc.)
        // 3. a new subtask creation during which the run() is invoked

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.serverActivate()");
        }

        return true;
    }

    /*
     * 1. terminate subtasks (if any). 2. server specific work (eg undo
     * serverActivate() stuff) 3. server uninitialization
     */
    public void serverDeactivate()
    {
        // Stops the thread parked in run and closes the service node. terminate then closes the
        // node if it is still open, releases database resources and ends run's wait loop. The node
        // is closed inside the block below only when run has recorded its thread; otherwise
        // terminate closes it.
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.serverDeactivate()");
        }

        if (runThread != null)
        {
            try
            {
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- runThread.Interrupt");
                }

                // Copied to a local and cleared before interrupting. The interrupt alone does not
                // end run: its loop catches InterruptedException and keeps waiting while
                // serverActive is true, so the actual exit comes from terminate.
                Thread thd = runThread;
                runThread = null;
                thd.interrupt();
            }
            catch (IllegalMonitorStateException e)
            {
                RdmDebug.error("-- IllegalMonitorStateException" + e.getMessage());
            }

            if (sn != null)
            {
                try
                {
                    sn.Close();
                }
                catch (ServiceNodeException e)
                {
                    RdmDebug.error("-- ServiceNodeException: " + e.getMessage());
                }
                catch (Exception e)
                {
                    RdmDebug.error("-- Exception: " + e.getMessage());
                }
            }

            // Cleared even when Close threw, so terminate does not try to close this node a second
            // time.
            sn = null;
        }

        // the task is to release mainly the resources held by the server.
        // e.g. stopping the subtasks, freeing up the data structures etc.
        terminate();

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.serverDeactivate()");
        }

    }

    /**
     * Returns 1 to refuse the subtask when the server is not ready and 0 to accept it; run also
     * checks serverReady on its own.
     */
    public int subtaskActivate(TWGTaskActivation taskAct)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.subtaskActivate()");
        }

        if (!serverReady)
        {
            if (TWGRas.isTraceRDM)
            {
                RdmDebug.exitH("DbAccessServer.subtaskActivate()");
            }
            return 1;
        }

        // the task is to carry out work of server specific (if any) associated
        // with a new subtask.
        // This is invoked immediately after a new subtask creation but before
        // invoking the run() for the subtask.

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.subtaskActivate()");
        }

        return 0;
    }

    /**
     * Only traces; no per-subtask state is kept, so nothing needs undoing when a subtask ends.
     */
    public void subtaskDeactivate(TWGTaskActivation taskAct)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("DbAccessServer.subtaskDeactivate()");
        }

        // The task is to carry out work of server specific (if any) associated
        // with a subtask,
        // which is in a state of termination. This is invoked immediately after
        // a subtask has completed.
    }

    /**
     * Thread currently blocked in run; set when run starts waiting and read by serverDeactivate to
     * interrupt it.
     */
    private Thread runThread;

    /*
     * sit on waitobj until the server is set to terminate
     */
    public void run()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.run()");
        }

        // When init failed there is nothing to serve, so the subtask thread returns at once
        // without recording itself in runThread.
        if (!serverReady)
        {
            if (TWGRas.isTraceRDM)
            {
                RdmDebug.exitH("DbAccessServer.run()");
            }
            return;
        }

        // get a thread reference for interrupting in deactivate()
        runThread = Thread.currentThread();
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.debugH("-- runThread = " + runThread);
        }

        // sit on the holding place (typically waiting for an exit signal)
        synchronized (waitobj)
        {
            // serverActive is re-checked after every wakeup, so spurious wakeups and interrupts
            // from serverDeactivate lead back to wait. The loop ends only after terminate clears
            // serverActive and calls notifyAll.
            while (serverActive)
            {
                try
                {
                    // wait releases the waitobj monitor, which lets terminate enter its own
                    // synchronized block to notify.
                    waitobj.wait();
                }
                catch (java.lang.InterruptedException sie)
                {
                    // this was interrupted in deactivate()
                }
            }
        }

        // Cleared on exit so a later serverDeactivate finds no thread to interrupt.
        runThread = null;

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.run()");
        }
    }

    /*
     * signal run() to exit, then issuing notifyAll()
     */
    private final void terminate()
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.terminate()");
        }

        // close the service node
        try
        {
            // Closed here as well because serverDeactivate closes the node only when run recorded
            // a thread. Nulling sn afterwards prevents a second Close.
            if (sn != null)
            {
                sn.Close();
                sn = null;
            }
        }
        catch (ServiceNodeException e)
        {
            RdmDebug.error("-- ServiceNodeException: " + e.getMessage());
        }

        // close related database things
        finalize();

        // notify to stop the run()
        serverActive = false;
        // serverActive is cleared before notifyAll, so the woken run loop sees false and exits;
        // notifying first could send it back into wait.
        synchronized (waitobj)
        {
            waitobj.notifyAll();
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.terminate()");
        }
    }

    /**
     * static class DbAccessServerServiceNode serves dbAccessServer.
     */
    static class DbAccessServerServiceNode extends ServiceNode
    {
        /**
         * Owning server, fixed at construction, which receives every recognized command's request
         * bean.
         */
        final DbAccessServer dbAccessServer;

        /*
         * handling the commands received to the service node; the request bean
         * is read from the first input parameter and the result bean is added
         * as output parameter.
         */
        public boolean CommandReceived(Command cmd)
        {
            if (TWGRas.isTraceRDM)
            {
                RdmDebug.entryH("DbAccessServerServiceNode.CommandReceived()");
                RdmDebug.debugH("-- CommandCode == " + (int) cmd.CommandCode());
            }

            // Return code for the command: 8193 once a result bean is attached as output, 8194
            // when the request cannot be read, the result is null or the result cannot be
            // serialized, and 8195 for an unrecognized command code.
            long rc = 0;

            switch ((int) cmd.CommandCode())
            {
                // 16665 is the only command code handled; any other code falls to default.
                case 16665 : // requestBean
                {
                    if (TWGRas.isTraceRDM)
                    {
                        RdmDebug.debugH("-- received command is recognized.");
                    }

                    DbAccessRequestBean dbAccessRequestBean = null;
                    try
                    {
                        // The request bean must be the first input parameter. A stream,
                        // class-loading or cast failure sets 8194, and the break leaves the
                        // switch, so no handler runs and SetReturnCode still reports the failure.
                        dbAccessRequestBean = (DbAccessRequestBean)cmd.GetObjectFromInputParm(0);
                    }
                    catch (ObjectStreamException e)
                    {
                        RdmDebug.error("-- ObjectStreamException: " + e.getMessage());
                        rc = 8194L;
                        break;
                    }
                    catch (ClassNotFoundException e)
                    {
                        RdmDebug.error("-- ClassNotFoundException: " + e.getMessage());
                        rc = 8194L;
                        break;
                    }
                    catch (java.lang.ClassCastException cce)
                    {
                        RdmDebug.error("-- ClassCastException: " + cce.getMessage());
                        rc = 8194L;
                        break;
                    }

                    // Runs on the thread that delivered the command. The handler turns database
                    // failures into codes inside the result bean, so 8193 below means only that a
                    // result was produced, not that the SQL succeeded.
                    DbAccessResultBean dbAccessResultBean = dbAccessServer.dbAccessRequestHandler(dbAccessRequestBean);

                    if (dbAccessResultBean != null)
                    {
                        try
                        {
                            // Serializes the result into the command's output parameters; a result
                            // that cannot be serialized yields 8194 instead of 8193.
                            cmd.AddObjectAsOutputParm(dbAccessResultBean);
                            rc = 8193L;
                        }
                        catch (NotSerializableException e)
                        {
                            RdmDebug.error("-- NotSerializableException: " + e.getMessage());
                            rc = 8194L;
                        }
                        finally
                        {
                            dbAccessResultBean = null;
                        }
                        break;
                    }
                    else
                    {
                        rc = 8194L;
                    }
                }
                    break;

                default :
                {
                    if (TWGRas.isTraceRDM)
                    {
                        RdmDebug.debugH("-- unknown command received.");
                    }
                    rc = 8195L;
                }
                    break;
            }

            // Reached on every path, including the early breaks above, so the caller always
            // receives a return code.
            cmd.SetReturnCode(rc);

            if (TWGRas.isTraceRDM)
            {
                RdmDebug.debugH("-- cmd.SetReturnCode(rc) where rc: " + rc);
                RdmDebug.exitH("DbAccessServerServiceNode.CommandReceived()");
            }

            // Always true whatever rc is; success or failure travels only in the return code and
            // the output parameter.
            return true;
        }

        /**
         * Names the node after serviceName through the ServiceNode constructor; init calls
         * Create() afterwards and treats a false result as failure.
         */
        public DbAccessServerServiceNode(DbAccessServer dbAccessServer, String serviceName)
            throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException
        {
            super(serviceName);
            this.dbAccessServer = dbAccessServer;
            if (TWGRas.isTraceRDM)
            {
                RdmDebug.entryExitH("DbAccessServerServiceNode.DbAccessServerServiceNode()");
            }
        }
    }

    /**
     * True from initState until terminate clears it; run keeps waiting while it holds.
     */
    private boolean serverActive;

    /**
     * Monitor shared by run, which waits on it, and terminate, which notifies it; created in
     * initState before any other use.
     */
    private Object waitobj;

    /**
     * Connection this instance obtained in its constructor, which on the "jet" path is the shared
     * static conn; cleared by releaseConnectionToPool.
     */
    private Connection connection;

    /**
     * Created from connection in the constructor and closed by closeStatement.
     */
    private Statement statement;

    /**
     * Closed and cleared by closeResultSet when it is set.
     */
    private ResultSet resultSet;

    /**
     * Pool handle; set only when this instance called JdbcConnection.getInstance itself, and
     * required by releaseConnectionToPool to hand the connection back.
     */
    private JdbcConnection jdbcConnection;

    /**
     * Frees connection to the pool under DB_TAG when a pool handle is known, and always drops the
     * instance's reference, so a second call does nothing.
     */
    private final void releaseConnectionToPool() throws DbAccessException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.releaseConnectionToPool()");
        }

        if (connection != null)
        {
            if (jdbcConnection != null)
            {
                jdbcConnection.freeConnection(DB_TAG, connection);
            }
            connection = null;
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.releaseConnectionToPool()");
        }
    }

    /**
     * The field is cleared only after a successful close. On SQLException the statement is kept
     * and the error is rethrown, wrapped with the message built by DbAccessUtil.printSQLException.
     * The exit trace is written only when there was a statement to close.
     */
    private final void closeStatement() throws DbAccessException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.closeStatement()");
        }

        if (statement != null)
        {
            try
            {
                statement.close();
                statement = null;
            }
            catch (SQLException se)
            {
                String errorMessage = DbAccessUtil.printSQLException(se);
                throw new DbAccessException(errorMessage, se);

            }
            finally
            {
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.exitH("DbAccessServer.closeStatement()");
                }
            }
        }
    }

    /**
     * Same pattern as closeStatement for the result set: cleared only after a successful close,
     * and the SQLException is rethrown wrapped in a DbAccessException.
     */
    private final void closeResultSet() throws DbAccessException
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.closeResultSet()");
        }

        if (resultSet != null)
        {
            try
            {
                resultSet.close();
                resultSet = null;
            }
            catch (SQLException se)
            {
                String errorMessage = DbAccessUtil.printSQLException(se);
                throw new DbAccessException(errorMessage, se);

            }
            finally
            {
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.exitH("DbAccessServer.closeResultSet()");
                }
            }
        }
    }

    /**
     * Resets the wait-loop state. It must run before anything else in the constructor because run
     * and terminate synchronize on waitobj, which would otherwise be null.
     */
    private final void initState()
    {
        serverActive = true;
        waitobj = new Object();
        runThread = null;
    }

    /**
     * Acquires a connection and a statement, then optionally calls init to create the service
     * node. A null connection is only logged: statement stays null and init still runs. An
     * SQLException while creating the statement aborts construction with a DbAccessException. With
     * isInitNeeded false, the instance holds database resources but has no service node and never
     * becomes ready through itself.
     */
    public DbAccessServer(boolean isInitNeeded) throws DbAccessException
    {
        // initState is to be first called
        initState();

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.<init>(" + isInitNeeded + ')');
        }

        // Always true for the constant tag, so the shared static connection is used; the else
        // branch would take a dedicated pooled connection.
        if (DB_TAG.equalsIgnoreCase("jet"))
        {
            connection = getSingletonConnection();
        }
        else
        {
            jdbcConnection = JdbcConnection.getInstance();
            connection = jdbcConnection.getConnection(DB_TAG, WAIT_TIME);
        }

        if (connection != null)
        {
            try
            {
                statement = connection.createStatement();
                // Passes any warnings left on the new statement to DbAccessUtil.checkForWarning
                // before the instance is used.
                DbAccessUtil.checkForWarning(statement.getWarnings());
            }
            catch (SQLException se)
            {
                RdmDebug.error("-- Oopz! statement is null.");

                String errorMessage = DbAccessUtil.printSQLException(se);
                throw new DbAccessException(errorMessage, se);
            }
        }
        else
        {
            RdmDebug.error("-- Oopz! connection is null.  jdbcConnection.getConnection() failed.");
        }

        if (isInitNeeded)
        {
            init();
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.<init>(" + isInitNeeded + ')');
        }
    }

    /**
     * Default construction always creates the service node through init.
     */
    public DbAccessServer() throws DbAccessException
    {
        this(true);

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryExitH("DbAccessServer.DbAccessServer()");
        }
    }

    /**
     * Maps one request bean to a new result bean by access type. Every branch records the access
     * type and a return code, and failures add an error message; DbAccessException never escapes
     * to the caller. Codes as used here: 16385 on success, 16386 when a statement, query or
     * table-name parse fails, 16387 for a type not accepted, and 16388 when a table's existence
     * does not match what the request needs.
     */
    public DbAccessResultBean dbAccessRequestHandler(DbAccessRequestBean dbAccessRequestBean)
    {
        if (TWGRas.isTraceRDM)
        {
            RdmDebug.entryH("DbAccessServer.dbAccessRequestHandler()");
            RdmDebug.debugH("-- requestBean:\n" + dbAccessRequestBean.toString());
        }

        DbAccessResultBean dbAccessResultBean = new DbAccessResultBean();

        int accessType = dbAccessRequestBean.getAccessType();
        switch (accessType)
        {
            case 12290 :
            { // DB_ACCESS_TYPE_UPDATE

                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- request accessType = DB_ACCESS_TYPE_UPDATE");
                }
                dbAccessResultBean.setAccessType(accessType);

                String stmt = dbAccessRequestBean.getSqlStatement();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- sqlStatement: " + stmt);
                }

                dbAccessResultBean.setSqlStatement(stmt);

                try
                {
                    // The value from runDbUpdate is stored as the update result; any
                    // DbAccessException becomes 16386 with its message.
                    dbAccessResultBean.setSqlUpdateResult(RunDbExclusive.getInstance().runDbUpdate(stmt));
                    dbAccessResultBean.setAccessReturnCode(16385);
                }
                catch (DbAccessException e)
                {
                    RdmDebug.error("-- DbAccessException: ", e);

                    dbAccessResultBean.setAccessReturnCode(16386);
                    dbAccessResultBean.setErrorMessage(e.getMessage());
                }

            }
                break;

            case 12291 :
            { // DB_ACCESS_TYPE_QUERY
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- request accessType = DB_ACCESS_TYPE_QUERY");
                }
                dbAccessResultBean.setAccessType(accessType);

                String stmt = dbAccessRequestBean.getSqlStatement();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- sqlStatement: " + stmt);
                }

                dbAccessResultBean.setSqlStatement(stmt);

                try
                {
                    // The class name is passed with the statement to runDbQuery. Without it the
                    // query is not run and 16386 is returned with a fixed message.
                    String fullyQualifiedClassName = dbAccessRequestBean.getObjectQName();
                    if (dbAccessRequestBean.getObjectQName() == null)
                    {
                        RdmDebug.error("-- DbAccessException: objectFullyQualifiedClassName is missing in .DbAccessRequestBean object");

                        dbAccessResultBean.setAccessReturnCode(16386);
                        dbAccessResultBean.setErrorMessage("objectFullyQualifiedClassName is missing in .DbAccessRequestBean object");
                    }
                    else
                    {
                        dbAccessResultBean.setQueryResultingObjects(RunDbExclusive.getInstance().runDbQuery(stmt, fullyQualifiedClassName));
                        dbAccessResultBean.setAccessReturnCode(16385);
                    }
                }
                catch (DbAccessException e)
                {
                    RdmDebug.error("-- DbAccessException: " + e.getMessage());
                    dbAccessResultBean.setAccessReturnCode(16386);
                    dbAccessResultBean.setErrorMessage(e.getMessage());
                }

            }
                break;

            // An init request is refused with 16387, the same code used for unknown types.
            case 12289 :
            { // DB_ACCESS_TYPE_INIT

                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- The request is invalid. accessType = DB_ACCESS_TYPE_INIT");
                }

                dbAccessResultBean.setAccessType(accessType);
                dbAccessResultBean.setAccessReturnCode(16387);
                dbAccessResultBean.setErrorMessage("The request is invalid. accessType = DB_ACCESS_TYPE_INIT");
            }
                break;

            case 12295 :
            { // DB_ACCESS_TYPE_TABLE_VERIFICATION
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- request accessType = DB_ACCESS_TYPE_TABLE_VERIFICATION");
                }
                dbAccessResultBean.setAccessType(accessType);

                // Only the table name is read for verification; the request's SQL statement is
                // ignored.
                String tableNameForHarness = dbAccessRequestBean.getTableNameForHarness();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- tableNameForHarness: " + tableNameForHarness);
                }

                try
                {
                    // A table reported as existing gives 16385, and a missing one gives 16388 with
                    // "Table <name> does not exist.". An exception from the check also maps to
                    // 16388 here, not 16386.
                    if (RunDbExclusive.getInstance().isTableNameExisting(tableNameForHarness))
                    {
                        dbAccessResultBean.setAccessReturnCode(16385);
                    }
                    else
                    {
                        dbAccessResultBean.setAccessReturnCode(16388);
                        dbAccessResultBean.setErrorMessage("Table " + tableNameForHarness + " does not exist.");
                    }
                }
                catch (DbAccessException e)
                {
                    dbAccessResultBean.setAccessReturnCode(16388);
                    dbAccessResultBean.setErrorMessage(e.getMessage());
                }

            }
                break;

            case 12292 :
            { // DB_ACCESS_TYPE_CREATE_TABLE

                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- request accessType = DB_ACCESS_TYPE_CREATE_TABLE");
                }
                dbAccessResultBean.setAccessType(accessType);

                String stmt = dbAccessRequestBean.getSqlStatement();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- sqlStatement: " + stmt);
                }

                dbAccessResultBean.setSqlStatement(stmt);

                try
                {
                    // getTableName supplies the name to check; an IllegalArgumentException from it
                    // reaches the outer catch and gives 16386. For a CREATE TABLE statement, if
                    // that name is reported absent the statement runs and the result is 16385. If
                    // it is present, nothing runs and the result is 16388 with "Table <name>
                    // already exists.".
                    String tableName = DbAccessUtil.getTableName(stmt);
                    try
                    {
                        if (!RunDbExclusive.getInstance().isTableNameExisting(tableName))
                        {
                            try
                            {
                                dbAccessResultBean.setSqlUpdateResult(RunDbExclusive.getInstance().runDbUpdate(stmt));
                                dbAccessResultBean.setAccessReturnCode(16385);
                            }
                            catch (DbAccessException e)
                            {
                                RdmDebug.error("-- DbAccessException: " + e.getMessage());
                                e.printStackTrace();
                                dbAccessResultBean.setAccessReturnCode(16386);
                                dbAccessResultBean.setErrorMessage(e.getMessage());
                            }
                        }
                        else
                        {
                            dbAccessResultBean.setAccessReturnCode(16388);
                            dbAccessResultBean.setErrorMessage("Table " + tableName + " already exists.");
                        }
                    }
                    catch (DbAccessException e)
                    {
                        // A failure of the existence check itself gives 16386 for create and drop,
                        // unlike the verification request.
                        dbAccessResultBean.setAccessReturnCode(16386);
                        dbAccessResultBean.setErrorMessage(e.getMessage());
                    }
                }
                catch (IllegalArgumentException e)
                {
                    dbAccessResultBean.setAccessReturnCode(16386);
                    dbAccessResultBean.setErrorMessage(e.getMessage());
                }

            }
                break;

            case 12293 :
            { // DB_ACCESS_TYPE_DROP_TABLE
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- request accessType = DB_ACCESS_TYPE_DROP_TABLE");
                }
                dbAccessResultBean.setAccessType(accessType);

                String stmt = dbAccessRequestBean.getSqlStatement();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- sqlStatement: " + stmt);
                }

                dbAccessResultBean.setSqlStatement(stmt);

                try
                {
                    // Mirror of create: the drop runs only when the table is reported to exist. A
                    // missing table gives 16388, and the statement is not executed.
                    String tableName = DbAccessUtil.getTableName(stmt);

                    try
                    {
                        if (RunDbExclusive.getInstance().isTableNameExisting(tableName))
                        {
                            try
                            {
                                dbAccessResultBean.setSqlUpdateResult(RunDbExclusive.getInstance().runDbUpdate(stmt));
                                dbAccessResultBean.setAccessReturnCode(16385);
                            }
                            catch (DbAccessException e)
                            {
                                if (TWGRas.isTraceRDM)
                                {
                                    RdmDebug.debugH("-- DbAccessException: " + e.getMessage());
                                }
                                e.printStackTrace();
                                dbAccessResultBean.setAccessReturnCode(16386);
                                dbAccessResultBean.setErrorMessage(e.getMessage());
                            }
                        }
                        else
                        {
                            dbAccessResultBean.setAccessReturnCode(16388);
                            dbAccessResultBean.setErrorMessage("Table " + tableName + " does not exist.");
                        }
                    }
                    catch (DbAccessException e)
                    {
                        dbAccessResultBean.setAccessReturnCode(16386);
                        dbAccessResultBean.setErrorMessage(e.getMessage());
                    }
                }
                catch (IllegalArgumentException e)
                {
                    dbAccessResultBean.setAccessReturnCode(16386);
                    dbAccessResultBean.setErrorMessage(e.getMessage());
                }

            }
                break;

            case 12294 :
            { // DB_ACCESS_TYPE_BATCH_UPDATE

                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- request accessType = DB_ACCESS_TYPE_BATCH_UPDATE");
                }
                dbAccessResultBean.setAccessType(accessType);

                // The whole array goes to runDbBatchUpdate in one call; the debug trace prints the
                // array reference, not its elements.
                String[] stmts = dbAccessRequestBean.getSqlBatchStatements();
                if (TWGRas.isTraceRDM)
                {
                    RdmDebug.debugH("-- sqlBatchStatements: " + stmts);
                }

                String errorMsg = null;
                try
                {
                    // runDbBatchUpdate reports failure by returning a message rather than
                    // throwing. A thrown DbAccessException is folded into the same variable, so
                    // both cases take the 16386 path below.
                    errorMsg = RunDbExclusive.getInstance().runDbBatchUpdate(stmts);
                }
                catch (DbAccessException e)
                {
                    errorMsg = e.getMessage();
                }

                // a null message means the batch succeeded
                if (errorMsg == null)
                {
                    dbAccessResultBean.setAccessReturnCode(16385);
                }
                else
                {
                    RdmDebug.error("-- errorMsg: " + errorMsg);
                    dbAccessResultBean.setAccessReturnCode(16386);
                    dbAccessResultBean.setErrorMessage(errorMsg);
                }
            }
                break;

            // Any other access type is rejected with 16387 and a fixed message.
            default :
            {
                RdmDebug.error("-- Error: request accessType unknown!");
                dbAccessResultBean.setAccessType(accessType);
                dbAccessResultBean.setAccessReturnCode(16387);
                dbAccessResultBean.setErrorMessage("Error: request accessType unknown!");
            }
                break;
        }

        if (TWGRas.isTraceRDM)
        {
            RdmDebug.exitH("DbAccessServer.dbAccessRequestHandler()");
        }

        // Always a new, non-null bean; CommandReceived attaches it as the command's output
        // parameter.
        return dbAccessResultBean;
    }
}
