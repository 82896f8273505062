/*
 * Serves read-only requests for versioned resource shapes and rejects every other HTTP method.
 * doGet checks that the request path belongs to the service, then getResponse picks one of three
 * routes: a comma-separated list of shape URIs, a type-version URI ending in "/typeversion", or a
 * configuration-based type URI. Both type routes build a Jena model around a version resource and
 * hand it to VersionedShapeHelper. They then serialize it with OSLCWriter in a format chosen from
 * the Accept header and return it as UTF-8. Each request has its own Tracer, shared by all the
 * static helpers. Each type route attaches a VersionDebugInfo to that Tracer before any step calls
 * getHelper().setState, so doGet can log how far a failed request got.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCWriter;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.oslc.AccessContextHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.RMTrsRestService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;
import com.ibm.rdm.fronting.server.util.VersionedMetrics;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Handles versioned shapes.  This is basically going to respond in the same manner as the non versioned type endpoint
 * (OSLCTypeRestService) except that it will respond with the versions of each of the items in the model. 
 */
public class VersionedShapeRestService extends RMTrsRestService {
	/**
	 * Passed as the replace flag to every VersionedShapeHelper call in this class, so those calls
	 * always receive false.
	 */
	private static final boolean REPLACE_RDFURI_IN_SHAPE = false;
	
	/**
	 * getResponse matches these suffixes with contains; "/getAllShapeUris" does not contain
	 * "/getShapeUris", so the order of the two checks does not change the result.
	 */
	public static final String GET_SHAPE_URIs ="/getShapeUris";
	public static final String GET_ALL_SHAPE_URIs ="/getAllShapeUris";
	
	
	private static final Log _logger = LogFactory.getLog(VersionedShapeRestService.class);
	private static final PerfLog.Logger _perfLogger = PerfLog.getLogger(VersionedShapeRestService.class);
	
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.VersionedResourceShapes;
	}

	/**
	 * PUT, POST, DELETE and HEAD all throw method-not-allowed, which leaves GET as the only
	 * supported operation.
	 */
	public IServiceResponse doPut(RestParams context) {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public IServiceResponse doPost(RestParams context) {
		throw RRSException.newMethodNotAllowException();
	}
	
	public IServiceResponse doDelete(RestParams context) {
		throw RRSException.newMethodNotAllowException();
	}

	public IServiceResponse doHead(RestParams context) {
		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Handles a GET operation on this service, responds with all versions of items related a type.
	 */
	public IServiceResponse doGet(RestParams context) {
		TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_VersionedShapes.getPerfInstance("doGet");
		perfLog.startTiming("initialize");
		// Runs before any tracing is set up; a request whose URI lacks the versioned-shapes
		// service path fails here, and no metrics are recorded for it.
		validateRequest(context);

		String versionedShapeURI = context.getURI().toString();
		long start = System.currentTimeMillis();
		// Starts as true so that the finally block treats any exit that skips the assignment below
		// as a failure, including an Error that the catch clause does not see.
		boolean exception = true;
		// A fresh Tracer per request; the type handlers attach a VersionDebugInfo to it, which the
		// finally block reads back.
		Tracer _tracer = new Tracer(_logger, _perfLogger);
		IServiceResponse reply;
		try{
			reply = getResponse(_tracer, versionedShapeURI, context);
			exception = false;
		}catch(Exception e){
			_logger.error(e.getMessage(), e);
			exception = true;
			throw e;
		}finally{
			if(exception){
				// The helper is null when the failure happens before a handler called setHelper,
				// for example on the shape-list routes, so the null check is required.
				VersionDebugInfo debugInfo = _tracer.getHelper();
				if(debugInfo != null){
					debugInfo.logDetails();
				}
			}
		}
		
		// Reached only on success, so the metric records the elapsed milliseconds of successful
		// calls only.
		VersionedMetrics.serviceCall("VersionedShapeRestService::doGet", System.currentTimeMillis() - start);
		
		perfLog.endTiming();
		return reply;
	}
	
	private static IServiceResponse getResponse(final Tracer _tracer, String versionedShapeURI, final RestParams context){
		
		final String _source = Tracer.getSource(VersionedShapeRestService.class, "getResponse");
		_tracer.call(_source, versionedShapeURI, context);
		
		IServiceResponse response = null;
		//check to see whether requesting the list of shape URIs
		if(versionedShapeURI.contains(GET_SHAPE_URIs)){
			response = respondWithShapeUrisList(context, GET_SHAPE_URIs);
		}
		else if(versionedShapeURI.contains(GET_ALL_SHAPE_URIs)){
			response = respondWithShapeUrisList(context, GET_ALL_SHAPE_URIs);
		}
		

		
		// Only the two list routes set response here, and respondWithShapeUrisList never returns
		// null, so a list request never reaches the type handling below.
		if(response != null){
			_tracer.endCall(_source);
			
			return response;
		}
		
		//Are we dealing with a type version http://.../typeversion
		//or a configuration based type URI
		if(isTypeVersion(versionedShapeURI)){
			response= handleVersionTypeURI(_tracer, context, versionedShapeURI);
			}
		else{
			response = handleConfigurationBasedTypeURI(_tracer, context, versionedShapeURI);
		
		}
		
		_tracer.endCall(_source);
		return response;
		}
	
	/**
	 * For example, ".../abc/typeversion" matches, while ".../abc/typeversion/" does not because of
	 * the trailing slash.
	 */
	private static boolean isTypeVersion(String versionedShapeURI){
		
		if(versionedShapeURI.endsWith("/typeversion")){
			return true;
		}
		return false;
		}

	
	/**
	 * Handles a "/typeversion" URI. It checks the project through storage, loads the stored type,
	 * builds a version resource linked by dcterms:isVersionOf to the type, and asks
	 * VersionedShapeHelper to fill in the type's details.
	 */
	private static IServiceResponse handleVersionTypeURI(final Tracer _tracer, RestParams context, String versionedShapeURI){
		
		final String _source = Tracer.getSource(VersionedShapeRestService.class, "handleVersionTypeURI");
		_tracer.call(_source, context, versionedShapeURI);
		
		final TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_VersionedShapes.getPerfInstance("handleVersionTypeURI");
		// The converted URI is the storage address used by both checkProjectStatus and
		// getStorageModel below.
		final String typeVersionURI = TrsCommonHelper.versionedShapeToTypeVersion(versionedShapeURI);
		
		// Must come before checkProjectStatus and getStorageModel, because both call
		// _tracer.getHelper().setState and would hit a null helper otherwise.
		_tracer.setHelper(new VersionDebugInfo(typeVersionURI, VersionedShapeRestService.class));
		// check project is available.
		String projectURL = checkProjectStatus(_tracer, context, typeVersionURI);

		// A second storage call that returns both the type and the project context, which is
		// passed on to handleTypeVersion as the component URL.
		BaseTypeAndComponent btc = getStorageModel(_tracer, context, typeVersionURI);
		BaseType typeResource = btc.type;
		String componentUrl = btc.componentUrl;

		String rdfType = typeResource.getRdfType();

		String typeConceptURI = typeResource.getUrl();

		
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI026_BUILD_TYPE_VERSION_MODEL);
		perfLog.startTiming("buildResponseModel");
		
		Model responseOSLCModel = OSLCModel.initializeRRMModel20();
		
		Resource versionResource = responseOSLCModel.createResource(versionedShapeURI);
		// Marks the requested shape URI as an OSLC version resource in the response model.
		versionResource.addProperty(OSLCModel.rdfTypeWORKAROUND, OslcConfig.VersionResourceClass);
		
		// projectURL can be null or blank here, because checkProjectStatus returns a blank project
		// without rejecting it.
		AccessContextHelper.addAccessContextInfo(versionResource, projectURL);
		//Create the link that represents the AttributeType being versioned
		Resource oslcResource = null;
		//AttributeType URIs refer to OSLC AttributeDefinition resources
		if(RRMType.AttributeType.getURI().equals(rdfType)){
			oslcResource = responseOSLCModel.createResource(typeConceptURI);
		}
		else{
			oslcResource = responseOSLCModel.createResource(typeConceptURI, OSLCModel.propertyRdf);
		}

		versionResource.addProperty(DCTerms.isVersionOf, oslcResource);
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI027_HANDLE_TYPE_VERSION);
		try {
			VersionedShapeHelper helper = new VersionedShapeHelper(_tracer.getHelper());
			try {
				// Only attribute definitions, attribute types and link types are accepted on this
				// route; object types are rejected here even though the configuration-based route
				// supports them.
				if (RRMType.AttributeDefinition.getURI().equals(rdfType) ||
					RRMType.AttributeType.getURI().equals(rdfType) ||
					RRMType.LinkType.getURI().equals(rdfType)) { 
					helper.handleTypeVersion(typeConceptURI, typeResource, projectURL, oslcResource, VersionedShapeRestService.REPLACE_RDFURI_IN_SHAPE, rdfType, componentUrl);
				} 
				else {
					// Thrown inside the inner try, so helper.traceError runs for this case too
					// before the exception propagates.
					throw RRSException.newMethodNotAllowException();
				}
			} catch (Exception e) {
				// Records the failure in the shared debug info, then rethrows so the outer catch
				// can propagate it.
				helper.traceError();
				throw e;
			}

			_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI028_WRITE_MODEL_TO_RESPONSE);
			OSLCWriter writer = new OSLCWriter(responseOSLCModel);

			writer.setIncludeRdfTags(true);
			writer.setOutputLinkLabels(false);

			// application/xml selects RDF/XML-ABBREV and the RDF/XML MIME type selects RDF/XML.
			// Any other value, or no Accept header, keeps the writer's default, and the Accept
			// value is still used as the response content type.
			String accept = context.getAccept();
			if (accept != null) {
				if (accept.equals(HttpContentTypes.ApplicationXml.getMimeType())) {
					writer.setOutputFormat("RDF/XML-ABBREV");
				} else if (accept.equals(HttpContentTypes.RdfXml.getMimeType())) {
					writer.setOutputFormat("RDF/XML");
				}
			}
			String modelContents = writer.writeModel();

			RMRestResponse response = new RMRestResponse();
			response = addContentToResponse(response, modelContents, accept, 200);
			response.setProperty("OSLC-Core-Version","2.0");
			// endCall runs only on this success path; on failure, doGet's finally block logs the
			// debug details instead.
			_tracer.endCall(_source);
			return response;
		} 
		catch (Exception e) {
			// Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
			// in a RuntimeException, so this call never returns normally.
			Throwables.propagate(e);
		} 
		finally {
			perfLog.endTiming();
		}
		
		// The compiler cannot tell that propagate always throws, so this statement is needed for
		// the method to compile.
		throw RRSException.newInternalServerErrorException("Unable to provide a response for "+ versionedShapeURI);// this condition should never be hit because the catch should throw an exception
		
	}
	/**
	 * Pairs the stored type with the project context from the same storage response, so
	 * getStorageModel can return both.
	 */
	private static class BaseTypeAndComponent {
		final BaseType type;
		final String componentUrl;
		public BaseTypeAndComponent(BaseType type, String componentUrl) {
			this.type = type;
			this.componentUrl = componentUrl;
		}
	}
	/**
	 * Retrieves the stored resource at the type-version URI and adapts it to BaseType. A failed
	 * adaptation becomes a bad request, because the resource is not a type, while a null result
	 * becomes an internal server error.
	 */
	private static BaseTypeAndComponent getStorageModel(Tracer _tracer, RestParams context, String typeVersionURI) {
		final String _source = Tracer.getSource(VersionedShapeRestService.class, "getStorageModel");
		_tracer.call(_source, context, typeVersionURI);
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI005_GET_STORAGE_MODEL);
		StorageParams sParams = (StorageParams) context.initOauth(new StorageParams());
		sParams.setURI(typeVersionURI);
		IServiceResponse response = IStorageService.RETRIEVE.create(sParams).execute();
		BaseType storageType = null;
		try {
			_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI007_PARSE_STORAGE_MODEL);
			storageType = (BaseType) response.getAdapter(BaseType.class); 
		} catch (Exception e) {
			// definitely not a type
			throw RRSException.newBadRequestException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).VersionedShapes_UnsupportedTypeResource, typeVersionURI));
		}
		if (storageType == null) {
			throw RRSException.newInternalServerErrorException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).VersionedShapes_CannotRetrieveResourceModel, typeVersionURI));
		}
		// The retrieve response's project context becomes componentUrl; it may be null, and it is
		// not checked here.
		String componentUrl = response.getProjectContext();
		try {
			return new BaseTypeAndComponent(storageType, componentUrl);
		} finally {
			_tracer.endCall(_source);
		}
	}
	/**
	 * Runs a storage CHECK on the version URI and returns its project context. It throws not-found
	 * when that project is non-blank but no longer valid.
	 */
	private static String checkProjectStatus(Tracer _tracer, RestParams context, String versionStorageURI) {
		final String _source = Tracer.getSource(VersionedShapeRestService.class, "checkProjectStatus");
		_tracer.call(_source, context, versionStorageURI);
		
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI002_CHECK_STORAGE);
		
		StorageParams sParams = (StorageParams) context.initOauth(new StorageParams());
		sParams.setURI(versionStorageURI);
		IServiceResponse response = IStorageService.CHECK.create(sParams).execute();
		
		String projectUrl = response.getProjectContext();
		
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI024_CHECK_PROJECT_STATE);
		// A null or blank project skips the validity check and is returned as-is. If auto-delete
		// is enabled, the delete event is published for the original request URI, not for the
		// storage URI.
		if (!CharUtil.isNullOrBlank(projectUrl) && !TrsEnvironment.instance().isValidProject(projectUrl)) {
			if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()){
				Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{context.getURI().toString()});
			}
			throw RRSException.newNotFoundException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).VersionedShapesHandler_Invalid_Project, projectUrl));
		}

		_tracer.endCall(_source);
		return projectUrl;
	}
	
	/**
	 * Handles a configuration-based shape URI. It derives the type URI and the configuration URI
	 * from the request, checks that the project is valid and the configuration is not archived,
	 * and looks the type up in the project type system for that configuration.
	 */
	private static IServiceResponse handleConfigurationBasedTypeURI(final Tracer _tracer, RestParams context, String versionedShapeURI){
		final String _source = Tracer.getSource(VersionedShapeRestService.class, "handleConfigurationBasedTypeURI");
		_tracer.call(_source, context, versionedShapeURI);
		
		_tracer.setHelper(new VersionDebugInfo(versionedShapeURI, VersionedShapeRestService.class));
		final TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_VersionedShapes.getPerfInstance("handleConfigurationBasedTypeURI");
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		String typeConceptURI = TrsCommonHelper.versionedConfigurationBasedShapeToType(versionedShapeURI);
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI044_GET_RESOURCE_PROJECT);
		String projectUrl = trsEnv.getProjectForResource(typeConceptURI);
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI024_CHECK_PROJECT_STATE);
		// Unlike checkProjectStatus, there is no blank check here; whatever getProjectForResource
		// returns goes straight to isValidProject.
		if (!trsEnv.isValidProject(projectUrl)) {
			if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()){
				Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{versionedShapeURI});
			}
			throw RRSException.newNotFoundException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCContentHandler_Invalid_Project, projectUrl));
		}
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI036_CHECK_CONFIGURATION);
		String configurationURI = getConfigurationURI(versionedShapeURI);
		// An archived configuration is reported as not found, after optionally publishing a TRS
		// delete event for the requested shape URI.
		if (trsEnv.isConfigurationArchived(configurationURI)) {
			if(Config.getInstance().autoDeleteTRS2ResourcesFromArchived()){
				Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{versionedShapeURI});
			}
			throw RRSException.newNotFoundException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCContentHandler_Invalid_Configuration, configurationURI));
		}
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI037_GET_TS);
		IProjectTypeSystem typeSystem = trsEnv.getProjectTypeSystem(projectUrl, configurationURI);
		
		// A missing type system for the project and configuration pair ends the request before any
		// model is built.
		if(typeSystem == null){
			throw RRSException.newProjectContextNotFoundException();
		}
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI038_GET_TYPE_RESOURCE);
		BaseType typeRes = typeSystem.getType(typeConceptURI);
		if(typeRes == null){
			throw RRSException.newNotFoundException();
		}
		String rdfType = typeRes.getRdfType();
		// Object types are described as resource shapes and go through handleObjectType; the other
		// accepted types are typed as properties.
		boolean isShape = RRMType.ObjectType.getURI().equals(rdfType);
		// URIs under the workflow service path get neither the version rdf:type nor the
		// isVersionOf link; the rest of the model is built the same way.
		boolean shouldBeVersion = !versionedShapeURI.contains(TrsCommonHelper.SERVICE_PATH_Workflow);

		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI039_BUILD_MODEL);
		perfLog.startTiming("buildModel");
		Model oslcModel = OSLCModel.initializeRRMModel20();

		Resource versionResource = oslcModel.createResource(versionedShapeURI);
		
		if(shouldBeVersion){
			versionResource.addProperty(OSLCModel.rdfTypeWORKAROUND, OslcConfig.VersionResourceClass);
		}
		_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI040_ADD_ACC);
		AccessContextHelper.addAccessContextInfo(versionResource, projectUrl);

		Resource type = isShape ? OSLCModel.ResourceShape : OSLCModel.propertyRdf;
		Resource oslcResource = null;
		// As on the type-version route, an AttributeType resource is created without an rdf:type.
		if(RRMType.AttributeType.getURI().equals(rdfType)){
			oslcResource = oslcModel.createResource(typeConceptURI);
		}
		else{
			oslcResource = oslcModel.createResource(typeConceptURI,	type);
		}
		
		
		if(shouldBeVersion){
			versionResource.addProperty(DCTerms.isVersionOf, oslcResource);
		}
		
		try {
			VersionedShapeHelper helper = new VersionedShapeHelper(_tracer.getHelper());
			try {
				if (isShape) {
					_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI041_HANDLE_OBJECT_TYPE);
					// Unlike the attribute case, this call also receives the project and
					// configuration URIs.
					helper.handleObjectType(typeConceptURI, projectUrl,	configurationURI, typeSystem, typeRes, oslcResource, VersionedShapeRestService.REPLACE_RDFURI_IN_SHAPE);
				} else if (RRMType.AttributeDefinition.getURI().equals(rdfType) ||
						RRMType.AttributeType.getURI().equals(rdfType) ||
						RRMType.LinkType.getURI().equals(rdfType)) { 
					_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI042_HANDLE_ATTRIBUTE);
					helper.handleAttributeTypeDefinition(typeConceptURI, typeSystem, oslcResource, VersionedShapeRestService.REPLACE_RDFURI_IN_SHAPE, rdfType);
				} 
				else {
					throw RRSException.newMethodNotAllowException();
				}
			} catch (Exception e) {
				helper.traceError();
				throw e;
			}
			
			_tracer.getHelper().setState(VersionDebugInfo.VDIState.VDI043_WRITE_MODEL_TO_RESPONSE);
			OSLCWriter writer = new OSLCWriter(oslcModel);

			writer.setIncludeRdfTags(true);
			writer.setOutputLinkLabels(false);

			String accept = context.getAccept();
			if (accept != null) {
				if (accept.equals(HttpContentTypes.ApplicationXml.getMimeType())) {
					writer.setOutputFormat("RDF/XML-ABBREV");
				} else if (accept.equals(HttpContentTypes.RdfXml.getMimeType())) {
					writer.setOutputFormat("RDF/XML");
				}
			}

			String modelContents = writer.writeModel();

			RMRestResponse response = new RMRestResponse();
			response = addContentToResponse(response, modelContents, accept, 200);
			response.setProperty("OSLC-Core-Version","2.0");
				
			_tracer.endCall(_source);
			return response;
		} 
		catch (Exception e) {
			Throwables.propagate(e);
		} 
		finally {
			perfLog.endTiming();
		}
		
		throw RRSException.newInternalServerErrorException("Unable to provide a response for "+ versionedShapeURI);// this condition should never be hit because the catch should throw an exception
	}
	
	/**
	 * Encodes content as UTF-8 into the response stream, or sets an empty stream when content is
	 * null, then sets the content type and status. The same response object is returned for
	 * chaining.
	 */
	private static RMRestResponse addContentToResponse(RMRestResponse response, String content, String contentType, int statusCode) {
		if (content == null) {
			response.setStream(StreamUtil.toStream(new byte[0]));
		} else {
			try {
				response.setStream(StreamUtil.toStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm())));
			}catch(UnsupportedEncodingException e){
				 // Wraps the checked encoding exception in a RuntimeException, so it reaches the
				 // caller as an unchecked exception.
				 Throwables.propagate(e);
			}
		}
		response.setContentType(contentType);
		response.setStatusCode(statusCode);
		return response;
	}
	
	/**
	 * Takes everything after the configuration segment and builds a server URL from it. For
	 * "<prefix><segment>abc", the text "abc" goes to buildRmFronfingUrl; if the segment is absent,
	 * indexOf returns -1 and the substring starts at the segment length minus one.
	 */
	private static String getConfigurationURI(String versionedShapeURI) {
		int idx = versionedShapeURI.indexOf(TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration);
		String configurationEnd = versionedShapeURI.substring(idx + TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration.length()); 
		return TrsEnvironment.instance().buildRmFronfingUrl(configurationEnd);
	}
	
	/**
	 * Rejects any request whose URI does not contain the versioned-shapes service path, logging
	 * the URI before throwing method-not-allowed.
	 */
	private static void validateRequest(RestParams context) {
		// Confirm that the request URI is not deviating from the expectation of
		// the servlet context path
		String requestURI = context.getURI().toString();
		if (requestURI
				.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes)) { //$NON-NLS-1$
			return;
		}
		_logger.error("Expected context not found in the request URI "  //$NON-NLS-1$
				+ requestURI);
		throw RRSException.newMethodNotAllowException();
	}
	
	
	/**
	 * Collects the shape URIs for the configuration of the request and responds with them as a comma separated list.
	 * @param context Params to initialize request
	 * @param request should be {@link #GET_SHAPE_URIs} or {@link #GET_ALL_SHAPE_URIs}
	 * @return response with the list of shape uris.
	 */
	private static IServiceResponse respondWithShapeUrisList(RestParams context, String request)
	{
		// uris stays null if request matches neither constant; the null case falls through to an
		// empty body, as an empty list does.
		List<String> uris = null;
		if(GET_SHAPE_URIs.equals(request))
		{
			// Only shapes for object types are listed here, while the all-types lookup below
			// passes true as its extra flag.
			uris = VersionedShapeHelper.getShapeUrisForObjectTypes(context.getConfigurationUri());
		}else if(GET_ALL_SHAPE_URIs.equals(request))
		{
			uris = VersionedShapeHelper.getShapeUrisForAllTypes(context.getConfigurationUri(), true);
		}
		
		RMRestResponse response = new RMRestResponse();
		if(uris != null && !uris.isEmpty())
		{
			response.setStream(getCommaSeparatedList(uris));
		}else
		{
			// set empty stream in the response body.
			response.setStream(StreamUtil.toStream(new byte[0]));
		}
		// The Accept header is copied unchanged as the content type, even though the body is a
		// plain comma-separated string.
		response.setContentType(context.getAccept());
		response.setStatusCode(200);
		return response;
	}
	
	/**
	 * Joins the URIs with commas and no spaces. For example, ["a","b","c"] gives "a,b,c" and a
	 * single element gives no comma; the caller never passes an empty list.
	 */
	private static InputStream getCommaSeparatedList(List<String> uris)
	{
		StringBuilder sb = new StringBuilder("");
		for(int i=0;i<uris.size();i++)
		{
			sb.append(uris.get(i));
			if(i+1 < uris.size())
			{
				sb.append(",");
			}
		}
	    // Returned as a UTF byte stream so it can be set directly as the response body.
	    return StreamUtil.stringToUTFByteStream(sb.toString());
	}
}
