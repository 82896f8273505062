/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): "property in [v1, v2, ...]".
 */
package com.ibm.team.jfs.app.query.ast;

public class In extends Term {

	public In(String propertyName) {
		super(propertyName);
	}

	public void addValue(String value) {
		getValues().add(value);
	}

	@Override
	public String getOperator() {
		return " in ";
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(getPropertyName()).append(" in [");
		for (int i = 0; i < getValues().size(); i++) {
			if (i > 0) {
				s.append(',');
			}
			s.append(getValues().get(i));
		}
		return s.append(']').toString();
	}
}
