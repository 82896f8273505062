/*
 * Replaces a variable pinned by an equality filter with its constant and then drops the filter.
 * Candidates come from FILTER(?v = value) terms in mandatory blocks whose value is a quoted string
 * or an angle-bracket URI without '#'. A candidate is dropped if the variable appears in another
 * filter, in any optional block, or in a triple other than as its object. Every block is then
 * rebuilt with the substitutions, and a filter is removed only where a substitution made it
 * redundant.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Terms;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.TermsList;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterEliminationSparqlOptimisation implements ISparqlOptimisation {
	
	private GenContext context;
	private TermsList termsList;
	/**
	 * Maps each original block to its rebuilt copy so a filter can be found again after the
	 * rebuild.
	 */
	private Map<Terms, Terms> termsMap = new HashMap<Terms, Terms>();
	
	/**
	 * Group 2 is the variable and group 3 the rest of the expression.
	 */
	private static final Pattern VAR_EQ_PATTERN = Pattern.compile("^(@graph:\\d+)?\\s*(\\?[A-Za-z0-9_]+)\\s*=\\s*(.*)$");
	
	public FilterEliminationSparqlOptimisation(GenContext context, TermsList termsList) {
		this.context = context;
		this.termsList = termsList;
	}
	
	public void optimise() {
		
		Map<String, FilterElimination> varMap = getVariablesToEliminate();		
		Set<String> keep = buildSetOfVariablesNeedToKeep();
		discountVariablesCannotEliminate(varMap);
		performVariableSubstitution(varMap, keep);	
		// Runs last because it looks up the rebuilt blocks recorded during substitution.
		performFilterElimination(varMap);
	}

	private Map<String, FilterElimination> getVariablesToEliminate() {
		
		Map<String, FilterElimination> map = new HashMap<String, FilterElimination>();
		for(Terms terms : termsList.getTermsList()) {
			if (!terms.isOptional()) {
				List<Term> ts = terms.getTerms();
				for(Term term : ts) {
					if (term.isFilter()) {
						String filterExpr = term.getFilterExpression();
						Matcher matcher = VAR_EQ_PATTERN.matcher(filterExpr);
						if (matcher.matches()) {
							String var = matcher.group(2);
							String rhs = matcher.group(3);
							// For example, ?x = "a" qualifies, while ?x = "a" || ?x = "b" is
							// skipped.
							if ((isString(rhs) || isUrlButNotEnum(rhs)) && !rhs.contains("||") && !rhs.contains("&&")) {
								FilterElimination e = new FilterElimination();
								e.var = var;
								e.term = term;
								e.terms = terms;
								e.value = rhs;
								// A later filter on the same variable replaces an earlier
								// candidate.
								map.put(var, e);
							}
						}
					}
				}				
			}
		}

		return map;
	}
	
	private boolean isString(String rhs) {
		return rhs.startsWith("\"");
	}
	
	private boolean isUrlButNotEnum(String rhs) {
		// For example, <a/b> qualifies and <a#b> does not.
		if (rhs.startsWith("<") && rhs.indexOf("#") < 0) {
			return true;
		} else {
			return false;
		}
	}

	private Set<String> buildSetOfVariablesNeedToKeep() {
		
		Set<String> keep = new HashSet<String>();
		for(Var var : context.getSelectVars()) {
			// Assumes each select and sort value is a FieldValue; anything else throws
			// ClassCastException.
			String genVar = ((FieldValue)var.getValue()).getGenVar();
			keep.add(genVar);
		}
		for(Var var : context.getSortVars()) {
			String genVar = ((FieldValue)var.getValue()).getGenVar();
			keep.add(genVar);
		}
		return keep;
	}


	/**
	 * A variable is discarded if it appears in any other filter, anywhere inside an optional
	 * block, or in a triple other than as its object.
	 */
	private void discountVariablesCannotEliminate(Map<String, FilterElimination> varMap) {
		
		Set<String> discounted = new HashSet<String>();
		for(Terms terms : termsList.getTermsList()) {
		
			List<Term> ts = terms.getTerms();
			for(Term term : ts) {
			
				for(Map.Entry<String, FilterElimination> entry : varMap.entrySet()) {
					
					String var = entry.getKey();
					FilterElimination e = entry.getValue();					
					if (term.getTerm().contains(var)) {
						if ((term.isFilter() && term != e.term)
							|| terms.isOptional()
							|| (!term.isFilter() && term.getTerm().indexOf(var) != term.getTerm().indexOf(var + " ."))) {
							discounted.add(var);
					}}}
		}}

		for(String var : discounted) {
			varMap.remove(var);
		}
	}

	private void performVariableSubstitution(Map<String, FilterElimination> varMap, Set<String> keep) {
		
		List<Terms> newTermsList = new ArrayList<Terms>();
		for(Terms terms : termsList.getTermsList()) {

			List<Term> ts = terms.getTerms();
			Terms newTs = new Terms(terms.getLevel(), terms.isOptional());
			for(Term term : ts) {
				boolean applied = false;
				for(Map.Entry<String, FilterElimination> entry : varMap.entrySet()) {
					
					String var = entry.getKey();
					FilterElimination e = entry.getValue();

					String termValue = term.getTerm();

					// Only a term ending in the variable plus " ." is rewritten: with ?x = "a",
					// "?s p ?x ." becomes "?s p "a" .".
					int idx = termValue.indexOf(new StringBuilder(String.valueOf(var)).append(" .").toString());
					if (idx >= 0) {																
						String newTermValue = new StringBuilder(String.valueOf(termValue.substring(0, idx)))
													.append(e.value).append(" .").toString();
						newTs.add(newTermValue);
						// A selected or sorted variable still needs a binding, so the original
						// triple stays beside the constant one and the filter is kept.
						if (keep.contains(var)) {
							newTs.add(term);
						} else {
							e.applied = true;
						}
						applied = true;
						// At most one variable is substituted per term.
						break;
					}
				}
				if (!applied) {
					// Unchanged terms, including the filter itself, move into the new block as the
					// same objects.
					newTs.add(term);
				}
			}
			newTermsList.add(newTs);
			termsMap.put(terms, newTs);
		}
		// Replaces the inner list, so callers must read getTermsList again afterwards.
		termsList.setTermsList(newTermsList);
	}

	private void performFilterElimination(Map<String, FilterElimination> varMap) {
		
		for(FilterElimination e : varMap.values()) {
			if (e.applied) {
				// Removes the original filter object, which the rebuild carried over unchanged.
				termsMap.get(e.terms).getTerms().remove(e.term);
			}
		}
	}
	
	/**
	 * Per-candidate record of the filter term, its original block, the constant, and whether a
	 * substitution made the filter removable.
	 */
	class FilterElimination {
		private String var;
		private String value;
		private Terms terms;
		private Term term;
		boolean applied;
		public String getVar() {
			return var;
		}
		public void setVar(String var) {
			this.var = var;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public Terms getTerms() {
			return terms;
		}
		public void setTerms(Terms terms) {
			this.terms = terms;
		}
		public Term getTerm() {
			return term;
		}
		public void setTerm(Term term) {
			this.term = term;
		}
		public boolean isApplied() {
			return applied;
		}
		public void setApplied(boolean applied) {
			this.applied = applied;
		}
	}
}
