/*
 * Moves mandatory terms with a smaller priority value ahead of earlier ones across all mandatory
 * blocks. Mandatory terms are numbered in document order. When a later term has a smaller
 * getPriority than an earlier one and either is prioritised, the later term moves into the earlier
 * term's block at that term's index. The scan restarts after every move and stops when a full pass
 * moves nothing.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Query;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Terms;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.TermsList;

public class TermReorderingSparqlOptimisation2 extends TermReorderingSparqlOptimisation {
	
	private static final boolean DEBUG = false;

	private Query query;
	private TermsList termsList;
	
	public TermReorderingSparqlOptimisation2(Query query) {
		this(query.getTermsList());
		System.out.println(query);
		this.query = query;
	}
	
	public TermReorderingSparqlOptimisation2(TermsList termsList) {
		// works on the whole list of blocks (optimise below), not on one block
		super(null, null);
		this.termsList = termsList;
	}
	
	@Override
	public void optimise() {
		
		boolean optimised;
		do {
			optimised = false;
			int pos1 = 1;
			outer:
			for(Terms terms : termsList.getTermsList()) {
				if (!terms.isOptional()) {
					int mandatoryTermIdx = 0;
					for(Term mandatoryTerm : terms.getTerms()) {
						int pos2 = 1;
						for(Terms terms2 : termsList.getTermsList()) {
							if (!terms2.isOptional()) {
								for(Term mandatoryTerm2 : terms2.getTerms()) {
									if (mandatoryTerm != mandatoryTerm2
										&& (isPrioritised(mandatoryTerm) || isPrioritised(mandatoryTerm2))) {
										Integer p1 = getPriority(mandatoryTerm);
										Integer p2 = getPriority(mandatoryTerm2);
										if (p2 < p1 && pos2 > pos1) {
											terms2.getTerms().remove(mandatoryTerm2);
											terms.getTerms().add(mandatoryTermIdx, mandatoryTerm2);
											optimised = true;
											// Leaves both loops at once because the lists just
											// changed under them; the next pass renumbers from
											// scratch.
											break outer;
									}}
									// Only mandatory terms are counted, matching pos1.
									pos2++;
								}
							}
						}
						pos1++;
						mandatoryTermIdx++;
					}
				}
			}	
		} while (optimised);
	}
}
