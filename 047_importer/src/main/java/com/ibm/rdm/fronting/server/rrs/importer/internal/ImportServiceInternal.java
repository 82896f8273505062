/*
 * Handles import requests over POST, dispatching on the request's content type. A URL-encoded form
 * submission starts the reconcile command for the chosen format asynchronously. It then either
 * replies 202 with the task URI or waits on the task and copies the report or failure description
 * into the response. A multipart upload runs the CSV upload command synchronously. Before either
 * branch, a resourceContext parameter fills in a missing owning-context header, and the nested
 * Uploader adapts an HttpCore request to Commons FileUpload.
 */
package com.ibm.rdm.fronting.server.rrs.importer.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.format.FormatHandlerFactory;
import com.ibm.rdm.fronting.server.rrs.importer.format.IFormatHandler;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

public class ImportServiceInternal extends InternalDomainServiceBase {
	
    private static final Log log = LogFactory.getLog(ImportServiceInternal.class);
    
	private static final String IMPORT_FORMAT_PARAM_NAME = "importFormat";

	/**
	 * When its first value is "true" (any case), a form submission answers 202 with the task URI
	 * instead of waiting for the result.
	 */
	private static final String ASYNCHRONOUS_PARAM_NAME = "async";

	private static final String RESOURCE_CONTEXT_PARAM_NAME = "resourceContext";
	
	/**
	 * Constructs a new instance of the {@link ImportServiceInternal} class.
	 */
	public ImportServiceInternal() {
	}
	
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// HEAD is refused outright; unlike the export service, GET is not overridden in this
		// class.
		throw RRSException.newMethodNotAllowException();
	}
	
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
        // add the owning context header if it is missing
        Header resourceContext = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
        if (resourceContext == null) {
        	
        	// look for the resource context in the request parameters
        	Map httpRequestParams = (Map) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); //$NON-NLS-1$
        	// Values in this map are String arrays; only the first resourceContext value becomes
        	// the header.
        	String[] resourceContextParam = (String[]) httpRequestParams.get(RESOURCE_CONTEXT_PARAM_NAME);
        	if (resourceContextParam != null) {
        		Header header = new BasicHeader("net.galbenia.jfs.owning-context", resourceContextParam[0]);
        		context.getRequest().addHeader(header);
        		// Reinitialising after adding the header makes the context derive its owning
        		// context from the newly added header.
        		context.initializeOwningContext();
        	}
        }
        
		// A request with no Content-Type header makes getFirstHeader return null, so this line
		// throws before the bad-request branch is reached.
		String contentType = context.getRequest().getFirstHeader("Content-Type").getValue();
		// Parameters after the first semicolon are dropped on both sides of the comparison, e.g.
		// "multipart/form-data; boundary=xyz" compares as "multipart/form-data", so a charset or
		// boundary suffix doesn't matter.
		String ct = contentType.split(";")[0];
	
		// content type 'application/x-www-form-urlencoded' means browser submits the form
		if (HttpContentTypes.WWWFormUtf8.getMimeType().split(";")[0].equals(ct))
			processFormSubmission(context);
		// content type 'multipart/form-data' passes the file attachment
		else if (HttpContentTypes.WWWMultipartForm.getMimeType().split(";")[0].equals(ct))
			processUpload(context);
		// throw exception otherwise
		else
			throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Invalid_Content_Type, ct));
	}
	
	/**
	 * Processes form submission and runs the import reconciliation.
	 * 
	 * @param context The context.
	 * @throws Exception Exception may be thrown.
	 */
	private void processFormSubmission(IInternalHttpServiceExecutionContext context) throws Exception {

        // Read from the same parameter map as the owning-context lookup in doPostInternal.
        Map httpRequestParams = (Map) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); //$NON-NLS-1$
        
        // is asynchronous mode?
        boolean async = null != httpRequestParams.get(ASYNCHRONOUS_PARAM_NAME) 
                ? Boolean.parseBoolean(((String[])httpRequestParams.get(ASYNCHRONOUS_PARAM_NAME))[0]) : false;
        
        // no format parameter, throw exception
        if (null == httpRequestParams.get(IMPORT_FORMAT_PARAM_NAME))
        	throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Missing_Parameter, IMPORT_FORMAT_PARAM_NAME));        	

        // format parameter selects the handler
        String format = ((String[])httpRequestParams.get(IMPORT_FORMAT_PARAM_NAME))[0];

        // The format must equal the CSV MIME type for the factory to return a handler.
        IFormatHandler formatHandler = FormatHandlerFactory.getFormatHandler(format);
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        RRSHttpCommandBase cmd = formatHandler.getImportReconcileCommand(context, this);
        // The reconcile command is submitted asynchronously in both modes; the result carries the
        // task URI that the 202 reply advertises and that the synchronous branch tracks.
        IAsyncRRSCommandResult status = commandRunner.runCommandAsync(cmd);
        
        // FIXME add authorization check (web user) ?
         
        // asynchronous mode -> return 202 and link to progress reporter
        if (async) {
            // set 'Location' header to the task uri (the task is submitted for execution now)
            context.getResponse().removeHeaders("Location");
            // Location is removed first so the response carries exactly one, pointing at the task,
            // with a plain-text content type.
            context.getResponse().addHeader("Location", status.getTaskUri());
            context.getResponse().addHeader("Content-Type", "text/plain");
            setAcceptedStatusLineOnResponse(context);
        }
        else {
        	// Services are looked up before the callback and captured as finals for use once the
        	// task finishes.
        	final IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
        	final IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);        	
            // The tracker calls onTaskResult with the task's progress model, and what that
            // callback reads decides the status code and body of this response.
            taskProgressTracker(context, new TaskProgressTracker() {
                
                @SuppressWarnings("unchecked")
                @Override
                public void onTaskResult(Model taskProgressModel) {
                    
                    // after task is finished we should find link to the result (Report or Failure resource saved in JFS)

                    Resource status = taskProgressModel.getResource("http://emptyAboutUrlWorkaround");
                    Statement resourceResult = status.getProperty(RRMType.taskResult);
                    // Without a taskResult property the callback writes nothing to the response.
                    if (resourceResult != null) {
                        try {
                            // The result URI is mapped to its JFS storage-area URL, fetched
                            // passing the incoming request, and parsed as RDF with the result URI
                            // as base.
                            String resultUri = resourceResult.getObject().asResource().getURI();
                            IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resultUri);
                            String storageAreaUrl = resourceMapping.getJFSStorageAreaResourceUrl();
                            HttpResponse httpResponse = httpClient.getResource(storageAreaUrl, context.getRequest());    
                            
                            InputStream is = httpResponse.getEntity().getContent();
                            Model m = RRMModel.initialiseRRMModel();
                            m.read(is, resultUri);
                            
                            StmtIterator stmtIterator;
                            // Each resource with a DC description is either a Report, giving 200,
                            // or anything else, giving 403; its description literal becomes the
                            // UTF-8 body. If several resources match, each one sets status and
                            // entity again in turn.
                            ResIterator iterator = m.listResourcesWithProperty(DC.description);
                            while (iterator.hasNext()) {
                                Resource r = iterator.next();
                                stmtIterator = r.listProperties(RDF.type);
                                // next() is taken without hasNext(), so a described resource with
                                // no rdf:type throws here and ends in the catch below.
                                Statement type = stmtIterator.next();
                                Resource resType = type.getObject().asResource();
                                
                                Statement description = r.getProperty(DC.description);
                                
                                if (RRMType.report.equals(resType)) {
                                    // report
                                    context.getResponse().setStatusCode(HttpStatus.SC_OK);
                                } else {
                                    // failure
                                    context.getResponse().setStatusCode(HttpStatus.SC_FORBIDDEN);
                                }
                                String xmlStr = description.getObject().asLiteral().getString();
                                setResponseEntity(context.getResponse(), new ByteArrayInputStream(xmlStr.getBytes(CharSet.Utf8.getJavaCanonicalForm())));
                            }
                        } catch (Exception e) {
                            // Fetch or parse failures are logged and not rethrown, leaving the
                            // response as it stood before the failure.
                            log.error("error returning result", e);
                        }
                    }
                }
                
                @Override
                public String getTaskUri() {
                    // Refers to the outer status captured from runCommandAsync, not the Resource
                    // named status inside onTaskResult.
                    return status.getTaskUri();
                }
                
            }, true, 2000);            
        }
	}
	
	/**
	 * Processes upload of the file.
	 * 
	 * @param context The context.
	 * @throws Exception Exception may be thrown.
	 */
	private void processUpload(IInternalHttpServiceExecutionContext context) throws Exception {
        
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        // Uploads always use the CSV handler, whatever fields the multipart body carries.
        IFormatHandler formatHandler = FormatHandlerFactory.getFormatHandler("text/csv");
        RRSHttpCommandBase cmd = formatHandler.getImportUploadCommand(context, this);
        // A status other than Complete is only logged, so the request itself does not fail.
        IRRSCommandResult status = commandRunner.runCommand(cmd);
        
        if (RRSCommandStatus.Complete != status.getCommandStatus())
            log.error("Command failed to complete.");
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Returns null for any request URI, unlike the export service's Links.
		return null;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
	    return true;
	}
	
    /**
     * Extends FileUploadBase class to parse the HttpRequest with default settings.
     * 
     * Usage:
     * List<FileItem> items = new Uploader().parseRequest(context.getRequest());
     * 
     */
	public static class Uploader extends FileUploadBase {
	    
	    private FileItemFactory fileItemFactory;
	    	    
	    /**
	     * DiskFileItemFactory's default threshold and temporary directory decide which parts stay
	     * in memory and which go to disk.
	     */
	    public Uploader() {
	        DiskFileItemFactory factory = new DiskFileItemFactory();
	        setFileItemFactory(factory);
	    }

	    /**
	     * Supplies the factory that FileUploadBase uses when creating items.
	     */
	    public FileItemFactory getFileItemFactory() {
	        return fileItemFactory;
	    }

	    public void setFileItemFactory(FileItemFactory fileItemFactory) {
	        this.fileItemFactory = fileItemFactory;
	    }
	    
        /**
         * Wraps the HttpCore request in a RequestContext so the inherited
         * parseRequest(RequestContext) can read it; the result is a raw List of FileItem objects.
         */
        public List parseRequest(final HttpRequest request) throws FileUploadException {
            return parseRequest(new RequestContext() {
                public String getCharacterEncoding() {
                    HttpEntity entity = getEntity();
                    if(entity != null){
                        // The entity's Content-Encoding header stands in for the character
                        // encoding; null when there is no such header or no entity.
                        Header encodingHeader = entity.getContentEncoding();
                        return encodingHeader==null ? null : encodingHeader.getValue();
                    }else{
                        return null;
                    }
                }

                // The long length is cast to int, so a length above Integer.MAX_VALUE does not fit
                // and wraps.
                public int getContentLength() {
                    HttpEntity entity = getEntity();
                    // -1 means the length is unknown
                    return entity == null ? -1 : (int) entity.getContentLength();
                }

                // Read from the request headers rather than the entity, so the multipart boundary
                // parameter reaches FileUpload intact.
                public String getContentType() {
                    Header contentTypeHeader = request.getFirstHeader("Content-Type");
                    return contentTypeHeader == null ? null : contentTypeHeader.getValue();
                }

                public InputStream getInputStream() throws IOException {
                    HttpEntity entity = getEntity();
                    return entity == null ? null : entity.getContent();
                }
                
                private HttpEntity getEntity() {
                    // Only entity-enclosing requests carry a body; any other request yields null,
                    // giving length -1 and a null stream.
                    if (request instanceof HttpEntityEnclosingRequest) {
                        return ((HttpEntityEnclosingRequest) request).getEntity();
                    }
                    return null;
                }
            });
        }        
	}

}
