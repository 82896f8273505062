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

@SuppressWarnings({ "restriction", "deprecation" })
public class LegacyPublishService {
	private static final Log _perfLogger = PerfLog.getPerfLogger(PublishService.class);

	private static final String USE_JAF = "useJAF";

	// The multi valued binding
	private static final String MV_BINDING_FIELD = "R1";
	// The multi-valued binding fields take the form R1.<property URI>, for the Dublin Core
	// identifier and title.
	private static final String MV_IDENTIFIER_FIELD = MV_BINDING_FIELD + ".<" + DCTerms.identifier + ">";
	private static final String MV_TITLE_FIELD = MV_BINDING_FIELD + ".<" + DCTerms.title + ">";
	private static final List<String> MV_SELECT_FIELDS = Arrays.asList(MV_BINDING_FIELD, MV_IDENTIFIER_FIELD, MV_TITLE_FIELD);
	
	private static final String BUILTIN_DOC_PROP_AUTHOR = "Author";
	private static final String BUILTIN_DOC_PROP_COMPANY = "Company";
	private static final String BUILTIN_DOC_PROP_LASTSAVEDBY = "LastSavedBy";
	
	protected static final String EMPTY_STR = "";
	
	// Definition of the null project 
	static final String NULL_PROJECT = null;
	
	private final IInternalDomainService domainService;

	private final Map<String, Node> widgetsMap = new HashMap<>();

	private Set<String> widgetAttributesToUpdate = null;
	
	// Tracing is turned off for the reports feed and template library when configured, and always
	// for version paths. Every other request gets a tracer with a fresh UUID.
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
	
	private static ReportingTracer newDisabledTracer(ReportingTracer.RequestType type) {
		return new ReportingTracer(PublishService.class, false, null, type, null);
	}
	
	public LegacyPublishService(IInternalDomainService domainService) {
		super();
		this.domainService = domainService;
	}


	// For each bpmn20:callActivity, adds a base:link under the parent of the first dc:title. The
	// link points to the location of the bpmn20:import whose namespace is the Composer namespace
	// plus the part of calledElement before the first ':'. A document with a callActivity but no
	// dc:title fails on item(0).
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

	// Handles POSTs under /publish. The CSRF check runs before any path is looked at, so a
	// rejected request never reaches the report or print paths.
	public void doPost(InternalHttpExecutionContext context, ReportingTracer _tracer) throws Exception {
		final String _source = Tracer.getSource(this, "doPost");
		_tracer.call(_source, new Object[] {context});

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		if (!CSRFCheck.isCsrfSafe(request)) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(ServerMessages.class).CSRF_Vulnerability_Request_Log,
					new String[] {context.getRequest().getRequestLine().toString(), CSRFCheck.buildHeaderString(request)}));
			throw RRSException.newBadRequestException(RRSNLS.getNLS(ServerMessages.class).CSRF_Vulnerability);
		}
		
		URLDisector requestUrl = new URLDisector(request);

		// Get the path and convert entirely to lower case for comparison purposes
		// Note this this is only valid for paths and not suitable for addresses
		String requestPath = requestUrl.getPath();
		String requestPathLowerCase = requestPath.toLowerCase();
		PubResourceContext pubResourceContext = new PubResourceContext(this.domainService, context, _tracer);
		long requestStart = System.currentTimeMillis();

		if (requestPath.matches(".*/publish")) {
			_tracer.debug("POST with no effect against /publish", new Object[0]);
			response.setStatusCode(200);
		} else if (requestPath.matches(".*/publish/report")) {
			JSONObject reportInfo = null;
			String jsonRequestString = EMPTY_STR;
			
			ReportPostRequest postRequest;
			try {
				jsonRequestString = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest) request).getEntity().getContent());

				_tracer.debug("JSON Request:\n" + jsonRequestString, new Object[0]);
				
				if (CharUtil.isNullOrBlank(jsonRequestString)) {
					throw new Exception("Empty input JSON string");
				}
				
				// Convert the parameters for the wizard properties if this is from a PPT report
				if (jsonRequestString.contains("moduleURI")) {
					String parms = "viewContent";
					// Extract the parameters for the wizard properties
					PrintParameters wizardparams = new PrintParameters(pubResourceContext, this.domainService, parms, jsonRequestString);
				
					// Add prefix
					jsonRequestString = jsonRequestString.replaceFirst(":\"projectURI\",\"value\":\"", ":\"_projectURI\",\"value\":\"" + wizardparams.getProjectURI());
					jsonRequestString = jsonRequestString.replaceFirst(":\"moduleURI\",\"value\":\"", ":\"_moduleURI\",\"value\":\"" + wizardparams.getArtifact());
					jsonRequestString = jsonRequestString.replaceFirst(":\"serverURL\",\"value\":\"", ":\"_serverURL\",\"value\":\"" + wizardparams.getServerURI());
					jsonRequestString = jsonRequestString.replaceFirst(":\"viewCacheId\",\"value\":\"", ":\"_viewCacheId\",\"value\":\"" + wizardparams.getViewCacheId());
					// The _snapshotId key is renamed to _baselineURI, and its value gets the JFS
					// baselines URL and "/" as a prefix.
					jsonRequestString = jsonRequestString.replaceFirst(":\"_snapshotId\",\"value\":\"", ":\"_baselineURI\",\"value\":\"" + Config.getInstance().getJFSBaselinesUrl() + "/");
					
					// The author is filled in only when its value is exactly empty and the current
					// member has a non-blank user name. Any other value is left as given.
					if (jsonRequestString.contains("\"name\":\"author\",\"value\":\"\"")) {
						if (!CharUtil.isNullOrBlank(Member.currentMember().getUserName())) {
							jsonRequestString = jsonRequestString.replaceFirst(":\"author\",\"value\":\"", ":\"author\",\"value\":\"" + Member.currentMember().getUserName());
						}
					}
					
				}
				// Unlike author above, this runs for every report body, not only ones naming
				// moduleURI.
				if (jsonRequestString.contains("\"name\":\"authorName\",\"value\":\"\"")) {
					if (!CharUtil.isNullOrBlank(Member.currentMember().getUserName())) {
						jsonRequestString = jsonRequestString.replaceFirst(":\"authorName\",\"value\":\"", ":\"authorName\",\"value\":\"" + Member.currentMember().getUserName());
					}
				}
				
				_tracer.debug("Parsing JSON", new Object[] {jsonRequestString});

				reportInfo = JSONObject.parse(new StringReader(jsonRequestString));
				postRequest = null;
			} catch (Exception e) {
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
				_tracer.debug("Operation cancelled", new Object[] {e.getMessage()});
				_tracer.endCall(_source);
				return;
			}

			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);
			
			// Only the first Report-Priority header is read, and only the exact value "1" raises
			// the priority.
			if (request.getHeaders("Report-Priority").length > 0
					&& request.getHeaders("Report-Priority")[0].getValue().equals("1"))
			{
				_tracer.debug("Report priority set to high by request", new Object[0]);
				postRequest.setHighPrioriry();
			}

			IAsyncRRSCommandResult status = commandRunner.runCommandAsync(postRequest);
			
			// Removing any Location first leaves exactly one Location header, the task URI of the
			// async command.
			context.getResponse().removeHeaders("Location");
			
			context.getResponse().addHeader("Location", status.getTaskUri());
			_tracer.debug("Report request tracker ", new Object[] {status.getTaskUri()});

			// The request is queued, not finished, so the status is 201 and the response carries
			// the report number.
			PublishServiceUtil.setResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ReportRequestSuccessful, Integer.valueOf(postRequest.getReportNumber())), 201);
			_tracer.debug("Report request processed on " + (System.currentTimeMillis() - requestStart) + " ms", new Object[0]);

		} else if (requestPathLowerCase.matches(".*\\/publish/print.*")) {
			ArtifactPrinter printer = new ArtifactPrinter(_tracer);
			PrintParameters params = new PrintParameters(pubResourceContext, this.domainService);

			// The returned task URI becomes the Location header, the same way as for reports.
			String taskUri = printer.print(params);

			context.getResponse().removeHeaders("Location");

			context.getResponse().addHeader("Location", taskUri);
			_tracer.debug("Print request can be tracked " + taskUri, new Object[0]);

			PublishServiceUtil.setResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ReportRequestSuccessful, Integer.valueOf(params.getReportCommand().getReportNumber())), 201);
			_tracer.debug("Print request processed on " + (System.currentTimeMillis() - requestStart) + " ms", new Object[0]);

		} else if (requestPath.matches(".*/publish/templateLibrary$")) {
			findReportTemplatesForResources(context, "templateLibrary", _tracer);
		}

		else {
			_tracer.endCall(_source);
			throw RRSException.newMethodForbiddenException("");
		}
		_tracer.endCall(_source);
	}



	// Handles DELETE of a report stored under the template location. Plain /publish is accepted
	// and changes nothing.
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
			if (parametersIndex != -1) {
				name = name.substring(0, parametersIndex);
			}

			// Construct the URL to delete
			String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getStorageName() + "/" + name;

			// Careful here if future return values are added
			int responseCode;
			try {
				_tracer.debug("Deleting", new Object[] {url});
				// If-Match "*" makes the delete apply to whatever version is stored.
				IStorageService.DELETE.create(context.getOauthStorageParams().setURI(url).setIfMatches("*")).execute();
				responseCode = 200;
			} catch (RRSException e) {
				_tracer.warn("Delete exception", new Object[] {e.getMessage()});
				responseCode = e.getErrorCode();
			}
			
			response.setStatusCode(responseCode);
				
			// The report is removed from the recent feed only after a successful storage delete.
			// Failure to remove it from the feed is only logged, and the response stays 200.
			if (responseCode == 200) {
				_tracer.debug("Removing from the feed", new Object[0]);
				boolean isReportRemovedFromFeed = ReportsRecentFeedsWorker.INSTANCE.removeReportFromRecentReportFeed(request.getRequestLine().getUri());
				if (!isReportRemovedFromFeed) {
					_tracer.warn(String.format("Unable to remove report '%s' from reports feed", name));
				}
			} else {
				RestService.setError(response, responseCode, NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Feed_UnableDeleteReport, name));
			}

		} else {
			throw RRSException.newMethodForbiddenException("");
		}

		_tracer.endCall(_source);
	}

	// Encodes a name for use as one URL path segment. ASCII characters are copied as they are,
	// except that every dot but the last becomes %2E, so only the extension dot stays literal. For
	// example, "a.b.txt" becomes "a%2Eb.txt".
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
				// A non-ASCII character is written as its UTF-8 bytes, each as %xx in lower-case
				// hex. For example, "é" becomes "%c3%a9". These bytes are all 0x80 or above, so
				// toHexString always gives two digits.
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
}
