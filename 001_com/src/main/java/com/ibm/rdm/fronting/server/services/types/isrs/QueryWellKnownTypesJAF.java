/*
 * Answers a type-service request by running a SPARQL query for owl:sameAs triples and grouping the
 * results into a map keyed by context URI. Each inner map sends a well-known type URI to a local
 * type URI. executeServiceRequest calls loadSameAsTypeUris, which runs queryForSameAsTypeUris (its
 * query text is built partly by selectContext) and then buildMapFromQueryResults; the map is
 * wrapped in a QueryWellKnownTypesResponse. When one well-known URI maps to several local types in
 * a context, the configuration cache service decides which to keep. An empty query result is
 * logged as a warning with a stack trace through logFailedQuery.
 */
package com.ibm.rdm.fronting.server.services.types.isrs;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.types.TypeRequest;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service request for {@link ITypeService}.<br>
 * Queries the <code>owl:sameAs</code> well known type uris of the types in a component.
 */
public class QueryWellKnownTypesJAF extends OrdinaryServiceRequest<TypeParams> implements IServiceRequest {

	private static final Log log = LogFactory.getLog(QueryWellKnownTypesJAF.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Service interface passed to the superclass constructor, so the request is routed to
	 * ITypeService with the _QUERY_WELL_KNOWN_URIS operation.
	 */
	private static final Class serviceClass = ITypeService.class;
	
	public QueryWellKnownTypesJAF(TypeParams params) {
		super(serviceClass, null, TypeRequest._QUERY_WELL_KNOWN_URIS, params);
	}

	/**
	 * Load the map of well known type URI to mapped type URI which may or may not exist within the context
	 */
	protected IServiceResponse executeServiceRequest() {
		Map<String, Map<String,String>> resultMap = null;
		
		try {
			// The component taken from the params may be null; the query then runs in the global
			// project context instead of a component's context.
			resultMap = loadSameAsTypeUris(((TypeParams) params).getComponent());
		} catch (Exception e) {
			// Throwables.propagate always throws: unchecked exceptions are rethrown as they are
			// and checked ones are wrapped in RuntimeException. A failed load therefore never
			// reaches the response construction below.
			Throwables.propagate(e);
		}
		
		IServiceResponse thisResponse = new QueryWellKnownTypesResponse(resultMap);
		
		return thisResponse;
	}
		
	
	
	/**
	 * Load SameAsTypeUris map
	 * @param componentUri component uri, may be null (the global project context is queried then)
	 * @return map
	 * 
	 */
	private Map<String, Map<String,String>> loadSameAsTypeUris(String componentUri) throws Exception
	{
		
		List<Result> queryResults = queryForSameAsTypeUris(componentUri);
		if (log.isDebugEnabled()) {
			String msg = String.format    ("loadSameAsTypeUris() query results found <%s> types for component <%s>", 
					                                queryResults.size(), componentUri);
			log.debug(msg);
		}
		
		Map<String, Map<String,String>> sameAsTypeUrisMap;

		// An empty result yields Collections.emptyMap(), which is immutable, so callers must not
		// add entries to the returned map.
		if (queryResults == null || queryResults.isEmpty()) {
			sameAsTypeUrisMap = Collections.emptyMap(); 
		} else {
			sameAsTypeUrisMap = buildMapFromQueryResults(queryResults);
		}
		
		if (log.isDebugEnabled()) {
			String msg = String.format    ("loadSameAsTypeUris() sameAsTypeUrisMap contains <%s> types for component <%s>", 
					sameAsTypeUrisMap.size(), componentUri);
			log.debug(msg);
		}
		
		return sameAsTypeUrisMap;
	}
	

	/**
	 * Query for <code>owl:sameAs</code> <code>?uri</code> tuples in the project context associated
	 * with the component, or in the global project context when no component is given
	 * 
	 * @return query results containing <code>?uri</code> bindings in the <code>uri</code> property
	 */
	private List<Result> queryForSameAsTypeUris(String componentUri) {
		// Each row pairs a type ?uri with its owl:sameAs target. The row also carries the required
		// jfs:resourceContext value and, when present, the oslc_config:component value, both added
		// by selectContext.
		String queryString = new StringBuilder()
				.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
				.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n")
				.append("PREFIX owl: <").append(XmlNamespaces.OWL.getURL()).append(">\n")
	            .append("PREFIX jfs: <").append(XmlNamespaces.Jfs.getURL()).append(">\n")
	            .append("PREFIX oslc_config: <").append(XmlNamespaces.OSLC_Config.getURL()).append(">\n")
	            .append("\n")
				.append("SELECT ?uri ?sameAsUri ?context ?processArea\n")
				.append("WHERE { \n")
				.append("?uri owl:sameAs ?sameAsUri . \n")
				.append(selectContext())
				.append("}")
				.toString();
		
		QueryParams p = new QueryParams().setPreauthorizedUser().setQuery(queryString);
		if (componentUri!=null){
			IConfigurationCacheService vvc = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			// A component is resolved to its associated project context through the configuration
			// cache service, and the query is scoped to that context.
			String projectUri = vvc.getAssociatedContext(componentUri);
			p.setProjectContext(projectUri);
		}else{
			// Without a component, the literal "globalProjectContext" is set as the project
			// context.
			p.setProjectContext("globalProjectContext");
		}
		p.setQueryTimeout(-1L);
		// query in the specified project scope
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, new RestParams(), p, null, true, false );

		if (log.isDebugEnabled()) {
			String msg = String.format    ("queryForSameAsTypeUris() found <%s> for query <%s> in project scope <%s> and component <%s>", 
					                        queryResults.getResults().size(), queryString, p.getProjectContext(), componentUri);
			log.debug(msg);
		}

		List<Result> results = queryResults.getResults();
		
		// Only an empty list triggers the warning. A null list is returned unchanged and is
		// handled by the null check in loadSameAsTypeUris.
		if(results != null && results.size() == 0) {
			logFailedQuery( componentUri,  queryString);
		}
		
		return results;
	}

	/**
	 * Build a map of context uri to (well known type uri to type uri) from the list of {@link Result} values.
	 */
	private Map<String,Map<String,String>> buildMapFromQueryResults(List<Result> results) 
	{
		// The service is looked up once before the loop and is used only to resolve duplicate
		// mappings.
		IConfigurationCacheService configurationCacheService = ((IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class));

		Map<String,Map<String,String>> sameAsTypeUrisMap = Maps.newHashMap();
		for (Result result : results) 
		{
			Binding uriBinding 		  = result.getBindingByName("uri");
			Binding sameAsUriBinding  = result.getBindingByName("sameAsUri");
			Binding processArea       = result.getBindingByName("processArea");
			Binding context           = result.getBindingByName("context");
			
			// Rows missing either the type or its sameAs target are skipped without logging.
			if (uriBinding != null && sameAsUriBinding != null) 
			{
				String uri = uriBinding.getUri();
				
				String wellknownUri = sameAsUriBinding.getUri();
				
				// The component binding may be absent because the query matches it inside an
				// OPTIONAL block.
				String componentUri = context == null ? null: context.getUri();
				// The processArea binding comes from a required pattern in the query, so this code
				// dereferences it without a null check.
				String processAreaUri = processArea.getUri(); 
				String contextUri = null;
				
				// The inner-map key is built from both values by OriginalComponentCache, so rows
				// without a component still get a context key.
				contextUri = OriginalComponentCache.convertNullToOriginalComponent(componentUri,processAreaUri);
				
				// Rows whose sameAs target is not a well-known type, per RRMType, are logged at
				// debug level and dropped.
				if(uri != null && RRMType.isUriOfWellKnownType(wellknownUri)) 
				{

					// Inner maps are created lazily, one per distinct context URI.
					Map<String, String> sameAsToProjectUrl = sameAsTypeUrisMap.get(contextUri);
					if (sameAsToProjectUrl == null) 
					{
						sameAsToProjectUrl = Maps.newHashMap();
						sameAsTypeUrisMap.put(contextUri, sameAsToProjectUrl);
					}

					if (log.isDebugEnabled()) 
					{
						String msg = String.format("buildMapFromQueryResults() mapping well known type uri <%s> to type uri <%s> in context <%s> from <%s> query results mapping, ", 
								wellknownUri, uri, contextUri, sameAsTypeUrisMap.size());
						log.debug(msg);
					}

					String existing;
					// For a duplicate, let existing be A and the new uri be B. If B is in the
					// default configuration and A is not, B replaces A. If both are in it, an
					// error is logged and A stays. If B is not in it, B is discarded and A stays.
					// The first-seen value therefore wins unless it fails the membership check.
					if ((existing = sameAsToProjectUrl.get(wellknownUri)) != null) 
					{
						
						if (log.isDebugEnabled()) 
						{
							String msg = String.format("buildMapFromQueryResults() detected multiple values for well known type uri <%s> in context <%s>", 
									wellknownUri, contextUri);
							log.debug(msg);
						}

						Collection<String> topLevelConfigs = configurationCacheService.getTopLevelConfigurations(contextUri);
						// The first element of the top-level configurations serves as the default
						// configuration. Which element that is depends on the order of the
						// collection the service returns.
						String defaultConfig = topLevelConfigs.iterator().next();
						QueryScopeParameters p = new QueryScopeParameters();
						p.setConceptUri(uri).setConfigurationUri(defaultConfig);
						if ( configurationCacheService.isConceptInConfiguration(p))
						{
							// The same parameter object is reused with only the concept changed to
							// the existing URI, so both checks run against the same configuration.
							if (configurationCacheService.isConceptInConfiguration(p.setConceptUri(existing))) 
							{
								// both of them valid?
								String msg = String.format("buildMapFromQueryResults() duplicate mapped values for well known type <%s>: <%s> and <%s> both exist in context <%s>", 
										wellknownUri, existing, uri, contextUri);
								log.error(msg);
							} else 
							{
								// if the value is not valid, overwrite
								if (log.isDebugEnabled()) 
								{
									String msg = String.format("buildMapFromQueryResults() replacing unmapped type uri <%s> with valid type uri <%s> for well known type <%s> in context <%s>", 
											existing, uri, wellknownUri, contextUri);
									log.debug(msg);
								}
								sameAsToProjectUrl.put(wellknownUri, uri);
							}

						} else 
						{
							if (log.isDebugEnabled()) 
							{
								String msg = String.format("buildMapFromQueryResults() discarding unmapped type uri <%s> for well known type <%s> in context <%s>", 
										uri, wellknownUri, contextUri);
								log.debug(msg);
							}
						}
					} else 
					{
						sameAsToProjectUrl.put(wellknownUri, uri);
					}
				}
				else
				{
					if (log.isDebugEnabled()) 
					{
						String msg = String.format("buildMapFromQueryResults() discarding not-well known type uri <%s> to type uri <%s> in context <%s>", 
								wellknownUri, uri, contextUri);
						log.debug(msg);
					}
				}
			}
		}
		return sameAsTypeUrisMap;
	}
	
	/**
	 * Returns the triple patterns spliced inside the WHERE braces. The resourceContext triple is
	 * required, while the component triple is optional.
	 */
	private String selectContext() {
		String selectComponent = "OPTIONAL { ?uri oslc_config:component ?context }\n";
		return String.format("?uri jfs:resourceContext ?processArea . \n %s", selectComponent);
	}
	
	private void logFailedQuery(String componentUri,String query){
		try{
			// The exception is thrown and caught immediately so that log.warn receives it, and the
			// logged stack trace shows the call path that produced zero results.
			throw new RuntimeException("SameAsTypeUrisCache.queryForSameAsTypeUris method returned 0 results.");
		}
		catch (RuntimeException e) {
			
			StringBuilder msg  = new StringBuilder();
			
			// A null component is written as the text "null", so the message can be built for the
			// global-context case.
			msg.append(String.format("Component URI = <%s>.\n", 
	                (componentUri != null ? componentUri : "null")));
			msg.append(String.format("Query:\n%s", query));
			
			
			log.warn(msg.toString() ,e);
		}

}
	

}
