/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): "property = value".
 */
package com.ibm.team.jfs.app.query.ast;

public class Eq extends Term {

	public Eq(String propertyName, String value) {
		super(propertyName);
		getValues().add(value);
	}

	@Override
	public String getOperator() {
		return "=";
	}
}
