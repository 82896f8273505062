package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportPostRequest;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	public static String postResource(IInternalHttpServiceExecutionContext context, byte[] resourceFileContents, String contentType, String slug)
			throws Exception {
		IHttpClientWrapperService httpClient = (IHttpClientWrapperService) context.getService(IHttpClientWrapperService.class);
		HttpResponse response = null;

		// We will first check to see if this is an update
		String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace() + "/" + slug;
		response = httpClient.headResource(url, context.getRequest());
		try {
			// Only an exact 200 from the HEAD counts as an existing resource; any other status, or
			// no response, goes straight to the POST.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				// The HEAD response is released here because the variable is about to be reused
				// for the DELETE; the finally block then releases the DELETE response, or the HEAD
				// response again when no delete happened.
				httpClient.finalizeResponse(response);
				// The above returns a 200 - in which case the resource already exists
				// - so we will delete it then recreate it.
				response = httpClient.deleteResource(url, "*", context.getRequest());
			}
		} finally {
			httpClient.finalizeResponse(response);
		}

		// The POST goes to the namespace collection, not the slug URL; the slug is passed
		// separately so storage can name the new resource from it.
		response = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace(), resourceFileContents,
				resourceFileContents.length, contentType, slug, context.getRequest());
		try {
			if (response == null) {
				RestService.setError(context.getResponse(), 500, "Could not create resource");
				return null;
			}

			Header header = response.getFirstHeader("Location");
			if (header == null) {
				// A response without a Location header is treated as not created, but no error
				// status is set on the outgoing response, unlike the null case above.
				return null;
			}

			// Returns only the last path segment of the Location header, so a Location of
			// ".../templates/abc" yields "abc". A Location ending in "/" yields an empty string.
			return header.getValue().substring(header.getValue().lastIndexOf("/") + 1);
		} finally {
			httpClient.finalizeResponse(response);
		}
	}

	private String postResource(IInternalHttpServiceExecutionContext context, File resourceFile, String contentType, String slug) throws Exception {
		byte[] content = StreamUtil.toBytes(new FileInputStream(resourceFile));
		return postResource(context, content, contentType, slug);
	}

	
	public class ResponseBuilder
	{
		/**
		 * Every line added is followed by "<br/>"; after closeResponse, further additions are
		 * ignored, but closeResponse itself appends the closing tags again on each call.
		 */
		StringBuffer response =  new StringBuffer("<html><body>");
		private boolean closed;
		
		public void addToResponse(String str)
		{
			if (!closed){
				this.response.append(str);
				this.response.append("<br/>");
			}
		}

		public String closeResponse() {
			response.append("</body></html>");
			this.closed = true;
			return response.toString();
		
		}
		
	}

	protected void doGetResourceInternal(IInternalHttpServiceExecutionContext context, String uri) throws UnsupportedEncodingException, Exception {

		String uriStr = RequestUtils.getRequestURI(context.getRequest());
		PublishService.logger.debug(context.getRequest().getRequestLine().getMethod() + ": " + uriStr);

		String uriFragment = uriStr.substring(uriStr.lastIndexOf("/") + 1);
		String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getNamespace() + "/" + uriFragment;

		IHttpClientWrapperService httpClient = (IHttpClientWrapperService) context.getService(IHttpClientWrapperService.class);
		HttpResponse response = httpClient.getResource(url, context.getRequest());
		if (response == null) {
			context.getResponse().setStatusCode(404);
			return;
		}
		try {
			HttpClientUtil.setResponse(context.getResponse(), response, uriStr);
		} finally {
			httpClient.finalizeResponse(response);
		}
	}

	protected void doGetPrintReport(PubResourceContext pubResourceContext) throws Exception {
		HttpRequest request = pubResourceContext.getExecutionContext().getRequest();
		HttpResponse response = pubResourceContext.getExecutionContext().getResponse();
		URLDisector requestURL = new URLDisector(request);
		// Keys are looked up in lower case, so only presence counts: "?includeComments=false"
		// still turns comments on.
		boolean includeAttributes = requestURL.keyValuePairs.containsKey("includeAttributes".toLowerCase());
		boolean includeComments = requestURL.keyValuePairs.containsKey("includeComments".toLowerCase());

		String uriStr = RequestUtils.getRequestURI(request);
		PublishService.logger.debug(request.getRequestLine().getMethod() + ": " + uriStr);

		// The service segment is taken after the last "/", so a "/" inside the query string would
		// move the cut into the query; any query remaining is trimmed next.
		String uriFragment = uriStr.substring(uriStr.lastIndexOf("/") + 1);
		if (uriFragment.contains("?"))
			uriFragment = uriFragment.substring(0, uriFragment.indexOf("?"));

		String serverURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getNamespace() + '/';

		String artifactURI = requestURL.getFirstValue("resourceURI");
		String format = requestURL.getFirstValue("format");
		OutputFormat outputFormat = null;
		// An empty or missing format falls back to PDF.
		if (format != null && !format.equals("")) {
			outputFormat = OutputFormat.getOutputFormat(format);
		} else {
			outputFormat = OutputFormat.PDF;
		}
		String reportName = "";
		// With no resourceURI parameter, artifactURI is null and the name ends in the text "null".
		reportName = uriFragment + artifactURI;

		JSONObject reportInfo = new JSONObject();

		reportInfo.put("appendDate", "true");
		reportInfo.put("output", outputFormat.getRPEFormatName());
		reportInfo.put("artifacts", artifactURI);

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
		param.put("value", ((IConfig) pubResourceContext.getExecutionContext().getService(IConfig.class)).useOldPDFEngineOnPrint());
		parameters.add(param);
		// Only the "collection" service sends _collectionURI, and it reuses the same resourceURI
		// value.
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
		reportInfo.put("url", serverURL + "templateLibrary/printArtifact");

		PublishService.logger.debug("Print report request: \n" + reportInfo.toString());
		
		// The same UTF-8 bytes become the body of the internal POST; getReportCommand also
		// receives the JSON object itself.
		byte[] postData = reportInfo.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		
		IInternalExecutionService executionService = (IInternalExecutionService) pubResourceContext.getExecutionContext().getService(IInternalExecutionService.class);
		String correlationId = executionService.getCorrelationIdFromRequest(request);
		
		// Pass all the headers except Request-URI into the context...
		Map<String, String> headers = new HashMap<String, String>();
		
		for (Header header : request.getAllHeaders()) {
			// Every other incoming header, including authentication ones, is copied to the
			// internal POST; for a repeated header name only the last value is kept.
			if (!"Request-URI".equals(header.getName()))
				headers.put(header.getName(), header.getValue());
		}
		
		// Set after copying, so it overrides any Report-Priority the caller sent.
		headers.put("Report-Priority", "1");
		
		OAuthAccessToken at = executionService.getAccessTokenFromRequest(request);
		IInternalHttpServiceExecutionContext context = executionService.createCommandContextForPost(at, null, serverURL + "report", postData, "application/json", headers, correlationId);
		ReportPostRequest command = getGenerateReportCommand(context, reportInfo);
		ICommandRunnerService commandRunner = (ICommandRunnerService)context.getService(ICommandRunnerService.class);
		// runCommand is expected to finish before getResultUri is read; a null result URI means
		// the report was not produced.
		commandRunner.runCommand(command);
		
		
		String uri = command.getResultUri();
		PublishService.logger.debug("Report printArtifact result: " + uri);
		if (uri == null){
			PublishService.logger.error(NLS.bind(PublishMessages.Print_UnableToPrint, uriFragment, command.getStatus()));
			// Only the status message is written to the body; the status code of the outgoing
			// response is not set here.
			HttpClientUtil.setBodyResponse(response, command.getStatusMsg());
			return;
		}
		
		IHttpClientWrapperService httpClient = (IHttpClientWrapperService) context.getService(IHttpClientWrapperService.class);
		HttpResponse jsonRes = httpClient.getResource(uri, context.getRequest());
		if(jsonRes.getStatusLine().getStatusCode() != 200){
			PublishService.logger.error(NLS.bind(PublishMessages.Print_UnableToPrint, uriFragment, command.getStatusMsg()));
			HttpClientUtil.setResponse(response, jsonRes, uriStr);
			return;
		}

		
		// name the report after the artifact's identifier and title when both are known
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(artifactURI, true);
		if (describeInfo != null) {
			// Both values must be non-empty; a null identifier or title would throw here.
			if (!describeInfo.title.equals("") && !describeInfo.identifier.equals(""))
				reportName = describeInfo.identifier + "- " + describeInfo.title;

		}
		// The file name is the artifact's identifier and title, or else uriFragment followed by
		// the raw artifactURI, plus the format's extension; it is placed between quotes without
		// escaping.
		jsonRes.addHeader("Content-Disposition", "attachment; filename=\"" + reportName + outputFormat.getFileExtension() + "\"");

		// Unreachable as a guard: jsonRes was already dereferenced for its status code and header,
		// so a null from getResource fails earlier with a NullPointerException.
		if (jsonRes == null) {
			PublishService.logger.error(NLS.bind(PublishMessages.Print_UnableToPrint, uriFragment, command.getStatusMsg()));
			PublishService.logger.debug("Request: " + reportInfo.toString());
			HttpClientUtil.setBodyResponse(response, command.getStatusMsg());
			response.setStatusCode(404);
			return;
		}
		
		// copy the results to the return request
		HttpClientUtil.setResponse(response, jsonRes, uriStr);
	}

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
		// The first child of the review document is expected to contain an rrmReview:Review
		// element; the identifier is added under it before the document is copied.
		docElement = PublishServiceUtil.getChildElementByTagName(reviewDoc.getFirstChild(), "rrmReview:Review", 0);
		Element identifierElement = PublishServiceUtil.createElement(reviewDoc, docElement, null, "rrm:identifier");

		identifierElement.setTextContent(reviewURI);

		// now just append the document
		PublishServiceUtil.appendNode(resourceElement, reviewDoc);

		// describe query for the review
		StringBuffer sb = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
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
		// Results and comments are fetched only when the describe query names a resourceContext,
		// because the results request needs it as its owning context header.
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
			// A missing comments document is skipped, so the review still publishes with an empty
			// comments element.
			if (commentDoc  != null) 
				PublishServiceUtil.importNodes(commentDoc, commentsElement);
			
			// get any artifact comments too...
			NodeList artifactReviewIds = PublishServiceUtil.xPathQuery(reviewDoc, "//rrmReview:artifactId");
			for (int i = 0; i < artifactReviewIds.getLength(); i++) {
				Node artifactElement = artifactReviewIds.item(i);
				String artifactText = artifactElement.getTextContent();
				// Keeps the text between the last "/" and the last "?". For
				// ".../resources/_a1?revision=3" this gives "_a1". If a "/" follows the "?",
				// substring throws.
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

	private static final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String pubType) {
		boolean status = true;
		String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();
		// The generic resource service accepts any type; a specific service must match the plural
		// of the requested type, compared ignoring case.
		if (serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0) {
			// If this is a specific resource service - ensure the url is
			// consistent!
			try {
				// An unknown type name makes valueOf throw, and that is reported as invalid rather
				// than passed on.
				PubType pt = PubType.valueOf(pubType.toUpperCase());
				if (serviceName.compareTo(pt.plural.toUpperCase()) != 0)
					status = false;
			} catch (Exception e) {
				PublishService.logger.error(e.getMessage(), e);
				return false;
			}
		}
		return status;
	}

	public static Document getResource(PubResourceContext pubResourceContext, String resourceURI, boolean includeAttachments, Document filterDoc, boolean includeDescribe, 
			boolean getAllVersions, boolean includeArtifactCollections) throws Exception {
		// Delegates with the last flag set to false.
		return getResource(pubResourceContext, resourceURI, includeAttachments, filterDoc, includeDescribe, getAllVersions, includeArtifactCollections, false);
	}
}
