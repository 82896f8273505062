/*
 * Static helpers for a ReqPro-to-RM migration. They post new resources either through in-process
 * service handlers or straight to the storage server, and they keep per-project bookkeeping
 * resources up to date: project mappings, status, error log and CQ integration mappings. Every
 * bookkeeping update follows one read-modify-write cycle: GET the resource with a pre-authorized
 * context, parse it into a Jena model, let a builder class produce the new RDF, then PUT it back
 * with If-Match set to the ETag just read. The static synchronized methods share the class lock,
 * so within one process these cycles run one at a time. Comparison helpers read stored attribute
 * definitions and types to decide whether a proposed one can reuse them, and smaller helpers
 * format ReqPro dates, times, revision tables and GUID maps.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.FieldValue;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.VersionInfo;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.links.v20.internal.LinksServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.TypeServiceInternal;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static. The only state kept between calls is the shared service handlers, the
 * logger and the separator strings.
 */
public class MigrationTasksUtil {
	
	/**
	 * One handler for each service that writeRMResource dispatches to in process. The same
	 * instances serve every call and every thread.
	 */
	private static final TypeServiceInternal typeService = new TypeServiceInternal();
	private static final RequirementServiceInternal requirementService = new RequirementServiceInternal();
	private static final LinksServiceInternal links20Internal = new LinksServiceInternal();
	private static final ProjectServiceInternal projServiceInternal = new ProjectServiceInternal();
	
	private static Log logger = LogFactory.getLog(MigrationTasksUtil.class);
	
	/**
	 * Separators for the yyyy-mm-dd and hh:mm:ss strings built below. "-0" replaces "-" when the
	 * following number is below 10, which is how single-digit months and days get their leading
	 * zero.
	 */
	public static String DATESEP = "-", DATESEPZERO = "-0", TIMESEP = ":", TIMEZeroAppender = "0";
	

	/**
	 * Serializes the model as abbreviated RDF/XML in UTF-8 and hands the bytes to the byte-array
	 * overload. The caller's contentType is sent unchanged, whatever the serialization.
	 */
	public static String writeRMResource( IInternalHttpServiceExecutionContext context,
											Model resourceModel, 
											String contentType, 
											String slug, 
											Service service,
											Map<String, String> headers){
	
		RDFWriter rdfWriter = resourceModel.getWriter("RDF/XML-ABBREV");
		
		byte[] modelOut = RDFWriterUtil.serializeModelToUTF8(rdfWriter, resourceModel,"RDF/XML-ABBREV");
		return writeRMResource(context, modelOut, contentType, slug, 
												service, headers);
	}
	
	/**
	 * Posts the bytes as a new resource of the given service and returns the URL of the created
	 * resource. Types, Resources, Projects and Links are handled in process: a synthetic POST
	 * addressed to the service's front-side URL is run through that service's doPostInternal, and
	 * the new URL is read from the Location header of the local response object. Folders and
	 * ReqProMigration go straight to storage through doPost. Every failure, an unknown service
	 * included, is logged and rethrown as TransformationTaskException. headers must be non-null
	 * because its keys are iterated.
	 */
	public static String writeRMResource( 	IInternalHttpServiceExecutionContext context,
														byte[] resourceBytes, 
														String contentType, 
														String slug, 
														Service service,
														Map<String, String> headers){
		String location = null;
		
		try {
			IInternalServiceProvider serviceProvider = Activator.getInstance();
			
			// The OAuth token of the incoming request, if there is one, is copied onto the
			// synthetic request so the handler runs with the caller's authorization. Any other
			// object under that parameter is ignored, and null is set instead.
			Object object = context.getRequest().getParams().getParameter("accessToken");
			OAuthAccessToken accessToken = null;
			if(object instanceof OAuthAccessToken){
				accessToken = (OAuthAccessToken)object;
			}
			
			// Starts as the front-side collection URL, the base URL plus "/" plus the service
			// name. Every branch that completes replaces it with the created resource's URL.
			location = Config.getInstance().getRDMFrontSideURL() + "/" + service.getName();
			// The entity reads from a fresh in-memory stream with the exact byte count as its
			// length.
			HttpEntity httpEntity = new InputStreamEntity( new ByteArrayInputStream(resourceBytes), resourceBytes.length);
			BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST", location);
			httpRequest.addHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, contentType));

			// adding any pass in headers;
			for (String headerName:headers.keySet()) {
				httpRequest.addHeader(new BasicHeader(headerName, headers.get(headerName)));
			}
			
			httpRequest.setEntity(httpEntity);
	
			// Response object the handler writes into. Its 200 status and reason text are only
			// initial values, and the code below reads only its headers, never its status.
			StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200,
					"Unable to retrieve the requirement XML");
			HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);
			httpRequest.getParams().setParameter("accessToken", accessToken);
			// For the in-process services, the handler's outcome is visible only through
			// httpResponse once doPostInternal returns.
			IInternalHttpServiceExecutionContext tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
			
			switch (service){
				case Types:
					typeService.doPostInternal(tempContext);
					// If the handler set no Location header, getFirstHeader returns null. The
					// resulting NullPointerException is caught below and rewrapped as
					// TransformationTaskException.
					location = httpResponse.getFirstHeader(HttpHeaders.LOCATION).getValue();		
					break;
				case Resources:
					requirementService.doPostInternal(tempContext);
					location = httpResponse.getFirstHeader(HttpHeaders.LOCATION).getValue();		
					break;
				case Projects:
					projServiceInternal.doPostInternal(tempContext);
					location = httpResponse.getFirstHeader(HttpHeaders.LOCATION).getValue();		
					break;
				case Links:
					links20Internal.doPostInternal(tempContext);
					location = httpResponse.getFirstHeader(HttpHeaders.LOCATION).getValue();		
					break;
				case Folders:
					// This adds the Content-Type header to the same request again, but doPost
					// removes every Content-Type header from this request before posting and
					// passes contentType to the client separately.
					httpRequest.addHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, contentType));
					// doPost posts to storage using tempContext's request, so the access token set
					// above and the caller's headers travel with it.
					HttpResponse httpResponse2 = doPost(tempContext, resourceBytes, contentType, slug, Service.Folders, headers);
					//as the folder creation doesn't return the location of the resource being created
					if(httpResponse2.getFirstHeader(HttpHeaders.LOCATION) == null){
						location = httpResponse2.getFirstHeader(HttpHeaders.CONTENT_LOCATION).getValue().split("\\?")[0];
					}else {
						location = httpResponse2.getFirstHeader(HttpHeaders.LOCATION).getValue();
					}
					break;
				case ReqProMigration:
					httpRequest.addHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, contentType));
					HttpResponse httpResponse3 = doPost(tempContext, resourceBytes, contentType, slug, Service.ReqProMigration, headers);
			      	// Same Location and Content-Location fallback as the Folders branch.
			      	if(httpResponse3.getFirstHeader(HttpHeaders.LOCATION) == null){
			      		location = httpResponse3.getFirstHeader(HttpHeaders.CONTENT_LOCATION).getValue().split("\\?")[0];
			      	}else {
			      		location = httpResponse3.getFirstHeader(HttpHeaders.LOCATION).getValue();
			      	}
					break;
				default :
					System.out.println();
					// Thrown inside the try, so the catch below wraps it a second time, with this
					// exception as the cause.
					throw new TransformationTaskException("Unkown service type : "+service, new IllegalStateException());
			}
		} catch (Exception e) {
			// Failures from serialization, the handlers, a missing header or the default branch
			// all end up here. The service is appended to the message to show which post failed.
			logger.error("Exception occurred while creating the RM resource", e);
			throw new TransformationTaskException("Unexpected exception."+e.getMessage() + service ,e);
		}
		return location;
	}
	
	
	/**
	 * Posts the bytes to the storage collection of the service, which is the storage URL plus the
	 * service namespace, using the request held by context. Only 201 Created is accepted; any
	 * other status raises UnexpectedResponseException. The response is finalized before it is
	 * returned, and writeRMResource reads only its headers.
	 */
	private  static HttpResponse doPost(IInternalHttpServiceExecutionContext context,
										byte[] resourceBytes, String contentType, String slug, Service service, Map<String, String> customHeaders ) throws Exception {
		
		String requestURI;
		
		HttpRequest frontingServerRequest = context.getRequest();
		// Every Content-Type header on the shared request is removed first, including those added
		// by writeRMResource. The content type reaches postResource only as its own argument.
		frontingServerRequest.removeHeaders(HttpHeaders.CONTENT_TYPE);
		
		// Unlike the header loop in writeRMResource, this loop tolerates a null header map.
		if (null != customHeaders){
			for(String header : customHeaders.keySet()){
				frontingServerRequest.addHeader(header, customHeaders.get(header));
			}	
		}
		
		requestURI  = RequestUtils.getRequestURI(frontingServerRequest);
		
		if(requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		if (!requestURI.endsWith("/")){
			requestURI += "/";
		}
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		String storageUrl = Config.getInstance().getJFSStorageUrl()+ service.getNamespace();
		
		// The fronting request supplies the remaining headers, including the custom ones added
		// above, to the storage call.
		HttpResponse jfsStorageResponse = httpClient.postResource(storageUrl, resourceBytes, resourceBytes.length, contentType, slug, frontingServerRequest);
	        
		try {
            // Only 201 Created means the post was successful
            if ( HttpStatus.SC_CREATED != jfsStorageResponse.getStatusLine().getStatusCode() ) {
                throw new UnexpectedResponseException(jfsStorageResponse);
            }  
            jfsStorageResponse.getFirstHeader(HttpHeaders.LOCATION);
        }
        finally {
        	// Runs whether or not the status check throws, so the response is finalized on both
        	// paths before it is returned.
        	HttpResponseUtil.finalize(jfsStorageResponse);
        }	
        return jfsStorageResponse;
	}
	
	
	/**
	 * PUTs bytes to an absolute storage URL with the pre-authorized client, and any status other
	 * than 200 OK becomes UnexpectedResponseException. The read-modify-write methods below rely on
	 * this to stop when the server rejects their If-Match precondition. The response is finalized
	 * on both paths and nothing is returned.
	 */
	public static void doPutWithPreAuth(byte[] resourceBytes, String contentType, String storageUrl, Map<String, String> customHeaders) throws Exception {
	    IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.PUT, storageUrl, customHeaders);
	    // The pre-authorized service is cast to the plain wrapper interface to reach putResource.
	    IHttpClientWrapperService httpClient = (IHttpClientWrapperService) context.getService(IPreAuthorizedHttpClientWrapperService.class);
	    HttpResponse jfsStorageResponse = httpClient.putResource(storageUrl, resourceBytes, resourceBytes.length, contentType, context.getRequest());
	    try {

	       if ( HttpStatus.SC_OK != jfsStorageResponse.getStatusLine().getStatusCode() ) {
	            throw new UnexpectedResponseException(jfsStorageResponse);
	        }  
	    }
	    finally {
	        HttpResponseUtil.finalize(jfsStorageResponse);
	    }
	}
	
	/**
	 * POSTs to a storage collection with a slug through the pre-authorized client and requires 201
	 * Created. The response is finalized before it is returned, so callers use it only for its
	 * status line and headers.
	 */
	public static HttpResponse doPostWithPreAuth(byte[] resourceBytes, String contentType, String storageUrl, 
							String slug, Map<String, String> customHeaders) throws Exception {
	    IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.POST, storageUrl, customHeaders);
	    IHttpClientWrapperService httpClient = (IHttpClientWrapperService) context.getService(IPreAuthorizedHttpClientWrapperService.class);
	    HttpResponse jfsStorageResponse = httpClient.postResource(storageUrl, resourceBytes, resourceBytes.length, contentType, slug, context.getRequest());
	    
	    try {

	       if ( HttpStatus.SC_CREATED != jfsStorageResponse.getStatusLine().getStatusCode() ) {
	            throw new UnexpectedResponseException(jfsStorageResponse);
	        }  
	    }
	    finally {
	        HttpResponseUtil.finalize(jfsStorageResponse);
	    }
	    return jfsStorageResponse;
	}
	
	/**
	 * Returns the response without finalizing it and without checking its status. The caller must
	 * inspect the status and call HttpResponseUtil.finalize, as each read-modify-write method
	 * below does in its finally block.
	 */
	public static HttpResponse doGetWithPreAuth(String url, Map<String, String> headers) throws Exception {
	    IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.GET, url, headers);
	    IPreAuthorizedHttpClientWrapperService idaClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
	    return idaClient.getResource(url, context.getRequest());
	}
	
	/**
	 * Same contract as doGetWithPreAuth, but for HEAD: the caller checks the status and finalizes
	 * the response.
	 */
	public static HttpResponse doHeadWithPreAuth(String url, Map<String, String> headers) throws Exception {
	    IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.HEAD, url, headers);
	    IPreAuthorizedHttpClientWrapperService idaClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
	    return idaClient.headResource(url, context.getRequest());
	}
	
	/**
	 * Builds an execution context around a new request with the given method, URL and headers,
	 * plus a response preset to 200 OK. Unlike the context in writeRMResource, it uses the
	 * four-argument constructor with true. The pre-auth helpers above obtain their pre-authorized
	 * client from this context.
	 */
	public static IInternalHttpServiceExecutionContext getPreAuthContext(HttpConstants.HttpMethod method, String storageUrl, Map<String, String> headers) {
        HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK"));
        HttpRequest request = new BasicHttpRequest(method.toString(), storageUrl);
        // A null map is replaced with an empty one, so callers may pass null.
        if(headers == null)
        	headers = new HashMap<String, String>();
        for (String headerName : headers.keySet()) {
            request.addHeader(new BasicHeader(headerName, headers.get(headerName))); //$NON-NLS-1$
        }
        return new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
    }
	
	/**
	 * GET context that also stores the URL's query parameters on the request, for code that reads
	 * parameters from the parameter map rather than from the URL.
	 */
	public static IInternalHttpServiceExecutionContext getPreAuthContextForGET(String storageUrl, Map<String, String> headers) {
        IInternalHttpServiceExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.GET, storageUrl, headers);
        // expose the query parameters of the URL as the request parameter map
        Map<String, String[]> uriParams = RequestUtils.getQueryParameterMapFromUrl(storageUrl);
        // The key must match exactly the name that readers of the request parameter map look up.
        context.getRequest().getParams().setParameter("com.ibm.team.jfs.request.parameter.map", uriParams); //$NON-NLS-1$
        return context;
    }	
	
	/**
	 * Records reqProProjGuid, projUrl and reqproProjName in the single shared
	 * ReqProMigratedProjects resource, and creates that resource on first use. The class lock is
	 * held for the whole GET, build and write, so two migrations in this process cannot overwrite
	 * each other's entries. A writer in another process is caught by the If-Match ETag instead.
	 */
	public static synchronized void updateProjectMappings(String reqProProjGuid, String projUrl, String reqproProjName) throws Exception{
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
									RRCConstants.Service.ReqProMigration.getNamespace();
		// Front-side URL of the mappings resource. It is passed to the builder and used as the
		// base URI for parsing, while storageUrl is where the bytes are actually read and written.
		String mapResUrl = Config.getInstance().getRDMFrontSideURL() +
										RRCConstants.Service.ReqProMigration.getName() + "/" +
											"ReqProMigratedProjects";
		HttpResponse projMappingResourceResp = doGetWithPreAuth(storageUrl+"/"+"ReqProMigratedProjects", new HashMap<String, String>());
		
		try{
			MigrationMappingsResourceBuilder mapResourceHandler = new MigrationMappingsResourceBuilder();
			
			// Only 404 takes the create path. Every other status, error statuses included, is
			// treated as an existing resource whose body is parsed.
			if(projMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
				logger.debug("Seems like the project mappings resource doesn't exist yet, we need to  one");
				byte[] buildReqProMigrationMappingsModel = mapResourceHandler.buildReqProMigrationMappingsModel(reqProProjGuid, projUrl, reqproProjName, mapResUrl);
				// The slug is the same name the GET above appends to the storage URL, and the POST
				// targets the collection itself.
				doPostWithPreAuth(buildReqProMigrationMappingsModel, HttpContentTypes.RdfXml.getMimeType(), 
						storageUrl, "ReqProMigratedProjects", new HashMap<String, String>());
				logger.debug("done saving the project mapping");
				
			}else {  // we need to update the project mappings resource, not create a new one
				Model projectMappingsResourceModel = RRS30.createModel();
				InputStream contentStream = projMappingResourceResp.getEntity().getContent();
				Map<String, String> customHeaders = new HashMap<String, String>();
				// The ETag of the version just read becomes If-Match on the PUT, so the write is
				// refused if the resource changed in between.
				customHeaders.put(HttpHeaders.IF_MATCH, projMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource to add any new mapping 
				projectMappingsResourceModel.read(contentStream,mapResUrl); 
				
				byte[] updateModel = mapResourceHandler.updateModel(reqProProjGuid, projUrl, reqproProjName, mapResUrl,projectMappingsResourceModel);
				
				// The PUT addresses the resource itself, whereas the create path posts to the
				// collection.
				storageUrl = storageUrl + "/"+"ReqProMigratedProjects";
				doPutWithPreAuth(updateModel, HttpContentTypes.RdfXml.getMimeType(), 
										storageUrl, customHeaders);
			}			
		}finally{
			// Finalizes the GET response on every path, including 404 and any exception from
			// parsing, building or the PUT.
			HttpResponseUtil.finalize(projMappingResourceResp);
		}
	}
	
	/**
	 * Creates the CQ integration mappings resource only when the project has CQ integration
	 * attribute definitions. With an empty list nothing is posted, so a later
	 * addCQIntMappingsForReq for this project takes its 404 branch.
	 */
	public static void createResourceForUnresolvedCQInt(ReqProProjectMigrationResults migratedData) throws Exception{
		if(migratedData.getCqIntAttrsList().size() == 0){
			logger.debug("This project doesn't have any CQ integration attribute definitions");
			return;
		}
		createCQIntMappingsResource(migratedData);		
	}
	
	/**
	 * Removes the entry for projUrl from the shared mappings resource, using the same locked GET
	 * and conditional PUT cycle as updateProjectMappings. Only a 200 response leads to an update;
	 * a 404 or any other status leaves storage untouched and returns without error.
	 */
	public static synchronized void removeProjectMapping(String projUrl) throws Exception{
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
								RRCConstants.Service.ReqProMigration.getNamespace();
		String mapResUrl = Config.getInstance().getRDMFrontSideURL() +
									RRCConstants.Service.ReqProMigration.getName() + "/" +
										"ReqProMigratedProjects";
		HttpResponse projMappingResourceResp = doGetWithPreAuth(storageUrl+"/"+"ReqProMigratedProjects", new HashMap<String, String>());
		
		try{
			MigrationMappingsResourceBuilder mapResourceHandler = new MigrationMappingsResourceBuilder();
			
			// Unlike updateProjectMappings, this tests for 200 explicitly, so error statuses are
			// never parsed here.
			if(projMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				Model projectMappingsResourceModel = RRS30.createModel();
				InputStream contentStream = projMappingResourceResp.getEntity().getContent();
				Map<String, String> customHeaders = new HashMap<String, String>();
				customHeaders.put(HttpHeaders.IF_MATCH, projMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource to remove the mapping 
				projectMappingsResourceModel.read(contentStream,mapResUrl); 
				
				byte[] updateModel = mapResourceHandler.removeEntryFromModel(projUrl, mapResUrl,projectMappingsResourceModel);
				
				storageUrl = storageUrl + "/"+"ReqProMigratedProjects";
				doPutWithPreAuth(updateModel, HttpContentTypes.RdfXml.getMimeType(), 
										storageUrl, customHeaders);
			}			
		}finally{
			HttpResponseUtil.finalize(projMappingResourceResp);
		}
	}
	
	/**
	 * Creates the project's error log resource first and stores its URL in migrationData. It then
	 * posts a new status resource named after the project id plus "_Status" and returns that
	 * resource's front-side URL. A failed status post is logged and turns into a null return
	 * instead of an exception, so callers must check for null. A failed log creation likewise
	 * leaves a null error log URL in migrationData.
	 */
	public static synchronized String createStatusResource(String statusMsg, String remainingPackages,
																ReqProProjectMigrationResults migrationData) throws Exception{
		
		String projId = getLastPathSegment(migrationData.getProjUrl());
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
								RRCConstants.Service.ReqProMigration.getNamespace();
		// Front-side URL of the status resource. The post below uses the same projId + "_Status"
		// string as its slug, and updateProjectMigrationStatus later recovers that id as the last
		// path segment of this URL.
		String statusResUrl = Config.getInstance().getRDMFrontSideURL()+ "/" + 
										RRCConstants.Service.ReqProMigration.getName() + "/" +
											projId + "_Status";
		
		//create the log resource
		String createLogResource = MigrationTasksUtil.createLogResource(migrationData);
		migrationData.setErrorLogUrl(createLogResource);
		logger.debug("Error log url is " + createLogResource);
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			// Every post of a per-project resource sends the project URL in this owning-context
			// header.
			customHeaders.put("net.galbenia.jfs.owning-context", migrationData.getProjUrl());
			
			MigrationLogResourceBuilder logResourceHandler = new MigrationLogResourceBuilder();
			logger.debug("Seems like the project migration status log resource doesn't exist yet, we need to create one");
			byte[] buildReqProMigrationMappingsModel = logResourceHandler.buildReqProMigrationStatusModel(statusMsg, statusResUrl, migrationData);
			doPostWithPreAuth(buildReqProMigrationMappingsModel, HttpContentTypes.RdfXml.getMimeType(), 
					storageUrl, projId + "_Status", customHeaders);
			logger.debug("done creating the resource  for project migration status");
						
			return statusResUrl;
		}catch(Exception ex){
			logger.error("Error occurred while creating the status resource, migration can't be continued", ex);
		}
		return null;
	}	
	
	/**
	 * Builds the migration artifact and adds docContent as primary text typed with XMLLiteralType.
	 * createReqproMigrationDoc adds the same content without that type. If the primary-text
	 * attribute cannot be added, the error is logged and the artifact is posted without it.
	 * Returns the new requirement's URL.
	 */
	public static String createReqproStatusDoc(IInternalHttpServiceExecutionContext context, String docName, String docDesc, String docContent, ReqProProjectMigrationResults migratedData) throws Exception {

		Artifact artifact = createReqproMigrationArtifact(context,docName,docDesc,docContent,migratedData);

		try {
			Resource primaryTextDef = context.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText,context);
			artifact.addAttrVal(new Attribute(primaryTextDef.getURI(), docContent, XMLLiteralType.theXMLLiteralType, Attribute.Type.LITERAL));
        } catch(Exception e) {
			logger.error("Error occured trying to add richtext to the ReqPro status document",e);
        }
		return postArtifact(context, artifact, migratedData.getProjUrl());
	}
	
	/**
	 * Same flow as createReqproStatusDoc, except that the content goes in through the two-argument
	 * Attribute constructor, without the XML literal type.
	 */
	public static String createReqproMigrationDoc(IInternalHttpServiceExecutionContext context, String docName, String docDesc, String docContent, ReqProProjectMigrationResults migratedData) throws Exception {

		Artifact artifact = createReqproMigrationArtifact(context,docName,docDesc,docContent,migratedData);

		try {
			Resource primaryTextDef = context.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, context);
			artifact.addAttrVal(new Attribute(primaryTextDef.getURI(), docContent));
        } catch(Exception e) {
			logger.error("Error occured trying to add richtext to the ReqPro status document",e);
        }

		
		return postArtifact(context, artifact, migratedData.getProjUrl());
	}

	/**
	 * Starts an artifact of the project's migration docs type with a title, a description and the
	 * Text artifact format. docContent is not set here; both callers add it afterwards as primary
	 * text.
	 */
	private static Artifact createReqproMigrationArtifact(IInternalHttpServiceExecutionContext context, String docName, String docDesc, String docContent, ReqProProjectMigrationResults migratedData) throws Exception{
		// The owning context is initialized before the project type system is read from the same
		// context.
		context.initializeOwningContext();
		IProjectTypeSystem projectTypeSystem = context.getProjectTypeSystem();	
		Artifact artifact = new Artifact();		
		
		String typeURi = migratedData.getReqproMigrationDocsType();
		artifact.addOfType(typeURi);
		
		Resource artifactFormatDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat,context);
		Resource dcTitleDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
		Resource dcDescriptionDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context);
		Resource artifactFormat = projectTypeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, context);
		artifact.addAttrVal(new Attribute(dcTitleDef.getURI(), docName));
		// Of the three values, only the format is added with Attribute.Type.RESOURCE, since it
		// points at the Text format resource by URI.
		artifact.addAttrVal(new Attribute(artifactFormatDef.getURI(), artifactFormat.getURI(), Attribute.Type.RESOURCE));
		artifact.addAttrVal(new Attribute(dcDescriptionDef.getURI(), docDesc));
		
		return artifact;
	}
	
	/**
	 * Serializes the artifact with the requirements update writer and runs a
	 * RequirementPostRequest command against the Resources service for the original caller. It
	 * then files the new requirement under the project's root folder and returns the Location of
	 * the created requirement. Any status other than 201 Created raises RRSException before folder
	 * placement.
	 */
	@SuppressWarnings("deprecation")
	private static String postArtifact(IInternalHttpServiceExecutionContext context, Artifact artifact, String projectUrl) throws Exception {
		
		//Post the requirement
		Model reqModel = artifact.getModel();
		byte[] contentBytes = RDFWriterUtil.serializeModelToUTF8(RRMRequirements.getUpdateWriter(reqModel), reqModel, null);
		Map<String, String> headers = new HashMap<String, String>();		
		headers.put("net.galbenia.jfs.owning-context", projectUrl);
		// We need to create the context for the command
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		// The command context takes the access token and correlation id from the original request,
		// so the command carries the caller's authorization and correlation id.
		IInternalHttpServiceExecutionContext commandContext = 
							internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, contentBytes, HttpContentTypes.RdfXml.getMimeType(),  headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));	
		// and now we can create the command itself
		IRRSServiceCommand req = RequirementPostRequest.create(commandContext);
		// Once call() returns, the outcome is read only from commandContext's response.
		req.call();
				
		HttpResponse response = commandContext.getResponse();
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
            throw new RRSException("Failed to create ReqPro status document"); //$NON-NLS-1$
        }
		Header locationHeader = response.getFirstHeader(HttpHeaders.LOCATION);
        String requirementLocation = locationHeader.getValue();
        // Folder placement happens only after a successful create, under the root folder of
        // projectUrl. An exception here propagates even though the requirement has already been
        // created.
        String rootFolder = commandContext.getService(IFolderHelper.class).getRootFolder(projectUrl, commandContext);
        BookmarkUtil.updateParent(requirementLocation, rootFolder, commandContext, new ProjectContext(projectUrl));
        return requirementLocation;
	}
	
	/**
	 * Creates the object type for the migration documents. It declares title, description, primary
	 * text and artifact format attributes plus five system attributes, sets a default format and
	 * keeps the type out of the creation menu. The type is posted through
	 * ReqProReqTypeMigrationTask.postType in a command context made for the caller, and the
	 * Location of the new type is returned. A status other than 201 raises
	 * TransformationTaskException, and the response is finalized either way.
	 */
	public static String createReqProMigrationDocsObjType(ReqProProjectMigrationResults migratedData, String title, 
									String desc, String format, IInternalHttpServiceExecutionContext context) throws Exception{
		
	    logger.debug("Attempting to create a Reqpro migration type");
	    
		ObjectType objectType = new ObjectType();

		objectType.setTitle(title);

		objectType.setDescription(desc);

		objectType.setIdentifier("");

		objectType.addHasAttributes(migratedData.getPredefTypeUrlForTitle());

		objectType.addHasAttributes(migratedData.getPredefTypeUrlForDescription());

		objectType.addHasAttributes(migratedData.getUrlForPrimaryText());


		objectType.addHasAttributes(migratedData.getUrlForArtifactFormatAttrDef());
		// The default format is plain concatenation with no separator added, e.g. a type URL "X"
		// and format "Y" give "XY".
		objectType.setDefaultFormat(migratedData.getUrlForArtifactFormatAttrType()+format);

		objectType.addHasSystemAttributes( migratedData.getUrlForContributor());

		objectType.addHasSystemAttributes(migratedData.getUrlForCreatedOn());

		objectType.addHasSystemAttributes(migratedData.getUrlForCreator());

		objectType.addHasSystemAttributes(migratedData.getUrlForModifiedOn());

		objectType.addHasSystemAttributes(migratedData.getUrlForIdentifier());
		objectType.setInCreationMenu("false");

		Model reqTypeModel = objectType.getModel();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", migratedData.getProjUrl());
		String empty = "";

		// We need to create the context for the command
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		// The command context is created with an empty body; the type model reaches the server
		// through postType instead.
		IInternalHttpServiceExecutionContext commandContext = 
				            internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, empty.getBytes(), HttpContentTypes.RdfXml.getMimeType(), headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		// Only the command context and migratedData are supplied, with the other three arguments
		// null; of this task, only postType is used here.
		ReqProReqTypeMigrationTask reqProReqTypeMigrationTask = new ReqProReqTypeMigrationTask(commandContext, null, null, null, migratedData);
		HttpResponse postTypeResp = reqProReqTypeMigrationTask.postType(reqTypeModel);
		String location = null;
		try {
			if(HttpStatus.SC_CREATED != postTypeResp.getStatusLine().getStatusCode()) {
			    logger.debug("Exception occurred while creating the object type for RequisitePro requirement type: "+	postTypeResp.getStatusLine());
				throw new TransformationTaskException("Exception occurred while creating the object type for RequisitePro requirement type: ", new Exception(postTypeResp.getStatusLine().toString()));
			}	
			location = postTypeResp.getFirstHeader(HttpHeaders.LOCATION).getValue();
		} finally {
			HttpResponseUtil.finalize(postTypeResp);
		}
		logger.debug("Created the reqpro migration object type: " + location);
		return location;
	}
	
	/**
	 * Posts a new error log resource named projId + "_ErrorLog" under the ReqProMigration storage
	 * namespace. Returns its front-side URL, or null after logging if the post fails. The error,
	 * warning and informational update methods later derive the storage id from this URL's last
	 * segment.
	 */
	private static synchronized String createLogResource(ReqProProjectMigrationResults migrationData) throws Exception{
		
		String projId = getLastPathSegment(migrationData.getProjUrl());
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
								RRCConstants.Service.ReqProMigration.getNamespace();
		String logResUrl = Config.getInstance().getRDMFrontSideURL()+ "/" + 
										RRCConstants.Service.ReqProMigration.getName() + "/" +
											projId + "_ErrorLog";
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", migrationData.getProjUrl());
			
			MigrationLogResourceBuilder logResourceHandler = new MigrationLogResourceBuilder();
			logger.debug("Seems like the project migration status log resource doesn't exist yet, we need to create one");
			// The builder receives the front-side log URL and the project URL. No GET is made
			// first, so this always attempts a create.
			byte[] buildReqProMigrationMappingsModel = logResourceHandler.buildReqProMigrationLogModel(logResUrl, migrationData.getProjUrl());
			doPostWithPreAuth(buildReqProMigrationMappingsModel, HttpContentTypes.RdfXml.getMimeType(), 
					storageUrl, projId + "_ErrorLog", customHeaders);
			logger.debug("done creating the resource  for project migration status");
						
			return logResUrl;
		}catch(Exception ex){
			logger.error("Error occurred while creating the status resource, migration can't be continued", ex);
		}
		return null;
	}
	
	/**
	 * The resource is posted with the slug _CQIntMappings, and the URL returned is built with the
	 * same _CQIntMappings suffix.
	 */
	private static synchronized String createCQIntMappingsResource(ReqProProjectMigrationResults migrationData) throws Exception{
		
		String projId = getLastPathSegment(migrationData.getProjUrl());
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
								RRCConstants.Service.ReqProMigration.getNamespace();
	
		// Same naming scheme as createLogResource, with the suffix "_CQIntMappings". The slug
		// passed to the post below is the same string.
		String cqIntMappingsResUrl = Config.getInstance().getRDMFrontSideURL()+ "/" + 
									RRCConstants.Service.ReqProMigration.getName() + "/" +
										projId + "_CQIntMappings";
		
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", migrationData.getProjUrl());
			
			CQIntMappingsResourceBuilder cqIntMapsResBuilder = new CQIntMappingsResourceBuilder();
			logger.debug("Creating the CQ int mappings resource");
			// The builder receives every CQ integration attribute definition collected for the
			// project.
			byte[] cqIntMappingsModel = cqIntMapsResBuilder.buildCQIntResourceModel(
							cqIntMappingsResUrl, 
							 migrationData.getCqIntAttrsList());
			
			doPostWithPreAuth(cqIntMappingsModel, HttpContentTypes.RdfXml.getMimeType(), 
					storageUrl, 
					projId + "_CQIntMappings", customHeaders);
			logger.debug("done creating the resource  CQ int mappings resource" + cqIntMappingsResUrl);
						
			return cqIntMappingsResUrl;
		}catch(Exception ex){
			logger.error("Error occurred while creating the status resource, migration can't be continued", ex);
		}
		return null;
	}
	
	/**
	 * Adds the CQ integration field values of one requirement to the project's existing
	 * _CQIntMappings resource, through a locked GET, merge and conditional PUT cycle. The resource
	 * must have been created by createResourceForUnresolvedCQInt; a 404 raises
	 * TransformationTaskException. The method always returns null.
	 */
	public static synchronized String addCQIntMappingsForReq(String reqUrl, List<FieldValue> reqCQIntVals, 
						ReqProProjectMigrationResults migrationData) throws Exception{
		String projId = getLastPathSegment(migrationData.getProjUrl());
		
		
		String resId = projId + "_CQIntMappings";
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
										RRCConstants.Service.ReqProMigration.getNamespace();
	
		String cqIntMappingsResUrl = Config.getInstance().getRDMFrontSideURL()+ "/" + 
										RRCConstants.Service.ReqProMigration.getName() + "/" +
											resId;
		 // From here storageUrl points at the resource itself, so the GET and the PUT below both
		 // address it directly.
		 storageUrl = storageUrl + "/"+ resId;
		HttpResponse cqIntMappingResourceResp = doGetWithPreAuth(storageUrl, new HashMap<String, String>());
	
		String projUrl = migrationData.getProjUrl();
		
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", projUrl);
			
			
			// the resource doesn't exist , so we cannot update it
			if(cqIntMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
				logger.error("Seems like the CQ integration mapping resource doesn't exist yet");
				throw new TransformationTaskException("CQ Intgration mapping resource doesn't exist yet", new Exception("CQ Intgration mapping resource must be created before trying to update it"));
					
			}else {  
				Model cqIntMappingsResourceModel = RRS30.createModel();
				InputStream contentStream = cqIntMappingResourceResp.getEntity().getContent();
				// The owning-context header and this If-Match travel together on the PUT.
				customHeaders.put(HttpHeaders.IF_MATCH, cqIntMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource 
				cqIntMappingsResourceModel.read(contentStream, cqIntMappingsResUrl);
				
				CQIntMappingsResourceBuilder cqIntMapsResBuilder = new CQIntMappingsResourceBuilder();
				logger.debug("Creating the CQ int mappings resource");
				byte[] cqIntMappingsModel = cqIntMapsResBuilder.addCqIntAttrVals(
							cqIntMappingsResUrl, cqIntMappingsResourceModel,
								reqUrl, reqCQIntVals);
				
				doPutWithPreAuth(cqIntMappingsModel, HttpContentTypes.RdfXml.getMimeType(), storageUrl, customHeaders);
			}			
		}finally{
			HttpResponseUtil.finalize(cqIntMappingResourceResp);
		}
		
		return null;
	}
	
		
	
	/**
	 * Rewrites the status resource with a new status, message and remaining-package text. The
	 * storage id is the last segment of migratedData's status URL, so that URL must end in the id
	 * the resource was posted with, as the URL returned by createStatusResource does. A 404 raises
	 * TransformationTaskException, and the PUT is conditional on the ETag of the version read.
	 */
	public static synchronized void updateProjectMigrationStatus(ReqProProjectMigrationResults migratedData,
			MigrationStatus status, String statusMsg, String remainingPackages) throws Exception{
	
		String statusResourceUrl = migratedData.getStatusUrl();
		String projUrl = migratedData.getProjUrl();
		// A null status URL makes getLastPathSegment throw NullPointerException before any request
		// is sent.
		String statusResId = getLastPathSegment(statusResourceUrl);
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
										RRCConstants.Service.ReqProMigration.getNamespace();
	
		storageUrl = storageUrl + "/"+ statusResId;
		HttpResponse projMappingResourceResp = doGetWithPreAuth(storageUrl, new HashMap<String, String>());
		
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", projUrl);
			
			MigrationLogResourceBuilder logResourceHandler = new MigrationLogResourceBuilder();
			
			// the status resource doesn't exist , so we cannot update it
			if(projMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
				logger.debug("Seems like the project migration status log resource doesn't exist yet, we need to create one");
				throw new TransformationTaskException("Status resource doesn't exist", new Exception("Staus resource must be created before trying to update it"));
					
			}else {  
				Model projectMigrationStatusLogResourceModel = RRS30.createModel();
				InputStream contentStream = projMappingResourceResp.getEntity().getContent();
				customHeaders.put(HttpHeaders.IF_MATCH, projMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource to update the status 
				projectMigrationStatusLogResourceModel.read(contentStream,statusResourceUrl); 
				
				byte[] updateModel = logResourceHandler.updateModelWithStatus(
						projectMigrationStatusLogResourceModel, status, 
						statusMsg,remainingPackages, statusResourceUrl);
				
				doPutWithPreAuth(updateModel, HttpContentTypes.RdfXml.getMimeType(), 
																storageUrl, customHeaders);
			}			
		}finally{
			HttpResponseUtil.finalize(projMappingResourceResp);
		}
	}
	
	/**
	 * Appends an error entry to the project's error log resource and records it in the in-memory
	 * summary. The summary is updated before any network call, so it keeps the error even if the
	 * log update then throws. exception and fatalError go only to the log builder.
	 */
	public static synchronized void updateProjectMigrationStatusError(ReqProProjectMigrationResults migratedData,
									String resID, String pkgGuid, String errorMsg, Throwable exception,
									boolean fatalError) throws Exception{
		
		// The summary receives errorMsg as passed, null included; the empty-string substitution
		// below affects only the log entry.
		migratedData.getSummary().addError(resID, pkgGuid, errorMsg);
		
		String logResourceUrl = migratedData.getErrorLogUrl();
		String projUrl = migratedData.getProjUrl();
		String logResId = getLastPathSegment(logResourceUrl);
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
											RRCConstants.Service.ReqProMigration.getNamespace();
		
		
		storageUrl = storageUrl + "/"+logResId;
		HttpResponse projMappingResourceResp = doGetWithPreAuth(storageUrl, new HashMap<String, String>());
		if (errorMsg == null) errorMsg = "";
		
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", projUrl);
			
			MigrationLogResourceBuilder logResourceHandler = new MigrationLogResourceBuilder();

			
			// the log resource doesn't exist , so we cannot update it
			if(projMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
				logger.debug("Seems like the project migration status log resource doesn't exist yet, we need to create one");
				throw new TransformationTaskException("Migration error log resource doesn't exist", new Exception("Error log resource must be created before trying to update it"));
								
			}else {  
				Model projectMigrationStatusLogResourceModel = RRS30.createModel();
				InputStream contentStream = projMappingResourceResp.getEntity().getContent();
				customHeaders.put(HttpHeaders.IF_MATCH, projMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource to add the new entry 
				projectMigrationStatusLogResourceModel.read(contentStream,logResourceUrl); 
				
				byte[] updateModel = logResourceHandler.updateModelWithError(
						projectMigrationStatusLogResourceModel, logResourceUrl, 
								projUrl, resID, pkgGuid, errorMsg,
								 exception, fatalError);
				
				doPutWithPreAuth(updateModel, HttpContentTypes.RdfXml.getMimeType(),
						 storageUrl, customHeaders);
			}			
		}finally{
			HttpResponseUtil.finalize(projMappingResourceResp);
		}
	}
	
	/**
	 * Same cycle as updateProjectMigrationStatusError, for a warning entry: summary first, then
	 * GET, then merge through updateModelWithWarning, then a conditional PUT. A null warning
	 * becomes "" only for the log.
	 */
	public static synchronized void updateProjectMigrationStatusWarning(ReqProProjectMigrationResults migratedData,
																String resID, String pkgGuid, String warningMsg) throws Exception{
		
		migratedData.getSummary().addWarning(resID, pkgGuid, warningMsg);
		
		String logResourceUrl = migratedData.getErrorLogUrl();
		String projUrl = migratedData.getProjUrl();
		String logResId = getLastPathSegment(logResourceUrl);
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
										RRCConstants.Service.ReqProMigration.getNamespace();
	
		storageUrl = storageUrl + "/" + logResId;
		HttpResponse projMappingResourceResp = doGetWithPreAuth(storageUrl, new HashMap<String, String>());
		if (warningMsg == null) warningMsg = "";
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", projUrl);
			
			MigrationLogResourceBuilder logResourceHandler = new MigrationLogResourceBuilder();

			// the log resource doesn't exist , so we cannot update it
			if(projMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
				logger.debug("Seems like the project migration status log resource doesn't exist yet, we need to create one");
				throw new TransformationTaskException("Migration error log resource doesn't exist", new Exception("Error log resource must be created before trying to update it"));
								
			}else {  
				Model projectMigrationStatusLogResourceModel = RRS30.createModel();
				InputStream contentStream = projMappingResourceResp.getEntity().getContent();
				customHeaders.put(HttpHeaders.IF_MATCH, projMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource to add the new entry 
				projectMigrationStatusLogResourceModel.read(contentStream,logResourceUrl); 
				
				byte[] updateModel = logResourceHandler.updateModelWithWarning(
						projectMigrationStatusLogResourceModel, logResourceUrl, 
								projUrl, resID, pkgGuid, warningMsg);
				
				doPutWithPreAuth(updateModel, HttpContentTypes.RdfXml.getMimeType(), 
						storageUrl, customHeaders);
			}			
		}finally{
			HttpResponseUtil.finalize(projMappingResourceResp);
		}
	}
	
	/**
	 * Same cycle again for an informational entry, merged through updateModelWithInformational.
	 * The summary receives the message as passed, and a null becomes "" only for the log.
	 */
	public static synchronized void updateProjectMigrationStatusInformational(ReqProProjectMigrationResults migratedData,
																String resID, String pkgGuid, String informationalMsg) throws Exception{
		
		migratedData.getSummary().addInfo(resID, pkgGuid, informationalMsg);
		
		String logResourceUrl = migratedData.getErrorLogUrl();
		String projUrl = migratedData.getProjUrl();
		String logResId = getLastPathSegment(logResourceUrl);
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() +
										RRCConstants.Service.ReqProMigration.getNamespace();
	
		storageUrl = storageUrl + "/" + logResId;

		HttpResponse projMappingResourceResp = doGetWithPreAuth(storageUrl, new HashMap<String, String>());
		if (informationalMsg == null) informationalMsg = "";
		try{
			Map<String, String> customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", projUrl);
			
			MigrationLogResourceBuilder logResourceHandler = new MigrationLogResourceBuilder();
			// the log resource doesn't exist , so we cannot update it
			if(projMappingResourceResp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
				logger.debug("Seems like the project migration status log resource doesn't exist yet, we need to create one");
				throw new TransformationTaskException("Migration error log resource doesn't exist", new Exception("Error log resource must be created before trying to update it"));
								
			}else {  
				Model projectMigrationStatusLogResourceModel = RRS30.createModel();
				InputStream contentStream = projMappingResourceResp.getEntity().getContent();
				customHeaders.put(HttpHeaders.IF_MATCH, projMappingResourceResp.getFirstHeader(HttpHeaders.ETAG).getValue());
				//We need to read all the contents of the resource to add the new entry 
				projectMigrationStatusLogResourceModel.read(contentStream,logResourceUrl); 
				
				byte[] updateModel = logResourceHandler.updateModelWithInformational(
						projectMigrationStatusLogResourceModel, logResourceUrl, 
								projUrl, resID, pkgGuid, informationalMsg);
				
				doPutWithPreAuth(updateModel, HttpContentTypes.RdfXml.getMimeType(), 
						storageUrl, customHeaders);
			}			
		}finally{
			HttpResponseUtil.finalize(projMappingResourceResp);
		}
	}
	
	/**
	 * Returns the SHA-1 digest of the key as 40 lowercase hex characters, two per byte. Each byte
	 * is masked with 0xFF so negative bytes print as two digits, e.g. -1 gives "ff". Single-digit
	 * results are zero-padded, e.g. 10 gives "0a". The key is encoded with the platform default
	 * charset, and null or empty keys are rejected.
	 */
	public static String hash(String key) {
	    if ( key == null || key.length() == 0 ) {
	        throw new IllegalArgumentException( "Key must not be null or empty" ); //$NON-NLS-1$
	    }

	    try {
	        MessageDigest messageDigest = MessageDigest.getInstance( "SHA-1" ); //$NON-NLS-1$
	        messageDigest.reset();
	        byte [] hash = messageDigest.digest( key.getBytes() );
	        StringBuffer hashString = new StringBuffer();
	        for ( int i = 0; i < hash.length; ++i ){
	            String hex = Integer.toHexString( 0xFF & hash[i] );
	            if ( hex.length() == 1 ) {
	                hashString.append("0" + hex);
	            } else {
	                hashString.append(hex);
	            }
	        }
	        return hashString.toString();
	    } catch ( NoSuchAlgorithmException e ) {
	        // Every Java platform must provide SHA-1, so this path is not expected; it is rethrown
	        // unchecked.
	        throw new IllegalStateException( e );
	    }
	}
	
	 public static String getLastPathSegment( String requestURI ) {
	        // drop the query string before taking the last path segment
	        if( requestURI.indexOf("?") > -1){
	        	requestURI = requestURI.substring(0, requestURI.indexOf("?"));
	        }
	        String[] segments = requestURI.split("/"); //$NON-NLS-1$
	        return segments[segments.length - 1];
	    }

	/**
	 * Renders the version history as an XHTML fragment: a div holding an empty paragraph, a
	 * heading, and a bordered five-column table with number, label, date and time, user and
	 * reason. The table has one row per VersionInfo, in list order. Errors are logged rather than
	 * thrown, in which case whatever had been written, possibly nothing, is returned.
	 */
	public static String getRevisionsText(List<VersionInfo> history){
		
		logger.debug("Created the guid mappings document:");
		DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();;
		Writer responseWriter = new PrintWriter(outputStream);
        Result result = new StreamResult(responseWriter);
        Transformer xformer = null;
        // Element ids are "_" plus a counter that starts at the current time in milliseconds and
        // is incremented on each use. With a start value N, the paragraph gets N, the heading N+1
        // and the table N+2, and each row's five cells take the next five numbers. Header cells
        // and rows get no id.
        long id = System.currentTimeMillis();
        try{
        	Document document = db.newDocument();
        	// Only the root element is namespace-qualified; its children are created without a
        	// namespace.
        	Element rootElem = document.createElementNS(XmlNamespaces.XHTML.getURL(), "div");
        	
        	Element headingP = document.createElement("p");
        	headingP.setAttribute("id", "_"+id++);
        	rootElem.appendChild(headingP);
        	
        	Element headingH1 = document.createElement("h1");
        	headingH1.setTextContent(ReqproMigrationMessages.MigrationTasksUtil_0);
        	headingH1.setAttribute("id", "_"+id++);
        	rootElem.appendChild(headingH1);
        	
        	Element table = document.createElement("table");
        	table.setAttribute("id", "_"+id++);
        	table.setAttribute("border", "1");
        	table.setAttribute("cellpadding", "1");
        	table.setAttribute("cellspacing", "1");
        	table.setAttribute("style", "width: 1114px; height: 100px;");
        	rootElem.appendChild(table);
        	
        	Element tableHead = document.createElement("thead");
        	table.appendChild(tableHead);
        	
        	Element tableBody = document.createElement("tbody");
        	table.appendChild(tableBody);
        	
        	Element headRow = document.createElement("tr");
        	tableHead.appendChild(headRow);
        	
        	Element thNum = document.createElement("th");
        	thNum.setAttribute("scope", "col");
        	thNum.setAttribute("style", "width: 70px;");
        	thNum.setTextContent(ReqproMigrationMessages.MigrationTasksUtil_1);
        	headRow.appendChild(thNum);
        	
        	Element thLabel = document.createElement("th");
        	thLabel.setAttribute("scope", "col");
        	thLabel.setAttribute("style", "width: 170px;");
        	thLabel.setTextContent(ReqproMigrationMessages.MigrationTasksUtil_2);
        	headRow.appendChild(thLabel);
        	
        	Element thDate = document.createElement("th");
        	thDate.setAttribute("scope", "col");
        	thDate.setAttribute("style", "width: 185px;");
        	thDate.setTextContent(ReqproMigrationMessages.MigrationTasksUtil_3);
        	headRow.appendChild(thDate);
        	
        	Element thUser = document.createElement("th");
        	thUser.setAttribute("scope", "col");
        	thUser.setAttribute("style", "width: 120px;");
        	thUser.setTextContent(ReqproMigrationMessages.MigrationTasksUtil_5);
        	headRow.appendChild(thUser);
        	
        	Element thChangeDesc = document.createElement("th");
        	thChangeDesc.setAttribute("scope", "col");
        	thChangeDesc.setAttribute("style", "width: 550px;");
        	thChangeDesc.setTextContent(ReqproMigrationMessages.MigrationTasksUtil_4);
        	headRow.appendChild(thChangeDesc);
        	
        	for(VersionInfo reqProVersion: history){
        		Element revRow = document.createElement("tr");
        		tableBody.appendChild(revRow);
        		
        		Element tdNum = document.createElement("td");
            	tdNum.setAttribute("id", "_"+id++);
            	tdNum.setTextContent(reqProVersion.getNumber());
            	revRow.appendChild(tdNum);
            	
            	Element tdLabel = document.createElement("td");
            	tdLabel.setAttribute("id", "_"+id++);
            	tdLabel.setTextContent(reqProVersion.getLabel());
            	revRow.appendChild(tdLabel);
            	
            	Element tdDate = document.createElement("td");
            	tdDate.setAttribute("id", "_"+id++);
            	tdDate.setTextContent(reqProVersion.getDateTime());
            	revRow.appendChild(tdDate);
            	
            	Element tdUser = document.createElement("td");
            	tdUser.setAttribute("id", "_"+id++);
            	tdUser.setTextContent(reqProVersion.getUserFullName());
            	revRow.appendChild(tdUser);
            	
            	Element tdChangeDesc = document.createElement("td");
            	tdChangeDesc.setAttribute("id", "_"+id++);
            	tdChangeDesc.setTextContent(reqProVersion.getReason());
            	revRow.appendChild(tdChangeDesc);
        	}

        	logger.debug("Transforming reviosn document to string:");
            // Only the root element is transformed. The output passes through the PrintWriter into
            // outputStream, and flush pushes buffered characters out before the bytes are read.
            Source source = new DOMSource(rootElem);
            xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
            xformer.transform(source, result );
            responseWriter.flush();
        
        } catch (TransformerConfigurationException e) {
        	logger.error("Exception occurred while transforming document to string:", e);
		} catch (TransformerException e) {
			logger.error("Exception occurred while transforming document to string:", e);
		} catch (Exception e) {
			logger.error("Exception occurred while transforming document to string:", e);
		} finally {
            // The document builder and the transformer go back to their pools on every path. If
            // the failure came before checkout, checkinTransformer receives null.
            XMLDocumentBuilderUtil.returnDocumentBuilder(db);
            TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
        }
		// The PrintWriter above encodes with the platform default charset and this constructor
		// decodes with it, so the two agree.
		return new String(outputStream.toByteArray());
	}
	
	/**
	 * Returns the URI of the first query result whose stored attribute definition matches
	 * attributeDefinition according to isSameAttrDef. Returns null when there are no results or
	 * none match. A candidate that fails to load or compare is logged and skipped, and the loop
	 * moves on to the next one.
	 */
	public static String getAttrDefMatchingTheCurrReqTypeAttrDef(IInternalHttpServiceExecutionContext context, 
											QueryResults typesWithSameName, AttributeDefinition attributeDefinition){
		String arrtDefUri = null;
		boolean currentTypeMatchesTheExistingType = false;
		if(typesWithSameName != null && typesWithSameName.getResults().size() > 0){
			logger.debug("Seems like we found the attribute def with the same name, we need to check whether its type matches");
			for(com.ibm.rdm.fronting.server.common.query.Result queryResult: typesWithSameName.getResults()){
	
				Binding uriBinding = queryResult.getBindingByName("resource"); //$NON-NLS-1$
				// Each result's "resource" binding is the URI of a candidate definition with the
				// same title.
				arrtDefUri = uriBinding.getUri();
				
				try {
					byte[] attrDefContents = MigrationTasksUtil.getResourceBytes(context, arrtDefUri);
					Model fromModel = MigrationTasksUtil.initialiseRRMModel();
					// The candidate URI serves as the base, so relative URIs in the stored RDF
					// resolve against it and getResource(uri) finds the subject.
					fromModel.read(new ByteArrayInputStream(attrDefContents),arrtDefUri, null);
					logger.debug("Got the matching type from repo and the model is");
					MigrationTasksUtil.sysOutRDF(fromModel);
					currentTypeMatchesTheExistingType = MigrationTasksUtil.isSameAttrDef(arrtDefUri, fromModel, attributeDefinition);
					if(currentTypeMatchesTheExistingType){
						break;
					}
				} catch (Exception e) {
					arrtDefUri = null;
					logger.error("Exception occurred, attribute uri is null", e);
				}
			}
			//the name matches this particular attribute def, but the type doesn't match
			if(!currentTypeMatchesTheExistingType){
				arrtDefUri = null;
			}
		}
		return arrtDefUri;
	}
	
	/**
	 * Same search as getAttrDefMatchingTheCurrReqTypeAttrDef, but attribute types are compared
	 * with isSameAttrType. listItemMap collects title-to-URI pairs of matching list items and is
	 * not cleared between candidates, so pairs recorded for a candidate that then fails stay in
	 * the map.
	 */
	public static String  getAttrTypeMatchingTheCurrReqTypeAttrType (IInternalHttpServiceExecutionContext context, 
													QueryResults typesWithSameName, AttributeType attrType,  Map<String, String> listItemMap){

		String arrtDefUri = null;
		boolean currentTypeMatchesTheExistingType = false;
		if(typesWithSameName != null && typesWithSameName.getResults().size() > 0){
			logger.debug("Seems like we found the attribute def with the same name, we need to check whether its type matches");
			for(com.ibm.rdm.fronting.server.common.query.Result queryResult: typesWithSameName.getResults()){
	
				Binding uriBinding = queryResult.getBindingByName("resource"); //$NON-NLS-1$
				arrtDefUri = uriBinding.getUri();
				
				try {
					byte[] attrDefContents = MigrationTasksUtil.getResourceBytes(context, arrtDefUri);
					Model fromModel = MigrationTasksUtil.initialiseRRMModel();
					fromModel.read(new ByteArrayInputStream(attrDefContents),arrtDefUri, null);
					logger.debug("Got the matching type from repo and the model is");
					MigrationTasksUtil.sysOutRDF(fromModel);
					currentTypeMatchesTheExistingType = MigrationTasksUtil.isSameAttrType(arrtDefUri, fromModel, attrType, listItemMap);
					if(currentTypeMatchesTheExistingType){
						break;
					}
				} catch (Exception e) {
					arrtDefUri = null;
					logger.error("Exception occurred, attribute uri is null", e);
				}
			}
			//the name matches this particular attribute def, but the type doesn't match
			if(!currentTypeMatchesTheExistingType){
				arrtDefUri = null;
			}
		}
		return arrtDefUri;	
	}
	
	/**
	 * Decides whether the stored definition at uri equals attrDef. The checks run in this order:
	 * title, owl:sameAs when attrDef has one, range, the default values, then the multi-valued and
	 * mandatory flags; the first difference returns false. The default values must match in
	 * number, and each of attrDef's values must appear among the stored ones. The single-value
	 * readers need title, range, multiValued and mandatory to be present, plus sameAs when attrDef
	 * has one.
	 */
	private static boolean isSameAttrDef(String uri, Model toModel, AttributeDefinition attrDef)  {
		
		Resource toResource = toModel.getResource(uri);
		
		//Compare the title
		if(!attrDef.getTitle().equals(getPropertyVal(RRMType.title, toResource))){
			return false;
		}
		
		//Compare is owl:sameAs		
		if(attrDef.getSameAs() != null){
			if(!attrDef.getSameAs().equals(getPropertyVal(OWL.sameAs, toResource))){
				return false;
			}
		}
		
		//Compare the value type
		if(!attrDef.getRange().equals(getPropertyVal(RRMType.range, toResource))){
			return false;
		}
		
		//Compare default values
		List<String> propertyVals = getPropertyVals(RRMType.defaultValue, toResource);
		List<AttributeDefinition.DefaultValue> defaultValues = attrDef.getDefaultValues();
		
		if(propertyVals.size() != defaultValues.size()){
			return false;
		}
		for(AttributeDefinition.DefaultValue defaultValue: defaultValues){
			if(!propertyVals.contains(defaultValue.value)){
				return false;
			}
		}
		
		//Compare is multi valued
		if(attrDef.isMultiValued() != getPropertyValBoolean(RRMType.multiValued, toResource)){
			return false;
		}
		
		//Compare is mandatory
		if(attrDef.isMandatory() != getPropertyValBoolean(RRMType.mandatory, toResource)){
			return false;
		}
		
	    return true;
	}	
		
	/**
	 * Decides whether the stored attribute type at uri equals attrType. Title, owl:sameAs when
	 * attrType has one, and value type must match. The list items must then pair up in both
	 * directions by title and value. For each matched item, its stored URI is put into listItemMap
	 * under the item's title.
	 */
	public static boolean isSameAttrType(String uri, Model toModel, AttributeType attrType, 
															Map<String, String> listItemMap ){

		Resource toResource = toModel.getResource(uri);

		//Compare the title
		if(attrType.getTitle().compareTo(getPropertyVal(RRMType.title, toResource)) != 0){
			return false;
		}

		//Compare is owl:sameAs		
		if(attrType.getSameAs() != null){
			if(!attrType.getSameAs().equals(getPropertyVal(OWL.sameAs, toResource))){
				return false;
			}
		}

		//Compare the value type
		if(!attrType.getValueType().toString().equals(getPropertyVal(RRMType.valueType, toResource))){
			return false;
		}

		//Compare the list items
		Statement stmt = toResource.getProperty(RRMType.enumEntries);
		
		// Without an enumEntries node the list items are not compared at all, so the stored type
		// counts as equal whatever list items attrType has.
		if(stmt == null ) {
			return true;
		}
		
		//otherwise compare
		Resource liResource;
		// The members of the enumEntries node are its properties. The rdf:type statement among
		// them is skipped, and the loop walks them from last to first.
		List<Statement> stmts = stmt.getResource().listProperties().toList();
		List<ListItem> listItems = attrType.getListItems();
		
		Set<String> matchedTitles = new HashSet<String>();
		for(int i = stmts.size()-1; i >= 0 ; i--){
			stmt = stmts.get(i);
			if(RDF.type.equals(stmt.getPredicate()))
				continue;
			liResource = stmt.getResource();
			//search for a matching list item
			boolean listItemMatchFound = false;
			// The inner loop stops at the first proposed item with the same title and the same
			// literal value.
			for (Iterator<ListItem> iterator = listItems.iterator();iterator.hasNext() && !listItemMatchFound;) {
				ListItem listItem = iterator.next();
				
				if(listItem.getTitle().equals(getPropertyVal(RRMType.title, liResource)) 
						&& listItem.getValue().equals(getPropertyLiteralValue(RDF.value, liResource))){
					logger.debug("List name and the values matches");
					listItemMatchFound = true;
					// Matched titles are recorded locally so that the final loop can check the
					// reverse direction, and in the map so the caller receives the URI of each existing item.
					matchedTitles.add(listItem.getTitle());
					listItemMap.put(listItem.getTitle(), liResource.getURI());
				}					
			}

			//if no match found return false
			if(!listItemMatchFound){
				// Example: stored {High=1, Low=3} against proposed {High=1} fails here on Low.
				// Proposed {High=1, Low=3, Mid=2} passes this loop but fails the reverse check
				// below on Mid.
				return false;
			}
		}

		//final check, were all the list items in proposed attribute type found in the existing 
		for (Iterator<ListItem> iterator = listItems.iterator();iterator.hasNext();) {
			ListItem listItem = iterator.next();
			String title = listItem.getTitle();
			
			if (!matchedTitles.contains(title)){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Checks whether the stored type at uri agrees with attrType on title, owl:sameAs and value
	 * type and shares list items with it. Returns -1 when there is no reuse, otherwise the number
	 * of shared items. It also returns -1 when the stored type has no enumEntries, attrType has no
	 * list items, one title carries different values on the two sides, or no title is shared.
	 * Shared items go into listItemMap as title to stored URI, and proposed items whose title is
	 * absent from listItemMap are appended to extraAttrTypeListItems.
	 */
	public static int isSuperSetAttrType(String uri, Model toModel, AttributeType attrType, 
				Map<String, String> listItemMap, List<ListItem> extraAttrTypeListItems ){

		Resource toResource = toModel.getResource(uri);

		//Compare the title
		if(attrType.getTitle().compareTo(getPropertyVal(RRMType.title, toResource)) != 0){
			return -1;
		}

		//Compare is owl:sameAs		
		if(attrType.getSameAs() != null){
			if(!attrType.getSameAs().equals(getPropertyVal(OWL.sameAs, toResource))){
				return -1;
			}
		}

		//Compare the value type
		if(!attrType.getValueType().toString().equals(getPropertyVal(RRMType.valueType, toResource))){
			return -1;
		}

		//Compare the list items
		Statement stmt = toResource.getProperty(RRMType.enumEntries);
		
		if(stmt == null ) {
			logger.debug("No list items in the existing resource " + uri);
			return -1;
		}
		List<ListItem> listItems = attrType.getListItems();
		
		if(listItems.size() == 0){
			logger.debug("No list items in the proposed attribute type");
			return -1;
		}
		//otherwise compare
		Resource liResource;
		List<Statement> stmts = stmt.getResource().listProperties().toList();
		
		//first get all the existing 
		String title, value;
		// listItemMap1 holds proposed title to value, listItemMap2 holds existing title to value,
		// and resourceUriMap holds existing title to URI. All three are keyed by title, so a
		// duplicate title keeps only the last value seen.
		Map<String, String> listItemMap1 = new HashMap<String, String>();
		Map<String, String> listItemMap2 = new HashMap<String, String>();
		Map<String, String> resourceUriMap = new HashMap<String, String>();
		int countExisting=0;
		for (Iterator<Statement> iterator = stmts.iterator();iterator.hasNext();) {
			stmt = iterator.next();
			if(RDF.type.equals(stmt.getPredicate())){
				continue;
			}
			liResource = stmt.getResource();
			title = getPropertyVal(RRMType.title, liResource);
			value =  getPropertyLiteralValue(RDF.value, liResource);
			listItemMap2.put(title, value);
			resourceUriMap.put(title, liResource.getURI());
			countExisting ++;
		}
		//get all the proposed
		int countProposed=0;
		for(Iterator<ListItem> liIterator = listItems.iterator(); liIterator.hasNext();){
			ListItem listItem = liIterator.next();
			listItemMap1.put(listItem.getTitle(), listItem.getValue());	
			countProposed++;
		}

		logger.debug("existing " + countExisting + " proposed " + countProposed);

		//The check for a match is; if the same list item doesn't exists with different values
		int matching=0;
		// Walks the existing titles and removes each match from both maps through the key-set
		// iterator. Example: existing {High=1, Low=3} with proposed {High=1, Mid=2} gives matching
		// 1 and leaves Low in listItemMap2 and Mid in listItemMap1. Proposed {High=2} returns -1
		// at once.
		Set<String> existing = listItemMap2.keySet();
		//first find out the matching list items
		for(Iterator<String> i = existing.iterator(); i.hasNext();){
			title = i.next();
			value = listItemMap2.get(title);

			if(listItemMap1.get(title) != null) {
				//same name different values?
				if(value.equals(listItemMap1.get(title))){
					//match
					i.remove();
					listItemMap1.remove(title);
					listItemMap.put(title, resourceUriMap.get(title));
					resourceUriMap.remove(title);
					matching++;					
					continue;
				}else {
					return -1;
				}
			}
		}
		
		if(matching == 0){
			return -1;
		}
		
		// Whatever is left in the two maps is unmatched. Leftovers on the existing side alone do
		// not prevent reuse.
		existing = listItemMap2.keySet();
		Iterator<String> existingIterator = existing.iterator();
		Set<String> proposed = listItemMap1.keySet();
		Iterator<String> proposedIterator = proposed.iterator();
		
		if(!existingIterator.hasNext() && !proposedIterator.hasNext()){
			logger.debug("It was an exact match");
		}
		
		
		//just report the unmatched proposed list items
		if(proposedIterator.hasNext()){
			Iterator<ListItem> liIterator = listItems.iterator();
			while(liIterator.hasNext()){
				ListItem listItem = liIterator.next();
				if(listItemMap.get(listItem.getTitle()) == null){
					extraAttrTypeListItems.add(listItem);
				}
			}
		}
		return matching;
	}	
	
	
	/**
	 * Returns the first value of property on toResource as a string. If that value is a blank
	 * node, the object of the node's first property is returned instead, one level deep. The
	 * property must be present: on an empty iterator, nextStatement throws NoSuchElementException.
	 */
	public static String getPropertyVal(Property property, Resource toResource){
		String propertyVal = null;
		StmtIterator toStmts = toResource.listProperties(property);
		if(toStmts == null) {
			return propertyVal;
		}
		Statement toStmt = toStmts.nextStatement();
		
		if((toStmt.getObject().asNode()).isBlank()){
			return toStmt.getObject().asResource().listProperties().next().getObject().toString();
		}
		propertyVal = toStmt.getObject().toString();
		return propertyVal;
	}
	
	/**
	 * Boolean variant of getPropertyVal with the same blank-node unwrapping. The property must be
	 * present and its value must be a literal that reads as a boolean.
	 */
	public static boolean getPropertyValBoolean(Property property, Resource toResource){
		boolean propertyVal = false;
		StmtIterator toStmts = toResource.listProperties(property);
		if(toStmts == null) {
			return propertyVal;
		}
		Statement toStmt = toStmts.nextStatement();
		
		if((toStmt.getObject().asNode()).isBlank()){
			return toStmt.getObject().asResource().listProperties().next().getObject().asLiteral().getBoolean();
		}
		propertyVal = toStmt.getObject().asLiteral().getBoolean();
		return propertyVal;
	}
	
	/**
	 * Collects every value of property, unwrapping blank nodes as getPropertyVal does. Unlike the
	 * single-value readers, an absent property yields an empty list, which is what the
	 * default-value comparison relies on.
	 */
	public static List<String> getPropertyVals(Property property, Resource toResource){
		List<String> propertyVals = new ArrayList<String>();
		StmtIterator toStmts = toResource.listProperties(property);
		if(toStmts == null) {
			return propertyVals;
		}
		Statement toStmt;
		while(toStmts.hasNext()){
			toStmt = toStmts.nextStatement();
			if((toStmt.getObject().asNode()).isBlank()){
				propertyVals.add(toStmt.getObject().asResource().listProperties().next().getObject().toString());
				continue;
			}
			propertyVals.add(toStmt.getObject().toString());
		}	
		
		return propertyVals;
	}
	
	/**
	 * Returns the lexical string of the first value, which must be a literal, and the property
	 * must be present.
	 */
	private static String getPropertyLiteralValue(Property property, Resource toResource){
		String propertyVal = null;
		StmtIterator toStmts = toResource.listProperties(property);
		if(toStmts == null) {
			return propertyVal;
		}
		Statement toStmt = toStmts.nextStatement();
		
		propertyVal = toStmt.getLiteral().getString();
		return propertyVal;
	}
	
	/**
	 * Queries the types namespace for resources in projectUrl's context whose dc:title equals
	 * title, optionally restricted to typeURI. Returns the results, or null after logging a syntax
	 * or I/O error. Example: title "Priority" with no type gives namespace=<front-side URL/types
	 * name> and resourceContext=<project> and dc:title="Priority".
	 */
	public static QueryResults getTypeWithSameName(IInternalHttpServiceExecutionContext context, String title, String typeURI, String projectUrl) {

		// A null project URL selects the server-wide _PUBLIC_CONTEXT under the server URL.
		if (projectUrl == null) {
			projectUrl = Config.getInstance().getJFSServerURL() +"/"+"_PUBLIC_CONTEXT"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		String query = "namespace=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName() + ">" +  //$NON-NLS-1$ //$NON-NLS-2$
				" and " + "resourceContext" + "=<" + projectUrl + ">" +  //$NON-NLS-1$ //$NON-NLS-2$
				" and " + "dc:title" + "=\"" + title + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		if (typeURI != null) {
			query += " and type=<" + typeURI + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		try {
			return QueryServiceUtil.query( query, null, new String[] {	"owl="+XmlNamespaces.OWL.getURL()}, context, true);
		}catch (InvalidQuerySyntax syntax) {
			logger.error("Invalid query syntax during uniqueness check: " + query); //$NON-NLS-1$
		} catch (IOException e) {
			logger.error("Unable to check for uniqueness.", e); //$NON-NLS-1$
		}
		return null;
	}
	
	/**
	 * Fetches uri through getResourceBytes, parses it into a new default model with uri as the
	 * base, and returns the resource for uri from that model. The model remains reachable through
	 * the returned resource.
	 */
	public static Resource getResource(IInternalHttpServiceExecutionContext context, String uri) throws Exception{
		
		byte[] resourceContent = getResourceBytes(context, uri);
		Model resourceModel = MigrationTasksUtil.initialiseRRMModel();
		resourceModel.read(new ByteArrayInputStream(resourceContent),uri, null);
		return resourceModel.getResource(uri);
	}
	
	/**
	 * Reads resourceURI with the context's HTTP client and returns the body as UTF-8 bytes.
	 * Statuses 401, 404 and 410 raise UnexpectedResponseException; the body of any other status,
	 * errors included, is returned. The response is finalized on every path.
	 */
	public static byte[] getResourceBytes(IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception{

		byte[] currentResourceBytes = null;
		HttpResponse currentJFSResponse = null;
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		try {
			currentJFSResponse = httpClient.getResource(resourceURI, context.getRequest());
			if (currentJFSResponse != null ) {
				if (HttpStatus.SC_UNAUTHORIZED == currentJFSResponse.getStatusLine().getStatusCode() ||
							HttpStatus.SC_GONE == currentJFSResponse.getStatusLine().getStatusCode() || 
								HttpStatus.SC_NOT_FOUND == currentJFSResponse.getStatusLine().getStatusCode()){						
					throw new UnexpectedResponseException(currentJFSResponse);
				}
			}				
			// The body is turned into a String before being encoded as UTF-8, so the charset
			// StreamUtil uses for decoding decides how non-ASCII content comes through.
			currentResourceBytes = ( StreamUtil.inputStreamToString(currentJFSResponse.getEntity().getContent()) ).getBytes(CharSet.Utf8.toString());
		
		} finally {
			if(currentJFSResponse != null) {
				HttpResponseUtil.finalize(currentJFSResponse);
			}
		}
		return currentResourceBytes;
	}
	
	/**
	 * Serializes a list of GUID maps into one XML document: a namespaced
	 * reqproMigrationGUIDMappings root with a GUIDMapEntry for each key, holding the key in
	 * reqproGUID and its value in rrcUrl. Maps are visited in list order and entries in each map's
	 * key order. Errors are logged, and the bytes written so far, possibly none, are returned.
	 */
	public static byte[] getGuidsMapXMLBytes(List<Map<String,String>> masterGUIDMaps){
			
		    DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();;
			Writer responseWriter = new PrintWriter(outputStream);
	        Result result = new StreamResult(responseWriter);
	        Transformer xformer = null;
	        
	        try{
	        	Document document = db.newDocument();
	        	Element rootElem = document.createElementNS(XmlNamespaces.RRMBase.getURL(), "reqproMigrationGUIDMappings");
				for(Map<String, String> guidMaps: masterGUIDMaps){
		        	// Each map is locked while its keys are read, so writers that synchronize on
		        	// the same map object cannot change it mid-iteration. Writers that do not lock
		        	// it are not held off.
		        	synchronized(guidMaps){
			        	Iterator<String> guidIterator = guidMaps.keySet().iterator();
			        	while(guidIterator.hasNext()){
			        		String guid = guidIterator.next();
			        		Element guidMapping = document.createElement("GUIDMapEntry");
			        		guidMapping.setAttribute("reqproGUID", guid);
			        		guidMapping.setAttribute("rrcUrl", guidMaps.get(guid));
			        		rootElem.appendChild(guidMapping);
			        	}
		        	}
				}
				logger.debug("Transforming document to string:");
	            Source source = new DOMSource(rootElem);
	            xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
	            xformer.transform(source, result );
	            responseWriter.flush();
	            
	        } catch (TransformerConfigurationException e) {
	        	logger.error("Exception occurred while transforming document to string:", e);
			} catch (TransformerException e) {
				logger.error("Exception occurred while transforming document to string:", e);
			} catch (Exception e) {
				logger.error("Exception occurred while transforming document to string:", e);
			} finally {
	            XMLDocumentBuilderUtil.returnDocumentBuilder(db);
	            TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
	        }
			return outputStream.toByteArray();		
	}
	
	/**
	 * Adds the ReqPro day count to the base day built below and formats the result as year, month
	 * and day joined by dashes. A non-numeric value throws NumberFormatException, and negative
	 * counts move back before the base day.
	 */
	public static String getDateValueFromReqproDateAttr(String dateAttrVal){
			
		Calendar instance = new GregorianCalendar(1901, 0, 1);
		instance.add(Calendar.DAY_OF_MONTH, Integer.parseInt(dateAttrVal));
		
		int month = instance.get(Calendar.MONTH);
		int day = instance.get(Calendar.DAY_OF_MONTH);
		// Calendar months count from 0, so one is added before formatting. Month 2 and day 5 then
		// produce "-02" and "-05", while month 11 and day 23 produce "-11" and "-23".
		month++;
		String monthSep = DATESEP;
		if(month < 10){
			monthSep = DATESEPZERO;
		}
		
		String daySep = DATESEP;
		if(day < 10){
			daySep = DATESEPZERO;
		}
		
		return instance.get(Calendar.YEAR) +  monthSep + 
								month + daySep + day;
	}
	
	
	/**
	 * Turns a ReqPro count of seconds into hh:mm:ss on a 24-hour clock. The seconds are added to
	 * midnight of a fixed day and only hour, minute and second are read, so counts of a day or
	 * more wrap around. For example, "3661" gives "01:01:01", "45296" gives "12:34:56" and "86400"
	 * gives "00:00:00". A non-numeric value throws NumberFormatException.
	 */
	public static String getTimeValueFromReqproTimeAttr(String timeAttrVal){
		
		Calendar instance = Calendar.getInstance();
		instance.clear();
		instance.set(1901, 1, 1);
		instance.add(Calendar.SECOND, Integer.parseInt(timeAttrVal));
		
		int hour = instance.get(Calendar.HOUR_OF_DAY);
		int minute = instance.get(Calendar.MINUTE);
		int second = instance.get(Calendar.SECOND);
		// Boxed as Object so each part can hold either the int or its zero-padded String before
		// concatenation.
		Object hourObj = hour;
		Object minuteObj = minute;
		Object secondObj = second;
		if(hour < 10){
			hourObj = TIMEZeroAppender+hour;
		}
		if(minute < 10){
			minuteObj = TIMEZeroAppender+minute;
		}
		if(second < 10){
			secondObj = TIMEZeroAppender+second;
		}
		
		return hourObj + TIMESEP + 
				minuteObj + TIMESEP + secondObj;
	}
	
	/**
	 * Returns a new, empty default Jena model; the callers here parse repository content into it.
	 */
	public static Model initialiseRRMModel(){
		return ModelFactory.createDefaultModel();
		
	}
	
	/**
	 * Writes the model as abbreviated RDF/XML to standard output, not to the log, and only when
	 * debug logging is enabled. Bad URIs are allowed and relative URIs are turned off, so the dump
	 * shows full URIs instead of failing on odd ones.
	 */
	private static void sysOutRDF(Model rdfModel){
		
		if(logger.isDebugEnabled()) {
			RDFWriter w = rdfModel.getWriter("RDF/XML-ABBREV");
			w.setProperty("allowBadURIs","true"); 
			w.setProperty("relativeURIs","");	
			w.write(rdfModel, System.out, "RDF/XML-ABBREV"); 
		}
	}
	
	/**
	 * Runs a SPARQL query for link statements with the given type, subject and object, and reports
	 * whether at least one row came back. A null result counts as no link.
	 */
	public  static boolean linksExist(IInternalHttpServiceExecutionContext context, String linkType, String subject, String object)
															throws Exception {
		String query = buildLinkTypeQuery(linkType, subject, object);
		QueryResults queryResults = QueryServiceUtil.querySparql(query, context, true);
		
		if(queryResults != null && queryResults.getResults().size()>0){
			return true;
		}else {
			return false;
		}
		
	}
	
	/**
	 * Builds a query over reified statements: each ?Link must carry rdf:subject, rdf:object and
	 * rdf:predicate equal to the given URIs, which are placed between angle brackets exactly as
	 * passed.
	 */
	private static String buildLinkTypeQuery(String typeURI, String subject, String object){
		
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sb.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");

		sb.append("SELECT ?Link\n");
		sb.append("WHERE { \n");
		sb.append("?Link rdf:subject <"+subject+"> . \n");
		sb.append("?Link rdf:object <"+object+"> . \n");
		sb.append("?Link rdf:predicate <"+typeURI+"> . \n");
		sb.append("} \n");
		return sb.toString();
	}	
	
	
	/**
	 * Migration states, each with display text and a numeric code from 0 to 3 in declaration
	 * order. updateProjectMigrationStatus hands one of them to the log builder.
	 */
	public static enum MigrationStatus{
		
		InProgress ("In Progress" , 0),
		Completed ("Completed" , 1),
		CompletedErrors ("Completed with errors" , 2),
		FatalError ("Fatal Error" , 3);
		
		private String name;
		private int code;
		private MigrationStatus(String name, int code){
			this.name= name;
			this.code= code;
		}
		
		public String getName(){
			return name;
			
		}
		
		public int getCode(){
			return code;
		}	
	}
}
