/*
 * Stand-in for com.ibm.juno.core.urlencoding.UonSerializer of the maker's REST/serialization
 * framework, which can't be had: writes URL-Encoding Object Notation, the notation for
 * values in URLs: objects (k=v,k2=v2), arrays @(a,b), strings plain or 'quoted' (~ escapes).
 */
package com.ibm.juno.core.urlencoding;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;

public class UonSerializer extends WriterSerializer {

	public static final UonSerializer DEFAULT = (UonSerializer) new UonSerializer().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/uon" };
	}

	/**
	 * The callProperties argument is ignored, so per-call settings have no effect on this stub's
	 * output, unlike the library's UON serializer, whose output follows the serializer properties
	 * that a call passes.
	 */
	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		out.write(toUon(tree));
		out.flush();
	}

	/** The UON text of a plain tree value. */
	static String toUon(Object v) {
		StringBuilder sb = new StringBuilder();
		append(v, sb);
		return sb.toString();
	}

	private static void append(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Boolean || v instanceof Number) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('(');
			boolean first = true;
			for (Map.Entry<?,?> e : ((Map<?,?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				appendString(String.valueOf(e.getKey()), sb);
				sb.append('=');
				append(e.getValue(), sb);
			}
			sb.append(')');
		} else if (v instanceof Iterable) {
			sb.append("@(");
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				append(o, sb);
			}
			sb.append(')');
		} else {
			appendString(v.toString(), sb);
		}
	}

	private static void appendString(String s, StringBuilder sb) {
		boolean quote = s.isEmpty() || s.equals("null") || s.equals("true") || s.equals("false") || isNumber(s)
			|| Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1)) || s.startsWith("@(") || s.startsWith("(");
		for (int i = 0; i < s.length() && !quote; i++)
			if ("(),=~'".indexOf(s.charAt(i)) >= 0)
				quote = true;
		if (!quote) {
			sb.append(s);
			return;
		}
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '~')
				sb.append('~');
			sb.append(c);
		}
		sb.append('\'');
	}

	private static boolean isNumber(String s) {
		return UonParser.number(s) != null;
	}
}
