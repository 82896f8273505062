package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.DefaultExchangeHTTPSerializer;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReports;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportPostRequest;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;

public class LegacyPublishService {
    private final IInternalDomainService domainService;

    /**
     * Returns the stored report-template JSON, narrowed to templates that match the types of the
     * resources listed in the request body, which is a JSON array of URLs.
     */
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
        // An empty body or one starting with "NONE" skips type collection, so the templates are
        // returned unfiltered.
        if (jsonRequestString != null && !jsonRequestString.isEmpty() && !jsonRequestString.startsWith("NONE")) {
            JSONArray resourceArray = JSONArray.parse(new StringReader(jsonRequestString));
            ListIterator<?> iterator = resourceArray.listIterator();
            Set<String> urlsForQuery = Sets.newHashSet();
            while (iterator.hasNext()) {
                String url = iterator.next().toString();
                // A URL counts as local when it contains the configured front-side URL anywhere in
                // it.
                if (url.contains(Config.getInstance().getRDMFrontSideURL())) {
                    urlsForQuery.add(url);
                    continue;
                }
                // External URLs get type 1. Empty strings and URLs containing "dojo" are left out
                // of the map entirely.
                if (!url.isEmpty() && !url.contains("dojo")) {
                    types.put(url, 1);
                }
            }
            if (!urlsForQuery.isEmpty()) {
                long timer = System.currentTimeMillis();
                // A single query resolves the types of all local URLs at once, and the results are
                // merged into the same map as the external URLs.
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
        // A null content type is treated as empty, so it never matches JSON.
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
            _tracer.debug("Json content detected", new Object[] { contentType });
            long timer = System.currentTimeMillis();
            MappedJsonObject transform = MappedJsonObject.parse(stream);
            // Filtering runs only when at least one resource type was collected. An empty map
            // returns the stored JSON after reserialization alone.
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

    /**
     * Serves a stored publish template, or the reports feed, from JFS storage. It looks the item
     * up by the final path segment of the request URI.
     */
    protected void doGetResourceInternal(InternalHttpExecutionContext context, String uri, Tracer _tracer)
            throws UnsupportedEncodingException, Exception {
        String _source = Tracer.getSource(this, "doGetResourceInternal");
        _tracer.call(_source, new Object[] { context, uri });

        HttpRequest contextrequest = context.getRequest();
        String requestURI = RequestUtils.getRequestURI(contextrequest);
        _tracer.debug(context.getRequest().getRequestLine().getMethod() + ": " + requestURI, new Object[] { requestURI });
        // Only the last path segment of the request URI is used as the stored template's name
        // under the template storage area.
        String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        String location = Config.getInstance().getJFSStorageUrl()
                + PublishServiceUtil.TemplateLocation.getStorageName() + "/" + name;
        _tracer.debug("Retrieving from storage using " + location, new Object[] { location });

        IServiceRequest request = IStorageService.RETRIEVE.create(context.getStorageParams().setURI(location));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream) response.getAdapter(InputStream.class);
        byte[] contentBytes = null;
        String contentType = response.getContentType();
        // JSON content is parsed and reserialized with URIStyle.URI. Any other content type is
        // copied as raw bytes.
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
            _tracer.debug("Json content detected", new Object[] { contentType });
            MappedJsonObject transform = MappedJsonObject.parse(stream);
            contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            addContentToResponse(context.getResponse(), contentBytes, contentType);
        } else {
            // The reports feed is cleaned only for callers that isInternalUserAgent does not
            // recognize. Internal callers get the stored feed unchanged.
            if (Strings.nullToEmpty(requestURI).contains("/publish/report/reportsFeed")
                    && !isInternalUserAgent(context.getRestParams())) {
                stream = cleanReportsFeed(stream, contentType, _tracer);
            }
            contentBytes = StreamUtil.toBytes(stream);
        }
        addContentToResponse(context.getResponse(), contentBytes, contentType);
        _tracer.debug(context.getResponse().getStatusLine() + ": " + location, new Object[] { location });
        _tracer.endCall(_source);
    }

    /**
     * Builds a report-generator request from query parameters, runs it as a command, then streams
     * the resulting document back with a browser-specific Content-Disposition filename.
     */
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
        // The query string is removed from the segment in case the request URI includes one.
        if (name.contains("?")) {
            name = name.substring(0, name.indexOf("?"));
        }

        String publishURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getStorageName() + "/";
        String artifact = requestUrl.getFirstValue("resourceURI");
        // Only resourceURI is required. Without it the request ends here with a bad request before
        // any report JSON is built.
        if (artifact == null) {
            _tracer.debug("No resource URI param found in request", new Object[0]);
            badRequest(request, response, "Missing resourceURI");
            _tracer.endCall(_source);
            return;
        }

        String outputFormatText = requestUrl.getFirstValue("format");
        OutputFormat outputFormat = null;
        // A missing or empty format defaults to PDF. Any other text is resolved by
        // OutputFormat.getOutputFormat.
        if (outputFormatText == null || outputFormatText.equals("")) {
            outputFormat = OutputFormat.PDF;
        } else {
            outputFormat = OutputFormat.getOutputFormat(outputFormatText);
        }

        _tracer.debug("Using output format " + outputFormat, new Object[] { outputFormat });
        String reportName = name + artifact;

        // Now build the JSON for Report Generator
        JSONObject jsonRequest = new JSONObject();
        // appendDate is sent as the string "true", while numberedHeaders further down is a JSON
        // boolean.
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
            // Values are joined with a trailing comma that is then removed. For example a and b
            // become "a,b".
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

        // Collections and modules also pass the artifact URI under a kind-specific parameter name
        // alongside "artifacts".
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

        // The template depends on the kind: module with layout book, empty or absent uses
        // printModuleBook, and table uses printModuleTable. Any other module layout leaves "url"
        // unset. Requirement and collection share printArtifact, and all other kinds are rejected
        // with a bad request.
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
        // The report request is serialized as UTF-8 bytes and posted internally as
        // application/json.
        InputStream requestContent = new ByteArrayInputStream(jsonRequest.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));

        IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance()
                .getService(IInternalExecutionService.class);
        String correlationId = internalExecutionService.getCorrelationIdFromRequest(request);
        Map<String, String> headers = new HashMap<String, String>();
        for (Header header : request.getAllHeaders()) {
            if (!"Request-URI".equals(header.getName()))
                headers.put(header.getName(), header.getValue());
        }
        // Every incoming header except Request-URI is forwarded to the internal POST to
        // <publishURL>report. Report-Priority is always forced to "0", overriding any client
        // value.
        headers.put("Report-Priority", "0");
        InternalHttpExecutionContext context = internalExecutionService.createCommandContextForPost(null,
                publishURL + "report", requestContent, "application/json", headers, correlationId, null,
                pubResourceContext.getConfiguration().getLocalUri());

        ReportPostRequest generateReportCommand = null;
        try {
            String jsonRequestString = null;
            // The original request body is passed to the report command. A blank body becomes
            // null, and a read failure is only logged, so the command then gets null.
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
        // A blank result URI means the command produced no report. The command's status message
        // goes into both the log and the body, and the status is set to 500.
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

        // The report command returns only a URL. The finished document is fetched from it and its
        // whole exchange, status included, is written onto the client response.
        IServiceExchange x = IRestClient.GET.create(new RestParams().setURI(uri)).executeWithExchange();
        DefaultExchangeHTTPSerializer.INSTANCE.serialize(x, response);
        // Serialization has already written the failed exchange to the response, so this branch
        // only logs and returns.
        if (x.getError() != null) {
            PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name,
                    generateReportCommand.getStatusMsg()), x.getError());
            _tracer.endCall(_source);
            return;
        }

        DescribeInfo info = pubResourceContext.getDescribeInfo(artifact, true);
        // The ID/title name is used only when both fields are non-empty. Otherwise the name falls
        // back to the last path segment plus the resource URI, plus the format's extension.
        if (info != null && !info.title.equals("") && !info.identifier.equals("")) {
            // File name in the form '<ID>- <TITLE>'
            reportName = info.identifier + "- " + info.title + outputFormat.getFileExtension();
        } else {
            reportName = (reportName + outputFormat.getFileExtension());
        }
        
        Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent");
        // The User-Agent comes from the internal POST context built above. That context copied
        // every incoming header except Request-URI, so this is the browser's value.
        if (userAgentHeader != null && (userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))){
            try{
            // URLEncoder produces form encoding, which turns spaces into '+'. The '+' is swapped
            // for %20 so the RFC 5987 filename* value decodes back to spaces.
            reportName = URLEncoder.encode(reportName,"UTF-8");
            reportName = reportName.replace("+", "%20");
            }catch(UnsupportedEncodingException e){
                _tracer.warn(String.format("Unsupported encoding exception for %s: %s", reportName, e.getMessage()), reportName);
                PublishService.logger.info("Unable to encode the report name "+ reportName,e);
            }
            // Firefox and Chrome take the RFC 5987 form filename*=UTF-8''<percent-encoded>. If
            // encoding fails, the name from before encoding is still used here.
            context.getResponse().addHeader("Content-Disposition", "attachment; filename*=UTF-8''"+reportName);
        } else if (userAgentHeader != null && userAgentHeader.getValue().contains("Safari")) {
            // The UTF-8 bytes of the name are passed on as ISO-8859-1 characters
            reportName = PublishRPEReportsUtils.decodeReportName(reportName);
            // Safari gets a plain quoted filename whose characters are the UTF-8 bytes of the name
            // read back as ISO-8859-1, one character per byte. A two-byte UTF-8 character
            // therefore becomes two Latin-1 characters in the header value.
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
    
    /**
     * Sets the entity with the given content type and an explicit Content-Length equal to the byte
     * count. The byte array must not be null.
     */
    protected void addContentToResponse(HttpResponse response, byte[] contentBytes, String contentType) throws Exception {
        
        InputStream contentStream = new ByteArrayInputStream(contentBytes);
        BasicHttpEntity outEntity = new BasicHttpEntity();

        outEntity.setContentType(contentType);
        response.setEntity(outEntity);

        // The content stream is attached after the entity is placed on the response. The headers
        // are set explicitly in addition to the entity's own content type.
        outEntity.setContent(contentStream);
        response.setHeader("Content-Length", String.valueOf(contentBytes.length));
        response.setHeader("Content-Type", contentType);

    }
}
