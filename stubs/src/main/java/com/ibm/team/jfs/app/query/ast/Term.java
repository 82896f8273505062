/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): one condition of a query,
 * "property operator value(s)". Values are kept as written: "<uri>", "\"literal\"" (with any
 * ^^type or @lang), numbers, booleans or "?variable".
 */
package com.ibm.team.jfs.app.query.ast;

import java.util.ArrayList;
import java.util.List;

public abstract class Term extends Node {

	private String propertyName;
	private final List<String> values = new ArrayList<String>();

	protected Term(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/** The first value, or null when there is none. */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	/** The values, in order; the list itself, so changes show in the term. */
	public List<String> getValues() {
		return values;
	}

	/** The operator as written in the query syntax ("=", "!=", "<", "in", ...). */
	public abstract String getOperator();

	@Override
	public String toString() {
		return propertyName + getOperator() + getValue();
	}
}
