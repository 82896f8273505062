/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): "property op value" for the
 * operators !=, <, <=, > and >=.
 */
package com.ibm.team.jfs.app.query.ast;

public class Comparison extends Term {

	private final String operator;

	public Comparison(String propertyName, String operator, String value) {
		super(propertyName);
		this.operator = operator;
		getValues().add(value);
	}

	@Override
	public String getOperator() {
		return operator;
	}
}
