/*
 * Refreshes the project type cache after a PUT or POST. It first updates the cache feed, then
 * refreshes the entry for the request's fronting URL using the headers of the response. Requests
 * with other methods leave the cache untouched.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import org.apache.http.Header;

/**
 * <p>
 * A command to update the contents of the type cache.
 * </p>
 *  
 */
public class TypeCacheInvalidationCommand extends RRSHttpCommandBase{

	/**
	 * Only validate sets this flag, so execute skips its work only if validate has run first.
	 */
	private boolean skipExecution = false; 
	/**
	 * @param httpContext
	 * @param decoratedHandler
	 */
	public TypeCacheInvalidationCommand(IInternalHttpServiceExecutionContext httpContext,
										IInternalDomainService decoratedHandler) {
		super(httpContext, decoratedHandler);
	}

	protected void execute() throws Exception{
		
		if(skipExecution)
			return;
				
		IProjectTypeSystem repoCache = getProjectTypeSystem();
		// The whole feed is updated before the single entry, so the entry refresh works against an
		// up-to-date cache.
		repoCache.updateTypeCacheFeed(httpContext);
		
		//refresh the cache entry for this resource (resource type resources etc.).
		String resourceURI = getRequestUriResourceMapping().getRRSFrontingResourceUrl();
		// The headers are read from the response already held in the context and stored with the
		// refreshed entry.
		Header[] headers = httpContext.getResponse().getAllHeaders();
		// True is passed as literalResourceCopy, and the returned entry is not used here.
		repoCache.updateCacheAndReturnEntryFor(resourceURI, headers, true, httpContext);
		
	}

	@Override
	protected void validate() throws Exception {
		if( !HttpConstants.HttpMethod.PUT.name().equals(httpContext.getRequest().getRequestLine().getMethod()) &&
			!HttpConstants.HttpMethod.POST.name().equals(httpContext.getRequest().getRequestLine().getMethod())
		){
			skipExecution = true;
			return;
		}
		
	}
}
