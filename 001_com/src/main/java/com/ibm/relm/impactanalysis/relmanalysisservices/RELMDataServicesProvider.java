/*
 * Supplies impact-analysis data by running queries through a helper, against a client and query
 * context built from an HTTP request, and turning the result rows into tools, elements, relations
 * and type-tree entries. init must run first: it creates the client and context, and when a
 * context configuration version URI is passed it stores a per-thread configuration cache;
 * otherwise it clears that cache. Incoming and outgoing searches drop configuration-version and
 * item-version URIs according to that thread state, then keep binding rows only if the lazily
 * loaded configuration graph holds them. Elements and relations are built first, and a second
 * query then attaches their types through a tracker keyed by URI.
 */
package com.ibm.relm.impactanalysis.relmanalysisservices;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.impactanalysis.common.ICommonFilters;
import com.ibm.relm.impactanalysis.common.impact.provider.AnalysisServicesException;
import com.ibm.relm.impactanalysis.common.impact.provider.IAnalysisDataProvider2;
import com.ibm.relm.impactanalysis.common.impact.provider.IResultAnalysisElement;
import com.ibm.relm.impactanalysis.common.impact.provider.IResultAnalysisRelation;
import com.ibm.relm.impactanalysis.common.impact.provider.IResultAnalysisRelation2;
import com.ibm.relm.impactanalysis.common.impact.provider.IResultAnalysisTool;
import com.ibm.relm.impactanalysis.common.impact.provider.ITypeTreeResult;
import com.ibm.relm.impactanalysis.relmanalysisservices.internal.RELMCommonDomainConstants;
import com.ibm.relm.impactanalysis.relmanalysisservices.internal.RELMServicesHelper;
import com.ibm.relm.impactanalysis.relmanalysisservices.internal.TypeAndDomainSolution;
import com.ibm.relm.lqe.QueryContext;
import com.ibm.relm.lqe.QueryContextUtil;
import com.ibm.relm.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.relm.rmpx.common.log.RmpxLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;

public class RELMDataServicesProvider implements IAnalysisDataProvider2 {

	private static final RmpxLog LOG = RmpxLog
			.getLog(RELMDataServicesProvider.class);

	/**
	 * Static, so all instances on one thread share it; init sets or clears it, and the URI filters
	 * and isValidStatement read it to decide whether a configuration context is active.
	 */
	private static final ThreadLocal<RELMDataServicesProvider.ConfigurationCache> threadLocal = new ThreadLocal();

	/**
	 * Non-static inner class, so loadCache runs through the helper of the provider instance whose
	 * init created it; it keeps the client, context and configuration URI captured at that moment.
	 */
	private class ConfigurationCache {

		private IBasicJfsClient jfsClient;
		private URI contextConfigVersionUri;
		private QueryContext context = null;  
		/**
		 * Stays null until the first hasMatchingStatement call, then holds the whole configuration
		 * graph for the rest of the thread's use of this cache.
		 */
		private List<Statement> cache = null;

		ConfigurationCache(IBasicJfsClient jfsClient, QueryContext context, URI contextConfigVersionUri) {
			this.jfsClient = jfsClient; 
			this.context = context;
			this.contextConfigVersionUri = contextConfigVersionUri; 
		}

		/**
		 * A linear scan needing an exact match on all three strings; the first call pays for a
		 * query to load the graph.
		 */
		boolean hasMatchingStatement(String subject, String predicate, String object) { 
			if (cache == null) {
				cache = loadCache(); 
			}
			for (Statement statement : cache) {
				if (statement.isMatch(subject, predicate, object)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Each row must bind subject, predicate and object, since each is turned into a string
		 * with toString; rows are kept in result order, duplicates included.
		 */
		List<Statement> loadCache() {  
			List<Statement> cache = new ArrayList<Statement>();
			ResultSet results = helper.getConfigurationGraph(jfsClient, context, contextConfigVersionUri.toString());    
			//debugging 
			LOG.trace("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			LOG.trace("getConfigurationGraph results....");			
			while(results.hasNext()){
				QuerySolution soln = results.next();  
				String subject = soln.get("subject").toString(); 
				String predicate = soln.get("predicate").toString(); 
				String object = soln.get("object").toString();
				cache.add(new Statement(subject,predicate,object));				
				LOG.trace(soln.toString()); 
			}

			LOG.trace("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			return cache; 
		}

	}

	/**
	 * A triple of plain strings; the fields must be non-null because isMatch calls equals on them.
	 */
	static class Statement { 
		private String subject;
		private String predicate;  
		private String object;

		Statement(String subject, String predicate, String object) {
			this.subject = subject;       	
			this.predicate = predicate; 
			this.object = object;       	 
		}

		/**
		 * True only when all three parts are equal; a null argument gives false rather than an
		 * error.
		 */
		boolean isMatch(String subject, String predicate, String object) {
			if (this.subject.equals(subject) && this.predicate.equals(predicate) && this.object.equals(object)) {  
				return true; 
			} else {
				return false; 
			}
		}

	} 

	/**
	 * Created in the constructor and used for every query, including those the configuration cache
	 * makes.
	 */
	private RELMServicesHelper helper = null;

	/**
	 * Null until init receives an HttpRequest; every query passes it and the context to the
	 * helper.
	 */
	private IBasicJfsClient jfsClient;

	private QueryContext context = null;

	public RELMDataServicesProvider() {
		this.helper = new RELMServicesHelper();
	}

	/**
	 * Each row's type resource becomes one tool; its title is the label, or the type URI when the
	 * label is missing or empty. The fixed common-domain entry is always appended last, so the
	 * list has at least one tool.
	 */
	@Override
	public List<IResultAnalysisTool> getAllTools(boolean isDistributed)
			throws AnalysisServicesException {

		ResultSet result = helper.getAllTools(jfsClient, context);

		List<IResultAnalysisTool> returnedRes = new ArrayList<IResultAnalysisTool>();
		LOG.trace("The number of Project Areas fetched for IA Filter:"
				+ returnedRes.size());
		while (result.hasNext()) {
			QuerySolution soln = result.next();
			Resource pa = soln.getResource("type");
			Literal paTitle = soln.getLiteral("label");
			String paTitleString;
	        if (paTitle != null){
	            if (paTitle.getString().equalsIgnoreCase("")){
	            	paTitleString = pa.getURI();
	            }
	            else {
	            	paTitleString = paTitle.getString();
	            }
	        }
	        else{
	        	paTitleString = pa.getURI();
	        }
			returnedRes.add(new RELMResultAnalysisTool(pa.getURI(),
					paTitleString, null, null, null));
		}
		//add Common Domain as a faux tool
		returnedRes.add(new RELMResultAnalysisTool("http://ibm.com/relm/static/domain", RELMCommonDomainConstants.getDomainLabel(), null, null, null));
		return returnedRes;
	}

	/**
	 * Works in two passes: element rows are turned into elements and added to the list, then one
	 * type query over all collected URIs adds types to those same objects, so the returned
	 * elements gain their types after being listed. The cast assumes createElement returns
	 * RELMResultAnalysisElement.
	 */
	@Override
	public List<IResultAnalysisElement> getElementDetails(Set<String> current)
			throws AnalysisServicesException { 
		ResultSet result = helper.getElementsDetailsNoTypes(jfsClient,context,current);
		List<IResultAnalysisElement> returnedRes = new LinkedList<IResultAnalysisElement>();		
		//debugging
		LOG.trace("getElementDetailsTypesSeparate results....");
		TypeTracker typeTracker = new TypeTracker(); 
		while (result.hasNext()) {			
			QuerySolution soln = result.next();
			LOG.trace(soln.toString()); 
			
			IResultAnalysisElement element = helper.createElement(soln); 
			typeTracker.addResource(element.getURI(), (RELMResultAnalysisElement) element);
			returnedRes.add(element); 
			 
									
		} 
		
	 	 
		//go get the types for the resources
		ResultSet types = helper.getTypes(jfsClient,context,typeTracker.keySet());
		// Type rows lacking either the element or the type resource are skipped; a type whose
		// element URI was not tracked is dropped by the tracker.
		while(types.hasNext()) {
			QuerySolution soln = types.next();																		
			Resource elementUriResource = soln.getResource("elementUri");
			Resource typeUriResource = soln.getResource("typeUri");
			if (elementUriResource != null && typeUriResource != null) {
				String sourceUri = elementUriResource.getURI();
				String typeUri = typeUriResource.getURI();
				typeTracker.addTypeToResources(sourceUri,typeUri);
			}
		}
		
		
		return returnedRes;
	} 
	 
	/**
	 * Returns a new set and leaves the input untouched. Example: with no configuration cache on
	 * the thread, both a configurationVersion URI and an itemVersion URI are removed and other
	 * URIs are kept.
	 */
	private Set<String> filterObjectsToStop(Set<String> objects) {
		Set<String> filteredObjects = new HashSet<String>();
		for (String object : objects) {
			if (!isConfigurationVersionAndNotTheContext(object) && !isProductWithNoConfiguration(object)) {
		    	filteredObjects.add(object);
			}
		} 
		return filteredObjects;
	}

	/**
	 * With no cache every configurationVersion URI counts as stopped; with a cache only the one
	 * equal to the context URI passes.
	 */
	private boolean isConfigurationVersionAndNotTheContext(String uri) {
		//if the uri is a configurationVersion and it is not the context returns true, otherwise false
		if (uri.contains("productdef/resource/configurationVersion")) { 
			RELMDataServicesProvider.ConfigurationCache configurationCache = (RELMDataServicesProvider.ConfigurationCache) threadLocal.get();
			if (configurationCache == null || !((RELMDataServicesProvider.ConfigurationCache)configurationCache).contextConfigVersionUri.toString().equals(uri)) {
				return true;  
			}  
		}
		return false; 

	}

	/**
	 * Item versions are stopped only when no configuration context is set; once one is set, every
	 * itemVersion URI passes this check.
	 */
	private boolean isProductWithNoConfiguration(String uri) {
		// if there is no context and the uri is an itemVersion...return true....otherwise false
		if (threadLocal.get() != null) {
			return false;
		} else {
			return uri.contains("productdef/resource/itemVersion"); 
		}
	}

	/**
	 * Returns an empty list without querying when filtering leaves nothing. Each valid row becomes
	 * an IN relation, and both its ends are tracked so the type query reaches both.
	 */
	@Override
	public List<IResultAnalysisRelation> getIncomingElements(
			Set<String> objects, ICommonFilters filter, boolean isDistributed)
					throws AnalysisServicesException { 

		List<IResultAnalysisRelation> returnedRes = new LinkedList<IResultAnalysisRelation>();

		Set<String> objectsToSearch = filterObjectsToStop(objects);   
		if (objectsToSearch.isEmpty()) {
			return returnedRes; 
		}

		ResultSet result = helper.getReferringElementsNoTypes(jfsClient, context, objectsToSearch, filter);
		TypeTracker typeTracker = new TypeTracker();
		
		//debugging
		LOG.trace("getIncomingElementsTypesSeparate results....");  
		while(result.hasNext()) {
			QuerySolution soln = result.next();
			// Binding rows that are not in the configuration graph are left out; all other rows
			// pass.
			if(!isValidStatement(soln)){ 
				continue; 
			}       
			IResultAnalysisRelation2 relation = RELMServicesHelper.createRelation(soln, RELMServicesHelper.Direction.IN);  
			//gather resourceURIs so we can go get the types
			typeTracker.addResource(relation.getKnownResource().getURI(), (RELMResultAnalysisElement) relation.getKnownResource());
			typeTracker.addResource(relation.getUnKnownResource().getURI(), (RELMResultAnalysisElement) relation.getUnKnownResource());
			returnedRes.add(relation);
			LOG.trace(soln.toString()); 
		}

		//go get the types for the resources
		ResultSet types = helper.getTypes(jfsClient,context,typeTracker.keySet());
		while(types.hasNext()) {
			QuerySolution soln = types.next();																		
			Resource elementUriResource = soln.getResource("elementUri");
			Resource typeUriResource = soln.getResource("typeUri");
			if (elementUriResource != null && typeUriResource != null) {
				String sourceUri = elementUriResource.getURI();
				String typeUri = typeUriResource.getURI();
				typeTracker.addTypeToResources(sourceUri,typeUri);
			}
		}

		return returnedRes;

	}

	/**
	 * Mirrors getIncomingElements with the referred-by query and OUT direction: the input subjects
	 * are filtered the same way, binding rows are checked the same way, and both ends of each
	 * relation receive types.
	 */
	@Override
	public List<IResultAnalysisRelation> getOutgoingElements(
			Set<String> subjects, ICommonFilters filter, boolean isDistributed)
					throws AnalysisServicesException {  
		List<IResultAnalysisRelation> returnedRes = new LinkedList<IResultAnalysisRelation>();

		Set<String> subjectsToSearch = filterObjectsToStop(subjects); 

		if (subjectsToSearch.isEmpty()) {
			return returnedRes; 
		}


		ResultSet result = helper.getReferredByNoTypes(jfsClient, context, subjectsToSearch, filter);  
		//debugging  
		LOG.trace("getOutgoingElementsTypesSeparate results....");
		TypeTracker typeTracker = new TypeTracker(); 
		while(result.hasNext()) {

			QuerySolution soln = result.next();
			if(!isValidStatement(soln)){ 
				continue; 
			}
			IResultAnalysisRelation2 relation = RELMServicesHelper.createRelation(soln, RELMServicesHelper.Direction.OUT);
			//gather resourceURIs
			typeTracker.addResource(relation.getKnownResource().getURI(), (RELMResultAnalysisElement) relation.getKnownResource());
			typeTracker.addResource(relation.getUnKnownResource().getURI(), (RELMResultAnalysisElement) relation.getUnKnownResource());
			returnedRes.add(relation);	
			LOG.trace(soln.toString()); 
			

		}   

		//go get the types for the resources
		ResultSet types = helper.getTypes(jfsClient,context,typeTracker.keySet());
		// Each type row is logged before the null check, so skipped rows also appear in the trace.
		while(types.hasNext()) {
			QuerySolution soln = types.next();																		
			Resource elementUriResource = soln.getResource("elementUri");
			Resource typeUriResource = soln.getResource("typeUri");
			//debugging  
			LOG.trace(soln.toString()); 
			if (elementUriResource != null && typeUriResource != null) {
				String sourceUri = elementUriResource.getURI();
				String typeUri = typeUriResource.getURI(); 
				typeTracker.addTypeToResources(sourceUri,typeUri);
			}
		} 
		return returnedRes;

	}

	/**
	 * With no cache every row is valid. With a cache, rows whose predicate is not the binding URI
	 * are valid, and binding rows are valid only if their exact subject, predicate and object
	 * triple is in the configuration graph. Each row must bind predicateUri, and binding rows must
	 * also bind subject and object; the first binding row triggers the graph load.
	 */
	private boolean isValidStatement(QuerySolution soln) { 
		//if there is no configContext return true;
		ConfigurationCache configurationCache = (ConfigurationCache) threadLocal.get();

		if (configurationCache == null) {
			return true;
		} else {
			String predicate = soln.get("predicateUri").toString(); 
			if (!predicate.equals("http://galbenia.net/ns/pd#binding")) { 
				return true;  
			} else { 
				String subject = soln.get("subject").toString(); 
				String object = soln.get("object").toString();
				return threadLocal.get().hasMatchingStatement(subject, predicate, object);

			}
		}
	}

	/**
	 * Maps a URI to every element object seen with it, since one URI can come back as separate
	 * objects in many relations; a type found for the URI is then added to each of them.
	 */
	private static class TypeTracker {

		Map<String,List<RELMResultAnalysisElement>> mapOfResources = new HashMap(); 

		TypeTracker() { 

		}

		Set<String> keySet() {
			return mapOfResources.keySet(); 
		}

		boolean containsKey(String key) { 
			return mapOfResources.containsKey(key);  
		}

		/**
		 * Appends without checking for duplicates, so the same object added twice is kept twice in
		 * the list.
		 */
		void addResource(String uri, RELMResultAnalysisElement resource){  

			if (this.containsKey(uri)) {
				mapOfResources.get(uri).add(resource);  
			} else {
				List<RELMResultAnalysisElement> listOfResources = new ArrayList(); 
				listOfResources.add(resource); 
				mapOfResources.put(uri,listOfResources); 
			}

		} 
		
		/**
		 * Types for URIs that were never added are ignored.
		 */
		void addTypeToResources(String uri, String typeUri) {
			if(mapOfResources.containsKey(uri)) { 
				List<RELMResultAnalysisElement> listOfResources = mapOfResources.get(uri); 
				for (RELMResultAnalysisElement resource : listOfResources) { 
					resource.addType(typeUri);
				}  
			} else {
				//drop silently. 
			}		
		} 

	} 

	/**
	 * Client and context are set only when HTTP_REQUEST holds an HttpRequest; otherwise they keep
	 * their earlier values, which are null on a new instance. The configuration URI parameter must
	 * be a java.net.URI or the cast fails. Clearing the thread local when it is absent stops a
	 * reused thread from keeping an earlier configuration.
	 */
	@Override
	public void init(Map<String, ? extends Object> params)
			throws AnalysisServicesException {
		Object obj = params.get("HTTP_REQUEST");
		if (obj instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) obj;
			jfsClient = JfsBasicClient.create(request);
			// create a QueryContext from the request
			context = QueryContextUtil.createRegularContextFromRequest(request,
					null);
		}

		Object contextConfigVersionUri = params.get("http://galbenia.net/xmlns/rh/impacAnalysis/1.0/contextConfigVersionUri"); 
		if (contextConfigVersionUri != null) { 
			//set into threadLocal
			threadLocal.set(new RELMDataServicesProvider.ConfigurationCache(jfsClient, context, (URI) contextConfigVersionUri));
		} else {
			threadLocal.remove();
		} 

	}

	/**
	 * Returns a new empty list for any project area.
	 */
	@Override
	public List<Map<String, String>> getAllViewModels(String projectArea)
			throws AnalysisServicesException {
		return new ArrayList<Map<String, String>>(0);
	}

	/**
	 * Splits the artifacts into batches of at most 200 and queries each one. Example: 450 URIs
	 * give batches of 200, 200 and 50; the initial capacities are min(200, 450) = 200, min(200,
	 * 450 - 1*200) = 200 and min(200, 450 - 2*200) = 50. An empty set still gives one empty batch,
	 * which is queried.
	 */
	@Override
	public Collection<ITypeTreeResult> computeTypeTree(Set<String> artifactSet,
			ICommonFilters filter) {

		List<ITypeTreeResult> result = new LinkedList<ITypeTreeResult>();
		List<Set<String>> artifactSubsets = new LinkedList<Set<String>>();
		// split the artifacts into subsets of at most 200 entries
		Set<String> currentSubset = new HashSet<String>(
				Math.min(200, artifactSet.size()));
		artifactSubsets.add(currentSubset);
		for (String uri : artifactSet) {
			if (currentSubset.size() >= 200) {
				currentSubset = new HashSet<String>(Math.min(
						200,
						artifactSet.size()
						- artifactSubsets.size()
						* 200));
				artifactSubsets.add(currentSubset);
			}
			currentSubset.add(uri);
		}
		for (Set<String> set : artifactSubsets) {
			addToTypeTreeResult(result, set, filter);
		}
		return result;
	}

	/**
	 * invokes the {@link RELMServicesHelper#computeTypeTree(IBasicJfsClient, QueryContext, Set, ICommonFilters)}
	 * method and fills the given result list with the result.
	 *
	 * @param result
	 *            the list of ITypeTreeResult objects to be filled
	 * @param artifactSet
	 *            Set of artifacts to be processed in one run.
	 * @param filter
	 *            the ICommonFilters that should be used in the computation
	 */
	private void addToTypeTreeResult(List<ITypeTreeResult> result,
			Set<String> artifactSet, ICommonFilters filter) {
		// Each row is wrapped with the helper and appended in order, so the results of all batches
		// are concatenated into one list.
		ResultSet resultSet = helper.computeTypeTree(jfsClient, context,
				artifactSet, filter);
		LOG.trace("addToTypeTreeResult results....");
		while (resultSet.hasNext()) {
			QuerySolution solution = resultSet.next();
			LOG.trace(solution.toString());
			result.add(new TypeAndDomainSolution(solution, helper));
		}
	}

}
