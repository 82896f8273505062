/*
 * Deletes a wrapped resource, meaning a stored binary plus its wrapper resource, inside one JFS
 * change. The order is a permission check, taking the If-Match etag, finding the wrapper URI and
 * project, and opening a change. It then deletes the binary, deletes the wrapper and commits. A
 * non-200 reply at any step rolls the change back and throws UnexpectedResponseException. Only
 * after a successful commit does it post an async ReqDeleted event and delete the bookmark. Other
 * exceptions are logged and rolled back if the change is uncommitted, and the two delete responses
 * are always finalized.
 */
package com.ibm.rdm.fronting.server.services.wrappedresources.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqDeleted;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.wrappedresources.WrappedResourceService;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.PubUtils;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class WrappedResourceDeleteRequest extends RRSDeleteRequest {

	protected WrappedResourceDeleteRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) 
	{
		super(context, domainService);
	}

	/**
	 * Factory used in place of the protected constructor to obtain the command.
	 */
	public static IRRSServiceCommand create(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) 
	{
		return new WrappedResourceDeleteRequest(context, domainService);
	}
	
	@Override
	protected void validate() throws Exception {
		super.validate();
	}
	
	@Override
	protected void execute() throws Exception 
	{
		HttpRequest frontingServerRequest = httpContext.getRequest();
		// Drops any query string, e.g. .../abc?x=1 becomes .../abc, so storage names and the
		// wrapper lookup use the bare path.
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest).split("\\?")[0];
		String projectUrl = null;
        
        checkPermissions(httpContext, null);
        
        IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);

        Header etagHeader = frontingServerRequest.getFirstHeader("If-Match");
        // With no If-Match header the binary is deleted unconditionally via the wildcard etag.
        String etag = "*";
        if (etagHeader != null)
        {
            etag = etagHeader.getValue();
        }
        
		String wrapperResourceURI = WrappedResourceServiceInternal.getWrapperURIFromBinaryURI(httpContext, requestURI);

        IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);

        projectUrl = projectAreaService.getProjectForResource(requestURI, httpContext);

        String jfsChangeURL = WrappedResourceServiceInternal.beginChange(httpContext);
        // Without a change URL nothing has been deleted yet, so the method can fail outright with
        // no rollback.
        if(jfsChangeURL == null) 
        {
        	throw new RRSException(ServerMessages.WrappedResourceServiceInternal_48);
        }
        
        else
        {
        	HttpResponse jfsWrapperResponse = null;
        	HttpResponse jfsBinaryResponse = null;
        	boolean committed = false;
        	try 
        	{
        		/**
        		 * Start by deleting the binary.
        		 * If this fails, roll back the transaction and throw an exception.
        		 */
        		String binaryStorageLocation = getStorageLocation(RRCConstants.Service.WrappedResources.getNamespace(), requestURI);

        		// The binary deletion carries the client's etag, while the wrapper deletion uses
        		// "*", so only the binary is guarded by the client's version check.
        		jfsBinaryResponse = client.deleteResource(binaryStorageLocation + "?change=" + jfsChangeURL, etag, frontingServerRequest);

        		int status = jfsBinaryResponse.getStatusLine().getStatusCode();
        		if (HttpStatus.SC_OK != status) 
        		{
        			// The change is rolled back before throwing, so the caught rethrow below needs
        			// no second rollback.
        			WrappedResourceServiceInternal.rollbackChange(httpContext, client, jfsChangeURL);
        			throw new UnexpectedResponseException(ServerMessages.WrappedResourceServiceInternal_47, jfsBinaryResponse);
        		}

        		/**
        		 * Now do the wrapper resource
        		 */
        		String wrapperStorageLocation = getStorageLocation(RRCConstants.Service.Resources.getNamespace(), wrapperResourceURI);

        		jfsWrapperResponse = client.deleteResource(wrapperStorageLocation + "?change=" + jfsChangeURL, "*", frontingServerRequest);

        		if (jfsWrapperResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
        		{
        			WrappedResourceServiceInternal.rollbackChange(httpContext, client, jfsChangeURL);
        			throw new UnexpectedResponseException(ServerMessages.WrappedResourceServiceInternal_46, jfsWrapperResponse);
        		}

        		// The timestamp is taken before the commit and later goes into the ReqDeleted
        		// event.
        		String timeStamp = PubUtils.getInstance().getCurrentTimestamp();

        		HttpResponse jfsCommitResponse = WrappedResourceServiceInternal.commitChange(httpContext,  client, jfsChangeURL);

        		int commitStatusCode = jfsCommitResponse.getStatusLine().getStatusCode();

        		if ( commitStatusCode != HttpStatus.SC_OK ) 
        		{
        			WrappedResourceServiceInternal.rollbackChange(httpContext, client, jfsChangeURL);
        			throw new UnexpectedResponseException(ServerMessages.WrappedResourceServiceInternal_45, jfsCommitResponse);
        		}
        		// Set once the commit succeeds, so an exception from event posting or bookmark
        		// deletion will not try to roll back a committed change.
        		committed = true;

        		// Create the requirement deleted event
        		ReqDeleted reqDeletedEvent = new ReqDeleted(wrapperResourceURI, projectUrl, timeStamp, httpContext);

        		// Post on the requirement deleted change event to process any handlers
        		ChangeEventDispatcher.processAsyncEvent(reqDeletedEvent);

        		// Delete the bookmark
        		BookmarkUtil.deleteBookmark(wrapperResourceURI, httpContext);

        	} 
        	catch (UnexpectedResponseException re) 
        	{ 
        		// Failed HTTP responses reach the caller. Any other exception is logged, the change
        		// is rolled back if not yet committed, and the exception reaches the caller.
        		throw re; 
        	} 
        	catch (Exception e) 
        	{
        		WrappedResourceService.logger.error(e);
        		if (!committed)
        		{
        			try
        			{
        				// The rollback is wrapped in its own try, so a failing rollback is only
        				// logged and the original exception still reaches the caller.
        				WrappedResourceServiceInternal.rollbackChange(httpContext, client, jfsChangeURL);
        			}
        			catch (Exception rollbackException)
        			{
        				WrappedResourceService.logger.error(rollbackException);
        			}
        		}
        		throw e;
        	}
        	finally
        	{
        		// Each response is finalized in its own try, so a failure on the binary response
        		// does not stop the wrapper response from being finalized.
        		if(jfsBinaryResponse != null){
        			try 
        			{
        				client.finalizeResponse(jfsBinaryResponse);
        			} 
        			catch (Exception e) 
        			{
        				WrappedResourceService.logger.error(e);
        			}
        		}

        		if(jfsWrapperResponse != null){
        			try 
        			{
        				client.finalizeResponse(jfsWrapperResponse);
        			} 
        			catch (Exception e) 
        			{
        				WrappedResourceService.logger.error(e);
        			}
        		}
        	}	
        }
	}
    
	/**
	 * Maps a resource URI to its JFS storage URL from its last path segment, with any fragment
	 * removed. Example: .../resources/abc#f with namespace ns gives storageUrl + ns + "/abc". With
	 * no slash, lastIndexOf returns -1 and the whole string is used.
	 */
	private String getStorageLocation(String storageNameSpace, String requestURI)
	{
		String pathInfo = requestURI;
		String resName = pathInfo.substring(pathInfo.lastIndexOf("/") + 1);
		String[] frags = resName.split("#");
		resName = frags[0];        	      

		return Config.getInstance().getJFSStorageUrl() + storageNameSpace + "/" + resName;
	}

}
