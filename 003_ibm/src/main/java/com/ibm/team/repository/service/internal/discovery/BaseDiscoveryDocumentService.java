package com.ibm.team.repository.service.internal.discovery;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.util.XMLEscapeUtil;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.discovery.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public abstract class BaseDiscoveryDocumentService extends TeamRawService {

	/**
	 * Content encoding used when reading/writing content
	 */
	public final static String CONTENT_ENCODING = HttpUtil.CharsetEncoding.UTF8.toString();

	/**
	 * Name of the property bundle containing the product strings.
	 */
	public static final String BUNDLE_NAME = "com.ibm.team.repository.service"; //$NON-NLS-1$

	private final static String EMPTY = "";

	private static final List<String> SUPPORTED_RDF_CONTENT_TYPES = Arrays
			.asList(RDFEntity.SUPPORTED_CONTENT_TYPES);
	private static final List<String> SUPPORTED_JSON_CONTENT_TYPES = Arrays
			.asList(JSONEntity.SUPPORTED_CONTENT_TYPES);

	// Cached service content
	private Content cachedContent;
	private final Object lock = new Object();
	private ConfigFileLocationResolver configResolver;

	@Override
	protected void activate() {
		super.activate();
		configResolver = new ConfigFileLocationResolver(getService(IProvisionService.class));
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		// Clearing the cache on deactivate forces fresh content if the service is activated again.
		cachedContent = null;
		configResolver = null;
	}

	protected void reloadContent(String requestUrl) throws TeamRepositoryException {
		synchronized(lock) {
			cachedContent = null;
			// The rebuild happens inside the same lock as the clear, so no request can observe the
			// emptied cache.
			getServiceContent(requestUrl);
		}
	}

	protected String getETag(String requestUrl) throws TeamRepositoryException {
		return null; // No ETag by default, so cached content is not revalidated
	}

	public void perform_GET(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		performGetOrHead(uri, req, resp);
	}

	public void perform_HEAD(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		performGetOrHead(uri, req, resp);
	}

	private void performGetOrHead(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Any method other than GET (i.e. HEAD) gets the same status and headers but no body.
		boolean returnContent = req.getMethod().equals(HttpConstants.HttpMethod.GET.name());
		try {
			/*
			 * Only the bare service URL is accepted; any additional path
			 * segments are rejected.
			 */
			if (!uri.equals(EMPTY)) {
				setError(resp, HttpServletResponse.SC_FORBIDDEN, Messages.getClientString("BaseDiscoveryDocumentService.InvalidURLFormat")); //$NON-NLS-1$
				return;
			}

			// @fixme is extracting the request URL this way too fragile? can it
			// assume JFS servlet path is always exactly "/jazz/app"?

			StringBuffer requestUrlBuffer = req.getRequestURL();
			String path = req.getPathInfo();
			// The base URL ends just after the last occurrence of the path info, keeping its first
			// character (usually "/"); e.g. ".../jazz/app/discovery" with path "/discovery" yields
			// ".../jazz/app/". A null path info would make lastIndexOf fail here.
			int index = requestUrlBuffer.lastIndexOf(path);
			String requestUrl = requestUrlBuffer.substring(0, index + 1);

			Content content = null;
			try {
				content = getServiceContent(requestUrl);
			} catch (TeamRepositoryException e) {
				getLogger().error(e.getMessage(), e);
				int returnCode = ServerHttpUtil.toHttpStatusCode(e);
				setErrorWithCorrelationID(resp, returnCode, e, getLogger());
				return;
			}

			// Check for conditional get (ETag)
			String eTag = content.getEtag();
			try {
				JfsHttpException preconditionException = HttpRequestUtil
						.checkConditionalExecution(getHeaders(req), true, true, eTag, null);
				if (preconditionException != null) {
					int statusCode = preconditionException.getStatusCode();
					// A 304 still carries Date, Expires and Cache-Control so the client can
					// refresh its cache lifetime; other precondition failures go out as plain
					// error responses.
					if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
						// must add cache headers
						setCacheHeaders(resp);
						resp.setStatus(statusCode);
						return;
					}
					resp.sendError(statusCode);
					return;
				}
			} catch (HttpBadRequestException e) {
				getLogger().error(e.getMessage(), e);
				setError(resp, e.getStatusCode(), e.getMessage());
				return;
			}
			// ETag and cache headers are set before content negotiation, so HEAD and GET responses
			// carry the same validators.
			setETag(resp, eTag);
			setCacheHeaders(resp);

			String contentType = null;
			boolean useJson = false;
			String acceptHeaderValue = req.getHeader("Accept"); //$NON-NLS-1$
			try {
				MediaRange[] acceptableMediaTypes = MediaRange.parse(acceptHeaderValue);
				if(!acceptableMediaTypes[0].equals("*/*")){
					// The first range naming a supported RDF or JSON type wins; quality values do
					// not reorder this scan.
					for (MediaRange mediaRange : acceptableMediaTypes) {
						if (SUPPORTED_RDF_CONTENT_TYPES.contains(mediaRange.getType())) {
							contentType = mediaRange.getType();
							break;
						} else if (SUPPORTED_JSON_CONTENT_TYPES.contains(mediaRange.getType())) {
							contentType = mediaRange.getType();
							useJson = true;
							break;
						}
					}
				}
				else {
					contentType = "application/rdf+xml"; //$NON-NLS-1$
				}
			} catch (Exception e) {
				getLogger().debug("Error while determining content type", e);
			}
			if(contentType == null)
				contentType = "application/rdf+xml"; //$NON-NLS-1$
			resp.setContentType(contentType);
			resp.setCharacterEncoding(CONTENT_ENCODING);

			
			// Write the Content
			if (returnContent) {
				// Stored content is RDF/XML text, so it is written as-is; any other negotiated
				// type requires parsing it into a model and reserializing.
				if(contentType.equalsIgnoreCase("application/rdf+xml")) { //$NON-NLS-1$
					resp.getOutputStream().write(content.getContent().getBytes(CONTENT_ENCODING));
				}
				else {
					Model model = ModelFactory.createMemModelMaker().createFreshModel();
					ByteArrayInputStream is = new ByteArrayInputStream(content.getContent().getBytes(CONTENT_ENCODING));
					// An empty base URI is passed, so relative references in the stored content
					// are not resolved against the request URL.
					model.read(is, EMPTY);
					HttpEntity output = useJson ? JSONEntity.createJSONEntity(model) 
							                    : RDFEntity.createRDFEntity(model, EMPTY, contentType);
					output.writeTo(resp.getOutputStream());
					model.close();
				}
				resp.getOutputStream().flush();
			}
		} catch (IOException e) {
			try {
				// use reflection to avoid a compile-time dependency on ClientAbortException
				Class caeClass = Class.forName("org.apache.catalina.connector.ClientAbortException", false, e.getClass().getClassLoader()); //$NON-NLS-1$
				if (caeClass.isAssignableFrom(e.getClass())) {
					// Client side abort; no need to log message at error level.
					if (getLogger().isInfoEnabled()) {
						getLogger().info(NLS.bind(Messages.getClientString("BaseDiscoveryDocumentService.ClientAbortException"),e.toString())); //$NON-NLS-1$
					}
					// A client abort is swallowed after an optional info log, since the response
					// can no longer be delivered.
					return;
				}
			} catch (ClassNotFoundException ex) {
				// Class not available; rethrow the original exception below
			}
			throw (e);
		}
	}

	private void setCacheHeaders(HttpServletResponse response) {
		// Set Date (reference time for Expires)
		response.setHeader("Date", DateFormatterUtil.formatTimeRFC822(new Date())); //$NON-NLS-1$

		// Set Expires.
		int numMinutes = expiresLater() ? 5 : 0;
		setExpires(response, Calendar.MINUTE, numMinutes);

		// Set Cache-Control.
		response.setHeader("Cache-Control", "public"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return all request headers, one entry per header value
	 */
	protected Header[] getHeaders(HttpServletRequest req) {
		List<Header> headers = new ArrayList<Header>();

		Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();

			Enumeration<String> headerValues = req.getHeaders(headerName);
			while (headerValues.hasMoreElements()) {
				String headerValue = headerValues.nextElement();
				headers.add(new BasicHeader(headerName, headerValue));
			}

		}
		return headers.toArray(new Header[headers.size()]);
	}

	protected boolean expiresLater() {
		return false;
	}

	/**
	 * Obtains the raw content of this service.
	 * <p>
	 * This is thread-safe and makes use of a cache.
	 * Subclasses are to override {@link #createContent(String)} if they need to implement their own caching mechanism.
	 * </p>
	 * <b>Note:</b> this method is guaranteed to never return null
	 * @param requestUrl the request URL
	 * @return a non-null Content
	 * @throws TeamRepositoryException
	 */
	protected Content getServiceContent(String requestUrl) throws TeamRepositoryException {
		synchronized (lock) {
			// A rename state change always discards the cache, even when no ETag is available to
			// compare against.
			if (isRenameStateChange())
				cachedContent = null;
			if (cachedContent != null) {
				String etag = getETag(requestUrl);
				// With the default null ETag, cached content is kept until reload, rename or
				// deactivation; only a differing non-null ETag forces a rebuild.
				if (etag != null && !cachedContent.getEtag().equals(etag))
					cachedContent = null;
			}
			// createContent runs under the lock, so concurrent first requests build the content
			// once and all receive the same instance.
			if (cachedContent == null)
				cachedContent = createContent(requestUrl);
			return cachedContent;
		}
	}
	
	protected abstract Content createContent(String requestUrl) throws TeamRepositoryException;
	
	protected abstract Log getLogger();
	
	protected abstract boolean isRenameStateChange() throws TeamRepositoryException;
	
	/**
	 * Returns the {@link URL} to a config file that is specified by a config property
	 * 
	 * @param propertyKey the name of the config property being looked up
	 * @return the URL to the config file
	 * @throws MalformedURLException if an incoherent config file path is defined
	 * @see #getStringConfigProperty(String)
	 */
	protected URL getLocationFromConfigProperty(String propertyKey) throws MalformedURLException {
		String configPropertyValue = getStringConfigProperty(propertyKey);
		// configResolver is created in activate and cleared in deactivate, so these helpers only
		// work while the service is active.
		return configResolver.getLocationFromConfigPropertyValue(propertyKey, configPropertyValue);
	}
	
	/**
	 * Helper method to compute the default location of a given configuration file
	 * 
	 * @param servicesResource the name of the file to compute the config file location from
	 * @return the location of the config file
	 * @throws MalformedURLException if the configuration file name references it's parent directory like such: <tt>..&#47;</tt>.
	 */
	protected URL computeDefaultLocation(String servicesResource) throws MalformedURLException {
		return configResolver.computeDefaultLocation(servicesResource);
	}
	
	/**
	 * Returns true if the provided file URL refers to an existing file
	 * 
	 * @param location the file URL
	 * @return true if the file exists
	 */
	protected boolean fileExists(URL location) {
		return configResolver.fileExists(location);
	}
	
	/**
	 * Returns the file to which a file URL refers to, <tt>null</tt> if the URL points to an actual URL
	 * or if the file is relative to the context directory, and could not be found.
	 * 
	 * @param location the URL of the file to obtain
	 * @return an actual existing file or, if a subpath has to be determined, the resulting path
	 */
	protected File getFileFromLocation(URL location) {
		return configResolver.getFileFromLocation(location);
	}

	/**
	 * @param is the input stream for the resource to retrieve, must not be null
	 * @return Resource content.
	 * @throws IOException
	 */
	protected String getResourceContents(InputStream is) throws IOException {
		if (is == null) {
			throw new IllegalArgumentException("stream must not be null"); //$NON-NLS-1$
		}

		// Use UTF-8 encoding
		StringBuffer sb = new StringBuffer(8 * 1024 /* 8K */);
		char chars[] = new char[8 * 1024 /* 8K */]; // character buffer
		// Resources are decoded as UTF-8, the same encoding used when writing responses.
		Reader r = new InputStreamReader(is, CONTENT_ENCODING);
		try {
			int cnt;
			while ((cnt = r.read(chars)) != -1) {
				sb.append(chars, 0, cnt);
			}
		} finally {
			// The reader is closed even when reading fails, which also closes the caller's stream.
			r.close();
		}
		return sb.toString();
	}

	protected void setErrorWithCorrelationID(HttpServletResponse response, int statusCode, Throwable throwable,
			Log logger) throws IOException {
		StringWriter sw = new StringWriter();
		try {
			PrintWriter pw = new PrintWriter(sw);
			try {
				// When stack serialization is disabled, only a formatted summary goes into the
				// response body instead of the full trace.
				if (!StackUtil.shouldAvoidSerializingExceptions()) {
					throwable.printStackTrace(pw);
				} else {
					sw.append(StackUtil.formatNoStackTrace(throwable, logger, null));
				}
				
			} finally {
				pw.close();
			}
		} finally {
			sw.close();
		}
		String message = sw.getBuffer().toString();
		
		setError(response, statusCode, message);
	}
	
	protected void setError(HttpServletResponse response, int statusCode, Throwable throwable)
			throws IOException {
		StringWriter sw = new StringWriter();
		try {
			PrintWriter pw = new PrintWriter(sw);
			try {
				throwable.printStackTrace(pw);
			} finally {
				pw.close();
			}
		} finally {
			sw.close();
		}
		String message = sw.getBuffer().toString();
		
		setError(response, statusCode, message);
	}
	
	protected void setError(HttpServletResponse response, int statusCode, String message)
			throws IOException {
		// The message is XML-escaped before being placed in HTML so exception text cannot inject
		// markup.
		String escapedMessage = XMLEscapeUtil.decodeControlChars(XMLEscapeUtil.convert(message));
		String text = new StringBuilder("<html>\n") //$NON-NLS-1$
				.append("  <head><title>").append(statusCode).append("</title></head>\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("  <body httpStatus=\"").append(statusCode).append("\">\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("    <h1>HTTP ").append(statusCode).append("</h1>\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("    <p>").append(escapedMessage).append("</p>\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("  </body>\n") //$NON-NLS-1$
				.append("</html>\n").toString(); //$NON-NLS-1$
	
		response.setStatus(statusCode);
		response.getOutputStream().write(bytes(text));
		response.getOutputStream().flush();
	}

	protected byte[] bytes(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this empty fallback is not reached in
			// practice.
			bytes = new byte[0];
		}
		return bytes;
	}

	protected void setETag(HttpServletResponse response, String etag) {
		// The ETag value is wrapped in double quotes as a strong entity tag; a null tag would be
		// sent as "null".
		response.setHeader("ETag", String.format("\"%s\"", etag)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void setExpires(HttpServletResponse response, Date date) {
		response.setHeader("Expires", DateFormatterUtil.formatTimeRFC822(date)); //$NON-NLS-1$
	}

	protected void setExpires(HttpServletResponse response, int field, int addValue) {
		Calendar now = Calendar.getInstance();
		// Rebuilding the calendar from its fields drops milliseconds, matching the whole-second
		// precision of the RFC 822 header.
		GregorianCalendar expirationTime = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
		expirationTime.add(field, addValue);
		setExpires(response, expirationTime.getTime());
	}

	public static class Content {
		private String etag;
		private String content;
		
		/**
		 * Both fields are required because ETag comparison and response writing dereference them
		 * without null checks.
		 */
		public Content(String etag, String content) {
			if (etag == null)
				throw new IllegalArgumentException("ETag cannot be null");
			if (content == null)
				throw new IllegalArgumentException("Content cannot be null");
			this.etag = etag;
			this.content = content;
		}
		
		public String getContent() {
			return content;
		}
		
		public String getEtag() {
			return etag;
		}
	}
}
