/*
 * Serves read-only progress reports for project template jobs, keyed by the project URL given as a
 * query parameter. A GET from a JazzAdmins or JazzProjectAdmins caller first confirms that the
 * project resource answers 200. It then asks ProjectTemplateStatusManager for that project's state
 * and writes it as UTF-8 XML, or an empty 404 body when no state is held. DELETE, HEAD, POST and
 * PUT always throw a method-not-allowed exception.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateStatus;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;

public class ProjectTemplateStatusServiceInternal extends InternalDomainServiceBase {

    /**
     * No service constant is reported for any URI, unlike the project template service.
     */
    @Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return null;
	}
    

	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// check authorization
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) && !RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		
		// The request URI is later echoed as the Location header of the status response.
		String requestUrl = RequestUtils.getRequestURI(context.getRequest());
		
		// Get the project URI from the query parameters (not the URI itself)
        String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
        IHttpClientWrapperService httpService = context.getService(IHttpClientWrapperService.class);

        // project url query param is required for retrieving the status
        if (projectUrl == null) {
            // A missing project query parameter is rejected as a bad request before any remote
            // call is made.
            throw RRSException.newBadRequestParametersException ();
        }
        
        //Verify the project exists before retrieving status for it
        HttpResponse resource = httpService.getResource(projectUrl, context.getRequest());

		// The project response is finalized in the finally block whether the status check passes
		// or throws.
		try {
			// Any status other than 200, such as 403 or 500, reaches the caller as 404 rather than
			// being passed through.
			if (resource.getStatusLine().getStatusCode() != 200) {
				throw new RRSException(ServerMessages.RRSException_1, 404);
			}
		}
		finally {
			if (resource != null) {
				httpService.finalizeResponse(resource);
			}
		}

		// getStatus hands back a copy built from the manager's map; it is null when start was
		// never called for this URL or finish has already removed its state.
		ProjectTemplateStatus status = ProjectTemplateStatusManager.getInstance().getStatus (projectUrl);
		byte[] responseContents = (byte[]) null;
		int rc = 200;
		String message = "";
		
		// A missing state yields 404 with an empty body and the ServerMessages text, even though
		// the project itself was found above.
		if (status == null) {
			responseContents = new byte[0];
			rc = 404;
			message = ServerMessages.ProjectTemplateStatusServiceInternal_0;
		}
		else {
			// The status model is serialized with the writer from RRMProjectTemplates and encoded
			// as UTF-8 bytes.
			responseContents = status.getXmlString (RRMProjectTemplates.getWriter (status.getResourceModel()))
							.getBytes (CharSet.Utf8.toString() );
			rc = 200;
		}
		
		// send the xml response body
		BasicHttpEntity outEntity = new BasicHttpEntity ();
		context.getResponse ().setEntity (outEntity);
		outEntity.setContent (new ByteArrayInputStream (responseContents));
		context.getResponse ().setHeader ("Location", requestUrl);
		// The status line carries the chosen code and message; on success the message stays empty.
		context.getResponse ().setStatusLine (context.getRequest().getProtocolVersion(), rc, message);		
	}

	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
    	throw RRSException.newMethodNotAllowException();
    }
 
}
