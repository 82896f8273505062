/*
 * Holds one block of terms at a nesting level, optional or not, and renders it as indented SPARQL.
 * Each run of consecutive terms with the same graph marker is wrapped in a GRAPH section.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Terms {
	
	private boolean optional;
	private int level;
	private List<Term> terms = new ArrayList<Term>();

	public Terms(int level, boolean optional) {
		this.level = level;
		this.optional = optional;
	}
	
	public String getGraph() {
		if (terms.size() == 0) {
			return null;
		} else {
			return terms.get(0).getGraph();
		}
	}
	
	public boolean isOptional() {
		return optional;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void add(String term) {
		term = term.trim();
		// Blank lines are dropped, so they never become terms.
		if (!term.equals("")) {
			Term termObj = new Term();
			termObj.setTerm(term);
			add(termObj);
		}
	}

	public void add(Term termObj) {
		termObj.setLevel(level);
		// Positions are 1-based insertion order; sorting or removal does not renumber them.
		termObj.setPosition(terms.size() + 1);
		terms.add(termObj);
	}

	public void addAll(Collection<Term> terms) {
		for(Term term : terms) {
			add(term);
		}
	}

	public List<Term> getTerms() {
		return terms;
	}
	
	public void setTerms(List<Term> terms) {
		this.terms = terms;
	}
	
	public String toString() {

		String indent = getIndent();
		StringBuilder sb = new StringBuilder();
		String currentGraph = null;
		for(Term term : terms) {
			String graph = term.getGraph();
			if (graph != null) {
				// Strips the marker from the stored term, so rendering changes the block and a
				// later call finds no graph markers.
				term.removeGraph();
				if (!graph.equals(currentGraph)) {
					if (currentGraph != null) {
						sb.append(indent).append("}");
					}
					// For example, @graph:2 opens GRAPH ?g2 {.
					sb.append(indent).append("GRAPH ").append(graph.replace("@graph:", "?g")).append(" {\n");
					currentGraph = graph;
				}
			} else {
				if (currentGraph != null) {
					sb.append(indent).append("}\n");
					currentGraph = null;
				}
			}
			sb.append(indent).append(term.getTerm());
			sb.append("\n");
		}
		if (currentGraph != null) {
			sb.append(indent).append("}");
		}
		return sb.toString();
	}

	private String getIndent() {
		StringBuilder sb = new StringBuilder();
		// Two spaces per level: level 2 gives four.
		for(int i=0; i<level; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}
}
