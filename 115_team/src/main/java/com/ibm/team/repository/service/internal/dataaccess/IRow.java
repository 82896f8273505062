package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One row change (insert, update or delete) handed to an {@link IRowReceiver}. Rows with the same
 * SQL are run together as a batch on one prepared statement.
 */
public interface IRow {

    /**
     * @return the statement, with <code>?</code> for the parameters; table and column names in
     *         braces when {@link #needsRewrite()} is true
     */
    String getSQL() throws TeamRepositoryException;

    /**
     * @return whether the statement has logical names in braces that the query rewriter must
     *         replace
     */
    boolean needsRewrite();

    /**
     * @return whether the row is to be left out when the rows are run
     */
    boolean skipRow();

    /**
     * @return whether the row must not run in a JDBC batch (so its own result can be checked)
     */
    boolean doNotBatch();

    /**
     * Binds the row's values to the statement's parameters.
     */
    void setParameters(PreparedStatement ps) throws TeamRepositoryException;

    /**
     * Checks the number of rows the statement changed.
     */
    void validateResult(int result) throws TeamRepositoryException;

    /**
     * Lets the row turn a failure of its statement into the exception that describes it; the
     * receiver reports the failure itself if the row throws nothing.
     */
    void handleExecuteException(SQLException ex, BatchingRowReceiver receiver) throws TeamRepositoryException;

    /**
     * @return the item the row belongs to, or <code>null</code>
     */
    ItemHandle getHandle();
}
