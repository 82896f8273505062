/*
 * Declares operations on a contained-resources record held at a location: adding or removing
 * artifact URIs together with links, creating, deleting and fetching the record, and mapping a
 * location between its storage and front-side forms. Most operations take an execution context,
 * and some overloads take OAuth consumer properties and an access token instead.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Map;

public interface IContainedResourcesService {
	
	public abstract int addToContainedResources(String location, String[] artifactURIs, String[] links, IInternalHttpServiceExecutionContext execContext, ProjectContext projectContext) throws Exception;	 
	
	/**
	 * Same as the five-argument form plus an ifMatchCache map that the caller supplies, so several
	 * calls can share it.
	 */
	public abstract int addToContainedResources(String location, String[] artifactURIs, String[] links, IInternalHttpServiceExecutionContext execContext, ProjectContext projectContext, Map<String,String> ifMatchCache) throws Exception;
	 
	public abstract int removeFromContainedResources(String location, String[] artifactURIs, String[] links, IInternalHttpServiceExecutionContext execContext, ProjectContext projectContext) throws Exception;
		
	/**
	 * This delete authenticates with an OAuth consumer and access token, while the overload below
	 * uses an execution context.
	 */
	public abstract int deleteContainedResources(OAuthConsumerProperties oAuthConsumerProperties, OAuthAccessToken oAuthAccessToken, String location) throws Exception;
	
	public abstract int deleteContainedResources(String location, IInternalHttpServiceExecutionContext execContext) throws Exception;
	
	/**
	 * Unlike the other create overloads, it declares no throws clause, so no checked exception can
	 * leave it.
	 */
	public abstract int createContainedResources(OAuthConsumerProperties oAuthConsumerProperties, OAuthAccessToken oAuthAccessToken, String location, ProjectContext projectContext, Map<String,String> ifMatchCache);
	
	public abstract int createContainedResources(IInternalHttpServiceExecutionContext execContext, String location, ProjectContext projectContext) throws Exception;
	
	public abstract int createContainedResources(IInternalHttpServiceExecutionContext execContext, String location, ProjectContext projectContext, Map<String,String> ifMatchCache) throws Exception;
	
	
	public abstract String getContainedResourcesStorageLocation(String currentLocation);
	
	public abstract String getContainedResourcesFrontsideLocation(String currentLocation);
	
	/**
	 * The fetch takes an array of etags along with the location and the context.
	 */
	public abstract ContainedResources getContainedResources(String location, String[] etags, IInternalHttpServiceExecutionContext execContext) throws Exception;

}
