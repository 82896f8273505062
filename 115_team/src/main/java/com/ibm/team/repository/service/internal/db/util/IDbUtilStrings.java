package com.ibm.team.repository.service.internal.db.util;

/**
 * The texts shared by the database utilities (JdbcDB, its builder and the result formatters). None
 * of the implementing classes reads one of them, so it holds none.
 */
public interface IDbUtilStrings {
}
