/*
 * Keeps one query row as six strings read in the constructor, so the values outlive the cursor; it
 * fits the row contract of RunDbExclusive.runDbQuery, a public constructor taking the ResultSet.
 */
package com.ibm.rdm.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query row of six string columns, in the order of the select.
 */
public class DbColumnReturnSixStrings {

	private final String sString1;
	private final String sString2;
	private final String sString3;
	private final String sString4;
	private final String sString5;
	private final String sString6;

	/**
	 * Columns are read by position, so a select of fewer than six columns makes getString throw,
	 * and runDbQuery reports that as a DbAccessException; an SQL NULL reads as null.
	 */
	public DbColumnReturnSixStrings(ResultSet rs) throws SQLException {
		sString1 = rs.getString(1);
		sString2 = rs.getString(2);
		sString3 = rs.getString(3);
		sString4 = rs.getString(4);
		sString5 = rs.getString(5);
		sString6 = rs.getString(6);
	}

	public String getString1() {
		return sString1;
	}

	public String getString2() {
		return sString2;
	}

	public String getString3() {
		return sString3;
	}

	public String getString4() {
		return sString4;
	}

	public String getString5() {
		return sString5;
	}

	public String getString6() {
		return sString6;
	}
}
