/*
 * Reads and writes name/value rows of the properties table as if it were a string map, using one
 * connection supplied by the caller. Each method puts its SQL through the query rewriter to turn
 * braced logical names into physical ones, then prepares and runs the statement. It closes the
 * result set and statement in a finally block and wraps any SQLException in a
 * TeamRepositoryException. put first calls containsKey, then runs either an update or an insert,
 * so the existence test and the write are two separate statements. The connection is never
 * committed or closed here; the caller owns it.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/** A class that exposes methods moving the properties from the properties table */
public class RepoProperties implements IRepoPropertiesConstants {

    /**
     * Raised by containsKey and get when they are given a null name.
     */
    private static final String NULL_NAME_MSG = "null is not allowed as as repo property name"; //$NON-NLS-1$

    private static final String FAILED_ON_ALL_NAMES_AND_VALUES_READ = "Failed reading property names and values"; //$NON-NLS-1$

    private static final String FAILED_ON_ALL_NAMES_READ = "Failed reading property names"; //$NON-NLS-1$

    private static final String FAILED_ON_VALUE_READ = "Failed reading property named {0}"; //$NON-NLS-1$

    private static final String FAILED_ON_EXISTS = "Failed testing existence of property named {0}"; //$NON-NLS-1$

    private static final String FAILED_ON_REMOVE = "Failed removing property named {0}"; //$NON-NLS-1$

    private static final String FAILED_ON_SIZE = "Failed computing size of properties"; //$NON-NLS-1$

    private static final String FAILED_ON_INSERT = "Failed inserting key: {0} value: {1}"; //$NON-NLS-1$

    /** The query rewriter used to convert logical table names to physical names */
    private final RepositoryQueryRewriter fRewriter;

    /** The open connection on used to set and get the properties */
    private final Connection fConnection;

    public RepoProperties(RepositoryQueryRewriter rewriter, Connection c) {
        fConnection = c;
        fRewriter = rewriter;
    }

    private Connection connection() {
        return fConnection;
    }

    private RepositoryQueryRewriter getQueryRewriter() {
        return fRewriter;
    }

    /**
     * Turns braced placeholders such as {JAZZ.PROPERTIES} or {KEY} into the physical table and
     * column names.
     */
    private String toSql(String query) {
        return getQueryRewriter().rewriteQuery(query);
    }

    /** Puts or updates the value of a property */
    public void put(String name, String value) throws TeamRepositoryException {
        try {
            // A null name makes containsKey throw TeamRepositoryException, not SQLException, so it
            // bypasses the catch below and is not reworded with the insert message.
            if (containsKey(name)) {
                updateValue(name, value);
            } else {
                insertNameValue(name, value);
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException(NLS.bind(FAILED_ON_INSERT, name, value), e);
        }
    }

    /** Updates the value for a property that already exists */
    private void updateValue(String name, String value) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The value is bound directly, and the key goes through the null-aware helper.
            ps = connection().prepareStatement(toSql("update {JAZZ.PROPERTIES} set {VALUE} = ? where {KEY} = ?")); //$NON-NLS-1$
            ps.setString(1, value);
            setString(ps, 2, name);
            ps.executeUpdate();
        } finally {
            close(ps);
        }
    }

    /**
     * A null string is bound as a typed VARCHAR NULL; any other string is bound as is.
     */
    private void setString(PreparedStatement ps, int pos, String aValue) throws SQLException {
        if (aValue != null) {
            ps.setString(pos, aValue);
        } else {
            ps.setNull(pos, Types.VARCHAR);
        }
    }

    /** Inserts a name/value pair for a property that does not exist */
    private void insertNameValue(String name, String value) throws SQLException {
        PreparedStatement ps = null;
        try {
            // No column list is given, so the table's column order must be key first and value
            // second.
            ps = connection().prepareStatement(toSql("insert into {JAZZ.PROPERTIES} values(?, ?)")); //$NON-NLS-1$
            ps.setString(1, name);
            // A null value is stored as SQL NULL.
            setString(ps, 2, value);
            ps.executeUpdate();
        } finally {
            close(ps);
        }
    }

    /** Removes a property from the repo table */
    public void remove(String name) throws TeamRepositoryException {
        PreparedStatement ps = null;
        try {
            ps = connection().prepareStatement(toSql("delete from {JAZZ.PROPERTIES} where {KEY} = ?")); //$NON-NLS-1$
            // Deleting a name that is not present changes zero rows and is not treated as an
            // error.
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new TeamRepositoryException(NLS.bind(FAILED_ON_REMOVE, name), e);
        } finally {
            close(ps);
        }
    }

    /** Returns true when a given key exists */
    public boolean containsKey(String aName) throws TeamRepositoryException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The statement is prepared before the null check, so a rejected null name still
            // passes through the finally block that closes it.
            ps = connection().prepareStatement(toSql("select 1 from {JAZZ.PROPERTIES} where {KEY} = ?")); //$NON-NLS-1$
            if (aName == null) {
                throw new TeamRepositoryException(NULL_NAME_MSG);
            }
            ps.setString(1, aName);
            rs = ps.executeQuery();
            // Only whether at least one row matched matters; no row means false.
            return rs.next();
        } catch (SQLException e) {
            throw new TeamRepositoryException(NLS.bind(FAILED_ON_EXISTS, aName), e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /** Returns true when a given value exists */
    public boolean containsValue(String aValue) throws TeamRepositoryException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A null value needs IS NULL, because "= NULL" never matches in SQL.
            if (aValue == null) {
                ps = connection().prepareStatement(toSql("select 1 from {JAZZ.PROPERTIES} where {VALUE} is null")); //$NON-NLS-1$
            } else {
                ps = connection().prepareStatement(toSql("select 1 from {JAZZ.PROPERTIES} where {VALUE} = ?")); //$NON-NLS-1$
                ps.setString(1, aValue);
            }
            rs = ps.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            // Reuses the key-existence message, filling it with the value instead of a name.
            throw new TeamRepositoryException(NLS.bind(FAILED_ON_EXISTS, aValue), e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /** Gets the value for a given key */
    public String get(String aName) throws TeamRepositoryException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection().prepareStatement(toSql("select {VALUE} from {JAZZ.PROPERTIES} where {KEY} = ?")); //$NON-NLS-1$
            if (aName == null) {
                throw new TeamRepositoryException(NULL_NAME_MSG);
            }
            ps.setString(1, aName);
            rs = ps.executeQuery();
            // The result of next() is not checked, so this method expects the key to exist; a
            // stored SQL NULL value comes back as null.
            rs.next();
            return rs.getString(1);
        } catch (SQLException e) {
            throw new TeamRepositoryException(NLS.bind(FAILED_ON_VALUE_READ, aName), e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /** Returns true threre are no members in this collection */
    public boolean isEmpty() throws TeamRepositoryException {
        // Runs a fresh count query on every call; nothing is cached.
        if (size() == 0) {
            return true;
        }
        return false;
    }

    /** Returns the number of properties in the repo table */
    public int size() throws TeamRepositoryException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection().prepareStatement(toSql("select count(*) from {JAZZ.PROPERTIES}")); //$NON-NLS-1$
            rs = ps.executeQuery();
            // count(*) always returns exactly one row, so ignoring next()'s result is safe here.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new TeamRepositoryException(FAILED_ON_SIZE, e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /** Returns a set of the property names */
    public Set<String> getKeyNames() throws TeamRepositoryException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The set removes duplicate key strings, and only the first selected column is read.
        Set<String> aList = new HashSet<String>();
        try {
            ps = connection().prepareStatement(toSql("select {KEY}, {VALUE} from {JAZZ.PROPERTIES}")); //$NON-NLS-1$
            rs = ps.executeQuery();
            while (rs.next()) {
                aList.add(rs.getString(1));
            }
            return aList;
        } catch (SQLException e) {
            throw new TeamRepositoryException(FAILED_ON_ALL_NAMES_READ, e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /** Returns fully materialized Map of the 'repo properties' table with keys and values */
    public Map<String, String> toMap() throws TeamRepositoryException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<String, String> aMap = new HashMap<String, String>();
        try {
            ps = connection().prepareStatement(toSql("select {KEY}, {VALUE} from {JAZZ.PROPERTIES}")); //$NON-NLS-1$
            rs = ps.executeQuery();
            while (rs.next()) {
                // If two rows share a key, the later row read overwrites the earlier one in the
                // map; values may be null.
                aMap.put(rs.getString(1), rs.getString(2));
            }
            return aMap;
        } catch (SQLException e) {
            throw new TeamRepositoryException(FAILED_ON_ALL_NAMES_AND_VALUES_READ, e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Errors on close are swallowed, so cleanup in a finally block never replaces the method's
     * result or its original exception.
     */
    private void close(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
                ps = null;
            } catch (SQLException e) {
                // noop, all is good
            }
        }
    }

    private void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
                rs = null;
            } catch (SQLException e) {
                // noop, all is good
            }
        }
    }

}
