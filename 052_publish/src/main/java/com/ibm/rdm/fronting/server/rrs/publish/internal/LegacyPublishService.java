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

public class LegacyPublishService {

    private static final String EMPTY_STR = ""; //$NON-NLS-1$
    private static final String RESOURCE_URI_PARAM_NAME = "resourceURI"; //$NON-NLS-1$
    private final IInternalDomainService domainService;

    private static final String POS_PARAM_NAME = "pos"; //$NON-NLS-1$
    private static final String TYPES_PRJ_PARAM_NAME = "typesPrj"; //$NON-NLS-1$
    private static final String DELS_PRJ_PARAM_NAME = "delPrjCtxID"; //$NON-NLS-1$
    private static final String LINKS_ONLY_PARAM_NAME = "linksonly"; //$NON-NLS-1$
    private static final String NOLINKS_PARAM_NAME = "nolinks"; //$NON-NLS-1$

    public LegacyPublishService(IInternalDomainService domainService) {

        this.domainService = domainService;
    }

    @SuppressWarnings("unused")
    private static void addProcessLinks(Document artifactDOM) {

        NodeList callActivities = PublishServiceUtil.xPathQuery(artifactDOM,
                "//bpmn20:callActivity"); //$NON-NLS-1$
        NodeList titles = PublishServiceUtil.xPathQuery(artifactDOM,
                "//dc:title"); //$NON-NLS-1$
        for (int i = 0; i < callActivities.getLength(); i++) {
            Node callActivity = callActivities.item(i);
            String namespace = PublishServiceUtil.getNodeAttributeValue(
                    callActivity, "bpmn20:calledElement"); //$NON-NLS-1$

            namespace = "http://www.ibm.com/xmlns/Composer/" + namespace.split(":")[0]; //$NON-NLS-1$ //$NON-NLS-2$
            String title = PublishServiceUtil.getNodeAttributeValue(
                    callActivity, "bpmn20:name"); //$NON-NLS-1$
            String href = PublishServiceUtil.getNodeValue(artifactDOM,
                    "//bpmn20:import[@bpmn20:namespace='" + namespace //$NON-NLS-1$
                            + "']/@bpmn20:location"); //$NON-NLS-1$

            Element linkElement = artifactDOM.createElementNS(
                    "http://galbenia.net/xmlns/alm/rm/Base/v0.1", "base:link"); //$NON-NLS-1$ //$NON-NLS-2$
            linkElement.setAttribute("href", href); //$NON-NLS-1$
            linkElement.setAttribute("title", title); //$NON-NLS-1$
            linkElement.setAttribute("type", //$NON-NLS-1$
                    "application/x-com.ibm.rdm.ba.process+xml"); //$NON-NLS-1$

            // append link next to the first title
            titles.item(0).getParentNode().appendChild(linkElement);
        }

    }

    /**
     * Builds the report command without running it. Engine setup failure gives a 500 and doc spec
     * construction failure gives a 400, each followed by OperationCanceledException. A "dsxFile"
     * entry in the description takes precedence over building a doc spec from the request.
     */
    public ReportPostRequest getGenerateReportCommand(
            IInternalHttpServiceExecutionContext context,
            JSONObject reportDescription) throws OperationCanceledException,
            MalformedURLException, URISyntaxException {

        HttpRequest req = context.getRequest();
        HttpResponse response = context.getResponse();

        PublishRPEReports rpeReport = null;
        try {
            rpeReport = new PublishRPEReports(context);
        } catch (Exception e) {
            PublishServiceUtil.setResponse(response,
                    PublishMessages.RRDG_EngineConfigurationError, 500);
            // The error status and message are already written to the response, so callers treat
            // OperationCanceledException as "response done" and just return.
            throw new OperationCanceledException();
        }
        PublishRPEDSXFiles rpeDocumentSpec = new PublishRPEDSXFiles(
                domainService, context);
        JSONObject predefinedDSXFileURL = (JSONObject) reportDescription
                .get("dsxFile"); //$NON-NLS-1$
        RPEDocumentSpecification docSpec = null;
        // When "dsxFile" is present, constructDocSpec is not called and docSpec remains null when
        // passed to ReportRequest.
        if (predefinedDSXFileURL != null) {
            PublishRPEDSXFiles.loadDocSpec(predefinedDSXFileURL.toString(),
                    true, rpeReport.getConfig(), null);
        } else {
            try {
                docSpec = rpeDocumentSpec.constructDocSpec(rpeReport.getConfig(), req,
                        reportDescription);
            } catch (Exception e) {
                PublishService.logger.error(e);
                PublishServiceUtil.setResponse(response, e.getMessage(), 400);
                throw new OperationCanceledException();
            }
        }

        ReportRequest reportRequest = new ReportRequest(reportDescription,
                docSpec, rpeDocumentSpec.getReportRequest(), rpeReport, context);
        ReportPostRequest reportPostRequest = new ReportPostRequest(context,
                null, reportRequest);
        return reportPostRequest;
    }

    @SuppressWarnings("unchecked")
    public void doPost(IInternalHttpServiceExecutionContext context)
            throws Exception {

        HttpRequest req = context.getRequest();
        HttpResponse response = context.getResponse();
        URLDisector url = new URLDisector(req);

        String path = url.getPath();
        if (path.matches(".*/publish")) { //$NON-NLS-1$
            response.setStatusCode(200);
        } else if (path.matches(".*/publish/report")) { //$NON-NLS-1$

            long timeStart = System.currentTimeMillis();

            // repraw stays null only if parsing failed, and that path always returns before repraw
            // is used.
            JSONObject repraw = null;
            String jsonRequest = EMPTY_STR;
            try {
                jsonRequest = StreamUtil
                        .inputStreamToString(((BasicHttpEntityEnclosingRequest) req)
                                .getEntity().getContent());
                PublishService.logger.debug("JSON Request:\n" + jsonRequest); //$NON-NLS-1$

                // An empty body is routed through the same catch as unparsable JSON so both get
                // the 400 malformed-request response, which echoes the raw body.
                if (jsonRequest.equals(EMPTY_STR))
                    throw new Exception();
                repraw = JSONObject.parse(new StringReader(
                        jsonRequest));

            } catch (Exception e) {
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
                // getGenerateReportCommand writes its own error response before throwing
                // OperationCanceledException, so nothing more is written here.
                reportPostRequest = getGenerateReportCommand(context, repraw);
            } catch (OperationCanceledException e) {
                return;
            }

            ICommandRunnerService commandRunner = (ICommandRunnerService) context
                    .getService(ICommandRunnerService.class);

            // The priority header is read only from its first occurrence, and only the exact value
            // "1" marks the report as high priority; any other value, or no header, leaves the
            // default priority.
            if (req.getHeaders("Report-Priority").length > 0 && req.getHeaders("Report-Priority")[0].getValue().equals("1")) //$NON-NLS-1$
                    {
                reportPostRequest.setHighPrioriry();
            }

            // The report runs asynchronously and the 201 response carries the task URI in Location
            // for polling.
            IAsyncRRSCommandResult reportTask = commandRunner
                    .runCommandAsync(reportPostRequest);
            // Any Location header already on the response is cleared first so that the one sent
            // back always points at the task URI of this report.
            response.removeHeaders("Location"); //$NON-NLS-1$
            response.addHeader("Location", reportTask.getTaskUri()); //$NON-NLS-1$

            PublishService.logger.debug("Report request can be tracked " //$NON-NLS-1$
                    + reportTask.getTaskUri());

            PublishServiceUtil.setResponse(response,
                    NLS.bind(
                            PublishMessages.RRDG_ReportRequestSuccessful,
                            reportPostRequest.getReportNumber()),
                    201);

            long timeEnd = System.currentTimeMillis();
            PublishService.logger.debug("Report request processed on " //$NON-NLS-1$
                    + (timeEnd - timeStart) + " ms"); //$NON-NLS-1$
        } else {
            // Paths other than these two endpoints get a 400, with the same message in both the
            // body and the reason phrase.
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
            // The raw request URI is used here rather than the parsed path, so the query string
            // has to be removed by hand below.
            String reportUuid = request.getRequestLine().getUri();

            // take the last path segment
            reportUuid = reportUuid.substring(reportUuid.lastIndexOf('/') + 1);

            // Strip off the query parameters (i.e the ?s=/path/uuid)
            int questionIndx = reportUuid.lastIndexOf('?');
            // lastIndexOf('?') returns -1 when there is no query, and the segment is then kept
            // whole.
            if (questionIndx != -1)
                reportUuid = reportUuid.substring(0, questionIndx);

            {
                // Look up the HTTP client service
                IHttpClientWrapperService httpService = (IHttpClientWrapperService) context
                        .getService(IHttpClientWrapperService.class);

                String reportOnJFS = RRCConstants.Service.Internal;
                // The JFS storage URL is built as storage base + internal service path + "/" +
                // uuid.
                String reportOnJFSUrl = Config.getInstance().getJFSStorageUrl()
                        + reportOnJFS + "/" + reportUuid; //$NON-NLS-1$

                // Stays 0 when the delete call returns no response, and 0 is then written as the
                // status code.
                int respStatusCode = 0;
                HttpResponse jfsResponse = httpService.deleteResource(
                        reportOnJFSUrl, "*", request); //$NON-NLS-1$
                try {
                    if (jfsResponse != null) {
                        respStatusCode = jfsResponse.getStatusLine()
                                .getStatusCode();
                    }
                } finally {
                    // The JFS response is always handed back to finalizeResponse, even when
                    // reading the status fails, so the underlying connection is released.
                    httpService.finalizeResponse(jfsResponse);
                }

                response.setStatusCode(respStatusCode);

                // The report is removed from the recent reports feed only after storage confirms
                // the delete with 200. A feed removal failure is only logged and does not change
                // the status.
                if (respStatusCode == 200) {

                    // The full request URI, including any query, is passed here, not the stripped
                    // uuid.
                    boolean isRemovedFromFeed = ReportsRecentFeedsWorker.INSTANCE
                            .removeReportFromRecentReportFeed(request
                                    .getRequestLine().getUri(), context);
                    if (!isRemovedFromFeed) {
                        PublishService.logger.debug(
                                "Unable to remove report " + reportUuid + " from reports feed"); //$NON-NLS-1$ //$NON-NLS-2$

                    }

                } else {
                    // A storage status other than 200 is passed through unchanged to the client
                    // along with the error message.
                    RestService.setError(response, respStatusCode, NLS.bind(
                            PublishMessages.RRDG_Feed_UnableDeleteReport,
                            reportUuid));
                }

            }

        }

    }

}
