/*
 * Deletes a link by resolving its storage location through the domain service and sending a DELETE
 * there. The storage response must be 200. Its headers are copied to the fronting response against
 * the link URL, and its status line is copied as well. validate runs a permission check on the
 * context before deletion.
 */
package com.ibm.rdm.fronting.server.rrs.links.oslc;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import org.apache.http.HttpResponse;

public class DeleteLinkCommand extends RRSHttpCommandBase {
	String linkUrl;
	protected DeleteLinkCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String linkUrl) {
		super(context, domainService);
		this.linkUrl = linkUrl;
	}
	
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String linkUrl) {
		return new DeleteLinkCommand(context, domainService,  linkUrl);
	}
	@Override
	protected void execute() throws Exception {
		
		IInternalHttpServiceExecutionContext context = this.jfsServices.getContext();
		IInternalDomainService domainService = this.jfsServices.getDomainService();
		String storageLocation = domainService.getStorageLocation(context, this.linkUrl);

        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        
        // The call sits outside the try, so if it throws there is no response to finalize.
        HttpResponse jfsResponse = httpClient.deleteResource(storageLocation, "*", this.frontingServerRequest);
        try {
			// Only 200 is accepted; any other status, 204 included, throws
			// UnexpectedResponseException and the response is still released.
			if (200 != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}		
			HttpClientUtil.setResponseHeaders(this.frontingServerResponse, jfsResponse, this.linkUrl);
			this.frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());
		}
        finally {
			httpClient.finalizeResponse(jfsResponse);
        }
	}
	
	
	@Override
	protected void validate() throws Exception {
		
		IInternalHttpServiceExecutionContext context = this.jfsServices.getContext();
		// The permission check is made with a null second argument.
		checkPermissions(context, null);
	}

}
