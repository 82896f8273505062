/*
 * Wraps one line of a block, either a triple or a FILTER, optionally prefixed by a @graph:N
 * marker, together with its block level and position. It reads the parts of that line with regular
 * expressions. Each call matches the current text, so results follow setTerm and removeGraph.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Term implements Expr {
	
	private static final String GRAPH_EXPR = "\\s*(@graph:\\d+)";
	private static final Pattern GRAPH = Pattern.compile("^" + GRAPH_EXPR + ".*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Optional graph marker, then three whitespace-free tokens and a final dot; groups 2 to 4 are
	 * subject, predicate and object.
	 */
	private static final Pattern TERM  = Pattern.compile("^" + GRAPH_EXPR + "?\\s*([^\\s]+)\\s+([^\\s]+)\\s+([^\\s]+)\\s*\\.$", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 2 is everything between FILTER( and the last closing parenthesis, so nested
	 * parentheses stay inside; a trailing dot is optional.
	 */
	private static final Pattern FILTER  = Pattern.compile("^" + GRAPH_EXPR + "?\\s*FILTER\\s*\\((.*)\\)\\s*(\\.\\s*)?$", Pattern.CASE_INSENSITIVE);

	private String term;
	private int level;
	private int position;
	
	public Term clone() {
		Term copy = new Term();
		copy.setTerm(term);
		copy.setLevel(level);
		copy.setPosition(position);
		return copy;
	}
	
	public String getTerm() {
		return term;
	}
	
	public void setTerm(String term) {
		this.term = term;
	}

	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String toString() {
		return term;
	}

	public boolean isFilter() {
		Matcher filterMatcher = FILTER.matcher(term);
		return filterMatcher.matches();
	}

	public String getFilterExpression() {
		String filterExpr = null;
		Matcher filterMatcher = FILTER.matcher(term);
		if (filterMatcher.matches()) {
			filterExpr = filterMatcher.group(2);	
		}
		return filterExpr;
	}

	public String getGraph() {
		String value = null;
		Matcher graphMatcher = GRAPH.matcher(term);
		if (graphMatcher.matches()) {
			value = graphMatcher.group(1);
		}
		return value;
	}
	
	public String getPredicate() {
		// Null when the text is not a plain triple, such as a FILTER line.
		return getTermValue(3);
	}
	
	public void removeGraph() {
		term = withoutGraph();
	}

	public String withoutGraph() {
		String value = term;
		String graph = getGraph();		
		if (graph != null) {
			// Cuts by marker length and assumes the marker starts the text: "@graph:3 ?s ?p ?o ."
			// becomes "?s ?p ?o ." after trim.
			value = term.substring(graph.length());
		}
		return value.trim();
	}

	private String getTermValue(int pos) {
		String value = null;
		Matcher termMatcher = TERM.matcher(term);
		if (termMatcher.matches()) {
			value = termMatcher.group(pos);
		}
		return value;
	}
}
