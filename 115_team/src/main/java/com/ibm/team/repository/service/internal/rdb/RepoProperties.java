package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Handy class do deal with storage and retrieval of repository properties kept in the database
 */
public class RepoProperties implements IRepoPropertiesConstants {
    private final static String NULL_NAME_MSG= "null is not allowed as as repo property name"; //$NON-NLS-1$

    // Message fragments needed in several places
    private final static String FAILED_ON_ALL_NAMES_AND_VALUES_READ= "Failed reading property names and values"; //$NON-NLS-1$
    private final static String FAILED_ON_ALL_NAMES_READ= "Failed reading property names"; //$NON-NLS-1$
    private final static String FAILED_ON_VALUE_READ= "Failed reading property named {0}"; //$NON-NLS-1$  
    private final static String FAILED_ON_EXISTS= "Failed testing existence of property named {0}"; //$NON-NLS-1$
    private final static String FAILED_ON_REMOVE= "Failed removing property named {0}"; //$NON-NLS-1$
    private final static String FAILED_ON_SIZE= "Failed computing size of properties"; //$NON-NLS-1$
    private final static String FAILED_ON_INSERT= "Failed inserting key: {0} value: {1}"; //$NON-NLS-1$
    
    private final RepositoryQueryRewriter fRewriter;
    private final Connection fConnection;

    /**
     * Create a new instance for a given database connection
     */
    public RepoProperties(RepositoryQueryRewriter rewriter, Connection c) {
        fConnection = c;
        fRewriter = rewriter;
    }

    /**
     * Answere the connection
     */
    private Connection connection() {
        return fConnection;
    }

    private RepositoryQueryRewriter getQueryRewriter() {
        return fRewriter;
    }

    private String toSql(String query) {
        return getQueryRewriter().rewriteQuery(query);
    }

    /**
     * Put a name/value pair into the properties
     */
    public void put(String name, String value) throws TeamRepositoryException {
        try {
            // This is a check followed by a separate write, with no locking in this class. Two
            // concurrent puts on a new name can both try to insert it.
            if (containsKey(name)) {
                updateValue(name, value);
            } else {
                insertNameValue(name, value);
            }
        } catch (SQLException e) {
            // Any SQL failure from the existence check, the update or the insert is reported with
            // both the key and the value in the message.
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(FAILED_ON_INSERT, name, value), e);
        }
    }

    /**
     * Update a value
     */
    private void updateValue(String name, String value) throws SQLException {
        PreparedStatement ps= null;
        try {
            ps= connection().prepareStatement(toSql("update {JAZZ.PROPERTIES} set {VALUE} = ? where {KEY} = ?")); //$NON-NLS-1$
            ps.setString(1, value);
            // The name is not null-checked here; when put is given a null name, containsKey has
            // already thrown.
            setString(ps, 2, name); // the name is assumed to not be null
            ps.executeUpdate();
        } finally {
            close(ps);
        }
    }

    /**
     * Set a string into a prepared statement handling null values
     */
    private void setString(PreparedStatement ps, int pos, String aValue) throws SQLException {
        if (aValue != null) {
            ps.setString(pos, aValue);
        } else {
            ps.setNull(pos, java.sql.Types.VARCHAR);
        }
    }

    /**
     * Insert a new name/value pair
     */
    private void insertNameValue(String name, String value) throws SQLException {
        PreparedStatement ps= null;
        try {
            ps= connection().prepareStatement(toSql("insert into {JAZZ.PROPERTIES} values(?, ?)")); //$NON-NLS-1$
            ps.setString(1, name);
            setString(ps, 2, value);
            ps.executeUpdate();
        } finally {
            close(ps);
        }
    }
    
    /**
     * Remove the named property
     */
    public void remove(String name) throws TeamRepositoryException {
        PreparedStatement ps= null;
        try {
            ps= connection().prepareStatement(toSql("delete from {JAZZ.PROPERTIES} where {KEY} = ?")); //$NON-NLS-1$
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(FAILED_ON_REMOVE, name), e);
        } finally {
            close(ps);
        }
    }
    
    /**
     * Answer whether the propeties contain a name/value pair whose name is aName
     */
    public boolean containsKey(String aName) throws TeamRepositoryException {
        PreparedStatement ps= null;
        ResultSet rs= null;
        try {
            ps= connection().prepareStatement(toSql("select 1 from {JAZZ.PROPERTIES} where {KEY} = ?")); //$NON-NLS-1$
            // The check comes after the statement is prepared, so a null name still prepares one;
            // the finally block closes it.
            if (aName == null) {
                throw new TeamRepositoryException(NULL_NAME_MSG);
            }
            ps.setString(1, aName); 
            rs= ps.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(FAILED_ON_EXISTS, aName), e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Answere whether the proeries contains a value of aValue
     */
    public boolean containsValue(String aValue) throws TeamRepositoryException {
        PreparedStatement ps= null;
        ResultSet rs= null;
        try {
            // SQL "= ?" never matches NULL, so a null value needs its own "is null" query.
            if (aValue == null) {
                ps = connection().prepareStatement(toSql("select 1 from {JAZZ.PROPERTIES} where {VALUE} is null")); //$NON-NLS-1$
            } else {
                ps= connection().prepareStatement(toSql("select 1 from {JAZZ.PROPERTIES} where {VALUE} = ?")); //$NON-NLS-1$
                ps.setString(1, aValue);
            }
            rs= ps.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(FAILED_ON_EXISTS, aValue), e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Return the value for a given name
     * @param aName the name to match
     * @param def the value to answer in case no argument with such name exists
     */
    public String get(String aName, String def) throws TeamRepositoryException {
        PreparedStatement ps= null;
        ResultSet rs= null;
        try {
            ps= connection().prepareStatement(toSql("select {VALUE} from {JAZZ.PROPERTIES} where {KEY} = ?")); //$NON-NLS-1$
            if (aName == null) {
                throw new TeamRepositoryException(NULL_NAME_MSG);
            }
            ps.setString(1, aName);
            rs= ps.executeQuery();
            // With a non-null default, a missing row returns the default. With a null default,
            // execution falls through to getString on a result set with no current row, so the
            // outcome depends on the JDBC driver rather than on this class.
            if (!rs.next()) {
                if (def != null) {
                    return def;
                }
            }
            String id= rs.getString(1);
            return id;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(FAILED_ON_VALUE_READ, aName), e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Return the value for a given name
     * @param aName the name to match
     */
    public String get(String aName) throws TeamRepositoryException {
        return get(aName, null);
    }

    /**
     * Answere whether the properties are empty
     */
    public boolean isEmpty() throws TeamRepositoryException {
        if (size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Return the size of the properties table
     */
    public int size() throws TeamRepositoryException {
        PreparedStatement ps= null;
        ResultSet rs= null;
        try {
            ps= connection().prepareStatement(toSql("select count(*) from {JAZZ.PROPERTIES}")); //$NON-NLS-1$
            rs= ps.executeQuery();
            // count(*) always returns exactly one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(FAILED_ON_SIZE, e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Returns the invteger value for a given name or the given default
     * value if it does not exist
     */
    public int getInt(String aName, int defaultValue) throws TeamRepositoryException {
        // The empty-string default works as the "absent" marker. A stored value that is empty also
        // yields defaultValue, and a non-numeric value throws NumberFormatException.
        String s= get(aName, ""); //$NON-NLS-1$
        // A row that exists but holds a SQL NULL value makes s null here, so isEmpty throws
        // NullPointerException.
        if (s.isEmpty()) {
            return defaultValue;
        }
        return Integer.valueOf(s);
    }

    /**
     * Returns the set of keys in the properties
     */
    public Set<String> getKeyNames() throws TeamRepositoryException {
        PreparedStatement ps= null;
        ResultSet rs= null;
        Set<String> aList= new HashSet<String>();
        try {
            // The value column is selected but not read here; only keys are collected.
            ps= connection().prepareStatement(toSql("select {KEY}, {VALUE} from {JAZZ.PROPERTIES}")); //$NON-NLS-1$
            rs= ps.executeQuery();
            while (rs.next()) {
                aList.add(rs.getString(1));
            }
            return aList;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(FAILED_ON_ALL_NAMES_READ, e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Anwsere the proeteries as a map
     */
    public Map<String, String> toMap() throws TeamRepositoryException {
        PreparedStatement ps= null;
        ResultSet rs= null;
        Map<String, String> aMap= new HashMap<String, String>();
        try {
            ps= connection().prepareStatement(toSql("select {KEY}, {VALUE} from {JAZZ.PROPERTIES}")); //$NON-NLS-1$
            rs= ps.executeQuery();
            while (rs.next()) {
                // Keys are assumed unique. If there were duplicate rows, the last row read would
                // win.
                aMap.put(rs.getString(1), rs.getString(2));
            }
            return aMap;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(FAILED_ON_ALL_NAMES_AND_VALUES_READ, e);
        } finally {
            close(rs);
            close(ps);
        }
    }

    /**
     * Close a PreparedStatement ignoring errors
     */
    private void close(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
                // Setting the parameter to null has no effect on the caller's variable; the
                // caller's statement is closed only by the close call itself.
                ps= null;
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    /**
     * Close a ResultSet ignoring errors
     */
    private void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
                // As above, the caller's reference is unchanged; any SQLException from close is
                // swallowed so it cannot hide an earlier exception.
                rs= null;
            } catch (SQLException e) {
                // ignore
            }
        }
    }
}
