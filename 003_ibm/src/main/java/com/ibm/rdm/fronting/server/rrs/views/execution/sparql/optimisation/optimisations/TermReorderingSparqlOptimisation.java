/*
 * Reorders the expressions of a SPARQL block so the most selective triples come first, then moves
 * FILTER and VALUES terms forward to the earliest point where all their variables are bound.
 * getPriority gives each expression a number, and lower numbers sort first. Predicates in the
 * static table rank by registration order, and other expressions keep their position offset by
 * MAX_NUM_TERMS. After a first stable sort, prioritizeLinkTriples respaces the priorities in steps
 * of 100 and, through LinkTriples, slots the triples of each ?L link level just after the ?R
 * artifact variable they join to; a second sort then applies this. Constraint checks read VALUES
 * and FILTER variable sets from the whole WHERE clause, cached per instance on first use.
 */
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
 * Reorder the sparql query to put the most restrictive terms first
 */
public class TermReorderingSparqlOptimisation extends RecursiveSparqlOptimisation
{

	//Offset added to the position of terms that have no fixed priority
	private static final int MAX_NUM_TERMS = 1000000;
	
	//Additional offset for optional terms that are not constrained
	private static final int MAX_NUM_TERMS_OPTIONALS = 100000;

	

	/**
	 * Rank handed out from a shared static counter, so the order in which instances are created
	 * fixes their sort order; with the static initialisers as written, PRIORITY_Values gets 0 and
	 * the later ranks run from 1 to 19.
	 */
	private static final class TermPriority
	{
		private static int priority = 0;
		private final int nPriority;
		/**
		 * When true, getPriority applies this rank only to a term that isConstrained reports as
		 * constrained; otherwise the term falls back to its positional priority.
		 */
		private final boolean shouldBeConstrained;

		protected TermPriority(boolean shouldBeConstrained)
		{
			nPriority = priority++;
			this.shouldBeConstrained = shouldBeConstrained;
		}

		protected boolean shouldBeConstrained()
		{
			return shouldBeConstrained;
		}

		protected int getPriority()
		{
			return nPriority;
		}
	}

	/**
	 * Orders expressions by ascending priority number taken from its own map; every expression
	 * being sorted needs an entry first, because compare unboxes both values.
	 */
	private static final class ExpressionComparator implements Comparator<Expr>
	{
		private final HashMap<Expr, Integer> mapPriorities = new HashMap<Expr, Integer>();
		protected ExpressionComparator()
		{
			super();
		}
		protected Integer getPriority(Expr expr)
		{
			return mapPriorities.get(expr);
		}
		protected void setPriority(Expr expr, int nPriority)
		{
			mapPriorities.put(expr, new Integer(nPriority));
		}
		/**
		 * Keeps whichever number is smaller, so an expression only ever moves earlier than its
		 * current slot; e.g. current 700 and offered 301 gives 301, but current 300 and offered
		 * 301 stays 300.
		 */
		protected void raisePriority(Expr expr, int nPriority)
		{
			Integer nCurrentPriority = getPriority(expr);
			if (nCurrentPriority == null || nCurrentPriority.intValue() > nPriority)
			{
				mapPriorities.put(expr, new Integer(nPriority));
			}
		}
		@Override
		public int compare(Expr o1, Expr o2)
		{
			Integer o1priority = mapPriorities.get(o1);
			Integer o2priority = mapPriorities.get(o2);
			return o1priority.compareTo(o2priority);
		}
	}

	/**
	 * Captures the digits of a link variable followed by whitespace, an underscore, a dot or the
	 * end of text, so ?L3_type gives "3" and ?L30 gives "30".
	 */
	private static final Pattern PATTERN_LinkVariable = Pattern.compile("\\?L(\\d+)(?:[\\s_\\.]|$)");
	/**
	 * Recognises link type blocks by a ?L<n>_type_<n>_sa variable in the block's text form.
	 */
	private static final Pattern PATTERN_LinkTypeSameAs = Pattern.compile("\\?L\\d+_type_\\d+_sa");
	/**
	 * Same shape as the link pattern, for artifact variables: ?R2_x yields level "2".
	 */
	private static final Pattern PATTERN_ArtifactVariable = Pattern.compile("\\?R(\\d+)(?:[\\s_\\.]|$)");
	/**
	 * Captures the word characters after each '?', giving variable names without the question
	 * mark.
	 */
	protected static final Pattern PATTERN_AnyVariable = Pattern.compile("\\?(\\w+)\\W*?");

	/**
	 * Rank 0, the earliest of all, for VALUES terms that come before every optional expression in
	 * their block.
	 */
	private final static TermPriority PRIORITY_Values = new TermPriority(false);
	/**
	 * Created inside the static block below, so their ranks fall between the table entries around
	 * them.
	 */
	private final static TermPriority PRIORITY_VvcConfiguration;
	private final static TermPriority PRIORITY_VvcConfiguration_InModule;
	private static final TermPriority PRIORITY_RmAttribute;

	private static final String PREDICATE_ArtifactFormat = "<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>";
	/**
	 * Full-IRI form of the attribute predicate prefix; this and the abbreviated prefix both select
	 * PRIORITY_RmAttribute.
	 */
	private static final String PREDICATE_rmAttruris = "<http://www.ibm.com/xmlns/rdm/attributeuris/";
	private static final String PREDICATE_rmAttruris_Abbrev = "rmattruris";
	private static final String PREDICATE_rdfPredicate = "rdf:predicate";
	private static final String PREDICATE_vvcConfiguration = "vvc:configuration";
	private static final String PREDICATE_jfsResourceContext = "jfs:resourceContext";
	protected static final String PREDICATE_rdfType = "rdf:type";

	private static final String QUESTION_MARK = "?";
	private static final String UNDERSCORE = "_";
	/**
	 * Maps predicate text to its rank; it is created before the static block fills it, which the
	 * textual order here ensures.
	 */
	private static Map<String, TermPriority> priorities = new HashMap<String,TermPriority>();
	/**
	 * Registration order is the ranking, e.g. rm:boundArtifact gets 10 and the configuration rank
	 * created right after it gets 11. rm:lock is the only table entry that applies without a
	 * constraint.
	 */
	static
	{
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
		addPriority("rm:lock", false);

		PRIORITY_VvcConfiguration_InModule = new TermPriority(false);

		PRIORITY_RmAttribute = new TermPriority(false);
		addPriority("dcterms:contributor");
		addPriority("dcterms:creator");
		addPriority("owl:sameAs");
		addPriority("rm:ofType");
		addPriority(PREDICATE_ArtifactFormat);
	}

	/**
	 * Lazily built caches of WHERE-wide constrained variables: this one excludes FILTER variables
	 * and the next includes them. Reordering within blocks leaves these unions unchanged.
	 */
	private Set<String> whereValueConstraints = null;
	private Set<String> whereValueAndFilterConstraints = null;

	public TermReorderingSparqlOptimisation(GenContext context, Where where)
	{
		super(context, where);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void optimise(Block block)
	{
		// Sorting first means the filter pass below works on the new order.
		sortExpressions(block);
		// Each filter or VALUES term moves at most once, which guarantees the outer loop ends even
		// though moves keep changing the list.
		Set<Expr> movedAlready = new HashSet<Expr>();
		
		//Now move filters as early as possible in the query
		while (true)
		{
			// The size is fixed for the pass because a move only relocates one entry.
			int numExprs = block.getExprs().size();
			boolean changed = false;
			for (int i = 0; i < numExprs; i++)
			{
				// Recomputed for each index because an earlier move in this pass changes which
				// variables are bound before each slot.
				Set[] varsAt = getVarsAtArray(block);
				List<Expr> exprs = block.getExprs();
				Expr expr = exprs.get(i);
				if (expr instanceof Term)
				{
					Term term = (Term)expr;
					if (term.isFilter() || term.isValues())
					{
						Set<String> filterVars = term.getVars();
						// Walks back to the last slot whose cumulative variables still miss a
						// filter variable; the filter then goes at j + 2. Example: [A ?x, B ?y, C
						// ?z, F filter ?x] reaches j = -1, newPos is 1, and the list becomes [A,
						// F, B, C]. If the variable is unbound at i - 1, newPos is i + 1 and
						// nothing moves.
						for (int j = i - 1; j >= -1; j--)
						{
							if (j == -1 || !varsAt[j].containsAll(filterVars))
							{
								int newPos = j + 2;
								if (newPos < i)
								{
									// Rebuilt as the prefix, the moved term, then everything from
									// newPos on except its old slot. Entries after the old slot
									// keep their indexes, so the scan skips none.
									List<Expr> newExprs = new ArrayList<Expr>(exprs.subList(0, newPos));
									Expr exprToMove = exprs.get(i);
									if (!movedAlready.contains(exprToMove))
									{
										newExprs.add(exprToMove);
										for (int k = newPos; k < exprs.size(); k++)
										{
											if (k != i)
												newExprs.add(exprs.get(k));
										}
										block.setExprs(newExprs);
										movedAlready.add(exprToMove);
										changed = true;
									}
								}
								// Stops at the first unsatisfied slot, whether or not a move
								// happened.
								break;
							}
						}
					}
				}
			}
			// Passes repeat until a whole pass moves nothing.
			if (!changed) break;
		}
	}

	/**
	 * Entry i holds every variable of the non-FILTER, non-VALUES terms at positions 0 to i, and
	 * nested blocks add none. The array is raw because Java cannot create an array of Set<String>.
	 */
	@SuppressWarnings("rawtypes")
	private static Set[] getVarsAtArray(Block block) {
		int numExprs = block.getExprs().size();
		Set[] varsAt = new Set[numExprs];
		Set<String> cumVars = new HashSet<>();
		for (int i = 0; i < numExprs; i++)
		{
			Expr expr = block.getExprs().get(i);
			if (expr instanceof Term)
			{
				Term term = (Term)expr;
				if (!term.isFilter() && !term.isValues())
					cumVars.addAll(term.getVars());
			}
			varsAt[i] = new HashSet<String>(cumVars);
		}
		return varsAt;
	}

	/**
	 * Recognised terms get their small table rank; any other expression gets its position plus
	 * MAX_NUM_TERMS.
	 */
	private int getPriority(Expr expr, Block block)
	{
		TermPriority termPriority = null;
		int priority;
		if (expr instanceof Term)
		{
			Term term = (Term) expr;
			String predicate = term.getPredicate();
			if (term.isValues())
			{
				// A VALUES term earns rank 0 only if no optional expression precedes it in the
				// block; the identity check finds this exact term.
				for (Expr exprInBlock : block.getExprs())
				{
					if (term == exprInBlock)
					{
						termPriority = PRIORITY_Values;
						break;
					}
					else if (exprInBlock.isOptional())
					{
						break;
					}
				}
			}
			else if (predicate != null && !term.isFilter())
			{
				// The table lookup applies only to triples whose subject or object is ?R1 (null
				// also counts), or whose plain ?R subject is constrained.
				if (isLevel1PrimaryVariable(term.getSubject()) || isLevel1PrimaryVariable(term.getObject()) || subjectIsConstrainedPrimaryVariable(term))
				{
					termPriority = priorities.get(predicate);
					if (termPriority != null)
					{
						// A rank registered with shouldBeConstrained is dropped for an
						// unconstrained term, and here FILTER variables count as constraints.
						if (termPriority.shouldBeConstrained() && !isConstrained(term, false))
						{
							termPriority = null;
						}
						// ArtifactFormat is only prioritised for collections and modules
						else if (predicate.equals(PREDICATE_ArtifactFormat) && (!term.getObject().endsWith("#Collection>") && !term.getObject().endsWith("#Module>")))
						{
							termPriority = null;
						}
						else
						{
							//Dont prioritise any terms inside the block, defined as being after
							// a 'blockStart' term and up to a 'blockEnd' term.
							int blockStartIndex = block.getTermObjectIndex("blockStart");
							if (blockStartIndex != -1)
							{
								List<Expr> exprs = block.getExprs();
								// The scan stops at the first term whose object contains blockEnd,
								// and the term loses its rank only if it is met before that.
								for (int i = blockStartIndex+1; i < exprs.size(); i++)
								{
									Expr expr2 = exprs.get(i);
									if (expr2 instanceof Term)
									{
										Term t = (Term) expr2;
										if (t == term)
										{
											termPriority = null;
											break;
										}
										if (t.getObject() != null && t.getObject().contains("blockEnd"))
										{
											break;
										}
									}
								}
							}
						}
					}
					else if (predicate.startsWith(PREDICATE_rmAttruris_Abbrev) || predicate.startsWith(PREDICATE_rmAttruris))
					{
						// Attribute predicates with no table entry get PRIORITY_RmAttribute (14)
						// only when the subject itself is ?R1 or null, not when ?R1 is only the
						// object.
						if (isLevel1PrimaryVariable(term.getSubject()))
						{
							termPriority = PRIORITY_RmAttribute;
						}
					}
				}
				else if (PREDICATE_vvcConfiguration.equals(predicate))
				{
					// Reached only when the triple is neither on ?R1 nor on a constrained ?R
					// subject; a module-constrained context ranks it 13 instead of 11, which puts
					// it after rm:lock.
					termPriority = context.isModuleConstrained() ? PRIORITY_VvcConfiguration_InModule : PRIORITY_VvcConfiguration;
				}
			}
		}
		if (termPriority == null)
		{
			priority = expr.getPosition() + MAX_NUM_TERMS;
			// Example: non-optional positions 5 and 9 give 1000005 and 1000009, while an
			// unconstrained optional at position 3 gives 1100003 and sorts after both.
			if (expr.isOptional() && !isConstrained(expr, false)) {
				priority += MAX_NUM_TERMS_OPTIONALS;
			}
		}
		else
		{
			priority = termPriority.getPriority();
		}
		return priority;
	}

	/**
	 * A null argument counts as ?R1; otherwise only the exact text ?R1 matches, not ?R10 or ?R1_x.
	 */
	private static boolean isLevel1PrimaryVariable(String expr)
	{
		if (expr == null) return true;
		return "?R1".equals(expr);
	}

	/**
	 * True for a null subject, or for a plain ?R subject with no underscore (such as ?R2) that
	 * isConstrained reports as constrained with FILTER variables ignored.
	 */
	private boolean subjectIsConstrainedPrimaryVariable(Term term)
	{
		String subject = term.getSubject();
		if (subject == null) return true;
		if (subject.startsWith("?R") && !subject.contains(UNDERSCORE))
		{
			return isConstrained(term, true);
		}
		return false;
	}

	/**
	 * A term with a constant subject or object is constrained outright. Otherwise the expression's
	 * underscored variables, gathered recursively through blocks, are looked up among the WHERE
	 * clause's VALUES variables, plus its FILTER variables unless excludeFilters is set.
	 */
	private boolean isConstrained(Expr expr, boolean excludeFilters)
	{
		if (expr instanceof Term && isTermConstrainedDirectly((Term)expr))
			return true;
		Set<String> whereFilterConstraints = getWhereValueAndFilterConstraints(excludeFilters);
		List<String> vars = getVars(expr);
		for (String var : vars)
		{
			if (whereFilterConstraints.contains(var))
				return true;
		}
		return false;
	}

	/**
	 * FILTER and VALUES terms are never directly constrained; any subject or object not starting
	 * with ? counts as a constant, e.g. an IRI object ending in #Module>.
	 */
	protected static boolean isTermConstrainedDirectly(Term term)
	{
		if (!term.isFilter() && !term.isValues())
		{
			String subject = term.getSubject();
			String object = term.getObject();
			//A constant subject or object constrains the term
			if ((subject != null && !subject.startsWith(QUESTION_MARK)) || (object != null && !object.startsWith(QUESTION_MARK)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each cache is built on its first request and reused by every later call on this instance.
	 */
	private Set<String> getWhereValueAndFilterConstraints(boolean excludeFilters)
	{
		if (excludeFilters)
		{
			if (whereValueConstraints == null)
			{
				whereValueConstraints = getValueAndFilterConstraints(where.getBlock(), true);
			}
			return whereValueConstraints;
		}
		if (whereValueAndFilterConstraints == null)
		{
			whereValueAndFilterConstraints = getValueAndFilterConstraints(where.getBlock(), false);
		}
		return whereValueAndFilterConstraints;
	}

	/**
	 * Collects VALUES variables, plus FILTER variables unless excluded, from a term or from every
	 * nested term of a block; any other Expr kind throws.
	 */
	private static Set<String> getValueAndFilterConstraints(Expr expr, boolean excludeFilters)
	{
		Set<String> vars = new HashSet<String>();
		if (expr instanceof Block)
		{
			Block block = (Block) expr;
			for (Expr e : block.getExprs())
			{
				vars.addAll(getValueAndFilterConstraints(e, excludeFilters));
			}
		}
		else if (expr instanceof Term)
		{
			Term term = (Term) expr;
			if ((!excludeFilters && term.isFilter()) || term.isValues())
				vars.addAll(term.getVars());
		}
		else
		{
			throw new RuntimeException("Unexpected: " + expr);
		}
		return vars;
	}

	/**
	 * Returns only variables containing an underscore, taking the object before the subject of
	 * plain triples, so a bare ?R1 never matches a constraint here; duplicates are kept.
	 */
	private List<String> getVars(Expr expr)
	{
		List<String> vars = new ArrayList<String>();
		if (expr instanceof Block)
		{
			Block block = (Block) expr;
			for (Expr e : block.getExprs())
			{
				vars.addAll(getVars(e));
			}
		}
		else if (expr instanceof Term)
		{
			Term term = (Term) expr;
			if (!term.isFilter() && !term.isValues())
			{
				String object = term.getObject();
				if (object != null && object.startsWith(QUESTION_MARK) && object.contains(UNDERSCORE))
				{
					vars.add(object);
				}
				String subject = term.getSubject();
				if (subject != null && subject.startsWith(QUESTION_MARK) && subject.contains(UNDERSCORE))
				{
					vars.add(subject);
				}
			}
		}
		else
		{
			throw new RuntimeException("Unexpected: " + expr);
		}
		return vars;
	}

	/**
	 * Each call takes the next counter value, so the calling order in the static block is the rank
	 * order.
	 */
	private static void addPriority(String predicate, boolean shouldBeConstrained)
	{
		priorities.put(predicate, new TermPriority(shouldBeConstrained));

	}

	/**
	 * Table entries default to requiring a constraint.
	 */
	private static void addPriority(String predicate)
	{
		addPriority(predicate, true);

	}

	/**
	 * Reports table membership only; getPriority's ?R1, constraint, ArtifactFormat and blockStart
	 * checks are not applied, and neither are the attribute, configuration and VALUES ranks.
	 */
	public static boolean isPriorityTerm(Term term)
	{
		String predicate = term.getPredicate();
		if (predicate != null && !term.isFilter() && !term.isValues())
		{
			TermPriority termPriority = priorities.get(predicate);
			if (termPriority != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Collections.sort is stable, so equal priorities keep their order; the second sort then
	 * applies the respaced and link priorities.
	 */
	private void sortExpressions(Block block)
	{
		ExpressionComparator expressionComparator = new ExpressionComparator();
		List<Expr> listExpressions = block.getExprs();
		for (Expr expr : listExpressions)
		{
			int priority = getPriority(expr, block);
			expressionComparator.setPriority(expr, priority);
		}
		
		Collections.sort(listExpressions, expressionComparator);
		
		//Group the link triples together with the appropriate artifact reference variables
		prioritizeLinkTriples(listExpressions, expressionComparator, block.isOptional());
		//Now sort by the revised priorities
		Collections.sort(listExpressions, expressionComparator);
	}

	/**
	 * Walks the sorted list and gives priorities 100, 200, 300 and so on, which leaves 99 free
	 * numbers after each slot for link expressions to fill.
	 */
	private void prioritizeLinkTriples(List<Expr> listExpressions, ExpressionComparator expressionComparator, boolean bBlockIsOptional)
	{
		//Reassign evenly spaced priorities in the current order, record the priorities of the
		//  artifact variables and collect the link triples that have no fixed priority.
		HashMap<String, Integer> mapArtifactRVarPriorities = new HashMap<String, Integer>();
		// Link groups keyed by the digits of the ?L level.
		HashMap<String, LinkTriples> mapLinkTriples = new HashMap<String, LinkTriples>();
		
		int nPriorityReassigned = 0;
		for (Expr expr : listExpressions)
		{
			Integer intPriorityCurrent = expressionComparator.getPriority(expr);
			nPriorityReassigned += 100;
			expressionComparator.setPriority(expr, nPriorityReassigned);
			// Ranks below MAX_NUM_TERMS came from the table, so such expressions start out as
			// processed and are not treated as link candidates.
			boolean bExpressionProcessed = (intPriorityCurrent.intValue() < MAX_NUM_TERMS);

			if (!bBlockIsOptional && expr instanceof Term)
			{
				bExpressionProcessed = updateArtifactRVarPriorities((Term) expr, nPriorityReassigned, mapArtifactRVarPriorities, bExpressionProcessed);
			}
			if (!bExpressionProcessed)
			{
				checkLinkTriplePriority(expr, mapLinkTriples);
			}
		}
		reassignLinkExpressionPriorities(mapLinkTriples, mapArtifactRVarPriorities, expressionComparator, bBlockIsOptional);
	}

	/**
	 * Returns whether the term counts as processed. A VALUES term records the first ?R level in
	 * its values expression only if that level has no entry yet. A ranked non-filter triple
	 * records the ?R level of its subject, or of its object if the triple is directly constrained,
	 * overwriting any earlier entry; e.g. a ranked ?R2 subject respaced to 300 maps "2" to 300.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean updateArtifactRVarPriorities(Term term, int nPriority, HashMap<String, Integer> mapArtifactRVarPriorities, boolean bPrevioslyPrioritized)
	{
		String sVariableLevel = null;
		boolean bUpdateOnlyIfMissing = false;

		if (term.isValues())
		{
			bUpdateOnlyIfMissing = true;
			Matcher matcher = PATTERN_ArtifactVariable.matcher(term.getValuesExpression());
			if (matcher.find())
			{
				sVariableLevel = matcher.group(1);
			}
		}
		else if (bPrevioslyPrioritized && !term.isFilter())
		{
			Matcher matcher = PATTERN_ArtifactVariable.matcher(term.getSubject() != null ? term.getSubject() : "");
			if (matcher.find())
			{
				sVariableLevel = matcher.group(1);
			}
			else if (isTermConstrainedDirectly(term))
			{
				matcher = PATTERN_ArtifactVariable.matcher(term.getObject());
				if (matcher.find())
				{
					sVariableLevel = matcher.group(1);
				}
			}
		}
		if (sVariableLevel != null)
		{
			if (!bUpdateOnlyIfMissing || !mapArtifactRVarPriorities.containsKey(sVariableLevel))
			{
				mapArtifactRVarPriorities.put(sVariableLevel, new Integer(nPriority));
				bPrevioslyPrioritized = true;
			}
		}
		return bPrevioslyPrioritized;
	}

	/**
	 * Groups expressions under the digits of the first ?L variable in their text. Terms qualify
	 * unless their predicate is jfs:resourceContext, and blocks qualify only if they contain a
	 * link type same-as variable.
	 */
	private void checkLinkTriplePriority(Expr expr, HashMap<String, LinkTriples> mapLinkTriples)
	{
		Term term = null;
		String sTermPredicate = null;
		boolean bTermIsPrioritizable = false;
		if (expr instanceof Term)
		{
			term = (Term) expr;
			sTermPredicate = term.getPredicate();
			bTermIsPrioritizable = !PREDICATE_jfsResourceContext.equals(sTermPredicate);
		}
		else if (expr instanceof Block)
		{
			//Must recognize link type blocks eligible to join link blocks into drill down sequence
			bTermIsPrioritizable = PATTERN_LinkTypeSameAs.matcher(expr.toString()).find();
		}
		Matcher matcherLinkVar = PATTERN_LinkVariable.matcher(expr.toString());
		if (bTermIsPrioritizable && matcherLinkVar.find())
		{
			String sLinkLevel = matcherLinkVar.group(1);
			LinkTriples linkTriples = mapLinkTriples.get(sLinkLevel);
			if (linkTriples == null)
			{
				linkTriples = new LinkTriples();
				mapLinkTriples.put(sLinkLevel, linkTriples);
			}

			// A constrained term whose predicate starts with rdf:predicate becomes the group's
			// predicate expression; any other member is filed under the ?R level found in its
			// object, if any.
			if (term != null && sTermPredicate != null && sTermPredicate.startsWith(PREDICATE_rdfPredicate) && isConstrained(term, true))
			{
				linkTriples.addPredicateExpression(expr);
			}
			else
			{
				String sArtifactVarLevel = null;
				if (term != null && term.getObject() != null)
				{
					Matcher matcherArtifactVar = PATTERN_ArtifactVariable.matcher(term.getObject());
					if (matcherArtifactVar.find())
					{
						sArtifactVarLevel = matcherArtifactVar.group(1);
					}
				}
				linkTriples.addExpression(expr, sArtifactVarLevel);
			}
		}
	}

	/*
	 * Reassigns the priorities of the link triples so that each link is placed directly after the
	 * highest priority artifact variable it uses, or after the drill down variable level if one is
	 * set in the context. Links that cannot be tied to an artifact variable are grouped at the start
	 * when the block is optional or the link has a constrained predicate.
	 */
	private void reassignLinkExpressionPriorities(HashMap<String, LinkTriples> mapLinkTriples, HashMap<String, Integer> mapArtifactRVarPriorities, ExpressionComparator expressionComparator, boolean bBlockIsOptional)
	{
		// Groups without an artifact priority are numbered from 1 upward, each one starting after
		// the last number the previous such group used.
		int nIndependentLinksPriority = 0;
		for (LinkTriples linkTriples : mapLinkTriples.values())
		{
			// Zero means no artifact variable priority was chosen; respaced priorities start at
			// 100, so zero never matches a real one.
			int nLinkTripleAfterVarPriority = 0;
			String sChosenArtifactVarLevel = null;
			boolean bMustResetPriorities = false;
			String sLinkDrillDownVarLevel = context.getLinkDrillDownVarLevel();
			if (sLinkDrillDownVarLevel == null)
			{
				// Picks the used level with the smallest recorded priority, i.e. the earliest
				// artifact variable; e.g. level 2 at 300 and level 3 at 500 choose 2, and the
				// group is numbered from 301.
				for (String sVarLevelUsedInLink : linkTriples.getArtifactVarLevels())
				{
					Integer intPriority = mapArtifactRVarPriorities.get(sVarLevelUsedInLink);
					if (intPriority != null &&
							(nLinkTripleAfterVarPriority == 0 || (intPriority.intValue() < nLinkTripleAfterVarPriority)))
					{
						nLinkTripleAfterVarPriority = intPriority.intValue();
						sChosenArtifactVarLevel = sVarLevelUsedInLink;
					}
				}
				//optional links in a module constrained query drill down to ?R1
				if (sChosenArtifactVarLevel == null && bBlockIsOptional && context.isModuleConstrained())
				{
					sChosenArtifactVarLevel = "1";
				}
			}
			else
			{
				// A drill-down level only orders the group internally; the priority stays 0, so
				// the group is numbered with the independent ones.
				sChosenArtifactVarLevel = sLinkDrillDownVarLevel;
			}
			if (sChosenArtifactVarLevel == null)
			{
				// With no level, a group is renumbered only in an optional block or when it has a
				// predicate expression; other groups keep their respaced priorities.
				if (bBlockIsOptional || linkTriples.hasPredicateExpression())
				{
					if (linkTriples.hasPredicateExpression() && !bBlockIsOptional)
					{
						linkTriples.putPredicateFirst();
					}
					bMustResetPriorities = true;
				}
			}
			else
			{
				linkTriples.putArtifactVarExpressionsFirst(sChosenArtifactVarLevel);
				bMustResetPriorities = true;
			}
			if (bMustResetPriorities)
			{
				if (nLinkTripleAfterVarPriority == 0)
				{
					nIndependentLinksPriority = linkTriples.resetPriorities(nIndependentLinksPriority, expressionComparator);
				}
				else
				{
					linkTriples.resetPriorities(nLinkTripleAfterVarPriority, expressionComparator);
				}
			}
		}
	}
	
	/**
	 * Holds one link level's expressions by kind; resetPriorities numbers them as block start,
	 * VALUES, directly constrained triples, the rest, then block end.
	 */
	private static final class LinkTriples
	{
		private final ArrayList<Expr> listAllValues = new ArrayList<>();
		/**
		 * Directly constrained triples other than rdf:type triples and predicate expressions.
		 */
		private final ArrayList<Expr> listAllDirConstrd = new ArrayList<>();
		private final ArrayList<Expr> listAllOtherExprs = new ArrayList<>();
		/**
		 * Subset of listAllOtherExprs keyed by the ?R level of each member's object.
		 */
		private final HashMap<String, ArrayList<Expr>> mapExpressionsByVarLevel = new HashMap<String, ArrayList<Expr>>();
		private Expr exprBlockStart = null;
		private Expr exprBlockEnd = null;
		private Expr exprPredicate = null;

		protected LinkTriples()
		{
			super();
		}

		protected void addExpression(Expr expr, String sArtifactVarLevel)
		{
			addExpression(expr, sArtifactVarLevel, false);
		}

		//Predicate expressions are passed with sArtifactVarLevel == null, so they are
		//  not recorded against an artifact variable level.
		private void addExpression(Expr expr, String sArtifactVarLevel, boolean bIsPredicate)
		{
			Term term = null;
			if (expr instanceof Term)
			{
				term = (Term) expr;
			}
			// Control markers are kept apart so they bracket the group's numbering, first and
			// last.
			if (LinksOpSparqlGenerator.isControlBlockStart(expr))
			{
				exprBlockStart = expr;
			}
			else if (LinksOpSparqlGenerator.isControlBlockEnd(expr))
			{
				exprBlockEnd = expr;
			}
			else if (term != null && term.isValues())
			{
				listAllValues.add(expr);
			}
			else if (!bIsPredicate && term != null && isTermConstrainedDirectly(term) && !PREDICATE_rdfType.equals(term.getPredicate()))
			{
				listAllDirConstrd.add(expr);
			}
			else
			{
				listAllOtherExprs.add(expr);
				if (sArtifactVarLevel != null)
				{
					ArrayList<Expr> listExpressionsByLevel = mapExpressionsByVarLevel.get(sArtifactVarLevel);
					if (listExpressionsByLevel == null)
					{
						listExpressionsByLevel = new ArrayList<Expr>();
						mapExpressionsByVarLevel.put(sArtifactVarLevel, listExpressionsByLevel);
					}
					listExpressionsByLevel.add(expr);
				}
			}
		}
		protected void addPredicateExpression(Expr expr)
		{
			exprPredicate = expr;
			addExpression(expr, null, true);
		}
		/**
		 * Live key set: the levels with at least one filed expression.
		 */
		protected Set<String> getArtifactVarLevels()
		{
			return mapExpressionsByVarLevel.keySet();
		}
		protected boolean hasPredicateExpression()
		{
			if (exprPredicate != null)
			{
				return true;
			}
			return false;
		}
		/**
		 * Leaves the chosen level's expressions first, then the predicate expression, then the
		 * rest. If nothing is filed under that level, nothing changes, not even the predicate's
		 * place.
		 */
		protected void putArtifactVarExpressionsFirst(String artifactVarLevel)
		{
			ArrayList<Expr> listExpressionsByLevel = mapExpressionsByVarLevel.get(artifactVarLevel);
			if (listExpressionsByLevel != null)
			{
				listAllOtherExprs.removeAll(listExpressionsByLevel);
				//The artifact variable expressions go first, followed by the predicate expression
				putPredicateFirst();
				listAllOtherExprs.addAll(0, listExpressionsByLevel);
			}
		}
		protected void putPredicateFirst()
		{
			if (exprPredicate != null)
			{
				listAllOtherExprs.remove(exprPredicate);
				listAllOtherExprs.add(0, exprPredicate);
			}
		}
		/**
		 * Numbers members consecutively from nPriorityInitial + 1 and returns the last number
		 * used; through raisePriority, a member already holding a smaller number keeps it.
		 */
		protected int resetPriorities(int nPriorityInitial, ExpressionComparator expressionComparator)
		{
			int nPriority = nPriorityInitial;
			HashSet<String> listVarsInUse = new HashSet<String>();
			if (exprBlockStart != null)
			{
				expressionComparator.raisePriority(exprBlockStart, ++nPriority);
			}
			for (Expr expr : listAllValues)
			{
				updateVarsInUse(expr, listVarsInUse);
				nPriority++;
				expressionComparator.raisePriority(expr, nPriority);
			}
			for (Expr expr : listAllDirConstrd)
			{
				updateVarsInUse(expr, listVarsInUse);
				nPriority++;
				expressionComparator.raisePriority(expr, nPriority);
			}
			// A filter among the remaining expressions is renumbered only when every variable it
			// names appeared in a member numbered before it; otherwise it keeps its respaced
			// priority. E.g. after ?L1 and ?R2 triples, a filter on ?L1 and ?R2 qualifies.
			for (Expr expr : listAllOtherExprs)
			{
				if (!(expr instanceof Term) || !((Term)expr).isFilter()
						|| allFilterVarsUsed(expr, listVarsInUse))
				{
					updateVarsInUse(expr, listVarsInUse);
					nPriority++;
					expressionComparator.raisePriority(expr, nPriority);
				}
			}
			if (exprBlockEnd != null)
			{
				expressionComparator.raisePriority(exprBlockEnd, ++nPriority);
			}
			return nPriority;
		}
		
		/**
		 * Reads variable names from the expression's text form; a filter that names no variables
		 * passes.
		 */
		@SuppressWarnings("rawtypes")
		private static boolean allFilterVarsUsed(Expr exprFilter, HashSet<String> listVarsInUse)
		{
			Matcher matcher = PATTERN_AnyVariable.matcher(exprFilter.toString());
			while (matcher.find())
			{
				if (!listVarsInUse.contains(matcher.group(1)))
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Adds every name found in the text, so a triple marks both its subject and object
		 * variables as in use.
		 */
		@SuppressWarnings("rawtypes")
		private static void updateVarsInUse(Expr expr, HashSet<String> listVarsInUse)
		{
			Matcher matcher = PATTERN_AnyVariable.matcher(expr.toString());
			while (matcher.find())
			{
				listVarsInUse.add(matcher.group(1));
			}
		}
	}

}
