/*
 * Caches, per project, the well known type resources, keyed by the well known URI each one names
 * as its owl:sameAs. WellKnownTypeUrisCache supplies, for a project, a map from well known URI to
 * the project's own type URL. Those URLs are fetched in one batch and parsed as RDF, and a
 * resource is kept only when its sameAs URI maps back to its own URL. A project's entry is loaded
 * eagerly when the project is added, lazily on first read otherwise, and dropped when the project
 * is removed. Reads and writes of the shared map happen under one lock object, which is also held
 * during the remote fetch.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class WellKnownTypesCache {

	private static final Log log = LogFactory.getLog(WellKnownTypesCache.class);
		
	private static WellKnownTypesCache instance;

	// Map from project to map from Well Known Type URI to Resource
	private Map<String,Map<String,Resource>> wellKnownTypes;
	
	public static synchronized WellKnownTypesCache getInstance() {
		
		if (WellKnownTypesCache.instance == null) 
		{
			WellKnownTypesCache.instance = new WellKnownTypesCache();
		}
			
		return WellKnownTypesCache.instance;
	}
	
	public void onProjectAdded(IInternalHttpServiceExecutionContext context, String projectUri) throws Exception
	{
		IInternalHttpServiceExecutionContext projectAdminContext = InternalContextUtil.createContext(context);
		
		// The URI cache has to be filled first, because addWellKnownTypes reads the project's URIs
		// from it to know which types to fetch.
		WellKnownTypeUrisCache.getInstance().onProjectAdded(projectAdminContext, projectUri);
		
		// A fetch failure here propagates to the caller, unlike the lazy path in
		// getWellKnownTypes, which logs it and carries on.
		addWellKnownTypes(projectAdminContext, projectUri);
	}
	
	public void onProjectRemoved(IInternalHttpServiceExecutionContext context, String projectUri)
	{
		IInternalHttpServiceExecutionContext projectAdminContext = InternalContextUtil.createContext(context);
		
		removeWellKnownTypes(projectAdminContext, projectUri);
		
		WellKnownTypeUrisCache.getInstance().onProjectRemoved(projectAdminContext, projectUri);
	}
	
	private final Object WELL_KNOWN_TYPES_LOCK = new Object();
	
	public Map<String, Resource> getWellKnownTypes(IInternalHttpServiceExecutionContext context, 
								String projectUrl) throws Exception 
	{
		if(projectUrl==null) {
				throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError("No project defined"));
		}
		
		Map<String, Resource> projectMap = null;
		
		// The lock stays held through the remote fetch below, so every other method that takes
		// this lock waits until the fetch finishes.
		synchronized(WELL_KNOWN_TYPES_LOCK) {
			
			if(wellKnownTypes==null) {
				wellKnownTypes = new HashMap<String,Map<String,Resource>>();
			}
				
			projectMap = wellKnownTypes.get(projectUrl);
			
			if(projectMap==null) {
				try
				{
					// Only a successful load is stored; if the fetch throws, the put is skipped
					// and no entry is left, so the next call for this project tries the fetch
					// again.
					projectMap = getWellKnownTypesFromJFS(context, projectUrl);
					wellKnownTypes.put(projectUrl,projectMap);
				}
				catch(Exception e)
				{
					log.error("Error while getting well known types", e);
					
					// On failure the caller gets an empty map instead of an exception, which looks
					// the same as a project with no well known types.
					projectMap = new HashMap<String, Resource>();
				}
				
			}
		}
		
		// Callers get a read-only view of the cached map, not a copy.
		return Collections.unmodifiableMap(projectMap);
	}

	/**
	 * The well known types of every project loaded so far, by project URL. The result is a copy
	 * taken under the lock, so later loads do not change it; nothing is fetched here.
	 */
	public Map<String, Map<String, Resource>> getWellKnownTypes(IInternalHttpServiceExecutionContext context)
	{
		Map<String, Map<String, Resource>> all = new HashMap<String, Map<String, Resource>>();
		synchronized(WELL_KNOWN_TYPES_LOCK) {
			if(wellKnownTypes!=null) {
				for(Map.Entry<String, Map<String, Resource>> entry : wellKnownTypes.entrySet()) {
					all.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
				}
			}
		}
		return all;
	}
	
	
	private void removeWellKnownTypes(IInternalHttpServiceExecutionContext context, String project) 
	{
		synchronized(WELL_KNOWN_TYPES_LOCK) {
			
			if(wellKnownTypes!=null) {
				
				wellKnownTypes.remove(project);
			}
		}
	}
	
	private void addWellKnownTypes(IInternalHttpServiceExecutionContext context, String project) throws Exception 
	{
		// Both branches fetch and store the same way. An existing entry for the project is
		// replaced, and an exception leaves this project's entry as it was.
		synchronized(WELL_KNOWN_TYPES_LOCK) {
			
			if(wellKnownTypes==null) {
				wellKnownTypes = new HashMap<String,Map<String,Resource>>();
				
				Map<String, Resource> typeMap = getWellKnownTypesFromJFS(context, project);
				wellKnownTypes.put(project, typeMap);	
			}
			else {
				Map<String, Resource> typeMap = getWellKnownTypesFromJFS(context, project);
				wellKnownTypes.put(project, typeMap);
			}
		}
	}
	
	// Map from Well Known URI to Resource
	private Map<String,Resource> getWellKnownTypesFromJFS(IInternalHttpServiceExecutionContext context, 
			String projectUrl) throws Exception 
	{
		if(projectUrl==null) {
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError("No project defined"));
		}
		
		if (log.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Getting well known types for project ");
			sb.append(projectUrl);
			sb.append(".\n");

			log.debug(sb.toString());
		}
		
		long t1 = System.currentTimeMillis();
		
		Map<String, String> typeUrisMapForProject = null;
		
		// Keys of this map are well known URIs and its values are the project's own type URLs; the
		// sameAs lookup below relies on that direction.
		typeUrisMapForProject = WellKnownTypeUrisCache.getInstance().getWellKnownTypeUris(context, projectUrl);
		
		Collection<String> uris = typeUrisMapForProject.values();
		Iterator<String> it = uris.iterator();
		List<String> typeUrls = new ArrayList<String>();
		while(it.hasNext()) {
			String uri = it.next();
			typeUrls.add(uri);
		}
		// an empty URI cache is unexpected; log it with a stack trace and continue
		if(typeUrls.size()==0) {
			try
			{
				// The exception is thrown and caught at once only so the log gets a stack trace;
				// processing then goes on with the empty list.
				throw new RuntimeException("WellKnownTypesCache.getWellKnownTypesFromJFS2 method got 0 results from WellKnownTypeUrisCache.");
			}
			catch(RuntimeException e)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Unexpected empty cache when retrieving Well Known TypeUris for project URL");
				sb.append(projectUrl);
				sb.append(".\n");
				String msg = sb.toString();
				log.error(msg, e);
			}
		}
		
		BatchRequestCommand batchCmd = BatchCommandCreator.createBatchCommandFromQuery(context,
																								typeUrls);
		batchCmd.call();
		Map<String, Resource> typesMap = new HashMap<String, Resource>(); 
 		for(int i = 0; i<batchCmd.getCommands().size(); i++) 
		{
			IBatchableCommand batchedCommand = batchCmd.getCommands().get(i);
			HttpResponse batchedResponse = batchedCommand.getContext().getResponse();
			// Non-200 responses and responses without a body are skipped without logging, so that
			// type is simply absent from the result.
			if(batchedResponse.getStatusLine().getStatusCode() == 200 && batchedResponse.getEntity() != null) 
			{
				InputStream content = batchedResponse.getEntity().getContent();
				String requestURI = RequestUtils.getRequestURI(batchedCommand.getContext().getRequest());
				// The request URI serves both as the base for parsing and as the subject looked up
				// next, so relative URIs in the body resolve against it.
				Model resourceModel = RRS30.createModel().read(content, requestURI);
				Resource type = resourceModel.getResource(requestURI);
				Resource sameAsResource = type.getPropertyResourceValue(OWL.sameAs);
				String resourceUrl = type.getURI();
				// A resource without a URI-valued owl:sameAs is skipped, because it has no well
				// known URI to be keyed by.
				if(sameAsResource != null && sameAsResource.isURIResource()) 
				{
					String sameAsUrl = sameAsResource.getURI();
					// Can be null when sameAs names a URI that is not in the URI cache; that case
					// is logged as a mismatch.
					String thisUrl = typeUrisMapForProject.get(sameAsUrl);
					// the fetched resource does not match the cached URI for its well known type
					if(!resourceUrl.equals(thisUrl)) {
						
						log.error("Found mismatch for url : "+resourceUrl+" well known url : "+
								sameAsUrl+
								" cached url is : "+thisUrl);
					}
					else {
						// Example: the URI cache maps well known URI W to project URL P. The
						// response for P has sameAs W, get(W) returns P, and that equals P, so the
						// resource is stored under W.
						typesMap.put(sameAsUrl, type);
					}
				}
			}
		}
		
		if(log.isDebugEnabled())
		{
			long latency = System.currentTimeMillis() - t1;
			
			log.debug(NLS.bind("Getting well known types took : {0}ms", latency));
		}
		return typesMap;	// return requested values from the map
	}

}
