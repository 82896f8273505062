/*
 * Gathers several commands, each with its own request context, into one multipart request to the
 * JFS storage server, then hands each part of the reply back to the command that produced it.
 * execute flattens the base commands and their direct sub-commands into one run list, validates
 * and pre-executes each, and turns the survivors into request parts keyed by content ID. It posts
 * the parts together and copies every matching reply part into that command's response. Only
 * commands that got a part are post-executed, sub-commands before base commands.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

public class BatchRequestCommand extends RRSHttpCommandBase {

	/**
	 * Holds the base commands in the order they were added; their sub-commands are fetched only
	 * when execute runs.
	 */
	List<IBatchableCommand> commands = new ArrayList<IBatchableCommand>();

	protected BatchRequestCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}

	public static BatchRequestCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new BatchRequestCommand(context, domainService);
	}

	public void addCommand(IBatchableCommand command) {
		commands.add(command);
	}

	public List<IBatchableCommand> getCommands() {
		return commands;
	}

	/**
	 * Replaces the list reference itself, so later addCommand calls append to the list passed in
	 * here.
	 */
	public void setCommands(List<IBatchableCommand> commands) {
		this.commands = commands;
	}

	@Override
	protected void execute() throws Exception {

		// Request URIs that already start with this base query URL are sent as they are, and any
		// other URI is first mapped to its storage URL.
		IConfig config = context.getService(IConfig.class);
		String jfsBaseQueryUrl = config.getJFSBaseQueryUrl();

		List<HttpRequestPart> multiJFSRequests = new ArrayList<HttpRequestPart>();
		List<IBatchableCommand> allBaseCommands = new ArrayList<IBatchableCommand>();
		List<IBatchableCommand> allSubCommands = new ArrayList<IBatchableCommand>();

		// loop through pulling out base and sub commands
		for (IBatchableCommand cmd : commands) {

			// add to base list
			allBaseCommands.add(cmd);

			// check if there are subcommands
			List<IBatchableCommand> subCommands = cmd.getSubCommands();
			// Only one level is flattened, so sub-commands of sub-commands are not collected.
			if (subCommands != null) {
				allSubCommands.addAll(subCommands);
			}
		}

		// process all the commands
		List<IBatchableCommand> commandsToRun = new ArrayList<IBatchableCommand>();
		// Base commands come first, so their parts precede all sub-command parts in the multipart
		// body.
		commandsToRun.addAll(allBaseCommands);
		commandsToRun.addAll(allSubCommands);
		// Maps each part's content ID to its command, and also records which commands actually
		// joined the batch.
		HashMap<String, IBatchableCommand> idToCmdMap = new HashMap<String, IBatchableCommand>();		
		for (IBatchableCommand cmd : commandsToRun) {
			try {
				cmd.validateBatch();
			} catch (RRSException ex) {
				// A failed validation is reported on that command's own response and the command
				// is dropped, so it gets no part and no postExecute while the rest of the batch
				// goes on.
				RestService.setError(cmd.getContext().getResponse(), ex.getErrorCode(), ex.getMessage());
				continue;
			}
			// A false result likewise leaves the command out, with no part and no postExecute.
			boolean shouldContinue = cmd.preExecute();
			if (shouldContinue) {

				IInternalHttpServiceExecutionContext batchedCommandContext = cmd.getContext();
				String requestURI = RequestUtils.getRequestURI(batchedCommandContext.getRequest());
				
				String storageResourceUri = requestURI;
				
				if (requestURI == null || !requestURI.startsWith(jfsBaseQueryUrl)) {
					IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
					IRRSResourceMapping resourceMapping = null;
					try {
						// If the lookup throws or returns null, storageResourceUri stays equal to
						// the request URI, and the request is sent to that URI unchanged.
						resourceMapping = serviceInfoReg.getResourceMapping(requestURI, false);
					} catch (Exception ex) {
						// ignore we double check resourceMapping
					}
					if (resourceMapping != null) {
						storageResourceUri= resourceMapping.getJFSStorageAreaResourceUrl();
					}
	
					// Skip commands that have no JFS storage URL
					if (storageResourceUri == null) {
						// Reached when the request has no URI or the mapping yields a null storage
						// URL, and such a command also gets no postExecute.
						RequirementService.logger.warn("No storage resource uri found for " + requestURI);
						continue;
					}
				}


				// An unsupported method throws here, and because nothing catches it, execute ends
				// before anything is posted.
				HttpRequest jfsRequest = createJfsHttpRequest(cmd,
						storageResourceUri);
				HttpRequestPartBody body = new HttpRequestPartBody(jfsRequest);
				HttpRequestPart bp = new HttpRequestPart(body);
				multiJFSRequests.add(bp);
				// The generated content ID is the key used to match the reply part back to this
				// command.
				idToCmdMap.put(bp.getContentID(), cmd);				
			}
		}

		executeJFSMultiPartRequest(multiJFSRequests, idToCmdMap);

		// post sub commands
		for (IBatchableCommand cmd : allSubCommands) {
			// Being a value in the map means the command's request was sent, and running
			// sub-commands first means every sub-command's postExecute finishes before any base
			// command's postExecute.
			if (idToCmdMap.containsValue(cmd)){
				cmd.postExecute();
			}
		}

		// post executes
		for (IBatchableCommand cmd : allBaseCommands) {
			if (idToCmdMap.containsValue(cmd)){
				cmd.postExecute();
			}
		}
	}

	/**
	 * Builds the request to storageResourceUri from the batched command's method. GET copies only
	 * the conditional headers, HEAD copies nothing, and PUT and POST buffer the whole body and
	 * copy every header. Any other method throws a bad-request RRSException.
	 */
	private HttpRequest createJfsHttpRequest(IBatchableCommand cmd,
			String storageResourceUri) throws IOException, RRSException {
		HttpRequest jfsRequest;
		IInternalHttpServiceExecutionContext batchedCommandContext = cmd
				.getContext();
		jfsRequest = new HttpGet(storageResourceUri);

		if (HttpConstants.HttpMethod.GET.name().equals(
				cmd.getContext().getRequest().getRequestLine().getMethod())) {
			jfsRequest = new HttpGet(storageResourceUri);

			// Setting if modified header to enable 304 handling in multi calls
			if (batchedCommandContext.getRequest().getFirstHeader(
					"If-Modified-Since") != null) {
				jfsRequest
						.setHeader(batchedCommandContext.getRequest()
								.getFirstHeader("If-Modified-Since"));
			}

			// Setting none match header to enable 304 handling in multi calls
			if (batchedCommandContext.getRequest().getFirstHeader(
					"If-None-Match") != null) {
				jfsRequest.setHeader(batchedCommandContext.getRequest()
						.getFirstHeader("If-None-Match"));
			}
		} else if (HttpConstants.HttpMethod.HEAD.name().equals(
				cmd.getContext().getRequest().getRequestLine().getMethod())) {
			jfsRequest = new HttpHead(storageResourceUri);
		} else if (HttpConstants.HttpMethod.PUT.name().equals(
				cmd.getContext().getRequest().getRequestLine().getMethod())) {
			jfsRequest = new HttpPut(storageResourceUri);

			// A PUT request that is not a BasicHttpEntityEnclosingRequest fails this cast, and the
			// body stream is read to its end into a byte array.
			InputStream content = ((BasicHttpEntityEnclosingRequest) batchedCommandContext
					.getRequest()).getEntity().getContent();
			ByteArrayEntity putContent = new ByteArrayEntity(
					StreamUtil.toBytes(content));
			Header contentTypeHeader = batchedCommandContext.getRequest()
					.getFirstHeader("Content-Type");
			if (contentTypeHeader != null) {
				putContent.setContentType(contentTypeHeader.getValue());
			}
			((HttpEntityEnclosingRequestBase) jfsRequest)
					.setEntity(putContent);

			// Copy all request headers
			Header[] requestHeaders = batchedCommandContext.getRequest()
					.getAllHeaders();
			// setHeader replaces by name, so when a header name repeats in the incoming request
			// only its last value is kept.
			for (int i = 0; i < requestHeaders.length; i++) {
				jfsRequest.setHeader(requestHeaders[i].getName(),
						requestHeaders[i].getValue());
			}

		} else if (HttpConstants.HttpMethod.POST.name().equals(
				cmd.getContext().getRequest().getRequestLine().getMethod())) {
			jfsRequest = new HttpPost(storageResourceUri);

			InputStream content = ((BasicHttpEntityEnclosingRequest) batchedCommandContext
					.getRequest()).getEntity().getContent();
			ByteArrayEntity putContent = new ByteArrayEntity(
					StreamUtil.toBytes(content));
			Header contentTypeHeader = batchedCommandContext.getRequest()
					.getFirstHeader("Content-Type");
			if (contentTypeHeader != null) {
				putContent.setContentType(contentTypeHeader.getValue());
			}
			((HttpEntityEnclosingRequestBase) jfsRequest)
					.setEntity(putContent);

			// Copy all request headers
			Header[] requestHeaders = batchedCommandContext.getRequest()
					.getAllHeaders();
			for (int i = 0; i < requestHeaders.length; i++) {
				jfsRequest.setHeader(requestHeaders[i].getName(),
						requestHeaders[i].getValue());
			}

		} else {
			String msg = NLS.bind(
					CommonMessages.MultiRequestInvalidMethod,
					cmd.getContext().getRequest().getRequestLine()
							.getMethod());
			throw RRSException.newBadRequestException(msg);
		}
		return jfsRequest;
	}

	/**
	 * Posts all parts in one request, built from the batch's own request and an empty extra-header
	 * map, and then walks the reply part by part.
	 */
	private void executeJFSMultiPartRequest(
			List<HttpRequestPart> multiJFSRequests, HashMap<String, IBatchableCommand> idToCmdMap) throws Exception,
			IOException, HttpException, UnexpectedResponseException {
		// Execute the multi-request
		IHttpClientWrapperService httpClientService = context
				.getService(IHttpClientWrapperService.class);

		HttpResponse jfsResponse = null;
		try {
			jfsResponse = httpClientService.postMultiRequest(
					((IInternalHttpServiceExecutionContext) context)
							.getRequest(), multiJFSRequests,
					new HashMap<String, String>());

			MultiResponseEntityParser mre = new MultiResponseEntityParser(
					jfsResponse);
			// Reply parts are matched by content ID rather than position, so their order need not
			// follow the request order.
			while (mre.hasNext()) {
				IResponsePartDescriptor rp = mre.next();
				HttpResponse jfsGetResponse = rp.getResponse();

				// Find matching command
				IBatchableCommand cmd = idToCmdMap.get(rp.getContentID());

				// Parts whose content ID maps to no command are skipped, and a sent command
				// without a reply part keeps the response it already had.
				if (cmd != null) {
					// Copy the JFS response part into the command's response
					if (jfsGetResponse.getEntity() != null) {
						InputStream content = jfsGetResponse.getEntity()
								.getContent();
						// A new entity with the same length takes its content through
						// StreamUtil.copy, and this happens before the finally block finalizes the
						// multipart response.
						BasicHttpEntity outEntity = new BasicHttpEntity();
						outEntity.setContentLength(jfsGetResponse.getEntity()
								.getContentLength());
						if (jfsGetResponse
								.containsHeader("Content-Type")) {
							outEntity.setContentEncoding(jfsGetResponse
									.getFirstHeader("Content-Type"));
						}
						cmd.getContext().getResponse().setEntity(outEntity);
						outEntity.setContent(StreamUtil.copy(content));
					}
					if (200 != jfsGetResponse
							.getStatusLine().getStatusCode()) {
						jfsGetResponse.getStatusLine().getStatusCode();
					}
					String requestURI = RequestUtils.getRequestURI(cmd.getContext().getRequest());
					HttpClientUtil.setResponseHeaders(cmd.getContext()
							.getResponse(), jfsGetResponse, requestURI);
					// The command's response ends with the storage part's status line, so a 304 or
					// an error status reaches that command as is.
					cmd.getContext().getResponse()
							.setStatusLine(jfsGetResponse.getStatusLine());

				} 
			}

		} finally {
			// Runs even when posting or parsing throws, but only if a response was received.
			if (jfsResponse != null) {
				httpClientService.finalizeResponse(jfsResponse);
			}
		}
	}

	@Override
	protected void validate() throws Exception {
		// Passes only when at least one base command was added, and a null or empty list raises a
		// validation error.
		if (commands != null && !commands.isEmpty()) {
			return;
		}
		throw DefaultValidatorsService
				.buildValidationErrorException(new RequirementValidationError(
						"No commands to run"));

	}
}
