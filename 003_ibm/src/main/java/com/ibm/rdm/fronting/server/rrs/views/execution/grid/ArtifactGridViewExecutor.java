/*
 * Runs a grid view whose rows are artifacts and turns each matching artifact into a Result of
 * named bindings. There are two paths. On repositories that are 06 aware, the row RQL query is
 * turned into a repository data query, and the returned rows are grouped by item into Results.
 * Otherwise SPARQL is generated twice: a full row query, and a count query that selects only R1
 * with no sort. A subclass wraps the row SPARQL, and the inherited count-and-format step runs it.
 * A request that names only a configuration is first checked against its project's configuration
 * management setting.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.TripleBoundary;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelExtract;
import com.hp.hpl.jena.rdf.model.StatementTripleBoundary;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.views.execution.itemquery.DataQueryParameters;
import com.ibm.rdm.fronting.server.rrs.views.execution.itemquery.DataQueryRqlVisitorFactory;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.IRqlVisitorFactory;
import com.ibm.rdm.fronting.server.rrs.views.execution.textsearch.ViewTextSearchQueryTransformer;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Execute a view whose return values are artifacts (as opposed to attributes)
 */
public abstract class ArtifactGridViewExecutor extends GridViewExecutor {
	
	/**
	 * Reason given on results when the search transformation reports that its SPARQL returns only
	 * part of the matches.
	 */
	private static final String TOO_MANY_RESULTS = "Too many results";

	public ArtifactGridViewExecutor(InternalHttpExecutionContext context, GridView view) {
		super(context, view);
	}
	
	/**
	 * Entry point for the view. The view argument must be a GridView. A NoResultsException becomes
	 * an empty result set rather than an error. ViewExecutionException and TeamRepositoryException
	 * are rethrown wrapped in RuntimeException, keeping the cause.
	 */
	public ViewQueryResults executeGridViewRequest(GenContext parentContext, OutputStream out, View view) {
		try {
			// Applies only when neither a global configuration nor a project context is set but a
			// local configuration is; any other combination leaves the request as it is.
			if(context.getGlobalConfiguration() == null && context.getProjectContext() == null && context.getConfiguration() != null) {
				
				//Only a configuration was given: look up its project
				IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
				String project = configurationCacheService.findProjectForConfiguration(context.getConfiguration());
				
				//Without configuration management, fall back to the default global configuration
				if(!ProjectAreaService.isCMEnabled(project)) {
					context.getRequest().addHeader("Configuration-Context", "http://DEFAULT.GC");
				}
			}
			
			GridView gridView = (GridView) view;
			// Picks the data query path on 06-aware repositories and the SPARQL path otherwise;
			// parentContext is only used by the SPARQL path.
			if (RepositoryVersion.is06Aware()) {
				// The data query path starts from a fresh GenContext, which needs the HTTP context
				// and the view model before the RQL visitor runs against it.
				GenContext genContext = createGenContext();
				genContext.setHttpContext(context);
				genContext.setModel(view.getModel());
				return executeDataQuery(genContext, gridView);
			} else
				return executeSparqlQuery(parentContext, gridView);
		} catch (NoResultsException e) {
			  return emptyResults();			  
		} catch (ViewExecutionException vee) {
			  throw new RuntimeException(vee.toString(), vee);
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e.toString(), e);
		}
	}

	/**
	 * Generates the SPARQL pair, lets the subclass build the artifact query from the row SPARQL
	 * and the view state's minimum count, preloads configuration data for single-module queries,
	 * and then executes with counting.
	 */
	private ViewQueryResults executeSparqlQuery(GenContext parentContext, GridView gridView) {
		RqlQuery rowQuery = gridView.getRowQuery();
		GeneratedSparql sparql = generateSparql(gridView, rowQuery);
		GridViewState state = (GridViewState)gridView.getViewState();
		Integer minCount = state.getMinCount();
		String artifactSparql = createArtifactQuerySparql(sparql.getSparql(), minCount);
		boolean setContext = sparql.canSetProjectContext();
		boolean setConfiguration = sparql.canSetConfiguration();
		GenContext genContext = sparql.getGenContext();
		//chain onto the parent query and take over its links to search in LQE
		genContext.setParent(parentContext);
		// With no parent, the new context keeps only the LQE links it built itself.
		if(parentContext != null)
		{
			genContext.getLinksToSearchInLQE().addAll(parentContext.getLinksToSearchInLQE());
		}
		
		// The preload happens only when a configuration is set and the where clause is exactly one
		// "=" test of R1's module property. Any extra condition, such as a filter on type, skips
		// it.
		if(context.getConfiguration() != null) {
			List<Op> ops = gridView.getRowQuery().getWhere().getOps();
			if(ops.size() == 1) {
				Op op = ops.get(0);
				if(op.getOp().equals("=") && op.getE1AsField().toString().equals("R1.<http://www.ibm.com/xmlns/rdm/rdf/module>")) {
					bulkHydrateConfigCache(op.getE2AsString(), context.getConfiguration());
				}
			}
		}
		
		// R1 names the artifact variable. The count query generated without select and sort goes
		// in beside the subclass-built query, and whether project context and configuration may be
		// set comes from the generation result.
		ViewQueryResults vqr = executeWithCountAndFormatResults(genContext, sparql.getSelectVars(), artifactSparql, sparql.getSparqlWithoutSelect(), view, "R1", false, false, isSummary(), setContext, setConfiguration);
		// A partial result from search transformation is passed on to the caller, with a reason,
		// instead of being silently truncated.
		if(sparql.isPartialResults()) {
			vqr.setPartialResult(true);
			vqr.setReason(TOO_MANY_RESULTS);
		}
		return vqr;
	}

	/**
	 * Loads the module's structure and asks the configuration cache service, in one batched call,
	 * for the versions of every bound artifact and every structure URL in the given configuration.
	 * The returned versions are ignored.
	 */
	private void bulkHydrateConfigCache(String moduleUrl, String configuration) {
		// The operand arrives wrapped in one delimiter character at each end, so "<X>" becomes
		// "X". The operand needs at least two characters, or substring throws.
		moduleUrl = moduleUrl.substring(1, moduleUrl.length()-1);
		IModuleStorage storage = ModuleStorage.create(context);
		Module module;
		try {
			module = storage.getModuleStructureStorage().getModuleStructure(moduleUrl, false);
		} catch (Exception e) {
			// Any failure while loading the structure is rethrown unchecked and ends the view
			// request.
			throw Throwables.propagate(e);
		}
		ArrayListMultimap<String, Binding> mapBoundArtifactToBinding = module.getRoot().toMapBoundArtifactToBinding();
		// The multimap's key set lists each bound artifact once, even when it is bound in several
		// places in the module.
		List<String> preloadUris = new ArrayList<String>(mapBoundArtifactToBinding.keySet());
		//also preload the module's own structure URLs
		preloadUris.addAll(module.getRoot().toUrls());
		IConfigurationCacheService ccache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		ccache.getVersionsForConcepts(configuration, preloadUris);
	}
	
	/**
	 * Runs the data query and folds its rows into Results. One item can produce several
	 * consecutive rows, for example one per extension value. Rows that share an itemId are merged
	 * into one Result. For rows with ids A, A, B the list gets two Results: one for A holding both
	 * rows' bindings, and one for B.
	 */
	private ViewQueryResults executeDataQuery(GenContext genContext, GridView gridView) throws TeamRepositoryException {
		RqlQuery rowQuery = gridView.getRowQuery();
		IRqlVisitorFactory itemQueryRqlVisitorFactory = new DataQueryRqlVisitorFactory();
		// The RQL visitor yields the data query together with the parameter values it needs, and
		// both are passed to queryData as a pair.
		DataQueryParameters itemQueryParameters = (DataQueryParameters) rowQuery.accept(
				genContext, itemQueryRqlVisitorFactory.create());
		
		IServerQueryService serverQueryService = (IServerQueryService) Activator.getInstance().getService(IServerQueryService.class);
		IDataQueryResult queryResult = serverQueryService.queryData(itemQueryParameters.getDataQuery(), itemQueryParameters.getParameters());
		QueryResults qr = new QueryResults();
		List<Result> results = new ArrayList<Result>();
		
		IProjectTypeSystemProvider typeSystemProvider = 
				(IProjectTypeSystemProvider) Activator.getInstance().getService(
				IProjectTypeSystemProvider.class);
		// Attribute definitions and artifact formats are resolved against the type system of the
		// request's project and configuration.
		IProjectTypeSystem typeSystem = 
				typeSystemProvider.getProjectTypesystem(
						genContext.getHttpContext().getProjectContext(), 
						genContext.getHttpContext().getConfiguration());

		Result result = null;
		UUID lastItemId = null;
		Result lastResult = null;
		while (queryResult.hasNext()) {
			IDataRow dataRow = queryResult.nextDataRow();
			UUID itemId = dataRow.getUUID("itemId");
			// On the first row lastItemId is null, so equals is false and a new Result is started.
			// Grouping only works if rows for one item come back next to each other.
			if (itemId.equals(lastItemId))
				result = lastResult;
			else {
				// A Result is added only when the next item starts, so that all of its rows have
				// contributed bindings first.
				if (lastResult != null) results.add(lastResult);
				result = new Result();
				lastResult = result;
				lastItemId = itemId;
			}

			processDataRow(rowQuery, typeSystem, result, dataRow);
		}
		// Adds the final item's Result. A query with no rows yields an empty list.
		if (lastResult != null) results.add(lastResult);
		qr.setResults(results);
		// countResults is inherited state passed to the shared transform and aggregate step
		// together with R1 as the artifact variable.
		return transformAndAggregate(genContext, view, "R1", countResults, qr);
	}

	/**
	 * Adds a binding to the Result for each select field that this row can supply. Most columns
	 * are read by name. Description, creator and created are read by position through count, in
	 * the order they appear in the select. So if the select lists description then created,
	 * description comes from column 0 and created from column 1. Later bindings with the same name
	 * replace earlier ones.
	 */
	private void processDataRow(RqlQuery rowQuery, IProjectTypeSystem typeSystem, Result result, IDataRow dataRow) throws TeamRepositoryException {
		List<FieldValue> selectFields = rowQuery.getSelect().getFields();
		//index of the next column read by position
		int count = 0;
		for (FieldValue fieldValue : selectFields) {

			// The R1 field binds the artifact's resource URI, built from the row's itemId.
			if (fieldValue.getName().equals("R1")) {
				String uri = RRCConstants.Service.Resources.getFrontingUrl(dataRow.getUUID("itemId").getUuidValue());
				createUriBinding(result, fieldValue.getName(), uri);
				
			} else if (fieldValue.getAttributeName().equals(RRMType.ofType.getURI())) {
				String uri = RRCConstants.Service.Types.getFrontingUrl(dataRow.getUUID("artifactType.itemId").getUuidValue());
				createUriBinding(result, fieldValue.getName(), uri);
			
			} else if (fieldValue.getAttributeName().equals(DCTerms.identifier.getURI())) {
				String literal = Integer.toString(dataRow.getInt("id"));
				createLiteralBinding(result, fieldValue.getName(), literal, XSD.xint.getURI());
			
			} else if (fieldValue.getAttributeName().equals(RRMRequirements.hasServerGeneratedTitle.getURI())) {
				boolean hasServerGeneratedTitle = dataRow.getBoolean("hasServerGeneratedTitle");
				createLiteralBinding(result, fieldValue.getName(), Boolean.toString(hasServerGeneratedTitle), XSD.xboolean.getURI());
			
			} else if (fieldValue.getAttributeName().equals(DCTerms.title.getURI())) {
				// Titles are trimmed, and a null or all-blank title adds no binding at all rather
				// than an empty literal.
				String title = (dataRow.getString("title") == null) ? null : dataRow.getString("title").trim();
				if (title != null && title.length() > 0) {
					createLiteralBinding(result, fieldValue.getName(), title, XSD.xstring.getURI());
				}
				
			} else if (fieldValue.getAttributeName().equals(DCTerms.description.getURI())) {
				final String description = dataRow.getString(count++);
				createLiteralBinding(result, fieldValue.getName(), description, XSD.xstring.getURI());
				
			} else if (fieldValue.getAttributeName().equals(DCTerms.contributor.getURI())) {
				final UUID uuid = dataRow.getUUID("modifiedBy.itemId");
				// Builds a contributor handle from the row's id so the contributor service can
				// resolve its URI.
				final IContributorHandle ch = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
				String uri = (
						(IContributorService) ServiceManager.getService(this, IContributorService.class))
						.getURIForContributor(ch);
				createUriBinding(result, fieldValue.getName(), uri);
			
			} else if (fieldValue.getAttributeName().equals(DCTerms.creator.getURI())) {
				final UUID uuid = dataRow.getUUID(count++);
				final IContributorHandle ch = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
				String uri = (
						(IContributorService) ServiceManager.getService(this, IContributorService.class))
						.getURIForContributor(ch);
				createUriBinding(result, fieldValue.getName(), uri);
			
			} else if (fieldValue.getAttributeName().equals(DCTerms.modified.getURI())) {
				final Timestamp timestamp = dataRow.getTimestamp("modified");
				String literal = DateFormatterUtil.formatTimeXSD(timestamp);
				createLiteralBinding(result,fieldValue.getName(),literal,XSD.dateTime.getURI());

			} else if (fieldValue.getAttributeName().equals(DCTerms.created.getURI())) {
				final Timestamp timestamp = dataRow.getTimestamp(count++);
				String literal = DateFormatterUtil.formatTimeXSD(timestamp);
				createLiteralBinding(result,fieldValue.getName(),literal,XSD.dateTime.getURI());
			
			} else if (fieldValue.getAttributeName().equals(RRMOperation.processArea.getURI())) {
				final UUID uuid = dataRow.getUUID("processAreaId");
				String uri = getProcessAreaUri(uuid);
				createUriBinding(result,fieldValue.getName(),uri);
			
			} else if (fieldValue.getAttributeName().equals(RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty().getURI())) {
				final Integer intValue = dataRow.getInt("artifactFormat");
				ArtifactFormat artifactFormat = ArtifactFormat.findArtifactFormat(intValue);
				RRMType.ArtifactFormats format;
				// The wrapper resource format is mapped by hand, and every other stored format
				// goes through valueOf.
				if(ArtifactFormat.WrapperResource == artifactFormat)
					format = RRMType.ArtifactFormats.WrapperResource;
				else
					format = RRMType.ArtifactFormats.valueOf(artifactFormat);
				
				String uri = typeSystem.getWellKnownArtifactFormat(format);
				createUriBinding(result,fieldValue.getName(),uri);
			
			} else if (fieldValue.getAttributeName().equals(RRMWrapperResource.wrappedResourceURI.getURI()) ||
					fieldValue.getAttributeName().equals(RRMWrapperResource.wrappedResourceMimeType.getURI())  ||
					"http://www.ibm.com/xmlns/rdm/rdf/lock".equals(fieldValue.getFirstPart().getAttributeName())) {
				// wrapped resource and lock fields are not bound here

			} else { // Process extension fields

				// Extension attributes are handled only when their URI lies under the types
				// fronting URL. The key is the last path segment, so a URI ending in "/abc" has
				// the key "abc".
				String uri = fieldValue.getAttributeName();
				if (uri.startsWith(RRCConstants.Service.Types.getFrontingUrl())) {
					String extensionKey = uri.substring(uri.lastIndexOf("/")+1);
					AttributeDefinition attrDef = typeSystem.getAttributeDefinition(uri);
					// An attribute without a definition in the project type system gets no
					// binding.
					if (attrDef != null) {
						AttributeType attrType = typeSystem.getAttributeTypeFromAttributeDefinitionRange(uri);
						String valueType = attrType.getValueType();
						String key = null;
						String value = null;
						// The attribute's value type decides which extension key and value columns
						// are read. Durations share the string columns and floats use the
						// big-decimal columns. Dates, times and any other type leave key null, so
						// they are never bound.
						if (valueType.equals(XSDDatatype.XSDstring.getURI())) {
							key = dataRow.getString("stringExtensions.key");
							value = dataRow.getString("stringExtensions.value");
						} else if (valueType.equals(XSDDatatype.XSDint.getURI())) {
							key = dataRow.getString("intExtensions.key");
							value = dataRow.getString("intExtensions.value");						
						} else if (valueType.equals(XSDDatatype.XSDboolean.getURI())) {
							key = dataRow.getString("booleanExtensions.key");
							value = dataRow.getString("booleanExtensions.value");						
						} else if (valueType.equals(XSDDatatype.XSDdate.getURI()) || 
								valueType.equals(XSDDatatype.XSDdateTime.getURI())) {
                                // dates are not read
                        } else if (valueType.equals(XSDDatatype.XSDduration.getURI())) {
							key = dataRow.getString("stringExtensions.key");
							value = dataRow.getString("stringExtensions.value");						
						} else if (valueType.equals(XSDDatatype.XSDfloat.getURI())) {
							key = dataRow.getString("bigDecimalExtensions.key");
							value = dataRow.getString("bigDecimalExtensions.value");						
						} else if (valueType.equals(XSDDatatype.XSDtime.getURI())) {
                            // times are not read
    					}
						// A row carries one key and value pair per extension kind. The value is
						// bound only if the row's key matches this attribute's key, so the match
						// may come from any of an item's grouped rows. Every extension value is
						// bound as xsd:string, whatever its declared type.
						if(extensionKey.equals(key))
							createLiteralBinding(result,fieldValue.getName(),value,XSD.xstring.getURI());
						
					}
				}
			}
		}
	}

	/**
	 * Builds a URI binding and stores it under its name in the Result's bindings map, replacing
	 * any earlier binding with that name.
	 */
	private void createUriBinding(Result result, String name, String uri) {
		com.ibm.rdm.fronting.server.common.query.Binding b = new com.ibm.rdm.fronting.server.common.query.Binding();
		b.setName(name);
		b.setBindingType(com.ibm.rdm.fronting.server.common.query.Binding.BINDING_TYPE.URI);
		b.setUri(uri);
		result.getBindingsMap().put(name,b);
	}
	
	/**
	 * Same as createUriBinding but for a literal, whose content and datatype are set together on
	 * one Literal.
	 */
	private void createLiteralBinding(Result result, String name, String value, String dataType) {
		com.ibm.rdm.fronting.server.common.query.Binding b = new com.ibm.rdm.fronting.server.common.query.Binding();
		b.setName(name);
		b.setBindingType(com.ibm.rdm.fronting.server.common.query.Binding.BINDING_TYPE.LITERAL);
		Literal literal = new Literal();
		literal.setContent(value);
		literal.setDatatype(dataType);
		b.setLiteral(literal);
		result.getBindingsMap().put(name,b);
	}
	
	/**
	 * Takes a full copy of the view's statements first: the stopNowhere boundary extracts
	 * everything reachable from the view resource. A retry then starts from the view as it stood
	 * before the first pass. The first pass uses the Lucene optimisation.
	 */
	protected GeneratedSparql generateSparql(GridView gridView, RqlQuery rowQuery ) throws ViewExecutionException {
		Model viewModelCopy = RRMViews.initialiseRRMModel();
		(new ModelExtract(new StatementTripleBoundary(TripleBoundary.stopNowhere)))
				.extractInto(viewModelCopy, view.getResource(), view.getModel());					
		GridView viewCopy = new GridView(viewModelCopy, viewModelCopy.getResource(view.getResource().getURI()));
		
		// The copy is used for a second pass without the optimisation only if the first pass gave
		// partial results and the regexp-to-Lucene rewrite was actually applied. Otherwise the
		// first result stands.
		GeneratedSparql sparql = generateSparql(gridView, rowQuery, true);
		if (sparql.isPartialResults()  
			&& ViewTextSearchQueryTransformer.wasRegExpToLuceneOptApplied(context)) 
			sparql = generateSparql(viewCopy, viewCopy.getRowQuery(), false);
		return sparql;
	}
	
	/**
	 * Produces the row SPARQL and the count SPARQL from one transformed row query, each with its
	 * own GenContext. The search transformation is cleaned up in finally, even when generation
	 * throws.
	 */
	protected GeneratedSparql generateSparql(GridView gridView, RqlQuery rowQuery, boolean luceneSparqlOpt) throws ViewExecutionException {
		QueryTransformation searchTransformation = null;
		try {			
			GeneratedSparql sparql = new GeneratedSparql();
			searchTransformation = new QueryTransformation(context, gridView, luceneSparqlOpt);
			//TODO we probably shouldn't reuse the query like this to avoid concurrency issues
			rowQuery = searchTransformation.transformQuery(rowQuery);
			
			/*	First generate the main SPARQL result set from the RQL query */
			GenContext genContext = createGenContext();
			sparql.setGenContext(genContext);
			genContext.setHttpContext(context);
			// The row query keeps its select, sort, parameters and paging, and the select
			// variables found here are what the later formatting step binds.
			String rowSparql = queryToSparql(genContext, rowQuery, gridView.getParams(), gridView.getPaging());
			sparql.setSelectVars(genContext.getSelectVars());
			GridViewState gridViewState = (GridViewState)gridView.getViewState();
			// The view state records which multi-value attributes need fetching and whether that
			// fetch is enabled, for use after execution.
			gridViewState.setMultiValueToFetch(genContext.getMultiValueToFetch());
			gridViewState.setMultiValueFetchEnabled(genContext.isMultiValueFetchEnabled());
			
			/*	Now generate an additional SPARQL query for counting,
			 *	selecting only R1 and without sorting
			 */
			genContext = createGenContext();
			sparql.setGenContextWithoutSelect(genContext);
			genContext.setHttpContext(context);
			SelectExpr selectExpr = rowQuery.getSelect();
			SortExpr sort = rowQuery.getSort();
			SelectExpr selectR1Only = new SelectExpr(rowQuery.getModel());
			FieldValue r1Field = new FieldValue(rowQuery.getModel());
			r1Field.setObject("R1");
			List<FieldValue> fields = new ArrayList<FieldValue>();
			fields.add(r1Field);
			selectR1Only.setFields(fields);
			// The shared row query is switched to select only R1 with no sort, and its minimum use
			// count is 0, for the count query.
			rowQuery.setSelect(selectR1Only);
			rowQuery.setSort(null);
			genContext.setMinUseCount(0);
			String countSparql = queryToSparql(genContext, rowQuery, gridView.getParams(), gridView.getPaging());
			
			// Puts the original select and sort back, so the row query returned to its owner looks
			// as it did before the count query was built.
			rowQuery.setSelect(selectExpr);
			rowQuery.setSort(sort);

			// Both queries go through the same search transformation, so they match the same rows.
			// Its partial-results flag is read only after both have been transformed.
			sparql.setSparql(searchTransformation.transformSparql(rowSparql));
			sparql.setSparqlWithoutSelect(searchTransformation.transformSparql(countSparql));
			sparql.setPartialResults(searchTransformation.isPartialResults());
			return sparql;
		} finally {
			if (searchTransformation != null) {
				searchTransformation.cleanup();
			}
		}
	}

	/**
	 * The subclass builds the SPARQL that is run for the artifact rows from the generated row
	 * SPARQL and the minimum count taken from the view state.
	 */
	abstract protected String createArtifactQuerySparql(String sparql, Integer minCount);

	/**
	 * A project area maps to the project areas URL plus its id. Any other process area maps to the
	 * project areas URL, its project area's id, a team-areas segment and its own id. Repository
	 * errors are rethrown unchecked.
	 */
	private String getProcessAreaUri(UUID processAreaId) {
		try {

			IProcessArea processArea = getProcessArea(processAreaId
					.getUuidValue());
			if (processArea.getItemType().equals(IProjectArea.ITEM_TYPE)) {
				return UriUtil.appendSegmentToUrl(Config.getInstance()
						.getJFSProjectAreasUrl(), processArea.getItemId().getUuidValue());
			}
			IProjectAreaHandle projectAreaHandle = ((IProjectAreaHandle)processArea.getProjectArea());
			String projectAreaUri = UriUtil.appendSegmentToUrl(Config
					.getInstance().getJFSProjectAreasUrl(),
					projectAreaHandle.getItemId().getUuidValue());

			String teamAreas = UriUtil.appendSegmentToUrl(projectAreaUri,
					"team-areas");

			return UriUtil.appendSegmentToUrl(teamAreas, processArea
					.getItemId().getUuidValue());
		} catch (TeamRepositoryException e) {
			throw Throwables.propagate(e);
		}
	}
	
	private IProcessArea getProcessArea(String processAreaItemId)
			throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) Activator
				.getInstance().getService(IRepositoryItemService.class);
		// The handle is built from the id string, and the item is fetched complete, so its item
		// type and owning project area can be read.
		IProcessAreaHandle handle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(processAreaItemId), null);
		return (IProcessArea) repositoryItemService.fetchItem(handle,
				IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * @see com.ibm.rdm.fronting.server.rrs.views.execution.grid.GridViewExecutor#genLinksFirst()
	 */
	protected boolean genLinksFirst()
	{
		return false;
	}
}
