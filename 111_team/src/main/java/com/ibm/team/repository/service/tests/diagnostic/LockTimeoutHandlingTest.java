/*
 * Sets up a lock conflict on a one-row table and checks that a second update fails instead of
 * waiting forever. setUp drops any leftover table, and the test creates the table with one
 * committed row. A background thread then updates the row and keeps its transaction open until the
 * foreground is done or 70 seconds pass. The two threads are kept in step by two latches.
 * rowModified lets the foreground update only once the background holds the row lock. fgDone lets
 * the background commit, and tearDown drops the table.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.utils.CallableUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LockTimeoutHandlingTest extends AbstractRemoteServiceTestCase {
    
    private static Log logger = LogFactory.getLog(LockTimeoutHandlingTest.class);
    
    /**
     * Statements use the schema-qualified name, while tableExists needs the schema and base name
     * separately for its metadata lookup.
     */
    private static final String SCHEMA_NAME = "REPOSITORY";
    private static final String BASE_TABLE_NAME = "LOCKTEST_J83KF98";
    private static final String FULL_TABLE_NAME = SCHEMA_NAME + "." + BASE_TABLE_NAME;
    
    private IInternalTransactionService txnSvc;
    /**
     * Counted down by the background update once it has run, so the foreground update starts only
     * while that row lock is held.
     */
    private CountDownLatch rowModified = new CountDownLatch(1);
    /**
     * Released by the foreground in its finally block; the background transaction waits on it, at
     * most 70 seconds, before committing and so releasing the lock.
     */
    private CountDownLatch fgDone = new CountDownLatch(1);

    public LockTimeoutHandlingTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
        txnSvc = getService(IInternalTransactionService.class);
        // Drops a table left by an earlier run so the CREATE TABLE in createTable does not hit an
        // existing table.
        if (tableExists()) {
            dropTable();
        }
    }

    protected void tearDown() throws Exception {
        dropTable();
        super.tearDown();
    }
    
    public void testLockTimeoutHandling() throws Exception {
        createTable();
        Thread bgThread = startBackgroundModify();
        try {
            this.rowModified.await();
            // With 0 seconds and expectSuccess false, the update must fail while the background
            // transaction holds the lock, and the caught exception is returned rather than thrown.
            Exception expectedEx = modifyRow(0, false);
            assertNotNull(expectedEx);
        } finally {
            // Runs even when an assertion fails, so the background transaction commits and join
            // does not wait out the full 70 seconds.
            this.fgDone.countDown();
            bgThread.join();
        }
    }
    
    private interface IConnectionRunnable<T> {
        T run(Connection conn) throws SQLException;
    }
    
    /**
     * Runs the block on the transaction's own connection; the cast requires an RDB-backed
     * mediator, and any SQLException is wrapped into a TeamRepositoryException.
     */
    private <T> T runWithConnection(final IConnectionRunnable<T> cblock) throws TeamRepositoryException {
        IRepositoryRunnable<T> rblock = new IRepositoryRunnable<T>() {
            public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator) txMediator;
                Connection conn = rdbMediator.getTxConnection();
                try {
                    return cblock.run(conn);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
            }
        };
        return (T) txnSvc.runInTransaction(false, rblock);
    }
    
    
    private void createTable() throws TeamRepositoryException {
        IConnectionRunnable<SQLException> block = new IConnectionRunnable<SQLException>() {
            public SQLException run(Connection conn) throws SQLException {
                String create = "CREATE TABLE " + FULL_TABLE_NAME + " (col1 INTEGER)";
                String insert = "INSERT INTO " + FULL_TABLE_NAME + " VALUES (1)";
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute(create);
                } finally {
                    stmt.close();
                }
                // Committing the table before the insert, and the row after it, makes both visible
                // to the separate transactions that later update the row.
                conn.commit();
                stmt = conn.createStatement();
                try {
                    stmt.execute(insert);
                } finally {
                    stmt.close();
                }
                conn.commit();
                return null;
            }
        };
        runWithConnection(block);
    }
    
    private void dropTable() throws TeamRepositoryException {
        IConnectionRunnable<SQLException> block = new IConnectionRunnable<SQLException>() {
            public SQLException run(Connection conn) throws SQLException {
                String drop = "DROP TABLE " + FULL_TABLE_NAME;
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute(drop);
                } finally {
                    stmt.close();
                }
                conn.commit();
                return null;
            }
        };
        runWithConnection(block);
    }
        
    private Exception modifyRow(final int secondsToHoldLock, final boolean expectSuccess) throws TeamRepositoryException {
        IConnectionRunnable<Exception> block = new IConnectionRunnable<Exception>() {
            public Exception run(Connection conn) throws SQLException {
                String sql = "UPDATE " + FULL_TABLE_NAME + " SET col1 = col1 + 1";
                PreparedStatement stmt = conn.prepareStatement(sql);
                try {
                    // The table holds a single row, so a successful update reports exactly 1 row.
                    int rowsUpdated = stmt.executeUpdate();
                    // The foreground call passes false, so reaching this line there fails the
                    // test: its update was expected to be refused, not to succeed.
                    assertTrue(expectSuccess);
                    assertEquals(1, rowsUpdated);
                    rowModified.countDown();
                } catch (UncheckedRepositoryException ex) {
                    stmt.close();
                    stmt = null;
                    conn.rollback();
                    if (expectSuccess) {
                        throw ex;
                    } else {
                        return ex;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
                try {
                    // The background call keeps its uncommitted update, and with it the row lock,
                    // until fgDone is released or secondsToHoldLock passes; an interrupt just ends
                    // the wait early.
                    fgDone.await(secondsToHoldLock, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // do nothing
                }
                conn.commit();
                return null;
            }
        };
        return runWithConnection(block);
    }
    
    
    private Thread startBackgroundModify() {
        Runnable block = new Runnable() {
            public void run() {
                try {
                    // Failures are only logged, not passed to the test thread.
                    modifyRow(70, true);
                } catch (TeamRepositoryException e) {
                    logger.error("Background modify failed", e);
                }
            }
        };
        return CallableUtils.runInBackgroundContext(block, getName() + " background modify");
    }
        
    
    private boolean tableExists() throws TeamRepositoryException {
        IConnectionRunnable<Boolean> block = new IConnectionRunnable<Boolean>() {
            public Boolean run(Connection conn) throws SQLException {
                // getTables treats the name as a LIKE pattern where the underscore matches any
                // single character, so each returned name is checked for an exact,
                // case-insensitive match.
                ResultSet rs = conn.getMetaData().getTables(null, SCHEMA_NAME, BASE_TABLE_NAME, null);
                try {
                    while (rs.next()) {
                        String name = rs.getString("TABLE_NAME");
                        if (name.equalsIgnoreCase(BASE_TABLE_NAME)) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                } finally {
                    rs.close();
                }
            }
        }; 
        Boolean b = runWithConnection(block);
        return b.booleanValue();
    }


}
