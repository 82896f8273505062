/*
 * Rewrites a generated SPARQL WHERE block and returns the new text. optimise parses the text into
 * a Query and first runs passes over all blocks together: duplicate removal, dropping optional
 * terms already mandatory, filter elimination and cross-block reordering. It then runs per-block
 * passes (in-block sort and graph rewriting) and renders the result. Each pass is switched by a
 * public static flag, so changing one affects every optimiser in the JVM.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.CommonTermEliminationSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.EliminateMandatoryOptionalsSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.FilterEliminationSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.GraphSparqlOptimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.TermReorderingSparqlOptimisation1;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations.TermReorderingSparqlOptimisation2;

public class SparqlOptimiser {
	
	public static boolean graphOptimisationEnabled = true;
	public static boolean filterEliminationEnabled = true;
	public static boolean commonTermEliminationEnabled = true;
	public static boolean termReorderingEnabled = true;
	public static boolean eliminateMandatoryOptionals = true;
	
	private GenContext context;

	public String optimise(GenContext context, String sparql) {

		// Stored before parsing because the filter and graph passes read this field rather than a
		// parameter.
		this.context = context;

		Query query = new Query(sparql);
		optimiseQuery(query);
		return query.toString();
	}

	private void optimiseQuery(Query query) {
		TermsList termsList = query.getTermsList();
		optimiseTermsList1(query, termsList);
		// Read after the whole-list passes because filter elimination swaps in a new list of
		// rebuilt Terms blocks.
		for(Terms terms : termsList.getTermsList()) {
			optimiseTerms(terms);
		}
		optimiseTermsList2(termsList);
	}
	
	private void optimiseTermsList1(Query query, TermsList termsList) {
		if (commonTermEliminationEnabled) {
			new CommonTermEliminationSparqlOptimisation(termsList).optimise();
		}
		if (eliminateMandatoryOptionals) {
			new EliminateMandatoryOptionalsSparqlOptimisation(termsList).optimise();
		}
		if (filterEliminationEnabled) {
			new FilterEliminationSparqlOptimisation(context, termsList).optimise();
		}
		if (termReorderingEnabled) {
			// Runs last of the whole-list passes, so it reorders terms that are already
			// deduplicated and substituted.
			new TermReorderingSparqlOptimisation2(termsList).optimise();
		}
	}
	
	private void optimiseTermsList2(TermsList termsList) {
	}
	
	private void optimiseTerms(Terms terms) {
		if (termReorderingEnabled) {
			new TermReorderingSparqlOptimisation1(terms).optimise();
		}
		if (graphOptimisationEnabled) {
			new GraphSparqlOptimisation(context, new Where(terms)).optimise();
		}
	}
}
