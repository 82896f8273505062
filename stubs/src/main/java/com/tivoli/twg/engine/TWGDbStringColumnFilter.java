/*
 * Stand-in for com.tivoli.twg.engine.TWGDbStringColumnFilter of the systems-management server, which can't be had.
 * A filter on a string column.
 */
package com.tivoli.twg.engine;

public class TWGDbStringColumnFilter extends TWGDbColumnFilter {
	public TWGDbStringColumnFilter(String tableToken, String column, String operator) throws TWGDbException {
		super(tableToken, column, operator);
	}

	public TWGDbStringColumnFilter(String qualifiedColumn, String operator) throws TWGDbException {
		super(qualifiedColumn, operator);
	}

	public void addColumnValue(String value) {
		values.addElement(value);
	}
}
