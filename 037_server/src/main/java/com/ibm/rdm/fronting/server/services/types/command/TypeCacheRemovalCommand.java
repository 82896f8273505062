/*
 * On a DELETE, removes the deleted type resource's entry from the project type system cache after
 * bringing the cache feed up to date. Requests with any other method do nothing, because validate
 * sets the skip flag before execute runs.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.team.jfs.app.http.util.HttpConstants;

/**
 *  <p>
 * A command to remove a type from the project type system cache on DELETE
 * </p>
 *
 */
public class TypeCacheRemovalCommand extends RRSHttpCommandBase{

	private boolean skipExecution = false; 
	
	public TypeCacheRemovalCommand(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decoratedHandler) {
		super(httpContext, decoratedHandler);
	}

	
	protected void execute() throws Exception{
		if(skipExecution)
			return;

		 
		//remove the cache entry for this resource (resource type resources etc.).
		String resourceURI = getRequestUriResourceMapping().getRRSFrontingResourceUrl();
		ProjectContext projectContext = getProjectContext();
		// The type system is resolved directly through the provider, using the project context's
		// owning context URL, not through an inherited type system getter.
		IProjectTypeSystemProvider projectTypeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem repoCache = projectTypeSystemProvider.getProjectTypesystem(projectContext.getOwningContextUrl());
		// The feed is refreshed first and the entry is removed afterwards, so the entry for the
		// deleted resource is dropped from the cache as it stands after the refresh.
		repoCache.updateTypeCacheFeed(httpContext);
		repoCache.removeCacheEntryFor(resourceURI);
	}
	

	@Override
	protected void validate() throws Exception {
		// The method name on the request line is compared exactly with DELETE; any other method
		// sets the skip flag.
		if( !HttpConstants.HttpMethod.DELETE.name().equals(httpContext.getRequest().getRequestLine().getMethod()))
		{
			skipExecution = true;
		}
		
	}
}
