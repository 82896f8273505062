/*
 * Serves GET requests for the operations service and rejects POST, PUT and HEAD with a
 * method-not-allowed error. A GET first has to pass the CSRF check; it is then routed by path. A
 * path ending in "/" plus the service name returns the full operation list as XML from
 * OperationRules, and any other path runs a CheckOperationPermissionsCommand. Both kinds of
 * command go through the context's ICommandRunnerService, and a failed command is only logged.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.CSRFCheck;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.command.CheckOperationPermissionsCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.eclipse.osgi.util.NLS;

public class OperationServiceInternal extends InternalDomainServiceBase 
{
    
    /**
     * Shared by all instances; used only to warn about CSRF rejections and commands that do not
     * complete.
     */
    private static Log logger = LogFactory.getLog(OperationServiceInternal.class);
 
    /**
     * Ignores the URI and always reports the Operations service, so the path suffix used by the
     * GET routing is fixed.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI) {
      
        return RRCConstants.Service.Operations;
    }
    
    /**
     * Unlike the proxy and process-security services in this package, this service asks for a
     * license check.
     */
    public boolean requiresLicenseCheck() {
        return true;
    }

    /**
     * Handle the incoming GET request for operation security.
     */
    public void doGetInternal(final IInternalHttpServiceExecutionContext context) throws Exception 
    {
       
        
        // Drops any query string, so a request such as ".../N?x=1" still matches the suffix test
        // below when the service name is N.
        String requestURI = RequestUtils.getRequestURI(context.getRequest()).split("\\?")[0];
        String opsFragment = "/" + getServiceInfo(requestURI).getName();
        final HttpRequest request = context.getRequest();
 
        // perform a CSRF validation
        if (!CSRFCheck.isCsrfSafe(request)) {
            // Logs the request line and the header summary built by CSRFCheck before the request
            // is turned away with a bad-request error, so the rejection can be traced in the log.
            logger.warn(NLS.bind(ServerMessages.CSRF_Vulnerability_Request_Log,
                                 new String[] { request.getRequestLine().toString(), CSRFCheck.buildHeaderString(request) }));
            throw RRSException.newBadRequestException(ServerMessages.CSRF_Vulnerability);
        }

        // The command runner comes from the execution context, so commands run through the shared
        // runner service and are not executed directly here.
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        
        RRSHttpCommandBase operationCommand;
        
        
        // Only an exact suffix match lists all operations; deeper paths under the service fall to
        // the permission check.
        if(requestURI.endsWith(opsFragment))
        {
        	// Has no input to check, so validate is empty; execute writes status 200 with the
        	// operations XML encoded as UTF-8.
        	operationCommand = new RRSHttpCommandBase(context, this) {
                protected void validate() throws Exception {                                    
                }
                protected void execute() throws Exception {
                    String serverOperations = OperationRules.getOperationsAsString(this.httpContext);
                    setResponse(200, serverOperations.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()),
                                HttpContentTypes.ApplicationXml.getMimeType());
                }
            };
            
        }
        else
        {
        	// Any path that is not the bare service path is handled as a permission query.
        	operationCommand = new CheckOperationPermissionsCommand(context, this);
        }
        
        // A status other than Complete is only logged, and the method still returns normally, so
        // callers see no exception for a failed command.
        IRRSCommandResult status = commandRunner.runCommand(operationCommand);
        
        if(RRSCommandStatus.Complete!=status.getCommandStatus())
        	logger.warn("Failure executing command.");
        
    }

    /**
     * Handle the incoming POST request
     */
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // not allowed
        throw RRSException.newMethodNotAllowException();
    }

    /**
     * Handle the incoming PUT request.
     */
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // Only GET is served; writes go through no command.
        throw RRSException.newMethodNotAllowException();
    }

    /**
     * Handle the incoming HEAD request.
     */
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // HEAD is refused too, even though GET is served.
        throw RRSException.newMethodNotAllowException();
    }

    

}
