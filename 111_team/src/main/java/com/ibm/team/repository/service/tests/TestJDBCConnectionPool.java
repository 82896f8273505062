/*
 * Tests JDBCConnectionPool by building a new pool for each test from a TestConnectionFactory and
 * the provider of the running IConnectionPoolService, then borrowing and returning connections.
 * createConnectionPool sets both the shared connectionPool field and poolSize, so every later
 * getN, releaseAll or assertion needs it to have run first, and tearDown flushes whatever pool is
 * left. getN borrows connections and checks that each is open. releaseAll checks that each is
 * still open, returns it and then empties the list, so the same list can be filled again. The
 * tests check that returned connections are reused, that flushing closes them, and that a request
 * past the limit fails within the configured wait.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.db.provider.AbstractDbProvider;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.internal.rdb.IConnectionFactory;
import com.ibm.team.repository.service.internal.rdb.IConnectionLeakWrapper;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TestJDBCConnectionPool extends AbstractRemoteServiceTestCase {

    /**
     * While the over-limit request runs, log messages containing this text are filtered out,
     * because that request is expected to fail.
     */
    private static final String NULL_DATABASE_CONNECTION_MESSAGE = "Database connection is null. Check database status and availiablity.";

    static final int MAX_ELAPSED = 10000;

    public TestJDBCConnectionPool() {
        super();
    }

    public TestJDBCConnectionPool(String name) {
        super(name);
    }

    /**
     * The value 10 holds only until createConnectionPool replaces it with maxEntries. Every test
     * calls that method first, so the assertions compare against the requested maximum, for
     * example 3.
     */
    private int poolSize = 10;
    protected JDBCConnectionPool connectionPool;
    
    public static DummyDbProvider createProvider(IDbProvider aProvider){
    	return new DummyDbProvider(aProvider);
    }
    
    /**
     * Wraps a real provider. It counts keep-alive calls in fKeepAliveFired and forwards them to
     * the wrapped provider. The other overrides return null or false, or do nothing, and
     * createLocationFromUrl builds a location from the URL alone.
     */
    static class DummyDbProvider extends AbstractDbProvider{
    	private IDbProvider fRealDbProvider;
    	public int fKeepAliveFired = 0;

    	public DummyDbProvider(IDbProvider aDbProvider){
    		fRealDbProvider = aDbProvider;
    	}

		protected String keepAliveSql() {
			return null;
		}

		protected String createInputArgTempTableStatement(String tableName,
				String columnType) throws TeamRepositoryException {
			return null;
		}

		protected IJDBCLocation createLocationFromUrl(String location)
				throws TeamRepositoryException {
			return new BasicJDBCLocation(location, null, null, null, null);
		}

		@Override
		public void performKeepAliveOperation(Connection c) throws SQLException{
			// The count goes up before delegating, so a keep-alive call is counted even if the
			// real provider then throws SQLException.
			fKeepAliveFired++;
			fRealDbProvider.performKeepAliveOperation(c);
		}

		protected void assertUTF8Encoding(Connection connection)throws TeamRepositoryException {
		}

		public void assertRequiredVersion(Connection connection)throws TeamRepositoryException{
		}

		public boolean isRowVersioned(Connection c) throws SQLException {
			return false;
		}
    }

    /**
     * Empty and makes no super call. Each test sets up its own pool through createConnectionPool.
     */
    @Override
    public void setUp() {
        
    }
    
    @Override
    public void tearDown() {
        // Null when a test fails before createConnectionPool runs. Otherwise the flush closes the
        // pooled connections, so they do not outlive the test.
        if (connectionPool != null) {
            connectionPool.flushAll();
        }
    }

    // creates a max number of unique connections within the
    // default timeout
    public void testContentsAreStable() throws Exception {
        // Three entries and a 1000 ms wait, so all three requests below should succeed without
        // hitting the limit.
        createConnectionPool(3, 1000);

        assertEquals(poolSize, connectionPool.getMaxPoolSize());

        ArrayList conns = new ArrayList();
        getN(poolSize, conns);

        assertTrue(poolSize == conns.size());

        // The set has poolSize members only if every connection is a distinct object. For example,
        // 3 distinct connections give a set of size 3.
        Set knownConns = new HashSet(conns);
        assertTrue(poolSize == knownConns.size());

        releaseAll(conns);

        // All three connections are back in the pool, so the intersection below stays at 3 only if
        // this second round hands out exactly the connections from the first.
        getN(poolSize, conns);

        assertTrue(poolSize == conns.size());

        knownConns.retainAll(conns); // leaves the intersection of knowns and
                                        // counts

        assertTrue(poolSize == knownConns.size());

        releaseAll(conns);
    }

    // Flushes the connection pool and checks that the
    // released connections have been closed
    public void testFlush() throws Exception {
        createConnectionPool(3, 1000);

        ArrayList conns = new ArrayList();
        getN(poolSize, conns);

        assertTrue(poolSize == conns.size());

        // store off the connections since we'll alter the collection
        // as part of the release
        Connection[] conns2 = new Connection[poolSize];
        conns.toArray(conns2);

        // release all - connections will be put into the pool
        releaseAll(conns);

        // flush will indicate the number of connections flushed
        int flushed = connectionPool.flushAll();
        // Every connection is idle after releaseAll, so flushAll should report all of them, here
        // 3.
        assertEquals(flushed, poolSize);

        // check if connections are really closed
        try {
            for (int ndx = 0; ndx < conns2.length; ndx++) {
                Connection conn = conns2[ndx];
                assertTrue(conn.isClosed());
            }
        } catch (SQLException e) {
            fail("Unable to determine if connection is open or closed");
        }
    }

    // Attempts to do 1 more than the max pool size
    public void testEntryLimit1() throws Exception {
        entryLimitHelper(1);
    }

    public void testEntryLimit2() throws Exception {
        entryLimitHelper(2);
    }

    public void testEntryLimit3() throws Exception {
        entryLimitHelper(3);
    }

    /**
     * Joins the arguments with no separator and prints them as one line. For example, print("a",
     * 1) prints a1.
     */
    public void print(Object... args) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < args.length; i++)
            b.append(args[i]);
        System.out.println(b.toString());
    }

    // Get poolSize+1 connections blocking only 50ms waiting for
    // a connection to become available. The extra request should fail
    private void entryLimitHelper(int n) throws Exception {
        // The 50 ms wait keeps the expected failure of the extra request short, for limits of 1, 2
        // and 3.
        createConnectionPool(n, 50);

        // leave connections open for the duration
        ArrayList conns = new ArrayList();
        getN(poolSize, conns);

        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs
                .filterIfMessageContains(
                        NULL_DATABASE_CONNECTION_MESSAGE, null);

        // The filter is removed in the finally block, so it stops hiding log lines even when fail
        // throws below.
        EliminateExpectedLogs.installFilter(filter);
        try {
            Connection conn = connectionPool.getConnection();
            conns.add(conn);
            // Reaching this line means the pool gave out more than maxEntries connections. The
            // expected path is the TeamRepositoryException caught next.
            fail("Allocated too many connections");
        } catch (TeamRepositoryException e) {
        } finally {
            EliminateExpectedLogs.uninstallFilter(filter);
        }
        
        releaseAll(conns);
    }

    private void createConnectionPool(int maxEntries, int maxWaitMs)
            throws Exception {
        IConnectionFactory<IConnectionLeakWrapper> cf = new TestConnectionFactory();
        IConnectionPoolService poolService = getService(IConnectionPoolService.class);
        IDbProvider aProvider = poolService.getProvider();
        connectionPool = new JDBCConnectionPool(cf, maxEntries, maxWaitMs, aProvider);
        // poolSize follows the limit of the pool just built, so getN loops and size assertions use
        // that limit.
        poolSize = maxEntries;
    }

    /**
     * Borrows n connections and adds each to conns, which may already hold others. newConns keeps
     * only this batch, so only these n connections are checked for being open. Any
     * TeamRepositoryException fails the test.
     */
    private void getN(int n, Collection conns) {
        Connection newConns[] = new Connection[n];
        try {
            for (int ndx = 0; ndx < n; ndx++) {
                Connection conn = connectionPool.getConnection();
                conns.add(conn);
                newConns[ndx] = conn;
            }
        } catch (TeamRepositoryException e) {
            e.printStackTrace();
            fail("Unable to allocate expected connections");
        }

        try {
            for (int ndx = 0; ndx < newConns.length; ndx++) {
                Connection conn = newConns[ndx];
                assertFalse("Allocated connection is closed", conn.isClosed());
            }
        } catch (SQLException e) {
            fail("Unable to determine if connection is open or closed");
        }
    }

    private void releaseAll(Collection conns) {
        Iterator iter = conns.iterator();
        while (iter.hasNext()) {
            Connection conn = (Connection) iter.next();

            // check just connection has not been closed externally
            try {
                assertFalse(
                        "Allocated connection is closed (just before release)",
                        conn.isClosed());
            } catch (SQLException e) {
                fail("Unable to determine if connection is open or closed");
            }

            // Each connection is checked for being open before it goes back, so a connection
            // closed while lent out is caught here rather than later in the pool.
            connectionPool.releaseConnection(conn);
        }

        // Clearing lets callers reuse the same list for the next getN round.
        conns.clear();
    }

}
