/*
 * Decides whether a request goes through versioned (VVC) handling, and prepares the internal
 * requests and the client response for that handling. doVVC filters by configuration, service and
 * URL shape. The create*Context methods build internal GET or HEAD contexts against the Resources
 * service, carrying the caller's configuration and correlation id. getVersionUri maps a concept
 * URI to its version URI. The passThru methods copy the version response back to the client,
 * putting the concept URI in place of the version URI in headers and in RDF/XML, JSON or
 * compact-rendering bodies. The class holds no state besides its static loggers, and
 * findDefaultConfiguration resolves a project and component through a describe query before asking
 * the default configuration service.
 */
package com.ibm.rdm.fronting.server.services.vvc;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonConv;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

/**
 * Helper functions for versioned requests.
 */
@SuppressWarnings("restriction")
public class VersionRequestUtils {

	private static final Log log = LogFactory.getLog(VersionRequestUtils.class);
	/**
	 * Profiling logger used only by passThruResponseBody to time body rewriting.
	 */
	private static final PerfLog.ProfilingLogger vvcprofiling = PerfLog.getPerfLogger("com.ibm.rdm.vvcprofiling");
	
	/**
	 * Suffix stripped from concept URIs in createGetContext and createHeadContext, e.g.
	 * ".../resources/r1/compact/html" becomes ".../resources/r1".
	 */
	private static final String COMPACT_HTML_PATH = "/compact/html";

	
	/**
	 * Returns true only when the request has a configuration and its service name matches a
	 * VersionedService literal. It then excludes unversioned cases per service: folder cache GETs,
	 * containedResources and PUTs to the root folder; ReqIf definitions, reports and descriptors
	 * on GET or DELETE; all ReqIf packages; and module views, view schedules and materialized
	 * views. Every other case falls through to true.
	 */
	public boolean doVVC(InternalHttpExecutionContext context, RRCConstants.Service service) 
	{
		String configuration = context.getConfiguration();
		// A request without a configuration is never versioned.
		if (configuration == null)
		{
			return false;
		}
		
		if (service == null)
			return false;
		
		// Services with no matching VersionedService literal give null and are not versioned.
		IVVCService.VersionedService vs = IVVCService.VersionedService.forLiteral(service.name());
		if (vs == null)
			return false;
		
		if (IVVCService.VersionedService.Folders.equals(vs)){
			// don't do VVC if the Request is to /cache
			// also don't do version for /containedResources
			String baseUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
			// Only a GET to /cache is excluded; other methods on /cache go on to the PUT check.
			if (RRSRestServiceBase.isGET(context) && baseUri.endsWith("/cache"))
				return false;
			
			if (baseUri.endsWith("/containedResources")){
				return false;
			}
			
			// A PUT to the root folder of the project or component is not versioned.
			
			ProjectContext projectContext = new ProjectContext(context.getRequest());
			String projectUrl = projectContext.getOwningContextUrl();
			String rootFolderDerivedFrom = projectUrl;
			// An X-Component header replaces the project URL as the source for the root folder
			// lookup, so the component's root folder is the one compared.
			Header derivedFromComponentHeader = context.getRequest().getFirstHeader("X-Component");
			if (derivedFromComponentHeader != null){
				rootFolderDerivedFrom = derivedFromComponentHeader.getValue();
			}
			
			if (RRSRestServiceBase.isPUT(context)){

				String rootFolderUri = null;
				// The root folder is looked up only when a project URL exists. Any failure,
				// including a null root folder, is caught and leaves rootFolderUri null, so the
				// comparison below is false and the PUT is versioned.
				if (projectUrl != null){
					try {
						Folder rootFolder = ((IFolderHelper) Activator.getInstance().getService(IFolderHelper.class)).getRootFolder(rootFolderDerivedFrom, context.getConfiguration());
						if (rootFolder == null){
							log.warn("The root folder is invalid.  The project component may have been created before Components were enabled.");
							throw new Exception(String.format(	"Erroring retrieving the root folder for context <%s> and configuration <%s>", rootFolderDerivedFrom, context.getConfiguration()));						
						}
						rootFolderUri = rootFolder.getUri();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				
	
				if (baseUri.equals(rootFolderUri) ){
					return false;
				}
			}
			
			
		} else if (IVVCService.VersionedService.ReqIf.equals(vs)){
			// Only GET and DELETE are filtered here; other ReqIf methods stay versioned.
			if (RRSRestServiceBase.isGET(context) || RRSRestServiceBase.isDELETE(context)){
				String baseUrl = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
				// Definitions and reports resources are not versioned.
				boolean isDefinitionsFeedRequest = baseUrl.endsWith("definitions");
				if (isDefinitionsFeedRequest)
					return false;
				
				// Check for the header reports and if this is not present check up one level.
				boolean isgetReportsRequest = baseUrl.endsWith("reports");
				// When the URL does not end in "reports", its last segment is dropped, e.g.
				// ".../reports/123" becomes ".../reports" and matches. The trimmed value is also
				// what the descriptors check below tests.
				if (!isgetReportsRequest){
					baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf("/"));
					isgetReportsRequest = baseUrl.endsWith("reports");
				}
				if (isgetReportsRequest){
					return false;
				}
				
				if (baseUrl.contains("descriptors")){
					return false;
				}
			}
		}
		else if ( IVVCService.VersionedService.ReqIfPackages.equals(vs)) {
			// ReqIf packages are never versioned.
			return false;
		}  else if ( IVVCService.VersionedService.Views.equals(vs)) {
			// Module views, view schedules and materialised views are not versioned.
			
			String viewUuid = context.getRestParams().getURI().toLastSegment();
			// A last segment starting with "module_" marks a module view here; a null segment
			// skips this check.
			if (viewUuid != null && viewUuid.startsWith("module_"))
				return false;
			
			if (context.getRestParams().getURI().toString().contains("/viewschedule/")){
				return false;
			}
			
			if (context.getRestParams().getURI().toString().contains("/materializedviews/")){
				return false;
			}
			
		}

		return true;
	}

	/**
	 * Builds an internal GET to the Resources service at the unchanged request URI. It carries
	 * every header except Request-URI, the same correlation id and configuration, and the original
	 * parameters.
	 */
	public InternalHttpExecutionContext createGetContextForUnversionedComments(InternalHttpExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		
		Map<String, String> headers = copyRequestHeadersForVVC(request);
		
		IInternalExecutionService executionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
		
		InternalHttpExecutionContext c = executionService.createCommandContextForGet(RRCConstants.Service.Resources, RequestUtils.getRequestURI(request), headers, executionService.getCorrelationIdFromRequest(request), context.getConfiguration());
		c.getRequest().setParams(request.getParams());
		// The incoming revision parameter is not forwarded to the internal GET.
		c.getRequest().getParams().removeParameter("revision");
		return c;
	}	

	/**
	 * Like createGetContextForUnversionedComments, but the target is the request URI with the
	 * concept URI replaced by the version URI. The stripped concept URI is also passed in the
	 * "vvc.concept.uri" header.
	 */
	public InternalHttpExecutionContext createGetContext(String conceptUri, String versionUri, InternalHttpExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		
		Map<String, String> headers = copyRequestHeadersForVVC(request);
		
		// Example: request ".../resources/r1/compact/html", concept stripped to
		// ".../resources/r1", version URI "V"; the replace below then yields "V/compact/html", so
		// the suffix is kept on the version target.
		if (conceptUri.endsWith(COMPACT_HTML_PATH)) {
			conceptUri = conceptUri.substring(0, conceptUri.indexOf(COMPACT_HTML_PATH));
		} else if (conceptUri.endsWith("/teamOwnership")) {
			conceptUri = conceptUri.substring(0, conceptUri.indexOf("/teamOwnership"));
		}
		headers.put("vvc.concept.uri", conceptUri);

		IInternalExecutionService executionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
		
		// String.replace substitutes every occurrence of the concept URI within the request URI,
		// not just the first.
		InternalHttpExecutionContext c = executionService.createCommandContextForGet(RRCConstants.Service.Resources, RequestUtils.getRequestURI(request).replace(conceptUri, versionUri), headers, executionService.getCorrelationIdFromRequest(request), context.getConfiguration());
		c.getRequest().setParams(request.getParams());
		c.getRequest().getParams().removeParameter("revision");
		return c;
	}
	
	/**
	 * Unlike the GET builders, this copies only chosen headers: the owning context,
	 * OSLC-Core-Version, If-None-Match and X-Component. The HEAD targets the stripped concept URI
	 * itself rather than the request URI.
	 */
	public InternalHttpExecutionContext createHeadContext(InternalHttpExecutionContext context, String conceptUri) throws Exception {
		
		Map<String, String> headers = new HashMap<String, String>();
		
		String jfsContext = context.getProjectContext();
		if (jfsContext != null)
			headers.put("net.galbenia.jfs.owning-context", jfsContext);

		if (conceptUri.endsWith(COMPACT_HTML_PATH)) {
			conceptUri = conceptUri.substring(0, conceptUri.indexOf(COMPACT_HTML_PATH));
		} else if (conceptUri.endsWith("/teamOwnership")) {
			conceptUri = conceptUri.substring(0, conceptUri.indexOf("/teamOwnership"));
		}
		
		// Copy the OSLC-Core-Version header - if present
		if (context.getRequest().containsHeader("OSLC-Core-Version")) {
			String version = context.getRequest().getFirstHeader("OSLC-Core-Version").getValue();
			headers.put("OSLC-Core-Version", version);			
		}

		// Forwarding If-None-Match lets the internal HEAD be evaluated against the client's entity
		// tag.
		if (context.getRequest().containsHeader("If-None-Match")) {
			String etag = context.getRequest().getFirstHeader("If-None-Match").getValue();
			headers.put("If-None-Match", etag);
		}
		
		// Copy the X-Component header if it's present in the user's request
		if (context.getRequest().containsHeader("X-Component")) {
			String componentUri = context.getRequest().getFirstHeader("X-Component").getValue();
			headers.put("X-Component", componentUri);
		}
		
		IInternalExecutionService executionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
		
		InternalHttpExecutionContext c = executionService.createCommandContextForHead(RRCConstants.Service.Resources, conceptUri, headers, executionService.getCorrelationIdFromRequest(context.getRequest()), context.getConfiguration());
		c.getRequest().setParams(context.getRequest().getParams());
		c.getRequest().getParams().removeParameter("revision");
		
		// Copy the concept URI of the incoming request so the new context uses the
		// context appropriate for the concept.
		String contextConceptUri = context.getRestParams().getConceptUri();
		// When the incoming concept URI is null, the new context keeps whatever concept URI it was
		// created with.
		if(contextConceptUri != null) {
			c.getRestParams().setConceptUri(contextConceptUri);
		}

		return c;
	}

	/**
	 * Looks up the registry mapping for the concept URI and expects one to be returned. A service
	 * that is 06-aware, a mapping with an empty fronting resource name, or the Types service all
	 * return the concept URI unchanged. Otherwise the context resolves the version, which may be
	 * null; isStorageResourceVersionPresent treats null as absent.
	 */
	public String getVersionUri(InternalHttpExecutionContext context, String conceptUri) {
	
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(conceptUri);
		if (RepositoryVersion.isService06Aware(resourceMapping.getAssociatedServiceInfo())) {
			// The service is version-aware, so conceptUri and versionUri are the same.
			return conceptUri;
		}
		
		String name = resourceMapping.getFrontingResourceName();
		// The fronting resource name must be non-null here, since its length is read directly.
		if (name.length() == 0 || RRCConstants.Service.Types.name().equals(resourceMapping.getAssociatedServiceInfo().getServiceName()))
			return conceptUri;
		
		return context.getVersion(conceptUri);
	}
	
	/**
	 * Gets the version URI for the concept URI using a context built from the rest parameters.
	 * @param restParams
	 * @param conceptUri
	 * @return
	 */
	public String getVersionUri(RestParams restParams, String conceptUri) {

		// FakeContext adapts the REST parameters so the context-based overload can be reused.
		FakeContext context = FakeContext.fakeContext(restParams);
		return getVersionUri(context, conceptUri);
	}
	
	/**
	 * Runs a storage CHECK on the URI. If the response names a non-blank project context that the
	 * project area service rejects, a GoneException is thrown whose localized message carries that
	 * project URL. A null or blank project skips the validity check.
	 */
	private void checkStorageResourcePresence(RestParams restParams, String uri) throws NotFoundException, GoneException {
		StorageParams sp = restParams.init(new StorageParams());
		sp.setURI(uri);
		IServiceRequest request = IStorageService.CHECK.create(sp);
		IServiceResponse response = request.execute();
		
		String projectUrl = response.getProjectContext();
		if (!CharUtil.isNullOrBlank(projectUrl)) {
			IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
			if (!projectAreaService.isValidProject(projectUrl)) {
				GoneException gone = new GoneException();
				gone.setMessage(NLS.bind(RRSNLS.getNLS(ServerMessages.class).OSLCContentHandler_Invalid_Project,projectUrl));
				throw gone;
			}
		}
	}

	/**
	 * Checks the storage resource and whether a version URI exists for it.
	 * @param restParams
	 * @param uri
	 * @return
	 */
	public boolean isStorageResourceVersionPresent(RestParams restParams, String uri) {
		
		// This method declares no checked exceptions, so NotFoundException and GoneException from
		// the presence check are unchecked and reach the caller instead of producing false.
		checkStorageResourcePresence(restParams, uri);
		boolean isResourceVersionPresent=true;
		// Any non-null version URI counts as present; only null gives false.
		String versionUri = getVersionUri(restParams, uri);

		if (versionUri== null){
			isResourceVersionPresent=false;
		}
		return isResourceVersionPresent;

	}
	/**
	 * Filter some of the response headers and potentially alter content location so it can be used in processing later 
	 * @param conceptUri
	 * @param outgoingResponse
	 * @param versionResponse
	 */
	public void passThruResponseHeaders(String conceptUri, HttpResponse outgoingResponse, HttpResponse versionResponse) {

		// First pass through the headers
		outgoingResponse.setHeaders(versionResponse.getAllHeaders());
		// Use the conceptUri for location
		outgoingResponse.removeHeaders("Location");
		// All version-response headers are copied first, and then Location is replaced so the
		// client sees the concept URI.
		outgoingResponse.addHeader(new BasicHeader("Location", conceptUri));

		Header[] cLheaders = outgoingResponse.getHeaders("Content-Location");
		// Content-Location is rewritten only when exactly one such header exists; zero or several
		// are left as they are.
		if (cLheaders != null && cLheaders.length == 1) {
			// There should not be muliple location headers
			Header headerCL = cLheaders[0];
			String headerCLValue = headerCL.getValue();
			if (!RepositoryVersion.is06Aware() && !headerCLValue.contains("vvc.version")) {		
				headerCLValue+="&vvc.version=true";				
			}
			outgoingResponse.removeHeaders("Content-Location");
			// The new value passes through SecurityUtil.sanitizeHeader before it is set.
			outgoingResponse.addHeader(new BasicHeader("Content-Location", SecurityUtil.sanitizeHeader(headerCLValue)));
		}
	}
	
	

	/**
	 * Filters the headers of the outgoing response.
	 * @param conceptUri
	 * @param outgoingResponse
	 */
	public void passThruResponseHeaders(String conceptUri, HttpResponse outgoingResponse) {
		// Works on the response in place; a 202 response keeps its own Location, and every other
		// status gets the concept URI.
		if(outgoingResponse.getStatusLine().getStatusCode() != 202)
		{
			// Use the conceptUri for location
			outgoingResponse.removeHeaders("Location");
			outgoingResponse.addHeader(new BasicHeader("Location", conceptUri));
		}
		Header[] cLheaders = outgoingResponse.getHeaders("Content-Location");
		if (cLheaders != null && cLheaders.length == 1) {
			// There should not be muliple location headers
			Header headerCL = cLheaders[0];
			String headerCLValue = headerCL.getValue();
			if (!RepositoryVersion.is06Aware() && !headerCLValue.contains("vvc.version")) {		
				headerCLValue+="&vvc.version=true";				
			}
			outgoingResponse.removeHeaders("Content-Location");
			outgoingResponse.addHeader(new BasicHeader("Content-Location", SecurityUtil.sanitizeHeader(headerCLValue)));
		}
	}
	
	/**
	 * Filters the headers of the context's response.
	 * @param conceptUri
	 * @param context
	 */
	public void passThruResponseHeaders(String conceptUri, InternalHttpExecutionContext context) {
		RestParams restParams = context.getRestParams();
		// Without a mapping update, also expose the version location.
		if (restParams.getNoMappingUpdate()){		
			// Reads the current Location, which is the version location, into "versionLocation".
			// This must happen before the call below replaces Location with the concept URI, and
			// it requires a Location header to be present.
			String versionUri = context.getResponse().getFirstHeader("Location").getValue();
			
			context.getResponse().addHeader(new BasicHeader("versionLocation", SecurityUtil.sanitizeHeader(versionUri)));
		}
		
		passThruResponseHeaders(conceptUri, context.getResponse());
	}	
	/**
	 * Transfer the response body from the version response to the out going client response
	 * Pass through the body after potentially updating the RDF so it has the URI of client request
	 * @param conceptUri
	 * @param versionUri
	 * @param outgoingResponse
	 * @param versionResponse
	 * @throws IOException
	 */
	public void passThruResponseBody(String conceptUri, String versionUri, HttpResponse outgoingResponse, HttpResponse versionResponse) throws IOException
	{
			Header contentType = versionResponse.getFirstHeader("Content-Type");
			// A missing Content-Type becomes "", so no type branch matches and the entity passes
			// through unchanged.
			String ctypehdr = contentType == null ? "" : contentType.getValue();

			// Only a 200 response with an entity is processed and timed; otherwise the outgoing
			// entity is left untouched.
			if (versionResponse.getStatusLine().getStatusCode() == 200 && versionResponse.getEntity() != null) {
			
				PerfLog perf = PerfLog.getInstanceWithProfiling(vvcprofiling, "passThruResponseBody");
				
				// Entities are only processed if the uri's are different.
				if (!conceptUri.equals(versionUri)) {

					// RDF/XML is buffered and parsed with the version URI as base, so relative
					// URIs resolve against the version. The version resource is renamed to the
					// concept URI, and the model is reserialized as UTF-8.
					if (ctypehdr.startsWith("application/rdf+xml")) {
						Model model = RRS30.createModel();
						// Buffer the content before reading the model.
						byte[]bytes = StreamUtil.toBytes(versionResponse.getEntity().getContent());
						model.read(StreamUtil.toStream(bytes), versionUri);
						
						// Update the returned model with the concept URI if there is one.
						this.updateModelWithConceptUriIfAny(model, conceptUri, versionUri);
						
						BasicHttpEntity entity = new BasicHttpEntity();
						outgoingResponse.setEntity(entity);						
						
						// Folder URIs, those containing the folders service segment, are written
						// with Jena's prettyTypes property set to RDF.Bag; all others use the
						// default serialization.
						if (conceptUri.contains("/" + RRCConstants.Service.Folders.getName() + "/")) {
							RDFWriter writer = RDFWriterUtil.createCommonWriter();
							writer.setProperty("prettyTypes", new Resource[]{ RDF.Bag });
							InputStream is= StreamUtil.toStream(RDFWriterUtil.serializeModelToUTF8(writer, model, ""));
							entity.setContent(is);
						}
						else {
							InputStream is= StreamUtil.toStream(RDFWriterUtil.serializeModelToUTF8(model, ""));
							entity.setContent(is);							
						}
					}
					else if (ctypehdr.startsWith(HttpContentTypes.Json.getMimeType())) {						
						// JSON is parsed into a model, and the version resource is renamed using
						// the full version URI, query included, unlike the RDF/XML path.
						Model model = RdfJsonConv.getInstance().toModel(versionResponse.getEntity().getContent());
						// Update the returned model with the concept URI.
						updateModelWithConceptUri(model, conceptUri, versionUri);
						// Serialize new Json
						String jsonString = RdfJsonConv.getInstance().fromModel(model);
						
						BasicHttpEntity entity = new BasicHttpEntity();
						outgoingResponse.setEntity(entity);					
						entity.setContent(StreamUtil.stringToUTFByteStream(jsonString));
					}
					else if (ctypehdr.startsWith(HttpContentTypes.OslcCompactrendering.getMimeType())) {						
						// Compact rendering is handled as text: every literal occurrence of the
						// version URI is replaced by the concept URI.
						String content = StreamUtil.entityToString(versionResponse.getEntity());
						// Replace version uri with the concept uri.
						content = content.replace(versionUri, conceptUri);
	
						BasicHttpEntity entity = new BasicHttpEntity();
						outgoingResponse.setEntity(entity);
						entity.setContent(StreamUtil.stringToUTFByteStream(content));
					}
					else {
						// other mime/types are returned unchanged
						outgoingResponse.setEntity(versionResponse.getEntity());
					}
				}
				else {
					// same url, set the entity
					outgoingResponse.setEntity(versionResponse.getEntity());	
				}
				perf.endTiming();
			}
	}
	/**
	 * Resolves the mapping for the request URI. Apart from the Debug and VvcProxy services, it
	 * throws a bad-request exception when the fronting name is null, or when it is blank while the
	 * service has a storage name, since && binds tighter than ||.
	 */
	public void validateDeleteRequest(InternalHttpExecutionContext context) throws Exception {
		
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
	    IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(RequestUtils.getRequestURI(context.getRequest()));
	    String serviceName = resourceMapping.getAssociatedServiceInfo().getServiceName();

	    RRCConstants.Service service = RRCConstants.Service.forServiceName(serviceName);
		if (!(RRCConstants.Service.Debug.equals(service))&& !(RRCConstants.Service.VvcProxy.equals(service))  )
		{	
			
			String frontingResourceName = resourceMapping.getFrontingResourceName();
				if (frontingResourceName == null || frontingResourceName.trim().length() == 0 && resourceMapping.getAssociatedServiceInfo().getStorageName() != null)
					throw RRSException.newBadRequestParametersException();
		}

		String conceptUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
		// The resolved version URI is not kept; only exceptions thrown during the lookup reach the
		// caller.
		getVersionUri(context, conceptUri);
	}
	
	/* private methods */
			
	private Map<String, String> copyRequestHeadersForVVC(HttpRequest request) {
		// Keyed by header name, so a repeated header keeps only its last value; Request-URI is
		// never copied.
		Map<String, String> headers = new HashMap<String, String>();

		// copy incoming headers
		for (Header header : request.getAllHeaders()) {
			String name = header.getName();
			if (!"Request-URI".equals(name)) {
				headers.put(name, header.getValue());
			}
		}
		return headers;
	}
	
	private Optional<String> getParamValue(HttpRequest request, String param) {
		// A missing or empty parameter both yield an absent Optional.
		return Optional.fromNullable(Strings.emptyToNull(RequestUtils.getFirstParameterValue(request, param)));
	}
	
	/**
	 * Returns the URL unchanged when the parameter is absent. Otherwise the URL is rebuilt from
	 * its scheme, host, port, path, remaining query and fragment. A malformed URL throws
	 * URISyntaxException.
	 */
	private String removeParameter(String url, String parameterName)
			throws URISyntaxException {

		URI uri = new URI(url);
		Map<String, String[]> parameters = UriUtil.parseQueryParameters(uri
				.getQuery());
		if (parameters.containsKey(parameterName)) {
			Map<String, String[]> newParameters = new HashMap<String, String[]>();
			for (String name : parameters.keySet()) {
				if (!parameterName.equals(name)) {
					newParameters.put(name, parameters.get(name));
				}
			}
			String queryString = UriUtil.queryString(newParameters);
			uri = UriUtil.fromComponents(uri.getScheme(), uri.getHost(),
					uri.getPort(), uri.getPath(), queryString,
					uri.getFragment());
			url = uri.toString();
		}

		return url;
	}
	
	private void updateModelWithConceptUri(Model model, String conceptUri, String versionUri) {
		Resource versionResource = model.getResource(versionUri);		
		// Jena's renameResource rewrites every statement in which the resource appears as subject
		// or object under the new URI.
		ResourceUtils.renameResource(versionResource, conceptUri);
	}
	
	// Allows to pass null conceptUri and to not apply the mapping.
	public void updateModelWithConceptUriIfAny(Model model, String conceptUri, String versionUri) {
		
		// A null concept URI leaves the model unchanged.
		if (conceptUri == null)
			return;
		
		// Ensure there are no query params on the version Uri
		int index = versionUri.indexOf('?');
		Resource versionResource = null;
		if(index > -1) {
			versionResource = model.getResource(versionUri.substring(0, index));
		} else {			
			versionResource = model.getResource(versionUri);
		}
		
		ResourceUtils.renameResource(versionResource, conceptUri);
	}

		
	/**
	 * Finds the default configuration for the resource of the parameters,
	 * looking up the owning context and component of the resource if no
	 * project context is set.
	 * @param params
	 * @return if a default configuration can be found it is returned, otherwise
	 * null is returned.
	 */
	public String findDefaultConfiguration(RestParams params) {
		
		// Only without a project context: a describe query on the base URI supplies
		// resourceContext and the component, and any missing result or entry returns null.
		// Otherwise the component is set, and the context is converted to a JTS project area and
		// stored.
		if(params.getProjectContext() == null) {
			String uri = RequestUtils.getBaseUri(params.getConceptUri(), true);
			
			QueryParams qp = params.init(new QueryParams());
			qp.setURIs(new String[] { uri });
			
			IServiceRequest request = IQueryService.DESCRIBE.create(qp);
			IServiceResponse response = request.execute();		
			
			DescribeResults describeResults = response.getAdapter(DescribeResults.class);
			DescribeResult result = describeResults.getFirstDescribeResult();
			if (result == null)
				return null;
	
			DescribeEntry entry = result.getFirstDescribeEntry("resourceContext");
			if (entry == null)
				return null;
			
			String context = entry.getValue();
			
			entry = result.getFirstDescribeEntry(OslcConfig.component.getLocalName());
			if (entry == null)
				return null;
			
			
			params.setComponent(entry.getValue());
			context = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(context);
			params.setProjectContext(context);
		}

		// The project context is now either given or just resolved, and the default configuration
		// service chooses the configuration.
		IDefaultConfigurationService defaultConfigService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
		return defaultConfigService.getDefaultProjectConfiguration(params);
	}

	
}
