/*
 * Translates a parsed RQL query into a DecomposedQuery by walking it as a visitor. visitRqlQuery
 * drives the select, where and sort parts in that order. Each operator visit maps an RQL field to
 * a QAttribute from the attribute factory and, when that attribute offers the matching facility,
 * wraps it in a filter operation object. Filters on R1 or L1 go straight into the decomposed
 * query, others are grouped per object in FilterBranch entries, and link operators attach their
 * constraint to the branch of the linked object. Unsupported constructs are logged and return
 * null, which drops them, while a few throw; the decomposed query, branch map and partial-results
 * flag are instance state, so one instance accumulates one query.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Comparable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_ExistCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_FormatCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_InValuesCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Matchable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Selectable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Sortable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_UnassignedCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QAttribute;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QAttributeFactory;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute__Component;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute__Context;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute_itemId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.AbsQAttr__ArtifactExtensions_String;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.AbsFilterOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_And;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_CollectionMember;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Compare;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Component;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Context;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Exist;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Format;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_InValues;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_LinkConstraint;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Match;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_OfType;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Or;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.FilterOperation_Unassigned;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.FilterBranch;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.LinkIfThenOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfFilterValues;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfUriSlugs;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.QueryTransformation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.BaseRqlVisitor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.FieldNames;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Messages;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.fronting.server.services.calm.internal.AbstractOSLCContentHandler;
import com.ibm.rdm.fronting.server.services.query.internal.SearchResult;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.rql.expr.ParamBlockExpr;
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
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.DateTimeValue;
import com.ibm.rdm.rql.expr.value.DateValue;
import com.ibm.rdm.rql.expr.value.DepthLinkOption;
import com.ibm.rdm.rql.expr.value.DirectionalLinkOption;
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
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Overrides return AbsFilterOperation instances for operators, strings or the value objects
 * themselves for values, and null when a construct is ignored.
 */
public class DataQueryRqlVisitor extends BaseRqlVisitor {

	/**
	 * Debug messages tagged #view.6# for skipped constructs go to this logger; timings go to
	 * perfLogger.
	 */
	private static final PerfLog.Logger	logger						= PerfLog
																		.getLogger(DataQueryRqlVisitor.class);
	private static final PerfLog.Logger	perfLogger					= PerfLog
																		.getPerfLogger(DataQueryRqlVisitor.class);

	/**
	 * Only this exact order string sorts ascending; any other order value, including null, makes
	 * visitSort request a descending sort.
	 */
	private static final String			SORT_ASCENDING				= "asc";							 //$NON-NLS-1$

	/**
	 * Matches any of three escaped sequences in match text; escapeForSqlLike uses it only as a
	 * quick test before doing three literal replacements.
	 */
	static final Pattern				sqlMatchForEscape			= Pattern
																		.compile("\\\\u003d|\\\\u0025|\\\\u005f");																						

	private final QueryContext			queryContext;
	private final QAttributeFactory		attributeFactory;

	/**
	 * Accumulates selections, filters and sorts across all visits and is the object visitRqlQuery
	 * returns, so one instance should drive a single query.
	 */
	private final DecomposedQuery		decomposedQuery;
	/**
	 * Selected objects of a link query, converted to URI slugs in the constructor; null when none
	 * were given. Handed unchanged to every link-constraint operation.
	 */
	private final ListOfUriSlugs 		listLinkQuerySelectedObjects;
	/**
	 * Link type and direction chosen by the caller; when both are set, visitLinksOp adds the link
	 * type's internal UUIDs under this direction to the unconditional constraint map.
	 */
	private final String 			sSelectedLinkType;
	private final String 			sSelectedDirection;

	/**
	 * Context and component attributes that are always selected and that visitWhere reuses to
	 * scope the query to a project area or a component.
	 */
	private final QAttribute__Context	qAttribute_Context;
	private final QAttribute__Component qAttribute_Component;

	private final View 					view;
	/**
	 * Set by the text search in getLuceneResults; stays false when the query has no text match.
	 */
	private 	  boolean				isPartialResults;

	/**
	 * Filters on objects other than R1 and L1, keyed by object name. visitWhere adds ordinary
	 * filters here and visitLinksOp sets the link constraint on the branch of the object linked to
	 * R1.
	 */
	private final HashMap<String, FilterBranch> mapFilterBranches	= new HashMap<String, FilterBranch>();

	public DataQueryRqlVisitor(final QueryContext queryContext,
							final GridViewState gridViewState,
							final String[] arrLinkQuerySelectedObjects,
							final String sSelectedLinkType,
							final String sSelectedDirection,
							final boolean isLinkQuery,
							final boolean isDrillDownQuery,
							final View basedView) {
		this.queryContext = queryContext;
		// The factory maps RQL fields to QAttribute objects; the link-query and drill-down flags
		// are given to it so attribute lookup can depend on those modes.
		this.attributeFactory = new QAttributeFactory(this.queryContext, gridViewState, isLinkQuery, isDrillDownQuery);
		this.decomposedQuery = new DecomposedQuery(this.queryContext, this.attributeFactory);
		// A null or empty array leaves the selected-objects list null rather than empty.
		if (arrLinkQuerySelectedObjects != null && arrLinkQuerySelectedObjects.length != 0) {
			final List<Object> listLinkQuerySelectedObjectsAsValueObjects 	 = Arrays.asList(arrLinkQuerySelectedObjects);
			final ListOfFilterValues listLinkQuerySelectedObjectsAsUriSlugs	= ListOfFilterValues.fromValueObjectList(listLinkQuerySelectedObjectsAsValueObjects);
			// The slugs are built against the query context before getListOfAllUriSlugs reads
			// them.
			listLinkQuerySelectedObjectsAsUriSlugs.buildListOfSlugsFromListOfValueObjects(queryContext);
			this.listLinkQuerySelectedObjects								= listLinkQuerySelectedObjectsAsUriSlugs.getListOfAllUriSlugs();
		}
		else
			this.listLinkQuerySelectedObjects								= null;
		this.sSelectedLinkType												= sSelectedLinkType;
		this.sSelectedDirection												= sSelectedDirection;

		this.view = basedView;

		this.qAttribute_Context = this.attributeFactory.getResourceContextAttribute();
		this.qAttribute_Component = this.attributeFactory.getResourceComponentAttribute();

		// Context and component are added first so they are selected whatever columns the view
		// asks for; visitWhere later filters on them.
		this.decomposedQuery.addSelectionField(this.qAttribute_Context);
		this.decomposedQuery.addSelectionField(this.qAttribute_Component);
	}

	// marks the context if any selected field is a user defined string attribute
	private static void analyzeDecomposedQuery(final DecomposedQuery decomposedQuery, final GenContext genContext){
		// Stops at the first selection field of the user-defined string attribute type; the flag
		// is only ever set to true here, never reset.
		for (final IFieldValue_Selectable fieldValue : decomposedQuery.getSelectionFields()) {
			if(fieldValue instanceof AbsQAttr__ArtifactExtensions_String) {
				genContext.setViewContainsUserDefinedStringAttribute(true);
				break;
			}
		}
	}

	@Override
	public DecomposedQuery visitRqlQuery(final Context context, final RqlQuery queryInitial) {
		// Timing covers preparation, all three visits and the analysis; endTiming is not reached
		// if a visit throws.
		final PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "visitRqlQuery", true, false); //$NON-NLS-1$ 

		final GenContext genContext = (GenContext) context;

		// The context gets this visitor's variable generator before the query is prepared and
		// visited.
		genContext.setVarGen(getVarGen());

		// The prepared query is visited, not queryInitial. Select and where are dereferenced
		// without a null check and must be present; only the sort part may be missing.
		final RqlQuery query = prepareRqlQueryToVisit(genContext, queryInitial);

		final SelectExpr select = query.getSelect();
		select.accept(context, this);

		final WhereExpr where = query.getWhere();
		where.accept(context, this);

		final SortExpr sort = query.getSort();
		if (sort != null)
			sort.accept(context, this);

		// Runs after the select visit so every selection field, including those added from select
		// vars and multi-value fields, is checked.
		analyzeDecomposedQuery(decomposedQuery, genContext);

		perfLog.endTiming();
		// Returns the shared instance field, so calling this twice on one visitor adds the second
		// query's parts to the first.
		return decomposedQuery;
	}

	@Override
	public Object visitSelect(final Context context, final SelectExpr select) {
		final PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "visitSelect"); //$NON-NLS-1$ 

		// Add selections only for the original columns from UI
		for (final FieldValue fieldValue : select.getFields()) {
			// Each field is mapped to an attribute; attributes without a select facility are
			// logged and left out, not treated as errors.
			final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
			final IFieldValue_Selectable selectFacility = qAttribute.getSelectFacility();
			if (selectFacility != null) {
				decomposedQuery.addSelectionField(selectFacility);
			} else {
				logger.debug("#view.6# [visitSelect/Fields] No Selection facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}

		final GenContext genContext = (GenContext) context;

		// add the var values from the select values of the database query
		for (final Var var : genContext.getSelectVars()) {
			// Select variables must hold FieldValue objects; the cast fails otherwise.
			final FieldValue fieldValue = (FieldValue) var.getValue();
			final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
			final IFieldValue_Selectable selectFacility = qAttribute.getSelectFacility();
			if (selectFacility != null) {
				decomposedQuery.addSelectionField(selectFacility);
			} else {
				logger.debug("#view.6# [visitSelect/SelectVars] No Selection facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}

		// add the var values from the multi-value constraints
		// of the database query
		for (final String sFieldName : genContext.getMultiValueToFetch()) {
			// Each name listed for multi-value fetch must be bound in the environment, since var
			// is dereferenced without a check.
			final Var var = genContext.getEnv().getVar(sFieldName);
			final FieldValue fieldValue = (FieldValue) var.getValue();
			final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
			final IFieldValue_Selectable selectFacility = qAttribute.getSelectFacility();
			if (selectFacility != null) {
				decomposedQuery.addSelectionField(selectFacility);
			} else {
				logger.debug("#view.6# [visitSelect/MultiValueToFetch] No Selection facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}

		perfLog.endTiming();
		return null;
	}

	@Override
	public Object visitWhere(final Context context, final WhereExpr where) {
		final PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "visitWhere", true, false); //$NON-NLS-1$ 

		final GenContext genContext = (GenContext) context;

		for (final Op op : where.getOps()) {
			// Each top-level operator visit must return an AbsFilterOperation or null; a null
			// result means the construct was unsupported or had no matching facility, and it is
			// dropped.
			final AbsFilterOperation operation = (AbsFilterOperation) op.accept(context, this);
			if (operation != null) {
				final String sFilterObject = operation.getFilterObject();
				// R1 and L1 filters apply to the main query directly; any other object gets its
				// own FilterBranch, created on first use, so filters on the same object collect
				// together.
				if ("R1".equals(sFilterObject) || "L1".equals(sFilterObject))
					decomposedQuery.addFilterOperation(operation);
				else {
					FilterBranch filterBranch = mapFilterBranches.get(sFilterObject);
					if (filterBranch == null) {
						filterBranch = new FilterBranch();
						mapFilterBranches.put(sFilterObject, filterBranch);
					}
					filterBranch.addBranchFilter(operation);
				}
			}
		}
		// Cross-project and link queries get no scoping filter here. Otherwise exactly one of the
		// component or context filters is added, always on R1.
		if (!genContext.isCrossProject() && !genContext.isLinkQuery()){
			final boolean hasModuleConstraint = hasModuleConstraint(genContext);
			// Component scoping needs a component REST parameter and no module constraint.
			// Example: component parameter set and no constrained module var gives a component
			// filter on the last segment of the context's component URI; otherwise the last
			// segment of the resource context is used.
			final String componentUri = genContext.getHttpContext().getRestParams().getComponent();
			if (componentUri != null && !hasModuleConstraint) {
				final String componentContextUUID = Jaf06Util.uriToLastSegment(genContext.getComponentUri());
				decomposedQuery.addFilterOperation(new FilterOperation_Component("R1", qAttribute_Component, componentContextUUID));
			} else {
				final String resourceContextUUID = Jaf06Util.uriToLastSegment(genContext.getResourceContext());
				decomposedQuery.addFilterOperation(new FilterOperation_Context("R1", qAttribute_Context, resourceContextUUID));
			}
		}
		perfLog.endTiming();
		return null;
	}

	@Override
	public Object visitSort(final Context context, final SortExpr sort) {
		final GenContext genContext = (GenContext) context;

		// Fields with no field value, or whose name is in the dynamic-sort set, are not turned
		// into sorts here.
		final ArrayList<OrderedFieldValue> fields = new ArrayList<>();
		for (final OrderedFieldValue field : sort.getFields()) {
			if (field.getField() != null && !genContext.getDynamicToSort().contains(field.getField().toString())) {
				fields.add(field);
			}
		}
		for (final OrderedFieldValue orderedField : fields) {

			FieldValue fieldValue = orderedField.getField();
			
			// Tag fields are sorted by their title field instead of the tag value itself.
			if (FieldNames.isTagField(fieldValue)){
				fieldValue = FieldNames.titleFieldOf(fieldValue);
			}
			
			final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
			final IFieldValue_Sortable sortFacility = qAttribute.getSortFacility();
			if (sortFacility != null) {
				// The ascending flag is true only when the order string equals asc; a field
				// without a sort facility is logged and skipped.
				decomposedQuery.addQuerySort(sortFacility, SORT_ASCENDING.equals(orderedField.getOrder()));
			} else {
				logger.debug("#view.6# [visitSort] No Sort facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		return null;
	}

	@Override
	public AbsFilterOperation visitMatchesOp(final Context context, final MatchesOp op) {
		final FieldValue fieldValue = op.getE1AsField();

		// A match on a field with no field name is only valid as a text match, which is answered
		// by full-text search; any other such match throws.
		if (fieldValue.getField() == null) {
			if (op.isTextMatch()) {
				return getTextSearchFilterOperation(context, fieldValue, op);
			}
			else {
				throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_40 + fieldValue);
			}
		}

		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		final IFieldValue_Matchable matchFilterFacility = qAttribute.getMatchFilterFacility();
		if (matchFilterFacility == null) {
			logger.debug("#view.6# [visitMatchesOp] No Match facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		// The pattern text is converted from regular-expression anchors to SQL LIKE form in the
		// steps below.
		final Value e2 = Value.create(context, op.getModel(), op.getE2());
		String match = e2.toString();

			// Escaping runs before anchors are rewritten, so the percent signs inserted below are
			// not escaped. Replacements are literal, affect every occurrence, and longer forms
			// come first so that removing a bare anchor cannot break them.
			match = escapeForSqlLike(match);

			// Example: ^.*\\Qabc\\E.*$ becomes %abc\\E.*$ at this step, then %abc% after the
			// finish rules; ^abc$ becomes abc, an exact match.
			match = match.replace("^.*\\\\Q", "%");			// start
			match = match.replace("^.*", "%");
			match = match.replace("^\\\\Q", "");			
			match = match.replace("^", "");
											
			match = match.replace("\\\\E.*$", "%");			// finish
			match = match.replace(".*$", "%");
			match = match.replace("\\\\E$", "");
			match = match.replace("$", "");
			// The result is then run through Java unescaping twice, the same treatment
			// visitGenericOp gives string operands.
			match = unescapeString(match);					

		// The operation records the field's object name, which visitWhere uses to route it.
		return new FilterOperation_Match(op, fieldValue.getObject(), matchFilterFacility, match);
	}

	/**
	 * Replaces each of the three escaped sequences with the two-character form shown, all
	 * beginning with an equals sign; the matcher only decides whether any replacement is
	 * attempted, so text with none of them is returned unchanged.
	 */
	private String escapeForSqlLike(String sString2) {
		Matcher matcher = null;
		matcher = sqlMatchForEscape.matcher(sString2);
		if (matcher.find()) {
			sString2 = sString2.replace("\\\\u003d", "==");
			sString2 = sString2.replace("\\\\u0025", "=%");
			sString2 = sString2.replace("\\\\u005f", "=_");		
		}
		return sString2;
	}

	private FilterOperation_InValues getTextSearchFilterOperation(final Context context, final FieldValue fieldValue, final MatchesOp op) {
		// Text match is resolved through a separate full-text search. The hit URLs become an
		// in-values filter on the field; when the search finds nothing, the list is empty and the
		// filter matches no artifact. Only when the field has no in-values facility is null
		// returned, so the text constraint is dropped.
		final Set<String> resultsFromLucene = getLuceneResults(context);
		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		final IFieldValue_InValuesCheck inValuesFilterFacility = qAttribute.getInValuesFilterFacility();
		final IFieldValue_ExistCheck existsFilterFacility = qAttribute.getExistsFilterFacility();

		if (inValuesFilterFacility != null) {
			// The search hit URLs are taken as internal URIs for the filter values.
			final ListOfFilterValues listValue = ListOfFilterValues.fromListOfInternalUris(resultsFromLucene);

			return new FilterOperation_InValues(op, fieldValue.getObject(), inValuesFilterFacility, existsFilterFacility, listValue);
		}

		return null;
	}

	/**
	 * Runs the view's text search through QueryTransformation and returns the distinct hit URLs;
	 * duplicate URLs across hits collapse in the set.
	 */
	private Set<String> getLuceneResults(final Context context) {
		final QueryTransformation searchTransformation = new QueryTransformation(
				((GenContext) context).getHttpContext(), view, true);
		final List<SearchResult> results = searchTransformation.doTextSearch06();

		// Lists.transform gives a lazy view; copying it into a HashSet below applies the function
		// once per hit.
		final List<String> transformedResults =
				Lists.transform(results, new Function<SearchResult, String>(){

					@Override
					public String apply(final SearchResult result) {
						return result.getUrl();
					}

				});

		// Records whether the search returned only part of its hits; isPartialResults exposes this
		// after the visit, and a second text match in the same query overwrites it.
		isPartialResults  = searchTransformation.isPartialResults();
		return Sets.newHashSet(transformedResults);
	}
	
	
	@Override
	public AbsFilterOperation visitFormatOp(final Context context, final FormatOp formatOp) {
		final GenContext genContext = (GenContext) context;

		final String e1 = formatOp.getE1AsString();
		// The first operand names an environment variable whose value is the artifact field to
		// check.
		final String varName  = e1.toString();
		
		final Var var = genContext.getEnv().getVar(varName);
		final FieldValue fieldValue = (FieldValue) var.getValue();

		// The attribute is requested for the artifact-format property and must itself implement
		// the format check; otherwise the operator is dropped.
		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue, RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty());
		if (!(qAttribute instanceof IFieldValue_FormatCheck)) {
			logger.debug("#view.6# [visitFormatOp] No format check facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}
		
		// The second operand is flattened and each value is visited and converted to a string, so
		// URIs come back as text and the current-user placeholder is resolved.
		final MapValue e2 = new MapValue(context, formatOp.getModel(), (Resource) formatOp.getE2());
		final List<Value> values = e2.flatten();

		ArrayList<String> listFilterValues = new ArrayList<String>();
		for (Value value : values) {
			listFilterValues.add(value.accept(context, this).toString());
		}
		
		return new FilterOperation_Format(formatOp, fieldValue.getObject(), (IFieldValue_FormatCheck) qAttribute, listFilterValues);
	}
	
	
	@Override
	public AbsFilterOperation visitMemberOp(final Context context, final MemberOp memberOp) {
		final GenContext genContext = (GenContext) context;

		// The operator's object names the variable that holds the artifact field.
		final String e1 = memberOp.getObject();
		final Var var = genContext.getEnv().getVar(e1);
		final FieldValue fieldValue = (FieldValue) var.getValue();

		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		// Collection membership is only supported on the item-id attribute; any other attribute
		// drops the operator.
		if (!(qAttribute instanceof QAttribute_itemId)) {
			logger.debug("#view.6# [visitMemberOp] No collection membership check facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		final UriValue collection = memberOp.getCollection();
		// Legacy collection URIs are mapped to the current form first; the last path segment is
		// the item id the filter compares against.
		final String mappedURI = AbstractOSLCContentHandler.getCurrentFromLegacyUri(collection.getUri());
		final String collectionItemId = Jaf06Util.uriToLastSegment(mappedURI);

		return new FilterOperation_CollectionMember(memberOp, fieldValue.getObject(), (QAttribute_itemId)qAttribute, collectionItemId);
	}

	@Override
	public AbsFilterOperation visitIsOp(final Context context, final IsOp op) {
		final GenContext genContext = (GenContext) context;

		// get the artifact field for the "of type" check.
		// It is the field that is set as the object = base value
		// of the type constraint in the rql query.
		final String e1 = op.getE1AsString();
		final String varName  = e1.toString();
		final Var var = genContext.getEnv().getVar(varName);		
		final FieldValue fieldValue = (FieldValue) var.getValue();

		// An unbound type variable is an error rather than a dropped filter.
		if (fieldValue == null) {
			throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_186 + varName);
		}

		// this should be attribute "rrm:of-type"
		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue, RRMType.ofType);
		final IFieldValue_InValuesCheck inValuesFilterFacility = qAttribute.getInValuesFilterFacility();

		if (inValuesFilterFacility == null) {
			logger.debug("#view.6# [visitIsOp] No In Values facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		// Type values are visited one by one; values that visit to null are left out of the filter
		// list.
		final MapValue e2 = new MapValue(context, op.getModel(), (Resource) op.getE2());
		final List<Value> values = e2.flatten();

		final List<Object> valueList = valuesToObjectList(genContext, values);

		final ListOfFilterValues listOfFilterValues = ListOfFilterValues.fromValueObjectList(valueList);
		return new FilterOperation_OfType(op, fieldValue.getObject(), inValuesFilterFacility, listOfFilterValues);
	}

	@Override
	public AbsFilterOperation visitInOp(final Context context, final InOp op) {
		final FieldValue fieldValue = op.getE1AsField();
		final FieldValue lastPart = fieldValue.getLastPart();
		
		final MapValue e2 = new MapValue(context, op.getModel(), (Resource) op.getE2());
		final List<Value> values = e2.flatten();

		// A bound-artifact field may take at most one value, checked before the empty case.
		// Example: bound artifact in (A) passes, in (A, B) raises a method-forbidden exception.
		if (lastPart != null && RRMModules.boundArtifact.getURI().equals(lastPart.getField()) && values.size() > 1) {
			throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_187);
		}

		// An empty value set produces no filter at all, so the constraint is ignored rather than
		// matching nothing.
		if (e2.isEmpty() == true) {
			logger.debug("#view.6# [visitInOp (e2.isEmpty())] unimplemented: " + op.toString()); //$NON-NLS-1$
			return null;
		}

		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		final IFieldValue_InValuesCheck inValuesFilterFacility = qAttribute.getInValuesFilterFacility();
		// The exists facility is passed along with the in-values facility and may be null.
		final IFieldValue_ExistCheck existsFilterFacility = qAttribute.getExistsFilterFacility();

		if (inValuesFilterFacility == null) {
			logger.debug("#view.6# [visitInOp] No In Values facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		// Values that visit to null are skipped, so the list can be shorter than the operand.
		final List<Object> valueList = valuesToObjectList(context, values);
		final ListOfFilterValues listOfFilterValues = ListOfFilterValues.fromValueObjectList(valueList);

		return new FilterOperation_InValues(op, fieldValue.getObject(), inValuesFilterFacility, existsFilterFacility, listOfFilterValues);
	}

	@Override
	public AbsFilterOperation visitGenericOp(final Context context, final GenericOp op) {
		final FieldValue fieldValue = op.getE1AsField();
		// The second operand is created from the model and later visited to get the comparison
		// value.
		final Value e2 = Value.create(context, op.getModel(), op.getE2());

		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		final IFieldValue_Comparable compareFilterFacility = qAttribute.getCompareFilterFacility();
		if (compareFilterFacility == null) {
			logger.debug("#view.6# [visitGenericOp] No Compare facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		// String results, from string, URI and map values, are unescaped twice; integers, floats,
		// booleans, dates, times and durations come back as their value objects and are passed
		// unchanged.
		Object expressionToCompare = e2.accept(context, this);
		if (expressionToCompare instanceof String) {
			String unescapedValue = (String) expressionToCompare;
			expressionToCompare = unescapeString(unescapedValue);
		}

		return new FilterOperation_Compare(op, fieldValue.getObject(), compareFilterFacility, expressionToCompare);
	}

	@Override
	public AbsFilterOperation visitExistsOp(final Context context, final ExistsOp op) {
		final FieldValue fieldValue = op.getE1AsField();

		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		// The exists check takes no operand; without an exists facility the operator is dropped.
		final IFieldValue_ExistCheck existsFilterFacility = qAttribute.getExistsFilterFacility();
		if (existsFilterFacility == null) {
			logger.debug("#view.6# [visitGenericOp] No Exists facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		return new FilterOperation_Exist(op, fieldValue.getObject(), existsFilterFacility);
	}

	@Override
	public AbsFilterOperation visitUnassignedOp(final Context context, final UnassignedOp op) {
		final FieldValue fieldValue = op.getE1AsField();

		final QAttribute qAttribute = attributeFactory.getAttribute(fieldValue);
		// Same pattern as the exists check: no operand, and no facility means the operator is
		// dropped.
		final IFieldValue_UnassignedCheck unassignedFilterFacility = qAttribute.getUnassignedFilterFacility();
		if (unassignedFilterFacility == null) {
			logger.debug("#view.6# [visitUnassignedOp] No Unassigned facility for " + fieldValue.toString() + " (" + qAttribute.getClass().getSimpleName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		}

		return new FilterOperation_Unassigned(op, fieldValue.getObject(), unassignedFilterFacility);
	}

	@Override
	public Object visitAndOp(final Context context, final AndOp op) {
		// Children that return null are dropped, so an AND with no supported children still yields
		// an operation with an empty list.
		final ArrayList<AbsFilterOperation> listOperations = new ArrayList<AbsFilterOperation>();

		// visit all AND operation Ops
		for (final Op opAnd : op.getOps()) {
			final AbsFilterOperation operation = (AbsFilterOperation) opAnd.accept(context, this);
			if (operation != null) {
				listOperations.add(operation);
			}
		}
		return new FilterOperation_And(op, listOperations);
	}

	@Override
	public Object visitOrOp(final Context context, final OrOp op) {
		// As with AND, null children are dropped and the resulting list may be empty.
		final ArrayList<AbsFilterOperation> listOperations = new ArrayList<AbsFilterOperation>();

		// visit all OR operation Ops
		for (final Op opOr : op.getOps()) {
			final AbsFilterOperation operation = (AbsFilterOperation) opOr.accept(context, this);
			if (operation != null) {
				listOperations.add(operation);
			}
		}
		return new FilterOperation_Or(op, listOperations);
	}

	@Override
	public AbsFilterOperation visitLinksOp(	final Context context,
											final LinksOp linksOp) {
		// Only links with R1 on one end are handled; R1 becomes the filter object and the other
		// end names the branch that receives the constraint. Example: from R1 to L1 gives filter
		// object R1 and branch L1.
		final String sLinkFrom = linksOp.getFrom();
		final String sLinkTo = linksOp.getTo();
		final String sFilterObject;
		final String sAnotherObject;
		if ("R1".equals(sLinkFrom))
		{
			sFilterObject = sLinkFrom;
			sAnotherObject = sLinkTo;
		}
		else if ("R1".equals(sLinkTo))
		{
			sFilterObject = sLinkTo;
			sAnotherObject = sLinkFrom;
		}
		else
		{
			logger.debug("#view.6# [visitLinksOp] unimplemented links from " //$NON-NLS-1$
					+ sLinkFrom + " to " + sLinkTo); //$NON-NLS-1$
			return null;
		}

		String sDirectionalLinkDirection = null;
		final ArrayList<ConstraintLinkOption> listLinkConstraints = new ArrayList<ConstraintLinkOption>();

		// parse link option for direction and constraint
		for (final LinkOption opt : linksOp.getLinkOptions())
		{
			// A directional option sets direction in when R1 is the source and out when it is the
			// target. A depth option aborts the whole links operator, returning null before
			// anything is registered.
			if (opt instanceof DirectionalLinkOption)
			{
				if ("R1".equals(sLinkFrom))
					sDirectionalLinkDirection = "in"; //$NON-NLS-1$
				else
					sDirectionalLinkDirection = "out"; //$NON-NLS-1$
			}
			else if (opt instanceof DepthLinkOption)
			{
				logger.debug("#view.6# [visitLinksOp] unimplemented: " + opt.toString()); //$NON-NLS-1$
				return null;
			}
			else if (opt instanceof ConstraintLinkOption)
				listLinkConstraints.add ((ConstraintLinkOption)opt);
		}

		// now parse list of link constraints
		LinkIfThenOperation.MapConstraints mapConstrains = new LinkIfThenOperation.MapConstraints();
		final ArrayList<LinkIfThenOperation> listIfThenConstraints = new ArrayList<LinkIfThenOperation>();
		for (final ConstraintLinkOption linkConstraintOption : listLinkConstraints)
		{
			final Op opLinkConstraint = linkConstraintOption.getConstraint();
			if (opLinkConstraint instanceof RolesOp)
			{
				if (mapConstrains != null)
				{
					if (visitLinksOp_fillUpConstrains((RolesOp) opLinkConstraint, "R1".equals(sLinkFrom), mapConstrains)) //$NON-NLS-1$
						mapConstrains = null;
				}
			}
			else if (opLinkConstraint instanceof IfThenOp)
			{
				// For an if-then constraint the condition is visited as a filter and the clause is
				// skipped if it is unsupported. A roles then-part gets its own map, set to null
				// the same way for an unmatchable type.
				final Op opIf = ((IfThenOp)opLinkConstraint).getIf();
				final AbsFilterOperation operationIf = (AbsFilterOperation) opIf.accept(context, this);
				if (operationIf != null)
				{
					final Op opThen = ((IfThenOp)opLinkConstraint).getThen();
					if (opThen instanceof RolesOp)
					{
						LinkIfThenOperation.MapConstraints mapThenConstrains = new LinkIfThenOperation.MapConstraints();
						if (visitLinksOp_fillUpConstrains((RolesOp) opThen, "R1".equals(sLinkFrom), mapThenConstrains)) //$NON-NLS-1$
							mapThenConstrains = null;
						listIfThenConstraints.add(new LinkIfThenOperation(operationIf, mapThenConstrains));
					}
					else
						logger.debug("#view.6# [visitLinksOp] unimplemented link 'then' operation: " + opLinkConstraint.toString()); //$NON-NLS-1$
				}
			}
			else
				logger.debug("#view.6# [visitLinksOp] unimplemented link constraint: " + opLinkConstraint.toString()); //$NON-NLS-1$
		}

		// The caller's selected link type and direction are added only while the unconditional map
		// is still live, so an unmatchable type is not overridden.
		if (mapConstrains != null && sSelectedLinkType != null && sSelectedDirection !=null)
		{
			final List<UUID> uuids = getLinkTypeUUIDsFromSameAsInConfiguration(sSelectedLinkType);
			for (UUID uuid : uuids)
			{
				mapConstrains.put(sSelectedDirection, uuid);
			}
		}

		// The unconditional constraints are appended last, as an entry with a null condition,
		// after all if-then entries.
		listIfThenConstraints.add(new LinkIfThenOperation(null, mapConstrains));

		final FilterOperation_LinkConstraint operation = new FilterOperation_LinkConstraint(linksOp,
				sDirectionalLinkDirection,
				listIfThenConstraints,
				listLinkQuerySelectedObjects,
				sFilterObject);

		// The constraint is stored on the other object's branch, created if needed, and the same
		// operation is also returned to the caller.
		FilterBranch filterBranch = mapFilterBranches.get(sAnotherObject);
		if (filterBranch == null) {
			filterBranch = new FilterBranch();
			mapFilterBranches.put(sAnotherObject, filterBranch);
		}
		filterBranch.setOperationLinkConstraint(operation);

		return operation;
	}

	/**
	 * Fills up the link constrains to all links types.
	 * If the check for links types in unmatchable link type is
	 * encountered, then we fake the non-existence
	 * of the link type by returning <code>true</code>.
	 *
	 * @return <code>true</code> if the check fails because of the
	 *         unmatchable link type, <code>false</code> for the
	 *         success path
	 */
	private boolean visitLinksOp_fillUpConstrains(	final RolesOp opRoles,
													final boolean bInverseDirection,
													final LinkIfThenOperation.MapConstraints mapConstrains) {
		// When R1 is the link source each role's direction is inverted before use, and every
		// internal UUID for the role's type is put into the map under that direction. Roles
		// already processed stay in the map when the unmatchable type is hit.
		for (final RoleValue role : opRoles.getRoles())
		{
			String sLinkConstraintDirection = role.getDirection();
			if (bInverseDirection)
				sLinkConstraintDirection = RoleValue.inverseDirection(sLinkConstraintDirection);
			final String sTypeUri = role.getType();

			if ("http://com.ibm.rdm/unmatchable_link".equals(sTypeUri)) { //$NON-NLS-1$
				return true;
			}

			final List<UUID> uuids = getLinkTypeUUIDsFromSameAsInConfiguration(sTypeUri);
			for (UUID uuid : uuids) {
				mapConstrains.put(sLinkConstraintDirection, uuid);
			}

		}

		return false;
	}


	private List<UUID> getLinkTypeUUIDsFromSameAsInConfiguration(
			final String sTypeUri) {

		List<UUID> allUUIDS = null;

		// Resolution tries three sources in order: well-known link types, then same-as mappings in
		// the query context, then the UUID carried in a decorated URI. The returned list is never
		// null; the first and last cases give a single entry.
		final UUID uuid = QueryContext.getWellKnownLinkTypeInternalUuid(sTypeUri);
		if (uuid == null)
		{
			allUUIDS = queryContext.getInternalLinkTypeUuidsFromSameAs(sTypeUri);
			if (allUUIDS == null)
			{
				final UUID uuidFromDecoratedUri = UriDecorator.getUuidFromDecoratedUri(sTypeUri);
				allUUIDS = new ArrayList<>();
				allUUIDS.add(uuidFromDecoratedUri);
			}
		} else {
			allUUIDS = new ArrayList<>();
			allUUIDS.add(uuid);
		}

		return allUUIDS;
	}

	/**
	 * Shared by the in and of-type filters; each value is visited with this visitor, so strings
	 * and typed value objects are collected and nulls are skipped.
	 */
	private List<Object> valuesToObjectList(final Context context, final List<Value> listValues) {
		final List<Object> listValueObjects = new ArrayList<Object>();
		for (final Value value : listValues) {
			final Object objValue = value.accept(context, this);
			if (objValue != null)
				listValueObjects.add(objValue);
		}
		return listValueObjects;
	}


	private static String unescapeString(final String sValueToUnescape) {

		// unescape twice
		String sValue = StringEscapeUtils.unescapeJava(sValueToUnescape);
		// Example: the text a\\\\b, with four backslashes, becomes a\\b after the first pass and
		// a\b after the second.
		sValue = StringEscapeUtils.unescapeJava(sValue);

		return sValue;
	}

	//
	// Ignore non-artifact variables
	//

	@Override
	public Object visitParamBlock(final Context context, final ParamBlockExpr paramBlock) {
		// Parameter blocks are ignored; like the other visitors in this group, returning null
		// makes callers drop the item.
		logger.debug("#view.6# [visitParamBlock] unimplemented: " + paramBlock.toString()); //$NON-NLS-1$
		return null;
	}

	@Override
	public Object visitIfThen(final Context context, final IfThenOp op) {
		// Top-level if-then is ignored; if-then is handled only inside link constraints by
		// visitLinksOp.
		logger.debug("#view.6# [visitIfThen] unimplemented: " + op.toString()); //$NON-NLS-1$
		return null;
	}

	@Override
	public Object visitConstraintLinkOption(	final Context context,
												final ConstraintLinkOption option) {
		// Link options are read directly by visitLinksOp through type checks and are not
		// dispatched to this method there.
		logger.debug("#view.6# [visitConstraintLinkOption] unimplemented: " //$NON-NLS-1$
				+ option.toString());
		return null;
	}

	@Override
	public Object visitDepthLinkOption(final Context context, final DepthLinkOption option) {
		logger.debug("#view.6# [visitDepthLinkOption] unimplemented: " //$NON-NLS-1$
				+ option.toString());
		return null;
	}

	@Override
	public Object visitDirectionalLinkOption(	final Context context,
												final DirectionalLinkOption option) {
		logger.debug("#view.6# [visitDirectionalLinkOption] unimplemented: " //$NON-NLS-1$
				+ option.toString());
		return null;
	}

	@Override
	public Object visitBetweenOp(final Context context, final BetweenOp op) {
		// Between is not translated, so a between constraint is dropped from the filter.
		logger.debug("#view.6# [visitBetweenOp] unimplemented: " + op.toString()); //$NON-NLS-1$
		return null;
	}

	@Override
	public Object visitFieldValue(final Context context, final FieldValue fieldValue) {
		// Bare field values visit to null, so a field in a value list is left out by
		// valuesToObjectList.
		logger.debug("#view.6# [visitFieldValue] unimplemented: " + fieldValue.toString()); //$NON-NLS-1$
		return null;
	}

	@Override
	public Object visitOrderedFieldValue(	final Context context,
											final OrderedFieldValue orderedFieldValue) {
		logger.debug("#view.6# [visitOrderedFieldValue] unimplemented: " //$NON-NLS-1$
				+ orderedFieldValue.toString());
		return null;
	}

	@Override
	public Object visitParam(final Context context, final Param param) {
		logger.debug("#view.6# [visitParam] unimplemented: " + param.toString()); //$NON-NLS-1$
		return null;
	}

	//
	// attribute visitors replaced with custom attribute visitors
	//

	@Override
	public Object visitRolesOp(final Context context, final RolesOp op) {
		// Roles are read directly by visitLinksOp_fillUpConstrains; a roles operator dispatched to
		// this visitor makes the whole query fail.
		logger.debug("#view.6# [visitRolesOp] unsupported: " + op.toString()); //$NON-NLS-1$
		return unsupported();
	}

	@Override
	public Object visitRoleValue(final Context context, final RoleValue roleValue) {
		logger.debug("#view.6# [visitRoleValue] unsupported: " + roleValue.toString()); //$NON-NLS-1$
		return unsupported();
	}

	private static Object unsupported() {
		// Always throws; the Object return type only lets callers write return unsupported().
		throw new RuntimeException(RRSNLS.getNLS(Messages.class).SparqlRqlVisitor_49);
	}

	//
	// handle values to compare
	//

	@Override
	public String visitMapValue(final Context context, final MapValue mapValue) {

		// Values are visited in their ordered sequence and joined with commas, no spaces. Example:
		// values a and b give a,b; an empty map gives an empty string.
		final StringBuilder listCommaSeparated = new StringBuilder();
		int i = 0;
		for (final Value value : mapValue.orderedValues()) {
			if (i++ != 0) {
				listCommaSeparated.append(","); //$NON-NLS-1$
			}

			listCommaSeparated.append(value.accept(context, this).toString());
		}

		return listCommaSeparated.toString();
	}


	@Override
	public String visitUriValue(final Context context, final UriValue uriValue) {
		final String uri = uriValue.getUri();

		// Both the current-user view URI and a short string containing the current-user
		// placeholder map to the user held by the context; the second form only counts below 25
		// characters.
		if (RRMViews.currentUser.getURI().equals(uri) || (uri.contains("https://current_user") && uri.length() < 25)) { //$NON-NLS-1$
			// resolve the current user placeholder from the context
			final GenContext genContext = (GenContext) context;
			return genContext.getCurrentUser();
		}

		return uri;
	}

	/**
	 * Strings are returned without quoting, via toString(false); the other literal values are
	 * returned as objects so filter operations get typed operands.
	 */
	@Override public String visitStringValue(final Context context, final StringValue stringValue) { return stringValue.toString(false); }
	@Override public IntegerValue visitIntegerValue(final Context context, final IntegerValue integerValue) { return integerValue; }
	@Override public FloatValue visitFloatValue(final Context context, final FloatValue floatValue) { return floatValue; }
	@Override public BooleanValue visitBooleanValue(final Context context, final BooleanValue booleanValue) { return booleanValue; }
	@Override public DateTimeValue visitDateTimeValue(final Context context, final DateTimeValue dateTimeValue) { return dateTimeValue; }
	@Override public DateValue visitDateValue(final Context context, final DateValue dateValue) { return dateValue; }
	@Override public TimeValue visitTimeValue(final Context context, final TimeValue timeValue) { return timeValue; }
	@Override public DurationValue visitDurationValue(final Context context, final DurationValue durationValue) { return durationValue; }

	/**
	 * Meaningful only after visitRqlQuery; reflects the last text search run by this visitor.
	 */
	public boolean isPartialResults() {
		return isPartialResults;
	}

	/**
	 * A module constraint is a where variable whose name ends with the module property URI
	 * followed by a closing angle bracket and whose field value has a constrained value; a module
	 * var without a constrained value does not count.
	 */
	private static boolean hasModuleConstraint(final GenContext genContext) {
		List<Var> vars = genContext.getWhereVars();
		for (Var var : vars) {
			if (var.getName() != null && var.getName().endsWith(RRMModules.module.getURI() + ">") && var.getValue() instanceof FieldValue) { //$NON-NLS-1$
				FieldValue value = (FieldValue) var.getValue();
				if (value.getConstrainedValue() != null) {
					return true;
				}
			}
		}
		return false;
	}

}
