/*
 * Unit tests for the SQL error logging of AbstractErrLogWrapper, run through
 * TestableAbstractErrLogWrapper and its DummyDbProvider, which maps SQL states to fixed
 * human-readable messages. setUp attaches an appender to the static sqlExceptionLogger, raises the
 * logger to INFO and installs an EliminateExpectedLogs filter. The appender records each rendered
 * message in events, and tearDown undoes each of these steps. Each test builds a SQLException,
 * passes it to logAndReturnException, and checks that exactly one message was logged and what text
 * it holds.
 */
package com.ibm.team.repository.service.tests.internal.db.jdbcwrappers.errlog;

import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.db.jdbcwrappers.errlog.AbstractErrLogWrapper;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class AbstractErrLogWrapperTest extends TestCase {
    /**
     * Kept so that tearDown can uninstall the same filter object that setUp installed.
     */
    private EliminateExpectedLogs.ILogFilter installedFilter;
    /**
     * Rendered text of each event the logger delivered to capturingAppender, in arrival order;
     * tests read index 0 as the single logged message.
     */
    private List<String> events = new LinkedList<String>();
    private AppenderSkeleton capturingAppender;
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        capturingAppender = new AppenderSkeleton() {
            public boolean requiresLayout() { return false; }
            public void close() { }
            protected void append(LoggingEvent event) {
                events.add(event.getRenderedMessage());
            }
        };
        // The logger is static and shared, so tearDown must remove this appender or later tests
        // would keep adding to a stale list.
        AbstractErrLogWrapper.sqlExceptionLogger.addAppender(capturingAppender);
        AbstractErrLogWrapper.sqlExceptionLogger.setLevel(Level.INFO);
        // Wraps discardAll in a logger-name filter for sqlExceptionLogger and then in
        // filterByThread; the resulting object is stored so the same instance can be uninstalled.
        installedFilter = EliminateExpectedLogs.filterByThread(EliminateExpectedLogs.filterByLoggerName(AbstractErrLogWrapper.sqlExceptionLogger.getName(), EliminateExpectedLogs.discardAll()));
        EliminateExpectedLogs.installFilter(installedFilter);
    }
    
    @Override
    protected void tearDown() throws Exception {
        AbstractErrLogWrapper.sqlExceptionLogger.removeAppender(capturingAppender);
        EliminateExpectedLogs.uninstallFilter(installedFilter);
        events.clear();
        // Returns the shared logger to WARN after setUp raised it to INFO.
        AbstractErrLogWrapper.sqlExceptionLogger.setLevel(Level.WARN);
        super.tearDown();
    }

    public void testLogParameters() {
        TestableAbstractErrLogWrapper wrapper= new TestableAbstractErrLogWrapper();
        SQLException ex = new SQLException("Bogus reason");
        // Parameters are numbered from 0, and the null third argument is expected to appear as
        // <null>.
        wrapper.logAndReturnException("SQL-STRING", ex, "Param0", "Param1", null);
        assertEquals("num logged events", 1, events.size());
        String message = events.get(0);
        assertTrue("Param0 listed", message.contains("Parameter 0: Param0"));
        assertTrue("Param1 listed", message.contains("Parameter 1: Param1"));
        assertTrue("Param2 listed", message.contains("Parameter 2: <null>"));
    }
    
    public void testLogNestedHumanReadableMessages() {
        TestableAbstractErrLogWrapper wrapper= new TestableAbstractErrLogWrapper();
        SQLException ex = new SQLException("Bogus reason");
        // Nested state 12345 makes DummyDbProvider return the nested human readable message, while
        // the main exception has no state and maps to Some unknown exception.
        ex.setNextException(new SQLException("Nested exception", "12345"));
        wrapper.logAndReturnException("SQL-STRING", ex);
        assertEquals("num logged events", 1, events.size());
        String message = events.get(0);
        assertTrue("nested details", message.contains("Exception Details: This is a nested human readable message"));
    }
    
    public void testOnlyOneDetailsForMainException() {
        TestableAbstractErrLogWrapper wrapper= new TestableAbstractErrLogWrapper();
        SQLException ex = new SQLException("Bogus reason");
        ex.setNextException(new SQLException("Nested exception", "12345"));
        wrapper.logAndReturnException("SQL-STRING", ex);
        assertEquals("num logged events", 1, events.size());
        String message = events.get(0);
        // Equal first and last positions mean the main exception's text occurs at most once; the
        // check also holds if the text is absent, since both calls then return -1.
        assertEquals("only one copy", message.indexOf("Some unknown exception"), 
                message.lastIndexOf("Some unknown exception"));
    }
    
    public void testRetryableException() {
        TestableAbstractErrLogWrapper wrapper= new TestableAbstractErrLogWrapper();
        // State 55555 makes DummyDbProvider report the exception as retryable, so
        // logAndReturnException is expected to throw rather than return.
        SQLException ex = new SQLException("Bogus reason", "55555");
        ex.setNextException(new SQLException("Nested exception", "12345"));
        try {
            wrapper.logAndReturnException("SQL-STRING", ex);
            fail("Unchecked exception not thrown");
        } catch (UncheckedRepositoryException exp) {
            assertTrue("retryable cause", exp.getCause() instanceof RetryableDatabaseException);
        }
        // Even though the call threw, the message is expected to be logged exactly once, with the
        // Retryable details text for state 55555.
        assertEquals("num logged events", 1, events.size());
        String message = events.get(0);
        assertTrue("only one copy", message.contains("Retryable details"));
    }
}
