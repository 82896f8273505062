/*
 * Boolean literal for the expression tree; text is tested by isBooleanValue, parsed by the
 * constructor, and visited through accept.
 */
package com.ibm.rdm.rql.expr.value;

import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

/**
 * boolean literal
 * 
 */
public class BooleanValue extends Value {
	
	private boolean value;

	/**
	 * @param text "true" or "false"
	 */
	public BooleanValue(String text) {
		super();
		this.value = Boolean.parseBoolean(text);
	}
	
	public boolean getValue() {
		return value;
	}
	
	public static boolean isBooleanValue(String text) {
		// Matching is exact and case-sensitive, so "True" is rejected here even though the
		// constructor's parseBoolean would read it as true.
		if (!text.equals(String.valueOf(Boolean.TRUE)) 
				&& !text.equals(String.valueOf(Boolean.FALSE)))
		{
			return false;
		}
		return true;
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitBooleanValue(context, this);
	}

	@Override
	public String toString() {
		return (String)getPrettyPrinter().visitBooleanValue(defaultContext, this);
	}
}
