/*
 * Wraps an XSD duration literal parsed by Jena's datatype, with isDurationValue as the matching
 * test and accept dispatching to the visitor.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDuration;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

/**
 * duration literal
 * 
 */
public class DurationValue extends Value {
	
	private XSDDuration duration;

	/**
	 * @param text XSD duration string.
	 */
	public DurationValue(String text) {
		super();
		// parse throws on text that is not a valid xsd:duration, such as "5 days", so test with
		// isDurationValue first.
		this.duration = (XSDDuration)XSDDatatype.XSDduration.parse(text);
	}
	
	public XSDDuration getDuration() {
		return duration;
	}
	
	public static boolean isDurationValue(String text) {
		return XSDDatatype.XSDduration.isValid(text);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitDurationValue(context, this);
	}

	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitDurationValue(defaultContext, this);
	}
}
