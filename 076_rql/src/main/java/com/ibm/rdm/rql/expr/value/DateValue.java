/*
 * Wraps an XSD date literal (no time part) parsed by Jena's datatype; isDateValue is the matching
 * test and accept dispatches to the visitor.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

/**
 * date literal
 * 
 */
public class DateValue extends Value {
	
	private XSDDateTime date;

	/**
	 * @param text XSD date string
	 */
	public DateValue(String text) {
		super();
		// Text carrying a time of day is not a valid xsd:date and makes parse throw; such text is
		// for DateTimeValue.
		this.date = (XSDDateTime)XSDDatatype.XSDdate.parse(text);
	}
	
	public XSDDateTime getDate() {
		return date;
	}
	
	public static boolean isDateValue(String text) {
		return XSDDatatype.XSDdate.isValid(text);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitDateValue(context, this);
	}

	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitDateValue(defaultContext, this);
	}
}
