/*
 * Floating-point literal: isFloatValue screens text with a regex and a trial parse, the
 * constructor stores it as a double, and visits go through accept.
 */
package com.ibm.rdm.rql.expr.value;

import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.parser.SafeParseDouble;

import java.util.regex.Pattern;

/**
 * float
 * 
 */
public class FloatValue extends Value {
	
	/**
	 * A decimal point is required and digits on either side are optional, so "1.5", ".5" and "-2."
	 * match while "3" and "1e5" do not.
	 */
	private static Pattern pattern = Pattern.compile("\\-?[0-9]*\\.[0-9]*");

	private double value;

	/**
	 * @param text xsd float
	 */
	public FloatValue(String text) {
		super();
		this.value = SafeParseDouble.parseDouble(text);
	}
	
	public double getValue() {
		return value;
	}
	
	
	public static boolean isFloatValue(String text) {
		if (text == null) {
			return false;
		}
		if (!pattern.matcher(text).matches()) {
			return false;
		}
		
		try {
			new FloatValue(text);
		}
		catch(NumberFormatException e) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitFloatValue(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitFloatValue(context, this);
	}
}
