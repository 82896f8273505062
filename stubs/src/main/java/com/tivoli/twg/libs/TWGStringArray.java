/*
 * Stand-in for com.tivoli.twg.libs.TWGStringArray of the systems-management server's libraries,
 * which can't be had: a list-of-strings attribute value (such as a system's MAC addresses).
 */
package com.tivoli.twg.libs;

public class TWGStringArray extends DataValue {
	private final String[] values;

	public TWGStringArray(String[] values) {
		this.values = values == null ? new String[0] : values.clone();
	}

	public int getLength() {
		return values.length;
	}

	public String getValueAt(int i) {
		return values[i];
	}

	/** True when one of the strings equals the value's text. */
	public boolean matches(Object v) {
		if (v == null)
			return false;
		String s = v.toString();
		for (int i = 0; i < values.length; i++) {
			if (s.equals(values[i]))
				return true;
		}
		return false;
	}

	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
