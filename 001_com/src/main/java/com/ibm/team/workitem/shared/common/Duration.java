package com.ibm.team.workitem.shared.common;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.util.JSBoolean;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojox.util.IEqualable;
import com.ibm.team.workitem.api.common.IDuration;

/**
 * Duration is a wrapper around a long value.<br/>
 * The backing field value determines whether the duration is specified and valid.<br/>
 * <br/>
 * The IDuration interface provides the contract for the unspecified and specified
 * state accessors.
 */
public class Duration extends DojoObject implements IDuration, IEqualable  {
	/**
	 * The standard unspecified value, backed by the value -1.
	 */
	public static final Duration UNSPECIFIED = new Duration(-1);
	
	/**
	 * Constructor for Duration.
	 * @param longValue The long value to assign to this duration.
	 */
	public Duration(long longValue) {
		// The value encoding is: -1 is unspecified, -2 and below is invalid, and 0 and above is a
		// specified duration.
		super();
		
		_value = longValue; 
	}
	
	/**
	 * @return The internal representation of the long value.
	 */
	public long longValue() {
		// This returns the raw value, including the -1 and lower markers, so callers must test
		// isSpecified or isValid first.
		return _value;
	}
	
	/**
	 * Duration's specified value are larger than the unspecified value.
	 */
	public boolean isSpecified() {
		// 0 counts as specified. Only -1 and values below it are unspecified.
		return _value > -1;
	}

	/**
	 * All values greater than than the invalid state are considered valid.
	 */
	public boolean isValid() {
		// -1, the UNSPECIFIED value, is still valid. Only values of -2 and lower fail this test.
		return _value > -2;
	}
	
	/**
	 * Duration's are equal if they have the same long value. 
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (null == object || !(object instanceof Duration)) {
			return false;
		}
		
		// The instanceof test above makes this cast succeed.
		Duration convert = (Duration)object;

		if (this._value == convert._value) {
			return true;
		}

		return false;
	}
	
	/**
	 * <code>stringValue</code> gets a String from this duration.
	 * 
	 * @return the value as a string if it is truthy in JavaScript,
	 *         otherwise an empty string
	 */
	public String stringValue() {
		// Only 0 is falsy among numbers here, so a zero duration gives "" and UNSPECIFIED gives
		// "-1".
		return JSBoolean.toBoolean(this._value) ? JSNumbers.toString(_value) : "";
	}
	
	private long _value;
}
