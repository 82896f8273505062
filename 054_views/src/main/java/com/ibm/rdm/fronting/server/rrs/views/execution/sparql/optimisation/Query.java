/*
 * Parses a generated SPARQL block into a TermsList, dropping its first and last lines, and renders
 * the terms back inside a new WHERE { } wrapper.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

public class Query {

	private String sparql;
	private TermsList termsList;
	
	public Query(String sparql) {
		this.sparql = sparql;
		String[] lines = sparql.split("\n");
		// Needs at least two lines, or the array size is negative.
		String[] inner = new String[lines.length - 2];
		System.arraycopy(lines, 1, inner, 0, lines.length - 2);
		termsList = new TermsList(inner);
	}

	public String getOriginalSparql() {
		return sparql;
	}

	public TermsList getTermsList() {
		return termsList;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("WHERE {\n");
		sb.append(termsList.toString());
		sb.append("}\n");
		return sb.toString();
	}
	
}
