/*
 * Declares boolean checks for the whole object and for one XMLGregorianCalendar value.
 */
package com.ibm.rdm.dublincore.terms.validation;

import javax.xml.datatype.XMLGregorianCalendar;

public interface W3CDTFValidator {
	boolean validate();

	boolean validateValue(XMLGregorianCalendar value);
}
