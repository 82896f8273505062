/*
 * Stand-in for com.tivoli.twg.libs.DataValue of the systems-management server's libraries, which
 * can't be had: the base of the typed values that managed object attributes hold.
 */
package com.tivoli.twg.libs;

import java.io.Serializable;

public abstract class DataValue implements Serializable {

	/** True when this value is, or holds, the given value (compared as text). */
	public abstract boolean matches(Object value);
}
