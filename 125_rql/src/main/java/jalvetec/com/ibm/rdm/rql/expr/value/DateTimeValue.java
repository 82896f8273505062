/*
 * Holds an xsd:dateTime literal parsed by Jena's XSD datatype. Value.create calls isDateTimeValue
 * before the constructor, and visitors and the pretty printer read the parsed value through
 * getDateTime.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class DateTimeValue
	extends Value
{

	private XSDDateTime dateTime;
	
	public DateTimeValue( String text ) {
		this.dateTime = (XSDDateTime) XSDDatatype.XSDdateTime.parse( text ); 
	}
	
	public XSDDateTime getDateTime() {
		return this.dateTime;
	}
	
	/**
	 * Uses Jena's validity check, so malformed text returns false here instead of throwing as the
	 * parse in the constructor would.
	 */
	public static boolean isDateTimeValue( String text ) {
		return XSDDatatype.XSDdateTime.isValid( text );
	}
	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitDateTimeValue( ctx, this );
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitDateTimeValue( defaultContext, this );
	}
	
}
