/*
 * Handles a PUT by sending the request body to the repository resource mapped from the request
 * path, then passing the reply's headers and status line back to the client. execute reads the
 * body bytes and hands them to doJfsPut. doJfsPut resolves the mapping and calls one of two update
 * overloads, depending on whether setChangeSet attached a change set earlier. It releases the
 * repository response in every case. validate runs a permission check on the service context.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import org.apache.http.HttpResponse;

public class RRSPutRequest extends RRSHttpCommandBase {


	/**
	 * This is optional. When it is set before execute runs, the update is made within this change
	 * set; otherwise the plain update overload is used.
	 */
	private ChangeSet changeSet;

	protected RRSPutRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainServices) {
		super(context, domainServices);
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainServices) {
		return new RRSPutRequest(context, domainServices);
	}

	@Override
	protected void execute() throws Exception {
		byte[] contentBytes = jfsServices.getRequestContentBytes();
		doJfsPut(contentBytes);
	}
	

	protected void doJfsPut(byte[] contentBytes) throws Exception {
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// remove query parameters
		requestURI = requestURI.split("\\?")[0];
		// The lookup uses the path alone, so /res/1?rev=2 and /res/1 resolve to the same mapping,
		// and the same trimmed URI is passed when headers are copied.
		IServiceInfoRegistry serviceInfoRegistry = httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(requestURI);
		HttpResponse jfsResponse = null;
		if (changeSet != null) {
			jfsResponse = jfsServices.updateResource(changeSet, resourceMapping, jfsServices.getRequestIfMatch(), jfsServices.getRequestContentType(), contentBytes);
		} else {
			jfsResponse = jfsServices.updateResource(resourceMapping, jfsServices.getRequestIfMatch(), jfsServices.getRequestContentType(), contentBytes);
		}
		// The finally block releases the repository response even if copying its headers or status
		// line throws.
		try {
			HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, requestURI);
			frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());
		} finally {
			jfsServices.finalizeResponse(jfsResponse);
		}
	}

	@Override
	protected void validate() throws Exception {
		checkPermissions(jfsServices.getContext(), null);
	}

    public ChangeSet getChangeSet() {
        return changeSet;
    }
    
    public void setChangeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }
}
