package com.ibm.rdm.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query row of one string column.
 */
public class DbColumnReturnSingleString {

	private final String sValue;

	public DbColumnReturnSingleString(ResultSet rs) throws SQLException {
		// Reads column 1 of the current row; a SQL NULL gives null.
		sValue = rs.getString(1);
	}

	public String getValue() {
		return sValue;
	}
}
