/*
 * Holds a URI taken from text written as <uri>, with the angle brackets removed, and prints it
 * back with them. It can also separate a trailing #in, #out or #repeat fragment from the rest of
 * the URI.
 */
package com.ibm.rdm.rql.expr.value;

import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UriValue extends Value
{
	private static final Set<String>	URI_SUFFIXES	= new HashSet<String>(Arrays.asList("in", "out", "repeat"));
	private String						uri;

	public UriValue(String str) {
		// The brackets are stripped only when both are present; otherwise the text is kept as it
		// is.
		uri = removeParen(str);
	}

	private String removeParen(String str) {
		if (isUriValue(str)) {
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}

	public static boolean isUriValue(String str) {
		if (str.startsWith("<") && str.endsWith(">")) {
			return true;
		}
		return false;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(uri);
		sb.append(">");
		return sb.toString();
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitUriValue(context,this);
	}

	/*
	 * Return URI without a known "#" suffix.
	 */
	public String getWithoutSuffix() {
		String uriWithoutSuffix = uri;
		String suffix = getSuffix();
		if (suffix != null) {
			uriWithoutSuffix = uri.substring(0, uri.length() - suffix.length() - 1);
		}
		return uriWithoutSuffix;
	}

	public String getSuffix() {
		int i = uri.lastIndexOf("#");
		if (i >= 0) {
			String subFragment = uri.substring(i + 1, uri.length());
			if (URI_SUFFIXES.contains(subFragment)) {
				return subFragment;
			}
		}
		return null;
	}

}
