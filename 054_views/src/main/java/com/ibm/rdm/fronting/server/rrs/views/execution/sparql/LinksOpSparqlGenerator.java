/*
 * Turns one LinksOp into a SparqlFragment of triple patterns and FILTER expressions that match a
 * link node between the op's from and to variables. generate collects the link options, picks the
 * triple order from GenContext flags, and drops endpoint triples for rarely used variables when
 * link optimisation is on. When constraint options exist it hands off to genLinkConstraints, which
 * binds the link predicate to a fresh type variable and ANDs one clause per constraint. If-then
 * clauses become "not if, or (if and then)", and their if-true parts are pooled in one shared
 * fragment that later plain role clauses accept as an alternative. generate stores the graph
 * prefix in GenContext, and genLinkConstraints reads it back.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.SparqlOptimiser;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.op.IfThenOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.DepthLinkOption;
import com.ibm.rdm.rql.expr.value.DirectionalLinkOption;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.RoleValue;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinksOpSparqlGenerator {
	
	/**
	 * Role type left out of the sameAs map, so a role with this type is compared directly as an
	 * IRI instead of being expanded to project URLs.
	 */
	private static final String UNMATCHABLE_LINK_TYPE = "http://com.ibm.rdm/unmatchable_link";

	private static final boolean EXPAND_OWL_SAME_AS = true;

	/**
	 * Supplies the graph id for a link and the fresh type and sameAs variable names.
	 */
	private VarGen varGen;
	/**
	 * Says whether a role type is project-level and maps a well-known type to its project URLs;
	 * setTypeModel can replace it.
	 */
	private IViewExecutionTypeModel typeModel;

	public LinksOpSparqlGenerator(VarGen varGen, IViewExecutionTypeModel typeModel) {
		this.varGen = varGen;
		this.typeModel = typeModel;
	}
	
	/**
	 * Generates the SPARQL triples and filters that match a link between the
	 * from and to variables of the given links operator, including any link constraints.
	 */
	public SparqlFragment generate(Context context, LinksOp linksOp) {
		// The context must be a GenContext; any other Context type fails this cast with a
		// ClassCastException.
		GenContext genContext = (GenContext) context;
		Env env = genContext.getEnv();
		
		SparqlFragment sparql = new SparqlFragment();

		boolean not = linksOp.isNot();
		String from = linksOp.getFrom();
		String link = linksOp.getLink();
		// The link name is also the SPARQL variable for the link node, the prefix of derived
		// variables such as L1_subject, and the key looked up in env further down.
		if (link == null)
			link = "L1";
		
		String to = linksOp.getTo();
		
		boolean directional = false;
		
		List<ConstraintLinkOption> linkConstraints = new ArrayList<ConstraintLinkOption>();
		
		List<LinkOption> linkOptions = linksOp.getLinkOptions();
		// Constraint options keep their list order, which matters later because if-true parts are
		// pooled from earlier constraints for use by later ones.
		for (LinkOption opt : linkOptions) {
			if (opt instanceof DirectionalLinkOption) {
				directional = true;
			} else if (opt instanceof DepthLinkOption) {
				// the depth is currently not used
				((DepthLinkOption) opt).getDepth();
			} else if (opt instanceof ConstraintLinkOption) {
				linkConstraints.add((ConstraintLinkOption)opt);
			}
		}

		sparql.setFrom(from);
		sparql.setTo(to);
		sparql.setField(link);
		
		// A negated link only sets the optional and not-bound flags; the triples below are built
		// the same way as for a positive link.
		if (not) {
			sparql.setOptional(true);
			sparql.setNotBound(true);
		}
		
		// When graph optimisation is off the prefix is empty. It is stored per link so that
		// genLinkConstraints puts the same prefix on its rdf:predicate triple.
		String graph = "";
		if (SparqlOptimiser.graphOptimisationEnabled) {
			graph = varGen.generateGraphId(link) + " ";
		}
		genContext.setGraph(link, graph);
		
		String linkSubject = link + "_subject";
		String linkObject = link + "_object";
		
		// This flag and explicitSubjectObjectFirst change only the order in which triples are
		// emitted, not what they match.
		Boolean linkSubjectFirst = genContext.isLinkSubjectFirst();
		if (linkSubjectFirst == null) {
			// compute it from the param.  If it's R1, the subject comes first
			linkSubjectFirst = from.equals("R1");
		}
		
		boolean explicitSubjectObjectFirst = genContext.isExplicitSubjectObjectFirst();
		
		int countFrom = env.getVar(from).getUseCount();
		// With optimisation on and a minimum use count of 1, an endpoint used once gets no triple
		// tying it to the link; an endpoint used twice keeps it.
		boolean genFromConstraint = !genContext.isOptimiseLinkFromToEnabled() || countFrom > genContext.getMinUseCount();
		
		int countTo = env.getVar(to).getUseCount();
		boolean genToConstraint = !genContext.isOptimiseLinkFromToEnabled() || countTo > genContext.getMinUseCount();		
		
		// Directional links bind rdf:subject straight to from and rdf:object straight to to, so no
		// FILTER is needed.
		if (directional) {
			if (linkSubjectFirst) {
				if (genFromConstraint)
					sparql.append(graph + "  ?" + link + " rdf:subject ?" + from + " .\n");
				if (genToConstraint)
					sparql.append(graph + "  ?" + link + " rdf:object ?" + to + " .\n");
			} else {
				// reverse DIRECTIONAL
				if (genToConstraint)
					sparql.append(graph + "  ?" + link + " rdf:object ?" + to + " .\n");
				if (genFromConstraint)
					sparql.append(graph + "  ?" + link + " rdf:subject ?" + from + " .\n");
			}
		} else {
			// Non-directional links reach each endpoint through a variable predicate from the link
			// node, and the FILTER below then accepts either orientation of subject and object.
			if (linkSubjectFirst) {
	    		if (explicitSubjectObjectFirst) {
	    			sparql.append(graph + "  ?" + link + " rdf:subject ?" + linkSubject + " . \n");
	    			sparql.append(graph + "  ?" + link + " rdf:object ?" + linkObject +" . \n");
					if (genFromConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj1 ?" + from + " .\n");
					if (genToConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj2 ?" + to + " .\n");
				} else {
					// subject first, NON DIRECTIONAL
					if (genFromConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj1 ?" + from + " .\n");
					if (genToConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj2 ?" + to + " .\n");
	    			
	    			sparql.append(graph + "  ?" + link + " rdf:subject ?" + linkSubject + " . \n");
	    			sparql.append(graph + "  ?" + link + " rdf:object ?" + linkObject +" . \n");
				}
			} else {
				// reverse NON DIRECTIONAL
				if (explicitSubjectObjectFirst) {
					sparql.append(graph + "  ?" + link + " rdf:object ?" + linkObject +" . \n");
	    			sparql.append(graph + "  ?" + link + " rdf:subject ?" + linkSubject + " . \n");
					if (genToConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj2 ?" + to + " .\n");
					if (genFromConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj1 ?" + from + " .\n");
				} else {
					if (genToConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj2 ?" + to + " .\n");
					if (genFromConstraint)
						sparql.append(graph + "  ?" + link + " ?" + link + "_subjObj1 ?" + from + " .\n");
	    			
	    			sparql.append(graph + "  ?" + link + " rdf:object ?" + linkObject +" . \n");
	    			sparql.append(graph + "  ?" + link + " rdf:subject ?" + linkSubject + " . \n");
	    		}
			}
			// Only this branch adds the type triple; its endpoint triples use variable predicates,
			// which on their own would accept any node as the link.
			sparql.append(" ?" + link + " rdf:type rm:Link" + ".\n");
			
			sparql.append("FILTER (");
			
	    	if (genFromConstraint && genToConstraint) {
	    		// { ?r1 ?l1 ?l1_subjObj1 .  ?r3 ?l1 ?l1_subjObj2 . FILTER ( ( ?r1 = ?l1_subject && ?r3 = ?l1_object) || ( ?r1 = ?l1_object && ?r3 = ?l1_subject) ) } 
				sparql.append("(?" + from + " = ?" + linkSubject + " && ?" + to + " = ?" + linkObject + ") || ");
				sparql.append("(?" + from + " = ?" + linkObject + " && ?" + to + " = ?" + linkSubject + ")");
	    	} else if (genFromConstraint && !genToConstraint) {
	    		// { ?r1 ?l1 ?l1_subjObj1 . FILTER ( ( ?r1 = ?l1_subject) || ( ?r1  = ?l1_object) ) } 
				sparql.append("?" + from + " = ?" + linkSubject + " || ");
				// With from R1 and link L1 this reads ?R1 = ?L1_subject || ?R1 = ?L1_object, so R1
				// may sit at either end.
				sparql.append("?" + from + " = ?" + linkObject);
	    	} else if (!genFromConstraint && genToConstraint) {
	    		// { ?r3 ?l1 ?l1_subjObj2 . FILTER ( ( ?r3 = ?l1_object) || ( ?r3 = ?l1_subject) ) } 
				sparql.append("?" + to + " = ?" + linkObject + " || ");
				sparql.append("?" + to + " = ?" + linkSubject);
	    	} else {
	    		throw new RuntimeException("Unexpected state: genFromConstraint and genToConstraint both false, countFrom=" + countFrom + ", countTo=" + countTo);
	    	}
			
			sparql.append(") .\n");
		}
		
		String varName = link.toString();
		Var var = ((GenContext)context).getEnv().getVar(varName);
		// The link name must be bound in env to a FieldValue; an unbound value raises the message
		// below, and another value type fails the cast.
		FieldValue varValue = (FieldValue)var.getValue();
		
		if (varValue == null) 
			throw new RuntimeException(Messages.SparqlRqlVisitor_100 + varName);
		
		if (linkConstraints.size() > 0) {
			String fromTo;
			// Direction tests compare against from when its endpoint triple was emitted, and
			// against to otherwise.
			if (genFromConstraint)
				fromTo = from;
			else
				fromTo = to;
			SparqlFragment linkConstraintSparql = genLinkConstraints(context, linkConstraints, varName, link, linkSubject, linkObject, fromTo, from, to);
			sparql.append(linkConstraintSparql);
		}
		
		return sparql;
	}
	
	/**
	 * Emits an rm:ofType triple for R1 or R2 only when some constraint names that variable, binds
	 * the link's rdf:predicate to a fresh type variable, then writes one FILTER joining each
	 * constraint's clause with &&. anyTrueRuleSparql is created here once and shared by every
	 * constraint, so each if-then clause can feed the clauses after it.
	 */
	private SparqlFragment genLinkConstraints(Context context, List<ConstraintLinkOption> linkConstraints, String varName, String link, String linkSubject, String linkObject, String fromTo, String from, String to) {
		GenContext genContext = (GenContext) context;

		SparqlFragment sparql = new SparqlFragment();
		
		// Get the rules from the link constraints
		
		Set<String> ruleVars = new HashSet<String>();
		for (ConstraintLinkOption rule : linkConstraints)
			ruleVars.addAll(rule.getConstraintVars());
		
	    // Both type variables are named even when their triple is not emitted, so the if-tests
	    // always have names to compare.
	    String r1TypeVar = varGen.genVar("R1_type_");
	    if (ruleVars.contains("R1"))
	    	sparql.append("  ?R1 rm:ofType ?" + r1TypeVar + " .\n");
	    
	    
	    String r2TypeVar = varGen.genVar("R2_type_");
	    if (ruleVars.contains("R2"))
	    	sparql.append("  ?R2 rm:ofType ?" + r2TypeVar + " .\n");
	    
		String linkTypeVar = varGen.genVar(varName + "_type_");
		
		Map<String,String> sameAsMap = generateSameAsMap(varName, linkConstraints);
		
		String graph = genContext.getGraph(link);
		// A null graph adds no prefix.
		if (graph != null)
			sparql.append(graph + " ");
		
		sparql.append("  ?" + link + " rdf:predicate ?" + linkTypeVar + " .\n"); 
		
		SparqlFragment anyTrueRuleSparql = new SparqlFragment();

		sparql.append("FILTER (");
		
		int i = 0;
		for (ConstraintLinkOption rule : linkConstraints) {
			if (i++ != 0)
				sparql.append(" && ");
			
			SparqlFragment constraintSparql = genLinkConstraint(context, rule, r1TypeVar, r2TypeVar, linkTypeVar, linkSubject, linkObject, fromTo, from, to, anyTrueRuleSparql, sameAsMap);
			sparql.append(constraintSparql);
		}
		sparql.append(") .\n");
		
		return sparql;
	}
	
	private Map<String, String> generateSameAsMap(String varName, List<ConstraintLinkOption> linkConstraints) {
		List<Op> ops = new ArrayList<Op>();
		for (ConstraintLinkOption constraint : linkConstraints) {
			Op rule = constraint.getConstraint();
			ops.add(rule);
		}
		
		// Gathers each constraint's op into one list and starts from an empty map.
		return generateSameAsMap(new HashMap<String, String>(), varName, ops);
	}
	
	// This generates a variable per well-known link type used in the role constraints.
	private Map<String, String> generateSameAsMap(Map<String, String> sameAsMap, String varName, List<Op> linkConstraints) {
		for (Op rule : linkConstraints) {
			if (rule instanceof RolesOp) {
				RolesOp rolesLinkOption = (RolesOp) rule;
				for (RoleValue role : rolesLinkOption.getRoles()) {
					String type = role.getType();
					// Well-known means neither the unmatchable type nor a project-level type URL.
					boolean isWellKnown = !UNMATCHABLE_LINK_TYPE.equals(type) && !typeModel.isProjectLevelTypeUrl(type);
					if (isWellKnown) {
						// unmatchable_link is internal so doesn't need inferencing
						// only generate sameAs variables if it's wellknown type
						String sameAsVar = varGen.genVar(varName + "_sa_");
						sameAsMap.put(type, sameAsVar);					
					}
				}
			} else if (rule instanceof IfThenOp) {
				IfThenOp ifThenOp = (IfThenOp) rule;
				Op op = ifThenOp.getThen();
				generateSameAsMap(sameAsMap, varName, Arrays.asList(op));
			}
		}
		
		return sameAsMap;
	}
	
	/**
	 * Wraps one constraint in parentheses. For a roles constraint, once earlier if-then
	 * constraints have pooled if-true tests, the output is (pooled) || (roles), so the roles need
	 * to hold only when none of those if tests held.
	 */
	private SparqlFragment genLinkConstraint(Context context, ConstraintLinkOption rule, String r1TypeVar, String r2TypeVar, String linkTypeVar, String linkSubject, String linkObject, String fromTo, String from, String to, SparqlFragment anyTrueRuleSparql, Map<String, String> sameAsMap) {
		
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("(");
		
		Op constraint = rule.getConstraint();
		if (constraint instanceof IfThenOp) {
			IfThenOp ifThen = (IfThenOp)constraint;
			SparqlFragment ifThenSparql = genLinkConstraintIfThen(context, ifThen, r1TypeVar, r2TypeVar, linkTypeVar, linkSubject, linkObject, fromTo, from, to, anyTrueRuleSparql, sameAsMap);
			sparql.append(ifThenSparql);
		} else if (constraint instanceof RolesOp) {
			if (anyTrueRuleSparql.toString().length() > 0) {
				sparql.append("(");
				sparql.append(anyTrueRuleSparql);
				sparql.append(")"); 
				sparql.append(" || (");
				SparqlFragment thenSparql = genLinkConstraintCondition(context, constraint, linkTypeVar, linkSubject, linkObject, fromTo, from, to, sameAsMap);
				sparql.append(thenSparql);
				sparql.append(")");
			} else {
				SparqlFragment thenSparql = genLinkConstraintCondition(context, constraint, linkTypeVar, linkSubject, linkObject, fromTo, from, to, sameAsMap);
				sparql.append(thenSparql);
			}
		} else {
			throw new RuntimeException("Unexpected link constraint: " + constraint);
		}
		
		sparql.append(")");
		
		return sparql;
	}
	
	/**
	 * Builds notIf || (if && (then)). With no if part it gives ((then)), and with no then part
	 * notIf || (if). The if-true test is added, joined with ||, to the shared pool for later role
	 * clauses.
	 */
	private SparqlFragment genLinkConstraintIfThen(Context context, IfThenOp ifThen, String r1TypeVar, String r2TypeVar, String linkTypeVar, String linkSubject, String linkObject, String fromTo, String from, String to, SparqlFragment anyTrueRuleSparql, Map<String, String> sameAsMap) {
		SparqlFragment sparql = new SparqlFragment();
		
		Op ifExpr = ifThen.getIf();
		if (ifExpr != null) {
			// The negation is applied in place on the op, so it must be toggled back before the
			// true form is built from the same object; otherwise both halves would come out
			// negated.
			ifExpr.not();
			
			SparqlFragment ifFalseSparql = genLinkConstraintIf(context,  ifExpr, r1TypeVar, r2TypeVar);
			ifExpr.not(); // undo the negation
			sparql.append(ifFalseSparql);
			
			sparql.append(" || (");
			SparqlFragment ifTrueSparql = genLinkConstraintIf(context,  ifExpr, r1TypeVar, r2TypeVar);
			sparql.append(ifTrueSparql);

			// return value: aggregate these up to be tested below for inferencing
			if (anyTrueRuleSparql.toString().length() > 0)
				anyTrueRuleSparql.append(" || ");
			anyTrueRuleSparql.append("(");
			anyTrueRuleSparql.append(ifTrueSparql);
			anyTrueRuleSparql.append(")");
		}
		
		Op thenExpr = ifThen.getThen();
		if (thenExpr != null) {
			sparql.append(ifExpr != null ? " && (" : "((");
			
			SparqlFragment thenSparql = genLinkConstraintCondition(context, thenExpr, linkTypeVar, linkSubject, linkObject, fromTo, from, to, sameAsMap);
			sparql.append(thenSparql);
			sparql.append(")");
		}
		
		sparql.append(")");
		
		return sparql;
	}
	
	/**
	 * Every sub-op must be an IsOp. Tests are joined with && normally, or with || when the if
	 * expression is negated, with each IsOp's own flag flipped for the call, so negating R1 is A
	 * and R2 is B yields R1 type != A || R2 type != B.
	 */
	private SparqlFragment genLinkConstraintIf(Context context, Op ifExpr, String r1TypeVar, String r2TypeVar) {
		boolean not = ifExpr.isNot();
		SparqlFragment sparql = new SparqlFragment();

		int i = 0;
		for (Op op : ifExpr.getOps()) {
			
			if (i++ != 0)
				if (not)
					sparql.append(" || ");
				else
					sparql.append(" && ");
			
			if (op instanceof IsOp) {
				IsOp isOp = (IsOp) op;
				if (not)
					isOp.setNot(!isOp.isNot());
				sparql.append(genLinkConstraintIfIs(context, isOp, r1TypeVar, r2TypeVar));
				if (not)
					isOp.setNot(!isOp.isNot()); // try to undo it
			} else {
				throw new RuntimeException("Unsupported operator in link expression: " + op);
			}
		}
		
		return sparql;
	}
	
	/**
	 * The second operand is read as a MapValue and flattened. Each value is compared to R1's type
	 * variable when the first operand is R1, otherwise to R2's. For R1 is {A, B} this gives (?t =
	 * A || ?t = B), and negated (?t != A && ?t != B). An empty map gives an empty fragment.
	 */
	private SparqlFragment genLinkConstraintIfIs(Context context, IsOp isOp, String r1TypeVar, String r2TypeVar) {
		boolean not = isOp.isNot();
		SparqlFragment sparql = new SparqlFragment();
		
		String e1 = isOp.getE1AsString();
		MapValue e2 = new MapValue(context, isOp.getModel(), (Resource) isOp.getE2());
		if (!e2.isEmpty()) {
			List<Value> values = e2.flatten();
			if (values.size() > 1)
				sparql.append("(");
			
			int j = 0;
			for (Value value : values) {
				if (j++ > 0)
					if (not)
						sparql.append(" && ");
					else
						sparql.append(" || ");
					
				
				String artifactTypeVar = e1.equals("R1") ? r1TypeVar : r2TypeVar;
				
				sparql.append("?" + artifactTypeVar + (not? " != ":" = ") +  value.toString());
			}
			
			if (values.size() > 1)
				sparql.append(")");
		}
		
		return sparql;
	}
	
	/**
	 * Accepts only a RolesOp and ORs one test per role; a roles list with no entries gives (true).
	 * hasIn and hasOut are filled first so that a type listed in both directions skips the
	 * direction test.
	 */
	private SparqlFragment genLinkConstraintCondition(Context context, Op conditionalConstraint, String linkTypeVar, String linkSubject, String linkObject, String fromTo, String from, String to, Map<String,String> sameAsMap) {
		SparqlFragment sparql = new SparqlFragment();
		
		if (conditionalConstraint instanceof RolesOp) {
			sparql.append("(");
			
			int k = 0;
			RolesOp rolesLinkOption = (RolesOp) conditionalConstraint;
			List<RoleValue> roles = rolesLinkOption.getRoles();
			
			Set<String> hasIn = new HashSet<String>();
			Set<String> hasOut = new HashSet<String>();
			for (RoleValue role : roles) {
				String type = role.getType();
				String dir = role.getDirection();
				boolean inDir = dir.equals("in");
				if (inDir) {
					hasIn.add(type);  
				} else {
					hasOut.add(type);
				}
			}
			
			if (roles.size() != 0) {
				for (RoleValue role : roles) {
					if (k++ != 0)
						sparql.append(" || ");
					
					String type = role.getType();
					String dir = role.getDirection();
		
					sparql.append("(");
		
					String sameAsTypeVar = sameAsMap.get(type);
					// A type with no sameAs entry is compared directly with the link predicate as
					// an IRI.
					if (sameAsTypeVar == null) {
						String typeValue = "<" + type + ">";
						sparql.append("?" + linkTypeVar + " = " + typeValue + "");
					} else {
						// A well-known type matches if the predicate equals any of its project
						// URLs.
						List<String> projectLevelTypes = typeModel.getProjectUrlsForWellKnownUrl(context, type);
						// If a well-known type has no project URLs, no link type can match, so the
						// test is false.
						if (projectLevelTypes.size() == 0) {
							sparql.append("false");
						} else {
							if (projectLevelTypes.size() > 1)
								sparql.append("(");
							
							int n = 0;
							for (String projectLevelType : projectLevelTypes) {
								if (n++ > 0)
									sparql.append(" || ");
								
								sparql.append("?" + linkTypeVar + " = <" + projectLevelType + ">");
							}
							
							if (projectLevelTypes.size() > 1)
								sparql.append(")");
						}
					}
		
					// Constrain the direction unless the type is allowed in both directions
					if (!hasIn.contains(type) || !hasOut.contains(type)) {
						sparql.append(" && ");
						// "out" means the from endpoint is the link subject; any other
						// direction ties it to the link object. The sides swap when matching to.
						String subjObj = (dir.equals("out") == fromTo.equals(from)) ? linkSubject : linkObject;
						sparql.append("?" + subjObj + " = ?" + fromTo);
					}
					sparql.append(")");
				}
			} else {
				sparql.append("true");
			}
			
			sparql.append(")");
		} else {
			throw new RuntimeException("Unsupported rule link option: " + conditionalConstraint);
		}
		
		return sparql;
	}
	
	/**
	 * Later sameAs and condition generation use the new model.
	 */
	public void setTypeModel(IViewExecutionTypeModel tm) {
		typeModel = tm;
	}
}
