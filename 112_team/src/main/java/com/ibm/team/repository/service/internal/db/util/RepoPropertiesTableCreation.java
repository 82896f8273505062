/*
 * Creates the repository properties table when the schema defines it and the database lacks it.
 * The constructor stores the persistent mapping service; every later call reaches the database
 * provider and the schema through it. addRepoPropertiesTable takes a caller-supplied connection.
 * It runs the provider's create statements for the table, then records the table name through the
 * same service.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RepoPropertiesTableCreation {
    
    /**
     * Message text for the TeamRepositoryException thrown when any create statement or the name
     * save fails with an SQLException.
     */
    static final String FAILED_TABLE_CREATION =
            Messages.getServerString("RepoPropertiesTableCreation.TableAddFailed"); //$NON-NLS-1$

    
    /**
     * Set once by the constructor. Every provider and schema lookup goes through it, so it must
     * not be null.
     */
    private IPersistentMappingService fPMService;
    
    public RepoPropertiesTableCreation(IPersistentMappingService s) {
        pmsService(s);
    }

    private IPersistentMappingService pmsService() {
        return fPMService;
    }
    private void pmsService(IPersistentMappingService s) {
        fPMService = s;
    }
    
    protected IDbProvider getProvider() {
        return pmsService().getDbProvider();
    }
    
    /**
     * Builds a fresh rewriter over the current schema on each call. Nothing is cached here.
     */
    protected RepositoryQueryRewriter getRewriter() throws TeamRepositoryException {
        return new RepositoryQueryRewriter(pmsSchema());
    }

    
    /**
     * Add the Repository Properties table
     */
    public void addRepoPropertiesTable(Connection c)
    throws TeamRepositoryException {
        
        // A schema without a PROPERTIES table makes this method a no-op, as does a table the
        // provider reports as already present.
        Table t = pmsSchema().getTable("PROPERTIES"); //$NON-NLS-1$
        if (t == null || getProvider().doesTableExist(t, c))
            return;

        PreparedStatement ps = null;
        try {
            // Runs the statements in the order the provider returns them. Each one is closed in
            // its own finally block, so a failing statement is still closed before the exception
            // leaves the loop.
            for (String sql : getProvider().getCreateTableStatements(t)) {
                ps = c.prepareStatement(sql);
                try {
                    ps.executeUpdate();
                } finally {
                    close(ps);
                }
            }
            // Saved only after every create statement has succeeded. An SQLException from any
            // earlier statement skips this step.
            pmsService().saveTableName(c, t.getSchema().getName(), t);

        } catch (SQLException e) {
            // Wraps the driver's SQLException so callers see only TeamRepositoryException, with
            // the SQL error kept as the cause.
            throw new TeamRepositoryException(FAILED_TABLE_CREATION, e);
        }
    }

    /**
     * A failure while closing is swallowed, so it never replaces the outcome of the statement
     * itself.
     */
    private void close(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
                ps = null;
            } catch (SQLException e) {}
        }
    }

    private Schema pmsSchema() throws TeamRepositoryException {
        return pmsService().getSchema();
    }
}
