/*
 * Wraps an XSD dateTime literal parsed by Jena's datatype, with isDateTimeValue as the matching
 * test and visits through accept.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

/**
 * datetime literal
 * 
 */
public class DateTimeValue extends Value {
	
	private XSDDateTime dateTime;

	/**
	 * @param text XSD dateTime string.
	 */
	public DateTimeValue(String text) {
		super();
		// parse throws on text that is not a valid xsd:dateTime, so construct only after
		// isDateTimeValue returns true.
		this.dateTime = (XSDDateTime)XSDDatatype.XSDdateTime.parse(text);
	}
	
	public XSDDateTime getDateTime() {
		return dateTime;
	}
	
	public static boolean isDateTimeValue(String text) {
		return XSDDatatype.XSDdateTime.isValid(text);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitDateTimeValue(context, this);
	}

	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitDateTimeValue(defaultContext, this);
	}
}
