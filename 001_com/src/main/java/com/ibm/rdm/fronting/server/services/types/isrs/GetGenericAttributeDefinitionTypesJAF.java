/*
 * Adds to an RDF model the attribute definitions that a global configuration exposes, limited to
 * the components named in a caller-supplied map. getAttributeTypesOnly gets its SPARQL rows from a
 * static cache keyed by the global configuration URI, or runs the query directly if the cache
 * lookup throws. Each row then passes through several filters: CM-enabled contexts under an
 * implicit configuration, sameAs links to well-known types, repeated sameAs targets, and
 * components missing from the map. Each surviving row becomes a resource carrying its type, range,
 * title and context. The cache is built lazily, once, behind a lock, and is then shared by all
 * callers.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetGenericAttributeDefinitionTypesJAF {
    /**
     * Guards only the creation of the cache; reads of an existing cache never take it.
     */
    private static final Object CACHE_CREATE_LOCK = new Object();
    
    /**
     * Volatile, so a thread that sees a non-null value on the unlocked fast path in getCache also
     * sees the fully built cache.
     */
    private static volatile Cache<String, List<Result>> cache = null;	

	TypeParams params;
     
    private static Log logger = LogFactory.getLog(GetGenericAttributeDefinitionTypesJAF.class);
    
    public GetGenericAttributeDefinitionTypesJAF(TypeParams params) {
        this.params = params;        
    }
    
    /**
     * Adds the attribute definition types of the given components to the model.
     * 
     * @param projectsAndNames
     * @param modelToSend
     * @param globalConfigUri
     */
    public static void getAttributeTypesOnly(final Map<String, String> projectsAndNames, Model modelToSend, final String globalConfigUri) {
    	IGlobalConfigurationService gcs = (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
    	List<Result> allResults = null;
    	// Holds the sameAs targets already written to the model during this call; it is not shared
    	// between calls.
    	HashSet<String> dupTypes = new HashSet<String>();
   
    	final Set<String> wellKnownTypes = RRMType.getAllWellKnownTypeUris();
    	
    	try {
    		// On a miss, the Callable runs the query and its result is stored under this
    		// configuration URI. Any failure, including one thrown by the loader, lands in the
    		// catch below.
    		allResults = getCache().get(globalConfigUri, 
    			new Callable<List<Result>>() {
    				@Override
    				public List<Result> call() throws Exception {
    					return findAllAttributeDefinitionTypes(globalConfigUri);
    				}    			
    			});
    	} catch(Exception e) {
    		logger.debug("Cannot read from cache, executing query with no cache");
    		// The fallback result is not stored, so the next call tries the cache again.
    		allResults = findAllAttributeDefinitionTypes(globalConfigUri);
    	}
			
    	// The list may be the cached instance shared with other callers, so the loop only reads
    	// it.
    	for (Result queryResult : allResults) {
    		// uri, title, range and resourceContext are required patterns in the query, so every
    		// row has these bindings; only sameAs, rangeVT and componentOptional can be absent.
    		String uriValue = queryResult.getBindingByName("uri").getUri();
    		String titleValue = queryResult.getBindingByName("title").getLiteral().getContent();
    		String rangeValue = queryResult.getBindingByName("range").getUri();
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
    		// Types that are the same as a well-known type are filtered out
    		if(sameAsValue != null && wellKnownTypes.contains(sameAsValue))
    				continue;
    		
    		// rangeVT comes from the optional valueType of the range, not of the attribute itself.
    		String rangeVTValue = null; // Default to null if no value is returned for rangeVTBinding
    		Binding rangeVTBinding = queryResult.getBindingByName("rangeVT");
    		if(rangeVTBinding != null){
    			rangeVTValue = rangeVTBinding.getUri();
   		    }
    		
    		// Only the first row for each sameAs target is kept; rows without sameAs are never
    		// deduplicated. A sameAs target is claimed only by a row that passes the component
    		// check below.
    		if (sameAsValue != null) {
    			if (dupTypes.contains(sameAsValue)){
    				//To eliminate duplicate entries
    					continue;
    				}
    		}
    		// Starts as the project area context from the query and is rewritten to a
    		// component-project URI once a component is known.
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

    		// With a component, the row is kept only when that component is a key in
    		// projectsAndNames, whose value becomes the component name. With no component from
    		// either the query or OriginalComponentCache, the row is kept without a name and with
    		// its original context.
    		if (componentUri != null) {  
    			if ( projectToSend != null) {
    				projectToSend = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectToSend, componentUri); 
    			}
    			if (projectsAndNames.containsKey(componentUri))
    				projectName = projectsAndNames.get(componentUri);
    			else
    				continue;
    		}
    		// The claim is recorded only after the component check. A row dropped for its
    		// component therefore does not block a later row with the same sameAs target.
    		if (sameAsValue != null)
    			dupTypes.add(sameAsValue);
    		
    		   		
    		// Rows that repeat a uri, for example one per rangeVT value, add their properties to
    		// the same resource.
    		Resource currentResource = modelToSend.createResource(uriValue);
    		currentResource.addProperty(RDF.type, modelToSend.createResource(RRMType.getURI() + "AttributeDefinition"));
    		currentResource.addProperty(RRMType.range, modelToSend.createResource(rangeValue));
    		if(rangeVTValue != null){
    		currentResource.addProperty(RRMType.rangeValueType, modelToSend.createResource(rangeVTValue));
    		}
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
     * @return the query results
     * 
     */
    private static List<Result> findAllAttributeDefinitionTypes(String globalConfigUri){
 	   
        // Put up a query to list all the attribute definitions
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("PREFIX ").append(XmlNamespaces.Rdf.getPrefix()).append(": <").append(XmlNamespaces.Rdf.getURL()).append("> \n");
        queryStr.append("PREFIX ").append(XmlNamespaces.Jfs.getPrefix()).append(": <").append(XmlNamespaces.Jfs.getURL()).append(">\n");
        queryStr.append("PREFIX ").append(XmlNamespaces.OWL.getPrefix()).append(": <").append(XmlNamespaces.OWL.getURL()).append(">\n");
        queryStr.append("PREFIX ").append(XmlNamespaces.OSLC_Config.getPrefix()).append(": <").append(XmlNamespaces.OSLC_Config.getURL()).append(">\n");
        queryStr.append("PREFIX ").append(XmlNamespaces.DcTerms.getPrefix()).append(": <").append(XmlNamespaces.DcTerms.getURL()).append("> \n");
        queryStr.append("PREFIX ").append(XmlNamespaces.RRS30.getPrefix()).append(": <").append(XmlNamespaces.RRS30.getURL()).append("> \n");
        
        // These variable names are the binding names read in getAttributeTypesOnly; renaming one
        // here breaks the lookups there.
        queryStr.append("SELECT ?uri ?sameAs ?title ?rangeVT ?range ?resourceContext");        
        queryStr.append(" ?componentOptional");
        queryStr.append(" \n");
        queryStr.append("WHERE { \n");
        queryStr.append("  ?uri ").append("rdf:type <").append(RRMType.RmType.AttributeDefinition.getResource().getURI()).append("> .\n");
        queryStr.append("  ?uri dcterms:title ?title . \n");
        queryStr.append("  ?uri ").append(XmlNamespaces.Jfs.getPrefix()).append(":").append(JFSFoundationVocabulary.resourceContext.getLocalName()).append(" ?resourceContext .\n");
        // Optional, so types with no component or no sameAs are still returned; rows missing them
        // fall to the cache lookup or skip deduplication.
        queryStr.append("  OPTIONAL { ?uri oslc_config:component ?componentOptional . }\n");
        queryStr.append("  OPTIONAL { ?uri owl:sameAs ?sameAs } .\n");
        queryStr.append("  ?uri rm:range ?range . \n");
        queryStr.append("  OPTIONAL { ?range rm:valueType ?rangeVT } . \n");
        queryStr.append("}");
        
        String query = queryStr.toString(); 
        
        // Query as preauthorized user with no project context
        QueryParams params = new QueryParams();
        // Results are not limited to the caller's projects; the projectsAndNames check in the loop
        // does the narrowing.
        params.setPreauthorizedUser();
        params.setProjectContext(null);
        params.setGlobalConfigurationUri(globalConfigUri);
        params.setQuery(query);
     
        QueryResults queryResults = QueryServiceUtil.querySparql(query, new RestParams(), params, null, true, false);
				
		return queryResults.getResults();
    }    

	/**
	 * Each setter returns this, so an instance can be filled in one chained expression.
	 */
	private static class AttributeType {
		String uri;
		String title;
		String valueType;
		String projectContext;
		String sameAs;
		List<EnumEntry> enums = new ArrayList<EnumEntry>();
		public AttributeType() {
		}
		public String getUri() {
			return uri;
		}
		public AttributeType setUri(String uri) {
			this.uri = uri;
			return this;
		}
		String getValueType() {
			return valueType;
		}
		AttributeType setValueType(String valueType) {
			this.valueType = valueType;
			return this;
		}
		public String getTitle() {
			return title;
		}
		public AttributeType setTitle(String title) {
			this.title = title;
			return this;
		}
		public String getProjectContext() {
			return projectContext;
		}
		public AttributeType setProjectContext(String projectContext) {
			this.projectContext = projectContext;
			return this;
		}
		public String getSameAs() {
			return sameAs;
		}
		public AttributeType setSameAs(String sameAs) {
			this.sameAs = sameAs;
			return this;
		}
		public List<EnumEntry> getEnums() {
			return enums;
		}

		public AttributeType setEnums(List<EnumEntry> enums) {
			this.enums = enums;
			return this;
		}
		
		/**
		 * contains uses EnumEntry's equals, which is not overridden, so only the very same
		 * instance counts as already present.
		 */
		public boolean addEnums(EnumEntry enumVal) {
			if (this.enums.contains(enumVal))
				return false;
			this.enums.add(enumVal);
			return true;
		}
	}
	
	/**
	 * A plain holder whose setters return this for chaining.
	 */
	private static class EnumEntry {
		String uri;
		String title;
		String value;
		String sameAs;

		String getUri() {
			return uri;
		}
		EnumEntry setUri(String uri) {
			this.uri = uri;
			return this;
		}
		String getValue() {
			return value;
		}
		EnumEntry setValue(String value) {
			this.value = value;
			return this;
		}
		String getTitle() {
			return title;
		}
		EnumEntry setTitle(String title) {
			this.title = title;
			return this;
		}
		String getSameAs() {
			return sameAs;
		}
		EnumEntry setSameAs(String sameAs) {
			this.sameAs = sameAs;
			return this;
		}

	}

	
    /**
     * Attribute Types Query cache
     */
    private static Cache<String, List<Result>> getCache() {	
    	// Allow concurrent access to an already initialized cache
    	if (cache != null) {
    		// Fast path: once the cache exists, callers return without locking.
    		return cache;
    	}
    	
    	// Synchronize usage of the lock only when creating the cache
    	synchronized (CACHE_CREATE_LOCK) {
   					
    		// Double check the cache was not initialized by another thread
    		if (cache != null) {
    			// Another thread may have built the cache while this one waited for the lock.
    			return cache;    			
    		}
    		
    		// Cache hasn't been initialized, create a new cache as usual.
    		logger.debug("Creating cache for Attribute Definition Types Query");
    		// An entry is reused for at most 30 seconds after it is loaded; after that, the next
    		// get for that configuration reruns the query.
    		cache = CacheBuilder.newBuilder()
    			.recordStats()
    			.expireAfterWrite(30, TimeUnit.SECONDS)
    			.build();
    		
    		// Reached only in the creating branch, so the cache is registered exactly once.
    		RRSConcurrency.registerLoadingCache(cache, "Attribute Definition Types Query Cache for Cross Project Link Feature");
    		
    		return cache;
    	}
    }
}
