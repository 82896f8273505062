/*
 * Serves the publish endpoints. doGet, doPost and doDelete pick a handler from the request path:
 * version, schema, template library, stored report, print, view, or the resource family that
 * produces ds:dataSource XML. Resource requests go through runPublish, which pages artifact ids
 * from SPARQL queries or change feeds, describes and loads each artifact, and transforms it into
 * one shared root. A PubResourceContext built per request holds the scope, filters, caches and
 * describe data. doGet disposes it when it returns, except on the async branches, where the
 * scheduled task disposes it. initPublishing customizes the stylesheets named in a manifest and
 * uploads them, with a JSON template library, to storage.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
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
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.UUID;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.RecentReportsFeedItem;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ETLTask;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestFilters;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.repository.common.transport.BadRequestException;
import java.io.File;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import java.net.HttpURLConnection;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PublishResourceHandler;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.team.repository.common.utils.DateUtils;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import org.w3c.dom.NamedNodeMap;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.InternalServerErrorException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkInfo;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.http.HttpStatus;
import com.aspose.words.BuiltInDocumentProperties;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.DocumentProperty;
import com.aspose.words.FileFormatInfo;
import com.aspose.words.FileFormatUtil;
import com.aspose.words.Style;
import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.ConvertVisitor;
import com.ibm.team.json.JSONArray;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.FileOutputStream;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.core.DefaultExchangeHTTPSerializer;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import java.net.URLEncoder;
import java.util.ListIterator;
import org.apache.http.entity.BasicHttpEntity;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.net.URISyntaxException;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import com.ibm.rdm.fronting.server.rrs.publish.TemplateMessages;
import java.lang.reflect.Field;

@SuppressWarnings({ "restriction", "deprecation" })
public class LegacyPublishService {
	// Performance logger obtained for PublishService's class, not this one, so timing entries
	// share that logger. It is handed to every tracer that newTracerInstance enables.
	private static final Log _perfLogger = PerfLog.getPerfLogger(PublishService.class);

	private static final String USE_JAF = "useJAF";

	// The multi valued binding
	private static final String MV_BINDING_FIELD = "R1";
	// Select field names take the form binding.<property URI>: R1 followed by the DCTerms
	// identifier or title URI in angle brackets. The same strings are the requested columns and
	// the keys that getResourceOutgoingBaseLinks reads from each materialized view row.
	private static final String MV_IDENTIFIER_FIELD = MV_BINDING_FIELD + ".<" + DCTerms.identifier + ">";
	private static final String MV_TITLE_FIELD = MV_BINDING_FIELD + ".<" + DCTerms.title + ">";
	// The three columns requested from the view data query: the row's resource binding, its
	// identifier and its title.
	private static final List<String> MV_SELECT_FIELDS = Arrays.asList(MV_BINDING_FIELD, MV_IDENTIFIER_FIELD, MV_TITLE_FIELD);
	
	// Names of the built-in document properties that sanitizeTheDoc resets to empty strings.
	private static final String BUILTIN_DOC_PROP_AUTHOR = "Author";
	private static final String BUILTIN_DOC_PROP_COMPANY = "Company";
	private static final String BUILTIN_DOC_PROP_LASTSAVEDBY = "LastSavedBy";
	
	// Starting value of the JSON request string in doPost, so the malformed-request message still
	// has a value when reading the body fails.
	protected static final String EMPTY_STR = "";
	
	// Definition of the null project 
	static final String NULL_PROJECT = null;
	
	// Domain service passed to every PubResourceContext, to PrintParameters and to the report
	// command factory. It is the only state supplied through the constructor.
	private final IInternalDomainService domainService;

	// Widget lookup for one sketch document, mapping a key without its first path segment to the
	// widget node. updateDocumentWithFrameChanges rebuilds it through constructWidgetsMap before
	// each pass, so entries from an earlier document are not consulted.
	private final Map<String, Node> widgetsMap = new HashMap<>();

	// Attribute names copied from a frame change onto a widget. getWidgetAttributesToUpdate
	// creates the set on first use with enabled, selected and type.
	private Set<String> widgetAttributesToUpdate = null;
	
	// Chooses the tracer for a request. The reports feed and template library paths get a disabled
	// tracer only when their Config filter flag is on; version paths always get one.
	// String.matches must cover the whole request-line URI, query included, so reportsFeed?x=1
	// does not hit the first pattern and gets a full tracer. All other requests get a tracer
	// tagged with a fresh UUID and the URI.
	public static ReportingTracer newTracerInstance(InternalHttpExecutionContext context, ReportingTracer.RequestType type) {
		String requestPath = context.getRequest().getRequestLine().getUri();
		if ((requestPath.matches(".*/publish/report/reportsFeed$")) && Config.getInstance().filterReportFeedsInTracer()) {
			// Disable the traces if the request is to get the reportsFeed
			return newDisabledTracer(type);
		} else if ((requestPath.matches(".*/publish/templateLibrary.*")) && Config.getInstance().filterTemplateLibraryInTracer()) {
			return newDisabledTracer(type);
		} else if ((requestPath.matches(".*/publish/version*"))) {
			return newDisabledTracer(type);
		} else {
			return new ReportingTracer(PublishService.logger, _perfLogger, UUID.generate().getUuidValue(), type, requestPath);
		}
	}
	
	// Built through the class-based constructor with a false flag and no id or path, unlike the
	// logger-based constructor used for traced requests.
	private static ReportingTracer newDisabledTracer(ReportingTracer.RequestType type) {
		return new ReportingTracer(PublishService.class, false, null, type, null);
	}
	
	public LegacyPublishService(IInternalDomainService domainService) {
		super();
		this.domainService = domainService;
	}


	// Turns each BPMN call activity into a base:link placed next to the first dc:title. The
	// namespace key is the calledElement text before its first colon, appended to a fixed
	// namespace prefix; for example, calledElement p42:Start gives key p42. The import element
	// that declares that namespace supplies the link location. The link carries the activity name
	// as its title and the process MIME type. A dc:title element must exist whenever call
	// activities exist, because item(0) of that list is dereferenced.
	@SuppressWarnings("restriction")
	private static void addProcessLinks(Document artifactDOM) {
		NodeList nodeList = PublishServiceUtil.xPathQuery(artifactDOM, "//bpmn20:callActivity");
		NodeList nodeListTitle = PublishServiceUtil.xPathQuery(artifactDOM, "//dc:title");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String source = PublishServiceUtil.getNodeAttributeValue(node, "bpmn20:calledElement");
			source = "http://www.ibm.com/xmlns/Composer/" + source.split(":")[0];
			String title = PublishServiceUtil.getNodeAttributeValue(node, "bpmn20:name");
			String href = PublishServiceUtil.getNodeValue(artifactDOM, "//bpmn20:import[@bpmn20:namespace='" + source + "']/@bpmn20:location");
			Element baseLinkElement = artifactDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:link");
			baseLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(href));
			baseLinkElement.setAttribute("title", title);
			baseLinkElement.setAttribute("type", "application/x-com.ibm.rdm.ba.process+xml");
			nodeListTitle.item(0).getParentNode().appendChild(baseLinkElement);
		}
		
	}

	// Handles POST requests by path, after a CSRFCheck test. A bare /publish is a 200 no-op.
	// /publish/report queues report generation and answers 201 with the task URI in Location;
	// print paths do the same through ArtifactPrinter. /publish/templateLibrary returns the
	// templates that fit the posted resources. Any other path is refused as a forbidden method.
	// Each pattern must match the whole path, so /publish/report/x matches none of the report
	// branches and is refused.
	public void doPost(InternalHttpExecutionContext context, ReportingTracer _tracer) throws Exception {
		final String _source = Tracer.getSource(this, "doPost");
		_tracer.call(_source, new Object[] {context});

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		// Runs before the body is read, so a rejected request starts no report work. The log line
		// records the request line and the CSRF header values.
		if (!CSRFCheck.isCsrfSafe(request)) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(ServerMessages.class).CSRF_Vulnerability_Request_Log,
					new String[] {context.getRequest().getRequestLine().toString(), CSRFCheck.buildHeaderString(request)}));
			throw RRSException.newBadRequestException(RRSNLS.getNLS(ServerMessages.class).CSRF_Vulnerability);
		}
		
		// URLDisector splits the request URI. Only its path is used for dispatch; the lower-case
		// copy is used only by the case-insensitive print pattern.
		URLDisector requestUrl = new URLDisector(request);

		// Get the path and convert entirely to lower case for comparison purposes
		// Note this this is only valid for paths and not suitable for addresses
		String requestPath = requestUrl.getPath();
		String requestPathLowerCase = requestPath.toLowerCase();
		// Built before dispatch for every path, including the no-op and refused ones. The report
		// and print branches pass it on to the command builders.
		PubResourceContext pubResourceContext = new PubResourceContext(this.domainService, context, _tracer);
		// Start time for the processing-time debug lines that each branch writes.
		long requestStart = System.currentTimeMillis();

		if (requestPath.matches(".*/publish")) {
			_tracer.debug("POST with no effect against /publish", new Object[0]);
			response.setStatusCode(200);
		} else if (requestPath.matches(".*/publish/report")) {
			JSONObject reportInfo = null;
			String jsonRequestString = EMPTY_STR;
			
			ReportPostRequest postRequest;
			try {
				// The whole body is read into a string. If the request has no entity, the cast or
				// getEntity fails, and the catch below turns that into a 400 response like any
				// other parsing error.
				jsonRequestString = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest) request).getEntity().getContent());

				_tracer.debug("JSON Request:\n" + jsonRequestString, new Object[0]);
				
				// A blank body is treated as malformed JSON through the same catch.
				if (CharUtil.isNullOrBlank(jsonRequestString)) {
					throw new Exception("Empty input JSON string");
				}
				
				// Convert the parameters for the wizard properties if this is from a PPT report
				if (jsonRequestString.contains("moduleURI")) {
					// A body that mentions moduleURI is a module report request; PrintParameters
					// computes its wizard values. Each replaceFirst renames a parameter by adding
					// an underscore prefix and puts the computed value in front of the existing
					// one. For example, {"name":"moduleURI","value":"abc"} becomes
					// {"name":"_moduleURI","value":"<artifact>abc"}. The patterns expect no
					// whitespace between the name, the comma and the value key; if there is any,
					// the text is left unchanged.
					String parms = "viewContent";
					// Extract the parameters for the wizard properties
					PrintParameters wizardparams = new PrintParameters(pubResourceContext, this.domainService, parms, jsonRequestString);
				
					// Add prefix
					jsonRequestString = jsonRequestString.replaceFirst(":\"projectURI\",\"value\":\"", ":\"_projectURI\",\"value\":\"" + wizardparams.getProjectURI());
					jsonRequestString = jsonRequestString.replaceFirst(":\"moduleURI\",\"value\":\"", ":\"_moduleURI\",\"value\":\"" + wizardparams.getArtifact());
					jsonRequestString = jsonRequestString.replaceFirst(":\"serverURL\",\"value\":\"", ":\"_serverURL\",\"value\":\"" + wizardparams.getServerURI());
					jsonRequestString = jsonRequestString.replaceFirst(":\"viewCacheId\",\"value\":\"", ":\"_viewCacheId\",\"value\":\"" + wizardparams.getViewCacheId());
					// _snapshotId is renamed to _baselineURI and its value is prefixed with the
					// baselines URL and a slash, so snapshot id S1 becomes <baselines URL>/S1.
					jsonRequestString = jsonRequestString.replaceFirst(":\"_snapshotId\",\"value\":\"", ":\"_baselineURI\",\"value\":\"" + Config.getInstance().getJFSBaselinesUrl() + "/");
					
					// The author is filled in only when its value is exactly empty and the current
					// member has a non-blank user name. A supplied author is kept.
					if (jsonRequestString.contains("\"name\":\"author\",\"value\":\"\"")) {
						if (!CharUtil.isNullOrBlank(Member.currentMember().getUserName())) {
							jsonRequestString = jsonRequestString.replaceFirst(":\"author\",\"value\":\"", ":\"author\",\"value\":\"" + Member.currentMember().getUserName());
						}
					}
					
				}
				// authorName gets the same treatment for every report request, not only module
				// requests, because this check sits outside the moduleURI block.
				if (jsonRequestString.contains("\"name\":\"authorName\",\"value\":\"\"")) {
					if (!CharUtil.isNullOrBlank(Member.currentMember().getUserName())) {
						jsonRequestString = jsonRequestString.replaceFirst(":\"authorName\",\"value\":\"", ":\"authorName\",\"value\":\"" + Member.currentMember().getUserName());
					}
				}
				
				_tracer.debug("Parsing JSON", new Object[] {jsonRequestString});

				// Parsing happens after all rewrites, so reportInfo and the jsonRequestString
				// passed to the command builder carry the same substituted values.
				reportInfo = JSONObject.parse(new StringReader(jsonRequestString));
				postRequest = null;
			} catch (Exception e) {
				// The error message embeds the JSON text as far as it had been rewritten when the
				// failure occurred. The client gets 400 and nothing further runs.
				String msg = NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_MalformedJSONRequest, jsonRequestString);
				PublishService.logger.error("POST request: " + e.getMessage());
				_tracer.traceError();
				
				badRequest(request, response, msg);
				return;
			}

			try {
				_tracer.debug("Generating the report command", new Object[0]);
				postRequest = PublishRPEReports.getGenerateReportCommand(this.domainService, pubResourceContext, context, reportInfo, jsonRequestString, _tracer);
			} catch (OperationCanceledException e) {
				// A cancelled command build closes the tracer call and returns without writing any
				// status or body here.
				_tracer.debug("Operation cancelled", new Object[] {e.getMessage()});
				_tracer.endCall(_source);
				return;
			}

			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);
			
			// Only the first Report-Priority header is checked, and only the exact value 1 raises
			// priority. doGetPrintReport sends 0 on its internal requests.
			if (request.getHeaders("Report-Priority").length > 0
					&& request.getHeaders("Report-Priority")[0].getValue().equals("1"))
			{
				_tracer.debug("Report priority set to high by request", new Object[0]);
				postRequest.setHighPrioriry();
			}

			// runCommandAsync returns a handle at once, and its task URI is what clients poll.
			// Existing Location headers are removed first, so exactly one Location header points
			// at that task.
			IAsyncRRSCommandResult status = commandRunner.runCommandAsync(postRequest);
			
			context.getResponse().removeHeaders("Location");
			
			context.getResponse().addHeader("Location", status.getTaskUri());
			_tracer.debug("Report request tracker ", new Object[] {status.getTaskUri()});

			// Answers 201 with a localized message that carries the report number assigned to the
			// command.
			PublishServiceUtil.setResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ReportRequestSuccessful, Integer.valueOf(postRequest.getReportNumber())), 201);
			_tracer.debug("Report request processed on " + (System.currentTimeMillis() - requestStart) + " ms", new Object[0]);

		} else if (requestPathLowerCase.matches(".*\\/publish/print.*")) {
			// Matched on the lower-case path, so publish/print in any case followed by anything is
			// accepted here. The GET print pattern is narrower.
			ArtifactPrinter printer = new ArtifactPrinter(_tracer);
			PrintParameters params = new PrintParameters(pubResourceContext, this.domainService);

			// print returns the URI of the task that tracks the print request; the Location
			// handling is the same as in the report branch.
			String taskUri = printer.print(params);

			context.getResponse().removeHeaders("Location");

			context.getResponse().addHeader("Location", taskUri);
			_tracer.debug("Print request can be tracked " + taskUri, new Object[0]);

			PublishServiceUtil.setResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ReportRequestSuccessful, Integer.valueOf(params.getReportCommand().getReportNumber())), 201);
			_tracer.debug("Print request processed on " + (System.currentTimeMillis() - requestStart) + " ms", new Object[0]);

		} else if (requestPath.matches(".*/publish/templateLibrary$")) {
			// The templateLibrary POST body lists resource URLs, and the returned templates are
			// filtered by the artifact types of those resources.
			findReportTemplatesForResources(context, "templateLibrary", _tracer);
		}

		else {
			// The tracer call is closed before throwing, because the exception skips the final
			// endCall below.
			_tracer.endCall(_source);
			throw RRSException.newMethodForbiddenException("");
		}
		_tracer.endCall(_source);
	}



	// Deletes a stored report. DELETE on /publish/report/<name> removes <name> from the template
	// storage area and, on success, from the recent reports feed. A bare /publish answers 200
	// without effect, and other paths are refused. A storage failure reported as RRSException
	// becomes the response status with an error body; other exceptions propagate to the caller.
	public void doDelete(InternalHttpExecutionContext context, ReportingTracer _tracer) throws Exception {
		final String _source = Tracer.getSource(this, "doDelete");
		_tracer.call(_source, new Object[] {context});
		
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		URLDisector requestUrl = new URLDisector(request);

		// Get the path and convert entirely to lower case for comparison purposes
		// Note this this is only valid for paths and not suitable for addresses
		String requestPath = requestUrl.getPath();
		String requestPathLowerCase = requestPath.toLowerCase();

		// Handle deletion of reports
		// These are identified by DELETE <baseurl>/report/<segment>
		if (requestPath.matches(".*/publish")) {
			_tracer.debug("DELETE with no effect against /publish", new Object[0]);
			response.setStatusCode(200);
		} else if (requestPathLowerCase.matches(".*/publish/report/.*")) {
			// Get the slug
			String name = PublishServiceUtil.getSlug(request.getRequestLine().getUri());

			// Remove any parameters
			int parametersIndex = name.lastIndexOf('?');
			// The slug comes from the request-line URI, which still holds any query string, so the
			// text after the last '?' is cut: report/abc.pdf?x=1 gives abc.pdf. The report path is
			// matched in lower case, but the slug keeps its case.
			if (parametersIndex != -1) {
				name = name.substring(0, parametersIndex);
			}

			// Construct the URL to delete
			String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getStorageName() + "/" + name;

			// Careful here if future return values are added
			int responseCode;
			// The target lives in the same storage area as the templates (TemplateLocation).
			// setIfMatches("*") lets the deletion go ahead whatever revision is stored.
			// responseCode is 200 only when execute returns without an RRSException.
			try {
				_tracer.debug("Deleting", new Object[] {url});
				IStorageService.DELETE.create(context.getOauthStorageParams().setURI(url).setIfMatches("*")).execute();
				responseCode = 200;
			} catch (RRSException e) {
				_tracer.warn("Delete exception", new Object[] {e.getMessage()});
				responseCode = e.getErrorCode();
			}
			
			// The status is set before the feed update, so a failed feed removal only logs a
			// warning and the response is still 200.
			response.setStatusCode(responseCode);
				
			if (responseCode == 200) {
				_tracer.debug("Removing from the feed", new Object[0]);
				// The feed entry is looked up by the full request URI, not by the slug.
				boolean isReportRemovedFromFeed = ReportsRecentFeedsWorker.INSTANCE.removeReportFromRecentReportFeed(request.getRequestLine().getUri());
				if (!isReportRemovedFromFeed) {
					_tracer.warn(String.format("Unable to remove report '%s' from reports feed", name));
				}
			} else {
				// RestService.setError writes an error body containing the storage status and the
				// report name.
				RestService.setError(response, responseCode, NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Feed_UnableDeleteReport, name));
			}

		} else {
			// Any other DELETE path is refused as a forbidden method.
			throw RRSException.newMethodForbiddenException("");
		}

		_tracer.endCall(_source);
	}

	// Percent-encodes a file name for a quoted Content-Disposition filename. ASCII characters pass
	// unchanged, except that every dot but the last becomes %2E, so only the extension dot
	// remains. Each non-ASCII character is replaced by its UTF-8 bytes in lower-case hex. Example:
	// Rapport été.v2.pdf becomes Rapport %c3%a9t%c3%a9%2Ev2.pdf. Spaces, quotes and semicolons are
	// not encoded; doGet replaces ';' separately for one agent.
	private static String escapeString(String file) // URL Escaping
	{
		StringBuffer res = new StringBuffer();
		char[] chArr = file.toCharArray();
		for (int j = 0; j < chArr.length; j++) {
			if (chArr[j] < 128) {
				if (chArr[j] == '.' && j != file.lastIndexOf(".")) {
					res.append("%2E");
				} else {
					res.append(chArr[j]);
				}
			} else {
				try {
					byte[] byteArr = file.substring(j, j + 1).getBytes("UTF8");
					for (int i = 0; i < byteArr.length; i++) {
						res.append("%").append(Integer.toHexString(byteArr[i] & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
					PublishService.logger.warn(e.getMessage(), e);
				}
			}
		}
		return res.toString();
	}

	// Serves GET requests by path: status and version pages, initialize, template library and
	// stored reports, report downloads, print reports, views, and the resource family (resources,
	// comments, modules, link types and the other listed kinds) that produces ds:dataSource XML.
	// The PubResourceContext is built first, and failures while building it become 404 or 400
	// responses. Resource requests are validated and then answered inline or, when Config allows
	// async ETL and the query mentions async, handed to a scheduled task that answers 202.
	public void doGet(InternalHttpExecutionContext context, final ReportingTracer _tracer) throws Exception {
		final String _source = Tracer.getSource(this, "doGet"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { context });

		final long start = System.currentTimeMillis();
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		// Check if the request does not explicitly defined the Accept value
		if (request.getHeaders("Accept") != null //$NON-NLS-1$
				&& request.getHeaders("Accept").length == 0) { //$NON-NLS-1$
			// If so, accept anything
			request.addHeader("Accept", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		//Fetch config property for allowAsyncModeForETL
		boolean allowAsyncMode = Config.getInstance().allowAsyncModeForETL();
		// Set only by the async branches. The finally block uses it to decide whether this thread
		// or the task disposes the context.
		boolean isAsyncMode = false;

		PubResourceContext pubResourceContext = null;
		try {
			// Built outside the try/finally below, so there is nothing to dispose when building
			// fails. Not-found and bad-configuration both answer 404 with different messages; a
			// transport BadRequestException answers 400.
			pubResourceContext = new PubResourceContext(domainService, context, _tracer);
		} catch (NotFoundException notFound) {
			PublishService.logger.error(notFound.getMessage());

			notFound(request, response,
					RRSNLS.getNLS(PublishMessages.class).RRDG_SpecifiedArtifactNotFound);
			_tracer.endCall(_source);
			return;
		} catch (BadConfigurationException badConfig) {
			PublishService.logger.error(badConfig.getMessage());
			notFound(request, response,
					RRSNLS.getNLS(PublishMessages.class).RRDG_Bad_Configuration);
			_tracer.endCall(_source);
			return;
		} catch (BadRequestException bad) {
			PublishService.logger.error(bad.getMessage());
			badRequest(request, response,
					RRSNLS.getNLS(PublishMessages.class).RRDG_Configuration_Conflict);
			_tracer.endCall(_source);
			return;
		}

		RequestScope requestScope = pubResourceContext.getRequestScope();
		RequestFilters requestFilters = pubResourceContext.getRequestFilters();
		// Pager for this request. runPublish builds its own DataPager from the same context when
		// it runs.
		DataPager pager = new DataPager(pubResourceContext);

		try {
			URLDisector requestUrl = new URLDisector(request);

			String requestPath = requestUrl.getPath();
			String requestPathLowerCase = requestPath.toLowerCase();
			String requestQuery = requestUrl.getQuery();
			String requestFields = ""; //$NON-NLS-1$

			// In ETL mode, a /publish/resources request with links enabled that is not about
			// deleted data and not marked server-generated empties the shared links map for the
			// default token. The flag raised here reaches runPublish as buildBundleDescribes,
			// which then rebuilds the links cache for all-resources requests. Requests the pager
			// marks as server-generated skip the purge and keep the cache.
			boolean linksCacheNeedsInitialization = false;
			if(pubResourceContext.isEtlMode()) {
				SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap("http://DEFAULT.GC", SelfAwareLinksMap.class); //$NON-NLS-1$
				if(requestPathLowerCase.contains("/publish/resources") && !pubResourceContext.isNoLinksMode() && !pager.isServerGeneratedRequest() && !pager.requestIsAboutDeletedData()){ //$NON-NLS-1$
					PublishService.logger.info("Purging links cache for token http://DEFAULT.GC"); //$NON-NLS-1$
					linksMap.purge();
					linksCacheNeedsInitialization = true;
				}
			}

			_tracer.debug("Request path: " + requestPath + 
					"\t query: " + requestQuery + //$NON-NLS-1$
					"\t fields: " + requestFields, new Object[0]); //$NON-NLS-1$

			// check context and branch
			if (requestPath.matches(".*/publish")) { //$NON-NLS-1$
				// status page TBD
				response.setStatusCode(200);
			} else if (requestPathLowerCase.matches(".*/publish/version.*")) { //$NON-NLS-1$
				// version information in a "ds:dataSource" root element
				Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);

				// Answers with an empty ds:dataSource root decorated with version information,
				// then returns at once.
				Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");//$NON-NLS-1$ //$NON-NLS-2$
				dataSourceElement.setPrefix("ds"); //$NON-NLS-1$
				PublishServiceUtil.decorateVersion(dataSourceElement);
				dataSourceDOM.appendChild(dataSourceElement);

				PublishServiceUtil.setResponse(response, dataSourceDOM);
				_tracer.endCall(_source);
				return;
			} else if (requestPath.matches(".*/publish/initialize$")) { //$NON-NLS-1$
				// Metadata requests to initialize and to the template library do nothing and keep
				// the default status.
				if (!requestScope.isMetadataRequest()) {
					doInitialize(context, _tracer);
				}
			} else if (requestPath.matches(".*/publish/templateLibrary$")) { //$NON-NLS-1$
				if (!requestScope.isMetadataRequest()) {
					doGetResourceInternal(context, "templateLibrary", _tracer); //$NON-NLS-1$
				}
			} else if (requestPath.matches(".*/publish/templateLibrary/.*")) { //$NON-NLS-1$
				if (!requestScope.isMetadataRequest()) {
					// The last path segment is passed only for tracing; doGetResourceInternal
					// takes the stored item's name from the request URI itself.
					doGetResourceInternal(context, requestPath.replaceAll(".*/", ""), _tracer); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (requestPathLowerCase.matches(".*/publish/schema/.*")) {//$NON-NLS-1$
				// Schema paths are answered from PubSchemas' static schemas, matched on the
				// lower-case path.
				PubSchemas.getStaticSchema(pubResourceContext, requestPathLowerCase);
			} else if (requestPathLowerCase.matches(".*\\/publish/print/(collection|module|requirement)")) { //$NON-NLS-1$
				// Only the collection, module and requirement print paths reach the deprecated
				// print implementation.
				doGetPrintReport(pubResourceContext);
			} 
			else if (requestPath.matches(".*/publish/cleanupOldTempReports")) { //$NON-NLS-1$
				PublishService.logger.info("Request to cleanup old reports received"); //$NON-NLS-1$
				// Only users who pass RepositoryRoleCheck's administrator check for reporting may
				// start the cleanup. Others get 403, in whichever body format respond chooses.
				if(!RepositoryRoleCheck.INSTANCE.isJazzAdminOrJazzProjectAdmin( 
						"reporting", //$NON-NLS-1$
						RRSNLS.getNLS(ServerMessages.class).AuditAdminCleanupOldReports)){
					_tracer.warn("User has no access to cleanup reports"); //$NON-NLS-1$
					forbidden(request, response, "Must be JazzAdmin to access this context"); //$NON-NLS-1$
					_tracer.endCall(_source);
					return;
				}
				try {
					// The cleanup is scheduled to run one second later, so the 200 response only
					// confirms that it was scheduled. A scheduling error answers 500 with its
					// message.
					Task cleanupTask = new ReportsRecentFeedsWorker();
					cleanupTask.schedule(1, TimeUnit.SECONDS);

					OK(request, response, "Old reports cleanup started. Please check the log."); //$NON-NLS-1$
				}
				catch(Exception e) {
					PublishServiceUtil.setResponse(response, "Error: " + e.getMessage(), 500); //$NON-NLS-1$
				}
			}
			else if (requestPath.matches(".*/publish/report")) {
				// reportURL is required. Its last path segment plus .json names the stored
				// parameter file.
				String reportURL = requestUrl.getFirstValue("reportURL", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (reportURL.equalsIgnoreCase("")) { //$NON-NLS-1$
					PublishService.logger.error("Missing report URL");//$NON-NLS-1$
					badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingReportURL);
					_tracer.endCall(_source);
					return;
				} else {
					// The Request-URI header is replaced with the report URL plus .json before
					// doGetResourceInternal runs. That method takes its storage name from
					// RequestUtils.getRequestURI, not from its uri argument.
					request.removeHeaders("Request-URI"); //$NON-NLS-1$
					request.addHeader("Request-URI", reportURL + ".json"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				doGetResourceInternal(context, reportURL.replaceAll(".*/", "") + ".json", _tracer); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The entity written by doGetResourceInternal is consumed into a string and
				// written back through setResponse, which rewrites the body in that helper's
				// format.
				String reportInfo = EntityUtils.toString(response.getEntity());
				PublishServiceUtil.setResponse(response, reportInfo);
			} else if (requestPath.matches(".*/publish/report/reportsFeed$")) { //$NON-NLS-1$
				// Reached before the generic /publish/report/.* branch below, which would also
				// match this path.
				doGetResourceInternal(context, "reportsFeed", _tracer); //$NON-NLS-1$
			} 
			else if (requestPath.matches(".*/publish/report/.*")) { //$NON-NLS-1$
				// Report download. If a recent-reports feed item exists for the path, it must
				// belong to a project the user can access; an item with no project URL is allowed.
				// Without a feed item the request is forwarded to storage, and no
				// Content-Disposition is added because isUserProjMember stays false. If the feed
				// item's project is not accessible to the user, the answer is 401 with an HTML
				// message.
				String reportName = requestPath.replaceAll(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// The feed lookup uses the path without any query string.
				RecentReportsFeedItem reportItem = ReportsRecentFeedsWorker.INSTANCE.getReportFeedItemFromURL(requestPath); 
				boolean reportFound = false;
				boolean isUserProjMember = false;

				//Check the user has access to the supplied project URL
				if(reportItem != null) {
					//Don't take any chances if the projectURL wasn't populated in the report feed. Consider
					//validation status true
					if(!CharUtil.isNullOrBlank(reportItem.getProjectURL())) {
						IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
						List<IJAFProjectArea> projects = projectAreaService.getAllAccessibleProjectAreasForCurrentUser();
						for(IJAFProjectArea project : projects) {
							if(project.getUrl().equals(reportItem.getProjectURL())) {
								isUserProjMember = true;
								break;
							}
						} 
					} else {
						isUserProjMember = true;
					}
				} else  { //In case the report item value is null
					doGetResourceInternal(context, reportName, _tracer); //forward request
				}

				if(isUserProjMember) {
					// The feed item's stored report name replaces the path segment, and the file
					// path it records is served directly when the file can be read.
					if(reportItem != null) {
						reportName = reportItem.getReportName();
						String filePath = reportItem.getReportFilePath();
						reportFound = getReportFromFile(context, filePath, reportItem.getContentType());
					}		

					if(reportFound) {
						//Cleanup the file
						if(Config.getInstance().shouldDeleteTempReportsAfterRetrieval()) {
							// The file is deleted only after a successful read and only when
							// Config enables it. A failed delete is only logged.
							String filePath = reportItem.getReportFilePath();
							if(!CharUtil.isNullOrBlank(filePath)) {
								try {
									File f = new File(filePath);
									if(f.delete()) PublishService.logger.info(filePath + " retrieved and cleaned up"); //$NON-NLS-1$
								}
								catch(Exception io) {
									_tracer.warn(io.getMessage());
								}
							}
						}
					} else {
						// Falls back to storage when the temp file was missing or could not be
						// read.
						doGetResourceInternal(context, reportName, _tracer); //forward request
					}

					// decode the report name for proper display in case of foreign/special characters
					Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent"); //$NON-NLS-1$
					// Content-Disposition depends on the User-Agent. Agents containing "Firefox"
					// or "Chrome" get the filename* form with the name exactly as stored; this
					// test comes first because those Chrome agent strings also contain "Safari".
					// Safari agents get the decoded name with its UTF-8 bytes passed as ISO-8859-1
					// characters. Any other client gets the decoded name encoded by escapeString,
					// with ';' also escaped for "MSIE 8.0".
					if (userAgentHeader != null && 
							(userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))){ //$NON-NLS-1$ //$NON-NLS-2$
						context.getResponse().addHeader("Content-Disposition",  "attachment; filename*=UTF-8''" + reportName); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else {
						if (userAgentHeader != null && userAgentHeader.getValue().contains("Safari")){//$NON-NLS-1$
							reportName = PublishRPEReportsUtils.decodeReportName(reportName);
							// Names longer than 255 characters are cut to their first 254.
							if(reportName.length() > 255) {
								reportName = reportName.substring(0, 254);
							}
							// Each UTF-8 byte becomes one ISO-8859-1 character, so the header
							// carries the raw UTF-8 sequence; é travels as two characters.
							byte[] str2 = reportName.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
							String nEncoded = new String(str2,"ISO-8859-1"); //$NON-NLS-1$

							context.getResponse().addHeader("Content-Disposition",  "attachment; filename=\"" + nEncoded + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						else {
							reportName = PublishRPEReportsUtils.decodeReportName(reportName);
							if(reportName.length() > 255) {
								reportName = reportName.substring(0, 254);
							}
							try {
								String reportNameEncoded = escapeString(reportName);
								if (userAgentHeader != null && userAgentHeader.getValue().contains("MSIE 8.0")) {//$NON-NLS-1$
									// IE 8: escape ';' in the file name
									reportNameEncoded = reportNameEncoded.replaceAll(";", "%3B");//$NON-NLS-1$//$NON-NLS-2$
								}
								context.getResponse().addHeader(
										"Content-Disposition",  //$NON-NLS-1$
										"attachment; filename=\"" + reportNameEncoded + "\""); //$NON-NLS-1$ //$NON-NLS-2$
							} catch(Exception e) {
								PublishService.logger.warn(e.getMessage(), e);
							}
						}
						_tracer.debug("Report name: " + reportName, new Object[0]); //$NON-NLS-1$
					}
				} else if (reportItem != null) {
					// The report exists but belongs to a project the user cannot access: the
					// answer is 401 with an HTML body built by ResponseBuilder.
					ResponseBuilder builder = new ResponseBuilder();                
					response.setStatusCode(401);
					builder.addToResponse(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Unauthorized_Report_Access_Message, ""));//$NON-NLS-1$
					PublishServiceUtil.writeResponse(response, builder.closeResponse());
				}
			} else if (requestPathLowerCase.matches(".*\\/publish/views")) { //$NON-NLS-1$
				// A metadata request returns the dynamic schema for views. Otherwise the
				// parameters are validated before the view is printed.
				if (requestScope.isMetadataRequest()) {
					PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
					_tracer.endCall(_source);
					return;
				}

				if (!requestFilters.requestParamsAreValid()) {
					badRequest(request, response,
							RRSNLS.getNLS(PublishMessages.class).RRDG_Request_IncorrectQueryParam);
					_tracer.endCall(_source);
					return;
				}

				PubPrintView view = new PubPrintView(domainService, pubResourceContext);
				view.execute();
			} else if (requestPathLowerCase.matches(".*\\/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids|coverpage)\\/\\*") ||
					(requestPathLowerCase.matches(".*/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids|coverpage)") && requestUrl.getQuery() != null)) { //$NON-NLS-1$ //$NON-NLS-2$
				if (requestScope.isMetadataRequest()) {
					PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase.replaceFirst("\\/\\*", "")); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// strip the trailing '/*' from the decoded request URI
					if (requestPathLowerCase.matches(".*\\/publish\\/.*\\/\\*")) { //$NON-NLS-1$
						String uri = URLDecoder.decode(request.getRequestLine().getUri(), CharSet.Utf8.getJavaNioCanonicalForm());
						requestUrl = new URLDisector( 
								uri.replaceFirst("\\/\\*", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}

					if (!requestFilters.requestParamsAreValid()) {
						badRequest(request, response,
								RRSNLS.getNLS(PublishMessages.class).RRDG_Request_IncorrectQueryParam);
						_tracer.endCall(_source);
						return;
					}

					try {
						// checkForParamsCompatibility throws the fronting-server
						// BadRequestException, which is a different type from the transport one
						// caught when the context was built.
						requestFilters.checkForParamsCompatibility();
					} catch (com.ibm.rdm.fronting.server.exception.BadRequestException e) {
						badRequest(request, response,
								RRSNLS.getNLS(PublishMessages.class).RRDG_IncompatibleRequestParams);
						_tracer.endCall(_source);
						return;
					}

					// Cover page mode answers with the cover page document directly; the finally
					// block still disposes the context.
					if (pubResourceContext.isCoverPageMode()) {
						Document coverPageDOM = PublishServiceUtil.getCoverPageInformation(requestScope);
						PublishServiceUtil.setResponse(response, coverPageDOM);
						return;
					}

					String className = requestUrl.getClassName();
					String[] typeURIs = requestFilters.getTypeFilters();
					// A null list means no filter named resources, so the scope decides below. An
					// empty array means the filters matched nothing, and the answer is an empty
					// dataSource with totalCount 0.
					String[] uriValueList = requestFilters.applyFiltersToGetResourcesFromScope();
					if (uriValueList != null && uriValueList.length == 0) {
						setEmptyResponse(response, 0);
						_tracer.endCall(_source);
						return;
					}

					boolean useGenericApproach = false;
					// Without explicit resources, /publish/resources switches the context to all
					// resources, while comments, revisions and reviews require a filter and fail
					// with 400.
					if (uriValueList == null) {
						if (requestPathLowerCase.contains("/publish/resources")) { //$NON-NLS-1$
							pubResourceContext.setAllResources(true);
						} else if (requestPathLowerCase.contains("/publish/comments")) { //$NON-NLS-1$
							throw RRSException.newBadRequestException(
									RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
						} else if (requestPathLowerCase.contains("/publish/revisions")) { //$NON-NLS-1$
							throw RRSException.newBadRequestException(
									RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
						} else if (requestPathLowerCase.contains("/publish/reviews")) { //$NON-NLS-1$
							throw RRSException.newBadRequestException(
									RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
						}

						// use the generic approach for everything except reqproids and linktypes
						if (!(requestPathLowerCase.contains("/publish/reqproids") || //$NON-NLS-1$
								requestPathLowerCase.contains("/publish/linktypes"))) { //$NON-NLS-1$
							// This flag reaches runPublish as shouldGetViaChangeLog. For
							// project-scoped non-ETL requests it selects getURItoAllResources
							// instead of the paged modified-date query.
							useGenericApproach = true;
						}
					}
					// Comments are built into one document; a page size is ignored with a warning.
					if (requestPathLowerCase.contains("/publish/comments")){//$NON-NLS-1$
						if(pager.isPagingEnabled()){
							_tracer.warn("Paging not supported for commenting; ignoring page size..."); //$NON-NLS-1$
						}
						Document publishResult = pubResourceContext.buildResourceComments(requestUrl);
						PublishServiceUtil.setResponse(response, publishResult);
					} else if(requestPathLowerCase.contains("/publish/linktypes")){ //$NON-NLS-1$
						// The ETL summary is logged before link types are built, whether inline or
						// in an async task.
						logSummaryIfNewETLRequestIdentified(pubResourceContext, pager);

						// Async is chosen only when Config allows it and the raw query string
						// contains async anywhere, so a parameter value containing that text also
						// counts.
						if (allowAsyncMode && requestQuery != null && requestQuery.contains("async")) { //$NON-NLS-1$
							isAsyncMode = true;
							buildLinkTypesAsync(context, _tracer, requestUrl, pubResourceContext, pager);
						} else {
							Document publishResult = buildLinkTypes(pubResourceContext, pager);
							PublishServiceUtil.setResponse(response, publishResult);
						}
					} else if(requestPathLowerCase.contains("/publish/reqproids")){ //$NON-NLS-1$
						PublishServiceUtil.setResponse(response, new PubReqProMappings(pager, 
								new URLDisector(request)).buildReqProMappings(pubResourceContext));
					} else {
						// Same async rule as for link types. The async branch answers 202, and
						// runPublish later fills the task's document.
						if (allowAsyncMode && requestQuery != null && requestQuery.contains("async")){ //$NON-NLS-1$
							isAsyncMode = true;
							runPublishAsync(context, _tracer, pubResourceContext, requestUrl, requestPathLowerCase, linksCacheNeedsInitialization, className, typeURIs, uriValueList, useGenericApproach);
						}
						else {
							Document publishResult = runPublish(context, _tracer, pubResourceContext, requestUrl, requestPathLowerCase, linksCacheNeedsInitialization, className, typeURIs, uriValueList, useGenericApproach);
							PublishServiceUtil.setResponse(response, publishResult);
						}
					}
				}
			} else{
				// Unknown paths answer 400 with the request path as the reason.
				badRequest(request, response, requestPath);
			}

			if (requestFields.compareTo("") != 0 //$NON-NLS-1$
					&& response.getStatusLine().getStatusCode() == 200) {
				// perform XPATH query for 'field='
				PublishServiceUtil.setResponse(response, getXPathQuery(pubResourceContext, requestFields));
			}
		} finally {
			// The async branches hand the context to a scheduled task that disposes it when it
			// finishes. Disposing it here as well would release resources the task still uses.
			// isAsyncMode is set only when a request takes an async branch, so every other request
			// is disposed here even when async mode is allowed by configuration.
			if(!isAsyncMode) pubResourceContext.disposeAll();
		}

		_tracer.debug("Ouput generated in " + (System.currentTimeMillis() - start) + " ms", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
		_tracer.endCall(_source);
	}

	// Schedules buildLinkTypes as an ETLTask and answers 202 with the task's monitoring URI in
	// Location. The task stores the built document with setDocument and returns a 200 status, or a
	// 500 status carrying the exception message. Either way it disposes the context in its finally
	// block, which is why doGet skips disposal once isAsyncMode is set. The pager is shared with
	// the task.
	private void buildLinkTypesAsync(final InternalHttpExecutionContext context, final Tracer _tracer, final URLDisector requestUrl,
			final PubResourceContext pubResourceContext, final DataPager pager) {
		Task doGetTask = new ETLTask(requestUrl) {
			@Override
			protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
				try {
					Document publishResult = LegacyPublishService.buildLinkTypes(pubResourceContext, pager);
					setDocument(publishResult);
				} catch (Exception ex) {
					_tracer.traceError();
					RDMStatus error = new RDMStatus(500, "Error while building response: " + ex.getMessage(), //$NON-NLS-1$ 
							"Async Publish task"); //$NON-NLS-1$
					return error;
				} finally {
					pubResourceContext.disposeAll();
				}
				RDMStatus status = new RDMStatus(200, "Async publish service complete", "Async Publish task"); //$NON-NLS-1$ //$NON-NLS-2$
				return status;
			}
		};

		// The task is scheduled before its monitoring URI is read for the Location header.
		doGetTask.schedule();
		HttpResponse response = context.getResponse();
		response.setStatusCode(202);
		response.setHeader("Location", doGetTask.getMonitoringURI().toString()); //$NON-NLS-1$
	}

	// Builds a minimal HTML page: each message is followed by <br/>, and closeResponse appends the
	// closing tags and returns the text. Messages added after closing are ignored. The class is
	// not static, so each instance belongs to a LegacyPublishService.
	public class ResponseBuilder {                
		StringBuffer response = new StringBuffer("<html><body>"); //$NON-NLS-1$
		private boolean closed;                
		public  void addToResponse(String message) {
			if (!closed) {      
				response.append(message);
				response.append("<br/>"); //$NON-NLS-1$

			}
		}                

		public String closeResponse() {
			response.append("</body></html>"); //$NON-NLS-1$
			closed = true;
			return response.toString();
		}		
	}

	// Logs the filtering and links cache settings only when the pager reports a request that is
	// neither server-generated nor scoped by the user; the log text calls that a new ETL request.
	// Other pages log nothing.
	private void logSummaryIfNewETLRequestIdentified(PubResourceContext pubResourceContext, DataPager pager) {
		if(!pager.isServerGeneratedRequest() && !pager.isScopeDeterminedByUser()){
			PublishService.logger.info("NEW ETL request detected");
			PublishService.logger.info("\tFiltering failed describes: " + Config.getInstance().filterOutArtifactsWithDescribeFailure());
			PublishService.logger.info("\tFiltering bindings from bad modules: " + Config.getInstance().filterOutBindingsWithInvalidModule());
			
			boolean shouldBuildLinksCache = pubResourceContext.shouldBuildLinksCache();
			PublishService.logger.info("\tUsing links cache: " + shouldBuildLinksCache);
			if(shouldBuildLinksCache) {
				PublishService.logger.info("\tUsing new builder: " + Config.getInstance().useNewLinksCacheBuilder());
			}
		}
	}

	/**
	 * Runs the publish as a background task and answers 202 with the task's monitoring URI
	 * in the Location header.
	 * @param context
	 * @param _tracer
	 * @param pubResourceContext
	 * @param requestUrl
	 * @param requestPathLowerCase
	 * @param linksCacheNeedsInitialization
	 * @param className 
	 * @param typeURIs 
	 * @param uriValueList 
	 * @param useGenericApproach 
	 */
	private Document runPublishAsync(final InternalHttpExecutionContext context, final ReportingTracer _tracer,
			final PubResourceContext pubResourceContext, final URLDisector requestUrl, final String requestPathLowerCase, final boolean linksCacheNeedsInitialization,
			final String className, final String[] typeURIs, final String[] uriValueList, final boolean useGenericApproach) {
		// The task captures the same context and arguments and calls runPublish later on a task
		// thread. The caller must not dispose pubResourceContext: the task's finally block does so
		// after runPublish finishes or fails, and doGet skips disposal because isAsyncMode is set.
		// The document reaches the task through setDocument; this method always returns null.
		final Task doGetTask = new ETLTask(requestUrl) {
			
			@Override
			protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
				try {
					setDocument(LegacyPublishService.this.runPublish(context, _tracer, pubResourceContext, requestUrl, requestPathLowerCase, linksCacheNeedsInitialization, className, typeURIs, uriValueList, useGenericApproach ));
				} catch (Exception ex) {
					_tracer.traceError();
					return new RDMStatus(500, "Error while building response: "+ex.getMessage(), "Async Publish task");
				} finally {
					// release resources held by the publish context
					pubResourceContext.disposeAll();
				}
				return new RDMStatus(200, "Async publish service complete", "Async Publish task"); //$NON-NLS-1$
			}
		};
		doGetTask.schedule();
		HttpResponse response = context.getResponse();
		// 202 Accepted, with Location set to the monitoring URI that clients poll for the task
		// result.
		response.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
		response.setHeader("Location", doGetTask.getMonitoringURI().toString()); //$NON-NLS-1$
		return null;
	}

	// Builds the ds:dataSource document for a resource request. The arguments come from doGet:
	// buildBundleDescribes is linksCacheNeedsInitialization, pubResourceType the class name,
	// requestURIs the type filters, pResourceList the filtered ids (null when the scope decides),
	// and shouldGetViaChangeLog the generic-approach flag. Ids are paged or queried, bulk
	// described, loaded, enriched with derived links when needed, and transformed one by one. A
	// resource that fails is logged and skipped; the request fails only when nothing succeeded.
	protected Document runPublish(InternalHttpExecutionContext context, ReportingTracer tracer, PubResourceContext pubResourceContext, URLDisector disector, final String lowercasePath, boolean buildBundleDescribes, String pubResourceType, final String[] requestURIs, String[] pResourceList, boolean shouldGetViaChangeLog) throws IOException, InstantiationException, IllegalAccessException,
			BadConfigurationException, Exception, ParserConfigurationException {
		final String processStr = "Process request";
		tracer.logStart(1, processStr);
		
		String sMethod = Tracer.getSource(this, "runPublish");
		tracer.call(sMethod, context);
		long t1 = System.currentTimeMillis();

		DataPager dataPager = new DataPager(pubResourceContext);
		RequestScope scope = pubResourceContext.getRequestScope();
		
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		boolean hasErrors = false;
		int artifactCount = 0;

		// pResourceList is replaced by what the pager returns for it. A null result means there
		// are no explicit ids, and the scope queries below supply them.
		pResourceList = dataPager.getPagedUriList(pResourceList);

		Document document = PublishServiceUtil.loadDOMInputStream(null);
		Element element = document.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
		element.setPrefix("ds");

		PublishServiceUtil.decorateVersion(element);

		// The links cache is rebuilt only for all-resources requests whose cache doGet purged, and
		// only when the context wants a cache. Links are harvested before describing so that later
		// steps can read them from the cache.
		if (pubResourceContext.isAllResources() && buildBundleDescribes && pubResourceContext.shouldBuildLinksCache()) {
			final String str = "Building the links cache";
			tracer.logStart(2, str);
			pubResourceContext.getLinkResults("http://DEFAULT.GC"); // harvest
																	// links
																	// first
			tracer.logStop(str);
		}

		/*
		 * (1) building use case ##1: no artifact URIs provided It is possible
		 * that the user did not provide any artifact URIs. We will get those
		 * URIs for him according to the request scoping (e.g. return everything
		 * across all projects, everything for a specific project, etc.)
		 */
		if (pResourceList == null) {
			
			// One instant serves both as the upper bound of the modified-date window (almostNow,
			// in RFC 3339 form) and as the point the indexer must reach before querying, so the
			// query window ends where the indexer wait ends.
			long halfSecondsAgoMilli = System.currentTimeMillis();
			String almostNow = DateUtils.formatTimeRFC3339(new Date(halfSecondsAgoMilli));

			// For requests not about deleted data: a known project is queried only when the
			// context should return its data and the modifications cache does not rule out
			// changes. The query is the ETL paged query in ETL mode, getURItoAllResources for the
			// generic approach, and the paged modified-date query otherwise. A project the context
			// excludes leaves the list null, so no resources are emitted.
			if (!dataPager.requestIsAboutDeletedData()) {
				if (scope.isProjectKnown()) {
					if (pubResourceContext.shouldReturnDataForProject(scope.getProjectURL())) {
						if(shouldIQueryForModifiedData(pubResourceContext, dataPager)) {
							pubResourceContext.waitForIndexer(tracer, new Timestamp(halfSecondsAgoMilli));
							String query = null;
							if (pubResourceContext.isEtlMode()) {
								tracer.debug(new StringBuilder("ETL Query runs up to ").append(almostNow).append(" for ")
										.append(pubResourceContext.getRequestScope().getRequest().getRequestLine().getUri()).toString());
								query = getPagedETLResourcesSparqlQuery(pubResourceContext, almostNow);
							} else {
								if (shouldGetViaChangeLog) {
									query = getURItoAllResources(pubResourceContext, disector.getResourceName().toLowerCase(), requestURIs);
								} else {
									tracer.debug(new StringBuilder("Query runs up to ").append(almostNow).append(" for ")
											.append(pubResourceContext.getRequestScope().getRequest().getRequestLine().getUri()).toString());
									query = getPagedResourcesSparqlQuery(pubResourceContext, almostNow);
								}
							}
							final String str = "Querying for artifacts";
							tracer.logStart(2, str);
							// getPagedResources may run several query pages to fill this page, and
							// it records the next-page position on dataPager.
							pResourceList = getPagedResources(query, pubResourceContext, dataPager, scope.getProjectURL());						
							tracer.logStop(str);
						}
					} else {
						pResourceList = null;
					}
				} else {
					// Without a known project, the generic query runs across projects;
					// getPagedResources then drops public-context and archived-project results.
					String query = getURItoAllResources(pubResourceContext, disector.getResourceName().toLowerCase(), requestURIs);
					pResourceList = getPagedResources(query, pubResourceContext, dataPager, scope.getProjectURL());
				}				
				
			} else {
				// For deleted data, only the project deleted-links page yields ids: the project's
				// deleted-since feed becomes a page of up to 100 local resources whose links were
				// deleted. Other deleted-data pages emit no resources here; deletions are appended
				// near the end.
				if(dataPager.thisIsProjectDeletedLinksPage()) {
					pubResourceContext.waitForIndexer(tracer, new Timestamp(System.currentTimeMillis()));
					List<String> projectsToQuery = new ArrayList<String>();
					Map<String, Document> deletedLinkFeeds = createFeeds(pubResourceContext, request, disector, dataPager, projectsToQuery);
	
					// createFeeds leaves no map entry when the feed could not be fetched, so the
					// list stays null.
					if (deletedLinkFeeds.containsKey(scope.getProjectURL())) {
						Document deletedLinks = deletedLinkFeeds.get(scope.getProjectURL());
						pResourceList = getDeletedLinkFeedItems(pubResourceContext, deletedLinks, dataPager);
					}
				} else {
					pResourceList = null;
				}
			}

		}

		// The root is attached only after the id lookup. PubElement wraps it for the transformers
		// that append into it.
		document.appendChild(element);
		PubElement dataSourcePubElement = new PubElement(element, document);

		/*
		 * (2) harvesting is taking place
		 * (2.1) harvest resources and additional artifacts
		 * (2.2) retrieve derived links
		 */
		PubResources pubResources = new PubResources();
		PubResourceBase pubResourceBase=null;
		if (pResourceList != null) {

			// Without a links cache, link information is requested for exactly the ids on this
			// page.
			if(!pubResourceContext.shouldBuildLinksCache()) {
				pubResourceContext.startGettingLinkInfo(pResourceList);
			}
			
			tracer.debug("Describing resources...");		
			String desStr = "Bulk describe"; //$NON-NLS-1$
			tracer.logStart(2, desStr);
			// The describe is scoped to the request's project only in ETL mode; otherwise
			// NULL_PROJECT is passed.
			pubResourceContext.bulkDescribe(Arrays.asList(pResourceList), (pubResourceContext.isEtlMode() ? pubResourceContext.getRequestScope().getProjectURL() : NULL_PROJECT));
			tracer.logStop(desStr);

			pubResourceContext.startHarvesting(pResourceList);

			// Content mode is on for every kind except resources and collections.
			boolean isContentMode = !((lowercasePath.contains("/publish/resources")) || (lowercasePath.contains("/publish/collections")));
			
			PublishResourceHandler handler = null;
			try{
			// Reviews and revisions are built from other services, so no handler is created for
			// them. Only the later branch for the other kinds calls handler.load, so the null
			// handler is never used.
			if(!((lowercasePath.contains("/publish/reviews")) || (lowercasePath.contains("/publish/revisions")))){
			handler = new PublishResourceHandler(pubResourceContext, isContentMode);
			handler.startGettingResources(Arrays.asList(pResourceList));
			
			}
			


			// Non-ETL requests with links enabled gather additional resources and build a
			// comma-separated list of full resource URLs for the derived links query. For example,
			// ids a and b give <front-side>/resources/a,<front-side>/resources/b.
			if (pubResourceContext.isNonEtlMode() && !pubResourceContext.isNoLinksMode()) {
				String str = "Gather additional resources"; //$NON-NLS-1$
				tracer.logStart(2, str);
								
				final StringBuilder requestBuf = new StringBuilder();
				for (int i = 0; i < pResourceList.length; i++) {
					if (i != 0) {
						requestBuf.append(","); //$NON-NLS-1$
					}
					// When more than one describe info is known and the id is not empty, the
					// resource RDF is loaded. If it has an rm:boundArtifact element, the value of
					// that element's first attribute names the bound artifact, whose slug is
					// harvested together with this id.
					if(pubResourceContext.getdescribeInfoMap().size() > 1 && pResourceList[i] != null && !pResourceList[i].contentEquals("")){
						Document doc = pubResourceContext.load(pResourceList[i]);
						String xPath = "/rdf:RDF/rm:Artifact/rm:boundArtifact";
						NodeList list = PublishServiceUtil.xPathQuery(doc, xPath);
						if(list != null && list.getLength() > 0){
							String boundArtifact = list.item(0).getAttributes().item(0).getNodeValue();
							String uid = PublishServiceUtil.getSlug(boundArtifact);
							pubResourceContext.coreHarvesting(uid, pResourceList[i]);
						} 
					}
					final String resourceUrl = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/resources/").append(pResourceList[i]).toString(); //$NON-NLS-1$
					requestBuf.append(resourceUrl);
				}
				tracer.logStop(str);

				final String str2 = "Retrieve derived links"; //$NON-NLS-1$
				tracer.logStart(2, str2);

				try {
					List<String> linkTypesToAsk = OSLCLinkType.getAllOSLCLinkTypesValues();
					RestParams params = context.getRestParams();
					
					
					// Derived links are requested for all OSLC link types at once. Each target
					// under the front-side /resources/ path is indexed by its slug in the
					// context's derived links map, one list per target. A failed query is logged,
					// and the publish continues without derived links.
					List<ClientLink> links = ((ILinkQueryUtil) ServiceManager.getService(this, ILinkQueryUtil.class)).getDerivedLinks(requestBuf.toString(), params, true, linkTypesToAsk);
					if (links != null) {
						for (ClientLink link : links) {
							List<String> targets = link.getTargetURLs();
							for (String target : targets) {
								if (target.startsWith(new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/resources/").toString())) { //$NON-NLS-1$
									String id = PublishServiceUtil.getSlug(target);
									List<ClientLink> linkarr = (List<ClientLink>) pubResourceContext.getDerivedLinksMap().get(id);
									if (linkarr == null) {
										LinkedList<ClientLink> newList = new LinkedList<ClientLink>();
										newList.add(link);
										pubResourceContext.getDerivedLinksMap().put(id, newList);
									}else{
										linkarr.add(link);	
									}
								}
							}
						}
					}
				} catch (Exception e) {
					PublishService.logger.warn(e.getMessage(),e);
				}finally{
					tracer.logStop(str2);
				}
			}
			/*
			 * (3) Iterate over collected resources and create XML
			 */
			tracer.debug("Filtering out any problematic artifacts");
			// Exclusions are removed only here, after describing and loading have started for the
			// full list.
			pResourceList = pubResourceContext.filterOutExclusions(pResourceList);				
			final String str = "Transform artifacts";
			tracer.logStart(2, str);

			// Each resource is built in its own temporary <resources> document and transformed
			// into the shared root. An exception is logged, sets hasErrors, and processing moves
			// on to the next id.
			for (String resourceId : pResourceList) {

				try {
					// ////////////////////////////////////////////////////////////////
					// (3.1) Create structure holding one resource
					// ////////////////////////////////////////////////////////////////					
					Document TempDoc = PublishServiceUtil.loadDOMInputStream(null);
					Element resourceOutputElement = TempDoc.createElement("resources");
					TempDoc.appendChild(resourceOutputElement);

					if (lowercasePath.contains("/publish/reviews")) {

						Document doc = getReview(pubResourceContext, resourceId);
						if (doc != null) {
							PublishServiceUtil.appendNode(resourceOutputElement, doc);
						}

					} else if (lowercasePath.contains("/publish/revisions")) {
						Document doc = getResourceRevisions(pubResourceContext, resourceId);
						if (doc != null) {
							PublishServiceUtil.appendNode(resourceOutputElement, doc);
						}
					} else {
						tracer.debug(String.format("Getting resource %s", resourceId));
						Document resourceDoc = null;
						try{
							// A load failure is logged with the describe info and the resource is
							// skipped. Skipped resources do not count toward totalCount.
							resourceDoc = handler.load(resourceId);
						}catch (Exception e){
							DescribeInfo dinfo = pubResourceContext.getDescribeInfo(resourceId);
							PublishFilter.logFilteredResource(dinfo, e);
						}

						if (resourceDoc == null) {
							continue;
						}else{
							tracer.debug(String.format("Resource %s not null", resourceId));
						}
						// Screen flows: each UIActivity in the flow content names a sketch through
						// its path attribute. The sketch is fetched through the publish uiSketches
						// endpoint and added as a sketch element with its id, description and
						// aggregatedContent. The uiSketches element is appended under the
						// resource's first child.
						if(lowercasePath.contains("/publish/screenflows")){
						
						PubElement uiSketches = new PubElement("uiSketches");
						Document content = PublishServiceUtil.getContentFromDocSrc(resourceDoc,  ""); 
						
						NodeList sketchList = PublishServiceUtil.xPathQuery(content, "/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
						
						ReportingConfiguration configuration = pubResourceContext.getConfiguration();
						for(int j = 0; j < sketchList.getLength(); j++) {
							Document sketchDoc = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL()+"/publish/uiSketches?resourceURI="+PublishServiceUtil.getNodeAttributeValue(sketchList.item(j), "path"), configuration);
							if(sketchDoc != null){
								PubElement uiSketch = uiSketches.addPubElement("sketch", null);
								uiSketch.addAttribute("id", PublishServiceUtil.getNodeAttributeValue(sketchList.item(j), "path"));
								uiSketch.addAttribute("description", PublishServiceUtil.getNodeValue(sketchDoc, "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='description']/text()"));
								NodeList contentList = PublishServiceUtil.xPathQuery(sketchDoc, "//ds:aggregatedContent");
								for (int k = 0; k < contentList.getLength(); k++){
									PublishServiceUtil.appendNode(uiSketch.getElement(), contentList.item(k));
								}
							}
						}
						PublishServiceUtil.appendNode(resourceDoc.getFirstChild(), uiSketches.getDocument());
						}else if(lowercasePath.contains("/publish/storyboards")){
							PubElement uiSketches = new PubElement("uiSketches");
							Document content = PublishServiceUtil.getContentFromDocSrc(resourceDoc,  ""); 
							
							// Storyboards: each frame may name a master. A value with text before
							// '#' names an external sketch; a value starting with '#' names
							// another frame of this storyboard by its key.
							NodeList frameList = PublishServiceUtil.xPathQuery(content, "/*[local-name()='Document']/*[local-name()='frame']");
							if(frameList != null){
							int numberOfFrames = frameList.getLength();
							PubElement frameCount = new PubElement("numberOfFrames");
							frameCount.setText(""+numberOfFrames);
							for(int j = 0; j < frameList.getLength(); j++) {
								Node frame = frameList.item(j);
								String master = PublishServiceUtil.getNodeAttributeValue(frame, "master");								
								if(!"".equals(master)) {
									// masterID is the part before '#', and it is empty for a frame
									// in this document.
									String masterID=master.replaceFirst("#.*", "");
									List<Node> baseFrames = new LinkedList<Node>();
									boolean isStandalone= false;
									// Follows in-document masters: finds the frame whose key
									// equals the text after '#', records it in baseFrames, and
									// continues with that frame's master while it is again
									// in-document. The walk stops at a frame with no master
									// (standalone), at a key no frame has, or at a master naming
									// an external sketch. Example: F3 to #k2 to #k1, with k1
									// having no master, gives baseFrames k2, k1 and standalone
									// true. If k1's master were s9#x, masterID would become s9.
									while("".equals(masterID))  {
											String masterFrame = master.substring(master.indexOf('#') + 1);
										boolean found = false;
										for(int k = 0; k < frameList.getLength(); k++) {
										Node baseFrame = frameList.item(k);
										String key = PublishServiceUtil.getNodeAttributeValue(baseFrame, "key");
										if(!masterFrame.equals(key)) {
											continue;
										}
										found = true;
										baseFrames.add(baseFrame);
										String baseMaster = PublishServiceUtil.getNodeAttributeValue(baseFrame, "master");
										if("".equals(baseMaster)) {
											isStandalone = true; //we found a standalone frame. We can stop the search
										} else {
											masterID = baseMaster.replaceFirst("#.*", "");
											if("".equals(masterID)) {
												master = baseMaster; //we make the next iteration
											}
										}
										break;
										}
										if(isStandalone || !found) { //we found a standalone or the base frame is missing
											break;
										}
									}
									// When the chain ends at an external sketch, that sketch is
									// fetched and decorated in this order: the frame's primary
									// widgets, then each base frame's primary widgets and changes,
									// and last the frame's own changes.
									if(!masterID.equals("")) {
									ReportingConfiguration configuration = pubResourceContext.getConfiguration();	
									Document sketchDoc = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL()+"/publish/uiSketches?resourceURI="+masterID, configuration);
									if(sketchDoc != null){
										PubElement uiSketch = uiSketches.addPubElement("sketch", null);
										uiSketch.addAttribute("id", masterID);
										uiSketch.addAttribute("framekey",PublishServiceUtil.getNodeAttributeValue(frame, "key"));
										updateDocumentWithFramePrimary(frame, sketchDoc);
										for(Node baseFrame : baseFrames) {
											updateDocumentWithFramePrimary(baseFrame, sketchDoc);
											updateDocumentWithFrameChanges(baseFrame, sketchDoc);
										}	
										updateDocumentWithFrameChanges(frame, sketchDoc);
										NodeList contentList = PublishServiceUtil.xPathQuery(sketchDoc, "//ds:aggregatedContent");
										for (int k = 0; k < contentList.getLength(); k++){
											PublishServiceUtil.appendNode(uiSketch.getElement(), contentList.item(k));
										}
										} 
									} else {
										// When the chain ends at a standalone frame, each base
										// frame's primary contents are copied into this frame
										// instead. A broken chain adds nothing.
										if(isStandalone) {
									for(Node baseFrame : baseFrames) {
										updateFrameWithBaseFramePrimary(baseFrame, frame);
										}	
										}
									}
								} else {
									// Frames without a master get their reused parts expanded in
									// place, with a fresh set of expanded keys for each frame.
									expandReusedParts(new HashSet<>(), pubResourceContext, frame);								
								}
								}
								// Both elements are appended for every storyboard whose frame
								// query returned a list, even a list with no frames.
								PublishServiceUtil.appendNode(resourceDoc.getFirstChild(), uiSketches.getDocument());
								PublishServiceUtil.appendNode(resourceDoc.getFirstChild(), frameCount.getDocument());
								}
						}

						
						// The resource document, enriched or not, goes under the temporary
						// <resources> root that the transformer reads.
						PublishServiceUtil.appendNode(resourceOutputElement, resourceDoc);
						
					}
												
						// ////////////////////////////////////////////////////////////////
						// (3.2) Transform into XML
						// ////////////////////////////////////////////////////////////////	
 
						// stays true for .../resources and when no transformer
						// is found for the resource type
						boolean resourceOnly = true;
						// /publish/resources uses the shared PubResources. Other kinds load a
						// transformer named after the PubType plural, so plural modules gives
						// class PubModules in this package. An unknown type is logged and answered
						// with 400.
						if (lowercasePath.matches(".*/publish/resources")) {
							pubResourceBase = pubResources;
						} else {
							try {
								PubType pubType = PubType.retrieveType(pubResourceType);
								String className = new StringBuilder().append("com.ibm.rdm.fronting.server.rrs.publish.internal.Pub").append(pubType.plural.substring(0, 1).toUpperCase()).append(pubType.plural.substring(1)).toString();
								pubResourceBase = (PubResourceBase) PubTransformerClassLoader.getTransformer(className);
								resourceOnly = false;
							} catch (IllegalArgumentException iae) {
								tracer.warn(iae.getMessage());
								PublishService.logger.error(iae.getMessage(), iae);
								this.badRequest(request, response, iae.getMessage());
							}
						}
						
						// The transformer appends this resource's output into the shared
						// dataSource root through dataSourcePubElement.
						pubResourceBase.transform(TempDoc, pubResourceContext, dataSourcePubElement, resourceOnly);
						
						artifactCount++;
				} catch (Exception e) {
					tracer.warn(e.getMessage());
					PublishService.logger.error(String.format("Artifact %s failed to load", resourceId));
					PublishService.logger.error(ExceptionUtils.getStackTrace(e));
					hasErrors = true;
				}
			}
			tracer.debug("Sorting loaded resources");
			// Sorting uses the transformer of the last processed resource.
			if (pubResourceBase != null) {
				pubResourceBase.doSort(dataSourcePubElement);
			}
			tracer.logStop(str);
		}finally{
			// The handler is disposed even when transforming throws.
			if(handler!=null){
				handler.dispose();
			}
		}
		
		}

		// totalCount counts the resources on this page that were transformed without error, not
		// the size of the id list.
		element.setAttributeNS("http://www.ibm.com/xmlns/rrm/1.0/", "rrm:totalCount", "" + artifactCount);
		PublishServiceUtil.decorateVersion(element);

		boolean deletedData = dataPager.requestIsAboutDeletedData();
		tracer.debug(new StringBuilder("Should add deletes? ").append(deletedData).toString(), deletedData);
		// ETL delta requests about deleted data also receive feed items. When there is no resource
		// list, no transformer has written into the root, so the namespace declarations used by
		// the feed elements' prefixed names are added explicitly.
		if (pubResourceContext.isEtlMode() && deletedData && !pubResourceContext.isFullLoad()) {
			if (pResourceList == null) {

				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RRM.getTagName(), PubResourceBase.PubResourceXmlNs.RRM.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getTagName(), PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.History.getTagName(), PubResourceBase.PubResourceXmlNs.History.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RDF.getTagName(), PubResourceBase.PubResourceXmlNs.RDF.getNamespaceUri());
				dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.H.getTagName(), PubResourceBase.PubResourceXmlNs.H.getNamespaceUri());
			}

			// addFeedItems adopts the new artifact nodes into dataSourcePubElement. It raises
			// hasDeletedLinks when link deletions remain after deleted resources are removed.
			Map<String, Document> deletedLinkFeeds = createFeeds(pubResourceContext, request, disector, dataPager);
			tracer.debug("Processing deleted feeds");
			MutableBoolean hasDeletedLinks = new MutableBoolean(false);
			document = addFeedsItems(pubResourceContext, deletedLinkFeeds, dataSourcePubElement, hasDeletedLinks).getDocument();
			dataPager.setProjectHasDeletedLinks(hasDeletedLinks.booleanValue());

		}

		// Partial failures still answer with the resources that succeeded. Only a page where
		// something failed and nothing succeeded becomes an error.
		if (hasErrors && artifactCount == 0) {
			final String err = RRSNLS.getNLS(PublishMessages.class).NoArtifactsReturnedBecauseOfErrors;
			throw new RRSException(err);
		}
		

		// A following page is advertised on the root as an href with rel=next.
		String nextURL = dataPager.getTheNextPageURLifAny();
		if (nextURL != null) {
			PublishService.logger.info(new StringBuilder().append("Next page at: ").append(nextURL).toString());
			element.setAttribute("href", nextURL);
			element.setAttribute("rel", "next");
			
		}
		
		
		// The request's Link header is echoed only when the Accept value allows application/xml
		// and PublishServiceUtil accepts the link header.
		if( !CharUtil.isNullOrBlank(PublishServiceUtil.validateContentType(context.getRestParams().getAccept(), HttpContentTypes.ApplicationXml.getMimeType())) && PublishServiceUtil.isValidLinkHeader(context.getRestParams())) {
			response.setHeader("Link", context.getRestParams().getLink());			
		}	
		tracer.debug(new StringBuilder().append("Ouput generated in ").append(System.currentTimeMillis() - t1).append(" ms").toString());
		tracer.endCall(sMethod);
		tracer.logStop(processStr);
		return document;
	}

    // Decides whether the modified-data query runs. The query is skipped only in ETL delta mode
    // with the project modifications cache enabled, on the first page, when
    // checkCacheForNewChangesAndSyncUp reports no changes. A page number that is blank or not
    // numeric counts as 0, so page 3 always queries and page abc consults the cache.
    private static boolean shouldIQueryForModifiedData(PubResourceContext pubResourceContext, DataPager pager) {
	boolean queryForData = true;
	if (pubResourceContext.isEtlMode() && !pubResourceContext.isFullLoad()
		&& Activator.getInstance().getService(IConfig.class).useProjectModificationsCache()) {
	    String page = pager.getPageNo();
	    int pageNo = 0;
	    try {
		if (!CharUtil.isNullOrBlank(page)) {
		    pageNo = Integer.parseInt(page);
		}
	    } catch (Exception e) {
		pageNo = 0;
	    }
	    queryForData = ((pageNo > 0) || pubResourceContext.checkCacheForNewChangesAndSyncUp());
	}
	return queryForData;
    }

    // Serves a generated report from its temp file. The path goes through SecurityUtil's path
    // check with no base directory, and a SecurityException becomes a 400. A missing file or any
    // read failure returns false, so the caller forwards the request to storage. JSON content is
    // re-serialized in URI style before it is written.
    private boolean getReportFromFile(InternalHttpExecutionContext context, String reportFilePath, String contentType) {
	boolean successful = false;
	File reportFile = null;
	try {
	    reportFile = SecurityUtil.pathTraversalSafeFile(reportFilePath, null);
	} catch (com.ibm.rdm.fronting.server.common.util.SecurityException ex) {
	    throw RRSException.newBadRequestException(ex.getMessage());
	}
	if (reportFile.exists()) {
	    try {
		FileInputStream fis = new FileInputStream(reportFile);
		byte[] contentBytes = StreamUtil.toBytes(fis);
		if(Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
		    // the file stream has already been read, so parse the bytes read from it
		    MappedJsonObject transform = MappedJsonObject.parse(new ByteArrayInputStream(contentBytes));
		    contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
		}
		addContentToResponse(context.getResponse(), contentBytes, contentType);
		successful = true;
	    } catch (Exception ex) {
		PublishService.logger.warn(ex.getMessage());
	    }
	} else {
	    PublishService.logger.warn(reportFilePath + " cannot be found");
	}
	return successful;
    }

    // Writes an empty dataSource root. Unlike runPublish, it puts the count into a plain
    // totalCount attribute without the rrm namespace.
    private static void setEmptyResponse(HttpResponse response, int artifactsCount) {
	Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
	Element dataSourceElement = dataSourceDOM.createElementNS(
		"http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
	dataSourceElement.setPrefix("ds");
	PublishServiceUtil.decorateVersion(dataSourceElement);
	dataSourceElement.setAttribute("totalCount", artifactsCount + "");
	dataSourceDOM.appendChild(dataSourceElement);
	PublishServiceUtil.setResponse(response, dataSourceDOM);
    }

    // Adds each project's feed items in turn. A null feed is only logged, and a project whose
    // conversion throws is logged and skipped, so one bad feed does not stop the others.
    private static PubElement addFeedsItems(PubResourceContext context, Map<String, Document> feeds,
	    PubElement dataSourcePubElement, MutableBoolean hasDeletedLinks) {
	for (String project : feeds.keySet()) {
	    try {
		if (feeds.get(project) == null) {
		    PublishService.logger.debug(String.format("CRRRS04120I The publish elements feed for project %s is empty", project)); //$NON-NLS-1$
		} else {
		    dataSourcePubElement = addFeedItems(context, feeds.get(project), dataSourcePubElement,
			    project, hasDeletedLinks);
		}
	    } catch (Exception e) {
		PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ErrorConvertingFeedsToArtifacts, project));
	    }
	}
	return dataSourcePubElement;
    }

    // Turns the entries of one deleted-since feed into ds:artifact elements. The current
    // dataSource is serialized and re-parsed into doc, which is used to create the new elements
    // and to look up artifacts already present; the new nodes are then adopted into
    // dataSourcePubElement. In each entry, the first child holds the date, and the last child's
    // first child holds the properties resourceURI, resourceToUri, deleted and format. An entry
    // that has resourceToUri is a link.
    private static PubElement addFeedItems(PubResourceContext context, Document feedSince,
	    PubElement dataSourcePubElement, String projectUrl, MutableBoolean hasDeletedLinks)
	    throws ParserConfigurationException, UnsupportedEncodingException {
	NodeList nodeList;
	Node node;
	NodeList artifactNode;
	Document doc = null;
	Set<String> deletedLinkResources = new HashSet<String>();
	Set<String> deletedResources = new HashSet<String>();
	int i;
	PublishService.logger.debug("Parsing the target element");
	String content = PubUtils.getInstance().parseNodeToString(dataSourcePubElement.getDocument());
	PublishService.logger.debug("Generating document based on content");
	doc = PublishServiceUtil.loadDOMInputSource(new InputSource(
		new InputStreamReader(new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm())),
			CharSet.Utf8.getJavaCanonicalForm())));
	PublishService.logger.debug("Processing feed nodes");
	nodeList = feedSince.getFirstChild().getChildNodes();
	i = 0;
	while (i < nodeList.getLength()) {
	    List<Node> newNodes = new LinkedList<Node>();
	    String resourceUri = "";
	    String resourceToUri = "";
	    String formatText = "";
	    boolean wasDeleted = false;
	    boolean isLink = false;
	    node = nodeList.item(i);
	    // Entries must have this shape; a missing child throws, and the caller logs the project as
	    // failed.
	    String feedDate = node.getFirstChild().getTextContent();
	    artifactNode = node.getLastChild().getFirstChild().getChildNodes();
	    for (int j = 0; j < artifactNode.getLength(); j++) {
		Node artifactAttrib = artifactNode.item(j);
		String nodeName = artifactAttrib.getNodeName();
		String nodeValue = artifactAttrib.getTextContent();
		if (nodeName.equalsIgnoreCase("resourceURI")) {
		    resourceUri = nodeValue;
		    resourceUri = replaceRelativeUrlReferences(resourceUri);
		} else if (nodeName.equalsIgnoreCase("resourceToUri")) {
		    resourceToUri = nodeValue;
		    isLink = true;
		} else if (nodeName.equalsIgnoreCase("deleted")) {
		    wasDeleted = true;
		} else if (nodeName.equalsIgnoreCase("format")) {
		    formatText = nodeValue;
		}
	    }

	    // A non-link entry gives a skeleton artifact: about, format, modification date and project
	    // location, with ds:deleted=true placed first when the entry was a deletion. Title,
	    // description and identifier stay empty. The elements use prefixed names without
	    // namespaces and rely on the declarations on the root.
	    if (!isLink) {
		Element artifact = doc.createElement("ds:artifact");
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
		String projectUrlDWStyle = PublishServiceUtil.getProjectDWURL(projectUrl);
		projectAbout.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
		projectAlternative.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrl));

		if (wasDeleted) {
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
	    } else if (context.isNonEtlMode()) {
		// In non-ETL mode, a link entry adds each end's artifact unless a live or deleted artifact
		// with that id is already in doc. A failure to load an end only logs a warning. In ETL
		// mode, link entries add nothing.
		NodeList entriesFrom = null;
		NodeList entriesTo = null;
		NodeList deletedEntriesFrom = null;
		NodeList deletedEntriesTo = null;
		String resourceUUID = PublishServiceUtil.getSlug(resourceUri);
		String resourceToUUID = PublishServiceUtil.getSlug(resourceToUri);
		String uriFrom = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceUUID;
		String uriTo = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceToUUID;
		String deletedUriFrom = "/resources/" + resourceUUID;
		String deletedUriTo = "/resources/" + resourceToUUID;
		// The matches use contains on rrm:about, so both the full front-side URL and the bare
		// /resources/<id> form are searched. doc is the copy made before the loop.
		entriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriFrom + "\")]", doc);
		entriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriTo + "\")]", doc);
		deletedEntriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriFrom + "\")]", doc);
		deletedEntriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriTo + "\")]", doc);

		if (entriesFrom.getLength() == 0 && deletedEntriesFrom.getLength() == 0) {
		    try {
			Document linkedArtifact = getDomResource(context, resourceUri);
			Node tempLinkNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
			newNodes.add((Node) tempLinkNode.cloneNode(true));
		    } catch (Exception e) {
			PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
		    }
		}
		Node tempLinkToNode = null;
		if (entriesTo.getLength() == 0 && deletedEntriesTo.getLength() == 0) {
		    try {
			Document linkedArtifact = getDomResource(context, resourceToUri);
			tempLinkToNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
			newNodes.add((Node) tempLinkToNode.cloneNode(true));
		    } catch (Exception e) {
			PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
		    }
		}
	    }

	    if (isLink) {
		deletedLinkResources.add(resourceUri);
	    } else if (wasDeleted) {
		deletedResources.add(resourceUri);
	    }

	    if (newNodes.size() != 0) {
		for (int newNodeCounter = 0; newNodeCounter < newNodes.size(); newNodeCounter++) {
		    dataSourcePubElement.adoptNode(newNodes.get(newNodeCounter), true);
		}
	    }
	    i++;
	}
	// A link counts as a deleted link only when its resource was not itself deleted in this feed.
	deletedLinkResources.removeAll(deletedResources);
	if (!deletedLinkResources.isEmpty()) {
	    hasDeletedLinks.setValue(true);
	}
	return dataSourcePubElement;
    }

    // Collects, as one page of ids, the local resources whose links were deleted. A link entry
    // contributes its subject when the subject is on this server, otherwise its object when that
    // is; deleted artifacts are removed from the set. No feed, no root, or an empty result gives
    // null. View and materialized view URIs are only logged.
    private static String[] getDeletedLinkFeedItems(PubResourceContext context, Document feedSince, DataPager pager)
	    throws ParserConfigurationException {
	NodeList nodeList;
	Node node;
	NodeList artifactNode;
	
	if(feedSince == null) return null;
	
	Set<String> deletedLinkResources = new HashSet<String>();
	Set<String> deletedResources = new HashSet<String>();
	int i;
	
	PublishService.logger.debug("Processing feed nodes");
	Node firstChild = feedSince.getFirstChild();
	if(firstChild == null) return null;
	    
	nodeList = firstChild.getChildNodes();
	i = 0;
	while (i < nodeList.getLength()) {
	    String resourceUri = "";
	    String resourceToUri = "";
	    boolean wasDeleted = false;
	    boolean isLink = false;
	    node = nodeList.item(i);
	    artifactNode = node.getLastChild().getFirstChild().getChildNodes();
	    for (int j = 0; j < artifactNode.getLength(); j++) {
		Node artifactAttrib = artifactNode.item(j);
		String nodeName = artifactAttrib.getNodeName();
		String nodeValue = artifactAttrib.getTextContent();
		if (nodeName.equalsIgnoreCase("resourceURI")) {
		    resourceUri = (String) nodeValue;
		    if(resourceUri != null ) {
		    	resourceUri = replaceRelativeUrlReferences(resourceUri);
			if(OSLC20ContentHandler.isMaterializedViewURI(resourceUri)) {
	    		PublishService.logger.warn("Materialized view identified in the deleted links feed: " + resourceUri);
	    		}
		    }
		    
		    if(LegacyPublishService.isViewUri(resourceUri)) {
	    		PublishService.logger.warn("View identified in the deleted links feed: " + resourceUri);
    		}
		    
		} else if (nodeName.equalsIgnoreCase("resourceToUri")) {
		    isLink = true;
		    resourceToUri = (String) nodeValue;
		    if(resourceToUri != null ) {
			resourceToUri = replaceRelativeUrlReferences(resourceToUri);
		    }
		} else if (nodeName.equalsIgnoreCase("deleted")) {
		    wasDeleted = true;
		}
	    }
	    if (isLink) {
		if(resourceUri != null && resourceUri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
		    deletedLinkResources.add(resourceUri);	
		} else if(resourceToUri != null && resourceToUri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
		    deletedLinkResources.add(resourceToUri);
		}
	    } else if (wasDeleted) {
		deletedResources.add(resourceUri);
	    }
	    i++;
	}
	deletedLinkResources.removeAll(deletedResources);
	if (deletedLinkResources.isEmpty()) {
	    return null;
	}
	return getDeletedLinkResourceURIs(context, deletedLinkResources, pager);
    }

    // Expands relative references: ../.. becomes the getRmURI server form first, then any
    // remaining .. becomes the front-side URL. The order matters, because replacing .. first would
    // turn ../.. into two front-side URLs. Example: ../../x gives <server>/x, and ../resources/a
    // gives <front-side>/resources/a.
    private static String replaceRelativeUrlReferences(String resourceUri) {
	resourceUri = resourceUri.replace("../..", Config.getInstance().getRmURI().toServer());
	resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
	return resourceUri;
    }

    // Fetches the publish representation of a resource by its slug through RMRestClientBridge,
    // passing the current request along. Any failure is logged and null is returned; addFeedItems
    // then fails on getFirstChild and logs a warning.
    private static Document getDomResource(PubResourceContext context, String resourceUri) {
	InternalHttpExecutionContext executionContext = context.getExecutionContext();
	String location = Config.getInstance().getRDMFrontSideURL() + "/publish/resources?resourceURI="
		+ PublishServiceUtil.getSlug(resourceUri);
	Document dom = null;
	try {
	    HttpGet get = new HttpGet(location);
	    RMRestClientBridge.passThru(get, executionContext.getRequest());
	    HttpResponse jfsResponse = RMRestClientBridge.dispatch(get, RMRestClientBridge.createEmptyResponse());
	    InputStream responseContent = jfsResponse.getEntity().getContent();
	    dom = PubUtils.getInstance().inputStreamToDom(responseContent);
	} catch (Exception e) {
	    PublishService.logger.error("getDomResource(" + resourceUri + ") failed");
	    PublishService.logger.error(e);
	}
	return dom;
    }

    private static String[] getDeletedLinkResourceURIs(PubResourceContext context, Set<String> deletedLinkResources, DataPager pager) {
	if(pager.getDeletedLinksPage() * 100 >= deletedLinkResources.size()) return null;
	if((pager.getDeletedLinksPage() + 1) * 100 < deletedLinkResources.size()) pager.setHasMoreDeletedLinksPages(true);
	String[] resources = deletedLinkResources.toArray(new String[deletedLinkResources.size()]);
	Arrays.sort(resources);
	return Arrays.copyOfRange(resources, pager.getDeletedLinksPage() * 100, 
		Math.min((pager.getDeletedLinksPage() + 1) * 100, resources.length));
    }

    private static Map<String, Document> createFeeds(PubResourceContext context, HttpRequest request, URLDisector requestUrl, DataPager pager)
	    throws Exception {
	List<String> projectIDs = new ArrayList<String>();
	return createFeeds(context, request, requestUrl, pager, projectIDs);
    }

    private static Map<String, Document> createFeeds(PubResourceContext context, HttpRequest request, URLDisector requestUrl, DataPager pager,
	    List<String> projectIDs) throws Exception {
	Map<String, Document> feeds = new HashMap<String, Document>();
	Document feedSince = null;
	String projectUrl = context.getRequestScope().getProjectURL();
	try {
	    feedSince = PubArtifactsFeed.getInstance().getArtifactsDeletedSince(context.getExecutionContext(), projectUrl, context.getModifiedSince(), false, null);
	    feeds.put(projectUrl, feedSince);
	} catch (Exception e) {
	    PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).NoFeedsFoundForProject, projectUrl));
	}
	return feeds;
    }

	/**
	 * Expands the direct or indirect reused parts contained in node, provided they have not been already expanded.
	 * When a reused part is expanded, the contents and Changes blocks of the referenced diagram will be moved
	 * into the corresponding blocks in node.
	 */
	private static void expandReusedParts(Set<String> alreadyExpandedPartsKeys, PubResourceContext pubResourceContext, Node nodeWithReusedParts) throws Exception {
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts,"key"); //$NON-NLS-1$

		// Reused parts may be nested, so search recursively for them, starting from nodeWithReusedParts
		NodeList reusedParts = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='"+nodeKey+"']//Reuse"); //$NON-NLS-1$ //$NON-NLS-2$
		boolean reusedPartsFound = false;
		for (int j = 0; j < reusedParts.getLength(); j++){
			Node reusedPart = reusedParts.item(j);
			if (reusedPart.getNodeType() == Node.ELEMENT_NODE){
				NamedNodeMap attributes = reusedPart.getAttributes();
				if (attributes!=null){
					Node ref = attributes.getNamedItem("ref"); //$NON-NLS-1$
					if (ref!=null){
						Node key = attributes.getNamedItem("key"); //$NON-NLS-1$
						if (key!=null && !alreadyExpandedPartsKeys.contains(key.getNodeValue())){
							// This part hasn't been expanded already while processing nodeWithReusedPart
							//Not expanded, do expansion
							Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
							if (doc.getDocumentElement()!=null){
								alreadyExpandedPartsKeys.add(key.getNodeValue());
								reusedPartsFound = true;
								NodeList expandedPartContents = PublishServiceUtil.xPathQuery(doc,"//Diagram/PrimaryLayer/contents/PartDeclaration/contents"); //$NON-NLS-1$
								NodeList reusedPartsInExpandedPartChanges	 = PublishServiceUtil.xPathQuery(doc,"/Diagram/Changes//Reuse"); //$NON-NLS-1$
								NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='" + nodeKey + "']/PrimaryLayer/contents"); //$NON-NLS-1$ //$NON-NLS-2$
								if (nodeWithReusedPartsContents.getLength()==1){
									// Let's start with changes, no contents objects are there yet
									for (int c = 0; c < reusedPartsInExpandedPartChanges.getLength(); c++){
										Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(c);
										String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges,"key"); //$NON-NLS-1$
										NodeList reusedPartsInPrimaryLayer	 = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']"); //$NON-NLS-1$ //$NON-NLS-2$
										
										if (reusedPartsInPrimaryLayer.getLength() == 0){
											// The reused part being processed hasn't yet appeared in the PrimaryLayer contents section of the referencing node
											// We must extend nodeWithReusedPartsContents with this part
											
											// Since the node to be imported may be in a different document, must use importNode rather than just appendChild to move it
											nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument()
													.importNode(reusedPartInChanges, true));
											reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
										}
									}
								}
								NodeList reusedPartChanges	 = PublishServiceUtil.xPathQuery(doc,"/Diagram/Changes"); //$NON-NLS-1$
								if (reusedPartChanges.getLength()==1){
									Node node = reusedPartChanges.item(0);
									NodeList nodeChanges	 = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='" + nodeKey + "']/Changes"); //$NON-NLS-1$ //$NON-NLS-2$
									if (nodeChanges.getLength()==1){
										NodeList children = node.getChildNodes();
										for (int k = 0; k < children.getLength(); k++){
											if (children.item(k).getNodeType()==Node.ELEMENT_NODE){
												nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
											}
										}
									}
								}
								if (expandedPartContents.getLength()==1){
									Node node = expandedPartContents.item(0);
									if (nodeWithReusedPartsContents.getLength()==1){
										NodeList children = node.getChildNodes();
										for (int k = 0; k < children.getLength(); k++){
											if (children.item(k).getNodeType()==Node.ELEMENT_NODE){
												nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
												UIResourceSource uiResource = new UIResourceSource();
												NodeList childNodes  = nodeWithReusedParts.getChildNodes();
												for (int m=0; m<childNodes.getLength(); m++){
													if (childNodes.item(m).getNodeType()==Node.ELEMENT_NODE){
														// Process each UI changeset being found for the reused part
														if (childNodes.item(m).getNodeName().compareTo("Changes")==0){ //$NON-NLS-1$
															uiResource.preProcessChanges(nodeWithReusedParts, childNodes.item(m), true);
															uiResource.processChanges(childNodes.item(m), false);
														}
													}
												}
											}
										}
										reusedPart.getParentNode().removeChild(reusedPart);
									}
								}
							}
						}
					}
				}
			}
		}

		if (reusedPartsFound){
			// The reused parts found in this invocation may contain reused parts itself
			// Must process it to be sure that all possible levels of reused parts are processed
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}
	}

	private void updateFrameWithBaseFramePrimary(Node baseFrame, Node targetFrame) {
		// Only frames from the same document are merged
		if(!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument()))
			return;

		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0); //$NON-NLS-1$
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0); //$NON-NLS-1$
		if(_sourceContents == null)
			return;

		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0); //$NON-NLS-1$
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0); //$NON-NLS-1$
		if(_targetContents == null)
			return;

		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0); //$NON-NLS-1$

		NodeList childNodes = _sourceContents.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Node inherited = childNodes.item(i).cloneNode(true);
				if(_targetChanges != null) {
					String key = PublishServiceUtil.getNodeAttributeValue(inherited, "key"); //$NON-NLS-1$
					if (key != null) {
						NodeList changes = PublishServiceUtil.xPathQuery(_targetChanges, "*[@key='" + key + "']"); //$NON-NLS-1$ //$NON-NLS-2$
						if(changes.getLength() == 1) {
							Node change = changes.item(0);
							
							// source and change nodes reference the same resource, apply change
							mergeAttributes(change, inherited, widgetAttributesToUpdate);
							updateUIInfo(change, inherited);
						}
					}
				}
				
				_targetContents.appendChild(inherited);
			}

		}
	}

	private static void updateDocumentWithFramePrimary(Node frameNode, Document targetDocument) {
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer", 0); //$NON-NLS-1$
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0); //$NON-NLS-1$
		if(_contents == null)
			return;

		NodeList widgetsList = targetDocument.getElementsByTagName("uisketch:widgets"); //$NON-NLS-1$
		if(widgetsList.getLength() == 1) {
			Node wNode = widgetsList.item(0);
			
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(), "uisketch:widgets", 0); //$NON-NLS-1$
			PubElement eWidgets = new PubElement(e, targetDocument);
			
			new PubUiSketches().processWidgets(_contents, eWidgets, getLastWidgetId(targetDocument));
		}
	}

	private static int getLastWidgetId(Document document) {
		NodeList widgets = PublishServiceUtil.xPathQuery(document, "//*[local-name()='uisketch']"+ //$NON-NLS-1$
				"/*[local-name()='widgets']/*[local-name()='widget']");	 //$NON-NLS-1$
		return widgets.getLength();
	}

	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument) {
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes"); //$NON-NLS-1$
		if (changesNodes.getLength()==1){
			Node changesNode = changesNodes.item(0);
			if (changesNode != null && changesNode.hasChildNodes()) {
				NodeList changes = changesNode.getChildNodes();

				// Optimization to compute the widgets map once.
				NodeList targetNodes = PublishServiceUtil.xPathQuery(targetDocument, "/*[local-name()='dataSource']" +  //$NON-NLS-1$
					"/*[local-name()='artifact']/*[local-name()='aggregatedContent']"+ //$NON-NLS-1$
					"/*[local-name()='uisketch']/*[local-name()='widgets']" + //$NON-NLS-1$ 
					"/*[local-name()='widget']"); //$NON-NLS-1$
				constructWidgetsMap(targetNodes);
				
				for (int i = 0; i < changes.getLength(); i++){
					Node change = changes.item(i);
					if (change.getNodeType() == Node.ELEMENT_NODE) {
						String key = PublishServiceUtil.getNodeAttributeValue(change, "key"); //$NON-NLS-1$
						if(null == key || key.trim().length() == 0)
							continue;
						do {
							key = key.substring(key.indexOf('/') + 1); // Strip prefix
							Node node = widgetsMap.get(key);
							if(null != node) {
								updateWidgetInfo(change, node);
								break;
							}
							
							// Not found, try with a shorter path
						}while(key.indexOf('/') > -1);
					}
				}
			}
		}
	}

	private void constructWidgetsMap(NodeList nodesList) {
		widgetsMap.clear();
		for (int i = 0; i < nodesList.getLength(); i++) {
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key"); //$NON-NLS-1$

			if (null != key && key.trim().length() > 0) {				
				key = key.substring(key.indexOf('/') + 1); // Strip prefix 
				widgetsMap.put(key, node);
			}
		}
	}

	private Set<String> getWidgetAttributesToUpdate() {
		if(widgetAttributesToUpdate == null) {
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled"); //$NON-NLS-1$
			widgetAttributesToUpdate.add("selected"); //$NON-NLS-1$
			widgetAttributesToUpdate.add("type"); //$NON-NLS-1$
		}
		return widgetAttributesToUpdate;
	}

	public static void mergeAttributes(Node source, Node target, Set<String> nameFilter) {
		NamedNodeMap sourceAttributes = source.getAttributes();
		NamedNodeMap targetAttributes = target.getAttributes();
		for (int j = 0; j < sourceAttributes.getLength(); j++) {
			Node sourceAttribute = sourceAttributes.item(j);
			if(nameFilter != null && nameFilter.contains(sourceAttribute.getNodeName())) {
				targetAttributes.setNamedItem(target.getOwnerDocument().importNode(sourceAttribute, true));
			}
		}
	}

	private static void constructDescription(Node sourceNode, PubElement target) {
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0); //$NON-NLS-1$
		if (_description != null) {
			PubElement description = target.addPubElementNS(
					(PublishServiceUtil.PubNS.WIDGET).getNamespaceUri(),
					"widget:description", null); //$NON-NLS-1$
			description.addAttribute(
					"id", //$NON-NLS-1$
					PublishServiceUtil.getNodeAttributeValue(
							_description, "id")); //$NON-NLS-1$
			Node _p = PublishServiceUtil.getChildElementByTagName(_description, "h:p", 0); //$NON-NLS-1$
			PubElement div = description.addPubElementNS(
					(PublishServiceUtil.PubNS.H).getNamespaceUri(),
					"h:div", null); //$NON-NLS-1$
			Document divOwnerDocument = div.getElement().getOwnerDocument();
			
			if (_p == null) {
				NodeList _descriptionChildNodeList = _description
						.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList
						.getLength();
				for (int i = 0; i < _descriptionChildNodeListLength; i++) {
					Node _descriptionChildNode = _descriptionChildNodeList
							.item(i);
					div.appendNode(divOwnerDocument.importNode(_descriptionChildNode, true));
				}
			} else {
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}

	private static void updateUIWidgetInfo(Node source, Node target) {
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']/*[local-name()='p']"); //$NON-NLS-1$
		boolean updateDescription = sourceDescriptions.getLength() == 1;

		if (updateDescription) {
			
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']/*[local-name()='div']"); //$NON-NLS-1$
			if(targetDescriptions.getLength() == 0) {
				// create the widget description element if not there already
				Document targetDoc = target.getOwnerDocument();
				constructDescription(source, new PubElement((Element)target, targetDoc));
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
				
				if(updateDescription) {
					Node targetDescription = targetDescriptions.item(0);	
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}
		
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text"); //$NON-NLS-1$
		boolean updateText = sourceTexts.getLength() == 1;

		if (updateText) {
			
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']"); //$NON-NLS-1$
			updateText = targetTexts.getLength() == 1;
				
			if(updateText) {
				Node targetText = targetTexts.item(0);	
				targetText.setTextContent(sourceText.getTextContent());
			} 
		}
	}

	private static void updateUIInfo(Node source, Node target) {
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']"); //$NON-NLS-1$
		boolean updateDescription = sourceDescriptions.getLength() == 1;

		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0);
			
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']"); //$NON-NLS-1$
			if(targetDescriptions.getLength() == 0) {
				// create the widget description element if not there already
				target.appendChild(sourceDescription.cloneNode(true));
				targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']"); //$NON-NLS-1$
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
			}
			
			if(updateDescription) {
				Node targetDescription = targetDescriptions.item(0);	
				targetDescription.setTextContent(sourceDescription.getTextContent());
			}
		}

		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text"); //$NON-NLS-1$
		boolean updateText = sourceTexts.getLength() == 1;
		
		if (updateText) {
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']"); //$NON-NLS-1$
			if(targetTexts.getLength() == 0) {
				// create the widget text element if not there already
				target.appendChild(sourceText.cloneNode(true));
				targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']"); //$NON-NLS-1$
			} else {
				updateText = targetTexts.getLength() == 1;
			}
			
			if(updateText) {
				Node targetText = targetTexts.item(0);	
				targetText.setTextContent(sourceText.getTextContent());
			} 
		}
	}

	private void updateWidgetInfo(Node source, Node target) {
		mergeAttributes(source, target, getWidgetAttributesToUpdate());
		updateUIWidgetInfo(source, target);
	}

	private static Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document revisionsDOM = null;
		Document commentsDOM = null;
		Document resultsDOM = null;
		Document resourceDOM = null;
		
		PublishService.logger.debug("Retrieve " + resourceId); //$NON-NLS-1$
		
		int posRevision = resourceId.indexOf("@"); //$NON-NLS-1$
		if (posRevision>-1){
			resourceId = resourceId.substring(0,posRevision);
		}

		String resourceUrl = (resourceId.startsWith(Config.getInstance().getRDMFrontSideURL()))
		? resourceId : Config.getInstance().getRDMFrontSideURL() + "/resources/" +  //$NON-NLS-1$
				resourceId;

		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null)
			return resourceDOM;
		
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType(describeInfo.uri, rdfFormat, describeInfo.objectTypeRoles, pubResourceContext);
		String artifactRevision = describeInfo.eTag;

		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource"); //$NON-NLS-1$
		resourceElement.setAttribute("id", resourceId); //$NON-NLS-1$
		resourceElement.setAttribute("type", artifactType); //$NON-NLS-1$
		resourceElement.setAttribute("revision", artifactRevision); //$NON-NLS-1$
		resourceDOM.appendChild(resourceElement);
		
		ReportingConfiguration configuration = pubResourceContext.getConfiguration();
		if(configuration.isGlobalDefault()) {
			String projectUri = pubResourceContext.getResourceProject(resourceUrl);
			if(projectUri != null)
				configuration = pubResourceContext.getDefaultConfiguration(projectUri);
		}
		
		// Get the revisions
		resultsDOM = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/vvcrevisions?url=" +  //$NON-NLS-1$
				resourceUrl, configuration);
		if (resultsDOM == null)
			return resourceDOM;
		
		if(pubResourceContext.shouldDisplayVersionLabel()) {
			decorateWithVersionLabel(resultsDOM);
		}

		revisionsDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element element = revisionsDOM.createElement("revisions"); //$NON-NLS-1$
		revisionsDOM.appendChild(element);
		PublishServiceUtil
		.appendChildNodes(
				PublishServiceUtil.getNodeByTagName(revisionsDOM,
						"revisions"), //$NON-NLS-1$
						PublishServiceUtil.xPathQuery(resultsDOM,
						"/*[local-name()='feed']/*")); //$NON-NLS-1$

		// Get the comments
		resultsDOM = pubResourceContext
				.getResourceDocument(Config.getInstance().getRDMFrontSideURL()
						+ "/comments?resourceURI=" //$NON-NLS-1$
						+ UriUtil.encode(resourceUrl), configuration);
		if (resultsDOM == null) {
			return resourceDOM;
		}

		commentsDOM = PublishServiceUtil.loadDOMInputStream(null);
		element = commentsDOM.createElement("comments"); //$NON-NLS-1$
		commentsDOM.appendChild(element);
		PublishServiceUtil.appendChildNodes(PublishServiceUtil
				.getNodeByTagName(commentsDOM, "comments"), //$NON-NLS-1$
				PublishServiceUtil.xPathQuery(resultsDOM,
						"/*[local-name()='comments']/*")); //$NON-NLS-1$

		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(
				resourceDOM, "resource"), revisionsDOM); //$NON-NLS-1$
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(
				resourceDOM, "resource"), commentsDOM); //$NON-NLS-1$

		return resourceDOM;
	}

	/**
	 * Adds a version label for each entry in a DOM document representing the results of a vvcrevisions query.
	 * This label is either derived from the title of the entry or from the self link, depending
	 * on which information is available.
	 * 
	 * @param resultsDOM A document representing a ATOM feed with entries for each version of an artifact.
	 * @return The modified document containing the new version labels
	 */
	private static Document decorateWithVersionLabel(Document resultsDOM) {
		String revisionLink;
		Element label;
		Node entry;
		Node entryChild;
		Node href;
		Node rel;
		NodeList entryChildren;
		NodeList entries = PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='feed']/*[local-name()='entry']"); //$NON-NLS-1$
		if(entries != null && entries.getLength() != 0) {
			final String revisionSegment = "revision="; //$NON-NLS-1$
			boolean foundRevisionLink;
			for(int i = 0; i < entries.getLength(); i++) {
				entry = entries.item(i);
				entryChildren = entry.getChildNodes();
				if(entryChildren.getLength() != 0) {
					foundRevisionLink = false;
					revisionLink = null;
					entryChild = null;
					// Find the self link within the entry
					for(int n = 0; n < entryChildren.getLength(); n++) {
						entryChild = entryChildren.item(n);
						if("link".equals(entryChild.getLocalName())) { //$NON-NLS-1$
							rel = entryChild.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
							if(rel != null && "self".equals(rel.getTextContent())) { //$NON-NLS-1$
								href = entryChild.getAttributes().getNamedItem("href"); //$NON-NLS-1$
								if(href != null) {
									foundRevisionLink = true;
									revisionLink = href.getTextContent();
									break;
								}
							}
						}
						// Use the artifact title as a fallback in case we don't find a self link
						else if("title".equals(entryChild.getLocalName())) { //$NON-NLS-1$
							foundRevisionLink = true;
							revisionLink = entryChild.getTextContent();
						}
					}
					// Found the info to extract the version label. Create a child that represents it.
					if(foundRevisionLink) {
						if(revisionLink.contains(revisionSegment)) {
							int revisionIdStart = revisionLink.indexOf(revisionSegment) + revisionSegment.length(); 
							int nextParamStart = revisionLink.indexOf('&', revisionIdStart);
							if(-1 < nextParamStart) {
								revisionLink = revisionLink.substring(revisionIdStart, nextParamStart);
							} else {
								revisionLink = revisionLink.substring(revisionIdStart);
							}
						}
						label = resultsDOM.createElement("versionLabel"); //$NON-NLS-1$
						label.setTextContent(revisionLink);
						entry.appendChild(label);
					}
				}
			}
		}
		
		return resultsDOM;
	}

	private static void respond(HttpRequest request, HttpResponse response, int code, String reason) {
		response.setStatusCode(code);
		response.setReasonPhrase(reason);
		if (request.containsHeader("Accept") && HttpParseUtil.isMimeTypeAcceptable(request, HttpContentTypes.HTML.getMimeType(), null))
			PublishServiceUtil.setHtmlResponse(response, reason, code);
		else
			PublishServiceUtil.setResponse(response, reason, code);
	}

	private static void notFound(HttpRequest request, HttpResponse response, String reason){
		respond(request, response, 404, reason);
	}

    private static void badRequest(HttpRequest request, HttpResponse response, String reason) {
        respond(request, response, HttpStatus.SC_BAD_REQUEST, reason);
    }

    private static void forbidden(HttpRequest request, HttpResponse response, String reason) {
        respond(request, response, HttpStatus.SC_FORBIDDEN, reason);
    }

    private static void OK(HttpRequest request, HttpResponse response, String reason) {
        respond(request, response, HttpStatus.SC_OK, reason);
    }

    private static void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("dc:isPartOf=");
        queryBuilder.append('<');
        queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
        queryBuilder.append("/resources> and ");
        
        if (resourceId.startsWith(Config.getInstance().getRDMFrontSideURL())) {
            String url = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceId).toString();
            queryBuilder.append("link=");
            queryBuilder.append('<');
            queryBuilder.append(url);
            queryBuilder.append('>');
        } else {
            queryBuilder.append("link=");
            queryBuilder.append('<');
            queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
            queryBuilder.append("/resources/");
            queryBuilder.append(resourceId);
            queryBuilder.append('>');
        }
        
        String properties[] = { "dc:title", "dc:format", "jazz:resourceContext", "etag" };
        String namespaces[] = { "h=http://www.w3.org/TR/REC-html40#" };
        
        QueryParams qParams = pubResourceContext.getRequestScope().getQueryParams();
        RestParams rParams = pubResourceContext.getRequestScope().getRestParams();
        QueryResults queryResults = QueryServiceUtil.query(queryBuilder.toString(), properties, namespaces, rParams, qParams, null, true);
        List<Result> results = queryResults.getResults();
        for (Result r: results) {
            Binding b = r.getBindingByName("resourceContext");
            LinkInfo incomingLink = new LinkInfo();
            b = r.getBindingByName("resource");
            incomingLink.uri = b.getUri();
            b = r.getBindingByName("etag");
            incomingLink.revision = b == null ? null : b.getLiteral().getContent().replaceAll("\"","");
            b = r.getBindingByName("title");
            incomingLink.title = b == null ? "" : b.getLiteral().getContent();
            b = r.getBindingByName("format");
            incomingLink.format = b == null ? "" : b.getLiteral().getContent();
            String idr = incomingLink.uri.replaceAll(".*/", "");
            incomingLink.info = pubResourceContext.getDescribeInfo(idr, true);
            // Use the id of the describeInfo if it was successful, otherwise use the id of the link
            incomingLink.id = incomingLink.info == null? idr : incomingLink.info.identifier;
            info.incoming.add(incomingLink);
        }
    }

    private static void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext, Document srcDom, DescribeInfo describeInfo) throws Exception {
        // elements of these types are considered links
        NodeList embedLinks = PublishServiceUtil.xPathQuery(srcDom, "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse");
        // collect the unique "link" uris, and the dom elements that reference them
        // (so we can later look up the actual title/rel info from the dom)
        Map<String,Set<Element>> baseLinkUris  = new HashMap<String,Set<Element>>();
        Map<String,Set<Element>> links  = new HashMap<String,Set<Element>>();
        Map<String,Set<Element>> externalLinkUris  = new HashMap<String,Set<Element>>();
        for (int i=0;i<embedLinks.getLength();i++) {
            Element elt = (Element)embedLinks.item(i);
            NamedNodeMap attributes = elt.getAttributes();
            String urlValue = "";
            if (attributes.getNamedItem("srcId") != null)
                urlValue = attributes.getNamedItem("srcId").getNodeValue();
            else if (attributes.getNamedItem("href") != null)
                urlValue = attributes.getNamedItem("href").getNodeValue();
            else if (attributes.getNamedItem("src") != null)
                urlValue = attributes.getNamedItem("src").getNodeValue();
            else if (attributes.getNamedItem("rdf:resource") != null) {
                urlValue = attributes.getNamedItem("rdf:resource").getNodeValue();
            } else if (attributes.getNamedItem("master") != null) { // story:frame type
                urlValue = attributes.getNamedItem("master").getNodeValue();
                int idx = urlValue.indexOf("#");
                if (idx==0) {
                    continue; // link to same document
                } else if (idx>0) {
                    urlValue = urlValue.substring(0, idx);
                }
            } else if (attributes.getNamedItem("ref") != null) { // part:Reuse type
                urlValue = attributes.getNamedItem("ref").getNodeValue();
                int idx = urlValue.indexOf("#");
                if (idx==0) {
                    continue; // link to same document
                } else if (idx>0) {
                    urlValue = urlValue.substring(0, idx);
                }
            }

            boolean linkedArtifactExists = true;

            // if the nodename contains 'rrmCollection:artifact', check the existence of the resource under the URI.
            // if the resource does not exist, the resource is skipped.
            if("rrmCollection:artifact".equals(elt.getNodeName())) {
                linkedArtifactExists = PublishServiceUtil.doesResourceExist(pubResourceContext, urlValue);
            }

            if (linkedArtifactExists && urlValue.compareTo("")!=0) {
                if (urlValue.indexOf(":/")>-1 || !urlValue.startsWith("rrc")) {
                    // this is a link to an external resource
                    Set<Element> eltSet = externalLinkUris.get(urlValue);
                    if (eltSet == null)
                        eltSet = new HashSet<Element>();
                    eltSet.add(elt);
                    externalLinkUris.put(urlValue, eltSet);
                    continue;
                }
                // split the list into those already described
                // and those that still need to be described
                if (pubResourceContext.getDescribeInfo(urlValue) != null) {
                    Set<Element> eltSet = links.get(urlValue);
                    if (eltSet == null)
                        eltSet = new HashSet<Element>();
                    eltSet.add(elt);
                    links.put(urlValue, eltSet);
                } else {
                    Set<Element> eltSet = baseLinkUris.get(urlValue);
                    if (eltSet == null)
                        eltSet = new HashSet<Element>();
                    eltSet.add(elt);
                    baseLinkUris.put(urlValue, eltSet);
                }
            }
        }

        // use the describe service to get info about the "baseLinkUris",
        // and move those that could be described over to the links
        Map<String, DescribeInfo> map = pubResourceContext.bulkDescribe(baseLinkUris.keySet(), NULL_PROJECT);

        for (String id : map.keySet()) {
        	Set<Element> linkElements = baseLinkUris.get(id);
    		links.put(id, linkElements);
    		baseLinkUris.remove(id);
        }

        // now that we have all the description info for the links, process 
        // the lists of links/baseLinks looking for elements in the dom that
        // reference them and use that to collect title and rel info for the
        // links.
        for (Entry<String,Set<Element>> link : links.entrySet()) {
            DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
            if (info != null) {
                for (Element le : link.getValue()) {
                    LinkInfo outgoingLink = new LinkInfo();
                    outgoingLink.info = info;
                    Node relNode = le.getAttributes().getNamedItem("rel");
                    if (relNode != null)
                        outgoingLink.rel = relNode.getTextContent();

                    String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();

                    // story:frame and part:Reuse contain no title text
                    if (le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse"))
                        title = "";

                    if (!"".equals(title))
                        outgoingLink.title = title;
                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        for (Entry<String,Set<Element>> entry : baseLinkUris.entrySet()) {
            Set<Element> linkElements = entry.getValue();
            if (linkElements != null) {
                for (Element le : linkElements)
                {
                    LinkInfo outgoingLink = new LinkInfo();
                    Node relNode = le.getAttributes().getNamedItem("rel");
                    if (relNode != null)
                        outgoingLink.rel = relNode.getTextContent();
                    outgoingLink.relation = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(entry.getKey()).toString();
                    String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
                    if (!"".equals(title))
                        outgoingLink.title = title;
                    else
                        outgoingLink.title = outgoingLink.relation;
                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        for (Entry<String,Set<Element>> entry : externalLinkUris.entrySet()) {
            Set<Element> linkElements = entry.getValue();
            if (linkElements != null) {
                for (Element le : linkElements)
                {
                    LinkInfo outgoingLink = new LinkInfo();
                    Node relNode = le.getAttributes().getNamedItem("rel");
                    if (relNode != null)
                        outgoingLink.rel = relNode.getTextContent();

                	String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
                    if (!"".equals(title))
                	    outgoingLink.title = title;

                    outgoingLink.relation = entry.getKey();
                    String idr = outgoingLink.relation.replaceAll(".*/", "");
                    outgoingLink.info = pubResourceContext.getDescribeInfo(idr, true);
                    // Use the id of the describeInfo if it was successful, otherwise use the id of the link
                    outgoingLink.id = outgoingLink.info == null? idr : outgoingLink.info.identifier;
                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        
        if (isViewUri(describeInfo.uri)) {
        	// if the URI is a view, also add the resources the view lists as outgoing links
        	RestParams params = pubResourceContext.getRequestScope().getRestParams();
            pubResourceContext.convertToLC(params, describeInfo.uri);
            params.setComponent(pubResourceContext.getRequestScope().getComponentURI());
            params.setProjectContext(pubResourceContext.getRequestScope().getProjectURL());
            params.setPreauthorizedUser();
            params.setURI(describeInfo.uri);                    
            MaterializedViewExecutor exec = new MaterializedViewExecutor(describeInfo.uri, params);
            ViewQueryResults structureResults = exec.executeToRetrieveStructure();
            ViewQueryResults dataResults = exec.executeToRetrieveData(MV_SELECT_FIELDS, structureResults, null);
            Iterator<ViewQuerySolution> it = dataResults.iterator();
            while(it.hasNext()) {
            	LinkInfo outgoingLink = new LinkInfo();
            	ViewQuerySolution result = it.next();
            	String url = ((Binding)result.get("R1")).getUri();
            	outgoingLink.relation = url;
            	Binding identifier = (Binding)result.get(MV_IDENTIFIER_FIELD);
            	if(identifier != null) {
            		outgoingLink.id = identifier.getLiteral().getContent();
            	}
            	Binding title = (Binding)result.get(MV_TITLE_FIELD);
            	if(title != null) {
            		outgoingLink.title = title.getLiteral().getContent();
            	}
            	describeInfo.outgoing.add(outgoingLink);
            }
        }
    }

    private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, String xPathQuery, boolean prependUnderscore) throws Exception {
        // Aggregate the contents
        Document dom = PublishServiceUtil.loadDOMInputStream(null);
        String elementName = new StringBuilder("aggregated").append(pubType.plural.substring(0,1).toUpperCase()).append(pubType.plural.substring(1)).append("Content").toString();
        Element element = dom.createElement(elementName);
        dom.appendChild(element);
        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
        if (nodeList != null) {
            String[] uriValueList;
            // Harvest the collected items
            uriValueList = new String[nodeList.getLength()];
            int nodeListLength = nodeList.getLength();
            for (int i = 0; i < nodeListLength; i++) {
                Node node = nodeList.item(i);
                uriValueList[i] = node.getNodeValue().replaceAll(".*/", "");
            }
            if (uriValueList.length > 0) {
                pubResourceContext.startHarvesting(uriValueList);
                int childCount = nodeList.getLength();
                for (int i = 0; i < childCount; i++) {
                    Document childResourceDom = null;
                    Node node = nodeList.item(i);
                    String resourceId = node.getNodeValue().replaceAll(".*/", "");
                    // get the xml resource document
                    childResourceDom = getResource(pubResourceContext, resourceId, false, srcDom, prependUnderscore, false, false);
                    PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
                }
                return dom;
            }
        }
        return dom;
    }

    private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, Collection<DescribeInfo> children, boolean prependUnderscore) throws Exception {
        // Aggregate the contents
        Document dom = PublishServiceUtil.loadDOMInputStream(null);
        String elementName = new StringBuilder("aggregated").append(pubType.plural.substring(0,1).toUpperCase()).append(pubType.plural.substring(1)).append("Content").toString();
        Element element = dom.createElement(elementName);
        dom.appendChild(element);
        // Harvest the collected items
        String[] uriValueList = new String[children.size()];
        int i = 0;
        for (DescribeInfo childInfo : children)
        	uriValueList[i++] = childInfo.id;

        if (uriValueList.length > 0) {
            pubResourceContext.startHarvesting(uriValueList);
            for (DescribeInfo childInfo : children) {
            	// get the xml resource document
            	Document childResourceDom = getResource(pubResourceContext, childInfo.id, false, srcDom, prependUnderscore, false, false);
            	PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
            }
        }
        return dom;
    }

    private static String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
        String result = "";
        // build the source dom
        Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());
        // serialize the matching nodes
        Transformer transformer = TransformerFactoryUtil.checkoutTransformer();
        try {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter stringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(stringWriter);
            NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
            for (int i=0;i<nodeList.getLength();i++) {
                DOMSource domSource = new DOMSource(nodeList.item(i));
                transformer.transform(domSource, streamResult);
            }
            result = stringWriter.toString();
        } finally {
            TransformerFactoryUtil.checkinTransformer(transformer);
        }
        return result;
    }

    private static class OrderedManifest extends Manifest {
        
        public OrderedManifest(FileInputStream fileInputStream) throws IOException {
            super(fileInputStream);
        }

        private Map<String,Attributes> orderedAttributes;

        public Map<String,Attributes> getOrderedAttributes() {
            if (orderedAttributes == null)
                orderedAttributes = new LinkedHashMap<String,Attributes>();
            return orderedAttributes;
        }

        public Attributes getAttributes(String name) {
            Attributes attr = (Attributes) getEntries().get(name);
            if (attr == null) {
                attr = new Attributes();
                getEntries().put(name, attr);
                getOrderedAttributes().put(name, attr);
            }
            return attr;
        }
    }

    private static OrderedManifest getManifest(String dir) throws FileNotFoundException, IOException {
        String manifestPath = new StringBuilder(String.valueOf(dir)).append("/META-INF/MANIFEST.MF").toString();
        return new OrderedManifest(new FileInputStream(manifestPath));
    }

    public void doInitialize( InternalHttpExecutionContext context, Tracer _tracer) throws Exception {
    	final String _source = Tracer.getSource( this, "doInitialize");
    	_tracer.call(_source, new Object[] {context});

    	HttpResponse response = context.getResponse();
        
        ResponseBuilder builder = new ResponseBuilder();
        if (RepositoryRoleCheck.INSTANCE.isJazzAdminOrJazzProjectAdmin("reporting", RRSNLS.getNLS(ServerMessages.class).AuditAdminGenerateReportTemplateLibrary)) {
            try {
                initPublishing(_tracer);
                builder.addToResponse(NLS.bind(RRSNLS.getNLS(PublishMessages.class).InitializationCompletedSuccessfully, ""));
                response.setStatusCode(HttpStatus.SC_CREATED);
            } catch (InternalServerErrorException e) {
                final String message = e.getMessage();
                _tracer.warn(message);
                builder.addToResponse(message);
            	response.setStatusCode( e.getErrorCode() );
            } finally {
                PublishServiceUtil.writeResponse(response, builder.closeResponse());
            }
            _tracer.endCall(_source);
            return;
        }
        
                                _tracer.warn("User is not authorized to initialize the publish services");
                builder.addToResponse(NLS.bind(RRSNLS.getNLS(PublishMessages.class).UserIsNotAdmin, ""));
                PublishServiceUtil.writeResponse(response, builder.closeResponse());
        		response.setStatusCode( HttpStatus.SC_UNAUTHORIZED );
		_tracer.endCall(_source);
    }

    private static String trimIfNotNull(String value) {
        return value != null ? value.trim() : value;
    }

	// Paper sizes with their numeric page setup values
	enum PaperSize {
		A3(0),
		A4(1),
		A5(2),
		B4(3),
		B5(4),
		EXECUTIVE(5),
		FOLIO(6),
		LEDGER(7),
		LEGAL(8),
		LETTER(9),
		ENVELOPE(10),
		QUARTO(11),
		STATEMENT(12),
		TABLOID(13),
		PAPER10x14(14),
		PAPER11x17(15);
		
		private int value;
		
		private PaperSize(int val) {
			value = val;
		}
		
		public int getValue() {
			return value;
		}
		
		public static PaperSize getPaperSize(int val) {
			for (PaperSize size : values()) {
				if (size.getValue() == val) {
					return size;
				}
			}
			return null;
		}
	}

	//This function will upload the resources once they've been read from the resource directory 
	public static void initPublishing(Tracer _tracer) throws Exception {
		final String _source = Tracer.getSource(LegacyPublishService.class, "initPublishing"); //$NON-NLS-1$
		_tracer.call(_source);
		
		_tracer.debug("Check the configured font exists on the server", new Object[0]);//$NON-NLS-1$
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		boolean fontExistsOnServer = false;
		for (Font font : env.getAllFonts()) {
		   if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
			   fontExistsOnServer = true;
			   break;
		   }
		}
		_tracer.debug("Font exists on the server: " + fontExistsOnServer, new Object[]{fontExistsOnServer});//$NON-NLS-1$
		
		//Check the configured reports paper size is a valid format
		//When it isn't, a warning is logged and no paper size is applied
		PaperSize paperSize = null;
		try {
			paperSize = PaperSize.valueOf(Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize().toUpperCase());
			if (paperSize == null) { 
				_tracer.warn("Unable to obtain paper size");//$NON-NLS-1$
				throw new Exception("Invalid paper size");//$NON-NLS-1$
			}
		} catch (Exception e){ 
			_tracer.warn(e.getMessage());
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomPaperSizeNotValid, Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize()));
		}
		if (!fontExistsOnServer) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomFontNotFound, Activator.getInstance().getService(IConfig.class).getPublishFont()));
		}

		String repoURI = Config.getInstance().getRDMFrontSideURL() + "/publish/templateLibrary/"; //$NON-NLS-1$
		IConfig config = Activator.getInstance().getService(IConfig.class);
		
		File directory = config.getAppContextConfigFile("reporting/initialization"); //$NON-NLS-1$
		String resourcesPath = directory.getAbsolutePath(); 
		if (!(new File(resourcesPath)).exists()) {
			_tracer.warn("Resources path does not exist"); //$NON-NLS-1$
			throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, resourcesPath));
		}
	    OrderedManifest mf = getManifest(resourcesPath);
        Map<String, Attributes> orderedAttributes = mf.getOrderedAttributes();

		// create json library object to store reports
        JSONObject jsonLibrary = new JSONObject();
        JSONArray reports = new JSONArray();
		
		PublishRPEReports rpe = new PublishRPEReports(null, _tracer);
        
        // process each manifest entry
        for (String name : orderedAttributes.keySet()) {
			if (CharUtil.isNullOrBlank(name)) {
				_tracer.warn("Empty or null attribute detected"); //$NON-NLS-1$
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName, "")); //$NON-NLS-1$
				throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName, "")); //$NON-NLS-1$
			}
			Attributes attributes = orderedAttributes.get(name);
			String contentType = attributes.getValue(Attributes.Name.CONTENT_TYPE);
			String location = trimIfNotNull(attributes.getValue("Location")); //$NON-NLS-1$
			if (CharUtil.isNullOrBlank(location)) {
				_tracer.warn("Empty or null location attribute detected"); //$NON-NLS-1$
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
				throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
			}
			
			// Check whether the entry is a report
			String isReportStr = trimIfNotNull(attributes.getValue("Is-Report")); //$NON-NLS-1$
			boolean isReport = Boolean.parseBoolean(isReportStr);
			String url = null;
			String description = null;
			String label = null;
			String[] reportContext = null;
			
			// report describing information in json format to add to library
			JSONObject report = new JSONObject();
			if (isReport) {
                //extract label
                label = trimIfNotNull(attributes.getValue("Label")); //$NON-NLS-1$
                label = substituteTemplateMessage(label);
                
                if (CharUtil.isNullOrBlank(label)) {
                	_tracer.warn("Empty or null label attribute detected"); //$NON-NLS-1$
                	PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                	throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                }
                
                //extract description
                description = trimIfNotNull(attributes.getValue("Description")); //$NON-NLS-1$
                description = substituteTemplateMessage(description);
                
				//extract report context, defaulting to all contexts
				JSONArray jsonReportContext = new JSONArray();
				String reportCtxt = trimIfNotNull(attributes.getValue("Context")); //$NON-NLS-1$
				if (!CharUtil.isNullOrBlank(reportCtxt)) {
					reportContext = reportCtxt.split(","); //$NON-NLS-1$
				} else {
					reportContext = new String[] {"view", "module", "collection"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				name = UriUtil.encode(trimIfNotNull(name));
				url = repoURI + name;
				url = (url != null) ? url.trim() : url;
				
                report.put("label", label); //$NON-NLS-1$
				report.put("description", description); //$NON-NLS-1$
				report.put("url", url); //$NON-NLS-1$
				for (String cont : reportContext) {
					jsonReportContext.add(cont.trim()); 				
				}
				report.put("context", jsonReportContext); //$NON-NLS-1$
			} else {
				// Customise stylesheets
				if (name.endsWith(OutputFormat.DOC.getStylesheetExtension()))
					customizeStylesheet(resourcesPath, location, fontExistsOnServer, paperSize, OutputFormat.DOC);
				else if (name.endsWith(OutputFormat.HTML.getStylesheetExtension()))
					customizeStylesheet(resourcesPath, location, fontExistsOnServer, null, OutputFormat.HTML);
			}
			
			File file = new File(resourcesPath, location);
			if (!file.exists()) {
				_tracer.warn("Path not found", new Object[]{resourcesPath, location}); //$NON-NLS-1$
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
				throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
			}
			
			if (file.isFile()) {
				try {
					postResource(file, contentType, name, _tracer);
				} catch (RRSException e) {
					_tracer.warn(e.getMessage());
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, e.getMessage()));
					_tracer.debug("Key Set:\n" + attributes.keySet().toString() + "\nValues:\n" + attributes.values().toString(), new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
					throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, "<br>" + e.getMessage())); //$NON-NLS-1$
				}
				if (isReport) {
					reports.add(report);
	                // upload the report template parameters alongside the report
	     			if (PublishRPEReportsUtils.isOSSupported()) {
	     				try {
	     					String reportInfo = rpe.getParams(url, label, description, file.getAbsolutePath());
	     	    			postResource(StreamUtil.stringToUTFByteStream(reportInfo), "application/json", name + ".json", _tracer); //$NON-NLS-1$ //$NON-NLS-2$
	     				} catch (Exception e) {
	     					_tracer.warn(e.getMessage());
	     					PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_EngineConfigurationError, e);
	     					_tracer.debug("Unable to retireve " + label + " template parameters", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
	     				}
	     			} else {
	     				PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_UnsupportedOS);
	     			}
				}
			} else {
				for (File f : file.listFiles()) {
					if (f.isFile()) {
						// Customise stylesheets
						if (f.getName().endsWith(OutputFormat.DOC.getStylesheetExtension()))
							customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, paperSize, OutputFormat.DOC);
						else if (f.getName().endsWith(OutputFormat.HTML.getStylesheetExtension()))
							customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, null, OutputFormat.HTML);
						
						postResource(f, contentType, f.getName(), _tracer);
					}
				}
			}
		}
        // upload the template library listing all reports
		jsonLibrary.put("reports", reports); //$NON-NLS-1$
        postResource(StreamUtil.stringToUTFByteStream(jsonLibrary.toString()), "application/json", "templateLibrary", _tracer); //$NON-NLS-1$ //$NON-NLS-2$
		_tracer.endCall(_source);
	}

	//This function will modify the stylesheet with the configured formatting:
	//for Word templates the font (when it exists on the server) and the paper size,
	//for HTML stylesheets the font-family declarations.
	private static void customizeStylesheet(String resourcesPath, String location, boolean fontExists, PaperSize paperSize, OutputFormat format) {
		if (location != null && new File(location).isAbsolute()) {
			// An absolute location, as passed for directory entries, is split at its last
			// separator into a directory and a file name, which replaces resourcesPath.
			resourcesPath = location.substring(0, location.lastIndexOf(File.separator) + 1);
			location = location.substring(location.lastIndexOf(File.separator) + 1);
		}
		File file = new File(resourcesPath, location);
		if (!file.exists() || !file.isFile())
			return;
		
		switch (format) {
		case DOC:
			FileInputStream input = null;
			try {				
				// Load the template as aspose.document
				ConvertVisitor.initLicense();
				FileFormatInfo info = FileFormatUtil.detectFileFormat(file.getPath());
				// only the supported template load formats are customized
				if (info.getLoadFormat() != 10  && info.getLoadFormat() != 31 ) {
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_WordTemplateIncompatibleForCustomization, location));
					return;
				}
				else {
					input = new FileInputStream (file);
					com.aspose.words.Document doc = new com.aspose.words.Document(input);				
					input.close();				

					//sanitize the doc by resetting author etc
					try {
						sanitizeTheDoc(doc, file);
					}
					catch (Throwable t) {
						PublishService.logger.error(t.getMessage());
					}

					// Customise font
					if (fontExists)
						doc = applyCustomFontToStylesheet(doc, file.getName());
					
					// Customise page size
					if (paperSize != null)
						doc = applyCustomPageSizetoStylesheet(doc, file.getName(), paperSize);
					
					// Save the doc
					doc.save(file.getAbsolutePath());
				}
				
			} catch (Exception e) {
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
			}
			
			break;
		case HTML:
			
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(file);
				StringBuffer cssFile = new StringBuffer(StreamUtil.readStream(stream));
				stream.close();
				
				// Replace the font-family with custom font
				String key = "font-family:"; //$NON-NLS-1$
				String font = key + "\""+ Activator.getInstance().getService(IConfig.class).getPublishFont() + "\",\"sans-serif\""; //$NON-NLS-1$ //$NON-NLS-2$
				int init = cssFile.indexOf(key);
				while (init != -1) {
					int end = cssFile.indexOf(";", init); //$NON-NLS-1$
					if (end > init) {
						cssFile.delete(init, end);
						cssFile.insert(init, font);
					}
					init = cssFile.indexOf(key, init + key.length());
				}
				
				// Write the file
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(cssFile.toString().getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				fileOutputStream.close();
			} catch (IOException e) {
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
			}
			break;
		
		default:
			PublishService.logger.warn("customizeStylesheet(...): Unexpected format "+format.name()); //$NON-NLS-1$
			break;
		}
	}

	private static void sanitizeTheDoc(com.aspose.words.Document doc, File file) {

		PublishService.logger.info("Sanitizing " + file.getName()); //$NON-NLS-1$

		//Only built-in document properties are reset; custom properties are left as they are
		BuiltInDocumentProperties builtInProps = doc.getBuiltInDocumentProperties();
		for (DocumentProperty documentProperty : builtInProps) {
			if ("Author".equals(documentProperty.getName()) ||  //$NON-NLS-1$
					"Company".equals(documentProperty.getName()) ||  //$NON-NLS-1$
					"LastSavedBy".equals(documentProperty.getName())) { //$NON-NLS-1$
				documentProperty.setValue("");  //$NON-NLS-1$
			}
		}
	}

	private static com.aspose.words.Document applyCustomFontToStylesheet(com.aspose.words.Document doc, String fileName) {
		int fontCounter = 0;
		for (Style style : doc.getStyles()) {
			com.aspose.words.Font font = style.getFont();
			if (font == null) continue;
			try {
				if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
					PublishService.logger.debug("Font for " + style.getName() + " is the same as configured, skipping this style"); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				
				PublishService.logger.debug("Changing Style " + style.getName() + " font from " + font.getName() + " to " + Activator.getInstance().getService(IConfig.class).getPublishFont()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				font.setName(Activator.getInstance().getService(IConfig.class).getPublishFont());
				fontCounter++;
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}
		PublishService.logger.debug("Updated " + fontCounter + " fonts on " + fileName); //$NON-NLS-1$ //$NON-NLS-2$
		return doc;
	}

	private static com.aspose.words.Document applyCustomPageSizetoStylesheet(com.aspose.words.Document doc, String fileName, PaperSize paperSize) {
		try {
			DocumentBuilder builder = new DocumentBuilder(doc);
			if (builder.getPageSetup().getPaperSize() == paperSize.getValue()) {
				PublishService.logger.debug("Page size from " + fileName + " is the same as configured, skipping this template"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				PublishService.logger.debug("Changing page size from " + PaperSize.getPaperSize(builder.getPageSetup().getPaperSize()) + " to " + paperSize); //$NON-NLS-1$ //$NON-NLS-2$
				builder.getPageSetup().setPaperSize(paperSize.getValue());
			}
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		return doc;
	}

	private static IServiceResponse postResource(InputStream content, String contentType, String slug, Tracer _tracer) {
		final String _source = Tracer.getSource(LegacyPublishService.class, "postResource1"); //$NON-NLS-1$
		_tracer.call(_source, content, contentType, slug);
		
		// Update the templates with same name (slug)
		String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getStorageName() + "/"; //$NON-NLS-1$
		
		StorageParams params = new StorageParams();
		params.setContentType(contentType);
		
		// Re-serialize JSON content before storing it
		if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
			try {
				MappedJsonObject obj = MappedJsonObject.parse(content);
				content = (new ByteArrayInputStream(obj.serializeToBytes(IDataTransformService.URIStyle.JPI)));
			} catch (Exception e) {
				_tracer.warn(e.getMessage()); 
				throw Throwables.propagate(e);
			}
		}
		
		// Delete existing template and then create the new one
		params.setURI(url + slug);
		params.setPreauthorizedUser();
		params.setDontVersion(true);
		
		try {
			IStorageService.DELETE.create(params).execute();
		} catch (Exception e) {
			_tracer.warn(e.getMessage());
		}

		params.setName(slug);
		params.setURI(url);
		IServiceResponse response = IStorageService.CREATE.create(params.setStream(content)).execute();
		
		_tracer.endCall(_source);
		return response;
	}

	private static IServiceResponse postResource(File resourceFile, String contentType, String slug, Tracer _tracer) {
		final String _source = Tracer.getSource(LegacyPublishService.class, "postResource2"); //$NON-NLS-1$
		_tracer.call(_source, resourceFile, contentType, slug);
		
		try {
			InputStream content = new FileInputStream(resourceFile);
			return postResource(content, contentType, slug, _tracer);
		} catch (FileNotFoundException e) {
			_tracer.warn(e.getMessage());
			throw Throwables.propagate(e);
		} finally {
			_tracer.endCall(_source);
		}
	}

    private void findReportTemplatesForResources(InternalHttpExecutionContext context, String uri, Tracer _tracer)
            throws Exception {
        String _source = Tracer.getSource(this, "findReportTemplatesForResources");
        _tracer.call(_source, new Object[] { context, uri });

        HttpRequest contextrequest = context.getRequest();
        String requestURI = RequestUtils.getRequestURI(contextrequest);
        String jsonRequestString = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest) contextrequest)
                .getEntity().getContent());

        // Resource URL -> type; URLs on this server are resolved by a query, others get type 1
        Map<String, Integer> types = new HashMap<String, Integer>();
        if (jsonRequestString != null && !jsonRequestString.isEmpty() && !jsonRequestString.startsWith("NONE")) {
            JSONArray resourceArray = JSONArray.parse(new StringReader(jsonRequestString));
            ListIterator<?> iterator = resourceArray.listIterator();
            Set<String> urlsForQuery = Sets.newHashSet();
            while (iterator.hasNext()) {
                String url = iterator.next().toString();
                if (url.contains(Config.getInstance().getRDMFrontSideURL())) {
                    urlsForQuery.add(url);
                    continue;
                }
                if (!url.isEmpty() && !url.contains("dojo")) {
                    types.put(url, 1);
                }
            }
            if (!urlsForQuery.isEmpty()) {
                long timer = System.currentTimeMillis();
                types.putAll(getTypeForFiltering(urlsForQuery, context.getProjectContext(), context.getConfiguration()));
                _tracer.debug("Query for retrieving resources types for reports took "
                        + (System.currentTimeMillis() - timer) + " ms", new Object[0]);
            }
        }

        _tracer.debug(context.getRequest().getRequestLine().getMethod() + ": " + requestURI, new Object[] { requestURI });
        String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        String location = Config.getInstance().getJFSStorageUrl()
                + PublishServiceUtil.TemplateLocation.getStorageName() + "/" + name;
        _tracer.debug("Retrieving from storage using " + location, new Object[] { location });

        IServiceRequest request = IStorageService.RETRIEVE.create(context.getStorageParams().setURI(location));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream) response.getAdapter(InputStream.class);
        byte[] contentBytes = null;
        String contentType = response.getContentType();
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
            _tracer.debug("Json content detected", new Object[] { contentType });
            long timer = System.currentTimeMillis();
            MappedJsonObject transform = MappedJsonObject.parse(stream);
            if (types.size() > 0) {
                filterBasedOnType(types, transform);
            }
            contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            _tracer.debug("Report filter based on type took " + (System.currentTimeMillis() - timer) + " ms",
                    new Object[0]);
        }
        addContentToResponse(context.getResponse(), contentBytes, contentType);
        _tracer.debug(context.getResponse().getStatusLine() + ": " + location, new Object[] { location });
        _tracer.endCall(_source);
    }

    protected void doGetResourceInternal(InternalHttpExecutionContext context, String uri, Tracer _tracer)
            throws UnsupportedEncodingException, Exception {
        String _source = Tracer.getSource(this, "doGetResourceInternal");
        _tracer.call(_source, new Object[] { context, uri });

        HttpRequest contextrequest = context.getRequest();
        String requestURI = RequestUtils.getRequestURI(contextrequest);
        _tracer.debug(context.getRequest().getRequestLine().getMethod() + ": " + requestURI, new Object[] { requestURI });
        String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        String location = Config.getInstance().getJFSStorageUrl()
                + PublishServiceUtil.TemplateLocation.getStorageName() + "/" + name;
        _tracer.debug("Retrieving from storage using " + location, new Object[] { location });

        IServiceRequest request = IStorageService.RETRIEVE.create(context.getStorageParams().setURI(location));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream) response.getAdapter(InputStream.class);
        byte[] contentBytes = null;
        String contentType = response.getContentType();
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
            _tracer.debug("Json content detected", new Object[] { contentType });
            MappedJsonObject transform = MappedJsonObject.parse(stream);
            contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            addContentToResponse(context.getResponse(), contentBytes, contentType);
        } else {
            // The reports feed is cleaned unless the caller is authenticated as a functional user
            // and isInternalUserAgent recognizes it. Internal callers get the stored feed unchanged.
            if (Strings.nullToEmpty(requestURI).contains("/publish/report/reportsFeed")
                    && !(isInternalUserAgent(context.getRestParams())
                            && TeamServiceContext.getCurrent().isAuthenticatedAsFunctionalUser())) {
                stream = cleanReportsFeed(stream, contentType, _tracer);
            }
            contentBytes = StreamUtil.toBytes(stream);
        }
        addContentToResponse(context.getResponse(), contentBytes, contentType);
        _tracer.debug(context.getResponse().getStatusLine() + ": " + location, new Object[] { location });
        _tracer.endCall(_source);
    }

    @Deprecated
    protected void doGetPrintReport(PubResourceContext pubResourceContext) throws Exception {
        Tracer _tracer = pubResourceContext.getTracer();
        String _source = Tracer.getSource(this, "doGetPrintReport");
        _tracer.call(_source, new Object[0]);

        HttpRequest request = pubResourceContext.getExecutionContext().getRequest();
        HttpResponse response = pubResourceContext.getExecutionContext().getResponse();

        URLDisector requestUrl = new URLDisector(request);

        // Arguments to include attributes, comments etc
        boolean showAttributes = Boolean.parseBoolean(requestUrl.getFirstValue("includeAttributes", "false"));
        boolean showComments = Boolean.parseBoolean(requestUrl.getFirstValue("includeComments", "false"));
        boolean showEmbedTitles = Boolean.parseBoolean(requestUrl.getFirstValue("showEmbedTitles", "false"));
        _tracer.debug("Request param values for showAttr, showComments, showEmbedTitles",
                new Object[] { showAttributes, showComments, showEmbedTitles });

        String requestURI = RequestUtils.getRequestURI(request);
        _tracer.debug(request.getRequestLine().getMethod() + ": " + requestURI, new Object[0]);

        // The last path segment names the kind of resource to print
        String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        if (name.contains("?")) {
            name = name.substring(0, name.indexOf("?"));
        }

        String publishURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getStorageName() + "/";
        String artifact = requestUrl.getFirstValue("resourceURI");
        if (artifact == null) {
            _tracer.debug("No resource URI param found in request", new Object[0]);
            badRequest(request, response, "Missing resourceURI");
            _tracer.endCall(_source);
            return;
        }

        String outputFormatText = requestUrl.getFirstValue("format");
        OutputFormat outputFormat = null;
        if (outputFormatText == null || outputFormatText.equals("")) {
            outputFormat = OutputFormat.PDF;
        } else {
            outputFormat = OutputFormat.getOutputFormat(outputFormatText);
        }

        _tracer.debug("Using output format " + outputFormat, new Object[] { outputFormat });
        String reportName = name + artifact;

        // Now build the JSON for Report Generator
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("appendDate", "true");
        jsonRequest.put("output", outputFormat.getRPEFormatName());

        jsonRequest.put("artifacts", artifact);

        JSONArray params = new JSONArray();

        JSONObject param = new JSONObject();
        param.put("name", "showComments");
        param.put("value", showComments);
        params.add(param);

        param = new JSONObject();
        param.put("name", "showAttributes");
        param.put("value", showAttributes);
        params.add(param);

            param = new JSONObject();
            param.put("name", "showEmbedTitles");
            param.put("value", showEmbedTitles);
            params.add(param);
            
            jsonRequest.put("numberedHeaders", false);
        String[] attributes = requestUrl.getValues("attributeURI");
        if (attributes != null) {
            StringBuilder attributeURI = new StringBuilder();
            for (int i = 0; i < attributes.length; i++) {
                attributeURI.append(attributes[i]);
                attributeURI.append(',');
            }
            attributeURI.deleteCharAt(attributeURI.length() - 1);
            param = new JSONObject();
            param.put("name", "_attributeURI");
            param.put("value", attributeURI.toString());
            params.add(param);
        }

        // driver param
        param = new JSONObject();
        param.put("name", "LegacyPDFDriver");
        param.put("value", false);
        params.add(param);

        if (name.equalsIgnoreCase("collection")) {
            param = new JSONObject();
            param.put("name", "_collectionURI");
            param.put("value", artifact);
            params.add(param);
        } else if (name.equalsIgnoreCase("module")) {
            param = new JSONObject();
            param.put("name", "_moduleURI");
            param.put("value", artifact);
            params.add(param);
        }

        // Server url
        param = new JSONObject();
        param.put("name", "_serverURL");
        param.put("value", Config.getInstance().getRDMFrontSideURL());
        params.add(param);

        jsonRequest.put("params", params);
        jsonRequest.put("outputName", reportName);

        if (name.equalsIgnoreCase("module")) {
            String layout = requestUrl.getFirstValue("layout");
            if ((layout == null) || (layout.equals("book")) || (layout.equals(""))) {
                jsonRequest.put("url", publishURL + "templateLibrary/printModuleBook");
            } else if (layout.equals("table")) {
                jsonRequest.put("url", publishURL + "templateLibrary/printModuleTable");
            }
        } else if (name.equalsIgnoreCase("requirement") || name.equalsIgnoreCase("collection")) {
            jsonRequest.put("url", publishURL + "templateLibrary/printArtifact");
        } else {
            _tracer.warn("Unknown option " + name);
            badRequest(request, response, "Unsupported service");
            _tracer.endCall(_source);
            return;
        }

        _tracer.debug("Print report request: \n" + jsonRequest.toString(), new Object[] { jsonRequest.toString() });
        InputStream requestContent = new ByteArrayInputStream(jsonRequest.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));

        IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance()
                .getService(IInternalExecutionService.class);
        String correlationId = internalExecutionService.getCorrelationIdFromRequest(request);
        Map<String, String> headers = new HashMap<String, String>();
        for (Header header : request.getAllHeaders()) {
            if (!"Request-URI".equals(header.getName()))
                headers.put(header.getName(), header.getValue());
        }
        headers.put("Report-Priority", "0");
        InternalHttpExecutionContext context = internalExecutionService.createCommandContextForPost(null,
                publishURL + "report", requestContent, "application/json", headers, correlationId, null,
                pubResourceContext.getConfiguration().getLocalUri());

        ReportPostRequest generateReportCommand = null;
        try {
            String jsonRequestString = null;
            try {
                jsonRequestString = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest) request).getEntity().getContent());
                _tracer.debug("JSON Request:\n" + jsonRequestString, new Object[] { jsonRequestString });
                if (CharUtil.isNullOrBlank(jsonRequestString))
                    jsonRequestString = null;
            } catch (Exception e) {
                /* ignore the string */
                _tracer.warn("Could not parse JSON request string: " + e.getMessage());
            }

                generateReportCommand = PublishRPEReports.getGenerateReportCommand(domainService,
                    pubResourceContext, context, jsonRequest, jsonRequestString, _tracer);
            ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);
            commandRunner.runCommand(generateReportCommand);
        } catch (OperationCanceledException e) {
            _tracer.warn("Operation cancelled: " + e.getMessage());
            String responseError = context.getResponse().getStatusLine().toString()
                    + StreamUtil.inputStreamToString(context.getResponse().getEntity().getContent());
            PublishService.logger.error(NLS
                    .bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, responseError));

            HttpClientUtil
                    .setBodyResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, responseError));
            _tracer.endCall(_source);
            return;
        }

        String uri = generateReportCommand.getResultUri();
        if (CharUtil.isNullOrBlank(uri)) {
            _tracer.warn("Null uri returned by report command");
            PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name,
                    generateReportCommand.getStatusMsg()));
            HttpClientUtil.setBodyResponse(response,
                    NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()));
            response.setStatusCode(500);
            _tracer.endCall(_source);
            return;
        }

        // Payload is simply a URL. Get the final URL.
        _tracer.debug("Report printArtifact result: " + uri, new Object[0]);

        IServiceExchange x = IRestClient.GET.create(new RestParams().setURI(uri)).executeWithExchange();
        DefaultExchangeHTTPSerializer.INSTANCE.serialize(x, response);
        if (x.getError() != null) {
            PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name,
                    generateReportCommand.getStatusMsg()), x.getError());
            _tracer.endCall(_source);
            return;
        }

        DescribeInfo info = pubResourceContext.getDescribeInfo(artifact, true);
        if (info != null && !info.title.equals("") && !info.identifier.equals("")) {
            // File name in the form '<ID>- <TITLE>'
            reportName = info.identifier + "- " + info.title + outputFormat.getFileExtension();
        } else {
            reportName = (reportName + outputFormat.getFileExtension());
        }
        
        Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent");
        if (userAgentHeader != null && (userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))){
            try{
            reportName = URLEncoder.encode(reportName,"UTF-8");
            reportName = reportName.replace("+", "%20");
            }catch(UnsupportedEncodingException e){
                _tracer.warn(String.format("Unsupported encoding exception for %s: %s", reportName, e.getMessage()), reportName);
                PublishService.logger.info("Unable to encode the report name "+ reportName,e);
            }
            context.getResponse().addHeader("Content-Disposition", "attachment; filename*=UTF-8''"+reportName);
        } else if (userAgentHeader != null && userAgentHeader.getValue().contains("Safari")) {
            // The UTF-8 bytes of the name are passed on as ISO-8859-1 characters
            reportName = PublishRPEReportsUtils.decodeReportName(reportName);
            byte[] nameBytes = reportName.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
            String nEncoded = new String(nameBytes, "ISO-8859-1"); 
            context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + nEncoded + "\"");
        } else {
            reportName = PublishRPEReportsUtils.decodeReportName(reportName);
            try {
                String reportNameEncoded = escapeString(reportName);
                context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + reportNameEncoded + "\"");
            } catch (Exception exeption) {
                _tracer.warn(exeption.getMessage());
            }
        }

            _tracer.endCall(_source);
        }

    protected void addContentToResponse(HttpResponse response, byte[] contentBytes, String contentType) throws Exception {
        
        InputStream contentStream = new ByteArrayInputStream(contentBytes);
        BasicHttpEntity outEntity = new BasicHttpEntity();

        outEntity.setContentType(contentType);
        response.setEntity(outEntity);

        outEntity.setContent(contentStream);
        response.setHeader("Content-Length", String.valueOf(contentBytes.length));
        response.setHeader("Content-Type", contentType);

    }

	private static Document getReview(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);

		Element resourceElement = resourceDOM.createElement("resource");
		resourceDOM.appendChild(resourceElement);

		// Review URL
		StringBuffer reviewRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		reviewRequestStringBuffer.append('/');
		reviewRequestStringBuffer.append(RRCConstants.Service.Reviews.getFrontingName());
		reviewRequestStringBuffer.append('/');
		reviewRequestStringBuffer.append(resourceId);

		Document reviewDOM = pubResourceContext.getResourceDocument(reviewRequestStringBuffer.toString(), null);
		if (reviewDOM == null) {
			return null;
		}
		Element reviewElement = PublishServiceUtil.getChildElementByTagName(reviewDOM.getFirstChild(), "rrmReview:Review", 0);
		Element identifierElement = PublishServiceUtil.createElement(reviewDOM, reviewElement, null, "rrm:identifier");

		identifierElement.setTextContent(resourceId);

		PublishServiceUtil.appendNode(resourceElement, reviewDOM);

		// Describe review service
		IServiceRequest describeRequest = IQueryService.DESCRIBE.create(new QueryParams().setURIs(new String[] { reviewRequestStringBuffer.toString() }));
		IServiceResponse describeResponse = describeRequest.execute();

		Document rdfDOM = PublishServiceUtil.loadDOMInputStream((InputStream)describeResponse.getAdapter(InputStream.class));
		if (rdfDOM == null) {
			return resourceDOM;
		}

		String includeCommentsValue = pubResourceContext.getRequestScope().getParamValue("includeComments");
		boolean includeCommentsNotSpecified = CharUtil.isNullOrBlank(includeCommentsValue);
		boolean includeComments = Boolean.parseBoolean(includeCommentsValue);
		boolean includeCommentsWhenParamNotPresent = Activator.getInstance().getService(IConfig.class).includeCommentsWhenNotExplicitlyRequired();

		PublishServiceUtil.importNodes(rdfDOM, resourceElement);

		// Get review results
		NodeList nodeList = PublishServiceUtil.xPathQuery(rdfDOM, "/rdf:RDF/rdf:Description/*[local-name()='resourceContext']/@rdf:resource");
		if (nodeList != null && nodeList.getLength() > 0) {
			String projectArea = nodeList.item(0).getNodeValue();

			StringBuffer resultsRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			resultsRequestStringBuffer.append("/reviews/");
			resultsRequestStringBuffer.append(resourceId);
			resultsRequestStringBuffer.append("/results");
			resultsRequestStringBuffer.append("?");
			resultsRequestStringBuffer.append("resourceContext");
			resultsRequestStringBuffer.append("=");
			resultsRequestStringBuffer.append(URLEncoder.encode(projectArea, CharSet.Utf8.getJavaNioCanonicalForm()));

			Document resultsDOM = pubResourceContext.getResourceDocument(resultsRequestStringBuffer.toString(), null);
			if (resultsDOM == null) {
				return resourceDOM;
			}
			PublishServiceUtil.importNodes(resultsDOM, resourceElement);

			if (includeComments || (includeCommentsNotSpecified && includeCommentsWhenParamNotPresent)) {

				Element commentsElement = PublishServiceUtil.createElement(resourceDOM, resourceElement, null, "comments");

				boolean shouldUseNewQueryBasedImplementation = Activator.getInstance().getService(IConfig.class).shouldQueryForReviewCommentsDirectly();

				if (shouldUseNewQueryBasedImplementation) {
					importReviewCommentsUsingQuery(commentsElement, reviewDOM, pubResourceContext, reviewRequestStringBuffer.toString());
				} else {
					importPublishComments(commentsElement, reviewDOM, pubResourceContext, reviewRequestStringBuffer.toString());
				}
			}
		}

		return resourceDOM;
	}

	/**
	 * Accumulates any comments on a review or its artifacts, and adds them into
	 * the supplied commentsElement.
	 * 
	 * Firstly it adds the comments directly linked to the review, then the
	 * comments on the review's artifacts as returned by the context.
	 * 
	 * @param commentsElement
	 *            the element that will contain all the comments for the review
	 *            and its artifacts
	 * @param reviewDOM
	 *            the document containing the details of the review
	 * @param pubResourceContext
	 *            the pub resource context associated with the request
	 * @param reviewUrl
	 *            the url of the review, used to retrieve the comments
	 * @throws Exception
	 *             if there is a problem retrieving any comments
	 */
	private static void importReviewCommentsUsingQuery(Element commentsElement, Document reviewDOM, PubResourceContext pubResourceContext, String reviewUrl) throws Exception {

		String commentsRequestStem = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/publish/comments?resourceURI=").toString();

		// -- first retrieve the review comments directly linked to the review
		Document commentsDOM = pubResourceContext.getResourceDocument(new StringBuilder(commentsRequestStem).append(reviewUrl).toString());
		if (commentsDOM != null) {
			PublishServiceUtil.importNodes(commentsDOM, commentsElement);
		}
		// -- then retrieve the comments on any of the artifacts that are linked
		// to the review.
		Document artifactCommentsDOM = pubResourceContext.getReviewArtifactsComments(reviewUrl);
		if (artifactCommentsDOM != null) {
			PublishServiceUtil.importNodes(artifactCommentsDOM, commentsElement);
		}
	}

	@Deprecated
	private static void importPublishComments(Element commentsElement, Document reviewDOM, PubResourceContext pubResourceContext, String reviewUrl) throws Exception {
		Document commentsDOM;
		String commentsRequestStem = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/publish/comments?resourceURI=").toString();

		// -- first retrieve the review comments directly linked to the review
		commentsDOM = pubResourceContext.getResourceDocument(commentsRequestStem + reviewUrl);
		if (commentsDOM != null) {
			PublishServiceUtil.importNodes(commentsDOM, commentsElement);
		}

		// -- then retrieve the comments on any of the artifacts that are linked
		// to the review.
		String artifactSlug;

		NodeList _artifactReviewId = PublishServiceUtil.xPathQuery(reviewDOM, "//rrmReview:artifactId");
		for (int i = 0; i < _artifactReviewId.getLength(); i++) {
			Node _artifactId = _artifactReviewId.item(i);
			String _artifactIdTextContent = _artifactId.getTextContent();

			// an artifact id with a query string: take the last path segment
			// before '?'; otherwise extract the slug
			if (_artifactIdTextContent.lastIndexOf('?') != -1) {
				_artifactIdTextContent = _artifactIdTextContent.substring(_artifactIdTextContent.lastIndexOf('/') + 1, _artifactIdTextContent.lastIndexOf('?'));
			} else {
				_artifactIdTextContent = PublishServiceUtil.getSlug(_artifactIdTextContent);
			}
			artifactSlug = _artifactIdTextContent;

			Document artifactCommentsDOM = pubResourceContext.getResourceDocument(commentsRequestStem + artifactSlug);
			if (artifactCommentsDOM != null) {
				PublishServiceUtil.importNodes(artifactCommentsDOM, commentsElement);
			}
		}
	}

	private static final String getRequestServiceName(HttpRequest request) {
		String serviceName = request.getRequestLine().getUri();
		// get rid of '/*', '/?param=value&param...' and trailing part of the
		// URL
		serviceName = serviceName.replaceFirst("\\/\\*", "").replaceFirst("\\?.*", "").replaceFirst(".*/", "");

		return serviceName;
	}

	private static final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String artifactType) {

		boolean status = true;

		String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();

		// don't do anything on generic resource request
		if (serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0) {
			try {

				PubType pubType = PubType.valueOf(artifactType.toUpperCase());

				// if artifact type is not the same as the service name
				if (serviceName.compareTo(pubType.plural.toUpperCase()) != 0) {
					status = false;
				}

			} catch (Exception e) {
				PublishService.logger.error(e.getMessage(), e);
				return false;
			}
		}

		return status;
	}

	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact) throws Exception {
		return getResource(pubResourceContext, resourceId, generateContent, srcDom, prependUnderscore, primaryArtifact, false);
	}

	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact, boolean forceLoad)
			throws Exception {
		Document artifactDOM = null;
		Document resourceDOM = null;
		Document allLinkTypesDOM = null;
		String artifactRevision = "";

		PublishService.logger.debug(new StringBuilder("Retrieve ").append(resourceId).toString());

		// Describe resource
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null) {
			return resourceDOM;
		}

		String rdfFormat = describeInfo.format;
		String uri = describeInfo.uri;
		String artifactType = getArtifactType(uri, rdfFormat, describeInfo.objectTypeRoles, pubResourceContext);

		PublishService.logger.debug(new StringBuilder("Primary artifact : ").append(primaryArtifact ? "yes" : "no").toString());

		// check if the requested service name is in sync with the
		// artifact type
		if (!forceLoad && primaryArtifact && (!isArtifactTypeValid(pubResourceContext, artifactType))) {
			return resourceDOM;
		}

		String pubTypeName = new StringBuilder(prependUnderscore ? "_" : "").append(artifactType.toUpperCase()).toString();
		PubType pubType = null;

		try {
			// Special case: '_TEXT' maps to the underscore use case type
			if (pubTypeName.equals("_TEXT")) {
				pubType = PubType._USECASE;
			} else {
				pubType = PubType.valueOf(pubTypeName);
			}
		} catch (IllegalArgumentException e) {
			// Ignore exception when this is not a known artifact type.
		}

		// Load resource source
		Document resourceSrcDom = pubResourceContext.load(resourceId);

		if (resourceSrcDom != null) {
			artifactDOM = resourceSrcDom;
			artifactRevision = describeInfo.eTag;

			if (artifactType.equals("definitions")) {
				addProcessLinks(artifactDOM);
			}

			// Get outgoing base links
			if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
				try {
					getResourceOutgoingBaseLinks(pubResourceContext, artifactDOM, describeInfo);
				} catch (Exception e) {
					PublishService.logger.warn(e);
				}
			}

			// Enrich embedded rich text and diagrams
			if (pubResourceContext.isNonEtlMode()) {
				enrichArtifact(pubResourceContext, artifactDOM);
			}

			// Generate UI sketches as a resource document
			if (generateContent && artifactType.equals("uisketch")) {
				artifactDOM = buildUIResource(pubResourceContext, resourceId);
			}
		}

		if (primaryArtifact && (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode())) {
			if (pubResourceContext.isEtlMode()) {
				if (!pubResourceContext.shouldConsiderPwnedLinks()) {
					getResourceIncomingBaseLinks(pubResourceContext, resourceId);
				}
			}

			try {
				getLinkServiceLinks(pubResourceContext, resourceId);
			} catch (NotFoundException e) {
				// ignored
			}
		}

		// Fill in Resource document
		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource");

		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);

		if (pubResourceContext.isNonEtlMode() && (pubType == PubType.USECASECONTEXT || pubType == PubType.SCREENFLOW || pubType == PubType.UISKETCH || pubType == PubType.STORYBOARD ||
				pubType == PubType.DEFINITIONS)) {
			// Generate the image rendering PNG+Data Resource for the artifacts
			// which can be rendered
			String renderImg = pubResourceContext.generateImageRendering(describeInfo);

			resourceElement.setAttribute("rendering", renderImg);
		}

		resourceDOM.appendChild(resourceElement);
		PublishServiceUtil.appendNode(resourceElement, artifactDOM);

		// See if we need to retrieve children
		if (!pubResourceContext.isNonEtlMode() || (!generateContent || pubType == null) && pubType != PubType._USECASE || pubType.childPubType == null) {
			return resourceDOM;
		}

		if (pubType == PubType.USECASE) {
			List<DescribeInfo> actorInfos = new ArrayList<DescribeInfo>();
			for (LinkInfo linkInfo : describeInfo.outgoing) {
				if (PubType.ACTOR.format.equals(linkInfo.getFormat()) && linkInfo.info != null) // filter
																								 // links
				{
					actorInfos.add(linkInfo.info);
				}
			}
			if (!actorInfos.isEmpty()) {
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
			}
		} else if (pubType == PubType._USECASE) {
			// Get actors in context of Use Case
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, srcDom, pubType.childPubType, "//usecaseLinks[@href='"
					+ resourceId + "']/actorLink/@href", false));
		} else if (pubType == PubType.USECASECONTEXT) {

			// Get list of actors and RRL links
			Document useCaseContentDocument = PublishServiceUtil.getContentFromDocSrc(resourceSrcDom, "");

			NodeList useCaseNodeList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//usecaseref");

			int useCaseNodeListLength = useCaseNodeList.getLength();

			for (int i = 0; i < useCaseNodeListLength; i++) {
				Node useCase = useCaseNodeList.item(i);
				if (useCase.getNodeType() == Node.TEXT_NODE)
					continue;
				NodeList useCaseNodeLinksList = PublishServiceUtil.xPathQuery(useCase, "link");
				// Create <usecaseLinks> element with @href - if use case
				// has link elements
				Element usecaseLinksElement = null;
				Element usecaseAssociatedActor = null;

				String useCaseHREF;
				if (useCaseNodeLinksList.getLength() > 0) {
					for (int links = 0; links < useCaseNodeLinksList.getLength(); links++) {
						useCaseHREF = "";
						if (useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href") != null) {
							useCaseHREF = useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href").getNodeValue();
						}
						usecaseLinksElement = artifactDOM.createElement("usecaseLinks");
						usecaseLinksElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(useCaseHREF));
						artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
					}
				} else {
					usecaseAssociatedActor = artifactDOM.createElement("associatedActors");

				}

				// Get list of actors, if any, for this use case
				String useCaseRef = useCase.getAttributes().getNamedItem("base:id").getNodeValue();
				// Get all the actors linked to the usecases
				NodeList ends = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//association[end='" + useCaseRef + "']/child::node()");

				Node actorEnd = null;
				if (ends != null) {
					if (ends.getLength() > 0) {
						int endsLength = ends.getLength();
						for (int j = 0; j < endsLength; j++) {
							Node currentEnd = ends.item(j);
							// skip text nodes
							if (currentEnd.getNodeType() == Node.TEXT_NODE)
								continue;
							if (currentEnd.getTextContent().compareTo(useCaseRef) != 0) {
								actorEnd = currentEnd;
								// Get the IDs of all the linked actors
								NodeList actorHrefList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//actorref[@id='" + actorEnd.getTextContent() + "']");
								Node actorHref = actorHrefList.item(0);
								// Get the name of the actor ref id
								Node actorName = actorHref != null ? actorHref.getAttributes().getNamedItem("base:name") : null;
								String actorNameValue = "";
								if (actorName != null) {
									actorNameValue = actorName.getTextContent();
								}
								if (actorHref != null) {
									Element actorLinkElement = artifactDOM.createElement("actorLink");
									actorLinkElement.setAttribute("title", actorNameValue);
									actorLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(actorHref.getNodeValue()));
									if (usecaseLinksElement != null) {
										usecaseLinksElement.appendChild(actorLinkElement);
									}
									if (usecaseAssociatedActor != null) {
										usecaseAssociatedActor.appendChild(actorLinkElement);
									}
								}
							}
						}
					}
				}
			}
			// Get actors in context of Use Case Context
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument, pubType.childPubType,
					"/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.singular.toLowerCase() + "']/@href", true));
			// Get use cases in context of Use Case Context
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument,
					pubType.childPubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.childPubType.singular.toLowerCase() + "']/@href", true));
		}

		return resourceDOM;
	}

	private static void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) throws Exception {
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) {
				enrichArtifactDiagram(pubResourceContext, node);
			} else if (node.getNodeName().equals("rte:richtext")) {
				enrichArtifactRichText(pubResourceContext, node);
			}
		}
	}

	public static void enrichArtifactDiagram(PubResourceContext context, Node node) throws Exception {
		Element element = (Element)node;

		String id = PublishServiceUtil.getNodeAttributeValue(node, "src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(id).toString();

		DescribeInfo info = context.getDescribeInfo(id, true);

		if (info != null) {
			// Generate the image rendering PNG+Data Resource
			String renderImg = context.generateImageRendering(info);

			((Element)node).setAttribute("rendering", renderImg);
		} else {
			element.setAttribute("src", resourceUri);
			element.setAttribute("title", resourceUri);
		}
	}

	private static void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) throws Exception {
		Document document = null;
		Element element = (Element)destNode;
		String resourceId = element.getAttribute("src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(resourceId).toString();

		PublishService.logger.debug(new StringBuilder("Enrich artifact ").append(resourceId).toString());

		DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		element.setAttribute("src", resourceUri);
		element.setAttribute("srcId", resourceId); // original id of the referenced resource

		if (info != null) {
			document = pubResourceContext.getResourceDocument(resourceUri);
			element.setAttribute("title", info.title);

			if (document == null || document.getFirstChild() == null) {
				return;
			}

			enrichArtifact(pubResourceContext, document);

			NodeList srcNodeList = PublishServiceUtil.xPathQuery(document,
					"(/*/*[local-name()='details']/*) | /*/*[local-name()='richTextBody']/* | /*/*[local-name()='body']/*");

			for (int i = 0; i < srcNodeList.getLength(); i++) {
				Node srcNode = srcNodeList.item(i);

				PublishServiceUtil.appendNode(destNode, srcNode);
			}
		} else {
			element.setAttribute("title", resourceUri);
		}
	}

	private static final String getArtifactType(String uri, String format, List<String> objectTypeRoles,
			PubResourceContext pubResourceContext) {
		String artifactType = "";
		// views are published as collections
		if (OSLC20ContentHandler.isMaterializedViewURI(uri) || isViewUri(uri)) {
			PublishService.logger.debug("View detected: " + uri);
			return "collection";
		}

		if (format == null) {
			PublishService.logger.debug("Null format passed for " + uri);
			return "text";
		}

		if (format.equals("UseCaseDiagram"))
			artifactType = "usecasecontext";
		else if (format.equalsIgnoreCase(PubType.UIPART.format))
			artifactType = "uipart";
		else if (format.equalsIgnoreCase(PubType.UISKETCH.format))
			artifactType = "uisketch";
		else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format))
			artifactType = "screenflow";
		else if (format.equalsIgnoreCase(PubType.STORYBOARD.format))
			artifactType = "storyboard";
		else if (format.equalsIgnoreCase(PubType.TEXT.format)) {
			// glossary terms are only reported as terms when the terms service was requested
			if (objectTypeRoles.contains(RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm")) {
				String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest())
						.toUpperCase();
				if (PubType.TERM.plural.toUpperCase().equals(serviceName))
					artifactType = "term";
				else
					artifactType = "text";
			} else
				artifactType = "text";
		} else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format)
				|| format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format))
			artifactType = "definitions";
		else if (format.equalsIgnoreCase(PubType.COLLECTION.format))
			artifactType = "collection";
		else if (format.equalsIgnoreCase(PubType.MODULE.format))
			artifactType = PubType.MODULE.singular;
		else if (format.equalsIgnoreCase(PubType.WRAPPER.format))
			artifactType = "wrapper";
		else
			artifactType = "text";

		PublishService.logger.debug("Artifact format : " + format);
		PublishService.logger.debug("         type   : " + artifactType);
		return artifactType;
	}

	private Map<String, Integer> getTypeForFiltering(Set<String> uris, String projectUri, String configUri) {
		Map<String, Integer> typeMap = new HashMap<String, Integer>();
		// query the formats in batches of at most 1000 resources
		while (!uris.isEmpty()) {
			int index = uris.size() > 1000 ? 1000 : uris.size();
			List<String> tempUriList = Lists.newArrayList(uris).subList(0, index);
			StringBuilder sb = new StringBuilder();
			sb.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
			sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
			sb.append("SELECT ?artifactFormat (COUNT (?resource) AS ?number )\n");
			sb.append("WHERE {\n");
			sb.append("VALUES ?resource {");
			for (String uri : tempUriList)
				sb.append("<" + encodeIriPart(uri) + ">");
			sb.append("} .\n");
			sb.append("{?resource rmTypes:ArtifactFormat ?artifactFormat}\n");
			sb.append("UNION {\n");
			sb.append("?resource rm:boundArtifact ?boundArtifact . \n");
			sb.append("?boundArtifact rmTypes:ArtifactFormat ?artifactFormat\n");
			sb.append("}\n");
			sb.append("}\nGROUP BY ?artifactFormat");

			QueryParams queryparams = new QueryParams();
			queryparams.setProjectContext(projectUri);
			queryparams.setConfigurationUri(configUri);
			queryparams.setQuery(sb.toString());
			QueryResults queryResults = QueryServiceUtil.querySparql(sb.toString(), new RestParams(), queryparams, null,
					true, false);
			for (Result queryResult : queryResults.getResults()) {
				Binding formatBinding = queryResult.getBindingByName("artifactFormat");
				Binding numberBinding = queryResult.getBindingByName("number");
				String num = null;
				if (numberBinding != null)
					num = numberBinding.getLiteral().getContent();
				if (formatBinding != null) {
					String format = formatBinding.getUri();
					format = format.substring(format.indexOf("#") + 1);
					if (!Strings.isNullOrEmpty(num))
						typeMap.put(format, Integer.valueOf(num));
					else
						typeMap.put(format, 1);
				}
			}
			uris.removeAll(tempUriList);
		}
		return typeMap;
	}

	private void filterBasedOnType(Map<String, Integer> types, MappedJsonObject json) {
		JSONArray jArray = (JSONArray) json.get("reports");
		JSONArray copy = new JSONArray();
		for (int index = 0; index < jArray.size(); index++) {
			JSONObject jOb = (JSONObject) jArray.get(index);
			String reportType = jOb.get("url").toString().toLowerCase();
			reportType = reportType.substring(reportType.lastIndexOf("/") + 1);
			boolean notAllowed = false;
			for (String type : types.keySet()) {
				if (type.toLowerCase().equals(RRMType.ArtifactFormats.Module.name().toLowerCase())) {
					if (reportType.equals("audithistory") || reportType.equals("reqspec")
							|| reportType.equals("review"))
						notAllowed = true;
					else if (reportType.contains("printmodule") && types.get(type).intValue() > 1)
						notAllowed = true;
				} else if (type.toLowerCase().equals(RRMType.ArtifactFormats.Text.name().toLowerCase())) {
					if (reportType.contains("printmodule") || reportType.equals("review"))
						notAllowed = true;
				} else if (type.toLowerCase().equals("review")) {
					if (!reportType.equals("review"))
						notAllowed = true;
				} else {
					if (reportType.contains("printmodule") || reportType.equals("reqspec")
							|| reportType.equals("review"))
						notAllowed = true;
				}
				if (notAllowed)
					break;
			}
			if (!notAllowed)
				copy.add(jOb);
		}
		json.put("reports", copy);
	}

	public static boolean isViewUri(String uri)
	{
		if( uri == null )
			return false;

		String viewServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Views.getFrontingName();
		return uri.startsWith(viewServiceUri);
	}

	public static boolean isReviewUri(String uri)
	{
		if( uri == null )
			return false;	
		
		String reviewServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Reviews.getFrontingName();
		return uri.startsWith(reviewServiceUri); 
	}

	private static final Document buildLinkTypes(PubResourceContext pubResourceContext, DataPager pager) throws Exception {

		Document dom = PublishServiceUtil.loadDOMInputStream(null);

		Element dataSourceElement = dom.createElement("ds:dataSource");	
		PublishServiceUtil.decorateVersion(dataSourceElement);
		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
		dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");
		dom.appendChild(dataSourceElement);

		String projectsUrl = Config.getInstance().getJFSProjectAreasUrl();
		InternalHttpExecutionContext context = pubResourceContext.getExecutionContext();
		IServiceRequest request =  IRestClient.GET.create(((RestParams)context.getRestParams(true).copy(new RestParams())).setURI(projectsUrl));
		IServiceResponse response = request.execute();
		
		InputStream stream = (InputStream)response.getAdapter(InputStream.class);
		Document projectAreasDOM = PublishServiceUtil.loadDOMInputStream(stream);
		if (projectAreasDOM==null) {
			String message = "Could not access projects info from " + Config.getInstance().getJFSProjectAreasUrl();
			PublishService.logger.error(message);
			throw new RRSException(message);
		}
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(projectAreasDOM, "/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']");
		if (_entryNodeList==null || _entryNodeList.getLength()==0)
			return dom;

		boolean disablePagingForLinkTypes=!pager.isPagingEnabled() ? true : Config.getInstance().disableLinkTypesPaging();

		if (disablePagingForLinkTypes) {
			PublishService.logger.info("Single link types page");
			for (int i=0;i<_entryNodeList.getLength();i++) {
				Element _entryElement = (Element)_entryNodeList.item(i);
				String projectURL = _entryElement.getTextContent().trim();

				//CM enabled projects are not included in reporting.
				if( ProjectAreaService.isCMEnabled(projectURL)) {
					dom.createComment(
							"Excluded the CM enabled project identified by " + projectURL);
					continue;
				}

				Element prj = dom.createElement("ds:project");

				Element prjUrl = dom.createElement("rrm:about");
				String projectUrlDWStyle = PublishServiceUtil.getProjectDWURL(projectURL);
				prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
				prj.appendChild(prjUrl);

				// add link types
				addLinkTypesToPrjElement(pubResourceContext, dom, prj, projectURL);

				dataSourceElement.appendChild(prj);
			}
			return dom;
		} else {
			
			String nextPageUrl = pager.getNextLinkTypesPageUrl();

			if (nextPageUrl!=null) {
				dataSourceElement.setAttribute("href",nextPageUrl);
				dataSourceElement.setAttribute("rel","next");
			}

			String currentPageProjectURL = pubResourceContext.getRequestScope().getProjectURL();
			
			// Check for CM projects.
			if( ProjectAreaService.isCMEnabled(currentPageProjectURL)) {
				String message = "Excluded the CM enabled project identified by " + currentPageProjectURL;
				PublishService.logger.warn(message);
				dom.createComment(message);
				return dom;
			}

			Element prj = dom.createElement("ds:project");
			Element prjUrl = dom.createElement("rrm:about");
			String projectUrlDWStyle = PublishServiceUtil.getProjectDWURL(currentPageProjectURL);
			prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
			prj.appendChild(prjUrl);
	
			// add link types
			addLinkTypesToPrjElement(pubResourceContext, dom, prj, currentPageProjectURL);
	
			dataSourceElement.appendChild(prj);
			return dom;
		}

	}

	private static String getNodeContent(RDFNode object) {
		
		Literal literal = (Literal) object.as(Literal.class);
		if (literal != null)
			return ((Literal)object).getLexicalForm();
		
		return null;
	}

	private static void addLinkTypesToPrjElement(PubResourceContext pubResourceContext, Document dom, Element prj, String prjUrl) throws Exception {
		PublishServiceUtil.checkForNullOrEmpty(prjUrl);
		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.
				getInstance().getService(IProjectTypeSystemProvider.class);

		ReportingConfiguration configuration = pubResourceContext.getDefaultConfiguration(prjUrl);
		IProjectTypeSystem projectTypeSystem = configuration.isGlobal() ? 
				projectTypeSystemProvider.getProjectTypesystemGlobal(null, null, configuration.getGlobalUri()) : 
				projectTypeSystemProvider.getProjectTypesystemGlobal(prjUrl, configuration.getLocalUri(),null);

		ProjectTypesFeed feed = projectTypeSystem.getTypesFeed();		
		List<String> linkTypeUrls = feed.getTypeUrlsForRdfType(new String[] { RRMType.LinkType.getURI() });
		for (String linkUrl : linkTypeUrls) {
			LinkType linkType = projectTypeSystem.getLinkType(linkUrl);
			if( linkType == null )
				continue;			
			prj.appendChild(buildLinkType(dom,linkType));
		}
		
	}

	private static Node buildLinkType(Document dom, LinkType linkType2) {
		Element linkType = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:LinkType");

		String linkTypeUri = linkType2.getUrl();
		linkType.setAttribute("rm:about",linkTypeUri);

		String typeTitle = linkType2.getTitle();
		Node linkChild = dom.createElementNS(XmlNamespaces.RRMBase.getURL(),XmlNamespaces.RRMBase.getPrefix() + ":" + DCTerms.title.getLocalName());
		linkChild.setTextContent(typeTitle);
		linkType.appendChild(linkChild);

		String subObjLabel = linkType2.getSubjectToObjectLabel();
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(),XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.subjectToObjectLabel.getLocalName());
		linkChild.setTextContent(subObjLabel);
		linkType.appendChild(linkChild);

		String objSubjLabel = linkType2.getObjectToSubjectLabel();
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(),XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.objectToSubjectLabel.getLocalName());
		linkChild.setTextContent(objSubjLabel);
		linkType.appendChild(linkChild);

		return linkType;
	}

	public static String getUserNameFromURL(String url, InternalHttpExecutionContext context) {
		Map<String, String> usersCache = null;
		Object contextObject = context.getObject("pubServiceUserCache");
		if( contextObject instanceof Map<?,?> )
			usersCache = (Map)contextObject;
		
		if (usersCache == null) {
			usersCache = new HashMap<String, String>();
			PublishService.logger.debug("Creating users cache");
		}
		URIUtil.ParsedURI usersRootURI = URIUtil.parse(Config.getInstance().getJFSUsersUrl());
		URIUtil.ParsedURI participantURI = usersRootURI.resolve(URIUtil.parse(url));
		url = participantURI.toString();
		if (usersCache.containsKey(url)) {
			PublishService.logger.debug("Loading user "+url+" info from cache");
			return usersCache.get(url);
		}
		String userName = "";
		try {
			PublishService.logger.debug("Loading user "+url+" info");
			RestParams params = new RestParams();
			params.setPreauthorizedUser();
			IServiceResponse response = ((IRestClient)Activator.getInstance().getService(IRestClient.class)).get(params.setURI(url));	
			Model model = (Model)response.getAdapter(Model.class);
			userName = model.getResource(url).getProperty(FOAF.name).getString();
			usersCache.put(url, userName);
			context.putObject("pubServiceUserCache", usersCache);
		} catch (Exception e) {
			PublishService.logger.warn("Unable to load user "+url+" info");	
			userName = PublishServiceUtil.getSlug(url);
			try {
				userName = URLDecoder.decode(userName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				PublishService.logger.warn("Unable decode user id "+userName);
			}
		}
		return userName;
	}

	private static final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception
	{
		UIResourceSource uiResourceSource = new UIResourceSource();
		Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
		buildUIResource(pubResourceContext, resourceId, uiResourceSource, artifactDOM);
		return artifactDOM;
	}

	private static final Document buildUIResource(PubResourceContext pubResourceContext,
			String resourceId, UIResourceSource uiResourceSource, Document artifactDOM) throws Exception
	{
		Node node = uiResourceSource.getUIResource(pubResourceContext, resourceId, false);
		if( node != null ) {
			node = artifactDOM.importNode(node, true);
			artifactDOM.appendChild(node);
			
			if( node.getNodeName().compareTo("sketch:Diagram") == 0 ) {
				NamedNodeMap attributes = node.getAttributes();
				if( attributes != null ) {
					Node master = attributes.getNamedItem("master");
					if( master != null ) {
						Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0), false);
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0), false);
						masterNode = artifactDOM.importNode(masterNode, true);
						Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
						Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
						if( contentsNode == null )
							contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
						Node firstChildNode = contentsNode.getFirstChild();
						if( firstChildNode == null )
							contentsNode.appendChild(masterNode);
						else
							contentsNode.insertBefore(masterNode, firstChildNode);
					}
				}
				
				expandReusedParts(new HashSet<String>(), pubResourceContext, node);
			}
		}
		
		return artifactDOM;
	}

	private static Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource,
			String key) throws Exception {
		Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);
		if( masterNode.getNodeName().compareTo("sketch:Diagram") == 0 ) {
			NamedNodeMap attributes = masterNode.getAttributes();
			if( attributes != null ) {
				Node master = attributes.getNamedItem("master");
				if( master != null && master.getNodeValue().compareTo(key) != 0 ) {
					Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
					insertMissingPrimaryWidgets(uiResourceSource, masterNode, subMaster);
					appendChanges(uiResourceSource, masterNode, subMaster);
					masterNode = subMaster;
				}
			}
		}
		return masterNode;
	}

	private static void getLinkServiceLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);
		
		if(results == null) {
			return;
		}
		
		for (Result result : results) {
			String hasLinkType = result.getBindingByName("predicate").getUri();
			String linkContext = result.getBindingByName("resourceContext").getUri();
			boolean differentProject = !describeInfo.projectArea.equals(linkContext);
			boolean useContextConfiguration = true;
			
			if (differentProject) //for cross-context links, use the configuration setting of the other context
				useContextConfiguration = ProjectAreaService.isCMEnabled(linkContext);
			
			PubResourceContext.LinkTypeInfo linkTypeInfo = pubResourceContext.getLinkTypeInfo(hasLinkType, linkContext, true, useContextConfiguration);
						
			String source = result.getBindingByName("subject").getUri();
			String dest = result.getBindingByName("object").getUri();

			String label = null;
			if(linkTypeInfo != null) {
				String resourceIdPart = PublishServiceUtil.getSlug(resourceId);
				if(source != null && source.endsWith(resourceIdPart)) {
					label = linkTypeInfo.subjectToObjectLabel;
				}
				else {
					label = linkTypeInfo.objectToSubjectLabel;
				}
			} 
			
			// The link is outgoing when its subject is this resource
			boolean outgoing = source != null && PublishServiceUtil.getSlug(describeInfo.uri).equals(PublishServiceUtil.getSlug(source));
				
			LinkInfo info = new LinkInfo();
			info.linktype = hasLinkType;
			
			if (linkTypeInfo != null) {
				info.type = linkTypeInfo.sameAs;
			}
			
			info.title = label;
			if(label == null || "".equals(label)) {
				if(outgoing) {
					info.title = "Linked to";
				}
				else {
					info.title = "Linked from";
				}
			}
			
			String relation = source;

			if(outgoing) {
				relation = dest;
			}
			
			info.relation = relation;

			DescribeInfo otherInfo = null;

			String idr = relation.replaceAll(".*/", "");
			if(relation.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")) {
				otherInfo = pubResourceContext.getDescribeInfo(idr, true);
				info.info = otherInfo;

				if(otherInfo != null && (label == null || "".equals(label))) {
					info.title = null;
				}
			}
			else {
				info.relation = UriUtil.decode(relation);
				String uri = result.getBindingByName("resource").getUri();
				
				java.util.Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(uri),
						pubResourceContext.getDescribeParams4Resource(uri)).getDescribeResultMap();
				DescribeResult describeLinkResult = describeResultsMap.get(uri);
				DescribeEntry linkDescribe = null;
				if (describeLinkResult != null) {
					linkDescribe = describeLinkResult.getFirstDescribeEntry("title");
				}
				String linkLabel = "";
				if (linkDescribe != null) {
					linkLabel = linkDescribe.getValue();
				}
				
				if (OSLCLinkType.isOSLCLinkType(info.type)) {
					info.label = linkLabel;
				} else {
					info.label = linkDescribe != null ? linkLabel : idr;
					idr = null;
				}
			}

			info.id = otherInfo == null ? idr : otherInfo.identifier;

			if(outgoing) {
				describeInfo.outgoing.add(info);
			}
			else {
				describeInfo.incoming.add(info);
			}
		}
	}

	private static void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {
		Node sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
		Node sourceContents = PublishServiceUtil.getChildElementByTagName(sourcePrimaryLayer, "contents", 0);
		if(sourceContents == null) {
			return;
		}

		
		Node targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
		Node targetContents = PublishServiceUtil.getChildElementByTagName(targetPrimaryLayer, "contents", 0);
		if(targetContents == null) {
			return;
		}

		
		NodeList childNodes = sourceContents.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); ++i) {
			if(childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Node child = childNodes.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(child, "key");
			if(key == null) {
				continue;
			}
			
			NodeList existing = PublishServiceUtil.xPathQuery(targetContents, "*[@key='" + key + "']");
			if(existing.getLength() == 0) {
				// need to insert
				child = targetContents.getOwnerDocument().importNode(child, true);
				
				targetContents.appendChild(child);
				uiResourceSource.mapNode(key, child, true);
			}
		}
	}

	private static void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws
			IllegalStateException, DOMException, IOException, HttpException, URISyntaxException
	{

		Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
		if(sourceChanges == null) {
			return;
		}
		
		Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
		if(targetChanges == null && sourceChanges.hasChildNodes()) {
			targetChanges = target.getOwnerDocument().createElement("Changes");
			target.appendChild(targetChanges);
		}
		
		NodeList changesToAppend = sourceChanges.getChildNodes();
		for(int i = 0; i < changesToAppend.getLength(); ++i) {
			Node changeToImport = changesToAppend.item(i);
			if(changeToImport.getNodeType() != Node.ELEMENT_NODE) {
				continue; 
			}
			
			Node importedChange = targetChanges.getOwnerDocument().importNode(changeToImport, true);
			targetChanges.appendChild(importedChange);
			
			String key = PublishServiceUtil.getNodeAttributeValue(importedChange, "key");
			if(key == null) {
				continue;
			}
			
			String query = "//" + importedChange.getNodeName() + "[@key='" + key + "'][not(ancestor::Changes)]";
			NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
			if(nodes.getLength() == 1) {
				uiResourceSource.mapNode(key, nodes.item(0), true);
			}
		}
	}

	private static String getURItoAllResources(PubResourceContext context, String resourceName, String[] typeURI) throws Exception{
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");

		if(context.getRequestScope().isProjectKnown()) {
			sparql.append("SELECT ?resource \n");
		}
		else {
			sparql.append("SELECT ?resource ?resourceContext \n");
		}

		sparql.append("WHERE {\n");

		if(!context.getRequestScope().isProjectKnown()) {
			sparql.append("    ?resource jazz:resourceContext ?resourceContext . \n");
		}
		else {
			sparql.append("    ?resource jazz:resourceContext <");
			sparql.append(context.getRequestScope().getProjectURL());
			sparql.append("> . \n");
		}

		sparql.append("    ?resource rdf:type <" + XmlNamespaces.RRS30.getURL() + "Artifact" + "> . \n");

		if(typeURI != null && typeURI.length > 0) {
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			boolean first = true;
			for(String type : typeURI) {
				if(first) {
					first = false;
				}
				else {
					filter.append(" || ");
				}
				filter.append("?ofType = <");
				filter.append(Config.getInstance().getRDMFrontSideURL());
				filter.append("/types/");
				filter.append(encodeIriPart(type));
				filter.append(">");
			}
			filter.append(") .\n");
			
			sparql.append("    ?resource rm:ofType ?ofType . \n");
			sparql.append(filter);
		}

		if(resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
			List<String> typeUrls = queryForObjectTypesByRole(context.getExecutionContext(), RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm");
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			boolean first = true;
			for(String type : typeUrls) {
				if(first) {
					first = false;
				}
				else {
					filter.append(" || ");
				}
				filter.append("?ofType = <");
				filter.append(type);
				filter.append(">");
			}
			filter.append(") .\n");

			if(!sparql.toString().contains("?resource rm:ofType ?ofType")) {//check if trying to add the same string "?resource rm:ofType ?ofType", if so, do not add again.
				sparql.append("    ?resource rm:ofType ?ofType . \n");
			}
			if(typeUrls.size() > 0) {
				sparql.append(filter);
			}
		}

		sparql.append("}");

		return sparql.toString();
	}

	private static String encodeIriPart(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String[] getPagedResources(final String sparql, PubResourceContext pubResourceContext, DataPager pager, String projectUuid)
			throws Exception {

		if(pubResourceContext.getNonArchivedProjects().size() == 0) {
			return null;
		}

		Set<String> uris = Sets.newLinkedHashSet();
		int maxPerEmptyPage = Math.max(1, pager.getPageSize() / 2);
		
		while(uris.size() < maxPerEmptyPage) {
			if(pager.getFragmentForCachedSparqlQueryResultsNextPage() == null) {
				QueryResults queryResults = runFreshQuery(sparql, pubResourceContext, pager.getPageSize(), projectUuid);
				uris.addAll(getUrisFromResults(pubResourceContext, queryResults, pager));
				if(pager.getFragmentForCachedSparqlQueryResultsNextPage() == null){
					break;
				}
			}
			else {
				String nextPageUrl = Config.getInstance().getJFSBaseQueryUrl() + '?' + pager.getFragmentForCachedSparqlQueryResultsNextPage();
				IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);

				QueryParams params = new QueryParams();
				params.internalSetParameter("useJAF", false);
				QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
				QueryResults queryResults = null;
				try {
					IServiceResponse response = queryService.page(params.setSize(pager.getPageSize()).setURIs(new String[] {nextPageUrl}));
					queryResults = (QueryResults)response.getAdapter(QueryResults.class);
				}
				catch(NotFoundException e) {
					PublishService.logger.warn("Query not found at " + nextPageUrl + ". Running a fresh query...");
					queryResults = runFreshQuery(sparql, pubResourceContext, pager.getPageSize(), projectUuid);
					nextPageUrl = Config.getInstance().getJFSBaseQueryUrl() + '?' + getFormattedNextPageUrl(queryResults, pager.getPageNo());
					
					params = (QueryParams) pubResourceContext.getExecutionContext().getQueryParams().copy(new QueryParams());
					params.setSize(pager.getPageSize());
					params.internalSetParameter("useJAF", false);
					QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
					IServiceResponse response = queryService.page(params.setURIs(new String[] {nextPageUrl}));
					queryResults = (QueryResults)response.getAdapter(QueryResults.class);
				}

				if(queryResults != null) {
					Set<String> uuids = Sets.newLinkedHashSet();
					List<Result> results = queryResults.getResults();
					if(results == null) {
						return null;
					}
					List<String> concepts = new ArrayList<String>();
					String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
					for(int i = 0; i < results.size(); i++) {
						Result r = results.get(i);
						Binding projectBinding = r.getBindingByName("resourceContext");
						String resourceContext = null;
						if(projectBinding != null) {
							resourceContext = projectBinding.getUri();
						}
						// Skip results from the public context and from archived projects
						if(resourceContext == null 
								|| !(resourceContext.endsWith("/_PUBLIC_CONTEXT")
								|| pubResourceContext.isArchivedProject(resourceContext))) {
							addResultConcepts(r, concepts, resourcesPrefix);
						}
					}

					if(!results.isEmpty()) {
						Map<String, IVersionInfo> mapVersionsForConcepts = pubResourceContext.getVersionsForConcepts(concepts);
						for(String concept : concepts) {
							if(mapVersionsForConcepts.get(concept) != null) {
								processResult(concept, uuids, resourcesPrefix);
							}
						}
					}

					// update the pager's copy of the next page url
					if(queryResults.getNextPageUrl() != null) {
						nextPageUrl = queryResults.getNextPageUrl();
						if(nextPageUrl.startsWith(RRCConstants.Service.Query.getFrontingName())) {
							nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getFrontingName() + '?', "");
						}
						else {
							int index = nextPageUrl.indexOf("?");
							if(index != -1) {
								nextPageUrl = nextPageUrl.substring(index);
							}
						}
						
						nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&");
						nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", "");
						pager.setQueryResultsNextPage(nextPageUrl);
					}
					else {
						pager.setQueryResultsNextPage(null);
					}
					uris.addAll(uuids);
				}
				if(pager.getFragmentForCachedSparqlQueryResultsNextPage() == null) {
					break;
				}
			}
		}

		return uris.toArray(new String[0]);
	}

	private static void addResultConcepts(Result r, List<String> concepts, String resourcesPrefix) {
		Binding b = r.getBindingByName("resource");
		String uri = b.getUri();
		concepts.add(uri);
		b = r.getBindingByName("binding");
		if(b == null) {
			return;
		}
		uri = b.getUri();
		if(CharUtil.isNullOrBlank(uri)) {
			return;
		}
		concepts.add(uri);
	}

	private static void processResult(String uri, Set<String> uuids, String resourcesPrefix) {
		// resource URIs are reduced to their id, other URIs are kept whole
		if(uri.startsWith(resourcesPrefix)) {
			String id = uri.replaceAll(".*/", "");
			uuids.add(id);
		}
		else {
			uuids.add(uri);
		}
	}

	private static QueryResults runFreshQuery(final String sparql, PubResourceContext pubResourceContext, int pageSize, String projectUuid)
			throws Exception {

		final InternalHttpExecutionContext exeContext = pubResourceContext.getExecutionContext();
		IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);
		QueryParams params = (QueryParams) exeContext.getQueryParams().copy(new QueryParams());

		params.setSyntax("ARQ");
		ReportingConfiguration configuration = pubResourceContext.getConfiguration();
		configuration.apply(params);
		if(!configuration.isGlobal()) {
			params.setGlobalConfigurationUri(null);
		}
		params.setConfigurationUri(null);
		long timeout = -1;
		try {
			timeout = -1;
		}catch(java.lang.NumberFormatException e){
			timeout = -1; //default the query time out to -1 in case of invalid long value
		}
		params.internalSetParameter("useJAF", false);
		params.setSize(pageSize);
		params.setAutoPage(false);
		params.setQueryTimeout(timeout);
		params.setEnableQueryTimeout("false");
		PublishService.logger.debug(sparql);
		IServiceResponse queryResponse = queryService.query(params.setQuery(sparql));
		return (QueryResults)queryResponse.getAdapter(QueryResults.class);
	}

	private static Set<String> getUrisFromResults(PubResourceContext pubResourceContext, QueryResults queryResults, DataPager pager)
			throws Exception {
		Set<String> uuids = Sets.newLinkedHashSet();
		if(queryResults != null) {
			List<Result> results = queryResults.getResults();
			if(results == null) {
				return null;
			}

			pager.setQueryResultsNextPage(getFormattedNextPageUrl(queryResults, pager.getPageNo()));

			if(results.isEmpty()) {
				return uuids; // empty page
			}

			List<String> concepts = new ArrayList<String>();
			String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
			for(int i = 0; i < results.size(); i++) {
				Result r = results.get(i);
				Binding projectBinding = r.getBindingByName("resourceContext");
				String resourceContext = null;
				if(projectBinding != null) {
					resourceContext = projectBinding.getUri();
				}
				// Skip results from the public context and from archived projects
				if(resourceContext == null 
						|| !(resourceContext.endsWith("/_PUBLIC_CONTEXT") 
						|| pubResourceContext.isArchivedProject(resourceContext))) {
					addResultConcepts(r, concepts, resourcesPrefix);
				}
			}

			Map<String, IVersionInfo> mapVersionsForConcepts = pubResourceContext.getVersionsForConcepts(concepts);
			for(String concept : concepts) {
				if(mapVersionsForConcepts.get(concept) != null) {
					processResult(concept, uuids, resourcesPrefix);
				}
			}
			return uuids;
		}
		return uuids;
	}

	private static String getFormattedNextPageUrl(QueryResults queryResults, final String pageNo) {
		if(queryResults != null && queryResults.getNextPageUrl() != null) {
			String nextPageUrl = queryResults.getNextPageUrl();
			if(nextPageUrl.startsWith(RRCConstants.Service.Query.getFrontingName())) {
				nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getFrontingName() + '?', "");
			}
			else {
				int index = nextPageUrl.indexOf("?");
				if(index != -1) {
					nextPageUrl = nextPageUrl.substring(index);
				}
			}
			
			nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&");
			nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", "");
			
			if(!CharUtil.isNullOrBlank(pageNo)) {
				nextPageUrl = nextPageUrl.replaceFirst("((page=)[0-9]{1,})", "page=" + pageNo);
			}
			return nextPageUrl;
		}
		return null;
	}

	/**
	 * Query for ETL Pass 2 .. this needs to have all the rm:Artifacts and rm:Modules which are not
	 * in modules (packages). rm:Links which are _not_ in modules (packages) AND have either their
	 * object or subject resource indicated (as above) as not in modules. rm:Bindings which have
	 * rm:boundArtifact as the artifact above.
	 *
	 * This only works when the request is scoped to a project.
	 *
	 * @param context
	 * @param queryIntervalEnd
	 * @return the query to execute
	 * @throws Exception If any error or assertion occurs.
	 */
	private static String getPagedETLResourcesSparqlQuery(PubResourceContext context,
			  String queryIntervalEnd) throws Exception {

		if (!context.getRequestScope().isProjectKnown()) {
			throw new NullPointerException("ETL queries cannot run without a project context");
		}

		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n"); //$NON-NLS-1$

		// SELECT Clause
		sparql.append("SELECT DISTINCT  ?resource ?resourceContext ?binding\n");

		// WHERE Clause
		sparql.append("		WHERE\n");
		sparql.append("		{\n");

		boolean allArtifacts = context.isFullLoad();

		// rm:Artifacts clause w/o modification date limitation for full/initial load
		sparql.append("	{ GRAPH ?g1 {\n");
		sparql.append("				?resource rdf:type rm:Artifact .\n");
		sparql.append("				?version jazz:resourceContext ");
		sparql.append("<"); //$NON-NLS-1$
		sparql.append(context.getRequestScope().getProjectURL());
		sparql.append(">"); //$NON-NLS-1$
		sparql.append(" .\n");
		sparql.append("				?version jazz:resourceContext ?resourceContext .\n");
		sparql.append("				?version jazz:resourceLocation ?g1 .\n");
		sparql.append("				?version dc:modified ?modified .\n");
		// add date range filter - but remember nothing if full load
		if (!allArtifacts) {
			sparql.append("		    FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) &&" + " ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query
															  // end (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");
		}
		sparql.append("		    }\n");
		sparql.append("	}\n");

		// rm:View rm:Module which are not part of a package

		sparql.append("	UNION\n");

		// rm:Module for full/initial load
		sparql.append("	{ GRAPH ?g3 {\n");
		sparql.append("				?resource rdf:type rm:View .\n");
		sparql.append("				?resource rrmNav:scope \"modulePublic\" .\n");
		sparql.append("				?resource rm:module ?module1 .\n");

		sparql.append("				?version jazz:resourceContext ");
		sparql.append("<"); //$NON-NLS-1$
		sparql.append(context.getRequestScope().getProjectURL());
		sparql.append(">"); //$NON-NLS-1$
		sparql.append(" .\n");
		sparql.append("				?version jazz:resourceLocation ?g3 .\n");
		sparql.append("				?version dc:modified ?modified .\n");
		// add date range filter - but remember nothing if full load
		if (!allArtifacts) {
			sparql.append("				FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) && ( ?modified <= \"");
			sparql.append(queryIntervalEnd);
			sparql.append("\"^^xsd:dateTime ) )\n");
		}
		sparql.append("				OPTIONAL {\n");
		sparql.append("					?resource rm:module ?module2 .\n");
		sparql.append("					FILTER (?module1 != ?module2)\n");
		sparql.append("				         }\n");
		sparql.append("				FILTER (BOUND(?module1) && !BOUND(?module2))\n");
		sparql.append("		    }\n");
		sparql.append("	}\n");

		// rm:Links w/ date limitation for delta load when can't limit on the artifacts modification
		// date
		if (!allArtifacts) {
			sparql.append("	UNION\n");

			sparql.append("	{ GRAPH ?g2 {\n");
			sparql.append("			?L1 rdf:type rm:Link .\n");
			sparql.append("			?version jazz:resourceContext ");
			sparql.append("<"); //$NON-NLS-1$
			sparql.append(context.getRequestScope().getProjectURL());
			sparql.append(">"); //$NON-NLS-1$
			sparql.append(" .\n");
			sparql.append("			?version jazz:resourceLocation ?g2 .\n");
			sparql.append("			{ ?L1 rdf:subject ?resource }\n");
			sparql.append("			 UNION\n");
			sparql.append("			{ ?L1 rdf:object ?resource }\n");
			sparql.append("			{\n");
			// add date range filter - but remember nothing if full load
			sparql.append("				  ?version dc:modified ?modified .\n");
			sparql.append("				  FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) &&" + " ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query
															  // end (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");
			sparql.append("			}\n");
			sparql.append("		}\n");
			sparql.append("	}\n");
		}

		sparql.append("	?resource jazz:resourceContext ?resourceContext .\n");
		if (!allArtifacts) {
			sparql.append(" OPTIONAL { ?binding rm:boundArtifact ?resource } .\n");
		}
		sparql.append("}\n");

		// ORDER Clause
		sparql.append("ORDER BY ?modified\n");

		return sparql.toString();
	}

	private static String getPagedResourcesSparqlQuery(PubResourceContext context,
			  String queryIntervalEnd) throws Exception {

		boolean hasProjects = context.getRequestScope().isProjectKnown();

		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n"); //$NON-NLS-1$

		boolean allArtifacts = context.isFullLoad();

		// SELECT Clause
		sparql.append("SELECT ?resource ?resourceContext\n");

		// WHERE Clause
		sparql.append("WHERE\n");
		sparql.append("{\n");

		// Project sub-select
		sparql.append("{SELECT ?resource (SAMPLE(?modified) AS ?mod)\n");
		sparql.append("WHERE { \n");

		// rm:Artifacts
		sparql.append("{ GRAPH ?g1 { \n");
		if (hasProjects) {
			sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
		}
		sparql.append("?resource rdf:type rm:Artifact .\n");
		sparql.append("?resource dc:modified ?modified. \n");
		sparql.append("}\n");

		// add date range filter - but remember nothing if full load
		if (!allArtifacts) {
			sparql.append("FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) && ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query end
															  // (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");
		}
		sparql.append("  }\n");

		// rm:Links w/ date limitation for delta load when can't limit on the artifacts modification
		// date
		if (!allArtifacts) {

			sparql.append("UNION\n");

			sparql.append("{ GRAPH ?g2 { \n");
			if (hasProjects) {
				sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
			}
			sparql.append("?L1 rdf:type rm:Link .\n");
			sparql.append("{\n");

			// add date range filter - but remember nothing if full load
			sparql.append("  ?L1 dc:modified ?modified . \n");
			sparql.append("  FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) && ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query end
															  // (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");

			sparql.append(" } \n");

			sparql.append("{ ?L1 rdf:subject ?resource }\n");
			sparql.append(" UNION\n");
			sparql.append("{ ?L1 rdf:object ?resource }\n");
			sparql.append("} }\n");
		}

		sparql.append("}\n");
		sparql.append("GROUP BY ?resource\n");

		// This uses arbitrary order of occurrence in the query results.
		sparql.append("ORDER BY ?mod\n");

		sparql.append("}\n");

		sparql.append("  ?resource jazz:resourceContext ?resourceContext .\n");
		sparql.append("  ?resource rdf:type ?type .\n");

		if (hasProjects) {
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER("); //$NON-NLS-1$

			List<IJAFProjectArea> projectAreasList = context.getNonArchivedProjects();

			boolean first = true;
			boolean someProjectsFound = false;
			for (IJAFProjectArea projectArea : projectAreasList) {
			    if(projectArea.getUrl().equals(context.getRequestScope().getProjectURL())
			    		&& !context.isArchivedProject(projectArea.getUrl())){
					if (first) {
						first = false;
					} else {
						filter.append(" || "); //$NON-NLS-1$
					}
					filter.append("?resourceContext = <");
					filter.append(projectArea.getUrl());
					filter.append(">");
					someProjectsFound = true;
			    }
			}

			filter.append(") .\n"); //$NON-NLS-1$

			if (someProjectsFound){
				sparql.append(filter);
			}
		}

		sparql.append("FILTER(?type = <http://www.ibm.com/xmlns/rdm/rdf/Artifact>) .\n");

		sparql.append("}\n");

		return sparql.toString();
	}

	/**
	 * @return the filter needed on an sparql query
	 * @throws Exception If any error or assertion occurs.
	 */

	private static String getFilter(PubResourceContext pubResourceContext, String resourceName,
			  String projectId, String storageArea) throws Exception {

		IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService(
				  IProjectTypeSystemProvider.class);

		RRMType.ArtifactFormats artifactFormatToLook = null;
		if (resourceName.equalsIgnoreCase(PubType.RESOURCE.plural)) {
			// filter already exists, and it covers all types to be retrieved!
			return null;
		} else if (resourceName.equalsIgnoreCase(PubType.TEXT.plural)
				  || resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Text;
		} else if (resourceName.equalsIgnoreCase(PubType.COLLECTION.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Collection;
		} else if (resourceName.equalsIgnoreCase(PubType.MODULE.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Module;
		} else if (resourceName.equalsIgnoreCase(PubType.USECASEDIAGRAM.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.UseCaseDiagram;
		} else if (resourceName.equalsIgnoreCase(PubType.UIPART.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Part;
		} else if (resourceName.equalsIgnoreCase(PubType.UISKETCH.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Sketch;
		} else if (resourceName.equalsIgnoreCase(PubType.SCREENFLOW.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.ScreenFlow;
		} else if (resourceName.equalsIgnoreCase(PubType.STORYBOARD.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Storyboard;
		} else if (resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.BusinessProcessDiagram;
		} else {
			artifactFormatToLook = RRMType.ArtifactFormats.WrapperResource;
		}

		List<String> projectList = new ArrayList<String>();
		if (CharUtil.isNullOrBlank(projectId)) {
			List<IJAFProjectArea> projectAreaResources = pubResourceContext
					  .getNonArchivedProjects();
			for (IJAFProjectArea projectAreaResource : projectAreaResources) {
				projectList.add(projectAreaResource.getUrl());
			}
		} else {
			projectList.add(Config.getInstance().getJFSProjectAreasUrl() + "/" + projectId); //$NON-NLS-1$
		}

		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < projectList.size(); i++) {
			String projectURL = projectList.get(i);

			PublishServiceUtil.checkForNullOrEmpty(projectURL);

			ReportingConfiguration configuration = pubResourceContext.getConfiguration();
			IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystemGlobal(
					  projectURL, configuration.getLocalUri(), configuration.getGlobalUri());
			String artifactFormatsDefinition = null;
			try {
				artifactFormatsDefinition = typeSystem
						  .getWellKnownArtifactFormat(artifactFormatToLook);

				StringBuilder str = new StringBuilder();
				str.append("    { \n");
				str.append(""//$NON-NLS-1$
						  + "      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n"); //$NON-NLS-1$
				str.append(""//$NON-NLS-1$
						  + "      ?resource dc:isPartOf <" + storageArea + "> . \n"); //$NON-NLS-1$

				str.append("      ?resource jazz:resourceContext ?resourceContext . \n");
				str.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
				str.append("    } \n");
				if (i > 0) {
					str.insert(0, "    UNION \n");
				}
				filter.append(str);
				
				// Definitions cover both business process and simple flow diagrams.
				if (resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)) {
					if(artifactFormatToLook.equals(RRMType.ArtifactFormats.BusinessProcessDiagram)){
						artifactFormatsDefinition  = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.SimpleFlowDiagram);
						StringBuilder str1 = new StringBuilder();
						if(i == 0){
							str1.append("    UNION \n");
						}
						str1.append("    { \n");
						str1.append("" + "      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n"); //$NON-NLS-1$
						str1.append("" + "      ?resource dc:isPartOf <" + storageArea + "> . \n"); //$NON-NLS-1$
	
						str1.append("      ?resource jazz:resourceContext ?resourceContext . \n");
						str1.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
						str1.append("    } \n");
						if (i > 0) {
							str1.insert(0, "    UNION \n");
						}
						filter.append(str1);					
					}
				}
				
			} catch (Exception e) {
				// could be possible for some project and not for other projects, so instead of
				// failing, ignore
				PublishService.logger.error("No Artifact Format definition found for project " +
						  projectURL);
			}
		}

		return filter.toString();
	}

	private static List<String> queryForObjectTypesByRole(InternalHttpExecutionContext context,
			  String role) throws Exception {
		String query = "rm:objectTypeRole=<" + role + ">";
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

	/**
	 * Attempt to resolve label w/ externalized message translations if they should be.
	 *
	 * @param label from backing data store
	 * @return an externalized message
	 */
	private static String substituteTemplateMessage(String label) {
		if ((label != null) && label.startsWith("%templateMessages_")) {
			String key = label.substring("%templateMessages_".length()); //$NON-NLS-1$
			try {
				TemplateMessages clazz = RRSNLS.getNLS(TemplateMessages.class);
				Field field = clazz.getClass().getField(key);
				label = (String) field.get(clazz);
			} catch (Exception e) {
				// ignore if the resolution fails
			}
		}

		return label;
	}

	/**
	 * Strips feed entries for projects the user cannot access, and strips the report file paths
	 * from the feed for users who are not administrators.
	 *
	 * @param InpS original feed content input stream to query
	 * @param contentType The MIME type indicated by the HTTP header
	 * @param _tracer
	 */
	private static InputStream cleanReportsFeed(InputStream InpS, String contentType, Tracer _tracer) {
		final String _source = Tracer.getSource(LegacyPublishService.class, "cleanReportsFeed");
		_tracer.call(_source, new Object[] { InpS, contentType });
		if (!Strings.nullToEmpty(contentType).contains(HttpContentTypes.ApplicationXml.getMimeType())) {
			_tracer.warn("Invalid content type", new Object[] { contentType });
			_tracer.endCall(_source);

			return InpS;
		}

		org.w3c.dom.Document srcDOM = PublishServiceUtil.loadDOMInputStream(InpS);
		org.w3c.dom.Node srcRoot = null;
		org.w3c.dom.NodeList reportsFeedEntry = null;
		_tracer.debug("Using XPath on document", new Object[0]);

		reportsFeedEntry = PublishServiceUtil.xPathQuery(srcDOM, "/recentReportsFeed/entry");
		if (reportsFeedEntry != null && reportsFeedEntry.getLength() > 0) {

			try {
				srcRoot = srcDOM.getFirstChild();
				boolean isAdminUser = false;
				if (RepositoryRoleCheck.INSTANCE
						  .isJazzAdminOrJazzProjectAdmin("reporting",
								   RRSNLS.getNLS(ServerMessages.class).AuditAdminCleanReportsFeed)) {
					isAdminUser = true;
				}
				for (int i = 0; reportsFeedEntry.getLength() > i; i++) {
					org.w3c.dom.Node entryContent = null;
					org.w3c.dom.Node contentReport = null;
					org.w3c.dom.Node reportFilePath = null;
					org.w3c.dom.Node projectURL = null;
					org.w3c.dom.Node entry = reportsFeedEntry.item(i);
					if (entry != null) {
						entryContent = entry.getFirstChild();
					}
					if (entryContent != null) {
						contentReport = entryContent.getFirstChild();
					}
					if (contentReport != null) {
						reportFilePath = contentReport.getFirstChild().getNextSibling();
					}
					if (reportFilePath != null) {
						projectURL = reportFilePath.getNextSibling().getNextSibling();
					}
					if (entryContent == null || contentReport == null || reportFilePath == null || srcRoot == null) {
						_tracer.endCall(_source);
						return InpS;
					}
					boolean isProjMember = false;

					IProjectAreaService projectAreaService = Activator.getInstance().getService(
							  IProjectAreaService.class);

					if (projectURL != null && projectURL.getNodeName().equals("project")) {
						// find out if the user is the member of the project area.
						List<IJAFProjectArea> projects = projectAreaService
								  .getAllAccessibleProjectAreasForCurrentUser();
						for (IJAFProjectArea proj : projects) {
							if (proj.getUrl().equals(projectURL.getTextContent())) {
								isProjMember = true;
								break;
							}
						}
						if (!isProjMember) {
							srcRoot.removeChild(entry);
						}
					} else if (!isAdminUser && reportFilePath != null
							  && reportFilePath.getNodeName().equals("reportFilePath")) {
						contentReport.removeChild(reportFilePath);
						entryContent.appendChild(contentReport);
						entry.appendChild(entryContent);
						srcRoot.appendChild(entry);
					}

					if (isProjMember) {
						// rebuild the recentReportsFeed document
						if (reportFilePath != null && reportFilePath.getNodeName().equals("reportFilePath")) {
							if (!isAdminUser)
								contentReport.removeChild(reportFilePath);
						}
						if (projectURL != null && projectURL.getNodeName().equals("project")) {
							IJAFProjectArea projectArea = projectAreaService
									  .getProjectArea(projectURL.getTextContent());
							projectURL.setTextContent(projectArea.getName());
							contentReport.appendChild(projectURL);
						}
						entryContent.appendChild(contentReport);
						entry.appendChild(entryContent);
						srcRoot.appendChild(entry);
					}
				}
			} catch (Exception e) {
				_tracer.warn(e.getMessage());
				_tracer.endCall(_source);
				return InpS;
			}

			String cleanString = PublishServiceUtil.domToString(srcRoot);
			InputStream stream = null;
			try {
				stream = new ByteArrayInputStream(cleanString.getBytes(CharSet.Utf8
						  .getJavaNioCanonicalForm()));
			} catch (UnsupportedEncodingException e) {
				_tracer.warn(e.getMessage());
				_tracer.endCall(_source);

				// return the original stream
				return InpS;
			}
			_tracer.endCall(_source);

			return stream;
		} else {
			/*
			 * Return the original feed content unmodified if there are no entries in it.
			 */
			_tracer.endCall(_source);
			return InpS;
		}

	}

	private static boolean isInternalUserAgent(RestParams context) {
		
		boolean result = true;
		String ua = context.getUserAgent();
		if(ua != null) {
			if(ua.indexOf("JazzHttpClient") >= 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The Class UIResourceSource, which extracts and stores an xml
	 * composite from a model directly that contains modified UI resources
	 * (UIResources) that are different from the UIResource nodes that exist
	 * within the model element. The Class will resolve the diffs and provide
	 * the resolved UIResources if modifications were made.
	 */
	private static class UIResourceSource {

		/**
		 * The Class NodeValueMap maps from a string to a an xml element with an
		 * optional resource id.
		 */
		private class NodeValueMap {

			/** The node. */
			private Node node;

			/** The resource id. */
			private String resourceId;

			/**
			 * Instantiates a new node value map.
			 * 
			 * @param node
			 *            the xml element
			 * @param resourceId
			 *            the resource id
			 */
			public NodeValueMap(Node node, String resourceId) {
				this.node = node;
				this.resourceId = resourceId;
			}

			/**
			 * Gets the node.
			 * 
			 * @return the xml element
			 */
			public Node getNode() {
				return node;
			}

			/**
			 * Sets the node.
			 * 
			 * @param node
			 *            the new xml element
			 */
			public void setNode(Node node) {
				this.node = node;
			}

			/**
			 * Gets the resource id.
			 * 
			 * @return the resource id
			 */
			public String getResourceId() {
				return resourceId;
			}

			/**
			 * Sets the resource id.
			 * 
			 * @param resourceId
			 *            the new resource id
			 */
			public void setResourceId(String resourceId) {
				this.resourceId = resourceId;
			}

		}

		/** The key to node map. */
		private final Map<String, NodeValueMap> keyToNodeMap = new HashMap<String, NodeValueMap>();

		/**
		 * Map node to a given key.
		 * 
		 * @param key
		 *            the key used to access values in the map
		 * @param node
		 *            the xml element
		 * @param force
		 *            force the mapping
		 */
		private void mapNode(String key, Node node, boolean force) {
			mapNode(key, node, null, force);
		}

		/**
		 * Map node to a key.
		 * 
		 * @param key
		 *            the key
		 * @param node
		 *            the xml element
		 * @param resourceId
		 *            the resource id
		 * @param force
		 *            the force, if true will force the mapping of the key to
		 *            node
		 */
		private void mapNode(String key, Node node, String resourceId,
				boolean force) {
			if (force || keyToNodeMap.get(key) == null) {
				NodeValueMap valueMap = new NodeValueMap(node, resourceId);
				keyToNodeMap.put(key, valueMap);
			}
		}

		/**
		 * Gets the resource id.
		 * 
		 * @param key
		 *            the key associated with the resource id
		 * @return the resource id
		 */
		private String getResourceId(String key) {
			if (key == null)
				return null;
			NodeValueMap nodeValueMap = keyToNodeMap.get(key);
			if (nodeValueMap != null)
				return nodeValueMap.getResourceId();
			return null;
		}

		/**
		 * Gets the node.
		 * 
		 * @param key
		 *            the key
		 * @return the UIResource represented as an xml element
		 */
		private Node getNode(String key) {
			if (key == null)
				return null;
			NodeValueMap nodeValueMap = keyToNodeMap.get(key);
			if (nodeValueMap != null)
				return nodeValueMap.getNode();
			return null;
		}

		/**
		 * Gets the UI resource.
		 * 
		 * @param pubResourceContext
		 *            the pub resource context contains the resource
		 * @param key
		 *            the key
		 * @param master
		 *            the master, if false, will not drill into the UIResource,
		 *            just return the value it was invoked with
		 * @return the ui resource
		 * @throws Exception
		 *             the exception
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext,
				String key, boolean master) throws Exception {
			return getUIResource(pubResourceContext, key, new LinkedList(),
					master);
		}

		/**
		 * Gets the UI resource.
		 * 
		 * @param pubResourceContext
		 *            the pub resource context contains the resource
		 * @param key
		 *            the key
		 * @param keyHierarchy
		 *            the key hierarchy
		 * @param master
		 *            the master, if false, will not drill into the UIResource,
		 *            just return the value it was invoked with
		 * @return the UI resource
		 * @throws Exception
		 *             the exception
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext,
				String key, List<String> keyHierarchy, boolean master)
				throws Exception {
			Node node = null;
			int hashIndex = key.indexOf('#');
			StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			uriStringBuffer.append("/resources/");
			if (hashIndex != -1) {
				String resourceId = key.substring(0, hashIndex);
				key = key.substring(hashIndex + 1);
				node = getNode(key);
				if (node != null) {
					if (getResourceId(key) != null
							&& !getResourceId(key).equals(resourceId)) {
						node = null;
					}
				}
				if (node == null) {
					uriStringBuffer.append(resourceId);
					Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
					dom = PublishServiceUtil.getContentFromDocSrc(dom,"");
					if (dom != null) {
						node = dom.getFirstChild();
						Node documentNode = dom.getFirstChild();
						Node diagramNode = null;
						if ("sketch:Document".compareTo(documentNode
								.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(
									documentNode, "sketch:Diagram", 0);
						} else if ("part:Document".compareTo(documentNode
								.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(
									documentNode, "part:Diagram", 0);
						}
						node = diagramNode;
						mapNode(key, node, resourceId, false);
					}
					if(master) {
						putNodesIntoMap(pubResourceContext,node,keyHierarchy, true);
					}
				}
			} else {
				if(key.startsWith(uriStringBuffer.toString())) {
					key = URIUtil.parse(key).toLastSegment();
				}
				uriStringBuffer.append(key);
				Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
				dom = PublishServiceUtil.getContentFromDocSrc(dom,"");
				if (dom != null) {
					node = dom.getFirstChild();
					Node documentNode = node;
					Node diagramNode = null;
					if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(
								documentNode, "sketch:Diagram", 0);
					} else if ("part:Document".compareTo(documentNode
							.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(
								documentNode, "part:Diagram", 0);
					}
					documentNode.removeChild(diagramNode);
					NodeList childNodeList = documentNode.getChildNodes();
					Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode,"PrimaryLayer", 0);
					if (childNodeList != null) {
						// insertBefore moves each child out of documentNode, which shrinks this
						// live list; the element that slides into the current index is read next,
						// so the index is stepped back.
						for (int i = 0; i < childNodeList.getLength(); i++) {
							Node childNode = childNodeList.item(i);
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								diagramNode.insertBefore(childNode,primaryLayerNode);
								i--;
							}
						}
					}
					node = diagramNode;
					if (node != null) {
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							Node keyNode = attributes.getNamedItem("key");
							if (keyNode != null) {
								String keyNodeValue = keyNode.getNodeValue();
								mapNode(keyNodeValue, node, key, false);
							}
						}
					}
					putNodesIntoMap(pubResourceContext,node,keyHierarchy, false);
				}
			}
			return node;
		}

		/**
		 * Put nodes into a map.
		 * 
		 * @param pubResourceContext
		 *            the pub resource context
		 * @param parentNode
		 *            the parent node
		 * @param keyHierarchy
		 *            the key hierarchy allows hierarchy based keys into the map
		 * @param overwrite
		 *            replace existing mappings for the same key
		 * @throws Exception
		 *             the exception
		 */
		private final void putNodesIntoMap(PubResourceContext pubResourceContext, Node parentNode, List<String> keyHierarchy, boolean overwrite) throws Exception {
			if (parentNode != null) {
				NodeList childNodeList = parentNode.getChildNodes();
				if (childNodeList != null) {
					// reused parts are collected here and removed after the
					// loop, so the live child list is not shifted while
					// iterating over it.
					List<Node> reusedPartsToRemove = new LinkedList<Node>();
					int childNodeListLength = childNodeList.getLength();
					for (int i = 0; i < childNodeListLength; i++) {
						Node childNode = childNodeList.item(i);
						if (childNode.getNodeType() == Node.ELEMENT_NODE) {
							if (childNode.getNodeName()
									.compareTo("Changes") == 0) {
								preProcessChanges(parentNode, childNode, false);
								processChanges(childNode, false);
							} else { 
								NamedNodeMap attributes = childNode
										.getAttributes();
								if (childNode.getNodeName().compareTo(
										"part:Reuse") == 0) {
									if (attributes != null) {
										Node ref = attributes
												.getNamedItem("ref");
										Node key = attributes
												.getNamedItem("key");
										keyHierarchy.add(key.getNodeValue());
										
										Node documentNode = getUIResource(
												pubResourceContext,
												ref.getNodeValue(),
												keyHierarchy, false);
										if (documentNode != null) {
											documentNode = parentNode
													.getOwnerDocument().importNode(
															documentNode, true);
					
											putNodesIntoMap(pubResourceContext,
													documentNode, keyHierarchy, overwrite);
											parentNode.insertBefore(documentNode,
													childNode);
											childNodeListLength++;
											i++;
											reusedPartsToRemove.add(childNode);
											keyHierarchy.remove(keyHierarchy
													.size() - 1);
										}
									}
								} else {
									if (childNode.hasChildNodes()) {
										putNodesIntoMap(pubResourceContext,
												childNode, keyHierarchy, overwrite);
									}
									if (attributes != null) {
										Node keyNode = attributes
												.getNamedItem("key");
										if (keyNode != null) {
											String keyNodeValue = keyNode
													.getNodeValue();
											mapNode(keyNodeValue, childNode, overwrite);
											if (keyHierarchy.size() > 0) {
												String[] keys = constructKeys(
														keyHierarchy,
														keyNodeValue);
												for (String key : keys) {
													mapNode(key, childNode, overwrite);
												}
											}
										}
									}
								}
							}
						}
					}
					for(int i=0;i<reusedPartsToRemove.size();i++){
						Node toRemove = reusedPartsToRemove.get(i);
						toRemove.getParentNode().removeChild(toRemove);
					}
					
				}
			}

		}

		/**
		 * Pre process changes to attempt to find the subject of a Changes
		 * reference. This is a pre-processing step.
		 * 
		 * @param parentNode
		 *            the parent node of the Changes node.
		 * @param changesNode
		 *            the Changes node
		 * @param useLastKeySegment
		 *            use only the last segment of the key given in the
		 *            Changes reference
		 * @throws IllegalStateException
		 *             the illegal state exception
		 * @throws DOMException
		 *             the DOM exception
		 * @throws IOException
		 *             Signals that an I/O exception has occurred.
		 * @throws HttpException
		 *             the http exception
		 * @throws URISyntaxException
		 *             the URI syntax exception
		 */
		private final void preProcessChanges(Node parentNode, Node changesNode,
				boolean useLastKeySegment) throws IllegalStateException,
				DOMException, IOException, HttpException, URISyntaxException {
			String parentKey = null;
			Node parentKeyNode = parentNode.getAttributes().getNamedItem("key");
			if (parentKeyNode != null) {
				parentKey = parentKeyNode.getNodeValue();
			}
			if (changesNode != null) {
				NodeList changesChildNodeList = changesNode.getChildNodes();
				if (changesChildNodeList != null) {
					int changesChildNodeListLength = changesChildNodeList
							.getLength();
					for (int i = 0; i < changesChildNodeListLength; i++) {
						Node changesChildNode = changesChildNodeList.item(i);
						if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap changesChildAttributes = changesChildNode
									.getAttributes();
							Node keyNode = changesChildAttributes
									.getNamedItem("key");
							if (keyNode != null) {
								Node subjectNode = getNode(keyNode
										.getNodeValue());
								// subject node not found, try to find within
								// parent
								if (subjectNode == null) {
									String key = keyNode.getNodeValue();
									if (useLastKeySegment) {
										key = PublishServiceUtil.getSlug(key);
									} else {
										// strip off the first key segment
										key = key.substring(key.indexOf('/') + 1);
									}
									// find the subject node using the parent
									// node and an xpath string based on the key
									String query = new StringBuilder(
											"//*[local-name()='").append(
											PublishServiceUtil.getLocalName(changesChildNode))
											.append("']").append("[@key='")
											.append(key).append("'][not(ancestor::Changes)]")
											.toString();
									NodeList nodes = PublishServiceUtil.xPathQuery(
											parentNode, query);
									// having more than one result , try to use
									// parent key to filter result
									if (nodes.getLength() > 1 && parentKey != null) {
										query = new StringBuilder("//*[@key='")
												.append(parentKey).append("']")
												.append(query).toString();
										nodes = PublishServiceUtil.xPathQuery(parentNode,
												query);
									}
									// a single match: map the change key to
									// the found node
									if (nodes.getLength() == 1) {
										Node newNode = nodes.item(0);
										NamedNodeMap attributes = changesChildNode
												.getAttributes();
										if (attributes != null) {
											Node kNode = attributes
													.getNamedItem("key");
											if (kNode != null) {
												String newNodeValue = kNode
														.getNodeValue();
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

		/**
		 * Process changes. This method takes each child of a Changes node,
		 * looks up the mapped node with the same key, copies the child's
		 * attributes onto it and applies the child's change tasks to it.
		 * 
		 * @param changesNode
		 *            the changes node
		 * @param useLastKeySegment
		 *            the use last key segment
		 */
		private final void processChanges(Node changesNode,
				boolean useLastKeySegment) {
			if (changesNode != null) {
				NodeList changesChildNodeList = changesNode.getChildNodes();
				if (changesChildNodeList != null) {
					int changesChildNodeListLength = changesChildNodeList
							.getLength();
					for (int i = 0; i < changesChildNodeListLength; i++) {
						Node changesChildNode = changesChildNodeList.item(i);
						if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap changesChildAttributes = changesChildNode
									.getAttributes();
							Node keyNode = changesChildAttributes
									.getNamedItem("key");
							if (keyNode != null) {
								String key = keyNode.getNodeValue();
								if (useLastKeySegment) {
									key = PublishServiceUtil.getSlug(key);
								}
								Node subjectNode = getNode(key);
								if (subjectNode != null) {
									NamedNodeMap subjectNodeAttributes = subjectNode
											.getAttributes();
									int changesChildAttributesLength = changesChildAttributes
											.getLength();
									for (int j = 0; j < changesChildAttributesLength; j++) {
										Node changesChildAttribute = changesChildAttributes
												.item(j);
										subjectNodeAttributes
												.setNamedItem(subjectNode
														.getOwnerDocument()
														.importNode(
																changesChildAttribute,
																true));
									}
									applyChanges(subjectNode, changesChildNode
											.getChildNodes());
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Apply changes to a subject node. The method modifies attributes and
		 * adds/removes and modifies textContent and element parts of a
		 * UIResource element. This method is generally called during
		 * processChanges.
		 * 
		 * @param subjectNode
		 *            the subject node
		 * @param changeTaskNodeList
		 *            the change task node list
		 */
		private final void applyChanges(Node subjectNode,
				NodeList changeTaskNodeList) {
			if (changeTaskNodeList != null) {
				int changeTaskNodeListLength = changeTaskNodeList.getLength();
				for (int i = 0; i < changeTaskNodeListLength; i++) {
					Node changeTaskNode = changeTaskNodeList.item(i);
					if (changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
						String changeTaskNodeName = changeTaskNode
								.getNodeName();
						Node subjectChildNode = PublishServiceUtil.getChildElementByTagName(
								subjectNode, changeTaskNodeName, 0);
						if ("contents".compareTo(changeTaskNodeName) == 0) {
							applyChanges(subjectNode, changeTaskNode
									.getChildNodes());
						} else if ("delete".compareTo(changeTaskNodeName) == 0) {
							NamedNodeMap changeTaskAttributes = changeTaskNode
									.getAttributes();
							Node keyNode = changeTaskAttributes
									.getNamedItem("key");
							if (keyNode != null) {
								Node targetNode = getNode(keyNode
										.getNodeValue());
								if (targetNode != null) {
									targetNode.getParentNode().removeChild(
											targetNode);
								}
							}
						} else {
							if (subjectChildNode != null) {
								NamedNodeMap changeTaskAttributes = changeTaskNode
										.getAttributes();
								NamedNodeMap subjectChildAttributes = subjectChildNode
										.getAttributes();
								int changeTaskAttributesLength = changeTaskAttributes
										.getLength();
								for (int j = 0; j < changeTaskAttributesLength; j++) {
									Node changesTaskAttribute = changeTaskAttributes
											.item(j);
									subjectChildAttributes
											.setNamedItem(subjectChildNode
													.getOwnerDocument()
													.importNode(
															changesTaskAttribute,
															true));
								}
								subjectChildNode
										.setTextContent(changeTaskNode
												.getTextContent());
							} else {
								Node cloneNode = subjectNode
										.getOwnerDocument().importNode(
												changeTaskNode, true);
								if ("base:description".compareTo(changeTaskNode
										.getNodeName()) == 0) {
									Node firstChildNode = subjectNode.getFirstChild();
									if (firstChildNode == null) {
										subjectNode
												.appendChild(cloneNode);
									} else {
										subjectNode.insertBefore(cloneNode, firstChildNode);
									}
								} else {
									Node contentsNode = PublishServiceUtil
											.getChildElementByTagName(subjectNode,
													"contents", 0);
									if (contentsNode == null) {
										subjectNode.appendChild(cloneNode);
									} else {
										contentsNode.appendChild(cloneNode);
									}
								}

							}
						}
					}
				}
			}
		}

		/**
		 * Construct keys that can be used to access the map.
		 * 
		 * @param keyHierarchy
		 *            the key hierarchy
		 * @param key
		 *            the key specified in the node
		 * @return the string[] containing slash delimited keys
		 */
		private static final String[] constructKeys(List<String> keyHierarchy,
				String key) {
			String[] keys = new String[0];
			if (keyHierarchy != null) {
				keys = new String[keyHierarchy.size()];
				for (int i = 0; i < keys.length; i++) {
					StringBuffer keyStringBuffer = new StringBuffer();
					int keyHierarchySize = keyHierarchy.size();
					for (int j = i; j < keyHierarchySize; j++) {
						String keyLevel = keyHierarchy.get(j);
						keyStringBuffer.append(keyLevel);
						if (j < keyHierarchySize - 1) {
							keyStringBuffer.append('/');
						}
					}
					if (key != null) {
						keyStringBuffer.append('/');
						keyStringBuffer.append(key);
					}
					keys[i] = keyStringBuffer.toString();
				}
				return keys;
			}
			return keys;
		}
	}
}
