/*
 * Translates a parsed RQL query into one SPARQL SELECT text by acting as the visitor for every RQL
 * expression, value and operator node, each visit returning a SparqlFragment. visitRqlQuery drives
 * the run: it optimises the query, builds the variable environment in two earlier passes, then
 * writes prefixes, the SELECT list, the WHERE block, ORDER BY and paging in that order. The WHERE
 * block is built one object at a time (R1, link objects, collections) from field and operator
 * fragments held in maps, which are sorted and then written as plain or OPTIONAL patterns followed
 * by their filters. Shared state lives in the GenContext (current variable suffix, pending fields,
 * enum-value mode, graphs) and in this visitor's varGen and visited set, so results depend on the
 * order in which visitRqlQuery and visitWhere make their visits.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.rql.optimisation.RqlOptimiser;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.SparqlOptimiser;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.PropertyClassification;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.ViewExecutionWellKnownTypeModel;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.oslc.query.rql.OslcToRrsProperties;
import com.ibm.rdm.rql.expr.ParamBlockExpr;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.AndOp;
import com.ibm.rdm.rql.expr.op.BetweenOp;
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
import com.ibm.rdm.rql.expr.op.UnassignedOp;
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
import com.ibm.rdm.rql.expr.visitor.IRqlVisitor;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class generates SPARQL queries from RQL queries.
 */
public class SparqlRqlVisitor extends BaseRqlVisitor implements IRqlVisitor {
	private static Log logger = LogFactory.getLog(SparqlRqlVisitor.class);
	private static Log perfLogger = PerfLog.getPerfLogger(SparqlRqlVisitor.class);
	/**
	 * Six fixed decimals; generateBetween pairs this with English symbols, so the bounds of an
	 * approximate float match always use '.' as the decimal separator.
	 */
	private final static String FLOAT_DECIMAL_FORMAT = "#0.000000"; //$NON-NLS-1$
	/**
	 * Half-width of approximate float equality, as a percent of the value's magnitude with a floor
	 * of 1.0; generateBetween traces the resulting range.
	 */
	private final static double FLOAT_EQUALITY_DIFF_PERCENT = 0.001;

	private final static String EMPTY_VARSUFFIX = ""; //$NON-NLS-1$

	/**
	 * Suffix added to a field's variable names when the field is generated twice, once plainly and
	 * once for its where constraint; useWhereVarSuffix decides when that happens.
	 */
	public static final String WHERE_VARSUFFIX = "_where"; //$NON-NLS-1$
	
	/**
	 * Splits an object name into a leading letter/underscore prefix and its number and ignores any
	 * tail, e.g. "R12_where" gives "R" and "12"; getObjectNumber relies on this.
	 */
	private final static Pattern OBJECT_REGEXP = Pattern
			.compile("^([A-Za-z_]+)([0-9]+).*$", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Pseudo artifact format accepted by the format operator; it has no ArtifactFormats entry and
	 * is matched instead by rdf:type, scope and module count.
	 */
	private final static String VIEW_FORMAT = "View"; //$NON-NLS-1$

	/**
	 * Objects whose WHERE patterns have already been written, including those written recursively
	 * as the from/to ends of links inside generateOptionalField; visitWhere skips these so no
	 * object's patterns appear twice.
	 */
	private final Set<String> visited = new HashSet<String>();

	/**
	 * Predicate classification (mandatory nested fields, always present on bindings) built from
	 * the inherited type model when the visitor is constructed, and rebuilt whenever setTypeModel
	 * installs a new model.
	 */
	private PropertyClassification propertyClassification = new PropertyClassification(
			typeModel);

	/**
	 * Writes the SPARQL for LINKS operators and shares this visitor's variable generator, so the
	 * link variables it creates and those created here come from one source.
	 */
	private final LinksOpSparqlGenerator linkSparqlGenerator = new LinksOpSparqlGenerator(
			varGen, typeModel, propertyClassification);
	
	/**
	 * Besides the base class, the link generator is given the new model and the classification is
	 * rebuilt; without the rebuild the classification would stay tied to the previous model.
	 */
	@Override
	public void setTypeModel(IViewExecutionTypeModel tm) {
		super.setTypeModel(tm);
		linkSparqlGenerator.setTypeModel(tm);
		this.propertyClassification = new PropertyClassification(tm);
	}

	/**
	 * Steps run in a fixed order: the query is optimised and the rewritten query stored in the
	 * context, parameter defaults are applied, and the two environment passes run before any
	 * SPARQL is written. SELECT is visited before WHERE because visitSelect stores each selected
	 * field's variable on the field. WHERE is visited unconditionally, so the query must have a
	 * where clause. Paging with limit 50 and offset 100 appends "\nLIMIT 50\nOFFSET 100"; a null
	 * limit or offset is simply left out.
	 */
	@Override
	public SparqlFragment visitRqlQuery(Context context, RqlQuery query) {
		
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "visitRqlQuery", true, false); //$NON-NLS-1$
		GenContext genContext = ((GenContext) context);
		genContext.setVarGen(varGen);

		// Optimisations do perform some (very light) rewriting of the query
		long t1 = System.currentTimeMillis();
		RqlOptimiser optimiser = new RqlOptimiser(genContext, query);
		query = optimiser.optimise();
		genContext.setQuery(query);
		if (logger.isDebugEnabled()) {
			long latency = System.currentTimeMillis() - t1;
			logger.debug("Optimising RQL query took " + latency + "ms");   //$NON-NLS-1$//$NON-NLS-2$
		}

		SelectExpr select = query.getSelect();
		WhereExpr where = query.getWhere();
		SortExpr sort = query.getSort();
		ParamBlockExpr paramBlock = query.getParamBlock();
		// The defaults declared in the query's own parameter block are applied to the context's
		// parameters before any pass reads them.
		if (paramBlock != null) {
			Params params = context.getParams();
			params.applyDefaults(paramBlock.getParams());
		}

		// FirstPassRqlVisitor and BuildEnvRqlVisitor fill the environment (vars, objects, flags)
		// that visitSelect, visitWhere and every field visit read, so both must finish first.
		query.accept(genContext, new FirstPassRqlVisitor());
		query.accept(genContext, new BuildEnvRqlVisitor(typeModel));
		SparqlFragment sparql = new SparqlFragment();

		Prefix prefix = new Prefix();
		sparql.append(prefix.toSparql(context));
		String selectSparql;
		// Without a select clause every bound variable is returned with "SELECT * ", and no
		// DISTINCT is applied.
		if (select != null) {
			selectSparql = select.accept(context, this).toString();
		} else {
			selectSparql = "SELECT * ";
		}
		sparql.append(selectSparql);

		String whereSparql = where.accept(context, this).toString();
		sparql.append(whereSparql);

		if (sort != null) {
			String sortSparql = sort.accept(context, this).toString();
			sparql.append(sortSparql);
		}

		Paging paging = ((GenContext) context).getPaging();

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

		perfLog.endTiming();
		return sparql;
	}

	/**
	 * Writes "SELECT DISTINCT" followed by one variable per selected var, in the order the context
	 * gives them, with ?R1 moved to the front when any select var maps to it. For example the
	 * variables [?a, ?R1, ?b] give "SELECT DISTINCT ?R1 ?a ?b \n". Each field's generated variable
	 * is stored on the field itself, and the final variable list is stored on the context.
	 */
	@Override
	public SparqlFragment visitSelect(Context context, SelectExpr select) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "visitSelect");
		GenContext genContext = (GenContext) context;
		SparqlFragment sparql = new SparqlFragment(); 
		sparql.append("SELECT DISTINCT "); //$NON-NLS-1$
		

		// Select the variables in the order of the RQL select clause, with ?R1 first
		List<String> varsList = new ArrayList<String>();
		boolean hasR1 = false;
		for (Var sv : genContext.getSelectVars()) {
			FieldValue f = (FieldValue) sv.getValue();
			String vv = getValueVariable(genContext, f);
			f.setGenVar(vv);
			// ?R1 is held back here and inserted at index 0 afterwards, so it is listed once and
			// first, however many select vars resolve to it.
			if (!vv.equals("?R1")) { //$NON-NLS-1$
				varsList.add(vv);
			} else {
				hasR1 = true;
			}
		}
		if (hasR1) {
			varsList.add(0, "?R1");  //$NON-NLS-1$
		}
		for (String vv : varsList) {
			sparql.append(vv);
			sparql.append(" "); //$NON-NLS-1$
		}
		genContext.setSelectSparqlVarsList(varsList);
		sparql.append("\n"); //$NON-NLS-1$
		perfLog.endTiming();
		return sparql;
	}

	/**
	 * Writes "ORDER BY" then one term per remaining sort field, each the field's order text
	 * wrapped around its variable, separated by single spaces; if getOrder yields DESC and ASC
	 * this gives "ORDER BY DESC(?v1) ASC(?v2)". Entries without a FieldValue and fields the
	 * context lists as dynamically sorted are skipped. If nothing remains, an empty fragment is
	 * returned and no ORDER BY is written.
	 */
	@Override
	public SparqlFragment visitSort(Context context, SortExpr sort) {
		GenContext genContext = (GenContext) context;
		SparqlFragment sparql = new SparqlFragment(); 
		
		List<OrderedFieldValue> allFields = sort.getFields();
		List<OrderedFieldValue> fields = new ArrayList<OrderedFieldValue>();
		for (OrderedFieldValue field: allFields) {
			if (field.getField() != null && !genContext.getDynamicToSort().contains(field.getField().toString())) {
				fields.add(field);
			}
		}
		if (fields.size() > 0)  {
			sparql.append("ORDER BY "); //$NON-NLS-1$
			int i=0;
			for (OrderedFieldValue orderedField: fields) {
				if (i++ != 0) {
					sparql.append(" ");  //$NON-NLS-1$
				}
				FieldValue field = orderedField.getField();
				
				// Sort on the title rather than the tag
				if (FieldNames.isTagField(field)) {
					field = FieldNames.titleFieldOf(field); 
				}
				// The underlying value variable is used where the field has one, otherwise the
				// field's own variable; setGenVar records the choice on the field.
				String vv = getValueOrUnderlyingValueVariable(field, context);
				field.setGenVar(vv);
				sparql.append(orderedField.getOrder() + "(" + vv + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				
			}
			return sparql;
		}
		return sparql;
	}

	/**
	 * Builds the WHERE block: optional project/component scoping, rdf:value bindings for enum
	 * constants, each object's patterns in a fixed order, an optional type restriction on the
	 * top-level object, and finally post-processing of the whole fragment. The top-level object
	 * defaults to R1 when the environment names none.
	 */
	@Override
	public SparqlFragment visitWhere(Context context, WhereExpr where) {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "visitWhere", true, false);
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("WHERE {\n"); //$NON-NLS-1$

		GenContext genContext = (GenContext) context;
		Env env = genContext.getEnv();

		String level1Object = env.getTopLevelObject();

		if (level1Object == null) {
			level1Object = "R1"; // Default top-level object //$NON-NLS-1$
		}

		// If we are not querying across projects, scope the query to the
		// resource context and component.
		if (!genContext.isCrossProject() && !genContext.isLinkQuery()) {
			// Cross-project and link queries skip this scoping entirely, so they are not limited
			// to the current resource context.
			appendComponentFragment(sparql, genContext);
		}

		// Bind the values of enum constants to their variables.
		for (Var var : env.vars()) {
			Value value = var.getValue();
			if (value instanceof UriValue) {
				UriValue enumConstValue = (UriValue) value;
				String enumValueUri = enumConstValue.toString();
				// Each enum constant that appears as a var value is tied to a variable holding its
				// rdf:value, e.g. "<enumUri> rdf:value ?name .", so comparisons can use the
				// underlying value rather than the URI.
				if (typeModel.isEnumType(enumConstValue.getUri(), context)) {
					sparql.append(new SparqlFragment(enumValueUri + " rdf:value ?" + var.getName()) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$
				}
			}
		}
		
		// Order objects so that link objects are visited last.
		List<String> sortedObjects = new ArrayList<String>(env.getObjects());
		// Boolean ordering puts false before true, so names starting with "L" come last and the
		// others sort by name; e.g. [L1, R2, R1] becomes [R1, R2, L1]. By the time a link object's
		// turn comes it may already be in visited, having been written inside R1's optional
		// fields.
		Collections.sort(sortedObjects, new Comparator<String>(){
			public int compare(String o1, String o2) {
				// Put link objects last
				Boolean isLinkObject1 = o1.startsWith("L");
				Boolean isLinkObject2 = o2.startsWith("L");
				int linkCmp = isLinkObject1.compareTo(isLinkObject2);
				if (linkCmp == 0) {
					// Otherwise, order by name
					return o1.compareTo(o2);
				}
				return linkCmp;
			}});

		// Shared by all objects in this WHERE block: operators already generated with the _where
		// suffix are recorded here so that later objects do not emit them again.
		HashSet<String> setOperatorsNotToBeRegenerated = new HashSet<String>();
		
		for (String object : sortedObjects) {
			// Objects already written, for example as link ends during R1's optional fields, are
			// skipped here.
			if (!visited.contains(object)) {
				SparqlFragment rSparql = visitWhereObject(context, where, level1Object, object, setOperatorsNotToBeRegenerated); 
				sparql.append(rSparql);
			}
		}

		// Restrict the top-level object to its type
		if (genContext.isGenArtifact()) {
			// For artifact queries the top-level object is also required to have its object type,
			// e.g. "?R1 rdf:type <type> .".
			SparqlFragment artifactSparql = new SparqlFragment();
			if (level1Object != null) { 
				artifactSparql.append("  ?" + level1Object + " rdf:type " +  objType(context, level1Object) + " .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sparql.append(artifactSparql);
			}
		}

		sparql.append("}\n"); //$NON-NLS-1$

		// Runs after the closing brace, so post-processing sees the complete block.
		postProcessSparql(genContext, sparql);

		perfLog.endTiming();
		
		return sparql;
	}

	private void appendComponentFragment(SparqlFragment sparql, GenContext genContext) {
		sparql.append(genComponentFragment(genContext, hasModuleConstraint(genContext)));
	}
	
	// True if there is a constrained where field on the module property; the component constraint is then omitted
	private boolean hasModuleConstraint(GenContext genContext) {
		List<Var> vars = genContext.getWhereVars();
		for (Var var : vars) {
			// Field var names end with the property written as "<uri>>", so this suffix test finds
			// any field whose last step is the module property, whichever object it starts from.
			if (var.getName() != null && var.getName().endsWith(RRMModules.module.getURI() + ">") && var.getValue() instanceof FieldValue) { //$NON-NLS-1$
				FieldValue value = (FieldValue) var.getValue();
				if (value.getConstrainedValue() != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the scoping patterns for ?R1. With no component, or when a module constraint exists,
	 * only the resource context triple is written. With a component that differs from the project
	 * area's original component, R1 must have both the resource context and that component. With
	 * the original component, a UNION also admits resources in the project that have no component
	 * at all, through FILTER NOT EXISTS.
	 */
	public static String genComponentFragment(GenContext genContext, boolean hasModuleConstraint) {
		StringBuilder sparql = new StringBuilder();
		String projectAreaUri = genContext.getResourceContext();
		String componentUri = genContext.getHttpContext().getRestParams()
				.getComponent();
		String resourceContextFilter = "  ?R1 jfs:resourceContext <" + projectAreaUri + ">. "; //$NON-NLS-1$ //$NON-NLS-2$
		if (componentUri != null && !hasModuleConstraint) {
			String initialComponent = OriginalComponentCache.getOriginalComponent(projectAreaUri);
			String componentFilter = " ?R1 oslc_config:component <" + componentUri + "> .\n"; //$NON-NLS-1$ //$NON-NLS-2$
			if (componentUri.equals(initialComponent)) {
				sparql.append("{" + componentFilter + resourceContextFilter + "}" //$NON-NLS-1$ //$NON-NLS-2$
						+ " UNION " + "{" + resourceContextFilter //$NON-NLS-1$ //$NON-NLS-2$
						+ "FILTER NOT EXISTS { ?R1 oslc_config:component " + "?R1_componentMiss" + ". } }\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				sparql.append(resourceContextFilter + "\n"); //$NON-NLS-1$
				sparql.append(componentFilter);
			}
		} else {
			sparql.append(resourceContextFilter  + "\n"); //$NON-NLS-1$
		}
		return sparql.toString();
	}

	

	/**
	 * Terms are deduplicated first, then optimised, then the substitution pass runs with the type
	 * model and classification; this order is kept on every call.
	 */
	private void postProcessSparql(GenContext genContext, SparqlFragment sparql) {
		// Deduplicate terms, optimise and substitute
		sparql.postProcess();
		sparql.optimise(genContext, this.propertyClassification);
		sparql.substitutePostProcess(genContext, typeModel, this.propertyClassification);
	}

	
	/**
	 * Writes the patterns for one object. Fragments are made for all its fields and operators; the
	 * name list is completed with any fragment keys it lacks, deduplicated and sorted; then each
	 * name is written as a mandatory or optional pattern followed by its filters. visitWhere
	 * passes the shared operator set, while recursive calls from generateOptionalField pass null,
	 * so those calls neither skip nor record operators. The object is added to visited at the end.
	 */
	private SparqlFragment visitWhereObject(Context context, WhereExpr where, String level1Object, String object,
			HashSet<String> setOperatorsNotToBeRegenerated) {
		GenContext genContext = ((GenContext) context);
		SparqlFragment sparql = new SparqlFragment();

		// Generates the SPARQL for one object (eg the top-level R1). It is called
		// recursively for the from and to objects of links.
		Map<String, SparqlFragment> fieldSparqlMap = new HashMap<String, SparqlFragment>();
		// TreeMap keeps filter keys in name order, which is the order generateFilters walks them
		// in.
		Map<String, SparqlFragment> filterFieldSparqlMap = new TreeMap<String, SparqlFragment>();
		Map<SparqlFragment, Integer> sparqlFragOrdering = new HashMap<SparqlFragment, Integer>();
		List<String> fields = generateWhereObjectFragments(context, where, object, fieldSparqlMap, filterFieldSparqlMap, 
				sparqlFragOrdering, setOperatorsNotToBeRegenerated);

		boolean genLinksFirst = genContext.isGenLinksFirst();
		List<String> fieldSparqlMapFields = new ArrayList<String>(fieldSparqlMap.keySet());
		// Operator fragments are keyed by their own field names, which may not be among the
		// object's fields; adding those keys makes sure they are written too.
		addAnyFieldsNotPresent(fields, fieldSparqlMapFields);
		// generateWhereObjectFragments lists each name plainly and again with each suffix, and the
		// empty suffix repeats the plain name, so duplicates are always present at this point.
		removeDuplicateFields(fields);
		// Names with no fragment in either map sort before those that have one. Each comparison
		// reads both maps, so the maps must be complete before this sort runs.
		Collections.sort(fields, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				boolean o1IsLinkObject = isLinkObject(o1);
				boolean o2IsLinkObject = isLinkObject(o2);
				// Link objects go first or last depending on genLinksFirst, then non-collection
				// before collection objects, objects before fields, mandatory before filter
				// fragments, then by optionality and name.
				int isLinkObjectComparison =
						(genLinksFirst) ? (new Boolean(o2IsLinkObject).compareTo(o1IsLinkObject)) :
						(new Boolean(o1IsLinkObject).compareTo(o2IsLinkObject));
				if (isLinkObjectComparison == 0) {
					boolean o1IsObject = !o1.contains(".");
					boolean o2IsObject = !o2.contains(".");
					boolean o1IsCollection = o1IsObject && o1.startsWith("C");
					boolean o2IsCollection = o2IsObject && o2.startsWith("C");
					int isCollectionComparison = new Boolean(o1IsCollection).compareTo(o2IsCollection);
					if (isCollectionComparison == 0) {
						int isObjectComparison = new Boolean(o2IsObject).compareTo(o1IsObject);
						if (isObjectComparison == 0) {
							SparqlFragment f1 = fieldSparqlMap.get(o1);
							boolean filter1 = false;
							if (f1 == null) {
								f1 = filterFieldSparqlMap.get(o1);
								filter1 = true;
							}
							SparqlFragment f2 = fieldSparqlMap.get(o2);
							boolean filter2 = false;
							if (f2 == null) {
								f2 = filterFieldSparqlMap.get(o2);
								filter2 = true;
							}
							if (f1 == null && f2 == null) {
								return 0;
							} 
							if (f1 == null) {
								return -1;
							} 
							if (f2 == null) {
								return 1;
							}
							if (filter1 && !filter2) {
								return 1;
							} 
							if (!filter1 && filter2) {
								return -1;
							}
							int optionalFirstComparison = new Boolean(f1.isOptional()).compareTo(f2.isOptional());
							if (optionalFirstComparison == 0) {
								return o1.compareTo(o2);
							}
							return optionalFirstComparison;
						} else {
							return isObjectComparison;
						}
					} else {
						return isCollectionComparison;
					}
				} else {
					return isLinkObjectComparison;
				}
			}
		});

		for (String field : fields) {
			// Link objects are not generated as fields of a link object.
			if (isLinkObject(object) && isLinkObject(field)) {
				continue;
			}
			genField(context, where, level1Object, object, fieldSparqlMap, filterFieldSparqlMap, field, sparql);
		}

		visited.add(object);

		if (logger.isDebugEnabled()) {
			logger.debug(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_0 + object + RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_19 + sparql);
			logger.debug(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_20 + object + RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_21);
		}
		return sparql;
	}
	
	/**
	 * Appends every name of fieldsToAdd that is not already in fields, after the existing entries;
	 * repeats inside fieldsToAdd itself are not filtered here.
	 */
	private void addAnyFieldsNotPresent(List<String> fields, List<String> fieldsToAdd) {
		Set<String> fieldSet = new HashSet<String>(fields);
		for (String f : fieldsToAdd) {
			if (!fieldSet.contains(f)) {
				fields.add(f);
			}
		}
	}
	
	/**
	 * Keeps one copy of each name. List.remove drops the first equal element, so the surviving
	 * copy sits where the last occurrence was, e.g. [a, b, a] becomes [b, a]; the loop walks a
	 * copy so the removals do not disturb it.
	 */
	private void removeDuplicateFields(List<String> fields) {
		Set<String> fieldSet = new HashSet<String>();
		for (String field : new ArrayList<String>(fields)) {
			if (fieldSet.contains(field)) {
				fields.remove(field);
			} else {
				fieldSet.add(field);
			}
		}
	}

	/**
	 * A link object name starts with "L" and contains no '.', e.g. "L2" is one, while "L2.<p>" is
	 * a field of it.
	 */
	private boolean isLinkObject(String name) {
		if (!name.startsWith("L")) { //$NON-NLS-1$
			return false;
		}
		if (name.contains(".")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	/**
	 * A fragment that exists and is not optional is written plainly. Everything else goes through
	 * the optional path, including a name with no fragment at all, for which only the filters are
	 * written.
	 */
	private void genField(Context context, WhereExpr where, String level1Object, String object,
			Map<String, SparqlFragment> fieldSparqlMap, Map<String, SparqlFragment> filterFieldSparqlMap, String field,
			SparqlFragment sparql) {
		SparqlFragment fieldSparql = fieldSparqlMap.get(field);
		if (fieldSparql == null) {
			fieldSparql = filterFieldSparqlMap.get(field);
		}
		if (fieldSparql != null && !fieldSparql.isOptional()) {
			generateMandatoryField(object, field, fieldSparqlMap, filterFieldSparqlMap, sparql);
		} else {
			generateOptionalField(context, where, level1Object, object, field, fieldSparqlMap, filterFieldSparqlMap, sparql);
		}
	}

	/**
	 * The fragment and its filters are written only when isForObject says the fragment belongs to
	 * this object, so a field reached from another object is not written here. The field map is
	 * checked first, then the filter map; for a name found only among filters, just the filters
	 * are written.
	 */
	private void generateMandatoryField(String object, String field,
			Map<String, SparqlFragment> fieldSparqlMap, Map<String, SparqlFragment> filterFieldSparqlMap, SparqlFragment sparql) {
		
		// Only generate the field if its fragment belongs to this object
		boolean needsFilter = false;
		SparqlFragment sf = fieldSparqlMap.get(field);
		if (sf == null) {
			sf = filterFieldSparqlMap.get(field);
		}
		if (sf.isForObject(object)) {
			needsFilter = true;
		}
		if (needsFilter) {
			SparqlFragment fieldSparql = fieldSparqlMap.get(field);
			if (fieldSparql != null) {
				sparql.append(fieldSparql);
			}
			generateFilters(filterFieldSparqlMap, object, field, sparql);
		}
	}

	/**
	 * Wraps the fragment in OPTIONAL unless the field continues a path whose first part has a
	 * mandatory fragment. Link fragments are written only at the top level; there, the link's from
	 * and to objects that differ from the top-level object are generated recursively and inserted
	 * before the last filter of the block built so far, inside the same OPTIONAL. A fragment
	 * marked not-bound is followed by FILTER (!BOUND(?name)), keeping only rows where the optional
	 * part did not match.
	 */
	private void generateOptionalField(Context context, WhereExpr where,
			String level1Object, String object, String field, 
			Map<String, SparqlFragment> fieldSparqlMap, Map<String, SparqlFragment> filterFieldSparqlMap,
			SparqlFragment sparql) {
		// Don't generate to or from objects if not on the same level
		SparqlFragment fieldSparql = fieldSparqlMap.get(field);
		if (!object.equals(level1Object)) {
			if (fieldSparql != null && fieldSparql.isForLink()) {
				return;
			}
		}
		
		if (fieldSparql != null) {

			// A field whose first part has a fragment is only wrapped in OPTIONAL
			// if that first part is optional.
			boolean optional = true;
			// Suffixed names such as "R1.<a>.<b>_where" are cut at ">_" back to "R1.<a>.<b>"
			// before parsing, so the first part can be looked up under its plain name.
			if (field.contains(".<")) {
				int suffixIdx = field.indexOf(">_");
				String f = suffixIdx >= 0 ? field.substring(0, suffixIdx) + ">" : field;
				FieldValue fv = new FieldValue(f);
				FieldValue firstPart = fv.getFirstPart();
				if (firstPart != null) {
					String firstPartName = fv.getFirstPart().getName();
					if (firstPartName != null) {
						SparqlFragment firstSparql = fieldSparqlMap.get(firstPartName);
						if (firstSparql != null) {
							optional = firstSparql.isOptional();
						}
					}
				}
			} 
			
			if (optional) {
				sparql.append("  OPTIONAL {\n"); //$NON-NLS-1$
			}
			fieldSparql.indent();
			sparql.append(fieldSparql);
			
			// Generate from and to fragments for link objects here if they are at the same level
			if (object.equals(level1Object)) {
				if (fieldSparql.isForLink()) {
					String from = fieldSparql.getFrom();
					String to = fieldSparql.getTo();
					if (!from.equals(level1Object)) {
						SparqlFragment sf = visitWhereObject(context, where, level1Object, from, null);
						sf.indent();
						sparql.insertBeforeLastFilter(sf);
					}
					if (!to.equals(level1Object)) {
						SparqlFragment sf = visitWhereObject(context, where, level1Object, to, null);
						sf.indent();
						sparql.insertBeforeLastFilter(sf);
					}
				}
			}
			if (optional) {
				sparql.append("  }\n"); //$NON-NLS-1$
			}
			
			// For example, visitMemberOp's negated form makes a collection variable such as C3 the
			// field, giving "FILTER (!BOUND(?C3))" after the OPTIONAL membership pattern.
			if (fieldSparql.isNotBound()) {
				sparql.append("  FILTER (!BOUND(?"); //$NON-NLS-1$
				sparql.append(field);
				sparql.append(")) .\n"); //$NON-NLS-1$
			}
		}
		generateFilters(filterFieldSparqlMap, object, field, sparql);
	}

	/**
	 * Writes each filter or VALUES fragment whose key is exactly this field, but only when the key
	 * starts with "L" or with the object's name, so a filter on R2's field is not written while R1
	 * is being written.
	 */
	private static void generateFilters(Map<String, SparqlFragment> filterFieldSparqlMap, String object, String field,
			SparqlFragment sparql) {
		for (Map.Entry<String, SparqlFragment> e : filterFieldSparqlMap.entrySet()) {
			String fld = e.getKey();
			if (fld.equals(field)) {
				SparqlFragment fSparql = e.getValue();
				// Generate the filter if it is on a link or on this object
				if (fSparql.isFilterOrValues()
						&& (fld.startsWith("L") || fld.startsWith(object))) {  //$NON-NLS-1$
					// When a filter refers to ?round, a binding computed by the SPARQL engine from
					// now() is written just before it, as the current date, "T", the current hour
					// and ":00:00Z", so the variable is bound when the filter is evaluated.
					if (fSparql.getSparql().indexOf("?round") != -1) { //$NON-NLS-1$
						sparql.append("BIND(CONCAT(STR(xsd:date(now())),\"T\",STR(hours(now())),\":00:00Z\") as ?round) .\n"); //$NON-NLS-1$
					}
					sparql.append(fSparql);
				}
			}
		}
	}

	/**
	 * Builds one object's fragments: its fields go into fieldSparqlMap; its where operators go
	 * into filterFieldSparqlMap when they are filters or VALUES and into fieldSparqlMap otherwise.
	 * Returns the names to write. Fields are visited longest path first. A field that needs the
	 * _where suffix is visited twice, once plainly and once with the suffix set in the context,
	 * and the suffix is reset to empty after each visit so it never carries over to another field.
	 */
	private List<String> generateWhereObjectFragments(Context context, WhereExpr where, String object, 
			Map<String, SparqlFragment> fieldSparqlMap, Map<String, SparqlFragment> filterFieldSparqlMap,
			Map<SparqlFragment, Integer> sparqlFragOrdering, HashSet<String> setOperatorsNotToBeRegenerated) {
		GenContext genContext = (GenContext) context;
		Env env = genContext.getEnv();
		List<FieldValue> fields = sortLongestPathFirst(toFieldValues(object, env.vars()));
		// When a where field on an optional node is also selected, or a multi-valued where field
		// is also sorted on, it is generated a second time with the "_where" variable suffix.
		Set<String> useWhereVarSuffix = new HashSet<String>();
		for (FieldValue field : fields) {
			if (useWhereVarSuffix(genContext, field)) {
				useWhereVarSuffix.add(field.getField());
			}
		}

		// Every field gets the empty suffix and fields chosen above also get "_where", e.g.
		// "R1.<p>" maps to ["", "_where"]; fragment keys are the field name plus the suffix.
		Map<String, List<String>> fieldVarSuffixMap = new HashMap<String, List<String>>();
		for (FieldValue field : fields) {
			List<String> list = new ArrayList<String>();
			fieldVarSuffixMap.put(field.getName(), list);
			list.add(EMPTY_VARSUFFIX);
			if (useWhereVarSuffix.contains(field.getField())) {
				list.add(WHERE_VARSUFFIX);
			}
		}

		List<String> fieldNames = new ArrayList<String>();
		for (FieldValue field : fields) {
			fieldNames.add(field.getName());
		}
		int order = 0;
		// Each field is taken off the list before it is visited and the remainder is handed to the
		// context, so genFieldValueObject only sees fields not yet visited when it looks for
		// siblings to write alongside.
		while (fields.size() > 0) {
			FieldValue field = fields.remove(0);
			genContext.setGenFields(fields);
			List<String> varSuffixes = fieldVarSuffixMap.get(field.getName());
			for (String varSuffix : varSuffixes) {
				genContext.setVarSuffix(varSuffix);
				SparqlFragment fieldValueSparql = (SparqlFragment) field.accept(context, this);
				fieldSparqlMap.put(fieldValueSparql.getField() + varSuffix, fieldValueSparql);
				sparqlFragOrdering.put(fieldValueSparql, order++);
				genContext.setVarSuffix(EMPTY_VARSUFFIX);
				fieldNames.add(field.getName() + varSuffix);
			}
		}
		if (genContext.generateWithOps()) {
			// An operator on a field that has the _where suffix is generated with that suffix, and
			// its fragment key carries the suffix too, so it lines up with the field's second
			// copy.
			for (Op op : where.getOps()) {
				if (setOperatorsNotToBeRegenerated != null && setOperatorsNotToBeRegenerated.contains(op.toString())) {
					continue;
				}
				boolean whereSuffix = hasVarSuffix(fieldVarSuffixMap, op, WHERE_VARSUFFIX);
				if (whereSuffix) {
					genContext.setVarSuffix(WHERE_VARSUFFIX);
				}
				SparqlFragment opSparql = (SparqlFragment) op.accept(context, this);
				String fragName = opSparql.getField() + (whereSuffix ? WHERE_VARSUFFIX : "");  //$NON-NLS-1$
				genContext.setVarSuffix(EMPTY_VARSUFFIX);
				Map<String, SparqlFragment> fragMap;
				if (opSparql.isFilterOrValues()) {
					fragMap = filterFieldSparqlMap; 
				} else {
					fragMap = fieldSparqlMap;
				}
				// Two operators on the same key, such as a like and an unlike, are merged with
				// combine rather than one replacing the other.
				SparqlFragment fieldSparql = fragMap.get(fragName);
				if (fieldSparql != null) { // eg there is both a like & unlike op
					opSparql = fieldSparql.combine(opSparql);
				}
				// Fragments with no field name are dropped. Suffixed operators are recorded in the
				// shared set so that later objects in visitWhere skip them.
				if (opSparql.getField() != null) {
					fragMap.put(fragName , opSparql);
					sparqlFragOrdering.put(opSparql, order++);
					if (whereSuffix) {
						if (setOperatorsNotToBeRegenerated != null) {
							setOperatorsNotToBeRegenerated.add(op.toString());
						}
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			for (Map.Entry<String, SparqlFragment> entry : fieldSparqlMap.entrySet()) {
				SparqlFragment fieldSparql = entry.getValue();
				logger.debug(fieldSparql);
			}
		}
		return fieldNames;
	}


	/**
	 * A where field needs a second, _where-suffixed copy when it is also selected and its
	 * environment value is optional, or when the type model reports it as multi-valued and it is
	 * also a sort field. A field that is not a where field never does.
	 */
	private boolean useWhereVarSuffix(GenContext genContext, FieldValue field) {
		boolean whereField = genContext.isWhereField(field);
		if (whereField) {
			boolean selectField = genContext.isSelectedField(field.getName());
			if (selectField && whereField) {
				Var var = genContext.getEnv().getVar(field.getName());
				FieldValue fv = (FieldValue) var.getValue();
				if (fv.isOptional()) {
					return true;
				}
			}
			boolean mvField = typeModel.isMultiValued(genContext, field);
			boolean sortField = genContext.isSortField(field);
			if (mvField && sortField) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts by name length, longest first, e.g. "R1.<a>.<b>" before "R1.<a>"; names of equal
	 * length keep their input order because Collections.sort is stable.
	 */
	private List<FieldValue> sortLongestPathFirst(Collection<FieldValue> values) {
		List<FieldValue> sorted = new ArrayList<FieldValue>(values);

		// Sort fields by longest path first.
		Collections.sort(sorted, new Comparator<FieldValue>() {

			public int compare(FieldValue arg0, FieldValue arg1) {
				return new Integer(arg1.getName().length()).compareTo(arg0.getName().length());
			}
		});
		return sorted;
	}

	private boolean hasVarSuffix(Map<String, List<String>> fieldVarSuffixMap, Op op, String varSuffix) {
		// Only generic comparison and IN operators are checked; every other operator type returns
		// false and is generated without the suffix.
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
	 * Keeps the vars whose value is a FieldValue of exactly this object and marked for generation,
	 * drops those canExcludeFieldVisit allows, and then adds the prefix paths of link-object
	 * fields.
	 */
	private List<FieldValue> toFieldValues(String object, Collection<Var> vars) {
		List<FieldValue> filtered = new ArrayList<FieldValue>();
		for (Var var : vars) {
			if (canExcludeFieldVisit(var)) {
				continue;
			}
			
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
		return addExtraFields(filtered);
	}

	/**
	 * For fields that go through the link object, also adds the field path
	 * up to the link object if it is not already present.
	 */
	private List<FieldValue> addExtraFields(Collection<FieldValue> fields) {
		List<FieldValue> expanded = new ArrayList<FieldValue>();
		// For example, a field "R1.<p>.<linkObjectUri>.<q>" also adds "R1.<p>", the text before
		// the link-object step, unless the input already holds an equal field.
		String linkObjectPart = ".<" +  RRS30.linkObject + ">";  //$NON-NLS-1$ //$NON-NLS-2$
		for (FieldValue field : fields) {
			expanded.add(field);
			int idx = field.toString().indexOf(linkObjectPart);
			if (idx >= 0) {
				
				FieldValue withoutLinkObject = new FieldValue(field.toString().substring(0, idx));
				if (!fields.contains(withoutLinkObject)) {
					expanded.add(withoutLinkObject);
				}
			}
		}
		return expanded;
	}

	/**
	 * We don't need to explicitly visit this field since it is both
	 * separate-fetched (ie fetched later) and its only use is in the select.
	 */
	private boolean canExcludeFieldVisit(Var var) {
		boolean separatelyFetched = var.isSeparateFetch();
		// Both conditions are needed: every use of the var is a select use (use count equals
		// select use count), and it is fetched separately.
		boolean usedOnlyInSelect = var.getUseCount() == var.getSelectUseCount();
		if (separatelyFetched && usedOnlyInSelect) {
			return true;
		}
		return false;
	}

	/**
	 * Integer literal written as a typed string, e.g. 42 becomes "42"^^xsd:integer.
	 */
	@Override
	public SparqlFragment visitIntegerValue(Context context, IntegerValue integerValue) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + integerValue + "\"^^xsd:integer" ); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}
	
	/**
	 * Floats are typed xsd:decimal, e.g. "2.5"^^xsd:decimal, which matches the decimal bounds that
	 * generateBetween builds.
	 */
	@Override
	public SparqlFragment visitFloatValue(Context context, FloatValue floatValue) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + floatValue + "\"^^xsd:decimal"); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}
	

	@Override
	public SparqlFragment visitStringValue(Context context, StringValue stringValue) {
		// The literal's quoting comes entirely from StringValue.toString(true); nothing more is
		// added here.
		return new SparqlFragment(stringValue.toString(true));
	}

	
	/**
	 * The boolean, time, duration, dateTime and date visits all follow one pattern: the value's
	 * text in quotes with the matching XSD datatype suffix, e.g. "true"^^xsd:boolean.
	 */
	public Object visitBooleanValue(Context context, BooleanValue booleanValue) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + booleanValue.toString()  + "\"^^xsd:boolean"); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}
	
	public Object visitTimeValue(Context context, TimeValue timeValue) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + timeValue.toString() + "\"^^xsd:time"); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}

	public Object visitDurationValue(Context context, DurationValue durationValue) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + durationValue.toString() + "\"^^xsd:duration"); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}

	@Override
	public SparqlFragment visitDateTimeValue(Context context, DateTimeValue dateTime) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + dateTime.toString() + "\"^^xsd:dateTime"); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}

	
	public Object visitDateValue(Context context, DateValue dateValue) {
		SparqlFragment sparql = new SparqlFragment();
		sparql.append("\"" + dateValue.toString() + "\"^^xsd:date"); //$NON-NLS-1$  //$NON-NLS-2$
		return sparql;
	}

	

	@Override
	public SparqlFragment visitParamBlock(Context context, ParamBlockExpr paramBlock) {
		// No sparql need to be emitted for a param block
		return new SparqlFragment();
	}

	/**
	 * A name with no field part becomes an rdf:type pattern for its object, unless it is an
	 * unconstrained linked object; a name with a field part is handed to genFieldValueObject. The
	 * fragment is optional when the field is optional and is not a mandatory select field.
	 */
	@Override
	public SparqlFragment visitFieldValue(Context context, FieldValue fieldValue) {
		GenContext genContext = (GenContext) context;

		SparqlFragment sparql = new SparqlFragment();
		String fieldName = fieldValue.getName();
		sparql.setField(fieldName); 

		// A field is optional unless it is a mandatory select field
		boolean optional = fieldValue.isOptional()
				&& !genContext.isMandatorySelectField(fieldValue.getField()); 

		sparql.setOptional(optional); 
		String object = fieldValue.getObject();

		String indent = "  "; //$NON-NLS-1$
		boolean isObject = fieldValue.getField() == null;
		if (isObject) {
			if (object != null) {
				boolean unconstrainedLinkedObject = fieldValue.isUnconstrainedLinkedObject();
				// An unconstrained linked object does not need its type generated
				if (!unconstrainedLinkedObject) {
					sparql.append(indent + "?" + fieldValue.getObject() + " rdf:type " + objType(context, object) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$	
				}
			}
			return sparql;
		}
		
		genFieldValueObject(context, fieldValue, indent + "  ", sparql, object); //$NON-NLS-1$
		return sparql;
	}

	/**
	 * Writes a field's path one part at a time. Each prefix not yet generated with the current
	 * suffix gets its part pattern, and from the second level on it is nested in OPTIONAL unless
	 * the part is a mandatory nested field; the prefix is then marked generated so shared prefixes
	 * are written once. R1.<a>.<b>.<c> with no mandatory parts opens two OPTIONAL blocks, closed
	 * together at the end. Paths through the link object are skipped; a typed field throws.
	 */
	private SparqlFragment genFieldValueObject(Context context, FieldValue fieldValue, String indent,
			SparqlFragment sparql, String object) {
		if (fieldValue.toString().contains(RRS30.linkObject.getURI())) {
			return sparql; //TODO: figure out how to generate this correctly
		}
		GenContext genContext = (GenContext) context;

		String varSuffix = genContext.getVarSuffix();
		String appliesToObjectType = fieldValue.getType();
		if (appliesToObjectType != null) {
			throw new RuntimeException("The % operator is no longer supported"); //$NON-NLS-1$
		}
		List<FieldValue> genFields = genContext.getGenFields();
		int numOptional = 0;

		int level = 0;
		int i=0;
		StringBuilder path = new StringBuilder();
		List<FieldValue> fieldParts = fieldValue.getFieldParts();
		String partObject = object;
		for (FieldValue fv : fieldParts) {
			if (i>0) {
				path.append("."); //$NON-NLS-1$
			}
			path.append("<" + fv.getField() + ">");  //$NON-NLS-1$//$NON-NLS-2$
			FieldValue fieldPath = new FieldValue(fieldValue.getModel());
			fieldPath.setObject(fieldValue.getObject());
			fieldPath.setField(path.toString());
			fieldPath.setConstrainedValue(fieldValue.getConstrainedValue());
			FieldValue fieldForValue = new FieldValue(fieldValue.getFieldParts().subList(0, i+1));
			
			fieldForValue.setObject(fieldValue.getFieldParts().get(0).getObject());
			boolean alreadyGenerated = isGenerated(fieldPath, varSuffix);
			if (!alreadyGenerated) {
				boolean mandatory = fv.getField() != null && propertyClassification.isMandatoryNestedField(typeModel.getMostWellKnownType(genContext, fv.getField()));
				if (level==0||mandatory) {
					// Do nothing
				} else {	
					sparql.append(indent + "OPTIONAL {\n"); //$NON-NLS-1$
					numOptional++;
				}
				// The subject is the previous prefix's variable without its '?', or the field's
				// own object for the first part.
				visitFieldPart(context, partObject, fieldForValue, fieldPath, fv, indent, sparql);

				// Except for B1, generate the other pending fields that share this field's parent path here.
				if (!partObject.equals("B1")) { //$NON-NLS-1$
					// A pending field is a sibling when its path without the last part equals this
					// prefix's parent path, after dropping a trailing link-object step. Each
					// sibling is written from the same subject variable and removed from the
					// pending list so it is not written again.
					for (FieldValue otherFv : new ArrayList<FieldValue>(genFields)) {
						// Both fields have at least two parts
						if (otherFv.getFieldParts().size() > 1) {
							FieldValue pathWithoutLast = fieldPath.getFieldWithoutLastPart();
							if (pathWithoutLast.getFieldParts().size() > 1 && pathWithoutLast.getLastPart().getField().equals(RRS30.linkObject.getURI())) {
								pathWithoutLast = pathWithoutLast.getFieldWithoutLastPart();
							}
							FieldValue otherPathWithoutLast = otherFv.getFieldWithoutLastPart();
							if (otherPathWithoutLast.equals(pathWithoutLast)) {
								FieldValue otherFvLast = otherFv.getLastPart();
								String partObj = getValueVariable(genContext, pathWithoutLast).substring(1);

								visitFieldPart(context, partObj, otherFv, otherFv, otherFvLast, indent, sparql);

								genFields.remove(otherFv);
							}
							
						}
					}
				}
				markGenerated(fieldPath, varSuffix);
			}   
			// The next part hangs off this prefix's value variable, so its name without '?'
			// becomes the next subject.
			partObject = getValueVariable(genContext, fieldPath).substring(1);
			level++;
			i++;
			indent += "  "; //$NON-NLS-1$
		}
		for (int n=0; n<numOptional; n++) {
			sparql.append(indent + "}\n"); //$NON-NLS-1$
		}
		return sparql;
	}

	
	/**
	 * Writes the pattern for one field part, starting from ?object. Primary text and parent
	 * properties are first mapped to their internal names. Link-typed attributes become a reified
	 * link pattern with a fresh L variable. Other attributes become a triple from the object to
	 * the value variable, in one of several forms chosen by the predicate, followed by an
	 * underlying-value triple where one exists.
	 */
	private void visitFieldPart(Context context, String object, FieldValue valueField, FieldValue fieldPath,
			FieldValue fieldValue, String indent, SparqlFragment sparql) {
		GenContext genContext = (GenContext) context;
		String objVar = "?" + object; //$NON-NLS-1$
		String fieldURI = fieldValue.getField();
		if (OSLCModel.jazz_rmPrimarytext.getURI().equalsIgnoreCase(fieldURI)
				|| OSLCModel.rmParentProperty.getURI().equalsIgnoreCase(fieldURI)) {
			String filedURIResult = OslcToRrsProperties.getInternalPropertyParameter("<" + fieldURI + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!filedURIResult.equalsIgnoreCase(fieldURI)) {
				fieldValue.setField(filedURIResult);			
			}
		}
		AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(fieldValue, context);
		
		// The dir pseudo-field gets no triple of its own; its variable is bound by the VALUES row
		// written for undirected links below.
		if (fieldValue.getField().equals("http://www.ibm.com/xmlns/rdm/rql/dir")){ //$NON-NLS-1$
			return;
		}

		if (FieldNames.isSuspectProfileField(fieldValue)) {
			genContext.setHasSuspectProfile(true);
		}

		if (ad.isLinkType()) {
			genContext.setHasLink(true);
			String link = varGen.genVar("L"); //$NON-NLS-1$
			// With graph optimisation on, each link triple is prefixed with a graph id generated
			// for this link, and the graph is stored in the context under the link's name;
			// doVisitOpStart looks graphs up by field name.
			String graph = SparqlOptimiser.graphOptimisationEnabled ? varGen.generateGraphId(link) + " " : ""; //$NON-NLS-1$ //$NON-NLS-2$
			genContext.setGraph(link, graph);
			SparqlFragment linkPredicateSparql = new SparqlFragment();
			// For a well-known attribute, any predicate declared owl:sameAs the attribute URL
			// matches, reached through a fresh P variable; otherwise the URL is used as the
			// predicate directly.
			if (ad.isWellKnown()) {
				String predVar = varGen.genVar("P"); //$NON-NLS-1$
				linkPredicateSparql.append(indent + graph + " ?" + link + " rdf:predicate ?" + predVar + ".\n");  //$NON-NLS-1$ //$NON-NLS-2$
				
				linkPredicateSparql.append(indent + "?" + predVar + " owl:sameAs <" + ad.getUrl() + ">" + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
				
			} else {
				linkPredicateSparql.append(indent + graph + " ?" + link + " rdf:predicate <" + ad.getUrl() + "> .\n");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			}
			

			String suffix = ad.getSuffix();
			boolean incomingLink = "in".equals(suffix);  //$NON-NLS-1$
			boolean outgoingLink = "out".equals(suffix); //$NON-NLS-1$

			// Direction: outgoing, incoming, or either (bound through VALUES)
			if (outgoingLink) {
				sparql.append(indent + graph + " ?" + link + " rdf:subject ?" + object + " .\n"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				sparql.append(linkPredicateSparql);
				sparql.append(indent +  graph + " ?" + link + " rdf:object " + getValueVariable(genContext, fieldPath) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
				sparql.append(indent +  graph + " ?" + link + " rdf:type rm:Link" +  " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			} else if (incomingLink) {
				sparql.append(indent + graph + " ?" + link + " rdf:object ?" + object + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
				sparql.append(linkPredicateSparql);
				sparql.append(indent +  graph + " ?" + link + " rdf:subject " + getValueVariable(genContext, fieldPath) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
				sparql.append(indent +  graph + " ?" + link + " rdf:type rm:Link" +  " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			} else {
				// For an undirected link, the VALUES row binds the dir variable and
				// ?<link>_subObj2 to (rdf:subject, rdf:object) or the reverse, so the object may
				// sit at either end and the other end binds the field variable. A defaultLinkDir
				// of "out" only moves the field triple ahead of the object triple; the rows stay
				// the same.
				FieldValue dirFieldValue = new FieldValue();
				dirFieldValue.setObject(fieldPath.getObject());
				dirFieldValue.setName(fieldPath.getName() + ".<" + "http://www.ibm.com/xmlns/rdm/rql/dir" + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String linkSubObj1Var = getValueVariable(genContext, dirFieldValue);
				String linkSubObj2Var = "?" + link + "_subObj2"; //$NON-NLS-1$  //$NON-NLS-2$
				String linkFieldFragment =
					indent +  graph + " ?" + link + " " + linkSubObj2Var + " " + getValueVariable(genContext, fieldPath) + " .\n"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
				Param paramDefaultLinkDir = genContext.getParam("defaultLinkDir");
				// NB: The below code is based on the assumption that, if it exists, the
				// value will indeed be a string type. Other type conversions checking should
				// be added as the need arises.
				boolean fieldFragmentFirst = (paramDefaultLinkDir != null && "out".equals(paramDefaultLinkDir.getValueAsString())); //$NON-NLS-1$
				
				sparql.append(indent + " VALUES (" + linkSubObj1Var + " " + linkSubObj2Var + ") { (rdf:subject rdf:object) (rdf:object rdf:subject) }\n");  //$NON-NLS-1$  //$NON-NLS-2$
				if (fieldFragmentFirst) {
					sparql.append(linkFieldFragment);
				}
				sparql.append(indent +  graph + " ?" + link + " " + linkSubObj1Var + " " + "?" + object + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
			
				sparql.append(linkPredicateSparql);
				if (!fieldFragmentFirst) {
					sparql.append(linkFieldFragment);
				}
				sparql.append(indent +  graph + " ?" + link + " rdf:type rm:Link" +  " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			}
			
			// Optionally bind the requested link object fields of this link
			for (FieldValue linkObjField : genContext.getLinkObjectFieldsToGen()) {
				FieldValue lastPart = linkObjField.getLastPart();
				String linkTitleVar = getValueVariable(genContext, linkObjField);
				// A link-object field is bound only when the type model gives a predicate for its
				// last part, and each one sits in its own OPTIONAL so that a missing value does
				// not drop the link row.
				String pred = typeModel.getMostWellKnownType(genContext, lastPart.getField());
				if (pred != null) {
					sparql.append(indent + " OPTIONAL {\n");  //$NON-NLS-1$
					sparql.append(indent + graph + "   ?" + link + " <" + pred + "> " + linkTitleVar + " .\n");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
					sparql.append(indent + " }\n");	 //$NON-NLS-1$
				}
			}
			return;
		} 
		
		// Unary field.
		String valuePred = getUnderlyingValuePredicate(fieldValue, context);
		String predicate = ad.getUrl();

		// B1 is reached from R1 through rm:boundArtifact, so that triple comes before any B1
		// field.
		if ("?B1".equals(objVar)) { //$NON-NLS-1$
			sparql.append(indent + "?R1 rm:boundArtifact ?B1 .\n"); //$NON-NLS-1$
		}

		// In module- or composite-constrained queries, an optional R1 fragment whose predicate the
		// classification marks as always present on bindings is made mandatory.
		if ((genContext.isModuleConstrained() || genContext.isCompositeConstrained())
				&& sparql.isOptional() && ("?R1".equals(objVar) //$NON-NLS-1$
				&& propertyClassification.isAlwaysPresentOnBinding(genContext.isCompositeView(), predicate))) {
			sparql.setOptional(false);
		}
		// The binding predicate is written in reverse, from the value variable to the object
		// through rm:boundArtifact, and no underlying-value triple follows.
		if (predicate.equals(RRMModules.binding.getURI())) {
			String var = getValueVariable(genContext, valueField);
			sparql.append(indent + var + " rm:boundArtifact " + objVar + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$
			return;
		} else if (!ad.isPhysicalAttributeDefinition()) {
			String var = getValueVariable(genContext, valueField);
			
			// Some properties are resolved by vocab and are already in prefix form
			String shorthandPredicate = ViewNs.toPrefixForm(predicate);


			String pred = mapPredicate(shorthandPredicate.equals(predicate) ? "<" + predicate + ">"  //$NON-NLS-1$//$NON-NLS-2$
					: shorthandPredicate) ;
			// The etag is read from a version resource rather than from the object: the object's
			// type and the version's resource location are matched inside a graph generated for
			// the object. The ?g variable takes the graph id's text after its first seven
			// characters.
			if (pred.equals("jfs:etag")) {
				String version = varGen.genVar("version");
				String graphId = varGen.generateGraphId(object);
				String graphNum = graphId.substring(7);
				String type = varGen.genVar("type");
				sparql.append(indent + graphId + " " + objVar +  " rdf:type ?" + type + " .\n");
				sparql.append(indent + graphId + " ?" + version + " jfs:resourceLocation ?g" + graphNum + " .\n");
				sparql.append(indent + graphId + " ?" + version + " " +  pred  + " " +  var + " .\n");
			} else {
				sparql.append(indent + objVar +  " " + pred  + " " +  var + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			}

			// Restrict the lock to the current configuration
			if (predicate.equals(ViewNs.RM_NAMESPACE + "lock")) { //$NON-NLS-1$

				String currentConfiguration = genContext.getHttpContext().getConfiguration();

				sparql.append(indent + var + " " + mapPredicate(ViewNs.toPrefixForm(ViewNs.VVC_NAMESPACE + "configuration" + " <" + currentConfiguration + "> .\n"))); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
			}   

			if (valueField.getField() != null && valueField.getField().equals(RRMModules.parentBinding.getURI())) {
				// A parentBinding value is also restricted to the object type derived from the
				// current subject variable.
				sparql.append(indent + var + " rdf:type " + objType(context, objVar) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$
			}

		} else {
			if (ad.getType() != null) {
				// Physical attributes: when the definition has a type, it is recorded against the
				// value variable in the generator.
				varGen.setAttributeDefinition(getValueVariable(genContext, valueField), ad);
			}

			// For generic queries on R2, match the property through its rm:matchingProperty.
			String matchingProperty = null;
			String pred = null;
			Param isGeneric = genContext.getParams().get("generic"); //$NON-NLS-1$
			// Generic matching needs the "generic" parameter to be the text "true", an object name
			// starting with R2 and an attribute with a sameAs. Two fresh variables then find the
			// type attribute that is sameAs it and its rm:matchingProperty, and R2 is matched
			// through that property rather than through the fixed URL.
			if (object != null && object.startsWith("R2") && isGeneric != null && isGeneric.getValueAsString().equals("true") && ad.getSameAs() != null) { //$NON-NLS-1$  //$NON-NLS-2$
				matchingProperty = "<" + predicate + ">";  //$NON-NLS-1$//$NON-NLS-2$
				pred = mapPredicate(matchingProperty);
				String adVar1 = varGen.genVar(object + "_type_i_"); //$NON-NLS-1$
				String adVar2 = varGen.genVar(object + "_type_i_"); //$NON-NLS-1$
				sparql.append(indent + "?" + adVar1 + " owl:sameAs <" + ad.getSameAs() + "> .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$		
				sparql.append(indent + "?" + adVar1 + " rm:matchingProperty ?" + adVar2 + " .\n");  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$			
				sparql.append(indent + objVar + " ?" + adVar2 +  " " +  getValueVariable(genContext, valueField) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			} else { 
				matchingProperty = "<" + predicate + ">";  //$NON-NLS-1$//$NON-NLS-2$
				pred = mapPredicate(matchingProperty);
				// Applies only when large fetch is enabled and the mapped predicate is exactly the
				// primary-text namespace wrapped in angle brackets.
				if (genContext.isFetchLargeEnabled()
						&& pred.equals("<" + RRMType.WellKnownTypes.PrimaryText.getNamespace() + ">")) {  //$NON-NLS-1$//$NON-NLS-2$
					// Rewrite to primary text
					pred = "<" + RRMType.PrimaryText_XHTML.getURI() + ">"; //$NON-NLS-1$  //$NON-NLS-2$
				}
				sparql.append(indent + objVar +  " " + pred  + " " +  getValueVariable(genContext, valueField) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			}
			
			// When the query text mentions unassigned and the mapped predicate contains
			// "attributeuri", the fragment is made optional (subject to the comparison with the
			// field URI), so that resources without a value still match.
			if(genContext.getQuery().toString().contains("unassigned")) {
				if(pred.contains("attributeuri") && predicate != fieldURI) {
					sparql.setOptional(true);
				}
			}
		}
		
		// Bind the underlying value of the field, if any
		if (valuePred != null && !ad.isWorkflowAttribute()) {
			sparql.append(indent + getValueVariable(genContext, valueField) + " " + mapPredicate(valuePred) + " " + getUnderlyingValueVariable(context, valueField) + " .\n");   //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
		}
	}

	private String mapPredicate(String predicate) {
		predicate = OslcToRrsProperties.getInternalPropertyParameter(predicate);
		return predicate;
	}

	/**
	 * On an object name, exists writes the object's rdf:type triple, and the negated form adds
	 * FILTER (!BOUND(?obj)) and marks the fragment as a filter. On a field, only the negated form
	 * writes anything: FILTER (!BOUND(var)) on the field's value variable.
	 */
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
			sparql.append("    ?" + object  + " rdf:type " + objType(context, object) + " .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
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
	 * Matches resources that have a type declaring the attribute but no value for it: a fresh type
	 * variable must have rm:hasAttribute/rm:matchingProperty equal to the attribute URL, the
	 * subject must be rm:ofType that type, and FILTER NOT EXISTS rules out any value. In
	 * module-constrained queries a UNION also accepts the subject's bound artifact meeting the
	 * same test. Without an attribute definition, only the field name is set.
	 */
	public Object visitUnassignedOp(Context context, UnassignedOp op) {
		FieldValue fieldValue = op.getE1AsField();
		SparqlFragment sparql = new SparqlFragment();
		sparql.setField(fieldValue.getName());
		AttributeDefinitionDetails attrDefinition = getTypeModel().getAttributeDefinition(fieldValue, context);
		if (attrDefinition != null) {
			sparql.setFilter(true);
			String sSubject = fieldValue.getObject();
			String sTypeVariable = varGen.genVar(sSubject + "_type_wa_"); //$NON-NLS-1$
			
			String sLine1End = " rm:ofType ?"+ sTypeVariable +".  "; //$NON-NLS-1$ //$NON-NLS-2$
			String sLine2Start = "FILTER NOT EXISTS { "; //$NON-NLS-1$
			String sLine2End = " <"+ attrDefinition.getUrl() +"> "+ getValueVariable(context,fieldValue) +". }  "; //$NON-NLS-1$ //$NON-NLS-2$
			
			sparql.append("\t?"+ sTypeVariable +" rm:hasAttribute/rm:matchingProperty <"+ attrDefinition.getUrl() +">.  "); //$NON-NLS-1$ //$NON-NLS-2$
			
			if (((GenContext)context).isModuleConstrained()) {
				// Every "R" in the subject name becomes "B", e.g. R1 gives B1, the bound artifact
				// variable used in the second branch of the UNION.
				String sBoundArtifactVariable = sSubject.replace("R", "B"); //$NON-NLS-1$ //$NON-NLS-2$
				
				sparql.append("  { "); //$NON-NLS-1$
				sparql.append("?"+ sSubject + sLine1End); //$NON-NLS-1$ 
				
				sparql.append(sLine2Start +"?"+sSubject + sLine2End); //$NON-NLS-1$ 
				
				sparql.append(" }  UNION  { "); //$NON-NLS-1$
				sparql.append("?"+ sSubject + " rm:boundArtifact ?" + sBoundArtifactVariable + ".  "); //$NON-NLS-1$ //$NON-NLS-2$
				
				sparql.append("?"+ sBoundArtifactVariable + sLine1End); //$NON-NLS-1$
				
				sparql.append(sLine2Start +"?"+sBoundArtifactVariable + sLine2End); //$NON-NLS-1$
				
				sparql.append(" }"); //$NON-NLS-1$
				
			} else {
				sparql.append("?"+ sSubject + sLine1End); //$NON-NLS-1$ 
				
				sparql.append(sLine2Start +"?"+sSubject + sLine2End); //$NON-NLS-1$ 
			}
			sparql.append("\n"); //$NON-NLS-1$
			
		}
		
		return sparql;
	}

	
	/**
	 * Handles a comparison operator. A negated operator is inverted through notOp, e.g. not ">"
	 * becomes "<=". Float equality becomes a range test; every other case compares the field's
	 * value or underlying-value variable against the rendered right-hand value through the filter
	 * builder, e.g. "?v > \"5\"^^xsd:integer".
	 */
	@Override
	public SparqlFragment visitGenericOp(Context context, GenericOp op) {
		
		String opSparql = op.getOp();
		if (op.isNot()) {
			opSparql = notOp(opSparql);
		}
		// "!=" forces the operator optional, so doVisitOpStart gives the filter an optional
		// variable and the comparison does not also require the field to exist.
		if (("!=").equals(opSparql)) { //$NON-NLS-1$
			op.setOptional(true);
		}

		boolean isEquality = "=".equals(opSparql) || "!=".equals(opSparql); //$NON-NLS-1$ //$NON-NLS-2$

		GenContext genContext = (GenContext) context;
		FieldValue field = op.getE1AsField();
		SparqlRqlVisitorFilter sparqlFilter = doVisitOpStart(context, op, field);
		Value e2 = Value.create(context, op.getModel(), op.getE2());

		// Float values are matched approximately: equality is generated as a
		// range filter of plus or minus 0.001%
		if (isEquality && e2 instanceof FloatValue) {
			Double floatValue = SafeParseDouble.parseDouble(e2.toString());
			SparqlFragment betweenSparql = generateBetween(context, op.getE1AsField(), floatValue, "!=".equals(opSparql)); //$NON-NLS-1$
			sparqlFilter.addOrCondition(betweenSparql);
		} else { 
			String lhs;
			if (isEquality) {
				// Internal type URIs are compared with the field's own variable with enum
				// underlying values turned off, since the URI itself is the value that is
				// compared.
				if (e2 instanceof UriValue && ViewExecutionWellKnownTypeModel.getInstance().isInternalType(((UriValue) e2).getUri())) {
					genContext.setUseUnderlyingEnumValue(false);
					lhs = getValueVariable(genContext, field);
				} else {
					lhs = getValueOrUnderlyingValueVariable(field, context);
				}
			} else {
				lhs = getValueOrUnderlyingValueVariable(field, context);
			}
			String rhs = e2.accept(context, this).toString();
			// A duration rendered as the bare "P" is replaced by "PT0H" when that is the
			// operator's literal text, so zero hours stays a full duration literal.
			if (rhs.equals("\"P\"^^xsd:duration") && op.getE2AsString().equals("PT0H")) {
				rhs = "\"PT0H\"^^xsd:duration";
			}
			String lhsCastedIfString = castIfString(lhs);
			sparqlFilter.addOrIs(field.getField(), genContext, e2, lhsCastedIfString, opSparql, rhs, isCasted(lhsCastedIfString));
			// Restores the default so the next visit compares underlying enum values again.
			genContext.setUseUnderlyingEnumValue(true);
		}
		return sparqlFilter.generate();
	}
	
	/**
	 * Bounds are built with the field's model and the test is half-open: lower inclusive, upper
	 * exclusive; the negated form accepts values outside that range.
	 */
	@Override
	public SparqlFragment visitBetweenOp(Context context, BetweenOp op) {
		FieldValue field = op.getE1AsField();
		SparqlRqlVisitorFilter sparqlFilter = doVisitOpStart(context, op, field);		
		Value lower = Value.create(context, field.getModel(),   op.getLower());
		Value upper = Value.create(context, field.getModel(),   op.getUpper());
		sparqlFilter.addOrCondition(generateBetween(context, field, lower, upper, op.isNot()));
		return sparqlFilter.generate();
	}

	/**
	 * Builds a range of plus or minus 0.001% of the value, with a floor of 1.0 on the magnitude:
	 * 2.5 gives diff 0.000025 and bounds "2.499975" and "2.500025"; 0.2 uses the floor, giving
	 * diff 0.00001 and bounds "0.199990" and "0.200010".
	 */
	private SparqlFragment generateBetween(Context context,
			FieldValue field, Double floatValue, boolean not) {
		double diff = FLOAT_EQUALITY_DIFF_PERCENT / 100 * Math.max(Math.abs(floatValue), 1.0);
		DecimalFormat df = new DecimalFormat(FLOAT_DECIMAL_FORMAT, new DecimalFormatSymbols(Locale.ENGLISH));
		Value lower = new FloatValue(df.format(floatValue - diff));
		Value upper = new FloatValue(df.format(floatValue + diff));
		return generateBetween(context, field, lower, upper, not);
	}

	/**
	 * Writes "lhs >= lower && lhs < upper", or "lhs < lower || lhs >= upper" when negated, where
	 * lhs is the value or underlying-value variable after castIfString; e.g. 1 and 5 give ?v >=
	 * "1"^^xsd:integer && ?v < "5"^^xsd:integer.
	 */
	private SparqlFragment generateBetween(Context context, FieldValue field, Value lower, Value upper, boolean not) {
		SparqlFragment sparql = new SparqlFragment();

		String lhs = getValueOrUnderlyingValueVariable(field, context);
		lhs = castIfString(lhs);
		if (not) {
			sparql.append(lhs);
			sparql.append(" < ");
			sparql.append(lower.accept(context, this).toString());
			sparql.append(" || "); //$NON-NLS-1$
			sparql.append(lhs);
			sparql.append(" >= ");
			sparql.append(upper.accept(context, this).toString());
		} else {
			sparql.append(lhs);
			sparql.append(" >= ");
			sparql.append(lower.accept(context, this).toString());
			sparql.append(" && "); //$NON-NLS-1$
			sparql.append(lhs);
			sparql.append(" < ");
			sparql.append(upper.accept(context, this).toString());
		}
		return sparql;
	}

	/**
	 * Logical negation of the six comparison operators, e.g. "<" becomes ">=" and "=" becomes
	 * "!="; any other operator text throws.
	 */
	static String notOp(String op) {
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
			throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_99 + op);
		}
	}
		
	/**
	 * Handles the format operator on an object. Each listed value must render quoted; known
	 * artifact format names and "View" are collected, values containing '/' are taken as mime
	 * types, and anything else is ignored. The format and mime type are bound to fresh variables
	 * and then tested in one FILTER. Negation swaps "=" for "!=" and "||" for "&&", so a negated
	 * filter rejects every listed format.
	 */
	@Override
	public SparqlFragment visitFormatOp(Context context, FormatOp formatOp) {
		GenContext genContext = (GenContext) context;
		SparqlFragment sparql = new SparqlFragment();
		String e1 = formatOp.getE1AsString();
		String objVar = e1;
		sparql.setField(e1);
		String varName = e1.toString();
		Var var = ((GenContext) context).getEnv().getVar(varName);
		FieldValue varValue = (FieldValue) var.getValue();
		if (varValue == null) {
			throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_100 + varName);
		}
		MapValue e2 = new MapValue(context, formatOp.getModel(), (Resource) formatOp.getE2());
		List<Value> values = e2.flatten();
		List<String> artifactFormats = new ArrayList<String>();
		List<String> mimeTypes = new ArrayList<String>();
		for (Value value : values) {
			String v = value.accept(context, this).toString();
			// Only quoted literals are accepted; the quotes are stripped before the text is looked
			// up as an ArtifactFormats name.
			if (!v.startsWith("\"") || !v.endsWith("\"")) {
				throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_104 + v);
			}
			v = v.substring(1, v.length()-1);
			RRMType.ArtifactFormats af = null;
			try {
				af = RRMType.ArtifactFormats.valueOf(v);
			} catch (IllegalArgumentException e) {}
			if (af == null && !v.equals(VIEW_FORMAT)) {
				if (v.indexOf("/") >= 0) { //$NON-NLS-1$
					// It's a mime type
					mimeTypes.add(v);
				}
				// Anything else is ignored
				continue;
			}
			artifactFormats.add(v);
		}

		String resourceContext = genContext.getResourceContext();

		// Filter on the resource context
		if (!genContext.isCrossProject()) {
			sparql.append("  ?" + objVar + " jfs:resourceContext <" + resourceContext + "> .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String matchingProperty = getAttributeDefinitionUrl(RRMType.WellKnownTypes.ArtifactFormat.getNamespace(), context);

		// Bind the artifact format to ?R#_fv.
		String artifactFormatVar = null;
		// The format variable is bound whenever there is anything to test or the operator is
		// negated.
		boolean view = artifactFormats.contains(VIEW_FORMAT);
		if (artifactFormats.size() > 0 || view || formatOp.isNot() || mimeTypes.size() > 0) {
			artifactFormatVar = varGen.genVar(varName + "_fv");
			// When negated, we want to ensure all objects are considered
			boolean optional = formatOp.isNot() || view;
			if (optional) {
				sparql.append("OPTIONAL {\n");
			}
			sparql.append("  ?" + objVar + " <" + matchingProperty + "> " + "?" + artifactFormatVar + " . \n");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (optional) {
				sparql.append("} .\n");
			}
		}
			
		String mimeTypeVar = null;
		// Bind the mime type to ?R#_mtv
		if (mimeTypes.size() > 0) {
			mimeTypeVar = varGen.genVar(varName + "_mtv");
			// The mime type binding is optional when negated, or unless the only
			// artifact format is Wrapper Resource.
			boolean optional = formatOp.isNot() || 
			                   artifactFormats.size() != 1 || view ||
			 		           !RRMType.ArtifactFormats.valueOf(artifactFormats.get(0)).getName().equals(RRMType.ArtifactFormats.WrapperResource.getName());
			if (optional) {
				sparql.append("OPTIONAL {\n");
			}
			sparql.append("  ?" + objVar 
					+ " <http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceMimeType> ?" + mimeTypeVar + " .\n");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (optional) {
				sparql.append("} .\n");
			}
		}
	
		// The View test needs the object's rdf:type, scope and two module variables; the inner
		// OPTIONAL finds a second, different module, so "exactly one module" means the first is
		// bound and the second is not.
		if (artifactFormats.size() > 0 || mimeTypes.size() > 0) {
			String orOp = formatOp.isNot() ? " && " : " || ";
			String eqOp = formatOp.isNot() ? " != " : " = ";
			String rdfTypeVar = varGen.genVar(varName + "_fv");
			String assocModule1Var = varGen.genVar(varName + "_module");
			String assocModule2Var = varGen.genVar(varName + "_module");
			String viewScopeVar = varGen.genVar(varName + "_scope");
			if (artifactFormats.contains("View")) {
				sparql.append("  ?" + objVar + " rdf:type ?" + rdfTypeVar + " .\n");
				sparql.append("  OPTIONAL {\n");
				sparql.append("    ?" + objVar + " rrmNav:scope ?" + viewScopeVar + " .\n");
				sparql.append("    ?" + objVar + " rm:module ?" + assocModule1Var + " .\n");
				sparql.append("    OPTIONAL {\n");
				sparql.append("      ?" + objVar + " rm:module ?" + assocModule2Var + " .\n");
				sparql.append("      FILTER (?" + assocModule1Var + " != ?" + assocModule2Var + ")\n");
				sparql.append("    }\n");
				sparql.append("  }\n");
			}
			if (genContext.spansMultipleTypeSystems()) {
				sparql.append("  ?" + artifactFormatVar + " rdf:value ?" +  artifactFormatVar + "_sav .\n");
			}
			sparql.setFilter(true);
			sparql.append("  FILTER (");
			if (artifactFormats.size() > 0) {
				if (artifactFormats.size() > 1) {
					sparql.append("(");
				}
				int i=0;
				for (String artifactFormat: artifactFormats) {
					if (i++ > 0) {
						sparql.append(orOp);
					}
					// A View has no artifact format, is of the view type, is module public and is in exactly one module.
					if (artifactFormat.equals(VIEW_FORMAT)) {
						// A negated View is written as the logical not of the whole View
						// condition, joined to the other formats with "&&".
						if (eqOp.contains("!=")) {
							sparql.append("!");
						}
						sparql.append("(!BOUND(?" + artifactFormatVar + ") && ?" + rdfTypeVar + " = <" + View.VIEW_TYPE + "> && ?" + viewScopeVar + " = \"" + "modulePublic" + "\" && BOUND(?" + assocModule1Var + ") && !BOUND(?" + assocModule2Var + "))");
					} else {
						// Within one type system, formats are compared as URIs "<rangeType#name>";
						// across several, the rdf:value of the format is compared as an xsd:string
						// name, using the _sav variable bound above.
						if (!genContext.spansMultipleTypeSystems()) {
							AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(new FieldValue("R1.<" + RRMType.WellKnownTypes.ArtifactFormat.getNamespace() + ">"), genContext); //$NON-NLS-1$
							String rangeTypeUrl = typeModel.getRangeTypeUrl(ad.getInternalUrl(), genContext);
							sparql.append("?"+ artifactFormatVar + eqOp + "<");
							RRMType.ArtifactFormats af = RRMType.ArtifactFormats.valueOf(artifactFormat);
							sparql.append(rangeTypeUrl + "#" + af.getName());
							sparql.append(">");
						} else {
							sparql.append("?"+ artifactFormatVar + "_sav" + eqOp + "\"");
							RRMType.ArtifactFormats af = RRMType.ArtifactFormats.valueOf(artifactFormat);
							sparql.append(af.getName());
							sparql.append("\"^^xsd:string");
						}
					}
				}
				if (artifactFormats.size() > 1) {
					sparql.append(")");
				}
				if (mimeTypes.size() > 0 && artifactFormats.size() > 0) {
					sparql.append(orOp);
				}
			}
			// Mime types mean Wrapper Resource plus one of the types, e.g. "(?fv = <range#name> &&
			// ?mt = \"text/plain\")"; negated, this becomes "(?fv != ... || ?mt != ...)", with
			// several types joined by "&&".
			if (mimeTypes.size() > 0) {
				int i=0;
				// Match the artifact format to Wrapper Resource and the mime type to one of the mime types.
				sparql.append("(");
				String op = formatOp.isNot() ? "!=" : "=";
				String andOr = formatOp.isNot() ? "||" : "&&";
				if (!genContext.spansMultipleTypeSystems()) {
					AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(new FieldValue("R1.<" + RRMType.WellKnownTypes.ArtifactFormat.getNamespace() + ">"), genContext); //$NON-NLS-1$
					String rangeTypeUrl = typeModel.getRangeTypeUrl(ad.getInternalUrl(), genContext);
					sparql.append("?" + artifactFormatVar + " " + op + " <" + rangeTypeUrl + "#" + RRMType.ArtifactFormats.WrapperResource.getName() + ">");
				} else {
					sparql.append("?" + artifactFormatVar + "_sav " + op + " \"");
					RRMType.ArtifactFormats af = RRMType.ArtifactFormats.WrapperResource;
					sparql.append(af.getName());
					sparql.append("\"^^xsd:string");
				}
				sparql.append(" " + andOr +" ");

				if (mimeTypes.size() > 1) {
					sparql.append("(");
				}
				for (String mimeType: mimeTypes) {
					if (i++ > 0) {
						sparql.append(orOp);
					}
					sparql.append("?" + mimeTypeVar + eqOp + "\"" + mimeType + "\"");
				}
				if (mimeTypes.size() > 1) {
					sparql.append(")");
				}

				sparql.append(")");
			}
		}
		sparql.append(") .\n");
		return sparql;

	}
	
	/**
	 * A text match writes nothing. Otherwise it writes a regex over the string form of the field's
	 * value, e.g. regex(str(?v), "a\"b", "i"), prefixed with "!" and made optional when negated. A
	 * bare object with no field part throws.
	 */
	@Override
	public SparqlFragment visitMatchesOp(Context context, MatchesOp op) {
		SparqlFragment sparql = new SparqlFragment(); 
		if (op.isTextMatch()) {
			return sparql;
		}
		if (op.isNot()) {
			op.setOptional(true);
		}
		FieldValue field = op.getE1AsField();
		SparqlRqlVisitorFilter sparqlFilter = doVisitOpStart(context, op, field);
		Value e2 = Value.create(context, op.getModel(), op.getE2());
		if (field.getField() == null) {
			throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_40 + field); 
		}

		if (op.isNot()) {
			sparql.append("!"); //$NON-NLS-1$
		}
		sparql.append("regex(str("); //$NON-NLS-1$
		sparql.append(getValueVariable(context, field));
		sparql.append("), "); //$NON-NLS-1$
		sparql.append("\"" + escapeStringLiteral(e2.toString()) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		String flags = op.getFlags();
		if (flags != null) {
			sparql.append(", "); //$NON-NLS-1$
			sparql.append(flags);
		}
		sparql.append(")");
		sparqlFilter.addOrCondition(sparql);
		return sparqlFilter.generate();
	}
	
	/**
	 * Makes text usable as the body of a double-quoted SPARQL string literal.
	 * Escape sequences already present are kept as they are.
	 */
	private static String escapeStringLiteral(String s) {
		// Keeps an existing escape pair as it is, doubles a backslash that ends the text or comes
		// before a line break, and escapes quotes, newlines and carriage returns. For example a"b\
		// at the end of the text becomes a\"b\\, while \. stays \.
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				if (i + 1 < s.length() && s.charAt(i + 1) != '\n' && s.charAt(i + 1) != '\r') {
					sb.append(c).append(s.charAt(++i));
				} else {
					sb.append("\\\\"); //$NON-NLS-1$
				}
			} else if (c == '"') {
				sb.append("\\\""); //$NON-NLS-1$
			} else if (c == '\n') {
				sb.append("\\n"); //$NON-NLS-1$
			} else if (c == '\r') {
				sb.append("\\r"); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Handles IN on a field. More than one value on the bound-artifact property is refused with a
	 * forbidden error, and an empty value map gives an empty fragment. The "all" form requires
	 * every value, the negated form excludes all listed values, and the plain form accepts any one
	 * of them. Float values are matched as approximate ranges, and a short current-user URI is
	 * replaced by the current user's URI.
	 */
	@Override
	public SparqlFragment visitInOp(Context context, InOp op) {
		GenContext genContext = (GenContext) context;
		boolean not = op.isNot();

		FieldValue field = op.getE1AsField();
		FieldValue lastPart = field.getLastPart();
		MapValue e2 = new MapValue(context, op.getModel(), (Resource) op.getE2());
		if (lastPart != null && lastPart.getField() != null && lastPart.getField().equals(RRMModules.boundArtifact.getURI()) && e2.flatten().size() > 1) {
			throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_187);
		}
		SparqlFragment sparql;
		if (!e2.isEmpty()) {

			// All form: the field parts are joined into a property path such as "p1/p2" and one
			// triple per value is written from the top-level object, so it must have every value.
			// Enum underlying values are turned off for the duration and the previous setting is
			// restored.
			if (op.isAll()) {
				boolean underlying = genContext.getUseUnderlyingEnumValue();
				genContext.setUseUnderlyingEnumValue(false);
				sparql = new SparqlFragment();

				List<Value> values = e2.flatten();

				sparql.setField(field.getName());
				
				// Build the property path from the field parts.
				StringBuilder sb = new StringBuilder();
				for (FieldValue part: field.getFieldParts()) {
					AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(part, context);
					String partProp = ViewNs.toPrefixForm(mapPredicate(ad.getUrl()));
					if (sb.length() > 0) {
						sb.append("/");
					}
					sb.append(partProp);
				}
				String property = sb.toString();
				// Negated all: each value gets its own variable, bound by the path triple and
				// restricted by VALUES to that value, and the FILTER passes when any of these
				// variables is unbound.
				if (not) {
					List<String> valueVars = new ArrayList<String>();
					for (Value value : values) {
						String v = value.accept(context, this).toString();
						String valueVar = varGen.genVar(field.getObject() + "_fv");
						valueVars.add(valueVar);
						sparql.append("  ?" 
								+ genContext.getEnv().getTopLevelObject() 
								+ " " + property + " " + "?" + valueVar + " . \n"); 
						sparql.append("  VALUES ?" + valueVar + " { " + v + " }\n");
					}
					sparql.append("  ");
					sparql.append("<<<<");
					sparql.append("  FILTER (");
					int i=0;
					for (String vv:  valueVars) {
						if (i++ != 0) {
							sparql.append(" || ");
						}
						sparql.append("!BOUND(?" + vv + ")");
					}
					sparql.append(") .\n");
				} else {
					for (Value value : values) {
						String v = value.accept(context, this).toString();
						sparql.append("  ?" + genContext.getEnv().getTopLevelObject()  + " " + property
								+ " " + v + " . \n");  
					}
				}
				genContext.setUseUnderlyingEnumValue(underlying);
				return sparql;
			}
			List<Value> values = e2.flatten();
			String var = getValueVariable(genContext, field);
			// Negated any: FILTER (var = v1 || var = v2) followed by FILTER(!BOUND(var)); the
			// fragment and the operator are both made optional.
			if (not) {
				sparql = new SparqlFragment();
				sparql.append("  FILTER (");
				sparql.setField(field.getName());
				sparql.setOptional(true);
				op.setOptional(true);
				int n=0;
				for (Value value : values) {
					if (n++ != 0) {
						sparql.append(" || "); 
					}
					if (value instanceof FloatValue) {		
						sparql.append("(");
						sparql.append(generateBetween(context, field, SafeParseDouble.parseDouble(value.toString()), false));
						sparql.append(")");
					} else {
						sparql.append(castIfString(var));
						sparql.append(" = "); //$NON-NLS-1$
						// Compare against the enum values themselves, not their underlying values
						genContext.setUseUnderlyingEnumValue(false);
						String v = value.accept(context, this).toString();
						if (v.contains("https://current_user") && v.length() < 25 && not) {
							String userUrl = "<" + ((IProjectAreaService) (Activator.getInstance()).getService(IProjectAreaService.class)).getCurrentUser() + ">";  //$NON-NLS-1$//$NON-NLS-2$
							sparql.append(userUrl);
						} else {
							sparql.append(v);
						}
					}
				}
				sparql.append(") .\n");
				sparql.append("  ");
				sparql.append("<<<<");
				// Also match resources where the variable is not bound
				sparql.append("  FILTER(!BOUND(" + var + ")) .\n");
			} else {
				// Plain IN: each value adds an OR'd equality to one filter, compared against the
				// enum values themselves rather than their underlying values.
				SparqlRqlVisitorFilter sparqlFilter = doVisitOpStart(context, op, field);
				for (Value value : values) {
					if (value instanceof FloatValue) {		
						sparqlFilter.addOrCondition(generateBetween(context, field, SafeParseDouble.parseDouble(value.toString()), false));
					} else {
						// Compare against the enum values themselves, not their underlying values
						genContext.setUseUnderlyingEnumValue(false);
						String v = value.accept(context, this).toString();
						String varCastedIfString = castIfString(var);
						if (v.contains("https://current_user") && v.length() < 25) {
							String userUrl = "<" + ((IProjectAreaService) (Activator.getInstance()).getService(IProjectAreaService.class)).getCurrentUser() + ">";  //$NON-NLS-1$//$NON-NLS-2$
							sparqlFilter.addOrIsEqual(varCastedIfString, userUrl, isCasted(varCastedIfString));
						} else {
							sparqlFilter.addOrIsEqual(varCastedIfString, v, isCasted(varCastedIfString));
						}
					}
				}
				sparql = sparqlFilter.generate();
			}
			genContext.setUseUnderlyingEnumValue(true);

			return sparql;
		} else {
			sparql = new SparqlFragment();
		}
		return sparql;
	}

	/**
	 * Starts an operation, generating the subject, predicate, and next part of the filter 
	 * @param context
	 * @param op
	 * @param field
	 */
	private SparqlRqlVisitorFilter doVisitOpStart(Context context,
			Op op, FieldValue field) {
		GenContext genContext = (GenContext) context;
		String fieldName = field.getName();
		SparqlRqlVisitorFilter sparqlFilter = new SparqlRqlVisitorFilter(fieldName);
		// A field with a registered graph has its filter indented behind the graph id. The filter
		// becomes optional on the field's value variable when either the operator or the field is
		// optional.
		String graph = genContext.getGraph(fieldName);
		if (graph != null) {
			sparqlFilter.setIndent(graph + "   "); //$NON-NLS-1$ 
		} else {
			sparqlFilter.setIndent("  "); //$NON-NLS-1$ 
		}
		if (op.isOptional() || field.isOptional()) {
			sparqlFilter.setOptional(getValueVariable(genContext, field));
		}
		return sparqlFilter;
	}

	/**
	 * Tests an object's type. A link object is typed through rdf:predicate, anything else through
	 * rm:ofType, into a fresh type variable. The positive form restricts that variable with VALUES
	 * ?t { <A> <B> }; the negated form writes FILTER (?t != <A> && ?t != <B>). Unless "generic" is
	 * "true", the object is also tied to the current resource context. An empty value map sets
	 * only the field name.
	 */
	@Override
	public SparqlFragment visitIsOp(Context context, IsOp isOp) {
		GenContext genContext = ((GenContext) context);
		SparqlFragment sparql = new SparqlFragment();
		String e1 = isOp.getE1AsString();
		String objVar = e1;
		sparql.setField(e1);
		MapValue e2 = new MapValue(context, isOp.getModel(), (Resource) isOp.getE2());
		if (!e2.isEmpty()) {
			String varName = e1.toString();
			Var var = ((GenContext) context).getEnv().getVar(varName);
			FieldValue varValue = (FieldValue) var.getValue();
			if (varValue == null) {
				throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_186 + varName);
			}
			List<Value> values = e2.flatten();
			boolean not = isOp.isNot();
			String typeVar = varGen.genVar(varName + "_type_");
			String indent = "  ";
			
			Param isGenericParam = genContext.getParams().get("generic"); //$NON-NLS-1$
			boolean isGeneric = false;
			if (isGenericParam != null) {
				isGeneric = Boolean.TRUE.toString().equals(isGenericParam.getValueAsString());
			}
			String tripleContext = "";
			if (!isGeneric) {
				tripleContext = indent + "?" + objVar + " jfs:resourceContext <" + genContext.getResourceContext() + "> .\n"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			}
			String tripleType = indent + "?" + objVar; //$NON-NLS-1$
			if (varValue.isLink()) {
				tripleType += " rdf:predicate ";
			} else {
				tripleType += " rm:ofType ";
			}
			tripleType += "?" + typeVar + " .\n";
			if (not) {
				// Without a module constraint, the negated form also ties the type itself to the
				// resource context and writes the object's context after the filter; with one,
				// only the object's context is written, before the type triple.
				if (!genContext.isModuleConstrained()) {
					// Generate ?R2 rm:ofType ?R2_type_. FILTER (?R2_type_ != ...)
					sparql.append(tripleType);
					sparql.setFilter(true);
					sparql.append(indent);
					sparql.append("FILTER (");
					int n=0;
					for (Value value : values) {
						if (n != 0) {
							sparql.append(" && ");
						}
						sparql.append("?" + typeVar + " != ");
						sparql.append(value);
						n++;
					}
					sparql.append(") .\n");
					if (!genContext.isCrossProject()) {
						sparql.append(indent + "?" + typeVar + " jfs:resourceContext <" + genContext.getResourceContext() + "> .\n"); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
					}
					if (!genContext.isCrossProject()) {
						sparql.append(tripleContext);
					}
				} else {
					if (!genContext.isCrossProject()) {
						sparql.append(tripleContext);
					}
					sparql.append(tripleType);
					sparql.setFilter(true);
					// Generate ?R2 rm:ofType ?R2_type_. FILTER (?R2_type_ != ...)
					sparql.append(indent);
					sparql.append("FILTER (");
					int n=0;
					for (Value value : values) {
						if (n != 0) {
							sparql.append(" && ");
						}
						sparql.append("?" + typeVar + " != ");
						sparql.append(value);
						n++;
					}
					sparql.append(") .\n");
				}
			} else {
				// Positive form: the fragment is flagged as VALUES, so
				// generateWhereObjectFragments files it with the filters.
				if (!genContext.isCrossProject()) {
					sparql.append(tripleContext);
				}
				// Generate ?R2 rm:ofType ?R2_type_. VALUES ?R2_type_ { ... }
				sparql.append(tripleType);
				sparql.setValues(true);
				sparql.append(indent);
				sparql.append("VALUES ?" + typeVar + " {");
				for (Value value: values) {
					sparql.append(" ");
					sparql.append(value);
				}
				sparql.append(" }\n");
			}
		}

		return sparql;
	}
	
	/**
	 * Marks the query as having links and sets the minimum use count to 1, then leaves all SPARQL
	 * for LINKS to linkSparqlGenerator.
	 */
	@Override
	public SparqlFragment visitLinksOp(Context context, LinksOp linksOp) {
		GenContext genContext = (GenContext) context;
		genContext.setHasLink(true);
		genContext.setMinUseCount(1); 
		return linkSparqlGenerator.generate(context, linksOp);
	}

	/**
	 * If-then and link-option nodes produce no fragment here; both return null.
	 */
	public Object visitIfThen(Context context, IfThenOp ifThen) {
		return null;
	}
	
	public Object visitLinkOption(Context context, LinkOption option) {
		return null;
	}

	/**
	 * Collection membership. The positive form writes a fixed triple "<collection>
	 * rrmCollection:artifact ?obj". The negated form puts a fresh C variable on the same triple,
	 * restricted by VALUES to the collection and marked optional and not-bound, so
	 * generateOptionalField wraps it and adds FILTER (!BOUND(?Cn)). The "m" (module) flag throws.
	 */
	@Override
	public SparqlFragment visitMemberOp(Context context, MemberOp memberOp) {
		SparqlFragment sparql = new SparqlFragment();
		boolean not = memberOp.isNot();
		String object = memberOp.getObject();
		// The collection
		UriValue collection = memberOp.getCollection();
		String flags = memberOp.getFlags();
		boolean isModule = flags != null && flags.contains("m");
		if (isModule) {
			throw new RuntimeException("Module membership is not currently supported");
		}
		//   ?C rrmCollection:artifact ?R1.
		String artifactProperty = XmlNamespaces.RRMCollection.getPrefix() + ":" + RRMCollection.artifact.getLocalName();
	
		String objVar = object;
		if (not) {
			// The object must not be a member of the collection
			sparql.setOptional(true);
			sparql.setNotBound(true);
			String collectionVar = varGen.genVar("C");
			sparql.setField(collectionVar);
			sparql.append("  ?" + collectionVar + " " + artifactProperty + " ?" + objVar + " .\n");
			sparql.append("  VALUES ?" + collectionVar + " { " + collection + " }\n");
					
		} else {
			sparql.setField(object);
			sparql.append("  " + collection + " " + artifactProperty + " ?" + objVar + " .\n");
		}
		return sparql;
	}
	
	/**
	 * Renders the ordered values joined by commas without spaces, each value through its own
	 * visit.
	 */
	@Override
	public SparqlFragment visitMapValue(Context context, MapValue mapValue) {
		SparqlFragment sparql = new SparqlFragment();
		int i=0;
		for (Value value: mapValue.orderedValues()) {
			if (i++ != 0) {
				sparql.append(",");			
			}
			sparql.append(value.accept(context, this).toString());
		}	
		return sparql;
	}

	/**
	 * Sort fields are written by visitSort, so this node adds nothing here.
	 */
	@Override
	public SparqlFragment visitOrderedFieldValue(Context context, OrderedFieldValue orderedFieldValue) {
		return new SparqlFragment();
	}
	
	/**
	 * Parameters are resolved through the context's Params, so a parameter node writes nothing.
	 */
	@Override
	public SparqlFragment visitParam(Context context, Param param) {
		return new SparqlFragment();
	}

	/**
	 * The current-user URI is replaced by the context's current user. In enum-underlying mode, an
	 * enum URI becomes the variable the generator keeps for it under "ev"; otherwise the URI is
	 * written as it stands.
	 */
	public Object visitUriValue(Context context, UriValue uriValue) {
		GenContext genContext = ((GenContext) context);
		String uri = uriValue.getUri();
		if (RRMViews.currentUser.getURI().equals(uri)) {
			return new SparqlFragment(new UriValue(genContext.getCurrentUser()).toString());
		}
		if (genContext.getUseUnderlyingEnumValue()) {
			if (typeModel.isEnumType(uri, context)) {
				String var = varGen.getVar("ev", uri);
				return new SparqlFragment("?" +  var);
			}
		}
		return new SparqlFragment(uriValue.toString());
	}

	/**
	 * Role values, OR, AND and ROLES all throw through unsupported; they are not translated by
	 * this visitor.
	 */
	public Object visitRoleValue(Context context, RoleValue roleValue) {
		return unsupported();
	}

	public Object visitOrOp(Context context, OrOp orOp) {
		return unsupported();
	}
	
	public Object visitAndOp(Context context, AndOp andOp) {
		return unsupported();
	}

	public Object visitRolesOp(Context context, RolesOp rolesOp) {
		return unsupported();
	}

	/**
	 * Returns the number in an object name, e.g. "R12" gives 12 and "L3_x" gives 3; null gives
	 * null, and a name with no letter prefix or no digits, such as "R", throws.
	 */
	static Integer getObjectNumber(String object) {
		Integer objectNum = null;
		if (object != null) {
			Matcher matcher = OBJECT_REGEXP.matcher(object);
			if (!matcher.matches()) {
				throw new RuntimeException("Invalid object: " + object); //$NON-NLS-1$
			}

			objectNum = Integer.parseInt(matcher.group(2));
		}
		return objectNum;
	}
	
	/**
	 * Always throws; the declared Object return type only lets the visit methods return its call.
	 */
	private Object unsupported() {
		throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_49);
	}
}
