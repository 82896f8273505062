/*
 * Answers diagnostic REST requests about ReqIF identifier mappings and per-component operation
 * permits. doGet and doPut both copy the componentURI query parameter into the params first. They
 * then classify the request by the suffix of the URI path and dispatch to one private handler: GET
 * covers context, mapping, chain depth and audit output, while PUT covers resetting, acquiring and
 * releasing permits through ReqIFScheduler. Mapping handlers build a FakeContext from the params
 * and call the IAlternateIDService obtained from Activator, and most handlers build their body
 * through addContentToResponse. Exceptions raised inside the handlers are caught and become a null
 * response or an error status.
 */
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
import com.ibm.rdm.fronting.server.services.reqif.diagnostics.IReqIFDiagnosticClient;
import com.ibm.rdm.fronting.server.services.reqif.diagnostics.ReqIFDiagnosticClientForService;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFScheduler;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for performing a set of ReqIF diagnostics output such as the current mapping 
 * between internal OSLC URIs and external GUIDs.
 */
public class ReqIFDiagnosticService extends RMRestService {	

	public static final Log logger = LogFactory.getLog(ReqIFDiagnosticService.class);

	/**
	 * Path suffixes matched with endsWith by parseRequestType, so any URI path ending in one of
	 * these selects that request type regardless of what precedes it.
	 */
	public static final String REQIF_DIAGNOSTICS_CONTEXT_URL = "/context";
	public static final String REQIF_DIAGNOSTICS_MAP_URL = "/map";
	public static final String REQIF_DIAGNOSTICS_MAP_DEPTH_URL = "/map/depth";
	public static final String REQIF_DIAGNOSTICS_MAP_INCLUDE_WELLKNOWNS_URL = "/map/include";
	public static final String REQIF_DIAGNOSTICS_PERMIT_RESET_URL = "/permit/reset";
	public static final String REQIF_DIAGNOSTICS_PERMIT_RESETALL_URL = "/permit/resetAll";
	public static final String REQIF_DIAGNOSTICS_PERMIT_ACQUIRE = "/permit/acquire";
	public static final String REQIF_DIAGNOSTICS_PERMIT_RELEASE = "/permit/release";
	public static final String REQIF_DIAGNOSTICS_AUDIT_BASIC_URL = "/audit";

	// Safety mechanism to avoid excessive processing in the application hanging if something
	// runs away and prevents it from ending
	public final int MAX_CHAIN_BACKCOUNT = 2000;

	/**
	 * Diagnostic interface to call off into after the request type has been determined
	 */
	private IReqIFDiagnosticClient serviceDiagnosticClient = null;	

	/**
	 * Identifies this service as the ReqIf service, the same value passed to the permission check
	 * below.
	 */
	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.ReqIf;
	}
	
	/**
	 * Runs only on the GET path; PUT requests rely instead on the per-handler admin check in
	 * userIsJazzAdmin.
	 */
	private void checkPermissionsAndLicenses(RestParams params){
		LegacyPermissions.checkPermissions(RRCConstants.Service.ReqIf, params, null);
		LicenseCheckUtil.checkLicense(params, "com.ibm.rrs.manageReqIF");
	}
	
	/**
	 * Decides every permit operation: a false result makes those handlers answer 403 without
	 * touching the scheduler.
	 */
	private boolean userIsJazzAdmin() {		
		return RepositoryRoleCheck.INSTANCE.isJazzAdmin(null, null);		
	}		
	
	/**
	 * Must run before any handler, because the handlers read the component through
	 * params.getComponent(). Only the first value of a repeated query parameter is used, and a
	 * missing componentURI leaves the component on params unchanged. Returns the first resource
	 * value, or null when there is none.
	 */
	private String processRestParams(RestParams params) {
		
		String resource = null;
		
		URIUtil.ParsedURI uri = params.getURI();
		ListMultimap<String, String> query = uri.getAllParams();
		if(query.containsKey("componentURI")){
			String guid = query.get("componentURI").get(0);
			if(guid != null){
				params.setComponent(guid);
			}
		}
		if (query.containsKey("resource")) {
			resource = query.get("resource").get(0);			
		}
		
		return resource;
		
	}
	
	@Override
	public IServiceResponse doGet(RestParams params) {
		
		IServiceResponse responseStream = null;			
		// The returned resource is only used by the two map requests, as the identifier table to
		// read.
		String resource = this.processRestParams(params);
		
		ReqIFDiagnosticRequestType requestType = parseRequestType(params
				.getURI().toString());		
		// An unrecognised path is rejected before the permission and licence checks run.
		if (requestType == ReqIFDiagnosticRequestType.NOT_RECOGNISED) {
			throw RRSException.newBadRequestException();
		}
		
		checkPermissionsAndLicenses(params);
		
		// Permit request types reach the default branch here and give a null response, since they
		// are handled only by doPut.
		try {
			switch (requestType) {
			
			// Retrieve the RRS context for the requested component represented as RDF
			case RETRIEVE_CONTEXT:
				responseStream = this.retrieveContextMap(params);
				break;
			case RETRIEVE_MAP:
				responseStream = this.retrieveFilteredComponentMap(params, resource, false);
				break;
			case RETRIEVE_MAP_DEPTH:
				responseStream = this.retrieveMapDepth(params);
				break;
			case RETRIEVE_MAP_INCLUDE_WELLKNOWNS:
				responseStream = this.retrieveFilteredComponentMap(params, resource, true);				
				break;
			case AUDIT_BASIC:
				responseStream =  this.runReqIFBasicAudit(params);		
				break;			
			default: // do nothing
				break;						
			}
		}catch (Exception e){
			logger.error(new StringBuilder(
			"ReqIFDiagnosticService : Request type unrecognised")
			.append(e.getLocalizedMessage()).toString());
		}
		
		return responseStream;
	}
	
	@Override
	public IServiceResponse doPut(RestParams params) {
		
		IServiceResponse responseStream = null;		
		// Called only for its side effect of setting the component; the resource value is not
		// needed for permit requests.
		this.processRestParams(params);
		
		ReqIFDiagnosticRequestType requestType = parseRequestType(params
				.getURI().toString());
		// Unlike doGet, an unrecognised PUT gives a null response instead of a bad-request
		// exception.
		if (requestType == ReqIFDiagnosticRequestType.NOT_RECOGNISED) {
			// no recognised request back out without doing anything
			return responseStream;
		}

		// GET-only request types fall to the default branch and also give a null response.
		switch (requestType) {
		case PERMIT_RESET:
			responseStream = resetOperationSemaphore(params);
			break;
		case PERMIT_RESET_ALL:
			responseStream = resetAllOperationSemaphores();
			break;
		case PERMIT_ACQUIRE:
			responseStream = acquireOperationSemaphore(params);
			break;
		case PERMIT_RELEASE:
			responseStream = releaseOperationSemaphore(params);
			break;
		default: // do nothing
			break;
		}		

		return responseStream;
	}
	
	/**
	 * Returns the service's mapping context response as is, without going through
	 * addContentToResponse, so its content type and body come from IAlternateIDService.
	 */
	private IServiceResponse retrieveContextMap(RestParams params) throws Exception {
		
		FakeContext context = FakeContext.fakeContext(params);
		context.getResponse().setStatusCode(200);
		IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(IAlternateIDService.class);
		return (alternateIDService.getMappingContext(context));			
		
	}
	
	/**
	 * Scans the context-to-mapping-file list for a key exactly equal to componentURI and returns
	 * the mapped value. Returns null when no key matches or the list is empty; the first match
	 * ends the scan.
	 */
	private String getIdentifierTableResourceForComponent(String componentURI, RestParams params) throws Exception {
		
		String resourceURI = null;			
		
		FakeContext context = FakeContext.fakeContext(params);
		context.getResponse().setStatusCode(200);
		IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(IAlternateIDService.class);		

		Map<String, String> mappingList =  alternateIDService.getContextToMappingFileList(context);
		Iterator<Entry<String, String>> mappingListEntries = mappingList.entrySet().iterator();

		while (mappingListEntries.hasNext()) {
			Entry<String, String> thisEntry = (Entry<String, String>) mappingListEntries
				.next();
				
			if (thisEntry.getKey().equals(componentURI)) {				
				// found the entry we're interested in so grab the identifier table
				resourceURI = thisEntry.getValue();
				break;
			}
		}
		
		return resourceURI;	
		
	}
	/**
	 * Loads one stored mapping identified by alternateIDResourceURI; includeWellknowns is passed
	 * straight through to the service.
	 */
	private IAlternateIDMapping retrieveAlternateIDMappingResource(
			String componentURI, String alternateIDResourceURI,
			InternalHttpExecutionContext context,
			boolean includeWellknowns) throws Exception {

		IAlternateIDService alternateIDService =
				(IAlternateIDService) Activator.getInstance().getService(IAlternateIDService.class);
		return alternateIDService.getIdMapping(componentURI,
				alternateIDResourceURI, context, true, includeWellknowns);

	}

	/**
	 * Builds the component's current mapping through the import path, which is the starting point
	 * for walking the revision chain.
	 */
	private IAlternateIDMapping retrieveCurrentAlternateIDMappingForComponent(
			String componentURI, InternalHttpExecutionContext context)
			throws Exception {

		IAlternateIDService alternateIDService = (IAlternateIDService) Activator
			.getInstance().getService(IAlternateIDService.class);
		return alternateIDService.buildAlternateIDMappingForImport(componentURI,
				context, true);
	}
	
	/**
	 * Serialises a component's identifier mapping as RDF. When no resource was given in the query,
	 * the table registered for the component is looked up first. On any exception the error is
	 * logged and null is returned.
	 */
	private IServiceResponse retrieveFilteredComponentMap(RestParams params, String alternateIDResourceURI,
		boolean includeWellknowns) {
		
		IServiceResponse responseStream = null;					

		FakeContext context = FakeContext.fakeContext(params);
		context.getResponse().setStatusCode(200);
		String componentURI = params.getComponent();		
		IAlternateIDService alternateIDService = (IAlternateIDService) Activator.getInstance().getService(IAlternateIDService.class);		
		IAlternateIDMapping alternateIDMapping = null;			
		Model alternateIDModel = null;		
		
		try {

			// Both null and an empty string count as no resource supplied.
			if ((alternateIDResourceURI == null) || (alternateIDResourceURI.equals(""))) {				
				// if we don't already have an identifier table to get information from 
				// then we try and find something appropriate 
				alternateIDResourceURI = getIdentifierTableResourceForComponent(componentURI, params);		
			}
			
			alternateIDMapping = this.retrieveAlternateIDMappingResource(
					componentURI, alternateIDResourceURI, context, includeWellknowns);
			
			alternateIDModel = alternateIDService.createIDMappingRDF(
					alternateIDMapping, context, alternateIDResourceURI,
					false);			
			responseStream = this.addContentToResponse(new RMRestResponse(),
					RDFWriterUtil.serializeModelToString(alternateIDModel, ""), 
					200);
		} catch (Exception e) {

			logger
				.error(new StringBuilder(
					"ReqIFDiagnosticService : Exception while retrieving filtered component map")
					.append(e.getLocalizedMessage()).toString());
			e.printStackTrace();
		}
		return responseStream;
	
	}
	
	/**
	 * Counts how many mappings make up the revision chain of a component, the current one
	 * included, and returns the count as the response text.
	 */
	private IServiceResponse retrieveMapDepth(RestParams params) {

		IServiceResponse responseStream = null;					

		FakeContext context = FakeContext.fakeContext(params);
		context.getResponse().setStatusCode(200);
		String componentURI = params.getComponent();

		try {

			// Despite its name, a true value means the walk continues; it is set false once a
			// mapping has no previous revision.
			boolean finished = true;

			IAlternateIDMapping nextMapping = retrieveCurrentAlternateIDMappingForComponent(
					componentURI, context);
				
			// Starts at 1 because the current mapping itself counts.
			int depthCount = 1;		

			// Example: current mapping A points back to B, B points back to C, and C has none.
			// Following B makes the count 2, following C makes it 3, and C ends the loop, so "3"
			// is returned. The cap stops the walk once the count reaches MAX_CHAIN_BACKCOUNT, so
			// the largest value returned is 2000.
			while (finished && (depthCount < MAX_CHAIN_BACKCOUNT)) {

				// A null or empty previous revision URI marks the oldest mapping in the chain.
				if ((nextMapping.getPreviousRevisionURI() == null)
						|| (nextMapping.getPreviousRevisionURI().equals(""))) {
					finished = false;
				} else {
					nextMapping = retrieveAlternateIDMappingResource(
							componentURI, nextMapping.getPreviousRevisionURI(),
							context, false);
					depthCount++;
				}
			}
			
			// The count is sent as plain digits but still carries the RDF/XML content type set by
			// addContentToResponse.
			responseStream = this.addContentToResponse(new RMRestResponse(),
					String.valueOf(depthCount), 200);
		} catch (Exception e) {

			logger
			.error(new StringBuilder(
					"ReqIFDiagnosticService : Exception while retrieving map depth")
					.append(e.getLocalizedMessage()).toString());
			e.printStackTrace();
		}
		return responseStream;
	
	}
	
	/**
	 * A null content becomes an empty body. The content type is always RDF/XML whatever the
	 * content, and the status code is applied as given.
	 */
	protected RMRestResponse addContentToResponse(RMRestResponse response, String content, int statusCode){	
		
		if (content == null) {
			response.setStream(StreamUtil.toStream(new byte[0]));
		} else {			
			response.setStream(StreamUtil.stringToUTFByteStream(content));
		}

		response.setContentType(HttpContentTypes.RdfXml.getMimeType());
		response.setStatusCode(statusCode);

		return response;
	}

	/**
	 * Only the part before the first '?' is compared, so query parameters never affect the match.
	 * Checks run in the order below and the first matching suffix wins; a path matching none stays
	 * NOT_RECOGNISED.
	 */
	private ReqIFDiagnosticRequestType parseRequestType(String uriString) {

		ReqIFDiagnosticRequestType requestType = ReqIFDiagnosticRequestType.NOT_RECOGNISED;

		StringTokenizer uriSplitter = new StringTokenizer(uriString, "?");
		// For a string made only of '?' characters or an empty string, StringTokenizer has no
		// token and nextToken throws NoSuchElementException.
		String mainURL = uriSplitter.nextToken();
		if (mainURL.endsWith(REQIF_DIAGNOSTICS_CONTEXT_URL)) {
			requestType = ReqIFDiagnosticRequestType.RETRIEVE_CONTEXT;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_MAP_URL)) {
			requestType = ReqIFDiagnosticRequestType.RETRIEVE_MAP;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_MAP_DEPTH_URL)) {
			requestType = ReqIFDiagnosticRequestType.RETRIEVE_MAP_DEPTH;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_MAP_INCLUDE_WELLKNOWNS_URL)) {
			requestType = ReqIFDiagnosticRequestType.RETRIEVE_MAP_INCLUDE_WELLKNOWNS;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_PERMIT_RESET_URL)) {
			requestType = ReqIFDiagnosticRequestType.PERMIT_RESET;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_PERMIT_RESETALL_URL)) {
			requestType = ReqIFDiagnosticRequestType.PERMIT_RESET_ALL;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_PERMIT_ACQUIRE)) {
			requestType = ReqIFDiagnosticRequestType.PERMIT_ACQUIRE;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_PERMIT_RELEASE)) {
			requestType = ReqIFDiagnosticRequestType.PERMIT_RELEASE;
		} else if (mainURL.endsWith(REQIF_DIAGNOSTICS_AUDIT_BASIC_URL)) {
			requestType = ReqIFDiagnosticRequestType.AUDIT_BASIC;
		}
		return requestType;
	}	
	
	/**
	 * Clears the permit held for the component named in the request. The four permit handlers
	 * share one pattern: 200 with an empty body on success, 403 for a non-admin, and 304 with the
	 * exception message as body when the scheduler throws.
	 */
	private IServiceResponse resetOperationSemaphore(RestParams params) {

		IServiceResponse responseStream = null;		

		try {
			if (userIsJazzAdmin()) {
				
				String componentURI = params.getComponent();				
				ReqIFScheduler.INSTANCE.resetReqIFOperationSemaphore(componentURI);
				
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 200);
			} else {							
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 403);
			}
		} catch (Exception e) {
			responseStream = this.addContentToResponse(new RMRestResponse(),
					e.getMessage(), 304);
		}
		return responseStream;
	}	
	
	/**
	 * Same pattern as the single reset, but it applies to every component, so it needs no
	 * component parameter.
	 */
	private IServiceResponse resetAllOperationSemaphores() {

		IServiceResponse responseStream = null;			

		try {
			if (userIsJazzAdmin()) {				
				
				ReqIFScheduler.INSTANCE.resetAllReqIFOperationSemaphores();
				
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 200);
			} else {							
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 403);
			}
		} catch (Exception e) {
			responseStream = this.addContentToResponse(new RMRestResponse(),
					e.getMessage(), 304);
		}
		return responseStream;
	}
		
	private IServiceResponse acquireOperationSemaphore(RestParams params) {

		IServiceResponse responseStream = null;			

		try {
			if (userIsJazzAdmin()) {
				
				String componentURI = params.getComponent();				
				// The second argument is passed as true; its effect is decided inside
				// ReqIFScheduler.
				ReqIFScheduler.INSTANCE.acquireReqIFOperationSemaphore(componentURI, true);
				
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 200);				
				
			} else {							
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 403);
			}
		} catch (Exception e) {
			responseStream = this.addContentToResponse(new RMRestResponse(),
					e.getMessage(), 304);
		}
		return responseStream;
	}	
	
	private IServiceResponse releaseOperationSemaphore(RestParams params) {

		IServiceResponse responseStream = null;			

		try {
			if (userIsJazzAdmin()) {				
				String componentURI = params.getComponent();				
				ReqIFScheduler.INSTANCE.releaseReqIFOperationSemaphore(componentURI);
				
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 200);
			} else {							
				responseStream = this.addContentToResponse(
						new RMRestResponse(), "", 403);
			}
		} catch (Exception e) {
			responseStream = this.addContentToResponse(new RMRestResponse(),
					e.getMessage(), 304);
		}
		return responseStream;
	}
	
	/**
	 * Runs the diagnostics synchronously and always answers 200 with an empty body; any output of
	 * the run is not returned in the response. The new client is stored in the instance field,
	 * replacing any earlier one, and an exception from runDiagnostics propagates to doGet's catch.
	 */
	private IServiceResponse runReqIFBasicAudit(RestParams params){

		IServiceResponse responseStream = null;					

		FakeContext context = FakeContext.fakeContext(params);
		context.getResponse().setStatusCode(200);	
		serviceDiagnosticClient = new ReqIFDiagnosticClientForService(context);
		serviceDiagnosticClient.runDiagnostics();
		
		responseStream = this.addContentToResponse(
				new RMRestResponse(), "", 200);
		
	return responseStream;
	}
	
	/**
	 * Request kinds produced by parseRequestType; NOT_RECOGNISED is the fallback when no path
	 * suffix matches.
	 */
	public enum ReqIFDiagnosticRequestType {
		RETRIEVE_CONTEXT, RETRIEVE_MAP,RETRIEVE_MAP_DEPTH, 
		RETRIEVE_MAP_INCLUDE_WELLKNOWNS, PERMIT_RESET, 
		PERMIT_RESET_ALL, AUDIT_BASIC, PERMIT_ACQUIRE, PERMIT_RELEASE, NOT_RECOGNISED;
	}

}
