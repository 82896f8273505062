/*
 * Holds an xsd:time literal parsed by Jena into an XSDDateTime. Value.create tries isTimeValue
 * after the date check and before the dateTime check.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class TimeValue
	extends Value
{

	private XSDDateTime time;
	
	public TimeValue( String text ) {
		this.time = (XSDDateTime) XSDDatatype.XSDtime.parse( text );
	}
	
	public XSDDateTime getTime() {
		return this.time;
	}
	
	/**
	 * Uses Jena's validity test, so non-time text returns false without the exception the
	 * constructor's parse would raise.
	 */
	public static boolean isTimeValue( String text ) {
		return XSDDatatype.XSDtime.isValid( text );
	}

	@Override
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitTimeValue( ctx, this );
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitTimeValue( defaultContext, this );
	}
	
}
