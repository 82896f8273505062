/*
 * Stand-in for com.tivoli.twg.engine.TWGDbIntegerColumnFilter of the systems-management server, which can't be had.
 * A filter on an integer column.
 */
package com.tivoli.twg.engine;

public class TWGDbIntegerColumnFilter extends TWGDbColumnFilter {
	public TWGDbIntegerColumnFilter(String tableToken, String column, String operator) throws TWGDbException {
		super(tableToken, column, operator);
	}

	public TWGDbIntegerColumnFilter(String qualifiedColumn, String operator) throws TWGDbException {
		super(qualifiedColumn, operator);
	}

	public void addColumnValue(int value) {
		values.addElement(Integer.valueOf(value));
	}
}
