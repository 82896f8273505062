/*
 * Holds an xsd:date literal that Jena's XSD date datatype parses into an XSDDateTime. Value.create
 * runs isDateValue before its time and dateTime checks, so text valid as a date lands here.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class DateValue
	extends Value
{

	private XSDDateTime date;
	
	public DateValue( String text ) {
		this.date = (XSDDateTime) XSDDatatype.XSDdate.parse( text );
	}
	
	public XSDDateTime getDate() {
		return this.date;
	}
	
	/**
	 * Only validates and builds no object, so invalid text yields false rather than a parse
	 * exception.
	 */
	public static boolean isDateValue( String text ) {
		return XSDDatatype.XSDdate.isValid( text );
	}
	
	@Override
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitDateValue( ctx, this );
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitDateValue( defaultContext, this );
	}
	
}
