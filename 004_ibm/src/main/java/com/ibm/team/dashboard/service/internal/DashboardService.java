/*
 * Serves dashboards over HTTP by storing them as RDF resources in a JFS storage area through
 * JfsClient. GET and HEAD look a dashboard up by its numeric name or UUID and, when that returns
 * 404, by a SPARQL query on its item id. POST creates a dashboard named by a counter, PUT replaces
 * one, and DELETE removes one after an owner check; every write first passes the read-only check
 * and afterwards bumps an index-time counter. On the way in, a resource is converted to storage
 * form (JPIs, bare public context, storage-only ETag); on the way out, it is converted to external
 * form (frontside URLs, absolute security context, composite ETag that includes the current JPI
 * mappings ETag). While dashboards are being migrated, writes carry extra import headers built
 * from the authenticated user and the current time.
 */
package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.common.internal.service.IDashboardService2;
import com.ibm.team.dashboard.service.internal.exception.OAuthRequiredException;
import com.ibm.team.dashboard.service.internal.jfs.DashboardProcessor;
import com.ibm.team.dashboard.service.internal.jfs.DashboardResource;
import com.ibm.team.dashboard.service.internal.jfs.HttpUtil;
import com.ibm.team.dashboard.service.internal.jfs.JfsClient;
import com.ibm.team.dashboard.service.internal.jfs.ResourceUtil;
import com.ibm.team.dashboard.service.internal.jfs.UserResource;
import com.ibm.team.dashboard.service.internal.registry.Template;
import com.ibm.team.dashboard.service.internal.registry.TemplateRegistry;
import com.ibm.team.dashboard.service.internal.util.CompositeETag;
import com.ibm.team.dashboard.service.internal.util.URLUtil;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpGoneException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.HttpUnsupportedMediaTypeException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ReadOnlyModeException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import net.galbenia.ensemble.catalog.internal.WidgetCatalogConfiguration;
import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

/**
 * Implementation of IDashboardService2 using the repository JFS.
 * 
 */
public class DashboardService extends DashboardServiceBase implements IDashboardService2, IDashboardStorageService {

	/**
	 * Appended to the frontside URL both for the JPI under which the storage areas are registered
	 * and for the URLs of single dashboards, e.g. frontside + "/dashboards/7".
	 */
	public static final String PATH = "/dashboards";

	/**
	 * Counter resource in the main storage area; doPost increments it and uses the returned number
	 * as the new dashboard's resource name.
	 */
	public static final String COUNTER_NAME = "__counter";
	/**
	 * Counter in the no-history storage area that is incremented after each create, update and
	 * delete, so its value changes whenever the stored dashboards change.
	 */
	public static final String INDEX_TIME_NAME = "__indexTime";
	
	private final Log LOG = LogFactory.getLog(getClass());
	
	/**
	 * Forward targets for HTML requests in perform_GET; the embedded view goes to the Ajax module
	 * path, every other request goes to the app path.
	 */
	private static final String HTML_APP_PATH_PREFIX= "/_dashboards";  //$NON-NLS-1$
	private static final String HTML_AJAX_MODULE_PATH_PREFIX = "/_dashboardsAjaxModule";  //$NON-NLS-1$

	private static final String PARAM_REVISION = "revision";  //$NON-NLS-1$
	private static final String PARAM_VIEW= "view";  //$NON-NLS-1$
	
	/**
	 * A POST whose type equals this value is built from the "mini" template, which also selects
	 * legacy viewlet URLs in getTemplateVariables.
	 */
	private static final String TYPE_MINI= "com.ibm.team.dashboard.mini";  //$NON-NLS-1$
	private static final String VIEW_EMBEDDED= "embedded";  //$NON-NLS-1$
	private static final String DISABLED_WIDGET_PROPERTY = "disableWidgets";
	
	/**
	 * The placeholder is filled by plain text replacement with the request URI; doGet and doHead
	 * only reach that step after the URI has parsed as an integer or a UUID.
	 */
	private static final String QUERY_DASHBOARD_BY_ITEMID =
			"PREFIX jdb: <http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/>\n" +
			"SELECT ?url\n" +
			"WHERE {\n" +
			"	?url jdb:itemId \"${0}\" .\n" +
			"}";

	/**
	 * Records whether this server is the team server before anything else, then creates two
	 * storage areas under the same JPI. Import headers are sent only while a migration is in
	 * progress; otherwise the list stays null.
	 */
	@Override
	protected void initialize() throws HttpException, IllegalStateException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, URISyntaxException, TransformerException {
                IServerDescriptionService descService = (IServerDescriptionService)
                this.getService(IServerDescriptionService.class);
                WidgetCatalogConfiguration.setIsThisJazzTeamServer(descService.isThisJazzTeamServer());
		JfsClient jfsClient = newJfsClient();
		
		List<Header> headers = null;
		if (isDashboardsMigrating()) {
			headers = getImportHeaders(HttpConstants.HttpMethod.POST);
		}
		
		String frontsideJPI = getJPIMappingService().urlToJpi(getJtsFrontsideUrl() + PATH);
		
		// The main area keeps "single" history and holds the dashboards and the name counter; the
		// second area keeps no history and holds only the index-time counter.
		jfsClient.initializeStorageArea("com.ibm.team.dashboard", "Dashboard Storage Area", frontsideJPI, "single", headers);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		jfsClient.initializeStorageArea("com.ibm.team.dashboard.nohistory", "Dashboard Storage Area (No History)", frontsideJPI, "none", headers);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	}
	
	/**
	 * Rejects the call in read-only mode, then reads the stored resource to get its relation and
	 * ETag before deleting it.
	 */
	@Override
	protected void doDelete(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		checkWriteAccess();
		String resourceUrl = getResourceUrl(uri);
		JfsClient jfsClient = newJfsClient();
		DashboardResource resource = jfsClient.getResource(resourceUrl, "application/rdf+xml", null, DashboardResource.class);  //$NON-NLS-1$
		// A non-admin may delete only when the dashboard's relation resolves to a contributor who
		// is the authenticated user. A relation that maps to no contributor (for example a
		// non-user scope) makes the dashboard deletable by JazzAdmins only.
		if (!request.isUserInRole("JazzAdmins")) {
			String relationUrl = resource.getRelation();
			relationUrl = getService(IJPIMappingService.class).jpiToUrl(relationUrl);
			IContributorHandle contributorItemHandle = getService(IContributorService.class).getContributorForURI(relationUrl);
			if (contributorItemHandle == null) {
				throw new HttpForbiddenException("Only JazzAdmins user is allowed to delete this dashboard."); //$NON-NLS-1$
			} else if (!contributorItemHandle.sameItemId(getAuthenticatedContributor())) {
				throw new HttpForbiddenException("Only the owner or JazzAdmins user are allowed to delete this dashboard."); //$NON-NLS-1$
			} 
		}
		// The ETag passed here is the one from the resource just read, not one supplied by the
		// client.
		jfsClient.deleteResource(resourceUrl, resource.getETag(), null);
		// Bumped only after the delete succeeds; a failed delete throws before the counter
		// changes.
		jfsClient.incrementCounterResource(INDEX_TIME_NAME, getStorageAreaNoHistoryUrl(), null, null);
		response.setStatus(HttpServletResponse.SC_OK);
	}

	@Override
	protected void doGet(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		// Only application/rdf+xml is checked here; if the Accept header rules it out, the
		// response is 406.
		if (!ServletRequestUtil.isMimeTypeAcceptable(request, "application/rdf+xml", null)) {  //$NON-NLS-1$
			throw new HttpNotAcceptableException("This service only serves text/html and application/rdf+xml. None of these were acceptable according to the Accept header."); //$NON-NLS-1$
		}
	
		// An empty URI addresses the collection, and GET on the collection is refused with 405.
		if (uri.length() == 0) {
			throw new HttpMethodNotAllowedException();
		}
		
		// Verify the requested URI is a number or a UUID. This keeps us from unnecessarily going to the 
		// storage resource when the URI will not match anyway.
		try {
			// For example, "12" passes the integer parse, a UUID string passes the second check,
			// and "abc" fails both and gets 404.
			Integer.parseInt(uri);
		} catch (NumberFormatException e) {
			try {
				UUID.valueOf(uri);
			} catch (IllegalArgumentException e1) {
				throw new HttpNotFoundException();
			}
		}
		
		// The client's If-None-Match holds a composite of the mappings ETag and the storage ETag.
		// The storage part is forwarded only when the mappings part equals the current mappings
		// ETag. If the JPI mappings have changed, the external form would differ even though
		// storage is unchanged, so a storage 304 would be wrong.
		boolean mappingETagsMatch = false;
		String storageETag = null;
		String ifNoneMatchHeader = request.getHeader("If-None-Match");  //$NON-NLS-1$
		if(ifNoneMatchHeader != null){
			CompositeETag etag = new CompositeETag(ifNoneMatchHeader);
			storageETag = etag.getStorageETag();
			mappingETagsMatch = matchesMappingsETag(etag.getMappingsETag());
		}
		
		// A revision parameter, when present, is URL-encoded and appended as a query on the
		// storage URL, so older revisions come from the same path.
		String resourceUrl = getResourceUrl(uri, request.getParameter(PARAM_REVISION));
		List<Header> headers = new ArrayList<Header>();
		HttpUtil.addCacheControlRequestHeaders(request, headers);
		if (mappingETagsMatch) { // If mapping ETags don't match, don't add If-None-Match from the request
			HttpUtil.addRequestHeader(request, "If-Modified-Since", headers); //$NON-NLS-1$
			if(storageETag != null){
				headers.add(new BasicHeader("If-None-Match", storageETag)); //$NON-NLS-1$
			}
		}
		DashboardResource resource = null;
		try {
			// Looked up first by resource name. Only a 404 triggers the item-id search below;
			// other errors propagate unchanged.
			resource = primGetDashboard(resourceUrl, headers);
		}  catch (HttpNotFoundException e) {
			// Resource could not be found by given URL, treat uri as the itemId and try searching for a dashboard.
			JfsClient jfsClient = newJfsClient();
			String query = QUERY_DASHBOARD_BY_ITEMID.replace("${0}", uri); //$NON-NLS-1$
			// At most one row is requested. If there is no row or no "url" binding, resource stays
			// null and the original 404 is rethrown.
			IQueryResults results = jfsClient.runSparqlQuery(query, 1, null, null);
			Iterator<QueryResult> iter = results.iterator();
			if (iter.hasNext()) {
				QueryResult result = iter.next();
				QueryResult.Binding binding = result.getBindings().get("url"); //$NON-NLS-1$
				if (binding != null) {
					resource = primGetDashboard(binding.getValue(), headers);
				}
			}
			if (resource == null) {
				throw e;
			}
		}
		// Turns the stored ETag into the composite form, makes the security context absolute and
		// maps JPIs to frontside URLs before the response is built.
		convertToExternalForm(resource);
		// Use the DashboardResource object to compute the HTTP response and write it to HttpServletResponse object. We
		// pass in a boolean that indicates this is a GET request (not HEAD). This indicates that the response should
		// contain an entity body.
		ResourceUtil.buildHttpResponse(request, response, resource, HttpServletResponse.SC_OK, true);
	}

	/**
	 * Follows the same path as doGet but issues a HEAD to storage. It does not check the Accept
	 * header and forwards no conditional headers or revision, only Cache-Control.
	 */
	@Override
	protected void doHead(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		if (uri.length() == 0) {
			throw new HttpMethodNotAllowedException();
		}

		// Verify the requested URI is a number or a UUID. This keeps us from unnecessarily going to the 
		// storage resource when the URI will not match anyway.
		try {
			Integer.parseInt(uri);
		} catch (NumberFormatException e) {
			try {
				UUID.valueOf(uri);
			} catch (IllegalArgumentException e1) {
				throw new HttpNotFoundException();
			}
		}
		
		String resourceUrl = getResourceUrl(uri);
		List<Header> headers = new ArrayList<Header>();
		HttpUtil.addCacheControlRequestHeaders(request, headers);
		JfsClient jfsClient = newJfsClient();
		DashboardResource resource = null;
		try {
			resource = jfsClient.headResource(resourceUrl, headers, DashboardResource.class);
		} catch (HttpNotFoundException e) {
			// Resource could not be found by given URL, treat uri as the itemId and try searching for a dashboard.
			String query = QUERY_DASHBOARD_BY_ITEMID.replace("${0}", uri); //$NON-NLS-1$
			IQueryResults results = jfsClient.runSparqlQuery(query, 1, null, null);
			Iterator<QueryResult> iter = results.iterator();
			if (iter.hasNext()) {
				QueryResult result = iter.next();
				QueryResult.Binding binding = result.getBindings().get("url"); //$NON-NLS-1$
				if (binding != null) {
					resource = jfsClient.headResource(binding.getValue(), headers, DashboardResource.class);
				}
			}
			if (resource == null) {
				throw e;
			}
		}
		convertToExternalForm(resource);
		// Use the DashboardResource object to compute the HTTP response and write it to HttpServletResponse object. We
		// pass in a boolean that indicates this is a HEAD request (not GET). This indicates that the response should
		// NOT contain an entity body.
		ResourceUtil.buildHttpResponse(request, response, resource, HttpServletResponse.SC_OK, false);
	}


	/**
	 * Accepts either an RDF body, used as-is, or form parameters type and relation that fill a
	 * registered template. Both paths then pass through the same validation, context check, naming
	 * and storage steps.
	 */
	@Override
	protected void doPost(String uri, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		checkWriteAccess();
		JfsClient jfsClient = newJfsClient();
		DashboardResource resource;
		boolean hasContent = false;
		if (ServletRequestUtil.isMimeTypeMatchesContentType(request, "application/rdf+xml", null)) {  //$NON-NLS-1$
			hasContent = true;
			// If the request has content of type application/rdf+xml, create the dashboard directly from the content
			resource = ResourceUtil.getFrom(request, DashboardResource.class);
			resource.getRelation();
			
		} else if (ServletRequestUtil.isMimeTypeMatchesContentType(request, "application/x-www-form-urlencoded", null)) {  //$NON-NLS-1$
			// If the request conforms to the REST API defined for new clients, create a DashboardResource from request
			// parameters by calling the DashboardFactory to create a new dashboard
			String type = request.getParameter("type");  //$NON-NLS-1$
			String relation = request.getParameter("relation");  //$NON-NLS-1$
			if (type == null) {
				throw new HttpBadRequestException("Missing required argument 'type'");  //$NON-NLS-1$
			}
			if (relation == null) {
				throw new HttpBadRequestException("Missing required argument 'relation'");  //$NON-NLS-1$
			}
			try {
				// Only syntax is checked here; whether the relation can actually be fetched is
				// decided in getTemplateVariables.
				new URI(relation);
			} catch (URISyntaxException e) {
				throw new HttpBadRequestException("Argument 'relation' must be a valid URI");  //$NON-NLS-1$
			}

			// For "com.ibm.team.dashboard.mini", we use "mini" definition
			if (TYPE_MINI.equals(type)) {
				type = "mini";
			}
			// The template is chosen by type and request locale, and its variables come from the
			// relation resource fetched with the same client.
			Template template = TemplateRegistry.getTemplate(type, null, null, null, request.getLocale());
			Map<String, String> variables = getTemplateVariables(relation, jfsClient, type);
			DashboardFactory factory = new DashboardFactory();
			resource = factory.newDashboard(template, variables);

		} else {
			throw new HttpUnsupportedMediaTypeException("Content-Type must be either application/rdf+xml or application/x-www-form-urlencoded");
		}

		// A validation failure in client content is the client's error (400). A failure in a
		// template-generated resource points at the template, so it is reported as 500.
		try {
			resource.validate();
		} catch (IllegalArgumentException e) {
			if (hasContent) {
				LOG.error("Error creating dashboard; invalid content", e);
				throw new HttpBadRequestException("Error creating dashboard, see log for more details");
			}
			LOG.error("Error creating dashboard from template; resource didn't validate", e);
			throw new HttpInternalServerErrorException("Dashboard created from template did not validate successfully (the template may not be valid), see log for more details");
		}
		
		// The owning-context header must be absent, "_PUBLIC_CONTEXT", or equal to the dashboard's
		// relation; any other value gets 403. The same value is later passed to createResource.
		String securityContext = request.getHeader("X-Jazz-Owning-Context");
		if (securityContext != null && !securityContext.equals("_PUBLIC_CONTEXT") && !securityContext.equals(resource.getRelation())) {
			String msg = "Security context \"" + securityContext + "\" is not allowed for this resource";
			throw new HttpForbiddenException(msg);
	    }
		
		List<Header> postHeaders = null;
		List<Header> putHeaders = null;
		// During migration, the POST list holds five headers (created, creator and the three PUT
		// headers) and the PUT list holds three.
		if (isDashboardsMigrating()) {
			postHeaders = getImportHeaders(HttpConstants.HttpMethod.POST);
			putHeaders = getImportHeaders(HttpConstants.HttpMethod.PUT);
		}
		// The counter's new value becomes the name. For example, if it returns 42, the dashboard
		// is stored as "42", and its rdf:about and Location are the frontside URL ending in
		// /dashboards/42.
		long number = jfsClient.incrementCounterResource(COUNTER_NAME, getStorageAreaMainUrl(), postHeaders, putHeaders);
		String name = String.valueOf(number);
		resource.setRDFAbout(getFrontsideResourceUrl(name));

		String storageAreaUri = getStorageAreaMainUrl();
		// Conversion runs after the relation comparison above, so that check sees the relation
		// exactly as the client sent it.
		convertToStorageForm(resource);
		jfsClient.createResource(storageAreaUri, name, securityContext, resource, postHeaders);
		jfsClient.incrementCounterResource(INDEX_TIME_NAME, getStorageAreaNoHistoryUrl(), postHeaders, putHeaders);

		// The returned ETag is made composite so a later PUT's If-Match can be split into its
		// mappings and storage parts. The 201 response carries no body.
		String etag = resource.getETag();
		if(etag != null){
			String mappingsETag = getMappingsETag();
			resource.setETag(new CompositeETag(mappingsETag, etag).getValue());
		}
		response.setHeader("Location", getFrontsideResourceUrl(name)); //$NON-NLS-1$
		ResourceUtil.buildHttpResponse(request, response, resource, HttpServletResponse.SC_CREATED, false);
	}

	/**
	 * Replaces the dashboard named by the URI with the RDF body after validation, the
	 * owning-context check and the If-Match check on the mappings part.
	 */
	@Override
	protected void doPut(String name, HttpServletRequest request, HttpServletResponse response) throws HttpException, IOException, NoSuchAlgorithmException, OAuthException, OAuthRequiredException, ParserConfigurationException, SAXException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {
		checkWriteAccess();
		JfsClient jfsClient = newJfsClient();
		DashboardResource resource = ResourceUtil.getFrom(request, DashboardResource.class);
		try {
			resource.validate();
		} catch (IllegalArgumentException e) {
			LOG.error("Error saving dashboard, invalid content: " + request.getRequestURI(), e);
			throw new HttpBadRequestException("Error saving dashboard because of invalid content, see log for more details");
		}

		String securityContext = request.getHeader("X-Jazz-Owning-Context");
		if (securityContext != null && !securityContext.equals("_PUBLIC_CONTEXT") && !securityContext.equals(resource.getRelation())) {
			String msg = "Security context \"" + securityContext + "\" is not allowed for this resource";
			throw new HttpForbiddenException(msg);
	    }

		String storageETag = null;
		// Read once and reused for the 412 message and for the composite ETag on the response.
		String mappingsETag = getMappingsETag();
		String ifMatchHeader = request.getHeader("If-Match"); //$NON-NLS-1$
		// A mismatch in the mappings part means the client's copy was built under different URL
		// mappings, so the request fails with 412 before storage is touched. Without an If-Match
		// header, no If-Match is sent to storage.
		if(ifMatchHeader != null){
			CompositeETag etag = new CompositeETag(ifMatchHeader);
			storageETag = etag.getStorageETag();
			if(!matchesMappingsETag(etag.getMappingsETag())){
				throw new HttpPreconditionFailedException(
						"If-Match precondition failed. If-Match: " + ifMatchHeader + ", Resource ETag: " + new CompositeETag(mappingsETag, storageETag).getValue());
			}
		}

		// Converting to storage form also reduces any composite ETag on the body to its storage
		// part.
		convertToStorageForm(resource);
		// Set up request headers. Add Cache-Control headers that indicate whether/how JFS should use its resource cache.
		List<Header> headers = new ArrayList<Header>();
		HttpUtil.addCacheControlRequestHeaders(request, headers);
		
		// The client's If-Unmodified-Since is forwarded as-is, next to the storage part of
		// If-Match, so storage can reject a stale write.
		HttpUtil.addRequestHeader(request, "If-Unmodified-Since", headers); //$NON-NLS-1$
		if (storageETag != null) {
			headers.add(new BasicHeader("If-Match", storageETag)); //$NON-NLS-1$
		}
		String resourceUrl = getResourceUrl(name);
		jfsClient.putResource(resourceUrl, resource, securityContext, headers);
		jfsClient.incrementCounterResource(INDEX_TIME_NAME, getStorageAreaNoHistoryUrl(), null, null);
		// The ETag now on the resource is wrapped with the mappings ETag read before the write.
		storageETag = resource.getETag();


		if(storageETag != null){
			resource.setETag(new CompositeETag(mappingsETag, storageETag).getValue());
		}
		ResourceUtil.buildHttpResponse(request, response, resource, HttpServletResponse.SC_OK, false);
	}
	
	/**
	 * For HTML content, forwards the request to a servlet that handles the content type.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// HTML requests are forwarded within the container. view=embedded picks the Ajax module
		// path, and any other view picks the app path. For example, URI "5" with no view goes to
		// "/_dashboards/5". Any failure, including a null dispatcher, becomes a 500; other MIME
		// types go to the superclass.
		if (ServletRequestUtil.isMimeTypeAcceptable(request, "text/html", null)) {  //$NON-NLS-1$
			try {
				String view = request.getParameter(PARAM_VIEW);
				String path = null;
				// If we have a view parameter, check to see if the view should be used with the html app path or ajax module path.
				if (view != null && view.equals(VIEW_EMBEDDED)) {
					path = HTML_AJAX_MODULE_PATH_PREFIX;	
				} else {
					path = HTML_APP_PATH_PREFIX;	
				}
				
				if (uri != null && uri.length() > 0) {
					path += '/' + uri;
				}
				RequestDispatcher dispatcher = request.getRequestDispatcher(path);
				if (dispatcher == null) {
					throw new HttpInternalServerErrorException("Servlet container returned a null RequestDispatcher; unable to serve request."); //$NON-NLS-1$
				}
				
				dispatcher.forward(request, response);
			} catch (Exception e) {
				throw new HttpInternalServerErrorException("Error forwarding request to the Web application using a RequestDispatcher", e); //$NON-NLS-1$
			}
		} else {
			// By default and for other MIME types, process as RDF
			super.perform_GET(uri, request, response);
		}
	}

	/**
	 * Checks if the service is in a read-only mode.
	 * @throws HttpServiceUnavailableException
	 * @throws TeamRepositoryException 
	 */
	private void checkWriteAccess() throws HttpServiceUnavailableException, TeamRepositoryException {
		// Each write handler calls this first, so no storage request is made in read-only mode;
		// the mode error is reported as 503 with its localized message.
		IReadOnlyModeService readOnlyModeService = getService(IReadOnlyModeService.class);

		try {
			readOnlyModeService.assertNotReadOnlyMode();
		} catch (ReadOnlyModeException e) {
			throw new HttpServiceUnavailableException(e.getLocalizedMessage());
		}
	}

	private void convertToExternalForm(DashboardResource resource) throws FactoryConfigurationError,
	IOException, TeamRepositoryException, TransformerException, URISyntaxException, XMLStreamException {

		// Only a non-null storage ETag is wrapped; a resource without an ETag leaves it null.
		String storageETag = resource.getETag();
		
		if (storageETag != null){
			String mappingsETag = getMappingsETag();
			resource.setETag(new CompositeETag(mappingsETag, storageETag).getValue());
		}


		// Make security context absolute URIs
		String securityContext = resource.getSecurityContext();
		// A stored relative context is prefixed with the frontside URL; the bare "_PUBLIC_CONTEXT"
		// token is left as it is.
		if (securityContext != null && !securityContext.equals("_PUBLIC_CONTEXT")){
			resource.setSecurityContext(getJtsFrontsideUrl() + securityContext);
		}

		// Convert JPIs in resource to server's frontside URLs
		if (resource.getEntity() != null) {
			// JPI-to-URL mapping runs only when the resource has an entity body, which a HEAD
			// result may lack.
			DashboardProcessor.processURIs(resource, new JPIToURLProcessor(getJPIMappingService()));
		}

	}

	private void convertToStorageForm(DashboardResource resource)
			throws FactoryConfigurationError, IOException, TransformerException,
			URISyntaxException, XMLStreamException {

		// Make security context relative URIs
		String securityContext = resource.getSecurityContext();


		// Any context ending in the public token, including the absolute form produced by
		// convertToExternalForm, collapses back to the bare token. Contexts not ending in that
		// token pass through unchanged.
		if (securityContext != null && securityContext.endsWith("_PUBLIC_CONTEXT")){
			resource.setSecurityContext("_PUBLIC_CONTEXT");
		}

		String etag = resource.getETag();
		if (etag != null){
			resource.setETag(new CompositeETag(etag).getStorageETag());
		}

		// Convert server's frontside URLs to JPIs before saving
		DashboardProcessor.processURIs(resource, new URLToJPIProcessor(getJPIMappingService()));

	}
	
	/**
 	 *  Returns a Dashboard for the given URL.
	 * 	@throws TeamRepositoryException if an error occurs during retrieval.
	 */
	public DashboardResource getDashboard(String uri, List<Header> headers) throws TeamRepositoryException {
		try {
			return primGetDashboard(getResourceUrl(uri), headers);
		} catch (TeamRepositoryException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (OAuthException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Opens a new client for each call. The headers may be null, as passed by callers that send no
	 * conditional headers.
	 */
	DashboardResource primGetDashboard(String url, List<Header> headers) throws OAuthException, IOException, TeamRepositoryException, URISyntaxException {
		JfsClient jfsClient = newJfsClient();
		return jfsClient.getResource(url, "application/rdf+xml", headers, DashboardResource.class); //$NON-NLS-1$
					
	}

	private String getFrontsideResourceUrl(String name) {
		return getJtsFrontsideUrl() + PATH + '/' + name;
	}
	
	/**
	 * Builds the headers that record creator, contributor and times during migration. Both times
	 * come from a single Date, so created and modified are identical; a method other than POST or
	 * PUT yields an empty list.
	 */
	private List<Header> getImportHeaders(HttpConstants.HttpMethod method) throws TeamRepositoryException {
		String userUrl = getAuthenticatedUserUrl();
		String currentTime = DateUtil.formatTimeRFC822(new Date());
		List<Header> headers = new ArrayList<Header>();
		switch (method) {

		// POST falls through to also add the PUT headers
		case POST:
			headers.addAll(Arrays.asList(new Header[] { new BasicHeader("X-Jazz-Created", currentTime), new BasicHeader("X-Jazz-Creator", userUrl) } ));

		case PUT:
			headers.addAll(Arrays.asList(new Header[] { new BasicHeader("X-Jazz-Contributor", userUrl),
														new BasicHeader("X-Jazz-Current", "True"), new BasicHeader("X-Jazz-Modified", currentTime) } ));
			break;

		default:
			break;
		}
		return headers;
	}
	
	private String getResourceUrl(String name) throws TeamRepositoryException {
		return getStorageAreaMainUrl() + '/' + name;
	}

	/**
	 * For example, name "7" with revision "3" gives the main-area URL + "/7?revision=3"; a null
	 * revision gives the plain URL.
	 */
	private String getResourceUrl(String name, String revision) throws TeamRepositoryException {
		String url = getResourceUrl(name);
		if (revision != null) {
			return url + '?' + PARAM_REVISION + '=' + UriUtil.encode(revision);
		}
		return url;
	}
	
	/**
	 * Adds double quotes only when neither the first nor the last character is a quote. For
	 * example, abc becomes "abc" and "abc" is returned unchanged; null or empty is returned as is.
	 */
	private String getMappingsETag() throws TeamRepositoryException {
		String etag = getJPIMappingService().getMappingsEtag();
		if(etag != null && etag.length() > 0 && etag.charAt(0) != '"' && etag.charAt(etag.length() - 1) != '"'){
			return '"' + etag + '"';
		}
		return etag;
	}
	
	/**
	 * Fetches the resource given in relationURL to retrieve the title. This title is put in the template variables so the newly created dashboard can be scoped to the given relationUrl.
	 */
	private Map<String, String> getTemplateVariables(String relationUrl, JfsClient jfsClient, String type) throws IOException, OAuthException, TeamRepositoryException, URISyntaxException, IllegalStateException, ParserConfigurationException, SAXException, TransformerException {
		UserResource user = null;
		try {
			user = jfsClient.getResource(relationUrl, "application/rdf+xml", null, UserResource.class);
		} catch (JfsHttpException e) {
			if (!(e instanceof HttpNotFoundException) && !(e instanceof HttpGoneException))
				throw new HttpInternalServerErrorException("Error fetching relation resource: " + e);
			throw new HttpBadRequestException("Relation URL is invalid: " + e);
		}

		boolean useLegacyUrls = "mini".equals(type);

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("dashboard", Messages.getClientString("DashboardManager.dashboard")); //$NON-NLS-1$ //$NON-NLS-2$
		vars.put("scope", user.getName()); //$NON-NLS-1$
		vars.put("scope-url", relationUrl); //$NON-NLS-1$
		vars.put("viewlet-definition-url", URLUtil.getViewletDefinitionURL("${0}", getJtsFrontsideUrl(), useLegacyUrls)); //$NON-NLS-1$
		vars.put("viewlet-icon-url", URLUtil.getViewletIconURL("${0}", getJtsFrontsideUrl())); //$NON-NLS-1$
		return vars;
	}
	
	private boolean isDashboardsMigrating() throws HttpUnauthorizedException, OAuthException, TeamRepositoryException {
		// Migration is tracked per application, so the dashboard application id decides whether
		// import headers are added.
		String applicationId = getDashboardApplicationId();
		IMigrationProgressService migrationProgressService = getService(IMigrationProgressService.class);
		return migrationProgressService.isApplicationMigrationInProgress(applicationId);
	}
	
	private boolean matchesMappingsETag(String etag) throws TeamRepositoryException{
		String mappingsETag = getMappingsETag();
		// Matches when both ETags are null or the supplied one equals the current one, so a client
		// ETag without a mappings part matches only while the mapping service also reports none.
		if((mappingsETag == null && etag == null) || (etag != null && etag.equals(mappingsETag))){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the superclass handling first, then pushes the disableWidgets property into the widget
	 * catalog configuration on each configuration change.
	 */
	@Override
	protected void configurationChanged() {
		super.configurationChanged();
		String disabledWidgets = getStringConfigProperty(DISABLED_WIDGET_PROPERTY);
		WidgetCatalogConfiguration.setDisabledWidgets(disabledWidgets);
	}
}
