/*
 * Adds extra columns to view query results by fetching chosen fields of the objects that the rows
 * point to. transform reads field names from getTypesToFetch and groups them by object variable.
 * It then collects the front URIs each such variable is bound to across all rows and passes each
 * URI set, with its fields, to the subclass fetch. The returned FetchDataGroup entries are written
 * back as new bindings on every row that binds the same URI, named after the variable and field,
 * with a numeric suffix for repeat values. Subclasses supply the enable flag, the field list, the
 * fetch itself and the conversion of a fetched row through fetchFromSolution, usually via
 * addToFetchDataGroup.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.Messages;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.ViewQuerySolutionTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.ViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractMultiValueFetchTransformer implements ViewQuerySolutionTransformer {

    private static Log logger = LogFactory.getLog(AbstractMultiValueFetchTransformer.class);
	
	protected Model model;
	
	/**
	 * This transformer's own context; its parent is the caller's context, which subclasses hand to
	 * nested fetch executions.
	 */
	protected GenContext genContext;

	protected IInternalHttpServiceExecutionContext context;

	protected IViewExecutionTypeModel typeModel;
	
	protected ViewState viewState;

	protected String baselineUrl;

	
	/**
	 * Stores the collaborators as given and builds a fresh GenContext from the request's resource
	 * context, chained to the caller's context and carrying the HTTP context.
	 */
	protected AbstractMultiValueFetchTransformer(GenContext parentGenContext, Model model, IInternalHttpServiceExecutionContext context, IViewExecutionTypeModel typeModel, ViewState viewState, String baselineUrl) {
		this.model = model;
		this.context = context;
		this.typeModel = typeModel; 
		this.viewState = viewState;
		this.baselineUrl = baselineUrl;
		
		this.genContext = new GenContext(ViewExecutor.getResourceContext(context));
		this.genContext.setParent(parentGenContext);
		this.genContext.setHttpContext(context);
	}
	
	/**
	 * @return true if result transformation is enabled in the view
	 */
	protected abstract boolean isFetchEnabled();
	
	/**
	 * @return the object fields that should be fetched for each selected object
	 */
	protected abstract List<String> getTypesToFetch();
	
	/**
	 * Fetch attributes from the specified objects 
	 * @param uris to fetch
	 * @param fields to fetch for each object
	 * @return fetch data
	 */
	protected abstract FetchDataGroup fetch(Set<String> uris, Set<FieldValue> fields);

	/**
	 * Create fetch data from solution
	 * @param solution
	 * @return fetch data
	 */
	protected abstract List<FetchData> fetchFromSolution(ViewQuerySolution solution);	
	
	
	/**
	 * Returns early and leaves solutions untouched when fetch is disabled, the list is empty, no
	 * fields are configured or no row binds a fetchable URI. Every fetch finishes before any
	 * binding is added, so an exception from one fetch leaves every row unchanged.
	 */
	@Override
	public void transform(List<ViewQuerySolution> solutions) {
		
		if (!isFetchEnabled() || solutions.size()==0) {
			return;

		} else {
			Map<String,Set<FieldValue>> fieldForObjectsMap = createFieldsForSelectedObjectMap();
			if (fieldForObjectsMap.size() == 0) {
				return;				
			}
			
			Map<String,Set<String>> fieldToArtifactUrlsToFetchMap = createFieldToArtifactUrlsToFetchMap(fieldForObjectsMap.keySet(), solutions);
			if (fieldToArtifactUrlsToFetchMap.size() == 0) {
				return;				
			}
			
			Map<String,FetchDataGroup> fetchResults = fetch(fieldToArtifactUrlsToFetchMap, fieldForObjectsMap);
			addFetchData(solutions, fetchResults);
		}
	}

	/**
	 * Calls the subclass fetch once per object variable that has URIs, timing and logging each
	 * call. Any exception is rethrown as a RuntimeException, which ends the whole transform.
	 */
	private Map<String,FetchDataGroup> fetch(Map<String,Set<String>> artifactMap, Map<String,Set<FieldValue>> fieldMap) {
		Map<String,FetchDataGroup> map = new HashMap<String,FetchDataGroup>();
		
		for (String object :  fieldMap.keySet()) {
			Set<String> toFetch = artifactMap.get(object);
			// A variable whose rows bound no valid URI has no entry, so it gets no fetch.
			if (toFetch == null) {
				continue;
			}
			Set<FieldValue> fields = fieldMap.get(object);
			
			try {
				if (logger.isInfoEnabled()) {
					logger.info(NLS.bind(Messages.AbstractMultiValueFetchTransformer_0, new String[] {String.valueOf(toFetch.size()), String.valueOf(fields)}));
				}
				
				long t1 = System.currentTimeMillis();
				FetchDataGroup fetchResults = fetch(toFetch, fields);
				long latencyMs = System.currentTimeMillis() - t1;
				
				if (logger.isInfoEnabled()) {
					logger.info(NLS.bind(Messages.AbstractMultiValueFetchTransformer_2, new String[] {String.valueOf(toFetch.size()), String.valueOf(latencyMs)}));
				}
				map.put(object, fetchResults);
				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return map;
	}
	
	/**
	 * Maps each object variable, taken from FieldValue.getObject after the name is set, to the set
	 * of fields requested on it. A null list gives an empty map, which makes transform return.
	 */
	private Map<String,Set<FieldValue>> createFieldsForSelectedObjectMap() {
		
		Map<String,Set<FieldValue>> map = new HashMap<String,Set<FieldValue>>();
		List<String> typesToFetch = getTypesToFetch();
		if (typesToFetch != null) {
			for (String typeToFetch : typesToFetch) {
				FieldValue fv = new FieldValue();
				fv.setName(typeToFetch);
				
				String object = fv.getObject();
				Set<FieldValue> list = map.get(object);
				if (list == null) {
					list = new HashSet<FieldValue>();
					map.put(object, list);				
				}
				
				if (!list.contains(fv)) {
					list.add(fv);
				}
			}
			return map;
		}
		
		return map;
	}
	
	/**
	 * Collects the distinct URIs each object variable is bound to across all rows. Only URI
	 * bindings that pass isValidFrontUri count, so literal values and rejected URIs are never
	 * fetched. A URI shared by several rows is fetched once.
	 */
	private Map<String,Set<String>> createFieldToArtifactUrlsToFetchMap(Set<String> objectVars, List<ViewQuerySolution> solutions) {
		
		Map<String,Set<String>> fetchMap = new HashMap<String,Set<String>>();
		
		for (ViewQuerySolution solution : solutions) {
			for (String varName : new ArrayList<String>(solution.getVarNames())) {
				if (!objectVars.contains(varName)) {
					continue;
				}
				
				Binding value = (Binding)solution.get(varName);
				if (value.getBindingType().equals(Binding.BINDING_TYPE.URI)) {
					String uri = value.getUri();
					if (isValidFrontUri(uri)) {
						Set<String> fetchSet = fetchMap.get(varName);
						if (fetchSet == null) {
							fetchSet = new HashSet<String>();
							fetchMap.put(varName, fetchSet);
						}

						fetchSet.add(uri);
					}
				}
			}
		}
		
		return fetchMap;
	}
	
	/**
	 * When no front URL is configured, every URI is accepted; otherwise the type model decides.
	 */
	private boolean isValidFrontUri(String uri) {
		if (ViewExecutionTypeModel.getFrontUrl() != null) {
			// Don't attempt to fetch attributes of resources that are not valid front URIs
			if (!ViewExecutionTypeModel.isValidFrontUri(context, uri)) {
				return false;				
			}			
		}
		
		return true;
	}
	
	/**
	 * For each fetched variable, indexes the rows by the URI they bind and starts a fresh per-URI
	 * column counter, so suffix numbering restarts for every variable.
	 */
	private void addFetchData(List<ViewQuerySolution> solutions, Map<String,FetchDataGroup> fetchResults) {
		
		for (String objVar : fetchResults.keySet()) {

			Map<String,List<ViewQuerySolution>> solutionMap = buildSolutionMap(objVar, solutions);
			HashMap<String,Integer> fieldColumnCount = new HashMap<String,Integer>();
			
			List<FetchData> fetchDataValues = fetchResults.get(objVar).getAll();
			for (FetchData fetchData : fetchDataValues) {
				addFetchData(objVar, solutionMap, fieldColumnCount, fetchData);
			}
		}
	}
	
	/**
	 * Fetched values whose URI no row binds for this variable are dropped. The name is computed
	 * once per value, so the counter advances once, and each matching row then gets its own new
	 * Binding under that name.
	 */
	private void addFetchData(String objVar, Map<String,List<ViewQuerySolution>> solutionMap, Map<String,Integer> fieldColumnCount, FetchData fetchData) {
		
		String uri = fetchData.getUri();
		List<ViewQuerySolution> sols = solutionMap.get(uri);
		if (sols != null) {
			// determine name of the binding name, based on # of values per object and field
			String name = buildMultiValueName(fieldColumnCount, objVar, fetchData);
			// add fetch data values
			for (ViewQuerySolution sol : sols) {
				//create binding for details and put into solution
				Binding binding = buildMultiValue(fetchData, name);
				sol.setValue(name, binding);				
			}
		}
	}

	/**
	 * Builds objVar.field and adds _n for the n-th repeat, counted from zero, of the same field on
	 * the same URI. For example, three values of field <f> on one URI under variable R1 become
	 * R1.<f>, R1.<f>_1 and R1.<f>_2. A null field yields just the variable name plus any suffix.
	 */
	private String buildMultiValueName(Map<String,Integer> fieldColumnCount, String objVar, FetchData fetchData) {
		String uri = fetchData.getUri();
		String field = fetchData.getField();
		int count = incAndRetrieveFieldColumnCount(fieldColumnCount, uri, field);
		
		String name = objVar;
		if (field != null) {
			name = name + "." + field;
		}
		
		if (count > 0) {
			name = name + "_" + count;
		}
		
		return name;
	}	
	
	/**
	 * A literal value keeps its datatype inside a Literal; any other value is bound as a URI.
	 */
	private Binding buildMultiValue(FetchData fetchData, String name) {

		boolean isLiteral = fetchData.isLiteral();
		String value = fetchData.getValue(); 
		String datatype = fetchData.getDatatype();
		
		Binding binding  = new Binding();
		binding.setName(name);
		
		if (isLiteral) {
			Literal literal = new Literal();
			binding.setBindingType(Binding.BINDING_TYPE.LITERAL);	
			literal.setDatatype(datatype);
			literal.setContent(value);
			binding.setLiteral(literal);				
			
		} else {
			binding.setBindingType(Binding.BINDING_TYPE.URI);	
			binding.setUri(value);				
		}	

		return binding;
	}
	
	/**
	 * Returns the count stored under uri|type before this call and stores one more, so the first
	 * call for a key yields 0 and the next yields 1.
	 */
	private int incAndRetrieveFieldColumnCount(Map<String,Integer> columnCount, String uri, String type) {
		String key = uri + "|" + type;
		Integer count = columnCount.get(key);
		if (count == null) {
			count = 0;
		}
		columnCount.put(key,  count + 1);
		return count;
	}

	/**
	 * Indexes solutions by the URI bound to objVar. Solutions that leave objVar unbound are
	 * skipped.
	 */
	private Map<String,List<ViewQuerySolution>> buildSolutionMap(String objVar, List<ViewQuerySolution> solutions) {
		Map<String,List<ViewQuerySolution>> solutionMap = new HashMap<String,List<ViewQuerySolution>>();

		for (ViewQuerySolution sol : solutions) {
			Binding objBinding = (Binding) sol.get(objVar);
			if (objBinding == null) {
				continue;
			}
			// Rows that bind the same URI share one list, so each of them receives the same
			// fetched columns.
			String uri = objBinding.getUri();
			List<ViewQuerySolution> uriSols = solutionMap.get(uri);
			if (uriSols == null) {
				uriSols = new ArrayList<ViewQuerySolution>();
				solutionMap.put(uri, uriSols);
			}
			
			uriSols.add(sol);
		}
		
		return solutionMap;
	}	
	
	
	/**
	 * Converts every row of a fetch query into FetchData through fetchFromSolution and appends
	 * them to fdg in row order, returning the same group.
	 */
	protected FetchDataGroup addToFetchDataGroup(FetchDataGroup fdg, ViewQueryResults vqr) {
		
		Iterator<ViewQuerySolution> it = vqr.iterator();
		while (it.hasNext()) {
			ViewQuerySolution sol = it.next();
			List<FetchData> fetchDataList = fetchFromSolution(sol);
			for (FetchData fetchData : fetchDataList) {
				fdg.add(fetchData);
			}
		}
		
		return fdg;
	}
	
	/**
	 * Returns the first value of the named request header, or null when there is no execution
	 * context or the header is absent.
	 */
	protected String getResourceContext() {
		String value = null;
		if (context != null) {
			Header header = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
			if (header != null) {
				value = header.getValue();
			}
		}
		
		return value;
	}
	
}
