/*
 * Splits the body lines of a WHERE block into an ordered list of Terms blocks. An OPTIONAL { line
 * closes the current block and opens an optional one a level deeper. A closing brace closes the
 * current block and opens the next one, and other lines become terms. toString writes optional
 * blocks back inside OPTIONAL { }.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TermsList {
	
	private static final Pattern OPTIONAL = Pattern.compile("^\\s*OPTIONAL\\s*\\{\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern CLOSE  = Pattern.compile("^\\s*\\}\\s*(\\.\\s*)?$", Pattern.CASE_INSENSITIVE);

	private List<Terms> termsList = new ArrayList<Terms>();

	public TermsList(String[] lines) {
		
		int level = 1;
		Map<Integer, Terms> blockTerms = new HashMap<Integer, Terms>();
		boolean optional = false;
		int block = 1;
		Terms terms = getBlockTerms(blockTerms, block, level, optional);
		for(int i=0; i<lines.length; i++) {
			String line = lines[i];
			if (OPTIONAL.matcher(line).matches()) {
				termsList.add(terms);
				block++;
				level++;
				optional = true;
				terms = new Terms(level, true);
			} else if (CLOSE.matcher(line).matches()) {
				// The next block stays optional unless this close returns to level 1.
				level--;
				block++;
				termsList.add(terms);
				if (level == 1) {
					optional = false;
				} 
				terms = getBlockTerms(blockTerms, block, level, optional);
			} else {
				terms.add(line);
			}
		}
		// The open block is always added, even when empty; for example, lines "?a p ?b .",
		// "OPTIONAL {", "?b q ?c .", "}" give a mandatory block, an optional one and an empty
		// mandatory one.
		termsList.add(terms);
	}
	
	public List<Terms> getTermsList() {
		return termsList;
	}
	
	public void setTermsList(List<Terms> termsList) {
		this.termsList = termsList;
	}

	private Terms getBlockTerms(Map<Integer, Terms> blockTerms, int block, int level, boolean optional) {
		Terms terms = blockTerms.get(block);
		if (terms == null) {
			terms = new Terms(level, optional);
			blockTerms.put(level, terms);
		}
		return terms;
	}

	public void add(Terms terms) {
		termsList.add(terms);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(Terms term : termsList) {
			if (term.isOptional()) {
				sb.append("  OPTIONAL {\n");
				sb.append(term);
				sb.append("  }\n");
			} else {
				sb.append(term);
			}
		}
		return sb.toString();
	}
}
