package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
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
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReports;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportPostRequest;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.Header;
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

	private final IInternalDomainService domainService;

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
		// The last path segment selects the template: "module", "requirement" or "collection"; any
		// other value is rejected further down with "Unsupported service".
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1); //$NON-NLS-1$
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
		// An empty or missing format falls back to the legacy PDF output.
		if(outputFormatText != null && !outputFormatText.equals("")) { //$NON-NLS-1$
			outputFormat = OutputFormat.getOutputFormat(outputFormatText);
		} else {
			//default is PDF
			outputFormat = OutputFormat.LEGACY_PDF;
		}
		String reportName = ""; //$NON-NLS-1$
			// The report name starts as the segment name followed by the full artifact URI; it is
			// replaced below when describe info supplies an identifier and title.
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

		// Multiple attributeURI values are joined with commas into a single "_attributeURI"
		// parameter; for example a and b become "a,b".
		String[] attributes = requestUrl.getValues("attributeURI"); //$NON-NLS-1$
		if (attributes != null) {
			StringBuilder attributeURI = new StringBuilder();
			for (int i = 0; i < attributes.length; i++) {
				attributeURI.append(attributes[i]);
				attributeURI.append(',');
			}
			// Removes the trailing comma; this assumes a non-null array has at least one element,
			// since an empty one would fail here.
			attributeURI.deleteCharAt(attributeURI.length() - 1);

			param = new JSONObject();
			param.put("name", "_attributeURI"); //$NON-NLS-1$ //$NON-NLS-2$
			param.put("value", attributeURI.toString()); //$NON-NLS-1$
			params.add(param);
		}

		//whether to use the legacy PDF driver
		param = new JSONObject();
		param.put("name", "LegacyPDFDriver"); //$NON-NLS-1$ //$NON-NLS-2$
		// The legacy PDF driver flag is taken from the server configuration, not from the request.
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
			// Only "book", "table", empty or no layout set a template URL; any other layout leaves
			// "url" unset on the request.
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
		for(Header header : request.getAllHeaders()){
			// All client headers are forwarded to the internal report post except Request-URI.
			if(!"Request-URI".equals(header.getName())){ //$NON-NLS-1$
				headers.put(header.getName(), header.getValue());
			}
		}
		// Report-Priority is set last so that it overrides any value the client sent.
		headers.put("Report-Priority", "0"); //$NON-NLS-1$//$NON-NLS-2$
		final InternalHttpExecutionContext context = internalExecutionService.createCommandContextForPost(null, publishURL + "report", requestContent, "application/json", headers, correlationId, null, //$NON-NLS-1$ //$NON-NLS-2$
				pubResourceContext.getExecutionContext().getConfiguration());

		ReportPostRequest generateReportCommand = null;

		try {
			//Extract jsonRequest object from request
			String jsonRequestString = null;
			try {
				// The cast assumes the incoming request carries an entity; if it does not, the
				// exception is caught below and the command gets a null body string.
				jsonRequestString = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest)request).getEntity().getContent());
				PublishService.logger.debug("JSON Request:\n" + jsonRequestString); //$NON-NLS-1$
				// A blank body is passed on as null, so the report command sees one value for both
				// absent and empty input.
				if(CharUtil.isNullOrBlank(jsonRequestString)) {
					jsonRequestString = null;
				}
			} catch(Exception e) {
				PublishService.logger.warn("Could not parse JSON request string: " + e.getMessage()); //$NON-NLS-1$
			}

			generateReportCommand = PublishRPEReports.getGenerateReportCommand(domainService, pubResourceContext, context, jsonRequest, jsonRequestString);
			// Execute the Generate Report Operation on the command runner service thread
			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);
			commandRunner.runCommand(generateReportCommand);
		} catch (OperationCanceledException e) {
			// The failure text is the internal response's status line plus its body, which assumes
			// that response has an entity by the time the command is cancelled.
			String responseError = context.getResponse().getStatusLine().toString() + StreamUtil.inputStreamToString(context.getResponse().getEntity().getContent());
			PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, responseError));
			HttpClientUtil.setBodyResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, responseError));
			return;
		}

		final String uri = generateReportCommand.getResultUri();

		// An empty result URI marks a failed generation; the command's status message becomes the
		// error text and the request ends with a 500.
		if (uri.equals("")) { //$NON-NLS-1$
			PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()));
			HttpClientUtil.setBodyResponse(response, NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()));
			response.setStatusCode(500);
			return;
		}
		PublishService.logger.debug("Report printArtifact result: " + uri); //$NON-NLS-1$

		// The finished report is fetched from the result URI and streamed straight into the client
		// response; errors are logged after the body and status are already written.
		IServiceExchange x = IRestClient.GET.create(new RestParams().setURI(uri)).executeWithExchange();
		DefaultExchangeHTTPSerializer.INSTANCE.serialize(x, response);

		if (x.getError() != null) {
			PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Print_UnableToPrint, name, generateReportCommand.getStatusMsg()), x.getError());
			PublishService.logger.debug("Request: " + jsonRequest.toString()); //$NON-NLS-1$
			return;
		}

        // A readable file name needs both an identifier and a title; with either one empty, the
        // fallback is the request name plus the artifact URI plus the format's extension.
        PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(artifact, true);
		if( info != null && !info.title.equals("") && !info.identifier.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			reportName = (info.identifier + "- " + info.title + outputFormat.getFileExtension()); //$NON-NLS-1$
		} else {
			reportName = reportName + outputFormat.getFileExtension();
		}

		//set the download file name in the form the browser expects
		Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent"); //$NON-NLS-1$

		// The Firefox and Chrome check comes before the Safari one because a Chrome user agent
		// also contains "Safari"; reversing them would send Chrome down the ISO-8859-1 path.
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

			// The filename* form with UTF-8'' expects a percent-encoded value, which is why
			// encoding failures still fall through and add the header with the raw name.
			context.getResponse().addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + reportName); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if(userAgentHeader != null && userAgentHeader.getValue().contains("Safari")) { //$NON-NLS-1$
			//For Safari, ensure that filenames which have Å or similar special
			//characters will actually be correctly applied.
			reportName = PublishRPEReportsUtils.decodeReportName(reportName);

			// The UTF-8 bytes are reread as ISO-8859-1 so each byte becomes one header character;
			// for example "Å" becomes the two characters 0xC3 0x85, which the browser reassembles.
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


	/**
	 * Builds a "resource" document holding the review, its RDF description, its results and the
	 * comments on the review and on each reviewed artifact. Returns null only when the review
	 * itself cannot be loaded; later lookups that fail return what has been gathered so far.
	 */
	private Document getReview(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		// Prepare the resource reference
		Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource"); //$NON-NLS-1$
		resourceDOM.appendChild(resourceElement);

		// Gets the DOM of the review resource
		StringBuffer reviewRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		reviewRequestStringBuffer.append("/reviews/"); //$NON-NLS-1$
		reviewRequestStringBuffer.append(resourceId);
		Document reviewDOM = pubResourceContext.getResourceDocument(reviewRequestStringBuffer.toString(), null);

		if (reviewDOM == null) {
			return null;
		}

		// Get the review node
		Element reviewElement = PublishServiceUtil.getChildElementByTagName(reviewDOM.getFirstChild(), "rrmReview:Review", 0); //$NON-NLS-1$

		// Add the rrm:identifier to the review
		Element identifierElement = PublishServiceUtil.createElement(reviewDOM, reviewElement, null, "rrm:identifier"); //$NON-NLS-1$
		// The review's own id is stored as rrm:identifier so that later consumers of the document
		// can find it.
		identifierElement.setTextContent(resourceId);

		// Append the review to the resource
		PublishServiceUtil.appendNode(resourceElement, reviewDOM);

		// Gets the DOM of the review resource using DESCRIBE query
		StringBuffer rdfRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		rdfRequestStringBuffer.append("/reviews/"); //$NON-NLS-1$
		rdfRequestStringBuffer.append(resourceId);
		IServiceRequest describeRequest = IQueryService.DESCRIBE.create(new QueryParams().setURIs(new String[] { rdfRequestStringBuffer.toString() }));
		IServiceResponse describeResponse = describeRequest.execute();
		Document rdfDOM = PublishServiceUtil.loadDOMInputStream((InputStream)describeResponse.getAdapter(InputStream.class));

		if (rdfDOM == null) {
			return resourceDOM;
		}

		PublishServiceUtil.importNodes(rdfDOM, resourceElement);

		// Get the context from the review
		NodeList nodeList = PublishServiceUtil.xPathQuery(rdfDOM, "/rdf:RDF/rdf:Description/*[local-name()='resourceContext']/@rdf:resource"); //$NON-NLS-1$

		// Without a resourceContext the results request cannot be formed, so the document is
		// returned without results or comments.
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
		// The project area is URL-encoded because it is a full URI being placed in a query value.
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

		// Each artifact id is reduced to its last path segment with any trailing query removed;
		// for example ".../resources/ABC?x=1" becomes "ABC".
		for (int i=0; i<_artifactReviewId.getLength(); i++) {
			Node _artifactId = _artifactReviewId.item(i);
			String _artifactIdTextContent = _artifactId.getTextContent();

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

	/**
	 * When the request goes through the generic resource service, every type is accepted.
	 * Otherwise the artifact type must name a PubType whose plural matches the service name,
	 * ignoring case. An unknown type is logged and rejected.
	 */
	private static final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String artifactType) {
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

	/**
	 * Same as the full overload, with the last flag fixed to false.
	 */
	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact) throws Exception {
		return getResource(pubResourceContext, resourceId, generateContent, srcDom, prependUnderscore, primaryArtifact, false);
	}
}
