/*
 * Checks that the database compares strings case-sensitively by building a scratch table, filling
 * it with three spellings of one name that differ only in letter case, and querying each spelling
 * with both = and LIKE. Every query must return exactly one row, or a TeamRepositoryException is
 * raised. Table and schema names depend on whether the provider runs in single-schema mode, and
 * the scratch objects are dropped again whether the check passes or fails. SQL errors are wrapped
 * in TeamRepositoryException, with a separate message when the provider reports insufficient
 * authority.
 */
package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.schemagen.ISchemaGenConstants;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CaseSensitivityValidator implements ISchemaGenConstants {

    /**
     * All three are 10 characters long and differ only in case, so a case-insensitive database
     * matches all three rows for each query and the count comes back 3 instead of 1.
     */
    static final String[] TEST_STRINGS = { "john smith", "John Smith", "JOHN SMITH" };
    
    static final String FAILED_CASE_SENSITIVITY 
        = "The database is not set to support case-sensitivity in string comparison operations";
    
    static final String FAILED_TRYING_TO_TEST_CASE_SENSITIVITY 
        = "Sql Exception thrown while testing case sensitivity of the database";


    static final String FAILED_TRYING_TO_TEST_CASE_SENSITIVITY_INSUFFICIENT_AUTHORITY 
    = "Insufficient autthority needed to test case sensitivity of the database";

    
    private static final String SPACE = " ";
    private static final String NOT_NULL = " not null)";
    private static final String OPEN_PAREN = "(";
    private static final String ARG = " (?)";
    private static final String LIKE_ARG = " like ?";    
    private static final String EQUALS_ARG = " = ?";    
    
    private static final String TABLE_NAME = "STRING_TEST";
    private static final String SCHEMA_NAME = "REPO_TEST";
    private static final String COLUMN_NAME = "TEST_VALUE";
    private static final String ALT_TABLE_NAME = "REPOSITORY_STRING_TEST";
    
    /**
     * Set by the constructor or provider(); getProvider() casts it to AbstractDbProvider, so any
     * other implementation fails with ClassCastException on first use.
     */
    private IDbProvider fDbProvider;
    
    public CaseSensitivityValidator(IDbProvider dbProvider) {
        provider(dbProvider);
    }

    public void provider(IDbProvider dbProvider) {
        fDbProvider = dbProvider;
    }
    
    public AbstractDbProvider getProvider() {
        return (AbstractDbProvider) fDbProvider;
    }
    
    /**
     * In single-schema mode the table goes into the provider's own schema under ALT_TABLE_NAME;
     * otherwise it is STRING_TEST in the REPO_TEST schema.
     */
    private String getTableName() {
        if (getProvider().useSingleSchema()) {
            return ALT_TABLE_NAME;
        }
        
        return TABLE_NAME;
    }
    
    private String getSchemaName() {
        if (getProvider().useSingleSchema()) {
            return getProvider().getSingleSchemaName();
        }
        
        return SCHEMA_NAME;
    }
    
    /**
     * Looks the table up through JDBC metadata by schema and table name and reports true if any
     * row comes back; the result set is closed on both paths.
     */
    private boolean doesTableExist(Connection c) throws SQLException {
        DatabaseMetaData metaData = c.getMetaData();
        ResultSet tables = metaData.getTables(null, getSchemaName(), getTableName(), null);
        try {
            if (!tables.next()) {
                return false;
            }
        } finally {
            tables.close();
        }
        
        return true;
    }
    
    /**
     * In single-schema mode the schema is assumed present, and this class never creates or drops
     * it.
     */
    private boolean doesSchemaExist(Connection c) throws SQLException {
        if (getProvider().useSingleSchema()) {
            return true;
        }
        
        return getProvider().getSchemas(c).contains(getSchemaName());
    }
    
    private String qualifyName(String qualifier, String name) {
        StringBuffer b = new StringBuffer();
        b.append(qualifier).append('.').append(name);
        return b.toString();
    }
    
    /**
     * A null schema yields the bare table name; in multi-schema mode the result is
     * "REPO_TEST.STRING_TEST".
     */
    private String getQualifiedTableName() {
        if (getSchemaName() == null) {
            return getTableName();
        }
        
        return qualifyName(getSchemaName(), getTableName());
    }
    
    /**
     * The length of 10 fits the 10-character test strings exactly.
     */
    private String getValueColumnType() {
        return getProvider().getUuidStringColumnType(10);
    }
    
    private String getValueColumnName() {
        return COLUMN_NAME;
    }
    
    /**
     * Produces, for example, "CREATE TABLE REPO_TEST.STRING_TEST(TEST_VALUE <type> not null)".
     */
    private String tableCreateStmt() {
        StringBuffer b = new StringBuffer();
        b.append("CREATE TABLE").append(SPACE).append(getQualifiedTableName()).append(OPEN_PAREN).
          append(getValueColumnName()).append(SPACE).append(getValueColumnType()).append(NOT_NULL);
        
        return b.toString();
    }
    
    private String schemaCreateStmt() {
        StringBuffer b = new StringBuffer();
        b.append("CREATE SCHEMA").append(SPACE).append(getSchemaName());
        
        return b.toString();
    }
    
    private String tableDropStmt() {
        StringBuffer b = new StringBuffer();
        b.append("DROP TABLE").append(SPACE).append(getQualifiedTableName());
        
        return b.toString();
    }

    private String schemaDropStmt() throws SQLException {
        return getProvider().getDropSchemaStatement(getSchemaName());
    }
    
    /**
     * Produces "INSERT INTO  <table> VALUES (?)"; the doubled space does not affect the statement.
     */
    private String insertStmt() {
        StringBuffer b = new StringBuffer();
        b.append("INSERT ").append("INTO ").append(SPACE).append(getQualifiedTableName()).
          append(SPACE).append("VALUES").append(ARG);
        
        return b.toString();
    }
    
    /**
     * Writes the shared SELECT prefix ending with the column name and a space; callers append the
     * comparison operator and parameter marker.
     */
    private void readStmtOn(StringBuffer b) {
        b.append("SELECT").append(SPACE).append(getValueColumnName()).append(SPACE).append("FROM").append(SPACE).append(getQualifiedTableName()).
          append(SPACE).append("WHERE").append(SPACE).append(getValueColumnName()).append(SPACE);        
    }
    
    /**
     * The test strings contain no % or _ wildcards, so LIKE acts as an exact match here and shows
     * whether pattern matching also respects case.
     */
    private String readStmtWithLike() {
        StringBuffer b = new StringBuffer();
        readStmtOn(b);
        b.append(LIKE_ARG);
        return b.toString();        
    }
    
    private String readStmtWithEquals() {
        StringBuffer b = new StringBuffer();
        readStmtOn(b);
        b.append(EQUALS_ARG);
        return b.toString();        
    } 
    
    /**
     * A leftover table from an earlier run is dropped first; in multi-schema mode that also drops
     * the schema, which is then recreated before the table is built.
     */
    private void setupTestTable(Connection c) throws SQLException {
        if (doesTableExist(c)) {
            tearDownTestTable(c);
        }
        
        if (!doesSchemaExist(c)) {
            createSchema(c);
        }
        
        buildTable(c);
    }
    
    private void buildTable(Connection c) throws SQLException {
        PreparedStatement ps = c.prepareStatement(tableCreateStmt());
        try {
            fDbProvider.executeUpdate(ps);
        } finally {
            ps.close();
        }
        
        // One prepared insert is reused for all three rows, rebinding the single parameter each
        // time.
        ps = c.prepareStatement(insertStmt());
        try {
            for (int i = 0; i < TEST_STRINGS.length; i++) {
                ps.setString(1, TEST_STRINGS[i]);
                fDbProvider.executeUpdate(ps);
            }
        }finally {
            ps.close();
        }
    }
    
    private void createSchema(Connection c) throws SQLException {
        PreparedStatement ps = c.prepareStatement(schemaCreateStmt());
        try {
            fDbProvider.executeUpdate(ps);
        } finally {
            ps.close();
        }        
    }
    
    /**
     * The table is dropped before the schema so that the schema no longer contains it when the
     * schema drop runs.
     */
    private void tearDownTestTable(Connection c) throws SQLException {
        PreparedStatement ps = c.prepareStatement(tableDropStmt());
        try {
            fDbProvider.executeUpdate(ps);
        } finally {
            ps.close();
        }
        
        if (!getProvider().useSingleSchema()) {        
            ps = c.prepareStatement(schemaDropStmt());
            try {
                fDbProvider.executeUpdate(ps);
            } finally {
                ps.close();
            }
        }
    }
    
    /**
     * Exactly one match is required: 0 means the stored value was not found, and more than 1 means
     * different-case rows matched too.
     */
    private void checkResultSetSize(int size) throws TeamRepositoryException {
        if (size != 1) {
            throw new TeamRepositoryException(FAILED_CASE_SENSITIVITY);
        }
    }
    
    /**
     * Runs setup, then three equality queries and three LIKE queries, and tears the table down in
     * the inner finally even when a count check throws. The TeamRepositoryException from a failed
     * count is not caught by the outer catch, which handles only SQLException.
     */
    public void testCaseSensitivity(Connection c) throws TeamRepositoryException {
        try {
            setupTestTable(c);
            try {
                PreparedStatement ps = c.prepareStatement(readStmtWithEquals());
                try {
                    for (int j = 0; j < TEST_STRINGS.length; j++) {
                        checkResultSetSize(resultSetSize(ps, TEST_STRINGS[j]));
                    }
                } finally {
                    ps.close();
                }

                ps = c.prepareStatement(readStmtWithLike());
                try {
                    for (int j = 0; j < TEST_STRINGS.length; j++) {
                        checkResultSetSize(resultSetSize(ps, TEST_STRINGS[j]));
                    }
                } finally {
                    ps.close();
                }
            } finally {
                tearDownTestTable(c);
            }
        } catch (SQLException e) {
            // Permission failures get their own message, so a missing right to create or drop
            // objects is reported apart from other SQL errors.
            if (getProvider().isInsufficientAuthorityException(e)) {
                throw new TeamRepositoryException(FAILED_TRYING_TO_TEST_CASE_SENSITIVITY_INSUFFICIENT_AUTHORITY, e);
            }
            throw new TeamRepositoryException(FAILED_TRYING_TO_TEST_CASE_SENSITIVITY, e);
        }
    }
    
    /**
     * Binds the argument to the statement's single parameter, executes it, and counts rows by
     * stepping through the result set, closing it before returning the count.
     */
    private int resultSetSize(PreparedStatement ps, String arg) throws SQLException {
        int n = 0;
        ps.setString(1,  arg);
        ResultSet rs = ps.executeQuery();
        try {
            while (rs.next()) {
                rs.getString(1);
                n++;
            }
        } finally {
            rs.close();
        }
        
        return n;
    }
}
