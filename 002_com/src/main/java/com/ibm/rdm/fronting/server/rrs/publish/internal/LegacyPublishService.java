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

public class LegacyPublishService {

	private static final String MV_BINDING_FIELD = "R1"; //$NON-NLS-1$
	private static final String MV_IDENTIFIER_FIELD = "R1.<" + DCTerms.identifier + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String MV_TITLE_FIELD = "R1.<" + DCTerms.title + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final List<String> MV_SELECT_FIELDS = Arrays.asList(new String[] { "R1", //$NON-NLS-1$
			MV_IDENTIFIER_FIELD, MV_TITLE_FIELD });

	private static final String APP_ID = "RRC"; //$NON-NLS-1$ 
	private static final String VERSION_MAJOR = "60"; //$NON-NLS-1$
	private static final String VERSION_MINOR = "00"; //$NON-NLS-1$

	protected static final String EMPTY_STR = ""; //$NON-NLS-1$
	protected static final String RESOURCE_URI_PARAM_NAME = "resourceURI"; //$NON-NLS-1$
	
	public static final String SNAPSHOT_PARAM_NAME = "snapshotId"; //$NON-NLS-1$
	public static final String BASELINE_PARAM_NAME = "baselineURI"; //$NON-NLS-1$
	
	private final IInternalDomainService domainService;

	private static final int MAX_PAGE_SIZE = 1000;
	private static final int DEFAULT_PAGE_SIZE = 100;
	private static final String SIZE_PARAM_NAME = "size"; //$NON-NLS-1$
	private static final String PAGE_PARAM_NAME = "page"; //$NON-NLS-1$
	private static final String TOKEN_PARAM_NAME = "token"; //$NON-NLS-1$
	private static final String MAP_TOKEN_PARAM_NAME = "maptoken"; //$NON-NLS-1$
	private static final String POS_PARAM_NAME = "pos"; //$NON-NLS-1$
	public static final String SCOPED_PARAM_NAME = "scoped"; //$NON-NLS-1$
	public static final String PROJECT_URI_PARAM_NAME = "projectURI";


	private static final String DELS_PRJ_PARAM_NAME = "delPrjCtxID"; //$NON-NLS-1$
	private static final String DELS_PRJ_LINKS_PAGE_PARAM_NAME = "delPrjLinkPage"; //$NON-NLS-1$


	private static final String LINKS_ONLY_PARAM_NAME = "linksonly"; //$NON-NLS-1$
	private static final String NOLINKS_PARAM_NAME = "nolinks"; //$NON-NLS-1$
	private static final String PRIMARY_TEXT_PARAM_NAME = "ptext"; //$NON-NLS-1$

	private final Map<String, Node> widgetsMap = new HashMap<>();
	private Set<String> widgetAttributesToUpdate = null;

	public LegacyPublishService(IInternalDomainService internalDomainService) {
		this.domainService = internalDomainService;
		
		
	}
	
	/*
	 * Adds a base:link element for every bpmn20:callActivity of the artifact,
	 * pointing to the location of the matching bpmn20:import
	 */
	private static void addProcessLinks(Document artifactDOM) {
		NodeList nodeList = PublishServiceUtil.xPathQuery(artifactDOM, "//bpmn20:callActivity"); //$NON-NLS-1$
		NodeList nodeListTitle = PublishServiceUtil.xPathQuery(artifactDOM, "//dc:title"); //$NON-NLS-1$
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String source = PublishServiceUtil.getNodeAttributeValue(node, "bpmn20:calledElement"); //$NON-NLS-1$
			// Keeps only the text before the first ':' of calledElement and turns it into a
			// namespace URI, so the bpmn20:import lookup below can match it. A value with no ':'
			// is used whole.
			source = "http://www.ibm.com/xmlns/Composer/" + source.split(":")[0]; //$NON-NLS-1$ //$NON-NLS-2$
			String title = PublishServiceUtil.getNodeAttributeValue(node, "bpmn20:name"); //$NON-NLS-1$
			String href = PublishServiceUtil.getNodeValue(artifactDOM, "//bpmn20:import[@bpmn20:namespace='" + source + "']/@bpmn20:location"); //$NON-NLS-1$ //$NON-NLS-2$
			Element baseLinkElement = artifactDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:link"); //$NON-NLS-1$ //$NON-NLS-2$
			baseLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(href)); //$NON-NLS-1$
			baseLinkElement.setAttribute("title", title); //$NON-NLS-1$
			baseLinkElement.setAttribute("type", "application/x-com.ibm.rdm.ba.process+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// Every link is appended to the parent of the first dc:title. If the artifact has
			// callActivity nodes but no dc:title, item(0) is null and this throws.
			nodeListTitle.item(0).getParentNode().appendChild(baseLinkElement);
		}
	}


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

		URLDisector requestUrl = new URLDisector(request);
		String requestPath = requestUrl.getPath();
		String requestPathLowerCase = requestPath.toLowerCase();
		PubResourceContext pubResourceContext = new PubResourceContext(context);
		
		long requestStart = System.currentTimeMillis();
		// POST
		if (requestPath.matches(".*/publish")) { //$NON-NLS-1$
			response.setStatusCode(200);
		}

		// POST Report
		else if (requestPath //$NON-NLS-1$
				.matches(".*/publish/report")) { //$NON-NLS-1$

			JSONObject reportInfo = null;
			String jsonRequestString = "";

			ReportPostRequest postRequest;
			try {
				jsonRequestString = StreamUtil
						.inputStreamToString(((HttpEntityEnclosingRequest) request)
								.getEntity().getContent());
				PublishService.logger.debug("JSON Request:\n"
						+ jsonRequestString);
				// An empty body is treated like unparseable JSON and goes to the bad-request path
				// in the catch below.
				if (jsonRequestString.equals("")) {
					throw new Exception();
				}

				if (jsonRequestString.contains("moduleURI")) {
					String parms = "viewContent";
					PrintParameters wizardparams = new PrintParameters(
							pubResourceContext, domainService, parms,
							jsonRequestString);
					// Each replaceFirst renames the first client-supplied parameter to its
					// underscored form and puts the server-resolved value in front of whatever
					// value the client sent. The match is on the exact compact JSON text, so a
					// request with spaces around ':' or ',' is left unchanged.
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

				reportInfo = (JSONObject) JSONObject
						.parse(new StringReader(jsonRequestString));
				postRequest = null;
			} catch (Exception e) {
				String msg = NLS.bind(
						((PublishMessages) RRSNLS.getNLS(PublishMessages.class)).RRDG_MalformedJSONRequest,
						jsonRequestString);
				PublishService.logger
						.error("Bad request: " + e.getMessage()); //$NON-NLS-1$
				badRequest(request, response, msg);
				return;
			}

			try {
				postRequest = PublishRPEReports.getGenerateReportCommand(
						domainService, pubResourceContext, 
						context, reportInfo, jsonRequestString);
			} catch (OperationCanceledException e) {
				return;
			}

			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator
					.getInstance().getService(ICommandRunnerService.class);
			// Only a first Report-Priority header equal to exactly "1" raises the priority. Other
			// values and any further headers are ignored.
			if (request.getHeaders("Report-Priority").length > 0 //$NON-NLS-1$
					&& request.getHeaders("Report-Priority")[0] //$NON-NLS-1$
							.getValue().equals("1")) {
				postRequest.setHighPrioriry();
			}
			IAsyncRRSCommandResult status = commandRunner
					.runCommandAsync(postRequest);

			// Any existing Location header is removed first, so the response carries exactly one,
			// pointing at the async task.
			context.getResponse().removeHeaders("Location"); //$NON-NLS-1$
			context.getResponse().addHeader("Location", //$NON-NLS-1$
					status.getTaskUri());

			PublishService.logger
					.debug("Report request can be tracked " + status.getTaskUri());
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
			throw RRSException.newMethodForbiddenException(EMPTY_STR);
			
		}
	}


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
			String name = request.getRequestLine().getUri();
			// The report name is the last path segment of the raw request URI. The query string is
			// cut off after this, so a '/' inside the query would break this.
			name = name.substring(name.lastIndexOf('/') + 1);
			int parametersIndex = name.lastIndexOf('?');
			if (parametersIndex != -1) // strip query parameters if present
				name = name.substring(0, parametersIndex);

			// now delete
			int responseCode;
			String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace()
					+ "/" + name; //$NON-NLS-1$
			try {
				// If-Match "*" makes the delete go ahead whatever the stored version is.
				IStorageService.DELETE.create(context.getOauthStorageParams().setURI(url)
						.setIfMatches("*")).execute(); //$NON-NLS-1$
				responseCode = 200;
			} catch (RRSException e) {
				// A storage failure's error code becomes the response status, and the feed entry
				// is then left as it is.
				responseCode = e.getErrorCode();
			}

			response.setStatusCode(responseCode);
			// remove report file from reportFeed
			if (responseCode == 200) {
				boolean isReportRemovedFromFeed = ReportsRecentFeedsWorker.INSTANCE
						.removeReportFromRecentReportFeed(request
								.getRequestLine().getUri());
				// Failing to remove the feed entry does not change the 200 already set, because
				// the file itself is gone.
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

	private String escapeString(String file) {

		StringBuffer res = new StringBuffer();
		// Walks UTF-16 chars one at a time, so a surrogate pair is encoded as two separate
		// single-char substrings rather than one code point.
		char[] chArr = file.toCharArray();
		for (int j = 0; j < chArr.length; j++) {
			if (chArr[j] < 0x80) {
				// Every '.' except the last one becomes %2E, so only the final dot stays literal;
				// "a.b.txt" becomes "a%2Eb.txt". lastIndexOf is recomputed for each dot.
				if (chArr[j] == '.' && j != file.lastIndexOf("."))
					res.append("%2E");
				else
					res.append(chArr[j]);
			} else { // need to escape
				// A non-ASCII char becomes one %XX per UTF-8 byte, e.g. 'é' gives "%c3%a9".
				// toHexString gives lowercase hex and no leading zero, but every byte here is at
				// least 0x80, so each one has two digits.
				try {
					byte[] byteArr = file.substring(j, j + 1).getBytes("UTF8"); //$NON-NLS-1$ 
					for (int i = 0; i < byteArr.length; i++) {
						res.append("%").append(//$NON-NLS-1$
								Integer.toHexString(byteArr[i] & 0xFF));

					}
				} catch (UnsupportedEncodingException e) {
					PublishService.logger.warn(e.getMessage(), e);
				}
			}

		}

		return res.toString();
	}

}
