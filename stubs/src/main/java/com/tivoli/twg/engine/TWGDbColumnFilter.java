/*
 * Stand-in for com.tivoli.twg.engine.TWGDbColumnFilter of the systems-management server, which can't be had.
 * A where-clause on one column: the column, an operator and the values to match.
 */
package com.tivoli.twg.engine;

import java.io.Serializable;
import java.util.Vector;

public abstract class TWGDbColumnFilter implements Serializable {
	private final String column;
	private final String operator;
	protected final Vector values = new Vector();

	protected TWGDbColumnFilter(String tableToken, String column, String operator) throws TWGDbException {
		this(tableToken + "." + column, operator);
	}

	protected TWGDbColumnFilter(String qualifiedColumn, String operator) throws TWGDbException {
		if (qualifiedColumn == null || operator == null)
			throw new TWGDbException("column and operator are required");
		this.column = qualifiedColumn;
		this.operator = operator;
	}

	public String getColumn() {
		return column;
	}

	public String getOperator() {
		return operator;
	}

	public Vector getValues() {
		return values;
	}

	public String toString() {
		return column + " " + operator + " " + values;
	}
}
