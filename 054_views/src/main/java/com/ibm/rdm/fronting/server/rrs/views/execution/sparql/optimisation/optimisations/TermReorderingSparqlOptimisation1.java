/*
 * Sorts one block's terms by ascending getPriority, inherited from
 * TermReorderingSparqlOptimisation and set up over a Where of the same block with null as the
 * first argument. Collections.sort is stable, so equal priorities keep their order.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Terms;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Where;

import java.util.Collections;
import java.util.Comparator;

public class TermReorderingSparqlOptimisation1 extends TermReorderingSparqlOptimisation {
	
	private Terms terms;

	public TermReorderingSparqlOptimisation1(Terms terms) {
		super(null, new Where(terms));
		this.terms = terms;
	}
	
	@Override
	public void optimise() {
		
		Collections.sort(terms.getTerms(), new Comparator<Term>() {
			public int compare(Term o1, Term o2) {
				return getPriority(o1).compareTo(getPriority(o2));
			}
		
		});
	}
}
