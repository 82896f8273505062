package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.LinksOpSparqlGenerator;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Where;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A sparql optimisation dealing with ordering of terms.
 * <br>
 * <br>
 * Various sorting are applied, in this order:
 * <ol>
 * <li> Primary terms for which the predicate defines the range ('priority terms') are moved to the front
 * <li> Optional expressions without constraints are moved towards the end.
 * <li> Variable link triples are refactored and placed where possible, such that a variable link from
 *      the last constrained level is used, if any.
 * <li> Filters and value statements are moved up to just after the terms that bind their variables.
 * </ol>
 *
 * The sort operates within sub-blocks, and preserves the relative ordering of terms (where the terms are
 * movable).
 */
public class TermReorderingSparqlOptimisation extends RecursiveSparqlOptimisation {

	/** very large number. used as an offset for default priorities */
    private static final int MAX_NUM_TERMS = 1000000;
    /** large number. used as an offset for priorities of unconstrained optionals */
    private static final int MAX_NUM_TERMS_OPTIONALS = 100000;
    /** interval for reassigned priorities of link-related triples. must be less than MAX_NUM_TERMS */
    private static final int REASSIGNED_PRIORITY_INTERVAL = 100;

    private static final String PREDICATE_ArtifactFormat = "<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>";
    private static final String PREDICATE_rmAttruris = "<http://www.ibm.com/xmlns/rdm/attributeuris/";
    private static final String PREDICATE_rmAttruris_Abbrev = "rmattruris";
    private static final String PREDICATE_rdfPredicate = "rdf:predicate";
    private static final String PREDICATE_vvcConfiguration = "vvc:configuration";
    private static final String PREDICATE_jfsResourceContext = "jfs:resourceContext";
    protected static final String PREDICATE_rdfType = "rdf:type";
    protected static final String PREDICATE_rmLock = "rm:lock";

    private static final String QUESTION_MARK = "?";
    private static final String UNDERSCORE = "_";

    /**
     * Comparator for ordering expressions
     */
    private static final class ExpressionComparator implements Comparator<Expr> {
        /** mapping from expressions to priorities */
        private final HashMap<Expr, Integer> mapPriorities = new HashMap<Expr, Integer>();

        /**
         * Priorities are keyed by expression identity/equality in a HashMap, so two equal
         * expressions share one priority.
         */
        protected ExpressionComparator() {}

        /**
         * @return the priority for specified expression in this comparator
         */
        protected Integer getPriority(Expr expr) {
            return mapPriorities.get(expr);
        }

        /**
         * Set the priority for specified expression
         */
        protected void setPriority(Expr expr, int nPriority) {
            mapPriorities.put(expr, new Integer(nPriority));
        }

        /**
         * Assign/raise the priority for specified expression
         */
        protected void raisePriority(Expr expr, int nPriority) {
            Integer nCurrentPriority = getPriority(expr);

            // Priorities are compared in buckets of REASSIGNED_PRIORITY_INTERVAL. A new value
            // replaces the current one only if it falls in the same or an earlier bucket. For
            // example, with current 350 (bucket 3), raising to 301 (bucket 3) applies, but raising
            // to 401 (bucket 4) is ignored, so a term is never pushed later than its earlier slot.
            if (nCurrentPriority == null ||
                nCurrentPriority.intValue() / REASSIGNED_PRIORITY_INTERVAL >= nPriority / REASSIGNED_PRIORITY_INTERVAL) {
                mapPriorities.put(expr, new Integer(nPriority));
            }
        }

        /**
         * Every expression compared must have had a priority set first, otherwise the unboxing of
         * a null priority throws.
         */
        public int compare(Expr o1, Expr o2) {
            Integer o1priority = mapPriorities.get(o1);
            Integer o2priority = mapPriorities.get(o2);
            return o1priority.compareTo(o2priority);
        }
    }

    /** pattern matching link variables. e.g. a text representation like ?L3 is matched */
    private static final Pattern PATTERN_LinkVariable = Pattern.compile("\\?L(\\d+)(?:[\\s_\\.]|$)");
    /** pattern matching link rdf:type same as expressions. e.g. a text representation like ?L3_type_7_sa is matched */
    private static final Pattern PATTERN_LinkTypeSameAs = Pattern.compile("\\?L\\d+_type_\\d+_sa");
    /** pattern matching artifact variables. e.g. a text representation like ?R3 is matched */
    private static final Pattern PATTERN_ArtifactVariable = Pattern.compile("\\?R(\\d+)(?:[\\s_\\.]|$)");
    /** pattern matching any variables. e.g. a text representation like ?Var_7 is matched */
    protected static final Pattern PATTERN_AnyVariable = Pattern.compile("\\?(\\w+)\\W*?"); // don't match $

    /** basic value term */
    private static final TermPriority PRIORITY_Values;

    /** configuration constrained by RMV */
    private static final TermPriority PRIORITY_VvcConfiguration;
    /** Locked by RMV */
    private static final TermPriority PRIORITY_RmLock;

    /** configuration constrained by RMV, but we're working inside of a module */
    private static final TermPriority PRIORITY_VvcConfiguration_InModule;
    /** constrained OSLC RM Attributes */
    private static final TermPriority PRIORITY_RmAttribute_Constrained;
    /** unconstrained OSLC RM Attributes */
    private static final TermPriority PRIORITY_RmAttribute_Unconstrained;

    /** priority mappings */
    private static Map<String, TermPriority> priorities = new HashMap<String, TermPriority>();

    /**
     * Cache of variables with value restrictions in where clause
     * These maps the variable(s) to an integer corresponding to the level of
     * indirection to the constraint. 1 is a direct constraint, and increasing
     * values are more indirect constraints, traversing through more subject/object
     * relationships.
     */
    private Map<String, Integer> whereValueConstraints = null;
    private Map<String, Integer> whereValueAndFilterConstraints = null;

    /** priorities for variables containing artifacts in scope for current level. keys exclude the ? prefix and _ suffix. */
    private HashMap<String, Integer> mapArtifactRVarPriorities = new HashMap<String, Integer>();

    static {
    	// priorities are assigned in order of creation; lower values come first
    	PRIORITY_Values = new TermPriority(false);
    	addPriority("<http://purl.org/dc/terms/identifier>");
    	addPriority("rm:module");
    	addPriority("rm:composite");
    	addPriority("rrmCollection:artifact");
    	addPriority("<http://galbenia.net/xmlns/alm/rm/Collection/v1.0/artifact>");
    	addPriority("rrmNav:parent");
    	addPriority("<http://com.ibm.rdm/navigation#parent>");
    	addPriority("rrmNav:tag");
    	addPriority("<http://com.ibm.rdm/navigation#tag>");
    	addPriority("rm:boundArtifact");
    	PRIORITY_VvcConfiguration = new TermPriority(false);
    	PRIORITY_RmLock = new TermPriority(false);
    	PRIORITY_VvcConfiguration_InModule = new TermPriority(false);
    	// This one and the predicates added after it but before PRIORITY_RmAttribute_Unconstrained
    	// rank below constrained module/collection terms and above the artifact format.
    	PRIORITY_RmAttribute_Constrained = new TermPriority(true);
    	addPriority("dcterms:contributor");
    	addPriority("dcterms:creator");
    	addPriority("owl:sameAs");
    	addPriority("rm:ofType");
    	PRIORITY_RmAttribute_Unconstrained = new TermPriority(false);
    	addPriority(PREDICATE_ArtifactFormat);
    }

	public TermReorderingSparqlOptimisation(GenContext context, Where where) {
		super(context, where);
	}

	public void optimise(Block block) {
	    sortExpressions(block);

	    // move filters where possible
	    Set<Expr> movedAlready = new HashSet<Expr>();
	    // Repeats until one full pass moves nothing. Each filter or VALUES term is moved at most
	    // once (movedAlready), so the loop ends even when several filters compete for the same
	    // slot.
	    while(true) {
	        int numExprs = block.getExprs().size();
	        boolean changed = false;

	        for(int i=0; i<numExprs; i++) {

	            // record the vars set at each index (including at that index)
	            Set[] varsAt = getVarsAtArray(block);

	            List<Expr> exprs = block.getExprs();
	            Expr expr = exprs.get(i);
	            if (expr instanceof Term) {
	                Term term = (Term)expr;
	                if (!term.isFilter() && !term.isValues())
	                    continue;

	                // check for any previous indicies in which all these vars are bound
	                Set<String> filterVars = term.getVars();
	                // Walks back to find the last index where the filter's variables are not all
	                // bound. The filter then belongs at j+1, just after the term that binds its
	                // last variable. j == -1 means even the first expression does not bind them
	                // all, so the target is index 0.
	                for (int j=i-1; j>=-1; j--) {
	                    if (j == -1 || !varsAt[j].containsAll(filterVars)) {

	                        // Moves only when the target is at least two places earlier. A filter
	                        // already directly after its binding position stays put, which keeps
	                        // the pass stable.
	                        if (j+2 < i) {
	                            // copy it up to j+1
	                            List<Expr> newExprs = new ArrayList<Expr>(exprs.subList(0, j + 2));
	                            Expr exprToMove = exprs.get(i);
	                            if (!movedAlready.contains(exprToMove)) {
    	                            newExprs.add(exprToMove);
    	                            for (int k=j+2; k<exprs.size(); k++)
    	                                if (k != i)
    	                                    newExprs.add(exprs.get(k));

    	                            block.setExprs(newExprs);
    	                            movedAlready.add(exprToMove);
    	                            changed = true;
	                            }
	                        }
	                        break;
	                    }
	                }
                }
            }

	        if (!changed)
	            break;
	    }
	}

    /**
     * varsAt[i] holds the variables bound by non-filter, non-VALUES terms at indexes 0..i
     * inclusive. Filters and VALUES never count as binding. Blocks add nothing.
     */
    private static Set[] getVarsAtArray(Block block) {
        int numExprs = block.getExprs().size();
        Set[] varsAt = new Set[numExprs];
        Set<String> cumVars = new HashSet<String>();
        for (int i=0; i<numExprs; i++) {
            Expr expr = block.getExprs().get(i);
            if (expr instanceof Term) {
                Term term = (Term)expr;
                if (!term.isFilter() && !term.isValues())
                    cumVars.addAll(term.getVars());
            }
            varsAt[i] = new HashSet<String> (cumVars);
        }
        return varsAt;
    }

	/**
	 * get a priority for sorting an expression
	 * @param expr the expression
	 * @param block the block containing the expression
	 * @return priority the priority, lower values come first
	 */
	private int getPriority(Expr expr, Block block) {
	    TermPriority termPriority = null;

		if (expr instanceof Term) {
			Term term = (Term)expr;
			String predicate = term.getPredicate();

			if (term.isValues()) {
			    // hoist out all VALUES, which don't have _subjObj suffix and aren't preceded by an optional
			    if (!term.toString().contains("_subjObj")) {
			        for (Expr exprInBlock : block.getExprs()) {
			            if (term == exprInBlock) {
			                termPriority = PRIORITY_Values;
			                break;
			            }
                        if (exprInBlock.isOptional()) {
                            break;
                        }
			        }
			    }
			}else if (predicate != null && !term.isFilter()) {
		        //recognise triples with RM predicates that should appear first
				if (isLevel1PrimaryVariable(term.getSubject()) ||
					isLevel1PrimaryVariable(term.getObject()) ||
					subjectIsConstrainedPrimaryVariable(term)) {
					termPriority = priorities.get(predicate);

					if (termPriority != null) {
					    // we found a match, but we need to check it against the actual use - if the priority should be constrained
					    if (!termPriority.shouldBeConstrained() || getConstraintDegree(term, false) == 1) {

					        // ArtifactFormat keeps its priority only for Collection or Module
					        // objects. Any other format falls back to default ordering.
					        if (predicate.equals(PREDICATE_ArtifactFormat) &&
					                !term.getObject().endsWith("#Collection>") &&
					                !term.getObject().endsWith("#Module>"))
					            // clear the priority, otherwise it's too low for this artifact format
					            termPriority = null;
					        else {
							    // don't use the priority for terms inside the blockStart/blockEnd control block
							    int blockStartIndex = block.getTermObjectIndex("blockStart");
							    // Terms lying between the blockStart control term and the next
							    // blockEnd keep default ordering so the control block stays
							    // contiguous.
							    if (blockStartIndex != -1) {
							        List<Expr> exprs = block.getExprs();
							        for (int i = blockStartIndex+1; i<exprs.size(); i++) {
							            Expr expr2 = exprs.get(i);
							            if (expr2 instanceof Term) {
							                Term t = (Term)expr2;
							                if (t == term) {
							                    termPriority = null;
							                    break;
							                }
							                if (t.getObject() != null && t.getObject().contains("blockEnd"))
							                    break;
							            }
							        }
							    }
							}
					    } else {
					        termPriority = null;
					    }
					} else {
    					// Attribute predicates on ?R1 are ranked by whether they are constrained
    					// without counting filters: directly constrained ones go early, others
    					// later.
    					if ((predicate.startsWith(PREDICATE_rmAttruris_Abbrev) ||
    						 predicate.startsWith(PREDICATE_rmAttruris)) &&
    						isLevel1PrimaryVariable(term.getSubject())) {

    						if ( getConstraintDegree(term, true) == 1)
    							termPriority = PRIORITY_RmAttribute_Constrained;
    						else
    							termPriority = PRIORITY_RmAttribute_Unconstrained;
    					}
					}
				}
				if (termPriority == null) {
					if (PREDICATE_vvcConfiguration.equals(predicate))
						// use a different priority if we're acting at module level
						termPriority = context.isModuleConstrained() ?
								PRIORITY_VvcConfiguration_InModule :
									PRIORITY_VvcConfiguration;
					else if (PREDICATE_rmLock.equals(predicate))
						termPriority = PRIORITY_RmLock;
				}
			}
		}

		// by default, use the natural order of terms in the query to order them,
		// as a kind of minimize-artifact-set optimization
		int priority;

		if (termPriority == null) {
			// Default priority keeps the original query order, offset by MAX_NUM_TERMS so it is
			// always after every TermPriority. For example, position 4 becomes 1000004, and an
			// unconstrained optional at position 4 becomes 1100004.
			priority = expr.getPosition() + MAX_NUM_TERMS;
			if (expr.isOptional() &&
			    getConstraintDegree(expr, false) == 0) {
				// some extra reordering, move optionals to the end
				priority += MAX_NUM_TERMS_OPTIONALS;
			}
		} else {
			priority = termPriority.getPriority();
		}

		return priority;
	}

	private static boolean isLevel1PrimaryVariable(String expr) {
	    // A null subject or object is treated as level 1, so terms without one qualify for
	    // priority.
	    if(expr == null)
	        return true;
	    return "?R1".equals(expr);
	}

	private boolean subjectIsConstrainedPrimaryVariable(Term term) {
	    String subject = term.getSubject();
	    if(subject == null)
	        return true;

	    // Only an ?R variable without an underscore counts as a primary variable. Suffixed forms
	    // such as ?R2_x are excluded.
	    if (subject.startsWith("?R") && ! subject.contains(UNDERSCORE)) {
	        if (getConstraintDegree(term, true) > 0)
	            return true;
	        return false;
	    } else {
	        return false;
	    }
	}

    /**
     * Determines if an expression is a term that has a simple constraint,
     * or a filter term that constrains current variables
     *
     * @return 0 -> not constrained, 1 -> constrained, n -> indirectly constrained
     */
    private int getConstraintDegree(Expr expr, boolean excludeFilters) {

        if (expr instanceof Term) {
            Term term = (Term) expr;

            // term with actual resource object is constrained
            if (isTermConstrainedDirectly(term))
                return 1;
        }

        // filters, values and general terms
        int degree = 0;
        Map<String, Integer> whereFilterConstraints = getWhereValueAndFilterConstraints(excludeFilters);
        List<String> vars = getVars(expr);

        for (String var : vars) {
            for (Map.Entry<String, Integer> constrained : whereFilterConstraints.entrySet()) {
                // we found our variable in the current level (and filter)
                if (constrained.getKey().equals(var) &&
                        (degree == 0 || degree > constrained.getValue().intValue())) {
                    degree = constrained.getValue().intValue();
                }
            }
        }

        return degree;
    }

    /**
     * A term counts as directly constrained when its subject or object is a literal or IRI rather
     * than a ?variable. Filters and VALUES never are.
     */
    protected static boolean isTermConstrainedDirectly(Term term) {
        if (!term.isFilter() && !term.isValues()) {
            String subject = term.getSubject();
            String object = term.getObject();
            if ((subject != null && !subject.startsWith(QUESTION_MARK)) ||
                (object != null && !object.startsWith(QUESTION_MARK)))
                return true;
        }
        return false;
    }

    /**
     * Returns constrained variables in the where (i.e. those variables which are used in a VALUES
     * or FILTER expression, or are indirectly constrained through triples)
     */
    private Map<String, Integer> getWhereValueAndFilterConstraints(boolean excludeFilters) {
        // Both constraint maps are computed once per optimisation instance from the whole where
        // clause and cached, so later changes to the where block are not reflected.
        if (excludeFilters) {
            if (whereValueConstraints == null )
                whereValueConstraints = getValueAndFilterConstraints(where.getBlock(), true);
            return whereValueConstraints;
        }
        if (whereValueAndFilterConstraints == null)
            whereValueAndFilterConstraints = getValueAndFilterConstraints(where.getBlock(), false);
        return whereValueAndFilterConstraints;
    }

    /**
     * @return the subset of vars in the given expression that have a constraint, and the level of indirection
     */
    private static Map<String, Integer> getValueAndFilterConstraints(Expr expr, boolean excludeFilters) {
        Map<String, Integer> vars = new HashMap<String, Integer>();
        collectValueAndFilterConstraints(vars, expr, excludeFilters);
        int nPrevSize;
        // Repeats propagation until no new variables are added. Each pass can extend chains by one
        // step, so ?a ?p ?b with ?b at degree 1 gives ?a degree 2, and a further subject gives
        // degree 3. Existing entries are never overwritten, so this terminates.
        do {
            nPrevSize = vars.size();
            addIndirectFilterTripleVars(vars, expr);
        } while(nPrevSize != vars.size());
        return vars;
    }

    private static void collectValueAndFilterConstraints(Map<String, Integer> vars, Expr expr, boolean excludeFilters) {
        if (expr instanceof Block) {
            Block block = (Block) expr;
            for (Expr e : block.getExprs())
                collectValueAndFilterConstraints(vars, e, excludeFilters);

        } else if (expr instanceof Term) {
            Term term = (Term) expr;
            if ((!excludeFilters && term.isFilter()) || term.isValues()) {
                for (String var : term.getVars())
                    vars.put(var, 1);
            }
        } else {
            // Only Block and Term are expected in the expression tree. Any other Expr type aborts
            // the optimisation.
            throw new RuntimeException("Unexpected: "+expr);
        }
    }

    /**
     * Adds the variables that are constrained by virtue of being the subject
     * of a triple with a constrained object
     */
    private static void addIndirectFilterTripleVars(Map<String, Integer> vars, Expr expr) {
        if (expr instanceof Block) {
            Block block = (Block) expr;
            for (Expr e : block.getExprs())
                addIndirectFilterTripleVars(vars, e);

        } else if (expr instanceof Term) {
            Term term = (Term) expr;
            String object = term.getObject();
            String subject = term.getSubject();

            String objectVar = null, subjectVar = null;
            if (object != null && object.startsWith(QUESTION_MARK))
                objectVar = object;

            if (subject != null && subject.startsWith(QUESTION_MARK))
                subjectVar = subject;

            // A subject already in the map keeps its first, lowest-found degree.
            if (objectVar != null && subjectVar != null && !vars.containsKey(subjectVar)) {
                Integer degree = vars.get(objectVar);
                if (degree != null) {
                    vars.put(subjectVar, degree + 1);
                }
            }
        } else {
            throw new RuntimeException("Unexpected: "+expr);
        }
    }

    private List<String> getVars(Expr expr) {
        List<String> vars = new ArrayList<String>();

        if (expr instanceof Block) {
            Block block = (Block) expr;
            for (Expr e : block.getExprs())
                vars.addAll(getVars(e));

        } else if (expr instanceof Term) {
            Term term = (Term) expr;

            if (!term.isFilter() && !term.isValues()) {
                String object = term.getObject();
                if (object != null && object.startsWith(QUESTION_MARK))
                    vars.add(object);

                String subject = term.getSubject();
                if (subject != null && subject.startsWith(QUESTION_MARK))
                    vars.add(subject);
            }
        } else {
            throw new RuntimeException("Unexpected: "+expr);
        }
        return vars;
    }

   /**
	 * add a priority predicate
	 */
    private static void addPriority(String predicate, boolean shouldBeConstrained) {
    	priorities.put(predicate, new TermPriority(shouldBeConstrained));
    }

   /**
	 * assumes the priority should be for constrained usage versions only
	 */
    private static void addPriority(String predicate) {
    	addPriority(predicate, true);
    }

    /**
     * Get whether the term should be placed earlier in the query. This is useful for
     * limiting the results before expanding to additional artifacts.
     *
     * e.g. get artifacts by id, then add additional constraints afterwards
     *
     * @param term the term to check
     * @return whether the term should be placed earlier in the query
     */
    public static boolean isPriorityTerm(Term term) {
        String predicate = term.getPredicate();
        if (predicate != null && !term.isFilter() && !term.isValues()) {
            TermPriority termPriority = priorities.get(predicate);
            if (termPriority != null)
                return true;
        }
        return false;
    }

    /**
     * Sorts the expressions of a block by priority
     * @param block the block whose expressions are sorted
     */
    private void sortExpressions(Block block) {
        ExpressionComparator expressionComparator = new ExpressionComparator();
        List<Expr> listExpressions = block.getExprs();

        for (Expr expr : listExpressions) {
            int priority = getPriority(expr, block);
            expressionComparator.setPriority(expr, priority);
        }
        // The first sort applies the predicate priorities. Link triples are then renumbered
        // against that order, and the second sort applies the renumbered priorities.
        Collections.sort(listExpressions, expressionComparator);
        prioritizeLinkTriples(listExpressions, expressionComparator,
                              block.isOptional(), block == where.getBlock());
        Collections.sort(listExpressions, expressionComparator);
    }

    /**
     * Prioritize link triples in relation to the last used artifact variable level
     * @param listExpressions the list of expressions to reorder
     * @param expressionComparator the comparator that defines expression order
     * @param bBlockIsOptional if the current block is optional
     * @param bTopBlock if the current block is the top block. this is different from !bBlockIsOptional
     */
    private void prioritizeLinkTriples(List<Expr> listExpressions, ExpressionComparator expressionComparator,
                                       boolean bBlockIsOptional, boolean bTopBlock) {

        HashMap<String, Integer> mapCurArtifactRVarPriorities;
        // Nested blocks work on a shifted copy so their updates do not leak to other blocks. The
        // smallest inherited priority is moved down to 100. For example, {1:700, 2:900} becomes
        // {1:100, 2:300}. Only the top block writes to the shared map.
        if (!bTopBlock) {
            // clone the map of artifact variable priorities for use at this level, and decrement all
            // priorities so that the smallest becomes REASSIGNED_PRIORITY_INTERVAL
            mapCurArtifactRVarPriorities = new HashMap<String, Integer>(mapArtifactRVarPriorities);
            int nMinimum = 0;
            for (Integer nPriority : mapCurArtifactRVarPriorities.values()) {
                if ( (nMinimum == 0) || (nPriority.intValue() < nMinimum) )
                    nMinimum = nPriority.intValue();
            }
            if (nMinimum > REASSIGNED_PRIORITY_INTERVAL) {
                int nDecrement = nMinimum - REASSIGNED_PRIORITY_INTERVAL;
                for (Map.Entry<String, Integer> priority : mapCurArtifactRVarPriorities.entrySet()) {
                    priority.setValue(priority.getValue().intValue() - nDecrement);
                }
            }
        } else {
            // the top block updates the shared artifact variable priorities directly
            mapCurArtifactRVarPriorities = mapArtifactRVarPriorities;
        }

        HashMap<String, LinkTriples> mapLinkTriples = new HashMap<String, LinkTriples>();

        int nPriorityReassigned = 0;
        for (Expr expr : listExpressions) {
            Integer intPriorityCurrent = expressionComparator.getPriority(expr);
            // Each expression is renumbered to 100, 200, 300, … in sorted order. The gaps leave
            // room for link triples, which are inserted as priority+1, +2, … after an anchor.
            nPriorityReassigned += REASSIGNED_PRIORITY_INTERVAL;
            expressionComparator.setPriority(expr, nPriorityReassigned);

            // only expressions without an explicit priority are considered as link triples
            // (low priorities result from such restrictions)
            boolean bExpressionProcessed = (intPriorityCurrent.intValue() < MAX_NUM_TERMS);

            if(!bBlockIsOptional && expr instanceof Term) {
                // we must update artifact variable priorities at this time, because the priorities may
                // no longer map to the expression ordering
                bExpressionProcessed = updateArtifactRVarPriorities((Term) expr, nPriorityReassigned,
                                                                    mapCurArtifactRVarPriorities, bExpressionProcessed);
            }
            if (!bExpressionProcessed) {
                checkLinkTriplePriority(expr, mapLinkTriples);
            }
        }

        reassignLinkExpressionPriorities(mapLinkTriples, mapCurArtifactRVarPriorities, expressionComparator,
                                     bBlockIsOptional);
    }

    /**
     * @param nPriority Current priority for the term
     * @param bPrevioslyPrioritized True if the caller has determined that this expression possesses a lower priority
     * value than normal in the main sort loop, indicating that it is a legitimate potential term to use in determining
     * artifact level
     * @param mapArtifactRVarPriorities Map containing the current _set_ of variables to their priority rank
     * @return true if priorities has been updated, otherwise bPrevioslyPrioritized
     */
    private static boolean updateArtifactRVarPriorities(Term term, int nPriority,
                                                HashMap<String, Integer> mapArtifactRVarPriorities, boolean bPrevioslyPrioritized) {
        String sVariableLevel = null;
        boolean bUpdateOnlyIfMissing = false;
        // Artifact levels from VALUES are recorded only when the level is not yet mapped, so a
        // term-derived level is never overwritten.
        if (term.isValues()) {
            bUpdateOnlyIfMissing = true;
            Matcher matcher = PATTERN_ArtifactVariable.matcher(term.getValuesExpression());
            if (matcher.find()) {
                sVariableLevel = matcher.group(1);
            }
        } else if (bPrevioslyPrioritized) {
            Matcher matcher;
            if (!term.isFilter()) {
                // we use the subject, or (if priority caused by constraint in the object) the object
                matcher = PATTERN_ArtifactVariable.matcher(term.getSubject() != null ? term.getSubject() : "");
                if (matcher.find()) {
                    sVariableLevel = matcher.group(1);
                } else if (isTermConstrainedDirectly(term)) {
                    matcher = PATTERN_ArtifactVariable.matcher(term.getObject());
                    if (matcher.find()) {
                        sVariableLevel = matcher.group(1);
                    }
                }
            }
        }

        // The map key is the digit group of the ?R variable, such as "3" for ?R3, without the ?
        // prefix or _ suffix.
        if (sVariableLevel != null && (!bUpdateOnlyIfMissing || !mapArtifactRVarPriorities.containsKey(sVariableLevel))) {
            // VALUES expressions never overwrite an existing priority, they only map a missing variable
            mapArtifactRVarPriorities.put(sVariableLevel, new Integer(nPriority));
            return true;
        }
        return bPrevioslyPrioritized;
    }

    /**
     * check whether this expression is a link-related triple and determine any natural link level to which this triple
     * might better belong
     * @param expr the expression to check
     * @param mapLinkTriples the triples that correspond to particular link variables
     */
    private void checkLinkTriplePriority(Expr expr, HashMap<String, LinkTriples> mapLinkTriples) {
        Term term = null;
        String sTermPredicate = null;
        boolean bTermIsPrioritizable = false;
        if (expr instanceof Term) {
            term = (Term) expr;
            sTermPredicate = term.getPredicate();
            // jfs:resourceContext triples are never regrouped with link triples.
            bTermIsPrioritizable = !"jfs:resourceContext".equals(sTermPredicate);
        } else if (expr instanceof Block) {
            // only sub-blocks holding a link rdf:type sameAs expression are considered
            bTermIsPrioritizable = PATTERN_LinkTypeSameAs.matcher(expr.toString()).find();
        }

        // A link level is taken from the first ?L<n> found in the expression text. One with ?L3
        // and ?L4 is filed under "3".
        Matcher matcherLinkVar = PATTERN_LinkVariable.matcher(expr.toString());
        if (bTermIsPrioritizable && matcherLinkVar.find()) {
            String sLinkLevel = matcherLinkVar.group(1);
            LinkTriples linkTriples = mapLinkTriples.get(sLinkLevel);
            if (linkTriples == null) {
                linkTriples = new LinkTriples();
                mapLinkTriples.put(sLinkLevel, linkTriples);
            }
            // An rdf:predicate triple on a constrained link becomes that link's predicate
            // expression, which can later be put first.
            if (term != null && sTermPredicate != null && sTermPredicate.startsWith("rdf:predicate") &&
                getConstraintDegree(term, true) > 0) {
                // don't want to worry about any artifact mappings - predicate is a priority item
                linkTriples.addPredicateExpression(expr);
            } else {
                String sArtifactVarLevel = null;
                if (term != null && term.getObject() != null) {
                    Matcher matcherArtifactVar = PATTERN_ArtifactVariable.matcher(term.getObject());
                    if (matcherArtifactVar.find())
                        sArtifactVarLevel = matcherArtifactVar.group(1);
                }

                linkTriples.addExpression(expr, sArtifactVarLevel);
            }
        }
    }

    /**
     * Place link triples in a location such that the artifact variable (if used in link triples) is promoted
     * immediately after the domain of that artifact is asserted by other non-link triples
     * @param mapLinkTriples the map of link triples
     * @param mapCurArtifactRVarPriorities current priorities for requiring a certain artifact variable
     * @param expressionComparator the comparator on which to set priorities
     * @param bBlockIsOptional true if the current block is optional, false otherwise
     */
    private void reassignLinkExpressionPriorities(HashMap<String, LinkTriples> mapLinkTriples,
            HashMap<String, Integer> mapCurArtifactRVarPriorities, ExpressionComparator expressionComparator,
            boolean bBlockIsOptional) {

        int nIndependentLinksPriority = 0;
        for (LinkTriples linkTriples : mapLinkTriples.values()) {
            int nLinkTripleAfterVarPriority = 0;
            String sChosenArtifactVarLevel = null;
            boolean bMustResetPriorities = false;

            // A drill-down level from the context overrides the level chosen from artifact
            // variables, but no anchor priority is taken from it, so its triples are numbered from
            // the independent counter.
            String sLinkDrillDownVarLevel = context.getLinkDrillDownVarLevel();
            if (sLinkDrillDownVarLevel == null) {
                for (String sVarLevelUsedInLink : linkTriples.getArtifactVarLevels()) {
                    Integer intPriority = mapCurArtifactRVarPriorities.get(sVarLevelUsedInLink);
                    // Chooses the artifact level that appears earliest, meaning the lowest
                    // reassigned priority, among the levels this link uses.
                    if (intPriority != null &&
                            (nLinkTripleAfterVarPriority == 0 || intPriority < nLinkTripleAfterVarPriority)) {
                        nLinkTripleAfterVarPriority = intPriority.intValue();
                        sChosenArtifactVarLevel = sVarLevelUsedInLink;
                    }
                }

                if (sChosenArtifactVarLevel == null) {
                    if (bBlockIsOptional && context.isModuleConstrained()) {
                        sChosenArtifactVarLevel = "1";
                    }
                }
            } else {
                sChosenArtifactVarLevel = sLinkDrillDownVarLevel;
            }

            if (sChosenArtifactVarLevel == null) {
                if (bBlockIsOptional || linkTriples.hasPredicateExpression()) {
                    // nowhere else to place these link triples - keep them in sequence (per link level) and
                    // put predicate first (if appropriate)
                    if (linkTriples.hasPredicateExpression() && !bBlockIsOptional) {
                        // just move the predicate constraint to the top of the link triples
                        linkTriples.putPredicateFirst();
                    }
                    bMustResetPriorities = true;
                }
            } else {
                // place link triples immediately after constrained artifact variable
                linkTriples.putArtifactVarExpressionsFirst(sChosenArtifactVarLevel);
                bMustResetPriorities = true;
            }

            if (bMustResetPriorities) {
                // Links with no anchor are numbered one after another from a running counter that
                // starts at 0. They therefore sort before everything at 100 and above unless
                // raisePriority refuses the change.
                if (nLinkTripleAfterVarPriority == 0) {
                    nIndependentLinksPriority =
                            linkTriples.resetPriorities(nIndependentLinksPriority, expressionComparator);
                } else  {
                    linkTriples.resetPriorities(nLinkTripleAfterVarPriority, expressionComparator);
                }
            }
        }
    }

    private static final class LinkTriples {
        private final ArrayList<Expr> listAllValues = new ArrayList<Expr>();
        private final ArrayList<Expr> listAllDirConstrd = new ArrayList<Expr>();
        private final ArrayList<Expr> listAllOtherExprs = new ArrayList<Expr>();
        private final HashMap<String, ArrayList<Expr>> mapExpressionsByVarLevel = new HashMap<String, ArrayList<Expr>>();
        private Expr exprBlockStart = null;
        private Expr exprBlockEnd = null;
        private Expr exprPredicate = null;

        protected LinkTriples() {}

        protected void addExpression(Expr expr, String sArtifactVarLevel) {
            addExpression(expr, sArtifactVarLevel, false);
        }

        private void addExpression(Expr expr, String sArtifactVarLevel, boolean bIsPredicate) {
            Term term = null;
            if (expr instanceof Term) {
                term = (Term) expr;
            }
            if (LinksOpSparqlGenerator.isControlBlockStart(expr)) {
                exprBlockStart = expr;
            } else if (LinksOpSparqlGenerator.isControlBlockEnd(expr)) {
                exprBlockEnd = expr;
            } else if (term != null && term.isValues()) {
                listAllValues.add(expr);
            } else if (!bIsPredicate && term != null && isTermConstrainedDirectly(term) &&
                       !PREDICATE_rdfType.equals(term.getPredicate())) {
                listAllDirConstrd.add(expr);
            } else {
                listAllOtherExprs.add(expr);
                if (sArtifactVarLevel != null) {
                    // none of the above situations
                    ArrayList<Expr> listExpressionsByLevel = mapExpressionsByVarLevel.get(
                                                                              sArtifactVarLevel);
                    if (listExpressionsByLevel == null) {
                        listExpressionsByLevel = new ArrayList<Expr>();
                        mapExpressionsByVarLevel.put(sArtifactVarLevel, listExpressionsByLevel);
                    }
                    listExpressionsByLevel.add(expr);
                }
            }
        }

        protected void addPredicateExpression(Expr expr) {
            exprPredicate = expr;
            addExpression(expr, null, true);
        }

        protected Set<String> getArtifactVarLevels() {
            return mapExpressionsByVarLevel.keySet();
        }

        protected boolean hasPredicateExpression() {
            if (exprPredicate != null)
                return true;
            return false;
        }

        protected void putArtifactVarExpressionsFirst(String artifactVarLevel) {
            ArrayList<Expr> listExpressionsByLevel = mapExpressionsByVarLevel.get(artifactVarLevel);
            if (listExpressionsByLevel != null) {
                listAllOtherExprs.removeAll(listExpressionsByLevel);
                putPredicateFirst();
                listAllOtherExprs.addAll(0, listExpressionsByLevel);
            }
        }

        protected void putPredicateFirst() {
            if (exprPredicate != null) {
                listAllOtherExprs.remove(exprPredicate);
                listAllOtherExprs.add(0, exprPredicate);
            }
        }

        /**
         * Ordering within a link: blockStart, VALUES, directly constrained terms, others, then
         * blockEnd. A filter is placed only once all its variables have appeared earlier in this
         * order; otherwise it keeps its previous priority.
         */
        protected int resetPriorities(int nPriorityInitial, ExpressionComparator expressionComparator) {
            int nPriority = nPriorityInitial;
            HashSet<String> listVarsInUse = new HashSet<String> (); // vars used in this level or previous
            if (exprBlockStart != null)
                expressionComparator.raisePriority(exprBlockStart, ++nPriority);

            for (Expr expr : listAllValues) {
                updateVarsInUse(expr, listVarsInUse);
                expressionComparator.raisePriority(expr, ++nPriority);
            }

            for (Expr expr : listAllDirConstrd) {
                updateVarsInUse(expr, listVarsInUse);
                expressionComparator.raisePriority(expr, ++nPriority);
            }

            for (Expr expr : listAllOtherExprs) {
                if (expr instanceof Term && ((Term) expr).isFilter()) {
                    if (!allFilterVarsUsed(expr, listVarsInUse))
                        continue;
                } else {
                    updateVarsInUse(expr, listVarsInUse);
                }
                expressionComparator.raisePriority(expr, ++nPriority);
            }

            if (exprBlockEnd != null)
                expressionComparator.raisePriority(exprBlockEnd, ++nPriority);

            return nPriority;
        }

        private static boolean allFilterVarsUsed(Expr exprFilter, HashSet<String> listVarsInUse) {
            Matcher matcher = PATTERN_AnyVariable.matcher(exprFilter.toString());
            while (matcher.find()) {
                // Variable names are compared without the ? prefix, matching how updateVarsInUse
                // stores them.
                if (!listVarsInUse.contains(matcher.group(1)))
                    return false;
            }
            return true;
        }

        private static void updateVarsInUse(Expr expr, HashSet<String> listVarsInUse) {
            Matcher matcher = PATTERN_AnyVariable.matcher(expr.toString());
            while (matcher.find()) {
                listVarsInUse.add(matcher.group(1));
            }
        }
    }

    /**
     * Holds the priority of a given term and whether that priority for the
     * term requires it to be constrained
     */
    private static final class TermPriority {
    	/**
    	 * Shared counter for every TermPriority created; the order of construction in the static
    	 * block fixes the rank, so inserting a new priority shifts all the ones after it by one.
    	 */
    	private static int priority = 0;
    	private final int nPriority;
    	private final boolean shouldBeConstrained;

    	protected TermPriority(boolean shouldBeConstrained) {
    		nPriority = priority++;
    		this.shouldBeConstrained = shouldBeConstrained;
    	}

    	protected boolean shouldBeConstrained() {
    		return shouldBeConstrained;
    	}

    	protected int getPriority() {
    		return nPriority;
    	}
    }
}
