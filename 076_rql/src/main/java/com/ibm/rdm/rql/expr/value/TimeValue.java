/*
 * Wraps an XSD time value parsed with the Jena XSDtime datatype. isTimeValue uses that datatype's
 * validity check, which Value.create calls before constructing one. Printing goes through the
 * pretty printer's visitTimeValue.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class TimeValue extends Value
{
	private XSDDateTime	time;

	/**
	 * @param str
	 *            Create this object from the given string of format HH:mm:ss.
	 */
	public TimeValue(String str) {
		// The cast depends on XSDtime's parse returning an XSDDateTime object.
		time = (XSDDateTime) XSDDatatype.XSDtime.parse(str);
	}

	public XSDDateTime getTime() {
		return time;
	}

	public static boolean isTimeValue(String value) {
		return XSDDatatype.XSDtime.isValid(value);
	}
	
	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitTimeValue(context,this);
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitTimeValue(defaultContext, this);
	}
	
}
