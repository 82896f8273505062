/*
 * Typed accessors for two text children, ErrorExceptionType and ErrorText. Each setter, getter and
 * remover passes the fixed child name to ComplexType and returns the base class's result.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.ComplexType;

public class Error extends ComplexType {
	public void setErrorExceptionType(String value) {
		setElementValue("ErrorExceptionType", value);
	}

	public String getErrorExceptionType() {
		return getElementValue("ErrorExceptionType");
	}

	public boolean removeErrorExceptionType() {
		return removeElement("ErrorExceptionType");
	}
	public void setErrorText(String value) {
		setElementValue("ErrorText", value);
	}

	public String getErrorText() {
		return getElementValue("ErrorText");
	}

	public boolean removeErrorText() {
		return removeElement("ErrorText");
	}

}
