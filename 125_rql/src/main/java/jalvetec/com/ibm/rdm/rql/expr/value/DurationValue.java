/*
 * Holds an xsd:duration literal parsed by Jena into an XSDDuration. Value.create builds one only
 * after isDurationValue accepts the text, and visitors read it through getDuration.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDuration;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class DurationValue 
	extends Value
{

	private XSDDuration duration;
	
	public DurationValue( String text ) {
		this.duration = (XSDDuration) XSDDatatype.XSDduration.parse( text ); 
	}
	
	public XSDDuration getDuration() {
		return this.duration;
	}
	
	/**
	 * Text such as "P1DT2H" passes this check. Value.create reaches it only after every numeric,
	 * boolean, date, time and dateTime test has failed.
	 */
	public static boolean isDurationValue( String text ) {
		return XSDDatatype.XSDduration.isValid( text );
	}

	@Override
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitDurationValue( ctx, this );
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitDurationValue( defaultContext, this );
	}
	
}
