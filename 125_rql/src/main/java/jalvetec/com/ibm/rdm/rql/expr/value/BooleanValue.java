/*
 * Wraps a boolean literal as a Value. isBooleanValue screens text before construction, and accept
 * and toString go through the visitor's boolean method.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class BooleanValue 
	extends Value
{
	
	private boolean value;
	
	public BooleanValue( String text ) {
		this.value = Boolean.parseBoolean( text );
	}

	public boolean getValue() {
		return this.value;
	}

	/**
	 * Only the exact lowercase text "true" or "false" passes, so "True" is rejected here even
	 * though parseBoolean would read it as true.
	 */
	public static boolean isBooleanValue( String text ) {
		if( text.equals( String.valueOf( true ) ) || text.equals( String.valueOf( false ) ) ) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitBooleanValue( ctx, this );
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitBooleanValue( defaultContext, this );
	}
	
}
