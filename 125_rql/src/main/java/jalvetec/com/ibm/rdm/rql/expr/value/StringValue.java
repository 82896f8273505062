/*
 * Holds a string literal with its surrounding double quotes removed. toString returns the bare
 * text directly rather than through the pretty printer, and toString(true) adds the quotes back.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class StringValue
	extends Value
{

	private String str;

	public StringValue( String text ) {
		this.str = removeQuotes( text );
	}
	
	/**
	 * Text wrapped in double quotes loses both of them, while text quoted on one side only is kept
	 * unchanged.
	 */
	private String removeQuotes( String text ) {
		if( isStringValue( text ) ) {
			text = text.substring( 1, text.length() - 1 );
		}
		return text;
	}
	
	public static boolean isStringValue( String text ) {
		if( text.startsWith( "\"" ) && text.endsWith( "\"" ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override    
	public String toString() {
		return toString( false );
	}	

	public String toString( boolean quoted ) {
		if( quoted ) {
			return "\"" + this.str + "\"";
		} else {
			return this.str;
		}
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitStringValue( ctx, this );
	}
	
}
