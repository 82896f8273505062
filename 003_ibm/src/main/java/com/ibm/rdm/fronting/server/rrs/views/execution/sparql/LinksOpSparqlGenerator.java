/*
 * Translates one links operation from a parsed query into a SPARQL fragment that ties a link
 * resource to its two endpoint variables. generate reads the link options, decides from variable
 * use counts whether the from and to ends need binding triples, and then takes one of three paths:
 * a single-role shortcut, plain directional subject/object triples, or an undirected traversal
 * with an endpoint FILTER and optional rule-constraint filters. When not negated, the block is
 * wrapped in marker triples on a control predicate, which isControlBlockStart and
 * isControlBlockEnd recognise. Rule filters are built by nested helpers that share an accumulator
 * of earlier if-true conditions and a set of well-known link types. To build negated
 * if-conditions, the helpers briefly flip the not flags on the query's own operators.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.SparqlOptimiser;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Expr;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.oql.Term;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.PropertyClassification;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Optimised Link Op implementation
 */
public class LinksOpSparqlGenerator {

    /**
     * Public name of the marker that opens a link block; its quoted form is the object of the
     * opening control triple.
     */
    public static final String BLOCKSTART = "blockStart";

    /**
     * Public name of the marker that closes a link block; its quoted form is the object of the
     * closing control triple.
     */
    public static final String BLOCKEND = "blockEnd";

    /**
     * Predicate of the marker triples around a link block. The quoted objects below must stay
     * byte-identical to what the detectors compare, or blocks stop being recognised.
     */
    private static final String PREDICATE_CONTROL = "<https://control>";
    private static final String OBJECT_BLOCKSTART = "\"" + BLOCKSTART + "\"";
    private static final String OBJECT_BLOCKEND = "\"" + BLOCKEND + "\"";

    /**
     * Link type that generateSameAsSet never adds to the sameAs set, so it is always matched
     * against the raw predicate.
     */
    private static final String UNMATCHABLE_LINK_TYPE = "http://com.ibm.rdm/unmatchable_link";

    /**
     * Supplies fresh variable names for link and artifact types, and graph ids when graph
     * optimisation is on.
     */
    private VarGen varGen;

    /**
     * Consulted by generateSameAsSet to exclude project-level type URLs from sameAs handling;
     * setTypeModel can replace it.
     */
    private IViewExecutionTypeModel typeModel;

    /**
     * Decides which role types count as derived links for the isSupported checks.
     */
    private PropertyClassification propertyClassification;

    /**
     * Returns true only for a Term whose predicate is exactly the control predicate and whose
     * object is the quoted blockStart literal. Any other Expr returns false, and so does null,
     * because instanceof fails on it.
     */
    public static boolean isControlBlockStart(Expr term) {
        if(term instanceof Term) {
            if(PREDICATE_CONTROL.equals(((Term)term).getPredicate())) {
                if(OBJECT_BLOCKSTART.equals(((Term)term).getObject())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Mirror of isControlBlockStart for the closing marker: it needs the control predicate and the
     * quoted blockEnd literal, and returns false for anything else, including null.
     */
    public static boolean isControlBlockEnd(Expr term) {
        if(term instanceof Term) {
            if(PREDICATE_CONTROL.equals(((Term)term).getPredicate())) {
                if(OBJECT_BLOCKEND.equals(((Term)term).getObject())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dependencies are stored as given; this constructor does no null checks.
     */
    public LinksOpSparqlGenerator(VarGen varGen, IViewExecutionTypeModel typeModel, PropertyClassification propertyClassification) {
        this.varGen = varGen;
        this.typeModel = typeModel;
        this.propertyClassification = propertyClassification;
    }

    /**
     * Expects the context to be a GenContext and casts it unconditionally. The from and to
     * variables must already be registered in its Env, because their use counts are read.
     */
    public SparqlFragment generate(Context context, LinksOp op) {
        GenContext genContext = (GenContext)context;
        Env env = genContext.getEnv();
        SparqlFragment sparql = new SparqlFragment();

        boolean not = op.isNot();

        String from = op.getFrom();
        String link = op.getLink();

        // Without an explicit link name, L1 is used both as the SPARQL variable and as the Env key
        // looked up later.
        if(null == link) {
            link = "L1";
        }

        String to = op.getTo();

        // Only non-negated links get marker triples; negated ones are instead flagged optional and
        // not-bound below.
        boolean generateLinksInBlocks = !not;

        if(generateLinksInBlocks) {
            sparql.append("?"+link+" "+PREDICATE_CONTROL+" "+OBJECT_BLOCKSTART+" .\n");
        }

        boolean directional = false;
        List<ConstraintLinkOption> linkConstraints = new ArrayList<ConstraintLinkOption>();

        List<LinkOption> linkOptions = op.getLinkOptions();
        // Any directional option switches on the directional path. Constraint options are
        // collected in their given order, since later filters depend on that order. Other option
        // kinds add nothing.
        for(LinkOption opt: linkOptions) {
            if(opt instanceof DirectionalLinkOption) {
                directional = true;
            } else if(opt instanceof DepthLinkOption){
                // the depth is read but not applied
                ((DepthLinkOption) opt).getDepth();
            } else if(opt instanceof ConstraintLinkOption) {
                linkConstraints.add((ConstraintLinkOption)opt);
            }
        }

        // The fragment carries the endpoint and link names, so that consumers can relate it to the
        // surrounding query.
        sparql.setFrom(from);
        sparql.setTo(to);
        sparql.setField(link);

        // How the optional and not-bound flags are rendered is left to the fragment's consumer.
        if(not) {
            sparql.setOptional(true);
            sparql.setNotBound(true);
        }

        // Derived names such as L1_subject and L1_object hold the link's actual ends; the endpoint
        // filters compare them with from and to.
        String linkSubject = link + "_subject";
        String linkObject = link + "_object";
        
        int countFrom = env.getVar(from).getUseCount(); 
        // With the from/to optimisation off, both ends are always bound. With it on, an end is
        // bound only if its variable is used more than the minimum count. Example: minimum 1 and
        // countFrom 1 gives false, so no triple ties the link to from.
        boolean genFromConstraint = !genContext.isOptimiseLinkFromToEnabled() || (countFrom > genContext.getMinUseCount());
        int countTo = env.getVar(to).getUseCount();
        boolean genToConstraint = !genContext.isOptimiseLinkFromToEnabled() || (countTo > genContext.getMinUseCount());
        
        SparqlFragment singleLinkRuleSparql = null;
        
        //optimization for simple link role rules
        if(linkConstraints.size() == 1 && linkConstraints.get(0).getConstraint() != null && linkConstraints.get(0).getConstraint() instanceof RolesOp) {
            
            if(((RolesOp) linkConstraints.get(0).getConstraint()).getRoles() != null && ((RolesOp) linkConstraints.get(0).getConstraint()).getRoles().size() == 1 ) {
                
                singleLinkRuleSparql = new SparqlFragment();
                
                RoleValue theRole = ((RolesOp) linkConstraints.get(0).getConstraint()).getRoles().get(0);
                String type = theRole.getType();
                String dir = theRole.getDirection();
                
                // Direction decides which end from occupies: with "in", from is the link's object;
                // with "out", it is the subject.
                singleLinkRuleSparql.append(" ?"+link);
                if (dir.equals("in")) 
                    singleLinkRuleSparql.append(" rdf:object ?");
                else if (dir.equals("out")) 
                    singleLinkRuleSparql.append(" rdf:subject ?");
                
                singleLinkRuleSparql.append(from + " .\n");
                
                // For this single role the set is non-empty exactly when its type is neither the
                // unmatchable type nor a project-level type.
                Set<String> sameAsSet = generateSameAsSet(link.toString(), linkConstraints);
                
                singleLinkRuleSparql.append(" ?"+link);
                singleLinkRuleSparql.append(" rdf:predicate");
                // A well-known type is matched through the owl:sameAs property path. Example for
                // out/T/R1/R2: ?L1 rdf:subject ?R1 . ?L1 rdf:predicate/owl:sameAs <T> . ?L1
                // rdf:object ?R2 .
                if(sameAsSet.size() > 0) {
                    singleLinkRuleSparql.append("/owl:sameAs");
                }
                
                singleLinkRuleSparql.append(" <"); 
                singleLinkRuleSparql.append(type);
                singleLinkRuleSparql.append("> .\n");
                
                // The opposite end is bound to to: subject for "in", object for "out".
                singleLinkRuleSparql.append(" ?"+link);
                if (dir.equals("in")) 
                    singleLinkRuleSparql.append(" rdf:subject ?");
                else if (dir.equals("out")) 
                    singleLinkRuleSparql.append(" rdf:object ?");
                singleLinkRuleSparql.append(to + " .\n");
                
                // The link's subject and object are also bound to the derived variables, whatever
                // the direction.
                singleLinkRuleSparql.append("  ?"+link+" rdf:object ?" + linkObject + " . \n");
                singleLinkRuleSparql.append("  ?"+link+" rdf:subject ?" + linkSubject + " . \n");
                
                // The VALUES triples let each end bind through either rdf:subject or rdf:object,
                // and they appear only for ends that passed the use-count test.
                if(genFromConstraint) {
                    LinksOpSparqlGenerator.appendLinkSubjObjTriple(singleLinkRuleSparql, "  ", link, 1, from);
                }
                if(genToConstraint) {
                    LinksOpSparqlGenerator.appendLinkSubjObjTriple(singleLinkRuleSparql, "  ", link, 2, to);
                }

                singleLinkRuleSparql.append(" ?"+link+" rdf:type rm:Link" + " .\n");
            }
        }

        // The graph prefix is recorded per link even when empty, so that genLinkConstraints can
        // prefix its predicate triple. The shortcut block above is built without it.
        String graph = (SparqlOptimiser.graphOptimisationEnabled) ?  (varGen.generateGraphId(link) +" ") : "";
        genContext.setGraph(link, graph);
        
        // to decide which end to scan the links from - check if we are drilling down a link
        boolean linkSubjectFirst = true;

        // Decides which end's triples come first. During a drill-down, from leads when it is the
        // drill-down variable; otherwise from leads only when it is R1.
        String linkDrillDownVar = genContext.getLinkDrillDownVar();
        if(linkDrillDownVar == null) {
            linkSubjectFirst = from.equals("R1");
        } else {
            linkSubjectFirst = from.equals(linkDrillDownVar);        
        }
        
        // If we have already built a link block rule, just add that and
        // continue with the default stuff for the rest of the block
        if (singleLinkRuleSparql != null)
            sparql.append(singleLinkRuleSparql);
        else if(directional) {
            // The directional path binds from strictly as subject and to strictly as object. Only
            // the emission order depends on linkSubjectFirst.
            if(linkSubjectFirst) {
                if(genFromConstraint) {
                    sparql.append(graph+"  ?"+link+" rdf:subject ?"+from + " .\n");
                }
                if(genToConstraint) {
                    sparql.append(graph+"  ?"+link+" rdf:object ?"+to + " .\n");
                }
            } else {
                if(genToConstraint) {
                    sparql.append(graph+"  ?"+link+" rdf:object ?"+to + " .\n");
                }
                if(genFromConstraint) {
                    sparql.append(graph+"  ?"+link+" rdf:subject ?"+from + " .\n");
                }
            }
        } else {
            // General path: both stay null unless link constraints exist.
            SparqlFragment sparqlSingleConstraint = null;
            SparqlFragment linkConstraintSparql = null;
            if(linkConstraints.size() > 0) {
                // use either from or to (not both) as the link anchor
                String fromTo = genFromConstraint ? from : to;
                // link rule constraints apply
                String varName = link.toString();
                // The link variable must be in the Env and hold a FieldValue. A null value raises
                // a RuntimeException whose message ends with the variable name.
                Var var = ((GenContext)context).getEnv().getVar(varName);
                FieldValue  varValue = (FieldValue)var.getValue();
                if(varValue == null) {
                    throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_100 + varName);
                }
                // for now, we only support certain rules which we can derive article types from
                checkSupported(context, linkConstraints);
                
                // The single-role constraint is only tried when at least one end is unbound. It
                // anchors on fromTo, which is from when from is bound and to otherwise.
                if (!genFromConstraint || !genToConstraint)
                    sparqlSingleConstraint = generateSingleRoleConstraintIfApplicable(context, linkConstraints, varName, link, fromTo);

                // generate code for applying link rules
                if (sparqlSingleConstraint == null) {
                    // Full rule filtering is generated only when the single-role constraint did
                    // not apply.
                    linkConstraintSparql = genLinkConstraints(context, linkConstraints, varName, link, linkSubject, linkObject, fromTo);
                }
            }

            // When the single-role constraint applies, it replaces both the node-set triples and
            // the endpoint FILTER.
            boolean genRegularTraversal = sparqlSingleConstraint == null;
            
            // finally, generate node sets
            if (genRegularTraversal) {
                // Each bound end gets a VALUES triple numbered 1 for from and 2 for to, so both
                // can share a block without variable clashes. The link's ends are then captured
                // for the FILTER.
                if(linkSubjectFirst) {
                    if(genFromConstraint) {
                        LinksOpSparqlGenerator.appendLinkSubjObjTriple(sparql, graph+"  ", link, 1, from);
                    }
                    if(genToConstraint) {
                        LinksOpSparqlGenerator.appendLinkSubjObjTriple(sparql, graph+"  ", link, 2, to);
                    }
                    
                    sparql.append(graph+"  ?"+link+" rdf:subject ?"+linkSubject + " . \n");
                    sparql.append(graph+"  ?"+link+" rdf:object ?"+linkObject + " . \n");
                } else {
                    if(genToConstraint) {
                        LinksOpSparqlGenerator.appendLinkSubjObjTriple(sparql, graph+"  ", link, 2, to);
                    }
                    if(genFromConstraint) {
                        LinksOpSparqlGenerator.appendLinkSubjObjTriple(sparql, graph+"  ", link, 1, from);
                    }
                    
                    sparql.append(graph+"  ?"+link+" rdf:object ?"+linkObject + " . \n");
                    sparql.append(graph+"  ?"+link+" rdf:subject ?"+linkSubject + " . \n");
                }
            } else {
                sparql.append(sparqlSingleConstraint);
            }

            // Every general-path block requires the link resource to be typed rm:Link.
            sparql.append(" ?"+link+" rdf:type rm:Link" + ".\n");
            
            // The rule filter follows the type triple and the node-set triples, so the variables
            // it compares are already bound.
            if(linkConstraintSparql != null) {
                sparql.append(linkConstraintSparql);
            }
            
            if(genRegularTraversal) {
                // Only the regular traversal needs the orientation FILTER; the single-role
                // constraint fixes the orientation itself.
                String filter = buildFilter(genFromConstraint, genToConstraint, from, to, linkSubject, linkObject, countFrom, countTo, genContext);
                sparql.append(filter);
            }
        }

        if(generateLinksInBlocks) {
            // Closing marker, emitted under the same condition as the opening one, so markers
            // always come in pairs.
            sparql.append("?"+link+" "+PREDICATE_CONTROL+" "+OBJECT_BLOCKEND+" .\n");
        }

        return sparql;
    }

    /**
     * Lets one end match either side of the link. Example with L1, 1, R1 and prefix "  ": "VALUES
     * ?L1_subjObj1 { rdf:subject rdf:object }\n  ?L1 ?L1_subjObj1 ?R1.\n". The prefix applies only
     * to the second line.
     */
    private static void appendLinkSubjObjTriple(SparqlFragment sparql, String prefix, String linkVariable, int numberOfSubjObj, String linkTripleObject) {
        
        String predicateVariable = linkVariable + "_subjObj" + Integer.toString(numberOfSubjObj);

        sparql.append("VALUES ?");
        sparql.append(predicateVariable);
        sparql.append(" { rdf:subject rdf:object }\n");

        sparql.append(prefix);
        sparql.append("?");
        sparql.append(linkVariable);
        sparql.append(" ?");
        sparql.append(predicateVariable);
        sparql.append(" ?");
        sparql.append(linkTripleObject);
        sparql.append(".\n");
    }

    /**
     * Builds an undirected endpoint filter. With both ends bound (from R1, to R2, link L1), either
     * orientation passes: (?R1 = ?L1_subject && ?R2 = ?L1_object) || (?R1 = ?L1_object && ?R2 =
     * ?L1_subject). With one end bound, that end may equal either side. With neither bound, it
     * throws with both counts.
     */
    private static String buildFilter(boolean genFromConstraint, boolean genToConstraint, String from, String to, String linkSubject, String linkObject,
                                      int countFrom, int countTo, GenContext genContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("FILTER (");
        if (genFromConstraint && genToConstraint) {
            sb.append("(?"+from + " = ?"+linkSubject + " && ?"+to + " = ?"+linkObject +") || ");
            sb.append("(?"+from + " = ?"+linkObject + " && ?"+to + " = ?"+linkSubject +")");
        } else if (genFromConstraint && !genToConstraint) {
            sb.append("?"+from + " = ?"+linkSubject + " || ");
            sb.append("?"+from + " = ?"+linkObject);
        } else if (!genFromConstraint && genToConstraint) {
            sb.append("?"+to + " = ?"+linkObject + " || ");
            sb.append("?"+to + " = ?"+linkSubject);
        } else {
            throw new RuntimeException(RRSNLS.getNLS(Messages.class).LinksOpSparqlGenerator_9 
                    + countFrom + ", countTo=" + countTo);
        }
        sb.append(") .\n");
        
        String filter = sb.toString();
        
        // In module-constrained reuse, each comparison of R1 with a link end is widened to also
        // accept B1. Only the literal variable name R1 is rewritten.
        if (genContext.isModuleConstrained() && genContext.isExtrinsicReuseEnabled()) {
            filter = filter.replaceAll("\\?R1 = \\?" + linkSubject, "(?R1 = ?" + linkSubject + " || ?B1 = ?" + linkSubject + ")");
            filter = filter.replaceAll("\\?R1 = \\?" + linkObject, "(?R1 = ?" + linkObject + " || ?B1 = ?" + linkObject + ")");
        }
        return filter;
    }


    // generate an optimised SPARQL query if link constraints are a single link having a single article type
    private SparqlFragment generateSingleRoleConstraintIfApplicable(Context context, List<ConstraintLinkOption> linkConstraints, String varName, String link, String fromTo) {

        // Optimisation not enabled for re-usable modules
        GenContext genContext = (GenContext) context;
        // Returning null makes generate fall back to full rule filtering.
        if (genContext.isModuleConstrained() && genContext.isExtrinsicReuseEnabled())
            return null;
        
        SparqlFragment sparqlQuery = null;

        // The constraint qualifies only when it is a single RolesOp with exactly one role;
        // otherwise null is returned.
        if(linkConstraints.size() == 1) {
            Op constraint = linkConstraints.get(0).getConstraint();
            if(constraint instanceof RolesOp) {
                List<RoleValue> roles = ((RolesOp)constraint).getRoles();
                if(roles.size()==1){
                    RoleValue roleVal = roles.get(0);
                    String type = roleVal.getType();
                    String dir = roleVal.getDirection();
                    sparqlQuery = new SparqlFragment();

                    sparqlQuery.append("?"+link +" ");
                    // Any direction other than "out" places the anchor on rdf:object.
                    if ("out".equals(dir))
                        sparqlQuery.append("rdf:subject" );
                    else
                        sparqlQuery.append("rdf:object" );

                    sparqlQuery.append(" ?"+fromTo+" .\n");

                    sparqlQuery.append("?"+link+" rdf:predicate");

                    // A well-known type is reached through a fresh type variable and owl:sameAs,
                    // for example ?L1 rdf:predicate ?V . ?V owl:sameAs <T> . Other types compare
                    // the predicate directly: ?L1 rdf:predicate <T> .
                    Set<String> sameAsSet = generateSameAsSet(varName, linkConstraints);
                    String linkTypeVar = this.varGen.genVar(varName + "_type_");
                    if(sameAsSet.contains(type)) {
                        sparqlQuery.append(" ?"+linkTypeVar+" .\n");
                        sparqlQuery.append("?"+linkTypeVar+" owl:sameAs");
                    }

                    sparqlQuery.append(" <"+type+"> .\n");
                }            
            }    
        }

        return sparqlQuery;   
    }

    /**
     * Assembles one FILTER that ANDs every rule. Before it come the artifact-type triples for R1
     * and R2 (only if some rule mentions them), the link predicate binding, and an optional sameAs
     * lookup. The type variable names are generated even when their triples are not emitted.
     */
    private SparqlFragment genLinkConstraints(Context context,
        List<ConstraintLinkOption> linkConstraints, String varName,
        String link, String linkSubject, String linkObject, String fromTo) {

        GenContext genContext = (GenContext)context;
        SparqlFragment sparql = new SparqlFragment();

        // discover which artifact type vars are needed for the constraints
        Set<String> ruleVars = new HashSet<String>();
        for(ConstraintLinkOption rule: linkConstraints) {
            ruleVars.addAll(rule.getConstraintVars());
        }

        String r1TypeVar = varGen.genVar("R1_type_");
        // request the type on the left artifact if it will be used in a constraint
        if(ruleVars.contains("R1")) {
            // Binds R1's artifact type, which genLinkConstraintIfIs compares against when an
            // if-condition tests R1.
            sparql.append("  ?R1 rm:ofType ?"+r1TypeVar + " .\n");
        }
        String r2TypeVar = varGen.genVar("R2_type_");
        // request the type on the right artifact if it will be used in a constraint
        if(ruleVars.contains("R2")) {
            sparql.append("  ?R2 rm:ofType ?"+r2TypeVar + " .\n");
        }

        String linkTypeVar = varGen.genVar(varName + "_type_");

        // Reads the graph prefix that generate stored for this link, so the predicate triple lands
        // in the same graph as the traversal triples.
        String graph = genContext.getGraph(link);
        if(null != graph) {
            sparql.append(graph+" ");
        }
        // request the type of the link
        sparql.append("  ?"+link+" rdf:predicate ?"+linkTypeVar + " .\n");
        Set<String> sameAsSet = generateSameAsSet(varName, linkConstraints);
        if(sameAsSet.size() > 0) {
            // OPTIONAL keeps links whose predicate has no sameAs partner. Well-known role types
            // are compared against the _sa variable, others against the predicate itself.
            sparql.append("OPTIONAL {\n");
            sparql.append("  ?"+linkTypeVar+" owl:sameAs ?"+linkTypeVar+"_sa .\n");
            sparql.append("}\n");
        }

        // Shared across all rules in list order. If-then rules append their if-true conditions,
        // and each later RolesOp rule is ORed with everything collected so far, so reordering
        // rules changes the filter.
        SparqlFragment anyTrueRuleSparql = new SparqlFragment();

        sparql.append("FILTER (");
        int i = 0;
        for(ConstraintLinkOption rule: linkConstraints) {
            // The first rule goes in as is; every following rule is prefixed with &&.
            if(i++ != 0) {
                sparql.append(" && ");
            }
            SparqlFragment constraintSparql = LinksOpSparqlGenerator.genLinkConstraint(context, rule, r1TypeVar, r2TypeVar, linkTypeVar, linkSubject, linkObject, fromTo, anyTrueRuleSparql, sameAsSet);
            sparql.append(constraintSparql);
        }

        sparql.append(") .\n");
        
        return sparql;
    }

    /**
     * generate the set of types from which the "or" of URL<>linkType is a
     * condition for satisfying the rule constraints
     */
    private Set<String> generateSameAsSet(String varName, List<ConstraintLinkOption> linkConstraints) {
        // visit all constraints producing a set of type URLs
        List<Op> ops = new ArrayList<Op>();
        for(ConstraintLinkOption constraint: linkConstraints) {
            Op rule = constraint.getConstraint();
            ops.add(rule);
        }
        return generateSameAsSet(new HashSet<String>(), varName, ops);
    }

    /**
     * Adds to the passed set and returns it. It recurses into nested then-branches. Ops of other
     * kinds, including a null then-branch, are skipped because instanceof fails on them.
     */
    private Set<String> generateSameAsSet(Set<String> sameAsSet, String varName, List<Op> linkConstraints) {

        for(Op rule: linkConstraints) {
            if(rule instanceof RolesOp) {
                RolesOp rolesLinkOption = (RolesOp)rule;
                for(RoleValue role: rolesLinkOption.getRoles()) {
                    String type = role.getType();
                    // do not need sameAs support for unmatchable_link or local ART:Links
                    boolean isWellKnown = !UNMATCHABLE_LINK_TYPE.equals(type) && !typeModel.isProjectLevelTypeUrl(type);
                    if(isWellKnown) {
                        sameAsSet.add(type);
                    }    
                }
            } else if(rule instanceof IfThenOp) {
                IfThenOp ifThenOp = (IfThenOp)rule;
                Op op = ifThenOp.getThen();
                generateSameAsSet(sameAsSet ,varName, Arrays.asList(op));
            }
        }

        return sameAsSet;
    }

    /**
     * Wraps one rule in parentheses. A RolesOp that follows earlier if-then rules becomes
     * ((earlier if-true) || (roles)). Any constraint that is neither IfThenOp nor RolesOp throws.
     */
    private static SparqlFragment genLinkConstraint(Context context, ConstraintLinkOption rule, String r1TypeVar, String r2TypeVar,
        String linkTypeVar, String linkSubject, String linkObject, String fromTo, SparqlFragment anyTrueRuleSparql, Set<String> sameAsSet) {

        SparqlFragment sparql = new SparqlFragment();

        sparql.append("(");

        Op constraint = rule.getConstraint();

        if(constraint instanceof IfThenOp) {
            IfThenOp ifThen = (IfThenOp)constraint;
            SparqlFragment ifThenSparql = LinksOpSparqlGenerator.genLinkConstraintIfThen(context, ifThen, r1TypeVar, r2TypeVar, linkTypeVar, linkSubject, linkObject, fromTo, anyTrueRuleSparql, sameAsSet);
            sparql.append(ifThenSparql);
        } else if(constraint instanceof RolesOp) {
            // An empty accumulator means no earlier if-then rule exists, so the roles condition
            // stands alone.
            if(anyTrueRuleSparql.toString().length() > 0) {
                sparql.append("(");
                sparql.append(anyTrueRuleSparql);
                sparql.append(")");
                sparql.append(" || (");
                SparqlFragment thenSparql = LinksOpSparqlGenerator.genLinkConstraintCondition(context, constraint, linkTypeVar, linkSubject, linkObject, fromTo, sameAsSet);
                sparql.append(thenSparql);
                sparql.append(")");
            } else {
                SparqlFragment thenSparql = LinksOpSparqlGenerator.genLinkConstraintCondition(context, constraint, linkTypeVar, linkSubject, linkObject, fromTo, sameAsSet);
                sparql.append(thenSparql);
            }
        } else {
            throw new RuntimeException(RRSNLS.getNLS(Messages.class).LinksOpSparqlGenerator_15 + constraint);
        }

        sparql.append(")");


        return sparql;
    }

    /**
     * Encodes "if A then C" as (not A) || (A && (C)). Example: "if R1 is X then out T" yields ?r1
     * != X || (?r1 = X && ((?t = <T> ...))). Without an if-expression only ((C)) is produced. The
     * if-true part is also added to the shared accumulator.
     */
    private static SparqlFragment genLinkConstraintIfThen(Context context, IfThenOp ifThen, String r1TypeVar, String r2TypeVar, String linkTypeVar, String linkSubject, String linkObject, String fromTo, SparqlFragment anyTrueRuleSparql, Set<String> sameAsSet) {

        SparqlFragment sparql = new SparqlFragment();

        Op ifExpr = ifThen.getIf();

        if(null != ifExpr) {
            // invert the condition temporarily to generate its negation
            ifExpr.not();
            SparqlFragment ifFalseSparql = genLinkConstraintIf(context, ifExpr, r1TypeVar, r2TypeVar);
            ifExpr.not();
            sparql.append(ifFalseSparql);
            sparql.append(" || (");
            SparqlFragment ifTrueSparql = genLinkConstraintIf(context, ifExpr, r1TypeVar, r2TypeVar);
            sparql.append(ifTrueSparql);

            // Successive if-true parts are ORed together in the accumulator, each in its own
            // parentheses.
            if(anyTrueRuleSparql.toString().length() > 0) {
                anyTrueRuleSparql.append(" || ");
            }
            anyTrueRuleSparql.append("(");
            anyTrueRuleSparql.append(ifTrueSparql);
            anyTrueRuleSparql.append(")");
        }

        Op thenExpr = ifThen.getThen();

        // if there is no if <expr>, then effectively the "if" became "if false", just generate "then"
        // if there is no then <expr>, then effectively the "then" will be "TRUE", it is redundant, don't generate
        // any sparql. Not good practice though!

        if(null != thenExpr) {
            // With no if expression only the then condition is generated, wrapped so that the
            // closing parenthesis below stays matched.
            sparql.append(null != ifExpr ? " && (" : "((");
            SparqlFragment thenSparql = LinksOpSparqlGenerator.genLinkConstraintCondition(context, thenExpr, linkTypeVar, linkSubject, linkObject, fromTo, sameAsSet);
            sparql.append(thenSparql);
            sparql.append(")");
        }

        sparql.append(")");


        return sparql;
    }


    /**
     * Applies De Morgan's law. For a negated condition, the child Is tests are each inverted and
     * joined with ||; otherwise they are joined with &&. Example: not(R1 is A and R2 is B) gives
     * ?r1 != A || ?r2 != B. Children other than IsOp throw.
     */
    private static SparqlFragment genLinkConstraintIf(Context context, Op ifExpr, String r1TypeVar, String r2TypeVar) {

        boolean not = ifExpr.isNot();

        SparqlFragment sparql = new SparqlFragment();

        int i = 0;

        for(Op op: ifExpr.getOps()) {

            if(i++ != 0) {
                sparql.append(not ? " || ": " && ");
            }

            if(op instanceof IsOp) {
                IsOp isOp = (IsOp)op;

                // we simply invert the "is" operation
                if(not) {
                    // The IsOp's flag is toggled in place and restored right after generation, so
                    // the shared query tree ends unchanged.
                    isOp.setNot(!isOp.isNot());
                }

                SparqlFragment isSparql = LinksOpSparqlGenerator.genLinkConstraintIfIs(context, isOp, r1TypeVar, r2TypeVar);
                sparql.append(isSparql);

                // and then restore its original polarity
                if(not) {
                    isOp.setNot(!isOp.isNot());
                }

            } else {
                throw new RuntimeException(RRSNLS.getNLS(Messages.class).LinksOpSparqlGenerator_17 + op);
            }
        }

        return sparql;
    }

    /**
     * Compares an artifact type variable with each value of the Is target. Example: R1 is {A, B}
     * gives (?r1 = A || ?r1 = B); negated, it gives (?r1 != A && ?r1 != B). An empty target yields
     * an empty fragment.
     */
    private static SparqlFragment genLinkConstraintIfIs(Context context, IsOp isOp, String r1TypeVar, String r2TypeVar) {

        boolean not = isOp.isNot();

        SparqlFragment sparql = new SparqlFragment();

        String e1 = isOp.getE1AsString();

        // The second operand is cast to a Jena Resource, so it must be one, to build the value
        // map.
        MapValue e2 = new MapValue(context, isOp.getModel(), (Resource)isOp.getE2());

        // likely emptyMap's will have been filtered out anyway
        if( ! e2.isEmpty()) {
            List<Value> values = e2.flatten();
            if(values.size() > 1) {
                sparql.append("(");
            }

            int j = 0;


            for(Value value: values) {

                if(j++ > 0) {
                    sparql.append(not ? " && ":" || ");
                }

                // R1 selects the R1 type variable; any other operand name selects the R2 type
                // variable.
                String artifactTypeVar = e1.equals("R1") ? r1TypeVar : r2TypeVar;
                // Each value is written using its string form.
                sparql.append("?"+artifactTypeVar + (not ? " != " : " = ") +value);
            }

            if(values.size() > 1) {
                sparql.append(")");
            }
        }

        return sparql;
    }

    /**
     * Builds an OR over the roles. Each role checks the link type and, unless its type is used in
     * both directions, which end anchors on fromTo. Example: out, T not well known, fromTo R1
     * gives ((?t = <T> && ?L1_subject = ?R1)). Empty roles give (true). Non-RolesOp input throws.
     */
    private static SparqlFragment genLinkConstraintCondition(Context context, Op conditionalConstraint, String linkTypeVar,
                                                             String linkSubject, String linkObject, String fromTo, Set<String> sameAsSet) {

        GenContext genContext = (GenContext)context;
        SparqlFragment sparql = new SparqlFragment();

        if(conditionalConstraint instanceof RolesOp) {

            sparql.append("(");

            int k = 0;
            RolesOp rolesLinkOption = (RolesOp)conditionalConstraint;
            List<RoleValue> roles = rolesLinkOption.getRoles();
            Set<String> hasIn = new HashSet<String>();
            Set<String> hasOut = new HashSet<String>();
            for(RoleValue role: roles) {
                String type = role.getType();
                String dir = role.getDirection();
                // Only "in" counts as incoming; every other direction is recorded as outgoing.
                boolean inDir = dir.equals("in");
                if(inDir) {
                    hasIn.add(type);
                } else {
                    hasOut.add(type);
                }
            }
            
            // If the list of rule roles is empty, than there is no type constraint
            if (roles.size() != 0) {
                
                for(RoleValue role: roles) {
                    if(k++ != 0)
                        sparql.append(" || ");
                    
                    String type = role.getType();
                    String dir = role.getDirection();
    
                    sparql.append("(");
                    
                    // do not need sameAs support for unmatchable_link
                    boolean isWellKnown = sameAsSet.contains(type);
                    // Membership in the sameAs set decides whether to compare the sameAs variable
                    // or the raw predicate variable.
                    if(isWellKnown) {
                        String typeValue = "?" + type;
                        sparql.append("?"+linkTypeVar+"_sa = <" + type + ">");
                    } else {
                        String typeValue = "<" + type + ">";
                        sparql.append("?"+linkTypeVar + " = " + typeValue);
                    }
                    
                    // Cannot constrain subj or obj to be from-or-to artifacts if
                    // there is conflicting 'in' and 'out' roles (instead we rely on
                    // the rule admission logic to have already discarded conflicts)
                    if (!hasIn.contains(type) || !hasOut.contains(type)) {
                        sparql.append(" && ");
                        // look at the direction, choose the corresponding link s/o
                        String subjObj = dir.equals("out") ? linkSubject : linkObject;
                        // add base module artifact into reuse filter
                        if (genContext.isModuleConstrained() && genContext.isExtrinsicReuseEnabled()) {
                            // Under module reuse, the link end may also equal B1, matching the
                            // widening in buildFilter.
                            sparql.append("(?" + subjObj + " = ?" + fromTo + " || ?" + subjObj + " = ?B1)");
                        }
                        else {
                            sparql.append("?" + subjObj + " = ?" + fromTo);
                        }
                    }
                    
                    sparql.append(")");
                }
            }
            else {
                sparql.append("true");
            }

            sparql.append(")");

        } else {
            throw new RuntimeException(RRSNLS.getNLS(Messages.class).LinksOpSparqlGenerator_26 + conditionalConstraint);
        }

        return sparql;
    }

    /**
     * Rejects unsupported constraint combinations with a method-forbidden RRSException before any
     * constraint SPARQL is generated.
     */
    private void checkSupported(Context context, List<ConstraintLinkOption> linkConstraints) {
        if(!isSupported(context, linkConstraints)) {
            throw RRSException.newMethodForbiddenException("This filter is not supported with derived links");
        }
    }

    private boolean isSupported(Context context, List<ConstraintLinkOption> linkConstraints) {
        // Restrictions apply only when some rule is an if-then and some role is a derived link
        // type. Then only one rule is allowed, it must be a RolesOp, and all of its roles must be
        // derived.
        if(hasIfThen(linkConstraints) && hasDerivedLinkTypes(context, linkConstraints)) {
            // If/Then cannot support more than one rule 
            if(linkConstraints.size() > 1) {
                return false;
            }
            ConstraintLinkOption rule = linkConstraints.get(0);
            // every role must be a derived link type
            Op constraint = rule.getConstraint();

            if(constraint instanceof RolesOp) {
                RolesOp rolesLinkOption = (RolesOp)constraint;
                List<RoleValue> roles = rolesLinkOption.getRoles();
                for(RoleValue role: roles) {
                    String type = role.getType();
                    String dir = role.getDirection();
                    if(!propertyClassification.isDerivedLinkType(context, type,dir)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the top-level operator; nested if-thens are not inspected.
     */
    private static boolean hasIfThen(Op constraint) {
        if(constraint instanceof IfThenOp) {
            return true;
        }
        return false;
    }

    /**
     * True as soon as any rule's top-level constraint is an IfThenOp.
     */
    private static boolean hasIfThen(List<ConstraintLinkOption> linkConstraints) {
        for(ConstraintLinkOption rule: linkConstraints) {
            Op constraint = rule.getConstraint();
            if(hasIfThen(constraint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any rule, or the then-branch of an if-then rule, contains a derived link role.
     */
    private boolean hasDerivedLinkTypes(Context context, List<ConstraintLinkOption> linkConstraints) {
        for(ConstraintLinkOption rule: linkConstraints) {
            Op constraint = rule.getConstraint();
            if(hasDerivedLinkTypes(context, constraint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows then-branches recursively. Null and other operator kinds give false.
     */
    private boolean hasDerivedLinkTypes(Context context, Op constraint) {

        if(constraint instanceof RolesOp) {
            if(hasDerivedLinkTypes(context, (RolesOp)constraint)) {
                return true;
            }
        }

        if(constraint instanceof IfThenOp) {
            IfThenOp ifThen = (IfThenOp)constraint;
            Op thenExpr = ifThen.getThen();
            return hasDerivedLinkTypes(context, thenExpr);
        }
        return false;
    }

    /**
     * True at the first role whose type and direction are classified as derived.
     */
    private boolean hasDerivedLinkTypes(Context context, RolesOp conditionalConstraint) {
        List<RoleValue> roles = conditionalConstraint.getRoles();
        for(RoleValue role: roles) {
            String type = role.getType();
            String dir = role.getDirection();
            if(propertyClassification.isDerivedLinkType(context, type, dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the type model used by later sameAs-set computations; it does not affect fragments
     * already generated.
     */
    public void setTypeModel(IViewExecutionTypeModel tm) {
        this.typeModel = tm;
    }
}
