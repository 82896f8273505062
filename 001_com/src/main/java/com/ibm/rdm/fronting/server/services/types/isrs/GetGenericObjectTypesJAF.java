/*
 * Adds to an RDF model the object types that a global configuration exposes, limited to the
 * components named in a caller-supplied map. getObjectTypesOnly gets its SPARQL rows from a static
 * cache keyed by the global configuration URI (entries expire 30 seconds after write), or queries
 * directly if the cache lookup throws. Rows are filtered for CM-enabled contexts under an implicit
 * configuration and for components missing from the map. A row is treated as a duplicate when its
 * sameAs target and the part of its default format from "#" onward match the last row kept for
 * that target. The cache is created lazily, once, behind a lock.
 */
package com.ibm.rdm.fronting.server.services.types.isrs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetGenericObjectTypesJAF {
    /**
     * Guards only the creation of the cache.
     */
    private static final Object CACHE_CREATE_LOCK = new Object();
    
    /**
     * Volatile, so the unlocked read in getCache sees a fully built cache.
     */
    private static volatile Cache<String, List<Result>> cache = null;	

	TypeParams params;
     
    private static Log logger = LogFactory.getLog(GetGenericObjectTypesJAF.class);
    
    public GetGenericObjectTypesJAF(TypeParams params) {
        this.params = params;        
    }
    
    /**
     * Adds the object types of the given components to the model.
     * 
     * @param projectsAndNames
     * @param modelToSend
     * @param globalConfigUri
     */
    public static void getObjectTypesOnly(final Map<String, String> projectsAndNames, Model modelToSend, final String globalConfigUri) {
    	IGlobalConfigurationService gcs = (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
    	List<Result> allResults = null;
    	// Maps each sameAs target to the defaultFormat of the most recent row kept for it in this
    	// call.
    	Map<String,String> dupTypes = new HashMap<String,String>();
   
    	try {
    		// On a miss, the Callable's query result is stored under this configuration URI; any
    		// failure drops to the uncached query below.
    		allResults = getCache().get(globalConfigUri, 
    			new Callable<List<Result>>() {
    				@Override
    				public List<Result> call() throws Exception {
    					return findAllObjectTypes(globalConfigUri);
    				}    			
    			});
    	} catch(Exception e) {
    		logger.debug("Cannot read from cache, executing query with no cache");
    		allResults = findAllObjectTypes(globalConfigUri);
    	}
			
    	// The list may be shared with other callers through the cache, so it is only read here.
    	for (Result queryResult : allResults) {
    		String uriValue = queryResult.getBindingByName("uri").getUri();
    		String titleValue = queryResult.getBindingByName("title").getLiteral().getContent();
    		// defaultFormat is a required pattern in the query, so this binding is present in
    		// every row.
    		String defaultFormatValue = queryResult.getBindingByName("defaultFormat").getUri();
    		String resourceContextValue = queryResult.getBindingByName("resourceContext").getUri();
    		
    		// If this is an implicit GC then ignore types with a resource context which is CM-enabled
    		if (gcs.isImplicitGlobalConfigurationUri(globalConfigUri)) {
    			if (ProjectAreaService.isCMEnabled(resourceContextValue)) {
    				continue;
    			}
    		}
    		
    		String sameAsValue = null;	// Default to null if no binding is returned for sameAsBinding
    		Binding sameAs = queryResult.getBindingByName("sameAs");
    		if (sameAs != null) {
    			sameAsValue = sameAs.getUri();
    		}
    		
    		// Example: a kept row stored sameAs S with ".../a#Text". A later row with S and
    		// ".../b#Text" compares "#Text" to "#Text" and is skipped. A later row with
    		// ".../b#Module" is kept. If either format lacks "#", the row is never treated as a
    		// duplicate.
    		if (sameAsValue != null) {
    			String defaultFormat = dupTypes.get(sameAsValue); 
    			if (defaultFormat != null && defaultFormat.contains("#") && defaultFormatValue.contains("#")){
    				String formatName1 = defaultFormat.substring(defaultFormat.indexOf("#"));
    				String formatName2 = defaultFormatValue.substring(defaultFormatValue.indexOf("#"));
    				if (formatName1.equals(formatName2)){
    					//To eliminate duplicate entries
    					continue;
    				}
    			}
    		}
    		
    		// Starts as the project area context and becomes a component-project URI once a
    		// component is known.
    		String projectToSend = resourceContextValue;
    		String projectName = null;
    		String componentUri = null;    		
    		Binding bindingComponent = queryResult.getBindingByName("componentOptional");
    		if (bindingComponent != null) 
    			componentUri = bindingComponent.getUri();
    		
    		// No component found from the query, checking the in-memory cache
    		if (componentUri == null && projectToSend != null) { 
    			componentUri = OriginalComponentCache.getOriginalComponent(projectToSend); // Checking in cache in case JFS cannot find any
    		}

    		// With a component, the row survives only if projectsAndNames has that component as a
    		// key. Without one, it is kept with no name and its original context.
    		if (componentUri != null) {  
    			if ( projectToSend != null) { 
    				projectToSend = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectToSend, componentUri); 
    			}
    			if (projectsAndNames.containsKey(componentUri))
    				projectName = projectsAndNames.get(componentUri);
    			else
    				continue;
    		}
    		
    		// Done after the component check, so rejected rows never claim a target. put
    		// overwrites the earlier entry: after "#Text" then "#Module", a third "#Text" row is
    		// compared only with "#Module" and is kept.
    		if (sameAsValue != null)
    			dupTypes.put(sameAsValue, defaultFormatValue);
    		
    		   		
    		// Rows that repeat a uri add their properties to the same resource.
    		Resource currentResource = modelToSend.createResource(uriValue);
    		currentResource.addProperty(RDF.type, modelToSend.createResource(RRMType.getURI() + "ObjectType"));
    		currentResource.addProperty(DCTerms.title, titleValue);
    		if (sameAsValue != null)
    			currentResource.addProperty(OWL.sameAs, modelToSend.createResource(sameAsValue));
    		if (projectName != null)
    			currentResource.addProperty(RRMType.componentName, modelToSend.createProperty(projectName ));	
    		if (projectToSend != null)
    			currentResource.addProperty(JFSFoundationVocabulary.resourceContext, modelToSend.createResource(projectToSend ));	
    		
    	}
	} 

    
    
    
    /**
     * runs the sparql query to fetch all the required info
     * 
     * @param globalConfigUri
     */
    private static List<Result> findAllObjectTypes(String globalConfigUri){
 	   
        // Put up a query to list all the object types
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("PREFIX ").append(XmlNamespaces.Rdf.getPrefix()).append(": <").append(XmlNamespaces.Rdf.getURL()).append("> \n");
        queryStr.append("PREFIX ").append(XmlNamespaces.Jfs.getPrefix()).append(": <").append(XmlNamespaces.Jfs.getURL()).append(">\n");
        queryStr.append("PREFIX ").append(XmlNamespaces.OWL.getPrefix()).append(": <").append(XmlNamespaces.OWL.getURL()).append(">\n");
        queryStr.append("PREFIX ").append(XmlNamespaces.OSLC_Config.getPrefix()).append(": <").append(XmlNamespaces.OSLC_Config.getURL()).append(">\n");
        queryStr.append("PREFIX ").append(XmlNamespaces.DcTerms.getPrefix()).append(": <").append(XmlNamespaces.DcTerms.getURL()).append("> \n");
        queryStr.append("PREFIX ").append(XmlNamespaces.RRS30.getPrefix()).append(": <").append(XmlNamespaces.RRS30.getURL()).append("> \n");
        
        // These variable names are the binding names read in getObjectTypesOnly.
        queryStr.append("SELECT ?uri ?sameAs ?title ?defaultFormat ?resourceContext");        
        queryStr.append(" ?componentOptional");
        queryStr.append(" \n");
        queryStr.append("WHERE { \n");
        queryStr.append("  ?uri ").append("rdf:type <").append(RRMType.RmType.ObjectType.getResource().getURI()).append("> .\n");
        queryStr.append("  ?uri dcterms:title ?title . \n");
        // Required, so object types without a default format never appear in the results.
        queryStr.append("  ?uri rm:defaultFormat ?defaultFormat . \n");
        queryStr.append("  ?uri ").append(XmlNamespaces.Jfs.getPrefix()).append(":").append(JFSFoundationVocabulary.resourceContext.getLocalName()).append(" ?resourceContext .\n");
        // Optional patterns keep types that have no component or no sameAs in the results.
        queryStr.append("  OPTIONAL { ?uri oslc_config:component ?componentOptional . }\n");
        queryStr.append("  OPTIONAL { ?uri owl:sameAs ?sameAs } .\n");
        queryStr.append("}");
        
        String query = queryStr.toString(); 
        
        // Query as preauthorized user with no project context
        QueryParams params = new QueryParams();
        // Results span every project under the configuration; projectsAndNames narrows them in the
        // loop.
        params.setPreauthorizedUser();
        params.setProjectContext(null);
        params.setGlobalConfigurationUri(globalConfigUri);
        params.setQuery(query);
     
        QueryResults queryResults = QueryServiceUtil.querySparql(query, new RestParams(), params, null, true, false);
				
		return queryResults.getResults();
    }    

    /**
     * Get Objects Types Query cache
     */
       

    private static Cache<String, List<Result>> getCache() {	
    	// Allow concurrent access to an already initialized cache
    	if (cache != null) {
    		// Fast path: an existing cache is returned without locking.
    		return cache;
    	}
    	
    	// Synchronize usage of the lock only when creating the cache
    	synchronized (CACHE_CREATE_LOCK) {
   					
    		// Double check the cache was not initialized by another thread
    		if (cache != null) {
    			// Another thread may have created the cache while this one waited for the lock.
    			return cache;    			
    		}
    		
    		// Cache hasn't been initialized, create a new cache as usual.
    		logger.debug("Creating cache for All Object Types Types Query");
    		// A configuration's rows are reused for at most 30 seconds after loading, then the
    		// next get requeries.
    		cache = CacheBuilder.newBuilder()
    			.recordStats()
    			.expireAfterWrite(30, TimeUnit.SECONDS)
    			.build();
    		
    		// Runs only in the creating branch, so registration happens once.
    		RRSConcurrency.registerLoadingCache(cache, "All Object Types Query Cache for Cross Project Link Feature");
    		
    		return cache;
    	}
    }
}
