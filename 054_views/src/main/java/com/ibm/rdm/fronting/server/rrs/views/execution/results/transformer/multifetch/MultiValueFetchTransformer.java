/*
 * Fetches multi-value fields for view rows by running extra grid view queries. The enable flag and
 * the field list come from the view state. For each object variable, the requested fields are
 * split into groups, and each group becomes one RQL row query that selects R1 plus those fields
 * for all of the object's URIs, ordered by the shortest field. Each query runs through
 * ArtifactGridViewExecutor with the shared model and the caller's GenContext. Its rows become
 * MultiFetchData appended to one FetchDataGroup per object variable.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.ArtifactGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.Messages;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Implement the multi-value fetch result transformation 
 */
public class MultiValueFetchTransformer extends AbstractMultiValueFetchTransformer{

    private static Log logger = LogFactory.getLog(MultiValueFetchTransformer.class);    
	
	/**
	 * Create an instance of this transformer
	 * @param viewState the view state
	 * @return an instance of this transformer
	 */
	public static MultiValueFetchTransformer create(GenContext parentGenContext, Model model, IInternalHttpServiceExecutionContext context, IViewExecutionTypeModel typeModel, ViewState viewState, String baselineUrl) {
		return new MultiValueFetchTransformer(parentGenContext, model, context, typeModel, viewState, baselineUrl);
	}
	
	protected MultiValueFetchTransformer(GenContext parentGenContext, Model model, IInternalHttpServiceExecutionContext context, IViewExecutionTypeModel typeModel, ViewState viewState, String baselineUrl) {
		super(parentGenContext, model, context, typeModel, viewState, baselineUrl);
	}
	

	@Override
	protected boolean isFetchEnabled() {
		return viewState.isMultiValueFetchEnabled();
	}
	
	@Override
	protected List<String> getTypesToFetch() {
		return viewState.getMultiValueToFetch();
	}
	
	/**
	 * One group gathers the results of every field set's query, so the base class sees a single
	 * list per object variable.
	 */
	@Override
	protected FetchDataGroup fetch(Set<String> artifacts, Set<FieldValue> fields) {
		FetchDataGroup fdg = new FetchDataGroup();
		
		List<Set<FieldValue>> fieldGroups = groupFields(fields);
		
		for (Set<FieldValue> fieldSet : fieldGroups) {
			fetch(fdg, artifacts, fieldSet);
		}
		
		return fdg;
	}


	/**
	 * Group the fields base on whether they reference the same multi-value attribute
	 * @param fields to group
	 * @return the field groups
	 */
	private List<Set<FieldValue>> groupFields(Set<FieldValue> fields) {
		
		// Greedy grouping: the remaining field with the fewest parts seeds a new set. Every other
		// remaining field that isInSameMvFieldSet accepts joins that set and leaves the pool,
		// until the pool is empty, so each field ends up in exactly one set.
		List<Set<FieldValue>> setList = new ArrayList<Set<FieldValue>>();
		
		List<FieldValue> sortedFields = sortFieldsByPartLength(fields);
		
		while (sortedFields.size() > 0) {
			
			FieldValue fv = sortedFields.remove(0);
			List<FieldValue> fvParts = fv.getFieldParts();
			
			Set<FieldValue> set = new HashSet<FieldValue>();
			setList.add(set);
			set.add(fv);
			
			// Iterates over a copy because matched fields are removed from sortedFields inside the
			// loop.
			for (FieldValue otherFv : new ArrayList<FieldValue>(sortedFields)) {
				if (otherFv == fv) {
					continue;
				}
				
				List<FieldValue> otherParts = otherFv.getFieldParts();
				
				if (isInSameMvFieldSet(fv, fvParts, otherFv, otherParts)) {
					set.add(otherFv);
					sortedFields.remove(otherFv);
				}
			}
		}
		
		return setList;
	}	
	
	/**
	 * A field joins the seed's set when either case matches.
	 */
	private boolean isInSameMvFieldSet(FieldValue fv, List<FieldValue> fvParts, FieldValue otherFv, List<FieldValue> otherParts) {
		if ( !isInSameMvFieldSetCase1(fv, fvParts, otherFv, otherParts) && !isInSameMvFieldSetCase2(fv, fvParts, otherFv, otherParts)) {
			return false;
			
		} else {
			return true;
		}
	}
	
	/**
	 * Case 1: the other field has at most one part more than the seed, starts with all of the
	 * seed's parts, and its last part is not multi-valued. Because the pool is sorted by part
	 * count, the other field never has fewer parts than the seed, so the subList bound holds.
	 * Example: seed parts [a, b] and other parts [a, b, c], with c single-valued, share a set.
	 */
	private boolean isInSameMvFieldSetCase1(FieldValue fv, List<FieldValue> fvParts, FieldValue otherFv, List<FieldValue> otherParts) {
		if (otherParts.size() <= fvParts.size() + 1) {
			List<FieldValue> otherFvStartingParts = otherParts.subList(0, fvParts.size());
			
			if (FieldValue.fieldsEq(fvParts, otherFvStartingParts)) {
				AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(otherFv.getLastPart(), genContext);
				if (!ad.isMultiValued()) {
					return true;
					
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Case 2: both fields have the same part count, agree on every part but the last, and the
	 * other field's last part is not multi-valued. Example: seed [a, b] and other [a, d], with d
	 * single-valued, share a set.
	 */
	private boolean isInSameMvFieldSetCase2(FieldValue fv, List<FieldValue> fvParts, FieldValue otherFv, List<FieldValue> otherParts) {
		if (otherParts.size() == fvParts.size()) {
			List<FieldValue> fvStartingParts = fvParts.subList(0, fvParts.size()-1);
			List<FieldValue> otherFvStartingParts = otherParts.subList(0, fvParts.size()-1);
			
			if (FieldValue.fieldsEq(fvStartingParts, otherFvStartingParts)) {
				AttributeDefinitionDetails ad = typeModel.getAttributeDefinition(otherFv.getLastPart(), genContext);
				if (!ad.isMultiValued()) {
					return true;
					
				}
			}
			
		}
		
		return false;
	}	
	
	
	/**
	 * Sort by number of field parts
	 * @param fields to sort
	 * @return sorted list of fields in ascending order
	 */
	private List<FieldValue> sortFieldsByPartLength(Set<FieldValue> fields) {
		List<FieldValue> toSort = new ArrayList<FieldValue>(fields);
		// Collections.sort is stable, so fields with equal part counts keep the set's iteration
		// order.
		Collections.sort(toSort, new Comparator<FieldValue>() {

			public int compare(FieldValue fv1, FieldValue fv2) {
				return new Integer(fv1.getFieldParts().size()).compareTo(new Integer(fv2.getFieldParts().size()));
			}
		});
		
		return toSort;
	}

	/**
	 * Each result row is read by MultiFetchData, which expects the R1 variable that createSelect
	 * lists first.
	 */
	@Override
	protected List<FetchData> fetchFromSolution(ViewQuerySolution solution) { 
		return MultiFetchData.create(solution);
	}	
	
	
	/**
	 * Wraps doFetch with info logging of the URI count, the fields and the elapsed milliseconds.
	 */
	private void fetch(FetchDataGroup fdg, Set<String> artifacts, Set<FieldValue> fieldSet) {
		
		if (logger.isInfoEnabled()) {
			logger.info(NLS.bind(Messages.MultiValueFetchTransformer_0, new String[] {String.valueOf(artifacts.size()), String.valueOf(fieldSet)}));
		}
		
		long t1 = System.currentTimeMillis();
		doFetch(fdg, artifacts, fieldSet);
		long latencyMs = System.currentTimeMillis() - t1;
		
		if (logger.isInfoEnabled()) {
			logger.info(NLS.bind(Messages.MultiValueFetchTransformer_2, new String[] {String.valueOf(artifacts.size()), String.valueOf(latencyMs)}));
		}
	}
	
	/**
	 * Builds a one-off grid view for this field set and runs it with the shared Jena model and the
	 * caller's GenContext. The converted rows are appended to fdg. The view state is attached to
	 * the view before the executor is built from it, and it is also passed to
	 * executeGridViewRequest.
	 */
	private void doFetch(FetchDataGroup fdg, Set<String> artifacts, Set<FieldValue> fieldSet) {

		// create view and view state for the fetch request
		GridView view = createView(artifacts, fieldSet);
		GridViewState viewState = addViewState(view, artifacts);
		view.setViewState(viewState);

		// Execute the fetch request
		// Add the fetch data from the fetch query to data set we will return for this field set
		ArtifactGridViewExecutor executor = new ArtifactGridViewExecutor(null, context, view);
		executor.setModel(model);
		ViewQueryResults queryResults = executor.executeGridViewRequest(genContext.getParent(), null, viewState);	
		
		addToFetchDataGroup(fdg, queryResults);
	}
	

	/**
	 * Full-object, count and multi-value fetch are all turned off for the nested request, so
	 * isFetchEnabled on a transformer built from this state returns false.
	 */
	private GridViewState addViewState(GridView view, Set<String> artifacts) {
		GridViewState state = new GridViewState(view.getModel());
		state.setFullObjectEnabled(false);
		state.setCountEnabled(false);
		state.setMultiValueFetchEnabled(false);
		
		return state;
	}
	
	/**
	 * Carries over the outer view's params and sets the namespace prefixes on the view's model
	 * before the row query is parsed against that same model. Title, description, type and scope
	 * are fixed values.
	 */
	private GridView createView(Set<String> artifacts, Set<FieldValue> fieldSet) {
		GridView view = new GridView();
		
		Params params = viewState.getParams();
		view.addParams(params);
		
		Model viewModel = view.getModel();
		ViewNs.setPrefixes(viewModel);
		
		String rowQuery = createRowQuery(artifacts, fieldSet);
		RqlQuery rowQueryExpr = RqlQuery.parse(viewModel, rowQuery);
		
		view.setRowQuery(rowQueryExpr);
		view.setTitle("");
		view.setDescription("");
		view.setOfType("GridView");
		view.setScope("public");
		
		return view;
	}
	
	/**
	 * Assembles the select, where and order by clauses, one per line. For fields {f} and URIs u1
	 * and u2, it yields "select R1, f", then "where R1 in <u1>,<u2>", then "order by f asc".
	 */
	private String createRowQuery(Set<String> artifacts, Set<FieldValue> fieldSet) {
		StringBuilder rowQuery = new StringBuilder();
		
		String select = createSelect(fieldSet);
		rowQuery.append(select);
		rowQuery.append("\n");
		
		String where = createWhere(artifacts);
		rowQuery.append(where);
		rowQuery.append("\n");

		String orderBy = createOrderBy(fieldSet);
		rowQuery.append(orderBy);
		rowQuery.append("\n");
		
		return rowQuery.toString();
	}
	
	/**
	 * Lists R1 first, then each field in the set's iteration order, registering each field on this
	 * transformer's GenContext as it is written.
	 */
	protected String createSelect(Set<FieldValue> fieldSet) {
		StringBuilder select = new StringBuilder();		

		select.append("select R1");
		
		for (FieldValue field: fieldSet) {
			select.append(", ");
			genContext.addSelectedField(field);
			select.append(field);
		}
		
		return select.toString();
	}	
	
	/**
	 * Joins the URIs as a comma-separated list of <uri> terms. The set is never empty here because
	 * the base class creates a URI set only when adding a URI to it.
	 */
	private String createWhere(Set<String> artifacts) {
		StringBuilder where = new StringBuilder();
		where.append("where R1 in ");
		
		int i = 0;
		for (String artifact : artifacts) {
			
			if (i > 0) {
				where.append(",");
			}
			
			where.append("<");
			where.append(artifact);
			where.append(">");
			
			i++;
		}
		
		return where.toString();
	}	
	
	/**
	 * Orders rows ascending by the field FieldValue.getShortest picks. The base class numbers
	 * repeat values in the order the rows arrive, so this order decides which value gets which _n
	 * suffix.
	 */
	private String createOrderBy(Set<FieldValue> fieldSet) {
		FieldValue field = FieldValue.getShortest(fieldSet); // sort by the shortest field
		
		StringBuilder select = new StringBuilder();
		select.append("order by ");
		select.append(field);
		select.append(" asc");
		
		return select.toString();
	}	
}
