/*
 * Deletes terms from optional blocks when a mandatory block one level up already has the same
 * text, ignoring graph markers.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Terms;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.TermsList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EliminateMandatoryOptionalsSparqlOptimisation implements ISparqlOptimisation {

	private TermsList termsList;

	public EliminateMandatoryOptionalsSparqlOptimisation(TermsList termsList) {
		this.termsList = termsList;
	}
	
	public void optimise() {
		
		Set<String> mandatory = new HashSet<String>();
		for(Terms terms : termsList.getTermsList()) {
			if (!terms.isOptional()) {
				for(Term term : terms.getTerms()) {
					String key = new StringBuilder(String.valueOf(term.getLevel())).append(":")
										.append(term.withoutGraph()).toString();
					// Keys are the level plus the text without its marker, so the same triple
					// under different graphs counts as equal.
					mandatory.add(key);
				}
			}
		}
		
		for(Terms terms : termsList.getTermsList()) {
			if (terms.isOptional()) {
				// Collected first so the list is not changed while it is iterated.
				List<Term> toRemove = new ArrayList<Term>();
				for(Term term : terms.getTerms()) {
					// Looks one level up: a level-2 optional "?s p ?o ." matches the level-1
					// mandatory key "1:?s p ?o .".
					String key = new StringBuilder(String.valueOf(term.getLevel() - 1)).append(":")
										.append(term.withoutGraph()).toString();
					if (mandatory.contains(key)) {
						toRemove.add(term);
					}
				}
				terms.getTerms().removeAll(toRemove);
			}
		}
	}
}
