/*
 * Stand-in for com.ibm.juno.core.utils.StringVarResolver of the maker's REST/serialization
 * framework, which can't be had: replaces $X{name} variables in text. Each variable kind
 * (the letter X) has its own source; $S{..} system properties and $E{..} environment variables are
 * always known. Variables may nest, e.g. $L{$R{key}}; unknown ones are left as they are.
 */
package com.ibm.juno.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringVarResolver {

	/** The source of one kind of variable. */
	public interface Var {
		/** The value of the variable, or null when it has none. */
		String resolve(String name);
	}

	private final Map<String,Var> vars = new LinkedHashMap<String,Var>();

	public StringVarResolver() {
		vars.put("S", new Var() {
			public String resolve(String name) {
				return System.getProperty(name);
			}
		});
		vars.put("E", new Var() {
			public String resolve(String name) {
				return System.getenv(name);
			}
		});
	}

	/** Adds (or replaces) the source of the variables $kind{..}; returns this resolver. */
	public StringVarResolver addVar(String kind, Var var) {
		vars.put(kind, var);
		return this;
	}

	/** The text with its variables replaced. */
	public String resolve(String s) {
		if (s == null || s.indexOf('$') < 0)
			return s;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int d = s.indexOf('$', i);
			if (d < 0 || d + 2 >= s.length()) {
				out.append(s, i, s.length());
				break;
			}
			int brace = s.indexOf('{', d);
			String kind = brace < 0 ? null : s.substring(d + 1, brace);
			if (kind == null || kind.isEmpty() || !vars.containsKey(kind)) {
				out.append(s, i, d + 1);
				i = d + 1;
				continue;
			}
			// Find the matching close brace (variables may nest).
			int depth = 0, end = -1;
			for (int j = brace; j < s.length(); j++) {
				char c = s.charAt(j);
				if (c == '{')
					depth++;
				else if (c == '}' && --depth == 0) {
					end = j;
					break;
				}
			}
			if (end < 0) {
				out.append(s, i, s.length());
				break;
			}
			out.append(s, i, d);
			String name = resolve(s.substring(brace + 1, end));
			String v = vars.get(kind).resolve(name);
			out.append(v != null ? v : s.substring(d, end + 1));
			i = end + 1;
		}
		return out.toString();
	}
}
