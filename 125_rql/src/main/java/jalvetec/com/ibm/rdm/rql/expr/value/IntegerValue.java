/*
 * Parses digit strings with an optional leading minus into a long. Value.create tries
 * isIntegerValue after the float check and builds this value only when the text passes.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import java.util.regex.Pattern;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class IntegerValue
	extends Value
{

	private static Pattern pattern = Pattern.compile( "\\-?[0-9]+" );
	
	private long value;

	public IntegerValue( String text ) {
		this.value = Long.parseLong( text );
	}
	
	public long getValue() {
		return this.value;
	}
	
	/**
	 * Digits that match the pattern can still overflow a long, for example twenty nines. parseLong
	 * then throws, and the catch returns false so create moves on to its later checks.
	 */
	public static boolean isIntegerValue( String text ) {
		if( text == null ) {
			return false;
		}
		
		if( !IntegerValue.pattern.matcher( text ).matches() ) {
			return false;
		}
		
		try {
			new IntegerValue( text );
			return true;
		} catch( NumberFormatException e ) {
			return false;
		}
	}
	
	@Override    
	public String toString() {
		return (String) getPrettyPrinter().visitIntegerValue( defaultContext, this );
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitIntegerValue( ctx, this );
	}
	
}
