package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Base of the mediator services that keep item documents in tables: holds the mediator's
 * dependencies (database provider, query rewriter, time and mapping services), the document
 * marshaller and the row receiver of a connection, and helpers to run and close queries.
 */
public abstract class AbstractDocumentMediatorService {

    /**
     * {0} is the query text, so a failure can be traced to its statement.
     */
    private static final String PREPARE_FAILED_MSG = "Failed to prepare the statement {0}"; //$NON-NLS-1$

    protected final MediatorDependencies dependencies;

    /**
     * Reads and writes the stored item documents (the marshaller keeps no state, so one serves
     * all mediators).
     */
    protected static final DocumentMarshaller eObjectMarshaller = new DocumentMarshaller();

    /**
     * The character set of the stored item documents.
     */
    protected static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;

    protected AbstractDocumentMediatorService(MediatorDependencies dependencies) {
        this.dependencies = dependencies;
    }

    public MediatorDependencies getDependencies() {
        return this.dependencies;
    }

    protected IDbProvider getProvider() {
        return this.dependencies.getDbProvider();
    }

    protected RepositoryQueryRewriter getQueryRewriter() {
        return this.dependencies.getQueryRewriter();
    }

    protected IJPIMappingService getJPIMappingService() {
        return this.dependencies.getJPIMappingService();
    }

    /**
     * @return the receiver that collects the rows written on the connection
     */
    protected IRowReceiver getRowReciever(Connection conn) throws TeamRepositoryException {
        return IRowReceiver.Locator.getRowReceiver(conn, this.dependencies);
    }

    /**
     * Prepares the (already rewritten) query and binds the parameters in order: UUIDs by their text
     * form, timestamps as the provider stores them, booleans as 1/0, other values as they are.
     */
    protected PreparedStatement prepareQuery(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
        PreparedStatement ps;
        try {
            // A failure here has no statement to close yet.
            ps = conn.prepareStatement(query);
        } catch (SQLException e) {
            throw new InternalRepositoryException(NLS.bind(PREPARE_FAILED_MSG, query), e);
        }
        try {
            // A null array binds nothing, the same as an empty one.
            for (int i = 0; parameters != null && i < parameters.length; i++) {
                Object p = parameters[i];
                // JDBC parameter indices start at 1.
                int index = i + 1;
                if (p instanceof UUID) {
                    ps.setString(index, ((UUID) p).getUuidValue());
                } else if (p instanceof Timestamp) {
                    getProvider().setTimestampArg(ps, index, (Timestamp) p);
                } else if (p instanceof Boolean) {
                    // Booleans go in as 1/0, like AbstractRow.setBoolean, so values written by
                    // rows and values queried here compare alike.
                    ps.setInt(index, ((Boolean) p).booleanValue() ? 1 : 0);
                } else {
                    ps.setObject(index, p);
                }
            }
        } catch (SQLException e) {
            // The caller never receives a statement that failed binding, so it is closed here. A
            // returned statement belongs to the caller to close.
            closePreparedStatement(ps);
            throw new InternalRepositoryException(NLS.bind(PREPARE_FAILED_MSG, query), e);
        }
        return ps;
    }

    /**
     * Closes the result set (if any), ignoring failures.
     */
    protected static void closeResultSet(ResultSet rs) {
        // Close failures are swallowed so that a close in a finally block cannot replace an
        // exception already being thrown.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // nothing more can be done
            }
        }
    }

    /**
     * Closes the statement (if any), ignoring failures.
     */
    protected static void closePreparedStatement(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                // nothing more can be done
            }
        }
    }

    /**
     * A connection can switch to reading uncommitted data only outside a running database
     * transaction (in auto-commit mode), and only where that isolation level differs.
     */
    protected static boolean canEnterDirtyReadMode(IDbProvider provider, Connection conn) {
        try {
            // A failure to read the connection state counts as "cannot switch", so the caller
            // leaves the isolation level alone.
            return conn.getAutoCommit() && conn.getTransactionIsolation() != provider.readUncommitted();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Switches the connection to reading uncommitted data.
     * 
     * @return whether it was switched (and {@link #endDirtyRead(IDbProvider, Connection)} is due)
     */
    protected static boolean startDirtyRead(IDbProvider provider, Connection conn) {
        try {
            conn.setTransactionIsolation(provider.readUncommitted());
            // Only a true result obliges the caller to call endDirtyRead. On false the level was
            // not changed.
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Switches the connection back to reading committed data, the level of the repository's
     * read transactions.
     */
    protected static void endDirtyRead(IDbProvider provider, Connection conn) throws InternalRepositoryException {
        try {
            // This sets read committed, not whatever level the connection had before
            // startDirtyRead.
            conn.setTransactionIsolation(provider.readCommitted());
        } catch (SQLException e) {
            throw new InternalRepositoryException(e);
        }
    }
}
