/*
 * Stand-in for com.tivoli.twg.libs.TWGString of the systems-management server's libraries, which
 * can't be had: a string attribute value.
 */
package com.tivoli.twg.libs;

public class TWGString extends DataValue {
	private final String value;

	public TWGString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean matches(Object v) {
		return v != null && value != null && value.equals(v.toString());
	}

	public boolean equals(Object o) {
		return o instanceof TWGString && String.valueOf(value).equals(String.valueOf(((TWGString) o).value));
	}

	public int hashCode() {
		return String.valueOf(value).hashCode();
	}

	public String toString() {
		return value;
	}
}
