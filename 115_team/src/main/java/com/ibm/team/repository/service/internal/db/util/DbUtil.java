package com.ibm.team.repository.service.internal.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.util.JazzLog;

/**
 * JDBC helpers: quiet closing and rollback, batches of parameter rows, names of tables and the
 * text of an SQL exception chain.
 */
public class DbUtil {

    private static final JazzLog log = JazzLog.getLog(DbUtil.class);

    private DbUtil() {
        super();
    }

    /**
     * Closes the given statements and result sets (null ones are skipped); a failure to close is
     * logged and does not stop the others from being closed.
     */
    public static void close(AutoCloseable... resources) {
        // A null array closes nothing.
        if (resources == null) {
            return;
        }
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Exception e) {
                // A failure is only logged at debug level, so closing in a finally block cannot
                // hide the error being handled.
                log.debug("Unable to close " + resource, e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Rolls the connection back; a failure is logged, so this can be used while handling another error.
     */
    public static void rollback(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.debug("Unable to roll back the connection", e); //$NON-NLS-1$
        }
    }

    /**
     * Sets the values as the statement's parameters 1..n and adds that row to its batch.
     */
    public static void addBatch(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        ps.addBatch();
    }

    /**
     * The table name qualified by the schema name ("SCHEMA.TABLE"), or the table name alone
     * without a schema.
     */
    public static String qualifiedTableName(String tableName, String schemaName) {
        // An empty schema counts as none: ("T", "") gives "T", and ("T", "S") gives "S.T".
        if (schemaName == null || schemaName.length() == 0) {
            return tableName;
        }
        return schemaName + '.' + tableName;
    }

    /**
     * The parts of a compound SQL name ("SCHEMA.TABLE", "\"a.b\".C"): split at the dots that are
     * not inside double quotes; quoted parts keep their quotes.
     */
    public static List<String> compondNamesFrom(String compoundName) {
        List<String> names = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < compoundName.length(); i++) {
            char c = compoundName.charAt(i);
            // The flag flips at each double quote, so a doubled quote inside a quoted part flips
            // it twice and the part stays quoted.
            if (c == '"') {
                quoted = !quoted;
                part.append(c);
            } else if (c == '.' && !quoted) {
                names.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is added after the loop, so "A.B." gives "A", "B" and "", and an empty
        // name gives one empty part.
        names.add(part.toString());
        return names;
    }

    /**
     * The messages, SQL states and error codes of the exception and of every exception chained to
     * it (batch failures chain the failure of each statement).
     */
    public static String sqlExceptionString(SQLException exception) {
        StringBuilder sb = new StringBuilder();
        SQLException e = exception;
        while (e != null) {
            if (sb.length() > 0) {
                sb.append("; "); //$NON-NLS-1$
            }
            sb.append(e.getMessage()).append(" (SQLSTATE ").append(e.getSQLState()) //$NON-NLS-1$
                .append(", error code ").append(e.getErrorCode()).append(')'); //$NON-NLS-1$
            // Follows the chain to its end. A batch with two failing statements gives three
            // entries joined by "; ".
            e = e.getNextException();
        }
        return sb.toString();
    }
}
