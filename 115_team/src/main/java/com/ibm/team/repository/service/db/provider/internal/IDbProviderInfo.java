package com.ibm.team.repository.service.db.provider.internal;

import java.sql.SQLException;

/**
 * Provides information about the current database provider.
 * 
 */
public interface IDbProviderInfo {
    /**
     * Determine if the given exception may indicate that the database ran out of space in the transaction log file, or
     * if not, at least a cause of the given exception may be such.
     * 
     * @param e an exception to examine
     * @return if the exception (or nested cause) may be a transaction log overflow exception
     */
    boolean isPossibleTransactionLogOverflowException(SQLException e);

    /**
     * @return the table that a select of constants can read from (one row), or null if the
     *         database needs none
     */
    String getDummyTable();
}
