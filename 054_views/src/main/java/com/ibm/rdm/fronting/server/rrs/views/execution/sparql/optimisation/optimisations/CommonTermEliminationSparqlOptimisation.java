/*
 * Removes duplicate terms that share a level and the same text, ignoring graph markers, across all
 * blocks. Terms are grouped under a "level:text" key. A backward scan keeps the first term it
 * meets for each key, which is the last in document order, and marks the rest of its group. Marked
 * terms are then removed from every block.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Terms;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.TermsList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonTermEliminationSparqlOptimisation implements ISparqlOptimisation {

	private TermsList termsList;

	public CommonTermEliminationSparqlOptimisation(TermsList termsList) {
		this.termsList = termsList;
	}
	
	public void optimise() {
		
		Map<String, List<Term>> commonMap = new HashMap<String, List<Term>>();
		for(Terms terms : termsList.getTermsList()) {
			for(Term term : terms.getTerms()) {
				String key = new StringBuilder(String.valueOf(term.getLevel())).append(":")
									.append(term.withoutGraph()).toString();
				List<Term> common = commonMap.get(key);
				if (common == null) {
					common = new ArrayList<Term>();
					commonMap.put(key, common);
				}
				common.add(term);
			}
		}
		
		List<Term> toRemove = new ArrayList<Term>();
		List<Terms> list = termsList.getTermsList();
		for(int i=list.size()-1; i>=0; i--) {
			Terms terms = list.get(i);
			List<Term> ts = terms.getTerms();			
			for(int j=ts.size()-1; j>=0; j--) {
				Term term = ts.get(j);
				String key = new StringBuilder(String.valueOf(term.getLevel())).append(":")
										.append(term.withoutGraph()).toString();
				List<Term> common = commonMap.get(key);					
				for(Term other : common) {
					if (other != term) {
						toRemove.add(other);
					}
				}
				// Emptied so the remaining duplicates of this key mark nothing and the kept term
				// is never removed; for example, of level-1 copies in blocks 0 and 2, the one in
				// block 2 is kept.
				common.clear();
			}
		}
		for(Terms terms : termsList.getTermsList()) {
			List<Term> ts = terms.getTerms();
			ts.removeAll(toRemove);
		}
	}
}
