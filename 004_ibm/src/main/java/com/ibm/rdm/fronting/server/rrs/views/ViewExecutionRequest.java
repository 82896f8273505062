/*
 * Runs a view query for an HTTP request and writes the results into the context's response. The
 * view definition comes from the request body when the path carries no view id, or otherwise from
 * an internal GET of the persisted view in the same context. The definition is parsed into an RDF
 * model, the URL query parameters are bound to it, and the view is executed into an in-memory
 * buffer. The response's content type and status are then set from the results writer chosen by
 * the Accept header, including timeout and partial-result outcomes.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.rrs.views.execution.Counters;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.json.JsonViewQueryResultsFeedWriter;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.oslc.OslcViewQueryResultsWriter;
import com.ibm.rdm.fronting.server.rrs.views.validation.ViewValidator;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class ViewExecutionRequest extends ViewPostRequest {

	private static Log logger = LogFactory.getLog(ViewExecutionRequest.class);
	private static final Log perfLogger = PerfLog
			.getPerfLogger(ViewExecutionRequest.class);

	/**
	 * Holds the parsed view once createView has built it; after that, later createView calls
	 * ignore their stream and return this same view.
	 */
	private View myView = null;

	protected ViewExecutionRequest(InternalHttpExecutionContext context) {
		super(context);
	}

	public static IRRSServiceCommand create(
			InternalHttpExecutionContext context) {
		// When a valid OSLC header is present, no command is created here and null is returned.
		boolean oslcHeader = OslcViewExecutionRequest
				.hasValidOslcHeader(context);
		if (oslcHeader) {
			return null;
		}
		return new ViewExecutionRequest(context);
	}

	protected void validate() throws Exception {

		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "validate");

		// The inherited validation runs first, then the view validator that the registry returns
		// for the view RDF class checks the request context.
		super.validate();
		IValidatorRegistry validatorRegistry = (IValidatorRegistry) Activator
				.getInstance().getService(IValidatorRegistry.class);

		ViewValidator viewValidator = (ViewValidator) validatorRegistry
				.getResourceValidator(RRS30.viewClass);

		viewValidator.validateView(getContext());

		perfLog.endTiming();
	}

	protected void execute() throws Exception {

		// The try-with-resources block closes the timer run even when execution throws, so failed
		// executions are timed as well.
		try (TimeCounter.Run run = Counters.viewExecutionTime.start()) {

			PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "execute");

			long t1 = System.currentTimeMillis();

			// A null id means the path has no views service segment, so the view definition must
			// be in the request body.
			String viewId = getViewId(getContext());
			if (viewId == null) {
				// Inline view execution
				executeInlineView(getContext());
				Counters.inlineViewCount.increment();
			} else {
				executePersistedView(getContext(), viewId);
				Counters.persistedViewCount.increment();
			}
			
			if (logger.isDebugEnabled()) {
				// Latency is only computed when debug logging is on, so the normal path avoids the
				// string formatting.
				long latency = System.currentTimeMillis() - t1;
				logger.debug(NLS.bind("CRRRS4100I  View execution of ''{0}'' took: {1}ms", viewId == null ? "inline view" : viewId, latency));
			}

			perfLog.endTiming();
		}
	}

	private void executeInlineView(InternalHttpExecutionContext context)
			throws Exception {
		// The cast requires a request that encloses an entity, such as a POST; the entity content
		// is then read as the view definition.
		HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest) context
				.getRequest();
		executeView(context, request.getEntity().getContent());
	}

	private void executePersistedView(InternalHttpExecutionContext context,
			String viewId) throws Exception {

		// The internal GET writes the persisted view into the shared context's response. Only a
		// 200 status leads to execution, and any other status and body are left in the response
		// unchanged.
		RRSGetRequest.create(context).call();

		HttpResponse response = context.getResponse();
		if (200 == response.getStatusLine().getStatusCode()) {
			executeView(context, response.getEntity().getContent());
		}
	}

	private void executeView(InternalHttpExecutionContext context,
			InputStream is) throws Exception {
		View view = createView(is);

		// Query parameters are taken from the full request URI and bound against the view's own
		// model before execution.
		Map<String, String[]> paramsMap = RequestUtils
				.getQueryParameterMapFromUrl(RequestUtils
						.getRequestURI(context.getRequest()));
		Params params = new Params(view.getModel(), paramsMap);
		view.addParams(params);

		executeView(context, view);
	}

	/**
	 * Parses the view definition from the given stream.
	 */
	protected View createView(InputStream is) throws Exception {
		
		// Create a view once per request
		if (myView == null) {
			// The whole stream is read into memory and decoded as UTF-8 before the RDF is
			// rewritten.
			byte[] bytes = StreamUtil.toBytes(is);
			String viewStr = new String(bytes, "UTF8");

			String viewUrl = getResourceUriPath(getContext());
			String id = getUriPathIdentifier(getContext());

			// With no identifier in the URI path, "/dummy" is appended so that the view still gets
			// a resource URL below the collection path.
			if (id == null) {
				viewUrl = viewUrl + "/" + "dummy";
			}

			// The view RDF is rewritten against viewUrl, and viewUrl is also passed to the
			// converter that builds the Jena model.
			viewStr = RdfXmlConv.replaceAbout(viewStr, viewUrl);

			Model model = RdfXmlConv.getInstance(viewUrl, "").toModel(
					new ByteArrayInputStream(viewStr.getBytes("UTF8")));

			View view = View.create(model);

			myView = view;
		}
		return myView;
	}

	protected void executeView(InternalHttpExecutionContext context, View view)
			throws Exception {
		HttpResponse response = context.getResponse();

		// Results are buffered completely so that headers and status can be set after the executor
		// reports timeouts or partial results.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		ViewExecutor viewExecutor = ViewExecutor.create(context, view);
		ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter = getViewQueryResultsWriter(view);
		viewExecutor.execute(bos, viewQueryResultsWriter);

		bos.close();

		HttpEntity responseEntity = new ByteArrayEntity(bos.toByteArray());
		response.setEntity(responseEntity);

		if (viewQueryResultsWriter instanceof JsonViewQueryResultsFeedWriter) {
			// For JSON output the first concrete JSON type in the client's Accept list is echoed
			// back, with parameters stripped and UTF-8 charset appended.
			Header acceptHeader = getContext().getRequest().getFirstHeader(
					"Accept");
			// This JSON type is the default when there is no Accept header or no usable JSON
			// entry.
			String mimeType = HttpContentTypes.Json.getMimeType();
			if (acceptHeader != null) {
				for (String type : acceptHeader.getValue().split(",")) {
					// keep only the media type, dropping any parameters
					type = type.split(";")[0].trim();
					if (type.toLowerCase().contains("json") && !type.contains("*")) {
						mimeType = type;
						break;
					}
				}
			}
			
			response.setHeader("Content-Type", mimeType + ";"
					+ "charset" + "="
					+ CharSet.Utf8.toString());
		} else if (viewQueryResultsWriter instanceof OslcViewQueryResultsWriter) {
			response.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType()
					+ ";" + "charset" + "="
					+ CharSet.Utf8.toString());
		} else {
			response.setHeader("Content-Type", HttpContentTypes.AtomXml.getMimeType()
					+ ";" + "charset" + "="
					+ CharSet.Utf8.toString());	
		}
		

		

		// A reason from the writer wins; otherwise the reason phrase of the current status line is
		// kept.
		String reason = viewQueryResultsWriter.getReason();
		if (reason == null && response.getStatusLine() != null)
			reason = response.getStatusLine().getReasonPhrase();
		
		// The status defaults to 200 even when the persisted-view GET set a different status line
		// earlier.
		int statusCode = 200;
		
		// Timeout takes precedence, do the check for partial result after timeout check because partial result is a possibility if timeout happens
		if(viewQueryResultsWriter.getTimeoutReached()){
			statusCode = 503;
			reason = "Service Unavailable";
		} else if (viewQueryResultsWriter.getPartialResult()){
			statusCode = 206;
			reason = "Partial Content";
		} else if (viewQueryResultsWriter.isMaxLinksResults()) {
			 // the response contains only links if maximum capacity is reached here
			response.addHeader("X-RRS-maxlinksresults", "true");
		}
		
		
		ProtocolVersion protocol = new ProtocolVersion("https", 1, 1);
		StatusLine statusLine = new BasicStatusLine(protocol, statusCode, reason);
		response.setStatusLine(statusLine);
	}

	protected ViewQueryResultsWriterExecutor.ViewQueryResultsWriter getViewQueryResultsWriter(View view) {

		String requestUri = getContext() == null ? null : RequestUtils.getRequestURI(getContext().getRequest());

		Header acceptHeader = getContext().getRequest().getFirstHeader(
				"Accept");
		String acceptContentType = acceptHeader == null ? null
				: acceptHeader.getValue();

		// The view results format depends on the Accept content type
		ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsFeedWriter = ViewQueryResultsWriterExecutor.ViewQueryResultsWriter
				.getInstance(requestUri, acceptContentType);
		
		return viewQueryResultsFeedWriter;
	}

	private String getViewId(InternalHttpExecutionContext context)
			throws Exception {
		HttpRequest request = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(request);
		URL requestUriAsURL = new URL(requestURI);
		String path = requestUriAsURL.getPath();

		// The view id follows the "views" service segment of the path
		String prefix = RRCConstants.Service.Views.getName() + "/";
		// Everything after the first occurrence of the views service name followed by a slash
		// becomes the id, including any further slashes; a path without it yields null.
		int idx = path.indexOf(prefix);
		if (idx >= 0)
			return path.substring(idx + prefix.length());

		return null;
	}
}
