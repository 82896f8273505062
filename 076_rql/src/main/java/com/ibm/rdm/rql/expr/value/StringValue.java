/*
 * Holds a string literal with one pair of enclosing double quotes removed, and can print it with
 * or without them.
 */
package com.ibm.rdm.rql.expr.value;

import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

public class StringValue extends Value
{
	private String	str;

	public StringValue(String str) {
		// Only a leading and a trailing quote together are removed; for example "\"ab\"" becomes
		// ab, while "ab\"" stays as it is.
		this.str = removeQuotes(str);
	}

	private String removeQuotes(String str) {
		if (isStringValue(str)) {
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}

	public static boolean isStringValue(String str) {
		if (str.startsWith("\"") && str.endsWith("\"")) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public String toString(boolean includeString) {
		if (includeString) {
			// Adds the quotes back, so for "\"ab\"" toString(true) returns the original text.
			return '"' + str + '"';
		}
		return str;
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitStringValue(context,this);
	}
}
