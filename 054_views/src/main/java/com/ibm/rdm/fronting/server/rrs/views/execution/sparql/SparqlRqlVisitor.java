/*
 * Turns a parsed RQL query tree into SPARQL text by visiting each expression node and returning
 * SparqlFragment pieces. visitRqlQuery drives the run: it optimises the query, applies parameter
 * defaults and builds the variable environment with a separate visitor. It then joins the prefix,
 * SELECT, WHERE, ORDER BY and LIMIT/OFFSET parts. The WHERE clause is built one object at a time:
 * the object's fields and the where-clause operators become fragments keyed by field name, which
 * are sorted and emitted as plain triples, OPTIONAL blocks and FILTERs. GenContext carries state
 * between visits (variable suffix, enum-value flag, graph ids, fields still to generate), as do
 * the inherited variable generator and the visited set, so the environment must exist before
 * SELECT, WHERE or ORDER BY is visited.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.rrs.views.execution.rql.optimisation.RqlOptimiser;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.SparqlOptimiser;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.ParamBlockExpr;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.AndOp;
import com.ibm.rdm.rql.expr.op.BetweenOp;
import com.ibm.rdm.rql.expr.op.CompoundOp;
import com.ibm.rdm.rql.expr.op.ExistsOp;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.IfThenOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.MemberOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.OrOp;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.BooleanValue;
import com.ibm.rdm.rql.expr.value.DateTimeValue;
import com.ibm.rdm.rql.expr.value.DateValue;
import com.ibm.rdm.rql.expr.value.DurationValue;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.FloatValue;
import com.ibm.rdm.rql.expr.value.IntegerValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.expr.value.RoleValue;
import com.ibm.rdm.rql.expr.value.StringValue;
import com.ibm.rdm.rql.expr.value.TimeValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.value.Value;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.parser.SafeParseDouble;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Most visit methods return a SparqlFragment. visitBool, visitIfThen and visitLinkOption return
 * null, and role values and the and/or/roles operators throw.
 */
public class SparqlRqlVisitor extends BaseRqlVisitor implements RqlVisitor {

    /**
     * Six fixed decimal places, used with English symbols in generateBetween so range bounds
     * always use '.' as the decimal separator whatever the default locale is; e.g. 1.0 - 0.00001
     * formats as "0.999990".
     */
    private static final String                FLOAT_DECIMAL_FORMAT     = "#0.000000";                                         //$NON-NLS-1$

    private static final double                FLOAT_EQUALITY_DIFF_PERCENT = .001;
    
    /**
     * Suffix added to a field's variable name. The empty suffix gives the base variable returned
     * by SELECT, and "_where" gives a second binding for multi-valued sort fields, used by
     * where-clause comparisons.
     */
    private static final String                EMPTY_VARSUFFIX          = "";                                                  //$NON-NLS-1$

    private static final String                WHERE_VARSUFFIX          = "_where";                                            //$NON-NLS-1$

    private static Log                         logger                   = LogFactory.getLog(SparqlRqlVisitor.class);

    /**
     * Objects whose patterns have already been emitted, filled by visitWhereObject. An object
     * first reached as a link end inside an OPTIONAL block is therefore not emitted again by the
     * top-level loop in visitWhere.
     */
    private Set<String>                        visited                  = new HashSet<String>();

    /**
     * Built when the instance is created, with the base class's varGen and typeModel as they are
     * at that moment; setTypeModel therefore also passes later models on to it.
     */
    private LinksOpSparqlGenerator             linkSparqlGenerator      = new LinksOpSparqlGenerator(this.varGen,
                                                                                                            this.typeModel);

    protected SparqlRqlVisitor() {
    }

    /**
     * Keeps the link generator on the same type model as this visitor, because the generator took
     * its own reference when it was built.
     */
    public void setTypeModel(IViewExecutionTypeModel tm) {
        super.setTypeModel(tm);
        linkSparqlGenerator.setTypeModel(tm);
    }

    @Override
    public SparqlFragment visitRqlQuery(Context context, RqlQuery query) {
        // The context must be a GenContext; the cast fails for any other Context implementation.
        GenContext genContext = (GenContext) context;

        // Optimise the query
        long t1 = System.currentTimeMillis();
        // The optimiser may return a rewritten query. The local variable and the context are both
        // updated, so select, where, sort and param block all come from the optimised tree.
        RqlOptimiser optimiser = new RqlOptimiser(genContext, query);
        query = optimiser.optimise();
        genContext.setQuery(query);
        if (logger.isDebugEnabled()) {
            long latency = System.currentTimeMillis() - t1;
            logger.debug("Optimising RQL query took " + latency + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        SelectExpr select = query.getSelect();
        WhereExpr where = query.getWhere();
        SortExpr sort = query.getSort();
        ParamBlockExpr paramBlock = query.getParamBlock();

        // Defaults declared in the query's param block are merged into the context parameters
        // before the environment is built, so parameter references resolve during the visits
        // below.
        if (paramBlock != null) {
            Params params = context.getParams();
            params.applyDefaults(paramBlock.getParams());
        }

        // BuildEnvRqlVisitor fills the Env (variables, objects, top-level object, select
        // variables) that visitSelect and visitWhere read, so it has to run first.
        query.accept(genContext, new BuildEnvRqlVisitor(this.typeModel));

        SparqlFragment sparql = new SparqlFragment();

        // Prefix
        Prefix prefix = new Prefix();
        // Prefix declarations go first, so every prefixed name used later (rdf:, jfs:, rm:, xsd:)
        // is declared.
        sparql.append(prefix.toSparql(context));

        // Select
        String selectSparql;
        // With no select expression every bound variable is returned.
        if (select != null) {
            selectSparql = select.accept(context, this).toString();
        } else {
            selectSparql = "SELECT * "; //$NON-NLS-1$
        }
        sparql.append(selectSparql);

        // Where
        String whereSparql = where.accept(context, this).toString();
        sparql.append(whereSparql);

        // Sort
        if (sort != null) {
            String sortSparql = sort.accept(context, this).toString();
            sparql.append(sortSparql);
        }

        // Paging
        Paging paging = ((GenContext) context).getPaging();
        // Limit and offset are each optional and come after ORDER BY. For example, limit 25 and
        // offset 50 add "\nLIMIT 25\nOFFSET 50".
        if (paging != null) {
            Long limit = paging.getLimit();
            Long offset = paging.getOffset();
            if (limit != null) {
                sparql.append("\nLIMIT " + limit); //$NON-NLS-1$
            }
            if (offset != null) {
                sparql.append("\nOFFSET " + offset); //$NON-NLS-1$
            }
        }
        return sparql;
    }

    /**
     * Writes SELECT DISTINCT with one variable per select Var, and records each variable on its
     * FieldValue through setGenVar. ?R1, when present, is always moved to the front; e.g.
     * variables ?jfs_name, ?R1 give "SELECT DISTINCT ?R1 ?jfs_name \n".
     */
    @Override
    public SparqlFragment visitSelect(Context context, SelectExpr select) {
        GenContext genContext = (GenContext) context;
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("SELECT DISTINCT "); //$NON-NLS-1$
        List<String> varsList = new ArrayList<String>();
        boolean hasR1 = false;
        for (Var sv : genContext.getSelectVars()) {
            FieldValue f = (FieldValue) sv.getValue();
            String vv = getValueVariable(genContext, f);
            f.setGenVar(vv);
            if (!vv.equals("?R1")) {
                varsList.add(vv);
            } else {
                hasR1 = true;
            }
        }
        if (hasR1) {
            varsList.add(0, "?R1");
        }
        for (String vv : varsList) {
            sparql.append(vv);
            sparql.append(" ");
        }
        sparql.append("\n");
        return sparql;
    }

    /**
     * Writes ORDER BY followed by each field's order text and its variable in parentheses,
     * separated by spaces. The variable comes from getValueOrUnderlyingValueVariable and is also
     * recorded on the field. An empty field list gives an empty fragment.
     */
    @Override
    public SparqlFragment visitSort(Context context, SortExpr sort) {
        SparqlFragment sparql = new SparqlFragment();
        List<OrderedFieldValue> fields = sort.getFields();
        if (fields.size() > 0) {
            sparql.append("ORDER BY "); //$NON-NLS-1$
            int i = 0;
            for (OrderedFieldValue orderedField : fields) {
                if (i++ != 0) {
                    sparql.append(" ");
                }
                FieldValue field = orderedField.getField();
                String vv = getValueOrUnderlyingValueVariable(field, context);
                field.setGenVar(vv);
                sparql.append(orderedField.getOrder() + "(" + vv + ")");
            }
        }
        return sparql;
    }

    public SparqlFragment visitBool(Context context, CompoundOp bool) {
        return null;
    }

    /**
     * Opens WHERE, binds enum URI values, emits each object's patterns in a fixed order, adds the
     * optional artifact type triple, closes the brace, then post-processes and optimises the whole
     * block.
     */
    @Override
    public SparqlFragment visitWhere(Context context, WhereExpr where) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("WHERE {\n"); //$NON-NLS-1$

        GenContext genContext = (GenContext) context;
        Env env = genContext.getEnv();
        // With no top-level object in the environment, "R1" is used, both for the artifact type
        // triple and to decide which object may expand link ends inside OPTIONAL blocks.
        String level1Object = env.getTopLevelObject();
        if (level1Object == null) {
            level1Object = "R1"; //$NON-NLS-1$
        }

        // Each environment variable whose value is a URI of an enum type gets a triple binding
        // that URI's rdf:value to a variable named after the variable, e.g. "<uri> rdf:value ?name
        // .".
        for (Var var : env.vars()) {
            Value value = var.getValue();
            if (value instanceof UriValue) {
                UriValue enumConstValue = (UriValue) value;
                String enumValueUri = enumConstValue.toString();
                if (this.typeModel.isEnumType(enumConstValue.getUri(), context)) {
                    String varSparql = new SparqlFragment(enumValueUri + " rdf:value ?" //$NON-NLS-1$
                            + var.getName())
                            + " .\n";
                    sparql.append(varSparql);
                }
            }
        }

        // Objects whose names start with "L" sort after all others, because Boolean false orders
        // before true; the rest sort as plain strings. For example C1, L1, R1 give C1, R1, L1, and
        // R10 comes before R2.
        List<String> sortedObjects = new ArrayList<String>(env.getObjects());
        Collections.sort(sortedObjects, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Link objects are last
                Boolean isLinkObject1 = o1.startsWith("L"); //$NON-NLS-1$
                Boolean isLinkObject2 = o2.startsWith("L"); //$NON-NLS-1$
                int linkCmp = isLinkObject1.compareTo(isLinkObject2);
                if (linkCmp == 0) {
                    return o1.compareTo(o2);
                }
                return linkCmp;
            }
        });
        
        // Visit objects
        for (String object : sortedObjects) {
            // Skips objects already emitted, for example a link end that generateOptionalField
            // pulled into an OPTIONAL block while an earlier object was visited.
            if (visited.contains(object)) {
                continue;
            }

            SparqlFragment rSparql = visitWhereObject(context, where, level1Object, object);
            sparql.append(rSparql);
        }

        // level1Object can no longer be null here because of the "R1" default above, so the type
        // triple is always added when artifact generation is on.
        if (genContext.isGenArtifact()) {
            SparqlFragment artifactSparql = new SparqlFragment();
            if (level1Object != null) {
                artifactSparql.append("  ?" + level1Object + " rdf:type " + objType(level1Object) + " .\n");
            }
            sparql.append(artifactSparql);
        }

        sparql.append("}\n");
        // postProcess and optimise act on the finished WHERE text, so they run only after the
        // closing brace has been appended.
        sparql.postProcess();
        sparql.optimise(genContext);
        return sparql;
    }

    /**
     * Builds the mandatory triples, OPTIONAL blocks and FILTERs for one object from its field and
     * operator fragments, then marks the object visited. generateOptionalField can call back into
     * this method for link ends.
     */
    private SparqlFragment visitWhereObject(Context context, WhereExpr where, String level1Object, String object) {
        GenContext genContext = (GenContext) context;

        SparqlFragment sparql = new SparqlFragment();
        Map<String, SparqlFragment> fieldSparqlMap = new HashMap<String, SparqlFragment>();
        Map<String, SparqlFragment> filterFieldSparqlMap = new TreeMap<String, SparqlFragment>();
        final Map<SparqlFragment, Integer> sparqlFragOrdering = new HashMap<SparqlFragment, Integer>();
        generateWhereObjectFragments(context, where, object, fieldSparqlMap, filterFieldSparqlMap,
                sparqlFragOrdering);

        final boolean genLinksFirst = genContext.isGenLinksFirst();
        List<String> fields = new ArrayList<String>(fieldSparqlMap.keySet());
        // Sort keys order the output. Link objects (start with "L", no dot) come last, or first
        // when genLinksFirst is set. Then non-collection before collection objects, bare objects
        // before dotted field paths, mandatory before optional, then by name. For example, with
        // links last, keys R1, R1.x, C1, L1 sort as R1, R1.x, C1, L1.
        Collections.sort(fields, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {

                // Sort the order of fields

                // Link objects are generated either last or first
                boolean o1IsLinkObject = o1.startsWith("L") && o1.indexOf(".")<0; //$NON-NLS-1$ //$NON-NLS-2$
                boolean o2IsLinkObject = o2.startsWith("L") && o2.indexOf(".")<0; //$NON-NLS-1$ //$NON-NLS-2$
                int isLinkObjectComparison = genLinksFirst ? //
                        new Boolean(o2IsLinkObject).compareTo(o1IsLinkObject) : //
                        new Boolean(o1IsLinkObject).compareTo(o2IsLinkObject);
                if (isLinkObjectComparison == 0) {
                    boolean o1IsObject = !o1.contains("."); //$NON-NLS-1$
                    boolean o2IsObject = !o2.contains("."); //$NON-NLS-1$
                    boolean o1IsCollection = o1IsObject && o1.startsWith("C"); //$NON-NLS-1$
                    boolean o2IsCollection = o2IsObject && o2.startsWith("C"); //$NON-NLS-1$
                    int isCollectionComparison = new Boolean(o1IsCollection).compareTo(o2IsCollection);
                    if (isCollectionComparison == 0) {
                        int isObjectComparison = new Boolean(o2IsObject).compareTo(o1IsObject);
                        if (isObjectComparison == 0) {
                            // Optional field bindings last
                            SparqlFragment f1 = fieldSparqlMap.get(o1);
                            SparqlFragment f2 = fieldSparqlMap.get(o2);
                            // Boolean false orders before true, so mandatory fragments come before
                            // optional ones with the same rank.
                            int optionalFirstComparison = new Boolean(f1.isOptional())
                                    .compareTo(f2.isOptional());
                            if (optionalFirstComparison == 0) {
                                return o1.compareTo(o2);
                            }
                            return optionalFirstComparison;
                        }
                        return isObjectComparison;
                    }
                    return isCollectionComparison;
                }
                return isLinkObjectComparison;
            }
        });

        // Each sorted key is emitted in turn; keys that belong to other objects are filtered out
        // inside the generate methods.
        for (String field : fields) {
            if (object.equals("L1") && field.equals("L1")) { //$NON-NLS-1$ //$NON-NLS-2$
                // e.g. oslc_rm:ChangeRequestType:CR>dcterms:title=*DOORS*
                continue;
            }
            genField(context, where, level1Object, object, fieldSparqlMap, filterFieldSparqlMap,
                    sparqlFragOrdering, field, sparql);
        }

        // The object is marked only after its fragments are written, so link ends generated
        // recursively during this call are added to the set before it.
        visited.add(object);

        if (logger.isDebugEnabled()) {
            logger.debug(Messages.SparqlRqlVisitor_0 + object + Messages.SparqlRqlVisitor_19 + sparql);
            logger.debug(Messages.SparqlRqlVisitor_20 + object + Messages.SparqlRqlVisitor_21);
        }

        return sparql;
    }

    /**
     * Sends the fragment to mandatory or optional generation according to the optional flag set
     * when the fragment was built.
     */
    private void genField(Context context, WhereExpr where, String level1Object, String object,
            Map<String, SparqlFragment> fieldSparqlMap,
            Map<String, SparqlFragment> filterFieldSparqlMap,
            final Map<SparqlFragment, Integer> sparqlFragOrdering, String field, SparqlFragment sparql) {
        SparqlFragment fieldSparql = fieldSparqlMap.get(field);
        if (!fieldSparql.isOptional()) {
            // Mandatory field
            generateMandatoryField(object, field, fieldSparqlMap, filterFieldSparqlMap, sparql);
        } else {
            // Optional field
            generateOptionalField(context, where, level1Object, object, field, fieldSparqlMap,
                    filterFieldSparqlMap, sparql);
        }
    }

    /**
     * A mandatory fragment is written only when it belongs to this object, followed by any filters
     * keyed by the same field; fragments for other objects are skipped here.
     */
    private void generateMandatoryField(String object, String field,
            Map<String, SparqlFragment> fieldSparqlMap,
            Map<String, SparqlFragment> filterFieldSparqlMap, SparqlFragment sparql) {
        SparqlFragment fieldSparql = fieldSparqlMap.get(field);
        if (fieldSparql.isForObject(object)) {
            // Add mandatory bindings and related filters
            sparql.append(fieldSparql);
            generateFilters(filterFieldSparqlMap, object, field, sparql);
        }
    }

    /**
     * Wraps an optional fragment in OPTIONAL, expands link ends for the top-level object, and adds
     * the unbound test and the field's filters after the block.
     */
    private void generateOptionalField(Context context, WhereExpr where, String level1Object,
            String object, String field, Map<String, SparqlFragment> fieldSparqlMap,
            Map<String, SparqlFragment> filterFieldSparqlMap, SparqlFragment sparql) {

        SparqlFragment fieldSparql = fieldSparqlMap.get(field);
        
        // Link fragments are written only while the top-level object is processed; for any other
        // object this returns without output.
        if (!object.equals(level1Object) && fieldSparql.isForLink()) {
            return;
        }

        sparql.append("  OPTIONAL {\n"); //$NON-NLS-1$
        // Indented before appending so its lines sit one level inside the OPTIONAL braces.
        fieldSparql.indent();
        sparql.append(fieldSparql);
        // For a link from the top-level object, the ends that are not the top-level object are
        // generated inside the same OPTIONAL, so a missing link does not remove the top-level row.
        // The recursive call marks those ends visited, so visitWhere skips them later.
        if (object.equals(level1Object) && fieldSparql.isForLink()) {
            String from = fieldSparql.getFrom();
            String to = fieldSparql.getTo();
            if (!from.equals(level1Object)) {
                SparqlFragment sf = visitWhereObject(context, where, level1Object, from);
                sf.indent();
                sparql.append(sf);
            }
            if (!to.equals(level1Object)) {
                SparqlFragment sf = visitWhereObject(context, where, level1Object, to);
                sf.indent();
                sparql.append(sf);
            }
        }
        sparql.append("  }\n"); //$NON-NLS-1$
        // A not-bound fragment, such as a negated membership from visitMemberOp, gets
        // FILTER(!BOUND(?field)) after its OPTIONAL. Rows where the optional pattern matched are
        // removed; e.g. key C3 gives "FILTER (!BOUND(?C3)) .".
        if (fieldSparql.isNotBound()) {
            sparql.append("  FILTER (!BOUND(?"); //$NON-NLS-1$
            sparql.append(field);
            sparql.append(")) .\n"); //$NON-NLS-1$
        }
        // Filters come after the closing brace, so they test the variable as left by the OPTIONAL,
        // bound or not.
        generateFilters(filterFieldSparqlMap, object, field, sparql);
    }

    /**
     * Writes the filter fragment whose key equals the field and starts with the object name. Map
     * keys are unique, so at most one entry can match.
     */
    private void generateFilters(Map<String, SparqlFragment> filterFieldSparqlMap, String object,
            String field, SparqlFragment sparql) {
        for (Map.Entry<String, SparqlFragment> e : filterFieldSparqlMap.entrySet()) {
            String fld = e.getKey();
            if (fld.equals(field)) {
                SparqlFragment fSparql = e.getValue();
                if (fSparql.isFilter() && fld.startsWith(object)) {
                    sparql.append(fSparql);
                }
            }
        }
    }

    /**
     * Fills the two maps for one object: field fragments from its field values, then operator
     * fragments from the where clause. Each fragment is recorded in sparqlFragOrdering under a
     * rising counter.
     */
    private void generateWhereObjectFragments(Context context, WhereExpr where, String object,
            Map<String, SparqlFragment> fieldSparqlMap,
            Map<String, SparqlFragment> filterFieldSparqlMap,
            final Map<SparqlFragment, Integer> sparqlFragOrdering) {
        GenContext genContext = (GenContext) context;

        // Generate a field sparql fragment for each field in the object
        Env env = genContext.getEnv();
        // Longest names first, so a long path writes its shared prefix levels first and a shorter
        // field over that prefix later finds them marked generated in visitFieldValue.
        List<FieldValue> fields = sortLongestPathFirst(toFieldValues(object, env.vars()));

        // Build a map with a var suffix for each field
        Map<String, List<String>> fieldVarSuffixMap = new HashMap<String, List<String>>();
        // Every field gets the empty suffix; a multi-valued sort field also gets "_where". For
        // example, a multi-valued sort field keyword yields fragments keyed "keyword" and
        // "keyword_where".
        for (FieldValue field : fields) {
            List<String> varSuffixes = new ArrayList<String>();
            fieldVarSuffixMap.put(field.getName(), varSuffixes);
            varSuffixes.add(EMPTY_VARSUFFIX);
            boolean mvField = this.typeModel.isMultiValued(context, field);
            boolean sortField = genContext.isSortField(field);

            // Optimisation: avoid generating an unnecessary extra field if it is a single valued
            // field
            if (mvField && sortField) {
                // For a single-valued field both variables would hold the same value, so the
                // second binding is left out.
                varSuffixes.add(WHERE_VARSUFFIX);
            }
        }

        // Generate field SPARQL fragments. Multi-valued sort properties get a ?x_where entry for
        // evaluating comparisons in the where clause and a ?x to be returned from the select.
        int order = 0;
        // Fields are taken from the front. setGenFields receives this same list, so
        // visitFieldValue can remove sibling fields it has already written, which shortens this
        // loop.
        while (fields.size() > 0) {
            FieldValue field = fields.remove(0);

            // For the rest of attribute field identification for the current field
            // excluding the current field
            genContext.setGenFields(fields);

            // One fragment per suffix. The suffix is set in the context only for the visit and
            // reset afterwards, so other visits default to the base variable.
            List<String> varSuffixes = fieldVarSuffixMap.get(field.getName());
            for (String varSuffix : varSuffixes) {
                genContext.setVarSuffix(varSuffix);
                SparqlFragment fieldValueSparql = (SparqlFragment) field.accept(context, this);
                fieldSparqlMap.put(fieldValueSparql.getField() + varSuffix, fieldValueSparql);
                sparqlFragOrdering.put(fieldValueSparql, order++);
                genContext.setVarSuffix(EMPTY_VARSUFFIX);
            }
        }

        // Generate SPARQL fragments for all other where clause expressions in this object,
        // e.g. name="*Foo*"
        if (genContext.generateWithOps()) {
            // Every where-clause operator is visited for each object; fragments keyed to other
            // objects are dropped later by the object and key checks in the generate methods.
            for (Op op : where.getOps()) {
                // Find fields on this object that use var suffixes
                boolean whereSuffix = hasVarSuffix(fieldVarSuffixMap, op, WHERE_VARSUFFIX);
                // A comparison on a field that has a "_where" binding is generated against that
                // variable, so filtering a multi-valued sort field does not remove the values it
                // returns for ordering.
                if (whereSuffix) {
                    genContext.setVarSuffix(WHERE_VARSUFFIX);
                }

                SparqlFragment opSparql = (SparqlFragment) op.accept(context, this);
                // The key matches the field fragment key built above, so the operator can be
                // merged with its field's fragment.
                String fragName = opSparql.getField() + (whereSuffix ? WHERE_VARSUFFIX : ""); //$NON-NLS-1$

                genContext.setVarSuffix(EMPTY_VARSUFFIX);
                // FILTER fragments go to the filter map and other operator fragments, such as
                // membership or type triples, go to the field map. A fragment already under the
                // same key is combined with the new one.
                Map<String, SparqlFragment> fragMap = opSparql.isFilter() ? filterFieldSparqlMap
                        : fieldSparqlMap;
                SparqlFragment fieldSparql = fragMap.get(fragName);
                if (fieldSparql != null) {
                    opSparql = fieldSparql.combine(opSparql);
                }

                // Fragments with no field name, such as the empty fragment returned for a text
                // match or an empty in() list, are dropped.
                if (opSparql.getField() != null) {
                    fragMap.put(fragName, opSparql);
                    sparqlFragOrdering.put(opSparql, order++);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            for (Map.Entry<String, SparqlFragment> entry : fieldSparqlMap.entrySet()) {
                SparqlFragment fieldSparql = entry.getValue();
                logger.debug(fieldSparql);
            }
        }
    }

    /**
     * Collections.sort is stable, so names of equal length keep their environment order; e.g. a
     * three-part path sorts before a two-part path that shares its start.
     */
    private List<FieldValue> sortLongestPathFirst(Collection<FieldValue> values) {
        // Sort fields by name length, longest first
        List<FieldValue> sorted = new ArrayList<FieldValue>(values);
        Collections.sort(sorted, new Comparator<FieldValue>() {
            @Override
            public int compare(FieldValue arg0, FieldValue arg1) {
                return new Integer(arg1.getName().length()).compareTo(new Integer(arg0.getName()
                        .length()));
            }
        });
        return sorted;

    }

    /**
     * Only generic comparisons and in() lists can use a suffixed variable; any other operator, or
     * a field with no suffix list, returns false.
     */
    private boolean hasVarSuffix(Map<String, List<String>> fieldVarSuffixMap, Op op,
            String varSuffix) {
        if (op instanceof GenericOp || op instanceof InOp) {
            FieldValue fv = op.getE1AsField();
            if (fv != null) {
                List<String> varSuffixes = fieldVarSuffixMap.get(fv.getName());
                if (varSuffixes != null && varSuffixes.contains(varSuffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the variables whose value is a FieldValue on the given object, marked for generation,
     * and not excluded by canExcludeFieldVisit.
     */
    private List<FieldValue> toFieldValues(String object, Collection<Var> vars) {
        List<FieldValue> filtered = new ArrayList<FieldValue>();
        for (Var var : vars) {
            if (!canExcludeFieldVisit(var)) {
                Value value = var.getValue();
                if (value instanceof FieldValue) {
                    FieldValue fieldValue = (FieldValue) value;
                    if (object.equals(fieldValue.getObject())) {
                        if (fieldValue.isGenerate()) {
                            filtered.add(fieldValue);
                        }
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * For example, a separately fetched variable with use count 2 and select use count 2 is
     * excluded; with use count 3 and select use count 2 it is also used in the where clause and is
     * kept.
     */
    private boolean canExcludeFieldVisit(Var var) {
        // If a field is only ever fetched for the select statement
        // (and *not* the where clause, e.g. where dcterms:title>1)
        // we can handle this with a separate fetch mechanism so
        // we don't need to visit this field in the where clause.
        // Using this approach means that changes to the where
        // clause do not trickle into the select statement which
        // can cause problems with TopLevelResourceOptimisationVisitor
        boolean separatelyFetched = var.isSeparateFetch();
        boolean usedOnlyInSelect = (var.getUseCount() == var.getSelectUseCount());
        if (separatelyFetched && usedOnlyInSelect) {
            return true;
        }
        return false;
    }

    /**
     * Literal visitors quote the value's string form and add an XSD datatype, e.g. integer 5
     * becomes "5"^^xsd:int.
     */
    @Override
    public SparqlFragment visitIntegerValue(Context context, IntegerValue integerValue) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + integerValue + "\"^^xsd:int"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    /**
     * Float values become xsd:decimal, which is also how the tolerance bounds from generateBetween
     * appear, e.g. "0.999990"^^xsd:decimal.
     */
    @Override
    public SparqlFragment visitFloatValue(Context context, FloatValue floatValue) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + floatValue + "\"^^xsd:decimal"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    @Override
    public SparqlFragment visitStringValue(Context context, StringValue stringValue) {
        return new SparqlFragment(stringValue.toString(true));
    }

    @Override
    public Object visitBooleanValue(Context context, BooleanValue booleanValue) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + booleanValue.toString() + "\"^^xsd:boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    @Override
    public Object visitTimeValue(Context context, TimeValue timeValue) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + timeValue.toString() + "\"^^xsd:time"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    @Override
    public Object visitDurationValue(Context context, DurationValue durationValue) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + durationValue.toString() + "\"^^xsd:duration"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    @Override
    public SparqlFragment visitDateTimeValue(Context context, DateTimeValue dateTime) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + dateTime.toString() + "\"^^xsd:dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    @Override
    public Object visitDateValue(Context context, DateValue dateValue) {
        SparqlFragment sparql = new SparqlFragment();
        sparql.append("\"" + dateValue.toString() + "\"^^xsd:date"); //$NON-NLS-1$ //$NON-NLS-2$
        return sparql;
    }

    /**
     * Emits nothing; the parameter block's defaults were already applied in visitRqlQuery.
     */
    @Override
    public SparqlFragment visitParamBlock(Context context, ParamBlockExpr paramBlock) {
        return new SparqlFragment();
    }

    /**
     * Generates the triples for one field. A bare object gives only its type triple. A path gives
     * one level per part: the first level is mandatory, deeper ones are nested OPTIONAL blocks,
     * and siblings that share a path prefix are written at the same level.
     */
    @Override
    public SparqlFragment visitFieldValue(Context context, FieldValue fieldValue) {
        GenContext genContext = (GenContext) context;
        SparqlFragment sparql = new SparqlFragment();

        String fieldName = fieldValue.getName();
        sparql.setField(fieldName);
        String object = fieldValue.getObject();
        String indent = "  "; //$NON-NLS-1$
        // The optional flag is copied so genField later chooses between mandatory output and an
        // OPTIONAL block.
        sparql.setOptional(fieldValue.isOptional());
        String topLevelObject = genContext.getEnv().getTopLevelObject();
        // Fields of the top-level object add its resource context constraint unless the query
        // spans projects.
        if (object != null && object.equals(topLevelObject)) {
            String resourceContext = genContext.getResourceContext();
            if (!genContext.isCrossProject()) {
                sparql.append("  ?" + object //$NON-NLS-1$
                        + " jfs:resourceContext <" + resourceContext + "> .\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // Generate where object (e.g. ?R1 rdf:type rrdt:Project1 .)
        boolean isObject = fieldValue.getField() == null;
        // A bare object with no field gives its rdf:type triple. An unconstrained linked object
        // leaves even that out, so any resource can bind to it.
        if (isObject) {
            if (object != null) {
                boolean unconstrainedLinkedObject = fieldValue.isUnconstrainedLinkedObject();
                if (!unconstrainedLinkedObject) {
                    sparql.append(indent + "?" + object + " rdf:type " + objType(object) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + " .\n"); //$NON-NLS-1$
                }
            }
            return sparql;
        }

        // Generate typed path/attribute
        String appliesToObjectType = fieldValue.getType();
        // A field typed with an object type means the % operator was used, which is rejected.
        if (appliesToObjectType != null) {
            throw new RuntimeException("The % operator is no longer supported"); //$NON-NLS-1$
        }

        // The live list of fields still to be generated for this object; sibling fields written
        // here are removed from it.
        List<FieldValue> genFields = genContext.getGenFields();

        // Generate each part of the path
        int level = 0;
        // Example for parts p1, p2 on R1. First, path "<p1>" writes mandatory triples from ?R1,
        // and object becomes that path's variable. Second, path "<p1>.<p2>" opens OPTIONAL, writes
        // triples from that variable, and one closing brace follows the loop.
        int i = 0;
        StringBuilder path = new StringBuilder();
        List<FieldValue> fieldParts = fieldValue.getFieldParts();
        for (FieldValue fv : fieldParts) {
            if (i > 0) {
                path.append("."); //$NON-NLS-1$
            }
            path.append("<" + fv.getField() + ">"); //$NON-NLS-1$ //$NON-NLS-2$

            // Field value for the path up to and including the current part
            FieldValue fieldPath = new FieldValue(fieldValue.getModel());
            // The prefix field copies the object and constrained value so that getValueVariable
            // and isGenerated treat it like a field declared with that path.
            fieldPath.setObject(fieldValue.getObject());
            fieldPath.setField(path.toString());
            fieldPath.setConstrainedValue(fieldValue.getConstrainedValue());

            String varSuffix = genContext.getVarSuffix();
            // Prefixes already written with the same suffix stop generation, and the fragment is
            // returned as built so far; the suffix is part of the check, so "_where" bindings are
            // generated separately.
            boolean alreadyGenerated = isGenerated(fieldPath, varSuffix);

            if (alreadyGenerated) {
                return sparql;
            }

            // Constrained values only apply to the value at the leaf of the tree
            boolean isLast = (i == fieldParts.size() - 1);
            // Only the leaf part carries the full field with its constrained value; intermediate
            // parts use the plain part.
            FieldValue fieldForValue;
            if (isLast) {
                fieldForValue = fieldValue;
            } else {
                fieldForValue = fv;
            }

            // The first level is mandatory, other levels are optional
            if (level > 0) {
                // Levels below the first are optional, so a resource with no intermediate value
                // still matches.
                sparql.append(indent + "OPTIONAL {\n"); //$NON-NLS-1$
            }
            visitFieldPart(context, level, object, fieldForValue, fieldName, fieldPath, fv, indent,
                    sparql);

            // Find fields that share the same path apart from the last part and add
            // those into the same object reference
            for (FieldValue otherFv : new ArrayList<FieldValue>(genFields)) {
                // Another remaining field whose path differs only in its last part is written at
                // this level from the same subject variable, then removed so it is not generated
                // again. A copy is iterated because the list changes in the loop.
                if (otherFv.getFieldParts().size() > 1) { // Skip if just a simple generic field, e.g. dcterms:title|_where
                    FieldValue pathWithoutLast = fieldPath.getFieldWithoutLastPart();
                    FieldValue otherPathWithoutLast = otherFv.getFieldWithoutLastPart();
                    if (otherPathWithoutLast.equals(pathWithoutLast)) {
                        String otherName = otherFv.getName();
                        FieldValue otherFvLast = otherFv.getLastPart();
                        visitFieldPart(context, level, object, otherFv, otherName, otherFv,
                                otherFvLast, indent, sparql);
                        genFields.remove(otherFv);
                    }
                }
            }

            // Marked after the triples are written, so a later field sharing this prefix stops at
            // this level.
            markGenerated(fieldPath, varSuffix);

            level++;
            // The next level's subject is this prefix's value variable; getValueVariable returns
            // it with a leading '?', which is stripped because object names are stored without it.
            object = getValueVariable(genContext, fieldPath);
            object = object.substring(1); // Remove '?'

            ++i;
            indent += "  "; //$NON-NLS-1$
        }
        // One closing brace for each OPTIONAL opened, which is one fewer than the number of parts.
        for (int n = 0; n < fieldParts.size() - 1; n++) {
            sparql.append(indent + "}\n"); //$NON-NLS-1$
        }
        return sparql;
    }

    /**
     * Writes the triples for one path step from ?object: a reified link pattern for link
     * attributes, or a property triple with optional type, resource context and underlying-value
     * triples for other attributes.
     */
    private void visitFieldPart(Context context, int level, String object, FieldValue valueField,
            String fieldName, FieldValue fieldPath, FieldValue fieldValue, String indent,
            SparqlFragment sparql) {
        GenContext genContext = (GenContext) context;
        String objVar = "?" + object; //$NON-NLS-1$
        AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(fieldValue, context);
        // The direction pseudo-property is only read while link patterns are built, so no triple
        // is written for it.
        if (fieldValue.getField().equals(RRMViews.dir.getURI())) {
            // Direction property for a link (needed during link visiting) rather than an actual
            // property
            return;
        }
        // Link attributes are matched as reified link resources rather than direct properties, and
        // the context records that the query uses links.
        if (ad.isLinkType()) {
            genContext.setHasLink(true);
            // Handle links separately from properties
            String link = varGen.genVar("L"); //$NON-NLS-1$
            // A graph id prefix is used only when graph optimisation is on, otherwise the empty
            // string. It is stored under the link variable name, and doVisitOpStart looks graphs
            // up by field name.
            String graph = SparqlOptimiser.graphOptimisationEnabled ? varGen.generateGraphId(link)
                    + " " : ""; //$NON-NLS-1$ //$NON-NLS-2$
            genContext.setGraph(link, graph);

            /*
             * Out-link:
             * ?L rdf:subject ?obj .
             * ?L rdf:predicate <linkType> .
             * ?L rdf:object ?value .
             * ?L rdf:type rm:Link .
             * In-link: as above with rdf:subject and rdf:object swapped.
             * Well-known link types resolve the predicate through owl:sameAs.
             */
            SparqlFragment linkPredicateSparql = new SparqlFragment();
            // Well-known link types match the predicate through a fresh variable that is
            // owl:sameAs the attribute URL instead of the URL itself.
            if (ad.isWellKnown()) {
                // We need to use owl:sameAs to determine the link predicate
                String predVar = varGen.genVar("P"); //$NON-NLS-1$
                linkPredicateSparql.append(indent + graph + " ?" + link + " rdf:predicate ?" + predVar //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + ".\n"); //$NON-NLS-1$
                linkPredicateSparql.append(indent + "?" + predVar + " owl:sameAs " + "<" + ad.getUrl() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + "> .\n"); //$NON-NLS-1$
            } else {
                linkPredicateSparql.append(indent + graph + " ?" + link + " rdf:predicate " + "<" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + ad.getUrl() + "> .\n"); //$NON-NLS-1$
            }
            // The suffix "in" or "out" fixes the direction. "out" puts the object as rdf:subject
            // and the value as rdf:object; "in" swaps them.
            String suffix = ad.getSuffix();
            boolean incomingLink = "in".equals(suffix); //$NON-NLS-1$
            boolean outgoingLink = "out".equals(suffix); //$NON-NLS-1$
            if (outgoingLink) {
                sparql.append(indent + graph + " ?" + link + " rdf:subject ?" + object + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                sparql.append(linkPredicateSparql);
                sparql.append(indent
                        + graph
                        + " ?"
                        + link
                        + " rdf:object " + getValueVariable(genContext, fieldPath) + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                sparql.append(indent + graph + " ?" + link + " rdf:type rm:Link" + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else if (incomingLink) {
                sparql.append(indent + graph + " ?" + link + " rdf:object ?" + object + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                sparql.append(linkPredicateSparql);
                sparql.append(indent
                        + graph
                        + " ?"
                        + link
                        + " rdf:subject " + getValueVariable(genContext, fieldPath) + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                sparql.append(indent + graph + " ?" + link + " rdf:type rm:Link" + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else {
                // With no direction both ends are variables. The first uses the variable for this
                // path extended by the direction property, so the direction found is available to
                // the query.
                FieldValue dirFieldValue = new FieldValue();
                dirFieldValue.setObject(fieldPath.getObject());
                dirFieldValue.setName(fieldPath.getName() + ".<" + RRMViews.dir.getURI() + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                String linkSubObj1Var = getValueVariable(genContext, dirFieldValue);
                String linkSubObj2Var = "?" + link + "_subObj2"; //$NON-NLS-1$ //$NON-NLS-2$
                // For example, link variable L3 gives the pattern "?L3 <dirVar> ?object" and "?L3
                // ?L3_subObj2 <value>", and the FILTER below allows only the pairs (subject,
                // object) and (object, subject).
                sparql.append(indent + graph + " ?" + link + " " + linkSubObj1Var + " ?" + object + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                sparql.append(linkPredicateSparql);
                sparql.append(indent + graph + " ?" + link + " " + linkSubObj2Var + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + getValueVariable(genContext, fieldPath) + " .\n"); //$NON-NLS-1$
                sparql.append(indent + graph + " ?" + link + " rdf:type rm:Link" + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // The link subject and object properties have to be constrained to direction
                sparql.append(indent
                        + graph
                        + " FILTER((" + linkSubObj1Var + " = rdf:subject && " + linkSubObj2Var //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        + " = rdf:object) || " //$NON-NLS-1$
                        + "(" + linkSubObj1Var + " = rdf:object && " + linkSubObj2Var + " = rdf:subject))\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            }
            // Recorded so later handling knows this path was generated as a link.
            setLinkFieldGenerated(fieldPath);
            return;
        }

        // The predicate from the value node to its underlying value, for enumerations and similar
        // types; null when there is none.
        String valuePred = getUnderlyingValuePredicate(fieldValue, context);
        // Attributes with no physical property, such as collection membership, use the derived
        // predicate in prefix form, passed through mapPredicate.
        if (!ad.isPhysicalAttributeDefinition()) {
            // Member of resource, e.g. DCCollection doesn't have a physical member attribute, but a
            // ?C member ?m can be derived
            sparql.append(indent + "?" + object + " " + mapPredicate(ViewNs.toPrefixForm(ad.getUrl())) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + getValueVariable(genContext, valueField) + " .\n"); //$NON-NLS-1$
        } else {
            // The attribute definition is attached to the value variable so later steps can find
            // its type.
            if (ad.getType() != null) {
                // Enums, people etc
                varGen.setAttributeDefinition(getValueVariable(genContext, valueField), ad);
            }

            String matchingProperty = "<" + ad.getUrl() + ">"; //$NON-NLS-1$ //$NON-NLS-2$

            // Base attribute or link type, e.g. ?R1 <jfs:name> ?jfs_name .
            sparql.append(indent + objVar + " " + mapPredicate(matchingProperty) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + getValueVariable(genContext, valueField) + " .\n"); //$NON-NLS-1$

            // At the first level the subject's type is also asserted, which narrows the triples
            // the store has to scan.
            if (level == 0) {
                // Optimisation
                sparql.append(indent + objVar + " " + "rdf:type" + " " + objType(objVar) + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }

        if (level == 0 && !genContext.isCrossProject()) {
            // FIXME: We only really need this constraint on the top level resource,
            // as it implicitly carries to attributes that are hung off it
            sparql.append(indent + objVar + " " + "jfs:resourceContext" + " <" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + genContext.getResourceContext() + "> .\n"); //$NON-NLS-1$
        }

        // Enum or other type
        if (valuePred != null) {
            // Links the value variable to its underlying value variable, so comparisons and sorts
            // can use the underlying value.
            sparql.append(indent + getValueVariable(genContext, valueField) + " " //$NON-NLS-1$
                    + mapPredicate(valuePred) + " " + getUnderlyingValueVariable(context, valueField) //$NON-NLS-1$
                    + " .\n"); //$NON-NLS-1$
        }
    }

    /**
     * Maps the oslc_rm "uses" predicate, in prefixed or full-URL form, to the collection artifact
     * property. Any other predicate, including null, is returned unchanged.
     */
    private String mapPredicate(String predicate) {
        // Map oslc_rm:uses to the collection artifact property
        // predicate can be null
        String uses = "uses"; //$NON-NLS-1$
        if (predicate != null && (predicate.equals(XmlNamespaces.OSLC_RM.getPrefix() + ":" + uses) || //$NON-NLS-1$
                predicate.equals(XmlNamespaces.OSLC_RM.getURL() + uses))) {
            predicate = XmlNamespaces.RRMCollection.getPrefix() + ":artifact"; //$NON-NLS-1$
        }
        return predicate;
    }

    /**
     * For a bare object, negation adds FILTER(!BOUND(?object)) next to its type triple, and a
     * positive test gives only the type triple. For a field, only negation gives output; a
     * positive test gives an empty fragment carrying the field name.
     */
    @Override
    public Object visitExistsOp(Context context, ExistsOp op) {
        FieldValue field = op.getE1AsField();
        SparqlFragment sparql = new SparqlFragment();
        String object = field.getObject();
        boolean isObject = field.getField() == null;
        sparql.setField(field.getName());
        if (isObject && object != null) {
            if (op.isNot()) {
                sparql.setFilter(true);
                sparql.append("  FILTER ("); //$NON-NLS-1$
                sparql.append("!BOUND("); //$NON-NLS-1$
                sparql.append("?" + object); //$NON-NLS-1$
                sparql.append("))\n"); //$NON-NLS-1$
            }
            sparql.append("    ?" + object + " rdf:type " + objType(object) + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            if (op.isNot()) {
                sparql.setFilter(true);
                sparql.append("  FILTER ("); //$NON-NLS-1$
                sparql.append("!BOUND("); //$NON-NLS-1$
                sparql.append(getValueVariable(context, field));
                sparql.append("))\n"); //$NON-NLS-1$
            }

        }
        return sparql;
    }

    /**
     * Writes one comparison wrapped by doVisitOpStart and doVisitOpEnd. Float equality and
     * inequality become tolerance ranges.
     */
    @Override
    public SparqlFragment visitGenericOp(Context context, GenericOp op) {
        String opSparql = op.getOp();

        // Negation is pushed into the operator through notOp; e.g. not(x > 3) becomes x <= 3.
        if (op.isNot()) {
            opSparql = notOp(opSparql);
        }
        // Inequality is made optional so doVisitOpStart also accepts rows where the field has no
        // value.
        if ("!=".equals(opSparql)) { //$NON-NLS-1$
            op.setOptional(true);
        }

        boolean isEquality = "=".equals(opSparql) || "!=".equals(opSparql);
        
        GenContext genContext = (GenContext) context;
        SparqlFragment sparql = new SparqlFragment();

        doVisitOpStart(context, op, sparql);

        FieldValue field = op.getE1AsField();
        Value e2 = Value.create(context, op.getModel(), op.getE2());
        // Equality with a float becomes a range. For = 1.0, diff is 1e-05, so the test is lhs >=
        // 0.999990 && lhs < 1.000010; for != it is lhs < 0.999990 || lhs >= 1.000010.
        if (isEquality && e2 instanceof FloatValue) {
            // Use an epsilon between comparison for equality/inequality as
            // Float comparison (e.g. where oslc_rq:alpha_key_words = 1.0)
            // can fail due to issues with floating point representation
            Double floatValue = SafeParseDouble.parseDouble(e2.toString());
            SparqlFragment betweenSparql = generateBetween(context, op.getE1AsField(), floatValue, "!=".equals(opSparql));
            sparql.append(betweenSparql);
        } else {
            String lhs;
            // With the flag off, both the left side and an enum URI on the right are used as
            // values themselves, not their underlying values. The flag stays off until the right
            // side is rendered and is reset to true afterwards.
            if (isEquality) {
                // Compare against the enum value itself rather than its underlying value
                genContext.setUseUnderlyingEnumValue(false);
                lhs = getValueVariable(genContext, field);
            } else {
                // Ordering comparisons use the variable chosen by
                // getValueOrUnderlyingValueVariable.
                lhs = getValueOrUnderlyingValueVariable(field, context);
            }
            sparql.append(castIfString(lhs));
            sparql.append(" "); //$NON-NLS-1$
            sparql.append(opSparql);
            sparql.append(" "); //$NON-NLS-1$
            String rhs = e2.accept(context, this).toString();
            sparql.append(rhs);
            genContext.setUseUnderlyingEnumValue(true);
        }

        doVisitOpEnd(context, op, sparql);
        return sparql;
    }

    /**
     * Range test inside the usual filter wrapper. Both bounds are built with the field's model,
     * and negation selects values outside the range.
     */
    @Override
    public SparqlFragment visitBetweenOp(Context context, BetweenOp op) {
        SparqlFragment sparql = new SparqlFragment();
        
        doVisitOpStart(context, op, sparql);
        
        FieldValue field = op.getE1AsField();
        Value lower = Value.create(context, field.getModel(), op.getLower());
        Value upper = Value.create(context, field.getModel(), op.getUpper());
        sparql.append(generateBetween(context, field, lower, upper, op.isNot()));
        
        doVisitOpEnd(context, op, sparql);
        
        return sparql;
    }

    /**
     * Tolerance is relative for large values and absolute below 1. For example, 2500 gives diff
     * 0.025 and bounds 2499.975000 and 2500.025000, and 0.5 gives diff 0.00001 and bounds 0.499990
     * and 0.500010.
     */
    private SparqlFragment generateBetween(Context context,  FieldValue field, Double floatValue, boolean not) {
        // Relative tolerance around the value
        double diff = 1e-05 * Math.max(Math.abs(floatValue), 1.0);
        DecimalFormat df = new DecimalFormat(FLOAT_DECIMAL_FORMAT, new DecimalFormatSymbols(Locale.ENGLISH));
        Value lower = new FloatValue(df.format(floatValue - diff));
        Value upper = new FloatValue(df.format(floatValue + diff));
        return generateBetween(context, field, lower, upper, not);
    }

    /**
     * The lower bound is inclusive and the upper bound exclusive; with not set the test is the
     * exact complement, below lower or at or above upper.
     */
    private SparqlFragment generateBetween(Context context,  FieldValue field, Value lower,
            Value upper, boolean not) {
        SparqlFragment sparql = new SparqlFragment();
        String lhs = getValueOrUnderlyingValueVariable(field, context);
        lhs = castIfString(lhs);
        if (not) {
            sparql.append(lhs);
            sparql.append(" < "); //$NON-NLS-1$
            sparql.append(lower.accept(context, this).toString());
            sparql.append(" || "); //$NON-NLS-1$
            sparql.append(lhs);
            sparql.append(" >= "); //$NON-NLS-1$
            sparql.append(upper.accept(context, this).toString());
        } else {
            sparql.append(lhs);
            sparql.append(" >= "); //$NON-NLS-1$
            sparql.append(lower.accept(context, this).toString());
            sparql.append(" && "); //$NON-NLS-1$
            sparql.append(lhs);
            sparql.append(" < "); //$NON-NLS-1$
            sparql.append(upper.accept(context, this).toString());
        }
        return sparql;
    }

    /* package */static String notOp(String op) {
        // Returns the logical complement of each comparison operator; any other operator throws
        // with the operator in the message.
        if (op.equals("=")) {
            return "!=";
        } else if (op.equals("!=")) {
            return "=";
        } else if (op.equals(">")) {
            return "<=";
        } else if (op.equals("<")) {
            return ">=";
        } else if (op.equals(">=")) {
            return "<";
        } else if (op.equals("<=")) {
            return ">";
        } else {
            throw new RuntimeException(Messages.SparqlRqlVisitor_99 + op);
        }
    }

    /**
     * Builds the artifact format test for the object named by e1. Each value is an ArtifactFormats
     * constant name or, when it contains "/", a MIME type. Format=collection alone becomes a
     * direct triple match; any other combination binds the format value (and the MIME type) and
     * tests them in a FILTER.
     */
    @Override
    public SparqlFragment visitFormatOp(Context context, FormatOp formatOp) {
        GenContext genContext = (GenContext) context;
        SparqlFragment sparql = new SparqlFragment();
        String e1 = formatOp.getE1AsString();
        sparql.setField(e1);
        String varName = e1.toString();
        // The variable must hold a field value; a null value throws with the variable name.
        Var var = ((GenContext) context).getEnv().getVar(varName);
        FieldValue varValue = (FieldValue) var.getValue();
        if (varValue == null) {
            throw new RuntimeException(Messages.SparqlRqlVisitor_100 + varName);
        }

        // The right-hand side is read as a map and flattened into a list of values.
        MapValue e2 = new MapValue(context, formatOp.getModel(), (Resource) formatOp.getE2());
        List<Value> values = e2.flatten();
        List<RRMType.ArtifactFormats> artifactFormats = new ArrayList<RRMType.ArtifactFormats>();
        List<String> mimeTypes = new ArrayList<String>();
        // Each rendered value must be a quoted literal, otherwise it throws; the quotes are then
        // stripped.
        for (Value value : values) {
            String v = value.accept(context, this).toString();
            if (!v.startsWith("\"") || !v.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new RuntimeException(Messages.SparqlRqlVisitor_104 + v);
            }
            v = v.substring(1, v.length() - 1);

            // Attempt to resolve as ArtifactFormat, otherwise
            // assume MIME type
            RRMType.ArtifactFormats af = null;
            // valueOf matches the exact constant name only; a value that matches no constant and
            // has no "/" is silently ignored.
            try {
                af = RRMType.ArtifactFormats.valueOf(v);
            } catch (IllegalArgumentException ex) {
                // Continue, no match
            }
            if (af != null) {
                artifactFormats.add(af);
            } else if (v.indexOf("/") >= 0) {
                // Assume MIME type
                mimeTypes.add(v);
            }
        }

        // The object is restricted to the current resource context unless the query spans
        // projects.
        String resourceContext = genContext.getResourceContext();
        // Top level resource context constraint
        if (!genContext.isCrossProject()) {
            sparql.append("  ?" + e1 + " jfs:resourceContext <" + resourceContext + "> .\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The property linking an artifact to its format node.
        String matchingProperty = getAttributeDefinitionUrl(RRMType.WellKnownTypes.ArtifactFormat.getNamespace(), context);

        // Look for format='collection'
        boolean searchForCollections = (artifactFormats.size() == 1 && artifactFormats.get(0)
                .equals(RRMType.ArtifactFormats.Collection) && mimeTypes.size() == 0 && !formatOp.isNot());
        // Only a single positive Collection format with no MIME types gets this form: the format
        // node's rdf:value must equal the collection literal, with no FILTER.
        if (searchForCollections) {
            String artifactFormatVar = varGen.genVar(varName + "_fv"); //$NON-NLS-1$
            sparql.append("   ?" + artifactFormatVar + " rdf:value \"" //$NON-NLS-1$ //$NON-NLS-2$
                    + RRMType.ArtifactFormats.Collection.getName() + "\"^^xsd:string .\n"); //$NON-NLS-1$

            String objVar = "?" + e1; //$NON-NLS-1$
            sparql.append("  " + objVar + " <" + matchingProperty + "> ?" + artifactFormatVar //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    + " .\n"); //$NON-NLS-1$
        } else {
            // Query: searching for other than format=collection
            String artifactFormatValueVar = null;
            // In every other case that lists formats or MIME types, or is negated, the format node
            // and its value are bound to fresh variables.
            if (artifactFormats.size() > 0 || formatOp.isNot() || mimeTypes.size() > 0) {
                String artifactFormatVar = varGen.genVar(varName + "_fv"); //$NON-NLS-1$
                // When negated, the format binding is optional, so resources with no format value
                // stay candidates.
                if (formatOp.isNot()) {
                    sparql.append("OPTIONAL {\n"); //$NON-NLS-1$
                }
                artifactFormatValueVar = varGen.genVar(varName + "_fvv"); //$NON-NLS-1$
                sparql.append("  ?" + e1 + " <" + matchingProperty + "> ?" + artifactFormatVar //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        + " . \n"); //$NON-NLS-1$
                sparql.append("  ?" + artifactFormatVar + " rdf:value ?" //$NON-NLS-1$ //$NON-NLS-2$
                        + artifactFormatValueVar + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$
                if (formatOp.isNot()) {
                    sparql.append("} .\n"); //$NON-NLS-1$
                }
            }
            String mimeTypeVar = null;
            if (mimeTypes.size() > 0) {
                mimeTypeVar = varGen.genVar(varName + "_mtv"); //$NON-NLS-1$
                // The MIME triple is mandatory only when the single listed format is the wrapper
                // resource and the test is not negated; otherwise it is optional.
                boolean optional = formatOp.isNot()
                        || !(artifactFormats.size() == 1 && artifactFormats.get(0).getName()
                                .equals(RRMType.ArtifactFormats.WrapperResource.getName()));
                if (optional) {
                    sparql.append("OPTIONAL {\n"); //$NON-NLS-1$
                }
                sparql.append("  ?" + e1 + " <http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType> ?" //$NON-NLS-1$ //$NON-NLS-2$
                        + mimeTypeVar + " .\n"); //$NON-NLS-1$
                if (optional) {
                    sparql.append("} .\n"); //$NON-NLS-1$
                }
            }

            // Positive tests join equalities with ||; negated tests join inequalities with &&. For
            // example, MIME type text/plain alone gives FILTER ((?fvv = "<wrapper>" && ?mtv =
            // "text/plain")) .
            if (artifactFormats.size() > 0 || mimeTypes.size() > 0) {
                String orOp = formatOp.isNot() ? " && " : " || ";
                String eqOp = formatOp.isNot() ? " != " : " = ";
                sparql.setFilter(true);
                sparql.append("  FILTER ("); //$NON-NLS-1$
                if (artifactFormats.size() > 0) {
                    if (artifactFormats.size() > 1) {
                        sparql.append("("); //$NON-NLS-1$
                    }
                    int i = 0;
                    for (RRMType.ArtifactFormats artifactFormat : artifactFormats) {
                        if (i++ > 0) {
                            sparql.append(orOp);
                        }
                        sparql.append("?" + artifactFormatValueVar + eqOp + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        sparql.append(artifactFormat.getName());
                        sparql.append("\"^^xsd:string"); //$NON-NLS-1$
                    }
                    if (artifactFormats.size() > 1) {
                        sparql.append(")"); //$NON-NLS-1$
                    }
                    if (mimeTypes.size() > 0 && artifactFormats.size() > 0) {
                        sparql.append(orOp);
                    }
                }
                // A MIME match also requires the format to be the wrapper resource, and the
                // negated form is the opposite: not a wrapper, or a different MIME type.
                if (mimeTypes.size() > 0) {
                    int i = 0;
                    sparql.append("("); //$NON-NLS-1$
                    if (formatOp.isNot()) {
                        sparql.append("?" + artifactFormatValueVar + " != \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                + RRMType.ArtifactFormats.WrapperResource.getName() + "\" || "); //$NON-NLS-1$
                    } else {
                        sparql.append("?" + artifactFormatValueVar + " = \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                + RRMType.ArtifactFormats.WrapperResource.getName() + "\" && "); //$NON-NLS-1$
                    }
                    if (mimeTypes.size() > 1) {
                        sparql.append("("); //$NON-NLS-1$
                    }
                    for (String mimeType : mimeTypes) {
                        if (i++ > 0) {
                            sparql.append(orOp);
                        }
                        sparql.append("?" + mimeTypeVar + eqOp + "\"" + mimeType + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    if (mimeTypes.size() > 1) {
                        sparql.append(")"); //$NON-NLS-1$
                    }
                    sparql.append(")"); //$NON-NLS-1$
                }
                sparql.append(") .\n"); //$NON-NLS-1$
            }
        }

        return sparql;
    }

    /**
     * Writes [!]regex(str(var), "pattern"[, flags]) inside the usual filter wrapper.
     */
    @Override
    public SparqlFragment visitMatchesOp(Context context, MatchesOp op) {
        SparqlFragment sparql = new SparqlFragment();

        // Text matches give an empty fragment with no field, which generateWhereObjectFragments
        // drops.
        if (op.isTextMatch()) {
            return sparql;
        }

        // A negated match is made optional, so rows with no value for the field also pass.
        if (op.isNot()) {
            op.setOptional(true);
        }
        
        doVisitOpStart(context, op, sparql);
        
        Value e2 = Value.create(context, op.getModel(), op.getE2());

        FieldValue field = op.getE1AsField();
        // A regular expression needs a field value, so a bare object throws.
        if (field.getField() == null) {
            throw new RuntimeException("Cannot perform a regular expression search on "
                    + field);
        }

        if (op.isNot()) {
            sparql.append("!");
        }
        // str() turns IRIs and typed literals into plain strings so regex can be applied to them.
        sparql.append("regex(str("); //$NON-NLS-1$
        sparql.append(getValueVariable(context, field));
        sparql.append("), "); //$NON-NLS-1$

        // The pattern is escaped to fit inside a double-quoted literal; flags are appended as
        // given.
        sparql.append("\"" + escapeStringLiteral(e2.toString()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        String flags = op.getFlags();
        if (flags != null) {
            sparql.append(", "); //$NON-NLS-1$
            sparql.append(flags);
        }
        sparql.append(")"); //$NON-NLS-1$
        
        doVisitOpEnd(context, op, sparql);
        
        return sparql;
    }

    /**
     * Escapes backslash, both quote characters, newline, carriage return and tab for a SPARQL
     * string literal. For example, a"b\c becomes a\"b\\c, and a regex escape \d becomes \\d, which
     * the literal parser reads back as \d.
     */
    private static String escapeStringLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\\\"); //$NON-NLS-1$
                break;
            case '"':
                sb.append("\\\""); //$NON-NLS-1$
                break;
            case '\'':
                sb.append("\\'"); //$NON-NLS-1$
                break;
            case '\n':
                sb.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                sb.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                sb.append("\\t"); //$NON-NLS-1$
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Handles in() and all() lists. An empty list gives an empty fragment with no field, which is
     * dropped later.
     */
    @Override
    public SparqlFragment visitInOp(Context context, InOp op) {
        GenContext genContext = (GenContext) context;
        SparqlFragment sparql = new SparqlFragment();
        boolean not = op.isNot();
        FieldValue field = op.getE1AsField();

        MapValue e2 = new MapValue(context, op.getModel(), (Resource) op.getE2());
        if (!e2.isEmpty()) {
            // all() needs an attribute with no physical property, otherwise it throws. Each value
            // adds a triple from the top-level object, so every value must be present.
            if (op.isAll()) {
                // ==> all()
                sparql.setField(field.getName());

                List<Value> values = e2.flatten();
                AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(field, context);
                if (!ad.isPhysicalAttributeDefinition()) {
                    String property = ViewNs.toPrefixForm(ad.getUrl());

                    // Negated all() binds each value through a fresh variable with an equality
                    // filter, then adds one filter that passes when any of those variables is
                    // unbound.
                    if (not) {
                        List<String> valueVars = new ArrayList<String>();
                        for (Value value : values) {
                            String v = value.accept(context, this).toString();
                            String valueVar = varGen.genVar("nv"); //$NON-NLS-1$
                            valueVars.add(valueVar);
                            sparql.append("  ?" //$NON-NLS-1$
                                    + genContext.getEnv().getTopLevelObject() + " " + property //$NON-NLS-1$
                                    + " ?" + valueVar + " . \n"); //$NON-NLS-1$ //$NON-NLS-2$
                            sparql.append("  FILTER (?" + valueVar + " = " + v //$NON-NLS-1$ //$NON-NLS-2$
                                    + ") .\n"); //$NON-NLS-1$
                        }
                        sparql.append("  <<<<  FILTER ("); //$NON-NLS-1$
                        int i = 0;
                        for (String vv : valueVars) {
                            if (i++ != 0) {
                                sparql.append(" || "); //$NON-NLS-1$
                            }
                            sparql.append("!BOUND(?" + vv + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        sparql.append(") .\n"); //$NON-NLS-1$
                    } else {
                        for (Value value : values) {
                            String v = value.accept(context, this).toString();
                            sparql.append("  ?" //$NON-NLS-1$
                                    + genContext.getEnv().getTopLevelObject() + " " + property + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    + v + " . \n"); //$NON-NLS-1$
                        }
                    }
                } else {
                    throw new RuntimeException(Messages.SparqlRqlVisitor_152);
                }
            } else {
                // ==> in()
                List<Value> values = e2.flatten();
                // in() compares the field's value variable with each listed value.
                String var = getValueVariable(genContext, field);

                // Negated in() is marked optional and writes the equality disjunction followed by
                // a separate !BOUND filter line on the same variable.
                if (not) {
                    sparql.append("  FILTER ("); //$NON-NLS-1$
                    sparql.setField(field.getName());
                    op.setOptional(true);
                    int n = 0;
                    for (Value value : values) {
                        if (n++ != 0) {
                            sparql.append(" || "); //$NON-NLS-1$
                        }
                        // Float values use the tolerance range instead of =; e.g. 2.0 becomes (lhs
                        // >= 1.999980 && lhs < 2.000020).
                        if (value instanceof FloatValue) {
                            sparql.append("(");
                            sparql.append(generateBetween(context, field, SafeParseDouble.parseDouble(value.toString()), false));
                            sparql.append(")");
                        } else {
                            sparql.append(castIfString(var));
                            sparql.append(" = "); //$NON-NLS-1$
                            // Enum URIs in the list are compared as URIs; the flag is restored
                            // once, after all values are written.
                            genContext.setUseUnderlyingEnumValue(false);
                            String v = value.accept(context, this).toString();
                            sparql.append(v);
                        }
                    }
                    sparql.append(") .\n"); //$NON-NLS-1$
                    sparql.append("  <<<<  FILTER(!BOUND(" + var + ")) .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                } else {
                    // For example, in("a","b") on a mandatory field gives "FILTER (" + <var> = "a"
                    // || <var> = "b" + ") ." once castIfString is applied to the variable.
                    doVisitOpStart(context, op, sparql);

                    int n = 0;
                    for (Value value : values) {
                        if (n++ != 0) {
                            sparql.append(" || "); //$NON-NLS-1$
                        }
                        if (value instanceof FloatValue) {
                            sparql.append("(");
                            sparql.append(generateBetween(context, field, SafeParseDouble.parseDouble(value.toString()), false));
                            sparql.append(")");
                        } else {
                            sparql.append(castIfString(var));
                            sparql.append(" = "); //$NON-NLS-1$
                            genContext.setUseUnderlyingEnumValue(false);
                            String v = value.accept(context, this).toString();
                            sparql.append(v);
                        }
                    }
                    
                    doVisitOpEnd(context, op, sparql);
                }
                genContext.setUseUnderlyingEnumValue(true);
            }
        }
        return sparql;
    }

    /**
     * Starts a FILTER fragment keyed by the operator's field, with the field's graph prefix when
     * one was registered.
     */
    private void doVisitOpStart(Context context, Op op, SparqlFragment sparql) {
        GenContext genContext = (GenContext) context;
        FieldValue field = op.getE1AsField();
        String fieldName = field.getName();
        sparql.setField(fieldName);

        sparql.setFilter(true);

        String graph = genContext.getGraph(fieldName);
        if (graph != null) {
            sparql.append(graph + " ");
        }

        sparql.append("  FILTER ("); //$NON-NLS-1$
        // For an optional operator or field, the test becomes !BOUND(v) || (BOUND(v) && (<test>)),
        // so rows without a value pass. doVisitOpEnd closes the two extra parentheses.
        if (op.isOptional() || field.isOptional()) {
            sparql.append("!BOUND("); //$NON-NLS-1$
            sparql.append(getValueVariable(genContext, field));
            sparql.append(") || "); //$NON-NLS-1$
            sparql.append("(BOUND(" + getValueVariable(genContext, field) + ") && ("); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        }
    }

    /**
     * Must be called with the same operator as doVisitOpStart and with its optional flag
     * unchanged, because the same test decides whether the extra parentheses are closed.
     */
    private void doVisitOpEnd(Context context, Op op, SparqlFragment sparql) {
        sparql.append(")"); //$NON-NLS-1$
        FieldValue field = op.getE1AsField();
        if (op.isOptional() || field.isOptional()) {
            // Close ||, BOUND &&
            sparql.append("))"); //$NON-NLS-1$
        }
        sparql.append(" .\n"); //$NON-NLS-1$
    }

    /**
     * Type test on the object named by e1. Link variables match their rdf:predicate and other
     * objects match rm:ofType. An empty value list gives a fragment holding only the field name.
     */
    @Override
    public SparqlFragment visitIsOp(Context context, IsOp isOp) {
        GenContext genContext = (GenContext) context;
        SparqlFragment sparql = new SparqlFragment();
        String e1 = isOp.getE1AsString();
        sparql.setField(e1);

        MapValue e2 = new MapValue(context, isOp.getModel(), (Resource) isOp.getE2());
        // The variable must hold a field value; a null value throws with its name.
        if (!e2.isEmpty()) {
            String varName = e1.toString();
            Var var = ((GenContext) context).getEnv().getVar(varName);
            FieldValue varValue = (FieldValue) var.getValue();
            if (varValue == null) {
                throw new RuntimeException(Messages.SparqlRqlVisitor_186 + varName);
            }
            String resourceContext = genContext.getResourceContext();
            if (!genContext.isCrossProject()) {
                sparql.append("  ?" + e1 + " jfs:resourceContext <" + resourceContext + "> .\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            List<Value> values = e2.flatten();               
            int n = 0;
            boolean not = isOp.isNot();
            // Negation or more than one value binds the type to a fresh variable and filters it.
            // For example, two types A and B give FILTER (?t = A || ?t = B), and negation gives ?t
            // != A && ?t != B.
            if (not || values.size() != 1) {
                String typeVar = varGen.genVar(varName + "_type_"); //$NON-NLS-1$
                if (varValue.isLink()) {
                    sparql.append("  ?" + e1 + " rdf:predicate ?" + typeVar + " .\n");
                } else {
                    sparql.append("  ?" + e1 + " rm:ofType ?" + typeVar + " .\n");
                }
                sparql.setFilter(true);
                sparql.append("  FILTER ("); //$NON-NLS-1$
                for (Value value : values) {
                    if (n != 0) {
                        if (not) {
                            sparql.append(" && ");
                        } else  {
                            sparql.append(" || ");
                        }
                    }
                    if (not) {
                        sparql.append("?" + typeVar + " != "); //$NON-NLS-1$
                    } else {
                        sparql.append("?" + typeVar + " = "); //$NON-NLS-1$
                    }
                    // Values are written through toString rather than visited, so enum
                    // substitution does not apply here.
                    sparql.append(value);
                    ++n;
                }
                sparql.append(")");
            } else {
                // One positive value is matched directly in the triple, with no FILTER.
                Value value = values.get(0);
                if (varValue.isLink()) {
                    sparql.append("  ?" + e1 + " rdf:predicate ");
                } else {
                    sparql.append("  ?" + e1 + " rm:ofType ");
                }
                sparql.append(value);
            }
            sparql.append(" .\n");
        }
        return sparql;
    }

    /**
     * Records that the query uses links before passing generation to the link generator.
     */
    @Override
    public SparqlFragment visitLinksOp(Context context, LinksOp linksOp) {
        GenContext genContext = (GenContext) context;
        genContext.setHasLink(true);
        return linkSparqlGenerator.generate(context, linksOp);
    }

    @Override
    public Object visitIfThen(Context context, IfThenOp ifThen) {
        return null;
    }

    @Override
    public Object visitLinkOption(Context context, LinkOption option) {
        return null;
    }

    /**
     * A positive test adds the triple "<collection> artifact ?object" keyed by the object. A
     * negated test builds an optional, not-bound fragment on a fresh collection variable, so
     * generateOptionalField wraps it in OPTIONAL and filters out rows where it matched.
     */
    @Override
    public SparqlFragment visitMemberOp(Context context, MemberOp memberOp) {
        SparqlFragment sparql = new SparqlFragment();

        boolean not = memberOp.isNot();
        String object = memberOp.getObject();
        UriValue collection = memberOp.getCollection();
        String artifactProperty = XmlNamespaces.RRMCollection.getPrefix() + ":"
                + RRMCollection.artifact.getLocalName();

        // The key is the fresh variable name, such as C3, which generateOptionalField reuses in
        // FILTER (!BOUND(?C3)).
        if (not) {
            sparql.setOptional(true);
            sparql.setNotBound(true);
            String collectionVar = varGen.genVar("C");
            sparql.setField(collectionVar);
            sparql.append("  ?" + collectionVar + " " + artifactProperty + " ?" + object + " .\n");
            sparql.append("  FILTER(?" + collectionVar + " = " + collection + ") .\n");
        } else {
            sparql.setField(object);
            sparql.append("  " + collection + " " + artifactProperty + " ?" + object + " .\n");
        }

        return sparql;
    }

    /**
     * Renders the values in their stored order, separated by commas.
     */
    @Override
    public SparqlFragment visitMapValue(Context context, MapValue mapValue) {
        SparqlFragment sparql = new SparqlFragment();

        int i = 0;
        for (Value value : mapValue.orderedValues()) {
            if (i++ != 0) {
                sparql.append(",");
            }
            sparql.append(value.accept(context, this).toString());
        }
        return sparql;
    }

    @Override
    public SparqlFragment visitOrderedFieldValue(Context context,
            OrderedFieldValue orderedFieldValue) {
        return new SparqlFragment();
    }

    @Override
    public SparqlFragment visitParam(Context context, Param param) {
        return new SparqlFragment();
    }

    /**
     * While the enum flag is on, an enum-type URI is replaced by the variable varGen holds for it
     * under the "ev" prefix; otherwise the URI's own string form is used.
     */
    @Override
    public Object visitUriValue(Context context, UriValue uriValue) {
        GenContext genContext = (GenContext) context;
        String uri = uriValue.getUri();
        if (genContext.getUseUnderlyingEnumValue() && typeModel.isEnumType(uri, context)) {
            // Replace the enum URI with the variable bound to its value
            String var = varGen.getVar("ev", uri);
            return new SparqlFragment("?" + var); //$NON-NLS-1$
        }
        return new SparqlFragment(uriValue.toString());
    }

    /**
     * Role values and the and, or and roles operators throw when a query containing them reaches
     * this visitor.
     */
    @Override
    public Object visitRoleValue(Context context, RoleValue roleValue) {
        throw new RuntimeException("Unsupported");
    }

    @Override
    public Object visitOrOp(Context context, OrOp orOp) {
        throw new RuntimeException("Unsupported");
    }

    @Override
    public Object visitAndOp(Context context, AndOp andOp) {
        throw new RuntimeException("Unsupported");
    }

    @Override
    public Object visitRolesOp(Context context, RolesOp rolesOp) {
        throw new RuntimeException("Unsupported");
    }

}
