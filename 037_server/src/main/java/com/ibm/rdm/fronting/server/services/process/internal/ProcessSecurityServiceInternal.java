/*
 * Answers GET requests for process security data by the last path segment.
 * "process-operation-declarations" returns the operation declarations and
 * "process-operation-categories" the operation categories, each as XML built by OperationRules and
 * run through the context's command runner. Any other last segment, and every POST, PUT, HEAD or
 * DELETE, ends in a method-not-allowed error. The service needs no license check and does not
 * allow data redirects.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessSecurityServiceInternal extends InternalDomainServiceBase 
{
    
    /**
     * Used only to warn when a command does not complete.
     */
    private static Log logger = LogFactory.getLog(ProcessSecurityServiceInternal.class);
   
    /**
     * Ignores the URI and always reports ProcessSecurity.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI) {
      
        return RRCConstants.Service.ProcessSecurity;
    }
    
    public boolean requiresLicenseCheck() {
        return false;
    }
    
    /**
     * Declares that responses from this service are not to be redirected as data.
     */
    public boolean allowsDataRedirect() {
        return false;
    }
    /**
     * Handle the incoming GET request.
     */
    public void doGetInternal(final IInternalHttpServiceExecutionContext context) throws Exception 
    {
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        // String.split drops trailing empty strings, so ".../process-operation-categories/" still
        // gives that name as the last element.
        String[] urlFragments = requestURI.split("/");
        RRSHttpCommandBase command = null;
        // Exact, case-sensitive match on the final segment only.
        if ("process-operation-declarations".equals(urlFragments[urlFragments.length-1])) { //$NON-NLS-1$
            // Has no input to check, so validate is empty; execute returns status 200 with UTF-8
            // XML.
            command = new RRSHttpCommandBase(context, this) {
                protected void validate() throws Exception {                                    
                }
                protected void execute() throws Exception {
                    String processSecurityUrls = OperationRules.getProcessOperationDeclarations(this.httpContext);                 
                    setResponse(200, processSecurityUrls.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()),
                                HttpContentTypes.ApplicationXml.getMimeType());
                }
            };
        }
        // A second independent test; a segment can equal only one of the two names, so at most one
        // command is built.
        if ("process-operation-categories".equals(urlFragments[urlFragments.length-1])) { //$NON-NLS-1$
            command = new RRSHttpCommandBase(context, this) {
                protected void validate() throws Exception {                                    
                }
                protected void execute() throws Exception {
                    String processSecurityUrls = OperationRules.getProcessOperationCategories(this.httpContext);                 
                    setResponse(200, processSecurityUrls.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()),
                                HttpContentTypes.ApplicationXml.getMimeType());
                }
            };
        }
        // An unknown final segment is refused as method-not-allowed rather than not-found.
        if (command == null) {
            throw RRSException.newMethodNotAllowException();
        }
        
        
        // A status other than Complete is only logged, and the method returns normally.
        IRRSCommandResult status = commandRunner.runCommand(command);
        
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
        throw RRSException.newMethodNotAllowException();
    }

    /**
     * Handle the incoming HEAD request.
     */
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        throw RRSException.newMethodNotAllowException();
    }

    /**
     * Handle the incoming DELETE request.
     */
    public void doDeleteInternal(final IInternalHttpServiceExecutionContext context)
            throws Exception {
        // DELETE is refused like the other write methods.
        throw RRSException.newMethodNotAllowException();
    }

}
