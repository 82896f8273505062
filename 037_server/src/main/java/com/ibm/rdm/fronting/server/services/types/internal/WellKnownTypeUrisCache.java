/*
 * Caches, per project, a map from well-known type URIs to the resources declared owl:sameAs them,
 * filled by SPARQL queries. One lazily created shared instance holds a map keyed by project URL,
 * and every read and write of it is guarded by a single lock object. The first access loads all
 * projects in one query. Adding a project later queries only that project and replaces its entry,
 * and removing a project drops its entry. A lookup for a project with a missing or empty entry
 * reloads that project before returning a read-only view.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class WellKnownTypeUrisCache {
	private static final Log log = LogFactory.getLog(WellKnownTypeUrisCache.class);
	private static WellKnownTypeUrisCache instance;
	/**
	 * Guards every access to wellKnownTypeUris. Holding it across the query also keeps two threads
	 * from loading the cache at the same time.
	 */
	private final Object WELL_KNOWN_TYPEURIS_LOCK = new Object();
	/**
	 * The outer key is the ?project binding. The inner map goes from the well-known URI to the
	 * resource URI. The field stays null until the first load.
	 */
	private Map<String, Map<String, String>> wellKnownTypeUris;
	
	/**
	 * The class-level synchronized keeps two threads from each creating an instance on first call.
	 */
	static synchronized public WellKnownTypeUrisCache getInstance(){
		if (instance == null){
			instance = new WellKnownTypeUrisCache();
		}
		return instance;
	}
	
	public void onProjectAdded(IInternalHttpServiceExecutionContext context, String project) throws Exception {
		// Runs the add with a context built from the caller's rather than with the caller's own.
		IInternalHttpServiceExecutionContext createdContext = InternalContextUtil.createContext(context);
        addWellKnownTypeUris(createdContext, project);
	}

	public void onProjectRemoved(IInternalHttpServiceExecutionContext context, String project){
		IInternalHttpServiceExecutionContext createdContext = InternalContextUtil.createContext(context);
        removeWellKnownTypeUris(createdContext, project);
	}
	
	/**
	 * Lookup the cache for an existing list of OSLC to Jazz Types.
	 * @return the list of OSLC to Jazz Types
	 */
	public Map<String, String> getWellKnownTypeUris(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception{
		if(projectUrl == null)
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError("No project defined"));
		
		// Protect the retrieval of type uris.  Note that this retrieves the map containing
		// all of the projects and their well known type uris.
		synchronized (WELL_KNOWN_TYPEURIS_LOCK) {
			// Loads every project on first use. Re-entering the same lock is allowed because Java
			// monitors are reentrant.
			Map<String, Map<String, String>> wellKnownTypeUris = getWellKnownTypeUris(context);
			Map<String, String> wellKnownTypeUrisForProject = wellKnownTypeUris.get(projectUrl);
			
			if (wellKnownTypeUrisForProject == null) {
				wellKnownTypeUrisForProject = new HashMap<String, String>();
			}
			
			if (wellKnownTypeUrisForProject.isEmpty()) {
				addWellKnownTypeUris(context, projectUrl);
				// The local map is an unmodifiable view over the field, not a copy, so it sees the
				// entry that addWellKnownTypeUris has just put.
				wellKnownTypeUrisForProject = wellKnownTypeUris.get(projectUrl);
				
				if (wellKnownTypeUrisForProject == null) {
					wellKnownTypeUrisForProject = new HashMap<String, String>();
				}
			}

			return Collections.unmodifiableMap(wellKnownTypeUrisForProject);
		}
	}
	
	public Map<String, Map<String, String>> getWellKnownTypeUris(IInternalHttpServiceExecutionContext context) throws Exception{		
		// Protect the retrieval of type uris.  Note that this retrieves the map containing
		// all of the projects and their well known type uris.
		synchronized (WELL_KNOWN_TYPEURIS_LOCK) {
			if(wellKnownTypeUris == null) {
				wellKnownTypeUris = getWellKnownTypeUrisFromJFS(context, null);
			}
			return Collections.unmodifiableMap(wellKnownTypeUris);
		}
	}
	
	private void removeWellKnownTypeUris (IInternalHttpServiceExecutionContext context, String project) {
		// Protect the removal of the well known type uris of a project.
		synchronized (WELL_KNOWN_TYPEURIS_LOCK) {
			if(wellKnownTypeUris != null) {
				wellKnownTypeUris.remove(project);
			}
		}
	}
	
	private void addWellKnownTypeUris(IInternalHttpServiceExecutionContext context, String project) throws Exception {
		// Protect the addition of type uris.
		synchronized (WELL_KNOWN_TYPEURIS_LOCK) {
			// If nothing has been loaded yet, loading all projects also covers this one.
			if(wellKnownTypeUris == null) {
				wellKnownTypeUris = getWellKnownTypeUrisFromJFS(context, null);
			} else {
				Map<String, Map<String, String>> projectWkt = getWellKnownTypeUrisFromJFS(context, project);
				Map<String, String> typeMap = projectWkt.get(project);
				// typeMap is null when the query finds no rows for the project. The null is
				// stored, so each later lookup of that project sees it as empty and queries again.
				wellKnownTypeUris.put(project, typeMap);
			}
		}
	}
	
	private Map<String, Map<String, String>> getWellKnownTypeUrisFromJFS(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception {
				
		log.debug("Getting well known type uris for "
				+ (projectUrl == null ? "all projects.\n" : "project " + projectUrl)); 
		
		long t1 = System.currentTimeMillis();
		// Selects each ?uri that is owl:sameAs some ?wellKnownUri, along with its resourceContext
		// project. When projectUrl is given, an extra pattern pins resourceContext to that
		// project's escaped IRI.
		String queryString = 
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
				"PREFIX " + XmlNamespaces.OWL.getPrefix() + ": <" + XmlNamespaces.OWL.getURL() + ">\n" + 
				"PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" +
				"\n" +
				"SELECT ?uri ?wellKnownUri ?project\n" +
				"WHERE { \n" +
				"?uri " + XmlNamespaces.OWL.getPrefix() + ":" + OWL.sameAs.getLocalName() + " ?wellKnownUri . \n" +
				(projectUrl == null ? "" : ("?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + escapeIri(projectUrl) + "> .\n")) +
				"?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " ?project .\n" +
				"}";

		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, context, true);
		List<Result> results = queryResults.getResults(); 
		if(log.isDebugEnabled()) {
			long latency = System.currentTimeMillis() - t1;
			// Note the argument order: {0} is filled with the result count and {1} with the
			// latency.
			log.debug(NLS.bind("Query for well known types uri took : {1}ms and found {0} types",results.size(), Long.valueOf(latency)));
		}
		t1 = System.currentTimeMillis();
		// Zero rows is only logged. The exception is thrown and caught just to record a stack
		// trace, and the method goes on to return an empty map.
		if(results != null && results.size() == 0){
			try{
				throw new RuntimeException("WellKnownTypesCache.getWellKnownTypesFromJFS method returned 0 results.");
			}
			catch(RuntimeException e)
			{
				String msg = "Unexpected Query Results when retrieving Well Known Types. Stack trace is shown below." +
					(projectUrl == null? "No Project URL supplied.\n" : ("Project URL was " + projectUrl + ".\n" +
							"Query was:\n" + queryString));
				log.error(msg, e);		
			}
		}
		
		Map<String, Map<String, String>> typeUrisMap =  new HashMap<String, Map<String, String>>();
		for (Result result: results)
		{
			Binding uriBinding = result.getBindingByName("uri");
			Binding wkUriBinding = result.getBindingByName("wellKnownUri");
			// Rows without both bindings are skipped.
			if(uriBinding == null || wkUriBinding == null)
				continue; // Invalid
			String uri = uriBinding.getUri();
			String wkuri = wkUriBinding.getUri();
			if(uriBinding != null && wkuri != null)
			{
				// Add this to our map
				Binding projectBinding = result.getBindingByName("project");
				if(projectBinding != null)
				{
					String project = projectBinding.getUri();
					Map<String, String> sameAsToProjectUrl = typeUrisMap.get(project);
					if(sameAsToProjectUrl == null){
						sameAsToProjectUrl = new HashMap<String, String>();
						typeUrisMap.put(project, sameAsToProjectUrl);
					}
					
					// If two resources in one project share a well-known URI, the later row
					// overwrites the earlier one.
					sameAsToProjectUrl.put(wkuri, uri);
				}
			}
		}
		if(log.isDebugEnabled()) {
			long latency = System.currentTimeMillis() - t1;
			log.debug(NLS.bind("Store well known types in hash map took : {0}ms",latency));
		}
		
		return typeUrisMap;
	}

	// Percent-encodes characters that may not appear inside a SPARQL IRI reference
	private static String escapeIri(String iri) {
		StringBuilder escaped = new StringBuilder(iri.length());
		for (char c : iri.toCharArray()) {
			// Space, control characters and the listed delimiters become % followed by their char
			// code in two uppercase hex digits. For example, a space becomes %20 and '<' becomes
			// %3C.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				escaped.append(String.format("%%%02X", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
