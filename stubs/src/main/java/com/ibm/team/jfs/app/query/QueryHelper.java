/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the host's simple query
 * syntax and its translation to SPARQL.
 *
 * A query is a list of conditions joined by "and" (alternatives of them joined by "union"), each
 * "property op value" with op one of
 * =, !=, <, <=, >, >= or "property in [v1, v2, ...]", followed by optional modifiers
 * "/sort=property" ("/sort=-property" for descending) and "/limit=n". Text that does not follow
 * this syntax raises IllegalArgumentException. Values are URIs in angle
 * brackets, quoted literals (with an optional ^^type or @lang), numbers, booleans or ?variables;
 * a quoted literal ending in * (dc:title="Req*") matches the values that start with it.
 *
 * The SPARQL selects ?resource and one variable per requested property (named after the
 * property's local name), one triple pattern per line ("?resource property value ."), with the
 * FILTERs after the patterns; the conditions of alternatives stand each in a group of their own
 * ("{ ... }\n UNION\n { ... }") before the patterns of the requested properties:
 *
 *   PREFIX dc: <http://purl.org/dc/terms/>
 *   SELECT ?resource ?title
 *   WHERE {
 *   ?resource rdf:type <http://...#Requirement> .
 *   ?resource dc:title ?title .
 *       FILTER ( ... )
 *   }
 *   ORDER BY ?title
 *   LIMIT 100
 */
package com.ibm.team.jfs.app.query;

import com.ibm.team.jfs.app.query.ast.Comparison;
import com.ibm.team.jfs.app.query.ast.Eq;
import com.ibm.team.jfs.app.query.ast.In;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Term;
import com.ibm.team.jfs.app.query.ast.Union;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QueryHelper {

	// ------------------------------------------------------------------ parsing

	/** Parses a URL-encoded query. */
	public Query parseInputQuery(String encodedQuery) {
		return new Parser(decode(encodedQuery)).parse();
	}

	/** Splits a URL-encoded, comma-separated property list; blank entries are dropped. */
	public List<String> parsePropertyList(String encodedProperties) {
		List<String> properties = new ArrayList<String>();
		for (String property : decode(encodedProperties).split(",")) {
			property = property.trim();
			if (property.length() > 0) {
				properties.add(property);
			}
		}
		return properties;
	}

	/**
	 * Reads a comma-separated list of "prefix=uri" entries (the URI may stand in angle brackets,
	 * the list may be URL-encoded) into a prefix to URI map.
	 */
	public Map<String, String> parseNamespaceList(String namespaceList) {
		Map<String, String> namespaces = new LinkedHashMap<String, String>();
		String list = namespaceList.indexOf('=') < 0 || namespaceList.indexOf('%') >= 0 ? decode(namespaceList) : namespaceList;
		for (String entry : list.split(",")) {
			entry = entry.trim();
			if (entry.length() == 0) {
				continue;
			}
			int equals = entry.indexOf('=');
			if (equals <= 0) {
				throw new IllegalArgumentException("Namespace entry \"" + entry + "\" is not prefix=uri");
			}
			String prefix = entry.substring(0, equals).trim();
			String uri = entry.substring(equals + 1).trim();
			if (uri.startsWith("<") && uri.endsWith(">")) {
				uri = uri.substring(1, uri.length() - 1);
			}
			namespaces.put(prefix, uri);
		}
		return namespaces;
	}

	private static String decode(String encoded) {
		try {
			return URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Badly encoded query: " + e.getMessage());
		}
	}

	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		Query parse() {
			Query query = new Query();
			skipSpace();
			boolean expectTerm = true;
			while (pos < text.length()) {
				if (text.charAt(pos) == '/') {
					parseModifier(query);
					expectTerm = false;
				} else if (expectTerm) {
					query.add(parseTerm());
					expectTerm = false;
				} else if (keyword("and")) {
					expectTerm = true;
				} else if (keyword("union")) {
					query.add(new Union());
					expectTerm = true;
				} else {
					throw error("\"and\", \"union\" or a /modifier expected");
				}
				skipSpace();
			}
			if (expectTerm && !query.isEmpty()) {
				throw error("a condition expected after \"and\" or \"union\"");
			}
			return query;
		}

		private Term parseTerm() {
			int start = pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "=!<>[]\",".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			String property = text.substring(start, pos);
			if (property.length() == 0) {
				throw error("a property name expected");
			}
			skipSpace();
			String operator;
			if (text.startsWith("!=", pos) || text.startsWith("<=", pos) || text.startsWith(">=", pos)) {
				operator = text.substring(pos, pos + 2);
				pos += 2;
			} else if (pos < text.length() && "=<>".indexOf(text.charAt(pos)) >= 0) {
				operator = text.substring(pos, pos + 1);
				pos++;
			} else if (keyword("in")) {
				operator = "in";
			} else {
				throw error("an operator expected after " + property);
			}
			skipSpace();
			if (operator.equals("in")) {
				In in = new In(property);
				expect('[');
				skipSpace();
				while (true) {
					in.addValue(parseValue());
					skipSpace();
					if (pos < text.length() && text.charAt(pos) == ',') {
						pos++;
						skipSpace();
					} else {
						break;
					}
				}
				expect(']');
				return in;
			}
			String value = parseValue();
			return operator.equals("=") ? new Eq(property, value) : new Comparison(property, operator, value);
		}

		private String parseValue() {
			if (pos >= text.length()) {
				throw error("a value expected");
			}
			int start = pos;
			char c = text.charAt(pos);
			if (c == '<') {
				int end = text.indexOf('>', pos);
				if (end < 0) {
					throw error("unclosed <");
				}
				pos = end + 1;
			} else if (c == '"') {
				pos++;
				while (pos < text.length() && text.charAt(pos) != '"') {
					if (text.charAt(pos) == '\\') {
						pos++;
					}
					pos++;
				}
				if (pos >= text.length()) {
					throw error("unclosed quote");
				}
				pos++;
				if (text.startsWith("^^", pos)) {
					pos += 2;
					if (pos < text.length() && text.charAt(pos) == '<') {
						int end = text.indexOf('>', pos);
						if (end < 0) {
							throw error("unclosed <");
						}
						pos = end + 1;
					} else {
						token();
					}
				} else if (pos < text.length() && text.charAt(pos) == '@') {
					pos++;
					token();
				}
			} else if (c == '[') {
				throw error("nested conditions are not supported");
			} else {
				token();
			}
			if (pos == start) {
				throw error("a value expected");
			}
			return text.substring(start, pos);
		}

		private void token() {
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && ",]".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
		}

		private void parseModifier(Query query) {
			pos++;
			int start = pos;
			while (pos < text.length() && text.charAt(pos) != '=' && !Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			String name = text.substring(start, pos);
			expect('=');
			start = pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			String value = text.substring(start, pos);
			if (name.equals("sort")) {
				boolean descending = value.startsWith("-");
				if (value.startsWith("-") || value.startsWith("+")) {
					value = value.substring(1);
				}
				if (value.length() == 0) {
					throw error("a property expected after /sort=");
				}
				query.setSortProperty(value);
				query.setSortDescending(descending);
			} else if (name.equals("limit")) {
				try {
					query.setLimit(Math.max(0, Integer.parseInt(value)));
				} catch (NumberFormatException e) {
					throw error("/limit takes a number");
				}
			} else {
				throw error("unknown modifier /" + name);
			}
		}

		private boolean keyword(String word) {
			int end = pos + word.length();
			if (text.regionMatches(true, pos, word, 0, word.length())
					&& (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '[')) {
				pos = end;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw error("'" + c + "' expected");
			}
			pos++;
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private IllegalArgumentException error(String problem) {
			return new IllegalArgumentException("Invalid query \"" + text + "\" at " + pos + ": " + problem);
		}
	}

	// ------------------------------------------------------------------ SPARQL

	/**
	 * The SPARQL SELECT for the query, declaring the given namespaces and selecting the given
	 * properties of each matching ?resource.
	 */
	public String generateSparqlQuery(Query query, Map<String, String> namespaces, List<String> properties) {
		Set<String> usedVariables = new HashSet<String>();
		usedVariables.add("resource");
		StringBuilder patterns = new StringBuilder();
		StringBuilder filters = new StringBuilder();
		StringBuilder alternatives = new StringBuilder();
		Map<String, String> selected = new LinkedHashMap<String, String>();
		if (properties != null) {
			for (String property : properties) {
				if (!selected.containsKey(property)) {
					selected.put(property, newVariable(property, usedVariables));
				}
			}
		}

		if (query != null) {
			for (Node node : query) {
				if (node instanceof Union) {
					alternative(alternatives, patterns, filters);
					continue;
				}
				if (!(node instanceof Term)) {
					continue;
				}
				Term term = (Term) node;
				String property = term.getPropertyName();
				if (term instanceof In) {
					String variable = newVariable(property, usedVariables);
					pattern(patterns, property, "?" + variable);
					StringBuilder values = new StringBuilder();
					for (String value : term.getValues()) {
						if (values.length() > 0) {
							values.append(" || ");
						}
						values.append('?').append(variable).append(" = ").append(value);
					}
					filters.append("    FILTER ( ").append(values).append(" )\n");
				} else if (term instanceof Eq) {
					String value = term.getValue();
					if (isPrefixLiteral(value)) {
						String variable = newVariable(property, usedVariables);
						pattern(patterns, property, "?" + variable);
						String prefix = value.substring(0, value.length() - 2) + "\"";
						filters.append("    FILTER ( fn:starts-with( ?").append(variable).append(", ").append(prefix)
								.append(" ) )\n");
					} else {
						pattern(patterns, property, value);
					}
				} else {
					String variable = newVariable(property, usedVariables);
					pattern(patterns, property, "?" + variable);
					filters.append("    FILTER ( ?").append(variable).append(' ').append(term.getOperator()).append(' ')
							.append(term.getValue()).append(" )\n");
				}
			}
		}
		if (alternatives.length() > 0) {
			alternative(alternatives, patterns, filters);
			patterns.append(alternatives);
		}
		for (Map.Entry<String, String> entry : selected.entrySet()) {
			pattern(patterns, entry.getKey(), "?" + entry.getValue());
		}
		String sortVariable = null;
		if (query != null && query.getSortProperty() != null) {
			sortVariable = selected.get(query.getSortProperty());
			if (sortVariable == null) {
				sortVariable = newVariable(query.getSortProperty(), usedVariables);
				pattern(patterns, query.getSortProperty(), "?" + sortVariable);
			}
		}

		StringBuilder sparql = new StringBuilder();
		if (namespaces != null) {
			for (Map.Entry<String, String> ns : new TreeMap<String, String>(namespaces).entrySet()) {
				sparql.append("PREFIX ").append(ns.getKey()).append(": <").append(ns.getValue()).append(">\n");
			}
		}
		sparql.append("SELECT ?resource");
		for (String variable : selected.values()) {
			sparql.append(" ?").append(variable);
		}
		sparql.append("\nWHERE {\n").append(patterns).append(filters).append("}\n");
		if (sortVariable != null) {
			sparql.append(query.isSortDescending() ? "ORDER BY DESC(?" + sortVariable + ")\n" : "ORDER BY ?" + sortVariable + "\n");
		}
		if (query != null && query.getLimit() > 0) {
			sparql.append("LIMIT ").append(query.getLimit()).append('\n');
		}
		return sparql.toString();
	}

	/**
	 * Moves the patterns and filters gathered so far into a group of the alternatives, joined to
	 * the groups before it by UNION.
	 */
	private static void alternative(StringBuilder alternatives, StringBuilder patterns, StringBuilder filters) {
		if (alternatives.length() > 0) {
			alternatives.append(" UNION\n");
		}
		alternatives.append(" {\n").append(patterns).append(filters).append(" }\n");
		patterns.setLength(0);
		filters.setLength(0);
	}

	private static void pattern(StringBuilder patterns, String property, String value) {
		patterns.append("?resource ").append(property).append(' ').append(value).append(" .\n");
	}

	/** A quoted literal ending in * ("Req*"), not a /regular expression/. */
	private static boolean isPrefixLiteral(String value) {
		return value != null && value.length() >= 3 && value.startsWith("\"") && value.endsWith("*\"")
				&& !value.startsWith("\"/");
	}

	/** A variable named after the property's local name, numbered when that name is taken. */
	private static String newVariable(String property, Set<String> used) {
		String local = property.substring(property.lastIndexOf(':') + 1).replaceAll("[^A-Za-z0-9_]", "_");
		if (local.length() == 0) {
			local = "v";
		}
		String name = local;
		for (int i = 2; used.contains(name); i++) {
			name = local + i;
		}
		used.add(name);
		return name;
	}
}
