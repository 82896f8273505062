/*
 * Base for front services that routes each HTTP method through a final rmps entry point to an
 * overridable relm hook and converts whatever the hook throws. handleThrowable picks the exception
 * to throw from the request's acceptable MIME types: clients accepting JSON get a
 * MessageBoxException, with a few exception kinds passed through unchanged, and others get an
 * RmpsRuntimeException. errorHandler turns a thrown exception into an error response, adding an
 * OSLC error model for OSLC requests. Subclasses override only the hooks they serve; the others do
 * nothing and leave the response untouched.
 */
package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.UnloggedRmpsRuntimeException;
import com.ibm.relm.rmpx.common.exceptions.RmpxRuntimeException;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXParseException;

public abstract class RELMFrontService extends RmpsFrontService {

    // All RELM front services should use these protected methods!
    protected void relmGet(HttpRequest request, HttpResponse response) throws Exception {}
    protected void relmPut(HttpRequest request, HttpResponse response) throws Exception {}
    protected void relmPost(HttpRequest request, HttpResponse response) throws Exception {}
    protected void relmDelete(HttpRequest request, HttpResponse response) throws Exception {}
    protected void relmHead(HttpRequest request, HttpResponse response) throws Exception {}
    protected void relmOptions(HttpRequest request, HttpResponse response) throws Exception {}

    // Final shims delegating to the relm* methods and converting their failures
    @Override
    public final void rmpsGet(HttpRequest request, HttpResponse response) {
        // Catching Throwable sends Errors as well as checked exceptions through handleThrowable,
        // which always throws, so no failure from a hook escapes unconverted.
        try { relmGet(request, response); }
        catch (Throwable t) {handleThrowable(t, request);}
    }

    @Override
    public final void rmpsPut(HttpRequest request, HttpResponse response) {
        try { relmPut(request, response); }
        catch (Throwable t) {handleThrowable(t, request);}
    }

    @Override
    public final void rmpsPost(HttpRequest request, HttpResponse response) {
        try { relmPost(request, response); }
        catch (Throwable t) {handleThrowable(t, request);}
    }

    @Override
    public final void rmpsDelete(HttpRequest request, HttpResponse response) {
        try { relmDelete(request, response); }
        catch (Throwable t) {handleThrowable(t, request);}
    }

    @Override
    public final void rmpsHead(HttpRequest request, HttpResponse response) {
        try { relmHead(request, response); }
        catch (Throwable t) {handleThrowable(t, request);}
    }

    @Override
    public final void rmpsOptions(HttpRequest request, HttpResponse response) {
        try { relmOptions(request, response); }
        catch (Throwable t) {handleThrowable(t, request);}
    }

    /**
     * Never returns normally: every path ends in a throw. The request is read only for its
     * acceptable MIME types.
     */
    protected void handleThrowable(Throwable e, HttpRequest request)
    {
       // Any one of the three JSON media types being acceptable selects the MessageBoxException
       // path.
       if (HttpParseUtil.isMimeTypeAcceptable(request, "application/json", null) ||
           HttpParseUtil.isMimeTypeAcceptable(request, "text/json", null) ||
           HttpParseUtil.isMimeTypeAcceptable(request, "application/sparql-results+json", null))
          {
             // These types already carry client-ready error data, so they are rethrown as they
             // are.
             if (e instanceof MessageBoxException)
                throw (MessageBoxException) e;
             if (e instanceof RuntimeOAuthException)
                throw (RuntimeOAuthException) e;
             
             Throwable cause;
             // Chooses the exception whose details are reported: an RmpsRuntimeException's runtime
             // cause, otherwise e's own cause.
             if (e instanceof RmpsRuntimeException)
                if (((RmpsRuntimeException)e).isDontLog())
                   // Preserve RmpsRuntimeExceptions that are marked as not to be logged
                   throw (RmpsRuntimeException)e;
                else
                {
                   cause = ((RmpsRuntimeException)e).getRuntimeCause();
                   if (cause instanceof OAuthInvalidOrExpiredTokenException)
                      throw (RmpsRuntimeException)e; // preserve invalid or expired OAuth token failures
                }
             else
                cause = e.getCause();
             
             // With no cause, e itself is reported; for example an IllegalStateException without a
             // cause gives cause = e and rootCause null, so it falls to the generic message below
             // with explanation e.toString().
             if (cause == null)
                cause = e;

             // Only one level is checked: for e caused by an IOException caused by a
             // SAXParseException, rootCause matches; a SAXParseException nested one level deeper
             // does not.
             Throwable rootCause = cause.getCause();
             if (rootCause != null && rootCause instanceof SAXParseException)
             {
                MessageBoxException t = 
                      new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("ConfigService.SAXParseError"), cause);
                t.setExplanation(Messages.getClientString("ConfigService.SAXParseError$explanation"));
                // Copying the cause's stack trace makes the thrown exception report where the
                // failure began rather than this handler.
                t.setStackTrace(cause.getStackTrace());
                t.setUserAction(Messages.getClientString("ConfigService.SAXParseError$useraction"));
                throw t;
             }
             // If e has no localized message, the constructor substitutes the internal-error text
             // as the summary.
             MessageBoxException t = new MessageBoxException(MessageBoxException.Type.ERROR, e.getLocalizedMessage(), cause);
             t.setStackTrace(cause.getStackTrace());
             // Reached by an RmpsRuntimeException e whose runtime cause was null, or by any e
             // whose cause is one; its response body is shown instead of toString.
             if (cause instanceof RmpsRuntimeException)
                t.setExplanation(((RmpsRuntimeException) cause).getResponseBody());
             else
                t.setExplanation(cause.toString());
             throw t;
          }
       // Clients not accepting JSON get an RmpsRuntimeException, with any other throwable wrapped
       // in one.
       if (e instanceof RmpsRuntimeException)
       throw (RmpsRuntimeException)e;  // rethrow as is
       throw new RmpsRuntimeException(e);
    }
    
    /**
     * Handles exceptions thrown while serving a request and formats OSLC error responses
     * @param method the HTTP method for the request as an RmpsFrontService.ServiceMethod
     * @param request the HttpRequest that triggered the exception
     * @param response the HttpResponse that may be mutated to form an error response 
     * @param trouble the throwable thrown by the RmpsFrontService
     */
    protected void errorHandler(RmpsFrontService.ServiceMethod method, 
          HttpRequest request, HttpResponse response, Throwable trouble)
    {
       // Wrap trouble in an RmpsRuntimeException, if it isn't already any subclass of RmpxRuntimeException
       if (!(trouble instanceof RmpxRuntimeException))
          trouble = new RmpsRuntimeException(trouble);
       // HEAD responses must not carry a body, so the error entity is suppressed for them.
       boolean entityInResponseAllowed = !RmpsFrontService.ServiceMethod.HEAD.equals(method);
       boolean isOslcRequest = isOslcRequest(request);
       // The client is used only to supply the current user's name to the error response.
       IBasicJfsClient jfsClient = JfsBasicClient.create(request);

       ((RmpxRuntimeException)trouble).constructErrorResponse(
          request, response, entityInResponseAllowed, getStringForRequest(request),
          isOslcRequest, !(trouble.getCause() instanceof UnloggedRmpsRuntimeException), 
          jfsClient.getCurrentUserEntry().getUserName());
       // The OSLC model is produced after constructErrorResponse has already prepared the
       // response.
       if (isOslcRequest)
          // Write the OSLC error model as the response
          produceJenaModelResponse(request, response, ((RmpxRuntimeException)trouble).reportAsOSLCError());
    }

}
