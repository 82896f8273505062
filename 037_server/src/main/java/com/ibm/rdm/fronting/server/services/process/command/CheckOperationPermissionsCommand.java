/*
 * Answers whether an action is permitted for an operation in a project by forwarding the question
 * to the JFS process-security report endpoint and streaming its reply back. execute reads the
 * action parameter and the resource context, then takes the operation id from the request path and
 * checks it against Operation.OperationInfo. It then builds the report URL and copies the body,
 * headers and status from the JFS reply onto the outgoing response.
 */
package com.ibm.rdm.fronting.server.services.process.command;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

public class CheckOperationPermissionsCommand extends RRSHttpCommandBase {

	public CheckOperationPermissionsCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}
	
    @Override
    protected void execute() throws Exception {
        HttpRequest request = httpContext.getRequest();
        HttpResponse response = httpContext.getResponse();
        @SuppressWarnings("unchecked")
        Map<String, String[]> params = (Map<String, String[]>) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); //$NON-NLS-1$
        String[] param = params.get("action"); //$NON-NLS-1$
        String action = null;
        // Only the first action value is used; a missing or empty array leaves action null and
        // causes a bad request error.
        if (param != null && param.length > 0) {
            action = param[0];
        }
        if (action == null)
            throw RRSException.newBadRequestException(NLS.bind(ServerMessages.Param_Not_Specified, "action"));
  
        // The project comes from the resource context; when it is absent the request is rejected
        // as bad before any JFS call.
        String projectUrl = RequestUtils.getResourceContext(request);
        if(projectUrl == null)
            throw RRSException.newBadRequestException(NLS.bind(ServerMessages.Param_Not_Specified, "resourceContext"));
        
        String requestURI = RequestUtils.getRequestURI(request);
        String startString = "/" + RRCConstants.Service.Operations.getName() + "/"; 
        // For a path /rm/<service>/op1?x=1, start points just past /<service>/ and end at the ?,
        // so op is op1. The path must carry a query string, because end is the first ? found after
        // start.
        int start = requestURI.indexOf(startString) + startString.length();
        int end = requestURI.indexOf("?",start);
        String op = requestURI.substring(start, end);
        boolean opIsValid = false;
        // A linear scan over every OperationInfo id; an unknown op is rejected before anything is
        // sent to JFS.
        for(Operation.OperationInfo name : Operation.OperationInfo.values()){
            if(name.getId().equals(op)) {
                opIsValid = true;
                break;
            }
        }
        if(!opIsValid) {
            throw RRSException.newBadRequestException(NLS.bind(ServerMessages.Operation_Not_Valid, op));
        }
        
        String securityUrl = Config.getInstance().getJFSServerURL()
                + "/process-security/operations/" + op + "/report"; 
        
        // Context and action are URL-encoded as UTF-8, so spaces become + and slashes become %2F;
        // op is inserted as is, since it already matched a known id.
        securityUrl += "?" + "context=" + URLEncoder.encode(projectUrl, "UTF-8") + "&action=" + URLEncoder.encode(action, "UTF-8") + "&isProjectOperation=true";
       
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = httpClient.getResource(securityUrl, request);

        try {
            if (jfsResponse != null) {
                int statusCode = jfsResponse.getStatusLine()
                        .getStatusCode();
                // A 401 from JFS is raised as UnexpectedResponseException rather than passed
                // through; any other status is relayed to the caller.
                if (statusCode == 401) {
                    throw new UnexpectedResponseException(jfsResponse);
                }
            }            

            // The JFS content stream is handed to the outgoing entity without being read here, so
            // the body is streamed rather than buffered.
            if ( jfsResponse.getEntity() != null ) {
                InputStream content = jfsResponse.getEntity().getContent();
                BasicHttpEntity outEntity = new BasicHttpEntity();
                response.setEntity(outEntity);
                outEntity.setContent(content);
            }

            HttpClientUtil.setResponseHeaders(response, jfsResponse, requestURI);
            // Headers and the status line are copied from the JFS reply, so the caller sees the
            // JFS status code.
            response.setStatusLine(jfsResponse.getStatusLine());
        } finally {
            // Finalization runs on every exit path, including the 401 throw.
            if ( jfsResponse != null ) 
                httpClient.finalizeResponse(jfsResponse);
        }
    }

    /**
     * Left empty, because execute performs all of its own parameter checks.
     */
    @Override
    protected void validate() throws Exception {
    }

}
