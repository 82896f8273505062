/*
 * Shared string constants for schema generation: EAnnotation sources and detail keys read from the
 * model, value type names, and SQL keyword fragments. GenerationContext implements this interface
 * so it can use them unqualified.
 */
package com.ibm.team.repository.service.internal.schemagen;

public interface ISchemaGenConstants {
    /**
     * TEAM_CLASS_STEREOTYPE and QUERYABLE_PROPERTY_STEREOTYPE are annotation sources, while
     * INDICES_PROPERTY and UNIQUE_PROPERTY are detail keys under them, read by
     * GenerationContext.getDeclaredIndices and isUnique.
     */
    public static final String TEAM_PACKAGE_STEREOTYPE = "teamPackage";
    public static final String CLIENT_BASE_PACKAGE_PROPERTY = "clientBasePackage";
    public static final String CLIENT_PACKAGE_PREFIX_PROPERTY = "clientPackagePrefix";
    public static final String CLIENT_PACKAGE_SUFFIX_PROPERTY = "clientPackageSuffix";
    public static final String QUERYABLE_PROPERTY_STEREOTYPE = "queryableProperty";
    public static final String UNIQUE_PROPERTY = "unique";
    public static final String INDICES_PROPERTY = "indices";
    public static final String TEAM_CLASS_STEREOTYPE = "teamClass";

    /**
     * Names of value types, held as plain strings.
     */
    public static final String BOOLEAN = "Boolean";
    public static final String BYTE = "Byte";
    public static final String SHORT = "Short";
    public static final String STRING = "String";
    public static final String INTEGER = "Integer";
    public static final String DOUBLE = "Double";
    public static final String LONG = "Long";
    public static final String FLOAT = "Float";
    public static final String BIGDECIMAL = "BigDecimal";
    public static final String DATE = "Date";
    public static final String TIME = "Time";
    public static final String TIMESTAMP = "Timestamp";
    public static final String BLOB = "Blob";
    public static final String CLOB = "Clob";
    public static final String BYTES = "Bytes";

    public static final String JAVA_PACKAGE_SUFFIX = "Package";

    /**
     * Most keywords carry no surrounding spaces; ARROW, INSERT, INTO, TO_USER, GRANT and
     * USE_OF_TABLESPACE include their own, so they can be joined to the next text without an added
     * blank.
     */
    public static final String CREATE_TABLE = "CREATE TABLE";
    public static final String CREATE_INDEX = "CREATE INDEX";
    public static final String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX";
    public static final String UNIQUE = "UNIQUE";
    public static final String ALTER_TABLE = "ALTER TABLE";
    public static final String CREATE_VIEW = "CREATE VIEW";
    public static final String DROP_INDEX = "DROP INDEX";
    public static final String NOT_NULL = "NOT NULL";
    public static final String ADD_CONSTRAINT = "ADD CONSTRAINT";
    public static final String PRIMARY_KEY = "PRIMARY KEY";
    public static final String PK = "PK";
    public static final String AS = "AS";
    public static final String SELECT = "SELECT";
    public static final String DELETE = "DELETE";
    public static final String FROM = "FROM";
    public static final String WHERE = "WHERE";
    public static final String INNER_JOIN = "INNER JOIN";
    public static final String ON = "ON";
    public static final String NONCLUSTERED = "NONCLUSTERED";
    public static final String ARROW = " -> ";

    public static final String DROP_TABLE = "DROP TABLE";
    public static final String INSERT = "INSERT ";
    public static final String INTO = "INTO ";
    public static final String VALUES = "VALUES";
    public static final String CREATE_SCHEMA = "CREATE SCHEMA";
    public static final String DROP_SCHEMA = "DROP SCHEMA";
    public static final String INPUT_ARG_COL = "INPUT_ARG_COL";
    /**
     * The '?' used as a parameter marker in prepared SQL statements.
     */
    public static final String ARG_MARKER = "?";
    public static final String TABLE_PREFIX = "TEMP_";

    public static final String ADD = "ADD";
    public static final String UPDATE = "UPDATE";
    public static final String SET = "SET";
    public static final String TO_USER = " TO USER ";
    public static final String GRANT = "GRANT ";
    public static final String USE_OF_TABLESPACE = " USE OF TABLESPACE ";

}
