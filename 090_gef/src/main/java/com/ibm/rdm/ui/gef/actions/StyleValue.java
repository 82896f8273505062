/*
 * Holds one style value plus mixed and read-only flags. Both flags can only be turned on, never
 * cleared. isMixed starts false, and the one-argument constructor leaves read-only false.
 */
package com.ibm.rdm.ui.gef.actions;

public class StyleValue {
	
	private Object value;
	private boolean isMixed;
	private boolean isReadOnly;
	
	public StyleValue(Object value) {
		this(value, false);
	}
	
	public StyleValue(Object value, boolean isReadOnly) {
		this.value = value;
		this.isReadOnly = isReadOnly;
	}
	
	public Object getValue() {
		return value;
	}

	public boolean isMixed() {
		return isMixed;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void flagMixedValue() {
		this.isMixed = true;
	}
	
	public void flagReadOnlyValue() {
		this.isReadOnly = true;
	}
	
	public void setValue(Object value){
		this.value = value;
	}
}
