package com.ibm.rdm.fronting.server.services.reqif;

import com.google.common.collect.ListMultimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.services.LegacyPermissions;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFScheduler;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This service is used for retrieving diagnostic details of the ReqIF alternateID settings
 * configuration contexts and mapping files for module artifacts.  
 */
public class ReqIFDiagnosticService extends RMRestService  {
	
	/**
	 * Shared logger for the ReqIF diagnostic endpoints.
	 */
	public static final Log logger = LogFactory.getLog(ReqIFDiagnosticService.class);
    
	/**
	 * Request paths are matched by suffix. "/map/depth" also ends with "/map", so the order of
	 * tests in parseRequestType matters.
	 */
	public final static String REQIF_DIAGNOSTICS_CONTEXT_URL = "/context";
	public final static String REQIF_DIAGNOSTICS_MAP_URL 	 = "/map";
	public final static String REQIF_DIAGNOSTICS_MAP_DEPTH_URL = "/map/depth";
	public final static String REQIF_DIAGNOSTICS_PERMIT_RESET_URL = "/permit/reset";
	public final static String REQIF_DIAGNOSTICS_PERMIT_RESETALL_URL = "/permit/resetAll";


	public enum ReqIFDiagnosticRequestType {
		RETRIEVE_CONTEXT,
		RETRIEVE_MAP,
		RETRIEVE_MAP_DEPTH,
		PERMIT_RESET,
		PERMIT_RESET_ALL,
		NOT_RECOGNISED
	}
	
	/**
	 * Limit upon the depth of component mapping backchaining through the
	 * alternateID mapping files.
	 */
	public final int  MAX_CHAIN_BACKCOUNT = 2000;
	

	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.ReqIf;
	}
	
	private void checkPermissionsAndLicenses(RestParams params) {
		// Check the permissions.
		LegacyPermissions.checkPermissions(RRCConstants.Service.ReqIf, params, null);
		// Check the license.
		LicenseCheckUtil.checkLicense(params, "com.ibm.rrs.manageReqIF");
	}
	
	/**
	 * Tests whether the user performing the request is a Jazz administrator, because only these
	 * users are allowed to reset the semaphores.
	 * @return true if the user is a Jazz administrator
	 */
	private boolean userIsJazzAdmin() {
		// The user is not passed in; the role check receives two nulls.
		return RepositoryRoleCheck.INSTANCE.isJazzAdmin(null, null); 
	}
	
	/**
	 * This method is used to process the REST service parameters provided in the request. These
	 * include the module component URI and/or target resource map URI.
	 * @param restParams Parameters in the REST request.
	 * @return String value variable for the URI of the target resource map.
	 */
	private String processRestParams(RestParams restParams) {
		// determine request parameters
		String resourceUri = null;
		URIUtil.ParsedURI uri = restParams.getURI();
		ListMultimap<String, String> uriParams = uri.getAllParams();
		if (uriParams.containsKey("componentURI")) {
			String componentUri = uriParams.get("componentURI").get(0);
			if (componentUri != null) {
				// set the component of 'restParams' to the value of 'componentUri'
				restParams.setComponent(componentUri);
			}
		}
		if (uriParams.containsKey("resource")) {
			resourceUri = uriParams.get("resource").get(0);
		}
		
		return resourceUri;
	}

	
	/**
	 * REST service endpoint that provides the following details of the ReqIF alternateID
	 * context mapping:
	 *  GET /context: Retrieve the ReqIF alternateID configuration context details (mapping file per module component)
	 *  GET /map: Retrieve the ReqIF alternateID mapping RDF for a given component
	 *  GET /map/depth: Retrieve the depth of the mapping history for a given component
	 */

	@Override
	public IServiceResponse doGet(RestParams restParams) {
		IServiceResponse response = null;
		
		// determine request parameters
		String resourceUri = processRestParams(restParams);
		// The type comes from the path before any "?" in the full URI string.
		ReqIFDiagnosticRequestType requestType = parseRequestType(restParams.getURI().toString());
		if (requestType != ReqIFDiagnosticRequestType.NOT_RECOGNISED) {
			// Check the permissions.
			checkPermissionsAndLicenses(restParams); 
			// Permission and licence checks run before the switch and are not caught here. A
			// failure inside the switch is logged and a null response is returned.
			try {
				switch (requestType) {
				// PERMIT types are recognised, but GET has no case for them, so they fall through
				// and return null.
				case RETRIEVE_CONTEXT: {
					// Retrieve the alternateID configuration details (context mappings for module components to mapping files)
					response = retrieveContextMap(restParams);
					break;
				}
				case RETRIEVE_MAP: {
					// get the RDF for the AlternateID mapping file for the module component
					// note: passing the mappingFileURI to the service will mean that the mapping file is retrieved
					// instead of the current mapping file.
					response = retrieveFilteredComponentMap(restParams, resourceUri);
					break;
				}
				case RETRIEVE_MAP_DEPTH: {
					// retrieve the current depth of the mapping history for composite alternateID mapping for the component
					response = retrieveMapDepth(restParams);
					break;
				}
				}
			} catch (Exception ex) {
				logger.error("ReqIFDiagnosticService : Request type unrecognised" + ex.getLocalizedMessage());
			}
		} else {
			throw RRSException.newBadRequestException();
		}
		
		return response;
	}
	
	
	
	@Override
	public IServiceResponse doPut(RestParams restParams) {
		
		IServiceResponse response = null;
		
		// determine request parameters
		processRestParams(restParams);
		ReqIFDiagnosticRequestType requestType = parseRequestType(restParams.getURI().toString());
		// PUT does no permission or licence check of its own here. The reset methods check for a
		// Jazz admin instead. An unrecognised or GET-only path returns null rather than a bad
		// request.
		if (requestType != ReqIFDiagnosticRequestType.NOT_RECOGNISED) {
			switch (requestType) {
				case PERMIT_RESET: {
					// Reset a ReqIF data domain transfer semaphore for a given component
					response = resetOperationSemaphore(restParams);
					break;
				}
				case PERMIT_RESET_ALL: {
					response = resetAllOperationSemaphores();
					break;
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Retrieve the alternateID map summary for the entire project.
	 *
	 * @param restParams - used to determine component context and project area url for the request
	 * @return IServiceResponse containing the summary map for the project
	 */
	private IServiceResponse retrieveContextMap(RestParams restParams) throws Exception {
		IServiceResponse response = null;
		
		// The fake context is built from this request's parameters and needs a 200 status before
		// the alternate id service is called.
		FakeContext context = FakeContext.fakeContext(restParams);

		// set the status of the context's response before any identifier table retrieval
		context.getResponse().setStatusCode(200); //OK
		
		IAlternateIDService alternateIDService = (IAlternateIDService) 
				Activator.getInstance().getService(IAlternateIDService.class);
		response = alternateIDService.getMappingContext(context);

		return response;
	}
	
	
	/**
	 * Looks up the current mapping file for one component. Returns null if the component has no
	 * entry.
	 */
	private String getIdentifierTableResourceForComponent(String componentUri, RestParams restParams) throws Exception {
		String resourceURI = null;
		
		FakeContext context = FakeContext.fakeContext(restParams);

		// set the status of the context's response before any identifier table retrieval
		context.getResponse().setStatusCode(200); //OK
		
		IAlternateIDService alternateIDService = (IAlternateIDService) 
				Activator.getInstance().getService(IAlternateIDService.class);
		Map <String, String> contextMap = alternateIDService.getContextToMappingFileList(context);
		Iterator<Map.Entry<String, String>> mapIter = contextMap.entrySet().iterator();
		// Linear scan that compares keys by equality. The first matching key wins.
		while (mapIter.hasNext()) {
			Map.Entry<String, String> mapEntry = (Map.Entry<String, String>) mapIter.next();
			if (mapEntry.getKey().equals(componentUri)) {
				resourceURI = mapEntry.getValue();
				break;
			}
		}
		
		return resourceURI;
	}
	
	private IAlternateIDMapping retrieveAlternateIDMappingResource(String moduleURI, String mappingURI, InternalHttpExecutionContext context) throws Exception {
		IAlternateIDMapping mapping = null;

		IAlternateIDService alternateIDService = (IAlternateIDService) 
				Activator.getInstance().getService(IAlternateIDService.class);
		mapping = alternateIDService.getIdMapping(moduleURI, mappingURI, context, true);
		
		return mapping;
	}
	
	
	private IAlternateIDMapping retrieveCurrentAlternateIDMappingForComponent(String componentUri, InternalHttpExecutionContext context) throws Exception {
		IAlternateIDMapping mapping = null;
		
		IAlternateIDService alternateIDService = (IAlternateIDService) 
				Activator.getInstance().getService(IAlternateIDService.class);
		mapping = alternateIDService.buildAlternateIDMappingForImport(componentUri, context, true);
		
		return mapping;
	}
	
	/**
	 * Output the contents of the AlternateID mapping file for a given component. 
	 *
	 * @param restParams - used to determine component context and project area url for the request
	 * @param resourceUri - optional resource map URI argument that overrides access of the current resource map
	 * @return IServiceResponse containing RRMRest response that outputs the mapping file content as RDF
	 */
	private IServiceResponse retrieveFilteredComponentMap(RestParams restParams, String resourceUri) {
		IServiceResponse response = null;
		
		FakeContext context = FakeContext.fakeContext(restParams);

		// set the status of the context's response before any identifier table retrieval
		context.getResponse().setStatusCode(200); //OK
		
		String componentURI = 	restParams.getComponent();
		IAlternateIDService alternateIDService = (IAlternateIDService) 
				Activator.getInstance().getService(IAlternateIDService.class);
		try {
			IAlternateIDMapping idMapping = null;
			// If no resource is given, or it is empty, the component's current mapping file is
			// used. That lookup can still be null.
			if ((resourceUri == null) || (resourceUri.equals(""))) {
				resourceUri = getIdentifierTableResourceForComponent(componentURI, restParams);
			}
			idMapping = retrieveAlternateIDMappingResource(componentURI, resourceUri, context);
			Model mappingRDF = alternateIDService.createIDMappingRDF(idMapping, context, resourceUri, false);
			// Any failure is logged and the method returns null, so the caller gets no error
			// status.
			response = addContentToResponse(new RMRestResponse(), RDFWriterUtil.serializeModelToString(mappingRDF, ""), 200);
			
		} catch (Exception ex) {
			logger.error("ReqIFDiagnosticService : Exception while retrieving filtered component map" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return response;
	}
	

	/**
	 * Retrieve the depth of the mapping history for composite alternateID mapping for the component, 
	 * expressed as the number of backward mapping files that are in the resource namespace.
	 *
	 * @param restParams - used to determine component context and project area url for the request
	 * @return IServiceResponse containing RRMRest response with the depth count
	 */
	private IServiceResponse retrieveMapDepth(RestParams restParams) {
		IServiceResponse response = null;
		
		FakeContext context = FakeContext.fakeContext(restParams);

		// set the status of the context's response before any identifier table retrieval
		context.getResponse().setStatusCode(200); //OK
		
		String componentURI = 	restParams.getComponent();
		try {
			boolean checkPreviousRevision = true; 
			IAlternateIDMapping idMapping = retrieveCurrentAlternateIDMappingForComponent(componentURI, context);
			// The current mapping counts as 1. For example, a current mapping with two previous
			// revisions reports 3.
			int historyDepthCount = 1;
			while (checkPreviousRevision) {
				// Counting stops once it reaches MAX_CHAIN_BACKCOUNT, even if more revisions
				// exist.
				if (historyDepthCount < MAX_CHAIN_BACKCOUNT) { // stop backchaining at the maximum count
					String previousRevisionURI = idMapping.getPreviousRevisionURI();

					// A null or empty previous revision URI ends the chain.
					if (previousRevisionURI != null && !previousRevisionURI.equals("")) {
						idMapping = retrieveAlternateIDMappingResource(componentURI, previousRevisionURI, context);
						historyDepthCount += 1;
					} else {
						checkPreviousRevision = false;
					}
				} else {
					checkPreviousRevision = false;
				}
			}
			response = addContentToResponse(new RMRestResponse(), String.valueOf(historyDepthCount), 200);
			
		} catch (Exception ex) {
			logger.error("ReqIFDiagnosticService : Exception while retrieving map depth" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Adds simple text content to REST response.
	 * 
	 * @param response
	 * @param content
	 * @param status
	 * @return Reference to extended RRMRestResponse.
	 */
	protected RMRestResponse addContentToResponse(RMRestResponse response,
			String content, int status) {
		// Null content gives an empty body. Every response is labelled RDF/XML, including plain
		// counts and error messages.
		if (content == null) {
			response.setStream(StreamUtil.toStream(new byte[0]));
		} else {
			response.setStream(StreamUtil.stringToUTFByteStream(content));
		}

		response.setContentType(HttpContentTypes.RdfXml.getMimeType());
		response.setStatusCode(status);
		return response;
	}
	
	/**
	 * Returns one of the implemented REST service diagnostic operations after matching the request onto a terminal component
	 * of the URI
	 * @param requestURI 
	 * @return enum representing discovered operation.
	 */
	private ReqIFDiagnosticRequestType parseRequestType(String requestURI) {
		
		ReqIFDiagnosticRequestType requestType = ReqIFDiagnosticRequestType.NOT_RECOGNISED;
		StringTokenizer uriSplitter = new StringTokenizer(requestURI, "?");
		// The first token before "?". An empty URI has no token, so nextToken throws here.
		String requestPath = uriSplitter.nextToken();
		// "/context" is checked first, and "/map" before "/map/depth". A depth path therefore
		// resolves to RETRIEVE_MAP, and the RETRIEVE_MAP_DEPTH branch is never reached for such
		// paths.
		if (requestPath.endsWith(REQIF_DIAGNOSTICS_CONTEXT_URL)) {
			requestType = ReqIFDiagnosticRequestType.RETRIEVE_CONTEXT;
		} else {
			if (requestPath.endsWith(REQIF_DIAGNOSTICS_MAP_URL)) {
				requestType = ReqIFDiagnosticRequestType.RETRIEVE_MAP;
			} else {
				if (requestPath.endsWith(REQIF_DIAGNOSTICS_MAP_DEPTH_URL)) {
					requestType = ReqIFDiagnosticRequestType.RETRIEVE_MAP_DEPTH;
				} else if (requestPath.endsWith(REQIF_DIAGNOSTICS_PERMIT_RESET_URL)){
					requestType = ReqIFDiagnosticRequestType.PERMIT_RESET;
				} else if (requestPath.endsWith(REQIF_DIAGNOSTICS_PERMIT_RESETALL_URL)){
					requestType = ReqIFDiagnosticRequestType.PERMIT_RESET_ALL;
				}
			}
		}
		
		return requestType;
	}
	
	/**
	 * This diagnostic service allows a jazz administrator to reset the ReqIF operation in flight semaphore for a given module component.
	 * @param restParams
	 * @return response with the status of the reset
	 */
	private IServiceResponse resetOperationSemaphore (RestParams restParams){
		// Check that the user is a jazz administrator, because only these users are allowed
		// to reset the semaphores.
		IServiceResponse response = null;
		try {
		
			// Non-admins get 403 with an empty body, and nothing is reset.
			if (userIsJazzAdmin()) {
				String componentURI = 	restParams.getComponent();
				ReqIFScheduler.INSTANCE.resetReqIFOperationSemaphore(componentURI);
				response = addContentToResponse(new RMRestResponse(), "", 200);//HttpStatus.SC_OK = 200 OK.
			}
			else {
				//HttpStatus.SC_FORBIDDEN = 403 Forbidden. The user is not a Jazz administrator.
				response = addContentToResponse(new RMRestResponse(), "", 403);
			}
		} catch (Exception ex) {
			// Any exception is reported as 304 with the exception message as the body.
			response = addContentToResponse(new RMRestResponse(), ex.getMessage(), 304);// HttpStatus.SC_NOT_MODIFIED = 304 Not Modified.
		}
		return response;

	}
	
	/**
	 * This diagnostic service allows a jazz administrator to reset all ReqIF operation in flight semaphores.
	 * @return response with the status of the reset
	 */
	private IServiceResponse resetAllOperationSemaphores(){
		// Check that the user is a jazz administrator, because only these users are allowed
		// to reset the semaphores.
		IServiceResponse response = null;
		try {
		
			// Same admin rule as the single reset, but every component's semaphore is cleared.
			if (userIsJazzAdmin()) {
				ReqIFScheduler.INSTANCE.resetAllReqIFOperationSemaphores();
				response = addContentToResponse(new RMRestResponse(), "", 200);
			}
			else {
				//HttpStatus.SC_FORBIDDEN = 403 Forbidden. The user is not a Jazz administrator.
				int HTTP_FORBIDDEN = 403;
				response = addContentToResponse(new RMRestResponse(), "", HTTP_FORBIDDEN);
			}
		} catch (Exception ex) {
			int HTTP_NOT_MODIFIED = 304;
			response = addContentToResponse(new RMRestResponse(), ex.getMessage(), HTTP_NOT_MODIFIED);
		}
		return response;

	}
	
}
