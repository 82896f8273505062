/*
 * Serves the publish HTTP endpoints and turns stored requirements artifacts into XML and report
 * output. doPost queues report generation as an asynchronous command, and doDelete removes a
 * stored report and its feed entry. doGet dispatches on the request path to template library
 * downloads, initialization, schemas, printing and resource publication. For resource requests it
 * resolves resource ids from the query (collections, cache ids, views, project and type names),
 * optionally pages them, loads each one through getResource, and hands it to a Pub* transformer
 * that fills one ds:dataSource element; in ETL mode it also appends items from deleted-artifact
 * feeds. Storyboard and UI sketch output expands masters and reused parts through
 * UIResourceSource, whose key-to-node map must be filled by getUIResource before processChanges
 * can find change targets.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEDSXFiles;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReports;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportPostRequest;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportRequest;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.json.JSONObject;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.http.util.EntityUtils;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import org.xml.sax.InputSource;
import java.net.URI;
import java.util.Set;
import org.w3c.dom.NamedNodeMap;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.json.JSONArray;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.http.HttpStatus;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import java.net.URLEncoder;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import java.text.ParseException;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import java.util.StringTokenizer;
import com.ibm.rdm.fronting.server.rrs.publish.TemplateMessages;
import java.lang.reflect.Field;

/**
 * The instance fields are domainService, set once in the constructor, and widgetsMap and
 * widgetAttributesToUpdate, which storyboard frame merging writes while a GET is handled;
 * everything else lives in locals, static helpers or the execution context passed in.
 */
public class LegacyPublishService {

    /**
     * Marks a body that was never read, so doPost can quote it in the malformed-request message
     * and can treat an empty body as malformed.
     */
    private static final String EMPTY_STR = ""; //$NON-NLS-1$
    private static final String RESOURCE_URI_PARAM_NAME = "resourceURI"; //$NON-NLS-1$
    /**
     * Handed to PublishRPEDSXFiles when a report command is built and to ViewExecutor when view
     * ids are turned into resource ids.
     */
    private final IInternalDomainService domainService;

    private static final String POS_PARAM_NAME = "pos"; //$NON-NLS-1$
    private static final String TYPES_PRJ_PARAM_NAME = "typesPrj"; //$NON-NLS-1$
    private static final String DELS_PRJ_PARAM_NAME = "delPrjCtxID"; //$NON-NLS-1$
    private static final String LINKS_ONLY_PARAM_NAME = "linksonly"; //$NON-NLS-1$
    private static final String NOLINKS_PARAM_NAME = "nolinks"; //$NON-NLS-1$

    /**
     * Only stores the domain service; no connection or lookup happens here.
     */
    public LegacyPublishService(IInternalDomainService domainService) {

        this.domainService = domainService;
    }

    /**
     * Adds one base:link per BPMN call activity so a called process appears as a link of the
     * process artifact. The href is the location of the bpmn20:import whose namespace is the fixed
     * namespace prefix plus the part of calledElement before its first colon, so calledElement
     * "p1:Main" looks for the import whose namespace ends in "/p1". Every link goes under the
     * parent of the first dc:title, so a document with call activities is expected to have at
     * least one dc:title. getResource calls this for "definitions" artifacts before collecting
     * outgoing links.
     */
    @SuppressWarnings("unused")
    private static void addProcessLinks(Document artifactDOM) {

        NodeList callActivities = PublishServiceUtil.xPathQuery(artifactDOM,
                "//bpmn20:callActivity"); //$NON-NLS-1$
        NodeList titles = PublishServiceUtil.xPathQuery(artifactDOM,
                "//dc:title"); //$NON-NLS-1$
        for (int i = 0; i < callActivities.getLength(); i++) {
            Node callActivity = callActivities.item(i);
            // calledElement holds a prefixed name; only the prefix before the first colon is used
            // to find the matching import below.
            String namespace = PublishServiceUtil.getNodeAttributeValue(
                    callActivity, "bpmn20:calledElement"); //$NON-NLS-1$

            namespace = "http://www.ibm.com/xmlns/Composer/" + namespace.split(":")[0]; //$NON-NLS-1$ //$NON-NLS-2$
            // The call activity's name becomes the link title.
            String title = PublishServiceUtil.getNodeAttributeValue(
                    callActivity, "bpmn20:name"); //$NON-NLS-1$
            // The XPath is built from the namespace computed above, matching the import's
            // namespace attribute exactly and reading its location attribute.
            String href = PublishServiceUtil.getNodeValue(artifactDOM,
                    "//bpmn20:import[@bpmn20:namespace='" + namespace //$NON-NLS-1$
                            + "']/@bpmn20:location"); //$NON-NLS-1$

            // The element is named base:link, one of the element names
            // getResourceOutgoingBaseLinks queries for, and getResource calls this method before
            // that query runs.
            Element linkElement = artifactDOM.createElementNS(
                    "http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:link"); //$NON-NLS-1$ //$NON-NLS-2$
            // href and title come from the import location and the call activity name; the type
            // marks the target as a process artifact.
            linkElement.setAttribute("href", href); //$NON-NLS-1$
            linkElement.setAttribute("title", title); //$NON-NLS-1$
            linkElement.setAttribute("type", //$NON-NLS-1$
                    "application/x-com.ibm.rdm.ba.process+xml"); //$NON-NLS-1$

            // append link next to the first title
            titles.item(0).getParentNode().appendChild(linkElement);
        }

    }

    /**
     * Builds the report command for one JSON report description; doPost runs it asynchronously and
     * doGetPrintReport runs it synchronously. Failures are written to the context's response first
     * and then signalled with OperationCanceledException: 500 when the report engine configuration
     * cannot be loaded, 400 with the exception message when the document specification cannot be
     * built. doPost catches the exception and returns, since the response is already set.
     */
    public ReportPostRequest getGenerateReportCommand(
            IInternalHttpServiceExecutionContext context,
            JSONObject reportDescription) throws OperationCanceledException,
            MalformedURLException, URISyntaxException {

        // The request feeds constructDocSpec; the response only receives errors.
        HttpRequest req = context.getRequest();
        HttpResponse response = context.getResponse();

        PublishRPEReports rpeReport = null;
        try {
            // Loads the report engine configuration; any exception here is reported as an engine
            // configuration error with status 500 and the call is cancelled.
            rpeReport = new PublishRPEReports(context);
        } catch (Exception e) {
            PublishServiceUtil.setResponse(response,
                    PublishMessages.RRDG_EngineConfigurationError, 500);
            throw new OperationCanceledException();
        }
        // The specification helper is needed on both paths because its getReportRequest result
        // goes into the ReportRequest below.
        PublishRPEDSXFiles rpeDocumentSpec = new PublishRPEDSXFiles(
                domainService, context);
        // An optional dsxFile object in the description selects a predefined document
        // specification instead of one built from the description's fields.
        JSONObject predefinedDSXFileURL = (JSONObject) reportDescription
                .get("dsxFile"); //$NON-NLS-1$
        RPEDocumentSpecification docSpec = null;
        if (predefinedDSXFileURL != null) {
            PublishRPEDSXFiles.loadDocSpec(predefinedDSXFileURL.toString(),
                    true, rpeReport.getConfig(), null);
        } else {
            try {
                // Without dsxFile the specification is built from the engine configuration, the
                // request and the description; any exception is logged, its message returned with
                // 400, and the call cancelled.
                docSpec = rpeDocumentSpec.constructDocSpec(rpeReport.getConfig(), req,
                        reportDescription);
            } catch (Exception e) {
                PublishService.logger.error(e);
                PublishServiceUtil.setResponse(response, e.getMessage(), 400);
                throw new OperationCanceledException();
            }
        }

        // The ReportRequest ties together the original description, the specification, the
        // helper's report request, the engine wrapper and the context.
        ReportRequest reportRequest = new ReportRequest(reportDescription,
                docSpec, rpeDocumentSpec.getReportRequest(), rpeReport, context);
        return new ReportPostRequest(context,
                null, reportRequest);
    }

    /**
     * Handles POST. A path ending in /publish answers 200 with no body; a path ending in
     * /publish/report reads a JSON report description, queues it and answers 201 with the task URI
     * in Location; any other path gets 400 with the path in both the body and the reason phrase.
     * String.matches must match the whole path, so "/rm/publish/report/x" falls into the error
     * branch.
     */
    @SuppressWarnings("unchecked")
    public void doPost(IInternalHttpServiceExecutionContext context)
            throws Exception {

        HttpRequest req = context.getRequest();
        HttpResponse response = context.getResponse();
        URLDisector url = new URLDisector(req);

        // The dispatch below looks only at the path given by URLDisector.
        String path = url.getPath();
        if (path.matches(".*/publish")) { //$NON-NLS-1$
            response.setStatusCode(200);
        } else if (path.matches(".*/publish/report")) { //$NON-NLS-1$

            // Start time for the debug timing logged after the response is set.
            long timeStart = System.currentTimeMillis();

            JSONObject repraw = null;
            String jsonRequest = EMPTY_STR;
            try {
                // The whole body is read into a string. The cast expects a request that carries an
                // entity; any failure in this block, including the cast, a missing entity or the
                // JSON parse, becomes the malformed-request 400 below.
                jsonRequest = StreamUtil
                        .inputStreamToString(((BasicHttpEntityEnclosingRequest) req)
                                .getEntity().getContent());
                PublishService.logger.debug("JSON Request:\n" + jsonRequest); //$NON-NLS-1$

                // An empty body is forced into the same 400 path by throwing.
                if (jsonRequest.equals(EMPTY_STR))
                    throw new Exception();
                repraw = JSONObject.parse(new StringReader(
                        jsonRequest));

            } catch (Exception e) {
                // The message quotes the raw body, or the empty string when reading it failed, and
                // the same text is logged as an error.
                PublishServiceUtil.setResponse(response,
                        NLS.bind(
                                PublishMessages.RRDG_MalformedJSONRequest,
                                jsonRequest), 400);
                PublishService.logger
                        .error("400: " + NLS.bind(PublishMessages.RRDG_MalformedJSONRequest, jsonRequest)); //$NON-NLS-1$
                return;
            }

            ReportPostRequest reportPostRequest = null;
            try {
                // A cancelled build has already written its error response, so the method only
                // returns.
                reportPostRequest = getGenerateReportCommand(context, repraw);
            } catch (OperationCanceledException e) {
                return;
            }

            ICommandRunnerService commandRunner = context
                    .getService(ICommandRunnerService.class);

            // Only the first Report-Priority header is checked, and only the exact value "1" marks
            // the command as high priority.
            if (req.getHeaders("Report-Priority").length > 0 && req.getHeaders("Report-Priority")[0].getValue().equals("1")) //$NON-NLS-1$
                    {
                reportPostRequest.setHighPrioriry();
            }

            // The command runs in the background; the returned task supplies the URI clients use
            // to track it.
            IAsyncRRSCommandResult reportTask = commandRunner
                    .runCommandAsync(reportPostRequest);
            // Removing first leaves exactly one Location header, pointing at the task.
            response.removeHeaders("Location"); //$NON-NLS-1$
            response.addHeader("Location", reportTask.getTaskUri()); //$NON-NLS-1$

            PublishService.logger.debug("Report request can be tracked " //$NON-NLS-1$
                    + reportTask.getTaskUri());

            // 201 with a localized message naming the report number assigned to the command.
            PublishServiceUtil.setResponse(response,
                    NLS.bind(
                            PublishMessages.RRDG_ReportRequestSuccessful,
                            reportPostRequest.getReportNumber()),
                    201);

            // The logged time covers parsing, command construction and queuing, not report
            // generation.
            long timeEnd = System.currentTimeMillis();
            PublishService.logger.debug("Report request processed on " //$NON-NLS-1$
                    + (timeEnd - timeStart) + " ms"); //$NON-NLS-1$
        } else {
            // Unknown paths are rejected with 400, and the same localized message is set as the
            // reason phrase.
            PublishServiceUtil.setResponse(
                    response,
                    NLS.bind(
                            PublishMessages.RRDG_Request_InvalidPath,
                            path), 400);
            response.setReasonPhrase(NLS.bind(
                    PublishMessages.RRDG_Request_InvalidPath,
                    path));
        }

    }

    public void doDelete(IInternalHttpServiceExecutionContext context)
            throws Exception {

        HttpRequest request = context.getRequest();
        HttpResponse response = context.getResponse();
        URLDisector url = new URLDisector(request);

        String path = url.getPath();
        // support for delete report
        // /ccm[/.../]publish/report/<report uuid>
        if (path.matches(".*/publish/report/.*")) { //$NON-NLS-1$
            // Uses the raw, undecoded request line URI. Example: "/rm/publish/report/r42?x=1"
            // gives "r42?x=1" after the last slash and "r42" once the query is cut.
            String reportUuid = request.getRequestLine().getUri();

            // take the last path segment
            reportUuid = reportUuid.substring(reportUuid.lastIndexOf('/') + 1);

            // Strip off the query parameters (i.e the ?s=/path/uuid)
            int questionIndx = reportUuid.lastIndexOf('?');
            // Without a question mark there is no query to strip.
            if (questionIndx != -1)
                reportUuid = reportUuid.substring(0, questionIndx);

            {
                // Look up the HTTP client service
                IHttpClientWrapperService httpService = context
                        .getService(IHttpClientWrapperService.class);

                // The report is addressed as storage URL + internal namespace + "/" + id.
                String reportOnJFS = RRCConstants.Service.Internal.getNamespace();
                String reportOnJFSUrl = Config.getInstance().getJFSStorageUrl()
                        + reportOnJFS + "/" + reportUuid; //$NON-NLS-1$

                // Stays 0 when the client returns no response, and 0 is then set as the response
                // status.
                int respStatusCode = 0;
                // Passes "*" and the incoming request to deleteResource along with the report URL.
                HttpResponse jfsResponse = httpService.deleteResource(
                        reportOnJFSUrl, "*", request); //$NON-NLS-1$
                // The storage response is finalized in every case, even when reading its status
                // throws.
                try {
                    if (jfsResponse != null) {
                        respStatusCode = jfsResponse.getStatusLine()
                                .getStatusCode();
                    }
                } finally {
                    httpService.finalizeResponse(jfsResponse);
                }

                // The client sees the storage server's status unchanged.
                response.setStatusCode(respStatusCode);

                // Feed cleanup runs only after a 200; the feed worker gets the full request URI,
                // not the bare id.
                if (respStatusCode == 200) {

                    boolean isRemovedFromFeed = ReportsRecentFeedsWorker.INSTANCE
                            .removeReportFromRecentReportFeed(request
                                    .getRequestLine().getUri(), context);
                    // A failed feed removal is only logged at debug level; the delete still
                    // answers with 200.
                    if (!isRemovedFromFeed) {
                        PublishService.logger.debug(
                                "Unable to remove report " + reportUuid + " from reports feed"); //$NON-NLS-1$ //$NON-NLS-2$

                    }

                } else {
                    // Any other status keeps the storage code and adds an error message naming the
                    // report id.
                    RestService.setError(response, respStatusCode, NLS.bind(
                            PublishMessages.RRDG_Feed_UnableDeleteReport,
                            reportUuid));
                }

            }

        }

    }


	/**
	 * Handles GET by matching the path against the publish sub-resources in a fixed order:
	 * discovery, initialize, template library, schemas, print, report info, reports feed, report
	 * files, then artifact resources. The first matching branch wins, so
	 * "/publish/report/reportsFeed" is caught before the generic "/publish/report/" file branch
	 * and "templateLibrary" before "templateLibrary/name". Query parameters are read once into
	 * local flags and into the PubResourceContext that the resource branch passes to every helper.
	 */
	public void doGet(IInternalHttpServiceExecutionContext context)
			throws Exception {

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		// The decoded URI is only used in the debug lines below; the dispatch works on URLDisector
		// values.
		String uri = URLDecoder.decode(request.getRequestLine().getUri(),
				"UTF-8");

		PublishService.logger.debug("GET: " + uri);
		PublishService.logger.debug(" -> Decoded: " + uri);

		boolean primaryArtifact = true;
		// A request with no Accept header gets Accept "*" before any branch uses the request.
		if (request.getHeaders("Accept") != null
				&& request.getHeaders("Accept").length == 0) {
			request.addHeader("Accept", "*");
		}
		
		// One context object per request carries the modes, history settings, snapshot and
		// describe information that getResource and the transformers read.
		PubResourceContext pubResourceContext = new PubResourceContext(context);

		URLDisector urlDisector = new URLDisector(request);

		String path = urlDisector.getPath();
		String pathLowercase = path.toLowerCase();
		String query = urlDisector.getQuery();
		// Any metadata parameter, even an empty one, turns resource and schema paths into dynamic
		// schema requests and makes initialize and template library requests return without
		// setting anything.
		boolean isDynamicSchemaRequest = (urlDisector
				.getFirstValue("metadata") != null);

		// modifiedSince defaults to the empty string and is converted to UTC by PubUtils before
		// any use.
		String etlModifiedSince = urlDisector.getFirstValue("modifiedSince", "");
		etlModifiedSince = PubUtils.getInstance().convertDateToUTC(etlModifiedSince);
		
		String linksOnly = urlDisector.getFirstValue("linksonly");
		String noLinks = urlDisector.getFirstValue("nolinks");
		// ETL mode is on when the converted modifiedSince is not blank; it decides whether deleted
		// items are appended, whether artifacts are enriched and whether link endpoints are loaded
		// from feeds.
		boolean isEtlMode = (etlModifiedSince != null && !"".equals(etlModifiedSince.trim())); 
		pubResourceContext.setEtlMode(isEtlMode);
		// Both flags count only when their value is not blank, so "linksonly=" with no value
		// leaves the mode off.
		pubResourceContext.setLinksOnlyMode(linksOnly != null && !"".equals(linksOnly.trim()));
		pubResourceContext.setNoLinksMode(noLinks != null && !"".equals(noLinks.trim()));
		
		// Read separately from the projectURIs array below; it is passed to the schema builders
		// and checked before deleted items are appended.
		String onlyForProjectURI = urlDisector.getFirstValue("projectURI", "");
		
		// history parameters
		boolean includeHistory = (urlDisector.getFirstValue("history") != null);
		// Both history dates go through the same UTC conversion as modifiedSince.
		String historyEndDate = urlDisector.getFirstValue("endDate", "");
		historyEndDate = PubUtils.getInstance().convertDateToUTC(historyEndDate);
		
		String historyStartDate = urlDisector.getFirstValue("startDate", "");
		historyStartDate = PubUtils.getInstance().convertDateToUTC(historyStartDate);
		
		// contributor may repeat; every value is kept.
		String[] historyContributorURIs = urlDisector.getValues("contributor");
		
		// History settings are attached only when a history parameter is present; the dates and
		// contributors are ignored otherwise.
		if (includeHistory) {
			pubResourceContext.setHistoryInfo(new PubResourceContext.HistoryInfo(historyStartDate, historyEndDate, historyContributorURIs));
		}
				
		PublishService.logger.debug("Serving " + request.getRequestLine().getUri());

		// Retrieve the paged resources
		boolean hasNextPage = false;
		// size is the page size; parseInt of a missing value throws NumberFormatException just
		// like a non-numeric one, so both give -1.
		String str_pageSize = urlDisector.getFirstValue("size");
		String typesPrj = null;
		int pageSize = -1;
		try {
			pageSize = Integer.parseInt(str_pageSize);
		} catch (NumberFormatException e) {
			pageSize = -1;
		}

		// pos and typesPrj are read only when size parsed to 0 or more; a missing or bad pos falls
		// back to 0.
		String pos = "";
		int pagePos = 0;
		if (pageSize > -1) {
			typesPrj = urlDisector.getFirstValue("typesPrj");
			pos = urlDisector.getFirstValue("pos");
			try {
				pagePos = Integer.parseInt(pos);
			} catch (NumberFormatException e) {
				pagePos = 0;
			}
		}

		// Paging needs a positive size, so size=0 reads pos and typesPrj but leaves paging off.
		boolean pagingEnabled = (pageSize > 0) ? true : false;

		// Counts resources actually transformed; it is written as totalCount.
		int artifactCount = 0;
		// Set when any resource fails; if every resource fails, the request fails as a whole.
		boolean errorOccurred = false;

		String fields = "";
		PublishService.logger.debug("Request path: " + path + "\t query: " + query
				+ "\t fields: " + fields);
		Document resultDoc = null;

		// discovery request
		if (path.matches(".*/publish")) {
			// A bare /publish path is a discovery ping answered with 200 and no body.
			response.setStatusCode(200);
		} else if (path.matches(".*/publish/initialize$")) {
			// initialize uploads the templates again; it is skipped when metadata is present.
			if (!isDynamicSchemaRequest) {
				doInitialize(context);
			}
		} else if (path.matches(".*/publish/templateLibrary$")) {
			if (!isDynamicSchemaRequest) {
				doGetResourceInternal(context, "templateLibrary");
			}
		} else if (path.matches(".*/publish/templateLibrary/.*")) {
			if (!isDynamicSchemaRequest) {
				// The last path segment names the stored template resource.
				doGetResourceInternal(context,
						path.replaceAll(".*/", ""));
			}
		} else if (pathLowercase.matches(".*/publish/schema/.*")) {
			// Schema paths are matched case-insensitively and the lowercase path is passed on.
			PubSchemas.getStaticSchema(pubResourceContext, pathLowercase,
					onlyForProjectURI);
		} else if (path.matches(".*/publish/print/.*")) {
			// Print requests build and run a report synchronously and return the document.
			doGetPrintReport(pubResourceContext);
		} else if (path.matches(".*/publish/report")) {
			// Report info needs reportURL; an empty value gives 400 and a FileNotFoundException
			// thrown to the caller.
			String reportURL = urlDisector.getFirstValue("reportURL", "");
			if (reportURL.equalsIgnoreCase("")) {
				context.getResponse().setStatusCode(400);
				PublishService.logger.error("Missing reportURL");
				throw new FileNotFoundException("Missing reportURL");
			}
			// Request-URI is set to reportURL plus ".json"; doGetResourceInternal takes the stored
			// name from the last segment of RequestUtils.getRequestURI for this request.
			request.removeHeaders("Request-URI");
			request.addHeader("Request-URI", reportURL + ".json");
			doGetResourceInternal(context,
					reportURL.replaceAll(".*/", "") + ".json");
			// The fetched entity is read into a string and set again through setResponse.
			String retReportInfo = EntityUtils.toString(response.getEntity());
			PublishServiceUtil.setResponse(response, retReportInfo);
		} else if (path.matches(".*/publish/report/reportsFeed$")) {
			// The reports feed is a stored resource fetched under the name "reportsFeed".
			doGetResourceInternal(context, "reportsFeed");
		} else if (path.matches(".*/publish/report/.*")) {
			// Any other segment under /publish/report/ is downloaded as a stored report file and
			// offered as an attachment.
			doGetResourceInternal(context,
					path.replaceAll(".*/", ""));
			String decodedName = path.replaceAll(".*/", "");

			try {
				// The last segment is URL-decoded for the attachment file name; a decoding failure
				// is only logged and no Content-Disposition header is added.
				decodedName = java.net.URLDecoder.decode(decodedName, "UTF-8");
				// keep line breaks and quotes out of the header value
				context.getResponse().addHeader("Content-Disposition",
						"attachment; filename=\"" + decodedName.replaceAll("[\\r\\n\"]", "") + "\"");
				PublishService.logger.debug("Decoded name: " + decodedName);
			} catch (UnsupportedEncodingException e1) {
				PublishService.logger.info("Unable to decode the report name", e1);
			}
		}
		// resource requests; anything else is a bad request
		else if (pathLowercase
				.matches(".*\\/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|linktypes|reqproids)\\/\\*")
				|| (pathLowercase
						.matches(".*/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|linktypes|reqproids)") && (urlDisector
						.getQuery() != null))) {
			// With metadata present, the resource type's dynamic schema is returned instead of
			// data.
			if (isDynamicSchemaRequest) {
				PubSchemas.getDynamicSchema(pubResourceContext, pathLowercase,
						onlyForProjectURI);
			} else {

				// strip wildcard
				if (pathLowercase.matches(".*\\/publish\\/.*\\/\\*")) {
					urlDisector = new URLDisector(URLDecoder.decode(request
							.getRequestLine().getUri(), "UTF-8").replaceFirst(
							"\\/\\*", ""));
				}

				// The class name is taken before collection, cache and view handling replace
				// urlDisector with URLs built on /publish/resources.
				String className = urlDisector.getClassName();
				String[] collectionURIs = urlDisector.getValues("collectionURI");
				// Collections are expanded into a /publish/resources URL listing the artifact ids
				// of every named collection.
				if (collectionURIs != null) {
					urlDisector = createCollectionUrl(pubResourceContext, urlDisector);
				}

				String[] projectURIs = urlDisector.getValues("projectURI");
				String[] projectNames = urlDisector.getValues("projectName");
				// projectName is used only when no projectURI was given; names resolve to project
				// ids, or to null when none match.
				if ((projectURIs == null) && (projectNames != null)) {
					projectURIs = getProjectURIsFromNames(context, projectNames);
				}
				
				// convert resourceCacheId to resourceURI if given
				String[] resourceCacheIds = urlDisector.getValues("resourceCacheId");
				// A resourceCacheId replaces the whole disector with the cached id list; every
				// parameter read after this comes from that generated URL.
				if (resourceCacheIds!= null) {
					urlDisector = getURItoCacheId(resourceCacheIds);
				}
				// convert viewName and projectName to viewURI
				String[] viewURIs = urlDisector.getValues("viewURI");
				String[] viewNames = urlDisector.getValues("viewName");
				// View names need a project; without projectURIs the request is rejected with 400.
				if ((viewURIs == null) && (viewNames != null)) {
					if (projectURIs == null) {
						badRequest(path, response);
						return;
					}
					// Names that match no public view come back as the single id "invalid".
					viewURIs = getViewURIFromNames(context, projectURIs, viewNames);
				}

				// convert viewURI to appropriate resourceURI
				if (viewURIs != null) {
					// Views are replaced by the resource id list the view executor returns, after
					// adding addResourceURI and removing removeResourceURI values.
					urlDisector = getURItoViewResources(pubResourceContext.getExecutionContext(), viewURIs,
							urlDisector.getValues("addResourceURI"), urlDisector.getValues("removeResourceURI"));
				}

				// convert typeName and projectName to typeURI
				String[] typeURIs = urlDisector.getValues("typeURI");
				String[] typeNames = urlDisector.getValues("typeName");
				// Type names also need a project; without projectURIs the request is rejected with
				// 400.
				if ((typeURIs == null) && (typeNames != null)) {
					if (projectURIs == null) {
						badRequest(path, response);
						return;
					}
					// Names that match no type come back as a single empty id.
					typeURIs = getTypeURIFromNames(context, projectURIs, typeNames);
				}
				// retrieve all resources - part of get resources
				String[] resourceURIs = urlDisector.getValues("resourceURI");
				
				// Without explicit resourceURIs, /publish/resources means every resource, while
				// comments, revisions and reviews need ids and fail with a bad-parameters
				// exception.
				if (resourceURIs == null) {
					if (pathLowercase.contains("/publish/resources")) {
						pubResourceContext.setAllResources(true);
					} else if (pathLowercase.contains("/publish/comments")) {
						throw RRSException.newBadRequestParametersException();
					} else if (pathLowercase.contains("/publish/revisions")) {
						throw RRSException.newBadRequestParametersException();
					} else if (pathLowercase.contains("/publish/reviews")) {
						throw RRSException.newBadRequestParametersException();
					}
					// if getting all of the resources and paging, URIs will be gotten in getPagedResources()
					// link types are built separately
					if ((!pathLowercase.contains("/publish/resources") 
							&& !pathLowercase.contains("/publish/linktypes")) 
							|| (pathLowercase.contains("/publish/resources") && !pagingEnabled)) {
						// The all-resources SPARQL query runs for every other type, and for
						// /publish/resources only when paging is off; link types skip it, and
						// paged resources are fetched later by getPagedResources. The returned
						// disector lists the ids found.
						urlDisector = getURItoAllResources(pubResourceContext, urlDisector.getResourceName().toLowerCase(), etlModifiedSince, projectURIs, typeURIs);
						// The ids are read back from the generated URL.
						resourceURIs = urlDisector.getValues("resourceURI"); // for comments
					}
				}
				
				// build resource comments
				if (pathLowercase.contains("/publish/comments")) {
					// Comments cannot be paged; a size parameter gives a bad request.
					if (pagingEnabled) {
						throw RRSException.newBadRequestException("Paging not supported for commenting");
					}
					// Comment output is built by its own method and sent as is, without the
					// ds:dataSource handling below.
					resultDoc = buildResourceComments(pubResourceContext, urlDisector);
					PublishServiceUtil.setResponse(response, resultDoc);
				}
				// build link types
				else if (pathLowercase.contains("/publish/linktypes")) {
					// Link types page one project per request, with typesPrj naming the current
					// project.
					resultDoc = buildLinkTypes(pubResourceContext, projectURIs, pagingEnabled, typesPrj);
					PublishServiceUtil.setResponse(response, resultDoc);
				} 
				else if (pathLowercase.contains("/publish/reqproids")) {
					// The mapping builder gets a fresh disector of the original request, because
					// urlDisector may have been replaced above.
					PubReqProMappings prm = new PubReqProMappings(pageSize, pagePos, new URLDisector(request));
					resultDoc = prm.buildReqProMappings(pubResourceContext);
					PublishServiceUtil.setResponse(response, resultDoc);
				} 
				else {
					
					// Load the dom document
					Document domDocument = PublishServiceUtil
							.loadDOMInputStream(null);

					// Root of the response, created in the data source namespace and given the
					// prefix ds.
					Element dataSourceElement = domDocument.createElementNS(
							"http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
					dataSourceElement.setPrefix("ds");
					// Deleted items are appended unless paging leaves a next page.
					boolean appendDeletes = true;
					// A single empty id, as produced by "resourceURI=" or by a collection without
					// artifacts, means no resources.
					if ((resourceURIs != null) && (resourceURIs.length == 1)
							&& (resourceURIs[0].length() == 0)) {
						resourceURIs = null;
					}

					// Paging slices a known id list in memory when ids are given, or asks
					// getPagedResources for one page when they are not.
					if (pagingEnabled) {
						// Work with memory paging the context getResources
						PublishService.logger.debug("Paging enabled. Generating next page url");
						if (resourceURIs != null) {
							// A list no longer than one page is used whole, and no next link is
							// set.
							if (resourceURIs.length > pageSize) {
								if (resourceURIs.length >= pagePos) {
									hasNextPage = true;
									// Example: 25 ids, size 10 and pos 20 give indexCount 5 and
									// the ids at positions 20 to 24; since 5 is less than 10, no
									// next link is set and deleted items are appended.
									int indexCount = pageSize;

									// Update resourceURIs
									if (resourceURIs.length - pagePos < pageSize) {
										if (resourceURIs.length - pagePos < 0) {
											indexCount = resourceURIs.length;
										} else {
											indexCount = resourceURIs.length
													- pagePos;
										}
									}

									// The slice is copied into a new array that replaces
									// resourceURIs.
									List<String> subList = Arrays.asList(
											resourceURIs).subList(pagePos,
											pagePos + indexCount);
									String[] tempURIList = new String[indexCount];
									for (int i = 0; i < subList.size(); i++) {
										tempURIList[i] = subList.get(i);
									}
									resourceURIs = tempURIList;
								} else {
									// position is past the end of the list
									resourceURIs = null;
								}
							}
						} else {
							// Work with database paging the context getResources
							hasNextPage = true;
							// delPrjCtxID marks the pages that walk deleted-item feeds one project
							// at a time, so those pages return no resources.
							String delPrjCtxID = urlDisector.getFirstValue("delPrjCtxID");
							if (delPrjCtxID != null && !"".equals(delPrjCtxID.trim())) {
								resourceURIs = null;
							} else {
								// Otherwise one page of ids comes from a SPARQL query ordered by
								// modification date, newest first.
								resourceURIs = getPagedResources(pubResourceContext, etlModifiedSince, pageSize, pagePos);
							}
						}
						// A next link is added only when the page came back full; a short page is
						// the last one and lets deleted items be appended. Example: size 10 and 10
						// ids give rel="next", while 7 ids end the paging.
						if ((resourceURIs != null)
								&& (resourceURIs.length == pageSize)
								&& hasNextPage) {
							// The next URL is built from the request, the page size and the
							// current position.
							String nextPageUrl = PublishServiceUtil
									.getNextPageUrl(request, pageSize, pagePos);
							PublishService.logger.debug("Next page at: " + nextPageUrl);
							dataSourceElement.setAttribute("href", nextPageUrl);
							dataSourceElement.setAttribute("rel", "next");
							appendDeletes = false;
						} else {
							appendDeletes = true;
						}
					}
					// The root is attached only now, after the paging attributes have been set on
					// it.
					domDocument.appendChild(dataSourceElement);
					// Wraps the root so the transformers and addFeedsItems all append through one
					// PubElement.
					PubElement dataSourcePubElement = new PubElement(dataSourceElement, domDocument);

					// Describe the resources first
					PubResources pubResources = new PubResources();
					// Kept outside the loop so the last transformer used can sort the whole
					// document afterwards.
					PubResourceBase transformer = null;
					if (resourceURIs != null) {
						PublishService.logger.debug("Describing resources...");
						// All ids are described in one call before the loop; getResource reads
						// each resource's describe information from the context.
						pubResourceContext.describe(Arrays.asList(resourceURIs));
						
						// The harvester is used only with the configuration flag, on
						// /publish/resources requests, and under the modifiedSince check.
						boolean useHarvester = context.getService(IConfig.class).usePublishHarvester()
								&& pathLowercase.contains("/publish/resources")
								&& etlModifiedSince != "";
						PublishService.logger.debug("Use harvester: " + useHarvester);
						if (useHarvester) {
							// Harvesting starts for every id at once; getResource pulls each
							// document from the harvester and falls back to a direct load.
							ResourcesHarvester.getInstance().startHarvesting(pubResourceContext, resourceURIs);
						}

						// Each resource is handled on its own: any exception is logged, sets
						// errorOccurred, and the loop goes on with the next id.
						for (String resourceURI : resourceURIs) {
							try {
								// A fresh document with a "resources" root holds this resource for
								// its transformer.
								Document dataDoc = PublishServiceUtil
										.loadDOMInputStream(null);
								Element elem = dataDoc
										.createElement("resources");
								dataDoc.appendChild(elem);

								if (pathLowercase.contains("/publish/reviews")) {
									// Reviews are built by getReview; null results are not
									// appended.
									resultDoc = getReview(pubResourceContext,
											resourceURI);
									if (resultDoc != null) {
										PublishServiceUtil.appendNode(elem,
												resultDoc);
									}
								} else if (pathLowercase
										.contains("/publish/revisions")) {
									// Revisions are built by getResourceRevisions; null results
									// are not appended.
									resultDoc = getResourceRevisions(
											pubResourceContext, resourceURI);
									if (resultDoc != null) {
										PublishServiceUtil.appendNode(elem,
												resultDoc);
									}
								} else {
									PublishService.logger.trace(String.format("Getting resource %s", resourceURI));
									// Loaded as a primary artifact; aggregated content is
									// generated for every type except /publish/resources and
									// /publish/collections.
									resultDoc = getResource(
											pubResourceContext,
											resourceURI,
											(!pathLowercase
													.contains("/publish/resources") && !pathLowercase
													.contains("/publish/collections")),
											null, false, primaryArtifact,
											useHarvester);

									if (resultDoc != null) {
										PublishService.logger.trace(String
												.format("Resource %s not null",
														resourceURI));
										// Screen flows get a uiSketches element with one sketch
										// per UIActivity, each loaded through the publish
										// uiSketches endpoint by the activity's path attribute.
										if (pathLowercase
												.contains("/publish/screenflows")) {
											PubElement sketches = new PubElement(
													"uiSketches");
											// The screen flow's own content document is read out
											// of the loaded resource document to find its
											// activities.
											Document content = PublishServiceUtil
													.getContentFromDocSrc(
															resultDoc, "");
											NodeList sSketches = PublishServiceUtil
													.xPathQuery(
															content,
															"/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
											Document sketch;
											PubElement addedSketch;
											for (int j = 0; j < sSketches.getLength(); ++j) {
												sketch = pubResourceContext
														.getResourceDocument(Config
																.getInstance()
																.getRDMFrontSideURL()
																+ "/publish/uiSketches?resourceURI="
																+ PublishServiceUtil
																		.getNodeAttributeValue(
																		sSketches
																				.item(j),
																		"path"));

												// Activities whose sketch cannot be loaded are left
												// out of uiSketches.
												if (sketch != null) {
													addedSketch = sketches
															.addPubElement(
																	"sketch",
																	null);
													addedSketch
															.addAttribute(
																	"id",
																	PublishServiceUtil
																			.getNodeAttributeValue(
																					sSketches
																							.item(j),
																					"path"));
													// The sketch description is the text of the loaded
													// sketch's artifact description.
													addedSketch
															.addAttribute(
																	"description",
																	PublishServiceUtil
																			.getNodeValue(
																					sketch,
																					"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='description']/text()"));

													// The loaded sketch's aggregated content is copied
													// under its sketch element.
													NodeList sAggregatedContent = PublishServiceUtil
															.xPathQuery(
																	sketch,
																	"//ds:aggregatedContent");
													for (int k = 0; k < sAggregatedContent
															.getLength(); ++k) {
														PublishServiceUtil
																.appendNode(
																		addedSketch
																				.getElement(),
																		sAggregatedContent
																				.item(k));
													}
												}
											}
											// uiSketches goes under the first child of the
											// resource document.
											PublishServiceUtil
													.appendNode(
															resultDoc
																	.getFirstChild(),
															sketches
																	.getDocument());
										} else if (pathLowercase
												.contains("/publish/storyboards")) {
											// get story board contents
											Document sourceContent = PublishServiceUtil
													.getContentFromDocSrc(
															resultDoc, "");

											// get frames.
											PubElement sketches = new PubElement(
													"uiSketches");
											// Frames are the direct frame children of the
											// storyboard content's root.
											NodeList frames = PublishServiceUtil
													.xPathQuery(
															sourceContent,
															"/*[local-name()='Document']/*[local-name()='frame']");

											// add numberOfFrames.
											int cFrames = frames.getLength();
											// numberOfFrames counts every frame, including frames
											// whose sketches cannot be loaded.
											PubElement numOfFrames = new PubElement(
													"numberOfFrames");
											numOfFrames.setText(cFrames + "");

											Document sketch;
											PubElement addedSketch;
											for (int j = 0; j < frames
													.getLength(); ++j) {
												Node frame = frames.item(j);
												// The master attribute links a frame to the frame or
												// sketch it builds on; an empty value means the
												// frame stands alone and only its reused parts are
												// expanded.
												String ancestorName = PublishServiceUtil
														.getNodeAttributeValue(frame,
																"master");
												if ("".equals(ancestorName))
													expandReusedParts(
															new HashSet<String>(), 
															pubResourceContext, 
															frame);
												else {
													// determine the frame's ancestor.
													String master = ancestorName;
													// A master has the form "resource#key"; the part
													// before '#' is an external resource id and is empty
													// when the master is another frame of this
													// storyboard.
													String pMasterID = master
															.replaceFirst("#.*",
																	"");
													List<Node> baseFrames = new LinkedList<Node>();
													boolean atTheTop = false;
													// Follows the chain of local masters: each step
													// finds the frame whose key matches, records it, and
													// reads that frame's master. The loop stops at an
													// external resource id, at a frame with no master
													// (atTheTop), or when no frame has the key. Example:
													// F3 master "#k2", frame k2 master "#k1", frame k1
													// master "" gives baseFrames [k2, k1] and atTheTop.
													while (pMasterID.equals("")) {
														// find frame with key = master.
														String pMaster = master
																.substring(master
																		.indexOf('#') + 1);

														// find the base frame.
														boolean found = false;
														// Linear search over all frames of the storyboard
														// for the key.
														for (int k = 0; k < frames
																.getLength(); ++k) {
															Node baseFrame = frames
																	.item(k);
															String key = PublishServiceUtil
																	.getNodeAttributeValue(
																			baseFrame,
																			"key");
															if (pMaster
																	.equals(key)) {
																found = true;
																baseFrames.add(baseFrame);
																master = PublishServiceUtil
																		.getNodeAttributeValue(
																				baseFrame,
																				"master");
																if ("".equals(master)) {
																	// An empty master ends the chain at a top frame;
																	// pMasterID becomes "" so the sketch branch below is
																	// skipped.
																	pMasterID = master;
																	atTheTop = true;
																} else {
																	// get master id.
																	pMasterID = master
																			.replaceFirst(
																					"#.*",
																					"");
																}

																break;
															}
														}

														// did not find the master frame.
														if (!found)
															break;
														else if (atTheTop)
															break;
													}

													// An external ancestor is loaded as a UI sketch and
													// the whole frame chain is applied to it.
													if (!pMasterID.equals("")) {
														sketch = pubResourceContext
																.getResourceDocument(Config
																		.getInstance()
																		.getRDMFrontSideURL()
																		+ "/publish/uiSketches?resourceURI="
																		+ pMasterID);
														if (sketch != null) {

															addedSketch = sketches
																	.addPubElement(
																			"sketch",
																			null);
															addedSketch
																	.addAttribute(
																			"id",
																			pMasterID);

															addedSketch
																	.addAttribute(
																			"framekey",
																			PublishServiceUtil
																					.getNodeAttributeValue(
																							frame,
																							"key"));
															// Order matters: the frame's own primary widgets
															// first, then each base frame's widgets and changes
															// from nearest to farthest, and the frame's own
															// changes last, so they are the last ones written
															// over the sketch widgets.
															updateDocumentWithFramePrimary(
																	frame,
																	sketch);
															for (Node baseFrame : baseFrames) {
																updateDocumentWithFramePrimary(
																		baseFrame,
																		sketch);
																updateDocumentWithFrameChanges(
																		baseFrame,
																		sketch);
															}

															updateDocumentWithFrameChanges(
																	frame,
																	sketch);

															// The updated sketch's aggregated content is copied
															// under the sketch element, tagged with the frame
															// key.
															NodeList sAggregatedContent = PublishServiceUtil
																	.xPathQuery(
																			sketch,
																			"//ds:aggregatedContent");
															for (int k = 0; k < sAggregatedContent
																	.getLength(); ++k) {
																PublishServiceUtil
																		.appendNode(
																				addedSketch
																						.getElement(),
																				sAggregatedContent
																						.item(k));
															}
														}
													} else if (atTheTop) {
														// A chain ending in a top frame has no sketch; the
														// base frames' primary widgets are copied into this
														// frame instead.
														for (Node baseFrame : baseFrames) {
															updateFrameWithBaseFramePrimary(baseFrame, frame);
														}
													}
												}
											}
											// uiSketches and numberOfFrames go under the first
											// child of the resource document.
											PublishServiceUtil
													.appendNode(
															resultDoc
																	.getFirstChild(),
															sketches
																	.getDocument());
											PublishServiceUtil
													.appendNode(
															resultDoc
																	.getFirstChild(),
															numOfFrames
																	.getDocument());

										}
										
										// The finished resource document goes into the "resources"
										// root handed to the transformer.
										PublishServiceUtil.appendNode(elem,
												resultDoc);
									} else {
										// A resource that yields no document is skipped: it is
										// neither transformed nor counted.
										continue;
									}

								}
								// Stays true only for the generic resources path; typed requests
								// pass false to the transformer.
								boolean isArtifactRequest = true;
								// An exact /publish/resources path uses PubResources; other paths
								// load a transformer class named after the type.
								if (pathLowercase.matches(".*/publish/resources")) {
									transformer = pubResources;
								} else {
									try {
										PubType pubType = PubType.retrieveType(className);
										// Example: a type whose plural is "uiSketches" loads
										// PubUiSketches from this package.
										String transformerClass = "com.ibm.rdm.fronting.server.rrs.publish.internal.Pub" + pubType.plural.substring(0, 1).toUpperCase() +
											pubType.plural.substring(1);

										transformer = PubTransformerClassLoader.getTransformer(transformerClass);
										isArtifactRequest = false;
									} catch (IllegalArgumentException iae) {
										PublishService.logger.error(iae.getMessage(), iae);
										// An unknown type name answers 400.
										badRequest(path, response);
									}
								}
								
								// Add each document to the dom
								transformer.transform(dataDoc,
										pubResourceContext,
										dataSourcePubElement, isArtifactRequest);
								// Counted only after the transformer returned without throwing.
								++artifactCount;
								
							} catch (Exception exception) {
								PublishService.logger.error(String.format("Artifact %s failed to load",
												resourceURI));
								PublishService.logger.error(exception);
								errorOccurred = true;
							}
						}
						
						// Sort the whole document
						PublishService.logger.debug("Sorting loaded resources");
						// Sorting runs once after all resources, using the last transformer
						// chosen; it is skipped when none was chosen.
						if (transformer != null) {
							transformer.doSort(dataSourcePubElement);
						}
					}

					// totalCount counts transformed resources, not the ids requested.
					dataSourceElement.setAttribute("totalCount", "" + (artifactCount));
					PublishService.logger.debug("Should append deletes? " + appendDeletes);
					// Deleted-artifact items are added in ETL mode when the projectURI check
					// passes and the page is the last one.
					if (etlModifiedSince != ""
							&& onlyForProjectURI == ""
							&& appendDeletes) {
						// When no resources were processed, the namespace declarations used by the
						// feed items are added to the root here.
						if (resourceURIs == null) {
							// add namespaces only with no artifacts
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.RRM.getTagName(),
											PubResourceBase.PubResourceXmlNs.RRM.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getTagName(),
											PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.History.getTagName(),
											PubResourceBase.PubResourceXmlNs.History.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.RDF.getTagName(),
											PubResourceBase.PubResourceXmlNs.RDF.getNamespaceUri());
							dataSourcePubElement
									.addAttributeNS(
											PubResourceBase.PubResourceXmlNs.H.getTagName(),
											PubResourceBase.PubResourceXmlNs.H.getNamespaceUri());
						}

						// Every project area known to the project area service is a candidate for
						// a deleted-item feed.
						IProjectAreaService pas = context
								.getService(IProjectAreaService.class);
						List<JFSProjectAreaResource> projects = pas
								.getProjectAreas(context);
						// Feed documents keyed by project area URL.
						Map<String, Document> feeds = new HashMap<String, Document>();

						// When paging across several projects, deleted items are paged one project
						// per page, using the last URL segment as project id and the sorted ids as
						// the order. Example with ids [a, b, c]: a page without delPrjCtxID only
						// links to delPrjCtxID=a; the page for a returns a's feed and links to b;
						// c has no next link. Empty feeds are skipped until a non-empty one or the
						// end.
						if (pagingEnabled && projects.size() > 1) {
							// Always retrieves the first project id in series when not given.
							// Get the project ID list and sort in ascending order
							HashMap<String, JFSProjectAreaResource> pIDs = new HashMap<String, JFSProjectAreaResource>();
							for (JFSProjectAreaResource pa : projects) {
								String puri = pa.getUrl();
								// The project id is the last segment of the project area URL.
								String id = puri.substring(puri
										.lastIndexOf("/") + 1);
								pIDs.put(id, pa);
							}
							ArrayList<String> sortedIDs = new ArrayList<String>(
									pIDs.keySet());
							// Sorting gives the same project order on every request, which the
							// next-page links depend on.
							Collections.sort(sortedIDs);
							String nextId = null;

							// Determine next page href or see if all feeds are empty
							String delPrjCtxID = urlDisector
									.getFirstValue("delPrjCtxID");

							// Stays true while every project tried has an empty feed.
							boolean allProjectsFeedsEmpty = true;
							while (allProjectsFeedsEmpty) {
								if (delPrjCtxID != null
										&& !"".equals(delPrjCtxID.trim())) {
									nextId = null;
									// nextId is the id after the current one, or null when the
									// current one is last or unknown.
									for (int i = 0; i < sortedIDs.size(); i++) {
										if (delPrjCtxID
												.equals(sortedIDs.get(i))
												&& i < sortedIDs.size() - 1) {
											nextId = sortedIDs.get(i + 1);
											break;
										}
									}

									// Get feed of deleted artifacts for the current Project ID in the series
									String projectAreaURL = pIDs.get(delPrjCtxID)
											.getUrl();
									try {
										// A one-element array serves as an out parameter telling
										// whether the feed is empty.
										boolean[] isEmptyFeed = new boolean[1];
										PublishService.logger.debug(String
												.format("Retrieving deleted artifacts for project %s",
														projectAreaURL));
										Document feed = PubArtifactsFeed
												.getInstance()
												.getArtifactsDeletedSince(
														context,
														projectAreaURL,
														etlModifiedSince, false,
														isEmptyFeed);
										allProjectsFeedsEmpty = isEmptyFeed[0];
										// Empty feed: move on to the next project in the series
										if (allProjectsFeedsEmpty) {
											// An empty feed moves on to the next project; the loop
											// stops when none is left.
											delPrjCtxID = nextId;
											if (delPrjCtxID != null)
												continue;
											else
												break;
										}
										// Only non-empty feeds are kept.
										feeds.put(projectAreaURL, feed);
										// Feed is not empty so let's set the next page href to 
										// the next project in the list.
										if (nextId != null) {
											// The next page continues with the next project.
											String nextPageURL = PublishServiceUtil
													.getNextPageUrlByID(
															request,
															"delPrjCtxID",
															nextId);
											dataSourceElement.setAttribute(
													"href", nextPageURL);
											dataSourceElement.setAttribute(
													"rel", "next");
										}
										// One project's feed per page.
										break;
									} catch (Exception e) {
										// A failed fetch is logged at debug level and the next
										// project is tried; the loop keeps going since the flag is
										// still true.
										PublishService.logger.debug(NLS
												.bind(PublishMessages.NoFeedsFoundForProject,
														projectAreaURL));
										delPrjCtxID = nextId;
										if (delPrjCtxID == null)
											break;
									}
								} else {
									// The first deleted-items page carries no feed, only a link to
									// the first project id.
									delPrjCtxID = sortedIDs.get(0);
									String nextPageURL = PublishServiceUtil
											.getNextPageUrlByID(request,
													"delPrjCtxID", delPrjCtxID);
									dataSourceElement.setAttribute("href",
											nextPageURL);
									dataSourceElement.setAttribute("rel", "next");  
									break;
								}
							}
							// Items are appended only when some project had a non-empty feed.
							if (!allProjectsFeedsEmpty) {
								PublishService.logger.debug("Processing deleted feeds");
								// addFeedsItems returns the PubElement it appended to; the
								// response document is taken from it.
								domDocument = addFeedsItems(pubResourceContext, feeds, dataSourcePubElement).getDocument();
							}
						} else {
							
							// Without paging, or with one project, every project's feed is
							// fetched; failures are logged and skipped.
							for (int i = 0; i < projects.size(); i++) {
								String projectAreaURL = projects.get(i).getUrl();
								PublishService.logger.debug(String
										.format("Retrieving deleted artifacts for %s",
												projectAreaURL));
								try {
									Document feed = PubArtifactsFeed
											.getInstance()
											.getArtifactsDeletedSince(context,
													projectAreaURL,
													etlModifiedSince, false, null);
									feeds.put(projectAreaURL, feed);
								} catch (Exception e) {
									PublishService.logger.debug(NLS
											.bind(PublishMessages.NoFeedsFoundForProject,
													projectAreaURL));
								}
							}
							// Feeds are processed only when at least one was fetched.
							if (feeds.size() != 0) {
								PublishService.logger.debug("Processing the deleted artifacts feeds");
								domDocument = addFeedsItems(pubResourceContext, feeds, dataSourcePubElement).getDocument();
							}
						}
					}

					// The whole request fails only when errors occurred and nothing succeeded;
					// partial failures still return the successful resources.
					if (errorOccurred && artifactCount == 0) {
						throw new RRSException(
								PublishMessages.NoArtifactsReturnedBecauseOfErrors);
					}
					// The assembled document, possibly replaced by the feed processing above,
					// becomes the response.
					PublishServiceUtil.setResponse(response, domDocument);
				}
			}
		} else {
			// Paths that match no branch answer 400.
			badRequest(path, response);
		}

		if (fields.compareTo("") != 0) {
			if (response.getStatusLine().getStatusCode() == 200) {
				PublishServiceUtil.setResponse(response,
						getXPathQuery(pubResourceContext, fields));
			}
		}
	}

	/**
	 * Resolves view names to view ids with one SPARQL query over public views of the first project
	 * id only. The names are OR-ed in one FILTER on dcterms:title and escaped for the string
	 * literal, and the project id is percent-encoded by encodeIriSegment for the IRI. Returns the
	 * last URI segment of each match, or the single id "invalid" when nothing matches.
	 */
	private String[] getViewURIFromNames(final IInternalHttpServiceExecutionContext context, String[] projectURI, String[] viewName) throws Exception {

		StringBuilder sparql = new StringBuilder();
		sparql.append(ViewNs.getPrefixBlock());
		sparql.append("SELECT ?resource \n");
		sparql.append("WHERE {\n");
		sparql.append(new StringBuilder().append("  " + "?resource").append(" ").append(XmlNamespaces.Rdf.getPrefix()).append(":type <").append(View.VIEW_TYPE).append("> .\n").toString());
		// Only projectURI[0] is used, even when several projects were given.
		sparql.append(new StringBuilder().append("  " + "?resource jfs:resourceContext <").append(Config.getInstance().getJFSProjectAreasUrl()).append("/").append(encodeIriSegment(projectURI[0])).append("> .\n").toString());
		sparql.append(new StringBuilder().append("  " + "?resource ").append(XmlNamespaces.RRMNavigation.getPrefix()).append(":scope \"public\" .\n").toString());
		StringBuilder filter = new StringBuilder();
		filter.append("    FILTER(");
		boolean first = true;
		// first avoids a leading " || " before the first title test.
		for(String name : viewName) {
			if(first) {
				first = false;
			} else {
				filter.append(" || ");
			}
			filter.append("?title = \"");
			// Escape the name so it stays inside the SPARQL string literal
			filter.append(String.valueOf(name).replace("\\", "\\\\").replace("\"", "\\\""));
			filter.append("\"");
		}
		filter.append(") .\n");
		sparql.append("    ?resource dcterms:title ?title . \n");
		sparql.append(filter);
		sparql.append("}");
		
		// The query runs through QueryServiceUtil with the caller's context.
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context, true);
		List<Result> results = queryResults.getResults();
		List<String> uriList = new ArrayList<String>();
		for(Result r : results) {
			Binding b = r.getBindingByName("resource");
			// Each view id is the last segment of the matched view URI.
			uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
		}
		
		if(uriList.isEmpty()) {
			// The placeholder keeps the result non-empty, so doGet still takes the view path.
			uriList.add("invalid");
		}
		
		return uriList.toArray(new String[0]);
	}
	
	/**
	 * Works like getViewURIFromNames for artifact types: matches types that are part of the types
	 * service in the first project by dc:title. No match gives a single empty id, which
	 * getURItoAllResources then turns into a filter on the bare types URL.
	 */
	private String[] getTypeURIFromNames(final IInternalHttpServiceExecutionContext context, String[] projectURI, String[] viewName) throws Exception {

		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("SELECT ?resource \n");
		sparql.append("WHERE {\n");
		// Types must be part of the types service collection.
		sparql.append(new StringBuilder().append("    ?resource dc:isPartOf <").append(Config.getInstance().getRDMFrontSideURL()).append("/").append(RRCConstants.Service.Types.getName()).append("> . \n").toString());
		// As with views, only the first project id is used.
		sparql.append(new StringBuilder().append("    ?resource jazz:resourceContext <").append(Config.getInstance().getJFSProjectAreasUrl()).append("/").append(encodeIriSegment(projectURI[0])).append("> .\n").toString());
		StringBuilder filter = new StringBuilder();
		filter.append("    FILTER(");
		boolean first = true;
		for(String name : viewName) {
			if(first) {
				first = false;
			} else {
				filter.append(" || ");
			}
			filter.append("?title = \"");
			// Escape the name so it stays inside the SPARQL string literal
			filter.append(String.valueOf(name).replace("\\", "\\\\").replace("\"", "\\\""));
			filter.append("\"");
		}
		filter.append(") .\n");
		sparql.append("    ?resource dc:title ?title . \n");
		sparql.append(filter);
		sparql.append("}");
		
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context, true);
		List<Result> results = queryResults.getResults();
		List<String> uriList = new ArrayList<String>();
		for(Result r : results) {
			Binding b = r.getBindingByName("resource");
			uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
		}
		
		if(uriList.isEmpty()) {
			uriList.add("");
		}
		
		return uriList.toArray(new String[0]);
	}
	
	/**
	 * Maps project names to project ids by exact, case-sensitive comparison with each project
	 * area's name. A project is added once even when several given names match it, and two
	 * projects with the same name both match. Returns null, not an empty array, when nothing
	 * matches, which callers handle the same as no projects given.
	 */
	private String[] getProjectURIsFromNames(final IInternalHttpServiceExecutionContext context, String[] projectName) throws Exception {

		List<JFSProjectAreaResource> projects = context.getService(IProjectAreaService.class).getProjectAreas(context);
		List<String> projectURIList = new ArrayList<String>();
		for(JFSProjectAreaResource projectAreaResource : projects) {
			for(String name : projectName) {
				if(projectAreaResource.getName().equals(name)) { 
					String url = projectAreaResource.getUrl();
					// The project id is the last segment of the project area URL.
					projectURIList.add(url.substring(url.lastIndexOf("/") + 1));
					break;
				}
			}
		}
		if(projectURIList.isEmpty()) return null;
		return projectURIList.toArray(new String[0]);
	}
	
	/**
	 * Appends the items of each project's feed to the data source in turn; a null feed is logged
	 * and skipped, and a failure on one project is logged without stopping the others. Each call
	 * receives the PubElement returned by the previous one.
	 */
	private PubElement addFeedsItems(PubResourceContext context, Map<String, Document> feeds, PubElement dataSourcePubElement){
		
		// For each non-empty feed parse each item to determine what resources
		// were added, modified or deleted
		for(String project : feeds.keySet()) {
			try{
				if(feeds.get(project) == null){
					PublishService.logger.debug(String.format("CRRRS04120I The publish elements feed for project %s is empty", project));
				} else {
					dataSourcePubElement = addFeedItems(context, feeds.get(project), dataSourcePubElement, project);
				}
			} catch (Exception e) {
				PublishService.logger.error(NLS.bind(PublishMessages.ErrorConvertingFeedsToArtifacts, project));
			}
		}
		return dataSourcePubElement;
	}
	
	/**
	 * Turns one project's feed into ds:artifact elements and adopts them into the data source
	 * element. Plain items become stub artifacts with about, format, modification date, project
	 * and an optional deleted flag; link items, outside ETL mode, add the full publish
	 * representation of either end that is not already present. Presence is checked against a
	 * parsed copy of the data source taken at the start of the call.
	 */
	private PubElement addFeedItems(PubResourceContext context, Document feedSince, PubElement dataSourcePubElement, String projectUrl) throws ParserConfigurationException {
		
		Document doc = null;
		PublishService.logger.debug("Parsing the target element");
		// The data source is serialized and parsed again so XPath lookups run on a separate
		// document; elements built below are created in that copy and adopted into
		// dataSourcePubElement.
		String content = PubUtils.getInstance().parseNodeToString(dataSourcePubElement.getDocument());
		PublishService.logger.debug("Generating document based on content");
		doc = PublishServiceUtil.loadDOMInputSource(new InputSource(new InputStreamReader(new ByteArrayInputStream(content.getBytes()))));
		PublishService.logger.debug("Processing feed nodes");
		
		// The feed root's first child holds one child per item; each item's first child is the
		// date, and its last child's first child holds the artifact fields.
		NodeList nodeList = feedSince.getFirstChild().getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			List<Node> newNodes = new LinkedList<Node>();
			String resourceUri = "";
			String resourceToUri = "";
			String formatText = "";
			boolean wasDeleted = false;
			boolean isLink = false;
			Node node = nodeList.item(i);
        	String feedDate = node.getFirstChild().getTextContent();
        	NodeList artifactNode = node.getLastChild().getFirstChild().getChildNodes();
            for (int j = 0; j < artifactNode.getLength(); j++) {
                Node artifactAttrib = artifactNode.item(j);
                String nodeName = artifactAttrib.getNodeName();
                String nodeValue = artifactAttrib.getTextContent();
                // Field names are compared ignoring case.
                if (nodeName.equalsIgnoreCase("resourceURI")) {
                	resourceUri = nodeValue;
                	// ".." is replaced by the front side URL, e.g. "../resources/7" becomes
                	// "<front side URL>/resources/7".
                	resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
                } else if (nodeName.equalsIgnoreCase("resourceToUri")) {
                	// A resourceToUri field marks the item as a link from resourceURI to
                	// resourceToUri.
                	resourceToUri = nodeValue;
                	isLink = true;
                } else if (nodeName.equalsIgnoreCase("deleted")) {
                	wasDeleted = true;
                } else if (nodeName.equalsIgnoreCase("format")) {
                	formatText = nodeValue;
                }
            }
		
        	// Non-link items become one stub artifact each, with empty title, description and
        	// identifier.
        	if(!isLink) {
				// If not a link, create a new artifact element and add it to the list.
				Element artifact = doc.createElement("ds:artifact");
				Element title = doc.createElement("rrm:title");
				Element description = doc.createElement("rrm:description");
				Element identifier = doc.createElement("rrm:identifier");
				Element about = doc.createElement("rrm:about");
				about.setTextContent(resourceUri);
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
				// The project about value is the server URL plus the project area item path and
				// the last segment of projectUrl; the original URL is kept as rrm:alternative.
				String projectUrlDWStyle = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
				projectAbout.setTextContent(projectUrlDWStyle);
				projectAlternative.setTextContent(projectUrl);
				
				// The deleted flag, when present, becomes the first child of the artifact.
				if(wasDeleted) {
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
        	} else if(context.isNonEtlMode()) {

				NodeList entriesFrom = null;
				NodeList entriesTo = null;
				NodeList deletedEntriesFrom = null;
				NodeList deletedEntriesTo = null;
				// Both ends are matched by their last URI segment.
				String resourceUUID = resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
				String resourceToUUID = resourceToUri.substring(resourceToUri.lastIndexOf("/") + 1);
				String uriFrom = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceUUID;
				String uriTo = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceToUUID;
				// The relative forms catch artifacts already added with a relative about value.
				String deletedUriFrom = "/resources/" + resourceUUID;
				String deletedUriTo = "/resources/" + resourceToUUID;
				// Define a blank node list
				NodeList emptyNodeList = new NodeList(){
					public Node item(int arg0) {
						return null;
					}
					public int getLength() {
						return 0;
					}
				};
				try {
					// contains() is used, so an about value with any text around the URL also
					// counts as present.
					entriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriFrom + "\")]", doc);
				} catch (XPathExpressionException e) {
					entriesFrom = emptyNodeList;
				}
				try {
					entriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriTo + "\")]", doc);
				} catch (XPathExpressionException e) {
					entriesTo = emptyNodeList;
				}
				try {
					deletedEntriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriFrom + "\")]", doc);
				} catch (XPathExpressionException e) {
					deletedEntriesFrom = emptyNodeList;
				}
				try {
					deletedEntriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriTo + "\")]", doc);
				} catch (XPathExpressionException e) {
					deletedEntriesTo = emptyNodeList;
				}
				// The source end is loaded only when neither its absolute nor its relative form is
				// already present.
				if(entriesFrom.getLength() == 0 && deletedEntriesFrom.getLength() == 0){
					try {
						Document linkedArtifact = getDomResource(context, resourceUri);
						// The artifact is taken as the first child of the loaded document's root,
						// imported into the copy and cloned before adoption.
						Node tempLinkNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
						newNodes.add(tempLinkNode.cloneNode(true));
					} catch (Exception e) {
						PublishService.logger.debug("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
					}
				}
				Node tempLinkToNode = null;
				// Same check and load for the target end of the link.
				if(entriesTo.getLength() == 0 && deletedEntriesTo.getLength() == 0){
					try {
						Document linkedArtifact = getDomResource(context, resourceToUri);
						tempLinkToNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
						newNodes.add(tempLinkToNode.cloneNode(true));
					} catch (Exception e) {
						PublishService.logger.debug("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
					}
				}
        	}
			if(newNodes.size() != 0) {
				// Add the new nodes to the target/dataSourcePubResource element
				for(int newNodeCounter = 0; newNodeCounter < newNodes.size(); newNodeCounter++) {
					// Adoption moves each node into the data source document in the order created.
					dataSourcePubElement.adoptNode(newNodes.get(newNodeCounter), true);
				}
			}
        }
		return dataSourcePubElement;
	}
	
	/**
	 * Fetches the /publish/resources representation of one resource through the HTTP client, using
	 * the last segment of the URI as the id and forwarding the current request. Any failure prints
	 * the stack trace and returns null; addFeedItems wraps the use of the result in its own try.
	 */
	private Document getDomResource(final PubResourceContext context, final String resourceUri){
		IInternalHttpServiceExecutionContext executionContext = context.getExecutionContext();
		String location = Config.getInstance().getRDMFrontSideURL() + "/publish/resources?resourceURI=" + resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
		try {
			IHttpClientWrapperService httpClient = executionContext.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = httpClient.getResource(location, executionContext.getRequest());
	         return PubUtils.getInstance().inputStreamToDom(jfsResponse.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * Replaces the Reuse elements under the element with this node's key by the contents of the
	 * parts they reference, copies each part's Changes into this node's Changes, and moves reused
	 * parts listed in the part's Changes into this node's contents. Each reuse key is expanded
	 * once through alreadyExpandedPartsKeys, and the method calls itself again whenever a pass
	 * expanded something, so reuses brought in by a part are also handled; the recursion ends on a
	 * pass that finds only known keys.
	 */
	private static void expandReusedParts(Set<String> alreadyExpandedPartsKeys, PubResourceContext pubResourceContext, Node nodeWithReusedParts) throws Exception {

		// Obtain the list of "Reuse" elements of the specified node.
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts, "key");
		// The query starts with "//", so it searches the whole owner document, restricted to
		// descendants of the element carrying nodeKey.
		NodeList reusedParts = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']//Reuse");

		// Substitute each of the "Reuse" elements with the corresponding reuse
		// part
		boolean reusedPartsFound = false;
		// reusedParts was collected before any change, so Reuse elements copied in during this
		// pass wait for the next pass.
		for (int iReusedPart = 0; iReusedPart < reusedParts.getLength(); ++iReusedPart) {
			Node reusedPart = reusedParts.item(iReusedPart);
			if (reusedPart.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = reusedPart.getAttributes();
				if (attributes != null) {
					
					// get the ref
					Node ref = attributes.getNamedItem("ref");
					// A Reuse without ref names no part and is skipped.
					if (ref == null) {
						continue;
					}					
					
					// get the key (that is, the alias on the reused part)
					// don't expand the reused part if it's already been expanded
					Node key = attributes.getNamedItem("key");
					// Without a key a reuse cannot be tracked and is skipped; a key seen before is
					// not expanded twice.
					if (key == null || alreadyExpandedPartsKeys.contains(key.getNodeValue())) {
						continue;
					}
					
					// get the DOM for the reused part, and continue only if the DOM has a document element
					Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
					// Parts that load to an empty document are skipped and not recorded as
					// expanded.
					if (doc.getDocumentElement() == null) {
						continue;
					}
					
					// add the key to the list of already expanded part keys
					alreadyExpandedPartsKeys.add(key.getNodeValue());
				
					// set flag that reuse part(s) was found in the document
					reusedPartsFound = true;
					
					// get elements from the expanded DOM and from this document
					NodeList expandedPartContents = PublishServiceUtil.xPathQuery(doc, "//Diagram/PrimaryLayer/contents/PartDeclaration/contents");
					// Reuses listed in the part's own Changes.
					NodeList reusedPartsInExpandedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes//Reuse");
					// The PrimaryLayer contents of this node, where the part's contents and reuses
					// are placed.
					NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents");
					
					// add reused parts from expanded part to this document
					if (nodeWithReusedPartsContents.getLength() == 1) {
						// A reuse from the part's Changes is added to this node's contents only if
						// no reuse with that key is already there, and it is then removed from the
						// part's Changes.
						for (int iReusedPartInChanges = 0; iReusedPartInChanges < reusedPartsInExpandedPartChanges.getLength(); ++iReusedPartInChanges) {
							
							// get the reused part key in the expanded part
							Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(iReusedPartInChanges);
							String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges, "key");
							
							// add the reused part only if it isn't a child of this node
							NodeList reusedPartsInPrimaryLayer = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']");
							if (reusedPartsInPrimaryLayer.getLength() == 0) {
								Node importedReusedPartInChanges = nodeWithReusedParts.getOwnerDocument().importNode(reusedPartInChanges, true);
								nodeWithReusedPartsContents.item(0).appendChild(importedReusedPartInChanges);
								
								// the reuse element is removed from the changes of the expanded part
								reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
							}
						}
					}
					
					// Copy the changes of the reused part into the changes of this node
					NodeList reusedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes");
					// The part's Changes element children are imported into this node's Changes
					// when each side has exactly one Changes element; text nodes are skipped.
					if (reusedPartChanges.getLength() == 1) {
						Node node = reusedPartChanges.item(0);
						NodeList nodeChanges = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/Changes");
						if (nodeChanges.getLength() == 1) {
							// add each of the children of the "Changes" element (except
							// text)
							NodeList children = node.getChildNodes();
							for (int child = 0; child < children.getLength(); ++child) {
								if (children.item(child).getNodeType() == Node.ELEMENT_NODE) {
									nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(child), true));
								}
							}
						}
					}

					// Copy the contents of the reused part into this node
					if (expandedPartContents.getLength() == 1) {

						// get the "contents" element of the expanded part
						Node node = expandedPartContents.item(0);

						
						// The part's contents are imported only when this node has exactly one
						// PrimaryLayer contents element.
						if (nodeWithReusedPartsContents.getLength() == 1) {
							// add each of the children of the "contents" element (except
							// text)
							NodeList children = node.getChildNodes();
							for (int child = 0; child < children.getLength(); ++child) {
								if (children.item(child).getNodeType() == Node.ELEMENT_NODE) {
									nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(child), true));
									
									// Process the "Changes" elements of this node
									NodeList uiResourceChildNodes = nodeWithReusedParts.getChildNodes();
									// After each imported child, this node's Changes are mapped
									// and applied again on a new UIResourceSource, with keys split
									// at the last '/' while looking up targets.
									UIResourceSource uiResource = new UIResourceSource();
									for(int cnt=0; cnt<uiResourceChildNodes.getLength(); cnt++){
										if (uiResourceChildNodes.item(cnt).getNodeType() == Node.ELEMENT_NODE){
											if(uiResourceChildNodes.item(cnt).getNodeName().compareTo("Changes")== 0){
												uiResource.preProcessChanges(nodeWithReusedParts, uiResourceChildNodes.item(cnt), true);
												uiResource.processChanges(uiResourceChildNodes.item(cnt),
														false);
											}
										}
									}
									
								}
							}
								
							// remove the "Reuse" element from the document
							Node ownerParentReusedPart = reusedPart.getParentNode();
							// The Reuse element is removed only after its content is in place.
							ownerParentReusedPart.removeChild(reusedPart);
						}						
					}
				}
			}
		}

		// Cycle again through all the reused parts. This is necessary because
		// when the reused parts were expanded, new reused parts may have been
		// copied. If reused parts was found, the entire procedure must be run
		// again.
		if (reusedPartsFound) {
			// Runs another pass for reuses copied in by this one.
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}
	}

	/**
	 * Copies the primary-layer widgets of a base frame into a target frame of the same storyboard,
	 * applying any change in the target's Changes whose key matches: the enabled, selected and
	 * type attributes plus description and text. Frames from different documents, or frames
	 * without PrimaryLayer contents, are left unchanged.
	 */
	private void updateFrameWithBaseFramePrimary(Node baseFrame, Node targetFrame){
		
		// Nodes are appended without import, so both frames must share one owner document.
		if(!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument())) return;
		
		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0);
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
		if(_sourceContents == null)return;
		
		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0);
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
		if(_targetContents == null)return;

		// The target's own Changes say how inherited widgets differ in this frame.
		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0);
		
		NodeList childNodes = _sourceContents.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++){
			if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				// A deep clone keeps the base frame itself unchanged.
				Node inherited = childNodes.item(i).cloneNode(true);

				//Update the base node
				if(_targetChanges != null){
					String key = PublishServiceUtil.getNodeAttributeValue(inherited, "key");
					if(key != null){
						// A change is applied only when exactly one direct child of Changes has
						// this key.
						NodeList changes = PublishServiceUtil.xPathQuery(_targetChanges, "*[@key='" + key + "']");
						
						if(changes.getLength() == 1){
							Node change = changes.item(0);
							
							// The getter builds the attribute set if it has not been built yet.
							mergeAttributes(change, inherited, getWidgetAttributesToUpdate());
							updateUIInfo(change, inherited);
							
						}
					}
				}				
				
				// Inherited widgets go after the target's existing contents.
				_targetContents.appendChild(inherited);
			}
		}
	}
	
	/**
	 * Adds a frame's primary widgets to the sketch's widget list through
	 * PubUiSketches.processWidgets, numbering new widgets after those already present. Nothing
	 * happens when the frame has no PrimaryLayer contents or the sketch does not have exactly one
	 * uisketch:widgets element.
	 */
	private void updateDocumentWithFramePrimary(Node frameNode, Document targetDocument){
		
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer", 0);
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0);
		
		if(_contents == null) return;
		
		//Getting the widget
		NodeList widgetsList = targetDocument.getElementsByTagName("uisketch:widgets");
		if(widgetsList.getLength() == 1){
			Node wNode = widgetsList.item(0);
			// The widgets element is looked up again as a child of its parent and wrapped so
			// processWidgets can append to it.
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(), "uisketch:widgets", 0);
			PubElement eWidgets = new PubElement(e,targetDocument);
			(new PubUiSketches()).processWidgets(_contents, eWidgets, this.getLastWidgetId(targetDocument));
			
		}
		
	}
	
	/**
	 * Returns the count of widgets in the sketch, used as the starting number for new widgets.
	 * Example: a sketch with 4 widgets gives 4.
	 */
	private int getLastWidgetId(Document document){
		NodeList widgets = PublishServiceUtil.xPathQuery(document, "//*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");
		
		return widgets.getLength();
	}	
	
	/**
	 * Applies a frame's Changes to the sketch's widgets by key. constructWidgetsMap first indexes
	 * widgets by their key minus its first segment; each change key is then shortened from the
	 * front one segment at a time until a widget matches. Example: change key "f/a/b" tries "a/b",
	 * then "b"; a widget keyed "s/a/b" is found on the first try.
	 */
	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument){
		
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes");
		// Frames with none or several Changes elements are left alone.
		if(changesNodes.getLength()!= 1)return;
		
		Node changesNode = changesNodes.item(0);
		if(changesNode == null || !changesNode.hasChildNodes()) return;
		
		NodeList changes = changesNode.getChildNodes();
		
		// Only widgets under the sketch's aggregated content are candidates.
		NodeList targetNodes = PublishServiceUtil.xPathQuery(targetDocument, "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");
		
		//Put the ui:widget to map
		constructWidgetsMap(targetNodes);
			
		//Loop on the change of the frame to update the widget
		for(int i=0; i<changes.getLength(); i++){
			
			Node change = changes.item(i);
			
			if(change.getNodeType() == Node.ELEMENT_NODE){
				//Get the key from the change
				String key = PublishServiceUtil.getNodeAttributeValue(change, "key");
				
				// Blank keys cannot match and are skipped.
				if(key != null && key.trim().length() != 0){
					boolean found = false;
					do{
						// A key without '/' is tried once as a whole, since indexOf returns -1 and
						// substring starts at 0.
						key = key.substring(key.indexOf('/')+1);
						Node node = widgetsMap.get(key);
						if(node != null){
							//update the widget with the change
							updateWidgetInfo(change, node);
							found = true;
						}
												
					}while(!found && key.indexOf('/')>-1);
				}
			}
		}
		
	}

	/**
	 * Widgets by shortened key for the sketch being updated; each constructWidgetsMap call
	 * rebuilds it, so it only reflects the last sketch indexed.
	 */
	private Map<String, Node> widgetsMap = new HashMap<String, Node>();
	private void constructWidgetsMap(NodeList nodesList){
		// Cleared first so widgets of an earlier sketch cannot match.
		widgetsMap.clear();
		for(int i=0; i<nodesList.getLength(); i++){
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key");
			if(key != null && key.trim().length() != 0){
				// Example: "s/a/b" is stored as "a/b", and a key without '/' is stored whole; a
				// later widget with the same shortened key replaces the earlier one.
				key = key.substring(key.indexOf('/')+1);
				widgetsMap.put(key, node);
			}
		}
	}
	
	/**
	 * Built on first use by getWidgetAttributesToUpdate and reused afterwards.
	 */
	private Set<String> widgetAttributesToUpdate = null;
	/**
	 * The attribute names copied from a change onto a widget: enabled, selected and type.
	 */
	private Set<String> getWidgetAttributesToUpdate(){
		if(widgetAttributesToUpdate == null){
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled");
			widgetAttributesToUpdate.add("selected");
			widgetAttributesToUpdate.add("type");
		}
		
		return widgetAttributesToUpdate;
	}
	

	/**
	 * Copies from source to target the attributes whose names are in nameFilter, replacing
	 * same-named ones on the target. Each attribute is imported into the target's document first.
	 * A null filter copies nothing, and names outside the filter, such as key, are left as they
	 * are.
	 */
	public static void mergeAttributes(Node source, Node target, Set<String> nameFilter){
		NamedNodeMap sourceAttributes = source.getAttributes();
		NamedNodeMap targetAttributes = target.getAttributes();
		
		//Looping thru the source attributes
		for(int j=0; j< sourceAttributes.getLength(); j++){
			Node sourceAttribute = sourceAttributes.item(j);
			
			if(nameFilter!= null && nameFilter.contains(sourceAttribute.getNodeName())){
				targetAttributes.setNamedItem(target.getOwnerDocument().importNode(sourceAttribute, true));
			}
		}
		
	}

	/**
	 * Builds a widget:description with an id and an h:div from the base:description child of
	 * sourceNode. Without an h:p, every child of the description is imported into the div; with
	 * one, only the first h:p's text is copied. Nothing is added when there is no
	 * base:description.
	 */
	private void constructDescription(Node sourceNode, PubElement target){
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0);
		if(_description != null){
			PubElement description = target.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:description", null);
			description.addAttribute("id",
					PublishServiceUtil.getNodeAttributeValue(_description, "id"));
			
			Node _p = PublishServiceUtil.getChildElementByTagName(_description, "h:p", 0);
			PubElement div = description.addPubElementNS(PublishServiceUtil.PubNS.H.getNamespaceUri(), "h:div", null);
			Document divOwnerDocument = div.getElement().getOwnerDocument();
			if(_p == null){
				NodeList _descriptionChildNodeList = _description.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList.getLength();
				for(int i=0; i<_descriptionChildNodeListLength; i++){
					Node _descriptionChildNode = _descriptionChildNodeList.item(i);
					div.appendNode(divOwnerDocument.importNode(_descriptionChildNode, true));
				}
			}
			else{
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}
	
	private void updateUIWidgetInfo(Node source, Node target){
		//Updating the description
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']/*[local-name()='p']");
		// The description is updated only when the change has exactly one description paragraph.
		boolean updateDescription = sourceDescriptions.getLength()==1;
		if(updateDescription){
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']/*[local-name()='div']");
			// A widget without a description div gets one built from the change by
			// constructDescription.
			if(targetDescriptions.getLength() == 0){
				// no description on the target yet: build it from the source
				Document targetDoc = target.getOwnerDocument();
				constructDescription(source, new PubElement((Element)target, targetDoc));
				
			}
			else{
				// A widget with several description divs is left unchanged.
				updateDescription = targetDescriptions.getLength() == 1;
				if(updateDescription){
					Node targetDescription = targetDescriptions.item(0);
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}
		
		//Updating the texts
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		// Text is updated only when both sides have exactly one text element.
		boolean updateText = sourceTexts.getLength() == 1;
		if(updateText){
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			updateText = targetTexts.getLength() == 1;
			if(updateText){
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}
	
	/**
	 * Like updateUIWidgetInfo, but for inherited primary widgets: when the target has no
	 * description or text, a clone of the change's element is appended first, and its text is then
	 * set.
	 */
	private void updateUIInfo(Node source, Node target){
		//Updating the description
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']");
		// The change must have exactly one description element for it to be applied.
		boolean updateDescription = sourceDescriptions.getLength()==1;
		if(updateDescription){
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']");
			if(targetDescriptions.getLength() == 0){
				// The cloned description is appended and looked up again for the update below.
				target.appendChild(sourceDescription.cloneNode(true));
				targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']");
			}
			else{
				// A target with several description elements is left unchanged.
				updateDescription = targetDescriptions.getLength() == 1;
			}	
			if(updateDescription){
				Node targetDescription = targetDescriptions.item(0);
				targetDescription.setTextContent(sourceDescription.getTextContent());
			}
		}
		
		//Updating the texts
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		// The same rule holds for the text element.
		boolean updateText = sourceTexts.getLength() == 1;
		if(updateText){
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			if(targetTexts.getLength() == 0){
				// As with the description, the appended clone is looked up again for the update below.
				target.appendChild(sourceText.cloneNode(true));
				targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			}
			else{
				updateText = targetTexts.getLength() == 1;
			}
			if(updateText){
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}
	
	/**
	 * Attributes in the update set first, then description and text.
	 */
	private void updateWidgetInfo(Node source, Node target){
		mergeAttributes(source, target, getWidgetAttributesToUpdate());
		updateUIWidgetInfo(source, target);
	}

	/**
	 * Expands each collectionURI into the ids of its artifacts and returns a URL listing them as
	 * resourceURI. Each collection is loaded from /resources; if it names a snapshot, the snapshot
	 * URL is resolved against the request URL and set on the context. Example: collections with
	 * artifacts 3, 4 and 7 give "<front side URL>/publish/resources?resourceURI=3,4,7"; no
	 * artifacts give "resourceURI=", which doGet treats as no resources.
	 */
	public static URLDisector createCollectionUrl(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception {
		Document resourceDocument = null;
		StringBuilder resourceIdBuilder = new StringBuilder();
		StringBuilder urlBuilder = new StringBuilder();
		for (String resourceId : requestUrl.getValues("collectionURI")) {
			resourceDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId);
			if (resourceDocument != null) {
				// resolve the snapshot of the collection, if any
				NodeList snapShotNodeList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='snapshot']/@*[local-name()='resource']");
				// A snapshot is used only when exactly one snapshot reference is present.
				if (snapShotNodeList.getLength() == 1) {
					String snapShotString = snapShotNodeList.item(0).getNodeValue();
					if (!snapShotString.equals("")) {
						// Resolving against the request URL turns a relative snapshot reference
						// into an absolute one.
						URI snapShotURI = requestUrl.getURL().toURI().resolve(snapShotString);
						snapShotString = snapShotURI.toString();
						// Each collection with a snapshot sets it again, so the last one processed
						// is kept.
						pubResourceContext.initializeSnapshotInfo(snapShotString);
					}
				}
				
				// collect the ids of the artifacts of the collection
				NodeList resourceList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='artifact']/@*[local-name()='resource']");
				// Documents without a Collection element are read in the Artifact form instead.
				if (resourceList.getLength() == 0) {
					resourceList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Artifact']/*[local-name()='artifact']/@*[local-name()='resource']");
				}
				for (int i = 0; i < resourceList.getLength(); i++) {
					String resourceUri = resourceList.item(i).getNodeValue();
					// Artifact ids are the last segments of their URIs.
					resourceUri = resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
					resourceIdBuilder.append(resourceUri);
					resourceIdBuilder.append(',');
				}
			}
		}
		urlBuilder.append(Config.getInstance().getRDMFrontSideURL());
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIdBuilder);
		// The trailing comma left by the loop is removed.
		return new URLDisector(urlBuilder.toString().replaceFirst(",$", ""));
	}

	/**
	 * Builds a resource element with id, type and revision holding the resource's revision feed
	 * entries and comments. Returns null when the resource cannot be described. If the revisions
	 * feed cannot be loaded the bare element is returned, and if the comments cannot be loaded the
	 * revisions are dropped as well, because both are attached only at the end.
	 */
	private Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document revisionsDOM = null;
		Document commentsDOM = null;
		Document resultsDOM = null;
		Document resourceDOM = null;
		PublishService.logger.debug("Retrieve " + resourceId);
		
		// strip the revision from the resource id
		int posRevision = resourceId.indexOf("@");
		// A revision suffix is dropped, e.g. "12@3" becomes "12".
		if (posRevision > -1) {
			resourceId = resourceId.substring(0, posRevision);
		}
		String resourceUrl = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId;
		// Describe information supplies format, object type role and eTag; the eTag becomes the
		// revision attribute.
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null) {
			return resourceDOM;
		}
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType(rdfFormat, describeInfo.objectTypeRole, pubResourceContext);
		String artifactRevision = describeInfo.eTag;
		
		// root "resource" element
		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource");
		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);
		resourceDOM.appendChild(resourceElement);
		
		// revisions of the resource
		resultsDOM = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/revisions?url=" + resourceUrl);
		// Without a revisions feed, only the bare resource element is returned.
		if (resultsDOM == null) {
			return resourceDOM;
		}
		revisionsDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element element = revisionsDOM.createElement("revisions");
		revisionsDOM.appendChild(element);
		// Every child of the feed root is copied, entries and feed metadata alike.
		PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(revisionsDOM, "revisions"), PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='feed']/*"));
		
		// comments of the resource
		resultsDOM = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/comments?resourceURI=" + resourceId);
		// Without comments, the revisions built above are not attached either.
		if (resultsDOM == null) {
			return resourceDOM;
		}
		commentsDOM = PublishServiceUtil.loadDOMInputStream(null);
		element = commentsDOM.createElement("comments");
		commentsDOM.appendChild(element);
		PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(commentsDOM, "comments"), PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='comments']/*"));
		
		// Revisions then comments, both under the resource element.
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), revisionsDOM);
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), commentsDOM);
		return resourceDOM;
	}

	/**
	 * Inner class for holding html response information
	 */
	public class ResponseBuilder {
		/**
		 * Lines are added into an HTML body and separated by <br/>.
		 */
		StringBuffer response = new StringBuffer("<html><body>"); //$NON-NLS-1$
		/**
		 * After closeResponse, addToResponse ignores further messages.
		 */
		private boolean closed;

		public void addToResponse(String msg) {
			if (!closed) {
				response.append(msg);
				response.append("<br/>"); //$NON-NLS-1$
			}
		}		

		/**
		 * Closes the body and returns the page; calling it again appends another closing tag.
		 */
		public String closeResponse() {
			response.append("</body></html>"); //$NON-NLS-1$
			closed = true;
			return response.toString();
		}
	}

	/**
	 * Answers 400 with a localized message naming the requested path.
	 */
	private void badRequest(String requestPath, HttpResponse response) {
		String msg = NLS.bind(PublishMessages.InvalidServiceRequest, requestPath);
		PublishService.logger.debug(msg);
		PublishServiceUtil.setResponse(response, msg);
		response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
	}

	/**
	 * Get all the incoming base links for the resource
	 * @param pubResourceContext
	 * @param resourceId
	 * @throws Exception 
	 */
	private static void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		// Incoming links are added to this describe information, which the context shares with
		// later steps.
		PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		// Set all incoming base links to this resource
		StringBuilder queryBuilder = new StringBuilder();
		// First query: resources in /resources that have a link to this resource.
		queryBuilder.append("dc:isPartOf=<"); //$NON-NLS-1$
		queryBuilder.append(Config.getInstance().getRDMFrontSideURL()); 
		queryBuilder.append("/resources> and "); //$NON-NLS-1$
		queryBuilder.append("link=<"); //$NON-NLS-1$
		queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
		queryBuilder.append("/resources/"); //$NON-NLS-1$
		queryBuilder.append(resourceId);
		queryBuilder.append(">"); //$NON-NLS-1$
		QueryResults queryResults;
		// Title, format, project context and etag are requested for each linking resource.
		String[] properties = {"dc:title", "dc:format", "jazz:resourceContext", "etag"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String[] namespaces = {"h=http://www.w3.org/TR/REC-html40#"}; //$NON-NLS-1$
		queryResults = QueryServiceUtil.query(queryBuilder.toString(), properties, namespaces, pubResourceContext.getExecutionContext(), true);
		List<Result> results = queryResults.getResults();
		for (Result r : results) {
			Binding b = r.getBindingByName("resourceContext"); //$NON-NLS-1$
			String resourceContext = b == null ? "" : b.getUri(); //$NON-NLS-1$
			// Test if this is a snapshot and this is a link from base to base - we dont need this link because we are 
			// only interested in snapshot -> base or snapshot -> snapshot
			if (pubResourceContext.hasSnapshot() && info.projectArea.equals(resourceContext))
				continue;
			// In snapshot mode, links from the artifact's own project are skipped here and come
			// from the baseline query below.
			PubResourceContext.LinkInfo incomingLink = new PubResourceContext.LinkInfo();
			b = r.getBindingByName("resource"); //$NON-NLS-1$
			incomingLink.uri = b.getUri();
			b = r.getBindingByName("etag"); //$NON-NLS-1$
			// Quotes are stripped from the etag; a missing etag leaves revision null.
			incomingLink.revision = b == null ? null : b.getLiteral().getContent().replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
			b = r.getBindingByName("title"); //$NON-NLS-1$
			incomingLink.title = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
			b = r.getBindingByName("format"); //$NON-NLS-1$
			incomingLink.format = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
			// The link id is the resource's identifier when it can be described, otherwise its
			// last URI segment.
			String idr = incomingLink.uri.replaceAll(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
			incomingLink.info = pubResourceContext.getDescribeInfo(idr, true);
			incomingLink.id = incomingLink.info == null? idr : incomingLink.info.identifier;
			info.incoming.add(incomingLink);
		}			
	
		if (pubResourceContext.hasSnapshot()) {				
			// The second query extends the first text with the project and snapshot baseline
			// restrictions.
			queryBuilder.append(" and jazz:resourceContext=<");				 //$NON-NLS-1$
			queryBuilder.append(info.projectArea);
			queryBuilder.append(">"); //$NON-NLS-1$
			queryBuilder.append(" and inBaseline=<"); //$NON-NLS-1$
			queryBuilder.append(pubResourceContext.snapshotUrl);
			queryBuilder.append(">"); //$NON-NLS-1$
			queryResults = QueryServiceUtil.query(queryBuilder.toString(), properties, namespaces, pubResourceContext.getExecutionContext(), true);
			results = queryResults.getResults();
			for (Result r : results) {
				PubResourceContext.LinkInfo incomingLink = new PubResourceContext.LinkInfo();
				// set snapshot id
				incomingLink.snapshotId = pubResourceContext.snapshotId;
				Binding b = r.getBindingByName("resource"); //$NON-NLS-1$
				incomingLink.uri = b.getUri();
				b = r.getBindingByName("etag"); //$NON-NLS-1$
				incomingLink.revision = b == null ? null : b.getLiteral().getContent().replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$
				b = r.getBindingByName("title"); //$NON-NLS-1$
				incomingLink.title = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
				b = r.getBindingByName("format"); //$NON-NLS-1$
				incomingLink.format = b == null ? "" : b.getLiteral().getContent(); //$NON-NLS-1$
				// Baseline links take their id from the URI only and carry the snapshot id.
				incomingLink.id = incomingLink.uri.replaceFirst(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
				info.incoming.add(incomingLink);
			}
		}
	}
	
	/**
	 * Collect the outgoing links of the resource: links to described resources, relative links that could not be
	 * described, and external links.
	 * @param pubResourceContext
	 * @param srcDom
	 * @param describeInfo
	 * @throws Exception
	 */
	private static void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext, Document srcDom, PubResourceContext.DescribeInfo describeInfo) throws Exception {
		// Every element kind that can point to another resource.
		NodeList embedLinks = PublishServiceUtil.xPathQuery(srcDom, "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse");
		
		// the lists contains the id of the links and each of them contains a list of the all the nodes that references the link
		Map<String,Set<Element>> baseLinkUris = new HashMap<String, Set<Element>>();
		// Each map goes from a URL to the elements that reference it: described relative
		// references, not yet described relative references, and absolute URLs.
		Map<String,Set<Element>> links = new HashMap<String, Set<Element>>();
		Map<String,Set<Element>> externalLinkUris = new HashMap<String, Set<Element>>();

		for (int i = 0; i < embedLinks.getLength(); i++) {
			Element elt = (Element) embedLinks.item(i);
			NamedNodeMap attributes = elt.getAttributes();
			String urlValue = "";//$NON-NLS-1$
			// The first present attribute wins: srcId, href, src, rdf:resource, master, then ref.
			if (attributes.getNamedItem("srcId")!=null) {
				urlValue = attributes.getNamedItem("srcId").getNodeValue();
			} else if (attributes.getNamedItem("href")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("href").getNodeValue(); //$NON-NLS-1$
			} else if (attributes.getNamedItem("src")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("src").getNodeValue(); //$NON-NLS-1$
			} else if (attributes.getNamedItem("rdf:resource")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("rdf:resource").getNodeValue(); //$NON-NLS-1$
			} else if (attributes.getNamedItem("master")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("master").getNodeValue(); //$NON-NLS-1$
				// For master and ref, "id#key" keeps "id", and "#key" points into this document
				// and is skipped.
				int idx = urlValue.indexOf("#");
				if(idx==0)
					continue;
				
				if(idx>0){
					urlValue = urlValue.substring(0, idx);
				}
			} else if (attributes.getNamedItem("ref")!=null) { //$NON-NLS-1$
				urlValue = attributes.getNamedItem("ref").getNodeValue(); //$NON-NLS-1$
				int idx = urlValue.indexOf("#");
				if(idx==0)
					continue;
				
				if(idx>0){
					urlValue = urlValue.substring(0, idx);
				}
			}
			
			// Elements with no usable attribute are ignored.
			if (urlValue.compareTo("") != 0) {
				// A value without ":/" that starts with "rrc" is a relative reference; every other
				// value, including other relative ones, counts as external.
				if ((urlValue.indexOf(":/") == -1) && (urlValue.startsWith("rrc"))) {
					// Relative reference to a resource
					if (pubResourceContext.getDescribeInfo(urlValue) != null) {
						// already described
						Set<Element> eltSet = links.get(urlValue);
						// Elements pointing to the same URL share one set.
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						links.put(urlValue, eltSet);
					} else {
						// not described yet, keep it to describe later
						Set<Element> eltSet = baseLinkUris.get(urlValue);
						if (eltSet == null) {
							eltSet = new HashSet<Element>();
						}
						eltSet.add(elt);
						baseLinkUris.put(urlValue, eltSet);
				   }
				} else {
					// A fully qualified url is kept as an external link
					Set<Element> eltSet = externalLinkUris.get(urlValue);
					if (eltSet == null) {
						eltSet = new HashSet<Element>();							
					}
					eltSet.add(elt);
					externalLinkUris.put(urlValue, eltSet);
				}
			}
		}
		
		// Attempt to sort out where the resource relative references are actually resources in the fronting server
		// that we can describe and refer to by resource/id and those that are we just maintain them.
		for (Iterator iterator = pubResourceContext.describe(baseLinkUris.keySet()).keySet().iterator(); iterator.hasNext();) {
			// Ids that appear as keys of the describe result move from baseLinkUris to links.
			String id = (String) iterator.next();
			Set<Element> linkElements = baseLinkUris.get(id);
			links.put(id, linkElements);
			baseLinkUris.remove(id);
		}
		// Links whose resource could be described are treated like the links that were relative to the 
		// fronting service
		for (Map.Entry<String, Set<Element>> link : links.entrySet()) {
			// Each referencing element becomes its own outgoing link sharing the same describe
			// information; ids with no information add nothing.
			PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
			//Its possible nothing could be found for this id
			if(info!=null){
				for (Element le : link.getValue()) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					outgoingLink.info = info;		
					
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel = relNode.getTextContent();
					}
					
					// The title comes from the title attribute for base:link and from the text
					// content otherwise; frames and reuses get none, and an empty title leaves the
					// field unset.
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if(le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse")){
						title = "";
					}
					if(! "".equals(title)){
						outgoingLink.title = title;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}
		// The rest of the relative links could not be described, these need to be maintained						
		for(Map.Entry<String, Set<Element>> entry : baseLinkUris.entrySet()){
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel = relNode.getTextContent();
					}

					// Undescribed relative references point to the absolute resources URL, which
					// also serves as title when the element has none.
					outgoingLink.relation = Config.getInstance().getRDMFrontSideURL()+"/resources/" + entry.getKey();
								
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if(! "".equals(title)){
						outgoingLink.title = title;
					} else {
						outgoingLink.title = outgoingLink.relation;
					}
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}

		for(Map.Entry<String, Set<Element>> entry : externalLinkUris.entrySet()){
			Set<Element> linkElements = entry.getValue();
			if (linkElements != null) {
				for (Element le : linkElements) {
					PubResourceContext.LinkInfo outgoingLink = new PubResourceContext.LinkInfo();
					
					Node relNode = le.getAttributes().getNamedItem("rel");
					if(relNode != null){
						outgoingLink.rel = relNode.getTextContent();
					}

								
					String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
					if(! "".equals(title)){
						outgoingLink.title = title;
					}
					// External links keep the URL as relation; the id is the identifier when its
					// last segment can be described, otherwise the last segment itself.
					outgoingLink.relation = entry.getKey();	
					String idr = outgoingLink.relation.replaceAll(".*/", "");//$NON-NLS-1$ //$NON-NLS-2$
					outgoingLink.info = pubResourceContext.getDescribeInfo(idr, true);
					outgoingLink.id = outgoingLink.info == null? idr : outgoingLink.info.identifier;
					describeInfo.outgoing.add(outgoingLink);
				}
			}
		}
	}

	/**
	 * Generate aggregated {artifacts, modules}Content portion of the service document.
	 * @param pubResourceContext
	 * @param srcDom html representation of the resource of interest
	 * @param pubType source resource type
	 * @param xPathQuery xpath expression to find all aggregated linked 
	 * @return
	 * @throws Exception
	 */
	private static Document getAggregatedContent(  
			PubResourceContext pubResourceContext,
			Document srcDom,
			PubType pubType,
			String xPathQuery,
			boolean prependUnderscore) throws Exception {
		// Root element named after the child type, holding one resource document per match.
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		// Example: plural "actors" gives "aggregatedActorsContent".
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
		if (nodeList != null) {
			int nodeListLength = nodeList.getLength();
			for (int i=0; i<nodeListLength; i++) {
				Document childResourceDom = null;
				Node node = nodeList.item(i);
				// The id is the last segment of the matched attribute value.
				String resourceId = node.getNodeValue().replaceAll(".*/", "");
				// Children are loaded as non-primary without content generation, and srcDom is
				// passed along for the _USECASE lookups in getResource.
				childResourceDom = getResource( 
						pubResourceContext,
						resourceId,
						false, 
						srcDom, 
						prependUnderscore,
						false,
						false);
								
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
			}
			return dom;
		}
		
		return dom;
	}

	/**
	 * Get the aggregated resources list of information
	 * @param pubResourceContext
	 * @param pubType
	 * @param children
	 * @return
	 * @throws Exception
	 */
	private static Document getAggregatedContent(  
			PubResourceContext pubResourceContext,
			Document srcDom,
			PubType pubType,
			Collection<PubResourceContext.DescribeInfo> children,
			boolean prependUnderscore) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		// Same element naming as the XPath overload, e.g. "aggregatedActorsContent".
		String elementName = "aggregated" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1) + "Content";
		Element element = dom.createElement(elementName);
		dom.appendChild(element);
		for (PubResourceContext.DescribeInfo childInfo : children) {
			Document childResourceDom = null;
			// Each child is loaded by the id in its describe information.
			childResourceDom = getResource(
					pubResourceContext,
					childInfo.id,
					false, 
					srcDom, 
					prependUnderscore,
					false,
					false);
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
		}
		return dom;	
	}
	
	/**
	 * Performs the specified xPathQuery on the artifact and writes out the results of the
	 * from the query against the artifact in xml format.
	 * @param pubResourceContext
	 * @param xPathQuery
	 * @return XML representation of the results from the query against the artifact 
	 * @throws Exception
	 */
	private String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
		// Runs the XPath on the document already in the response and writes each match, serialized
		// without an XML declaration, one after another into a single string with no wrapper
		// element.
		String result = ""; //$NON-NLS-1$
		
		Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());
		
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       
        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        DOMSource domSource;
        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);

        for(int i = 0; i < nodeList.getLength(); i++){
            domSource = new DOMSource(nodeList.item(i));
            transformer.transform(domSource, streamResult);
        }

        result = stringWriter.toString();
		return result;
	}
	
	/**
	 * Reads the manifest at dir plus "/" plus JarFile.MANIFEST_NAME; a missing or unreadable file
	 * throws to the caller.
	 */
	private Manifest getManifest(String dir) throws FileNotFoundException, IOException{
		String manifestPath = dir + "/" + JarFile.MANIFEST_NAME;
		Manifest manifest = null;
		try {
			// check if there is a manifest
			manifest = new Manifest(new FileInputStream(manifestPath));
		}catch(Exception e){
			throw e;
		}
		return manifest;
	}
	
	/**
	 * Uploads the report templates and files listed in a manifest under the
	 * reporting/initialization configuration directory to template storage, then stores a
	 * templateLibrary JSON listing the reports. Each manifest entry names a file or directory
	 * through Location, with a Content-Type and Is-Report; report entries also get Label and
	 * Description (resolved by substituteTemplateMessage), a URL under the template library, and a
	 * parameters JSON stored as name + ".json". The HTML body is written in finally on every path.
	 */
	public void doInitialize(
			IInternalHttpServiceExecutionContext context) throws Exception {
		long startTime = System.currentTimeMillis();
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		ResponseBuilder builder = new ResponseBuilder();
		
		String requestURI = RequestUtils.getRequestURI(request);
		// Keeps the request URI up to and including the slash before "publish", e.g.
		// "/rm/publish/initialize" gives "/rm/".
		String repoURI = requestURI.substring(0, requestURI.indexOf("/publish" )+1);
		// Without "/publish", indexOf gives -1 and the substring is empty, so the migration
		// service name is looked for instead.
		if(repoURI.length() == 0){
			repoURI = requestURI.substring(0, requestURI.indexOf("/"+RRCConstants.Service.RRMMigration.getName())+1);

		}
		// Example: "/rm/" becomes "/rm/publish/templateLibrary/".
		repoURI = repoURI + "publish/templateLibrary/"; //$NON-NLS-1$
		try {
			IConfig config = context.getService(IConfig.class);
			File directory = config.getAppContextConfigFile("reporting/initialization"); //$NON-NLS-1$
			String resourcesPath = directory.getAbsolutePath();
			File dir = new File(resourcesPath);
			// A missing configuration directory ends with 500; the finally block still writes the
			// HTML body.
			if (!dir.exists()){
				builder.addToResponse(NLS.bind(PublishMessages.ResourcePathNotFound,  resourcesPath));
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			Manifest mf = getManifest(resourcesPath);
			Map<String, Attributes> mfEntries = mf.getEntries();
			JSONObject jsonLibrary = new JSONObject();
			JSONArray reports = new JSONArray();
			PublishRPEReports rpe = new PublishRPEReports(context);
		
			for (String name : mfEntries.keySet()) {
				Attributes attributes = mfEntries.get(name);
				String contentType = attributes.getValue(Attributes.Name.CONTENT_TYPE);
				String location = attributes.getValue("Location");
				// parseBoolean treats anything other than "true", ignoring case, as false,
				// including a missing value.
				boolean isReport = Boolean.parseBoolean(attributes.getValue("Is-Report"));
				JSONObject report;
				String url = null;
				String description = null;
				String label = null;
				report = new JSONObject();
				if(isReport){
					label = attributes.getValue("Label");
					label = substituteTemplateMessage(label);
					description = attributes.getValue("Description");
					description = substituteTemplateMessage(description);
					// Report names are URL-encoded, and the encoded name is also the upload slug
					// for the file and its parameters.
					name = UriUtil.encode(name);	
					url = repoURI + name;					
					url = url != null ? url.trim() : url;
					label = label != null ? label.trim() : label;
					description = description != null ? description.trim() : description;
					
					report.put("label", label);
					report.put("description", description);
					report.put("url", url);					
				}
					
				// Location is resolved against the configuration directory.
				File file = new File(resourcesPath, location);
				if(file.exists()){
					if(file.isFile()){
						// A failed upload is logged with the entry's attributes and the entry is
						// skipped, so the report is not listed.
						String response2 = postResource(context, file, contentType, name);
						if (response2 == null) {
							PublishService.logger.error("An error occurred while trying to upload the file " + name + "\nKey Set:\n" + attributes.keySet().toString() + "\nValues:\n" + attributes.values().toString());
							continue;
						}
						if (isReport){		
							// Merge into the templateLibrary.json the reports name and target url					
							reports.add(report);
							// Report parameters are only generated on supported operating systems
							if (PublishRPEReportsUtils.isOSSupported()) {
								try {
									// Parameters are generated only on supported operating
									// systems; a failure is logged and the report stays listed.
									String reportInfo = rpe.getParams(request, url, label, description, file.getAbsolutePath());
									postResource(context,reportInfo.toString().getBytes(CharSet.Utf8.name()), "application/json", name + ".json");									
								} catch (Exception e) {
									PublishService.logger.error(PublishMessages.RRDG_EngineConfigurationError, e);
									PublishService.logger.debug("Unable to retireve " + label + " template parameters");
								}	
							} else {
								PublishService.logger.error(PublishMessages.RRDG_UnsupportedOS);
							}
						}
					}else{
						// For a directory, each direct file is uploaded under its own name with
						// the entry's content type; subdirectories are not descended.
						for(File f : file.listFiles()){
							if(f.isFile())
								postResource(context, f, contentType, f.getName());
						}
					}
				}
			}
			
			jsonLibrary.put("reports", reports);
			// The library JSON is stored last, so it lists only reports whose file upload returned
			// a non-null id.
			postResource(context,jsonLibrary.toString().getBytes(CharSet.Utf8.name()), "application/json", "templateLibrary");

			builder.addToResponse(NLS.bind(PublishMessages.InitializationCompletedSuccessfully, ""));
			// 201 after the library was stored.
			response.setStatusCode(HttpStatus.SC_CREATED);
		} finally {
			// Written in finally, so early returns and exceptions still produce the HTML body and
			// the timing log.
			PublishServiceUtil.writeResponse(response, builder.closeResponse());
			PublishService.logger.debug("Initialization finished on " + (System.currentTimeMillis()-startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Stores bytes in the template namespace under slug, replacing any existing resource: a HEAD
	 * request checks for it and a 200 leads to a delete before the POST. Returns the last segment
	 * of the new resource's Location header, or null when there is none; when no response comes
	 * back at all, 500 is also set on the context's response.
	 */
	public static String postResource(IInternalHttpServiceExecutionContext context, byte[] resourceFileContents, String contentType, String slug)
			throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = null;

		// We will first check to see if this is an update
		String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace() + "/" + slug;
		response = httpClient.headResource(url, context.getRequest());
		try {
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				// The HEAD response is released before the delete reuses the variable.
				httpClient.finalizeResponse(response);
				// The above returns a 200 - in which case the resource already exists
				// - so we will delete it then recreate it.
				response = httpClient.deleteResource(url, "*", context.getRequest());
			}
		} finally {
			// Releases whichever response is current, the HEAD or the delete.
			httpClient.finalizeResponse(response);
		}

		// The POST goes to the namespace itself with the slug as a separate argument.
		response = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace(), resourceFileContents,
				resourceFileContents.length, contentType, slug, context.getRequest());
		try {
			if (response == null) {
				RestService.setError(context.getResponse(), 500, "Could not create resource");
				return null;
			}

			Header header = response.getFirstHeader("Location");
			if (header == null) {
				return null;
			}

			// The returned id is everything after the last '/' of the Location value.
			return header.getValue().substring(header.getValue().lastIndexOf("/") + 1);
		} finally {
			httpClient.finalizeResponse(response);
		}
	}

	private String postResource(IInternalHttpServiceExecutionContext context, File resourceFile, String contentType, String slug) throws Exception {
		// The whole file is read into memory before upload.
		byte[] content = StreamUtil.toBytes(new FileInputStream(resourceFile));
		return postResource(context, content, contentType, slug);
	}


	/**
	 * Streams a stored template-location resource, named by the last segment of the request URI,
	 * into the response. A missing response gives 404; otherwise the response is copied and
	 * released.
	 */
	protected void doGetResourceInternal(IInternalHttpServiceExecutionContext context, String uri) throws UnsupportedEncodingException, Exception {

		String uriStr = RequestUtils.getRequestURI(context.getRequest());
		PublishService.logger.debug(context.getRequest().getRequestLine().getMethod() + ": " + uriStr);

		String uriFragment = uriStr.substring(uriStr.lastIndexOf("/") + 1);
		// Built the same way postResource addresses stored templates, so initialize uploads and
		// this download meet.
		String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace() + "/" + uriFragment;

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = httpClient.getResource(url, context.getRequest());
		if (response == null) {
			context.getResponse().setStatusCode(404);
			return;
		}
		try {
			// The stored response is copied into the caller's response and always released.
			HttpClientUtil.setResponse(context.getResponse(), response, uriStr);
		} finally {
			httpClient.finalizeResponse(response);
		}
	}

	/**
	 * Prints one artifact: builds a report description for the printArtifact template, runs it
	 * synchronously in a new command context posted to the report endpoint, fetches the result and
	 * returns it as an attachment. includeAttributes and includeComments count only by their
	 * presence, and the format defaults to PDF.
	 */
	protected void doGetPrintReport(PubResourceContext pubResourceContext) throws Exception {
		HttpRequest request = pubResourceContext.getExecutionContext().getRequest();
		HttpResponse response = pubResourceContext.getExecutionContext().getResponse();
		URLDisector requestURL = new URLDisector(request);
		// Only presence matters; the keys are looked up in lowercase.
		boolean includeAttributes = requestURL.keyValuePairs.containsKey("includeAttributes".toLowerCase());
		boolean includeComments = requestURL.keyValuePairs.containsKey("includeComments".toLowerCase());

		String uriStr = RequestUtils.getRequestURI(request);
		PublishService.logger.debug(request.getRequestLine().getMethod() + ": " + uriStr);

		// The last segment with its query cut, e.g. "/rm/publish/print/collection?resourceURI=5"
		// gives "collection".
		String uriFragment = uriStr.substring(uriStr.lastIndexOf("/") + 1);
		if (uriFragment.contains("?"))
			uriFragment = uriFragment.substring(0, uriFragment.indexOf("?"));

		// Base for both the template URL and the report endpoint.
		String serverURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getNamespace() + '/';

		String artifactURI = requestURL.getFirstValue("resourceURI");
		String format = requestURL.getFirstValue("format");
		OutputFormat outputFormat = null;
		if (format != null && !format.equals("")) {
			outputFormat = OutputFormat.getOutputFormat(format);
		} else {
			outputFormat = OutputFormat.PDF;
		}
		String reportName = "";
		// Default output name: fragment plus artifact id, e.g. "collection5".
		reportName = uriFragment + artifactURI;

		JSONObject reportInfo = new JSONObject();

		reportInfo.put("appendDate", "true");
		reportInfo.put("output", outputFormat.getRPEFormatName());
		reportInfo.put("artifacts", artifactURI);

		// Parameters passed to the template: showComments, showAttributes, LegacyPDFDriver,
		// _collectionURI for collections, and _serverURL.
		JSONArray parameters = new JSONArray();
		JSONObject param = new JSONObject();
		param.put("name", "showComments");
		param.put("value", includeComments);
		parameters.add(param);
		param = new JSONObject();
		param.put("name", "showAttributes");
		param.put("value", includeAttributes);
		parameters.add(param);
		reportInfo.put("numberedHeaders", false);
		param = new JSONObject();
		param.put("name", "LegacyPDFDriver");
		param.put("value", pubResourceContext.getExecutionContext().getService(IConfig.class).useOldPDFEngineOnPrint());
		parameters.add(param);
		// Only a "collection" fragment, ignoring case, adds the collection parameter.
		if (uriFragment.equalsIgnoreCase("collection")) {
			param = new JSONObject();
			param.put("name", "_collectionURI");
			param.put("value", artifactURI);
			parameters.add(param);
		}
		param = new JSONObject();
		param.put("name", "_serverURL");
		param.put("value", Config.getInstance().getRDMFrontSideURL());
		parameters.add(param);
		reportInfo.put("params", parameters);

		reportInfo.put("outputName", reportName);
		// Every print uses the printArtifact template from the template library.
		reportInfo.put("url", serverURL + "templateLibrary/printArtifact");

		PublishService.logger.debug("Print report request: \n" + reportInfo.toString());
		
		byte[] postData = reportInfo.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		
		IInternalExecutionService executionService = pubResourceContext.getExecutionContext().getService(IInternalExecutionService.class);
		String correlationId = executionService.getCorrelationIdFromRequest(request);
		
		// Pass all the headers except Request-URI into the context...
		Map<String, String> headers = new HashMap<String, String>();
		
		// Every incoming header except Request-URI is passed into the command context.
		for (Header header : request.getAllHeaders()) {
			if (!"Request-URI".equals(header.getName()))
				headers.put(header.getName(), header.getValue());
		}
		
		// Print reports are marked high priority.
		headers.put("Report-Priority", "1");
		
		OAuthAccessToken at = executionService.getAccessTokenFromRequest(request);
		// The command context carries the caller's access token and correlation id, and posts the
		// JSON to the report endpoint.
		IInternalHttpServiceExecutionContext context = executionService.createCommandContextForPost(at, null, serverURL + "report", postData, "application/json", headers, correlationId);
		ReportPostRequest command = getGenerateReportCommand(context, reportInfo);
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		// Runs synchronously, so the result URI is known once this returns.
		commandRunner.runCommand(command);
		
		
		String uri = command.getResultUri();
		PublishService.logger.debug("Report printArtifact result: " + uri);
		// Without a result URI, the command's status message becomes the body.
		if (uri == null){
			PublishService.logger.error(NLS.bind(PublishMessages.Print_UnableToPrint, uriFragment, command.getStatus()));
			HttpClientUtil.setBodyResponse(response, command.getStatusMsg());
			return;
		}
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// The generated document is fetched with the command context's request.
		HttpResponse jsonRes = httpClient.getResource(uri, context.getRequest());
		// A null response from getResource is answered with 404 before jsonRes is used.
		if (jsonRes == null) {
			PublishService.logger.error(NLS.bind(PublishMessages.Print_UnableToPrint, uriFragment, command.getStatusMsg()));
			PublishService.logger.debug("Request: " + reportInfo.toString());
			HttpClientUtil.setBodyResponse(response, command.getStatusMsg());
			response.setStatusCode(404);
			return;
		}
		try {
		// A non-200 result is copied through unchanged.
		if(jsonRes.getStatusLine().getStatusCode() != 200){
			PublishService.logger.error(NLS.bind(PublishMessages.Print_UnableToPrint, uriFragment, command.getStatusMsg()));
			HttpClientUtil.setResponse(response, jsonRes, uriStr);
			return;
		}

		
		// name the report after the artifact's identifier and title when both are known
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(artifactURI, true);
		// The name becomes "identifier- title" when both are non-empty, e.g. "42- Spec" plus the
		// format's file extension.
		if (describeInfo != null) {
			if (!describeInfo.title.equals("") && !describeInfo.identifier.equals(""))
				reportName = describeInfo.identifier + "- " + describeInfo.title;

		}
		// The file name is the artifact's identifier and title, or else uriFragment followed by
		// the raw artifactURI, plus the format's extension; line breaks and quotes are removed
		// before it is placed between quotes.
		jsonRes.addHeader("Content-Disposition", "attachment; filename=\"" + (reportName + outputFormat.getFileExtension()).replaceAll("[\\r\\n\"]", "") + "\"");
		
		// copy the results to the return request
		HttpClientUtil.setResponse(response, jsonRes, uriStr);
		} finally {
			// The result response is released even when copying fails.
			httpClient.finalizeResponse(jsonRes);
		}
	}

	/**
	 * Builds a resource element holding the review document with an added identifier, the review's
	 * describe RDF, its results, and comments on the review and on each reviewed artifact. Returns
	 * null when the review cannot be loaded and stops early with what it has when the describe or
	 * results document is missing.
	 */
	private Document getReview(PubResourceContext pubResourceContext, String reviewURI) throws Exception {

		// create the resource element
		Document resourceDoc = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDoc.createElement("resource");
		resourceDoc.appendChild(resourceElement);
		
		// get the review and copy its id into an rrm:identifier element
		StringBuffer reviewURLStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		reviewURLStringBuffer.append("/reviews/");
		reviewURLStringBuffer.append(reviewURI);
		
		Document reviewDoc = pubResourceContext.getResourceDocument(reviewURLStringBuffer.toString());
		if (reviewDoc == null)
			return null;

		Element docElement;
		// The identifier is added inside the rrmReview:Review child of the review document.
		docElement = PublishServiceUtil.getChildElementByTagName(reviewDoc.getFirstChild(), "rrmReview:Review", 0);
		Element identifierElement = PublishServiceUtil.createElement(reviewDoc, docElement, null, "rrm:identifier");

		identifierElement.setTextContent(reviewURI);

		// now just append the document
		PublishServiceUtil.appendNode(resourceElement, reviewDoc);

		// describe query for the review
		StringBuffer sb = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		// The describe query asks for the review's own properties.
		sb.append("/query?describe=");
		sb.append(Config.getInstance().getRDMFrontSideURL());
		sb.append("/reviews/");
		sb.append(reviewURI);

		Document rdfDoc = pubResourceContext.getResourceDocument(sb.toString());
		if (rdfDoc == null)
			return resourceDoc;

		// import the nodes...
		PublishServiceUtil.importNodes(rdfDoc, resourceElement);

		// get the resourceContext - sent as the owning context of the results request
		NodeList resourceContextNode = PublishServiceUtil.xPathQuery(rdfDoc,
				"/rdf:RDF/rdf:Description/*[local-name()='resourceContext']/@rdf:resource");
		// The project context from the describe result is sent as the owning context of the
		// results request; without it, results and comments are not added.
		if (resourceContextNode != null && resourceContextNode.getLength() > 0) {

			String resourceContext = resourceContextNode.item(0).getNodeValue();
			BasicHeader basicHeader = new BasicHeader("net.galbenia.jfs.owning-context", resourceContext);

			sb = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			sb.append("/reviews/");
			sb.append(reviewURI);
			sb.append("/results");

			rdfDoc = pubResourceContext.getResourceDocument(sb.toString(), Collections.singletonList((Header) basicHeader));
			if (rdfDoc == null)
				return resourceDoc;

			// import the nodes...
			PublishServiceUtil.importNodes(rdfDoc, resourceElement);
			
			// comments...
			Element commentsElement = PublishServiceUtil.createElement(resourceDoc, resourceElement, null, "comments");
			String commentsPrefix = Config.getInstance().getRDMFrontSideURL()
					+ "/publish/comments?resourceURI=";

			// the review itself may or may not have comments
			Document commentDoc = pubResourceContext.getResourceDocument(commentsPrefix + reviewURI);
			if (commentDoc  != null) 
				PublishServiceUtil.importNodes(commentDoc, commentsElement);
			
			// get any artifact comments too...
			NodeList artifactReviewIds = PublishServiceUtil.xPathQuery(reviewDoc, "//rrmReview:artifactId");
			for (int i = 0; i < artifactReviewIds.getLength(); i++) {
				Node artifactElement = artifactReviewIds.item(i);
				String artifactText = artifactElement.getTextContent();
				// Artifact ids are the last path segment with any query cut, e.g.
				// ".../resources/8?rev=2" gives "8".
				if (artifactText.lastIndexOf('?') != -1 ){
					artifactText = artifactText.substring(artifactText.lastIndexOf('/') + 1, artifactText.lastIndexOf('?'));
				} else {
					artifactText = artifactText.substring(artifactText.lastIndexOf('/') + 1);
				}
				commentDoc = pubResourceContext.getResourceDocument(commentsPrefix + artifactText);
				if (commentDoc != null)
					PublishServiceUtil.importNodes(commentDoc, commentsElement);
			}
		}

		return resourceDoc;
	}

	// /rrs/publish/{artifact-type}/*?resourceURI={resourceURI}

	private static final String getRequestServiceName(HttpRequest request) {
		String serviceName = request.getRequestLine().getUri();
		serviceName = serviceName.replaceFirst("\\/\\*", "");
		serviceName = serviceName.replaceFirst("\\?.*", "");
		serviceName = serviceName.replaceFirst(".*/", "");
		return (serviceName);
	}

	/**
	 * Checks that an artifact's type fits the service it was requested through: under "resources"
	 * any type fits, otherwise the type's plural must equal the service name, ignoring case. An
	 * unknown type is logged and gives false.
	 */
	private static final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String pubType) {
		boolean status = true;
		String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();
		if (serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0) {
			// If this is a specific resource service - ensure the url is
			// consistent!
			try {
				PubType pt = PubType.valueOf(pubType.toUpperCase());
				// Example: service "text" with type "uisketch" gives false, so getResource returns
				// null for it.
				if (serviceName.compareTo(pt.plural.toUpperCase()) != 0)
					status = false;
			} catch (Exception e) {
				PublishService.logger.error(e.getMessage(), e);
				return false;
			}
		}
		return status;
	}

	/**
	 * Shorthand that never forces loading, so the type check applies to primary artifacts.
	 */
	public static Document getResource(PubResourceContext pubResourceContext, String resourceURI, boolean includeAttachments, Document filterDoc, boolean includeDescribe, 
			boolean getAllVersions, boolean includeArtifactCollections) throws Exception {
		return getResource(pubResourceContext, resourceURI, includeAttachments, filterDoc, includeDescribe, getAllVersions, includeArtifactCollections, false);
	}

	/**
	 * Get the resource for publish service
	 * 
	 * @param resourceId
	 *            resource id
	 * @param generateContent
	 *            whether to generate the aggregated content
	 * @param prependUnderscore
	 *            whether to prepend underscore to the pub type name
	 * @param primaryArtifact
	 *            whether this is the primary artifact
	 * @param useHarvester
	 *            whether this method should use harvester cache
	 * @return Document
	 */
	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore,
			boolean primaryArtifact, boolean useHarvester, boolean forceLoad) throws Exception {
		// artifactDOM holds the artifact's own document, resourceDOM the wrapper returned;
		// allLinkTypesDOM is never assigned and is passed as null to the actor aggregation.
		Document artifactDOM = null, resourceDOM = null, allLinkTypesDOM = null;
		String artifactRevision = "";

		PublishService.logger.debug(new StringBuilder("Retrieve ").append(resourceId).toString()); //$NON-NLS-1$
		// Returns null when the resource cannot be described.
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null)
			return resourceDOM;
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType(rdfFormat, describeInfo.objectTypeRole, pubResourceContext);

		PublishService.logger.debug(new StringBuilder("Primary artifact : ").append(primaryArtifact ? "yes" : "no").toString()); //$NON-NLS-1$
		// Primary artifacts requested through the wrong typed service are dropped with null unless
		// forceLoad is set.
		if (!forceLoad && primaryArtifact && !isArtifactTypeValid(pubResourceContext, artifactType))
			return resourceDOM;

		// prependUnderscore selects the underscored type variant, e.g. "USECASE" becomes
		// "_USECASE".
		String pubTypeName = new StringBuilder(String.valueOf(prependUnderscore ? "_" : "")).append(
				artifactType.toUpperCase()).toString();
		PubType pubType = null;
		try {
			// "_TEXT" maps to _USECASE; names unknown to PubType leave pubType null.
			if (pubTypeName.equals("_TEXT")) {
				// underscored text artifacts are handled as underscored use cases
				pubType = PubType._USECASE;
			} else {
				pubType = PubType.valueOf(pubTypeName);
			}
		} catch (IllegalArgumentException e) {
		} // do nothing

		artifactDOM = null;

		// The harvester may still be loading; while it reports the id as scheduled, the loop
		// sleeps 250 ms up to 10 times (about 2.5 s) before pulling again.
		if (useHarvester) {
			ResourcesHarvester harvester = ResourcesHarvester.getInstance();

			artifactDOM = harvester.pullResource(resourceId);
			int w = 0;
			if (artifactDOM == null) {
				do {
					if (harvester.isScheduled(resourceId)) {
						Thread.sleep(250);
					} else {
						break;
					}
				} while (++w <= 9);
			}
			// A second pull happens only if the loop waited at least once.
			if (w > 0)
				artifactDOM = harvester.pullResource(resourceId);

		}

		if (artifactDOM == null) {
			if (useHarvester)
				PublishService.logger.warn("Resource not available from harvester");
			// Anything the harvester could not supply is loaded directly from its describe URI.
			artifactDOM = pubResourceContext.getResourceDocument(describeInfo.uri);
		}

		if (artifactDOM != null) {
			artifactRevision = describeInfo.eTag;

			// Process diagrams get links for their call activities before links are collected.
			if (artifactType.equals("definitions")) {
				LegacyPublishService.addProcessLinks(artifactDOM);
			}

			// Links are collected in links-only ETL mode or whenever no-links mode is off.
			if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
				getResourceOutgoingBaseLinks(pubResourceContext, artifactDOM, describeInfo);
			}

			// Diagram renderings and embedded rich text are added outside ETL mode only.
			if (pubResourceContext.isNonEtlMode()) {
				// For sketch diagram, we want to enrich the diagrams in term of
				// image rendering
				enrichArtifact(pubResourceContext, artifactDOM);
			}

			// If this resource is UISketch, we want to generate its resource
			// content.
			if (generateContent && artifactType.equals("uisketch")) {
				// UI sketches with content generation are rebuilt with masters and reused parts
				// expanded.
				artifactDOM = buildUIResource(pubResourceContext, resourceId);
			}
		}
		// Incoming links and link-service links are gathered only for the primary artifact.
		if (primaryArtifact) {
			if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
				getResourceIncomingBaseLinks(pubResourceContext, resourceId);
				getLinkServiceLinks(pubResourceContext, resourceId);
			}
		}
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

		// The artifact's document goes under the resource element.
		PublishServiceUtil.appendNode(resourceElement, artifactDOM);

		// The resource element is returned as is in ETL mode, or when content generation is off or
		// the type is unknown, except that _USECASE always continues.
		if (!pubResourceContext.isNonEtlMode() || (!generateContent || pubType == null) && pubType != PubType._USECASE)
			return resourceDOM;
		// Types without a child type have no aggregated content.
		if (pubType.childPubType == null)
			return resourceDOM;

		// A use case aggregates the actors it links to, using the describe information of each
		// outgoing link whose format is the actor format.
		if (pubType == PubType.USECASE) {
			List<PubResourceContext.DescribeInfo> actorInfos = new ArrayList<PubResourceContext.DescribeInfo>();
			for (PubResourceContext.LinkInfo linkInfo : describeInfo.outgoing) {
				if (PubType.ACTOR.format.equals(linkInfo.getFormat()))
					if (linkInfo.info != null)
						actorInfos.add(linkInfo.info);
			}
			if (!actorInfos.isEmpty())
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(
						pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
			return resourceDOM;
		}

		// An underscored use case takes its actors from the usecaseLinks written into the parent
		// context's document, matching this resource id.
		if (pubType == PubType._USECASE) {
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, srcDom,
					pubType.childPubType, "//usecaseLinks[@href='" + resourceId + "']/actorLink/@href", false));
			return resourceDOM;
		}

		// Only use case contexts go on to the actor extraction below.
		if (pubType != PubType.USECASECONTEXT)
			return resourceDOM;

		Document useCaseContentDocument = PublishServiceUtil.getContentFromDocSrc(artifactDOM, "");

		// The block below adds new nodes of info relating to actors to the
		// artifact DOM: actor names and links to them along with associated
		// usecases in new nodes we'll call usecaseLinks.
		NodeList useCaseNodeList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//usecaseref");
		// Each usecaseref in the context's content is examined in turn.
		int useCaseNodeListLength = useCaseNodeList.getLength();
		for (int i = 0; i < useCaseNodeListLength; i++) {
			Node useCase = useCaseNodeList.item(i);

			if (useCase.getNodeType() == Node.TEXT_NODE) {
				continue;
			}

			// We need to determine how many links this usecase has
			NodeList useCaseNodeLinksList = PublishServiceUtil.xPathQuery(useCase, "link");

			Element usecaseLinksElement = null;
			Element usecaseAssociatedActor = null;

			// If the usecaseref tag does not hold a link subtag, then it's
			// an associated actor, otherwise it's a zoom usecase
			if (useCaseNodeLinksList.getLength() > 0) {
				// One usecaseLinks element per link, each appended to the artifact document's
				// first child; only the last one receives actor links.
				for (int links = 0; links < useCaseNodeLinksList.getLength(); links++) {
					String useCaseHREF = "";
					if (useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href") != null) {
						useCaseHREF = useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href").getNodeValue();
					}

					usecaseLinksElement = artifactDOM.createElement("usecaseLinks");
					usecaseLinksElement.setAttribute("href", useCaseHREF);
					artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
				}
			} else {
				// A usecaseref without links gets an associatedActors element, which is not
				// attached to the document.
				usecaseAssociatedActor = artifactDOM.createElement("associatedActors");
			}
			// End of determining the inclusion of links

			String useCaseRef = useCase.getAttributes().getNamedItem("base:id").getNodeValue();
			// Associations with an end equal to this use case; their other ends name actors.
			NodeList ends = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//association[end='" + useCaseRef + "']/child::node()");

			Node actorEnd = null;

			if (ends != null && ends.getLength() > 0) {
				int endsLength = ends.getLength();
				for (int j = 0; j < endsLength; j++) {
					Node currentEnd = ends.item(j);

					PubUtils.getInstance().parseNodeToString(currentEnd.getParentNode());

					// Text nodes and the use case's own end are skipped.
					if (currentEnd.getNodeType() == Node.TEXT_NODE || currentEnd.getTextContent().compareTo(useCaseRef) == 0) {
						continue;
					}
					actorEnd = currentEnd;

					// The actor reference is found by id; its base:name becomes the link title.
					NodeList actorHrefList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//actorref[@id='" + actorEnd.getTextContent() + "']");
					Node actorHref = actorHrefList.item(0);
					Node actorName = null;

					actorName = actorHref != null ? actorHref.getAttributes().getNamedItem("base:name") : null;

					String actorNameValue = "";

					if (actorName != null) {
						actorNameValue = actorName.getTextContent();
					}

					if (actorHref != null) {

						Element actorLinkElement = artifactDOM.createElement("actorLink");
						actorLinkElement.setAttribute("title", actorNameValue);
						actorLinkElement.setAttribute("href", actorHref.getNodeValue());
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

		// Use cases of the context are aggregated, with underscores so they become _USECASE and
		// read actors from the usecaseLinks above.
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument,
				pubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + (pubType.childPubType).singular.toLowerCase() + "']/@href", true));

		// The next child level, actors, is aggregated the same way.
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument,
				(pubType.childPubType).childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + (pubType.childPubType).childPubType.singular.toLowerCase() + "']/@href", true));

		return resourceDOM;
	}

	/**
	 * Scan document and enrich its rich text elements: diagrams and stories
	 * get their rendering, embedded rich text gets its content.
	 * 
	 * @param pubResourceContext
	 * @param srcDom
	 */
	private static void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) throws Exception {
		// Scan the rich text elements
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']");
		// Every element in the rich text namespace is visited; diagrams and stories get a
		// rendering, embedded rich text gets its content.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) {
				enrichArtifactDiagram(pubResourceContext, node);
			} else if (node.getNodeName().equals("rte:richtext")) {
				enrichArtifactRichText(pubResourceContext, node);
			}
		}
	}

	/**
	 * Enrich a diagram node with its image rendering, or point it to the
	 * resource URI when the resource can't be described.
	 * 
	 * @param context
	 * @param node
	 */
	public static void enrichArtifactDiagram(PubResourceContext context, Node node) throws Exception {
		// The src attribute holds the id of the embedded diagram.
		Element element = (Element) node;
		String id = PublishServiceUtil.getNodeAttributeValue(node, "src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(id).toString();
		PubResourceContext.DescribeInfo info = context.getDescribeInfo(id, true);
		// A describable diagram gets a rendering attribute; otherwise src and title become the
		// absolute resource URL.
		if (info != null) {
			String renderImg = context.generateImageRendering(info);
			((Element) node).setAttribute("rendering", renderImg);
		} else {
			element.setAttribute("src", resourceUri);
			element.setAttribute("title", resourceUri);
		}
	}

	/**
	 * Append the enriched content to <rte:richtext>
	 * 
	 * @param destNode
	 */
	private static void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) throws Exception {
		Document document = null;

		Element element = (Element) destNode;
		// src holds the id of the embedded rich text resource.
		String resourceId = element.getAttribute("src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(resourceId).toString();

		PublishService.logger.debug(new StringBuilder("Enrich artifact ").append(resourceId).toString()); //$NON-NLS-1$

		PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		// src becomes absolute while the original id is kept in srcId, which
		// getResourceOutgoingBaseLinks reads before href and src.
		element.setAttribute("src", resourceUri);
		element.setAttribute("srcId", resourceId);

		// Undescribable resources get the absolute URL as title and no content.
		if (info != null) {
			document = pubResourceContext.getResourceDocument(resourceUri);
			element.setAttribute("title", info.title);

			// The embedded document is enriched first, so nested diagrams and rich text are
			// expanded inside it before copying.
			if (document != null && document.getFirstChild() != null) {
				// Enrich the source DOM
				enrichArtifact(pubResourceContext, document);

				// Only the first-level children of details, richTextBody or body are copied into
				// the rte:richtext element.
				NodeList srcNodeList = PublishServiceUtil.xPathQuery(document,
						// Look for the first level children of the details,
						// richTextBody or body element
						"(/*/*[local-name()='details']/*) | /*/*[local-name()='richTextBody']/* | /*/*[local-name()='body']/*");

				for (int i = 0; i < srcNodeList.getLength(); i++) {
					Node srcNode = srcNodeList.item(i);
					PublishServiceUtil.appendNode(destNode, srcNode);
				}
			}
		} else {
			element.setAttribute("title", resourceUri);
		}
	}

	/**
	 * Mapping from rdf format to rendition resource type
	 * 
	 * @param format
	 * @return ETL resource type
	 */
	private static final String getArtifactType(String format, String objectTypeRole, PubResourceContext pubResourceContext) {
		// Maps a resource format to the type name used in publish output and in PubType lookups;
		// unmatched formats are "text".
		String artifactType = "";

		// Use case diagrams are matched case-sensitively; every other format ignoring case.
		if (format.equals("UseCaseDiagram")) {
			artifactType = "usecasecontext";
		} else if (format.equalsIgnoreCase(PubType.UIPART.format)) {
			artifactType = "uipart";
		} else if (format.equalsIgnoreCase(PubType.UISKETCH.format)) {
			artifactType = "uisketch";
		} else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format)) {
			artifactType = "screenflow";
		} else if (format.equalsIgnoreCase(PubType.STORYBOARD.format)) {
			artifactType = "storyboard";
		} else if (format.equalsIgnoreCase(PubType.TEXT.format)) {
			// Text with the glossary-term role is a "term" only when requested through the terms
			// service, otherwise "text".
			if ((new StringBuilder(String.valueOf(RRMType.TypesNS)).append("ObjectTypeRoles#GlossaryTerm").toString()).equals(objectTypeRole)) {
				String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();
				if (PubType.TERM.plural.toUpperCase().equals(serviceName)) {
					artifactType = "term";
				} else {
					artifactType = "text";
				}
			} else {
				artifactType = "text";
			}
		} else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format) || format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format)) {
			artifactType = "definitions";
		} else if (format.equalsIgnoreCase(PubType.COLLECTION.format)) {
			artifactType = "collection";
		} else if (format.equalsIgnoreCase(PubType.WRAPPER.format)) {
			artifactType = "wrapper";
		} else {
			// Fallback for any other format.
			artifactType = "text";
		}

		PublishService.logger.debug(new StringBuilder("Artifact format : ").append(format).toString()); //$NON-NLS-1$
		PublishService.logger.debug(new StringBuilder("         type   : ").append(artifactType).toString()); //$NON-NLS-1$

		return artifactType;
	}

	/**
	 * Builds a ds:dataSource of ds:project elements, each listing the project's link types.
	 * Without paging every project, optionally filtered by projectURIs, is included; with paging
	 * only the project named by projectID, or the first sorted id when none is given, is included,
	 * plus a rel="next" link to the following id. Returns an empty data source when project areas
	 * cannot be read.
	 */
	private final Document buildLinkTypes(PubResourceContext pubResourceContext, String[] projectURIs, boolean pagingEnabled, String projectID) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		// Namespaces are declared as plain attributes on the root.
		Element dataSourceElement = dom.createElement("ds:dataSource");
		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
		dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");
		dom.appendChild(dataSourceElement);

		// Get all of the project areas managed by JFS
		StringBuffer stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		stringBuffer.append("/");
		stringBuffer.append(RRCConstants.Service.ProcessProxy.getName());
		stringBuffer.append("?uri=");
		stringBuffer.append(Config.getInstance().getJFSProjectAreasUrl());

		// Project areas are read through the process proxy service.
		Document projectAreasDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
		if (projectAreasDOM == null) {
			return dom;
		}

		// Get all of the url child under each project-area element
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(projectAreasDOM, "/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']");
		if (_entryNodeList == null || _entryNodeList.getLength() == 0) {
			return dom;
		}

		// Filtering is on only for a non-empty projectURIs array.
		boolean projectFilteringOn = projectURIs != null && projectURIs.length > 0;

		HashMap<String, String> projectIDs = new HashMap<String, String>();

		// The label lets filtered projects skip to the next entry.
		LOOP_PRJ: for (int i = 0; i < _entryNodeList.getLength(); i++) {
			Element _entryElement = (Element) _entryNodeList.item(i);
			// The text is the project area URL, ending with the project id
			String url = _entryElement.getTextContent().trim();

			// if there are projectURIs specified, we are filtering
			if (projectFilteringOn) {
				// A project is kept when its URL contains one of the given ids.
				if (!projectIdSpecified(projectURIs, url)) {
					continue LOOP_PRJ;
				}
			}
			// This will be DW style project id, just append it after the
			// project area item prefix
			String lastSegment = url.substring(url.lastIndexOf("/") + 1);
			// Keep track for future pages
			projectIDs.put(lastSegment, url);

			// Without paging each project's element is built right away.
			if (pagingEnabled == false) {
				Element prj = dom.createElement("ds:project");

				Element prjUrl = dom.createElement("rrm:about");
				// Create the DW style URL for project-area using the id
				String projectUrlDWStyle = new StringBuilder(String.valueOf(Config.getInstance().getJFSServerURL())).append("/resource/itemOid/com.ibm.team.process.ProjectArea/").append(lastSegment)
						.toString();
				prjUrl.setTextContent(projectUrlDWStyle);
				prj.appendChild(prjUrl);

				// Link types are copied from the project's type system document.
				addLinkTypesToPrjElement(pubResourceContext, dom, prj, url);

				dataSourceElement.appendChild(prj);
			}
		}

		// With paging nothing has been added yet; the page is chosen below.
		if (pagingEnabled == false) {
			// Done with everything, return the DOM created by this method
			return dom;
		}

		// Calculate the paging href
		ArrayList<String> ids = new ArrayList<String>((Collection<? extends String>) projectIDs.keySet());
		// Sorted ids give a stable page order across requests.
		Collections.sort(ids);
		String nextProject = null;

		// Example with ids [a, b]: no typesPrj selects a and links to b; typesPrj=b selects b with
		// no next link.
		if (projectID == null || "".equals(projectID.trim())) {
			// No project is matched by the filter
			if (ids.isEmpty()) {
				return dom;
			}

			// the next req has no project-id, so we need to add all the types
			// for the first prj
			projectID = ids.get(0);
			// A single project gives no next link.
			if (ids.size() > 1) {
				nextProject = ids.get(1);
			}

		} else { // Find the url with matching project id
			for (int i = 0; i < ids.size(); i++) {
				// An unknown or last projectID leaves nextProject null.
				if (projectID.equals(ids.get(i)) && i < ids.size() - 1) {
					// This is the index of next project's id
					nextProject = ids.get(i + 1);
					break;
				}
			}
		}

		// The link carries the next id in the typesPrj parameter.
		if (nextProject != null) {
			// There was a next project in list. That means there are more
			// project areas to process by next request
			String nextPageUrl = PublishServiceUtil.getNextPageUrlByID(pubResourceContext.getExecutionContext().getRequest(), "typesPrj", nextProject);
			dataSourceElement.setAttribute("href", nextPageUrl);
			dataSourceElement.setAttribute("rel", "next");
		}

		// Add the link types of the current project
		Element prj = dom.createElement("ds:project");
		Element prjUrl = dom.createElement("rrm:about");
		// An unknown projectID adds no project element.
		String projectUrlRRCStyle = projectIDs.get(projectID);
		if (projectUrlRRCStyle != null) {
			String projectUrlDWStyle = new StringBuilder(String.valueOf(Config.getInstance().getJFSServerURL())).append("/resource/itemOid/com.ibm.team.process.ProjectArea/")
					.append(projectUrlRRCStyle.substring(projectUrlRRCStyle.lastIndexOf("/") + 1)).toString();
			prjUrl.setTextContent(projectUrlDWStyle);
			prj.appendChild(prjUrl);

			// The project element is built from the same URL form as in the unpaged branch.
			addLinkTypesToPrjElement(pubResourceContext, dom, prj, projectUrlRRCStyle);

			dataSourceElement.appendChild(prj);
		}

		return dom;
	}

	/**
	 * Returns true when the URL contains any given id as a substring, so a short id can also match
	 * longer ids in other URLs; null or empty inputs give false.
	 */
	private boolean projectIdSpecified(String[] projectURIs, String url) {
		// checks to see if the given project id (or a substring thereof) is
		// contained in the given array of ids
		if (projectURIs == null || projectURIs.length == 0) {
			return false;
		}
		if (url == null || url.length() == 0) {
			return false;
		}
		for (String uri : projectURIs) {
			// A plain substring test, not a segment comparison.
			if (url.contains(uri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends clones of every rm:LinkType found in the project's types document to prj.
	 */
	private void addLinkTypesToPrjElement(PubResourceContext pubResourceContext, Document dom, Element prj, String prjUrl) throws Exception {
		StringBuffer stringBuffer;
		stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		stringBuffer.append("/");
		stringBuffer.append(RRCConstants.Service.Types.getName());
		stringBuffer.append("?resourceContext=");
		// The project URL is URL-encoded as a query value.
		stringBuffer.append(URLEncoder.encode(prjUrl, "UTF-8"));
		// Get the document for this project, that will have all the link type
		// information
		Document linkTypesDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
		// Collect the rm:LinkType nodes
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(linkTypesDOM, "//rm:LinkType");
		// A missing list counts as zero link types.
		int len = _entryNodeList == null ? 0 : _entryNodeList.getLength();
		// We have a list of link types under this project, now copy them into
		// our complex project plus link types doc
		for (int i = 0; i < len; i++) {
			Node node = _entryNodeList.item(i);
			// Clone it into the given doc
			if (node != null) {
				// Each link type is rewritten into the data source vocabulary by cloneNode.
				Node clone = cloneNode(dom, node, true);
				prj.appendChild(clone);
			}
		}
	}

    /**
     * With adaptToDS false, returns a plain deep import of srcNode. Otherwise builds a new
     * rm:LinkType carrying the rdf:about value as rm:about, copying children of the RRS namespace
     * by text, turning dcterms children into rrm elements of the same local name, and turning
     * owl:sameAs into rm:sameAs with its rdf:resource as rm:resource. Other children are dropped.
     */
    private Node cloneNode(Document dom, Node srcNode, boolean adaptToDS) {
        if (!adaptToDS) {
            // return the cloned node
            return dom.importNode(srcNode.cloneNode(true), true);
        }

        // creates
        // <rm:LinkType rm:about="..."> ...
        // <rm:...>...</rm:...> -> copied as is
        // <dcterms:title>...</dcterms:title> -> <rrm:title>...</rrm:title>
        // <owl:sameAs rdf:resource="..." /> -> <rm:sameAs rm:resource="..."></rm:sameAs>
        // </rm:LinkType>
        Element linkType = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:LinkType");
        // The source link type is expected to carry rdf:about.
        Node srcAbout = srcNode.getAttributes().getNamedItemNS(XmlNamespaces.Rdf.getURL(), "about");
        linkType.setAttribute("rm:about", srcAbout.getNodeValue());

        NodeList srcChildren = srcNode.getChildNodes();
        int srcLen = srcChildren.getLength();

        for (int i = 0; i < srcLen; i++) {
            Node srcChild = srcChildren.item(i);

            // Child attributes are not copied; only text content is kept.
            if (XmlNamespaces.RRS30.getURL().equals(srcChild.getNamespaceURI())) {
                Node linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), srcChild.getNodeName());
                linkChild.setTextContent(srcChild.getTextContent());
                linkType.appendChild(linkChild);
            } else if (XmlNamespaces.DcTerms.getURL().equals(srcChild.getNamespaceURI())) {
                // Example: dcterms:title becomes rrm:title with the same text.
                Node linkChild = dom.createElementNS(XmlNamespaces.RRMBase.getURL(), "rrm:" + srcChild.getLocalName());
                linkChild.setTextContent(srcChild.getTextContent());
                linkType.appendChild(linkChild);
            } else if (XmlNamespaces.OWL.getURL().equals(srcChild.getNamespaceURI()) && "sameAs".equals(srcChild.getLocalName())) {
                // owl:sameAs is the one OWL child copied; its rdf:resource is expected to be
                // present.
                Element linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:" + srcChild.getLocalName());
                linkChild.setTextContent(srcChild.getTextContent());
                Node sameResource = srcChild.getAttributes().getNamedItemNS(XmlNamespaces.Rdf.getURL(), "resource");
                linkChild.setAttributeNS(XmlNamespaces.RRS30.getURL(), "rm:resource", sameResource.getNodeValue());
                linkType.appendChild(linkChild);

            }
        }

        return linkType;
    }

    /**
     * Builds one ds:artifact per comment of each requested resource, carrying the comment's title,
     * identifier, rich and plain text, priority, addressee, resolution, review, author and update
     * date. Resources without a comments feed are skipped. Namespaces are declared as plain
     * attributes on the root.
     */
    private final Document buildResourceComments(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception {
        Document dom = PublishServiceUtil.loadDOMInputStream(null);

        Element dataSourceElement = dom.createElement("ds:dataSource");
        dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
        dataSourceElement.setAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
        dataSourceElement.setAttribute("xmlns:comments", "http://galbenia.net/xmlns/alm/rm/comments/v0.1");
        dataSourceElement.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");

        dom.appendChild(dataSourceElement);

        // A request with no parameters at all is rejected.
        if (requestUrl.getKeys().isEmpty()) throw RRSException.newBadRequestParametersException();

        // Each resourceURI value is treated as a resource id under /resources.
        for (String resourceId : requestUrl.getValues("resourceURI")) {
            String frontSideURL = Config.getInstance().getRDMFrontSideURL();

            StringBuffer stringBuffer = new StringBuffer(frontSideURL);
            stringBuffer.append("/comments?resourceURI=");
            stringBuffer.append(frontSideURL);
            stringBuffer.append("/resources/");
            stringBuffer.append(resourceId);

            Document resourceCommentsDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
            if (resourceCommentsDOM == null) // If the requested resource has no comments
                continue;

            // Only entry children of the comments root are read.
            NodeList _entryNodeList = PublishServiceUtil.xPathQuery(resourceCommentsDOM, "/*[local-name()='comments']/*[local-name()='entry']");
            if (_entryNodeList == null)
                continue;
            int _entryNodeListLength = _entryNodeList.getLength();

            for (int i = 0; i < _entryNodeListLength; i++) {
                // ---------------------------------------------
                // For example how comments come from the service
                // ---------------------------------------------
                // <content type="application/xml">
                // <comment xmlns="http://galbenia.net/xmlns/alm/rm/comments/v0.1">
                // <resourceUri>https://galbenia.net/sandbox01-rm/resources/60</resourceUri>
                // <commentNumber>1</commentNumber>
                // <title xmlns="http://purl.org/dc/terms/">1: www</title>
                // <text> <h:body xmlns:h="http://www.w3.org/1999/xhtml" xmlns:rdm="http://galbenia.net/xmlns/alm/rm/comments/v0.1">www</h:body> </text>
                // <priority />
                // <directedTo />
                // <isResolved>false</isResolved>
                // <reviewId />
                // </comment>
                // </content>
                // </entry>
                // </feed>

                Element _entryElement = (Element) _entryNodeList.item(i);

                // Each entry is expected to hold content with a comment element.
                Element _contentElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "content", 0);
                Element _commentElement = PublishServiceUtil.getChildElementByTagName(_contentElement, "comment", 0);

                Element _resourceUriElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "resourceUri", 0);
                Element _commentNumberElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "commentNumber", 0);

                Element artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");

                // The entry title becomes rrm:title; a missing title adds nothing.
                addAndPopulateElement(_entryElement, "title", dom, artifactElement, "rrm:title", true);
                PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");

                // Set rrm:identifier as <resource-id>#<commentnumber>
                Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
                String resourceUriText = _resourceUriElement.getTextContent();
                // Example: resourceUri ".../resources/60" with comment number 1 gives "60#1".
                identifierElement.setTextContent(new StringBuilder(resourceUriText.substring(resourceUriText.lastIndexOf('/') + 1)).append('#').append(
                        _commentNumberElement.getTextContent()).toString());

                // Create empty <rrm:about /> and <rrm:format /> elements
                PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
                PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");

                // Create an empty <ds:location /> element
                PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

                // <ds:content>
                Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");

                // The content element's lang attribute is copied to comments:comments.
                Element commentElement = PublishServiceUtil.createElement(dom, contentElement, null, "comments:comments", "lang", _contentElement
                        .getAttribute("lang"));

                // <comments:text>
                Element _textElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "text", 0);
                Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:text");
                Element divElement;

                // Append the element - formatted rich text
                divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
                String text = _textElement.getTextContent();
                // The comment text is converted to rich text markup, which is then parsed.
                text = PublishServiceUtil.plainTextToRichText(text);
                if (text != null && text.length() > 0) {
                    // The markup is parsed to take the children of its h:body.
                    Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
                    Element _rteTextElement = (Element) tmpDOM.getFirstChild();
                    Element _bodyElement = PublishServiceUtil.getChildElementByTagName(_rteTextElement, "h:body", 0);
                    NodeList textChildNodeList = _bodyElement.getChildNodes();
                    int textChildNodeListLength = textChildNodeList.getLength();
                    for (int j = 0; j < textChildNodeListLength; j++) {
                        Node textChildNode = textChildNodeList.item(j);
                        divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
                    }

                    // Append plaintext
                    Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:plaintext");
                    // Plain text is derived from the same parsed markup.
                    PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);

                    // Remove empty text elements at the beginning and the end
                    NodeList childNodeList = plainTextElement.getChildNodes();
                    // Leading whitespace-only text nodes are removed; tabs become spaces in each
                    // node visited, and j is stepped back because the live list shifts after a
                    // removal.
                    for (int j = 0; j < childNodeList.getLength(); j++) {
                        Node childNode = childNodeList.item(j);
                        childNode.setTextContent(childNode.getTextContent().replaceAll("\t", " "));
                        if (childNode.getNodeType() != Node.TEXT_NODE || childNode.getTextContent().trim().length() != 0)
                            break;
                        childNode.getParentNode().removeChild(childNode);
                        j--;
                    }
                    // Trailing whitespace-only text nodes are removed from the end backwards.
                    for (int j = childNodeList.getLength() - 1; j > -1; j--) {
                        Node childNode = childNodeList.item(j);
                        if (childNode.getNodeType() != Node.TEXT_NODE || childNode.getTextContent().trim().length() != 0)
                            break;
                        childNode.getParentNode().removeChild(childNode);
                    }
                }
                // <comments:priority/>
                addAndPopulateElement(_commentElement, "priority", dom, commentElement, "comments:priority", true);
                addAndPopulateElement(_commentElement, "directedTo", dom, commentElement, "comments:directedTo", true);
                addAndPopulateElement(_commentElement, "isResolved", dom, commentElement, "comments:isResolved", true);
                addAndPopulateElement(_commentElement, "reviewId", dom, commentElement, "comments:reviewId", true);

                // <comments:author>
                Element _authorElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "author", 0);
                // The author name comes from the entry's author element.
                addAndPopulateElement(_authorElement, "name", dom, commentElement, "comments:author", true);

                // <comments:updated>
                Element _updatedElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "updated", 0);
                String updated = _updatedElement.getTextContent();

                // Convert the date using the 'EEE, dd MMM yyyy HH:mm:ss Z' format
                try {
                    // Dates in "EEE, dd MMM yyyy HH:mm:ss Z" form become timestamps; other values
                    // are kept as received.
                    updated = PubUtils.getInstance().convertDateToTimestamp(updated, "EEE, dd MMM yyyy HH:mm:ss Z");
                } catch (ParseException pe) {
                    // Keep the date as received
                    PublishService.logger.warn("Unable to parse comment date", pe);
                }

                Element _commentUpdatedElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:updated");
                _commentUpdatedElement.setTextContent(updated);

                // Create an empty <ds:aggregatedContent /> element
                PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");
            }
        }

        return dom;
    }

    // Returns a reference to the newly created element - if any, null otherwise
    private static final Element addAndPopulateElement(Element sourceParentElement, String sourceNodeTagName, Document targetDOM, Node targetParentNode,
            String targetNodeTagName, boolean suppressEmptyElement) {
        // Returns the created element, or null when the source has no such element and empty
        // elements are suppressed.
        Element childElement = null;

        // getElementsByTagName searches all descendants, not only direct children.
        NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);

        // An element is created when the source has one, or always when suppressEmptyElement is
        // false.
        if ((nodeList != null && nodeList.getLength() > 0) || !suppressEmptyElement) {
            childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);

            if (nodeList != null && nodeList.getLength() > 0) {
                // The first match in document order supplies the text.
                Element sourceElement = (Element) sourceParentElement.getElementsByTagName(sourceNodeTagName).item(0);
                childElement.setTextContent(sourceElement.getTextContent());
            }
        }

        return childElement;
    }

    /**
     * Loads a UI resource into a new document through a fresh UIResourceSource, so key mappings
     * from earlier calls are not reused.
     */
    private final static Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        UIResourceSource uiResourceSource = new UIResourceSource();

        Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
        buildUIResource(pubResourceContext, resourceId, uiResourceSource, artifactDOM);
        return artifactDOM;
    }
    /**
     * This gets a diagram or shape/connection definition and attempts to expand any "master" into the primary layer. All "reuse" attributes are kept intact.
     * @param pubResourceContext
     * @param resourceId
     * @param uiResourceSource
     * @param artifactDOM - the document the resource is imported into
     * @return artifactDOM
     * @throws Exception
     */
    private final static Document buildUIResource(PubResourceContext pubResourceContext, String resourceId, UIResourceSource uiResourceSource, Document artifactDOM)
            throws Exception {

        // The diagram is loaded without keeping its nodes in the map for master lookup.
        Node node = uiResourceSource.getUIResource(pubResourceContext, resourceId, false);
        if (node != null) {
            // The diagram is imported into the target document before any expansion.
            node = artifactDOM.importNode(node, true);
            artifactDOM.appendChild(node);
            // Only sketch diagrams have masters and reused parts expanded.
            if (node.getNodeName().compareTo("sketch:Diagram") == 0) {
                NamedNodeMap attributes = node.getAttributes();
                if (attributes != null) {
                    Node master = attributes.getNamedItem("master");
                    if (master != null) {
                        // The master chain is fully expanded first.
                        Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
                        // The master's changes are applied before the diagram's own, so the
                        // diagram's changes end up on top.
                        uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0), false);
                        uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0), false);

                        // The expanded master is inserted as the first item of the diagram's
                        // PrimaryLayer contents.
                        masterNode = artifactDOM.importNode(masterNode, true);
                        Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
                        Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
                        // A missing contents element is created to hold the master.
                        if (contentsNode == null)
                            contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
                        Node firstChildNode = contentsNode.getFirstChild();
                        if (firstChildNode == null)
                            contentsNode.appendChild(masterNode);
                        else
                            contentsNode.insertBefore(masterNode, firstChildNode);
                    }
                }
                // A fresh set per call, so each diagram expands every reuse key once.
                HashSet<String> alreadyExpandedPartsKeys = new HashSet<String>();
                expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, node);
            }
        }

        return artifactDOM;
    }
    /**
     * Apply the inheritance changes on the diagram to the inherited master via a recursive tree walk. Then returns the inherited master with all changes applied.
     * @param pubResourceContext
     * @param uiResourceSource
     * @param key - the key of the master to get and fully expand
     * @return the expanded master
     * @throws Exception
     */
    private static Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource, String key) throws Exception {
        // Loads the master and keeps its nodes in the map so later changes can find them.
        Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);
        if (masterNode.getNodeName().compareTo("sketch:Diagram") == 0) {
            NamedNodeMap attributes = masterNode.getAttributes();
            if (attributes != null) {
                Node master = attributes.getNamedItem("master");
                // A master that names itself is not followed again.
                if (master != null && master.getNodeValue().compareTo(key) != 0) {
                    // The deepest master becomes the result, with each intermediate master's
                    // missing widgets and changes merged into it on the way back.
                    Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
                    insertMissingPrimaryWidgets(uiResourceSource, masterNode, subMaster);
                    appendChanges(uiResourceSource, masterNode, subMaster);
                    masterNode = subMaster;
                }
            }
        }

        return masterNode;
    }

    /**
     * Copies the widgets of the source primary layer contents whose key is not yet present in the target primary layer contents
     * @param uiResourceSource
     * @param source
     * @param target
     */
    private static void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {
        Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
        Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
        if (_sourceContents == null)
            return;

        Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
        Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
        if (_targetContents == null)
            return;

        NodeList childNodes = _sourceContents.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Node child = childNodes.item(i);
                // Widgets without a key are not copied.
                String key = PublishServiceUtil.getNodeAttributeValue(child, "key");
                if (key != null) {
                    // A widget is copied only when no direct child of the target contents has its
                    // key.
                    NodeList existing = PublishServiceUtil.xPathQuery(_targetContents, new StringBuilder("*[@key='").append(key).append("']").toString());
                    if (existing.getLength() == 0) {
                        child = _targetContents.getOwnerDocument().importNode(child, true);
                        _targetContents.appendChild(child);
                        // The copy replaces any earlier mapping for the key.
                        uiResourceSource.mapNode(key, child, true);
                    }
                }
            }
        }
    }

    /**
     * Appends the changes from source into target's changes element
     * @param uiResourceSource
     * @param source
     * @param target
     * @throws IllegalStateException
     * @throws HttpException
     * @throws IOException
     * @throws DOMException
     */
    private static void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws IllegalStateException, DOMException, IOException,
            HttpException, URISyntaxException {
        // Sources without Changes add nothing.
        Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
        if (sourceChanges != null) {
            Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
            // A target Changes element is created only when the source has children to copy.
            if (targetChanges == null && sourceChanges.hasChildNodes()) {
                targetChanges = target.getOwnerDocument().createElement("Changes");
                target.appendChild(targetChanges);
            }
            NodeList changesToAppend = sourceChanges.getChildNodes();
            for (int i = 0; i < changesToAppend.getLength(); i++) {
                Node changeToImport = changesToAppend.item(i);
                if (changeToImport.getNodeType() == Node.ELEMENT_NODE) {
                    // Each element change is imported and appended to the target's Changes.
                    Node importedChange = targetChanges.getOwnerDocument().importNode(changeToImport, true);
                    targetChanges.appendChild(importedChange);
                    // this potentially patches up label changes
                    String key = PublishServiceUtil.getNodeAttributeValue(importedChange, "key");
                    // Keyed changes also remap the key to the one matching element outside any
                    // Changes element.
                    if (key != null) {
                        String query = new StringBuilder("//").append(importedChange.getNodeName()).append("[@key='").append(key).append(
                                "'][not(ancestor::Changes)]").toString();
                        NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
                        if (nodes.getLength() == 1) //if more than one, we can't tell which one is likely
                            uiResourceSource.mapNode(key, nodes.item(0), true);
                    }
                }
            }
        }
    }

    /**
     * Adds links from the link service to this resource's describe information: ones where the
     * resource is the subject become outgoing, the others incoming. Titles come from the link
     * type's label for the direction, else "Linked to" or "Linked from"; external ends are
     * described through the query service for a title.
     */
    private static void getLinkServiceLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        PubResourceContext.LinkInfo info;
        PubResourceContext.LinkTypeInfo linkTypeInfo;
        String label;

        PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);

        // Link results are looked up by the resource's describe URI.
        List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);
        for (Result result : results) {
            label = null;
            String hasLinkType = result.getBindingByName("predicate").getUri();

            linkTypeInfo = pubResourceContext.getLinkTypeInfo(hasLinkType, true);
            String linkSource = result.getBindingByName("subject").getUri();

            String linkTarget = result.getBindingByName("object").getUri();
            // A source ending with this resource id uses the subject-to-object label, otherwise
            // the object-to-subject one.
            if (linkTypeInfo != null) {
                if (linkSource != null && linkSource.endsWith(resourceId))
                    label = linkTypeInfo.subjectToObjectLabel;
                else
                    label = linkTypeInfo.objectToSubjectLabel;
            }
            // Outgoing when the subject is exactly the describe URI.
            boolean outgoing = describeInfo.uri.equals(linkSource);
            info = new PubResourceContext.LinkInfo();
            info.linktype = hasLinkType;
            // With no link type info the type stays null.
            info.type = linkTypeInfo != null ? linkTypeInfo.sameAs : null;
            info.title = label;
            // Without a label, the direction gives a default title.
            if (label == null || "".equals(label)) {
                if (outgoing)
                    info.title = "Linked to";
                else
                    info.title = "Linked from";
            }
            // relation is the other end of the link.
            String relation = linkSource;
            if (outgoing)
                relation = linkTarget;
            PubResourceContext.DescribeInfo otherInfo = null;
            String idr = relation.replaceAll(".*/", "");
            // Ends inside /resources are described; a described end with no label gets a null
            // title.
            if (relation.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")) {
                otherInfo = pubResourceContext.getDescribeInfo(idr, true);
                info.info = otherInfo;
                if (otherInfo != null && (label == null || "".equals(label)))
                    info.title = null;
            } else {
                // External ends keep the decoded URI as relation and are described to find a
                // title.
                info.relation = UriUtil.decode(relation);
                String uri = result.getBindingByName("resource").getUri();

                Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describe(Arrays.asList(uri), null, pubResourceContext.getExecutionContext(),
                        true);
                // The describe result is expected to contain an entry for the link resource.
                DescribeEntry linkDescribe = describeResultsMap.get(uri).getFirstDescribeEntry("title");
                String linkLabel = "";
                if (linkDescribe != null)
                    linkLabel = linkDescribe.getValue();
                // Link types recognized by isOSLCLinkType keep the title as label; other external
                // ends use the title as id when one exists.
                if (OSLCLinkType.isOSLCLinkType(info.type))
                    info.label = linkLabel;
                else
                    idr = linkDescribe != null ? linkLabel : idr;
            }
            // The id is the described identifier when available, otherwise idr.
            info.id = otherInfo == null ? idr : otherInfo.identifier;

            if (outgoing)
                describeInfo.outgoing.add(info);
            else
                describeInfo.incoming.add(info);
        }
    }

	/**
	 * This method is used when the resources request does NOT contain
	 * any "collected" item in the URL i.e. the following.
	 * 
	 * <server>/rrc/publish/resources 
	 * <server>/rrc/publish/resources?resourceURI=id1,id2 
	 * <server>/rrc/publish/resources?resourceURI=id1,,,,,id2,id3
	 * 
	 * It will return the top-level resource items for a URL
	 * in this format:
	 * 
	 * <server>/rrc/publish/resources?resourceURI=A,A,A,B,C,D
	 * 
	 * @param pubResourceContext
	 * @param resourceName
	 * @param modifiedSince
	 * @param projectURI
	 * @param typeURI
	 * @return
	 * @throws Exception
	 */
	
	private URLDisector getURItoAllResources(PubResourceContext pubResourceContext, String resourceName, String modifiedSince,
			String[] projectURI, String[] typeURI)
			throws Exception {
		
		// Builds one SPARQL query for all resources, optionally restricted by modification date,
		// snapshot baseline, storage area, project ids, type ids, glossary-term types and artifact
		// format, and returns a /publish/resources URL listing the matched ids. Public-context and
		// archived-project resources are left out. Example: ids 3 and 5 give "<front side
		// URL>/publish/resources?resourceURI=3,5"; none give the bare path.
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		sparql.append("SELECT ?resource ?resourceContext ?resourceContextId \n");
		sparql.append("WHERE {\n");
		
		// Only a non-empty modifiedSince adds the date pattern and its FILTER.
		if(!modifiedSince.equals("")){
			sparql.append("    ?resource dc:modified ?modified .\n");
		    if (modifiedSince != null
					&& !"".equals(modifiedSince.trim())) {
				sparql.append("    FILTER ( ?modified >=\"");
				// escape the literal so the value cannot break out of the string
				sparql.append(modifiedSince.trim().replace("\\", "\\\\").replace("\"", "\\\""));
		        sparql.append("\"^^xsd:dateTime ) \n");
			}
		}
		
		// With a snapshot, only resources in that baseline match.
		if(pubResourceContext.hasSnapshot()){
			sparql.append("    ?resource jazz:inBaseline <"+pubResourceContext.snapshotUrl+"> . \n");
		}
		
		String storageArea;
		// comments use the comments storage area; every other name uses resources.
		if (resourceName.equals("comments")) {
			storageArea = "comments";
		} else {		
		    storageArea = "resources"; // default
		}
		storageArea = Config.getInstance().getRDMFrontSideURL() + "/" + storageArea;
		
        // Every resource must be part of the storage area and have a project context and context
        // id.
        sparql.append("    ?resource dc:isPartOf <" + storageArea + "> . \n");
        sparql.append("    ?resource jazz:resourceContext ?resourceContext . \n");
        sparql.append("    ?resource jazz:resourceContextId ?resourceContextId . \n");
        // Project ids are OR-ed, each encoded into the project areas URL.
        if(projectURI != null){ 
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			
			boolean first = true;
			for (String project : projectURI) {
				if (first){
					first = false;
				} else {
					filter.append(" || ");
			    }
				
				filter.append("?resourceContext = <");
				filter.append(Config.getInstance().getJFSProjectAreasUrl());
				filter.append("/");
				filter.append(encodeIriSegment(project));
				filter.append(">");				
			}			
			filter.append(") .\n");			
			sparql.append(filter);      
		
		}
        
        //Add ?resource rm:ofType <http://localhost:9090/types/TE1> 
        if(typeURI != null){
			// Type ids are OR-ed, each encoded under /types/.
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			
			boolean first = true;
			for (String type : typeURI) {
				if (first){
					first = false;
				} else {
					filter.append(" || ");
			    }
				
				filter.append("?ofType = <");
				filter.append(Config.getInstance().getRDMFrontSideURL());
				filter.append("/types/");
				filter.append(encodeIriSegment(type));
				filter.append(">");	
				
			}			
			filter.append(") .\n");
			// The rm:ofType pattern is added together with its filter.
			sparql.append("    ?resource rm:ofType ?ofType . \n");
			sparql.append(filter);   
		}
        
        //Search for GlossaryTerm based on rm:objectTypeRole
        //definition description resource type.
        if (resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
            // Terms are limited to types whose object type role is the glossary-term role.
            List<String> typeUrls = queryForObjectTypesByRole(pubResourceContext.getExecutionContext(), RRMType.TypesNS
                    + "ObjectTypeRoles#GlossaryTerm");
            StringBuilder filter = new StringBuilder();
            filter.append("    FILTER(");
            boolean first = true;
            for (String type : typeUrls) {
                if (first) {
                    first = false;
                } else {
                    filter.append(" || ");
                }
                filter.append("?ofType = <");
                filter.append(type);
                filter.append(">");

            }
            filter.append(") .\n");
            // The rm:ofType pattern is added only if the type filter did not add it already.
            if (!sparql.toString().contains("?resource rm:ofType ?ofType")) {
                sparql.append("    ?resource rm:ofType ?ofType . \n");
            }
            sparql.append(filter);
        }
        
     
		if (!resourceName.equalsIgnoreCase("resources")) { //resourceName === resource type
			// Typed requests add one UNION block per project restricting the artifact format.
			String typeFilter = getFilter(pubResourceContext, resourceName, projectURI, storageArea);
			// A null filter means the name was not accepted as a type and the request fails with
			// 400.
			if (typeFilter == null) {
				throw RRSException.newBadRequestException(NLS.bind(
						PublishMessages.InvalidServiceRequest, resourceName));
			}
            sparql.append(typeFilter);
		}	
		sparql.append("}");
		
		// Make Sparql Query and send it to Silk service
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), 
				pubResourceContext.getExecutionContext(), true);
        
		List<Result> results = queryResults.getResults();
		
		// URIs collected for the single describe call below.
		List<String> toDescribe = new ArrayList<String>();
		StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
        	Result r = results.get(i);
        	Binding projectIdBinding = r.getBindingByName("resourceContextId");
        	String resourceContextId = projectIdBinding.getLiteral().getContent();
        	Binding projectBinding = r.getBindingByName("resourceContext");
        	String resourceContext = projectBinding.getUri();
			
			// Resources in the public context or in archived projects are skipped.
			if (resourceContext.endsWith("/_PUBLIC_CONTEXT")
					|| pubResourceContext.isArchivedProject(resourceContextId)) {
				continue;
			}
			
        	Binding b = r.getBindingByName("resource");
        	String uri = b.getUri();
        	// The id is the last segment of the resource URI.
        	String id = uri.replaceAll(".*/", "");
        	toDescribe.add(uri); 
        	stringBuilder.append(id).append(",");
        }
        
        // The trailing comma is removed.
        if (stringBuilder.toString().endsWith(",")) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
        
        // If resource type is comments, do not need to add additional statements
        if(!"comments".equals(resourceName)) {
        	// Comments are not described.
        	pubResourceContext.describe(toDescribe);
        }
        
        // No ids give the bare path, which doGet treats as no resources.
        if (stringBuilder.length() == 0) {
        	stringBuilder.append("/publish/resources");
		} else {
			stringBuilder.insert(0, "/publish/resources?resourceURI=");
		}
        
        stringBuilder.insert(0, Config.getInstance().getRDMFrontSideURL());

		return new URLDisector(stringBuilder.toString());
	}
	
	/**
	 * This method is used when the resources request contains
	 * the view ID in the URL i.e. the following. Notice the parameter "view" prior
	 * to the viewURI. Notice that the extra values "add=" and "delete=" are optional.
	 * But the example below shows how they would be used if needed.
	 * 
	 * <server>/rrc/publish/resources?view=viewId
	 * <server>/rrc/publish/resources?view=viewId&add=id1,id2,id3&delete=id4,id5,id6
	 * 
	 * It will return the top-level resource items for a URL
	 * in this format:
	 * 
	 * <server>/rrc/publish/resources?resourceURI=A,A,A,B,C,D
	 * 
	 * @param context
	 * @param viewIds
	 * @param addResourceIds
	 * @param removeResourceIds
	 * @return
	 * @throws Exception
	 */
	private URLDisector getURItoViewResources(IInternalHttpServiceExecutionContext context, 
			String[] viewIds, String[] addResourceIds, String[] removeResourceIds) throws Exception {
		
		// The view executor combines the views' contents with the added and removed ids into one
		// comma-separated id list.
		ViewExecutor executor = new ViewExecutor(domainService, context);
		String resourceIds = executor.getResourceIds(viewIds, addResourceIds, removeResourceIds);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Config.getInstance().getRDMFrontSideURL());
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIds);
		
		return new URLDisector(urlBuilder.toString());
	}
	
	/**
	 * This method is used when the resources request contains
	 * a cache ID in the URL i.e. the following.
	 * 
	 * <server>/rrc/publish/resources?cache=jzigghl8bkchlzrvchn5kz7rly
	 * 
	 * It will return the top-level resource items for a URL
	 * in this format:
	 * 
	 * <server>/rrc/publish/resources?resourceURI=A,A,A,B,C,D
	 * 
	 * @param resourceCacheId
	 * @return
	 * @throws MalformedURLException
	 */
	private URLDisector getURItoCacheId(String[] resourceCacheId) throws MalformedURLException {
				
		// Only the first cache id is used; the cached value is inserted as the resourceURI list.
		ViewResultsCache viewResultsCache = new ViewResultsCache(Activator.getInstance());
		String resourceIds = viewResultsCache.getFromCache(resourceCacheId[0]);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Config.getInstance().getRDMFrontSideURL());
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIds);
		
		return new URLDisector(urlBuilder.toString());
	}
	
	/**
	 * Creates and returns list of resource IDs from paged sparql query
	 * 
	 * @param pubResourceContext
	 * @param modifiedSince
	 * @param pageSize
	 * @param pos
	 * @return
	 * @throws Exception 
	 */
	private static String[] getPagedResources(PubResourceContext pubResourceContext,
			String modifiedSince, int pageSize, int pos) throws Exception {
		// Stays null when the query returns nothing usable.
		String[] uris = null;

		// The query selects one page ordered by modification date.
		String sparql = getPagedResourcesSparqlQuery(pubResourceContext, modifiedSince, pageSize, pos);

        IInternalHttpServiceExecutionContext exeContext = pubResourceContext.getExecutionContext();
        if(exeContext != null){
            // The page size is also set on the execution context before the query runs.
            exeContext.setPageSize(pageSize);
        }              
        // querySparql is called with the five-argument form used for paged queries.
        QueryResults queryResults = QueryServiceUtil.querySparql(sparql, exeContext, null, false, true);
        
		if (queryResults != null) {   
			StringBuilder stringBuilder = new StringBuilder();
			List<Result> results = queryResults.getResults();
			// No result list gives null.
			if (results == null) {
				return uris;
			}
			List<String> toDescribe = new ArrayList<String>();
			for (int i = 0; i < results.size(); i++) {
				Result r = results.get(i);
				Binding projectIdBinding = r.getBindingByName("resourceContextId");
				String resourceContextId = projectIdBinding.getLiteral().getContent();
				Binding projectBinding = r.getBindingByName("resourceContext");
				String resourceContext = projectBinding.getUri();
				
				// As in getURItoAllResources, public-context and archived-project resources are
				// skipped, so a page can hold fewer ids than the page size.
				if (resourceContext.endsWith("/_PUBLIC_CONTEXT")
						|| pubResourceContext.isArchivedProject(resourceContextId)) {
					continue;
				}
				Binding b = r.getBindingByName("resource");
				String uri = b.getUri();
				String id = uri.replaceAll(".*/", "");
				toDescribe.add(uri);
				stringBuilder.append(id).append(",");
			}
			
			// The trailing comma is removed before splitting.
			if (stringBuilder.toString().endsWith(",")) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}

			// Splitting the joined string again yields the id array; an empty string gives no
			// tokens and a null return.
			StringTokenizer tokenizer = new StringTokenizer(stringBuilder.toString(),",");
			int size = tokenizer.countTokens();
			if (size > 0) {  // insert each resourceId into the string array 	   		   		
				uris = new String[size];
				int i = 0;
				while (tokenizer.hasMoreTokens()) {
					uris[i++] = tokenizer.nextToken();
				}
				return uris;  
			}		 	
		}	
		return uris;
	}

	/**
	 * Builds the paged SPARQL query: a subselect takes resources in /resources modified since the
	 * date, or appearing as subject or object of a link modified since then, limited to
	 * non-archived project contexts, groups them, orders them by modification date newest first,
	 * and applies LIMIT and OFFSET. The outer query joins back the project context and context id.
	 */
	private static String getPagedResourcesSparqlQuery(PubResourceContext pubResourceContext, String modifiedSince, int pageSize, int pos) throws Exception{
	   
		// Create the SPARQL query for returning the top-level resources only	
		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
	    sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
	    sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n"); 
	    sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"); //rm instead of jazz-rdm
	    sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); 
       	// The date filter applies only when the year read from modifiedSince is after 1970.
       	int yyyy = 1970;
	    // Example: "2015-03-01T00:00:00Z" gives 2015 and the filter is added; "1970-01-01..." or a
	    // non-numeric year leave it out.
	    if (modifiedSince != null && !"".equals(modifiedSince.trim()) && modifiedSince.length() > 4) { 
	       	String year = modifiedSince.substring(0,4);
	       	try {
				yyyy = Integer.parseInt(year);
			} catch (NumberFormatException e) {
				PublishService.logger.warn(e.getMessage());
			}	       
	    }
	    
        sparql.append("SELECT ?resource ?resourceContext ?resourceContextId\n");
        sparql.append("WHERE\n");
        sparql.append("{\n");
      
      //newWhere (SubSelect)
        sparql.append("{SELECT ?resource (SAMPLE(?modified) AS ?modified)\n");
        sparql.append("WHERE { \n");

        //Select rrc:resources
        sparql.append("{ GRAPH ?g1 { ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/resources>; dc:modified ?modified; jazz:resourceContext ?resourceContext . }\n");
	    //filter (?modified) 
	    if (yyyy > 1970) {	
	    	// The date is escaped so it stays inside the string literal.
	    	sparql.append("FILTER ( ?modified >= \"");
	    	// escape the literal so the value cannot break out of the string
	    	sparql.append(modifiedSince.replace("\\", "\\\\").replace("\"", "\\\""));
	    	sparql.append("\"^^xsd:dateTime )\n");
	    }
	    sparql.append("  }\n");
	    
	    //Select rrc:links
	    sparql.append("UNION\n"); 
    	// Link resources contribute their subject and object resources.
    	sparql.append("{ GRAPH ?g2 {_:b1 rdf:type rm:Link; dc:modified ?modified; ?pred ?resource\n");
	    if (yyyy > 1970) {	
	    	sparql.append("FILTER ( ?modified >= \"");
	    	sparql.append(modifiedSince.replace("\\", "\\\\").replace("\"", "\\\""));
	    	sparql.append("\"^^xsd:dateTime )\n");
	    }
	    // Only the subject and object ends count.
	    sparql.append("FILTER ( ?pred = <http://www.w3.org/1999/02/22-rdf-syntax-ns#subject> || ?pred = <http://www.w3.org/1999/02/22-rdf-syntax-ns#object> )\n"); 
	    sparql.append("  }\n");		  	   
	    
	    //Select jazz-rdm:resources context
	    sparql.append(" GRAPH ?g3 { ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/resources>; jazz:resourceContext ?resourceContext . }\n");
 	   
	    sparql.append("}\n");
	    
	    
	    //Filter on the contexts of the non-archived project areas
	    StringBuilder filter = new StringBuilder();
		filter.append("    FILTER(");
		
		// Project contexts are listed explicitly so archived projects are excluded in the query
		// itself.
		IProjectAreaService projectAreaService = pubResourceContext.getExecutionContext().getService(
				IProjectAreaService.class);
		List<JFSProjectAreaResource> projectAreasList = projectAreaService.getProjectAreas(pubResourceContext.getExecutionContext());
		
		boolean first = true;
		for (JFSProjectAreaResource projectArea : projectAreasList) {
			// Archived projects are left out of the filter.
			if (pubResourceContext.isArchivedProject(projectArea.getId())) {
				continue;
			}
			if (first){
				first = false;
			} else {
				filter.append(" || ");
		    }
			
			filter.append("?resourceContext = <");		
			filter.append(projectArea.getUrl());		
			filter.append(">");			
		}		
		filter.append(") .\n");
		sparql.append(filter);              
	    sparql.append("}\n");//end newWhere
	    
	    // group by (reduced)
        sparql.append("GROUP BY ?resource\n");
        // Newest first, so page 1 holds the most recently modified resources.
        sparql.append("ORDER BY DESC(?modified)\n");
        // LIMIT is the page size.
        sparql.append("LIMIT ");
        sparql.append(pageSize);
        sparql.append("\n");
        // OFFSET is added only past the first position.
        if(pos > 0){
            sparql.append("OFFSET "); 
            sparql.append(pos);
            sparql.append("\n");
        }
        sparql.append("}\n");
        
        //Rejoin with resourceContext
        sparql.append("  ?resource  jazz:resourceContext ?resourceContext ; jazz:resourceContextId ?resourceContextId .\n");
        sparql.append("}\n");
	    
	    return sparql.toString();
	}
		
	/**
	 * Builds the graph patterns that restrict resources to the artifact format
	 * of the requested resource type, one UNION block per project. Returns null
	 * for the generic resources type.
	 * 
	 * @param pubResourceContext
	 * @param resourceName
	 * @param projectURI
	 * @param storageArea
	 * @return
	 * @throws Exception 
	 */
    private String getFilter(PubResourceContext pubResourceContext, String resourceName, 
    		String[] projectURI, String storageArea) throws Exception {
    	
        // Returns SPARQL graph patterns limiting resources to one artifact format, one UNION block
        // per project, or null for the generic resources name.
        IInternalHttpServiceExecutionContext context = pubResourceContext.getExecutionContext();
        IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
        // Format chosen from the type name; text and terms share the text format.
        RRMType.ArtifactFormats artifactFormatToLook = null;
        
        // resources gives null.
        if (resourceName.equalsIgnoreCase(PubType.RESOURCE.plural)) {
            return null;
        
        } else if (resourceName.equalsIgnoreCase(PubType.TEXT.plural) || resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.Text;
        
        } else if (resourceName.equalsIgnoreCase(PubType.COLLECTION.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Collection;
        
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
            
        //Any other type is treated as a wrapper resource
        } else  {
            // Any unknown name maps to the wrapper format.
            artifactFormatToLook = RRMType.ArtifactFormats.WrapperResource;
        }
        
        //If no project URI was sent in, then gather all the project URIs 
        List<String> projectList = new ArrayList<String>();
        // Without project ids, every project area is used.
        if (projectURI == null) {
        	
        	// lookup all JFS project areas from the given server
        	IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
        	List<JFSProjectAreaResource> projectAreaResources = projectAreaService.getProjectAreas(pubResourceContext.getExecutionContext());
        	
            // Fill the projectList with JFS Project URIs
            for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {
            	projectList.add(projectAreaResource.getUrl());
            }
            
        } else {            
			// Given ids are turned into project area URLs.
			for (String uri : projectURI) {
				projectList.add(Config.getInstance().getJFSProjectAreasUrl()
						+ "/" + uri);
			}
        	
        }
                
        //Using the artifactFormatToLook and the projectList, compose one
        //graph pattern block for each project
        Resource artifactFormatDefinition = null;
        Resource artifactFormatsDefinition = null;
        StringBuilder filter = new StringBuilder();
        // Each block uses its own ?RRC_NODE_i variable so blocks do not share bindings.
        for (int i=0; i < projectList.size(); i++) {
        	String projectURL = projectList.get(i);
        	
            // Each project's type system supplies the attribute definition and the format value.
            IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectURL);            
        	try {
                artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
                artifactFormatsDefinition = typeSystem.getWellKnownArtifactFormat(artifactFormatToLook, context);
                
                StringBuilder str = new StringBuilder();
           	    str.append("    { \n");
                // The resource must have an attribute value naming this format under the
                // artifact-format attribute definition.
                str.append("      ?RRC_NODE_" + i + " rdf:value <" + artifactFormatsDefinition + "> . \n");
                str.append("      ?RRC_NODE_" + i + " rm:hasAttrDef <" + artifactFormatDefinition + "> . \n");
                str.append("      ?resource rm:hasAttrVal ?RRC_NODE_" + i + " . \n");                                
                str.append("      ?resource dc:isPartOf <" + storageArea + "> . \n");
                str.append("      ?resource jazz:resourceContext ?resourceContext . \n");
                str.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
                str.append("    } \n");
                
           	    // Blocks after the first are joined with UNION.
           	    if (i > 0) {
           	       str.insert(0, "    UNION \n");
           	    }
           	    
           	    filter.append(str);
           	    
        	} catch (Exception e) { // no Artifact Format definition for that type
        		PublishService.logger.debug("No Artifact Format definition found for project " + projectURL);
        	}  	    
        }
        
        // Projects without a format definition contribute no block.
        return filter.toString();
   }

    /**
     * Percent-encodes the characters that are not allowed inside a SPARQL IRI.
     */
    private static String encodeIriSegment(String value) {
        // Percent-encodes control characters, space and <>"{}|^`\ as two hex digits, e.g. "a b"
        // gives "a%20b" and "<" gives "%3C"; other characters are kept, including non-ASCII ones.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Codes up to 0x20 cover space and control characters.
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Query silk for objects of the given role type.
     * 
     * @param context
     * @param role
     * @return
     * @throws Exception
     */
    private List<String> queryForObjectTypesByRole(IInternalHttpServiceExecutionContext context, String role)
            throws Exception {

        // Returns every resource whose rm:objectTypeRole is the given role.
        String query = "rm:objectTypeRole=<" + role + ">";

        // Silk Service querying
        QueryResults queryResults = QueryServiceUtil.query(query, null, null,
                context, true);
        
        List<String> typeUrls = new ArrayList<String>();
        
        List<Result> results = queryResults.getResults();
        for (Result result : results) {
            // Results without a resource binding are skipped.
            Binding uriBinding = result.getBindingByName("resource");
            String uri = null;
            if (uriBinding != null) {
                uri = uriBinding.getUri();
                typeUrls.add(uri);
            }
        }

        return typeUrls;
    }

	/*
	 * Loads UI resource documents, indexes their nodes by key, and applies
	 * change sets to them.
	 */
	private static class UIResourceSource {

		/**
		 * Maps keys, plain or compound like "A/B/k", to nodes of loaded diagrams so changes can
		 * find their targets.
		 */
		private Map<String, Node> keyToNodeMap = new HashMap<String, Node>();
		
		/**
		 * Without overwrite the first mapping for a key is kept.
		 */
		private void mapNode(String key, Node node, boolean overwrite) {
			if ((overwrite || keyToNodeMap.get(key) == null)) {
				keyToNodeMap.put(key, node);
			}
		}
		
		/**
		 * A null key gives null.
		 */
		private Node getNode(String key){
			if (key == null) {
				return null;
			}
			return keyToNodeMap.get(key);
		}
		
		/**
		 * Call this getUIResource from the top level: no hierarchy is necessary.
		 * The other getUIResource is designed for internal use only.
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext, String key, boolean keepInMap)  throws Exception {
			// A new empty key hierarchy starts each top-level load.
			return getUIResource(pubResourceContext, key, new LinkedList<String>(), keepInMap);
		}
		
		/**
		 * Tries to retrieve the UIResource if necessary from the server.
		 * 
		 * When retrieving the UIResource all nodes that have a key attribute are
		 * mapped to the uiResourceSource for future retrieval.
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext, String key, List<String> keyHierarchy, boolean keepInMap)  throws Exception {
			// Returns the diagram node, a mapped node, or null.
			Node node = null;

			// "resource#key" addresses an element within a resource; a key without '#' names a
			// whole resource.
			int hashIndex = key.indexOf('#');
			StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			uriStringBuffer.append("/resources/");
			if (hashIndex != -1) {
				String resourceId = key.substring(0, hashIndex);
				key = key.substring(hashIndex + 1);
				
				// A key already mapped is returned without loading.
				node = getNode(key);
				
				if (node == null) {
					uriStringBuffer.append(resourceId);
	
					// Otherwise the resource is loaded and its diagram mapped under the key.
					Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
					dom = PublishServiceUtil.getContentFromDocSrc(dom, "");
	
					if (dom != null) {
						node = dom.getFirstChild();
	
						Node documentNode = dom.getFirstChild();
	
						Node diagramNode = null;
	
						// extract the diagram from a whole sketch or part document
						if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
						} else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
						}
						// The sketch or part diagram becomes the result; other roots give null.
						node = diagramNode;
	
						mapNode(key, node, false);
						
					}
					// With keepInMap, the diagram's descendants are also mapped, replacing earlier
					// mappings.
					if (keepInMap) {
						putNodesIntoMap(pubResourceContext, node, keyHierarchy, true);
					}
				}
			} else {
				// Whole resources are loaded by id.
				uriStringBuffer.append(key);

				Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
				dom = PublishServiceUtil.getContentFromDocSrc(dom, "");
				if (dom != null) {
					node = dom.getFirstChild();

					Node documentNode = node;

					Node diagramNode = null;
					// extract the diagram from a whole sketch or part document
					if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
					} else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
					}

					// The diagram is detached first so the document's remaining children can be
					// moved into it.
					documentNode.removeChild(diagramNode);
					NodeList childNodeList = documentNode.getChildNodes();
					// The document's other elements go before PrimaryLayer in the diagram.
					Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode, "PrimaryLayer", 0);

					if (childNodeList != null) {
						for (int i = 0; i < childNodeList.getLength(); i++) {
							Node childNode = childNodeList.item(i);
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								diagramNode.insertBefore(childNode, primaryLayerNode);
								// the moved node left the live list, so the next sibling is now at i
								i--;
							}
						}
					}

					// The detached diagram carries everything moved into it.
					node = diagramNode;
					if (node != null) {
						// map this directly if it has a key
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							Node keyNode = attributes.getNamedItem("key");
							if (keyNode != null){
								String keyNodeValue = keyNode.getNodeValue();
								mapNode(keyNodeValue, node, false);
							}
						}
					}

					// Descendants are mapped without overwriting earlier mappings.
					putNodesIntoMap(pubResourceContext, node, keyHierarchy, false);
				}
			}
			return node;
		}
		
		/**
		 * Walks parentNode's children: Changes elements are mapped and applied, part:Reuse
		 * elements are replaced by their loaded part with its keys mapped under the reuse key, and
		 * other elements are recursed into first and then mapped by their key and by compound keys
		 * from the hierarchy.
		 */
		private final void putNodesIntoMap(
				PubResourceContext pubResourceContext, Node parentNode, List<String> keyHierarchy, boolean overwrite) throws Exception {
			if (parentNode == null){
				return; // bail
			}
			
			NodeList childNodeList = parentNode.getChildNodes();
			if (childNodeList == null) {
				return;
			}
			NamedNodeMap attributes;
			
			// Reuse elements are removed after the loop so removal does not shift the indices in
			// use.
			List<Node> reusedPartsToRemove = new LinkedList<Node>();
			
			int childNodeListLength = childNodeList.getLength();
			for (int i = 0; i < childNodeListLength; i++) {
				Node childNode = childNodeList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					 // A Changes element is applied as soon as it is reached.
					 if (childNode.getNodeName().compareTo("Changes") == 0){
						preProcessChanges(parentNode, childNode, false);
						processChanges(childNode, false);
					}else{
						attributes = childNode.getAttributes();
	
						if (childNode.getNodeName().compareTo("part:Reuse") == 0) {
							if (attributes != null) {
								Node ref = attributes.getNamedItem("ref");
								Node key = attributes.getNamedItem("key");
								// The reuse key is pushed so nested keys also get compound forms.
								keyHierarchy.add(key.getNodeValue());
								// The referenced part is loaded with the current hierarchy and not
								// kept in the map by itself.
								Node documentNode = getUIResource(pubResourceContext, ref.getNodeValue(), keyHierarchy, false);
								if (documentNode != null){
									Document ownerDocument = parentNode.getOwnerDocument();
									// The part is imported into this document before mapping and
									// insertion.
									documentNode = ownerDocument.importNode(documentNode, true);
									
									putNodesIntoMap(pubResourceContext, documentNode, keyHierarchy, overwrite);
									// add in the node
									 parentNode.insertBefore(documentNode, childNode);

									// increase childNodeListLength and i to account for the inserted node,
									// so that the loop goes on after the reuse node
									childNodeListLength++;
									i++;

									// add the reuse node to the list to come out at the end of the processing
									reusedPartsToRemove.add(childNode);
									
									// remove the key that we added earlier since we are done adding what it specifies
									keyHierarchy.remove(keyHierarchy.size()-1);
								}								
							}
						} else {
	
							// Children are mapped before their parent.
							if (childNode.hasChildNodes()) {
								putNodesIntoMap(pubResourceContext, childNode, keyHierarchy, overwrite);
							}
	
							if (attributes != null) {
								// map this directly if it has a key
								Node keyNode = attributes.getNamedItem("key");
								if (keyNode != null){
									String keyNodeValue = keyNode.getNodeValue();
									// Mapped by its own key first.
									mapNode(keyNodeValue, childNode, overwrite);
									
									if (keyHierarchy.size() > 0){
										// Then by each compound key from the hierarchy.
										String[] keys = constructKeys(keyHierarchy, keyNodeValue);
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
			
			// for each reused node remove it
			for (int i = 0; i < reusedPartsToRemove.size(); i++) {
				// Reuse elements replaced above are removed now.
				Node toRemove = reusedPartsToRemove.get(i);
				toRemove.getParentNode().removeChild(toRemove);
			}
		}

		/**
		 * Maps change targets that are not yet mapped: looks for an element with the same local
		 * name and shortened key outside any Changes element, narrows to the parent key when
		 * several match, and maps the single result under the change's full key.
		 */
		private final void preProcessChanges(
				Node parentNode,
				Node changesNode, 
				boolean splitKey) throws IllegalStateException, DOMException, IOException,
				HttpException, URISyntaxException {
			
			String parentKey = null;
			// The parent's key is used to disambiguate duplicate matches.
			Node pKey = parentNode.getAttributes().getNamedItem("key");
			if (pKey != null){
				parentKey = pKey.getNodeValue();
			}
			
			if (changesNode == null) {
				return;
			}
			NodeList changesChildNodeList = changesNode.getChildNodes();
			if (changesChildNodeList == null) {
				return;
			}
			NamedNodeMap changesChildAttributes;
			int changesChildNodeListLength = changesChildNodeList.getLength();
			for (int i = 0; i < changesChildNodeListLength; i++) {
				Node changesChildNode = changesChildNodeList.item(i);
				if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
					changesChildAttributes = changesChildNode.getAttributes();
					Node keyNode = changesChildAttributes.getNamedItem("key");
					
					if (keyNode != null) {
						
						// Changes whose key is already mapped need no lookup.
						Node subjectNode = getNode(keyNode.getNodeValue());
						
						if (subjectNode == null) {
							String key = keyNode.getNodeValue();
							// Example key "a/b/c": with splitKey it becomes "c", otherwise "b/c".
							if (splitKey) {
								key = key.substring(key.lastIndexOf('/')+1);
							} else {
								key = key.substring(key.indexOf('/')+1);
							}
							
							String query = 
								"//*[local-name()='" + PublishServiceUtil.getLocalName(changesChildNode) + "']" 
								+ "[@key='" + key + "']" 
								+ "[not(ancestor::Changes)]";
							
							NodeList nodes = PublishServiceUtil.xPathQuery(parentNode, query);
							
							// Several matches are narrowed by prefixing the parent's key to the
							// query.
							if (nodes.getLength() > 1){
								if (parentKey != null){
									query = "//*[@key='"+parentKey+"']" + query; // prepend parent key to query
									nodes = PublishServiceUtil.xPathQuery(parentNode, query);
								}
							}
							
							// Only a single match is mapped.
							if (nodes.getLength() == 1){
								Node newNode = nodes.item(0);
								NamedNodeMap attributes = changesChildNode.getAttributes();
								if (attributes != null) {
									// map this directly if it has a key
									Node kNode = attributes.getNamedItem("key");
									if (kNode != null){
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

		/**
		 * Applies each keyed change to its mapped node: copies all of the change's attributes onto
		 * the node, then applies its child elements through applyChanges. Changes whose target is
		 * not mapped are ignored.
		 */
		private final void processChanges(
				Node changesNode, 
				boolean splitKey) {
			if (changesNode == null) {
				return;
			}

			NodeList changesChildNodeList = changesNode.getChildNodes();
			if (changesChildNodeList == null) {
				return;
			}
			NamedNodeMap changesChildAttributes;
			NamedNodeMap subjectNodeAttributes;
			int changesChildNodeListLength = changesChildNodeList.getLength();
			for (int i = 0; i < changesChildNodeListLength; i++) {
				Node changesChildNode = changesChildNodeList.item(i);
				if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
					changesChildAttributes = changesChildNode.getAttributes();
					Node keyNode = changesChildAttributes.getNamedItem("key");
					
					if (keyNode != null) {
					
						String key = keyNode.getNodeValue();
						// With splitKey only the last key segment is looked up.
						if (splitKey) {
							key = key.substring(key.lastIndexOf('/')+1);
						}
						
						Node subjectNode = getNode(key);
						
						if (subjectNode != null) {
							subjectNodeAttributes = subjectNode.getAttributes();
							
							int changesChildAttributesLength = changesChildAttributes.getLength();
							// Every attribute of the change, key included, is imported onto the
							// target.
							for (int j = 0; j < changesChildAttributesLength; j++) {
								Node changesChildAttribute = changesChildAttributes.item(j);
								subjectNodeAttributes.setNamedItem(subjectNode.getOwnerDocument().importNode(changesChildAttribute, true));
							}
							
							// The change's child elements describe edits inside the target.
							applyChanges(subjectNode, changesChildNode.getChildNodes());
						}
					}
				}
			}
		}
		
		/**
		 * Applies change tasks to a node: contents recurses onto the same node, delete removes the
		 * mapped node with that key, an existing child with the task's name gets its attributes
		 * and text, and an unknown child is imported as new.
		 */
		private final void applyChanges(Node subjectNode, NodeList changeTaskNodeList) {
			if (changeTaskNodeList == null) {
				return;
			}
			
			String changeTaskNodeName;
			Node subjectChildNode;
			NamedNodeMap changeTaskAttributes;
			NamedNodeMap subjectChildAttributes;
			
			int changeTaskNodeListLength = changeTaskNodeList.getLength();
			for (int i = 0; i < changeTaskNodeListLength; i++) {
				Node changeTaskNode = changeTaskNodeList.item(i);
				if (changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
					changeTaskNodeName = changeTaskNode.getNodeName();
					
					subjectChildNode = PublishServiceUtil.getChildElementByTagName(subjectNode, changeTaskNodeName, 0);
					
					// contents tasks are applied to the node itself, not to its contents child.
					if ("contents".compareTo(changeTaskNodeName) == 0){
						applyChanges(subjectNode, changeTaskNode.getChildNodes());
					}else if ("delete".compareTo(changeTaskNodeName) == 0){
						
						changeTaskAttributes = changeTaskNode.getAttributes();
						Node keyNode = changeTaskAttributes.getNamedItem("key");
						
						if (keyNode != null) {						
							// Delete removes only a mapped node; unknown keys are ignored.
							Node _subjectNode = getNode(keyNode.getNodeValue());
							if (_subjectNode != null) {
								_subjectNode.getParentNode().removeChild(_subjectNode);
							}
						}
					}else{
						if (subjectChildNode != null){
							changeTaskAttributes = changeTaskNode.getAttributes();
							subjectChildAttributes = subjectChildNode.getAttributes();
								
							int changeTaskAttributesLength = changeTaskAttributes.getLength();
							for (int j = 0; j < changeTaskAttributesLength; j++) {
								Node changesTaskAttribute = changeTaskAttributes.item(j);
								subjectChildAttributes.setNamedItem(subjectChildNode.getOwnerDocument().importNode(changesTaskAttribute, true));
							}
								
							// The child's text content is replaced by the task's text.
							subjectChildNode.setTextContent(changeTaskNode.getTextContent());
						}else{
							Node cloneNode = subjectNode.getOwnerDocument().importNode(changeTaskNode, true);
							
							 // A new description goes first in the node; other new children go
							 // into contents, or at the end when there is none.
							 if ("base:description".compareTo(changeTaskNode.getNodeName()) == 0) {
								
								Node firstChildNode = subjectNode.getFirstChild();
								
								if (firstChildNode == null) {	
									subjectNode.appendChild(cloneNode);
								}else{
									subjectNode.insertBefore(cloneNode, firstChildNode);
								}
							} else {
							
								Node contentsNode = PublishServiceUtil.getChildElementByTagName(subjectNode, "contents", 0);
		
								if (contentsNode == null) {	
									subjectNode.appendChild(cloneNode);
								}else{
									contentsNode.appendChild(cloneNode);
								}
						
							}
						}
					}
				}
			}
		}

		/**
		 * Builds compound keys from every suffix of the hierarchy plus the key. Example: hierarchy
		 * [A, B] and key k give ["A/B/k", "B/k"].
		 */
		private final String[] constructKeys(List<String> keyHierarchy, String key) {
			String[] keys = new String[0];
			
			// A null hierarchy gives no keys.
			if (keyHierarchy != null) {
				keys = new String[keyHierarchy.size()];
				
				for (int i = 0; i < keys.length; i++) {
					StringBuffer keyStringBuffer = new StringBuffer();

					int keyHierarchySize = keyHierarchy.size();
					// Levels from i to the end are joined with '/'.
					for (int j = i; j < keyHierarchySize; j++) {
						String keyLevel = keyHierarchy.get(j);
						keyStringBuffer.append(keyLevel);
						if (j < keyHierarchySize - 1) {
							keyStringBuffer.append('/');
						}
					}
					if (key != null){
						keyStringBuffer.append('/');
						keyStringBuffer.append(key);
					}
					
					keys[i] = keyStringBuffer.toString();
				}
			}
			return keys;
		}
	}

	/**
	 * If the string matches a template message name, substitute that message.
	 */
	private String substituteTemplateMessage(String label) {
		// Labels of the form "%templateMessages_Name" are replaced by the public static field Name
		// of TemplateMessages; anything else, or a name with no such field, is returned unchanged.
		if (label != null && label.startsWith("%templateMessages_")) {
			// Example: "%templateMessages_Report1" gives the field key "Report1".
			String key = label.substring("%templateMessages_".length());
			try {
				Field field = TemplateMessages.class.getField(key);
				label = (String) field.get(null);
			} catch (Exception e) {
				// not a message to substitute
			}
		}
		return label;
	}
}
