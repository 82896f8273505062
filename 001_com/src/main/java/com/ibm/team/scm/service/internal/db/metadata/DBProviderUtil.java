/*
 * Classifies a database provider into an integer kind based on its name. Answers vendor-specific
 * questions from that kind: a short name, whether it is DB2, and whether an SQLException is a
 * unique-key violation. setParam binds statement parameters and routes timestamps through the
 * provider.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DBProviderUtil {

	public static final int KIND_UNKNOWN = -1;
	public static final int KIND_DB2 = 1;
	public static final int KIND_DB2i = 2;
	public static final int KIND_DB2z = 3;
	public static final int KIND_ORACLE = 4;
	public static final int KIND_SQLSERVER = 5;
	public static final int KIND_DERBY = 6;

	/**
	 * Exact names are tested before the "db2" prefix, or "db2i" and "db2z" would become KIND_DB2.
	 * For example, "db2z" gives 3 while "db2zos" gives 1. A null provider gives KIND_UNKNOWN.
	 */
	public static int getKind(IDbProvider dbProvider) {
		if (dbProvider == null) return KIND_UNKNOWN;
		final String dbName = dbProvider.getName();
		if (dbName.equals("db2i")) return KIND_DB2i;
		if (dbName.equals("db2z")) return KIND_DB2z;
		if (dbName.startsWith("db2")) return KIND_DB2;
		if (dbName.startsWith("oracle")) return KIND_ORACLE;
		if (dbName.startsWith("sqlserver")) return KIND_SQLSERVER;
		if (dbName.startsWith("derby")) return KIND_DERBY;
		return KIND_UNKNOWN;
	}

	public static String getSimpleName(IDbProvider dbProvider) {
		return getSimpleName(getKind(dbProvider));
	}

	/**
	 * All three DB2 variants collapse to "db2".
	 */
	public static String getSimpleName(int dbKind) {
		switch (dbKind) {
			case KIND_DB2:
			case KIND_DB2i:
			case KIND_DB2z:
				return "db2";
			case KIND_ORACLE: return "oracle";
			case KIND_SQLSERVER: return "sqlserver";
			case KIND_DERBY: return "derby";
			default: return "unknown";
		}
	}

	public static boolean isDB2(IDbProvider dbProvider) {
		return isDB2(getKind(dbProvider));
	}

	public static boolean isDB2(int dbKind) {
		return dbKind == KIND_DB2 || dbKind == KIND_DB2i || dbKind == KIND_DB2z;
	}

	/**
	 * A null SQL state is treated as empty, so the equals checks cannot fail on null. Derby
	 * matches on state alone, and the others need both vendor code and state. For example, Oracle
	 * with code 1 and state "23000" is true, but with "23505" it is false. An unknown kind,
	 * including a null provider, throws IllegalStateException.
	 */
	public static boolean isDuplicateKeyError(IDbProvider dbProvider, SQLException sqlException) {
		String sqlState = sqlException.getSQLState();
		if (sqlState == null) sqlState = "";

		int vendorCode = sqlException.getErrorCode();

		int dbKind = getKind(dbProvider);

		if (dbKind == KIND_DERBY) {
			if (sqlState.equals("23505")) {
				return true;
			}
		} else if (isDB2(dbKind)) {
			if (vendorCode == -803 && sqlState.equals("23505")) {
				return true;
			}
		} else if (dbKind == KIND_ORACLE) {
			if (vendorCode == 1 && sqlState.equals("23000")) {
				return true;
			}
		} else if (dbKind == KIND_SQLSERVER) {
			if (vendorCode == 2627 && sqlState.equals("23000")) {
				return true;
			}
			if (vendorCode == 2601 && (sqlState.equals("S0001") || sqlState.equals("23000"))) {
				return true;
			}
		} else {
			throw new IllegalStateException();
		}
		return false;
	}

	public static void setParam(Object param, int paramIndex, PreparedStatement stmt, IDbProvider dbProvider)
		throws SQLException {
		// instanceof is false for null, so a null param reaches setObject.
		if (param instanceof Timestamp) {

			// Timestamps are set through the database provider
			dbProvider.setTimestampArg(stmt, paramIndex, (Timestamp) param);
		} else {
			// Use default conversion for everything else
			stmt.setObject(paramIndex, param);
		}
	}
}
