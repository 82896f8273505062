/*
 * Reorders the expressions of each block so that all triples sharing a graph sit together, at the
 * place where that graph's first triple stood. The inherited depth-first traversal calls optimise
 * once per block. optimise first indexes the graph-bearing terms by graph. It then rebuilds the
 * block's expression list from that index, keeping ungraphed terms and nested blocks in their
 * original relative order.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Where;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Group triples connected to the same graph/link together.
 *  
 */
public class GraphSparqlOptimisation extends RecursiveSparqlOptimisation {

	public GraphSparqlOptimisation(GenContext context, Where where) {
		super(context, where);
	}

	@Override
	public void optimise(Block block) {
		// create a map of triples belonging to all graphs
		Map<String, List<Term>> graphMap = buildGraphMap(block);
		// The index must be built from the block's current expression list before that list is
		// replaced, because groupGraphs reads both.
		groupGraphs(graphMap, block);
	}

	private void groupGraphs(Map<String, List<Term>> graphMap, Block block) {
		List<Expr> exprs = block.getExprs();
		List<Expr> newExprs = groupGraphs(graphMap, exprs);
		block.setExprs(newExprs);
	}

	/**
	 * Walks the original order once. The first term of each graph pulls in that graph's whole
	 * list, and the processed set drops later terms of the same graph, so no term appears twice.
	 * Example: [A(g1), B(no graph), C(g1), D(g2)] becomes [A, C, B, D].
	 */
	private List<Expr> groupGraphs(Map<String, List<Term>> graphMap, List<Expr> exprs) {
		List<Expr> newExprs = new ArrayList<Expr>();
		Set<String> processed = new HashSet<String>();
		for (Expr expr : exprs) {
			if (expr instanceof Term) {
				Term term = (Term) expr;
				String graph = term.getGraph();
				if (graph != null) {
					if (!processed.contains(graph)) {
						// append all triples of this graph
						List<Term> graphTerms = graphMap.get(graph);
						newExprs.addAll(graphTerms);
						processed.add(graph);
					}
					continue;
				} else {
					// non-grouped triple
					newExprs.add(term);
				}
			} else {
				// blocks are added to the output unchanged
				newExprs.add(expr);
			}
		}
		return newExprs;
	}

	/**
	 * Each graph's list keeps its terms in block order because they are appended during a single
	 * scan. Terms with no graph and nested blocks are not indexed.
	 */
	private Map<String, List<Term>> buildGraphMap(Block block) {
		Map<String, List<Term>> graphs = new HashMap<String, List<Term>>();

		for (Expr expr : block.getExprs()) {
			if (expr instanceof Term) {
				Term term = (Term) expr;
				String graph = term.getGraph();
				if (graph != null) {
					List<Term> graphTerms = graphs.get(graph);
					if (graphTerms == null) {
						graphTerms = new ArrayList<Term>();
						graphs.put(graph, graphTerms);
					}

					graphTerms.add(term);
				}
			}
		}
		return graphs;
	}

}
