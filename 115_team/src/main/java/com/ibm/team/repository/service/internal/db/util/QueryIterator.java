package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the given queries one after another on a connection (owned by the caller) and hands out
 * their rows, each turned into an object by {@link #getNext(ResultSet)}.
 *
 * @param <T> the type of the objects made from the rows
 */
public abstract class QueryIterator<T> implements IQueryIterator<T> {

    private final Connection connection;
    private final IDbProvider dbProvider;
    private final Iterator<String> queries;
    private Statement statement;
    private ResultSet resultSet;

    /**
     * The connection belongs to the caller; close() never closes it.
     */
    public QueryIterator(Connection connection, IDbProvider dbProvider, List<String> queries) {
        this.connection = connection;
        this.dbProvider = dbProvider;
        // Copied, so later changes to the caller's list do not affect this iteration.
        this.queries = new ArrayList<String>(queries).iterator();
    }

    protected IDbProvider getDbProvider() {
        return dbProvider;
    }

    /**
     * Makes the object of the current row of the result set.
     */
    protected abstract T getNext(ResultSet rs) throws SQLException;

    public T next() throws SQLException {
        while (true) {
            // A query with no rows is not an end: the loop moves on to the next query.
            if (resultSet != null && resultSet.next()) {
                return getNext(resultSet);
            }
            // The finished statement is closed before the next one opens, so at most one is open
            // at a time.
            closeCurrent();
            if (!queries.hasNext()) {
                // Later calls also return null, because the queries are used up.
                return null;
            }
            // If executeQuery throws, the statement stays set and close() releases it.
            statement = connection.createStatement();
            resultSet = statement.executeQuery(queries.next());
        }
    }

    public void close() throws SQLException {
        closeCurrent();
    }

    /**
     * The nested finally blocks clear both fields and close the statement even when closing the
     * result set throws. An exception from the statement close replaces the earlier one.
     */
    private void closeCurrent() throws SQLException {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } finally {
            resultSet = null;
            if (statement != null) {
                try {
                    statement.close();
                } finally {
                    statement = null;
                }
            }
        }
    }
}
