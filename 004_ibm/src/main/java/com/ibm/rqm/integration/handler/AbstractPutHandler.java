/*
 * Base class for integration-service handlers that take an XML resource in a POST or PUT body,
 * parse it with JAXB and pass it to a subclass's unmarshal method. handle reads the body through
 * getJaxbResource, checks the id against the HTTP method, turns an If-Match header into an
 * optional state UUID, and lets the subclass write its outcome into an HttpServletResponseFacade
 * instead of the real response. Exceptions from these steps are mapped to HTTP statuses and a JAXB
 * Error object. The facade's final status then decides whether the real response gets a redirect,
 * the buffered content, or a marshalled error followed by an EndTransactionException. The
 * remaining methods help subclasses serialize rich text, build internal id prefixes, match content
 * types and write error bodies.
 */
package com.ibm.rqm.integration.handler;

import com.ibm.rqm.common.exception.NameUniquenessException;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.http.status.BadRequestError;
import com.ibm.rqm.http.status.PreconditionFailedError;
import com.ibm.rqm.integration.common.DuplicateExternalIdException;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.InvalidIdException;
import com.ibm.rqm.integration.common.InvalidPropertyException;
import com.ibm.rqm.integration.common.InvalidStateIdentifierException;
import com.ibm.rqm.integration.common.LockException;
import com.ibm.rqm.integration.common.MissingRequiredPropertyException;
import com.ibm.rqm.integration.common.UnsupportedResourceTypeException;
import com.ibm.rqm.integration.handler.error.UnexpectedHttpStatusError;
import com.ibm.rqm.integration.service.BOMAwareInputStream;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.integration.service.Messages;
import com.ibm.rqm.integration.service.http.HttpServletResponseFacade;
import com.ibm.rqm.integration.service.internal.IntegrationService;
import com.ibm.rqm.integration.service.internal.URIHandlerRegistryReader;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.internal.mapping.util.URLRewriterUtils;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.rqm.xml.service.IJAXBContextService;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.ServerRenameInProgressException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.abdera.util.MimeTypeHelper;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializerFilter;
import org.xml.sax.SAXException;

/**
 * Generic over the JAXB resource type T that subclasses receive already parsed. The read-only
 * lookups isArchived and isPurged are delegated to the GET handler, and getItem is refused
 * outright.
 */
public abstract class AbstractPutHandler<T> extends AbstractURIHandler<T> implements IntegrationFrameworkConstants {

    
    /**
     * Subclass hook that applies the parsed resource and writes its result to the facade passed as
     * response. stateId is null when the request has no If-Match header. Otherwise it is the UUID
     * parsed from that header, for the subclass's optimistic-locking check. Exceptions thrown here
     * are mapped to HTTP statuses by handle.
     */
    protected abstract void unmarshal(T resource,IIntegrationServiceURI uri,UUID stateId, HttpServletResponse response) throws TeamRepositoryException;
    
    /**
     * Runs in three stages. First the body is parsed and any parse error is kept. Then the
     * subclass processes the resource and its exceptions are turned into statuses. Last, the
     * facade's status code is dispatched to the real response. Only retryable
     * TeamRepositoryExceptions and ones whose cause is not a LockException are rethrown from the
     * processing stage. The two ClassCastException, BadRequestError and UnexpectedHttpStatusError
     * catches also end in an error response. Any status of 400 or above ends with
     * EndTransactionException.
     */
    public void handle(IIntegrationServiceURI uri,HttpServletRequest request, HttpServletResponse response)throws TeamRepositoryException {
        
        String handleMethodName = "handle("+uri.toString(true)+")";
        boolean isTrace = log.isTraceEnabled();
        if (isTrace) log.trace("ENTRY:"+AbstractPutHandler.class+":"+handleMethodName);
        
        // The facade captures status, content type, redirect and body written by the subclass, so
        // they can be inspected and replaced before anything reaches the real response.
        HttpServletResponseFacade responseFacade = new HttpServletResponseFacade(response);
       
        com.ibm.rqm.xml.bind.Error error = null;
        T resource = null;
            
            try {
                // On a parse failure getJaxbResource has already set the facade status. It throws
                // UploadException carrying the Error, so resource stays null and processing is
                // skipped straight to the status dispatch below.
                resource = getJaxbResource(uri, request, responseFacade);
            }catch(UploadException e) {
                error = e.error;
            }
            
                        
            if (resource != null) {
                
                try {        
                    
                    // Runs before the If-Match handling, so a POST to an internal id or a PUT
                    // without an id fails with InvalidIdException and a 400 response, whatever the
                    // header holds.
                    validateId(request, uri);

                    //
                    // Process optimistic locking
                    //
                    UUID stateId = null;
                    // The If-Match value has to pass two checks. It must match the current
                    // mappings ETag, or StaleDataException gives 412. Its embedded state id must
                    // also parse as a UUID, or InvalidStateIdentifierException gives 412 with a
                    // different message. Both are caught by the outer catch further down.
                    String s_stateId = request.getHeader("If-Match"); //$NON-NLS-1$
                    if (s_stateId != null) {
                           if (!URLRewriterUtils.isMappingsETagMatch((IJPIMappingService) getService(IJPIMappingService.class), s_stateId)) {
                               throw new StaleDataException();
                           }
                           try {
                                stateId = UUID.valueOf(URLRewriterUtils.getStateId(s_stateId));
                           } catch (IllegalArgumentException i) {
                               // invalid state identifier
                               throw new InvalidStateIdentifierException(i);
                           }
                    }
                    
                    try{
                        unmarshal(resource, uri, stateId, responseFacade);
                        // Creating a resource with PUT is allowed only for external ids. If the
                        // subclass answered 201 Created but the URI carries an internal id, the
                        // outcome is discarded and turned into InvalidIdException, which the outer
                        // catch maps to 400.
                        if("PUT".equals(request.getMethod())){ //$NON-NLS-1$
                            int statusCode = responseFacade.getStatusCode();
                            if(statusCode == HttpServletResponse.SC_CREATED && uri.hasInternalId()){
                                
                            // A committed response can't be reset
                            if (!response.isCommitted()) {
                                // reset clears the status, headers and buffered body, so no trace
                                // of the 201 leaves before the error response is written.
                                response.reset();   
                            } 
                                
                                throw new InvalidIdException(Messages.getServerString("Cannt_Create_Resource_By_Internal_Id",//$NON-NLS-1$
                                        new Object[] {uri.getResourceType(), getInternalIdPrefix(uri)
                                                + uri.getInternalId()}));
                            }
                        }
                        
                    }catch(BadRequestError e){
                        String msg = e.getMessage();
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        log.info(msg);
                        // The BadRequestError and PreconditionFailedError branches pass a null
                        // message to createError, so the exception text is only logged and never
                        // sent to the client.
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, null);
                    }catch(PreconditionFailedError e){
                        responseFacade.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                        log.info(e.getMessage());
                        error = createError(HttpServletResponse.SC_PRECONDITION_FAILED, null);
                    }catch (PropertyConstraintException ep) { // exception caused due to
                                                            // violation of
                                                            // constraints setup
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);                                          
                        log.info(ep.getMessage());                                                
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, ep.getMessage());
                    } catch( DuplicateExternalIdException ed ) { // Duplicate external id was being set
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);                                          
                        log.info(ed.getMessage());                                                
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, ed.getMessage());                        
                    }catch (NameUniquenessException n) { 
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);                                          
                        log.info(n.getMessage());                                                
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, n.getMessage());                        
                    }catch (ItemNotFoundException inf) {
                        responseFacade.setStatus(HttpServletResponse.SC_NOT_FOUND); 
                        log.info(inf.getMessage());
                        error = createError(HttpServletResponse.SC_NOT_FOUND, inf.getMessage());                                            
                    }catch( IPermissionService.PermissonNotGrantedException png) { // user does not have permission
                        responseFacade.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        log.info(png.getMessage());
                        error = createError(HttpServletResponse.SC_FORBIDDEN, png.getMessage());                                                   
                    } catch (TeamRepositoryException ex) {
                        if(ex.getCause() instanceof LockException){ 
                            responseFacade.setStatus(423);
                            log.info(ex.getMessage());
                            error = createError(423, null);                            
                        }else{
                            log.error(ex.getMessage()); 
                            throw ex;
                        }
                    }                                          
                    
                    // A committed facade means the subclass produced the complete answer itself.
                    // Its status, content type and body are copied once to the real response,
                    // unless that is already committed, and handle returns without the status
                    // dispatch.
                    if (responseFacade.isCommitted()) {
                        if (!response.isCommitted()) {
                            response.setStatus(responseFacade.getStatusCode());
                            response.setContentType(responseFacade.getContentType());
                            String responseContent = responseFacade.getResponseContent(); 
                            if (responseContent != null) {
                                try {
                                    // Content length and buffer size use the UTF-8 byte count, not
                                    // the character count. "é" is one char but two bytes, so a
                                    // body of "é" gets length 2.
                                    int responseLength = responseContent.getBytes("UTF-8".toLowerCase(Locale.ROOT)).length; //$NON-NLS-1$
                                    response.setContentLength(responseLength);
                                    response.setBufferSize(responseLength);
                                    response.getWriter().print(responseContent);
                                } catch (IOException e) {
                                    throw new TeamRepositoryException(e);
                                }
                            }
                        }
                        log.debug("response taken by URI handler. no further processing will be done by AbstractPutHandler.");
                        if (isTrace) log.trace("ENTRY:"+AbstractPutHandler.class+handleMethodName);
                        return;
                    }
                    
                } catch (TeamRepositoryException tre) {
                    // Retryable exceptions are rethrown unchanged rather than turned into an error
                    // response.
                    if (TransactionUtils.isRetryableException(tre)) {
                        throw tre;
                    }
                    // The branches are tested in order. Direct types come before causes, so a
                    // StaleDataException is matched here before the cause check further down. A
                    // subtype of several listed types takes the first match.
                    if (tre instanceof StaleDataException ) {
                        String clientErrorMessage = Messages.getClientString("Integration_PostHandler_15", //$NON-NLS-1$
                                new Object[] {request.getHeader("If-Match")});
                        log.info(clientErrorMessage, tre);
                        responseFacade.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_PRECONDITION_FAILED, clientErrorMessage);
                    } else if (tre instanceof InvalidStateIdentifierException) {
                        String clientErrorMessage = Messages.getClientString("Integration_PostHandler_16", //$NON-NLS-1$
                                new Object[] {request.getHeader("If-Match")});
                        log.info(clientErrorMessage, tre);
                        responseFacade.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_PRECONDITION_FAILED, clientErrorMessage);
                    } else if (tre instanceof InvalidIdException) {
                        String clientErrorMessage = tre.getMessage();
                        log.warn(clientErrorMessage, tre);
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage);
                    } else if (tre instanceof InvalidPropertyException) {
                        String clientErrorMessage = tre.getMessage();
                        log.warn(clientErrorMessage, tre);
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage);
                    } else if (tre instanceof MissingRequiredPropertyException || tre instanceof com.ibm.rqm.common.exception.MissingRequiredPropertyException) {
                        log.info(tre.getLocalizedMessage(), tre);
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, tre.getLocalizedMessage());
                    } else if (tre instanceof UnsupportedResourceTypeException) {
                        log.info(tre.getLocalizedMessage(), tre);
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, tre.getLocalizedMessage());
                    } else if (tre.getCause() != null && tre.getCause() instanceof StaleDataException) {
                        String clientErrorMessage = Messages.getClientString("Integration_PostHandler_15", //$NON-NLS-1$
                                new Object[] {request.getHeader("If-Match")});
                        log.info(clientErrorMessage, tre.getCause());
                        responseFacade.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_PRECONDITION_FAILED, clientErrorMessage);
                    } else if (tre.getCause() != null && tre.getCause() instanceof InvalidStateIdentifierException) {
                        String clientErrorMessage = Messages.getClientString("Integration_PostHandler_16", //$NON-NLS-1$
                                new Object[] {request.getHeader("If-Match")});
                        log.info(clientErrorMessage, tre.getCause());
                        responseFacade.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_PRECONDITION_FAILED, clientErrorMessage);
                    } else if (tre instanceof TeamOperationCanceledException) {
                        String clientErrorMessage = ProcessUtil.getDetailedErrorMessageFromOperationReport((TeamOperationCanceledException) tre);
                        logger.error(AbstractPutHandler.class, handleMethodName, "API_PUT_HANDLE_TEAMOPCANCEL_ERROR", new Object[] {clientErrorMessage});  //$NON-NLS-1$
                        responseFacade.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        error = createError(HttpServletResponse.SC_FORBIDDEN, clientErrorMessage);
                    } else if (tre.getCause() != null && tre.getCause() instanceof TeamOperationCanceledException) {
                        String clientErrorMessage = ProcessUtil.getDetailedErrorMessageFromOperationReport((TeamOperationCanceledException) tre.getCause());
                        logger.error(AbstractPutHandler.class, handleMethodName,"API_PUT_HANDLE_TEAMOPCANCEL_ERROR", new Object[] {clientErrorMessage}); //$NON-NLS-1$
                        responseFacade.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        error = createError(HttpServletResponse.SC_FORBIDDEN, clientErrorMessage);
                    } else if (tre != null && (tre instanceof MigrationInProgressException || tre instanceof ServerRenameInProgressException)) {
                        String clientErrorMessage = tre.getLocalizedMessage();
                        log.error(clientErrorMessage, tre);
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage);
                    } else if (tre.getLocalizedMessage() != null) {
                        log.error(tre.getLocalizedMessage(), tre);
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, tre.getLocalizedMessage());
                    } else {
                        String clientErrorMessage = Messages.getClientString("Integration_PostHandler_6"); //$NON-NLS-1$
                        log.error(clientErrorMessage, tre);
                        responseFacade.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        error = createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, clientErrorMessage);
                    }
                } catch (ClassCastException cce) {
                    String clientErrorMessage = Messages.getClientString("Integration_PostHandler_8", //$NON-NLS-1$
                            new Object[] {uri.getResourceType()});
                    log.debug(clientErrorMessage, cce);
                    responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                    error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage);
                } catch(BadRequestError e){ 
                    log.info(e.getMessage(), e);
                    responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                    error = createError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());                                     
                } catch (UnexpectedHttpStatusError e) {
                    // The client message shows the status the handler actually got and the
                    // statuses it accepts. The response is sent as 409 Conflict.
                    String message = Messages.getClientString("Integration_PostHandler_17", new Object[]{Integer.valueOf(e.getActualStatusCode()),e.getValidStatusCodes()});                    
                    log.info(e.getMessage(), e);
                    responseFacade.setStatus(HttpServletResponse.SC_CONFLICT);
                    error = createError(HttpServletResponse.SC_CONFLICT, message);
                }
            }

            // Dispatch on the final facade status. 303 is handled first. Statuses 301 to 399 other
            // than 303 send a redirect. Everything else, including 300 and all 2xx codes, goes to
            // the last branch.
            int sc = responseFacade.getStatusCode();
            if (sc == HttpServletResponse.SC_SEE_OTHER) {
                String otherLocation = responseFacade.getRedirect();
                if (otherLocation != null) {
                    // For 303 only the Content-Location header and the status are set. No Location
                    // header and no body are written here.
                    response.setHeader("Content-Location",otherLocation); //$NON-NLS-1$

                }
                response.setStatus(sc);
            }else if ((sc > HttpServletResponse.SC_MULTIPLE_CHOICES) && (sc < HttpServletResponse.SC_BAD_REQUEST)) {
                String redirect = responseFacade.getRedirect();
                if (redirect != null) {
                    try {
                        // sendRedirect is used only when the facade holds a redirect target.
                        // Without one, or if sending fails, nothing is written for a 3xx status.
                        response.sendRedirect(redirect);
                    } catch (IOException e) {
                        log.error("cannot send redirect to " + redirect, e); //$NON-NLS-1$
                    }
                }
            } else {
                if (sc >= HttpServletResponse.SC_BAD_REQUEST) {
                    // A status of 400 or above with no Error means the subclass set an error
                    // status on the facade without throwing, so its error message becomes the
                    // Error body.
                    if (error == null) {
                        log.warn(responseFacade.getErrMsg());
                        error  = createError(sc, responseFacade.getErrMsg(), null);
                    }
                   
                    com.ibm.rqm.xml.bind.Error errorObj = error;
                    try {
                        response.setCharacterEncoding("UTF-8");//$NON-NLS-1$
                        // Web uploads posted from a form get an HTML page with the error's code
                        // and escaped message instead of XML. The HTTP status is 413 here whatever
                        // the Error's own code. The real code appears only in the body text.
                        if ("POST".equalsIgnoreCase(request.getMethod()) && uri.isWebUpload()) {
                            String content = NLS.bind("<html><body>File Upload Response:{0},{1}</body></html>",errorObj.getStatusCode(),escapeHtml(errorObj.getMessage()));
                            response.setContentType("text/html"); //$NON-NLS-1$
                            response.setContentLength(content.getBytes("UTF-8").length);//$NON-NLS-1$
                            response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                            PrintWriter printWriter = response.getWriter();
                            printWriter.write(content);
                        } else {
                                response.setContentType("application/xml"); //$NON-NLS-1$
                                // For all other requests the Error is marshalled as XML with the
                                // v2 JAXB context, and its own status code is used.
                                response.setStatus(errorObj.getStatusCode());
                                getJAXBContextService().marshalWriter(IJAXBContextService.RQM_CONTEXT_PATH_v2, errorObj, response.getWriter(), null);                           
                        }
                    } catch (Exception e) {                        
                        // Marshalling failures are only logged. The EndTransactionException below
                        // is thrown either way.
                        log.error("Failed to marshal error response (" + errorObj.getMessage() + ')', e); //$NON-NLS-1$
                    }

                    // Throw a unchecked exception which doesn't need to be caught by code higher in the stack
                    // This exception indicates that the transaction can be ended.
                    throw new IntegrationService.EndTransactionException();
                }

                // Success path: the facade's status, content type and buffered body are copied to
                // the real response.
                response.setStatus(sc);
                response.setContentType(responseFacade.getContentType());
                try {
                    response.getWriter().write(responseFacade.getResponseContent());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // A successful form-based web upload, answered with 200 or 201, also gets a
                // plain-text "File Upload Response" line. Its message text differs for 200 and
                // 201.
                if ("POST".equalsIgnoreCase(request.getMethod()) && uri.isWebUpload() && (error == null) && (sc == HttpServletResponse.SC_CREATED || sc ==  HttpServletResponse.SC_OK)) {
                    String message = null;                    
                    if(sc == HttpServletResponse.SC_OK){
                        message = Messages.getClientString("Integration_PostHandler_9"); //$NON-NLS-1$            
                    }else{   
                        message = Messages.getClientString("Integration_PostHandler_5"); //$NON-NLS-1$                       
                    }    
                    try {
                        String content = NLS.bind("File Upload Response:{0},{1}",sc,message);
                        response.setContentLength(content.getBytes("UTF-8").length);//$NON-NLS-1$
                        response.setCharacterEncoding("UTF-8");//$NON-NLS-1$
                        response.setContentType("text/plain"); //$NON-NLS-1$
                        PrintWriter printWriter = response.getWriter();
                        printWriter.write(content);
                    } catch (IOException i) {                      
                        log.error("Failed to marshal response (" + message + ')', i); //$NON-NLS-1$
                    }
                }
            }
            
            if (isTrace) log.trace("ENTRY:"+AbstractPutHandler.class+handleMethodName);
        
    }


            
    /**
     * Verifies if an id is valid for the http method.
     * @param request
     * @param uri
     * @throws InvalidIdException If id is invalid.
     */
    protected void validateId(HttpServletRequest request, IIntegrationServiceURI uri) throws InvalidIdException{
        // Only POST and PUT are checked, and any other method passes. Method names are compared
        // case-sensitively. For POST, an internal id is refused because ids are assigned on
        // creation. For PUT, some id is required.
        if("POST".equals(request.getMethod())){ //$NON-NLS-1$
            if(uri.hasInternalId()){
                // The message quotes the id in full URN form. For resource type "foo" and internal
                // id "12" it shows "urn:com.ibm.rqm:foo:12".
                throw new InvalidIdException(Messages.getServerString("Cannt_Create_Resource_By_Internal_Id",//$NON-NLS-1$
                        new Object[] {uri.getResourceType(), getInternalIdPrefix(uri)
                                + uri.getInternalId()}));
            }
        }else if("PUT".equals(request.getMethod())){ //$NON-NLS-1$
            if(!uri.hasId()){
                throw new InvalidIdException(Messages.getServerString("Cannt_Create_Update_Resource_With_Missing_Id",//$NON-NLS-1$
                        new Object[] {uri.getResourceType()}));
            }
        }
    }
    
    /**
     * Extracts the Http Entity and composes the Jaxb Pojo Resource to be used
     * for processing.
     * 
     * @param uri
     *            Http Context Path
     * @param request
     *            Http request object to extract entity
     * @param responseFacade
     *          Http response object for error
     * @return Jaxb Pojo Resource
     */
    @SuppressWarnings("unchecked")
    public T getJaxbResource(IIntegrationServiceURI uri, 
    		                    HttpServletRequest request, 
    		                    HttpServletResponse responseFacade) 
    throws UploadException{
        
        // Every failure path records an Error and sets the status on the response passed in. No
        // exception escapes except UploadException, which is thrown after the try block.
        T resource = null;
        com.ibm.rqm.xml.bind.Error error = null;
        try {
            // validate the Id
            String id = uri.getId();
            // An id containing a newline is refused with 400 before the body is read.
            if (id != null && id.contains("\n")) {
                String clientErrorMessage = Messages.getClientString("Integration_PostHandler_11", new Object[] {id}); //$NON-NLS-1$
                responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                log.trace(clientErrorMessage);
                error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage, null);
            } else if (ServletFileUpload.isMultipartContent(request)) {
                // Create a new file upload handler and get the actual list of
                // file uploads
                String contentLength = request.getHeader("Content-Length");
                // The configured maximum is multiplied by 1024 and compared with the
                // Content-Length header. A configured value of 2048 gives a limit of 2,097,152,
                // and the message shows 2048 again.
                int maxUploadFileSize = IntegrationService.getMaxFileUploadSize() * 1024;

                
                // Multipart bodies need a Content-Length header. A non-numeric value makes
                // Integer.valueOf throw NumberFormatException, which the generic catch below
                // answers with 500.
                if(contentLength == null){
                    String clientErrorMessage = Messages.getClientString("Integration_PostHandler_1");                    
                    responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);//$NON-NLS-1$
                    log.trace(clientErrorMessage);
                    error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage, null);
                }else if(Integer.valueOf(contentLength) > maxUploadFileSize){                   
                    String clientErrorMessage = Messages.getClientString("Integration_PostHandler_2", new Object[] {Integer.valueOf(maxUploadFileSize/1024)});
                    responseFacade.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);                
                    log.trace(clientErrorMessage);
                    error = createError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, clientErrorMessage, null);
                }else{
                    
                    // Create new file upload handler
                    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
                    // Parse the request
                    @SuppressWarnings("rawtypes")
                    Iterator fileIter = upload.parseRequest(request).iterator();
                    // Only the first part of the multipart body is used; any other parts are
                    // ignored. An empty multipart body gives 400.
                    if (fileIter.hasNext()) {
                        // The file item's content is kept by DiskFileItemFactory. Only its
                        // declared content type is checked before parsing.
                        FileItem item = (FileItem) fileIter.next();
                        
                        // only the content type of the uploaded file is validated
                        String contentType = item.getContentType();

                        // A missing content type, or one MimeTypeHelper does not take as XML,
                        // gives 415 with the type in the message.
                        if(contentType != null && MimeTypeHelper.isXml(contentType)){                            
                            log.trace("Upload file accepted");                            
                            // The part is decoded as UTF-8 and re-encoded as UTF-8 bytes. It is
                            // then read through BOMAwareInputStream's buffered reader, the same
                            // way as a plain body.
                            InputStream is = new ByteArrayInputStream(item.getString("UTF-8").getBytes("UTF-8"));//$NON-NLS-1$                        
                            resource = (T) unmarshal(new BOMAwareInputStream(is).getBufferedReader());
                            is.close();
                            
                        }else{                            
                            String clientErrorMessage = Messages.getClientString("Integration_PostHandler_3",new Object[] {contentType});                                        
                            responseFacade.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                            log.trace(clientErrorMessage);
                            error = createError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, clientErrorMessage, null);
                        }
                    }else{                                                
                        String clientErrorMessage = Messages.getClientString("Integration_PostHandler_4");                       
                        responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        log.trace(clientErrorMessage);
                        error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage, null);                        
                    }
                }
                
            } else{                
                // A body that is not multipart is parsed straight from the request stream, with no
                // size or content-type check.
                resource = (T) unmarshal(new BOMAwareInputStream(request.getInputStream()).getBufferedReader());
            }
        } catch (JAXBException e) {                       
            // Any JAXBException, meaning malformed XML or an element unknown to the context, is
            // treated as a client error (400). IOException is treated as a server error (500).
            String clientErrorMessage = Messages.getClientString("Integration_PostHandler_8", //$NON-NLS-1$
                    new Object[] {uri.getResourceType()});           
            log.info("Failed to parse XML for PUT request " + uri, e);
            responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage, e);
        } catch (IOException e) {            
            String clientErrorMessage = Messages.getClientString("Integration_PostHandler_6"); //$NON-NLS-1$            
            log.error("Failed to parse XML for PUT request " + uri, e);
            responseFacade.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            error = createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, clientErrorMessage, e);
        } catch (Exception e) {           
            // Other exceptions are sorted by package. Classes in javax.xml.bind or its subpackages
            // count as parse failures and get 400, and anything else gets 500. getPackage can be
            // null for some classes, so this test relies on the exception having a package.
            if(e.getClass().getPackage().getName().startsWith("javax.xml.bind")){
                String clientErrorMessage = Messages.getClientString("Integration_PostHandler_8", //$NON-NLS-1$
                        new Object[] {uri.getResourceType()});
                log.info("Failed to parse XML for PUT request " + uri, e);
                responseFacade.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                error = createError(HttpServletResponse.SC_BAD_REQUEST, clientErrorMessage);
            }else{
                String clientErrorMessage = Messages.getClientString("Integration_PostHandler_6"); //$NON-NLS-1$
                log.error(clientErrorMessage, e);
                responseFacade.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                error = createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, clientErrorMessage);   
            }                             
        }
        
        // Carrying the Error inside UploadException lets handle keep the message already built
        // here. It also lets resolveError find it again when it is wrapped in other exceptions.
        if(error != null){
            throw new UploadException(error);
        }
        
        return resource;
    }
    
    /**
     * Parses against the v2 JAXB context. Subclasses may override it to use a different context or
     * post-process the result.
     */
    protected Object unmarshal(BufferedReader reader) throws JAXBException {
    	return getJAXBContextService().unmarshalReader(IJAXBContextService.RQM_CONTEXT_PATH_v2, reader);
    }
    
    /**
     * Replaces the five HTML-special characters with entities, so an error message can be placed
     * inside the HTML upload page. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null input
     * gives null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break; //$NON-NLS-1$
                case '<': sb.append("&lt;"); break; //$NON-NLS-1$
                case '>': sb.append("&gt;"); break; //$NON-NLS-1$
                case '"': sb.append("&quot;"); break; //$NON-NLS-1$
                case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Marshals with the v2 JAXB context. writeError uses it to render Error objects.
     */
    protected void marshal(Object jaxbPojo, Writer writer, Map<String, Object> properties) throws JAXBException {
    	getJAXBContextService().marshalWriter(IJAXBContextService.RQM_CONTEXT_PATH_v2, jaxbPojo, writer, properties);
    }
    
    @Override
    public IItemHandle getItem(IIntegrationServiceURI iuri) throws TeamRepositoryException {
       // Write handlers do not resolve items, so this always throws.
       throw new TeamRepositoryException("method not supported");
    }
    
    protected String getRichTextString(Richtext richtext, String encoding){
        // Both two-argument overloads use the XHTML serializer's current filter, so the
        // serializer's state is left unchanged.
        return getRichTextString(richtext, encoding , getXhtmlSerializer().getFilter());
    }
    
    protected String getRichTextString(List<Object> contents, String encoding){
        return getRichTextString(contents, encoding , getXhtmlSerializer().getFilter());
    }
    
    protected String getRichTextString(final Richtext richtext,final String encoding, final LSSerializerFilter newlsFilter){
        // A null Richtext gives an empty string, not null.
        String strContent = "";
        if (richtext != null) {
            strContent = getRichTextString(richtext.getContent(), encoding , newlsFilter);
        }
        return strContent;
    }
    
    protected String getRichTextString(List<Object> contents ,String encoding, LSSerializerFilter newlsFilter){
        // encoding is checked before the loop, so it must be non-null even when the list is empty.
        if (encoding == null) 
            throw new NullPointerException("encoding must not be null");
        StringBuilder strBuilder = new StringBuilder();
        for (Object content : contents) {
             // Each piece is trimmed before joining, so whitespace between pieces is dropped. "a "
             // and " b" join to "ab".
             String strContent = getRichText(content , encoding , newlsFilter).trim();
             strBuilder.append(strContent);
        }
        return strBuilder.toString();

    }
    
    /**
     * Strings pass through unchanged, and DOM Elements are serialized as XHTML. Content of any
     * other type gives null.
     */
    private String getRichText(Object content, String encoding, LSSerializerFilter newlsFilter){  
        if (encoding == null) 
            throw new NullPointerException("encoding must not be null");
        String richText = null;
        if (content instanceof String) {
            richText = (String)content;  
        }
        else if (content instanceof Element) {
            // The serializer is shared through getXhtmlSerializer, so a different filter is
            // installed only for this write and put back in finally, even when write throws. The
            // filters are compared by reference.
            LSSerializerFilter originalFilter = getXhtmlSerializer().getFilter();
            boolean need2ResetFilter = false;
            try {
                if (originalFilter != newlsFilter) {
                    getXhtmlSerializer().setFilter(newlsFilter);
                    need2ResetFilter = true;
                }
                // The output uses a StringWriter as its character stream, so encoding only sets
                // the declared encoding. The result is a Java string, not bytes.
                LSOutput output = getLsimpl().createLSOutput();
                output.setEncoding(encoding);
                StringWriter sw = new StringWriter();
                output.setCharacterStream(sw);
                getXhtmlSerializer().write((Element)content, output);
                richText = sw.toString();
            } finally {
                if (need2ResetFilter)
                    getXhtmlSerializer().setFilter(originalFilter); //reset it back
            }
        }
        return richText;
    }
    
    protected IContent createIContentObject(String content, String contentType) throws TeamRepositoryException {
        // Builds the content through CommonUtils from the repository's content service and the
        // mapping content service, both looked up on each call.
        return CommonUtils.createIContentObject((IContentService) getService(IContentService.class),  
                                     (IMappingContentService) getService(IMappingContentService.class),
                                     content,
                                     contentType);
    }
    
    /**
     * @return the internal id prefix, or null if the uri is null
     * @param uri
     */
    protected String getInternalIdPrefix(IIntegrationServiceURI uri){
        // The prefix is "urn:com.ibm.rqm:" plus the URI's resource type and a colon. Resource type
        // "foo" gives "urn:com.ibm.rqm:foo:", to which callers append the internal id.
        if(uri == null){
           return null; 
        }
        
        StringBuilder prefix = new StringBuilder();
        prefix.append("urn:com.ibm.rqm:"); //$NON-NLS-1$
        prefix.append(uri.getResourceType());
        prefix.append(':');
        return prefix.toString();
    }
    
    protected boolean isAtomContentType(HttpServletRequest request){
        return isContentType(request, "application/atom+xml"); //$NON-NLS-1$
    }
    
    protected boolean isContentType(HttpServletRequest request, String expectedContentType){

        String actualContentType = request.getContentType();
        // The length test is a quick rejection: a trimmed header shorter than the expected type
        // cannot match.
        if(actualContentType == null || actualContentType.trim().length() < expectedContentType.length()){
            return false;
        }
        
        // The match ignores case and leading whitespace and accepts anything after the expected
        // type. Both "application/atom+xml" and " Application/Atom+XML; charset=UTF-8" match, and
        // so does "application/atom+xmlfoo". Pattern.quote keeps the "+" literal.
        Pattern expectedContentTypePattern = Pattern.compile("\\s*" + //$NON-NLS-1$
        		Pattern.quote(expectedContentType)+
        		".*", //$NON-NLS-1$
        		Pattern.CASE_INSENSITIVE);
        return expectedContentTypePattern.matcher(actualContentType).matches();
    }

    
    protected com.ibm.rqm.xml.bind.Error resolveError(Exception e){
        com.ibm.rqm.xml.bind.Error error = null;
        
        Throwable embeddedException = e;
        // Walks the chain of causes looking for an UploadException whose Error is reused. A
        // SAXException is followed through getException rather than getCause, so a parser can
        // carry one as its wrapped exception.
        while(embeddedException != null){           
            if(embeddedException instanceof UploadException){
                error = ((UploadException)embeddedException).error;
                break;
            }else if(embeddedException instanceof SAXException){
                embeddedException = ((SAXException)embeddedException).getException();
            }else{
                embeddedException = embeddedException.getCause();
            }
        }
        
        // When no UploadException is found, the error is logged and a generic 500 Error is built
        // with the original exception.
        if(error == null){
            log.error(Messages.getClientString("Integration_PostHandler_6"), e); //$NON-NLS-1$
            error = createError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Messages.getClientString("Integration_PostHandler_6"), e); //$NON-NLS-1$
        }
        
        return error;
    }
    
    protected void writeError(HttpServletResponse response, Exception exception){      
        // Both overloads route through the three-argument writeError. This one rebuilds the Error
        // from the exception chain, and the next one builds it from a status and message with no
        // exception attached.
        writeError(response, resolveError(exception), exception);
    }
    
    protected void writeError(HttpServletResponse response, int statusCode, String message){
        writeError(response, createError(statusCode, message), null);
    }
    
    protected void writeError(HttpServletResponse response, com.ibm.rqm.xml.bind.Error error, Exception exception){
        
        int statusCode = error.getStatusCode();
        
        // Statuses below 500 are logged at info and 500 and above at error, with the stack trace
        // when an exception is given.
        if (statusCode < HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            if (exception != null) {
                log.info(error.getMessage(), exception);
            } else {
                log.info(error.getMessage());
            }
        } else {
            if (exception != null) {
                log.error(error.getMessage(), exception);
            } else {
                log.error(error.getMessage());                
            }
        }
       
        // Status, content type and encoding are set before marshalling, so they stay even if
        // marshalling fails and no body is written.
        response.setCharacterEncoding("UTF-8");//$NON-NLS-1$
        response.setStatus(statusCode);
        response.setContentType("application/xml"); //$NON-NLS-1$
        try{    
            // The XML is marshalled into a string first. Its UTF-8 byte length then sets both
            // Content-Length and the buffer size before the single print.
            StringWriter errorWriter = new StringWriter();
            marshal(error, errorWriter, null);             
            String errorXml = errorWriter.toString();
            int errorXmlLength = errorXml.getBytes("UTF-8".toLowerCase(Locale.ROOT)).length;  //$NON-NLS-1$           
            response.setContentLength(errorXmlLength);           
            response.setBufferSize(errorXmlLength);
            response.getWriter().print(errorXml);                    
        }catch(Exception e){
            log.error("Failed to marshal error response (" + error.getMessage() + ')', e);
        }
       
        
    }
    
    /**
     * Method will determine if IItem is archived.
     * @param item IItem
     * @return true if item is archived.
     * @throws TeamRepositoryException if failed to determine.
     */
    @Override
    public final boolean isArchived(IItem item) throws TeamRepositoryException { 
        // The answer comes from whatever GET handler the registry returns for this handler. Only
        // an AbstractGetHandler is used, and otherwise the inherited check applies.
        IURIHandler<?> uriHandler = URIHandlerRegistryReader.getInstance().getURIHandler(this, "GET"); //$NON-NLS-1$
        if(uriHandler instanceof AbstractGetHandler){
            return ((AbstractGetHandler)uriHandler).isArchived(item); 
        }else{
            return super.isArchived(item);
        }
    }

    /**
     * Method will determine if IItem is purged.
     * @param item IItem
     * @return true if item is purged.
     * @throws TeamRepositoryException if failed to determine.
     */
    @Override
    public final boolean isPurged(IItem item) throws TeamRepositoryException {
        // Same delegation as isArchived: the registry's GET handler decides if it is an
        // AbstractGetHandler, and the inherited check applies otherwise.
        IURIHandler<?> uriHandler = URIHandlerRegistryReader.getInstance().getURIHandler(this, "GET"); //$NON-NLS-1$
        if(uriHandler instanceof AbstractGetHandler){
            return ((AbstractGetHandler)uriHandler).isPurged(item);
        }else{
            return super.isPurged(item);
        }
    }
}
