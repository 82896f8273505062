/*
 * Minimal AbstractDbProvider for the error-log wrapper tests that decides retryability and
 * human-readable text purely from an exception's SQL state. State 55555 is retryable and yields
 * Retryable details, state 12345 yields the nested message, and any other state, null included,
 * yields Some unknown exception. The remaining hooks return null, skip their checks, or build a
 * BasicJDBCLocation holding only the URL.
 */
package com.ibm.team.repository.service.tests.internal.db.jdbcwrappers.errlog;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.AbstractDbProvider;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A fake implementation that doesn't really do anything.
 */
@SuppressWarnings("deprecation")
class DummyDbProvider extends AbstractDbProvider {

    @Override
    public boolean isRetryable(SQLException exp) {
        // Calling equals on the constant means an exception with a null SQL state returns false
        // instead of throwing.
        if ("55555".equals(exp.getSQLState())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String keepAliveSql() {
        return null;
    }

    @Override
    protected String createInputArgTempTableStatement(String tableName,
            String columnType) throws TeamRepositoryException {
        return null;
    }

    @Override
    public String getHumanReadableMessage(SQLException exp,
            Connection connection) throws SQLException {
        // The connection argument is never read, so a null connection works here.
        if ("12345".equals(exp.getSQLState())) {
            return "This is a nested human readable message";
        } else if ("55555".equals(exp.getSQLState())) {
            return "Retryable details";
        } else {
            return "Some unknown exception";
        }
    }

    @Override
    protected IJDBCLocation createLocationFromUrl(String location)
            throws TeamRepositoryException {
        // Only the URL is kept; the other four location fields are null.
        return new BasicJDBCLocation(location, null, null, null, null);
    }

    @Override
    protected void assertUTF8Encoding(Connection connection)
            throws TeamRepositoryException {
        // Dummy always assumes true
    }

    @Override
    public void assertRequiredVersion(Connection connection)
            throws TeamRepositoryException {
        // Dummy always assumes true
    }

    @Override
    public boolean isRowVersioned(Connection c) throws SQLException {
        // Dummy always assumes false
        return false;
    }
    
}
