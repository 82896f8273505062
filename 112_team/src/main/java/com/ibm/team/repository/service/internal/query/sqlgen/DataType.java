package com.ibm.team.repository.service.internal.query.sqlgen;

import java.sql.Types;

/**
 * The type of a value in generated SQL: its JDBC type (java.sql.Types) and the query service's
 * code for the type (0 Integer, 1 Boolean, 2 String, 3 Timestamp, 4 UUID, 5 BigDecimal, 6 Long,
 * 7 item type), which tells how a result column or a parameter is read or bound.
 */
public class DataType {

    public static final int QUERY_INTEGER = 0;
    public static final int QUERY_BOOLEAN = 1;
    public static final int QUERY_STRING = 2;
    public static final int QUERY_TIMESTAMP = 3;
    public static final int QUERY_UUID = 4;
    public static final int QUERY_BIG_DECIMAL = 5;
    public static final int QUERY_LONG = 6;
    public static final int QUERY_ITEM_TYPE = 7;

    private final int jdbcType;

    private final int queryValue;

    /**
     * For a column or function result of the given JDBC type. UUIDs are stored as CHAR, booleans
     * as TINYINT (see the schema's type mapping).
     */
    public DataType(int jdbcType) {
        // Derives the query code from the JDBC type. A type not listed below throws
        // IllegalArgumentException.
        this(jdbcType, queryValueOf(jdbcType));
    }

    private DataType(int jdbcType, int queryValue) {
        this.jdbcType = jdbcType;
        this.queryValue = queryValue;
    }

    private static int queryValueOf(int jdbcType) {
        switch (jdbcType) {
        case Types.BIT:
        case Types.BOOLEAN:
        // TINYINT always maps to Boolean, so through this constructor a TINYINT column is never
        // read as a number.
        case Types.TINYINT:
            return QUERY_BOOLEAN;
        case Types.SMALLINT:
        case Types.INTEGER:
            return QUERY_INTEGER;
        case Types.BIGINT:
            return QUERY_LONG;
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            // Floating-point types are read as BigDecimal (5), not as double.
            return QUERY_BIG_DECIMAL;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return QUERY_TIMESTAMP;
        case Types.CHAR:
            // Only CHAR means UUID. Text must be VARCHAR or one of the types below to be read as a
            // String.
            return QUERY_UUID;
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
        case Types.NVARCHAR:
        case Types.NCHAR:
            return QUERY_STRING;
        default:
            // Binary, array and any other types end here, so no DataType can be made for them.
            throw new IllegalArgumentException("JDBC type " + jdbcType + " cannot be a query result"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public static DataType newTimeStamp() {
        return new DataType(Types.TIMESTAMP);
    }

    public static DataType newString() {
        return new DataType(Types.VARCHAR);
    }

    public static DataType newUUID() {
        return new DataType(Types.CHAR);
    }

    public static DataType newInteger() {
        return new DataType(Types.INTEGER);
    }

    public static DataType newBoolean() {
        return new DataType(Types.TINYINT);
    }

    /**
     * The type of an item type value (the database id of the type).
     */
    public static DataType newItemType() {
        // Bypasses queryValueOf: the JDBC type is INTEGER, but the code is 7 rather than 0, so the
        // value is read as an item type.
        return new DataType(Types.INTEGER, QUERY_ITEM_TYPE);
    }

    /**
     * The type of an attribute with the given instance class (EMF instance class name); an
     * enumeration (stored as its integer value) or any other class is an integer.
     */
    public static DataType getType(String instanceClassName) {
        // Matched on the exact class name. A null or unknown name, including an enumeration, falls
        // through to Integer.
        if ("java.lang.String".equals(instanceClassName)) { //$NON-NLS-1$
            return newString();
        }
        if ("com.ibm.team.repository.common.UUID".equals(instanceClassName)) { //$NON-NLS-1$
            return newUUID();
        }
        if ("java.sql.Timestamp".equals(instanceClassName) || "java.util.Date".equals(instanceClassName)) { //$NON-NLS-1$ //$NON-NLS-2$
            return newTimeStamp();
        }
        if ("boolean".equals(instanceClassName) || "java.lang.Boolean".equals(instanceClassName)) { //$NON-NLS-1$ //$NON-NLS-2$
            return newBoolean();
        }
        if ("long".equals(instanceClassName) || "java.lang.Long".equals(instanceClassName)) { //$NON-NLS-1$ //$NON-NLS-2$
            // long maps to BIGINT, which is query code 6.
            return new DataType(Types.BIGINT);
        }
        if ("java.math.BigDecimal".equals(instanceClassName) || "double".equals(instanceClassName) //$NON-NLS-1$ //$NON-NLS-2$
                || "java.lang.Double".equals(instanceClassName) || "float".equals(instanceClassName) //$NON-NLS-1$ //$NON-NLS-2$
                || "java.lang.Float".equals(instanceClassName)) { //$NON-NLS-1$
            // double and float are given the DECIMAL type, so their values come back as BigDecimal
            // (5).
            return new DataType(Types.DECIMAL);
        }
        return newInteger();
    }

    /** The query service's code for the type. */
    public int queryValue() {
        return queryValue;
    }

    @Override
    public String toString() {
        // For example, newUUID() prints "DataType(jdbc 1, query 4)".
        return "DataType(jdbc " + jdbcType + ", query " + queryValue + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
