/*
 * Integer literal stored as a long; isIntegerValue screens text by regex and trial parse, and
 * visits go through accept.
 */
package com.ibm.rdm.rql.expr.value;

import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

import java.util.regex.Pattern;

/**
 * integer
 * 
 */
public class IntegerValue extends Value {
	
	/**
	 * Only an optional minus sign is allowed, so "+5" and "5.0" are rejected.
	 */
	private static Pattern pattern = Pattern.compile("\\-?[0-9]+");

	private long value;

	/**
	 * @param text xsd integer
	 */
	public IntegerValue(String text) {
		super();
		this.value = Long.parseLong(text);
	}
	
	public long getValue() {
		return value;
	}
	
	
	public static boolean isIntegerValue(String text) {
		if (text == null) {
			return false;
		}
		if (!pattern.matcher(text).matches()) {
			return false;
		}
		
		// Digits of any length pass the regex, so "99999999999999999999" reaches Long.parseLong,
		// overflows, and its NumberFormatException makes the answer false.
		try {
			new IntegerValue(text);
		}
		catch(NumberFormatException e) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitIntegerValue(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitIntegerValue(context, this);
	}

}
