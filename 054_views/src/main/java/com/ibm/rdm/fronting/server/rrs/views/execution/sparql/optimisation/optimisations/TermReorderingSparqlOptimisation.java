package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Where;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Rearranges the terms of a pattern so that prioritised predicates come first
 *   
 */
public class TermReorderingSparqlOptimisation extends
		RecursiveSparqlOptimisation {

	/** In this map, lower numbers mean higher priority */
	private static Map<String, Integer> priorities = new HashMap<String, Integer>();

	private static int priority = 0;

	static {
		// Each predicate appears in prefixed and full IRI form so both spellings get the same rank
		// order; insertion order sets the priority, artifact first.
		addPriority("rrmCollection:artifact");
		addPriority("<http://galbenia.net/xmlns/alm/rm/Collection/v1.0/artifact>");

		addPriority("rrmNav:parent");
		addPriority("<http://com.ibm.rdm/navigation#parent>");

		addPriority("rrmNav:tag");
		addPriority("<http://com.ibm.rdm/navigation#tag>");
	}

	public TermReorderingSparqlOptimisation(GenContext context, Where where) {
		super(context, where);
	}

	@Override
	public void optimise(Block block) {
		// Sorts the block's list in place; the sort is stable, so terms with equal priority keep
		// their order.
		Collections.sort(block.getExprs(), new Comparator<Expr>() {

			public int compare(Expr o1, Expr o2) {
				return getPriority(o1).compareTo(getPriority(o2));
			}
		});
	}

	protected boolean isPrioritised(Term term) {
		String predicate = term.getPredicate();
		Integer pr = null;
		if (predicate != null) {
			pr = priorities.get(predicate);
		}
		if (pr != null) {
			return true;
		}
		return false;
	}

	/**
	 * NOTE: lower numbers mean higher priority!
	 * 
	 * @param expr
	 *            an expression to return the priority of
	 * @return the priority of the specified expression
	 */
	protected Integer getPriority(Expr expr) {
		// Blocks and unprioritised terms get 1000000 plus their position, so they sort after every
		// prioritised predicate (0 to 5) and keep their relative positions; e.g. position 3 gives
		// 1000003.
		if (expr instanceof Block) {
			// should go at the end of the list, to maintain typical ordering within the same priority group 
			return 1000000 + expr.getPosition();
		}
		// Any Expr that is not a Block is assumed to be a Term; another subtype would throw
		// ClassCastException.
		Term term = (Term) expr;
		Integer priority = null;
		String predicate = term.getPredicate();
		if (predicate != null) {
			priority = priorities.get(predicate);
		}
		if (priority == null) {
			// should go at the end of the list, to maintain typical ordering within the same priority group 
			priority = 1000000 + term.getPosition();
		}
		return priority;
	}

	private static void addPriority(String predicate) {
		// Priorities follow registration order starting at 0, so moving a line here changes the
		// ordering.
		priorities.put(predicate, priority++);
	}

}
