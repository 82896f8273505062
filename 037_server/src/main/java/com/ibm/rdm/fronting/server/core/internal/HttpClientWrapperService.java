/*
 * Forwards front-side requests to a back-end HTTP server and returns its responses with their
 * bodies already held in memory. The public get, head, post, put, delete, query and multipart
 * methods each build an HttpClient request and copy chosen headers from the incoming request onto
 * it. Those headers are conditional headers, import headers, the query timeout, the owning project
 * context and a migration header. Every path ends in sendHttpRequest, which logs the call,
 * authenticates it and executes it through the shared FinalizingHttpResponseHandler. That handler
 * buffers and un-gzips the body, strips the transfer and gzip codings, and fixes Content-Length.
 * Several post and put overloads also remove X-RM-Query-Timeout-Enable from the caller's incoming
 * request once they have read it.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.log.HttpLogService;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.instrumentation.IInteractionsLogger;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.QueryService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpLoggingUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.MultiRequestEntity;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderValueFormatter;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.CharArrayBuffer;
import org.apache.log4j.NDC;

public class HttpClientWrapperService implements IHttpClientWrapperService {

	/**
	 * Runs inside the client's execute call and rebuilds the back-end response as a detached
	 * BasicHttpResponse, so the caller gets a response whose body no longer reads from the
	 * connection. It keeps no state, so the single instance in finalizingHandler serves every
	 * request.
	 */
	private static final class FinalizingHttpResponseHandler implements ResponseHandler<RRSHttpResponse> {
		public RRSHttpResponse handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException 
		{

			BasicHttpResponse res = new BasicHttpResponse(response.getStatusLine());

			for (Header header : response.getAllHeaders()) {
				// The body is decompressed by NoFinalizeEntity, so gzip must leave the header:
				// "gzip" alone drops the header entirely, while "gzip, deflate" becomes "deflate".
				if (header != null && "Content-Encoding".equals(header.getName()))
					header = removeHeaderElement(header, "gzip");
				// Transfer-Encoding is dropped because the body is now a fixed in-memory buffer
				// with an explicit length, and chunked framing would no longer describe it.
				if (header != null && "Transfer-Encoding".equals(header.getName()))
					header = null;
				if (header != null)
					res.addHeader(header);
			}

			res.setLocale(response.getLocale());
			res.setParams(response.getParams());

			HttpEntity e = response.getEntity();
			if (e != null) {
				res.setEntity(new NoFinalizeEntity(e));
				// Content-Length is reset from the buffered entity, so it gives the decompressed
				// size: a gzip body that expands to 4000 bytes reports 4000, not its compressed
				// length.
				res.setHeader("Content-Length", Long.toString(res.getEntity().getContentLength()));
			}

			return new RRSHttpResponse(res);
		}
	}

	/**
	 * Holds the back-end body as one in-memory stream that can be handed out only once; getContent
	 * gives the stream away and clears the field, so a second getContent or writeTo throws
	 * IllegalStateException.
	 */
	private static class NoFinalizeEntity extends AbstractHttpEntity {
		private InputStream content;
		private int size;

		public NoFinalizeEntity(HttpEntity copy) throws IOException {

			InputStream jtsContent = copy.getContent();
			if (jtsContent == null) {
				// This IOException propagates out of handleResponse and the client's execute, so
				// sendHttpRequest fails instead of returning a response.
				throw new IOException("Original entity has no content");
			}

			//is the JTS request gzipped
			Header ceheader = copy.getContentEncoding();
			boolean isGzip = false;
			// Each coding listed in Content-Encoding is checked, with case ignored, so "GZIP" or
			// "deflate, gzip" both trigger decompression.
			if (ceheader != null) {
				HeaderElement[] codecs = ceheader.getElements();
				for (int i = 0; i < codecs.length; i++) {
					if (codecs[i].getName().equalsIgnoreCase("gzip")) {
						isGzip = true;
						break;
					}
				}
			}
			if (isGzip) {
				jtsContent = new GZIPInputStream(jtsContent);
			}
			// The whole body, decompressed if needed, is read here, so the connection can be
			// released before the caller touches the content.
			content = StreamUtil.copy(jtsContent);
			// The length comes from what available() reports on the copied stream, and it is what
			// getContentLength and the handler's Content-Length header return.
			size = content.available();

			//after unzipping, remove content-encoding
			ceheader = removeHeaderElement(ceheader, "gzip");
			setContentEncoding(ceheader);

			setContentType(copy.getContentType());
		}

		/**
		 * Not repeatable because getContent surrenders the single stream; preExecute-style code
		 * that checks isRepeatable will therefore never read this entity.
		 */
		public boolean isRepeatable() {
			return false;
		}

		public boolean isStreaming() {
			return false;
		}

		public void writeTo(OutputStream outstream) throws IOException {
			// Goes through getContent, so writing the entity consumes it and a later read throws.
			StreamUtil.copyStreams(getContent(), outstream);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			if (content == null) {
				throw new IllegalStateException("Content has been consumed");
			}
			InputStream c = content;
			content = null;
			return c;
		}

		@Override
		public long getContentLength() {
			return size;
		}

	}

	/**
	 * Returns a copy of header without the elements whose name equals name, ignoring
	 * case. Returns null when nothing would remain. Example: "gzip, deflate" with
	 * "gzip" gives "deflate", and "gzip" alone gives null. A null header stays null, and a null
	 * name returns the header unchanged.
	 */
	private static Header removeHeaderElement(Header header, String name) {
		if (header == null)
			return null;

		if (name == null)
			return header;

		HeaderElement[] elements = header.getElements();
		// Shortcut for the common single-coding case; a list in which every element matches is
		// caught by the empty check after the loop.
		if (elements.length == 1 && name.equalsIgnoreCase(elements[0].getName()))
			return null;

		// Only a starting capacity for the buffer, which grows as needed, so the separators and
		// "=" signs left out of the count do no harm.
		int chars = 0;
		List<HeaderElement> he = new ArrayList<HeaderElement>();
		for (int j = 0; j < elements.length; j++) {
			HeaderElement headerElement = elements[j];
			if (!name.equalsIgnoreCase(headerElement.getName())) {
				he.add(headerElement);
				if(headerElement.getName() != null)
					chars += headerElement.getName().length();
				if(headerElement.getValue() != null)
					chars += headerElement.getValue().length();
			}
		}
		if (he.size() == 0)
			return null;

		CharArrayBuffer buf = new CharArrayBuffer(chars);
		// Formats the remaining elements back into a comma-separated value without forcing quotes,
		// keeping any parameters of each element.
		BasicHeaderValueFormatter.DEFAULT.formatElements(buf, he.toArray(new HeaderElement[he.size()]), false);
		return new BasicHeader(header.getName(), buf.toString());
	}

	protected static Log logger = LogFactory.getLog(HttpClientWrapperService.class);
	/**
	 * Shared by every sendHttpRequest call; safe to share because the handler has no fields.
	 */
	private FinalizingHttpResponseHandler finalizingHandler = new FinalizingHttpResponseHandler();

	boolean isDebugEnabled = false;
	/**
	 * Looked up on each call for the configuration, the authentication service and the
	 * JazzHttpClient, so those services can be missing until first use.
	 */
	IInternalServiceProvider serviceProvider;
	private final IInteractionsLogger interactionsLogger;

	public HttpClientWrapperService(IInternalServiceProvider serviceProvider, IInteractionsLogger interactionsLogger) {
		this.serviceProvider = serviceProvider;
		this.interactionsLogger = interactionsLogger;
	}
	
    /**
     * Keeps only incoming headers that ImportAPIHeader recognizes and marks as required for
     * create; if a header name appears twice, the later value overwrites the earlier in the map.
     */
    private Map<String, String> filterImportHeadersForCreate(Header[] requestHeaders) {
        Map<String, String> customHeaders = new HashMap<String, String>();
        for (int i=0; i<requestHeaders.length; i++) {
            ImportAPIHeader importApiHeader = ImportAPIHeader.fromLiteral(requestHeaders[i].getName());
            if (importApiHeader!=null && importApiHeader.isRequiredForCreate()) {
                customHeaders.put(requestHeaders[i].getName(), requestHeaders[i].getValue());
            }
        }
        return customHeaders;
    }
    
    /**
     * Same filter as for create, but keeps headers marked as required for update.
     */
    private Map<String, String> filterImportHeadersForUpdate(Header[] requestHeaders) {
        Map<String, String> customHeaders = new HashMap<String, String>();
            for (int i=0; i<requestHeaders.length; i++) {
                ImportAPIHeader importApiHeader = ImportAPIHeader.fromLiteral(requestHeaders[i].getName());
                if (importApiHeader!=null && importApiHeader.isRequiredForUpdate()) {
                    customHeaders.put(requestHeaders[i].getName(), requestHeaders[i].getValue());
                }
            }
        return customHeaders;
    }

	public HttpResponse getResource(String url, HttpRequest incomingRequest) throws Exception {

		// Only the conditional headers are copied, so the back end can answer not-modified;
		// setHeader means each appears at most once.
		HttpGet jfsGetRequest = new HttpGet(url);
		if (incomingRequest.getFirstHeader("If-Modified-Since") != null)
			jfsGetRequest.setHeader(incomingRequest.getFirstHeader("If-Modified-Since"));
		if (incomingRequest.getFirstHeader("If-None-Match") != null)
			jfsGetRequest.setHeader(incomingRequest.getFirstHeader("If-None-Match"));
		if (incomingRequest.getFirstHeader("X-If-Modified-Since-XSD") != null)
			jfsGetRequest.setHeader(incomingRequest.getFirstHeader("X-If-Modified-Since-XSD"));
		
	        Map<String, String> customHeaders = new HashMap<String, String>();
	        // Always adds the timeout header: the client timeout if the incoming request enables
	        // it, otherwise the default query timeout.
	        setQueryTimeout(incomingRequest.getAllHeaders(),customHeaders);
	        jfsGetRequest.addHeader("X-Jazz-Query-Timeout", customHeaders.get("X-Jazz-Query-Timeout"));

		HttpResponse jfsResponse = sendHttpRequest(jfsGetRequest, incomingRequest);

		//JTS returns 200 if entity is null
		if (jfsResponse.getEntity() == null && jfsResponse.getStatusLine().getStatusCode() == 200) {
			StatusLine statusLine = jfsResponse.getStatusLine();
			jfsResponse.setStatusLine(statusLine.getProtocolVersion(), 304, statusLine.getReasonPhrase());
		}

		return jfsResponse;
	}

	/**
	 * Unlike the other getResource, this one sends no query-timeout header and appends the
	 * caller's headers with addHeader, so they add to the copied conditional headers rather than
	 * replacing them.
	 */
	@Override
	public HttpResponse getResource(String url, HttpRequest incomingRequest, List<Header> additionalRequestHeaders)
			throws Exception 
	{

		HttpGet jfsGetRequest = new HttpGet(url);
		if (incomingRequest.getFirstHeader("If-Modified-Since") != null)
			jfsGetRequest.setHeader(incomingRequest.getFirstHeader("If-Modified-Since"));
		if (incomingRequest.getFirstHeader("If-None-Match") != null)
			jfsGetRequest.setHeader(incomingRequest.getFirstHeader("If-None-Match"));
		if (incomingRequest.getFirstHeader("X-If-Modified-Since-XSD") != null)
			jfsGetRequest.setHeader(incomingRequest.getFirstHeader("X-If-Modified-Since-XSD"));

		//add any additional request headers
		if (additionalRequestHeaders != null)
			for (Header header : additionalRequestHeaders)
				jfsGetRequest.addHeader(header);

		HttpResponse jfsResponse = sendHttpRequest(jfsGetRequest, incomingRequest);

		//JTS returns 200 if entity is null
		if (jfsResponse.getEntity() == null && jfsResponse.getStatusLine().getStatusCode() == 200) {
			StatusLine statusLine = jfsResponse.getStatusLine();
			jfsResponse.setStatusLine(statusLine.getProtocolVersion(), 304, statusLine.getReasonPhrase());
		}

		return jfsResponse;
	}

	
	/**
	 * The enable header is matched with case ignored in both name and value, and the first match
	 * sets the client timeout; otherwise the default timeout is used only if the map does not
	 * already hold one. Example: with no enable header and a map already holding
	 * X-Jazz-Query-Timeout=30, the 30 stays.
	 */
	private void setQueryTimeout(Header[] requestHeaders, Map<String, String> customHeaders) {
	    IConfig config = getConfigService(); 
	    
	     for (int i=0; i<requestHeaders.length; i++) {
	            if (requestHeaders[i].getName().toLowerCase().equals("X-RM-Query-Timeout-Enable".toLowerCase())
	                    && requestHeaders[i].getValue().toLowerCase().equals("true")) {
	                customHeaders.put("X-Jazz-Query-Timeout", String.valueOf(config.getRDMClientQueryTimeout()));                
	                break;
	            }
	        }
	      
	        // A configured value, not a header, decides the fallback, so every caller that reaches
	        // here sends a timeout.
	        if(! customHeaders.containsKey("X-Jazz-Query-Timeout")) {
	            customHeaders.put("X-Jazz-Query-Timeout", String.valueOf(config.getRDMQueryTimeout()));
	        }
	}

	public HttpResponse postResource(String url, String content, String contentType, String name, HttpRequest incomingRequest)
			throws Exception 
	{
		StringEntity postContent = new StringEntity(content, CharSet.Utf8.toString());
		postContent.setContentType(contentType);
		
		//pass on the import headers required for create
		 Header[] requestHeaders = incomingRequest.getAllHeaders();
	     Map<String, String> customHeaders = filterImportHeadersForCreate(requestHeaders);
	     setQueryTimeout(requestHeaders,customHeaders);
	     // Removing the enable header changes the caller's incoming request, so a later call that
	     // reuses it gets the default timeout rather than the client timeout.
	     incomingRequest.removeHeaders("X-RM-Query-Timeout-Enable");
		return createContent("POST", url, postContent, name, incomingRequest, customHeaders);
	}
	
	/**
	 * Sends the caller's map exactly as given, with no import-header filtering and no
	 * query-timeout header.
	 */
	public HttpResponse postResource(String url, String content, String contentType, String name, HttpRequest incomingRequest, Map<String, String> additionalRequestHeaders)
	        throws Exception {
	    StringEntity postContent = new StringEntity(content, CharSet.Utf8.toString());
	    postContent.setContentType(contentType);

	    return createContent("POST", url, postContent, name, incomingRequest, additionalRequestHeaders);
	}

	public void finalizeResponse(HttpResponse response) {
		// For callers that need to release a response themselves; responses from sendHttpRequest
		// already hold their body in memory.
		HttpResponseUtil.finalize(response);
	}

	public HttpResponse headResource(String url, HttpRequest incomingRequest) throws Exception {

		// HEAD forwards If-Modified-Since and X-If-Modified-Since-XSD but not If-None-Match, and
		// adds no query timeout.
		HttpHead jfsHeadRequest = new HttpHead(url);
		if (incomingRequest.getFirstHeader("If-Modified-Since") != null)
			jfsHeadRequest.setHeader(incomingRequest.getFirstHeader("If-Modified-Since"));
		if (incomingRequest.getFirstHeader("X-If-Modified-Since-XSD") != null)
			jfsHeadRequest.setHeader(incomingRequest.getFirstHeader("X-If-Modified-Since-XSD"));

		return sendHttpRequest(jfsHeadRequest, incomingRequest);
	}

	public HttpResponse query(String url, String sparql, HttpRequest incomingRequest) throws Exception {

		// With trace logging on, a separate POST of the same query is sent first and its body is
		// written to the trace log, then released. The real request below is still sent, so the
		// back end runs the query twice. DESCRIBE queries skip this extra send.
		if(QueryService.logger.isTraceEnabled()){
			// query turned into a get string
			String queryUrlForGet = Config.getInstance().getRDMFrontSideURL() + "/sparqlQuery?query="
					                  + URLEncoder.encode(sparql, CharSet.Utf8.getJavaNioCanonicalForm());
			if(queryUrlForGet.contains("DESCRIBE")){
				// describe query is handled in sparqlQuery differently.
			}else{
				// include the verb if it is present (i.e. look for the & and take substring)
				int indexOf = url.indexOf("&");
				if(indexOf != -1){
					queryUrlForGet = queryUrlForGet + url.substring(indexOf);
				}

				HttpPost tmp = new HttpPost(url);
				tmp.setEntity(new StringEntity(sparql, CharSet.Utf8.toString()));
				tmp.addHeader("Content-Type", HttpContentTypes.SparqlUtf8.getMimeType());

				Header xJazzMigrationHeader = incomingRequest.getFirstHeader(
						ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName()
				);

				if (xJazzMigrationHeader != null) {

					tmp.addHeader(xJazzMigrationHeader);
				}

				// The extra response is finalized in the finally block even if reading or logging
				// its body fails.
				HttpResponse tmpResponse = sendHttpRequest(tmp, incomingRequest);
				try{
					QueryService.logger.trace("\n******************************\n"
							+ StreamUtil.inputStreamToString(tmpResponse.getEntity().getContent()));
				}finally {
				  HttpResponseUtil.finalize(tmpResponse);
				}
			}
		}

		
		QueryService.logger.debug("CRRRS4120I  Running sparql:\n" + sparql);
    
		HttpPost jfsRequest = new HttpPost(url);
		StringEntity postContent = new StringEntity(sparql, CharSet.Utf8.toString());
		jfsRequest.setEntity(postContent);

		Header[]headers = incomingRequest.getHeaders("If-Modified-Since");

		// Only the first incoming If-Modified-Since value is forwarded, and only its value.
		if (headers != null && headers.length > 0 && jfsRequest.getFirstHeader("If-Modified-Since") == null) {
			jfsRequest.addHeader("If-Modified-Since", headers[0].getValue());
		}

	        Map<String, String> customHeaders = new HashMap<String, String>();
	        setQueryTimeout(incomingRequest.getAllHeaders(),customHeaders);
	        jfsRequest.addHeader("X-Jazz-Query-Timeout", customHeaders.get("X-Jazz-Query-Timeout"));

                // The query is always sent as UTF-8 SPARQL, matching the UTF-8 StringEntity built
                // above.
                jfsRequest.addHeader("Content-Type", HttpContentTypes.SparqlUtf8.getMimeType());

		Header xJazzMigrationHeader = incomingRequest.getFirstHeader(
				ImportAPIHeader.X_JAZZ_MIGRATION.getHeaderName()
			);

		// The migration import header is the only import header forwarded with a query.
		if (xJazzMigrationHeader != null) {

			jfsRequest.addHeader(xJazzMigrationHeader);
		}

		return sendHttpRequest(jfsRequest, incomingRequest);
	}

	public HttpResponse deleteResource(String url, String ifMatch, HttpRequest incomingRequest) throws Exception {
		HttpDelete req = new HttpDelete(url);

		// The caller's ifMatch value goes through unchanged; no other header from the incoming
		// request is copied.
		req.addHeader("If-Match", ifMatch);

		return sendHttpRequest(req, incomingRequest);
	}
	
	
	
	public HttpResponse putResource(String url, String content, String contentType, HttpRequest incomingRequest, Map<String, String> customHeaders) throws Exception {
		// "*" as If-Match asks the server to update whatever version currently exists, with no
		// version check.
		return putResource(url, content, contentType, "*", incomingRequest, customHeaders);
	}
	
	public HttpResponse putResource(String url, String content, String contentType, HttpRequest incomingRequest) throws Exception {
		return putResource(url, content, contentType, "*", incomingRequest);
	}

	public HttpResponse putResource(String url, String content, String contentType, String etag, HttpRequest incomingRequest) throws Exception {

		//pass on the import headers required for update
		Header[] requestHeaders = incomingRequest.getAllHeaders();
		// Builds the update headers before delegating, and removes the enable header from the
		// incoming request as the create path does.
		Map<String, String> customHeaders = filterImportHeadersForUpdate(requestHeaders);
                setQueryTimeout(requestHeaders,customHeaders);
                incomingRequest.removeHeaders("X-RM-Query-Timeout-Enable");
		return putResource(url, content, contentType, etag, incomingRequest, customHeaders);
	}
	
	public HttpResponse putResource(String url, String content, String contentType, String etag, HttpRequest incomingRequest, Map<String, String> customHeaders) throws Exception {

		StringEntity putContent = new StringEntity(content, CharSet.Utf8.toString());
		putContent.setContentType(contentType);

		// Name is null, so no Name header is sent on updates.
		return updateContent("PUT", url, putContent, null, etag, incomingRequest, customHeaders);
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, HttpRequest incomingRequest) throws Exception {
		return putResource(url, content, length, contentType, "*", incomingRequest);
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag, HttpRequest incomingRequest)
			throws Exception 
	{
		return putResource(url, content, length, contentType, eTag, incomingRequest, null);
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag, HttpRequest incomingRequest,
									Map<String, String> additionalRequestHeaders) 
		throws Exception 
	{
		// length is not used to build the entity; the byte array's own size gives its length.
		ByteArrayEntity putContent = new ByteArrayEntity(content);
		putContent.setContentType(contentType);
		
		// Merge order sets precedence: caller headers first, then update import headers overwrite
		// any with the same name, then the timeout. Example: a caller map with
		// X-Jazz-Query-Timeout=30 and no enable header keeps 30.
		Map<String, String> customHeaders = new HashMap<String, String>();
		if (additionalRequestHeaders!=null) {
			customHeaders.putAll(additionalRequestHeaders);
		}
		Header[] requestHeaders = incomingRequest.getAllHeaders();
		customHeaders.putAll(filterImportHeadersForUpdate(requestHeaders));	
	        setQueryTimeout(requestHeaders,customHeaders);
	        incomingRequest.removeHeaders("X-RM-Query-Timeout-Enable");
		return updateContent("PUT", url, putContent, null, eTag, incomingRequest, customHeaders);
	}

	public HttpResponse postResource(String url, byte[] content, long length, String contentType, String name, HttpRequest incomingRequest)
			throws Exception 
	{
		return postResource(url, content, length, contentType, name, incomingRequest, null);
	}
	
	public HttpResponse postResource(String url, byte[] content, long length, String contentType, String name, HttpRequest incomingRequest,
									 Map<String, String> additionalRequestHeaders) 
		throws Exception 
	{
		ByteArrayEntity postContent = new ByteArrayEntity(content);
		postContent.setContentType(contentType);
		
		// Same merge order as the byte-array put, using the create import headers.
		Map<String, String> customHeaders = new HashMap<String, String>();
		if (additionalRequestHeaders!=null) {
			customHeaders.putAll(additionalRequestHeaders);
		}
		Header[] requestHeaders = incomingRequest.getAllHeaders();
		customHeaders.putAll(filterImportHeadersForCreate(requestHeaders));
                setQueryTimeout(requestHeaders,customHeaders);
                incomingRequest.removeHeaders("X-RM-Query-Timeout-Enable");
		return createContent("POST", url, postContent, name, incomingRequest, customHeaders);
	}

	//////////////////////
	//HELPERS
	//////////////////////

	private HttpResponse updateContent(String method, String url, HttpEntity content, String name, String eTag, HttpRequest incomingRequest
									   , Map<String, String> additionalRequestHeaders) throws Exception {
		// Every caller in this class passes "PUT", so the request is a PUT.
		HttpEntityEnclosingRequestBase jfsRequest = "POST".equals(method) ? new HttpPost(url) : new HttpPut(url);
		if (additionalRequestHeaders!=null) {
			for (String header : additionalRequestHeaders.keySet()) {
				jfsRequest.setHeader(header, additionalRequestHeaders.get(header));
			}
		}
		// Set after the extra headers, so eTag always replaces any If-Match supplied in the map.
		jfsRequest.setHeader("If-Match", eTag);
		if (name != null)
			jfsRequest.setHeader("Name", name);
		
		// Called without checking the map first, so a known owning context replaces any
		// owning-context header supplied by the caller.
		setProjectOwningContext(incomingRequest, jfsRequest);

		jfsRequest.setEntity(content);
		return sendHttpRequest(jfsRequest, incomingRequest);
	}

	/**
	 * Sets net.galbenia.jfs.owning-context from the incoming request's project context. When the
	 * target URL starts with the front-side URL, the owning-context URL form is used; otherwise
	 * the plain owning context is used. Without an owning context, nothing is set.
	 */
	protected void setProjectOwningContext(HttpRequest incomingRequest, HttpEntityEnclosingRequestBase jfsUpdateRequest) {
		
		// The owning context comes from the incoming request, so forwarded updates stay in the
		// caller's project.
		ProjectContext projectContext = new ProjectContext(incomingRequest);
		if (projectContext == null || projectContext.getOwningContext() == null)
			return;

		
		IConfig config = getConfigService();
		String rdmFrontSideURL = config.getRDMFrontSideURL();
		// The URL form is used only when a front-side URL is configured and the target begins with
		// it; back-end-relative or other targets get the plain context value.
		if (rdmFrontSideURL!=null && jfsUpdateRequest.getURI() != null && jfsUpdateRequest.getURI().toString().startsWith(rdmFrontSideURL)) { 
			jfsUpdateRequest.setHeader("net.galbenia.jfs.owning-context", projectContext.getOwningContextUrl());
		} else {
			jfsUpdateRequest.setHeader("net.galbenia.jfs.owning-context", projectContext.getOwningContext());
		}
	}

	private HttpResponse createContent(String method, String url, HttpEntity content, String name, HttpRequest incomingRequest
										,Map<String, String> additionalRequestHeaders) 
		throws Exception 
	{
		// Every caller in this class passes "POST", so the If-None-Match branch below is not
		// reached from here.
		HttpEntityEnclosingRequestBase jfsRequest = "POST".equals(method) ? new HttpPost(url) : new HttpPut(url);

		if (additionalRequestHeaders!=null) {
			for (String header : additionalRequestHeaders.keySet()) {
				jfsRequest.setHeader(header, additionalRequestHeaders.get(header));
			}
		}
		
		if ("PUT".equals(method))
			jfsRequest.setHeader("If-None-Match", "*");
		if (name != null)
			jfsRequest.setHeader("Name", name);

		// Unlike updateContent, an owning context supplied in the extra headers is kept and only
		// filled in when missing.
		if (jfsRequest.getFirstHeader("net.galbenia.jfs.owning-context") == null) {
			setProjectOwningContext(incomingRequest, jfsRequest);
		}

		if (incomingRequest.getFirstHeader("If-Modified-Since") != null)
			jfsRequest.setHeader(incomingRequest.getFirstHeader("If-Modified-Since"));
		if (incomingRequest.getFirstHeader("X-If-Modified-Since-XSD") != null)
			jfsRequest.setHeader(incomingRequest.getFirstHeader("X-If-Modified-Since-XSD"));

		jfsRequest.setEntity(content);
		return sendHttpRequest(jfsRequest, incomingRequest);
	}

	public HttpResponse postMultiRequest(HttpRequest incomingRequest, Collection<HttpRequestPart> requestBodyParts,
										 Map<String, String> additionalRequestHeaders) throws Exception {
		HttpResponse jfsResponse;

		Map<String, String> customHeaders = new HashMap<String, String>();
		Header[] requestHeaders = incomingRequest.getAllHeaders();
		for (int i=0; i<requestHeaders.length; i++) {
			if (requestHeaders[i].getName().toLowerCase().startsWith("x-jazz-")) {
				customHeaders.put(requestHeaders[i].getName(), requestHeaders[i].getValue());
			}
		}
		String jfsBulkOperationsUrl = Config.getInstance().getJFSBulkOperationsUrl();
		// One trailing slash is trimmed from the configured bulk URL, so "…/bulk/" is posted to as
		// "…/bulk".
		if(jfsBulkOperationsUrl.endsWith("/"))
			jfsBulkOperationsUrl = jfsBulkOperationsUrl.substring(0, jfsBulkOperationsUrl.length()-1);
		HttpPost jfsRequest = new HttpPost(jfsBulkOperationsUrl);
		// Caller headers are set one by one with setHeader, so a map key can replace nothing set
		// before it; the entity's own content type goes in separately with the body.
		if (additionalRequestHeaders!=null) {
			for (String header : additionalRequestHeaders.keySet()) {
				jfsRequest.setHeader(header, additionalRequestHeaders.get(header));
			}
		}

		MultiRequestEntity entity = new MultiRequestEntity(Charset.forName("UTF-8"), "batchTom");
		// Parts are added in the collection's iteration order, which fixes their order in the
		// multipart body.
		for (HttpRequestPart bp : requestBodyParts) {
			entity.addPart(bp);
		}

		jfsRequest.setEntity(entity);

		jfsResponse = sendHttpRequest(jfsRequest, incomingRequest);

		return jfsResponse;
	}

	/**
	 * Every request in this class passes through here. The steps run in this order: private
	 * marker, redirects off, target host, logging capture, instrumentation, authentication,
	 * execution, capture end, validation and response log.
	 */
	protected HttpResponse sendHttpRequest(HttpUriRequest jfsRequest, HttpRequest incomingRequest)
			throws HttpException, IOException, URISyntaxException, RRSException {
		
		if (isRdpInternal(incomingRequest)) {
			// The request is marked private when the incoming request, or configuration, says it
			// is internal.
			jfsRequest.addHeader("DoorsRP-Request-Type", "private");
		}
		
		// Redirects are turned off so a 3xx from the back end reaches the caller instead of being
		// followed.
		HttpClientParams.setRedirecting(jfsRequest.getParams(), false);

		HttpHost target = null;
		// Only an absolute URI yields a target host; for a relative URI, target stays null and the
		// client decides.
		URI uri = jfsRequest.getURI();
		if (uri.isAbsolute()) {
			target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		}

		HttpLoggingUtil.logRequest(logger, jfsRequest, " JFS REQUEST ");

		// The token links this request to postExecute; it is empty when HTTP logging is off and
		// null if capture failed, and both make postExecute do nothing.
		String token = preExecute(target, jfsRequest);

		// Timing starts after capture, so the logged duration covers instrumentation,
		// authentication and the round trip, but not preExecute.
		long startMillis = System.currentTimeMillis();

		interactionsLogger.prepareRequestForInstrumention(jfsRequest);

		//authenticate the request if the authentication service authenticates each request
		if ( getAuthenticationService().authenticatesByRequest()){
			getAuthenticationService().authenticateRequest(jfsRequest, incomingRequest);
		}
		JazzHttpClient httpClientService = this.serviceProvider.getService(JazzHttpClient.class);

		// finalizingHandler always returns an RRSHttpResponse. Its body is already in memory.
		RRSHttpResponse jfsResponse = httpClientService.execute(target, jfsRequest,  finalizingHandler);

		// Attaching the sent request lets the logging and validation calls, and any exception
		// below, see both sides of the exchange.
		jfsResponse.setRequest(jfsRequest);

		interactionsLogger.prepareResponseForInstrumention(jfsResponse);							

		long endMillis = System.currentTimeMillis();
		long durationMillis = endMillis - startMillis;

		postExecute(jfsResponse,token);

		// isRdpInternal is evaluated again here, so a config change between the two checks could
		// make the logged flag differ from the header added above.
		interactionsLogger.logInteraction(jfsRequest, incomingRequest, jfsResponse, isRdpInternal(incomingRequest));

		interactionsLogger.validateRequestContent(jfsRequest);
		
		interactionsLogger.validateResponseContent(jfsResponse);

		HttpLoggingUtil.logResponse(logger, jfsRequest, jfsResponse, " JFS RESPONSE <D<" + Long.toString(durationMillis) + ">D>");

		// server error
		if (500 == jfsResponse.getStatusLine().getStatusCode()) {
			throw RRSException.newUnexpectedResponseException("CRRRS1008E JTS internal error", jfsResponse);
		}
		return jfsResponse;
	}

	/**
	 * Check to see if call to JTS is:
	 * - called from internal rdp service - check request
	 * - called in web mode. config will match
	 * @param request
	 * @return true if either are true
	 */
	private boolean isRdpInternal(HttpRequest request) {
		// Precedence: a "private" parameter wins, then the header whose value must be exactly
		// "private", and only when neither is present the configured flag. A header with any other
		// value yields false without consulting configuration.
		boolean isInternalRdpDomainServiceRequest = false;
				
		if (RequestUtils.containsParameter(request, "private")) {
			isInternalRdpDomainServiceRequest = true;
		} else if (request.containsHeader("DoorsRP-Request-Type")) {
			Header internalServiceHeader = request.getFirstHeader("DoorsRP-Request-Type");
			if ("private".equals(internalServiceHeader.getValue())) {
				isInternalRdpDomainServiceRequest = true;
			}
		} else {
			try {
				// If configuration is not ready, getInstance throws IllegalStateException and the
				// request counts as not internal.
				if( Config.getInstance().getRDMPrivateRequests() ) {
					isInternalRdpDomainServiceRequest = true;
				}
			} catch(IllegalStateException e) {
				//config is not available yet. Ignore
			}
		}
		return isInternalRdpDomainServiceRequest;
	}

	/**
	 * Starts capturing the request in the HTTP log.
	 * @param request to capture
	 * @return the capture token, empty if logging is off, null on failure
	 */
	protected String preExecute(HttpHost target, HttpUriRequest request){
		String token;

		try{
			// When the HTTP log service is off, an empty token is returned at once, so no body or
			// headers are formatted.
			if(!HttpLogService.getService().isEnable())
			{	
				token = "";
				return token;
			}
			String requestBody = ""; //$NON-NLS-1$
			IConfig config = getConfigService();

			URI requestUri = request.getURI();
			// Requests to the login check and to the bare resources and wrapped-resources
			// collections, on either the front-side or storage URL, are logged with an empty body.
			if(requestUri.toString().equals(config.getJFSServerURL() + "/j_security_check") //$NON-NLS-1$
					|| requestUri.toString().equals(config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName()) //$NON-NLS-1$
					|| requestUri.toString().equals(config.getJFSStorageUrl() + RRCConstants.Service.Resources.getNamespace()) //$NON-NLS-1$
					|| requestUri.toString().equals(config.getRDMFrontSideURL() + "/" + RRCConstants.Service.WrappedResources.getName()) //$NON-NLS-1$
					|| requestUri.toString().equals(config.getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace()) ){ //$NON-NLS-1$
						requestBody = "";
					}
			else {
				// there are some cases where we don't want to populate the request body
				if(requestUri.toString().startsWith(config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() + "/" + "rrc") //$NON-NLS-1$ //$NON-NLS-2$
						|| requestUri.toString().startsWith(config.getJFSStorageUrl() + RRCConstants.Service.Resources.getNamespace() + "/" + "rrc") //$NON-NLS-1$
						|| requestUri.toString().startsWith(config.getRDMFrontSideURL() + "/" + RRCConstants.Service.WrappedResources.getName() + "/" + "rrc")//$NON-NLS-1$ //$NON-NLS-2$
						|| requestUri.toString().startsWith(config.getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getNamespace() + "/" + "rrc")){ //$NON-NLS-1$
							requestBody = "";
						}
				else{
					if(request instanceof HttpEntityEnclosingRequest){
						HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
						HttpEntity entity = entityRequest.getEntity();
						entity.getContentLength();
						// Only repeatable entities are read, so logging cannot consume a body that
						// is needed for the real send; the bytes are decoded as UTF-8 whatever the
						// content type.
						if(entity.isRepeatable()){
							ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
							entity.writeTo(bytesOutputStream);
							requestBody = bytesOutputStream.toString("UTF-8");
						}
					}
				}
			}
			Header[] headers = request.getAllHeaders();
			String headersStr = ""; //$NON-NLS-1$
			// Headers are joined as "[Name : value] " per header, in request order.
			for(int i = 0; i < headers.length; i++){
				headersStr += "["; //$NON-NLS-1$
				headersStr += headers[i].getName() + " : " + headers[i].getValue(); //$NON-NLS-1$
				headersStr += "] "; //$NON-NLS-1$
			}
			// The capture record holds, in order: a fixed "rrs" tag, the current log4j NDC
			// context, the URI, the method, the header text and the body.
			token = HttpLogService.getService().captureStart(new String[] { "rrs", NDC.get(), requestUri.toString(), request.getMethod(), headersStr , requestBody}); //$NON-NLS-1$
		} catch (Exception e) {
			// Any failure during capture yields null, which postExecute treats as no capture, so
			// logging problems never block the request.
			return null;
		}
		return token;
	}

	/**
	 * Throws RRSInternalServiceNotFoundException when no IConfig is registered, which makes every
	 * path that sets a query timeout or owning context fail.
	 */
	public IConfig getConfigService() {
		IConfig config = this.serviceProvider.getService(IConfig.class);
		if (config == null)
			throw new RRSInternalServiceNotFoundException(IConfig.class);
		return config;
	}

	protected void postExecute(HttpResponse response, String token){

		// no capture was started
		if(token == null || token.length() == 0) return;

		// Records the status code and the Content-Type as "Content-Type:value", or an empty string
		// when the response has none.
		int responsecode = response.getStatusLine().getStatusCode();
		Header contenttype = response.getFirstHeader("Content-Type");
		String ctype = ""; //$NON-NLS-1$
		if(contenttype != null ) ctype = contenttype.getName() + ":" +contenttype.getValue();//$NON-NLS-1$

		HttpLogService.getService().captureEnd(token, new String[] { responsecode+"", ctype }); //$NON-NLS-1$

	}

    /**
     * Looked up on every send; a missing service makes sendHttpRequest throw IllegalStateException
     * before the request is executed.
     */
    protected IAuthenticationService getAuthenticationService() {
        IAuthenticationService authService = this.serviceProvider.getService(IAuthenticationService.class);
        if (authService == null)
            throw new IllegalStateException("No IAuthenticationService available.");
        return authService;
    }

}
