/*
 * Handles the publish REST paths. doGet, doPost and doDelete branch on the request path to build
 * ds:dataSource XML for artifacts, link types, comments, reviews and revisions, to queue report
 * and print jobs, to serve or delete stored reports, and to load the template library. In doGet a
 * request is reduced to a list of resource ids, which PubResourceContext describes in one batch.
 * getResource then builds each resource, and a Pub* transformer appends it to the root. Paging
 * state travels in the next-page URL, written to the root's href and rel attributes.
 * UIResourceSource and the widget helpers merge sketch diagrams with their masters and change sets
 * through key-to-node maps.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.CSRFCheck;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReports;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportPostRequest;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.json.JSONObject;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.RecentReportsFeedItem;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.repository.common.transport.BadRequestException;
import java.io.File;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.InputSource;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.NamedNodeMap;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import java.net.URI;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.exception.InternalServerErrorException;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.http.HttpStatus;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.FileFormatInfo;
import com.aspose.words.FileFormatUtil;
import com.aspose.words.Style;
import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.ConvertVisitor;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONArray;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.apache.http.entity.BasicHttpEntity;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.DefaultExchangeHTTPSerializer;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import java.net.URLEncoder;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import java.text.ParseException;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.StringTokenizer;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import com.ibm.rdm.fronting.server.rrs.publish.TemplateMessages;
import java.lang.reflect.Field;

/**
 * Instance state is limited to domainService and the two widget scratch fields. widgetsMap is
 * cleared and refilled on each frame-change pass, so calls that overlap on one instance would
 * share it.
 */
public class LegacyPublishService {

	private static final String MV_BINDING_FIELD = "R1"; //$NON-NLS-1$
	/**
	 * Column keys for materialized view rows take the form R1.<property URI>, naming a property of
	 * the R1 binding. getResourceOutgoingBaseLinks reads the identifier and title through these
	 * keys.
	 */
	private static final String MV_IDENTIFIER_FIELD = "R1.<" + DCTerms.identifier + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String MV_TITLE_FIELD = "R1.<" + DCTerms.title + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Columns requested from MaterializedViewExecutor.executeToRetrieveData: the bound resource
	 * itself plus its identifier and title.
	 */
	private static final List<String> MV_SELECT_FIELDS = Arrays.asList(new String[] { "R1", //$NON-NLS-1$
			MV_IDENTIFIER_FIELD, MV_TITLE_FIELD });

	/**
	 * decorateVersion writes these same three values as string literals, under the attribute names
	 * appId, vMajor and vMinor.
	 */
	private static final String APP_ID = "RRC"; //$NON-NLS-1$ 
	private static final String VERSION_MAJOR = "60"; //$NON-NLS-1$
	private static final String VERSION_MINOR = "00"; //$NON-NLS-1$

	protected static final String EMPTY_STR = ""; //$NON-NLS-1$
	protected static final String RESOURCE_URI_PARAM_NAME = "resourceURI"; //$NON-NLS-1$
	
	public static final String SNAPSHOT_PARAM_NAME = "snapshotId"; //$NON-NLS-1$
	public static final String BASELINE_PARAM_NAME = "baselineURI"; //$NON-NLS-1$
	
	/**
	 * Domain service handed on to PrintParameters, PublishRPEReports, PubPrintView and
	 * ViewExecutor; this class makes no calls on it directly.
	 */
	private final IInternalDomainService domainService;

	/**
	 * Upper bound for the size parameter. doGet lowers larger values to this, so size=5000 is
	 * served as pages of 1000.
	 */
	private static final int MAX_PAGE_SIZE = 1000;
	/**
	 * Used when size is missing or is not a number. Integer.parseInt(null) throws
	 * NumberFormatException, so an absent size also gives pages of 100.
	 */
	private static final int DEFAULT_PAGE_SIZE = 100;
	/**
	 * Query parameter names; doGet reads the same names as inline literals.
	 */
	private static final String SIZE_PARAM_NAME = "size"; //$NON-NLS-1$
	private static final String PAGE_PARAM_NAME = "page"; //$NON-NLS-1$
	private static final String TOKEN_PARAM_NAME = "token"; //$NON-NLS-1$
	private static final String MAP_TOKEN_PARAM_NAME = "maptoken"; //$NON-NLS-1$
	private static final String POS_PARAM_NAME = "pos"; //$NON-NLS-1$
	public static final String SCOPED_PARAM_NAME = "scoped"; //$NON-NLS-1$
	public static final String PROJECT_URI_PARAM_NAME = "projectURI";


	/**
	 * Paging markers for the deleted-items pass in ETL mode: the project whose deletes are listed,
	 * and the page number within that project's deleted links.
	 */
	private static final String DELS_PRJ_PARAM_NAME = "delPrjCtxID"; //$NON-NLS-1$
	private static final String DELS_PRJ_LINKS_PAGE_PARAM_NAME = "delPrjLinkPage"; //$NON-NLS-1$


	private static final String LINKS_ONLY_PARAM_NAME = "linksonly"; //$NON-NLS-1$
	private static final String NOLINKS_PARAM_NAME = "nolinks"; //$NON-NLS-1$
	private static final String PRIMARY_TEXT_PARAM_NAME = "ptext"; //$NON-NLS-1$

	/**
	 * Widgets of the target sketch, keyed by their key minus its first slash-separated segment.
	 * constructWidgetsMap rebuilds it before each frame's changes are matched.
	 */
	private final Map<String, Node> widgetsMap = new HashMap<>();
	/**
	 * Filled lazily by getWidgetAttributesToUpdate with enabled, selected and type, and null until
	 * then. mergeAttributes copies nothing when it is given a null filter.
	 */
	private Set<String> widgetAttributesToUpdate = null;

	public LegacyPublishService(IInternalDomainService internalDomainService) {
		this.domainService = internalDomainService;
		
		
	}
	
	/*
	 * Adds a base:link element for every bpmn20:callActivity of the artifact,
	 * pointing to the location of the matching bpmn20:import
	 */
	private static void addProcessLinks(Document artifactDOM) {
		// Each callActivity is matched to its import through a namespace: the part of
		// calledElement before the first colon, appended to a fixed namespace base.
		NodeList nodeList = PublishServiceUtil.xPathQuery(artifactDOM, "//bpmn20:callActivity"); //$NON-NLS-1$
		NodeList nodeListTitle = PublishServiceUtil.xPathQuery(artifactDOM, "//dc:title"); //$NON-NLS-1$
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String source = PublishServiceUtil.getNodeAttributeValue(node, "bpmn20:calledElement"); //$NON-NLS-1$
			// Example: a calledElement of procA:Task keeps procA, so the import searched for is
			// the one whose namespace ends in /procA.
			source = "http://www.ibm.com/xmlns/Composer/" + source.split(":")[0]; //$NON-NLS-1$ //$NON-NLS-2$
			String title = PublishServiceUtil.getNodeAttributeValue(node, "bpmn20:name"); //$NON-NLS-1$
			// The href is the location attribute of that import; getNodeValue runs this XPath over
			// the whole artifact document.
			String href = PublishServiceUtil.getNodeValue(artifactDOM, "//bpmn20:import[@bpmn20:namespace='" + source + "']/@bpmn20:location"); //$NON-NLS-1$ //$NON-NLS-2$
			// getResource calls this method before collecting outgoing links, so
			// getResourceOutgoingBaseLinks picks these elements up through its //base:link query.
			Element baseLinkElement = artifactDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:link"); //$NON-NLS-1$ //$NON-NLS-2$
			baseLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(href)); //$NON-NLS-1$
			baseLinkElement.setAttribute("title", title); //$NON-NLS-1$
			baseLinkElement.setAttribute("type", "application/x-com.ibm.rdm.ba.process+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// New links are appended beside the first dc:title, under that title's parent element.
			nodeListTitle.item(0).getParentNode().appendChild(baseLinkElement);
		}
	}


	/**
	 * Accepts POSTs on the publish root, on /publish/report and on paths containing
	 * /publish/print. A report POST queues a report from a JSON body, and a print POST queues a
	 * print job. Other paths are refused with a method-forbidden error.
	 */
	public void doPost(InternalHttpExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse(); 

		// CSRF Protection: This will throw an exception if this looks like a
		// suspicious request
		if (!CSRFCheck.isCsrfSafe(request)) {
			PublishService.logger
					.warn(NLS.bind(
							((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).CSRF_Vulnerability_Request_Log,
							new String[] { context.getRequest()
									.getRequestLine().toString(),
									CSRFCheck.buildHeaderString(request) }));
			throw RRSException
					.newBadRequestException(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).CSRF_Vulnerability);
		}

		// URLDisector splits the request line into path and query; only the path drives the branch
		// choice below.
		URLDisector requestUrl = new URLDisector(request);
		String requestPath = requestUrl.getPath();
		String requestPathLowerCase = requestPath.toLowerCase();
		PubResourceContext pubResourceContext = new PubResourceContext(context);
		
		// Start time for the processing-time debug lines logged after each queued job.
		long requestStart = System.currentTimeMillis();
		// POST
		if (requestPath.matches(".*/publish")) { //$NON-NLS-1$
			response.setStatusCode(200);
		}

		// POST Report
		else if (requestPath //$NON-NLS-1$
				.matches(".*/publish/report")) { //$NON-NLS-1$

			JSONObject reportInfo = null;
			// Declared outside the try so the error message in the catch can quote what was read;
			// it is empty if reading failed.
			String jsonRequestString = "";

			ReportPostRequest postRequest;
			try {
				jsonRequestString = StreamUtil
						.inputStreamToString(((HttpEntityEnclosingRequest) request)
								.getEntity().getContent());
				PublishService.logger.debug("JSON Request:\n"
						+ jsonRequestString);
				// An empty body is turned into an exception so that it takes the same 400 path as
				// unparsable JSON.
				if (jsonRequestString.equals("")) {
					throw new Exception();
				}

				// Bodies that mention moduleURI get four named parameters renamed with a leading
				// underscore. Their values are resolved by a PrintParameters built from the same
				// body.
				if (jsonRequestString.contains("moduleURI")) {
					String parms = "viewContent";
					PrintParameters wizardparams = new PrintParameters(
							pubResourceContext, domainService, parms,
							jsonRequestString);
					// replaceFirst puts the resolved value in front of whatever value the request
					// carried, so a parameter sent as "value":"" ends up holding exactly the
					// resolved value. Only the first occurrence of each pattern is rewritten.
					jsonRequestString = jsonRequestString.replaceFirst(
							":\"projectURI\",\"value\":\"",
							":\"_projectURI\",\"value\":\""
									+ wizardparams.getProjectURI());
					jsonRequestString = jsonRequestString.replaceFirst(
							":\"moduleURI\",\"value\":\"",
							":\"_moduleURI\",\"value\":\""
									+ wizardparams.getArtifact());
					jsonRequestString = jsonRequestString.replaceFirst(
							":\"serverURL\",\"value\":\"",
							":\"_serverURL\",\"value\":\""
									+ wizardparams.getServerURI());
					jsonRequestString = jsonRequestString.replaceFirst(
							":\"viewCacheId\",\"value\":\"",
							":\"_viewCacheId\",\"value\":\""
									+ wizardparams.getViewCacheId());
					// _snapshotId is replaced by a _baselineURI prefixed with the baselines URL
					jsonRequestString = jsonRequestString.replaceFirst(
							":\"_snapshotId\",\"value\":\"",
							":\"_baselineURI\",\"value\":\""
									+ Config.getInstance().getJFSBaselinesUrl()
									+ "/");
				}

				// Both the parsed object and the rewritten text are passed on; PublishRPEReports
				// receives the string form as well as the JSON object.
				reportInfo = (JSONObject) JSONObject
						.parse(new StringReader(jsonRequestString));
				postRequest = null;
			} catch (Exception e) {
				// Any failure while reading, rewriting or parsing ends the request with 400 and a
				// malformed-request message that quotes the body.
				String msg = NLS.bind(
						((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).RRDG_MalformedJSONRequest,
						jsonRequestString);
				PublishService.logger
						.error("Bad request: " + e.getMessage()); //$NON-NLS-1$
				badRequest(request, response, msg);
				return;
			}

			try {
				// Builds the report command from the parsed request. A cancelled build returns
				// without this method writing a status or body.
				postRequest = PublishRPEReports.getGenerateReportCommand(
						domainService, pubResourceContext, 
						context, reportInfo, jsonRequestString);
			} catch (OperationCanceledException e) {
				return;
			}

			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator
					.getInstance().getService(ICommandRunnerService.class);
			// Only the first Report-Priority header is checked, and only the exact value 1 raises
			// the priority.
			if (request.getHeaders("Report-Priority").length > 0 //$NON-NLS-1$
					&& request.getHeaders("Report-Priority")[0] //$NON-NLS-1$
							.getValue().equals("1")) {
				postRequest.setHighPrioriry();
			}
			// The command runs asynchronously; the returned status carries the task URI that the
			// client can poll.
			IAsyncRRSCommandResult status = commandRunner
					.runCommandAsync(postRequest);

			// Any Location header already present is removed, so the response points only at the
			// task.
			context.getResponse().removeHeaders("Location"); //$NON-NLS-1$
			context.getResponse().addHeader("Location", //$NON-NLS-1$
					status.getTaskUri());

			PublishService.logger
					.debug("Report request can be tracked " + status.getTaskUri());
			// Answers 201 with a message naming the report number while the report is still being
			// produced.
			PublishServiceUtil
					.setResponse(
							response,
							NLS.bind(
									((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).RRDG_ReportRequestSuccessful,
									postRequest.getReportNumber()),
							201);
			
			PublishService.logger.debug("Report request processed on "
					+ (System.currentTimeMillis() - requestStart) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
			
			
		}
		//printing
		else if(requestPathLowerCase.matches(".*\\/publish/print.*")){ //$NON-NLS-1$
			// ArtifactPrinter queues the job and returns its task URI. The PrintParameters built
			// here also hold the report command whose number is quoted below.
			ArtifactPrinter printer = new ArtifactPrinter();
			PrintParameters params = new PrintParameters(pubResourceContext, domainService);
			
			String taskUri = printer.print(params);
			
			context.getResponse().removeHeaders("Location"); //$NON-NLS-1$
			context.getResponse().addHeader("Location", taskUri); //$NON-NLS-1$
			PublishService.logger.debug("Print request can be tracked " + taskUri);
			PublishServiceUtil
					.setResponse(
							response,
							NLS.bind(
									((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).RRDG_ReportRequestSuccessful,
									params.getReportCommand().getReportNumber()),
							201);

			PublishService.logger.debug("Print request processed on "
				+ (System.currentTimeMillis() - requestStart) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			// Paths outside the three cases above are refused; EMPTY_STR gives the exception no
			// message text.
			throw RRSException.newMethodForbiddenException(EMPTY_STR);
			
		}
	}


	/**
	 * Deletes a stored report on DELETE /publish/report/<name>. The bare root answers 200, and
	 * other paths are refused.
	 */
	public void doDelete(InternalHttpExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse(); 
	
		URLDisector requestUrl = new URLDisector(request);
		String requestPath = requestUrl.getPath();
		String requestPathLowerCase = requestPath.toLowerCase();

		// publish root
		if (requestPath.matches(".*/publish")) { //$NON-NLS-1$
			response.setStatusCode(200);
		}
		// DELETE Report
		else if (requestPathLowerCase.matches(".*/publish/report/.*")) { //$NON-NLS-1$
			// The name is the last segment of the raw request URI with any query removed. Example:
			// /x/publish/report/r1.pdf?a=b gives r1.pdf.
			String name = request.getRequestLine().getUri();
			name = name.substring(name.lastIndexOf('/') + 1);
			int parametersIndex = name.lastIndexOf('?');
			if (parametersIndex != -1) // strip query parameters if present
				name = name.substring(0, parametersIndex);

			// now delete
			int responseCode;
			// Reports live beside the templates, in the storage namespace of
			// PublishServiceUtil.TemplateLocation.
			String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace()
					+ "/" + name; //$NON-NLS-1$
			try {
				// If-Match * lets the delete go ahead whatever the stored entity tag is.
				IStorageService.DELETE.create(context.getOauthStorageParams().setURI(url)
						.setIfMatches("*")).execute(); //$NON-NLS-1$
				responseCode = 200;
			} catch (RRSException e) {
				// A storage failure does not propagate; its error code becomes the response
				// status.
				responseCode = e.getErrorCode();
			}

			response.setStatusCode(responseCode);
			// remove report file from reportFeed
			if (responseCode == 200) {
				// The feed entry is looked up by the full raw request URI, query included. Failure
				// to find it is only logged at debug level.
				boolean isReportRemovedFromFeed = ReportsRecentFeedsWorker.INSTANCE
						.removeReportFromRecentReportFeed(request
								.getRequestLine().getUri());
				if (!isReportRemovedFromFeed) {
					PublishService.logger.debug("Unable to remove report "
							+ name + " from reports feed");
				}

			} else
				RestService.setError(response, responseCode,
						NLS.bind(
								((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).RRDG_Feed_UnableDeleteReport,
								name));

		}
		// Unsupported request
		else
			throw RRSException.newMethodForbiddenException(EMPTY_STR);
		
	}

	/**
	 * Percent-encodes a download file name. ASCII characters pass through, except that every dot
	 * but the last becomes %2E. Each non-ASCII char is replaced by its UTF-8 bytes written as %xx
	 * in lower-case hex. Example: r.v2.pdf becomes r%2Ev2.pdf, and é becomes %c3%a9.
	 */
	private String escapeString(String file) {

		StringBuffer res = new StringBuffer();
		char[] chArr = file.toCharArray();
		for (int j = 0; j < chArr.length; j++) {
			if (chArr[j] < 0x80) {
				// lastIndexOf runs on the whole name, so only the extension dot stays unencoded.
				if (chArr[j] == '.' && j != file.lastIndexOf("."))
					res.append("%2E");
				else
					res.append(chArr[j]);
			} else { // need to escape
				try {
					// Each char is encoded on its own. Bytes of a multi-byte UTF-8 sequence are
					// all 0x80 or above, so toHexString gives two digits without padding.
					byte[] byteArr = file.substring(j, j + 1).getBytes("UTF8"); //$NON-NLS-1$ 
					for (int i = 0; i < byteArr.length; i++) {
						res.append("%").append(//$NON-NLS-1$
								Integer.toHexString(byteArr[i] & 0xFF));

					}
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset the Java platform is required to support; if the lookup
					// did fail, the char would be dropped after the warning.
					PublishService.logger.warn(e.getMessage(), e);
				}
			}

		}

		return res.toString();
	}

	/**
	 * Serves GET requests on the publish paths. Most branches answer directly. The final branch
	 * resolves the request to resource ids, pages them, builds and transforms each resource, and
	 * may add ETL delete items and a next-page link to the ds:dataSource root.
	 */
	public void doGet(InternalHttpExecutionContext context) throws Exception{
		long start = System.currentTimeMillis();

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		// The decoded URI is used for logging only; parsing below works from the request itself.
		String requestURI = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8"); //$NON-NLS-1$
		PublishService.logger.info("GET: " + requestURI); //$NON-NLS-1$
		PublishService.logger.debug(" -> Decoded: " + requestURI); //$NON-NLS-1$

		boolean primaryArtifact=true;
		
		// A request with an empty list of Accept headers gets * added, so the later Accept check
		// in respond finds a header.
		if ((request.getHeaders("Accept")!=null)&&(request.getHeaders("Accept").length==0))
			request.addHeader("Accept", "*");

	
		PubResourceContext pubResourceContext = null;
		// Building the context reads configuration from the request. A bad or conflicting
		// configuration ends with 400 before any path is examined.
		try {
			pubResourceContext = new PubResourceContext(context);
		} catch (BadConfigurationException badConfig) {
			PublishService.logger.error(badConfig.getMessage());
			badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_Bad_Configuration);
			return;
		}catch (BadRequestException bad) {
			PublishService.logger.error(bad.getMessage());
			badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_Configuration_Conflict);
			return;
		}
		try {
			URLDisector requestUrl = new URLDisector(request);
			String requestPath = requestUrl.getPath();
			String requestPathLowerCase = requestPath.toLowerCase();
			String requestQuery = requestUrl.getQuery();
			// METADATA PARAM
			boolean metadataSchema = requestUrl.getFirstValue("metadata") != null;
	
			// ETL MODE
			// If we have the modifiedSince filter the publish action to only return a subset, otherwise publish everything
			String modifiedSince = PubUtils.getInstance().convertDateToUTC(requestUrl.getFirstValue("modifiedSince", ""));
	
			// Full load means an ETL run from the beginning: there is no modifiedSince, or its
			// year is 1970 or earlier.
			boolean isFullLoad = calculateIsFullLoad(modifiedSince);
			
			pubResourceContext.setFullLoad(isFullLoad);
					
			// LINKSONLY MODE
			String linksOnly = requestUrl.getFirstValue("linksonly");
	
			// NOLINKS MODE
			String noLinks = requestUrl.getFirstValue("nolinks");
	
			// Publish text, not xml
			String ptext = requestUrl.getFirstValue("ptext");
	
			// Sets ETL mode, linksonly mode, nolinks mode; ptext for pub resources context
			pubResourceContext.setEtlMode(!CharUtil.isNullOrBlank(modifiedSince));
			// These flags are set by presence: any non-blank value, including false, turns the
			// mode on.
			pubResourceContext.setLinksOnlyMode(!CharUtil.isNullOrBlank(linksOnly));
			pubResourceContext.setNoLinksMode(!CharUtil.isNullOrBlank(noLinks));
			pubResourceContext.setPtext(!CharUtil.isNullOrBlank(ptext));
			pubResourceContext.setAttributes(requestUrl.getValues("attributeURI"));
			// Boolean.valueOf gives true only for a case-insensitive true, so other values mean
			// false.
			pubResourceContext.setEmbedTitles(Boolean.valueOf(requestUrl.getFirstValue("showEmbedTitles", "false")));
			pubResourceContext.setEmbedMaximized(Boolean.valueOf(requestUrl.getFirstValue("maximiseEmbeds", "false")));
	
			// Audit history filter
			boolean auditHistory = requestUrl.getFirstValue("history") != null;
			String endDate = PubUtils.getInstance().convertDateToUTC(requestUrl.getFirstValue("endDate", ""));
			String startDate = PubUtils.getInstance().convertDateToUTC(requestUrl.getFirstValue("startDate", ""));
			String[] contributorURI = requestUrl.getValues("contributor");
	
			if (auditHistory) {
				pubResourceContext.setHistoryInfo(new PubResourceContext.HistoryInfo(startDate, endDate, contributorURI));
			}
			PublishService.logger.debug("Serving " + request.getRequestLine().getUri());
	
			String pagingSize = requestUrl.getFirstValue("size");
			int pageSize = -1;
			// Example: size=250 stays 250 and size=5000 becomes 1000. size=abc, or no size at all,
			// becomes 100. size=0 or a negative size is kept, and paging is then off below.
			try {
					pageSize = Integer.parseInt(pagingSize);
					// Cap the page size
					if(pageSize > MAX_PAGE_SIZE) {
						pageSize = MAX_PAGE_SIZE;
					}
				} catch (NumberFormatException e) {
					pageSize = DEFAULT_PAGE_SIZE;
				}
			int pagePos = 0;
			// pos is read unless size parsed to -1 or lower; a missing or non-numeric pos means 0.
			if (pageSize > -1) {
				String pagingPosition = requestUrl.getFirstValue("pos");
				try {
					pagePos = Integer.parseInt(pagingPosition);
				} catch (NumberFormatException e) {
					pagePos = 0;
				}
			}
			String projectURI = requestUrl.getFirstValue("projectURI");
			String projectFilterInRequest = projectURI;
			// An explicit scoped value wins; without one, naming a project scopes the request. A
			// scoped request stays on its project and never links on to the next project's pages.
			String scopedRequest = requestUrl.getFirstValue("scoped");
			boolean scopeDeterminedByInitialRequest = false;
			if(!CharUtil.isNullOrBlank(scopedRequest)) {
				scopeDeterminedByInitialRequest = Boolean.parseBoolean(scopedRequest);
			} else {
				scopeDeterminedByInitialRequest = !CharUtil.isNullOrBlank(projectFilterInRequest);
			}
			// Paging is on for any positive size, which includes the default of 100 used when size
			// is absent.
			boolean pagingEnabled = pageSize > 0;
			String pageNo = requestUrl.getFirstValue("page");
			String token = requestUrl.getFirstValue("token");
			String mapToken = requestUrl.getFirstValue("maptoken");
			String deletedProjectID = requestUrl.getFirstValue("delPrjCtxID");
			String deletedProjectLinksPageID = requestUrl.getFirstValue("delPrjLinkPage");
	
			// A maptoken carries the links-map token of an ETL run from page to page.
			if(!CharUtil.isNullOrBlank(mapToken)) {
				pubResourceContext.setToken(mapToken);
			} else {
				// On the first request of an ETL run (no project, token or delete markers), the
				// shared links map registered under its fixed default key is purged, so the run
				// starts empty.
				if(pubResourceContext.isEtlMode() &&
					CharUtil.isNullOrBlank(projectURI) &&
					CharUtil.isNullOrBlank(token) && CharUtil.isNullOrBlank(deletedProjectID) && CharUtil.isNullOrBlank(deletedProjectLinksPageID))
				{
						SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap("http://DEFAULT.GC", SelfAwareLinksMap.class);
						linksMap.purge();
				}
			}
	
			// Records whether an href/rel next link was written, so that later branches do not
			// write a second one.
			boolean nextPageUrlWasSet = false;
	
			
			
			// ownLinks=true, in any case, turns on the pwned-links option, which makes getResource
			// skip the incoming base-link query in ETL mode.
			String ownLinks = requestUrl.getFirstValue("ownLinks");
			if(Boolean.TRUE.toString().equalsIgnoreCase(ownLinks)) {
				pubResourceContext.setConsiderPwnedLinks(true);
			}
			int artifactsCount = 0;
			boolean errorsPresent = false;
			String requestFields = "";
			
			PublishService.logger.debug("Request path: " + requestPath + "\t query: " + requestQuery + "\t fields: " + requestFields );
	
			// Order matters. matches() anchors each pattern at both ends, so /publish/report
			// matches only that exact ending, while /publish/report/reportsFeed must be tested
			// before the /publish/report/.* catch-all.
			if (requestPath.matches(".*/publish")) {
				response.setStatusCode(200);
			} else if(requestPathLowerCase.matches(".*/publish/version.*")){
				Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
				Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
				dataSourceElement.setPrefix("ds");
				decorateVersion(dataSourceElement);
				dataSourceDOM.appendChild(dataSourceElement);
				PublishServiceUtil.setResponse(response, dataSourceDOM);
				
				return;
			
			}else if (requestPath.matches(".*/publish/initialize$")) {
				// With metadata set, initialize, templateLibrary and templateLibrary/<name> answer
				// without a body.
				if (!metadataSchema) {
					doInitialize(context);
				}
			} else if (requestPath.matches(".*/publish/templateLibrary$")) {
				if (!metadataSchema) {
					doGetResourceInternal(context, "templateLibrary");
				}
			} else if (requestPath.matches(".*/publish/templateLibrary/.*")) {
				if (!metadataSchema) {
					// The last path segment names the stored template, but doGetResourceInternal
					// itself takes the name from the request URI.
					doGetResourceInternal(context, requestPath.replaceAll(".*/", ""));
				}
			} else if (requestPathLowerCase.matches(".*/publish/schema/.*")) {
				
				// Static schemas are chosen from the lower-cased path.
				PubSchemas.getStaticSchema(pubResourceContext,requestPathLowerCase);
			} else if (requestPathLowerCase.matches(".*\\/publish/print/(collection|module|requirement)")) {
				// GET print of a collection, module or requirement produces the file synchronously
				// through the deprecated doGetPrintReport.
				doGetPrintReport(pubResourceContext);
			} else if (requestPath.matches(".*/publish/cleanupOldTempReports")) {
				PublishService.logger.info("Request to cleanup old reports received");
				// Only repository admins or holders of the project-admin role may start the
				// cleanup. It runs as a task one second after it is scheduled.
				if (RepositoryRoleCheck.INSTANCE.isJazzAdmin() ||RepositoryRoleCheck.INSTANCE.hasRole("JazzProjectAdmins")) {
					try {
						 Task cleanupTask = new ReportsRecentFeedsWorker();
						 cleanupTask.schedule(1L, TimeUnit.SECONDS);
						OK(request, response, "Old reports cleanup started. Please check the log.");
					} catch(Exception e) {
						PublishServiceUtil.setResponse(response, "Error: " + e.getMessage(), 500);
					}
				} else {
					forbidden(request, response, "Must be JazzAdmin to access this context");
					return;
				}
			} else if (requestPath.matches(".*/publish/report")) {
				// reportURL names a stored report; its .json parameters file is fetched and
				// returned as text.
				String reportURL = requestUrl.getFirstValue("reportURL", "");
				if (reportURL.equalsIgnoreCase("")) {
					PublishService.logger.error("Missing report URL");
					badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingReportURL);
					return;
				}
				
				// The Request-URI header is replaced with the .json URL before retrieval.
				// doGetResourceInternal names the stored item after the last segment of the
				// request URI that RequestUtils reports.
				request.removeHeaders("Request-URI");
				request.addHeader("Request-URI", reportURL+".json");
				doGetResourceInternal(context, reportURL.replaceAll(".*/", "") + ".json");
				// The entity written by the retrieval is read back and set again through
				// PublishServiceUtil.setResponse.
				String reportInfo = EntityUtils.toString(response.getEntity());
				PublishServiceUtil.setResponse(response, reportInfo);
			} else if (requestPath.matches(".*/publish/report/reportsFeed$")) {
				doGetResourceInternal(context, "reportsFeed");
			} else if (requestPath.matches(".*/publish/report/.*")) {
				String reportName = requestPath.replaceAll(".*/", "");
				// A recent report is first looked up in the feed by request path. A hit is
				// streamed from its file on disk; a miss, or an unreadable file, falls back to the
				// stored copy by name.
				RecentReportsFeedItem reportItem = ReportsRecentFeedsWorker.INSTANCE.getReportFeedItemFromURL(requestPath);
				boolean reportFound = false;
				if(reportItem != null) {
					reportName = reportItem.getReportName();
					String filePath = reportItem.getReportFilePath();
				
					reportFound = getReportFromFile(context, filePath, reportItem.getContentType());
				}
				if(reportFound) {
					// With the configured option on, a temp report file is deleted once it has
					// been served; a failed delete is only logged.
					if (Config.getInstance().shouldDeleteTempReportsAfterRetrieval()) {
						String filePath = reportItem.getReportFilePath();
						if (!CharUtil.isNullOrBlank(filePath)) {
				        	try {
								if (new File(filePath).delete()) {
									PublishService.logger.info(filePath + " retrieved and cleaned up");
								}
							} catch (Exception io) {
								PublishService.logger.warn(io.getMessage());
							}
						}
					}					
				} else {
					doGetResourceInternal(context, reportName);
				}
				Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent");
				// Firefox and Chrome get the extended filename*=UTF-8'' form, with the name as it
				// appears in the path. Other agents get a decoded name in a quoted filename.
				if (userAgentHeader != null && (userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))) {
					context.getResponse().addHeader("Content-Disposition", "attachment; filename*=UTF-8''"+reportName);
				} else {
					if (userAgentHeader != null && userAgentHeader.getValue().contains("Safari")) {
						reportName = PublishRPEReportsUtils.decodeReportName(reportName);
						// Names longer than 255 chars are cut to their first 254.
						if (reportName.length() > 255) {
							reportName = reportName.substring(0, 254);
						}
						// The UTF-8 bytes are reinterpreted as ISO-8859-1 chars, one char per
						// byte, so the header carries the raw UTF-8 byte sequence.
						byte[] name_bytes = reportName.getBytes("UTF_8");
						String nEncoded = new String(name_bytes, "ISO-8859-1");

						context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + nEncoded + "\"");
					}
					else{
						reportName = PublishRPEReportsUtils.decodeReportName(reportName);
						if(reportName.length()>255)
							reportName = reportName.substring(0, 254);

						try{
							// Other agents get escapeString's percent-encoding; MSIE 8.0 also has
							// its semicolons encoded as %3B.
							String reportNameEncoded = escapeString(reportName);
							if (userAgentHeader.getValue().contains("MSIE 8.0"))
								reportNameEncoded = reportNameEncoded.replaceAll(";", "%3B");
							context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + reportNameEncoded + "\"");
						}catch (Exception e) {
							PublishService.logger.warn(e.getMessage(),e);
						}
					} 
					PublishService.logger.debug("Report name: " + reportName);
				}
					
			} else if (requestPathLowerCase.matches(".*\\/publish/views")) {
				// For views, metadata returns the dynamic schema; otherwise PubPrintView writes
				// the response.
				if (metadataSchema) {
					PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
					return;
				}
				PubPrintView view = new PubPrintView(domainService, pubResourceContext);
				view.execute();
				
				
			} else if (!(requestPathLowerCase.matches(".*\\/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids)\\/\\*") ||
						((requestPathLowerCase.matches(".*/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids)") && (requestUrl.getQuery() != null))))){
				badRequest(request, response, requestPath);
			} else if (metadataSchema) {
				// Dynamic schemas are served here only for paths that passed the allow-list above.
				PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
			} else {
				if (requestPathLowerCase.matches(".*\\/publish\\/.*\\/\\*")) {
					requestUrl = new URLDisector(URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8").replaceFirst("\\/\\*", ""));
				}
				
				// Explicit resource ids scope the request to them, which stops any move to other
				// projects.
				if(requestUrl.getValues("resourceURI")!=null){
					scopeDeterminedByInitialRequest = true;
				}
					
				// The class name taken from the path later picks the Pub* transformer for services
				// other than resources.
				String className = requestUrl.getClassName();
				String[] uriValueList= requestUrl.getValues("collectionURI");
				// collectionURI is replaced by a resources URL that lists the members of the named
				// collections.
				if(uriValueList != null){
					requestUrl = createCollectionUrl(pubResourceContext, requestUrl);
					scopeDeterminedByInitialRequest = true;
				}
				uriValueList = requestUrl.getValues("moduleURI");
	
				// Module URIs: the modules themselves for /modules, otherwise their bindings
				if (uriValueList != null && requestPathLowerCase.contains("/modules")) {
					requestUrl = createModuleUrl(pubResourceContext, requestUrl);
					scopeDeterminedByInitialRequest = true;
				} else if (uriValueList != null) {
					String [] viewURI= requestUrl.getValues("viewURI");
					String [] viewName= requestUrl.getValues("viewName");
					// A viewName without a viewURI is resolved by title within the project, using
					// module-public scope. Without a project the request is rejected with 400.
					if(viewURI==null && viewName!=null){
						if (projectURI == null) {
							badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
							return;
						}
						viewURI=getViewURIFromNames(context, projectURI, viewName, Scope.MODULES_PUBLIC.value());
					}
					if (viewURI != null) {
						// With views, each module is paired with each view; without views, each
						// module gets a module_<id> placeholder for ViewExecutor.
						requestUrl = createModuleBindingsUrl(pubResourceContext, requestUrl, viewURI);
						scopeDeterminedByInitialRequest = true;
					} else {
						requestUrl = createModuleBindingsUrl(pubResourceContext, requestUrl);
						scopeDeterminedByInitialRequest = true;
					}
					// A single empty id means the bindings matched nothing, so an empty data
					// source is returned with totalCount 0.
					if (requestUrl.getValues("resourceURI").length == 1 && requestUrl.getValues("resourceURI")[0]=="") {
						setEmptyResponse(response, artifactsCount);
						return;
					}
				}
				
				String projectName = requestUrl.getFirstValue("projectName");
				// projectName is looked up only when projectURI is absent. Scope was already
				// decided from the original parameters above, so a name alone does not scope the
				// request.
				if (projectURI == null && projectName != null) {
					projectURI=getProjectURIsFromNames(context, projectName);
				}
				
				String[] resourceCacheId= requestUrl.getValues("resourceCacheId");
				// Cached view results replace the id list; only the first resourceCacheId is read.
				if(resourceCacheId!=null){
					requestUrl = getURItoCacheId(resourceCacheId);
					scopeDeterminedByInitialRequest = true;
				}
	
				String [] viewURI= requestUrl.getValues("viewURI");
				String [] viewName= requestUrl.getValues("viewName");
				// Same name lookup as for modules, but with public view scope.
				if(viewURI==null && viewName!=null){
					if (projectURI == null) {
						badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
						return;
					}
					viewURI=getViewURIFromNames(context, projectURI, viewName, Scope.PUBLIC.value());
				}
				
	
				if (viewURI != null) {
					// Views turn into the ids of their rows, adjusted by addResourceURI and
					// removeResourceURI.
					requestUrl=getURItoViewResources(pubResourceContext, viewURI, requestUrl.getValues("addResourceURI"), requestUrl.getValues("removeResourceURI"));
					scopeDeterminedByInitialRequest = true;
				}
					String [] typeURI= requestUrl.getValues("typeURI");
					String [] typeName= requestUrl.getValues("typeName");	
					// typeName resolves to type ids by exact title; names that match nothing leave
					// a single empty id.
					if(typeURI==null && typeName!=null){
						if (projectURI == null) {
							badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
							return;
						}
						typeURI=getTypeURIFromNames(pubResourceContext, projectURI, typeName);
					}
					
					
	
				uriValueList= requestUrl.getValues("resourceURI");
	
				// A lone empty id gives an empty data source with totalCount 0.
				if (uriValueList != null && uriValueList.length == 1 && uriValueList[0].length() == 0) {
					setEmptyResponse(response);
					return;
				}
	
				// When no ids were named, most services list their artifacts through a SPARQL
				// query built from the service name; reqproids and linktypes have listings of
				// their own.
				boolean useGenericApproach = false;
				// If there were no resource URIs supplied then they must want everything except linktypes and reqproids:
			  
				if (uriValueList == null){
					// With no ids, resources publishes everything, while comments, revisions and
					// reviews require ids and fail with 400.
					if (requestPathLowerCase.contains("/publish/resources")) {
						pubResourceContext.setAllResources(true);
					}
					// They did not include a list of resource URIs to be harvested,
					// which comments, revisions and reviews require:
					else if (requestPathLowerCase.contains("/publish/comments")) 
					{
						throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
					}
					else if (requestPathLowerCase.contains("/publish/revisions")) 
					{
						throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
					}
					else if (requestPathLowerCase.contains("/publish/reviews")) 
					{
						throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
					}
				
					if (!requestPathLowerCase.contains("/publish/reqproids") && !requestPathLowerCase.contains("/publish/linktypes")) {
						useGenericApproach = true;
					}
				}
				// Comments are built in one go, and the size parameter is ignored here.
				if (requestPathLowerCase.contains("/publish/comments")) {
					if (pagingEnabled)
						PublishService.logger.warn("Paging not supported for commenting; ignoring page size...");
					PublishServiceUtil.setResponse(response, buildResourceComments(pubResourceContext,requestUrl));
				} else if (requestPathLowerCase.contains("/publish/linktypes")) {
					// Link types are timed under the ReportingServices counter. stop runs in
					// finally, so failed calls are measured too.
					TimeCounter timer =  (TimeCounter) CounterService.getInstance()
		            		.createCounter("ReportingServices", TimeCounter.class, "Get link types", "Link Types", ICounter.Unit.Time);
		            TimeCounter.Run getLinkTypes = timer.start();
		            try{
		            	PublishServiceUtil.setResponse(response, buildLinkTypes(pubResourceContext,projectURI,pagingEnabled));
		            }finally{
		            	getLinkTypes.stop();
		            }
						
				} else if (requestPathLowerCase.contains("/publish/reqproids")) {
					// ReqPro mappings page themselves from pos and size, using a disector of the
					// original request rather than the rewritten requestUrl.
					PublishServiceUtil.setResponse(response, new PubReqProMappings(pageSize, pagePos, new URLDisector(request)).buildReqProMappings(pubResourceContext));
				} else {
					// General case: one ds:dataSource root collects every resource transformed on
					// this page.
					Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
					Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
					dataSourceElement.setPrefix("ds");
					decorateVersion(dataSourceElement);
	
					boolean moreProjects = false;
	
					// Sorted non-archived project ids give the order in which an unscoped run
					// walks through the projects.
					List<IJAFProjectArea> projectResources=pubResourceContext.getNonArchivedProjects();
					 List<String> ids = getSortedProjectAreaIds( pubResourceContext,  projectResources);
					 
					 ReportingConfiguration contextConfiguration = pubResourceContext.getContextConfiguration();
					 // A local configuration pins the request to the configuration's own project.
					 // A projectURI naming another project is rejected with 400, and no further
					 // project pages follow.
					 if(contextConfiguration.isLocal()){
						 IConfigurationCacheService configCache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
						 String projectUrl = configCache.findProjectForConfiguration(contextConfiguration.getLocalUri());
						 IProjectAreaService projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
						 String lcProjectId = projectService.getProjectArea(projectUrl).getId();
						 if(CharUtil.isNullOrBlank(projectURI)){
							 projectURI = lcProjectId;
						 }else if(!projectURI.equals(lcProjectId)){
							 badRequest(request, response, "The local configuration does not match the request project parameter");
							 return;
						 }
						 moreProjects = false;
					 }else{
						 
						 // Otherwise a missing project falls back to the context project, and
						 // finding one scopes the request.
						 if(CharUtil.isNullOrBlank(projectURI)) {
							 projectURI = pubResourceContext.getContextProjectUrl();
							 if(!CharUtil.isNullOrBlank(projectURI)){
								 scopeDeterminedByInitialRequest = true;
							 }
						 }
						 
						 // Under the global default configuration with still no project, the first
						 // sorted project id is used and recorded as the context project URL if
						 // none is set.
						 if(CharUtil.isNullOrBlank(projectURI) && contextConfiguration.isGlobalDefault() && !ids.isEmpty() ){
							 projectURI = ids.get(0);
							 
							 pubResourceContext.setContextProjectUrlIfNull(Config.getInstance().getJFSProjectAreasUrl() + "/" +	projectURI);						 
						 }
						 
					
					 
						
						
						// In ETL mode the matching project's default configuration becomes the
						// context configuration.
						if (!CharUtil.isNullOrBlank(projectURI) && projectResources != null) {
							for(IJAFProjectArea project : projectResources) {
								if(!project.isArchived() && pubResourceContext.isEtlMode() && projectURI.equals(project.getId())) {
									pubResourceContext.setProjectDefaultConfigurationAsContextConfiguration(project.getUrl());
									break;
								}
							}
							// More projects follow unless this is the last sorted id. Example: ids
							// [a, b, c] with projectURI b gives 1 < 2, true; with projectURI c it
							// gives 2 < 2, false.
							moreProjects = ids.indexOf(projectURI) < ids.size() - 1;
						}
					}
					 
					 	
	
					
	
					// Scoped requests stay on their project, whatever was computed above.
					if(scopeDeterminedByInitialRequest) {
						moreProjects = false;
					}
	
					
					// ETL runs add deleted items after the last data page. The flag is cleared
					// below whenever another data page follows, or when the run is a full load.
					boolean addDeletesToResponse = pubResourceContext.isEtlMode();
					boolean hasNextPage = false;
					boolean deletedLinksPageResourcesLoaded = false;
					// Holds token=..&page=.. from the request so that a stored query can be
					// continued. It is a one-element array so getPagedResources can replace it
					// with the next continuation.
					String[] nextQueryPage = { token == null ? null : "token=" + token + "&page=" + pageNo };
					if (pagingEnabled) {
						PublishService.logger.debug("Paging enabled. Generating next page url");
						if (uriValueList != null) {
							// Explicit ids longer than one page are sliced by pos. Example: 250
							// ids, size 100 and pos 200 give 250 - 200 = 50 < 100, so ids 200 to
							// 249, and the next link points at pos 300. That request finds 250 <
							// 300 and lists nothing.
							if (uriValueList.length > pageSize) {
								if (uriValueList.length >= pagePos) {
									hasNextPage = true;
									int subSetSize = pageSize;
									if (uriValueList.length - pagePos < pageSize) {
										if (uriValueList.length - pagePos < 0) {
											subSetSize = uriValueList.length;
										} else {
											subSetSize = uriValueList.length - pagePos;
										}
										
									}
									// The subList end, pagePos + subSetSize, stays within the list
									// because subSetSize was cut to the remaining count.
									List<String> uriSubList = Arrays.asList(uriValueList).subList(pagePos, pagePos + subSetSize);
									String[] tempUriList = new String[subSetSize];
									for (int i = 0; i < uriSubList.size(); i++) {
										tempUriList[i] = uriSubList.get(i);
									}
									uriValueList = tempUriList;
								} else {
									uriValueList = null;
								}
							}
							// The next link advances pos by one page size; deletes wait until the
							// id list is exhausted.
							if (hasNextPage) {
								String nextPageUrl = PublishServiceUtil.getNextPageUrl(request, pageSize, pagePos + pageSize, projectURI, pubResourceContext.getToken(), nextQueryPage[0], null, scopeDeterminedByInitialRequest);
								PublishService.logger.debug("Next page at: " + nextPageUrl);
								dataSourceElement.setAttribute("href", nextPageUrl);
								dataSourceElement.setAttribute("rel", "next");
								addDeletesToResponse = false;
								nextPageUrlWasSet = true;
							} else {
								// On the last id page of an incremental ETL run, deletes are added
								// only if the request already carries one of the delete markers.
								if(pubResourceContext.isEtlMode()) {
									if(pubResourceContext.isFullLoad()){
										addDeletesToResponse = false;
									}else{
											addDeletesToResponse = deletedProjectID != null || deletedProjectLinksPageID != null;
									}
								}
							}
						} else {
							// Without explicit ids the page comes from a query. hasNextPage starts
							// true, and the query result decides its final value.
							hasNextPage = true;
							String deletesProject = requestUrl.getFirstValue("delPrjCtxID");
							String deletedProjectLinksPage = requestUrl.getFirstValue("delPrjLinkPage");
							// No delPrjCtxID means a normal data page rather than a delete pass.
							if (CharUtil.isNullOrBlank(deletesProject)) {
								MutableBoolean queryHasNextPage = new MutableBoolean(hasNextPage);
								TimeCounter timer = (TimeCounter) CounterService
										.getInstance().createCounter(
												"ReportingServices",
												TimeCounter.class,
												"Paging Resources", "Get page",
												ICounter.Unit.Time);
								TimeCounter.Run getSparql = timer
										.start();
								try {
									// Without a project no query runs, and no further page is
									// offered.
									if (!CharUtil.isNullOrBlank(projectURI)) {
										if (pubResourceContext.shouldReturnDataForProject((projectURI))) {
											String sparql = null;
											// ETL runs use the project query with views and links.
											// Services given no ids use the generic query by
											// service name. The remaining case uses the paged
											// modified-since query.
											if (pubResourceContext.isEtlMode()) {
												sparql = getPagedETLResourcesSparqlQuery(
														pubResourceContext, modifiedSince,
														projectURI);
											} else if (useGenericApproach) {
												sparql = getURItoAllResources(
														pubResourceContext,
														requestUrl.getResourceName().toLowerCase(),
														modifiedSince, projectURI, typeURI);
											} else {
												sparql = getPagedResourcesSparqlQuery(
														pubResourceContext, modifiedSince,
														-1, -1, projectURI);
											}
											
											// getPagedResources either starts a fresh query or
											// continues the stored one named by nextQueryPage. It
											// clears queryHasNextPage when the results end.
											uriValueList = getPagedResources(sparql,
												pubResourceContext, modifiedSince,
												pageSize, pagePos, pageNo, projectURI,
												nextQueryPage, queryHasNextPage);
										} else {
											// A project the context excludes lists nothing;
											// hasNextPage stays true, but the link below is then
											// withheld.
											uriValueList = null;
										}
									} else {
										queryHasNextPage.setValue(false);
									}
								} finally {
									getSparql.stop();
									// Set in finally, so the counter stops and hasNextPage is
									// copied even when the query throws.
									hasNextPage = queryHasNextPage.booleanValue();
								}
							} else if (deletedProjectLinksPage != null
									&& deletedProjectLinksPage.length() > 0) {
								int deletedPageNumber = -1;
								try {
									deletedPageNumber = Integer
											.parseInt(deletedProjectLinksPage);
								} catch (NumberFormatException e) {
									// A non-numeric page leaves deletedPageNumber at -1, so
									// nothing is listed.
									pagePos = -1;
								}
								if (deletedPageNumber > -1) {
									String[] nextPageUrl = new String[1];
									String[] projectID = new String[1];
									Map<String, Document> feeds = null;
									HashMap<String, IJAFProjectArea> projectIDs = new HashMap<String, IJAFProjectArea>();
									// createFeeds fills projectIDs and fetches the delete feed of
									// the project named by delPrjCtxID. The feed is then looked up
									// by that project's URL.
									feeds = createFeeds(pubResourceContext,
												request, requestUrl, modifiedSince, pagingEnabled,
												projectID, projectIDs);
									if (projectIDs.containsKey(deletedProjectID)
												&& projectIDs
														.get(deletedProjectID) != null
												&& feeds.containsKey(projectIDs.get(deletedProjectID).getUrl())) {
										Document feedSince = feeds.get(projectIDs
														.get(deletedProjectID).getUrl());
										MutableBoolean hasMoreLinkPages = new MutableBoolean(
													false);
										// The ids on this page are resources whose links were
										// deleted while the resources themselves remain.
										uriValueList = getDeletedLinkFeedItems(pubResourceContext,
															feedSince, deletedPageNumber,
															hasMoreLinkPages);
										if (uriValueList != null) {
											// hasNextPage is cleared so the generic next-page link
											// below is not written; the links page writes its own
											// link instead.
											hasNextPage = false;
											if (hasMoreLinkPages.booleanValue()) {
												// The next links page keeps the same project and
												// adds one to delPrjLinkPage.
												nextPageUrl[0] = PublishServiceUtil
														.getNextPageUrlByIDAndLinkPage(
																request, "delPrjCtxID",
																projectID[0],
																false,
																"delPrjLinkPage",
																Integer.toString(deletedPageNumber + 1));
												
											}
											deletedLinksPageResourcesLoaded = true;
											if (nextPageUrl[0] != null) {
												dataSourceElement.setAttribute(
														"href", nextPageUrl[0]);
												dataSourceElement.setAttribute(
														"rel", "next");
												nextPageUrlWasSet = true;
											}
										} else {
											uriValueList = null;
										}
									} else {
										uriValueList = null;
									}
								} else {
									uriValueList = null;
								}
							} else {
								// delPrjCtxID without a links page lists no resources here; the
								// deletes block below supplies the feed items.
								uriValueList = null;
								hasNextPage = false;
							}
							if (hasNextPage) {
								// The next query page is offered only while the context still
								// returns data for this project.
								if(pubResourceContext.shouldReturnDataForProject(projectURI)){
									String nextPageUrl = PublishServiceUtil.getNextPageUrl(request, pageSize, pagePos + pageSize, projectURI, pubResourceContext.getToken(), nextQueryPage[0], null, scopeDeterminedByInitialRequest);
									PublishService.logger.debug("Next page at: " + nextPageUrl);
									dataSourceElement.setAttribute("href", nextPageUrl);
									dataSourceElement.setAttribute("rel", "next");
									addDeletesToResponse = false;
									nextPageUrlWasSet = true;
								} else {
									addDeletesToResponse = false;
									nextPageUrlWasSet = false;
								}
							} else {
								// A deleted-links page adds no feed items itself.
								if(deletedLinksPageResourcesLoaded) {
									addDeletesToResponse = false;
								} else if(pubResourceContext.isEtlMode()) {
									if(pubResourceContext.isFullLoad()){
										addDeletesToResponse = false;
									}else{
											addDeletesToResponse = deletedProjectID != null || deletedProjectLinksPageID != null;
									}
								}
								
							}
						}
					}
					// The root is attached now, so transformers append into a document that
					// already has its document element.
					dataSourceDOM.appendChild(dataSourceElement);
					PubElement dataSourcePubElement = new PubElement(dataSourceElement, dataSourceDOM);
					PubResources pubResources = new PubResources();
					// Stays null until a resource reaches the transform step; doSort runs only if
					// one did.
					Object transformer = null;
					if (uriValueList != null) {
						
						// startHarvesting registers the ids, and describe fetches their
						// descriptions in one batch before the per-resource loop reads them.
						pubResourceContext.startHarvesting(uriValueList);
						
						PublishService.logger.debug("Describing resources...");
						
						
						TimeCounter timer =  (TimeCounter) CounterService.getInstance()
			            		.createCounter("ReportingServices", TimeCounter.class, "Multi describes", "Describe", ICounter.Unit.Time);
			            TimeCounter.Run getMultiDescribes = timer.start();
						
						try{
						
							pubResourceContext.describe(Arrays.asList(uriValueList));
						
						}finally{
						
							getMultiDescribes.stop();
						
						}
						  
						  // Derived links are gathered only for non-ETL runs with links enabled,
						  // for every resource on this page in a single call.
						  if(pubResourceContext.isNonEtlMode() && !pubResourceContext.isNoLinksMode()) {
	                      		// Collect derived links for the resources on this page
	                      		StringBuilder resourceUris = new StringBuilder();
	                      		for(int i =0; i < uriValueList.length; i++){
	                      			if(i!=0){
	                      				resourceUris.append(",");
	                      			}
	                      			// With more than one described resource, bound artifacts are
	                      			// noted: a binding's rm:boundArtifact id is registered with
	                      			// coreHarvesting against the binding id.
	                      			if(pubResourceContext.getdescribeInfoMap().size() > 1 && uriValueList[i] != null && !uriValueList[i].contentEquals("")) {
	                      				NodeList nodeList = PublishServiceUtil.xPathQuery(pubResourceContext.load(uriValueList[i]), "/rdf:RDF/rm:Artifact/rm:boundArtifact");
	                      				if(nodeList != null && nodeList.getLength() > 0) {
	                      					// The first attribute of the first boundArtifact
	                      					// element is taken as the bound resource URL, and its
	                      					// last segment is used as the id.
	                      					String uri = nodeList.item(0).getAttributes().item(0).getNodeValue();
	                      					uri = uri.substring(uri.lastIndexOf("/")+1);
	                      					
	                      					// coreHarvesting receives the bound artifact's id
	                      					// first and the binding's id second.
	                      					pubResourceContext.coreHarvesting(uri,uriValueList[i]);
	                      				}
	                      			}
	                      			// The derived-links query takes a comma-separated list of
	                      			// front-side resource URLs, such as
	                      			// <front>/resources/a,<front>/resources/b.
	                      			String resourceUri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + uriValueList[i];
	                      			resourceUris.append(resourceUri);
	                      		}
	                      		try {
		              				List<String> allLinkTypes = OSLCLinkType.getAllOSLCLinkTypesValues();
		              				List<ClientLink> derivedLinks = 	((ILinkQueryUtil)ServiceManager.getService(this, ILinkQueryUtil.class)).getDerivedLinks(resourceUris.toString(), context.getRestParams(), true, allLinkTypes);
		              				if(derivedLinks != null) {
		              					for(ClientLink clientLink : derivedLinks) {
		              						List<String> targetURLs = clientLink.getTargetURLs();
		              						for(String targetUrl :targetURLs) {
		              							// Only targets under the front-side /resources/ path
		              							// are kept. They are filed in the context's
		              							// derived-links map under their last segment, and
		              							// several links to one target share a list.
		              							if(targetUrl.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")){
		              								String resourceId = targetUrl.substring(targetUrl.lastIndexOf('/') +1);
		                      						List<ClientLink> storedClientLinks = pubResourceContext.getDerivedLinksMap().get(resourceId);
		                      						if(storedClientLinks == null) {
		                      							LinkedList<ClientLink> clientLinksToAdd = new LinkedList<ClientLink>();
		                      							clientLinksToAdd.add(clientLink);
		                      							pubResourceContext.getDerivedLinksMap().put(resourceId, clientLinksToAdd);
		                      						} else {
		                      							storedClientLinks.add(clientLink);
		                      						}
		              							}
		              						}
		              						
		              					}
		              				}
		              			} catch (Exception e) {
		              				// A failing derived-links query loses only those links; the
		              				// page is still built.
		              				PublishService.logger.warn(e.getMessage(), e);
		              			}
	                      }
						// One failing resource does not stop the page. Its error is logged,
						// errorsPresent is set, and the loop goes on.
						for (String resourceId : uriValueList) {
							try {
								Document document = PublishServiceUtil.loadDOMInputStream(null);
								Element resourcesElement = document.createElement("resources");
								document.appendChild(resourcesElement);
								
								// reviews and revisions have builders of their own; other services
								// go through getResource.
								if (requestPathLowerCase.contains("/publish/reviews")) {
									Document resultDocument = getReview(pubResourceContext, resourceId);
									if (resultDocument != null) {
										PublishServiceUtil.appendNode(resourcesElement, resultDocument);
									}
								} else if (requestPathLowerCase.contains("/publish/revisions")) {
									Document resultDocument = getResourceRevisions(pubResourceContext, resourceId);
									if (resultDocument != null) {
										PublishServiceUtil.appendNode(resourcesElement, resultDocument);
									}
								}
	
								else {
									PublishService.logger.trace(String.format("Getting resource %s", resourceId));
									Document resultDocument = null;
									timer =  (TimeCounter) CounterService.getInstance()
						            		.createCounter("ReportingServices", TimeCounter.class, "Get resource", "TOTAL", ICounter.Unit.Time);
						            TimeCounter.Run getResource = timer.start();
						            try{
	
										// Content is generated except for the resources and
										// collections services. The resource is treated as
										// primary, so its type must fit the service.
										resultDocument = getResource(pubResourceContext,
												resourceId,  !requestPathLowerCase.contains("/publish/resources") && !requestPathLowerCase.contains("/publish/collections"), null,
												false, primaryArtifact);
						            }catch(Exception ex){
						            	PubResourceContext.DescribeInfo dinfo = pubResourceContext.getDescribeInfo(resourceId);
						            	PublishFilter.logFilteredResource(dinfo,ex);
						            }finally{
						            	getResource.stop();
						            }
									if (resultDocument == null) {
										continue;
									} else {
										PublishService.logger.trace(String.format("Resource %s not null", resourceId));
									}
									// Screen flows gain a uiSketches block. For each UIActivity,
									// the sketch named by its path is fetched through the publish
									// uiSketches endpoint and its aggregated content is copied in.
									if (requestPathLowerCase.contains("/publish/screenflows")) {
										PubElement uiSketches = new PubElement("uiSketches");
										Document diagramContent = PublishServiceUtil.getContentFromDocSrc(resultDocument, "");
										NodeList nodeList = PublishServiceUtil.xPathQuery(diagramContent,
												"/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
										ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
										for(int i=0; i<nodeList.getLength(); i++) {
										
											// Sketches are fetched through this server's own
											// publish endpoint, under the context configuration.
											Document uiSketchDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() +
													"/publish/uiSketches?resourceURI=" +PublishServiceUtil.getNodeAttributeValue(nodeList.item(i), "path"), configuration);
											if (uiSketchDocument != null) {
												PubElement uiSketch = uiSketches.addPubElement("sketch", null);
												uiSketch.addAttribute("id", PublishServiceUtil.getNodeAttributeValue(nodeList.item(i), "path"));
												uiSketch.addAttribute("description", PublishServiceUtil.getNodeValue(uiSketchDocument, 
														"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='description']/text()"));
												NodeList nodeList2 = PublishServiceUtil.xPathQuery(uiSketchDocument, "//ds:aggregatedContent");
												for(int j=0; j<nodeList2.getLength(); j++) {
													PublishServiceUtil.appendNode(uiSketch.getElement(), nodeList2.item(j));
												}
											}
										}
										PublishServiceUtil.appendNode(resultDocument.getFirstChild(), uiSketches.getDocument());
									} else if (requestPathLowerCase.contains("/publish/storyboards")) {
										PubElement uiSketches = new PubElement("uiSketches");
										Document storyContentDocument = PublishServiceUtil.getContentFromDocSrc(resultDocument, "");
										NodeList nodeList = PublishServiceUtil.xPathQuery(storyContentDocument, "/*[local-name()='Document']/*[local-name()='frame']");
										if (nodeList != null) {
											int frames = nodeList.getLength();
											PubElement storyFrames = new PubElement("numberOfFrames");
											storyFrames.setText(frames + "");
											for(int i=0; i<nodeList.getLength(); i++) {
												Node frameNode = nodeList.item(i);
												// A master of the form sketchId#frameKey names an
												// external sketch; an empty id part means the master
												// is another frame of this storyboard.
												String masterAttribute = PublishServiceUtil.getNodeAttributeValue(frameNode, "master");
												if (!"".equals(masterAttribute)) {
														String id = masterAttribute.replaceFirst("#.*", "");
														List<Node> baseFrames = new LinkedList<Node>();
														boolean isBaseStandalone = false;
														// If no frame matches masterFrameKey, the loop stops
														// as well.
														while ("".equals(id)) {
															// Follows the chain of in-storyboard masters by key.
															// Example: frame F with master #k1, frame k1 with
															// master #k2, and frame k2 with master s7#x give
															// baseFrames [k1, k2] and id s7.
															String masterFrameKey = masterAttribute.substring(masterAttribute.indexOf('#') +1);
															boolean found = false;
															for (int j=0;j<nodeList.getLength();j++) {
																Node n = nodeList.item(j);
																String k = PublishServiceUtil.getNodeAttributeValue(n, "key");
																if (masterFrameKey.equals(k)) {
																	baseFrames.add(n);
																	found = true;
																	String m = PublishServiceUtil.getNodeAttributeValue(n, "master");
																	if ("".equals(m)) {
																		isBaseStandalone = true;
																	} else {
																		id = m.replaceFirst("#.*", "");
																		if("".equals(id)) {
																			masterAttribute = m;
																		}
																	}
																	break;
																}
															}
															// Stops at a frame with no master, which is a
															// standalone base, or when no frame has the wanted
															// key.
															if(isBaseStandalone || !found) {
																break;
															}
														}
														// With an external sketch, the frame's own primary
														// layer is added first. Then each base frame's
														// primary layer and changes follow in chain order,
														// and the frame's own changes come last.
														if (!id.equals("")) {
															ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
															Document uiSketchDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() +
																	"/publish/uiSketches?resourceURI=" + id, configuration);
															if (uiSketchDocument != null) {
																PubElement uiSketch = uiSketches.addPubElement("sketch", null);
																uiSketch.addAttribute("id", id);
																uiSketch.addAttribute("framekey", PublishServiceUtil.getNodeAttributeValue(frameNode, "key"));
																updateDocumentWithFramePrimary(frameNode, uiSketchDocument);
																for (Node baseFrame  : baseFrames) {
																	updateDocumentWithFramePrimary(baseFrame, uiSketchDocument);																
																	updateDocumentWithFrameChanges(baseFrame, uiSketchDocument);
																}
																updateDocumentWithFrameChanges(frameNode, uiSketchDocument);
																NodeList nodeList2 = PublishServiceUtil.xPathQuery(uiSketchDocument, "//ds:aggregatedContent");
																for(int j=0; j<nodeList2.getLength(); j++) {
																	PublishServiceUtil.appendNode(uiSketch.getElement(), nodeList2.item(j));
																}
															}
														} else if(isBaseStandalone){
															for (Node baseFrame  : baseFrames) {
																updateFrameWithBaseFramePrimary(baseFrame, frameNode);
															}
														}
													} else {
														// Frames with no master get their reused parts
														// expanded in place.
														expandReusedParts(new HashSet<Node>(), pubResourceContext, frameNode);
													}
	
											}
											PublishServiceUtil.appendNode(resultDocument.getFirstChild(), uiSketches.getDocument());
											PublishServiceUtil.appendNode(resultDocument.getFirstChild(), storyFrames.getDocument());
										}
									}
									
									PublishServiceUtil.appendNode(resourcesElement, resultDocument);
								}
	
								// Do the transformation
								boolean resource = true;
								
								// Transformation is timed separately from retrieval.
								timer =  (TimeCounter) CounterService.getInstance()
					            		.createCounter("ReportingServices", TimeCounter.class, "Transformation", "TOTAL", ICounter.Unit.Time);
					            TimeCounter.Run getTransformation = timer.start();
					            try{
	
								// The resources service uses the shared PubResources transformer.
								// Other services load Pub<Plural> by name, so a plural of modules
								// would give PubModules, and they pass resource=false.
								if (requestPathLowerCase.matches(".*/publish/resources")) {
									transformer = pubResources;
								} else {
									try {
										PubType pubType = PubType.retrieveType(className);
										String transformerClass = "com.ibm.rdm.fronting.server.rrs.publish.internal.Pub" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1);
										transformer = PubTransformerClassLoader.getTransformer(transformerClass);
										resource = false;
									} catch (IllegalArgumentException iae) {
										PublishService.logger.error(iae.getMessage(), iae);
										badRequest(request, response, iae.getMessage());
									}
								}
	
								((PubResourceBase) transformer).transform(document, pubResourceContext, dataSourcePubElement, resource);
	
								// Counts resources that reached the transformer; this count
								// becomes rrm:totalCount.
								artifactsCount++;
								
					            }finally{
					            	getTransformation.stop();
					            }
							} catch (Exception e) {
								PublishService.logger.error(String.format("Artifact %s failed to load", resourceId));
								PublishService.logger.error(ExceptionUtils.getStackTrace(e));
								errorsPresent = true;
							}
						}
						PublishService.logger.debug("Sorting loaded resources");
	
						// One sort over every resource transformed on the page, run after the
						// loop.
						if (transformer != null) {
							((PubResourceBase) transformer).doSort(dataSourcePubElement);
						}
					}
	
					// totalCount is the number of resources transformed, which can be lower than
					// the number of ids requested when some were filtered or failed.
					dataSourceElement.setAttributeNS("http://www.ibm.com/xmlns/rrm/1.0/","rrm:totalCount", artifactsCount + "");
					// Add version
					decorateVersion(dataSourceElement);
	
					PublishService.logger.debug("Should add deletes? " + addDeletesToResponse);
					// Deleted items are appended only in incremental ETL runs, once the data pages
					// for this project are done.
					if (pubResourceContext.isEtlMode() && addDeletesToResponse && !pubResourceContext.isFullLoad()) {
	
						TimeCounter timer =  (TimeCounter) CounterService.getInstance()
			            		.createCounter("ReportingServices", TimeCounter.class, "Get deleted resources", "Deleted", ICounter.Unit.Time);
			            TimeCounter.Run getDeleted = timer.start();
			            try{
			            	
			            	// With no ids on this page no transformer has run, so the namespace
			            	// declarations used by the feed items are added to the root here.
			            	if(uriValueList == null) {
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RRM.getTagName(), PubResourceBase.PubResourceXmlNs.RRM.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getTagName(), PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.History.getTagName(), PubResourceBase.PubResourceXmlNs.History.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RDF.getTagName(), PubResourceBase.PubResourceXmlNs.RDF.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.H.getTagName(), PubResourceBase.PubResourceXmlNs.H.getNamespaceUri());
			            	}
			            	
			    			String[] nextPageUrl = new String[1];
							String[] projectID = new String[1];
							Map<String, Document> feeds = null;
				
							// Feeds come from createFeeds; with paging and several projects, only
							// the project in delPrjCtxID is fetched.
							feeds = createFeeds(pubResourceContext, request, requestUrl, modifiedSince, pagingEnabled, projectID);
				
							PublishService.logger.debug("Processing deleted feeds");
							MutableBoolean hasDeletedLinks = new MutableBoolean(false);
							// dataSourceDOM is replaced by the document of the element that
							// addFeedsItems returns, since the feed items are adopted into that
							// element.
							dataSourceDOM = addFeedsItems(pubResourceContext, feeds, dataSourcePubElement, hasDeletedLinks).getDocument();
							String deletedProjectLinksPage = requestUrl.getFirstValue("delPrjLinkPage");
							// Deleted links found in a feed lead to a links pass: a link to
							// delPrjLinkPage=0 for the project, unless this request already is
							// that pass for the same project.
							if (hasDeletedLinks.booleanValue() && (deletedProjectID == null || !deletedProjectID.equals(projectID[0]) || deletedProjectLinksPage == null)) {
								nextPageUrl[0] = PublishServiceUtil.getNextPageUrlByIDAndLinkPage(request, "delPrjCtxID", projectID[0], false, "delPrjLinkPage", Integer.toString(0));
							} else if (nextPageUrl[0] == null && moreProjects) {
								String[] remove = {"delPrjCtxID","delPrjLinkPage"};
								nextPageUrl[0] = PublishServiceUtil.getNextPageUrl(request, pageSize, 0, getNextProjectId(ids, projectURI), null, null, remove, scopeDeterminedByInitialRequest);
								PublishService.logger.debug("Next page at: " + nextPageUrl);
							}
							if (nextPageUrl[0] != null) {
								dataSourceElement.setAttribute("href", nextPageUrl[0]);
								dataSourceElement.setAttribute("rel", "next");
								nextPageUrlWasSet=true;
							}
			            }finally{
			            	getDeleted.stop();
			            }
					}else if(!nextPageUrlWasSet && !hasNextPage && !pubResourceContext.isFullLoad() && !addDeletesToResponse && !deletedLinksPageResourcesLoaded && !CharUtil.isNullOrBlank(projectURI)){
						if(pubResourceContext.shouldReturnDataForProject(projectURI)){
							String deletesPage = PublishServiceUtil.getNextPageUrlByIDAndLinkPage(request, "delPrjCtxID", projectURI, false, null, null);
							dataSourceElement.setAttribute("href", deletesPage);
							dataSourceElement.setAttribute("rel", "next");
							nextPageUrlWasSet=true;	
						} else {
							nextPageUrlWasSet = false;
						}
	
					}else if(!nextPageUrlWasSet && moreProjects){
						
						// Remaining case: move on to the next sorted project at pos 0.
						String nextProjectId = getNextProjectId(ids, projectURI);
						if(!CharUtil.isNullOrBlank(nextProjectId)) {
							String[] remove = {"delPrjCtxID","delPrjLinkPage"};
							String nextPageUrl = PublishServiceUtil.getNextPageUrl(request, pageSize, 0, nextProjectId, null, null, remove, scopeDeterminedByInitialRequest);
							PublishService.logger.debug("Next page at: " + nextPageUrl);
							dataSourceElement.setAttribute("href", nextPageUrl);
							dataSourceElement.setAttribute("rel", "next");
							nextPageUrlWasSet=true;	
						}
						
						
					}
	
					// A page with errors and no transformed resource becomes an error instead of
					// an empty data source; partial failures still return what was built.
					if(errorsPresent && artifactsCount == 0) {
						throw new RRSException(RRSNLS.getNLS(PublishMessages.class).NoArtifactsReturnedBecauseOfErrors);
					}
					
					PublishServiceUtil.setResponse(response, dataSourceDOM);
				}
			}
	
			// When a field XPath is given and the status is 200, the body is replaced by the
			// serialized matches.
			if (requestFields.compareTo("") != 0) {
				if (response.getStatusLine().getStatusCode() == 200) {
					PublishServiceUtil.setResponse(response, getXPathQuery(pubResourceContext, requestFields));
				}
			}
	
		}finally{
			// Runs whether the dispatch returned or threw.
			PublishService.shouldUseMultiRequests();
			
		}

		
		
		
		PublishService.logger.debug("Ouput generated in " + (System.currentTimeMillis() - start) + " ms");
	}

    /**
     * Open the report from a file and return it to the response.
     * @param context
     * @param reportFilePath
     * @param contentType
     * @return true if it was successful, false otherwise.
     */
    private boolean getReportFromFile(InternalHttpExecutionContext context, String reportFilePath, String contentType)
    {
        // Serves a report file from disk. It returns false when the file is missing or cannot be
        // read, which lets the caller fall back to storage. A path rejected by SecurityUtil
        // instead ends the request with 400.
        boolean successful = false;
        File reportFile = null;

        try
        {
            reportFile = SecurityUtil.pathTraversalSafeFile( reportFilePath, null );
        } catch( com.ibm.rdm.fronting.server.common.util.SecurityException ex )
        {
            throw RRSException.newBadRequestException( ex.getMessage() );
        }

        if (!reportFile.exists())
        {
            PublishService.logger.warn(reportFilePath + " cannot be found");
            return false; // Don't try to get the file
        }

        try
        {
            FileInputStream fis = new FileInputStream(reportFile);
            byte[] contentBytes = StreamUtil.toBytes(fis);

            // JSON reports are re-serialized in URI style, the same conversion that
            // doGetResourceInternal applies to stored JSON.
            if(Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType()))
            {
                // The file stream has already been read, so parse the bytes that were read from it
                MappedJsonObject transform = MappedJsonObject.parse(new ByteArrayInputStream(contentBytes));
                contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            }
            addContentToResponse(context.getResponse(), contentBytes, contentType);
            successful = true;
        }
        catch (Exception ex)
        {
            // Read or conversion errors are logged and reported as false.
            PublishService.logger.warn(ex.getMessage());
        }
        return successful;
    }

    /**
     * Sets the response to be an empty document
     * @param response the Http Servlet Response
     */
    private void setEmptyResponse(HttpResponse response)
    {
        setEmptyResponse(response, 0);
    }

    /**
     * Sets the response to be an empty document
     * @param response the Http Servlet Response
     * @param artifactCount count on the number of artifacts included in the response. zero indicates none
     */
    private void setEmptyResponse(HttpResponse response, int artifactCount)
    {
        Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
        Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
        dataSourceElement.setPrefix("ds");
        decorateVersion(dataSourceElement);
        // This variant writes a plain totalCount attribute, while the main path writes
        // rrm:totalCount in the rrm namespace.
        dataSourceElement.setAttribute("totalCount", artifactCount + "");
        dataSourceDOM.appendChild(dataSourceElement);
        PublishServiceUtil.setResponse(response, dataSourceDOM);
    }

    /**
     * Returns the id that follows projectId in the sorted list, or null when projectId is not in
     * the list.
     */
    private static String getNextProjectId(List<String> ids, String projectId)
    {
        for (int i = 0; i < ids.size(); i++)
            if (projectId.equals(ids.get(i)))
                return ids.get(i + 1);
        return null;
    }

    private List<String> getSortedProjectAreaIds(PubResourceContext context, List<IJAFProjectArea> projectResources)
        throws Exception
    {
        // Archived projects are skipped, and a null list yields an empty list.
        ArrayList<String> ids = new ArrayList<String>(projectResources == null ? 0 : projectResources.size());

        if (projectResources != null)
        {
            for (IJAFProjectArea project : projectResources)
            {
                if (project.isArchived())
                    continue;
                ids.add(project.getId());
            }
            if (ids.isEmpty() || ids.size() == 1)
                return ids;
            // The lexical order of ids fixes the order in which projects are paged; lists of zero
            // or one id are returned before sorting.
            Collections.sort(ids);
        }

        return ids;
    }

    /**
     * Find view uri whose title contains any of the names in viewName
     * @param viewName
     *            view names
     * @return uri list of views if found, "invalid" string if not found
     * @throws Exception
     */
    private String[] getViewURIFromNames(InternalHttpExecutionContext context, String projectURI, String[] viewName,
        String viewType)
        throws Exception
    {
        // Finds views in the project whose title contains any of the names as a substring, so the
        // name Draft matches Draft and Draft 2. Returns the last URL segment of each match. When
        // nothing matches it returns a single invalid placeholder, so the caller still goes down
        // the view path rather than treating the filter as absent.
        StringBuilder sparql = new StringBuilder();
        sparql.append(ViewNs.getPrefixBlock());

        sparql.append("SELECT ?resource \n");
        sparql.append("WHERE {\n");
        sparql.append("  ?resource " + XmlNamespaces.Rdf.getPrefix() + ":type <" + View.VIEW_TYPE + "> .\n");
        sparql.append("  ?resource jfs:resourceContext <" + Config.getInstance().getJFSProjectAreasUrl() + "/"
            + projectURI + "> .\n");

        StringBuilder filter = new StringBuilder();
        filter.append("    FILTER(");

        boolean first = true;
        for (String name : viewName)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                filter.append(" || ");
            }

            // The names are OR-ed together inside one FILTER.
            filter.append(" CONTAINS (?title, \"");
            // Escape the name so it stays inside the string literal
            filter.append(name == null ? null : name.replace("\\", "\\\\").replace("\"", "\\\""));
            filter.append("\")");
        }

        filter.append(") .\n");

        sparql.append("    ?resource dcterms:title ?title . \n");
        sparql.append(filter);
        sparql.append("}");

        // Query parameters are copied from the execution context and then given its configuration
        // and project context.
        QueryParams queryParams = (QueryParams) context.getQueryParams().copy(new QueryParams());
        queryParams.setConfigurationUri(context.getConfiguration());
        queryParams.setProjectContext(context.getProjectContext());

        QueryResults queryResults =
            QueryServiceUtil.querySparql(sparql.toString(), new RestParams(), queryParams, null, true, false);
        List<Result> results = queryResults.getResults();
        List<String> uriList = new ArrayList<String>();

        for (Result r : results)
        {
            Binding b = r.getBindingByName("resource");
            // Only the last path segment of each view URI is kept.
            uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
        }

        if (uriList.isEmpty())
        {
            uriList.add("invalid");
        }

        return uriList.toArray(new String[0]);
    }

    /**
     * Find View/Module/Artifact type URI from names
     * @param viewName
     *            The same names of View/Module/Artifact type
     * @return List of URI if found, "" string if not found
     * @throws Exception
     */
    private String[] getTypeURIFromNames(PubResourceContext context, String projectURI, String[] viewName)
        throws Exception
    {
        // Finds artifact types in the project whose title equals one of the names exactly. If no
        // type matches, the result is a single empty id.
        StringBuilder sparql = new StringBuilder();

        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
        sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");

        sparql.append("SELECT ?resource \n");
        sparql.append("WHERE {\n");
        sparql.append("    ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/"
            + RRCConstants.Service.Types.getName() + "> . \n"); // $NON-NLS-1$

        sparql.append("    ?resource jazz:resourceContext <" + Config.getInstance().getJFSProjectAreasUrl() + "/"
            + projectURI + "> .\n"); // $NON-NLS-1$

        StringBuilder filter = new StringBuilder();
        filter.append("    FILTER(");

        boolean first = true;
        for (String name : viewName)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                filter.append(" || ");
            }

            filter.append("?title = \"");
            // Escape the name so it stays inside the string literal
            filter.append(name == null ? null : name.replace("\\", "\\\\").replace("\"", "\\\""));
            filter.append("\"");
        }

        filter.append(") .\n");

        sparql.append("    ?resource dc:title ?title . \n");
        sparql.append(filter);
        sparql.append("}");

        QueryParams params = (QueryParams) context.getExecutionContext().getQueryParams().copy(new QueryParams());
        RestParams restParams = (RestParams) context.getExecutionContext().getRestParams().copy(new RestParams());

        ReportingConfiguration configuration = context.getContextConfiguration();

        // A global configuration is set as the global configuration URI and a local one as the
        // configuration URI; the other query builders here use the same split.
        if (configuration.isGlobal())
        {
            params.setGlobalConfigurationUri(configuration.getUri());
        }
        else
        {
            params.setConfigurationUri(configuration.getUri());
        }

        QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), restParams, params, null, true, false);
        List<Result> results = queryResults.getResults();
        List<String> uriList = new ArrayList<String>();

        for (Result r : results)
        {
            Binding b = r.getBindingByName("resource");
            uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
        }

        if (uriList.isEmpty())
        {
            uriList.add("");
        }

        return uriList.toArray(new String[0]);
    }

    /**
     * Find Project URI from its name
     * @param projectName
     *            The name of the project area
     * @return the id of the first project area with that name, null if not found
     * @throws Exception
     */
    private String getProjectURIsFromNames(InternalHttpExecutionContext context, String projectName)
        throws Exception
    {
        // Returns the id of the first project area, in the order the service lists them, whose
        // name equals projectName exactly; null when none does.
        IProjectAreaService service = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
        List<IJAFProjectArea> projects = service.getProjectAreas();

        // Compare project area resource title to its name
        for (IJAFProjectArea projectAreaResource : projects)
        {
            if (projectAreaResource.getName().equals(projectName))
            {
                return projectAreaResource.getId();
            }

            // TODO: May need to look through the entire list as there may be multiple project areas
            // with the same name
        }

        return null;
    }

    /**
     * Adds the items of each project's delete feed to the data source. A null feed is skipped, and
     * an error in one project's feed is logged, so the other feeds are still added.
     */
    private PubElement addFeedsItems(PubResourceContext context, Map<String, Document> feeds,
        PubElement dataSourcePubElement, MutableBoolean hasDeletedLinks)
    {
        for (String project : feeds.keySet())
        {
            try
            {
                if (feeds.get(project) == null)
                {
                    PublishService.logger.debug(String
                                        .format(
                                                "CRRRS04120I The publish elements feed for project %s is empty",
                                                project));
                    continue;
                }
                dataSourcePubElement = addFeedItems(context, feeds.get(project), dataSourcePubElement, project, hasDeletedLinks);

            } catch (Exception e)
            {
                // swallow the error and go on
                PublishService.logger.error(NLS.bind(
                                      ((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).ErrorConvertingFeedsToArtifacts,
                                      project));
            }
        }
        return dataSourcePubElement;
    }

    /**
     * Turns one project's delete feed into ds:artifact elements. Entries without resourceToUri are
     * changed or deleted artifacts and get a skeleton artifact. Entries with it are link changes,
     * whose end artifacts are loaded in non-ETL mode when they are not already present.
     * hasDeletedLinks is set when some link entry names a resource that was not itself deleted.
     */
    private PubElement addFeedItems(PubResourceContext context, Document feedSince, PubElement dataSourcePubElement,
            String projectUrl, MutableBoolean hasDeletedLinks)
        throws ParserConfigurationException
    {

        NodeList nodeList;
        Document doc = null;
        Set<String> deletedLinkResources = new HashSet<>();
        Set<String> deletedResources = new HashSet<>();

        PublishService.logger.debug("Parsing the target element");
        // The current root is serialized and parsed into a separate document, used for element
        // creation and for the XPath checks of what is already present.
        String content = PubUtils.getInstance().parseNodeToString(dataSourcePubElement.getDocument());

        PublishService.logger.debug("Generating document based on content");
        doc = PublishServiceUtil.loadDOMInputSource(new InputSource(new InputStreamReader(new ByteArrayInputStream(content.getBytes()))));

        PublishService.logger.debug("Processing feed nodes");

        // Feed layout as read here: entries are children of the feed's first node. An entry's
        // first child holds the date, and the children of its last child's first child hold the
        // fields.
        nodeList = feedSince.getFirstChild().getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
        	List<Node> newNodes = new LinkedList<Node>();
        	String resourceUri = "";
            String resourceToUri = "";
            String formatText = "";
            boolean wasDeleted = false;
            boolean isLink = false;

            // Getting the date and the resource URI from the entry
            Node node = nodeList.item(i);
            String feedDate = node.getFirstChild().getTextContent(); // This gets the date

            NodeList artifactNode = node.getLastChild().getFirstChild().getChildNodes();
            for (int j = 0; j < artifactNode.getLength(); j++)
            {
                Node artifactAttrib = artifactNode.item(j);
                String nodeName = artifactAttrib.getNodeName();
                String nodeValue = artifactAttrib.getTextContent();
                if (nodeName.equalsIgnoreCase("resourceURI"))
                {
                    resourceUri = nodeValue;
                    // Every .. in the URI is replaced by the front-side URL, so ../resources/r1
                    // becomes <front>/resources/r1.
                    resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
                }
                else if (nodeName.equalsIgnoreCase("resourceToUri"))
                {
                    resourceToUri = nodeValue;
                    // deal here with the resource link
                    isLink = true;
                }
                else if (nodeName.equalsIgnoreCase("deleted"))
                {
                    wasDeleted = true;
                }
                else if (nodeName.equalsIgnoreCase("format"))
                {
                    formatText = nodeValue;
                }
            }
            if (!isLink)
            {
                // Create elements
                Element artifact = doc.createElement("ds:artifact");

                // Only about, format, modified and the project location carry values; title,
                // description and identifier stay empty.
                Element title = doc.createElement("rrm:title");

                Element description = doc.createElement("rrm:description");

                Element identifier = doc.createElement("rrm:identifier");

                Element about = doc.createElement("rrm:about");
                about.setTextContent(PublishServiceUtil.removeDefaultPort(resourceUri));

                Element format = doc.createElement("rrm:format");
                format.setTextContent(formatText);

                Element collaboration = doc.createElement("rrm:collaboration");
                Element modified = doc.createElement("rrm:modified");
                modified.setAttribute("datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
                modified.setTextContent(feedDate);
                Element comments = doc.createElement("rrm:comments");

                Element revisions = doc.createElement("rrm:revisions");

                Element location = doc.createElement("ds:location");
                Element project = doc.createElement("ds:project");

                Element projectTitle = doc.createElement("rrm:title");

                Element projectDescription = doc.createElement("rrm:description");

                Element projectAbout = doc.createElement("rrm:about");
                Element projectAlternative = doc.createElement("rrm:alternative");

                // The project's about value uses the item-oid form built from the project URL's
                // last segment, and alternative keeps the project URL itself.
                String projectUrlDWStyle = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + projectUrl.substring(projectUrl.lastIndexOf("/") + 1);

                projectAbout.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
                projectAlternative.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrl));

                // Add the elements properly
                if (wasDeleted)
                {
                    // When present, ds:deleted is the artifact's first child.
                    Element deleted = doc.createElement("ds:deleted");
                    deleted.setTextContent(Boolean.TRUE.toString());
                    artifact.appendChild(deleted);
                }
                artifact.appendChild(title);
                artifact.appendChild(description);
                artifact.appendChild(identifier);
                artifact.appendChild(about);
                artifact.appendChild(format);
                artifact.appendChild(collaboration);
                collaboration.appendChild(modified);
                collaboration.appendChild(comments);
                collaboration.appendChild(revisions);
                artifact.appendChild(location);
                location.appendChild(project);
                project.appendChild(projectTitle);
                project.appendChild(projectDescription);
                project.appendChild(projectAbout);
                project.appendChild(projectAlternative);
                newNodes.add(artifact);
            }
            else if (context.isNonEtlMode())
            {
                NodeList entriesFrom = null;
                NodeList entriesTo = null;
                NodeList deletedEntriesFrom = null;
                NodeList deletedEntriesTo = null;
                // Each link end is looked for in the snapshot in both absolute and relative
                // /resources/ form; an end found in neither form is fetched.
                String resourceUUID = resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
                String resourceToUUID = resourceToUri.substring(resourceToUri.lastIndexOf("/") + 1);
                String uriFrom = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceUUID;
                String uriTo = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceToUUID;
                String deletedUriFrom = "/resources/" + resourceUUID;
                String deletedUriTo = "/resources/" + resourceToUUID;
                entriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriFrom + "\")]", doc);
                entriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriTo + "\")]", doc);
                deletedEntriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriFrom + "\")]", doc);
                deletedEntriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriTo + "\")]", doc);
                Node tempLinkNode = null;
                if ((entriesFrom.getLength() == 0) && (deletedEntriesFrom.getLength() == 0))
                {
                    // get the next artifact
                    try
                    {
                        // getDomResource fetches the end through the publish resources endpoint.
                        // When it yields nothing, the resulting failure is caught here and only
                        // logged.
                        Document linkedArtifact = getDomResource(context, resourceUri);
                        tempLinkNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
                        newNodes.add(tempLinkNode.cloneNode(true));
                    } catch (Exception e)
                    {
                        PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
                    }

                }
                Node tempLinkToNode = null;
                if ((entriesTo.getLength() == 0) && (deletedEntriesTo.getLength() == 0))
                {
                    // get the next one artifact
                    try
                    {
                        Document linkedArtifact = getDomResource(context, resourceToUri);
                        tempLinkToNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
                        newNodes.add(tempLinkToNode.cloneNode(true));
                    } catch (Exception e)
                    {
                        PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
                    }
                }
            }

            // determine if this resource is a deleted link (the resource was deleted, but the links to its
            // resource were not)
            if (isLink)
            {
                // Deleted links are collected in both ETL and non-ETL runs, although link ends are
                // loaded only outside ETL.
                deletedLinkResources.add(resourceUri);
            }
            else if (wasDeleted)
            {
                deletedResources.add(resourceUri);
            }
            if ( newNodes.size() != 0)
            {
            	for (int newNodeCounter=0; newNodeCounter<newNodes.size();newNodeCounter++) {
            	   // adoptNode moves the new nodes under the data source; the snapshot document is
            	   // not updated.
            	   dataSourcePubElement.adoptNode(newNodes.get(newNodeCounter), true);
            	}
            }
        }

        // resources that were deleted themselves do not count as deleted links
        deletedLinkResources.removeAll(deletedResources);
        if (!deletedLinkResources.isEmpty())
        {
            hasDeletedLinks.setValue(true);
        }

        return dataSourcePubElement;
    }

    /**
     * Lists a page of resources with deleted links from one project's delete feed, using the same
     * feed layout and classification as addFeedItems. Returns null for a missing or empty feed,
     * when there are no such resources, or when the page is past the end.
     */
    private String[] getDeletedLinkFeedItems(PubResourceContext context, Document feedSince, int projectLinksPage,
        MutableBoolean hasMorePages)
        throws ParserConfigurationException
    {
        if (feedSince == null)
        {
            return null;
        }

        Set<String> deletedLinkResources = new HashSet<>();
        Set<String> deletedResources = new HashSet<>();

        PublishService.logger.debug("Processing feed nodes");

        Node firstChild = feedSince.getFirstChild();
        if (firstChild == null)
            return null;
        NodeList nodeList = firstChild.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            String resourceUri = "";
            boolean wasDeleted = false;
            boolean isLink = false;

            Node node = nodeList.item(i);
            NodeList artifactNode = node.getLastChild().getFirstChild().getChildNodes();
            for (int j = 0; j < artifactNode.getLength(); j++)
            {
                Node artifactAttrib = artifactNode.item(j);
                String nodeName = artifactAttrib.getNodeName();
                String nodeValue = artifactAttrib.getTextContent();
                if (nodeName.equalsIgnoreCase("resourceURI"))
                {
                    resourceUri = nodeValue;
                    if (resourceUri != null)
                    {
                        resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
                        // Materialized view and view URIs are only logged; they stay in the list.
                        if (OSLC20ContentHandler.isMaterializedViewURI(resourceUri))
                        {
                            PublishService.logger.warn("Materialized view identified in the deleted links feed: " + resourceUri);
                        }
                    }
                    if (isViewUri(resourceUri))
                    {
                        PublishService.logger.warn("View identified in the deleted links feed: " + resourceUri);
                    }
                }
                else if (nodeName.equalsIgnoreCase("resourceToUri"))
                {
                    // deal here with the resource link
                    isLink = true;
                }
                else if (nodeName.equalsIgnoreCase("deleted"))
                {
                    wasDeleted = true;
                }
            }

            // determine if this resource is a deleted link (the resource was deleted, but the links to its
            // resource were not)
            if (isLink)
            {
                deletedLinkResources.add(resourceUri);
            }
            else if (wasDeleted)
            {
                deletedResources.add(resourceUri);
            }
        }

        // resources that were deleted themselves do not count as deleted links
        deletedLinkResources.removeAll(deletedResources);
        if (!deletedLinkResources.isEmpty())
        {
        	return getDeletedLinkResourceURIs(context, deletedLinkResources, projectLinksPage, hasMorePages);
        }
        return null;
    }

	/**
	 * Reads the year from the first four chars when the value is longer than four. Examples: empty
	 * gives 1970 and true; 1970-01-01T00:00:00Z gives true; 2021-03-01T00:00:00Z gives false. A
	 * bare 2021 is too short and gives true. A non-numeric year keeps 1970 and gives true.
	 */
	private static boolean calculateIsFullLoad(String modifiedSince) {
		int yyyy = 1970;
		if (!CharUtil.isNullOrBlank(modifiedSince)) {
			if (modifiedSince.length() > 4) {
				String year = modifiedSince.substring(0, 4);
				try {
					yyyy = Integer.parseInt(year);
				} catch (NumberFormatException e) {
					PublishService.logger.warn(e.getMessage());
				}
			}
		}
		if (yyyy <= 1970) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches one resource through the front-side publish resources endpoint, using only the last
	 * segment of resourceUri as the id. The original request is passed through to the call. Any
	 * failure is logged and gives null.
	 */
	private static Document getDomResource(PubResourceContext context, String resourceUri) {
		InternalHttpExecutionContext executionContext = context.getExecutionContext();
		StringBuffer location = new StringBuffer(
				String.valueOf(Config.getInstance().getRDMFrontSideURL()));

		location.append("/publish/resources");
		location.append("?resourceURI=").append(
				resourceUri.substring(resourceUri.lastIndexOf("/") + 1));

		// client fetching the resource from the repo
		try {
			final HttpGet get = new HttpGet(location.toString());
			RMRestClientBridge.passThru(get, executionContext.getRequest());
			HttpResponse jfsResponse = RMRestClientBridge.dispatch(get, RMRestClientBridge.createEmptyResponse());
			return PubUtils.getInstance().inputStreamToDom(jfsResponse.getEntity().getContent());
		} catch (Exception e) {
			PublishService.logger.error("getDomResource(" + resourceUri
					+ ") failed");
			PublishService.logger.error(e);
		}

		return null;
	}

	/**
	 * Returns the set of deleted link URIs for the requested page.
	 *
	 * @param context The current context
	 * @param deletedLinkResources The complete set of deleted link resource URIs
	 * @param projectLinksPage The page number being processed
	 * @param hasMorePages Is set to true if there are additional pages
	 * @return The set of URIs for this page. Will be null if a page beyond the last one is requested.
	 */
	private static String[] getDeletedLinkResourceURIs(
			PubResourceContext context, Set<String> deletedLinkResources,
			int projectLinksPage, MutableBoolean hasMorePages) {

		// Pages hold 100 sorted URIs. Example with 250 URIs: page 0 gives 0 to 99 with more pages,
		// page 2 gives 200 to 249 with no more, and page 3 gives null.
		hasMorePages.setValue(false);
		if (projectLinksPage * 100 >= deletedLinkResources.size()) {
			return null;
		}

		if ((projectLinksPage + 1) * 100 < deletedLinkResources.size()) {
			hasMorePages.setValue(true);
		}

		String[] resources = deletedLinkResources.toArray(new String[deletedLinkResources.size()]);
		// Sorting keeps page boundaries the same between requests, since the set has no order of
		// its own.
		Arrays.sort(resources);
		return Arrays.copyOfRange(resources, projectLinksPage * 100, Math.min((projectLinksPage + 1) * 100, resources.length));
	}

	/**
	 * Convenience form that discards the project map.
	 */
	private static Map<String, Document> createFeeds(PubResourceContext context,	HttpRequest request, URLDisector requestUrl, String modifiedSince, boolean pagingEnabled, String[] projectID) throws Exception{
		HashMap<String,IJAFProjectArea> projectIDs = new HashMap<String,IJAFProjectArea>();
		return createFeeds(context, request, requestUrl, modifiedSince, pagingEnabled, projectID, projectIDs);
	}

	/**
	 * Builds a map from project URL to that project's deleted-since feed. With paging and more
	 * than one project, one project is handled per request: delPrjCtxID selects it. Without
	 * delPrjCtxID, projectID is set to the first sorted id and the map stays empty. Otherwise each
	 * project the context accepts has its feed fetched, and projectID ends as the last accepted
	 * project's id.
	 */
	private static Map<String, Document> createFeeds(PubResourceContext context,	HttpRequest request, URLDisector requestUrl, String modifiedSince, boolean pagingEnabled, String[] projectID, HashMap<String,IJAFProjectArea> projectIDs) throws Exception {
		String projectUrl;
		List<IJAFProjectArea> projectResources = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectAreas();


		// get the list of JFS project areas and their corresponding deleted artifacts feed

		Map<String,Document> feeds = new HashMap<String,Document>();
		if (pagingEnabled && projectResources.size() > 1) {
			// process one project area at a time
			for (IJAFProjectArea prj : projectResources) {
				projectUrl = prj.getUrl();

				if (!context.shouldReturnDataForProject(projectUrl)){
					continue;
				}

				String lastSegment = projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
				// Paged keys are the last URL segment, while the unpaged branch keys projectIDs by
				// getId.
				projectIDs.put(lastSegment, prj);
			}

			// sort the ids so that the project areas are visited in a deterministic order
			ArrayList<String> ids = new ArrayList<String>(projectIDs.keySet());
			Collections.sort(ids);

			// have we started processing data here?
			projectID[0] = requestUrl.getFirstValue("delPrjCtxID");
			boolean emptyFeeds = true;

			if (emptyFeeds) {
				// A first call only picks the starting project; its feed is fetched on the request
				// that carries delPrjCtxID.
				if (CharUtil.isNullOrBlank(projectID[0])) {
					// start with the first project area
					projectID[0] = ids.get(0);
				} else {
					// continue with the project area named in the request
					projectUrl = projectIDs.get(projectID[0]).getUrl();

					if (!CharUtil.isNullOrBlank(projectUrl)) {
						try {
							final boolean[] isEmpty = new boolean[1];
							PublishService.logger.debug(String.format("Retrieving deleted artifacts for project %s", projectUrl));
							Document feedSince = PubArtifactsFeed.getInstance().getArtifactsDeletedSince(context.getExecutionContext(), projectUrl, modifiedSince, false, isEmpty);
							// An empty feed is left out of the map, so callers treat the project
							// as having no deletes.
							emptyFeeds = isEmpty[0];
							if (!emptyFeeds) {
								feeds.put(projectUrl, feedSince);
							}
						} catch (Exception e) {
							PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).NoFeedsFoundForProject, projectUrl)); //$NON-NLS-1$
						}
					}
				}
			}
		} else {
			for (int i=0; i<projectResources.size(); i++) {
				projectUrl = projectResources.get(i).getUrl();

				if (!context.shouldReturnDataForProject(projectUrl)){
					continue;
				}
				projectID[0] = projectResources.get(i).getId();
				if (pagingEnabled) {
					projectIDs.put(projectID[0], projectResources.get(i));
				}

				PublishService.logger.debug(String.format("Retrieving deleted artifacts for %s", projectUrl));
				try {
					// Unpaged feeds are stored even when empty; addFeedsItems skips only null
					// ones.
					Document feedSince = PubArtifactsFeed.getInstance().getArtifactsDeletedSince(context.getExecutionContext(), projectUrl, modifiedSince, false, null);
					feeds.put(projectUrl, feedSince);
				} catch (Exception e) {
					// A project whose feed cannot be fetched is logged and left out of the map.
					PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).NoFeedsFoundForProject, projectUrl)); //$NON-NLS-1$
				}
			}
		}
		return feeds;
	}

	/**
	 * Expands part:Reuse references in the diagram element whose key matches this node. Each Reuse
	 * not yet expanded is replaced by the reused part's contents, its Changes and the Reuse nodes
	 * from its change set. The method recurses until a pass expands nothing new;
	 * alreadyExpandedPartsKeys stops a reuse from being expanded twice, which ends the recursion.
	 */
	private static void expandReusedParts(Set<String>alreadyExpandedPartsKeys,PubResourceContext pubResourceContext,Node nodeWithReusedParts) throws Exception {
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts,"key");

		// The query starts with //, so it searches the whole owner document for the element with
		// this key, then its Reuse descendants.
		NodeList reusedParts = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']//Reuse");
		boolean reusedPartsFound = false;
		for (int j=0; j<reusedParts.getLength(); j++){
			Node reusedPart = reusedParts.item(j);
			if (reusedPart.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = reusedPart.getAttributes();
				if (attributes != null) {
					Node ref = attributes.getNamedItem("ref");
					if (ref != null) {
						Node key = attributes.getNamedItem("key");
						if (key != null  && !(alreadyExpandedPartsKeys.contains(key.getNodeValue()))) {
								Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
								// An empty document means the referenced part could not be built,
								// and that Reuse is left as it is.
								if (doc.getDocumentElement() != null) {
									alreadyExpandedPartsKeys.add(key.getNodeValue());
									reusedPartsFound = true;
									// add the parts contents from the expanded part to the contents of this part
									NodeList expandedPartContents = PublishServiceUtil.xPathQuery(doc, "//Diagram/PrimaryLayer/contents/PartDeclaration/contents");

									// add all the Reuse nodes which didn't come from the PrimaryLayer
									//
									// note that this is not mutually exclusive from adding the contents of the layer.  There are cases
									// where reused parts may be found here and not in the the primary layer
									NodeList reusedPartsInExpandedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes//Reuse");
									// Reuse nodes from the change set that are absent from the
									// target primary layer are copied in and removed from the
									// part's document, so they are not handled again.
									NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents");
									if (nodeWithReusedPartsContents.getLength() == 1) {
										for (int c=0;c<reusedPartsInExpandedPartChanges.getLength();c++) {
											Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(c);
											String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges,"key");

											// check if this reused part exists within the target diagram layer, if it doesn't then import it from the changes
											NodeList reusedPartsInPrimaryLayer = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']");
											if (reusedPartsInPrimaryLayer.getLength() == 0) {
												nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(reusedPartInChanges, true));
												reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
											}
										}
									}

									// process the sub changes if found
									NodeList reusedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes");
									// The part's change entries are appended to this node's
									// Changes when each side has exactly one Changes element.
									if (reusedPartChanges.getLength() == 1) {
										Node node = reusedPartChanges.item(0);
										NodeList nodeChanges = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/Changes");
										if (nodeChanges.getLength() == 1) {
											NodeList children = node.getChildNodes();
											for (int k = 0; k < children.getLength(); k++) {
												if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
													nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
												}
											}
										}
									}

									if (expandedPartContents.getLength() == 1) {
										Node node = expandedPartContents.item(0);
										if (nodeWithReusedPartsContents.getLength() == 1) {
											NodeList children = node.getChildNodes();
											for (int k=0;k<children.getLength();k++) {
												if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
													// After each copied child, the node's Changes are
													// applied again with a fresh UIResourceSource, so
													// changes aimed at the newly added widgets take
													// effect.
													nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
													// pre-process and process changes in case any children which have changed are added
													final UIResourceSource uiResource = new UIResourceSource();
													final NodeList childNodes = nodeWithReusedParts.getChildNodes();
													for (int m = 0; m < childNodes.getLength(); ++m) {
														final Node item = childNodes.item(m);
														if (item.getNodeType() == Node.ELEMENT_NODE && childNodes.item(m).getNodeName().compareTo("Changes") == 0) {
															uiResource.preProcessChanges(nodeWithReusedParts, childNodes.item(m), true);
															uiResource.processChanges(childNodes.item(m), false);
														}
													}
												}
											}
											// The Reuse element is removed once its part's
											// contents are in place.
											reusedPart.getParentNode().removeChild(reusedPart);
										}
									}
								}
						}
					}
				}
			}
		}
		// if any reused parts were found process again to expand any nested reused parts
		if (reusedPartsFound) {
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}
	}

	// widget processing
	private void updateFrameWithBaseFramePrimary(Node baseFrame,Node targetFrame) {
		// only frames sharing the same owner document are merged
		if (!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument())) {
			return;
		}

		// Copies the base frame's primary widgets into the target frame. Nothing happens if the
		// frames belong to different documents, since the clones could not be appended there, or
		// if either side lacks PrimaryLayer/contents.
		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0);
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
		if (_sourceContents == null) {
			return;
		}
		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0);
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
		if (_targetContents == null) {
			return;
		}

		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0);

		NodeList childNodes = _sourceContents.getChildNodes();
		for (int i=0;i<childNodes.getLength();i++) {
			if (childNodes.item(i).getNodeType()==Node.ELEMENT_NODE) {
				Node inherited = childNodes.item(i).cloneNode(true);
				// A target change with the same key as an inherited widget overrides that widget's
				// filtered attributes, description and text before the widget is appended.
				if (_targetChanges != null) {
					String key = PublishServiceUtil.getNodeAttributeValue(inherited, "key");
					if (key != null) {
						NodeList changes = PublishServiceUtil.xPathQuery(_targetChanges, "*[@key='" + key + "']");
						if (changes.getLength() == 1) {
							Node change = changes.item(0);
							mergeAttributes(change, inherited, widgetAttributesToUpdate);
							updateUIInfo(change, inherited);
						}
					}
				}
				_targetContents.appendChild(inherited);
			}
		}


	}

	/**
	 * Turns the frame's primary-layer widgets into uisketch widgets of the target sketch, numbered
	 * after the widgets it already has. The target needs exactly one uisketch:widgets element;
	 * otherwise nothing is added.
	 */
	private void updateDocumentWithFramePrimary(Node frameNode,Document targetDocument) {
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer",0);
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0);
		if (_contents == null) {
			return;
		}

		NodeList widgetsList =  targetDocument.getElementsByTagName("uisketch:widgets");
		if (widgetsList.getLength() == 1) {
			// do not use xpath here use DOM and ensure that this 'widgets' node is contained within a widgets node
			Node wNode =widgetsList.item(0) ;
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(),"uisketch:widgets",0);

			PubElement eWidgets = new PubElement(e,targetDocument);

			new PubUiSketches().processWidgets(_contents,eWidgets,getLastWidgetId(targetDocument));
		}
	}

	private int getLastWidgetId(Document document) {
		// The widget count serves as the last widget id, so 7 existing widgets give 7.
		NodeList widgets = PublishServiceUtil.xPathQuery(document, "//*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");

		return widgets.getLength();
	}

	/**
	 * Updates existing widgets of the target document with the changes of the frame.
	 */
	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument) {
		// Applies a frame's Changes to the matching widgets of the target sketch. Frames without
		// exactly one Changes child are left alone.
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes");
		if (changesNodes.getLength() != 1)
			return;

		Node changesNode = changesNodes.item(0);
		if (changesNode == null || changesNode.hasChildNodes() == false) {
			return;
		}
		NodeList changes = changesNode.getChildNodes();
		NodeList targetNodes = PublishServiceUtil.xPathQuery(targetDocument,
				"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");

		// build map for easy lookup
		constructWidgetsMap(targetNodes);

		for (int i = 0; i < changes.getLength(); i++) {//for each change, find matching widget and update info accordingly
			Node change = changes.item(i);
			if (change.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// Keys are matched by dropping leading segments one at a time. Example: change key
			// a/b/c tries b/c and then c, so a widget stored as b/c matches on the first try. A
			// key without a slash is tried once as a whole.
			String key = PublishServiceUtil.getNodeAttributeValue(change, "key");
			if (key != null && key.trim().length() != 0) {
				//for each change, find matching widget
				do {
					key = key.substring(key.indexOf('/') + 1);
					Node node = widgetsMap.get(key);
					if (node != null) {
						updateWidgetInfo(change, node);//update info for matching widget
						break;
					}
				} while (key.indexOf('/') > -1);
			}
		}
	}

	private void constructWidgetsMap(NodeList nodesList) {
		// Widget keys lose their first segment, so x/b/c is stored as b/c. Keyless widgets are
		// skipped, and a later widget with the same stored key replaces an earlier one.
		widgetsMap.clear();
		for (int i = 0; i < nodesList.getLength(); i++) {
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key");
			if (key == null || key.trim().length() == 0) {
				continue;
			}
			key = key.substring(key.indexOf('/') + 1);
			widgetsMap.put(key, node);
		}
	}

	private Set<String> getWidgetAttributesToUpdate() {
		// Lazily built set of the attributes that a frame change may override on a widget.
		if (widgetAttributesToUpdate == null) {
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled");
			widgetAttributesToUpdate.add("selected");
			widgetAttributesToUpdate.add("type");
		}
		return widgetAttributesToUpdate;
	}

	/**
	 * Copies from source to target only the attributes named in nameFilter, importing each into
	 * the target's document and replacing attributes of the same name. A null filter copies
	 * nothing.
	 */
	public static void mergeAttributes(Node source,Node target,Set<String> nameFilter) {
		  NamedNodeMap sourceAttributes = source.getAttributes();
		  NamedNodeMap targetAttributes =  target.getAttributes();
		  for (int j=0;j<sourceAttributes.getLength();j++) {
			  Node sourceAttribute = sourceAttributes.item(j);
			  if (nameFilter != null && nameFilter.contains(sourceAttribute.getNodeName()))
				  targetAttributes.setNamedItem(target.getOwnerDocument().importNode(sourceAttribute, true));
		  }
	}

	private void constructDescription(Node sourceNode, PubElement target) {
		// Builds widget:description with the source description's id and an h:div. If the
		// description has an h:p, the div gets that paragraph's text; otherwise every child of the
		// description is imported into the div.
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0);

		if (_description != null) {
			// add a description parent node
			PubElement description = target.addPubElementNS(PublishServiceUtil.PubNS.WIDGET
					.getNamespaceUri(), "widget:description", null);
			description.addAttribute("id", PublishServiceUtil
					.getNodeAttributeValue(_description, "id"));

			// add a description paragraph node
			Node _p = PublishServiceUtil.getChildElementByTagName(_description,
					"h:p", 0);
			PubElement div = description.addPubElementNS(PublishServiceUtil.PubNS.H
					.getNamespaceUri(), "h:div", null);
			Document divOwnerDocument = div.getElement().getOwnerDocument();

			if (_p == null) {
				// no paragraph: copy every child of the description into the div
				NodeList _descriptionChildNodeList = _description.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList
						.getLength();
				for (int i = 0; i < _descriptionChildNodeListLength; i++) {
					Node _descriptionChildNode = _descriptionChildNodeList
							.item(i);
					// import it into the div
					div.appendNode(divOwnerDocument.importNode(
							_descriptionChildNode, true));
				}

			} else {
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}

	private void updateUIWidgetInfo(Node source, Node target) {
		// update widget's description and text with UI information from linked UI frame
		boolean updateDescription;
		// The description is updated only when the source has exactly one description/p. A target
		// without a description/div gets one built; a target with exactly one has its text
		// replaced.
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']/*[local-name()='p']");
		updateDescription = sourceDescriptions.getLength() == 1;
		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']/*[local-name()='div']");
			if (targetDescriptions.getLength() == 0) {
				// construct description div and text p
				Document targetDoc = target.getOwnerDocument();

				constructDescription(source, new PubElement((Element)target, targetDoc));
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
				if (updateDescription) {
					Node targetDescription = targetDescriptions.item(0);
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}

		boolean updateText;
		// The source text is found by the plain element name text and the target text by local
		// name; exactly one is required on each side.
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		updateText = sourceTexts.getLength() == 1;
		if (updateText) {
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			updateText = targetTexts.getLength() == 1;
			if (updateText) {
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}

	private void updateUIInfo(Node source, Node target) {
		// update widget's description and text with UI information from linked UI frame
		boolean updateDescription;
		// Like updateUIWidgetInfo, except that a missing target description or text is cloned from
		// the source. The only caller first checks that both nodes belong to one document, so the
		// clones can be appended directly.
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']");
		updateDescription = sourceDescriptions.getLength() == 1;
		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']");
			if (targetDescriptions.getLength() == 0) {
				// copy the description from the source
				target.appendChild(sourceDescription.cloneNode(true));
				// Queried again so the freshly appended copy is the one whose text is set below.
				targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']");
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
			}
			if (updateDescription) {
				Node targetDescription = targetDescriptions.item(0);
				targetDescription.setTextContent(sourceDescription
						.getTextContent());
			}
		}

		boolean updateText;
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		updateText = sourceTexts.getLength() == 1;
		if (updateText) {
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			if (targetTexts.getLength() == 0) {
				// copy the text from the source; the copy already holds its content
				target.appendChild(sourceText.cloneNode(true));
				updateText = false;
			} else {
				updateText = targetTexts.getLength() == 1;
			}
			if (updateText) {
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}

public static URLDisector createModuleUrl(PubResourceContext pubResourceContext,URLDisector url) throws Exception{

	// Lists the modules themselves as resources. Example: moduleURI values m1 and m2 give
	// <front>/publish/resources?resourceURI=m1,m2.
	StringBuilder sbURI = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
	sbURI.append("/publish/resources");
	sbURI.append("?resourceURI=");
	String[] moduleURIs = url.getValues("moduleURI");
	for (int i = 0; i < moduleURIs.length; i++)
	{
		sbURI.append(moduleURIs[i]);
		if ( i < moduleURIs.length-1)
		{
			sbURI.append(",");
		}
	}
	return new URLDisector(sbURI.toString());
}

public URLDisector createModuleBindingsUrl(PubResourceContext pubResourceContext,URLDisector url) throws Exception{
	return createModuleBindingsUrl(pubResourceContext, url, null);
}

/* 
 * Maps the requested module URIs to view URIs, one per module and view.
 * Without view URIs each module gets a placeholder id of the form module_<module id>.
 */
public URLDisector createModuleBindingsUrl(PubResourceContext pubResourceContext,URLDisector url, String[] viewURIS) throws Exception{
	// Module ids become view-binding ids for ViewExecutor. With views, every module is paired with
	// every view as <view>?module=<absolute module URL>; module m1 with views v1 and v2 gives
	// v1?module=<front>/<resources>/m1 and v2?module=<front>/<resources>/m1. Without views, each
	// module becomes module_<id>.
	String[] moduleViewUris = (String[]) null;
	if (viewURIS != null && viewURIS.length > 0) {
		String[] resourceUris = url.getValues("moduleURI");
		moduleViewUris = new String[resourceUris.length * viewURIS.length];
		int count = 0;
		for (int i = 0; i < resourceUris.length; i++ ) {
			String uri = resourceUris[i];
			String modParm = (String) null;
			// came in w assembly url
			if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
				modParm = "?module="+uri;
			} else {
				modParm = "?module="+Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Resources.getName()+"/"+uri;
			}
			for (int j = 0; j<viewURIS.length; j++) {
				uri = viewURIS[j];
				moduleViewUris[count++] = uri+modParm;

			}
		}
	} else {
		// no view uris
		String[] resourceUris = url.getValues("moduleURI");
		moduleViewUris = new String[resourceUris.length];
		for (int i = 0; i < resourceUris.length; i++ ) {
			String mUri = resourceUris[i];
			moduleViewUris[i] = "module_"+mUri;
		}
	}
	// The request's addResourceURI and removeResourceURI values adjust the resulting id list.
	return  getURItoViewResources(pubResourceContext, moduleViewUris,url.getValues("addResourceURI"),  url.getValues("removeResourceURI"));
}

public static URLDisector createCollectionUrl(
		PubResourceContext pubResourceContext, URLDisector url) throws Exception{
	// Replaces collection ids by the ids of their members. Each collection is fetched, and members
	// are read from Collection/artifact, or from Artifact/artifact when that finds none; their
	// last segments are joined. Example: members .../r1 and .../r2 give ?resourceURI=r1,r2.
	// Collections that cannot be fetched add nothing.
	Document baseCollectionDocument = null;
	StringBuilder sbCollectionResourceURIs = new StringBuilder();
	StringBuilder sbURI = new StringBuilder();
	for (String collectionURI : url.getValues("collectionURI") )
	{
		baseCollectionDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL()+"/resources/"+collectionURI);
		if ( baseCollectionDocument != null )
		{
			NodeList snapshotURIQueryResult = PublishServiceUtil.xPathQuery(baseCollectionDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='snapshot']/@*[local-name()='resource']");
			if (snapshotURIQueryResult.getLength()==1)
			{
				String snapshotURI = snapshotURIQueryResult.item(0).getNodeValue();
				if ( !snapshotURI.equals("") )
				{
					URI snapshotResolved = url.getURL().toURI().resolve(snapshotURI);
					snapshotURI = snapshotResolved.toString();
					throw new RuntimeException("NOT IMPLEMENTED");
				}
			}

			NodeList collectionQueryResult = PublishServiceUtil.xPathQuery(baseCollectionDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='artifact']/@*[local-name()='resource']");
			if(collectionQueryResult.getLength() == 0)
			{
				collectionQueryResult = PublishServiceUtil.xPathQuery(baseCollectionDocument, "/*[local-name()='RDF']/*[local-name()='Artifact']/*[local-name()='artifact']/@*[local-name()='resource']");
			}
			for (int i = 0 ; i < collectionQueryResult.getLength() ; i++)
			{
				String resourceURI = collectionQueryResult.item(i).getNodeValue();
				resourceURI = resourceURI.substring(resourceURI.lastIndexOf('/')+1);
				sbCollectionResourceURIs.append(resourceURI);
				sbCollectionResourceURIs.append(',');
			}
		}
	}
	sbURI.append(Config.getInstance().getRDMFrontSideURL());
	sbURI.append("/publish/resources");
	sbURI.append("?resourceURI=");
	sbURI.append(sbCollectionResourceURIs);
	// The trailing comma left by the loop is removed.
	return new URLDisector(sbURI.toString().replaceFirst(",$", ""));
}

private void updateWidgetInfo(Node widgetNode, Node uimkupResult) {
	// A frame change may set only enabled, selected and type on a widget, followed by its
	// description and text.
	mergeAttributes(widgetNode, uimkupResult, getWidgetAttributesToUpdate());
	updateUIWidgetInfo(widgetNode, uimkupResult);
}

/**
 * Builds a resource element holding the artifact's revisions feed and its comments. An @ suffix is
 * cut off, so revisions of a revision are not requested. If either fetch returns nothing, the
 * resource element is returned bare, since revisions and comments are attached together at the
 * end.
 */
private Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceURI) throws Exception
{
	Document versionHistory = null;
	Document comments = null;
	Document results = null;
	Document document = null;
	PublishService.logger.debug("Retrieve "+resourceURI);
	// don't get revisions of revisions
	int locRevision = resourceURI.indexOf("@");
	if ( locRevision > -1)
	{
		resourceURI = resourceURI.substring(0,locRevision);
	}
	// resource Uri may be a url or an id
	String resourceId = resourceURI.startsWith((Config.getInstance().getRDMFrontSideURL()) ) ? resourceURI :	(Config.getInstance().getRDMFrontSideURL()+"/resources/"+resourceURI);

	PubResourceContext.DescribeInfo describe = pubResourceContext.getDescribeInfo(resourceURI, true);
	if (describe == null) {
		return (document);
	}
	String resourceFormat = describe.format;
	String resourceTypeShortName = getArtifactType(describe.uri, resourceFormat, describe.objectTypeRoles, pubResourceContext);
	String resourceEtag = describe.eTag;

	document = PublishServiceUtil.loadDOMInputStream(null);
	Element resourceElem = document.createElement("resource"); // NOI18N
	resourceElem.setAttribute("id", resourceURI);
	resourceElem.setAttribute("type", resourceTypeShortName);
	resourceElem.setAttribute("revision", resourceEtag);
	document.appendChild(resourceElem);

	ReportingConfiguration rc = pubResourceContext.getContextConfiguration();

	// Under the global default configuration, each fetch uses the default configuration of the
	// resource's project, when the resource has a project.
	if (rc.isGlobalDefault()) {
		String projectURI = pubResourceContext.getResourceProject(resourceId);
		if (projectURI != null) {
			rc = pubResourceContext.getDefaultConfiguration(projectURI);
		}
	}

	results = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/vvcrevisions?url=" + resourceId, rc);
	if (results == null) {
		return document;
	}

	// Version labels are added to the feed entries only when the context asks for them.
	if (pubResourceContext.shouldDisplayVersionLabel()) {
		decorateWithVersionLabel(results);
	}

	versionHistory = PublishServiceUtil.loadDOMInputStream(null);
	Element versionHistoryElem = versionHistory.createElement("revisions"); // NOI18N
	versionHistory.appendChild(versionHistoryElem);
	PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(versionHistory, "revisions"), PublishServiceUtil.xPathQuery(results, "/*[local-name()='feed']/*"));


	// Recomputed for the comments fetch with the same rule as above.
	rc = pubResourceContext.getContextConfiguration();
	if (rc.isGlobalDefault()) {
		String projectURI = pubResourceContext.getResourceProject(resourceId);
		if (projectURI != null) {
			rc = pubResourceContext.getDefaultConfiguration(projectURI);
		}
	}


	results = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/comments?resourceURI=" +  UriUtil.encode(resourceId), rc);
	if (results == null) {
		return document;
	}

	comments = PublishServiceUtil.loadDOMInputStream(null);
	Element commentsElem = comments.createElement("comments"); // NOI18N
	comments.appendChild(commentsElem);
	PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(comments, "comments"), PublishServiceUtil.xPathQuery(results, "/*[local-name()='comments']/*"));

	// append revisions and comments to the resource element
	PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(document, "resource"), versionHistory);
	PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(document, "resource"), comments);

	return document;
}

private static Document decorateWithVersionLabel(Document revisions) {
	// Adds a versionLabel to each feed entry, taken from the revision parameter of its self link
	// or else from its title. A self link ends the scan and a title does not, so a later self link
	// still wins. Example: href ...?revision=r5&x=1 gives r5; a title of 3 with no self link gives
	// 3.
	NodeList entries = PublishServiceUtil.xPathQuery(revisions, "/*[local-name()='feed']/*[local-name()='entry']");
	if (entries == null || entries.getLength() == 0) {
		return (revisions);
	}
	for (int i = 0; i < entries.getLength(); i++) {
		Node entry = entries.item(i);
		NodeList entryChildren = entry.getChildNodes();
		if (entryChildren.getLength() == 0) {
			continue;
		}
		boolean foundRevisionLink = false;
		String revisionLink = null;
		Node entryChild = null;
		//walk down the entry/child list looking for either:
		// link[@rel="self"]
		// or title
		for (int n = 0; n < entryChildren.getLength(); n++) {
			entryChild = entryChildren.item(n);
			if ("link".equals(entryChild.getLocalName())) { //$NON-NLS-1$
				Node relAttribute = entryChild.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
				if (relAttribute != null) {
					if ("self".equals(relAttribute.getTextContent())) { //$NON-NLS-1$
						Node hrefAttribute = entryChild.getAttributes().getNamedItem("href"); //$NON-NLS-1$
						if (hrefAttribute != null) {
							foundRevisionLink = true;
							revisionLink = hrefAttribute.getTextContent();
							break;
						}
					}
				}
			} else if ("title".equals(entryChild.getLocalName())) { //$NON-NLS-1$
				foundRevisionLink = true;
				revisionLink = entryChild.getTextContent();
			}
		}
		if (foundRevisionLink) {
			// A link without revision= is used whole as the label.
			if (revisionLink.contains("revision=")) { //$NON-NLS-1$
				int locRevision = revisionLink.indexOf("revision=") + "revision=".length();// NOI18N
				int locParams = revisionLink.indexOf('&', locRevision);// NOI18N
				if (-1 < locParams) {
					revisionLink = revisionLink.substring(locRevision, locParams);
				} else {
					revisionLink = revisionLink.substring(locRevision);
				}
			}
			Element versionLableElement = revisions.createElement("versionLabel"); //$NON-NLS-1$
			versionLableElement.setTextContent(revisionLink);

			entry.appendChild(versionLableElement);
		}
	}
	return (revisions);
}

private void respond(HttpRequest req,HttpResponse res, int scode, String msg){

	// The message serves as both the reason phrase and the body. An HTML body is used when an
	// Accept header admits HTML.
	res.setStatusCode(scode);
	res.setReasonPhrase(msg);
	if (req.containsHeader("Accept") && HttpParseUtil.isMimeTypeAcceptable(req,HttpContentTypes.HTML.getMimeType(), null)) {
		PublishServiceUtil.setHtmlResponse(res, msg, scode);
	} else {
		PublishServiceUtil.setResponse(res, msg, scode);
	}
}

private void badRequest(HttpRequest req,HttpResponse res,String msg) {
	// 400
	respond(req, res, 400, msg);
}

private void OK(HttpRequest req,HttpResponse res, String msg){
	// 200
	respond(req, res, 200, msg);
}

private void forbidden(HttpRequest req,HttpResponse res,String msg) {
	// 403
	respond(req, res, 403, msg);
}

private static void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String uri) throws Exception {
	// Queries the resources that link to uri and adds one incoming LinkInfo per result to the
	// resource's describe info. Each LinkInfo carries the linker's uri, revision, title, format
	// and identifier.
	PubResourceContext.DescribeInfo describe = pubResourceContext.getDescribeInfo(uri, true);
	StringBuilder query = new StringBuilder();
	query.append("dc:isPartOf=<");				// NOI18N
	query.append(Config.getInstance().getRDMFrontSideURL());
	query.append("/resources> and ");	// NOI18N
	// Full front-side URLs are converted first; bare ids are turned into <front>/resources/<id>.
	if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
		// a view uri is converted to its materialized view uri
		String relUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(uri).toString();
		query.append("link=<"); // NOI18N
		query.append(relUri);
		query.append(">");
	} else {
		query.append("link=<"); // NOI18N
		query.append(Config.getInstance().getRDMFrontSideURL());
		query.append("/resources/");
		query.append(uri);
		query.append(">");
	}
	String[] properties = {"dc:title", "dc:format", "jazz:resourceContext", "etag"};	// NOI18N
	String[] i_prefixes = new String[] {"h=http://www.w3.org/TR/REC-html40#"};		// NOI18N
	QueryParams q_in = (QueryParams) pubResourceContext.getExecutionContext().getQueryParams().copy(new QueryParams());
	// The query uses the context configuration and project, split into global or local as
	// elsewhere.
	ReportingConfiguration rc = pubResourceContext.getContextConfiguration();
	if (rc.isGlobal()) {
		q_in.setGlobalConfigurationUri(rc.getUri());
	} else {
		q_in.setConfigurationUri(rc.getUri());
	}
	q_in.setProjectContext(pubResourceContext.getContextProjectUrl());
	RestParams r_in = (RestParams) pubResourceContext.getExecutionContext().getRestParams().copy(new RestParams());

	QueryResults qrs = QueryServiceUtil.query(query.toString(), properties, i_prefixes, r_in, q_in, null, true);
	List<Result> results = qrs.getResults();
	for (Result r : results) {
		Binding b;
		b = r.getBindingByName("resourceContext");		// NOI18N
		PubResourceContext.LinkInfo incomingLinks = new PubResourceContext.LinkInfo();

		b = r.getBindingByName("resource");			// NOI18N
		incomingLinks.uri = b.getUri();

		b = r.getBindingByName("etag");				// NOI18N
		// Quotes are stripped from the entity tag, so "123" becomes 123.
		incomingLinks.revision = (b == null) ? null : b.getLiteral().getContent().replaceAll("\"", ""); // NOI18N

		b = r.getBindingByName("title");			// NOI18N
		incomingLinks.title = (b == null) ? "" : b.getLiteral().getContent(); // NOI18N

		b = r.getBindingByName("format");			// NOI18N
		incomingLinks.format = (b == null) ? "" : b.getLiteral().getContent(); // NOI18N

		String idr = incomingLinks.uri.replaceAll(".*/", "");	// NOI18N
		incomingLinks.info = pubResourceContext.getDescribeInfo(idr, true);
		// The linker's identifier is used when it could be described; otherwise its last URL
		// segment is used.
		incomingLinks.id = (incomingLinks.info == null) ? idr : incomingLinks.info.identifier;

		describe.incoming.add(incomingLinks);
	}
}

	/**
	 *
	 * Keeps manifest entries in order of creation...
	 *
	 */
	private static class OrderedManifest extends Manifest {

		/**
		 * Sections in the order they were first looked up through getAttributes. The map is
		 * created on first use rather than by an initializer: the superclass constructor reads the
		 * stream, and any call to this override during that read runs before subclass field
		 * initializers.
		 */
		private Map<String, Attributes> orderedAttributes;

		public OrderedManifest(FileInputStream fileInputStream) throws IOException {
			super(fileInputStream);
		}

		public Map<String, Attributes> getOrderedAttributes() {
			if (orderedAttributes == null) orderedAttributes = new LinkedHashMap<String, Attributes>();
			return orderedAttributes;
		}

		@Override
		public Attributes getAttributes(String name) {
			// Unknown sections are created and recorded both in the entries map and in the ordered
			// map, so iteration order follows first lookup.
			Attributes attr = getEntries().get(name);
			if (attr == null) {
				attr = new Attributes();
				getEntries().put(name, attr);
				getOrderedAttributes().put(name, attr);
			}
			return attr;
		}
	}

	public class ResponseBuilder {

		/**
		 * Collects messages as one HTML page, each followed by <br/>; messages added after
		 * closeResponse are dropped.
		 */
		StringBuffer response;
		private boolean closed;

		public ResponseBuilder() {
			response = new StringBuffer("<html><body>");
		}

		public void addToResponse(String message) {
			if (!closed) {
				this.response.append(message);
				this.response.append("<br/>");
			}
		}

		public String closeResponse() {
			this.response.append("</body></html>");
			closed = true;
			return this.response.toString();
		}
	}

	private static void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext, Document srcDom, PubResourceContext.DescribeInfo describeInfo) throws Exception {
		// Collects the outgoing links of a resource document into describeInfo.outgoing.
		// Link-bearing elements are read in the attribute order srcId, href, src, rdf:resource,
		// master, ref. Values are grouped as already-described ids, other ids starting with rrc,
		// or external values. Undescribed rrc ids are described in one batch, and those found join
		// the described group. Views also contribute their materialized view rows.
		NodeList embedLinks = PublishServiceUtil.xPathQuery(srcDom, "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse");
		Map<String, Set<Element>> baseLinkUris = new HashMap<String, Set<Element>>();
		Map<String, Set<Element>> links = new HashMap<String, Set<Element>>();
		Map<String, Set<Element>> externalLinkUris = new HashMap<String, Set<Element>>();
		for (int i = 0; i < embedLinks.getLength(); i++) {
			Element elt = (Element)embedLinks.item(i);
			NamedNodeMap attributes = elt.getAttributes();
			String urlValue = "";
			if (attributes.getNamedItem("srcId") != null) {
				urlValue = attributes.getNamedItem("srcId").getNodeValue();
			} else if (attributes.getNamedItem("href") != null) {
				urlValue = attributes.getNamedItem("href").getNodeValue();
			} else if (attributes.getNamedItem("src") != null){
				urlValue = attributes.getNamedItem("src").getNodeValue();
			} else if (attributes.getNamedItem("rdf:resource") != null) {
				urlValue = attributes.getNamedItem("rdf:resource").getNodeValue();
			} else if (attributes.getNamedItem("master") != null) {
				urlValue = attributes.getNamedItem("master").getNodeValue();
				// For master and ref, the fragment after # is dropped. A value starting with #
				// points inside the same document and is skipped.
				int idx = urlValue.indexOf("#");
				if (idx == 0) {
					continue;
				} else if (idx > 0) {
					urlValue = urlValue.substring(0, idx);
				}
			} else if (attributes.getNamedItem("ref") != null) {
				urlValue = attributes.getNamedItem("ref").getNodeValue();
				int idx = urlValue.indexOf("#");
				if (idx == 0) {
					continue;
				} else if (idx > 0) {
					urlValue = urlValue.substring(0, idx);
				}
			}
			
			boolean linkedArtifactExists = true;
			// A collection member counts only if the resource exists.
			if ("rrmCollection:artifact".equals(elt.getNodeName())) {
				linkedArtifactExists = PublishServiceUtil.doesResourceExist(pubResourceContext, urlValue);
			}

			if (linkedArtifactExists && urlValue.compareTo("") != 0) {
				// Values with no :/ that start with rrc are treated as repository ids.
				if (urlValue.indexOf(":/") == -1 && urlValue.startsWith("rrc")) {
					if (pubResourceContext.getDescribeInfo(urlValue) != null) {
						Set<Element> eltSet = links.get(urlValue);
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						links.put(urlValue, eltSet);
					} else {
						Set<Element> eltSet = baseLinkUris.get(urlValue);
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						baseLinkUris.put(urlValue, eltSet);
					}
				} else {
					Set<Element> eltSet = externalLinkUris.get(urlValue);
					if (eltSet == null) {
						eltSet = new HashSet<Element>();
					}
					eltSet.add(elt);
					externalLinkUris.put(urlValue, eltSet);
				}
			}
		}
		//describe the linked artifacts that have not already been collected and include in outgoing
		for (String id : pubResourceContext.describe(baseLinkUris.keySet()).keySet()) {
			// Ids that the batch describe returns join the described group; the rest stay as plain
			// base links.
			Set<Element> linkElements = baseLinkUris.get(id);
			links.put(id, linkElements);
			baseLinkUris.remove(id);
		}
		
		for (Map.Entry<String, Set<Element>> link: links.entrySet()) {
			PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
			if (info != null) {
				for (Element le : link.getValue()) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					outgoingLink.info = info;
					Node relNode = le.getAttributes().getNamedItem("rel");
					if (relNode != null) {
						outgoingLink.rel = relNode.getTextContent();
					}
					// The title comes from the title attribute of base:link elements and from the
					// element text for other elements; frames and Reuse elements get none.
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if (le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse")) {
						title = "";
					}
					if (!"".equals(title)) {
						outgoingLink.title = title;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		// We have list of base connected links
		for (Map.Entry<String, Set<Element>> entry : baseLinkUris.entrySet()) {
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					Node relNode = le.getAttributes().getNamedItem("rel");
					if (relNode != null) {
						outgoingLink.rel = relNode.getTextContent();
					}

					// Undescribed ids are linked by their front-side URL, which also serves as the
					// title when the element gave none.
					outgoingLink.relation = Config.getInstance().getRDMFrontSideURL() + "/resources/" + entry.getKey();
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if (!"".equals(title)) {
						outgoingLink.title = title;
					} else {
						outgoingLink.title = outgoingLink.relation;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		// We have list of external links 
		for (Map.Entry<String, Set<Element>> entry : externalLinkUris.entrySet()) {
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					Node relNode = le.getAttributes().getNamedItem("rel");
					if (relNode != null) {
						outgoingLink.rel = relNode.getTextContent();
					}
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if (!"".equals(title)) {
						outgoingLink.title = title;
					}

					//add pubed id to 'id' field if possible
					outgoingLink.relation = entry.getKey();
					// External links still try to describe their last segment, to fill in an
					// identifier.
					String idr = outgoingLink.relation.replaceAll(".*/", "");
					outgoingLink.info = pubResourceContext.getDescribeInfo(idr, true);
					outgoingLink.id = outgoingLink.info == null ? idr : outgoingLink.info.identifier;
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		/**
		 * special handling for the mv exposure of the mv resource links.
		 */
		if (isViewUri(describeInfo.uri)) {

			// A view's row links come from its materialized view, read under the context
			// configuration and project as a preauthorized user.
			RestParams params = new RestParams();
			ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
			if (configuration.isGlobal())
				params.setGlobalConfigurationUri(configuration.getUri());
			else
				params.setConfigurationUri(configuration.getUri());
			params.setProjectContext(pubResourceContext.getContextProjectUrl());
			params.setPreauthorizedUser();
			params.setURI(describeInfo.uri);

			MaterializedViewExecutor exec = new MaterializedViewExecutor(describeInfo.uri, params);
			ViewQueryResults structureResults = exec.executeToRetrieveStructure();
			ViewQueryResults dataResults = exec.executeToRetrieveData(MV_SELECT_FIELDS, structureResults, null);
			Iterator<ViewQuerySolution> it = dataResults.iterator();

			while (it.hasNext()) {
				PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
				ViewQuerySolution result = it.next();
				// Each row's R1 binding is the linked resource; the identifier and title columns
				// are optional.
				String url = ((Binding)result.get("R1")).getUri();

				outgoingLink.relation = url;
				Binding identifier =  (Binding)result.get(MV_IDENTIFIER_FIELD);
				if (identifier != null)
					outgoingLink.id = identifier.getLiteral().getContent();
				Binding title =  (Binding)result.get(MV_TITLE_FIELD);
				if (title != null)
					outgoingLink.title = title.getLiteral().getContent();
				describeInfo.outgoing.add(outgoingLink);
			}
		}
	}

	private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, String xPathQuery, boolean prependUnderscore) throws Exception {
		// Builds an aggregated<Plural>Content element holding the resources named by the attribute
		// values the XPath selects, each built non-primary by getResource. Example: a plural of
		// actors would give aggregatedActorsContent.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
		if (nodeList != null) {
			String[] uriValueList = new String[nodeList.getLength()];
			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				Node node = nodeList.item(i);
				// Only the last URL segment is kept as the id.
				uriValueList[i] = node.getNodeValue().replaceAll(".*/", "");
			}
			if (uriValueList.length > 0) {
				pubResourceContext.startHarvesting(uriValueList);
				int count = nodeList.getLength();
				for (int i = 0; i < count; i++) {
					Document childResourceDom = null;
					Node node = nodeList.item(i);
					String resourceId = node.getNodeValue().replaceAll(".*/", "");
					childResourceDom = getResource(pubResourceContext, resourceId, false, srcDom, prependUnderscore, false, false);
					PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
				}
			}
		}
		return dom;
	}

	private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, Collection<PubResourceContext.DescribeInfo> children, boolean prependUnderscore) throws Exception {
		// Same as the XPath form, but the children come as describe infos whose id is used
		// directly.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		
		String[] uriValueList = new String[children.size()];
		int i = 0;
		for (PubResourceContext.DescribeInfo childInfo : children) {
			uriValueList[i] = childInfo.id;
			i = i+1;
		}
		if (uriValueList.length > 0) {
			pubResourceContext.startHarvesting(uriValueList);
			for (PubResourceContext.DescribeInfo childInfo : children) {
				Document childResourceDom = null;
				childResourceDom = getResource(pubResourceContext, childInfo.id, false, srcDom, prependUnderscore, false, false);
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
			}
		}
		return dom;
	}

	private String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
		// Re-reads the response entity as XML and returns the nodes that match the XPath,
		// serialized one after another without XML declarations.
		String result = "";
		Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());
		Transformer transformer = TransformerFactoryUtil.checkoutTransformer();
		try {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);

			NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
			for(int i=0; i<nodeList.getLength(); i++) {
				DOMSource domSource = new DOMSource(nodeList.item(i));
				transformer.transform(domSource, streamResult);
			}
			result = stringWriter.toString();
		}
		finally {
			// The transformer goes back to the shared pool even when serialization fails.
			TransformerFactoryUtil.checkinTransformer(transformer);
		}
		
		return result;
	}

	private static OrderedManifest getManifest(String dir) throws FileNotFoundException, IOException  {
		// The manifest is read from META-INF/MANIFEST.MF under dir.
		String manifestPath = dir + "/META-INF/MANIFEST.MF"; 
		return new OrderedManifest(new FileInputStream(manifestPath));
	}

	public void doInitialize(InternalHttpExecutionContext context) throws Exception {

		// Loads the template library. Only repository admins or holders of the project-admin role
		// may run it; others get 401 with an HTML message.
		HttpResponse response = context.getResponse();
		ResponseBuilder builder = new ResponseBuilder();

		if (!RepositoryRoleCheck.INSTANCE.isJazzAdmin() && !RepositoryRoleCheck.INSTANCE.hasRole("JazzProjectAdmins")) {
			String msg = NLS.bind(RRSNLS.getNLS(PublishMessages.class).UserIsNotAdmin,
					"");
			builder.addToResponse(msg);
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
			response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
			return;
		}
		
		try {
			// Success answers 201, and an InternalServerErrorException from initPublishing sets
			// its own code. In both cases the HTML page is written in finally.
			initPublishing();
			String msg = NLS.bind(RRSNLS.getNLS(PublishMessages.class).InitializationCompletedSuccessfully, "");
			builder.addToResponse(msg);
			response.setStatusCode(HttpStatus.SC_CREATED);
		} catch (InternalServerErrorException e) {
			builder.addToResponse(e.getMessage());
			response.setStatusCode(e.getErrorCode());
		} finally {
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
		}

	}

	private static String trimIfNotNull(String str) {
		return str != null ? str.trim() : str;
	}

	/**
	 * Paper sizes, each with the numeric code used by the document library's page setup;
	 * applyCustomPageSizetoStylesheet compares and sets these codes.
	 */
	enum PaperSize {
		A3(0), A4(1), A5(2), B4(3), B5(4), EXECUTIVE(5), FOLIO(6), LEDGER(7), LEGAL(8), LETTER(9), 
		ENVELOPE(10), QUARTO(11), STATEMENT(12), TABLOID(13), PAPER10x14(14), PAPER11x17(15);
		private int value;

		private PaperSize(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Reverse lookup by code; unknown codes give null.
		 */
		public static PaperSize getPaperSize(int val) {
			for (PaperSize size : values()) {
				if (size.getValue() == val) {
					return size;
				}
			}
			return null;
		}
	}

	public static void initPublishing() throws Exception  {
		// first check the font
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		boolean fontExistsOnServer = false;
		// The configured publish font counts as installed when an installed font's name matches
		// it, ignoring case.
		for (Font font : env.getAllFonts()) {
			if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
				fontExistsOnServer = true;
				break;
			}
		}
		
		PaperSize paperSize = null;
		try{
			// The configured name is matched by enum name, so letter gives LETTER. An invalid or
			// missing value leaves paperSize null, and templates keep their page size.
			paperSize = PaperSize.valueOf(Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize().toUpperCase());
			if(paperSize == null){
				throw new Exception();
			}
		}
		catch (Exception e) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomPaperSizeNotValid, (Object)Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize()));			
		}
		
		if(!fontExistsOnServer){
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomFontNotFound, (Object)Activator.getInstance().getService(IConfig.class).getPublishFont()));
		}
		
		// Report URLs point at the publish template library under the front-side URL.
		String repoURI = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/publish/templateLibrary/").toString();		
	
		IConfig config = Activator.getInstance().getService(IConfig.class);
		File directory = config.getAppContextConfigFile("reporting/initialization");
		String resourcesPath = directory.getAbsolutePath();
		if(!new File(resourcesPath).exists()){
			throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, resourcesPath));
		}
		
        OrderedManifest mf = getManifest(resourcesPath);
        Map<String, Attributes> orderedAttributes = mf.getOrderedAttributes();
    
		JSONObject jsonLibrary = new JSONObject();
		JSONArray reports = new JSONArray();
		PublishRPEReports rpe = new PublishRPEReports(null);
			
        String location = null;
        // Sections come in file order through OrderedManifest.
        for(String name:orderedAttributes.keySet()){
            if(CharUtil.isNullOrBlank(name)){
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName,""));
                throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName,""));
            }
            
            Attributes attributes = orderedAttributes.get(name);
            
            String contentType=attributes.getValue( Attributes.Name.CONTENT_TYPE);
            location = trimIfNotNull(attributes.getValue("Location"));
            
            if(CharUtil.isNullOrBlank(location)){
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
                throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
            }
            
            String isReportStr = trimIfNotNull(attributes.getValue("Is-Report"));
            boolean isReport = Boolean.parseBoolean(isReportStr);
            
            String url=null;
            String label = null;
            String description = null;
            String reportContext[] = null;
            JSONObject report = new JSONObject();
            // A report section needs a Label, which may be a %templateMessages_ key, and may give
            // a comma-separated Context. Without a Context the report is offered for view, module
            // and collection.
            if(isReport){
                label = trimIfNotNull(attributes.getValue("Label"));
                label = substituteTemplateMessage(label);
                
                if(CharUtil.isNullOrBlank(label)){
                    PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                    throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                }
                
                description = trimIfNotNull(attributes.getValue("Description"));
                description = substituteTemplateMessage(description);
                
                JSONArray jsonReportContext = new JSONArray();
                String reportCtxt = trimIfNotNull(attributes.getValue("Context"));
                if(!CharUtil.isNullOrBlank(reportCtxt)){
                    reportContext = reportCtxt.split(",");
                }else{
                    //default for an unspecified context is to allow the report in all contexts
                    reportContext = new String[] { "view", "module", "collection" };
                }

                // Only report names are URL-encoded for the library URL and the upload slug; other
                // files keep their raw name.
                name = UriUtil.encode(trimIfNotNull(name));
                url = new StringBuilder().append(repoURI).append(name).toString();
                url = url != null ? url.trim() : url;

                report.put("label", label);
                report.put("description", description);
                report.put("url", url);

                for(String cont:reportContext){
                    jsonReportContext.add(cont.trim());
                }
                //Places the reportContxt within the JSONObject Too
                report.put("context", jsonReportContext);
            }else if (name.endsWith(OutputFormat.DOC.getStylesheetExtension())){
                // DOC and HTML stylesheets are customized in place before upload; HTML stylesheets
                // get only the font.
                customizeStylesheet(resourcesPath, location, fontExistsOnServer, paperSize, OutputFormat.DOC);
            }else if (name.endsWith(OutputFormat.HTML.getStylesheetExtension())){
            	customizeStylesheet(resourcesPath, location, fontExistsOnServer, null, OutputFormat.HTML);
            }
                
            // Location is relative to the initialization directory and may name a file or a
            // directory.
            File file = new File(resourcesPath, location);
            if (!file.exists()){
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
                throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
            }
            
    		if (file.isFile()){
    		    try{
    			    // A file is uploaded under the section name with the section's Content-Type;
    			    // an upload error aborts the whole initialization.
    			    postResource(file, contentType, name);
    		    }catch(RRSException e){
				    PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, e.getMessage()));
				    PublishService.logger.debug(new StringBuilder().append("Key Set:\n").append(attributes.keySet().toString()).append("\nValues:\n").append(attributes.values().toString()).toString());
				    throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, new StringBuilder().append("<br>").append(e.getMessage()).toString()));
				}
				// Reports also get a parameters file, uploaded as <name>.json, when the OS
				// supports the report engine; failures here are only logged.
				if (isReport){
					reports.add(report);
					if (PublishRPEReportsUtils.isOSSupported()){
						try {
	    					// Attempt to retrieve a params file for the template
	    					String reportInfo = rpe.getParams(url, label, description, file.getAbsolutePath());
	    					// If we get here, we have a params file. POST it
	    					postResource(StreamUtil.stringToUTFByteStream(reportInfo), "application/json", new StringBuilder().append(name).append(".json").toString());
	    				}
	    				catch (Exception e) {
	    					// Don't fail processing, just log the error.
	    					PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_EngineConfigurationError, e);
	    					PublishService.logger.debug(new StringBuilder().append("Unable to retireve ").append(label).append(" template parameters").toString());
	    				}
					}
					else {
						// Don't fail processing, just log the error.
						PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_UnsupportedOS);
					}	
				}
    		}
    		else {
				// A directory uploads each of its files under the file's own name with the
				// section's content type, customizing stylesheets first.
				for (File f : file.listFiles()){
					if (f.isFile()){
						if(f.getName().endsWith(OutputFormat.DOC.getStylesheetExtension())){
	                        customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, paperSize, OutputFormat.DOC);
                        }else if (f.getName().endsWith(OutputFormat.HTML.getStylesheetExtension())){
                        	customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, null, OutputFormat.HTML);
                        }
						postResource(f, contentType, f.getName());
					}
				}
			}
		}
		
		jsonLibrary.put("reports", reports);    	
		// The library JSON is uploaded last, so it lists only reports whose files uploaded.
		postResource(StreamUtil.stringToUTFByteStream(jsonLibrary.toString()), "application/json", "templateLibrary");
	}

	private static void customizeStylesheet(String resourcesPath, String location, boolean fontExists, PaperSize paperSize, OutputFormat format){
		// Rewrites a stylesheet in place. DOC templates get the configured font on their styles
		// and the configured paper size; HTML stylesheets get their font-family declarations
		// replaced. Missing files are skipped, and errors are logged.
		if(location != null && new File(location).isAbsolute()){
		    // Splits an absolute location at its last separator, so the directory part replaces
		    // resourcesPath and only the file name remains in location.
		    resourcesPath = location.substring(0, location.lastIndexOf(File.separator)+1);
		    location = location.substring(location.lastIndexOf(File.separator)+1);
		}
		
		File file = new File(resourcesPath, location);
		if ((!file.exists()) || (!file.isFile())){
			return;
		}
		
		switch(format){
			case DOC:
				FileInputStream input = null; 
				try{
					ConvertVisitor.initLicense();
					FileFormatInfo info = FileFormatUtil.detectFileFormat(file.getPath());
					// Only two load formats reported by the document library are accepted for
					// customization; other files are logged and left unchanged.
					if(!(info.getLoadFormat() == 10 || info.getLoadFormat() == 31)){
						PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_WordTemplateIncompatibleForCustomization, location));
						return;
					}
					input = new FileInputStream(file);
					com.aspose.words.Document doc = new com.aspose.words.Document(input);
					input.close();
					// The font is applied only when it is installed and the page size only when
					// one is configured; the document is then saved over the file.
					if(fontExists){
						doc = applyCustomFontToStylesheet(doc, file.getName());
					}
					
					if(paperSize != null){
						doc = applyCustomPageSizetoStylesheet(doc, file.getName(), paperSize);
					}
					
					doc.save(file.getAbsolutePath());					
				}
				catch (Exception e) {
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
				}
				break;
			case HTML:
				try {
					FileInputStream stream = new FileInputStream(file);
					StringBuffer cssFile = new StringBuffer(StreamUtil.readStream(stream));
					stream.close();
					// Example: p{font-family:Arial;} with the font Calibri becomes
					// p{font-family:"Calibri","sans-serif";}.
					String key = "font-family:";
					String font = new StringBuilder()
					                   .append(key)
					                   .append("\"")
					                   .append(Activator.getInstance().getService(IConfig.class).getPublishFont())
					                   .append("\",\"sans-serif\"")
					                   .toString();
					
					// replace every font-family declaration, continuing after the previous one
					int init = cssFile.indexOf(key);
					while (init != -1){
						int end = cssFile.indexOf(";", init);
						// end is -1 when no semicolon follows, and then only the key is skipped.
						// After a replacement the search resumes past the inserted text, so that
						// text is not matched again.
						if(end > init ){
							cssFile.delete(init, end);
							cssFile.insert(init, font);
							init = init + font.length();
						} else {
							init = init + key.length();
						}
						init = cssFile.indexOf(key, init);
					}
					
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					// getBytes uses the platform default charset.
					fileOutputStream.write(cssFile.toString().getBytes());
					fileOutputStream.close();
				}
				catch (IOException e) {
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
				}
                break;
			default:
				PublishService.logger.warn(new StringBuilder().append("customizeStylesheet(...): Unexpected format ").append(format.name()).toString());					
		}
	}

	private static com.aspose.words.Document applyCustomFontToStylesheet(com.aspose.words.Document doc, String fileName) {
		// Renames the font of each style whose font differs from the configured one and counts the
		// changes. Errors are rethrown unchecked and end up in customizeStylesheet's catch.
		int fontCounter = 0;
		for (Style style : doc.getStyles()) {
			com.aspose.words.Font font = style.getFont();
			if (font != null) {
				try {
					if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
						PublishService.logger.debug(new StringBuilder().append("Font for ").append(style.getName()).append(" is the same as configured, skipping this style").toString());
					} else {	
						PublishService.logger.debug(new StringBuilder().append("Changing Style ").append(style.getName())
								.append(" font from ").append(font.getName()).append(" to ").append(Activator.getInstance().getService(IConfig.class).getPublishFont()).toString());
						font.setName(Activator.getInstance().getService(IConfig.class).getPublishFont());
						fontCounter++;
					}
				} catch (Exception e) {
					Throwables.propagate(e);
				}
			}
		}
		PublishService.logger.debug(new StringBuilder().append("Updated ").append(fontCounter).append(" fonts on ").append(fileName).toString());
		return doc;
	}

	private static com.aspose.words.Document applyCustomPageSizetoStylesheet(com.aspose.words.Document doc, String fileName, PaperSize paperSize){
		// Sets the paper size code from paperSize when it differs from the one reported through a
		// new DocumentBuilder's page setup.
		try {
			DocumentBuilder builder = new DocumentBuilder(doc);
			if (builder.getPageSetup().getPaperSize() == paperSize.getValue()) {
				PublishService.logger.debug(new StringBuilder().append("Page size from ").append(fileName).append(" is the same as configured, skipping this template").toString());
			} else {
				PublishService.logger.debug(new StringBuilder().append("Changing page size from ")
						.append(PaperSize.getPaperSize(builder.getPageSetup().getPaperSize()))
						.append(" to ").append(paperSize).toString());
				builder.getPageSetup().setPaperSize(paperSize.getValue());
			}			
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		
		return doc; 
	}

    private static IServiceResponse postResource(/* not closed */InputStream content, String contentType, String slug){
        // Stores content under the storage namespace with slug as its name, replacing any existing
        // entry. A delete is tried first and its failure ignored, then the item is created in the
        // namespace. JSON is first converted to JPI-style URIs, the reverse of the URI-style
        // conversion done when items are read back.
        IServiceRequest postRequest;
        
        String url = new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(PublishServiceUtil.TemplateLocation.getNamespace()).append("/").toString();  
        
        StorageParams params = new StorageParams();
        params.setContentType(contentType);
        if(Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
            try {
                MappedJsonObject transform = MappedJsonObject.parse(content);
                content = new ByteArrayInputStream(transform.serializeToBytes(IDataTransformService.URIStyle.JPI));						
            } catch (Exception e) {
                throw Throwables.propagate(e);
            } 
        }
        
        params.setURI(new StringBuilder().append(url).append(slug).toString());
        params.setPreauthorizedUser();
        // Stored as a preauthorized user, without versioning.
        params.setDontVersion(true);
        
        try {
            IStorageService.DELETE.create(params).execute();
        }
        catch (Exception e) {
            // delete failed, create may still work.
        }
        
        // For the create, the URI is reset from the item to the namespace, and the slug is passed
        // as the name.
        params.setName(slug);
        params.setURI(url);           
        postRequest = IStorageService.CREATE.create(params.setStream(content));
        return postRequest.execute();
    }

    private static IServiceResponse postResource(File resourceFile, String contentType, String slug){
        try {
            // Opens the file and delegates; the stream is not closed here.
            InputStream content = new FileInputStream(resourceFile);
            return postResource(content, contentType, slug);
        } catch (FileNotFoundException e){
            throw Throwables.propagate(e);
        }
    }

    protected void doGetResourceInternal(InternalHttpExecutionContext context, String uri) throws UnsupportedEncodingException, Exception {
        // Streams a stored template-library item into the response. The stored name is the last
        // segment of the request URI, so a caller that needs another item changes the request
        // first, as the reportURL branch of doGet does.
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        PublishService.logger.debug(new StringBuilder().append(context.getRequest().getRequestLine().getMethod()).append(": ").append(requestURI).toString());
       
        String name = requestURI.substring(requestURI.lastIndexOf("/")+1);
        String location = new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(PublishServiceUtil.TemplateLocation.getNamespace()).append("/").append(name).toString();
        
        // Convert uri to path relative to the resource location.
        IServiceRequest request = IStorageService.RETRIEVE.create(context.getStorageParams().setURI(location));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream)response.getAdapter(InputStream.class);
        String contentType = response.getContentType();
        
        // JSON is converted back to URI style, reversing the conversion applied by postResource.
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())){
            // convert stream to Jpi mapped json object, then serialize to bytes
            // back to uris
            MappedJsonObject transform = MappedJsonObject.parse(stream);
            byte[] contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            addContentToResponse(context.getResponse(), contentBytes, contentType);
        } else {
            byte contentBytes[] = StreamUtil.toBytes(stream);
            addContentToResponse( context.getResponse(), contentBytes, contentType);
        }
        PublishService.logger.debug(context.getResponse().getStatusLine() + ": "+ location);
    }

    protected void addContentToResponse(HttpResponse response, byte[] contentBytes, String contentType) throws Exception{
        // Content-Length and Content-Type are set as response headers as well as on the entity.
        InputStream contentStream = new ByteArrayInputStream(contentBytes);
        BasicHttpEntity outEntity = new BasicHttpEntity();
        outEntity.setContentType(contentType);
        response.setEntity( outEntity );
        outEntity.setContent(contentStream);
        response.setHeader("Content-Length", String.valueOf(contentBytes.length));
        response.setHeader("Content-Type", contentType);
    }

	/**
	 * Produces a print file synchronously. It builds a JSON report request from the query, runs it
	 * through a POST context for publish/report, fetches the result and sets a download file name.
	 * name is the last path segment (collection, module or requirement), and resourceURI is
	 * required.
	 */
	@Deprecated
	protected void doGetPrintReport(PubResourceContext pubResourceContext) throws Exception {
	    HttpRequest request = pubResourceContext.getExecutionContext().getRequest();
	    HttpResponse response = pubResourceContext.getExecutionContext().getResponse();
		URLDisector requestUrl = new URLDisector(request);
		boolean showAttributes = Boolean.parseBoolean(requestUrl.getFirstValue("includeAttributes", "false"));
		boolean showComments = Boolean.parseBoolean(requestUrl.getFirstValue("includeComments", "false"));
		boolean showEmbedTitles = Boolean.parseBoolean(requestUrl.getFirstValue("showEmbedTitles", "false"));

		String requestURI = RequestUtils.getRequestURI(request);
		PublishService.logger.debug(request.getRequestLine().getMethod() + ": " + requestURI); //$NON-NLS-1$//$NON-NLS-2$
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1); //$NON-NLS-1$
		// Strips a query string from the last segment.
		if (name.contains("?")) //$NON-NLS-1$
			name = name.substring(0, name.indexOf("?")); //$NON-NLS-1$
		String publishURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getNamespace() + "/"; //$NON-NLS-1$//$NON-NLS-2$
		String artifact = requestUrl.getFirstValue("resourceURI"); //$NON-NLS-1$
		if (artifact == null) {
			badRequest(request, response, "Missing resourceURI"); //$NON-NLS-1$
			return;
		}
		String outputFormatText = requestUrl.getFirstValue("format"); //$NON-NLS-1$
		OutputFormat outputFormat = null;
		// Without a format, the output is the legacy PDF.
		if(outputFormatText != null && !outputFormatText.equals("")) { //$NON-NLS-1$
			outputFormat = OutputFormat.getOutputFormat(outputFormatText);
		} else {
			//default is PDF
			outputFormat = OutputFormat.LEGACY_PDF;
		}
		String reportName = ""; //$NON-NLS-1$
			reportName = name + artifact;
		JSONObject jsonRequest = new JSONObject();

		jsonRequest.put("appendDate", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		jsonRequest.put("output", outputFormat.getRPEFormatName()); //$NON-NLS-1$

		jsonRequest.put("artifacts", artifact); //$NON-NLS-1$

		JSONArray params = new JSONArray();

		JSONObject param = new JSONObject();

		param.put("name", "showComments"); //$NON-NLS-1$ //$NON-NLS-2$
		param.put("value", showComments); //$NON-NLS-1$
		params.add(param);

		param = new JSONObject();
		param.put("name", "showAttributes"); //$NON-NLS-1$ //$NON-NLS-2$
		param.put("value", showAttributes); //$NON-NLS-1$
		params.add(param);

		param = new JSONObject();
		param.put("name", "showEmbedTitles"); //$NON-NLS-1$ //$NON-NLS-2$
		param.put("value", showEmbedTitles); //$NON-NLS-1$
		params.add(param);

		jsonRequest.put("numberedHeaders", false); //$NON-NLS-1$

		// Attribute URIs are joined with commas, so a1 and a2 give a1,a2.
		String[] attributes = requestUrl.getValues("attributeURI"); //$NON-NLS-1$
		if (attributes != null) {
			StringBuilder attributeURI = new StringBuilder();
			for (int i = 0; i < attributes.length; i++) {
				attributeURI.append(attributes[i]);
				attributeURI.append(',');
			}
			attributeURI.deleteCharAt(attributeURI.length() - 1);

			param = new JSONObject();
			param.put("name", "_attributeURI"); //$NON-NLS-1$ //$NON-NLS-2$
			param.put("value", attributeURI.toString()); //$NON-NLS-1$
			params.add(param);
		}

		//whether to use the legacy PDF driver
		param = new JSONObject();
		param.put("name", "LegacyPDFDriver"); //$NON-NLS-1$ //$NON-NLS-2$
		// The choice of PDF driver comes from the server configuration.
		param.put("value", ((IConfig)Activator.getInstance().getService(IConfig.class)).useOldPDFEngineOnPrint()); //$NON-NLS-1$
		params.add(param);

		if (name.equalsIgnoreCase("collection")) { //$NON-NLS-1$
			param = new JSONObject();
			param.put("name", "_collectionURI"); //$NON-NLS-1$ //$NON-NLS-2$
			param.put("value", artifact); //$NON-NLS-1$
			params.add(param);
		} else if (name.equalsIgnoreCase("module")) { //$NON-NLS-1$
			param = new JSONObject();
			param.put("name", "_moduleURI"); //$NON-NLS-1$ //$NON-NLS-2$
			param.put("value", artifact); //$NON-NLS-1$
			params.add(param);
		}
		param = new JSONObject();
		param.put("name", "_serverURL"); //$NON-NLS-1$ //$NON-NLS-2$
		param.put("value", Config.getInstance().getRDMFrontSideURL()); //$NON-NLS-1$
		params.add(param);

		jsonRequest.put("params", params); //$NON-NLS-1$

		jsonRequest.put("outputName", reportName); //$NON-NLS-1$

		if (name.equalsIgnoreCase("module")) { //$NON-NLS-1$
			String layout = requestUrl.getFirstValue("layout"); //$NON-NLS-1$
			// Modules print with the book template unless layout is table.
			if (layout == null || layout.equals("book") || layout.equals("")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				jsonRequest.put("url", publishURL + "templateLibrary/printModuleBook"); //$NON-NLS-1$//$NON-NLS-2$
			else if (layout.equals("table")) //$NON-NLS-1$
				jsonRequest.put("url", publishURL + "templateLibrary/printModuleTable"); //$NON-NLS-1$//$NON-NLS-2$
		} else if (name.equalsIgnoreCase("requirement") || name.equalsIgnoreCase("collection")) { //$NON-NLS-1$//$NON-NLS-2$
			jsonRequest.put("url", publishURL + "templateLibrary/printArtifact"); //$NON-NLS-1$//$NON-NLS-2$
		} else {
			badRequest(request, response, "Unsupported service"); //$NON-NLS-1$
			return;
		}

		PublishService.logger.debug("Print report request: \n" + jsonRequest.toString()); //$NON-NLS-1$
		InputStream requestContent = new ByteArrayInputStream(jsonRequest.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
		IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(request);
		Map<String,String> headers = new HashMap<String,String>();
		// Headers of the original request are copied, except Request-URI, and the job runs at
		// priority 0.
		for(Header header : request.getAllHeaders()){
			if(!"Request-URI".equals(header.getName())){ //$NON-NLS-1$
				headers.put(header.getName(), header.getValue());
			}
		}
		headers.put("Report-Priority", "0"); //$NON-NLS-1$//$NON-NLS-2$
		final InternalHttpExecutionContext context = internalExecutionService.createCommandContextForPost(null, publishURL + "report", requestContent, "application/json", headers, correlationId, null, //$NON-NLS-1$ //$NON-NLS-2$
				pubResourceContext.getExecutionContext().getConfiguration());

		ReportPostRequest generateReportCommand = null;

		try {
			//Extract jsonRequest object from request
			String jsonRequestString = null;
			try {
				jsonRequestString = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest)request).getEntity().getContent());
				PublishService.logger.debug("JSON Request:\n" + jsonRequestString); //$NON-NLS-1$
				if(CharUtil.isNullOrBlank(jsonRequestString)) {
					jsonRequestString = null;
				}
			} catch(Exception e) {
				PublishService.logger.warn("Could not parse JSON request string: " + e.getMessage()); //$NON-NLS-1$
			}

			// The original body is passed along if it is readable and non-blank; a failed read is
			// only logged.
			generateReportCommand = PublishRPEReports.getGenerateReportCommand(domainService, pubResourceContext, context, jsonRequest, jsonRequestString);
			// Execute the Generate Report Operation on the command runner service thread
			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);
			// The command is run and its result read straight after, unlike doPost, which queues
			// it asynchronously.
			commandRunner.runCommand(generateReportCommand);
		} catch (OperationCanceledException e) {
			// A cancelled command reports the internal response's status line and body as the
			// print error.
			String responseError = context.getResponse().getStatusLine().toString() + StreamUtil.inputStreamToString(context.getResponse().getEntity().getContent());
			PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, responseError));
			HttpClientUtil.setBodyResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, responseError));
			return;
		}

		final String uri = generateReportCommand.getResultUri();

		// An empty result URI means no file was produced, and the response is 500 with the
		// command's status message.
		if (uri.equals("")) { //$NON-NLS-1$
			PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()));
			HttpClientUtil.setBodyResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()));
			response.setStatusCode(500);
			return;
		}
		PublishService.logger.debug("Report printArtifact result: " + uri); //$NON-NLS-1$

		// The result is fetched and copied into this response by the exchange serializer.
		IServiceExchange x = IRestClient.GET.create(new RestParams().setURI(uri)).executeWithExchange();
		DefaultExchangeHTTPSerializer.INSTANCE.serialize(x, response);

		if (x.getError() != null) {
			PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()), x.getError());
			PublishService.logger.debug("Request: " + jsonRequest.toString()); //$NON-NLS-1$
			return;
		}

        PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(artifact, true);
		// Download name: identifier- title plus the format's extension when both are known.
		// Otherwise it is the path name followed by the resource id and the extension.
		if( info != null && !info.title.equals("") && !info.identifier.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			reportName = (info.identifier + "- " + info.title + outputFormat.getFileExtension()); //$NON-NLS-1$
		} else {
			reportName = reportName + outputFormat.getFileExtension();
		}

		//set the download file name in the form the browser expects
		Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent"); //$NON-NLS-1$

		if(userAgentHeader != null && (userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))) { //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$

			try {
				// Apply url encoding to file name to ensure that undesired characters
				// like space, ampersand, etc are not considered as separators which
				// would terminate the file name being decoded down-stream.
				reportName = URLEncoder.encode(reportName, HttpClientUtil.UTF_8);

				// Note: The URLEncoder applies "+" (plus signs) where it encounters spaces;
				// they are replaced by "%20" so that spaces are kept in the file name.
				reportName = reportName.replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (UnsupportedEncodingException e) {
				PublishService.logger.info("Unable to encode the report name " +reportName, e);//$NON-NLS-1$
			}

			context.getResponse().addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + reportName); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if(userAgentHeader != null && userAgentHeader.getValue().contains("Safari")) { //$NON-NLS-1$
			//For Safari, ensure that filenames which have Å or similar special
			//characters will actually be correctly applied.
			reportName = PublishRPEReportsUtils.decodeReportName(reportName);

			byte[] utf8Bytes = reportName.getBytes("UTF-8"); //$NON-NLS-1$

			//pass the UTF-8 bytes on as ISO-8859-1 characters
			String	nEncoded = new String(utf8Bytes,"ISO-8859-1"); //$NON-NLS-1$

			context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + nEncoded + "\""); //$NON-NLS-1$//$NON-NLS-2$
		} else {
			reportName = PublishRPEReportsUtils.decodeReportName(reportName);
			try {
				String reportNameEncoded = escapeString(reportName);
				context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + reportNameEncoded + "\""); //$NON-NLS-1$//$NON-NLS-2$
			} catch (Exception e) {
				// the header is left unset if the name cannot be escaped
			}

		}
	}

	private Document getReview(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		// Prepare the resource reference
		Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource"); //$NON-NLS-1$
		resourceDOM.appendChild(resourceElement);

		// Gets the DOM of the review resource
		StringBuffer reviewRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		reviewRequestStringBuffer.append("/reviews/"); //$NON-NLS-1$
		reviewRequestStringBuffer.append(resourceId);
		// The review is fetched with no configuration.
		Document reviewDOM = pubResourceContext.getResourceDocument(reviewRequestStringBuffer.toString(), null);

		if (reviewDOM == null) {
			return null;
		}

		// Get the review node
		Element reviewElement = PublishServiceUtil.getChildElementByTagName(reviewDOM.getFirstChild(), "rrmReview:Review", 0); //$NON-NLS-1$

		// Add the rrm:identifier to the review
		Element identifierElement = PublishServiceUtil.createElement(reviewDOM, reviewElement, null, "rrm:identifier"); //$NON-NLS-1$
		identifierElement.setTextContent(resourceId);

		// Append the review to the resource
		PublishServiceUtil.appendNode(resourceElement, reviewDOM);

		// Gets the DOM of the review resource using DESCRIBE query
		StringBuffer rdfRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		rdfRequestStringBuffer.append("/reviews/"); //$NON-NLS-1$
		rdfRequestStringBuffer.append(resourceId);
		IServiceRequest describeRequest = IQueryService.DESCRIBE.create(new QueryParams().setURIs(new String[] { rdfRequestStringBuffer.toString() }));
		IServiceResponse describeResponse = describeRequest.execute();
		// The DESCRIBE result supplies the review's resourceContext, which the results request
		// needs.
		Document rdfDOM = PublishServiceUtil.loadDOMInputStream((InputStream)describeResponse.getAdapter(InputStream.class));

		if (rdfDOM == null) {
			return resourceDOM;
		}

		PublishServiceUtil.importNodes(rdfDOM, resourceElement);

		// Get the context from the review
		NodeList nodeList = PublishServiceUtil.xPathQuery(rdfDOM, "/rdf:RDF/rdf:Description/*[local-name()='resourceContext']/@rdf:resource"); //$NON-NLS-1$

		if (nodeList == null || nodeList.getLength() <= 0) {
			return resourceDOM;
		}

		String projectArea = nodeList.item(0).getNodeValue();

		StringBuffer resultsRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		resultsRequestStringBuffer.append("/reviews/"); //$NON-NLS-1$
		resultsRequestStringBuffer.append(resourceId);
		resultsRequestStringBuffer.append("/results"); //$NON-NLS-1$
		resultsRequestStringBuffer.append("?"); //$NON-NLS-1$
		resultsRequestStringBuffer.append("resourceContext"); //$NON-NLS-1$
		resultsRequestStringBuffer.append("="); //$NON-NLS-1$
		// The project URL is URL-encoded as the resourceContext parameter.
		resultsRequestStringBuffer.append(URLEncoder.encode(projectArea, "UTF-8")); //$NON-NLS-1$

		Document resultsDOM = pubResourceContext.getResourceDocument(resultsRequestStringBuffer.toString(), null);

		if (resultsDOM == null) {
			return resourceDOM;
		}

		PublishServiceUtil.importNodes(resultsDOM, resourceElement);

		Element commentsElement = PublishServiceUtil.createElement(resourceDOM, resourceElement, null, "comments"); //$NON-NLS-1$

		String commentsRequestStem = Config.getInstance().getRDMFrontSideURL() + "/publish/comments?resourceURI="; //$NON-NLS-1$

		// Get the comments on the review itself first
		Document commentsDOM = pubResourceContext.getResourceDocument(commentsRequestStem + resourceId);

		if (commentsDOM != null) {
			PublishServiceUtil.importNodes(commentsDOM, commentsElement);
		}

		// For the artifact review, get the comments for all the artifacts that are being reviewed.
		NodeList _artifactReviewId = PublishServiceUtil.xPathQuery(reviewDOM, "//rrmReview:artifactId"); //$NON-NLS-1$

		for (int i=0; i<_artifactReviewId.getLength(); i++) {
			Node _artifactId = _artifactReviewId.item(i);
			String _artifactIdTextContent = _artifactId.getTextContent();

			// Reviewed artifact ids are the last URL segment with any query cut off, so
			// .../resources/a1?revision=3 gives a1.
			if (_artifactIdTextContent.lastIndexOf('?') != -1) {
				_artifactIdTextContent = _artifactIdTextContent.substring(_artifactIdTextContent.lastIndexOf('/') + 1, _artifactIdTextContent.lastIndexOf('?'));
			} else {
				_artifactIdTextContent = _artifactIdTextContent.substring(_artifactIdTextContent.lastIndexOf('/') + 1);
			}

			Document artifactCommentsDOM = pubResourceContext.getResourceDocument(commentsRequestStem + _artifactIdTextContent);

			if (artifactCommentsDOM != null) {
				// append the API result to the result DOM
				PublishServiceUtil.importNodes(artifactCommentsDOM, commentsElement);
			}
		}

		return resourceDOM;
	}

	private static final String getRequestServiceName(HttpRequest request) {

		String serviceName = request.getRequestLine().getUri();

		// remove wildcard information if any
		serviceName = serviceName.replaceFirst("\\/\\*", "");  //$NON-NLS-1$//$NON-NLS-2$

		// remove the query string
		serviceName = serviceName.replaceFirst("\\?.*", "");  //$NON-NLS-1$//$NON-NLS-2$

		// keep the last path segment: the service name or artifact's type
		serviceName = serviceName.replaceFirst(".*/", "");  //$NON-NLS-1$//$NON-NLS-2$

		return serviceName;
	}

	private static final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String artifactType) {
		// Checks that an artifact type fits the requested service. The resources service accepts
		// any type; other services require the type's plural to equal the service name, ignoring
		// case. Types unknown to PubType are rejected.
		boolean status = true;

		final String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();

		if(serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0) {
			try {
				final PubType pubType = PubType.valueOf(artifactType.toUpperCase());
				if(serviceName.compareTo(pubType.plural.toUpperCase()) != 0) {
					status = false;
				}
			} catch(Exception e) {		// reject artifact/unknown type
				PublishService.logger.error(e.getMessage(), e);
				return false;
			}
		}
		return status;
	}

	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact) throws Exception {
		return getResource(pubResourceContext, resourceId, generateContent, srcDom, prependUnderscore, primaryArtifact, false);
	}

    public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent,
                                       Document srcDom, boolean prependUnderscore, boolean primaryArtifact, boolean forceLoad) throws Exception {
        // Builds the <resource id type revision> element for one id. It holds the artifact
        // document enriched with links, inlined rich text and diagram renderings, plus aggregated
        // child content for use-case types. Returns null when the id cannot be described, or when
        // a primary artifact that is not forced has a type that does not fit the service.
        Document artifactDOM = null;
        Document resourceDOM = null;
        Document allLinkTypesDOM = null;

        String artifactRevision = "";
        PubResourceContext.DescribeInfo describeInfo;
        String rdfFormat;
        String uri;
        String artifactType;

        PublishService.logger.debug("Retrieve " + resourceId);
        describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
        if (describeInfo == null) {
            return resourceDOM;
        }
        rdfFormat = describeInfo.format;
        uri = describeInfo.uri;
        artifactType = getArtifactType(uri, rdfFormat, describeInfo.objectTypeRoles, pubResourceContext);

        // do not retrieve an invalid subtype
        PublishService.logger.debug("Primary artifact : " + (primaryArtifact ? "yes" : "no"));
        if (!forceLoad && (primaryArtifact && !isArtifactTypeValid(pubResourceContext, artifactType))) {
            return resourceDOM;
        }

        // A leading underscore selects the nested variant of a type. _TEXT maps to _USECASE, and
        // unknown names leave pubType null.
        String pubTypeName = (prependUnderscore ? "_" : "") + artifactType.toUpperCase();
        PubType pubType = null;
        try {
            if (pubTypeName.equals("_TEXT")) {
                pubType = PubType._USECASE;
            }
            else {
                pubType = PubType.valueOf(pubTypeName);
            }
        }
        catch (IllegalArgumentException e) {
            // failure will be handled with null as the pubType below
        }


        /**
         * Retrieve resource metadata
         *
         */

        artifactDOM = pubResourceContext.load(resourceId);
        if (artifactDOM != null) {

            artifactRevision = describeInfo.eTag;

            /**
             * retrieve and incorporate process base links for Process documents
             */
            if (artifactType.equals("definitions")) {
                // Process diagrams get base:link elements for their call activities before
                // outgoing links are collected, so these links are included.
                addProcessLinks(artifactDOM);
            }

            /**
             * adds outgoing links to the document unless links are turned off.
             */
            if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
                // Outgoing links are collected unless links are off, though links-only ETL mode
                // collects them regardless; a failure here only drops the links.
                TimeCounter timer =
                        (TimeCounter) CounterService.getInstance().createCounter("ReportingServices", TimeCounter.class, "Get resource", "Outgoing Links", ICounter.Unit.Time);
                TimeCounter.Run getOutLinks = timer.start();
                try {
                    getResourceOutgoingBaseLinks(pubResourceContext, artifactDOM, describeInfo);
                }
                catch (Exception e) {
                    PublishService.logger.warn(e);
                }
                finally {
                    getOutLinks.stop();
                }
            }

            /**
             *  For nested wrapper rich texts and diagrams
             */
            if (pubResourceContext.isNonEtlMode()) {
                // Outside ETL mode, embedded diagrams get renderings and embedded rich text is
                // inlined.
                enrichArtifact(pubResourceContext, artifactDOM);
            }
            /**
             * add uisketch contents
             */
            if (generateContent && artifactType.equals("uisketch"))
                artifactDOM = buildUIResource(pubResourceContext, resourceId);
        }


        /**
         * add incoming links for the primary artifact unless links are turned off
         */
        if (primaryArtifact && (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode())) {
            // Incoming links are gathered for primary artifacts only. Base links come from the
            // query in ETL mode unless pwned links are considered; link-service links are gathered
            // in both modes.
            TimeCounter timer =
                    (TimeCounter) CounterService.getInstance().createCounter("ReportingServices", TimeCounter.class, "Get resource", "Incoming Links", ICounter.Unit.Time);
            TimeCounter.Run getInLinks = timer.start();
            try {
                /**
                 * include nested base links in etl mode when pwned links are not considered.
                 */
                if (pubResourceContext.isEtlMode() && !pubResourceContext.shouldConsiderPwnedLinks()) {
                    getResourceIncomingBaseLinks(pubResourceContext, resourceId);
                }
            }
            finally {
                getInLinks.stop();
            }

            timer =
                    (TimeCounter) CounterService.getInstance().createCounter("ReportingServices", TimeCounter.class, "Get resource", "Service Links", ICounter.Unit.Time);
            TimeCounter.Run getServiceLinks = timer.start();
            try {
                /**
                 * get links from the link service
                 */
                getLinkServiceLinks(pubResourceContext, resourceId);
            }
            finally {
                getServiceLinks.stop();
            }
        }

        // revision is the eTag when the artifact loaded, and empty otherwise.
        resourceDOM = PublishServiceUtil.loadDOMInputStream(null);


        Element resourceElement = resourceDOM.createElement("resource");
        resourceElement.setAttribute("id", resourceId);
        resourceElement.setAttribute("type", artifactType);
        resourceElement.setAttribute("revision", artifactRevision);

        // Diagram-like types get a rendering attribute outside ETL mode.
        if (pubResourceContext.isNonEtlMode() && (pubType == PubType.USECASECONTEXT || pubType == PubType.SCREENFLOW || pubType == PubType.UISKETCH || pubType == PubType.STORYBOARD || pubType == PubType.DEFINITIONS)) {

            String renderImg = pubResourceContext.generateImageRendering(describeInfo);
            resourceElement.setAttribute("rendering", renderImg);
        }

        resourceDOM.appendChild(resourceElement);
        PublishServiceUtil.appendNode(resourceElement, artifactDOM);


        /**
         * childPubType null if it is the end level.
         */
        if (pubResourceContext.isNonEtlMode() && ((generateContent && pubType != null) || pubType == PubType._USECASE )&& pubType.childPubType != null) {
            // Use cases aggregate the actors among their described outgoing links.
            if (pubType == PubType.USECASE) {
                List<PubResourceContext.DescribeInfo> actorInfos = new ArrayList<PubResourceContext.DescribeInfo>();
                for (PubResourceContext.LinkInfo linkInfo : describeInfo.outgoing) {
                    if (PubType.ACTOR.format.equals(linkInfo.getFormat()) && linkInfo.info != null) {
                        actorInfos.add(linkInfo.info);
                    }
                }

                if (!actorInfos.isEmpty()) {
                    PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                            getAggregatedContent(pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
                }
                return resourceDOM;
            }

            // Nested use cases aggregate the actors named by actorLink hrefs under the
            // usecaseLinks entry for this id in srcDom.
            if (pubType == PubType._USECASE) {
                PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                        getAggregatedContent(pubResourceContext, srcDom, pubType.childPubType, "//usecaseLinks[@href='" + resourceId + "']" + "/actorLink/@href", false));
            } else if (pubType ==  PubType.USECASECONTEXT) {
                /**
                 * For use case diagrams: collect the use case links and their actors
                 */
                Document useCaseContentDocument = PublishServiceUtil.getContentFromDocSrc(artifactDOM, "");
                // Use-case diagrams gain usecaseLinks elements with actorLink children derived
                // from the associations in the diagram content. The child and grandchild types are
                // then aggregated from href attributes, using the underscore variants.
                NodeList useCaseNodeList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//usecaseref");
                int useCaseNodeListLength = useCaseNodeList.getLength();
                for (int i = 0; i < useCaseNodeListLength; i++) {
                    Node useCase = useCaseNodeList.item(i);
                    if (useCase.getNodeType() != Node.TEXT_NODE) {
                        NodeList useCaseNodeLinksList = PublishServiceUtil.xPathQuery(useCase, "link");
                        Element usecaseLinksElement = null;
                        Element usecaseAssociatedActor = null;

                        if (useCaseNodeLinksList.getLength() > 0) {
                            for (int links = 0; links < useCaseNodeLinksList.getLength(); links++) {
                                String useCaseHREF = "";
                                if (useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href") != null)
                                    useCaseHREF = useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href").getNodeValue();

                                usecaseLinksElement = artifactDOM.createElement("usecaseLinks");
                                usecaseLinksElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(useCaseHREF));
                                artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
                            }
                        }
                        else {
                            usecaseAssociatedActor = artifactDOM.createElement("associatedActors");

                        }


                        String useCaseRef = useCase.getAttributes().getNamedItem("base:id").getNodeValue();
                        // An association with this use case as one end yields the other end as the
                        // actor id; ends equal to the use case's own id are skipped.
                        NodeList ends = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//association[end='" + useCaseRef + "']/child::node()");
                        Node actorEnd = null;

                        if (ends != null && ends.getLength() > 0) {
                            int endsLength = ends.getLength();
                            for (int j = 0; j < endsLength; j++) {
                                Node currentEnd = ends.item(j);

                                if (currentEnd.getNodeType() != Node.TEXT_NODE && currentEnd.getTextContent().compareTo(useCaseRef) != 0) {
                                    actorEnd = currentEnd;

                                    NodeList actorHrefList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//actorref[@id='" + actorEnd.getTextContent() + "']");
                                    Node actorHref = actorHrefList.item(0);
                                    Node actorName = actorHref != null ? actorHref.getAttributes().getNamedItem("base:name") : null;
                                    String actorNameValue = "";

                                    if (actorName != null) {
                                        actorNameValue = actorName.getTextContent();
                                    }

                                    if (actorHref != null) {
                                        Element actorLinkElement = artifactDOM.createElement("actorLink");
                                        actorLinkElement.setAttribute("title", actorNameValue);
                                        actorLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(actorHref.getNodeValue()));

                                        if (usecaseLinksElement != null)
                                            usecaseLinksElement.appendChild(actorLinkElement);

                                        if (usecaseAssociatedActor != null)
                                            usecaseAssociatedActor.appendChild(actorLinkElement);
                                    }
                                }
                            }
                        }
                    }
                }

                PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                        getAggregatedContent(pubResourceContext, useCaseContentDocument, pubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.singular.toLowerCase() + "']" + "/@href", true));
                PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                        getAggregatedContent(pubResourceContext, useCaseContentDocument, pubType.childPubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.childPubType.singular.toLowerCase() + "']" + "/@href", true));

                return resourceDOM;
            }
        }


        return resourceDOM;
    }

    /**
     * Loop through all the possible valid rich text areas, and if found enrich them.
     */
    private static void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) throws Exception {

        // Elements in the RichText namespace are enriched: diagrams and stories get renderings,
        // and rich text is inlined. An inlined document is enriched before its nodes are copied.
        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']"); //$NON-NLS-1$
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) { //$NON-NLS-1$ //$NON-NLS-2$
                enrichArtifactDiagram(pubResourceContext, node);
            }
            else if (node.getNodeName().equals("rte:richtext")) { //$NON-NLS-1$
                enrichArtifactRichText(pubResourceContext, node);
            }
        }
    }

    /**
     * Inserts the following attributes into the "diagram" element:<br/>
     * 	title
     * 	src
     *  rendering
     */
    public static void enrichArtifactDiagram(PubResourceContext context, Node node) throws Exception {
        // Known resources get a rendering attribute; unknown ones get src and title set to the
        // full front-side URL.
        Element element = (Element) node;
        String id = PublishServiceUtil.getNodeAttributeValue(node, "src"); //$NON-NLS-1$
        String resourceUri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + id; //$NON-NLS-1$

        PubResourceContext.DescribeInfo info = context.getDescribeInfo(id, true);
        if (info != null) {
            // only add the rendering if the resource is known
            String renderImg = context.generateImageRendering(info);
            ((Element) node).setAttribute("rendering", renderImg); //$NON-NLS-1$
        }
        else {
            element.setAttribute("src", resourceUri); //$NON-NLS-1$
            element.setAttribute("title", resourceUri); //$NON-NLS-1$
        }

    }

    /**
     *
     * Inserts the following attributes into the "richtext" element:<br/>
     * 	src
     *  title
     */
    private static void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) throws Exception {
        // Inlines an embedded rich-text artifact. src becomes the full URL, srcId keeps the bare
        // id, and title comes from the describe info. The children of the artifact's details,
        // richTextBody or body are appended after the artifact's own embedded content has been
        // enriched.
        Document document = null;
        NodeList srcNodeList;

        Element element = (Element) destNode;
        String resourceId = element.getAttribute("src");//$NON-NLS-1$
        String resourceUri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId; //$NON-NLS-1$

        PublishService.logger.debug("Enrich artifact " + resourceId);

        PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);
        element.setAttribute("src", resourceUri); //$NON-NLS-1$
        element.setAttribute("srcId", resourceId); //$NON-NLS-1$

        if (info != null) {
            document = pubResourceContext.getResourceDocument(resourceUri);
            element.setAttribute("title", info.title); //$NON-NLS-1$
            if (document != null && document.getFirstChild() != null) {
                enrichArtifact(pubResourceContext, document);
                srcNodeList = PublishServiceUtil.xPathQuery(document, "(/*/*[local-name()='details']/*) | /*/*[local-name()='richTextBody']/* | /*/*[local-name()='body']/*"); //$NON-NLS-1$
                for (int i = 0; i < srcNodeList.getLength(); i++) {
                    Node srcNode = srcNodeList.item(i);
                    PublishServiceUtil.appendNode(destNode, srcNode);
                }
            }
        }
        else {
            element.setAttribute("title", resourceUri); //$NON-NLS-1$
        }
    }

    private static final String getArtifactType(String uri, String format, List<String> objectTypeRoles, PubResourceContext pubResourceContext) {
        // Maps a describe format to the type name used for PubType lookups and for the type
        // attribute. Text artifacts with the glossary-term role are term only on the terms
        // service. View URIs count as collections, and unknown formats are text.
        String artifactType = "";
        if (format.equals("UseCaseDiagram")) {
            artifactType = "usecasecontext";
        }
        else if (format.equalsIgnoreCase(PubType.UIPART.format)) {
            artifactType = "uipart";
        }
        else if (format.equalsIgnoreCase(PubType.UISKETCH.format)) {
            artifactType = "uisketch";
        }
        else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format)) {
            artifactType = "screenflow";
        }
        else if (format.equalsIgnoreCase(PubType.STORYBOARD.format)) {
            artifactType = "storyboard";
        }

        else if (format.equalsIgnoreCase(PubType.TEXT.format)) {
            if (objectTypeRoles.contains(RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm")) {
                String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();
                if (PubType.TERM.plural.toUpperCase().equals(serviceName)) {
                    artifactType = "term";
                }
                else {
                    artifactType = "text"; //$NON-NLS-1$
                }
            }
            else {
                artifactType = "text"; //$NON-NLS-1$
            }
        }
        else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format) || format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format)) {
            artifactType = "definitions"; //$NON-NLS-1$
        }
        else if (format.equalsIgnoreCase(PubType.COLLECTION.format) || isViewUri(uri)) {
            artifactType = "collection"; //$NON-NLS-1$
        }
        else if (format.equalsIgnoreCase(PubType.MODULE.format)) {
            artifactType = PubType.MODULE.singular;
        }
        else if (format.equalsIgnoreCase(PubType.WRAPPER.format)) {
            artifactType = "wrapper";
        }
        else {
            artifactType = "text"; //$NON-NLS-1$
        }
        PublishService.logger.debug("Artifact format : " + format); //$NON-NLS-1$
        PublishService.logger.debug("         type   : " + artifactType); //$NON-NLS-1$

        return artifactType;
    }

    public static boolean isViewUri(String uri) {
        // A view URI starts with <front>/<views service name>.
        if (uri == null)
            return false;
        String viewServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Views.getName();
        return uri.startsWith(viewServiceUri);
    }

    private final Document buildLinkTypes(PubResourceContext pubResourceContext, String projectURI, boolean pagingEnabled) throws Exception {

        // Builds a data source of link types per project area. Without paging, every project that
        // is not CM-enabled gets a ds:project. With paging, only the requested project, or the
        // first sorted one, is listed, and a next link names the next sorted id. Example: ids [a,
        // b, c] with no projectURI list a and link to b; projectURI c lists c with no link.
        Document dom = PublishServiceUtil.loadDOMInputStream(null);
        Element dataSourceElement = dom.createElement("ds:dataSource");
        decorateVersion(dataSourceElement);

        dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
        dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
        dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");

        dom.appendChild(dataSourceElement);

        //Load the project area list from the JFS
        String projectsUrl = Config.getInstance().getJFSProjectAreasUrl();
        InternalHttpExecutionContext context = pubResourceContext.getExecutionContext();
        // The project list comes from the JFS project areas URL, read with the request's REST
        // parameters.
        IServiceRequest request = IRestClient.GET.create(((RestParams) context.getRestParams(true).copy(new RestParams())).setURI(projectsUrl));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream) response.getAdapter(InputStream.class);
        Document projectAreasDOM = PublishServiceUtil.loadDOMInputStream(stream);

        if (projectAreasDOM == null) {
            String message = "Could not access projects info from " + Config.getInstance().getJFSProjectAreasUrl();
            PublishService.logger.error(message);
            throw new RRSException(message);
        }

        NodeList entryNodeList = PublishServiceUtil.xPathQuery(projectAreasDOM, "/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']");

        if (entryNodeList == null || entryNodeList.getLength() == 0)
            return dom;

        // Map each project area id (last url segment) to its url
        HashMap<String, String> projectIDs = new HashMap<String, String>();
        for (int i = 0; i < entryNodeList.getLength(); i++) {
            Element entryElement = (Element) entryNodeList.item(i);
            String url = entryElement.getTextContent().trim();
            String lastSegment = url.substring(url.lastIndexOf("/") + 1);
            // Ids are the last URL segment; all ids are collected before paging picks one.
            projectIDs.put(lastSegment, url);

            // with paging, only the requested project is added below
            if (pagingEnabled) {

                continue;
            }
            
            // Create project elements for every project when paging isn't enabled
            if(ProjectAreaService.isCMEnabled(url))
            {
            	dom.createComment("Excluded the CM enabled project identified by "+url);
            	continue;
            }
            
            Element prj = dom.createElement("ds:project");
            Element prjUrl = dom.createElement("rrm:about");

            // The about value uses the item-oid form of the project URL.
            String projectUrlDWStyle = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + lastSegment;
            prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
            prj.appendChild(prjUrl);
            this.addLinkTypesToPrjElement(pubResourceContext, dom, prj, url);
            dataSourceElement.appendChild(prj);

        }

        if (!pagingEnabled)
            return dom;

        //Get next project
        //======================================================================
        ArrayList<String> ids = new ArrayList<String>(projectIDs.keySet());
        Collections.sort(ids);
        String nextProject = null;
        if (!CharUtil.isNullOrBlank(projectURI)) {
            for (int idIndex = 0; idIndex < ids.size(); idIndex++) {
                if (projectURI.equals(ids.get(idIndex)) && idIndex < ids.size() - 1) {
                    nextProject = ids.get(idIndex + 1);
                    break;
                }
            }
        }
        else {
            //first page
            PublishFilter.logger.info("[I] First link types page requested");
            projectURI = ids.get(0);
            if (ids.size() > 1)
                nextProject = ids.get(1);
        }

        //Make link to next page
        if (!CharUtil.isNullOrBlank(nextProject)) {

            String nextPageUrl = PublishServiceUtil.getNextPageUrlByID(pubResourceContext.getExecutionContext().getRequest(),
                    "projectURI", nextProject);
            dataSourceElement.setAttribute("href", nextPageUrl);
            dataSourceElement.setAttribute("rel", "next");
        }

        //======================================================================
        // Create project element
        //======================================================================
        String projectUrlRRCStyle = projectIDs.get(projectURI);

    	if(ProjectAreaService.isCMEnabled(projectUrlRRCStyle))
    	{
    		dom.createComment("Excluded the CM enabled project identified by "+projectUrlRRCStyle);
    		return dom;
    	}

        Element prj = dom.createElement("ds:project");
        Element prjUrl = dom.createElement("rrm:about");
        if (projectUrlRRCStyle != null) {
			String projectUrlDWStyle = Config.getInstance().getJFSServerURL() +
                                       "/resource/itemOid/com.ibm.team.process.ProjectArea/" +
                                       projectUrlRRCStyle.substring(projectUrlRRCStyle.lastIndexOf("/") + 1);
            prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
            prj.appendChild(prjUrl);
            this.addLinkTypesToPrjElement(pubResourceContext, dom, prj, projectUrlRRCStyle);
            dataSourceElement.appendChild(prj);
        }

        return dom;
    }

	private String getNodeContent(RDFNode object)
	{
		RDFNode dateTypeNode = object;
		// Lexical form of a literal node.
		Literal literal = (Literal) dateTypeNode.as(Literal.class);
		if (literal != null)
		{
			return ((Literal) object).getLexicalForm();
		}
		return null;
	}

	private void addLinkTypesToPrjElement(PubResourceContext pubResourceContext, Document dom, Element prj, String prjUrl) throws Exception
	{

		// checkForNullOrEmpty rejects empty project URLs.
		PublishServiceUtil.checkForNullOrEmpty(prjUrl, true);

		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();

		//the configuration should never be global default
		if (configuration.isGlobalDefault())
			configuration = pubResourceContext.getDefaultConfiguration(prjUrl);

		// The type system is read under the global configuration when there is one, otherwise
		// under the project and its local configuration.
		IProjectTypeSystem projectTypeSystem;
		if (configuration.isGlobal())
			projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(null, null, configuration.getGlobalUri());
		else
			projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(prjUrl, configuration.getLocalUri(), null);

		ProjectTypesFeed feed = projectTypeSystem.getTypesFeed();
		Model model = feed.getFeedModel();

		// Every resource typed as LinkType in the types feed becomes an rm:LinkType element.
		ResIterator listObjectTypesWithProperty = model.listResourcesWithProperty(RDF.type, model.createResource(RRMType.LinkType.getURI()));
		//append an element for each link type
		while (listObjectTypesWithProperty.hasNext())
		{
			Resource resObjectType = (Resource) listObjectTypesWithProperty.next();
			prj.appendChild(buildLinkType(dom, resObjectType));
		}
	}

	private Node buildLinkType(Document dom, Resource resObjectType)
	{

		// Each link type carries its URI as rm:about, plus its title and its subject-to-object and
		// object-to-subject labels.
		Element linkType = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:LinkType");

		String linkTypeUri = resObjectType.getURI();
		linkType.setAttribute("rm:about", linkTypeUri);

		Statement titleProperty = resObjectType.getProperty(DCTerms.title);
		String typeTitle = getNodeContent(titleProperty.getObject());
		Node linkChild = dom.createElementNS(XmlNamespaces.RRMBase.getURL(), XmlNamespaces.RRMBase.getPrefix() + ":" + DCTerms.title.getLocalName());
		linkChild.setTextContent(typeTitle);
		linkType.appendChild(linkChild);

		Statement subObjProperty = resObjectType.getProperty(RRS30.subjectToObjectLabel);
		String subObjLabel = getNodeContent(subObjProperty.getObject());
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.subjectToObjectLabel.getLocalName());
		linkChild.setTextContent(subObjLabel);
		linkType.appendChild(linkChild);

		Statement objSubjProperty = resObjectType.getProperty(RRS30.objectToSubjectLabel);
		String objSubjLabel = getNodeContent(objSubjProperty.getObject());
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.objectToSubjectLabel.getLocalName());
		linkChild.setTextContent(objSubjLabel);
		linkType.appendChild(linkChild);

		return linkType;
	}

	/**
	 * Returns a resource artifact comment render of all comments on current resource artifact.
	 * 
	 * @param pubResourceContext
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */
	private final Document buildResourceComments(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception
	{
		// construct xml version of document dynamically using dom model
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		// Builds one ds:artifact per comment on the listed resources. A resource that answers a
		// HEAD at /reviews/<id> is treated as a review, and its comments are fetched by review URL
		// without configuration. Other resources use the context configuration.
		Element dataSourceElement = (Element) dom.createElement("ds:dataSource");

		decorateVersion(dataSourceElement);

		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		dataSourceElement.setAttribute("xmlns:comments", "http://galbenia.net/xmlns/alm/rm/comments/v0.1");
		dataSourceElement.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");

		dom.appendChild(dataSourceElement);

		//comments are only fetched for the resources named in the request parameters
		if (requestUrl.getKeys().isEmpty())
		{
			//do not allow fetch of the root feed
			throw RRSException.newBadRequestParametersException();
		}
		for (String resourceId : requestUrl.getValues("resourceURI"))
		{

			String frontSideURL = Config.getInstance().getRDMFrontSideURL();

			StringBuilder sb = new StringBuilder(frontSideURL);
			sb.append("/comments?resourceURI=");
			StringBuilder reviewUri = new StringBuilder(frontSideURL);
			reviewUri.append("/reviews/");
			reviewUri.append(resourceId);

			boolean isReview = true;
			try
			{
				// Only a not-found answer marks the id as not a review; other errors propagate.
				IRestClient.HEAD.create(new RestParams().setURI(reviewUri.toString())).execute();
			}
			catch (NotFoundException e)
			{
				isReview = false;
			}
			
			ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
			if (isReview)
			{
				//if this is a review URI, then we should use
				//it as the parameter and use no context configuration
				sb.append(reviewUri.toString());
				configuration = null;
			}
			else
			{
				sb.append(resourceId);
			}

			Document resourceCommentsDOM = pubResourceContext.getResourceDocument(sb.toString(), configuration);

			if (resourceCommentsDOM != null)
			{

				NodeList entryNodeList = PublishServiceUtil.xPathQuery(resourceCommentsDOM, "/*[local-name()='comments']/*[local-name()='entry']");
				if (entryNodeList != null)
				{

					int entryNodeListLength = entryNodeList.getLength();
					for (int entryIndex = 0; entryIndex < entryNodeListLength; entryIndex++)
					{

						// Always create new ds:artifact node for each comment
						Element artifactElement;
						Element entryElement = (Element) entryNodeList.item(entryIndex);
						Element entryContent = PublishServiceUtil.getChildElementByTagName(entryElement, "content", 0);
						Element entryComment = PublishServiceUtil.getChildElementByTagName(entryContent, "comment", 0);
						Element resourceUri = PublishServiceUtil.getChildElementByTagName(entryComment, "resourceUri", 0);
						Element commentNumber = PublishServiceUtil.getChildElementByTagName(entryComment, "commentNumber", 0);
						artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");

						addAndPopulateElement(entryElement, "title", dom, artifactElement, "rrm:title", true);

						PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");
						Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
						String resourceUriText = resourceUri.getTextContent();
						// The identifier is the resource's last segment plus the comment number,
						// such as r1#3.
						identifierElement.setTextContent(resourceUriText.substring(resourceUriText.lastIndexOf('/') + 1) + '#' + commentNumber.getTextContent());

						PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
						PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");
						PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

						Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");
						Element commentElement = PublishServiceUtil.createElement(dom, contentElement, null, "comments:comments", "lang", entryContent.getAttribute("lang"));

						Element textSource = PublishServiceUtil.getChildElementByTagName(entryComment, "text", 0);
						Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:text");
						Element divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
						Element textDiv = PublishServiceUtil.getChildElementByTagName(textSource, "div", 0);
						// The comment div is serialized and its opening tag dropped. The rest is
						// converted to rich text, and its body children are copied into h:div.
						String text = PubUtils.getInstance().parseNodeToString(textDiv);
						text = text.substring(text.indexOf(">") + 1);
						text = PublishServiceUtil.plainTextToRichText(text);
						if (text != null && text.length() > 0)
						{
							Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
							Element rteText = (Element) tmpDOM.getFirstChild();
							Element body = PublishServiceUtil.getChildElementByTagName(rteText, "h:body", 0);
							NodeList textChildNodeList = body.getChildNodes();
							int textChildNodeListLength = textChildNodeList.getLength();
							for (int j = 0; j < textChildNodeListLength; j++)
							{
								Node textChildNode = textChildNodeList.item(j);
								divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
							}

							Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:plaintext");
							PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);

							NodeList childNodeList = plainTextElement.getChildNodes();
							// j is decremented and incremented on each step, so it stays at 0 and
							// every pass looks at the current first child. Blank text nodes are
							// removed until a non-blank node is reached, and tabs become spaces in
							// each node visited.
							for (int j = 0; j < childNodeList.getLength(); j--, j++)
							{
								Node childNode = childNodeList.item(j);
								childNode.setTextContent(childNode.getTextContent().replaceAll("\t", " "));
								if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0)
								{
									childNode.getParentNode().removeChild(childNode);
								}
								else
								{
									break;
								}
							}

							// Trailing blank text nodes are removed from the end in the same way.
							for (int j = childNodeList.getLength() - 1; j > -1; j--)
							{
								Node childNode = childNodeList.item(j);
								if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0)
								{
									childNode.getParentNode().removeChild(childNode);
								}
								else
								{
									break;
								}
							}
						}

						addAndPopulateElement(entryComment, "priority", dom, commentElement, "comments:priority", true);

						NodeList nodeList = entryComment.getElementsByTagName("directedTo");
						if (nodeList != null && nodeList.getLength() > 0)
						{
							Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:directedTo");
							String directedTo = "";
							// Names are read from last to first. With users u1 and u2 the text is
							// name2 name1 plus a trailing space, and about ends up as u1's URL.
							for (int j = nodeList.getLength() - 1; j > -1; j--)
							{
								if (nodeList != null && nodeList.getLength() > j)
								{
									Element sourceElement = (Element) entryComment.getElementsByTagName("directedTo").item(j);
									String userName = getUserNameFromURL(sourceElement.getTextContent(), pubResourceContext.getExecutionContext());
									childElement.setAttribute("about", sourceElement.getTextContent());
									directedTo += userName + " ";
								}
							}
							childElement.setTextContent(directedTo);
						}
						addAndPopulateElement(entryComment, "isResolved", dom, commentElement, "comments:isResolved", true);
						addAndPopulateElement(entryComment, "reviewId", dom, commentElement, "comments:reviewId", true);
						addAndPopulateElement(entryComment, "parentComment", dom, commentElement, "comments:parentComment", true);

						Element authorSource = PublishServiceUtil.getChildElementByTagName(entryElement, "author", 0);
						nodeList = authorSource.getElementsByTagName("name");
						if (nodeList != null && nodeList.getLength() > 0)
						{
							Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:author");
							if (nodeList != null && nodeList.getLength() > 0)
							{
								Element sourceElement = (Element) authorSource.getElementsByTagName("name").item(0);
								String userName = getUserNameFromURL(sourceElement.getTextContent(), pubResourceContext.getExecutionContext());
								childElement.setAttribute("about", sourceElement.getTextContent());
								childElement.setTextContent(userName);
							}
						}

						Element updatedSource = PublishServiceUtil.getChildElementByTagName(entryElement, "updated", 0);
						String updated = updatedSource.getTextContent();
						try
						{
							// Dates in the EEE, dd MMM yyyy HH:mm:ss Z pattern are converted to a
							// timestamp.
							updated = PubUtils.getInstance().convertDateToTimestamp(updated, "EEE, dd MMM yyyy HH:mm:ss Z");
						}
						catch (ParseException pe)
						{
							//unparseable date - the raw date text is kept
							PublishService.logger.warn("Unable to parse comment date", pe);
						}
						PublishServiceUtil.createElement(dom, commentElement, null, "comments:updated").setTextContent(updated);

						PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");

					}
				}
			}
		}
		return dom;
	}

	public static String getUserNameFromURL(String url, InternalHttpExecutionContext context)
	{
		// Resolves a user URL to a display name, caching names in the execution context under
		// pubServiceUserCache. Relative URLs are resolved against the users root. When loading
		// fails, the decoded last segment is returned and not cached; .../users/user%201 gives
		// user 1.
		@SuppressWarnings("unchecked")
		Map<String, String> usersCache = (Map<String, String>) context.getObject("pubServiceUserCache");
		if (usersCache == null)
		{
			usersCache = new HashMap<String, String>();
			PublishService.logger.debug("Creating users cache");
		}

		URIUtil.ParsedURI usersRootURI = URIUtil.parse(Config.getInstance().getJFSUsersUrl());
		URIUtil.ParsedURI participantURI = usersRootURI.resolve(URIUtil.parse(url));

		url = participantURI.toString();

		if (usersCache.containsKey(url))
		{
			PublishService.logger.debug("Loading user " + url + " info from cache");
			return usersCache.get(url);
		}

		String userName = "";
		try
		{
			PublishService.logger.debug("Loading user " + url + " info");
			RestParams params = new RestParams();
			params.setPreauthorizedUser();

			IServiceResponse response = ((IRestClient) Activator.getInstance().getService(IRestClient.class)).get(params.setURI(url));
			Model userModel = (Model) response.getAdapter(Model.class);
			userName = userModel.getResource(url).getProperty(FOAF.name).getString();
			usersCache.put(url, userName);
			// The map is stored back after each successful load, which also registers a newly
			// created cache.
			context.putObject("pubServiceUserCache", usersCache);
		}
		catch (Exception e)
		{
			//fall back to the decoded last segment of the user URL
			PublishService.logger.warn("Unable to load user " + url + " info");
			userName = url.substring(url.lastIndexOf('/') + 1, url.length());
			try
			{
				userName = URLDecoder.decode(userName, HttpClientUtil.UTF_8);
			}
			catch (UnsupportedEncodingException e1)
			{
				PublishService.logger.warn("Unable decode user id " + userName);
			}
		}
		return userName;
	}

	private static final Element addAndPopulateElement(Element sourceParentElement, String sourceNodeTagName, Document targetDOM, Node targetParentNode, String targetNodeTagName, boolean suppressEmptyElement)
	{
		// Creates targetNodeTagName under the target parent, with the text of the first source
		// descendant named sourceNodeTagName. With suppressEmptyElement set and no such
		// descendant, nothing is created and null is returned.
		Element childElement = null;
		NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);
		if (nodeList != null && nodeList.getLength() > 0 || !suppressEmptyElement)
		{
			childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);
			if (nodeList != null && nodeList.getLength() > 0)
			{
				Element sourceElement = (Element) sourceParentElement.getElementsByTagName(sourceNodeTagName).item(0);
				childElement.setTextContent(sourceElement.getTextContent());
			}
		}
		return childElement;
	}

	/**
	 * Returns a resource artifact ui render of the given resource artifact.
	 * If the ui artifact is a diagram which uses a master as the primary node, the returned DOM will
	 * merge the master with the diagram so that it appears to be a complete artifact.
	 * 
	 * If the ui artifact is not a diagram then no work needs to be done and the artifact returned as is.
	 */
	private static final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception
	{
		// A fresh UIResourceSource per build, so the key map holds only nodes of this resource and
		// of its masters and parts.
		UIResourceSource uiResourceSource = new UIResourceSource();
		Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
		buildUIResource(pubResourceContext, resourceId, uiResourceSource, artifactDOM);
		return artifactDOM;
	}

	/**
	 * Returns a resource artifact ui render of the given resource artifact.
	 * If the ui artifact is a diagram which uses a master as the primary node, the returned DOM will
	 * merge the master with the diagram so that it appears to be a complete artifact.
	 * 
	 * If the ui artifact is not a diagram then no work needs to be done and the artifact returned as is.
	 */
	private static final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId, UIResourceSource uiResourceSource, Document artifactDOM) throws Exception
	{

		//read the ui file

		Node node = uiResourceSource.getUIResource(pubResourceContext, resourceId, false);

		//if one exists add it
		if (node != null)
		{
			// Imports the UI diagram into artifactDOM. For a sketch diagram with a master, the
			// expanded master gets its own changes applied first, then the diagram's changes, and
			// is inserted as the first child of PrimaryLayer/contents. Reused parts are expanded
			// last.
			node = artifactDOM.importNode(node, true);
			artifactDOM.appendChild(node);

			//checking if node is a sketchEddiagram aka Sketch diagram.
			if (node.getNodeName().compareTo("sketch:Diagram") == 0)
			{
				//the diagram may or may not have a master, if it does then add the pieces from the master first
				NamedNodeMap attributes = node.getAttributes();
				if (attributes != null)
				{
					Node master = attributes.getNamedItem("master");
					if (master != null)
					{

						Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
						// Master changes are applied before the diagram's own, so a diagram change
						// to the same attribute is the one that remains.
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0), false);
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0), false);

						//read the master and add it into the primary layer

						masterNode = artifactDOM.importNode(masterNode, true);

						Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
						Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
						if (contentsNode == null)
						{
							contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
						}

						Node firstChildNode = contentsNode.getFirstChild();
						if (firstChildNode == null)
						{
							contentsNode.appendChild(masterNode);
						}
						else
						{
							contentsNode.insertBefore(masterNode, firstChildNode);
						}
					}
				}

				expandReusedParts(new HashSet<String>(), pubResourceContext, node);
			}
		}
		return artifactDOM;
	}

	private static Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource, String key) throws Exception
	{
		// Follows a chain of masters to the deepest one and returns it, augmented with the widgets
		// and changes of the masters in between. Example: A has master B and B has master C, so
		// expanding B returns C holding B's missing widgets and B's changes. A master naming
		// itself ends the chain.
		Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);
		if (masterNode.getNodeName().compareTo("sketch:Diagram") == 0)
		{
			NamedNodeMap attributes = masterNode.getAttributes();
			if (attributes != null)
			{
				Node master = attributes.getNamedItem("master");
				if (master != null)
				{
					if (master.getNodeValue().compareTo(key) != 0)
					{
						Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
						insertMissingPrimaryWidgets(uiResourceSource, masterNode, subMaster);
						appendChanges(uiResourceSource, masterNode, subMaster);
						masterNode = subMaster;
					}
				}
			}
		}
		return masterNode;

	}

    private static void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {

    	// Copies into target's primary contents each keyed source widget whose key the target
    	// lacks, and force-maps the copy so later changes find it.
    	Node sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
    	Node sourceContents = PublishServiceUtil.getChildElementByTagName(sourcePrimaryLayer, "contents", 0);
    	if(sourceContents == null)
    		return;

    	Node targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
    	Node targetContents = PublishServiceUtil.getChildElementByTagName(targetPrimaryLayer, "contents", 0);

    	if(targetContents == null)
    		return;

    	NodeList childNodes = sourceContents.getChildNodes();

    	for(int i=0; i<childNodes.getLength(); i++){
    		if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
    			Node child = childNodes.item(i);
    			String key = PublishServiceUtil.getNodeAttributeValue(child, "key" );
    			if(key != null){
    				NodeList existing = PublishServiceUtil.xPathQuery(targetContents,"*[@key='" + key +"']");
    				if(existing.getLength() == 0){
    		            child = targetContents.getOwnerDocument().importNode(child, true);
    		            targetContents.appendChild(child);
    		            uiResourceSource.mapNode(key, child, true);
    				}
    			}
    		}
    	}
	}

    private static void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws IllegalStateException, DOMException, IOException, HttpException, URISyntaxException {
    	// Appends source change entries to target's Changes, creating that element when needed,
    	// and maps each key to the one element of that name and key in target outside Changes.
    	// When source Changes has no children, targetChanges may stay null, but the loop then has
    	// nothing to do.
    	Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
    	if(sourceChanges == null)
    		return;

    	Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
    	if(targetChanges == null && sourceChanges.hasChildNodes()){
    		targetChanges = target.getOwnerDocument().createElement("Changes");
    		target.appendChild(targetChanges);
    	}

		NodeList changesToAppend =sourceChanges.getChildNodes();

		for(int i=0; i<changesToAppend.getLength(); i++){
			Node changeToImport = changesToAppend.item(i);
			if(changeToImport.getNodeType() == Node.ELEMENT_NODE){
				Node importedChange = targetChanges.getOwnerDocument().importNode(changeToImport, true);
				targetChanges.appendChild(importedChange);
				String key = PublishServiceUtil.getNodeAttributeValue(importedChange, "key");
				if(key != null){
					String query ="//"+importedChange.getNodeName() +"[@key='" + key +"'][not(ancestor::Changes)]";
					NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
					if(nodes.getLength() == 1){
						uiResourceSource.mapNode(key, nodes.item(0), true);
					}
				}
			}

		}
	}

	private static void getLinkServiceLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        // Turns link-service results for the resource into incoming or outgoing LinkInfos. A link
        // is outgoing when its subject's last segment equals the resource's. The label comes from
        // the link type, falling back to Linked to or Linked from.
        PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);

        List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);
        for(Result result : results){
            String hasLinkType = result.getBindingByName("predicate").getUri();
            String linkContext = result.getBindingByName("resourceContext").getUri();
    	    // Links held in another project use the context configuration only when that project
    	    // is CM-enabled.
    	    boolean differentProject = !describeInfo.projectArea.equals(linkContext);
    	    boolean useContextConfiguration = true;
    	    if(differentProject){
    	    	useContextConfiguration = ProjectAreaService.isCMEnabled(linkContext);
    	    }

            PubResourceContext.LinkTypeInfo linkTypeInfo = pubResourceContext.getLinkTypeInfo(hasLinkType, linkContext, true, useContextConfiguration);

            String linkSource = result.getBindingByName("subject").getUri();
            String linkTarget = result.getBindingByName("object").getUri();
            String label = null;
            if(linkTypeInfo != null){
            	// The label direction depends on whether the subject URL ends with the resource's
            	// last segment.
            	String resourceIdPart = getSlug(resourceId);
                if(linkSource != null && linkSource.endsWith(resourceIdPart)){
                    label = linkTypeInfo.subjectToObjectLabel;
                }else{
                    label = linkTypeInfo.objectToSubjectLabel;
                }
            }

            // the link is outgoing when its subject is the described resource
            boolean outgoing = linkSource != null && getSlug(describeInfo.uri).equals(getSlug(linkSource));

            PubResourceContext.LinkInfo info = new PubResourceContext.LinkInfo();

            info.linktype = hasLinkType;

            if(linkTypeInfo != null){
                info.type = linkTypeInfo.sameAs;
            }
            info.title = label;
            if(label == null || "".equals(label)){
            	if(outgoing){
            		info.title = "Linked to";
            	}else{
            		info.title = "Linked from";
            	}
            }
            String relation = linkSource;
            if(outgoing){
            	relation = linkTarget;
            }
            info.relation = relation;
            PubResourceContext.DescribeInfo otherInfo = null;
            String idr = relation.replaceAll(".*"+"/","");
            // Local ends are described; when an end is described and unlabeled, its title is set
            // to null.
            if(relation.startsWith(Config.getInstance().getRDMFrontSideURL()+"/resources/")){
                otherInfo = pubResourceContext.getDescribeInfo(idr, true, true, false);
                info.info = otherInfo;
                if(otherInfo != null && (label == null || "".equals(label))){
                	info.title = null;
                }
            }else{
            	// External ends are decoded and labelled from the link resource's title. OSLC link
            	// types use that title even when it is empty; other types fall back to the id and
            	// then clear it.
            	info.relation = UriUtil.decode(relation);
                String uri = result.getBindingByName("resource").getUri();
            	Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(uri), null, pubResourceContext.getDescribeParams(outgoing ? null : linkContext)).getDescribeResultMap();
                DescribeResult describeLinkResult = describeResultsMap.get(uri);
                DescribeEntry linkDescribe = null;
                if(describeLinkResult != null){
                	linkDescribe = describeLinkResult.getFirstDescribeEntry("title");
                }
                String linkLabel = "";
                if(linkDescribe != null){
                	linkLabel = linkDescribe.getValue();
                }
                if (OSLCLinkType.isOSLCLinkType(info.type)) {
                    info.label = linkLabel;
                }
                else {
                    info.label = (linkDescribe != null ? linkLabel : idr);
                    idr = null;
                }
            }

           	info.id = otherInfo == null ? idr : otherInfo.identifier;

            if(outgoing){
            	describeInfo.outgoing.add(info);
            }else{
            	describeInfo.incoming.add(info);
            }
        }
	}

    public static String getSlug(String url){
    	// Last path segment, so a/b/c gives c; null stays null.
    	if(url == null)
    		return url;
    	return url.replaceAll(".*"+"/","");

	}

    private String getURItoAllResources(PubResourceContext pubResourceContext, String resourceName, String modifiedSince, String projectURI, String[] typeURI) throws Exception
    {

    	// Builds the generic listing query. It selects artifacts stored under <front>/resources,
    	// or <front>/comments for the comments service, with their project. Optional filters
    	// restrict by project, modified date and type ids, and the terms service also restricts to
    	// types with the glossary-term role.
    	StringBuilder sparql = new StringBuilder();
    	sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
    	sparql.append("\n");
    	sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>");
    	sparql.append("\n");
    	sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>");
    	sparql.append("\n");
    	sparql.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>");
    	sparql.append("\n");
    	sparql.append("PREFIX dc: <http://purl.org/dc/terms/>");
    	sparql.append("\n");
    	sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>");
    	sparql.append("\n");
    	sparql.append("SELECT DISTINCT ?resource ?resourceContext ");
    	sparql.append("\n");
    	sparql.append("WHERE {");
    	sparql.append("\n");
    	sparql.append("GRAPH ?g1 {");
    	sparql.append("\n");
    	String storageArea;
    	if(resourceName.equals("comments")){
    	    storageArea = "comments";
    	}else{
    	    storageArea = "resources";
    	}
        storageArea = Config.getInstance().getRDMFrontSideURL() +"/"+storageArea;
    	sparql.append("    ?resource dc:isPartOf <" + storageArea + "> . ");
    	sparql.append("\n");
    	if(!CharUtil.isNullOrBlank(projectURI)){
        	sparql.append("    ?version jazz:resourceContext <");
        	sparql.append(Config.getInstance().getJFSProjectAreasUrl());
        	sparql.append("/");
        	// characters that are not allowed inside an IRI are dropped
        	sparql.append(projectURI.replaceAll("[<>\"{}|^`\\\\\\s]", ""));
        	sparql.append("> . ");
        	sparql.append("\n");
    	}
    	// ?version binds the resource's version inside graph ?g1.
    	sparql.append("    ?version jazz:resourceContext ?resourceContext . ");
    	sparql.append("\n");
    	sparql.append("    ?version jazz:resourceLocation ?g1 . ");
    	sparql.append("\n");
    	sparql.append("    ?resource rdf:type ?rmType . ");
    	sparql.append("\n");
    	sparql.append("}");
        sparql.append("\n");

        if(!CharUtil.isNullOrBlank(modifiedSince)){
        	sparql.append("    ?version dc:modified ?modified .");
        	sparql.append("\n");
        	sparql.append("    FILTER ( ?modified >=\"");
        	// escaped so the value stays inside the string literal
        	sparql.append(modifiedSince.trim().replace("\\", "\\\\").replace("\"", "\\\""));
        	sparql.append("\"^^xsd:dateTime ) ");
        	sparql.append("\n");
        }

        if(typeURI != null && typeURI.length > 0){

        StringBuilder filter = new StringBuilder();
        filter.append("    FILTER(");
        boolean first = true;
        for(String type : typeURI) {
            if (first)
                first = false;
            else
                filter.append(" || ");
            // Type ids are OR-ed as <front>/types/<id>, with IRI-breaking characters removed.
            filter.append("?ofType = <");
        	filter.append(Config.getInstance().getRDMFrontSideURL());
        	filter.append("/types/");
        	filter.append(type == null ? null : type.replaceAll("[<>\"{}|^`\\\\\\s]", ""));
        	filter.append(">");
        }
        filter.append(") .\n");
    	sparql.append("    ?resource rm:ofType ?ofType . ");
    	sparql.append("\n");
        sparql.append(filter);
        }

		if (resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
			List<String> typeUrls = queryForObjectTypesByRole(pubResourceContext.getExecutionContext(),
					RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm");

			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			boolean first = true;
			for (String type : typeUrls) {
				if (first)
					first = false;
				else
					filter.append(" || ");
				filter.append("?ofType = <");
				filter.append(type);
				filter.append(">");
			}
			filter.append(") .\n");
			// The ofType pattern is added once, even when the type filter above already added it.
			if (!sparql.toString().contains("?resource rm:ofType ?ofType")) {
				sparql.append("    ?resource rm:ofType ?ofType . ");
				sparql.append("\n");
			}
			// An empty role list adds no filter.
			if (typeUrls.size() > 0) {
				sparql.append(filter);
			}
		}

        // Only rm Artifact resources are kept.
        sparql.append("    FILTER(?rmType = <"+XmlNamespaces.RRS30.getURL()+"Artifact>) .");
		sparql.append("\n");
    	sparql.append("}");
		return sparql.toString();

    }

    private URLDisector getURItoViewResources(PubResourceContext pubResourceContext, String[] viewIds, String[] addResourceIds, String[] removeResourceIds) throws Exception {

        // ViewExecutor resolves the view ids, with additions and removals, to a comma-separated id
        // list for a resources URL.
        ViewExecutor viewExecutor = new ViewExecutor(domainService, pubResourceContext);
        String resourceIds = viewExecutor.getResourceIds(viewIds, addResourceIds, removeResourceIds);

        StringBuilder builder = new StringBuilder();
        builder.append(Config.getInstance().getRDMFrontSideURL());
        builder.append("/publish/resources?resourceURI=");
        builder.append(resourceIds);

        return new URLDisector(builder.toString());
    }

    private URLDisector getURItoCacheId(String[] resourceCacheId) throws MalformedURLException {
        // Ids come from the shared view results cache, under the first cache id.
        ViewResultsCache viewResultsCache = ViewResultsCache.getInstance(Activator.getInstance());
        String resourceIds = viewResultsCache.getFromCache(resourceCacheId[0]);

        StringBuilder builder = new StringBuilder();
        builder.append(Config.getInstance().getRDMFrontSideURL());
        builder.append("/publish/resources?resourceURI=");
        builder.append(resourceIds);

        URLDisector URLDisector = new URLDisector(builder.toString());

        return URLDisector;
    }

    private static String[] getPagedResources(String sparql, PubResourceContext pubResourceContext,
    		String modifiedSince,int pageSize, int pos, String pageNo, String projectURI, String[] nextQueryPageUrl, MutableBoolean queryHasNextPage) throws Exception{
    	// Returns the resource ids of one query page and keeps the query continuation in
    	// nextQueryPageUrl[0]. Without a continuation a fresh query runs. With one, the stored
    	// query is paged; if it no longer exists, the query is rerun and paged to pageNo.
    	// queryHasNextPage is cleared when there are no projects or no next page.
    	String[] uris = null;
    	if(pubResourceContext.getNonArchivedProjects().size() == 0){
        	queryHasNextPage.setValue(false);
    		return uris;
    	}

    	if(CharUtil.isNullOrBlank(nextQueryPageUrl[0])){
    		QueryResults queryResults = runFreshQuery(sparql, pubResourceContext,modifiedSince, pageSize,projectURI);
    		uris = getUrisFromResults(pubResourceContext,queryResults, nextQueryPageUrl);
    		if(queryResults.getNextPageUrl() == null){
            	queryHasNextPage.setValue(false);
    		}
    	}else{
    	    String nextPageUrl = nextQueryPageUrl[0];
    		// The continuation is appended to the base query URL after a ?.
    		nextPageUrl = Config.getInstance().getJFSBaseQueryUrl()+'?'+nextPageUrl;
            IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
    		QueryParams params = new QueryParams();
    		params.internalSetParameter("useJAF", false);
    	    QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
    	    QueryResults queryResults = null;

    		try {
    			// The page size is set again on each continuation, since size was removed from the
    			// stored continuation.
    			IServiceResponse response = queryService.page(params.setSize(pageSize).setURIs(new String[] {nextPageUrl}));
                queryResults = (QueryResults) response.getAdapter(QueryResults.class);
            } catch (NotFoundException e) {
    			PublishService.logger.warn("Query not found at " + nextPageUrl + ". Running a fresh query...");
    			queryResults = runFreshQuery(sparql, pubResourceContext,modifiedSince, pageSize,projectURI);
    			String nextPage = Config.getInstance().getJFSBaseQueryUrl() +'?'+ getFormattedNextPageUrl(queryResults, pageNo);

    	        params = (QueryParams) pubResourceContext.getExecutionContext().getQueryParams().copy(new QueryParams());
    	        params.setSize(pageSize);
    	        params.internalSetParameter("useJAF", false);
    	        QueryServiceUtil.addQueryParamsFromUrl(nextPage, params);

    	        IServiceResponse response = queryService.page(params.setURIs(new String[] {nextPage}));
                queryResults = (QueryResults) response.getAdapter(QueryResults.class);
    		}

    		if(queryResults != null ){
    	    	StringBuilder stringBuilder = new StringBuilder();
    	        List<Result> results = queryResults.getResults();
    		if(results == null)
    			return uris;
    	       	List<String> toDescribe = new ArrayList<String>();
    	        for(int i=0; i < results.size(); i++){
    	        	Result result = results.get(i);
    	        	Binding projectBinding = result.getBindingByName("resourceContext");
    	        	String resourceContext = projectBinding.getUri();
                    String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
    	        	// Results in the public context or in archived projects are skipped. Local
    	        	// resources are listed by id, others by full URI.
    	        	if(resourceContext.endsWith("/_PUBLIC_CONTEXT") || pubResourceContext.isArchivedProject(resourceContext))
    	        		continue;

                    Binding resourceBinding = result.getBindingByName("resource");
                    String uri = resourceBinding.getUri();

                    if (uri.startsWith(resourcesPrefix)) {
                        // local resources are listed by their identifier only
                        String id = uri.replaceAll(".*" + "/", "");
                        toDescribe.add(uri);
                        stringBuilder.append(id);
                    } else {
                        toDescribe.add(uri);
                        stringBuilder.append(uri);
                    }
    	            	stringBuilder.append(",");
    	        }

    			if(queryResults.getNextPageUrl() != null){
    			 	nextPageUrl = queryResults.getNextPageUrl();
    	    		//can start with ?query or */query or */query?
    	    		if(nextPageUrl.startsWith(RRCConstants.Service.Query.getName())){
    	    			nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getName()+"?", "");
    	        	}else{
    	        		int index = nextPageUrl.indexOf("?");
    	        		if(index != -1)
    	        			nextPageUrl = nextPageUrl.substring(index);
    	        	}
    	    		nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&");
    	    		nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", "");
    	    		nextQueryPageUrl[0] = nextPageUrl;
    			}else{
                	queryHasNextPage.setValue(false);
    			}

    			if(stringBuilder.toString().endsWith(",")){
    			    int lastCharIndex = stringBuilder.length()-1;
    				stringBuilder.deleteCharAt(lastCharIndex);
    			}
    			StringTokenizer st = new StringTokenizer(stringBuilder.toString(), ",");
                int size = st.countTokens();
                if(size > 0){
                    uris = new String[size];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                    	uris[i++] = st.nextToken();
                    }
                }
    		}
    	}

        return uris;
    }

    private static QueryResults runFreshQuery(String sparql,
    		PubResourceContext pubResourceContext,String modifiedSince,
    		int pageSize, String projectURI) throws Exception {


        // Runs the SPARQL text with ARQ syntax under the context configuration. It uses the given
        // page size, no automatic paging and no timeout, and sets the project context when a
        // project id is given.
        InternalHttpExecutionContext exeContext = pubResourceContext.getExecutionContext();

        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);

        QueryParams params = (QueryParams)exeContext.getQueryParams().copy(new QueryParams());
        params.setSyntax("ARQ");

        ReportingConfiguration configuration= pubResourceContext.getContextConfiguration();

        if(configuration.isGlobal()){
            params.setGlobalConfigurationUri( configuration.getUri());
        }else{
            params.setConfigurationUri(configuration.getUri());
        }
		long qMillisTimeOut = -1l;
        try{
        	qMillisTimeOut = -1l;
        }catch (NumberFormatException nfe){qMillisTimeOut = -1l;}
		params.internalSetParameter("useJAF", false);
    	params.setSize(pageSize);
    	params.setAutoPage(false);
    	params.setQueryTimeout(qMillisTimeOut);
    	params.setEnableQueryTimeout("false");
    	if(!CharUtil.isNullOrBlank(projectURI)){
    		params.setProjectContext(Config.getInstance().getJFSProjectAreasUrl()+"/"+projectURI);
    	}

    	PublishService.logger.debug(sparql);
    	IServiceResponse queryResponse = queryService.query(params.setQuery(sparql));
    	QueryResults queryResults = (QueryResults)queryResponse.getAdapter(QueryResults.class);

        return queryResults;
	}

	private static String[] getUrisFromResults(PubResourceContext pubResourceContext, QueryResults queryResults, String[] nextQueryPageUrl) throws Exception {
	        // Same filtering and id rules as getPagedResources, for the first page of a fresh
	        // query; the continuation is taken from the results without a page override.
	        String[] uris = (String[]) null;
	        if(queryResults != null){
	        StringBuilder stringBuilder = new StringBuilder() ;
	        List<Result> results = queryResults.getResults() ;
	        if(results == null )
	        	return uris ;
			List<String> toDescribe = new ArrayList<String>();
			String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
			for (int i = 0; i < results.size(); i++) {
					Result r = results.get(i);
					Binding projectBinding = r.getBindingByName("resourceContext") ;
					String resourceContext = projectBinding.getUri();
					//Ignore artifacts in the _PUBLIC_CONTEXT and in any archived project because they are part of
					//the other components
					if (!resourceContext.endsWith("/_PUBLIC_CONTEXT") && !pubResourceContext.isArchivedProject(resourceContext)){
						Binding b = r.getBindingByName("resource");
						String uri = b.getUri();
						if (uri.startsWith(resourcesPrefix)) {
							String id = uri.replaceAll(".*/", "");
							toDescribe.add(uri);
							stringBuilder.append(id);
						} else {
							toDescribe.add(uri);
							stringBuilder.append(uri);
						}
						stringBuilder.append(",");
					}
			}
			nextQueryPageUrl[0] = getFormattedNextPageUrl(queryResults, null);
	        if (stringBuilder.toString().endsWith(",")) {
	            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
	        }
	        StringTokenizer tokenizer = new StringTokenizer(stringBuilder.toString(), ",");
	        int size = tokenizer.countTokens();
	        if (size > 0) {
	            uris = new String[size];
	            int i = 0;
	            while (tokenizer.hasMoreTokens()) {
	                uris[i++] = tokenizer.nextToken();
	            }
	        }
	        }
	        return uris;        
	    }

    private static String getFormattedNextPageUrl(QueryResults queryResults, String pageNo) {
        // Reduces a query next-page URL to its query string without size, optionally forcing page
        // to pageNo. Example: <query service name>?token=t1&size=100&page=2 with pageNo 5 gives
        // token=t1&page=5. URLs with another prefix keep the part from ? on.
        if (queryResults == null)
            return null;
        if (queryResults != null && queryResults.getNextPageUrl() != null) {
            String nextPageUrl = queryResults.getNextPageUrl();
            if (nextPageUrl.startsWith(RRCConstants.Service.Query.getName())) {
                nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getName() + '?', "");
            } else {
                int index = nextPageUrl.indexOf("?");
                if (index != -1)
                    nextPageUrl = nextPageUrl.substring(index);
            }
            nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&"); //$NON-NLS-1$ //$NON-NLS-2$
            nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (!CharUtil.isNullOrBlank(pageNo)){
                nextPageUrl = nextPageUrl.replaceFirst("((page=)[0-9]{1,})", "page=" + pageNo); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return nextPageUrl;
        }
        return null;
    }

	private static String getPagedETLResourcesSparqlQuery(PubResourceContext context, String modifiedSince, String projectURI)
			throws Exception {
		// Builds the ETL query for one project. It selects artifacts modified since the date,
		// module-public views that belong to exactly one module, and, for incremental runs,
		// resources at either end of links modified since the date, newest first. Full loads drop
		// the date filters and the link branch. The project must be non-archived, or the call
		// fails.
		if (CharUtil.isNullOrBlank(projectURI)) {
			throw new NullPointerException("ETL queries cannot run without a project context");
		}
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n");
		sparql.append("SELECT DISTINCT  ?resource ?resourceContext\n");
		sparql.append("\t\tWHERE\n");
		sparql.append("\t\t{\n");
		boolean allArtifacts = context.isFullLoad();
		List<IJAFProjectArea> projectAreasList = context.getNonArchivedProjects();
		String resourceContext = null;
		for (IJAFProjectArea jfsProjectArea : projectAreasList) {
			if (projectURI.equals(jfsProjectArea.getId())) {
				resourceContext = jfsProjectArea.getUrl();
			}
		}
		if (resourceContext == null) {
			throw new Exception("Project area not found for project identifier " + projectURI);
		}
		sparql.append("\t{ GRAPH ?g1 {\n");
		sparql.append("\t\t\t\t?version jazz:resourceContext <");
		sparql.append(resourceContext);
		sparql.append("> .\n");
		sparql.append("\t\t\t\t?resource rdf:type rm:Artifact .\n");
		sparql.append("\t\t\t\t?version jazz:resourceContext ?resourceContext .\n");
		sparql.append("\t\t\t\t?version jazz:resourceLocation ?g1 .\n");
		sparql.append("\t\t\t\t?version dc:modified ?modified .\n");
		if (!allArtifacts) {
			sparql.append("\t\t    FILTER ( ?modified >= \"");
			// modifiedSince is inserted as it is into the dateTime literal.
			sparql.append(modifiedSince);
			sparql.append("\"^^xsd:dateTime )\n");
		}
		sparql.append("\t\t    }\n");
		sparql.append("\t}\n");
		sparql.append("\tUNION\n");
		sparql.append("\t{ GRAPH ?g3 {\n");
		sparql.append("\t\t\t\t?resource rdf:type rm:View .\n");
		sparql.append("\t\t\t\t?version jazz:resourceContext <");
		sparql.append(resourceContext);
		sparql.append("> .\n");
		sparql.append("\t\t\t\t?version jazz:resourceLocation ?g3 .\n");
		sparql.append("\t\t\t\t?version dc:modified ?modified .\n");

		if (!allArtifacts) {
			sparql.append("\t\t\t\tFILTER ( ?modified >= \"");
			sparql.append(modifiedSince);
			sparql.append("\"^^xsd:dateTime )\n");
		}

		sparql.append("\t\t\t\t?resource rrmNav:scope \"modulePublic\" .\n");
		sparql.append("\t\t\t\t?resource rm:module ?module1 .\n");
		// ?module2 binds only to a second, different module, so the BOUND filter keeps views with
		// exactly one module.
		sparql.append("\t\t\t\tOPTIONAL {\n");
		sparql.append("\t\t\t\t\t?resource rm:module ?module2 .\n");
		sparql.append("\t\t\t\t\tFILTER (?module1 != ?module2)\n");
		sparql.append("\t\t\t\t         }\n");
		sparql.append("\t\t\t\tFILTER (BOUND(?module1) && !BOUND(?module2))\n");
		sparql.append("\t\t    }\n");
		sparql.append("\t}\n");

		if (!allArtifacts) {
			sparql.append("\tUNION\n");
			sparql.append("\t{ GRAPH ?g2 {\n");
			sparql.append("\t\t\t?L1 rdf:type rm:Link .\n");
			sparql.append("\t\t\t?version jazz:resourceContext <");
			sparql.append(resourceContext);
			sparql.append("> .\n");
			sparql.append("\t\t\t?version jazz:resourceLocation ?g2 .\n");
			sparql.append("\t\t\t{ ?L1 rdf:subject ?resource }\n");
			sparql.append("\t\t\t UNION\n");
			sparql.append("\t\t\t{ ?L1 rdf:object ?resource }\n");
			sparql.append("\t\t\t{\n");
			sparql.append("\t\t\t\t  ?version dc:modified ?modified .\n");
			sparql.append("\t\t\t\t  FILTER ( ?modified >= \"");
			sparql.append(modifiedSince);
			sparql.append("\"^^xsd:dateTime )\n");
			sparql.append("\t\t\t}\n");
			sparql.append("\t\t}\n");
			sparql.append("\t}\n");
		}

		sparql.append("\t?resource jazz:resourceContext ?resourceContext .\n");
		sparql.append("}\n");
		sparql.append("ORDER BY DESC(?modified)\n");
		return sparql.toString();
	}

    private static String getPagedResourcesSparqlQuery(PubResourceContext pubResourceContext, String modifiedSince, int pageSize, int pos, String projectURI) throws Exception{
        // Builds the non-ETL paged query. A sub-select groups matching artifacts, plus resources
        // at either end of recently modified links for incremental runs, by resource with a sample
        // modification date, newest first. The outer query adds each resource's project, keeps the
        // requested non-archived project when a project id is given, and keeps rm Artifact
        // resources.
        boolean hasProjects = !CharUtil.isNullOrBlank(projectURI);
        StringBuilder sparql = new StringBuilder();
        sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
        sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n");
        boolean allArtifacts = pubResourceContext.isFullLoad();
        sparql.append("SELECT ?resource ?resourceContext\n");
        sparql.append("WHERE\n");
        sparql.append("{\n");
        sparql.append("{SELECT ?resource (SAMPLE(?modified) AS ?mod)\n");
        sparql.append("WHERE { \n");
        sparql.append("{ GRAPH ?g1 { \n");
        if(hasProjects){
            sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
        }
        sparql.append("?resource rdf:type rm:Artifact .\n");
        sparql.append("?resource dc:modified ?modified. \n");
        sparql.append("}\n");
        if(!allArtifacts){
        sparql.append("FILTER ( ?modified >= \"");
        sparql.append(modifiedSince);
        sparql.append("\"^^xsd:dateTime )\n");
        }
        sparql.append("  }\n");
        if(!allArtifacts){
            sparql.append("UNION\n");
            sparql.append("{ GRAPH ?g2 { \n");
            if(hasProjects){
                sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
            }
            sparql.append("?L1 rdf:type rm:Link .\n");
            sparql.append("{\n");
            sparql.append("  ?L1 dc:modified ?modified . \n");
            sparql.append("  FILTER ( ?modified >= \"");
            sparql.append(modifiedSince);
            sparql.append("\"^^xsd:dateTime )\n");
            sparql.append(" } \n");
            sparql.append("{ ?L1 rdf:subject ?resource }\n");
            sparql.append(" UNION\n");
            sparql.append("{ ?L1 rdf:object ?resource }\n");
            sparql.append("} }\n");
        }
        sparql.append("}\n");
        sparql.append("GROUP BY ?resource\n");
        sparql.append("ORDER BY DESC(?mod)\n");
        sparql.append("}\n");
        sparql.append("  ?resource jazz:resourceContext ?resourceContext .\n");
        sparql.append("  ?resource rdf:type ?type .\n");
        if(hasProjects){
            StringBuilder filter = new StringBuilder();
            filter.append("    FILTER(");
            List<IJAFProjectArea> projectAreasList = pubResourceContext.getNonArchivedProjects();
            boolean first = true;
            boolean someProjectsFound = false;
            Set<String> selectedProjectAreas = (projectURI != null) ? new HashSet<String>(Arrays.asList(new String[] { projectURI })) : null;
            for(IJAFProjectArea projectArea : projectAreasList){
                // Ignore project areas not explicitly included
                if(selectedProjectAreas != null && !selectedProjectAreas.contains(projectArea.getId())){
                    continue;
                }
                // Ignore archived project areas
                if (pubResourceContext.isArchivedProject(projectArea.getUrl())){
                    continue;
                }
                if(first){
                    first = false;
                }else{
                    filter.append(" || ");
                }
                filter.append("?resourceContext = <");
                filter.append(projectArea.getUrl());
                filter.append(">");
                someProjectsFound= true;
            }
            filter.append(") .\n");
            // If the project id matches no usable project, no project filter is added.
            if(someProjectsFound){
                sparql.append(filter);
            }
        }
        sparql.append("FILTER(?type = <http://www.ibm.com/xmlns/rdm/rdf/Artifact>) .\n");
        sparql.append("}\n");
        return sparql.toString();
    }

    private String getFilter(PubResourceContext pubResourceContext, String resourceName, String projectURI, String storageArea) throws Exception{
        // Builds UNION blocks matching the artifact format for the service in each project, or in
        // all non-archived projects when projectURI is blank. The resources service returns null.
        // Projects whose format cannot be resolved are logged and left out.
        IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        RRMType.ArtifactFormats artifactFormatToLook = null;
        if(resourceName.equalsIgnoreCase(PubType.RESOURCE.plural)){
            return null;
        }else if(resourceName.equalsIgnoreCase(PubType.TEXT.plural) || resourceName.equalsIgnoreCase(PubType.TERM.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Text;
        }else if(resourceName.equalsIgnoreCase(PubType.COLLECTION.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Collection;
        }else if(resourceName.equalsIgnoreCase(PubType.MODULE.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Module;
        }else if(resourceName.equalsIgnoreCase(PubType.USECASEDIAGRAM.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.UseCaseDiagram;
        }else if(resourceName.equalsIgnoreCase(PubType.UIPART.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Part;
        }else if(resourceName.equalsIgnoreCase(PubType.UISKETCH.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Sketch;
        }else if(resourceName.equalsIgnoreCase(PubType.SCREENFLOW.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.ScreenFlow;
        }else if(resourceName.equalsIgnoreCase(PubType.STORYBOARD.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Storyboard;
        }else if(resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.BusinessProcessDiagram;
        } else {
            artifactFormatToLook = RRMType.ArtifactFormats.WrapperResource;
        }
        
        List<String> projectList = new ArrayList<String>();
        if (CharUtil.isNullOrBlank(projectURI)){
            List<IJAFProjectArea> projectAreaResources = pubResourceContext.getNonArchivedProjects();
            for (IJAFProjectArea projectAreaResource : projectAreaResources){
                projectList.add(projectAreaResource.getUrl());
            }
        }
        else{
            projectList.add(Config.getInstance().getJFSProjectAreasUrl() + "/" + projectURI);
        }
        
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < projectList.size(); i++){
            String projectURL = projectList.get(i);
            
            PublishServiceUtil.checkForNullOrEmpty(projectURL, true);
            ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
            IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectURL, configuration.getLocalUri(), configuration.getGlobalUri());
            Resource artifactFormatsDefinition = null;
            try{
            artifactFormatsDefinition = typeSystem.getWellKnownArtifactFormat(artifactFormatToLook);
            StringBuilder str = new StringBuilder();
            str.append("    { \n");
            str.append("      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n");
            str.append("      ?resource dc:isPartOf <" + storageArea + "> . \n"); 
            str.append("      ?resource jazz:resourceContext ?resourceContext . \n"); 
            str.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
            str.append("    } \n");
            if(i > 0){
                str.insert(0, "    UNION \n");
            }
            filter.append(str);
            
            // Definitions also match simple-flow diagrams. The extra block is preceded by exactly
            // one UNION in both branches, since it follows that project's business-process block.
            if(resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural) 
            		&& artifactFormatToLook.equals(RRMType.ArtifactFormats.BusinessProcessDiagram)){
            	artifactFormatsDefinition = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.SimpleFlowDiagram);
            	StringBuilder str1 = new StringBuilder();
            	if(i == 0){
            		str1.append("    UNION \n");
            	}
            	str1.append("    { \n");
            	str1.append("      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n");
            	str1.append("      ?resource dc:isPartOf <" + storageArea + "> . \n"); 
            	str1.append("      ?resource jazz:resourceContext ?resourceContext . \n");
            	str1.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
            		str1.append("    } \n");
       	            if(i > 0){
       	                str1.insert(0, "    UNION \n");
       	            }
       	          filter.append(str1);
            }
            }catch (Exception e) {
                PublishService.logger.error("No Artifact Format definition found for project " + projectURL);
            }
        }
        return filter.toString();
    }

    private List<String> queryForObjectTypesByRole(InternalHttpExecutionContext context, String role) throws Exception {
        // Returns the URIs of object types with the given role, found by a query on
        // rm:objectTypeRole.
        String query = new StringBuilder().append("rm:objectTypeRole=<").append(role).append(">").toString();
        QueryResults queryResults = QueryServiceUtil.query(query, null, null, context, null, true);
        List<String> typeUrls = new ArrayList<String>();
        for (Result result : queryResults.getResults()) {
            Binding uriBinding = result.getBindingByName("resource");
            String uri = null;
            if (uriBinding != null) {
                uri = uriBinding.getUri();
                typeUrls.add(uri);
            }
        }
        return typeUrls;
    }

	private static String substituteTemplateMessage(String label) {
		// Labels written as %templateMessages_<key> are replaced by that field of
		// TemplateMessages, read by reflection; %templateMessages_Foo gives the value of field
		// Foo. Unknown keys keep the label as written.
		if (label != null && label.startsWith("%" + "templateMessages_")) {
			String key = label.substring("%templateMessages_".length());
			try {
				TemplateMessages clazz = (TemplateMessages) RRSNLS.getNLS(TemplateMessages.class);
				Field field = clazz.getClass().getField(key);
				label = (String) field.get(clazz);
			} catch (Exception ex) {
				// unknown key: keep the label unchanged
			}
		}
		return label;
	}

	private static void decorateVersion(Element dataSourceElement) {
		// Version attributes added to the data source roots built in this class.
		dataSourceElement.setAttribute("appId", "RRC");
		dataSourceElement.setAttribute("vMajor", "60");
		dataSourceElement.setAttribute("vMinor", "00");
	}

    private static class UIResourceSource {

        /**
         * Key-to-node map for UI diagrams. Nodes from fetched sketch and part documents are mapped
         * by key, and change entries then find their targets through the map.
         */
        private final Map<String, Node> keyToNodeMap = new HashMap<String, Node>();

        private void mapNode(final String key, final Node node, final boolean force) {
            if(force || this.keyToNodeMap.get(key) == null) // Only one node per key, first wins unless forced
                this.keyToNodeMap.put(key, node);
        }

        private Node getNode(final String key) {
            if(key == null) // Bail early if no key
                return null;
            return this.keyToNodeMap.get(key);
        }

        public final Node getUIResource(final PubResourceContext pubResourceContext,
                                          final String key,
                                          boolean master
                                          ) throws Exception {
            return getUIResource(pubResourceContext,
                                 key,
                                 new LinkedList<String>(),
                                 master
                                 );
        }
        
        public final Node getUIResource(final PubResourceContext pubResourceContext,
                                        String key,
                                        List<String> keyHierarchy,
                                        boolean master
                                        ) throws Exception {
            // Fetches a UI diagram. A key res#frag looks up frag in the map first; otherwise it
            // fetches res and maps frag to its diagram node, and for masters it also maps the
            // nodes below, overwriting. A plain key fetches the resource, detaches its diagram,
            // moves the document's other elements in front of PrimaryLayer, and maps the diagram
            // and its keyed descendants. Example: s1#w5 fetches <front>/resources/s1 and maps w5.
            Node node = null;
            
            // Get the "fragment id" from the key

            int hashIndex = key.indexOf('#');
            StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
            uriStringBuffer.append("/resources/");
            // a hash in the key means there is a fragment Id after it
            if (hashIndex != -1) {
                String resourceId = key.substring(0, hashIndex);
                // key is now changed to the relative fragment Id
                key = key.substring(hashIndex+1);

                // look in the map for the key first, if we have it then we do not need to read the whole document in and getChild() etc..
        		node = getNode(key);

        		if (node == null) {
	                uriStringBuffer.append(resourceId);
	
	                Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
	                dom = PublishServiceUtil.getContentFromDocSrc(dom,
	                                                              "");
	
	                if(dom != null) {
	                	node = dom.getFirstChild();
	                    
	                    Node documentNode = dom.getFirstChild();
	                    Node diagramNode = null;
	                    if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0)
	                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
	                    else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) 
	                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
	
                        node = diagramNode;
                        
	                    // The map entry is made under the fragment key, not under the diagram's
	                    // own key attribute.
	                    mapNode(key, node, false);
	                }
	                
	                if(master)
	                    putNodesIntoMap(pubResourceContext, node, keyHierarchy, true);
        		}
            } else {
                uriStringBuffer.append(key);

                Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
                dom = PublishServiceUtil.getContentFromDocSrc(dom,
                                                              "");
                if(dom != null) {
                	// Detach the diagram element from the document element and move the document's
                	// other element children into it; the diagram node is what gets returned.
                    node = dom.getFirstChild();
                    
                    Node documentNode = node;
                    Node diagramNode = null;
                    if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0)
                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
                    else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) 
                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);

                    // Detaching the diagram first lets it receive the document's other element
                    // children.
                    documentNode.removeChild(diagramNode);
                    
                    NodeList childNodeList = documentNode.getChildNodes();
                    Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode, "PrimaryLayer", 0);

                    if(childNodeList != null) {
                        for(int i = 0; i < childNodeList.getLength(); i++) {
                            Node childNode = childNodeList.item(i);

                            if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                            	//  then we need to put these before the PrimaryLayer element
                                diagramNode.insertBefore(childNode, primaryLayerNode);
                                // the live list has lost the moved node, so stay on this index
                                i--;
                            }
                        }
                    }
                    
                    node = diagramNode;
                    if(node != null) {
                        NamedNodeMap attributes = node.getAttributes();
                        if(attributes != null) {
                            Node keyNode = attributes.getNamedItem("key");
                            if(keyNode != null) {
                                String keyNodeValue = keyNode.getNodeValue();
                                mapNode(keyNodeValue, node, false);
                            }
                        }
                    }
                    
                    // map the keyed nodes below the diagram node
                    putNodesIntoMap(pubResourceContext, node, keyHierarchy, false);
                }
            }

            return node;
        }

        private final void putNodesIntoMap(final PubResourceContext pubResourceContext,
                                           final Node parentNode,
                                           final List<String> keyHierarchy,
                                           final boolean overwrite) throws Exception {
            // Maps keyed descendants of parentNode, applying Changes elements found along the way
            // and inlining part:Reuse elements. A Reuse's part is fetched with its key pushed on
            // keyHierarchy, imported and inserted before the Reuse, which is removed after the
            // loop. Keyed nodes are also mapped under composite keys built from the hierarchy.
            if(parentNode != null) {
                NodeList childNodeList = parentNode.getChildNodes();

                if(childNodeList != null) {
                    List<Node> reusedPartsToRemove = new LinkedList<Node>();
                    
                    for(int i = 0, childNodeListLength = childNodeList.getLength(); i < childNodeListLength; i++) {
                        Node childNode = childNodeList.item(i);

                        if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                            if(childNode.getNodeName().compareTo("Changes") == 0) {
                                preProcessChanges(parentNode, childNode, false);
                                processChanges(childNode, false);
                            } else {
                                NamedNodeMap attributes = childNode.getAttributes();
                                boolean doNormalKeyProcessing = true;
                                
                                if (childNode.getNodeName().compareTo("part:Reuse")==0) {
                                    if(attributes != null) {
                                        Node ref = attributes.getNamedItem("ref");
                                        Node key = attributes.getNamedItem("key");
                                        keyHierarchy.add(key.getNodeValue());
                                        
                                        Node documentNode = getUIResource(pubResourceContext, 
                                                                          ref.getNodeValue(),
                                                                          keyHierarchy,
                                                                          false
                                                                          );
                                        if (documentNode != null) {
                                            documentNode = parentNode.getOwnerDocument().importNode(documentNode, true);
                                            putNodesIntoMap(pubResourceContext, documentNode, keyHierarchy, overwrite);
                                            // put the reused content in front of the part:Reuse element
                                            parentNode.insertBefore(documentNode, childNode);
                                            // The insert before the current child shifts that
                                            // child one place on in the live list, so the length
                                            // and the index both move up by one to continue with
                                            // the next original sibling.
                                            childNodeListLength++;
                                            i++;
                                            
                                            // the part:Reuse element is removed from its parent after the loop
                                            reusedPartsToRemove.add(childNode);
                                            
                                            keyHierarchy.remove(keyHierarchy.size() - 1);
                                        }
                                    }
                                    doNormalKeyProcessing = false;
                                } 
                                
                                if(doNormalKeyProcessing) {
                                    if(childNode.hasChildNodes()) {
                                        putNodesIntoMap(pubResourceContext, childNode, keyHierarchy, overwrite);
                                    }
    
                                    if(attributes != null) {
                                        Node keyNode = attributes.getNamedItem("key");
                                        if(keyNode != null) {
                                            String keyNodeValue = keyNode.getNodeValue();
                                            mapNode(keyNodeValue, childNode, overwrite);
                                            
                                            if(keyHierarchy.size() > 0) {
                                                // Each node is also mapped under every suffix of the
                                                // hierarchy joined with its own key.
                                                String[] keys = constructKeys(keyHierarchy,
                                                                              keyNodeValue
                                                                              );
        
                                                for (String key : keys)
                                                    mapNode(key, childNode, overwrite);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    } 
                    
                    // removed after the loop so the child indexes above stay valid
                    for (int i = 0; i < reusedPartsToRemove.size(); i++) {
                        Node toRemove = reusedPartsToRemove.get(i);
                        toRemove.getParentNode().removeChild(toRemove);
                    }
                }
            }
        }

        // Quotes a value as an XPath string literal, using concat() when it holds both quote kinds
        private static String toXPathLiteral(final String value) {
            // Example: it's is wrapped in double quotes, and a'b"c becomes concat('a',"'",'b"c').
            if (value.indexOf('\'') == -1)
                return "'" + value + "'";
            if (value.indexOf('"') == -1)
                return "\"" + value + "\"";
            return "concat('" + value.replace("'", "',\"'\",'") + "')";
        }

        private final void preProcessChanges(final Node parentNode,
                                             final Node changesNode,
                                             final boolean useLastKeySegment
                                             ) throws IllegalStateException, DOMException, IOException, HttpException, URISyntaxException {

            // Maps change entries whose key is not yet known. The key is made relative (first
            // segment dropped, or last segment kept), and the single element of that name and key
            // outside Changes in parentNode's document becomes its target. Example: an unmapped
            // key p1/w3 looks for w3 and maps p1/w3 to it. If several elements match, the search
            // is narrowed under the parent's key.
            String parentKey = null;
            
		    Node pKey = parentNode.getAttributes().getNamedItem("key");
		    if(pKey != null) {
		    	parentKey = pKey.getNodeValue();
		    }
            
            if(changesNode != null) {
                NodeList changesChildNodeList = changesNode.getChildNodes();

                if(changesChildNodeList != null) {
                    for(int i = 0, changesChildNodeListLength = changesChildNodeList.getLength(); i < changesChildNodeListLength; i++) {
                        Node changesChildNode = changesChildNodeList.item(i);

                        if(changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
                            NamedNodeMap changesChildAttributes = changesChildNode.getAttributes();
                            Node keyNode = changesChildAttributes.getNamedItem("key");

                            if(keyNode != null) {
                                Node subjectNode = getNode(keyNode.getNodeValue());
                                
                                if(subjectNode == null) {
                                	// the key directly in the Changes element is not an absolute key, its relative to the parent key.
                                	
                                    String key = keyNode.getNodeValue();
                                    if(useLastKeySegment)
                                        key = key.substring(key.lastIndexOf('/') + 1);
                                    else
                                        key = key.substring(key.indexOf('/') + 1);
                                    
                                    String query = new StringBuilder("//*[local-name()='").append(PublishServiceUtil.getLocalName(changesChildNode)).append("']").append("[@key=").append(toXPathLiteral(key)).append("]").append("[not(ancestor::Changes)]").toString();
                                    
                                    
                                    NodeList nodes = PublishServiceUtil.xPathQuery(parentNode, query);
                                    
                                    // if the query above has returned more than one result and we know
                                    // the parent key, then prepend the parent key and re-query
                                    if (nodes.getLength()>1) {
                                    	if (parentKey!=null) {
                                    		query = "//*[@key="+toXPathLiteral(parentKey)+"]"+query;
                                    	    nodes = PublishServiceUtil.xPathQuery(parentNode, query);
                                    	}
                                    } 

                                    if(nodes.getLength() == 1) {
                                        Node newNode = nodes.item(0);
                                        NamedNodeMap attributes = changesChildNode.getAttributes();
    
                                        if(attributes != null) {
                                            Node kNode = attributes.getNamedItem("key");
                                            if(kNode != null) {
                                                String newNodeValue = kNode.getNodeValue();
                                                mapNode(newNodeValue, newNode, false);
                                            }
                                        }
                                    } 
                                }
                            }
                        }
                    }
                }
            }
        }

        private final void processChanges(final Node changesNode,
                                          final boolean useLastKeySegment
                                          ) {
            // For each change whose key is mapped, copies all of the change's attributes onto the
            // target, key included, and applies its child tasks.
            if(changesNode != null) {
                NodeList changesChildNodeList = changesNode.getChildNodes();

                if(changesChildNodeList != null) {
                    for(int i = 0, changesChildNodeListLength = changesChildNodeList.getLength(); i < changesChildNodeListLength; i++) {
                        Node changesChildNode = changesChildNodeList.item(i);

                        if(changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
                            NamedNodeMap changesChildAttributes = changesChildNode.getAttributes();
                            Node keyNode = changesChildAttributes.getNamedItem("key");

                            if(keyNode != null) {
                                String key = keyNode.getNodeValue();
                                if(useLastKeySegment)
                                    key = key.substring(key.lastIndexOf('/') + 1);
                                
                                Node subjectNode = getNode(key);
                                
                                if(subjectNode != null) {
                                    NamedNodeMap subjectNodeAttributes = subjectNode.getAttributes();
                                    for(int j = 0, changesChildAttributesLength = changesChildAttributes.getLength(); j < changesChildAttributesLength; j++) {
                                        Node changesChildAttribute = changesChildAttributes.item(j);
                                        subjectNodeAttributes.setNamedItem(subjectNode.getOwnerDocument().importNode(changesChildAttribute,
                                                                                                                     true
                                                                                                                     )
                                                                           );
                                    }

                                    applyChanges(subjectNode,
                                                 changesChildNode.getChildNodes()
                                                 );
                                }
                            }
                        }
                    }
                }
            }
        }

        private final void applyChanges(final Node subjectNode,
                                        final NodeList changeTaskNodeList
                                        ) {
            // Applies change tasks to a node. contents recurses with the task's children, and
            // delete removes the node mapped by its key. Another task name updates the first child
            // of that name, attributes and text, or adds a copy when there is none:
            // base:description goes first, other elements go into contents or the node itself.
            if(changeTaskNodeList != null) {
                for(int i = 0, changeTaskNodeListLength = changeTaskNodeList.getLength(); i < changeTaskNodeListLength; i++) {
                    Node changeTaskNode = changeTaskNodeList.item(i);

                    if(changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
                        String changeTaskNodeName = changeTaskNode.getNodeName();
                        Node subjectChildNode = PublishServiceUtil.getChildElementByTagName(subjectNode,
                                                                          changeTaskNodeName,
                                                                          0
                                                                          );
                        if("contents".compareTo(changeTaskNodeName) == 0)
                            applyChanges(subjectNode,
                                         changeTaskNode.getChildNodes()
                                         );
                        else if("delete".compareTo(changeTaskNodeName) == 0) {
                            NamedNodeMap changeTaskAttributes = changeTaskNode.getAttributes();
                            Node keyNode = changeTaskAttributes.getNamedItem("key");
                            if(keyNode != null) {
                                Node _subjectNode = getNode(keyNode.getNodeValue());
                                if(_subjectNode != null)
                                    _subjectNode.getParentNode().removeChild(_subjectNode);
                            }
                        } else {
                            if(subjectChildNode != null) {
                                NamedNodeMap changeTaskAttributes = changeTaskNode.getAttributes();
                                NamedNodeMap subjectChildAttributes = subjectChildNode.getAttributes();

                                for(int j = 0, changeTaskAttributesLength = changeTaskAttributes.getLength(); j < changeTaskAttributesLength; j++) {
                                    Node changesTaskAttribute = changeTaskAttributes.item(j);
                                    subjectChildAttributes.setNamedItem(subjectChildNode.getOwnerDocument().importNode(changesTaskAttribute,
                                                                                                                       true
                                                                                                                       )
                                                                        );
                                }

                                // setTextContent replaces every child of the updated node with the
                                // task's text.
                                subjectChildNode.setTextContent(changeTaskNode.getTextContent());
                            } else {
                                Node cloneNode = subjectNode.getOwnerDocument().importNode(changeTaskNode,
                                                                                           true
                                                                                           );
                                if("base:description".compareTo(changeTaskNode.getNodeName()) == 0) {
                                    Node firstChildNode = subjectNode.getFirstChild();

                                    if(firstChildNode == null)
                                        subjectNode.appendChild(cloneNode);
                                    else
                                        subjectNode.insertBefore(cloneNode,
                                                                 firstChildNode
                                                                 );
                                } else {
                                    Node contentsNode = PublishServiceUtil.getChildElementByTagName(subjectNode,
                                                                                  "contents",
                                                                                  0
                                                                                  );
                                    if(contentsNode == null)
                                        subjectNode.appendChild(cloneNode);
                                    else
                                        contentsNode.appendChild(cloneNode);
                                }
                            }
                        }
                    }
                }
            }
        }

        private final String[] constructKeys(final List<String> keyHierarchy,
                                             final String key
                                             ) {
            // Builds composite keys from each suffix of the hierarchy. Example: hierarchy [r1, r2]
            // and key k give r1/r2/k and r2/k; an empty hierarchy gives none.
            String[] keys = new String[0];
            
            if(keyHierarchy != null) {
                keys = new String[keyHierarchy.size()];

                for(int i = 0; i < keys.length; i++) {
                    StringBuffer keyStringBuffer = new StringBuffer();

                    for(int j = i, keyHierarchySize = keyHierarchy.size(); j < keyHierarchySize; j++) {
                        String keyLevel = keyHierarchy.get(j);

                        keyStringBuffer.append(keyLevel);

                        if(j < keyHierarchySize - 1) {
                            keyStringBuffer.append('/');
                        }
                    }
                    
                    if(key != null) {
                        keyStringBuffer.append('/');
                        keyStringBuffer.append(key);
                    }
                    
                    keys[i] = keyStringBuffer.toString();
                }
            }
            
            return keys;
        }
    }
}
