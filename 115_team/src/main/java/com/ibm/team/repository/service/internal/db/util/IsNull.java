package com.ibm.team.repository.service.internal.db.util;

/**
 * A SQL null of a given JDBC type, as an argument of a {@link JdbcDB} statement (a plain Java null
 * carries no type, which some drivers need).
 */
public final class IsNull {

    private final int jdbcType;

    /**
     * @param jdbcType the type, one of {@link java.sql.Types}
     */
    public IsNull(int jdbcType) {
        // Stored as given; the constructor does not check that it is one of java.sql.Types.
        this.jdbcType = jdbcType;
    }

    public int jdbcType() {
        return jdbcType;
    }
}
