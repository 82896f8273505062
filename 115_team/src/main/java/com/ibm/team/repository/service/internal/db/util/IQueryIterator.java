package com.ibm.team.repository.service.internal.db.util;

import java.sql.SQLException;

/**
 * Iterates over the rows of one or more queries, each row turned into an object; the caller
 * closes it.
 *
 * @param <T> the type of the objects made from the rows
 */
public interface IQueryIterator<T> {

    /**
     * An iterator without rows.
     */
    @SuppressWarnings("rawtypes")
    public static final IQueryIterator EMPTY_ITERATOR = new IQueryIterator() {
        // Answers null at once, which callers read as no more rows.
        public Object next() {
            return null;
        }

        // Holds nothing, so closing it, even more than once, has no effect.
        public void close() {
        }
    };

    /**
     * The object of the next row, or null when there are no more rows.
     */
    T next() throws SQLException;

    /**
     * Releases the statement and result set in use.
     */
    void close() throws SQLException;
}
