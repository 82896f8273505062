/*
 * Stand-in for com.tivoli.twg.engine.TWGDbQueryField of the systems-management server, which can't be had.
 * Names one column of a server database table, by table token and column name.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;

public class TWGDbQueryField implements Serializable {
	private final String tableToken;
	private final String column;

	public TWGDbQueryField(String tableToken, String column) {
		this.tableToken = tableToken;
		this.column = column;
	}

	public String getTableToken() {
		return tableToken;
	}

	public String getColumnName() {
		return column;
	}

	public String toString() {
		return tableToken + "." + column;
	}
}
