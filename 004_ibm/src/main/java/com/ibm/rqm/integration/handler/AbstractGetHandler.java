/*
 * Serves HTTP GET requests for integration resources as a single resource, an Atom feed of query
 * results, a stylesheet, a redirect to the web console, or an RDF response, in XML or JSON. handle
 * picks the path. For feeds, runPagedQuery runs the query or a cached query token is paged,
 * marshal turns each handle into a JAXB bean, and createEntry wraps it in a feed entry.
 * writeContent renders beans through registered transformer handlers built on the factories set in
 * activate, so activate must run first. The rest supplies prefetch hooks that batch-load related
 * data into UUID-keyed info maps, plus fields parsing, project-area resolution and link-index
 * lookups for subclass handlers.
 */
package com.ibm.rqm.integration.handler;

import com.ibm.json.xml.XMLToJSONTransformer;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.http.util.HTTPUtil;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.CommonUtils.ContentDeferred;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.common.xml.transform.Cache;
import com.ibm.rqm.common.xml.transform.Sources;
import com.ibm.rqm.common.xml.transform.Transformation;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableQueryModel.ExecutionVariableQueryModel;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableValueQueryModel.ExecutionVariableValueQueryModel;
import com.ibm.rqm.http.status.InternalServerError;
import com.ibm.rqm.http.status.PreconditionFailedError;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IIntegrationServiceURI.RequestType;
import com.ibm.rqm.integration.common.IStyleSheetEnabled;
import com.ibm.rqm.integration.common.InvalidFieldsException;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.common.UnsupportedResourceTypeException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.integration.service.IntegrationServiceURI;
import com.ibm.rqm.integration.service.JaxbUtils;
import com.ibm.rqm.integration.service.Messages;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.constants.Error;
import com.ibm.rqm.integration.service.fields.Fields;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.handler.FieldsHandler;
import com.ibm.rqm.integration.service.fields.node.Node;
import com.ibm.rqm.integration.service.http.HttpServletResponseFacade;
import com.ibm.rqm.integration.service.internal.IntegrationService;
import com.ibm.rqm.integration.service.internal.XMLTransformerProcessorRegistryReader;
import com.ibm.rqm.integration.service.internal.logging.LoggingUtils;
import com.ibm.rqm.integration.service.utils.ContentReader;
import com.ibm.rqm.integration.service.utils.UrlUtils;
import com.ibm.rqm.integration.service.xml.transformer.IXMLTransformerProcessor;
import com.ibm.rqm.integration.xml.util.IntegrationUriResolver;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.deployment.internal.mapping.util.URLRewriterUtils;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.xml.bind.Alias;
import com.ibm.rqm.xml.bind.ObjectFactory;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.ReportableArtifact;
import com.ibm.rqm.xml.factory.Identifiers;
import com.ibm.rqm.xml.service.IJAXBContextService;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkIndexService.LinkQueryResults;
import com.ibm.team.links.common.service.ILinkIndexService.LinkTriple;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel.ItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.jaxen.saxpath.base.XPathReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * abstract base class for all get handlers.
 */
public abstract class AbstractGetHandler<T> extends AbstractURIHandler<T> implements IntegrationFrameworkConstants {

	/**
	 * Pairs a marshalled bean with its feed entry. The list marshal returns one per item it
	 * processed, in processing order.
	 */
	protected class Result {
		T resource;
		EntryWrapper entryWrapper;
		String content;
		
		public Result(T res, EntryWrapper e) {
			resource = res;
			entryWrapper = e;
		}
	};
	
	/**
	 * Holds a feed entry and the rendered XML of the resource. The content is null when the entry
	 * was built abbreviated, and handleResourceRequest then renders the XML again.
	 */
	protected class EntryWrapper {
		public FeedEntry entry;
		public String content;
		
		public EntryWrapper(FeedEntry e, String content) {
			this.entry = e;
			this.content = content;
		}
	}

	/**
	 * Item type built once for the custom attribute value type. The static block below fills in
	 * its namespace and name before any instance can use it.
	 */
	protected static final ItemType CUSTOMATTRIBUTEVALUE_ITEMTYPE = RepositoryFactory.eINSTANCE.createItemType();
	static {
		CUSTOMATTRIBUTEVALUE_ITEMTYPE.setNamespaceURI("com.ibm.rqm.planning");
		CUSTOMATTRIBUTEVALUE_ITEMTYPE.setName("CustomAttributeValue");
	}
	
	/**
	 * Appended after the project area name and the optional configuration query when console
	 * redirect URLs are built. Subclasses can replace it through getActionURLPart.
	 */
	private static final String ACTION_URL_PART = "#action=com.ibm.rqm.planning.home.actionDispatcher";
	private static final String CONSOLE_URL_PART = "web/console/";
	/**
	 * Accepts one or more JavaScript identifiers joined by dots, such as "app.cb_1" or "$jq".
	 * Anything with parentheses, spaces or quotes fails, so a callback like "a(1)" is rejected
	 * with 400 before it reaches the response.
	 */
	private static final Pattern JSONP_CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*");
	/**
	 * Static, and read again from the system property each time a handler is constructed. When it
	 * is true, handle never takes the RDF branch and such requests are served as ordinary
	 * resources.
	 */
	private static boolean disableRdfDetection;
	
	private IMappingContentService getMappingContentService() { return (IMappingContentService)getService(IMappingContentService.class); }
	private IContentService getContentService() { return (IContentService)getService(IContentService.class); }
	
	/**
	 * Set in activate and cleared in deactivate. writeContent builds its transform chain from it.
	 */
	private Transformation.Factory transformationFactory;
	/**
	 * A separate Xalan factory, also created in activate. It compiles the absolutify stylesheet
	 * and is passed to every ContentReader.
	 */
	private SAXTransformerFactory transformerFactory;
	/**
	 * Compiled once in activate and shared by every ContentReader made afterwards. A Templates
	 * object is thread-safe, so each reader can make its own transformer from it.
	 */
	private Templates absolutifyUrlsXsl;
	
	/**
	 * Names the Xalan implementation explicitly. Its factory supports SAX, which the cast to
	 * SAXTransformerFactory requires.
	 */
	private SAXTransformerFactory makeTransformerFactory() {
		return (SAXTransformerFactory)TransformerFactory.newInstance(
			"org.apache.xalan.processor.TransformerFactoryImpl", null);
	}

	/**
	 * Loads an XSL stylesheet from the classpath through the given loader. A configuration error
	 * becomes an unchecked exception, so a broken stylesheet fails activation rather than the
	 * first request.
	 */
	private Templates makeTemplates(String path, ClassLoader classloader) {
		try { return transformerFactory.newTemplates(Sources.fromClasspath(path, classloader)); }
		catch (TransformerConfigurationException e) { throw new RuntimeException(e); }
	}

	/**
	 * Each call builds a new reader over the public repository URL, the two content services, and
	 * the factory and templates set in activate. Called before activate or after deactivate, it
	 * passes nulls.
	 */
	protected ContentReader makeContentReader() {
		return ContentReader.make(
			getPublicRepositoryURL(),
			getMappingContentService(),
			getContentService(),
			transformerFactory,
			absolutifyUrlsXsl);
	}
	
	/**
	 * Builds the transformation factory with a fresh cache and a URI-resolving Xalan factory, then
	 * the plain SAX factory, then the templates. The templates step compiles through
	 * transformerFactory, so the order of the last two lines matters.
	 */
	@Override
	protected void activate() {
		super.activate();
		transformationFactory = Transformation.Factory.create(Cache.create(), newTransformerFactory());
		transformerFactory = makeTransformerFactory();
		absolutifyUrlsXsl = makeTemplates("handler/absolutify-urls.xsl", AbstractGetHandler.class.getClassLoader());
	}
	
	@Override
	protected void deactivate() {
		// Drops the factories and templates so they can be collected. A request arriving after
		// this point would find null factories.
		transformationFactory = null;
		transformerFactory = null;
		absolutifyUrlsXsl = null;
		super.deactivate();
	}

	private IRepositoryItemService getRepositoryItemService(){
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	/**
	 * Runs the handler's query for the URI and returns the first page of at most pageSize results.
	 * handleQueryRequest treats a null return as an empty result and reads the page's token for
	 * later paging. The headers map also carries a modifiedSince entry when that parameter was
	 * given.
	 */
	public abstract IQueryPage runPagedQuery(IIntegrationServiceURI uri, Map<String, String> requestHeaders, int pageSize, boolean includeArchived, boolean containsSnapshot, IFields fields) throws TeamRepositoryException;
	
	/**
	 * Called by createEntry only when the marshalled bean yields no identifier, or only
	 * whitespace.
	 */
	protected abstract String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException;

	/**
	 * Per-item marshalling that the list marshal calls for every fetched item. It receives the
	 * item URI from resolveResourceUri, and an abbreviate flag that is already forced on for
	 * archived items when archived ones are included.
	 */
	@Deprecated
	protected abstract T marshal(IItemHandle itemHandle, IIntegrationServiceURI uri, boolean abbreviate, IFields fields) throws TeamRepositoryException;

	/**
	 * Gets the map of predicate bindings. If the implementing class supports dotted notation for filtering (e.g.
	 * <code>tcm:Case/tcm:Testcase:archived=true</code>), this method must be overridden and return an instance of
	 * {@link java.util.HashMap}. Otherwise, this method should not be overridden and return <code>null</code>.
	 * 
	 * @return A map with keys that are {@link com.ibm.rqm.integration.common.IFields.Predicate} lowercase names and
	 *         values that are instances of {@link com.ibm.rqm.integration.service.fields.binding.IPredicateBinding}.
	 */
	protected abstract HashMap<String, IPredicateBinding> getPredicateBindingMap();

	/**
	 * default constructor.
	 */
	public AbstractGetHandler() {
		// Boolean.getBoolean reads a system property, so starting the JVM with disableRdfDetection
		// set to true turns RDF negotiation off for all handlers.
		disableRdfDetection = Boolean.getBoolean("disableRdfDetection");
	}

	/**
	 * Returning null here makes getResourceEnclosureUrl return null. Handlers that keep this
	 * default therefore never redirect HTML requests and put no console enclosure link on feed
	 * entries.
	 */
	protected String getSubactionURLPart(IItemHandle itemHandle) throws TeamRepositoryException {
		/* default implementation */
		return null;
	}

	protected String getActionURLPart() {
		/* default implementation */
		return ACTION_URL_PART;
	}

	/**
	 * Reached only for the exact Accept and OSLC-Core-Version pair tested in isRdfXmlRequest. It
	 * writes into a response facade, and processResponseFacade then copies the status, content
	 * type or redirect onto the real response.
	 */
	protected void handleRdfRequest(IIntegrationServiceURI uri, HttpServletResponse response) throws TeamRepositoryException {
		/*
		 * default implementation that returns a 406 error for resources that do not desire this format. any required
		 * formats must be added for resources that wish to support them via class overrides.
		 */
		try {
			// 406 Not Acceptable tells the client that no RDF form is offered for this resource
			// type.
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Method to handle a GET request
	 * 
	 * @param uri the current resource URI
	 * @param request the HTTP request
	 * @param response the HTTP response
	 */
	public void handle(IIntegrationServiceURI uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		
		long start = System.currentTimeMillis();
		
		// Set before any branch writes, so every writer obtained later encodes UTF-8.
		response.setCharacterEncoding("UTF-8");
		
		String id = uri.getId();
	
		try {
		
			// The order of the tests matters. Stylesheet URIs win over everything, and URIs
			// without an id always produce a feed. The HTML and RDF checks apply only to single
			// resources.
			if (uri.isStylesheet()) {
				handleStylesheetRequest(uri, request, response);
			} else if (!uri.hasId()) {
				handleQueryRequest(uri, request, response, isXmlOutput(request, uri));
			} else if (isHtmlRequest(uri, request)) {
				// May send a redirect. If it did not, the Location header is absent and the
				// resource is served in the negotiated format instead.
				handleHTMLRequest(uri, request, response);
				// no redirect was sent, so serve the resource itself
				if (!response.containsHeader("Location")) {
					handleResourceRequest(uri, id, request, response, isXmlOutput(request, uri));
				}
			} else if (!disableRdfDetection && isRdfXmlRequest(uri, request)) {
				HttpServletResponseFacade responseFacade = new HttpServletResponseFacade(response);
				handleRdfRequest(uri, responseFacade);
				processResponseFacade(response, responseFacade);
			} else {
				handleResourceRequest(uri, id, request, response, isXmlOutput(request, uri));
			}
				
		} catch (UnsupportedResourceTypeException u) {
			// Only unsupported resource types become an error body here. Any other
			// TeamRepositoryException propagates to the caller unchanged, and the PerfLog line
			// below is then skipped.
			log.info(u.getLocalizedMessage(), u);
			// Builds a 400 error bean. Its status code becomes the response status, and the bean
			// is marshalled as XML whatever output format the client asked for.
			com.ibm.rqm.xml.bind.Error error = createError(HttpServletResponse.SC_BAD_REQUEST, u.getLocalizedMessage(), u);
			try{
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/xml");
				response.setStatus(error.getStatusCode());
				getJAXBContextService().marshalWriter(IJAXBContextService.RQM_CONTEXT_PATH_v2, error, response.getWriter(), null);
				
			}catch(Exception e){
				// The status is already set at this point. A marshalling failure is only logged,
				// so the client can receive the 400 status with an empty or partial body.
				log.error(new StringBuilder("Failed to marshal error response (").append(error.getMessage()).append(")").toString(), e);
			}
		}
		
		// The elapsed time covers the whole dispatch, including feed generation.
		if (PerfLog.isEnabled()) PerfLog.log(uri.getResourceType(), "AbstractGetHandler.handle", System.currentTimeMillis()-start);
	}
	
	/**
	 * Only handlers that also implement IStyleSheetEnabled can answer. The others get 501 Not
	 * Implemented, as do items for which the handler returns no stylesheet document.
	 */
	private void handleStylesheetRequest(IIntegrationServiceURI uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		
		if (!(this instanceof IStyleSheetEnabled)) {
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}
		IItemHandle itemHandle = getItem(uri);
		// A missing item gets 404, checked before the stylesheet is asked for.
		if (itemHandle == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Document stylesheetDoc = ((IStyleSheetEnabled)this).getStyleSheet(itemHandle, uri);
		if (stylesheetDoc == null) {
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}

		response.addHeader("Accept", "application/xslt+xml");
		
		// A new default factory per request. Without a stylesheet, newTransformer gives an
		// identity transform that just serializes the DOM.
		TransformerFactory factory = TransformerFactory.newInstance();

		try {
			PrintWriter writer = response.getWriter();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			
			if (isFormatXml()) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// The indent amount is the length of a two-space string, so "2", matching the
				// two-space indentation generateFeed uses.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf("  ".length()));
			}

			DOMSource source = new DOMSource(stylesheetDoc);
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			
			// Flushing before closing makes sure the buffered output reaches the client. Any
			// failure in the transform is wrapped as TeamRepositoryException.
			writer.flush();
			writer.close();
			return;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Output is XML unless the Accept header is exactly "application/json" or the URI itself asks
	 * for JSON. An Accept of "application/json, text/plain" is compared whole, so on its own it
	 * still yields XML.
	 */
	protected boolean isXmlOutput(HttpServletRequest request, IIntegrationServiceURI uri) {
		// default to xml output
		boolean isXmlOutput = true;
		
		String acceptHeader = request.getHeader("Accept");
		if (acceptHeader != null) {
			if (acceptHeader.equals("application/json")) { // if "application/json" --> json output
				isXmlOutput = false;
			}
		}
		if (isXmlOutput && uri.isJsonRequest()) {
			isXmlOutput = false;
		}
		return isXmlOutput;
	}
	
	/**
	 * 
	 * @param uri
	 * @param request
	 * @return
	 */
	protected boolean isHtmlRequest(IIntegrationServiceURI uri, HttpServletRequest request) {
		// check if specific url patterns for resource and/or projectarea revisions
		String referer = request.getHeader("Referer");
		// Requests coming from an integration feed page never get the console redirect; this
		// covers this handler's resource feed in the same project and the project list.
		// Pattern.quote makes any regex characters in the alias or prefix match literally.
		if (referer != null) {
			try {
				URI refererURI = new URI(referer);
				String refererPath = refererURI.getPath();
				// With alias "p1" and prefix "testcase", a referer path ending in the quoted
				// service name followed by "/resources/p1/testcase" or "/resources/p1/testcase/"
				// matches. The trailing "/?$" allows one optional slash and nothing after it.
				String resourceFeedPattern = "/.+/service/" + Pattern.quote("com.ibm.rqm.integration.service.IIntegrationService") + "/resources/" + Pattern.quote(uri.getProjectAlias()) + "/" + Pattern.quote(getURIPrefix()) + "/?$";
				String projectFeedPattern = "/.+/service/" + Pattern.quote("com.ibm.rqm.integration.service.IIntegrationService") + "/projects/?$";
				if (Pattern.matches(resourceFeedPattern, refererPath) || Pattern.matches(projectFeedPattern, refererPath)) {
					return false;
				}
			} catch (URISyntaxException e) {
				// A malformed Referer is only logged at debug level, and detection continues with
				// cookies and headers.
				log.debug("malformed referer url " + referer, e);
			}
		}

		// A doConsoleRedirect cookie overrides header sniffing. Boolean.valueOf gives true only
		// for "true" in any letter case, so any other value forces the data format.
		Cookie[] cookies = request.getCookies();
		if (cookies != null){
			for (Cookie cookie: request.getCookies()) {
				if ("doConsoleRedirect".equals(cookie.getName())) {
					String doConsoleRedirect = cookie.getValue();
					return Boolean.valueOf(doConsoleRedirect);
				}
			}
		}
		
		boolean acceptHtml = false;
		
		// determine from the browser type and http accept
		
		if (HTTPUtil.isMSIE(request) || HTTPUtil.isFirefox(request) || HTTPUtil.isChrome(request)) {
			String acceptHeader = request.getHeader("Accept");
			if (acceptHeader != null) {
				// Accept must begin with the HTML media type. A browser that lists it later, after
				// another type, is not redirected through this test.
				if (acceptHeader.startsWith(HttpUtil.MediaType.HTML.toString())) {
					acceptHtml = true;
				} else {
					// Neither XML media type appears anywhere in Accept. Only MSIE is then treated
					// as wanting HTML.
					if (!acceptHeader.contains(HttpUtil.MediaType.XML.toString()) && !acceptHeader.contains("application/xml")) {
						// Likely IE only
						if (HTTPUtil.isMSIE(request)) {
							acceptHtml = true;
						}
					}
				}
			}
		}
		
		return acceptHtml;
	}

	protected boolean isRdfXmlRequest(IIntegrationServiceURI uri, HttpServletRequest request) {
		// True only for Accept exactly "application/rdf+xml" together with OSLC-Core-Version
		// exactly "2.0". An Accept with extra types or a quality value does not match.
		String acceptHeader = request.getHeader("Accept");
		String osclCoreVersion = request.getHeader("OSLC-Core-Version"); //$NON-NLS-1$
		if (("application/rdf+xml".equals(acceptHeader)) 
			&& "2.0".equals(osclCoreVersion)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param uri
	 * @param request
	 * @param response
	 * @throws TeamRepositoryException
	 */
	protected void handleHTMLRequest(IIntegrationServiceURI uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		log.trace("ENTER: " + AbstractGetHandler.class + ":handleHtmlRequest: " + uri);
		try { 		
			// Looks up the item, builds its console URL and redirects to it. When the URL is null
			// nothing is written, and handle then serves the resource itself.
			IItemHandle handle = getItem(uri);
			String url = getResourceEnclosureUrl(handle, uri.getProjectArea(), request, uri);
			if (url != null) {
				response.sendRedirect(url);
			}
		} catch (IOException e) {
			// A failed redirect is logged and not rethrown. The detailed trace line is built only
			// when trace logging is on.
			log.error("", e);
			if(log.isTraceEnabled())
				log.trace("ERROR: " + AbstractGetHandler.class + ":handleHtmlRequest(): IOException opening:" + uri);
		} finally {
			log.trace("EXIT: " + AbstractGetHandler.class + ":handleHtmlRequest: " + uri);			
		}
	}
	
	

	/**
	 * @param handle
	 * @param projectArea
	 * @param request
	 * @param uri
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected String getResourceEnclosureUrl(IItemHandle handle, IProjectAreaHandle projectArea, HttpServletRequest request, IIntegrationServiceURI uri) throws TeamRepositoryException {
		log.trace("ENTER: " + AbstractGetHandler.class + ":getResourceEnclosureUrl: " + handle);
		String resourceEncloserUrl = null;
		// Returns null when there is no handle or project area, when the subclass supplies no
		// sub-action part, or when the item cannot be found. The result serves both as the HTML
		// redirect target and as the feed entry enclosure link.
		if (handle != null && projectArea != null ) {
			try {
				final String assetUrlPart = getSubactionURLPart(handle);
				log.trace("AbstractGetHandler::getResourceEnclosureUrl() item: " + assetUrlPart);
				if (assetUrlPart != null) {
					// The project name is read from the repository and passed through
					// LocationUtil.encode before it goes into the URL.
					String projectAreaName = makeProjectAreaRepository().readNameProperty(projectArea);
				  
					// Create URL request
					final StringBuilder sb = new StringBuilder();
					sb.append(getConsoleURL(request));
					sb.append(LocationUtil.encode(projectAreaName));
					final ITeamServiceContext ctx = getTeamServiceContext();
					// Carries the request's configuration context over to the console URL.
					// skipDefaultGC counts as set only for the text "true" in any letter case.
					String gcContext = uri.getParameter("oslc_config.context");
					String skipDefaultGC = uri.getParameter("skipDefaultGC");
					boolean isSkipDefaultGC = (skipDefaultGC != null && "true".equalsIgnoreCase(skipDefaultGC));
					// When this returns null, no "?" is added and the action part follows the
					// project name directly.
					final String configParamQuery = UrlUtils.getConfigParamQuery(gcContext, ctx, isSkipDefaultGC);
					if (configParamQuery != null) {
						sb.append("?");
						sb.append(configParamQuery);
					}
					sb.append(getActionURLPart());
					sb.append(assetUrlPart);
	
					// see if we have to preserve a revision request parameter.
					String queryStr = request.getQueryString();
					// Keeps every query parameter whose text starts with "revision", each appended
					// with "&". For "revision=3&x=1" the URL ends with the sub-action part
					// followed by "&revision=3".
					if (queryStr != null && queryStr.length() > 0) {
						String[] queries = queryStr.split("&");
						for (String query : queries) {
							if (query.startsWith("revision")) {
								sb.append("&");
								sb.append(query);
							}
						}
					}
					resourceEncloserUrl = sb.toString();
				}
			} catch (ItemNotFoundException e) {
				// An item that cannot be found simply has no console URL. The exception is not
				// passed on.
				log.trace("AbstractGetHandler::getResourceEnclosureUrl() Item Not Found: " + handle);
			} catch (UnsupportedEncodingException e) {
				log.trace("AbstractGetHandler::getResourceEnclosureUrl() Encoding Not Supported");
			}
		}
		log.trace("EXIT: " + AbstractGetHandler.class + ":getResourceEnclosureUrl: " + handle);	
		return resourceEncloserUrl;
	}

	/**
	 * 
	 * @param uri
	 * @param id
	 * @param request
	 * @param response
	 * @param isXmlOutput
	 * @throws TeamRepositoryException
	 */
	protected void handleResourceRequest(IIntegrationServiceURI uri, String id, HttpServletRequest request, HttpServletResponse response, boolean isXmlOutput) throws TeamRepositoryException {
		if (log.isTraceEnabled()) log.trace("ENTRY:" + AbstractGetHandler.class + ":handleResourceRequest(" + id + ", " + request.getRequestURL() + ")");
		IRepositoryItemService repositoryItemService = getRepositoryItemService();
		// A null handle means there is no such item, which is answered with 404 below.
		IItemHandle itemHandle = getItem(uri);
		try {
			if (itemHandle == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				response.setStatus(HttpServletResponse.SC_OK);
				// Uses the full state already attached to the handle when there is one, and
				// fetches the complete item otherwise.
				IItem item = (IItem) itemHandle.getFullState();
				if (item == null) {
					item = (IItem) RepositoryUtils.fetchItem(repositoryItemService, itemHandle, IRepositoryItemService.COMPLETE);
				}
				boolean isArchived = isArchived(item);
				boolean isPurged   = isPurged(item);
				// Java binds && tighter than ||, so this reads as (archived and not PDF mode) or
				// abbreviate requested. An archived item requested in PDF mode is therefore
				// abbreviated only when the URI asks for it.
				boolean abbreviate = isArchived && (!uri.isPdfMode()) || uri.isAbbreviate();

				// create a Fields object based off of the given fields parameter, if present
				IFields fields = resolveFields(uri);

				// Goes through the same list marshal that feeds use, with a single handle. Because
				// the URI has an id, an unsupported type throws instead of being skipped.
				List<Result> results = marshal(Arrays.asList(new IItemHandle[] {itemHandle}), uri, request, abbreviate, fields);
				// An empty list means marshalling produced nothing for the item, which is answered
				// with 500 below.
				if (results.size() > 0) {
					T resource = (T)results.get(0).resource;
					EntryWrapper wrapper = results.get(0).entryWrapper;
					
					// The ETag is built from the item's state id through the mapping service.
					// Without a state id the response simply carries no ETag.
					UUID stateId = CommonUtils.resolveStateId(itemHandle, repositoryItemService);
					if (stateId != null){
						response.addHeader("ETag", URLRewriterUtils.getCompoundETag((IJPIMappingService) getService(IJPIMappingService.class), stateId.getUuidValue()));
					}else{
						log.debug(new StringBuilder("no stateid available for ").append(id).toString());
					}
					
					if (isXmlOutput){
						response.setContentType("application/xml");
						// Content is present only when the entry was built unabbreviated.
						// Otherwise the resource is rendered again here, using the URI's own
						// abbreviate flag.
						String content = wrapper.content;
						if (content != null) {
							response.getWriter().write(content);
						}
						else {
							StringWriter xml = new StringWriter();
							Long richTextMaxLength = uri.getRichtextMaxLength();
							writeContent(uri, resource, itemHandle, xml, uri.isRichText(), uri.isStripRichTextTags(),uri.isAbbreviate(),uri.isEtlMode(), isPurged, richTextMaxLength,fields);
							// The rendered text passes through Util.scrubXmlCharacters, just as
							// feed entry content does in createEntry.
							response.getWriter().print(Util.scrubXmlCharacters(xml.toString()));
						}
					} else {
						response.setContentType("application/json");
						InputStream xmlstream = null;
						String content = wrapper.content;
						if (content != null) {
							// JSON is produced by converting the XML, so the XML text is turned
							// back into UTF-8 bytes for the converter.
							xmlstream = new ByteArrayInputStream(content.getBytes("UTF-8"));
						}
						else {
							StringWriter xml = new StringWriter();
							Long richTextMaxLength = uri.getRichtextMaxLength();
							writeContent(uri, resource, itemHandle, xml, uri.isRichText(), uri.isStripRichTextTags(),uri.isAbbreviate(),uri.isEtlMode(), isPurged, richTextMaxLength,fields);
							xmlstream = new ByteArrayInputStream(Util.scrubXmlCharacters(xml.toString()).getBytes("UTF-8"));
						}
						try {
							String json = XMLToJSONTransformer.transform(xmlstream, true);
							String callback = uri.getParameter("callback");
							boolean terminateCallback = false;
							// A callback that fails the identifier pattern gets 400 and no body. A
							// valid callback wraps the JSON: for callback "cb" and JSON {"a":1}
							// the body is cb({"a":1});.
							if (callback != null && callback.length() > 0 && !isValidJsonpCallback(callback)) {
								response.sendError(HttpServletResponse.SC_BAD_REQUEST);
							} else {
								if (callback != null && callback.length() > 0) {
									response.getWriter().print(callback + '(');
									terminateCallback = true;
								}
								response.getWriter().write(json);
								if (terminateCallback) {
									response.getWriter().print(");"); //$NON-NLS-1$
								}
							}
						}
						catch(SAXException e){
							// A conversion error answers 500 with the exception text as the body.
							response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							response.getWriter().write(e.toString());
						}
					}
				} else {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		} catch (InvalidFieldsException i) {
			try {
				// Send back 400 for InvalidFieldsException
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, i.getMessage());
			} catch (IOException io) {
				throw new TeamRepositoryException(io);
			}
		} catch (Exception e) {
			// Every other failure, including I/O errors while writing, is logged with the request
			// URL and remote host and rethrown wrapped.
			logger.error(AbstractGetHandler.class, "handleResourceRequest",
					e, Error.API_GET_UNKNOWN_ERROR.id(),
					request.getRequestURL(), request.getRemoteHost());
			throw new TeamRepositoryException(e);
		}
		if (log.isTraceEnabled()) log.trace("EXIT:" + AbstractGetHandler.class + ":handleResourceRequest(" + id + ", " + request.getRequestURL() + ")");
	}
	
	private static boolean isValidJsonpCallback(String callback) {
		// Requires a full match, not a find, so "cb;alert" fails even though it starts with a
		// valid name.
		return JSONP_CALLBACK_PATTERN.matcher(callback).matches();
	}

	protected String getConsoleURL(HttpServletRequest request) {
		// Strips one trailing "/secure/" from the public repository URL and appends the console
		// path. ".../ctx/secure/" becomes ".../ctx/web/console/", and ".../ctx/" also becomes
		// ".../ctx/web/console/".
		String url = getPublicRepositoryURL();
		if (url != null) {
			url = url.replaceFirst("/secure/$", "/");
		} 
		url += CONSOLE_URL_PART;
		return url;
	}

	
	private SAXTransformerFactory newTransformerFactory() throws TransformerFactoryConfigurationError {
		// This is the factory used by writeContent's transform chain.
		// IntegrationUriResolver.INSTANCE resolves the URIs that stylesheets loaded through it
		// refer to.
		TransformerFactory xsltXFactory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", null);
		xsltXFactory.setURIResolver(IntegrationUriResolver.INSTANCE);

		return (SAXTransformerFactory) xsltXFactory;
	}
	
	/**
	 * Renders one bean to XML by running it through every registered transformer handler in
	 * registry order. On each call every processor builds a new handler from one shared
	 * ContentProperty.
	 */
	private void writeContent(IIntegrationServiceURI uri, T resource,
			IItemHandle item,
			Writer writer,
			boolean includeRichText,
			boolean stripRichText,
			boolean abbreviate, 
			boolean isEtlMode,
			boolean isPurged,
			Long richTextMaxLength,
			IFields fields) throws TeamRepositoryException, JAXBException, TransformerConfigurationException,
			IOException, URISyntaxException, TeamServiceRegistryException {
		
		long start = System.currentTimeMillis();
		
		// Processors come from a singleton registry reader, and the list order is the order of the
		// transform chain.
		List<IXMLTransformerProcessor> processors = XMLTransformerProcessorRegistryReader.getInstance().getXMLTransformerProcessors();
		
		if (log.isDebugEnabled()){
			String processorNames = "";
			for (IXMLTransformerProcessor processor : processors) {
				processorNames += processor.getClass().getName();
				processorNames += ",";
			}
			log.debug(processors.size() + " processors found: " + processorNames);
		}
		
		List<TransformerHandler> transformerHandlers = new ArrayList<TransformerHandler>();
		// A single properties object goes to all processors, so they all see the same URI, item,
		// abbreviate and purge flags, field selection and this handler.
		IXMLTransformerProcessor.ContentProperty properties = new IXMLTransformerProcessor.ContentProperty();
		properties.uri = uri;
		properties.item = item;
		properties.abbreviate = abbreviate;
		properties.isPurged = isPurged;
		properties.richTextMaxLength = richTextMaxLength;
		properties.fields = fields;
		properties.getHandler = this;
		properties.publicRepositoryUrl = super.getPublicRepositoryURL();
		properties.formatXml = isFormatXml();
		for (IXMLTransformerProcessor processor : processors) {
			transformerHandlers.add(processor.getTransformerHandler(properties));
		}

		// The bean is read through a JAXBSource and fed straight into the SAX chain, with no
		// intermediate XML string.
		JAXBContext jaxbContext = getJAXBContextService().getJAXBContext(IJAXBContextService.RQM_CONTEXT_PATH_v2);
		
		JAXBSource jaxbSource = new JAXBSource(jaxbContext, resource);
	
		if (log.isDebugEnabled()){
			log.debug("marshaling resource: " + JaxbUtils.serialize(resource));
		}
		
		// The bean flows from the source through the processor handlers in order, then into the
		// writer.
		Transformation.builder(transformationFactory)
			.setSource(jaxbSource)
			.setResult(writer)
			.addTransforms(transformerHandlers)
			.build().transform();
		
		if (PerfLog.isEnabled()) PerfLog.log(uri.getResourceType(), "AbstractGetHandler.writeContent", System.currentTimeMillis()-start);
	}
	

	/**
	 * Creates an Atom entry using the generic properties (identifier, updated, and description)
	 * 
	 * @param uri the URI representing the resource.
	 * @param resource the marshaled bean whose generic property values should be extracted.
	 * @param item the resource item.
	 * @param request the current HTTP servlet request.
	 * @param abbreviate whether the entry content should be abbreviated.
	 * @param archived whether the resource is archived.
	 * @param fields the selected fields, or null.
	 * @return the entry wrapper, or null if the entry could not be created
	 */
	protected EntryWrapper createEntry(IIntegrationServiceURI uri, T resource, IItem item, HttpServletRequest request, boolean abbreviate, boolean archived, IFields fields) throws TeamRepositoryException, XPathExpressionException {
		long start = System.currentTimeMillis();
		
		if (log.isTraceEnabled()) log.trace("ENTRY:" + AbstractGetHandler.class + ":createEntry(" + request.getRequestURL() + ")");
		
		UUID itemId = item.getItemId();
		EntryWrapper wrapper = null;
		FeedEntry entry = null;
		String content = null;
		// Collects the Atom fields (identifier, title, description, updated) while the bean is
		// marshalled into it as SAX events.
		SimpleContentHandler atomCH = new SimpleContentHandler();
		
		try {
			if (log.isDebugEnabled()){
				log.debug("marshaling resource '"+uri+"': " + JaxbUtils.serialize(resource));
			}
			
			long startAtom = System.currentTimeMillis();
			getJAXBContextService().marshalContentHandler(IJAXBContextService.RQM_CONTEXT_PATH_v2, resource, atomCH,null);
			// Subclass fallback for a bean that has no identifier or only whitespace.
			if (atomCH.identifier == null || atomCH.identifier.trim().isEmpty()) {
				atomCH.identifier = resolveIdentifierProperty(uri, item);
			}
			String id = null; 
			
			if (atomCH!=null && atomCH.identifier!=null){
				// Newlines are removed and spaces become "+", so "a b\nc" becomes "a+bc".
				atomCH.identifier = atomCH.identifier.replaceAll("\\n", ""); // remove all "\n"
				atomCH.identifier = atomCH.identifier.replaceAll(" ", "+"); // replace all " " to "+"
			}
			
			// With metadata=UUID the entry id is the item UUID. Otherwise it is the cleaned
			// identifier.
			if ("UUID".equals(uri.getMetadata())) {
				id = itemId.getUuidValue();
			} else {
				id = atomCH.identifier;
			}
			boolean isPurged = isPurged(item);
			log.trace("about to createFeedEntry");
			entry = createFeedEntry(id, atomCH.title, atomCH.description, atomCH.updated, archived, isPurged, uri.isEtlMode());
			log.trace("about to addlink");

			// ETL requests leave purged items without an alternate link. All other entries link
			// their identifier as application/xml.
			if (!uri.isEtlMode() || !isPurged) {
				entry.addLink(atomCH.identifier, "alternate", "application/xml", null);
			}
			log.trace("done adlink");
			
			// Content is rendered only for unabbreviated entries. Abbreviated entries carry the
			// Atom fields and links only, and the returned wrapper holds null content.
			if (!abbreviate) {
				long startC = System.currentTimeMillis();
				StringWriter sw = new StringWriter();
				Long richTextMaxLength = uri.getRichtextMaxLength();
								
				writeContent(uri, resource, item, sw, uri.isRichText(), uri.isStripRichTextTags(), abbreviate, uri.isEtlMode(), isPurged, richTextMaxLength,fields);
				content = Util.scrubXmlCharacters(sw.toString());
				entry.setContent(content);
				if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.marshal_content", System.currentTimeMillis()-startC);
			}
			
			wrapper = new EntryWrapper(entry, content);
			if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.createEntry_atom", System.currentTimeMillis()-startAtom);
			
		} catch (Exception e) {
			// whatever error appears, the RESOURCE should not be included in the feed, but we should not fail the entire request
			logger.error(AbstractGetHandler.class, "createEntry", e, Error.API_GET_CONTENT_GENERAL_ERROR.id(), resource.getClass().getName(), itemId.getUuidValue());
		}
		// itemId is read before the try block, so this trace line still shows it after a failure.
		if (log.isTraceEnabled()) log.trace("EXIT:" + AbstractGetHandler.class + ":createEntry(" + (itemId != null ? itemId.getUuidValue() : null) + ", " + request.getRequestURL() + ")");
		
		if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.createEntry", System.currentTimeMillis()-start);
		
		return wrapper;
	}

	/**
	 * Handles a request for multiple resources.
	 * 
	 * @param uri the URI representing the resources.
	 * @param request the current HTTP servlet request.
	 * @param response the current HTTP servlet response.
	 */
	protected void handleQueryRequest(IIntegrationServiceURI uri, HttpServletRequest request, HttpServletResponse response, boolean isXmlOutput) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		
		if (log.isTraceEnabled()) log.trace("ENTRY:" + AbstractGetHandler.class + ":handleQueryRequest(" + request.getRequestURL() + ")");

		IQueryService queryService = (IQueryService)getService(IQueryService.class);

		// if this is a paged feed, look up the query token and initiate a request to fetch the requested next page
		String token = request.getParameter("token");
		// A missing page parameter means page 0. The value is parsed outside the try block below,
		// so a non-numeric value's NumberFormatException propagates to the caller.
		String pageParm = request.getParameter("page");
		int pageNum = (pageParm == null) ? 0 : Integer.valueOf(pageParm);

		// All request headers are copied into a plain map for runPagedQuery. For a header sent
		// several times, only the value getHeader returns, the first one, is kept.
		Map<String, String> requestHeaders = new HashMap<String, String>();
		Enumeration<String> headerNames = request.getHeaderNames();
		for (String header : Collections.list(headerNames)) {
			requestHeaders.put((String) header, request.getHeader((String) header));
		}
		
		
		// the modifiedSince parameter is passed on to the query together with the request headers
		Enumeration<String> paramNames = request.getParameterNames();
		// Parameter names are matched without regard to case, and only the first match is used.
		// Even an empty value is stored under modifiedSince.
		while (paramNames.hasMoreElements()) {
			String paramName = paramNames.nextElement();
			if ("modifiedSince".equalsIgnoreCase(paramName)) {
				String paramValue = request.getParameter(paramName);
				if (paramValue != null && !paramValue.trim().isEmpty()) {
					// When INVALID_XML_DATE_TIME_PATTERN finds a match, the value is rebuilt from
					// capture groups 1 and 4 joined by "+". Otherwise it is passed on unchanged.
					Matcher invalidXmlDateTimeMatcher = INVALID_XML_DATE_TIME_PATTERN.matcher(paramValue);
					if (invalidXmlDateTimeMatcher.find()) {
						paramValue=invalidXmlDateTimeMatcher.group(1)+"+"+invalidXmlDateTimeMatcher.group(4);
					}
				}
				requestHeaders.put("modifiedSince", paramValue);
				break;
			}
		}

		// create query results object to be used in feed generation
		List<IItemHandle> itemHandles = new ArrayList<IItemHandle>();
		int lastPage = 0;
		// This is the page size both for running the query and for fetching later pages, so page N
		// of a token always starts at N times this value.
		int maxFeedEntries = getMaxFeedEntries();
		try {
			
			// create a Fields object based off of the given fields parameter, if present
			IFields fields = resolveFields(uri);
			
			IQueryPage result = null;
			// With a token, the cached query result is paged instead of running the query again.
			// Page 2 at 50 entries per page fetches from index 100.
			if (token != null) {
				UUID uuid = UUID.valueOf(token);
				int startIndex = pageNum*maxFeedEntries;
				log.debug("fetching page " + pageNum + " for " + uri);
				try {
					result = queryService.fetchPage(uuid, startIndex, maxFeedEntries);
				} catch (QueryExpiredException qee) {
					log.warn("query has expired. rerunning the query.", qee);
					// QueryExpiredException will be thrown if the query results have expired
					// fetch the query results again and try to fetch the page one more time
					if (uri.isSortDescending() && !uri.isEtlMode()) {
						throw new QueryExpiredException("query with token " + token + " has expired from the cache");
					} else {
						IQueryPage queryPage = runPagedQuery(uri, requestHeaders, maxFeedEntries, uri.isIncludeArchived(), containsSnapshotFilter(fields), fields);
						log.debug("result size " + queryPage.getResultSize());
						// If the rerun returns fewer results than the requested start, the start
						// is clamped to the result size. A start of 100 with 80 results fetches
						// from 80, which gives an empty page.
						if (queryPage.getResultSize() < startIndex) {
							log.warn("refreshed query returned fewer results. some items could be missing from the feed.");
							startIndex = queryPage.getResultSize();
						}
						result = queryService.fetchPage(queryPage.getToken(), startIndex, maxFeedEntries);
						// The fresh token replaces the expired one, so the paging links of this
						// feed point at the rerun query.
						token = result.getToken().getUuidValue();
					}
				}
			} else {
				log.debug("running query for " + uri);
				result = runPagedQuery(uri, requestHeaders, maxFeedEntries, uri.isIncludeArchived(), containsSnapshotFilter(fields), fields);
				// A null result is treated as an empty one, so the feed is written with no
				// entries.
				if (result == null) {
					result = IItemQueryPage.EMPTY_RESULT;
				}
				log.debug("result size " + result.getResultSize());
				if (result.getToken() != null) {
					token = result.getToken().getUuidValue();
				}
				log.debug("query token: "+token);
			}
			
			// Data query pages carry UUIDs in their first column. Each becomes a handle of this
			// handler's item type, and rows with a null UUID are skipped.
			if (result instanceof IDataQueryPage) {
				IDataQueryPage dataQueryPage = (IDataQueryPage) result;
				for (int rowPosition = 0; rowPosition < dataQueryPage.getSize(); rowPosition++) {
					IDataRow dataRow = dataQueryPage.getRow(rowPosition);
					UUID property = dataRow.getUUID(0);
					if (property != null) {
						itemHandles.add(getItemType().createItemHandle(property, null));
					}
				}
			} else {
				// Item query pages already hold the handles.
				itemHandles = Arrays.asList(((IItemQueryPage) result).handlesAsArray());
			}
		
			int resultSize = result.getResultSize();
			int pageSize = maxFeedEntries;

			// lastPage is the zero-based index of the last page. 250 results at 100 per page give
			// 2 (pages 0 to 2). 200 results give 2, then 1 after the decrement. 50 or 0 results
			// give 0, which means no paging links.
			if (pageSize > 0) {
				lastPage = resultSize / pageSize;
				if (lastPage > 0 && resultSize % pageSize == 0) {
					// we have an exact number of pages; decrement last page number
					lastPage--;
				}
			}

			log.debug("total pages in result set : " + lastPage);
			generateFeed(request, response, uri, itemHandles, pageNum, lastPage, token, isXmlOutput, fields);
		} catch (QueryExpiredException e) {
			// An expiry rethrown above for a descending feed ends here as 410 Gone with no body.
			log.info("query has expired", e);
			response.setStatus(HttpServletResponse.SC_GONE); // 410
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException thrown inside the try block becomes 400 with no body.
			log.warn("", e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
		} catch (PreconditionFailedError e) {
			try {
				// A precondition failure is answered with 412 and its message. If sending that
				// fails, the error becomes an internal server error.
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, e.getMessage());
			} catch (IOException io) {
				throw new InternalServerError(io);
			}
		} catch (InvalidFieldsException i) {
			try {
				// send back 400 for InvalidFieldsException
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, i.getMessage());
			} catch (IOException io) {
				throw new TeamRepositoryException(io);
			}
		}

		if (log.isTraceEnabled()) log.trace("EXIT:" + AbstractGetHandler.class + ":handleQueryRequest(" + request.getRequestURL() + ")");
		if (PerfLog.isEnabled()) PerfLog.log(uri.getResourceType(), "AbstractGetHandler.handleQueryRequest", System.currentTimeMillis()-start);
		
	}

	/**
	 * 
	 * @param request
	 * @param response
	 * @param uri
	 * @param itemHandles
	 * @param pageNum
	 * @param lastPage
	 * @param token
	 * @param isXmlOutput
	 * @param fields
	 * @throws TeamRepositoryException
	 */
	protected void generateFeed(HttpServletRequest request, HttpServletResponse response, IIntegrationServiceURI uri, List<IItemHandle> itemHandles, int pageNum, int lastPage, String token, boolean isXmlOutput, IFields fields) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		
		if (log.isTraceEnabled()) log.trace("ENTRY:" + AbstractGetHandler.class + ":generateFeed(" + request.getRequestURL() + ")");

		// Controls only whitespace: newlines and two-space indentation between elements. The
		// content is the same either way.
		boolean formatXml = isFormatXml();
		StringBuilder consoleURL = new StringBuilder();
		// Built from the public repository URL plus the console path, and used as the feed's
		// alternate link.
		consoleURL.append(getPublicRepositoryURL());
		consoleURL.append(CONSOLE_URL_PART);

		StringBuilder feed = new StringBuilder();

		feed.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (formatXml) {
			feed.append(NEW_LINE);
		}
		feed.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">"); 
		if (formatXml) {
			feed.append(NEW_LINE);
			feed.append("  ");
		}
		feed.append("<title type=\"text\">");

		String projectAreaName = null; 
		IProjectAreaHandle projectArea = uri.getProjectArea();
		if (projectArea != null) {
			projectAreaName = makeProjectAreaRepository().readNameProperty(projectArea);
		}
		if (projectAreaName != null) {
			// Escapes the name for XML text. "&" is replaced first so the entities added by later
			// replacements are not escaped again: "R&D <1>" becomes "R&amp;D &lt;1&gt;".
			projectAreaName = projectAreaName.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replaceAll(">", "&gt;").replaceAll("<", "&lt;");
			// The localized title takes the URI prefix and the escaped project name. Without a
			// project, the all-projects title is used.
			feed.append(Messages.getClientString("Integration_Feed_Title", new String[] { getURIPrefix(), projectAreaName }));
		} else {
			feed.append(Messages.getClientString("All_Projects_Integration_Feed_Title", new String[] { getURIPrefix() }));
		}
		feed.append("</title>");

		if (formatXml) {
			feed.append(NEW_LINE);
			feed.append("  ");
		}
		feed.append("<id>");
		// The Atom id is uri.toString(false), which is also the start of every link below.
		feed.append(uri.toString(false));
		feed.append("</id>");

		if (formatXml) {
			feed.append(NEW_LINE);
			feed.append("  ");
		}
		feed.append("<link href=\"");
		feed.append(consoleURL.toString());
		feed.append("\" ");
		feed.append("rel=\"alternate\"/>");

		// rebuild the base feed url (including query parameters, if present)
		StringBuilder baseFeedUrl = new StringBuilder(uri.toString(false));
		boolean parameterIncluded = false;
		@SuppressWarnings({ "unchecked" })
		Map<String, String[]> reqParameters = request.getParameterMap();
		for (String reqParameter : reqParameters.keySet()) {
			if (!"page".equals(reqParameter) && !"token".equals(reqParameter)) {
				if (parameterIncluded) {
					// Separators are written as "&amp;" because this URL is emitted inside an XML
					// attribute. A raw "&" would make the feed malformed.
					baseFeedUrl.append("&amp;");
				} else {
					baseFeedUrl.append('?');
				}
				String reqParameterValue = request.getParameter(reqParameter);
				try {
					// Names and values are encoded with URLEncoder, so a space becomes "+" and "&"
					// becomes "%26". A parameter q with value "a b" is written as "q=a+b".
					String encodedRequestParameter = URLEncoder.encode(reqParameter, "UTF-8");
					baseFeedUrl.append(encodedRequestParameter);
					if (reqParameterValue != null) {
						baseFeedUrl.append("=");

						String encodedRequestValue = URLEncoder.encode(reqParameterValue, "UTF-8");
						baseFeedUrl.append(encodedRequestValue);
					}
				} catch (UnsupportedEncodingException e) {
					// Every Java platform supports UTF-8, so this raw fallback is not reached in
					// practice.
					log.error("failed to re-encode request parameters", e);
					baseFeedUrl.append(reqParameter);
					if (reqParameterValue != null) {
						baseFeedUrl.append("=");
						baseFeedUrl.append(reqParameterValue);
					}
				}
				parameterIncluded = true;
			}
		}
		
		// if the feed is paged, append the query token to the base feed URL
		if (lastPage > 0) {
			if (parameterIncluded) {
				baseFeedUrl.append("&amp;");
			} else {
				baseFeedUrl.append('?');
			}
			baseFeedUrl.append("token=");
			baseFeedUrl.append(token);
			parameterIncluded = true;
		}
		
		if (formatXml) {
			feed.append(NEW_LINE);
			feed.append("  ");
		}
		// For paged feeds, the self link adds the current page number to the base URL.
		feed.append("<link rel=\"self\" href=\"");
		feed.append(baseFeedUrl);

		// add the page number ensuring we create a valid URL for a query with parameters
		if (lastPage > 0) {
			if (parameterIncluded) {
				feed.append("&amp;");
			} else {
				feed.append('?');
			}
			feed.append("page");
			feed.append('=');
			feed.append(pageNum);
		}
		feed.append("\"/>");

		// add the page links if the feed is paged
		if (lastPage > 0) {
			if (pageNum > 0) {
				if (formatXml) {
					feed.append(NEW_LINE);
					feed.append("  ");
				}
				feed.append("<link rel=\"first\" href=\"");
				feed.append(baseFeedUrl);
				if (parameterIncluded) {
					feed.append("&amp;");
				} else {
					feed.append('?');
				}
				feed.append("page=0");
				feed.append("\"/>");
				if (formatXml) {
					feed.append(NEW_LINE);
					feed.append("  ");
				}
				feed.append("<link rel=\"previous\" href=\"");
				feed.append(baseFeedUrl);
				if (parameterIncluded) {
					feed.append("&amp;");
				} else {
					feed.append('?');
				}
				feed.append("page=" + (pageNum - 1));
				feed.append("\"/>");
			}
			if (pageNum < lastPage) {
				if (formatXml) {
					feed.append(NEW_LINE);
					feed.append("  ");
				}
				feed.append("<link rel=\"next\" href=\"");
				feed.append(baseFeedUrl);
				if (parameterIncluded) {
					feed.append("&amp;");
				} else {
					feed.append('?');
				}
				feed.append("page=" + (pageNum + 1));
				feed.append("\"/>");

				if (formatXml) {
					feed.append(NEW_LINE);
					feed.append("  ");
				}
				feed.append("<link rel=\"last\" href=\"");
				feed.append(baseFeedUrl);
				if (parameterIncluded) {
					feed.append("&amp;");
				} else {
					feed.append('?');
				}
				feed.append("page=" + lastPage);
				feed.append("\"/>");
			}
		}

		try {
			long startM = System.currentTimeMillis();
			// Marshals every handle of this page with the URI's abbreviate flag. Entries arrive in
			// marshal's processing order.
			List<Result> results = marshal(itemHandles, uri, request, uri.isAbbreviate(), fields);
			for (Result result : results) {
				try {
					// Items whose marshalling or entry creation failed have no entry and are left
					// out of the feed without failing it.
					if(result != null && result.entryWrapper != null && result.entryWrapper.entry != null){
						String entry = result.entryWrapper.entry.toString();
						if (formatXml) {
							// With formatting on, line breaks inside an entry are re-indented by
							// two spaces so the entry lines up under the feed element.
							entry = entry.replaceAll("\\r?\\n", NEW_LINE + "  ").trim();
							feed.append(NEW_LINE);
							feed.append("  ");
						}
						feed.append(entry);
					}
				} catch (Exception e) {
					// An error while appending one entry only drops that entry.
					log.error("", e);
				}
			}
			
			if (formatXml) {
				feed.append(NEW_LINE);
			}
			feed.append("</feed>");
			
			if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.generateFeed_marshal(for " +itemHandles.size()+" items)", System.currentTimeMillis()-startM);

			long startW = System.currentTimeMillis();
			// The whole feed is built in memory before anything is written, so a marshalling
			// failure above cannot leave a half-written response.
			PrintWriter out = response.getWriter();
			try {
				if(isXmlOutput){
					// XML feeds use the Atom media type. JSON feeds are converted from the same
					// XML text and may be JSONP-wrapped, as in handleResourceRequest.
					response.setContentType("application/atom+xml");
					out.print(feed);
				}else{
					response.setContentType("application/json");
					InputStream xmlstream = new ByteArrayInputStream(feed.toString().getBytes("UTF-8"));
					try {
						String json = XMLToJSONTransformer.transform(xmlstream, true);
						String callback = uri.getParameter("callback");
						boolean terminateCallback = false;
						if (callback != null && callback.length() > 0 && !isValidJsonpCallback(callback)) {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						} else {
							if (callback != null && callback.length() > 0) {
								out.print(callback + '(');
								terminateCallback = true;
							}
							out.write(json);
							if (terminateCallback) {
								out.print(");"); //$NON-NLS-1$
							}
						}
					}
					catch(SAXException e){
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						out.write(e.toString());
					}
				}
			} catch (Exception e) {
				// Any write or conversion failure is logged and rethrown as a
				// TeamRepositoryException carrying this message.
				String msg = NLS.bind("Unable to write the feed contents to the response stream for URI: ''{0}''", getURIPrefix());
				log.error(msg, e);
				throw new TeamRepositoryException(msg);
			} finally {
				if (out != null) {
					// PrintWriter does not throw on I/O errors, so checkError is the way to learn
					// that writing failed. It is read before close and logged only at debug level.
					boolean error = out.checkError();
					out.close();
					boolean traceEnabled = log.isDebugEnabled();
					if (traceEnabled) {
						log.debug(NLS.bind("response writer closed --> error: ''{0}''", error));
					}
				}
			}
			if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.generateFeed_writeResponse", System.currentTimeMillis()-startW);
			
		} catch (IOException e) {
			// I/O errors from getWriter or from UTF-8 encoding end here.
			log.error("Cannot create feed for " + getURIPrefix(), e);
			throw new TeamRepositoryException("Cannot create feed for " + getURIPrefix());
		}
		if (log.isTraceEnabled()) log.trace("EXIT:" + AbstractGetHandler.class + ":generateFeed(" + request.getRequestURL() + ")");
		
		if (PerfLog.isEnabled()) PerfLog.log(uri.getResourceType(), "AbstractGetHandler.generateFeed", System.currentTimeMillis()-start);
		
	}
	
	/**
	 * Prefetch hook. The default returns null, which marshal stores on the URI as the prefetch
	 * cache when data prefetch is enabled.
	 */
	protected Map<IItemType, Map<UUID,ItemInfo>> handlePrefetch(List<IItemHandle> handles, boolean abbreviate) throws TeamRepositoryException { return null; }

	protected List<Result> marshal(List<IItemHandle> handles, IIntegrationServiceURI uri, HttpServletRequest request, boolean abbreviate, IFields fields) throws TeamRepositoryException{

		final long startFetch = System.currentTimeMillis();
		
		final IRepositoryItemService itemService = getRepositoryItemService();
		
		final List<Result> results = new ArrayList<Result>();
		
		// Null or empty input returns an empty list at once, before any prefetch.
		if (handles == null || handles.isEmpty()) {
			return results;
		}
		
		// The prefetch map is attached to the URI so that per-item marshal calls can read related
		// data from it. The cast requires the concrete IntegrationServiceURI.
		if (IntegrationService.isDataPrefetch()) {
			final Map<IItemType, Map<UUID,ItemInfo>> prefetchCache = handlePrefetch(handles, abbreviate);
			((IntegrationServiceURI)uri).setPrefetchCache(prefetchCache);
		}
		
		final boolean includeArchived = uri.isIncludeArchived();
		
		// Per-batch callback. Each non-null item gets its own resource URI and is marshalled;
		// unless abbreviated it gets reportable-artifact properties; then it is wrapped in an
		// entry. Results collect in the shared list in the order items arrive.
		final ItemsVisitor itemsIterator = new ItemsVisitor() {
			public void processItems(IItem[] items) throws TeamRepositoryException {
				
				if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.marshal_fetch(for " +items.length+" items)", System.currentTimeMillis()-startFetch);

				for (IItem item : items) {
					if (item == null) {
						continue;
					}
					
					final boolean isArchived = isArchived(item);
					
					final boolean isPurged   = isPurged(item);
					
					// Archived items are forced to abbreviated marshalling only when archived
					// items were asked for. The entry itself still follows the caller's abbreviate
					// flag.
					final boolean forceAbbreviate = includeArchived && isArchived;
					
					// For URIs without a project area, this resolves the item's own project area,
					// so each entry can carry project-scoped links.
					final IIntegrationServiceURI resourceUri = resolveResourceUri(uri, item);
					
					T resource = null;
					try {
						if(logger.isTraceEnabled()) {
							logger.trace(getClass(), "marshal", "resource URI: " + resourceUri);
							logger.trace(getClass(), "marshal", "item type/UUID: " + Util.toString(item));
						}
						
						resource = marshal(item, resourceUri, abbreviate | forceAbbreviate, fields);

						// Project area details are added only to full, unabbreviated resources.
						if (!abbreviate) {
							addReportableArtifactProperties(resource, resourceUri, fields);
						}
						EntryWrapper entry = internalCreateEntry(resourceUri, resource, item, request, abbreviate, isArchived, isPurged, fields);

						results.add(new Result(resource, entry));
						if(logger.isTraceEnabled()) {
							logger.trace(getClass(), "marshal", "resource XML: " + (entry != null ? entry.content : null));
						}
					} catch(UnsupportedResourceTypeException u) {
						// In a feed the unsupported item is skipped silently. For a single
						// resource the exception goes up to handle, which answers 400.
						if(uri.getId() != null) {
							// this is a single resource request.
							throw u;
						}
					} catch(TeamRepositoryException e) {
						// Other repository errors are logged with the item UUID, and the item is
						// left out.
						LogUtils.error("com.ibm.rqm.integration.service", e, "FEED_ENTRY_CREATION_ERROR", uri.getResourceType(), item.getItemId().getUuidValue());
					}
				}
			}
		};
		

		// Drafts use the full state already attached to each handle, with no fetch. Handles that
		// have none are dropped.
		if (uri.isDraft()) {
			List<IItem> draftItems = new ArrayList<IItem>();
			for (IItemHandle draftH : handles) {
				IItem fullDraftState = (IItem) draftH.getFullState();
				if (fullDraftState != null) {
					draftItems.add(fullDraftState);
				}
			}
			itemsIterator.processItems(draftItems.toArray(new IItem[draftItems.size()]));
		} else  if (uri.getProjectAreaHandle() == null && isConfigurationAware() && getTeamServiceContext().getConfiguration() == null) {
				Map<IConfiguration, List<IItemHandle>> configurationGroups = findConfigurationGroups(handles);
				for (Entry<IConfiguration, List<IItemHandle>> entry : configurationGroups.entrySet()) {
					IConfiguration configuration = entry.getKey();
					final List<IItemHandle>itemHandles = entry.getValue();
					if (configuration != null) {
						runWithActiveConfiguration(new Callable<Integer>() {
							@Override
							public Integer call() throws Exception {
								itemsIterator.fetchAndProcess(itemHandles.toArray(new IItemHandle[itemHandles.size()]), itemService);
								return itemsIterator.getTotalItems();
							}
						}, configuration);
					} else {
						itemsIterator.fetchAndProcess(itemHandles.toArray(new IItemHandle[itemHandles.size()]), itemService);
					}
				}
			} else {
				// Otherwise all handles are fetched in the current context.
				itemsIterator.fetchAndProcess(handles.toArray(new IItemHandle[handles.size()]), itemService);
			}
		
		if (PerfLog.isDetailEnabled()) PerfLog.logDetail(uri.getResourceType(), "AbstractGetHandler.marshal_list(for " +handles.size()+" items)", System.currentTimeMillis()-startFetch);
		
		return results;
	}

	protected final EntryWrapper internalCreateEntry(IIntegrationServiceURI uri, T resource, IItem item, HttpServletRequest request, boolean abbreviate, boolean archived, boolean isPurged, IFields fields) throws TeamRepositoryException {
		// Wraps createEntry and adds the console enclosure link. It returns null when no entry
		// could be built, and logs null-pointer and XPath errors instead of throwing them.
		EntryWrapper wrapper = null;
		try { 
			wrapper = createEntry(uri, resource, item, request, abbreviate, archived,fields);
			if (wrapper == null) {
				return null;
			}
	
			// Same rule as for the alternate link: ETL requests get no console link for purged
			// items.
			if (!uri.isEtlMode() || !isPurged) {
				// link the entry to the web console
				String consoleUrl = getResourceEnclosureUrl(item, uri.getProjectArea(), request, uri);
				if (consoleUrl!=null){
					// Every whitespace character becomes "%20", so "my plan" becomes "my%20plan".
					consoleUrl= consoleUrl.replaceAll("\\s","%20");
					wrapper.entry.addLink(consoleUrl, "enclosure", "text/html", "Web Console"); //$NON-NLS-1$
				} 
			}
		} catch (NullPointerException e) {
			log.error("Null Pointer: unable to create entry for URI: [" + uri.toString() + "]", e);
			return null;
		} catch (XPathExpressionException e) {
			log.error("Unable to create entry for URI: [" + uri.toString() + "]", e);
			return null;
		}
		
		return wrapper;
	}

	protected Element createCustomGridElement(String elementName, String elementNamespace, byte[] content, String encoding)
		throws TeamRepositoryException
	{
		// Creates a namespaced element in a new document whose text is the bytes decoded with the
		// named charset. setTextContent stores the text as character data, so any markup in it is
		// escaped when serialized. An unknown charset name becomes a TeamRepositoryException.
		Document document = getDocumentBuilder().newDocument();
		Element richTextContainerElement = document.createElementNS(elementNamespace, elementName);

		String contentStr;
		
		try {
			contentStr = new String(content, encoding);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
		
		richTextContainerElement.setTextContent(contentStr);

		return richTextContainerElement;
	}

	/**
	 * Helper method to create an Alias for a JaxB marshal
	 */
	protected Alias createAlias(String value, String type) {
		// A new ObjectFactory is made on each call, and the type is written to the alias
		// unchanged. The overloads below pass "string", "uuid", "int" and "anyURI".
		ObjectFactory objectFactory = new ObjectFactory();
		Alias alias = objectFactory.createAlias();
		alias.setType(type);
		alias.setValue(value);
		return alias;
	}

	/**
	 * Helper method to create an Alias for a JaxB marshal
	 */
	protected Alias createAlias(String value) {
		return createAlias(value, "string");
	}

	/**
	 * Helper method to create an Alias for a JaxB marshal
	 */
	protected Alias createAlias(UUID alias) {
		return createAlias(alias.getUuidValue(), "uuid");
	}

	/**
	 * Helper method to create an Alias for a JaxB marshal
	 */
	protected Alias createAlias(int alias) {
		return createAlias(String.valueOf(alias), "int");
	}

	/**
	 * Helper method to create an Alias for a JaxB marshal
	 */
	protected Alias createAlias(URI alias) {
		return createAlias(alias.toString(), "anyURI");
	}

	/**
	 * Helper method to efficiently check if a batch of items are archived or not
	 * 
	 * @param items The batch of items
	 * @return A boolean array of whether the items are archived or not
	 * @throws TeamRepositoryException
	 */
	protected boolean[] isArchived(IItem[] items) throws TeamRepositoryException {
		// Returns one flag per array slot, checking items one at a time. Null slots stay false.
		int numItems = items.length;
		boolean[] archivedMap = new boolean[numItems];
		for (int i = 0; i < numItems; i++) {
			IItem item = items[i];
			if (item != null) {
				archivedMap[i] = isArchived(item);
			}
		}
		return archivedMap;
	}

	/**
	 * this method may be overridden by subclasses.
	 * 
	 * @return the OSLC URI of the given item
	 */
	protected URI createOslcURI(IProjectAreaHandle projectAreaHandle, IItemHandle itemHandle) {
		// Built from the public repository URL and the project area. The link-index lookups below
		// use it as the target whose incoming links are queried.
		return Identifiers.OslcQmFactory.make(getPublicRepositoryURL(), projectAreaHandle).makeUri(itemHandle);
	}
	
	/**
	 * Sets ReportableArtifact properties projectArea alias and id on given resource
	 * if uri represents a project-scoped resource.
	 * 
	 * @param resource
	 * @param uri
	 * @throws TeamRepositoryException
	 */
	protected void addReportableArtifactProperties(T resource, IIntegrationServiceURI uri, IFields fields) throws TeamRepositoryException {
		// Runs when there is no field selection or the selection includes projectArea, and only
		// for ReportableArtifact beans with a project-scoped URI. The id is added only with
		// metadata=UUID.
		if (fields == null || fields.select("projectArea")) {
			IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
			if (projectAreaHandle != null && resource instanceof ReportableArtifact) {
				ReportableArtifact.ProjectArea projectArea = new ReportableArtifact.ProjectArea();
				projectArea.setHref(((IIntegrationService)getService(IIntegrationService.class)).createItemHandleUri(projectAreaHandle));
				projectArea.setAlias(((IProjectAliasService)getService(IProjectAliasService.class)).getProjectAreaAlias(projectAreaHandle));
				if ("UUID".equals(uri.getMetadata())) {
					projectArea.setId(projectAreaHandle.getItemId().getUuidValue());
				}
				((ReportableArtifact)resource).setProjectArea(projectArea);
			}
		}
	}
	
	protected String createOSLCConfigurationUri(IItemHandle itemHandle) {
		// Concatenates the public repository URL, "oslc_config/resources/", the item type as
		// namespace dot name, a slash and the UUID. It expects the repository URL to end with a
		// slash.
		final StringBuilder urlStr = new StringBuilder();
		urlStr.append(getPublicRepositoryURL());
		urlStr.append("oslc_config");
		urlStr.append("/");
		urlStr.append("resources");
		urlStr.append("/");
		urlStr.append(itemHandle.getItemType().getNamespaceURI());
		urlStr.append(".");
		urlStr.append(itemHandle.getItemType().getName());
		urlStr.append("/");
		urlStr.append(itemHandle.getItemId().getUuidValue());
		return urlStr.toString();
	}

	protected URI resolveConfigurationUri(IConfiguration configuration, IIntegrationServiceURI uri, IProjectArea projectArea) throws TeamRepositoryException {
		final StringBuilder urlStr = new StringBuilder();
		// OSLC link requests use the configuration's own id when one is set, and
		// createOSLCConfigurationUri otherwise. Other requests get an integration URI under
		// "resources/<alias>/oslcconfiguration", or just "oslcconfiguration" without a project,
		// resolved against the request URI with the configuration UUID.
		if (uri.isOslcLinksRequest()) {
			String configurationUri = ((Configuration)configuration).getId();
			if (configurationUri == null) {
				urlStr.append(createOSLCConfigurationUri(configuration.getItemHandle()));
			} else {
				urlStr.append(configurationUri);
			}
		}else{
			final StringBuilder resourceTypeStr = new StringBuilder();

			if (projectArea != null) {				
				final String projectAlias = ((IProjectAliasService) getService(IProjectAliasService.class)).getProjectAreaAlias(projectArea);
				resourceTypeStr.append("resources");
				resourceTypeStr.append("/");
				resourceTypeStr.append(projectAlias);
				resourceTypeStr.append("/");
			}
			resourceTypeStr.append("oslcconfiguration");
			String uuid = configuration.getItemId().getUuidValue();
			IIntegrationServiceURI configIntegrationURI = uri.resolve(resourceTypeStr.toString(), uuid);
			urlStr.append(configIntegrationURI.toString());
		}
		
		// URI.create throws IllegalArgumentException if the built text is not a valid URI.
		return URI.create(urlStr.toString());
	}

	protected String getConfigurationTypeLiteral(IConfiguration configuration) {
		Configuration config = (Configuration) configuration;
		// Maps the configuration type's integer value to a label: 0 is Stream, 1 Baseline, 4
		// AggregatedStream and 5 AggregatedBaseline. Any other value gives "Unknown".
		switch (config.getType().getValue()) {
		case 5:
			return "AggregatedBaseline";
		case 4:
			return "AggregatedStream";
		case 1:
			return "Baseline";
		case 0:
			return "Stream";
		default:
			return "Unknown";
		}
	}
	
	/**
	 * Takes the resource type and checks for dotted notation from the fields parameter,
	 * as well as checking for unsupported combinations of parameters. Returns a fields
	 * object that can be applied to queries and marshalling of results.
	 * 
	 * @param uri The IIntegrationServiceURI for the current request.
	 * @return A fields object created from the current fields expression.
	 * @throws TeamRepositoryException
	 */
	protected IFields resolveFields(IIntegrationServiceURI uri) throws TeamRepositoryException {
		String fields = uri.getFields();
		// Without a fields parameter there is no selection, and null is returned.
		if (fields != null) {
			String abbreviateParameter = uri.getParameter("abbreviate");
			String noStepsParameter = uri.getParameter("nosteps");
			String richTextParameter = uri.getParameter("richtext");
			String richTextMaxLengthParameter = uri.getParameter("richtext.maxlength");
			String calmLinksParameter = uri.getParameter("calmlinks");
			String includeTestPlanPhasesParameter = uri.getParameter("includeTestPlanPhases");
			// The fields parameter cannot be combined with these output options. The conflict is
			// logged with the offending names, such as "abbreviate, richtext". Only strict-fields
			// requests fail, with InvalidFieldsException (400); the others continue with no
			// selection.
			if (abbreviateParameter != null || noStepsParameter != null || richTextParameter != null || richTextMaxLengthParameter != null || calmLinksParameter != null || includeTestPlanPhasesParameter != null) {
				StringBuilder parameters = new StringBuilder();
				if (abbreviateParameter != null) {
					parameters.append("abbreviate");
				}
				if (noStepsParameter != null) {
					if (parameters.length() > 0) {
						parameters.append(", ");
					}
					parameters.append("nosteps");
				}
				if (richTextParameter != null) {
					if (parameters.length() > 0) {
						parameters.append(", ");
					}
					parameters.append("richtext");
				}
				if (richTextMaxLengthParameter != null) {
					if (parameters.length() > 0) {
						parameters.append(", ");
					}
					parameters.append("richtext.maxlength");
				}
				if (calmLinksParameter != null) {
					if (parameters.length() > 0) {
						parameters.append(", ");
					}
					parameters.append("calmlinks");
				}
				if (includeTestPlanPhasesParameter != null) {
					if (parameters.length() > 0) {
						parameters.append(", ");
					}
					parameters.append("includeTestPlanPhases");
				}
				LoggingUtils.error(uri, Error.API_GET_UNSUPPORTED_FIELDS_COMBINATION_ERROR.id(), parameters.toString());
				if (uri.isStrictFields()) {
					throw new InvalidFieldsException(LoggingUtils.getMessage(Error.API_GET_UNSUPPORTED_FIELDS_COMBINATION_ERROR.id(), parameters.toString()));
				}
			} else {
				try {
					FieldsHandler fieldsHandler = new FieldsHandler(getLog());
					XPathReader reader = new XPathReader();
					reader.setXPathHandler(fieldsHandler);
					StringBuilder convertedFields = new StringBuilder();
					List<String> selects = new ArrayList<String>();
					// Multi-select expressions are expanded into one select per branch and joined
					// with "|", so the XPath parser sees a plain union.
					decoupleMultipleSelects(fields, selects);
					for (String select : selects) {
						if (convertedFields.length() != 0) {
							convertedFields.append("|");
						}
						convertedFields.append(select);
					}
					reader.parse(convertedFields.toString());
					// The parsed tree must contain this handler's resource name somewhere.
					// Otherwise the fields are invalid, whether or not strict mode is on.
					Node resourceNode = resolveResourceNode(fieldsHandler.getNode(), resolveResourceName(uri));
					if (resourceNode == null) {
						LoggingUtils.error(uri, Error.API_GET_INVALID_FIELDS_ERROR.id(), fields);
						throw new InvalidFieldsException(LoggingUtils.getMessage(Error.API_GET_INVALID_FIELDS_ERROR.id(), fields));
					}
					HashMap<String, IPredicateBinding> predicateBindingMap = getPredicateBindingMap();
					// A filter predicate needs a binding map from the subclass. For handlers that
					// return null this is an error only in strict mode; otherwise the result is no
					// selection.
					if (resourceNode.getPredicateExpression() != null && predicateBindingMap == null) {
						LoggingUtils.error(uri, Error.API_GET_UNSUPPORTED_FIELDS_ERROR.id(), uri.getResourceType());
						if (uri.isStrictFields()) {
							throw new InvalidFieldsException(LoggingUtils.getMessage(Error.API_GET_UNSUPPORTED_FIELDS_ERROR.id(), uri.getResourceType()));
						}
					} else {
						return new Fields(uri, resourceNode, predicateBindingMap);
					}
				} catch (InvalidFieldsException i) {
					// Rethrown as is, so the generic catch below does not wrap it again. Any other
					// parse failure counts as invalid fields and is fatal only in strict mode.
					throw i;
				} catch (Exception e) {
					LoggingUtils.error(uri, e, Error.API_GET_INVALID_FIELDS_ERROR.id(), fields);
					if (uri.isStrictFields()) {
						throw new InvalidFieldsException(LoggingUtils.getMessage(Error.API_GET_INVALID_FIELDS_ERROR.id(), fields), e);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * When using dotted notation in the fields parameter, this method
	 * returns the resource type that is being queried for. It will assume
	 * the default resource type for the current handler, but may be overridden
	 * by a specific handler to allow for querying of other resources from within an
	 * existing feed.
	 * 
	 * @param uri The IIntegrationServiceURI for the current request.
	 * @return The name of the resource for which the query is being performed.
	 */
	protected String resolveResourceName(IIntegrationServiceURI uri) {
		String resourceType = uri.getResourceType();
		
		return resourceType;
	}
	
	/**
	 * Resolves the node of the given name in the returned node tree, if it exists.
	 * 
	 * @param parentNode The parent tree node.
	 * @param resourceNodeName The node name to retrieve from the tree.
	 * @return The Node object if it exists, else null.
	 */
	private Node resolveResourceNode(Node parentNode, String resourceNodeName) {
		// Depth-first search: it checks the node itself, then each child, then that child's
		// subtree before the next child. The first match wins, so a shallow node in a later branch
		// loses to a deeper one in an earlier branch.
		if (parentNode.getName().equals(resourceNodeName)) {
			return parentNode;
		} else {
			for (Iterator iterator = parentNode.getChildren().iterator(); iterator.hasNext();) {
				Node childNode = (Node)iterator.next();
				if (childNode.getName().equals(resourceNodeName)) {
					return childNode;
				} else {
					Node descendantNode = resolveResourceNode(childNode, resourceNodeName);
					if (descendantNode != null) {
						return descendantNode;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Used for temporary URL encoding of filter values to handle reserved
	 * characters within the filter values.
	 * 
	 * @param expression
	 *            The field selection expression which contains filter values that should be URL encoded.
	 * @return The updated field selection expression with URL encoded filter values.
	 */
	private String urlEncodeFilterValues(String expression) {
		// Each FILTER_VALUE_PATTERN match keeps groups 1 and 3 and URL-encodes group 2. Characters
		// such as "|" or parentheses inside filter values thus become percent escapes and cannot
		// be taken as select delimiters. quoteReplacement keeps any "$" or "\" in the replacement
		// literal.
		try {
			StringBuffer urlEncodedFilterValuesExpression = new StringBuffer();
			Matcher filterValueMatcher = FILTER_VALUE_PATTERN.matcher(expression);
			while (filterValueMatcher.find()) {
				// URL encode the filter values
				filterValueMatcher.appendReplacement(urlEncodedFilterValuesExpression, Matcher.quoteReplacement(filterValueMatcher.group(1) + URLEncoder.encode(filterValueMatcher.group(2), "UTF-8") + filterValueMatcher.group(3)));
			}
			filterValueMatcher.appendTail(urlEncodedFilterValuesExpression);
			return urlEncodedFilterValuesExpression.toString();
		} catch (UnsupportedEncodingException e) {
			// should not be able to reach here
			return expression;
		}
	}

	/**
	 * Used once decoupling multiple selects to URL decode the URL encoded filter values
	 * back to their original state.
	 * 
	 * @param expression
	 *            The field selection expression which contains URL encoded filter values.
	 * @return The updated field selection expression with URL decoded filter values.
	 */
	private String urlDecodeFilterValues(String expression) {
		// Reverses urlEncodeFilterValues using the same pattern. URLDecoder also turns "+" back
		// into a space, matching how URLEncoder wrote spaces.
		try {
			StringBuffer urlDecodedFilterValuesExpression = new StringBuffer();
			Matcher filterValueMatcher = FILTER_VALUE_PATTERN.matcher(expression);
			while (filterValueMatcher.find()) {
				// URL decode the filter values
				filterValueMatcher.appendReplacement(urlDecodedFilterValuesExpression, Matcher.quoteReplacement(filterValueMatcher.group(1) + URLDecoder.decode(filterValueMatcher.group(2), "UTF-8") + filterValueMatcher.group(3)));
			}
			filterValueMatcher.appendTail(urlDecodedFilterValuesExpression);
			return urlDecodedFilterValuesExpression.toString();
		} catch (UnsupportedEncodingException e) {
			// should not be able to reach here
			return expression;
		}
	}

	/**
	 * Create a list of resource selects for each multi-select expression in the field selection expression.
	 * 
	 * @param expression
	 *            The field selection expression that contains multi-selects.
	 * @param selects
	 *            The list of selects that are decoupled from the field selection expression with
	 *            multi-selects.
	 */
	private void decoupleMultipleSelects(String expression, List<String> selects) {
		String urlEncodedFilterValuesExpression = urlEncodeFilterValues(expression);
		Matcher multipleSelectsMatcher = MULTIPLE_SELECTS_PATTERN.matcher(urlEncodedFilterValuesExpression);
		if (multipleSelectsMatcher.find()) {
			// The parent part runs up to and including the first character of the match. It is
			// prefixed to every select found inside.
			String parentExpression = urlEncodedFilterValuesExpression.substring(0, multipleSelectsMatcher.start() + 1);
			String multipleSelects = multipleSelectsMatcher.group(1);
			int parenthesesCount = 0;
			// Scanning starts at index 1, skipping the group's first character. A select ends at a
			// "|" met while exactly one parenthesis is open, or at the ")" that closes the
			// outermost one. For a group "(a|(b|c))", the inner "|" is at depth 2 and does not
			// split, giving "a" and "(b|c)", which is then decoupled again.
			int selectStartIndex = 1;
			Matcher multipleSelectsDelimiterMatcher = MULTIPLE_SELECTS_DELIMITER_PATTERN.matcher(multipleSelects);
			while (multipleSelectsDelimiterMatcher.find()) {
				String delimiter = multipleSelectsDelimiterMatcher.group(0);
				if ("(".equals(delimiter)) {
					parenthesesCount++;
				} else if (")".equals(delimiter)) {
					parenthesesCount--;
				}
				if (("|".equals(delimiter) && parenthesesCount == 1) || (")".equals(delimiter) && parenthesesCount == 0)) {
					int selectsCount = selects.size();
					int selectEndIndex = multipleSelectsDelimiterMatcher.start();
					decoupleMultipleSelects(multipleSelects.substring(selectStartIndex, selectEndIndex), selects);
					// Only the selects added by this recursive call get the parent prefix, so
					// earlier selects are not prefixed twice.
					for (int selectsIndex = selectsCount; selectsIndex < selects.size(); selectsIndex++) {
						selects.set(selectsIndex, parentExpression.concat(selects.get(selectsIndex)));
					}
					selectStartIndex = selectEndIndex + 1;
				}
			}
			// Decoding runs only when encoding changed the text. It then decodes every select
			// collected so far in the list.
			if (!expression.equals(urlEncodedFilterValuesExpression)) {
				// URL decode the filter values
				for (int index = 0; index < selects.size(); index++) {
					selects.set(index, urlDecodeFilterValues(selects.get(index)));
				}
			}
		} else {
			// An expression without multi-selects is one select, added as given rather than in its
			// encoded form.
			selects.add(expression);
		}
	}


	/**
	 * @return true if tidy GET should be performed, false otherwise
	 */
	public static boolean isTidyGet() {
		return IntegrationService.isTidyGet();
	}

	/**
	 * Check if the richtext content size is smaller than the maximum. If the maximum size is negative, it always returns
	 * true.
	 * 
	 * @param currentSize
	 *            The current size of the richtext content
	 * @param uri
	 *            The IntegrationServiceURI. If it contains a non null "richtext.maxlength" parameter, it takes
	 *            precedence over the system property.
	 * @return true if the richtext content size is smaller than the maximum. false otherwise.
	 */
	protected boolean isWithinRichtextSizeLimit(long currentSize, IIntegrationServiceURI uri) {
		// With a maximum of 1000, a size of 999 passes and 1000 does not, because the comparison
		// is strictly less than.
		long max = getRichtextMaxLength(uri);
		if (max < 0) {
			return true;
		} else if (currentSize < max) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Check if the richtext content size is smaller than the maximum. If the maximum size is negative, it always returns
	 * true.
	 * 
	 * @param currentSize The current size of the richtext content
	 * @param overwriteMaxLenth an overwrite of the maximum length. If it is non null, it takes
	 * 							precedence over the system property.
	 * @return true if the richtext content size is smaller than the maximum. false otherwise.
	 */
	protected boolean isWithinRichtextSizeLimit(long currentSize, Long overwriteMaxLenth) {
		long max = getRichtextMaxLength(overwriteMaxLenth);
		if (max < 0) {
			return true;
		} else if (currentSize < max) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the maximum richtext content size. 
	 * 
	 * @param uri The IntegrationServiceURI. If it contains a non null "richtext.maxlength" parameter, it takes
	 *            precedence over the system property.
	 * @return The maximum richtext content size.
	 */
	protected long getRichtextMaxLength(IIntegrationServiceURI uri) {
		// A richtext.maxlength value on the URI wins over the service-wide setting. Even 0 wins,
		// and then no content passes isWithinRichtextSizeLimit.
		Long overrideValue = uri.getRichtextMaxLength();
		if (overrideValue != null) {
			return overrideValue;
		} else {
			return IntegrationService.getRichtextMaxLength();
		}
	}
	
	/**
	 * Get the maximum richtext content size. 
	 * 
	 * @param overwriteMaxLenth an overwrite of the maximum length. If it is non null, it takes
	 *            precedence over the system property.
	 * @return The maximum richtext content size.
	 */
	protected long getRichtextMaxLength(Long overwriteMaxLenth) {
		if (overwriteMaxLenth != null) {
			return overwriteMaxLenth;
		} else {
			return IntegrationService.getRichtextMaxLength();
		}
	}
	
	/**
	 * @param contributor
	 * @return
	 */
	public String getContributorURI(IContributor contributor) {
		// Returns the contributor's absolute named location under the server URI. It returns null
		// for a null contributor, a missing id, or the one fixed contributor id excluded below.
		if (contributor != null) {
			UUID itemId = contributor.getItemId();
			// the unassigned contributor "_YNh4MOlsEdq4xpiOKg5hvA" gets no contributor URI
			if (itemId != null && !itemId.getUuidValue().equals("_YNh4MOlsEdq4xpiOKg5hvA")) {
				String jazzTeamServerURI = ((IServerDescriptionService)getService(IServerDescriptionService.class)).getJazzTeamServerURI();
				Location contributorLocation = Location.namedLocation(contributor, jazzTeamServerURI);
				return contributorLocation.toAbsoluteUri().toString();
			}
		}
		return null;
	}

	private void processResponseFacade(HttpServletResponse response,
			HttpServletResponseFacade facade) throws TeamRepositoryException {
		
		// A committed facade means the RDF handler already wrote its answer, so nothing is copied.
		if (facade.isCommitted()) {
			return;
		}
		
		String redirectUrl = facade.getRedirect();
		
		// A redirect recorded on the facade wins over its status and content type.
		if (redirectUrl != null) {
			try {
				response.sendRedirect(redirectUrl);
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			response.setStatus(facade.getStatusCode());
			response.setContentType(facade.getContentType());
		}

	}
	
	/**
	 * 
	 * @param pojoJavaClass
	 * @return
	 */
	protected List<QName> getSchemaElementNames(Class<T> pojoJavaClass) throws TeamRepositoryException {
		return ((IJAXBContextService) getService(IJAXBContextService.class)).getSchemaElementNames(pojoJavaClass);
	}

	protected IPredicate resolveProjectAreasFilter(IIntegrationServiceURI uri, IQuery jazzQuery, List<Object> jazzQueryParameters, ProjectAreaQueryModel projectAreaQueryModel) throws TeamRepositoryException {
		// Same condition as the grouping branch in marshal: a cross-project query on a
		// configuration-aware type with no active configuration runs against all streams.
		if (uri.getProjectAreaHandle() == null && isConfigurationAware() && getTeamServiceContext().getConfiguration() == null) {
			jazzQuery.setQueryAgainstAllStreams(true);
		}
		return resolveProjectAreasFilter(resolveProjectAreas(uri), jazzQuery, jazzQueryParameters, projectAreaQueryModel);
	}
	
	protected IPredicate resolveProjectAreasFilter(List<IProjectAreaHandle> projectAreas, IQuery jazzQuery, List<Object> jazzQueryParameters,  ProjectAreaQueryModel projectAreaQueryModel) throws TeamRepositoryException {
		IPredicate projectAreasFilterPredicate = null;
		// A null or empty list returns null, which leaves the query without a project area
		// condition. Otherwise only non-archived project areas whose ids are in the list match,
		// with the ids bound as query parameters.
		if (projectAreas != null && projectAreas.size() > 0) {
			projectAreasFilterPredicate = projectAreaQueryModel.archived()._isFalse();
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(projectAreaQueryModel.itemId(), projectAreas, jazzQueryParameters, jazzQuery);
			projectAreasFilterPredicate = projectAreasFilterPredicate._and(inListPredicate);
		}
		return projectAreasFilterPredicate;
	}
	
	/**
	 * Resolves the list of project areas for the given URI.
	 * <ul>
	 * <li>When a project is specified in the given URI, that project is in the list, unless it is multi-stream
	 * enabled and the request is a resources request in ETL mode.</li>
	 * <li>When a project is not specified in the given URI, all non-archived project areas with export permission
	 * are in the list; for resources requests, multi-stream enabled project areas are left out.</li>
	 * </ul>
	 * 
	 * @param uri
	 * @return
	 */
	protected List<IProjectAreaHandle> resolveProjectAreas(IIntegrationServiceURI uri) throws TeamRepositoryException {
		final List<IProjectAreaHandle> projectAreas = new ArrayList<IProjectAreaHandle>();
		IProjectAreaHandle projectArea = uri.getProjectAreaHandle();
		ISettingsService settingService =   (ISettingsService) getService(ISettingsService.class);
		IIntegrationServiceURI.RequestType requestType=uri.getRequestType();
		// Without a project in the URI, every non-archived project area is read in pages of 512.
		// An area is kept when the user holds the export permission; resources requests also drop
		// multi-stream enabled areas.
		if (projectArea == null) {
			IQueryService queryService = (IQueryService)getService(IQueryService.class);
			IPermissionService permissionService = (IPermissionService)getService(IPermissionService.class);
			ProjectAreaQueryModel queryModel = ProjectAreaQueryModel.ROOT;
			IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
			itemQuery.filter(queryModel.archived()._isFalse());
			IItemQueryPage queryPage = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, 512);
			while (true) {
				for (IItemHandle itemHandle : queryPage.handlesAsArray()) {
					projectArea = (IProjectAreaHandle) itemHandle;
					// Called for each area before the permission test. If it throws, the whole
					// resolution stops.
					permissionService.assertReadAccess(projectArea.getItemId().getUuidValue());
					// only include project areas on which the user has the export permission
					if (permissionService.hasPermissionProcessAreaHandleAndLicense(projectArea, "com.ibm.rqm.api.xml.export", "any", false)) {
						// Do not filter for multi-stream enabled projects areas for requests to project area feed
						if (requestType==RequestType.RESOURCES){
							if (!settingService.isPLEMultiStreamEnabled(projectArea)) {
								projectAreas.add(projectArea);
							}
						}else{
							projectAreas.add(projectArea);
						}
					}
				}
				// Stops after the last page. Each further page is fetched with the same token from
				// the next start position.
				if (!queryPage.hasNext()) {
					break;
				}
				queryPage = (IItemQueryPage) queryService.fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), 512);
			}
		} else {
			if (requestType==RequestType.RESOURCES){
				if (!settingService.isPLEMultiStreamEnabled(projectArea) ||
						(settingService.isPLEMultiStreamEnabled(projectArea) && !uri.isEtlMode())) {
					projectAreas.add(projectArea);
				} 
			}else{
				projectAreas.add(projectArea);
			}
		}
		return projectAreas;
	}	
	
	/**
	 * @param uri
	 * @param query
	 * @param queryModel
	 */
	protected void sortQueryResults(IIntegrationServiceURI uri, IQuery query, BaseItemQueryModel queryModel) {
		sortQueryResults(uri, query, queryModel, null);
	}
	
	/**
	 * @param uri
	 * @param query
	 * @param queryModel
	 */
	protected void sortQueryResults(IIntegrationServiceURI uri, IQuery query, BaseItemQueryModel queryModel, ProjectAreaQueryModel projectAreaQueryModel) {
		// Cross-project queries that pass a project model are sorted first by project name, using
		// the locale, then by modification time in the same direction.
		if (uri.isSortDescending()) {
			if (uri.getProjectAreaHandle() == null && projectAreaQueryModel != null) {
				query.orderByDscUsingLocale(projectAreaQueryModel.name());
			}
			query.orderByDsc(queryModel.modified());
		} else {
			if (uri.getProjectAreaHandle() == null && projectAreaQueryModel != null) {
				query.orderByAscUsingLocale(projectAreaQueryModel.name());
			}
			query.orderByAsc(queryModel.modified());
		}
	}

	protected IPredicate resolveFieldsFilter(IIntegrationServiceURI uri, IFields fields, IQuery jazzQuery, IPredicate predicate, List<Object> jazzQueryParameters) throws TeamRepositoryException {
		// Fields filter should be converted into query predicate
		if (fields != null) {
			// The fields filter is ANDed onto any existing predicate. With no fields or no filter,
			// the predicate comes back unchanged, possibly null.
			IPredicate fieldsFilterPredicate = fields.filter(jazzQuery, jazzQueryParameters, uri.getWildcard());
			if (fieldsFilterPredicate != null) {
				if (predicate != null) {
					return predicate._and(fieldsFilterPredicate);
				} else {
					return fieldsFilterPredicate;
				}
			}
		}
		return predicate;
	}
	
	protected IIntegrationServiceURI resolveResourceUri(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException {
		return resolveResourceUri(uri, item, "projectArea");
	}
	
	/**
	 * Shared by all handler instances. Filled by resolveResourceUri, it maps a process area UUID
	 * to its project area handle.
	 */
	private final static ConcurrentHashMap<UUID,IProjectAreaHandle> cachedProjectAreas = new ConcurrentHashMap<UUID,IProjectAreaHandle>();
	
	protected IIntegrationServiceURI resolveResourceUri(IIntegrationServiceURI uri, IItem item, String...structuralFeatureNames) throws TeamRepositoryException {
		// Only URIs without a project area are resolved. A project-scoped URI is returned
		// unchanged.
		if (uri.getProjectAreaHandle() == null) {
			IRepositoryItemService repositoryItemService = getRepositoryItemService();
			IItemHandle resourceHandle = item;
			// Follows the named features one after another, starting from the item. When a feature
			// is missing from the partial state, the complete item is fetched and checked again. A
			// feature still missing leaves the current handle in place.
			for (String structuralFeatureName : structuralFeatureNames) {
				EObject resource = (EObject) resourceHandle.getAdapter(EObject.class);
				EStructuralFeature structuralFeature = resource.eClass().getEStructuralFeature(structuralFeatureName);
				if (structuralFeature == null) {
					resource = (EObject) RepositoryUtils.fetchItem(repositoryItemService, resourceHandle, IRepositoryItemService.COMPLETE);
					structuralFeature = resource.eClass().getEStructuralFeature(structuralFeatureName);
				}
				if (structuralFeature != null) {
					resourceHandle = (IItemHandle) resource.eGet(structuralFeature);
				}
			}
			// When the walk ends on a project area, the URI is cloned so that the caller's URI
			// keeps its null project area.
			if (resourceHandle.getItemType() == IProjectArea.ITEM_TYPE) {
				final IIntegrationServiceURI integrationServiceURI = uri.clone();
				integrationServiceURI.setProjectAreaHandle((IProjectAreaHandle) resourceHandle);
				return integrationServiceURI;
			} else if (resourceHandle instanceof IProcessAreaHandle) {
				// cache the project area of each process area
				IProjectAreaHandle projectArea = cachedProjectAreas.get(resourceHandle.getItemId());
				// putIfAbsent makes racing threads agree: every thread uses whichever value was
				// stored first.
				if (projectArea == null) {
					final IProjectAreaHandle newValue = findProjectAreaHandle((IProcessAreaHandle) resourceHandle);
					final IProjectAreaHandle previousValue = cachedProjectAreas.putIfAbsent(resourceHandle.getItemId(), newValue);
					projectArea = (previousValue != null) ? previousValue : newValue;
				}
				final IIntegrationServiceURI integrationServiceURI = uri.clone();
				integrationServiceURI.setProjectAreaHandle(projectArea);
				return integrationServiceURI;
			}
		}
		// Any other end point leaves the URI unchanged.
		return uri;
	}

	/**
	 * @param handle
	 * @return
	 */
	private IProjectAreaHandle findProjectAreaHandle(IProcessAreaHandle handle) throws TeamRepositoryException {
		// Uses the attached full state when present. Otherwise only the project area property is
		// read from the repository.
		IProcessArea processArea = (IProcessArea) handle.getFullState();
		if (processArea == null) { 
			return makeProcessAreaRepository()
				.readProjectAreaProperty(handle);
		} else { 
			return  processArea.getProjectArea();
		}
	}
	
	protected String fromContentDeferred(ContentDeferred cd) throws TeamRepositoryException {
		// Unpacks the deferred content through the two content services before reading its value.
		// Null input gives null.
		if (cd != null) {
			cd.unpackContent(
				(IContentService)getService(IContentService.class),
				(IMappingContentService)getService(IMappingContentService.class));
			return cd.getValue();
		}
		else {
			return null;
		}
	}

	protected ISelectionElement[] getSelectionElements(IQueryModel model,
			String prefetchProp) {
		
		// Maps a prefetch property name to the columns its query selects. An unknown name gives
		// null, which makes prefetch return an empty map. The column order here is the order the
		// createInfo readers expect.
		if (prefetchProp.equals("Creator"))
			return getCreatorSelectionElements(model);
		else if (prefetchProp.equals("Owner"))
			return getOwnerSelectionElements(model);
		else if (prefetchProp.equals("Category"))
			return getCategorySelectionElements(model);
		else if (prefetchProp.equals("CategoryType"))
			return getCategoryTypeSelectionElements(model);
		else if (prefetchProp.equals("ExecutionVariable"))
			return getExecutionVariableSelectionElements(model);
		else if (prefetchProp.equals("ExecutionVariableValue"))
			return getExecutionVariableValueSelectionElements(model);
		else if (prefetchProp.equals("Workitem"))
			return getWorkitemSelectionElements(model);
		else if (prefetchProp.equals("CustomAttributes"))
			return getCustomAttributesSelectionElements(model);
		else if (prefetchProp.equals("CustomAttributeValue"))
			return getCustomAttributeValueSelectionElements(model);
		else if (prefetchProp.equals("Script"))
			return getScriptSelectionElements(model);
		else if (prefetchProp.equals("Case"))
			return getCaseSelectionElements(model);
		else if (prefetchProp.equals("Attachment"))
			return getAttachmentSelectionElements(model);
		else if (prefetchProp.equals("Plan"))
			return getPlanSelectionElements(model);
		else if (prefetchProp.equals("Cell"))
			return getCellSelectionElements(model);
		else if (prefetchProp.equals("Suite"))
			return getSuiteSelectionElements(model);
		else if (prefetchProp.equals("LabResource"))
			return getLabResourceSelectionElements(model);
		else {
			return null;
		}	
	}

	protected ISelectionElement[] getOwnerSelectionElements(IQueryModel model) {
		if (model instanceof ContributorQueryModel) {
			ContributorQueryModel contributorModel = (ContributorQueryModel) model;
			// Three columns, item id, user id and name, read back as columns 0 to 2 by
			// createContributorInfo.
			return new ISelectionElement[] { contributorModel.itemId(), contributorModel.userId(), contributorModel.name() };
		}
		return null;
	}
	
	protected ISelectionElement[] getCreatorSelectionElements(IQueryModel model) {
		if (model instanceof ContributorQueryModel) {
			ContributorQueryModel contributorModel = (ContributorQueryModel) model;
			// Same columns as for Owner, since both properties are read by createContributorInfo.
			return new ISelectionElement[] { contributorModel.itemId(), contributorModel.userId(), contributorModel.name() };
		}
		return null;
	}

	protected ISelectionElement[] getCategorySelectionElements(IQueryModel model) {
		// Null here means this property is not prefetched unless a handler overrides it.
		return null;
	}

	protected ISelectionElement[] getCategoryTypeSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getExecutionVariableSelectionElements(IQueryModel model) {
		if (model instanceof ExecutionVariableQueryModel) {
			ExecutionVariableQueryModel variableModel = (ExecutionVariableQueryModel) model;
			// Four columns in the order createExecutionVariableInfo reads them: item id, name,
			// archived flag and external id.
			return new ISelectionElement[] { variableModel.itemId(), variableModel.name(), variableModel.archived(), variableModel.externalId() };
		}
		return null;
	}

	protected ISelectionElement[] getExecutionVariableValueSelectionElements(IQueryModel model) {
		if (model instanceof ExecutionVariableValueQueryModel) {
			ExecutionVariableValueQueryModel valueModel = (ExecutionVariableValueQueryModel) model;
			// Seven columns, read as columns 0 to 6: value id, name, archived flag, external id,
			// the variable's item id and external id, and the modification time.
			return new ISelectionElement[] { valueModel.itemId(), valueModel.name(), valueModel.archived(), valueModel.externalId(), valueModel.executionVariable().itemId(), valueModel.executionVariable().externalId(), valueModel.modified()};
		}
		return null;
	}

	protected ISelectionElement[] getWorkitemSelectionElements(IQueryModel model) {
		if (model instanceof WorkItemQueryModel) {
			WorkItemQueryModel wiModel = (WorkItemQueryModel) model;
			// Item id and numeric work item id, read by createWorkitemInfo.
			return new ISelectionElement[] { wiModel.itemId(), wiModel.id()};
		}
		return null;
	}

	protected ISelectionElement[] getCustomAttributesSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getCustomAttributeValueSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getScriptSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getCaseSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getAttachmentSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getPlanSelectionElements(IQueryModel model) {
		return null;
	}
	
	protected ISelectionElement[] getCellSelectionElements(IQueryModel model) {
		return null;
	}
	
	protected ISelectionElement[] getSuiteSelectionElements(IQueryModel model) {
		return null;
	}

	protected ISelectionElement[] getLabResourceSelectionElements(IQueryModel model) {
		return null;
	}	

	protected IPredicate getPredicate(List<IItemHandle> handles,
			IQueryModel model, IDataQuery dQry, String prefetchProp, List<Object> queryParams) {
		
		// Picks the filter that restricts the prefetch query to the given handles. Both
		// contributor properties share one predicate. A null result means prefetch runs the query
		// unfiltered.
		if (prefetchProp.equals("Creator"))
			return getContributorPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Owner"))
			return getContributorPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Category"))
			return getCategoryPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("CategoryType"))
			return getCategoryTypePredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("ExecutionVariable"))
			return getExecutionVariablePredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("ExecutionVariableValue"))
			return getExecutionVariableValuePredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Workitem"))
			return getWorkitemPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("CustomAttributes"))
			return getCustomAttributesPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("CustomAttributeValue"))
			return getCustomAttributeValuePredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Script"))
			return getScriptPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Case"))
			return getCasePredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Attachment"))
			return getAttachmentPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Plan"))
			return getPlanPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Cell"))
			return getCellPredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("Suite"))
			return getSuitePredicate(handles, dQry, model, queryParams);
		else if (prefetchProp.equals("LabResource"))
			return getLabResourcePredicate(handles, dQry, model, queryParams);
		
		else
			return null;
	}
	
	protected IPredicate getContributorPredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return getCommonItemPredicate(handles, dQry, model, queryParams);
	}

	protected IPredicate getCategoryPredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return getCommonItemPredicate(handles, dQry, model, queryParams);
	}

	protected IPredicate getCategoryTypePredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {

		return getCommonItemPredicate(handles, dQry, model, queryParams);
	}

	protected IPredicate getExecutionVariablePredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {

		return getCommonItemPredicate(handles, dQry, model, queryParams);
	}

	protected IPredicate getExecutionVariableValuePredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return getCommonItemPredicate(handles, dQry, model, queryParams);
	}

	protected IPredicate getWorkitemPredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		if (model instanceof WorkItemQueryModel) {
			WorkItemQueryModel wiModel = (WorkItemQueryModel) model;
			// Binds the handle UUIDs as parameters and also excludes archived work items.
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(wiModel.itemId(), handles, queryParams, dQry);
			IPredicate predicate = wiModel.archived()._isFalse()._and(inListPredicate);
			
			return predicate;
		}
		return null;
	}

	protected IPredicate getCustomAttributesPredicate(List<IItemHandle> handles, 
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return getCommonItemPredicate(handles, dQry, model, queryParams);
	}

	protected IPredicate getCustomAttributeValuePredicate(List<IItemHandle> handles,
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return null;
	}

	protected IPredicate getScriptPredicate(List<IItemHandle> handles, 
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return null;
	}

	protected IPredicate getCasePredicate(List<IItemHandle> handles, 
			IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		
		return null;
	}

	protected IPredicate getAttachmentPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		return null;
	}

	protected IPredicate getPlanPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		return null;
	}

	protected IPredicate getCellPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		return null;
	}

	protected IPredicate getSuitePredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		return null;
	}

	protected IPredicate getLabResourcePredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
		return null;
	}


	private IPredicate getCommonItemPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
	
		// Matches item ids against the handles, binding each UUID into queryParams. A model that
		// is not an item handle model gets null, and therefore no filter.
		if (model instanceof ItemHandleQueryModel) {
			ItemHandleQueryModel itemModel = (ItemHandleQueryModel) model;
			return CommonUtils.getBoundInListUUIDPredicate(itemModel.itemId(), handles, queryParams, dQry);
		}
		return null;
	}

	protected Map<UUID,ItemInfo> createInfo(IQueryModel model, IQueryService qrySvc,
			IDataQueryPage dPage, String prefetchProp) throws TeamRepositoryException {
	
		// Parallels getSelectionElements: each reader expects the columns selected there. Plan and
		// Cell share the generic reader.
		if (prefetchProp.equals("Creator"))
			return createContributorInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Owner"))
			return createContributorInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Category"))
			return createCategoryInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("CategoryType"))
			return createCategoryTypeInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Workitem"))
			return createWorkitemInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("CustomAttributes"))
			return createCustomAttributesInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("CustomAttributeValue"))
			return createCustomAttributeValueInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("ExecutionVariable"))
			return createExecutionVariableInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("ExecutionVariableValue"))
			return createExecutionVariableValueInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Script"))
			return createScriptInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Case"))
			return createCaseInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Attachment"))
			return createAttachmentInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Plan") || prefetchProp.equals("Cell"))
			return createItemInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("Suite"))
			return createSuiteInfo(model, qrySvc, dPage);
		else if (prefetchProp.equals("LabResource"))
			return createLabResourceInfo(model, qrySvc, dPage);
		else
			return null;
	}

	protected Map<UUID, ItemInfo> createContributorInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {

		// Walks every page of the result, 512 rows at a time, keyed by the item id in column 0.
		// Rows with a null id are skipped.
		Map<UUID,ItemInfo> contributorMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				String userId = row.getString(1);
				String name = row.getString(2);
				if (uuid != null) {
					contributorMap.put(uuid, new ContributorInfo(uuid, userId, name));
				}
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return contributorMap;
	}


	protected Map<UUID, ItemInfo> createCategoryTypeInfo(IQueryModel model,
			IQueryService qrySvc, IDataQueryPage dPage)
			throws TeamRepositoryException {
		
		// Columns are type id, name, external type id and external URI. The key UUID is also
		// stored in the info as text.
		Map<UUID,ItemInfo> categoryMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				String catName = row.getString(1);
				String typeUUID = uuid.getUuidValue();
				String extTypeId= row.getString(2);
				String externalURI = row.getString(3);
				
				categoryMap.put(uuid, new CatTypeInfo(catName, typeUUID, extTypeId , externalURI));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return categoryMap;
	}

	protected Map<UUID, ItemInfo> createCategoryInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		
		Map<UUID,ItemInfo> categoryMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				String catName = row.getString(1);
				String typeUUID = row.getUUID(3).getUuidValue();
				
				CatInfo catInfo = null;
				
				// Two row layouts are told apart by column 4. A Boolean there means name, type
				// name, type id, two archived flags, external id and URI. Otherwise the row holds
				// external id, type id, external type id, modification time and URI. In the first
				// layout, either flag marks the category archived.
				if (row.getObject(4) instanceof Boolean) {
					String typeName = row.getString(2);
					boolean isArchived = row.getBoolean(4) || row.getBoolean(5);
					String externalId = row.getString(6);
					String externalURI = row.getString(7);
					
					catInfo = new CatInfo(catName, typeName, typeUUID , isArchived, externalId, externalURI); 
					
				}
				else {
					String externalId = row.getString(2);
					String extTypeId = row.getString(4);
					Timestamp modified = row.getTimestamp(5);
					String externalURI = row.getString(6);
					
					catInfo = new CatInfo(catName, externalId, typeUUID , extTypeId, modified, externalURI); 
				}
				
				// The key is set after construction because neither constructor takes it.
				catInfo.itemId = uuid;
				categoryMap.put(uuid, catInfo);
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return categoryMap;
	}

	protected Map<UUID, ItemInfo> createWorkitemInfo(IQueryModel model, 
			IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		
		Map<UUID,ItemInfo> wiMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				int id = row.getInt(1);
				
				// Keyed by item id, storing only the numeric work item id from column 1.
				wiMap.put(uuid, new WorkitemInfo(id));
				
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return wiMap;
	}

	protected Map<UUID, ItemInfo> createCustomAttributesInfo(IQueryModel model, 
			IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
	
		Map<UUID,ItemInfo> customAttributesMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				String identifier = row.getString(1);
				String name = row.getString(2);
				boolean required = row.getBoolean(3);
				String externalURI = row.getString(4);
				
				// The type is stored as an empty string because it is not among the selected
				// columns.
				customAttributesMap.put(uuid, new CustomAttributesInfo(identifier, name, "", required, externalURI));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return customAttributesMap;
	}

	protected Map<UUID, ItemInfo> createExecutionVariableInfo(IQueryModel model, 
			IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		
		Map<UUID,ItemInfo> variablesMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				String name = row.getString(1);
				boolean archived = row.getBoolean(2);
				String identifier = row.getString(3);
				
				variablesMap.put(uuid, new ExecutionVariableInfo(name, uuid, identifier, archived));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return variablesMap;
	}

	protected Map<UUID, ItemInfo> createExecutionVariableValueInfo(IQueryModel model, 
			IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		
		Map<UUID,ItemInfo> valuesMap = new HashMap<UUID,ItemInfo>();

		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				String name = row.getString(1);
				boolean archived = row.getBoolean(2);
				String identifier = row.getString(3);
				UUID variableItemId = row.getUUID(4);
				String variableExternalId = row.getString(5);
				Date modified = row.getTimestamp(6);

				valuesMap.put(uuid, new ExecutionVariableValueInfo(name, uuid, identifier, variableItemId, variableExternalId, archived, modified));

			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return valuesMap;

	}

	protected Map<UUID, ItemInfo> createCustomAttributeValueInfo(IQueryModel model, 
			IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		Map<UUID,ItemInfo> attributeValMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				// Each row holds up to eight key columns, seven of them paired with value columns,
				// plus the owning item UUID in column 15. Every non-null key is added to that
				// item's map, so one item gathers its attributes across many rows.
				String smallStrKey = row.getString(0);
				Object smallStrVal = row.getString(1);
				String mediumStrKey = row.getString(2);
				Object mediumStrVal = row.getString(3);
				String intKey = row.getString(4);
				Object intVal = row.getInt(5);
				String timeKey = row.getString(6);
				Object timeVal = row.getTimestamp(7);
				String decKey = row.getString(8);
				Object decVal = row.getDecimal(9);
				String boolKey = row.getString(10);
				Object boolVal = row.getBoolean(11);
				String largeStrKey = row.getString(12);
				String longKey = row.getString(13);
				Object longVal = row.getLong(14);

				UUID uuid = row.getUUID(15);
				if (smallStrKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, smallStrKey, smallStrVal);
				}
				if (mediumStrKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, mediumStrKey, mediumStrVal);
				}
				if (intKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, intKey, intVal);
				}
				if (timeKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, timeKey, timeVal);
				}
				if (decKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, decKey, decVal);
				}
				if (boolKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, boolKey, boolVal);
				}
				if (largeStrKey != null) {
					// large string values are not prefetched
					setCustomAttributeValueMap(attributeValMap, uuid, largeStrKey, null);
				}
				if (longKey != null) {
					setCustomAttributeValueMap(attributeValMap, uuid, longKey, longVal);
				}
				
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return attributeValMap;

	}
	
	/**
	 * Creates the item's entry on first use, and a later value for the same key replaces the
	 * earlier one. Every entry in the map must be a CustomAttributeValuesInfo, or the cast fails.
	 */
	protected void setCustomAttributeValueMap(Map<UUID,ItemInfo> map, UUID itemId, String attributeKey, Object attributeValue) {
		CustomAttributeValuesInfo keyValInfo = (CustomAttributeValuesInfo) map.get(itemId);
		if (keyValInfo  == null) {
			Map<String, Object> keyVal = new HashMap<String, Object>();
			keyValInfo = new CustomAttributeValuesInfo(keyVal);
			map.put(itemId, keyValInfo);
		}
		keyValInfo.values.put(attributeKey, attributeValue); 
	}

	protected Map<UUID, ItemInfo> createScriptInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		Map<UUID,ItemInfo> scriptMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				int id = row.getInt(1);
				String externalId = row.getString(2);
				String type = row.getString(3);

				// The script counts as manual only when its type text equals the manual script
				// type id.
				boolean isManual = type != null && "com.ibm.rqm.planning.common.scripttype.manual".equals(type);
			
				// Six data fields mean revision and snapshot flag are present in columns 4 and 5.
				// Otherwise only id, external id and type are used.
				if (dPage.getDataFields().size()==6) {
					int rev = row.getInt(4);
					boolean isSnapshot = row.getBoolean(5);
					scriptMap.put(uuid, new ScriptInfo(uuid, id, externalId, rev, isSnapshot, isManual));
				}
				else {
					scriptMap.put(uuid, new ScriptInfo(uuid, id, externalId, isManual));
				}
				
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return scriptMap;
	}
	


	protected Map<UUID, ItemInfo> createCaseInfo(IQueryModel model, 
			IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {

		Map<UUID,ItemInfo> caseMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				int id = row.getInt(1);
				String externalId = row.getString(2);
				// With more than three columns, column 3 is the risk item id. A null risk falls
				// back to the plain constructor.
				if (dPage.getDataFields().size()>3) {
					UUID riskUuid = row.getUUID(3);
					if (riskUuid != null) {
						caseMap.put(uuid, new CaseInfo(uuid, id, externalId, riskUuid));
					}
					else {
						caseMap.put(uuid, new CaseInfo(uuid, id, externalId));
					}
				}
				else {
					caseMap.put(uuid, new CaseInfo(uuid, id, externalId));
				}
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return caseMap;
	}

	
	protected Map<UUID, ItemInfo> createAttachmentInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {

		final Map<UUID,ItemInfo> attachmentMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				final IDataRow row = dPage.getRow(i);
				final UUID itemId = row.getUUID(0);
				final int id = row.getInt(1);
				final String externalId = row.getString(2);
				final boolean isArchived = row.getBoolean(3);
				// The UUID is stored in the info as text.
				attachmentMap.put(itemId, new AttachmentInfo(itemId.getUuidValue(), id, externalId, isArchived));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		
		return attachmentMap;
	}
	
	protected Map<UUID,ItemInfo> createItemInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {

		Map<UUID,ItemInfo> itemMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID itemId = row.getUUID(0);
				int id = row.getInt(1);
				String externalId = row.getString(2);
				if (itemId != null) {
					// Five columns add revision and snapshot flag; otherwise only id and external
					// id are used. Rows with a null item id are skipped.
					if (dPage.getDataFields().size()==5) {
						int revision = row.getInt(3);
						boolean isSnapshot = row.getBoolean(4);
						itemMap.put(itemId, new ItemInfo(id, externalId, revision, isSnapshot));
					}
					else {
						itemMap.put(itemId, new ItemInfo(itemId, id, externalId));
					}
				}
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return itemMap;
	}


	protected Map<UUID, ItemInfo> createSuiteInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {
		Map<UUID,ItemInfo> suiteMap = new HashMap<UUID,ItemInfo>();
		
		// rows: <key UUID, suite UUID, id, external id, isSnapshot>
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID keyUuid = row.getUUID(0);
				UUID uuid = row.getUUID(1);
				int id = row.getInt(2);
				String externalId = row.getString(3);
				boolean isSnapshot = row.getBoolean(4);
				
				// Keyed by the first column, not by the suite UUID, so callers look suites up by
				// the key they queried with.
				suiteMap.put(keyUuid, new SuiteInfo(uuid, id, externalId, isSnapshot));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return suiteMap;
	}
	
	protected Map<UUID, ItemInfo> createLabResourceInfo(IQueryModel model, IQueryService qrySvc, IDataQueryPage dPage) throws TeamRepositoryException {

		Map<UUID,ItemInfo> lrMap = new HashMap<UUID,ItemInfo>();
		
		while (true) {
			for (int i=0;i<dPage.getSize();i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				int id = row.getInt(1);
				// The external id is not read from the row but built from the fixed prefix and the
				// numeric id. Id 42 gives the prefix followed by "42".
				String externalId = "urn:com.ibm.rqm:labresource:" + id;				
				lrMap.put(uuid, new ItemInfo(uuid, id, externalId));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		return lrMap;
	}



	protected  Map<UUID,ItemInfo> prefetch(List<IItemHandle> handles, IQueryModel model, String prefetchProp)  throws TeamRepositoryException {
		
		// With data prefetch disabled, an empty map is returned before any query is built.
		if (!IntegrationService.isDataPrefetch()) {
			return new HashMap<UUID,ItemInfo>();
		}
		
		final long start = System.currentTimeMillis();
		final IQueryService qrySvc = (IQueryService) getService(IQueryService.class);
		
		final IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		// Without an active configuration, the query covers all streams.
		if (getTeamServiceContext().getConfiguration() == null) {
			dQry.setQueryAgainstAllStreams(true);
		}
		// Distinct rows avoid duplicates when several handles point at the same related item.
		dQry.distinct();
			
		ISelectionElement[] selection = getSelectionElements(model, prefetchProp);
		// No columns for the property, or no handles, gives an empty map before any query runs.
		if (selection == null || handles == null || handles.size() == 0) {
			return new HashMap<UUID,ItemInfo>();
		}
		dQry.select(selection);
		List<Object> queryParams = new ArrayList<Object>();
		IPredicate predicate = getPredicate(handles, model, dQry,prefetchProp, queryParams);
		if (predicate != null) {
			dQry.filter(predicate);
		}

		// Asks for a first page of 512 rows. The createInfo readers fetch the remaining pages.
		final IDataQueryPage dPage = (IDataQueryPage)qrySvc.queryData(dQry, queryParams.toArray(), 512);		
		
		final Map<UUID,ItemInfo> infoMap = createInfo(model, qrySvc, dPage, prefetchProp);
		
		if (PerfLog.isDetailEnabled()) PerfLog.logDetail("testcase", "TestcaseGetHandler.prefetch_"+prefetchProp+" for " +handles.size()+" items)", System.currentTimeMillis()-start);

		return infoMap;
	}
	
	
	private boolean containsSnapshotFilter(IFields fields) {
		// True when any filter value parses as a URI that resolves to an integration URI with a
		// revision. Spaces become "%20" first, and values that fail to parse or resolve are
		// ignored.
		if (fields != null) {
			IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
			for (String filterValue : fields.resolveFilterValues()) {
				try {
					URI uri = URI.create(filterValue.replaceAll(" ", "%20"));
					IIntegrationServiceURI integrationServiceURI = integrationService.resolveHref(uri);
					if (integrationServiceURI.getRevision() != null) {
						return true;
					}
				} catch (Exception e) {}
			}
		}
		return false;
	}
	
	/**
	 * Marshalls the jaxbPojo in java pojo format to xml using jaxb.
 	 * 
 	 * @param jaxbPojo - the class in java pojo format (should start with JAXB)
 	 * @param writer - the writer to print the formatted xml.
	 */
	 protected void marshal(Object jaxbPojo, Writer writer, Map<String, Object> properties) throws JAXBException {

			if (log.isDebugEnabled()) {
				log.debug("marshaling resource: " + JaxbUtils.serialize(jaxbPojo));
			}
			
			getJAXBContextService().marshalWriter(IJAXBContextService.RQM_CONTEXT_PATH_v2, jaxbPojo, writer, properties);
	 }
	 
	 protected IContributorHandle getContributorByName(String contributorName) throws TeamRepositoryException {
		 // Matches the exact name, selects item ids only, and sorts oldest modification first.
		 // When several contributors share the name, the first row is returned and a warning is
		 // logged. Returns null when there is none.
		 ContributorQueryModel contributorQueryModel = ContributorQueryModel.ROOT;
		IDataQuery dataQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(contributorQueryModel);
		dataQuery.filter(contributorQueryModel.name()._eq(dataQuery.newStringArg()));
		dataQuery.distinct();
		dataQuery.select(contributorQueryModel.itemId());
		dataQuery.orderByAsc(contributorQueryModel.modified());
		IDataQueryPage dataQueryPage = ((IQueryService) getService(IQueryService.class)).queryData(dataQuery, new String[] { contributorName }, 512);
		int dataQueryResultSize = dataQueryPage.getResultSize();
		if (dataQueryResultSize > 0) {
			if (dataQueryResultSize > 1) {
				log.warn(dataQueryResultSize + " contributors named '" + contributorName + "' exist.");
			}
			return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(dataQueryPage.getRow(0).getUUID(0), null);
		}
		return null;		
	}

	protected final Owner utilGetJazzUser(IIntegrationServiceURI uri, IRepositoryItemService itemService, IContributorHandle ownerHandle) throws TeamRepositoryException {
		Owner owner = null;
		ContributorInfo ownerInfo = null;
		if (ownerHandle != null) {
			// Prefetched contributor data on the URI is used when present, avoiding a fetch. The
			// cached entry must be a ContributorInfo.
			ownerInfo = (ContributorInfo) uri.getCachedItem(ownerHandle);
			if(ownerInfo != null){
				owner = new Owner();
				owner.setContent(ownerInfo.userId);
				owner.setName(ownerInfo.name);
				final URI contributorUri = JaxbUtils.getContributorUri(
					(IServerDescriptionService) getService(IServerDescriptionService.class),
					ownerHandle, ownerInfo.userId);
				owner.setResource(contributorUri == null ? null : contributorUri.toString());
			} else {
				// Otherwise the contributor is fetched. A fetch that finds nothing leaves owner
				// null and is logged.
				IContributor ownerContributor = (IContributor) RepositoryUtils.fetchItem(itemService, ownerHandle, null);
				if(ownerContributor != null){
					owner = new Owner();
					owner.setResource(getContributorURI(ownerContributor));
					owner.setContent(ownerContributor.getUserId());
					owner.setName(ownerContributor.getName());
				}else{
					log.warn("Can't fectch owner info from service.");
				}
			}
		}
		// A null handle, or a fetch that found nothing, falls back to the fixed contributor id
		// that getContributorURI excludes. If even that contributor is missing, null is returned.
		if (owner == null) {
			IItemHandle ownerContributorHandle = IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf("_YNh4MOlsEdq4xpiOKg5hvA"), null);
			IContributor ownerContributor = (IContributor) RepositoryUtils.fetchItem(itemService, ownerContributorHandle);
			if(ownerContributor != null){
				owner = new Owner();
				owner.setResource(getContributorURI(ownerContributor));
				owner.setContent(ownerContributor.getUserId());
				owner.setName(ownerContributor.getName());
			}else{
				log.warn("Can't fectch unassigned owner info.");
			}	
		}
		
		return owner;
	}
	 
	protected NamespaceContext getNameSpaceContext() {
		// Resolves only the prefixes rdf, rdfs and oslc_qm, and returns null for any other prefix.
		// Reverse lookups always return null, so it serves XPath prefix resolution only.
		NamespaceContext ctx = new NamespaceContext() {
		    public String getNamespaceURI(String prefix) {
		    	String uri;
		        if (prefix.equals("rdf")) {
		            uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
		        } else if (prefix.equals("rdfs")) {
		            uri = "http://www.w3.org/2000/01/rdf-schema#";
		        } else if (prefix.equals("oslc_qm")) {
		            uri = "http://open-services.net/ns/qm#";
		        } else {
		            uri = null;
		        }
		        return uri;
		    }
		    
			public Iterator<?> getPrefixes(String val) {
				return null;
			}
			
			public String getPrefix(String uri) {
				return null;
			}
		};
		return ctx;
	 }
	 
	 protected NodeList getNodeListFromDoc(InputStream is, String expression) throws TeamRepositoryException{
		 try {
			// Parses the stream into a DOM with the shared parser factory and evaluates the XPath
			// with getNameSpaceContext. Any parse or XPath failure is wrapped.
			DocumentBuilder db = XMLParsers.createDocumentBuidlerFactory().newDocumentBuilder();
			Document doc = db.parse(is);
	        XPathFactory xpfactory = XPathFactory.newInstance();
	        XPath xpath = xpfactory.newXPath();
	        xpath.setNamespaceContext(getNameSpaceContext());
	        
	        return (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
			
	 }
	 
	 /**
	  * A prefetched contributor row, from which utilGetJazzUser reads userId and name. The asserts
	  * run only when assertions are enabled.
	  */
	 public class ContributorInfo extends ItemInfo {
			public String userId = null;
			public String name = null;
			
			public ContributorInfo(UUID itemId, String userId, String name) {
				assert(itemId != null);
				this.itemId = itemId;
				this.userId = userId;
				this.name = name;
			}
	}

	 /**
	  * A prefetched work item holding only the numeric id, filled by createWorkitemInfo.
	  */
	 public class WorkitemInfo extends ItemInfo {
		 	public int id = -1;
		 
			public WorkitemInfo(int id) {
				super();
				assert(id>0);
				this.id = id;
			}
	 }

	 public class CalmReqInfo extends ItemInfo {
		 	public String calmLink = null;
		 	public boolean restAccessible = false;
		 
			public CalmReqInfo(String calmLink, boolean restAccessible) {
				super();
				assert(calmLink != null);
				this.calmLink = calmLink;
				this.restAccessible = restAccessible;
			}
	 }


	 public class ExtReqInfo extends ItemInfo {
		 	public String launchURL = null;
		 
			public ExtReqInfo(String externalId, String launchURL) {
				super();
				assert(externalId != null);
				assert(launchURL != null);
				this.externalId = externalId;
				this.launchURL = launchURL;
			}
	 }
	 
	 public class ReqProReqInfo extends ItemInfo {
		 	public String srcId = null;
		 	public boolean migrated = false;
		 
			public ReqProReqInfo(UUID itemId, String srcId, String externalId, boolean migrated) {
				super();
				assert(itemId != null);
				assert(srcId != null);
				assert(externalId != null);
				this.itemId = itemId;
				this.srcId = srcId;
				this.externalId = externalId;
				this.migrated = migrated;
			}
	 }
	/**
	 * Built by createAttachmentInfo from the item id text, the number, the external id and the
	 * archived flag.
	 */
	public class AttachmentInfo extends ItemInfo {
		 	public String itemId = null;
		 	public int id = -1;
		 	public String externalId = null;
		 	public boolean isArchived = false;
		 
			public AttachmentInfo(String itemId, int id, String externalId, boolean isArchived) {
				super();
				assert(itemId != null);
				assert(id>0);
				assert(externalId != null);
				this.itemId = itemId;
				this.id = id;
				this.externalId = externalId;
				this.isArchived = isArchived;
			}
	 }

	 /**
	  * Built by createCustomAttributesInfo, which always passes the empty string as type.
	  */
	 public class CustomAttributesInfo extends ItemInfo {
		 	public String identifier = null;
		 	public String name = null;
		 	public String type = null;
		 	public boolean required = false;
		 	public String externalURI = null;
		 
			public CustomAttributesInfo(String identifier, String name, String type, boolean required, String externalURI ) {
				super();
				assert(identifier != null);
				assert(name != null);
				assert(type != null);
				this.identifier = identifier;
				this.name = name;
				this.type = type;
				this.required = required;
				this.externalURI = externalURI;
			}
	 }
	 
	 /**
	  * values maps attribute keys to values and is filled by setCustomAttributeValueMap.
	  */
	 public class CustomAttributeValuesInfo extends ItemInfo {
		 	public Map<String, Object>values = null;
		 	public CustomAttributeValuesInfo(Map<String, Object>values) {
				super();
				assert(values != null);
				this.values = values;
			}
	 }

	 public class CatTypeInfo extends ItemInfo {
		 	public String typeName = null;
		 	public String typeUUID = null;
		 	public String extTypeId = null;
		 	public String externalURI = null;
			
			/**
			 * The no-argument constructor lets CatInfo set these fields itself.
			 */
			public CatTypeInfo() {}
		 
			public CatTypeInfo(String type, String typeUUID, String extTypeId, String externalURI) {
				super();
				assert(type != null);
				assert(typeUUID != null);
				assert(extTypeId != null);
				this.typeName = type;
				this.typeUUID= typeUUID;
				this.extTypeId = extTypeId;
				this.externalURI= externalURI;
			}
	 }

	 /**
	  * Its two constructors match the two row layouts of createCategoryInfo.
	  */
	 public class CatInfo extends CatTypeInfo {
			public String name = null;
			public boolean isArchived = false;
			public Date modified = null;
			public CatInfo(String nm, String type, String typeUUID , boolean archived, String externalId, String externalURI) {
				super();
				assert(nm != null);
				assert(type != null);
				assert(typeUUID != null);
				this.name = nm;
				this.typeName = type;
				this.typeUUID= typeUUID;
				this.isArchived = archived; 
				this.externalId = externalId;
				this.externalURI= externalURI;
			}
			public CatInfo(String nm, String extId, String typeUUID, String extTypeId, Date modified, String externalURI) {
				super();
				assert(nm != null);
				assert(typeUUID != null);
				assert(modified != null);
				this.name = nm;
				this.typeUUID= typeUUID;
				this.externalId = extId;
				this.externalURI= externalURI;
				this.extTypeId = extTypeId;
				this.modified = modified;
			}
	 }
		
	 /**
	  * Built by createExecutionVariableInfo from one row of the execution variable columns.
	  */
	 public class ExecutionVariableInfo extends ItemInfo {
		 	public String name = null;
		 	public Boolean isArchived = false;

			public ExecutionVariableInfo(String name, UUID itemId, String externalId, boolean isArchived) {
				super(itemId, externalId);
				this.name = name;
				this.isArchived = isArchived;
			}
	 }
		
	 /**
	  * Built by createExecutionVariableValueInfo and linked to its variable by item id and
	  * external id.
	  */
	 public class ExecutionVariableValueInfo extends ItemInfo {
		 	public String name = null;
		 	public boolean isArchived = false;
		 	public Date modified = null;
		 	public UUID variableItemId = null;
			public String variableExternalId;

			public ExecutionVariableValueInfo(String name, UUID itemId, String externalId, UUID variableItemId, String variableExternalId, boolean isArchived, Date modified) {
				super(itemId, externalId);
				this.name = name;
				this.isArchived = isArchived;
				this.modified = modified;
				this.variableItemId = variableItemId;
				this.variableExternalId = variableExternalId;
			}
	 }

	 public class KeywordInfo extends ItemInfo {
		 public boolean isManual = false;

			public KeywordInfo(UUID itemId, int anId, String extId) {
				super(itemId, anId, extId);
			}
	 }

	 /**
	  * Built by createScriptInfo. The six-argument form also carries revision and snapshot data.
	  */
	 public class ScriptInfo extends ItemInfo {
		 	public boolean isManual = false;

			public ScriptInfo(UUID itemId, int anId, String extId, boolean isManualType) {
				super(itemId, anId, extId);
				this.isManual = isManualType;
			}

			public ScriptInfo(UUID itemId, int anId, String extId, int rev, boolean isSnapshot, boolean isManualType) {
				super(itemId, anId, extId, rev, isSnapshot);
				this.isManual = isManualType;
			}
	 }

	 /**
	  * Built by createCaseInfo, with a risk item id when the query selects one.
	  */
	 public class CaseInfo extends ItemInfo {
		 	public UUID riskItemId = null;

			public CaseInfo(UUID uuid, int anId, String extId, UUID riskItemId) {
				super(uuid, anId, extId);
				assert(riskItemId != null);
				this.riskItemId = riskItemId;
			}

			public CaseInfo(UUID uuid, int anId, String extId) {
				super(uuid, anId, extId);
			}

			public CaseInfo(UUID uuid, int anId, String extId, int rev, boolean snap) {
				super(uuid, anId, extId, rev, snap);
			}
	 }

	 /**
	  * Built by createSuiteInfo, which sets the inherited fields directly.
	  */
	 public class SuiteInfo extends ItemInfo {
		 	public boolean isSnapshot = false;
		 	
		 	public SuiteInfo(UUID uuid, int id, String externalId, boolean isSnapshot) {
				assert(uuid != null);
				assert(id > 0);
				assert(externalId != null);
				this.itemId = uuid;
				this.id = id;
				this.externalId = externalId;
				this.isSnapshot = isSnapshot;
		 	}
	 }

	 /**
	  * Groups the given item handles by the default configuration of their project area.
	  */
	 protected final Map<IConfiguration, List<IItemHandle>> findConfigurationGroups(List<IItemHandle> itemHandles) throws TeamRepositoryException {
		 // The subclass query must yield rows with the item id first and the project area id
		 // second. Without such a query the type cannot be grouped, and an exception is thrown.
		 List<Object> queryArgs = new ArrayList<Object>();
		 Map<IConfiguration, List<IItemHandle>> result = new HashMap<IConfiguration, List<IItemHandle>>();
		 IDataQuery query = buildProjectMapDataQuery(itemHandles, queryArgs);
		 if(query == null){
			throw new TeamRepositoryException(new StringBuilder("There is no direct or indirect link with the type of item and project area, and the item type is ").append(getItemType().getName()).toString());
		 }
		 // Runs against all streams so that items outside the current configuration are found.
		 query.setQueryAgainstAllStreams(true);
		 
		 IQueryService queryService = (IQueryService)getService(IQueryService.class);
		 IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		 IDataQueryPage page = queryService.queryData(query, queryArgs.toArray(), 512);
		 
		 while (true) {
			for (int i=0;i<page.getSize();i++) {
				IDataRow row = page.getRow(i);
				UUID itemId = row.getUUID(0);
				UUID projectItemId = row.getUUID(1);
				
				// Each project's default configuration becomes the group key. Items of projects
				// that share a configuration end up in one list, in row order.
				IConfiguration configuration = integrationService.getDefaultConfiguration(projectItemId);
				List<IItemHandle> handles = result.get(configuration);
				if (handles == null) {
					handles = new ArrayList<IItemHandle>();
					handles.add(getItemType().createItemHandle(itemId, null));
					result.put(configuration, handles);
				} else {
					handles.add(getItemType().createItemHandle(itemId, null));
				}
		    }
			if (page.hasNext()) {
				page = (IDataQueryPage) queryService.fetchPage(page.getToken(),  page.getNextStartPosition(), 512);
				continue;
			}
			break;
		}
		 return result;
	 }
	 
	 protected boolean isConfigurationAware() {
		 return getItemType().isConfigurationAware();
	 }
	 
	 /**
	  * Must return a data query whose rows hold the item id in column 0 and its project area id in
	  * column 1, or null when the type has no path to a project area.
	  */
	 protected abstract IDataQuery buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles, List<Object> queryArgs) throws TeamRepositoryException;

	protected LinkTriple[] getLinksFromLinkIndex(IItemHandle srcTestArtifactItemHandle, IIntegrationServiceURI uri, String linkType) {
		// No link type, or no global configuration context, gives an empty array. A link index
		// error is logged and also yields an empty array.
		if (linkType == null) {
			log.debug("No link would be returned because requested link types argument is either empty or null.");
			return new LinkTriple[0];
		}

		// The item's OSLC URI is the target whose incoming links are queried.
		final URI tgtOsclUri = createOslcURI(uri.getProjectAreaHandle(), srcTestArtifactItemHandle);
		final String gcUrl = uri.getGlobalConfigurationContext();

		if (gcUrl == null || gcUrl.isEmpty()) {
			LogUtils.warning("com.ibm.rqm.integration.service", "GLOBAL_CONFIGRUATION_NOT_PROVIDED_WARNING");
			return new LinkTriple[0];
		} 
		
		log.debug("Querying links points to test artifact URIs :" + tgtOsclUri + " for link Types: " + linkType + " under Global Configuration context " + gcUrl);
		
		LinkTriple[] results = new LinkTriple[0];
		try {
			LinkQueryResults queryResults = ((IRQMLinkIndexService) getService(IRQMLinkIndexService.class))
					.queryForLinksToTargetIncludingRTCLinks(uri.getProjectAreaHandle(), new String[] {tgtOsclUri.toString()}, gcUrl, new String[] {linkType});
			results = queryResults.links;
		} catch (TeamRepositoryException teamExp) {
			log.error("", teamExp);
		}
		
		return results;
	}
	
	protected HashMap<String, List<LinkTriple>> getLinksInBulkFromLinkIndex(IItemHandle srcTestArtifactItemHandle, IIntegrationServiceURI uri, String[] linkTypes) {
		final HashMap<String, List<LinkTriple>> linkTypeLinkTripleMap = new HashMap<String, List<LinkTriple>>();
		
		if (linkTypes == null || linkTypes.length == 0) {
			log.debug("No link would be returned because requested link types argument is either empty or null.");
			return linkTypeLinkTripleMap;
		}
		
		final String gcUrl = uri.getGlobalConfigurationContext();
		if (gcUrl == null || gcUrl.isEmpty()) {
			LogUtils.warning("com.ibm.rqm.integration.service", "GLOBAL_CONFIGRUATION_NOT_PROVIDED_WARNING");
			return linkTypeLinkTripleMap;
		} 
		
		// Every requested type gets an empty list first, so callers find a list for each type even
		// when the query fails or returns nothing for it.
		for (String linkType: linkTypes) {
			// Empty List of link triple for each link type
			List<LinkTriple> linkLinkTriple = new ArrayList<ILinkIndexService.LinkTriple>();
			linkTypeLinkTripleMap.put(linkType, linkLinkTriple);
		}
		
		final URI tgtOsclUri = createOslcURI(uri.getProjectAreaHandle(), srcTestArtifactItemHandle);
		
		log.debug("Querying links points to test artifact URIs :" + tgtOsclUri + " for link Types: " + Arrays.toString(linkTypes) + " under Global Configuration context " + gcUrl);
		
		try {
			LinkQueryResults queryResults = ((IRQMLinkIndexService) getService(IRQMLinkIndexService.class))
					.queryForLinksToTargetIncludingRTCLinks(uri.getProjectAreaHandle(), new String[] {tgtOsclUri.toString()}, gcUrl, linkTypes);
			LinkTriple[] results = queryResults.links;
			for (LinkTriple result: results) {
				// Results are bucketed by their link type.
				List<LinkTriple> linkTriple = linkTypeLinkTripleMap.get(result.linkType);
				linkTriple.add(result);
			}
		} catch (TeamRepositoryException teamExp) {
			log.error("", teamExp);
		}
		return linkTypeLinkTripleMap;
	}

	private ProcessAreaRepository makeProcessAreaRepository() {
		return ProcessAreaRepository.make(getRepositoryItemService());
	}

	private ProjectAreaRepository makeProjectAreaRepository() {
		return ProjectAreaRepository.make(getRepositoryItemService());
	}
}
