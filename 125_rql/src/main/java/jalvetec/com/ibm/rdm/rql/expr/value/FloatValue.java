/*
 * Parses decimal literals that contain a dot into a double. isFloatValue pre-screens text for
 * Value.create, which tries it before the integer check.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import java.util.regex.Pattern;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class FloatValue 
	extends Value
{
	
	private static Pattern pattern = Pattern.compile( "\\-?[0-9]*\\.[0-9]*" );
	
	private double value;
	
	public FloatValue( String text ) {
		this.value = Double.parseDouble( text );
	}

	public double getValue() {
		return this.value;
	}

	/**
	 * The pattern requires a dot, so "5" is left to IntegerValue. Text like "." or "-." matches
	 * the pattern but parseDouble rejects it, and the caught exception turns that into false.
	 */
	public static boolean isFloatValue( String text ) {
		if( text == null ) {
			return false;
		}
		
		if( !FloatValue.pattern.matcher( text ).matches() ) {
			return false;
		}
		
		try {
			new FloatValue( text );
			return true;
		} catch( NumberFormatException e ) {
			return false;
		}
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitFloatValue( defaultContext, this );
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitFloatValue( ctx, this );
	}
	
}
