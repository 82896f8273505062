/*
 * Helpers for both sides of HTTP in a server: reading incoming servlet requests (Accept
 * negotiation, OSLC and user-agent checks, no-cache and ETag response headers) and sending
 * outgoing GET, POST and PUT requests that carry or return RDF models through an
 * IAuthenticatingClientService. Each outgoing call first passes the URI to
 * HttpAssert.assertHttpAllowed, then builds an Apache HttpClient request and sends it either as
 * the application or with the AutoLogin.get() value. It then maps the provider status to a
 * response or an HttpUtilsException, and turns error responses into exceptions through
 * getExceptionForError. Methods that parse the body consume the response entity to free the pooled
 * connection, while getResponseToGetForRdf and the header-taking postModel return the raw response
 * and leave consuming it to the caller. A long-running POST is split: postModelAsync yields a
 * Future and the blocking postModel waits on it with a timeout.
 */
package com.ibm.team.gc.common;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.gc.sdk.common.JenaUtils;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/** Some utility functions that may be of use when making/processing HTTP requests. */
public final class HttpUtils {

    private static final Log LOG = LogFactory.getLog(HttpUtils.class);

    /**
     * Any value of this header, even a blank one, makes isOslcRequest return true.
     */
    public static final String OSLC_VERSION_HEADER = "OSLC-Core-Version";

    /**
     * Request an OSLC resource even when it has been deleted.
     */
    public static final String ALLOW_ARCHIVED_HEADER = "Allow-Archived";

    /**
     * Request to ignore resource data.
     */
    public static final String LQE_IGNORE_RESOURCE_HEADER = "X-LQE-Ignore-Resource";

    /**
     * isGcmUserAgent matches a User-Agent value only when it equals this string exactly, so a
     * value with a version suffix does not match.
     */
    public static final String GCM_USER_AGENT = "GCM";
    /**
     * Shared immutable header that callers can add to outgoing requests to send this user agent.
     */
    public static final Header GCM_USER_AGENT_HEADER = new BasicHeader(
            HttpHeaders.USER_AGENT, GCM_USER_AGENT);

    /**
     * Checked exception for every failed outgoing request; it always carries the method and URI,
     * plus either a cause or a status code and reason.
     */
    public static class HttpUtilsException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Set once by a constructor and never null, because both constructors reject null.
         */
        private HttpMethod httpMethod;
        private String requestUri;
        /**
         * Stays 0 when the exception wraps a cause, so 0 means no HTTP status was seen.
         */
        private int statusCode = 0;
        /**
         * Null when built from a cause; getErrorReason then reads the cause's message instead.
         */
        private String errorReason;

        /**
         * Wraps a lower-level failure such as an IOException; the status code is left at 0 and the
         * reason comes from the cause.
         */
        public HttpUtilsException(HttpMethod httpMethod, String requestUri, Throwable cause) {
            super(cause);
            if (httpMethod == null) {
                throw new NullPointerException("null httpMethod");
            }
            if (requestUri == null) {
                throw new NullPointerException("null requestUri");
            }
            this.httpMethod = httpMethod;
            this.requestUri = requestUri;
        }

        /**
         * Used when the server answered with an error status or the provider refused the request;
         * the reason becomes the exception message.
         */
        public HttpUtilsException(
            HttpMethod httpMethod, String requestUri, int statusCode, String errorReason) {
            super(errorReason);
            if (httpMethod == null) {
                throw new NullPointerException("null httpMethod");
            }
            if (requestUri == null) {
                throw new NullPointerException("null requestUri");
            }
            this.httpMethod = httpMethod;
            this.requestUri = requestUri;
            this.statusCode = statusCode;
            this.errorReason = errorReason;
        }

        public HttpMethod getHttpMethod() {
            return this.httpMethod;
        }

        public String getRequestUri() {
            return this.requestUri;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public String getErrorReason() {
            // A cause takes precedence, so for the cause constructor the reason is the cause's
            // message, and for the status constructor it is the stored reason.
            Throwable cause = getCause();
            if (cause != null) {
                return cause.getMessage();
            }
            return this.errorReason;
        }

        @Override
        public String toString() {
            // The auth-required subclass has neither a cause nor a reason, so it prints as
            // "HttpUtilsAuthenticationRequiredException: null".
            return getClass().getSimpleName() + ": " + getErrorReason();
        }
    }

    /**
     * Thrown when the provider reports that authentication is needed before it will answer; status
     * code stays 0.
     */
    public static class HttpUtilsAuthenticationRequiredException extends HttpUtilsException {

        private static final long serialVersionUID = 1L;

        public HttpUtilsAuthenticationRequiredException(HttpMethod httpMethod, String requestUri) {
            // The cast picks the cause constructor; with an untyped null the call would be
            // ambiguous between the two constructors.
            super(httpMethod, requestUri, (Throwable)null);
        }

    }

    /**
     * Pairs a parsed model with the response it came from; only this class can build one, because
     * the constructor is private.
     */
    public static class ModelResponse {
        private HttpResponse response;
        private Model model;

        /**
         * By the time a caller gets this object, the response entity has already been consumed, so
         * the response is useful for its status line and headers only.
         */
        private ModelResponse(Model model, HttpResponse response) {
            this.model = model;
            this.response = response;
        }

        public Model getModel() {
            return model;
        }

        public HttpResponse getHttpResponse() {
            return response;
        }
    }

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private HttpUtils() {
        throw new UnsupportedOperationException("Do not instantiate");
    }

    /**
     * Matches one CR or LF character; replaceAll removes every such character, not only a trailing
     * one.
     */
    private static final Pattern NEWLINES_RE = Pattern.compile("[\r\n]");

    /**
     * Prevent header injection.
     * @param header
     * @return
     */
    public static String sanitizeHeader(String header) {
        // Example: "text/turtle\r\nX-Evil: 1" becomes "text/turtleX-Evil: 1", so the value can no
        // longer start a second header line; null passes through as null.
        if (header != null) {
            return NEWLINES_RE.matcher(header).replaceAll("");
        }
        return null;
    }

    /**
     * Given an Accept header (in an HttpServletRequest) and arrays of
     * content types each array containing one canonical type and
     * other equivalent/acceptable types, checks whether the accept
     * header contains one of the content types. Returns the canonical
     * type in a group if any other type in that group appears in the
     * accept header.
     *
     * @param req the request to get the accept header from
     * @param defaultContentType what to return if the accept header is null
     * @param acceptedContentTypeGroups arrays of content type equivalence groups
     * @return
     * @throws JfsHttpException 406 error if the accept type is not recognized
     */
    public static String checkAcceptHeader(HttpServletRequest req, String defaultContentType, String[]... acceptedContentTypeGroups) throws JfsHttpException {
        // With no groups there is nothing to match, so the default is returned without reading the
        // header.
        if (acceptedContentTypeGroups == null || acceptedContentTypeGroups.length == 0) {
            return defaultContentType;
        }

        String acceptHeader = req.getHeader("Accept");
        if (acceptHeader == null) {
            return defaultContentType;
        } else {
            return checkAcceptHeader(acceptHeader, defaultContentType, acceptedContentTypeGroups);
        }
    }

    /**
     * Allow queries to return resources
     * that have been deleted.
     *
     * @param request
     * @return
     */
    public static boolean allowArchived(HttpServletRequest request) {
        // Boolean.valueOf is true only for "true" in any letter case; "yes", "1" or an empty value
        // give false.
        String headerValue = request.getHeader(ALLOW_ARCHIVED_HEADER);
        if (headerValue == null) {
            return false;
        }
        return Boolean.valueOf(headerValue);
    }

    /**
     * As {@link #checkAcceptHeader(HttpServletRequest, String, String[][])}, only with
     * directly specified defaults and content types.
     * @param acceptHeader
     * @param defaultContentType
     * @param acceptedContentTypeGroups
     * @return
     * @throws JfsHttpException
     */
    public static String checkAcceptHeader(String acceptHeader, String defaultContentType, String[]... acceptedContentTypeGroups) throws JfsHttpException {
        if (acceptHeader == null) {
            return defaultContentType;
        }

        // Ranges are tried in the order parse returns them, and for each range every group is
        // scanned in order, so the first range that matches decides the result.
        MediaRange[] ranges = MediaRange.parse(acceptHeader);
        for (MediaRange range : ranges) {
            String subtype = range.getType();
            // A full wildcard accepts anything, so the canonical type of the first group is chosen
            // as the preferred one.
            if (subtype.equals("*/*")) {
                return acceptedContentTypeGroups[0][0];
            }
            for (String[] acceptedContentTypeGroup : acceptedContentTypeGroups) {
                for (String acceptedContentType : acceptedContentTypeGroup) {
                    // Prefix matching lets a range with parameters still match. Example: groups
                    // {"text/turtle","application/x-turtle"} and {"application/rdf+xml"} with
                    // header "application/x-turtle, application/rdf+xml" give "text/turtle", the
                    // canonical type of the first matching group.
                    if (subtype.startsWith(acceptedContentType)) {
                        return acceptedContentTypeGroup[0];
                    }
                }
            }
        }

        // Reached when no range matched any type in any group; the caller gets a 406-style
        // exception that names the header.
        throw new HttpNotAcceptableException("Invalid accept header: " + acceptHeader);
    }

    public static boolean isCompactRenderingRequest(HttpServletRequest req) {
        String acceptHeader = req.getHeader("Accept");
        if (acceptHeader == null) {
            return false;
        }

        MediaRange[] ranges = MediaRange.parse(acceptHeader);
        for (MediaRange range : ranges) {
            String subtype = range.getType();
            // Exact comparison, so either compact-rendering type must appear as a range of its
            // own; a wildcard does not count.
            if ("application/x-jazz-compact-rendering".equals(subtype)
                    || "application/x-oslc-compact+xml".equals(subtype)) { //$NON-NLS-1$
                return true;
            }
        }

        return false;
    }

    public static boolean isHtmlRequest(HttpServletRequest req) {
        String acceptHeader = req.getHeader("Accept");
        if (acceptHeader == null) {
            return false;
        }

        String userAgentHeader = req.getHeader("User-Agent");
        boolean isMsie = userAgentHeader != null && userAgentHeader.contains("MSIE");

        MediaRange[] ranges = MediaRange.parse(acceptHeader);
        for (MediaRange range : ranges) {
            String subtype = range.getType();
            // Plain text is grouped with the HTML types here, so a request for text/plain also
            // returns true.
            if ("text/html".equals(subtype) || "application/xhtml+xml".equals(subtype)
                    || "text/plain".equals(subtype) || (isMsie && "*/*".equals(subtype))) {
                return true;
            }
        }

        return false;
    }

    public static boolean isOslcRequest(HttpServletRequest req) {
        String s = req.getHeader(OSLC_VERSION_HEADER);
        if (s != null) {
            return true;
        }
        return false;
    }

    public static boolean isFormUrlEncodedRequest(HttpServletRequest req) {
        String acceptHeader = req.getHeader(HttpHeaders.ACCEPT);
        // A substring test on the Accept header, so the form type matches even when it sits among
        // other ranges or has parameters.
        if (acceptHeader != null
                && acceptHeader.contains(HttpUtil.MediaType.FORM_URLENCODED.toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a multi-line dump for logs: the request line (method, full URL, optional query,
     * protocol), then a blank line, then every value of every header on its own indented line.
     */
    public static String getStringForRequest(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        sb.append("Request Line:\n");
        sb.append("  ");
        sb.append(request.getMethod());
        sb.append(' ');
        sb.append(request.getRequestURL());
        String query = request.getQueryString();
        if (query != null) {
            sb.append('?');
            sb.append(query);
        }
        sb.append(' ');
        sb.append(request.getProtocol());
        sb.append("\n\n");

        sb.append("Request Headers:\n");
        Enumeration<String> headerNames = request.getHeaderNames();
        // getHeaderNames may return null when the container does not allow header access, so that
        // case yields an empty header section.
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                Enumeration<String> headerValues = request.getHeaders(headerName);
                if (headerValues != null) {
                    while (headerValues.hasMoreElements()) {
                        String headerValue = headerValues.nextElement();
                        sb.append("  ");
                        sb.append(headerValue);
                        sb.append("\n");
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Throw a 405 HTTP error.
     * @param request
     * @throws JfsHttpException
     */
    public static void respondMethodNotAllowed(HttpServletRequest request) throws JfsHttpException {
        // Always throws and never returns normally. Example message: "DELETE not supported on
        // /resource/1".
        String message = request.getMethod() + " not supported on " + request.getRequestURI();
        throw new HttpMethodNotAllowedException(message);
    }

    /**
     * From the {@link HttpServletRequest} return the first parameter value
     * associated with the {@code parameterName} or null.
     * @param parameterName {@link String}
     * @return first parameter value or null.
     */
    public static String getFirstParameter(HttpServletRequest request, String parameterName) {
        // A missing parameter gives null from getParameterValues; both that and an empty array
        // give null here.
        String[] values = request.getParameterValues(parameterName);
        if (values != null && values.length != 0) {
            return values[0];
        } else {
            return null;
        }
    }

    /**
     * Same as getModelFromHttpGet, but returns the HTTP response together with the model.
     * @param clientService
     * @param uri
     * @param additionalHeaders
     * @return
     * @throws HttpUtilsException
     */
    public static ModelResponse getModelResponseFromHttpGet(IAuthenticatingClientService clientService, String uri, List<Header> additionalHeaders) throws HttpUtilsException {
        // Kept outside the try so the finally block can release whichever response was read last.
        HttpResponse httpResponse = null;
        try {
            ITeamServiceContext context = TeamServiceContext.getCurrent();

            httpResponse = performGet(clientService, uri, additionalHeaders, context);
            StatusLine statusLine = httpResponse.getStatusLine();
            LOG.debug("getModelFromHttpGet httpResponse.getStatusLine()=" + statusLine);
            int statusCode = statusLine.getStatusCode();
            // Only a single 301 is followed; if the second response is another redirect it is not
            // 200, so it ends in getExceptionForError.
            if (statusCode == HttpServletResponse.SC_MOVED_PERMANENTLY) {
                // Handle redirect via Location header
                Header locationHeader = httpResponse.getFirstHeader(HttpHeaders.LOCATION);
                if (locationHeader == null) {
                    // A 301 without a target cannot be followed, so it fails at once and keeps the
                    // original URI and the 301 status.
                    throw new HttpUtilsException(HttpMethod.GET, uri, statusCode, "Missing Location header in redirect response");
                }
                String movedLocation = locationHeader.getValue();
                // The first response's entity is consumed before it is replaced; the last
                // response is released in the finally block.
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                // The same headers and security context are reused for the new location, but error
                // reports below still name the original URI.
                httpResponse = performGet(clientService, movedLocation, additionalHeaders, context);
                statusLine = httpResponse.getStatusLine();
                LOG.debug("getModelFromHttpGet httpResponse.getStatusLine()=" + statusLine);
                statusCode = statusLine.getStatusCode();
            }
            Header contentTypeHeader = httpResponse.getLastHeader(HttpHeaders.CONTENT_TYPE);

            // Exact string equality, so a Content-Type with parameters such as a charset is not
            // treated as HTML.
            boolean isHtml = contentTypeHeader != null &&
                contentTypeHeader.getValue().equals(HttpUtil.MediaType.HTML.toString());
            String entityString = "";
            HttpEntity entity = httpResponse.getEntity();

            // The body is read completely into memory before the status is checked, because the
            // same bytes feed both the debug log and the model parser.
            byte[] entityBytes = EntityUtils.toByteArray(entity);
            // An empty body with 200 is treated as a server error (500); an empty body with any
            // other status falls through with entityString "" to the error path below.
            if (entityBytes == null || entityBytes.length == 0) {
                if (statusCode == HttpServletResponse.SC_OK) {
                    throw new HttpUtilsException(HttpMethod.GET, uri, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "empty response body");
                }
            } else {
                entityString = new String(entityBytes, "UTF-8");
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("getModelFromHttpGet entityString=" + entityString);
            }

            // Success needs both 200 and a non-HTML type; a 200 HTML page, such as a login form,
            // is reported as an error with its content.
            if (statusCode == HttpServletResponse.SC_OK && !isHtml) {
                String mediaType = (contentTypeHeader != null ?
                        contentTypeHeader.getValue() : null);
                // With no Content-Type the entity carries no type, and JenaUtils decides how to
                // read it.
                ContentType contentType = (mediaType == null ?
                        null
                        : ContentType.parse(mediaType)
                );
                // The model is parsed from a copy of the bytes, so consuming the original entity
                // in the finally block does not affect it.
                return new ModelResponse(JenaUtils.getModelFromHttpEntity(new ByteArrayEntity(entityBytes, contentType)),
                        httpResponse);
            } else {
                throw getExceptionForError(HttpMethod.GET, uri, httpResponse, entityString);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // An HttpUtilsException raised in the try passes through as is, rather than being
            // wrapped inside another one.
            if (e instanceof HttpUtilsException) {
                throw (HttpUtilsException)e;
            }
            throw new HttpUtilsException(HttpMethod.GET, uri, e);
        } finally {
            // Runs on success and on failure, draining the last response so its pooled connection
            // is released.
            if (httpResponse != null) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    /**
     * Drops the response and keeps only the model; additionalHeaders may be null.
     */
    public static Model getModelFromHttpGet(IAuthenticatingClientService clientService, String uri, List<Header> additionalHeaders) throws HttpUtilsException {
        ModelResponse modelAndHttpResponse = getModelResponseFromHttpGet(clientService, uri, additionalHeaders);
        try {
            // return the model
            return modelAndHttpResponse.getModel();
        } finally {
            // in finally, to ensure connection is returned to the pool,
            // since caller cannot consume - we need the bytes here
            HttpEntity entity = modelAndHttpResponse.getHttpResponse().getEntity();
            // The entity was already drained inside getModelResponseFromHttpGet; consumeQuietly
            // ignores any error from doing it again.
            if (entity != null) {
                EntityUtils.consumeQuietly(entity);
            }
        }
    }

    /**
     * Perform a GET of the resource at {@code uri} and return the RDF model found
     * at that URI as a Jena Model. If the GET is not successful, including when
     * the HTTP response has a non-RDF content type, throw an HttpUtilsException
     * encapsulating the easiest to extract information about the reason for
     * this.
     *
     * @param clientService
     * @param uri the URI of the resource to GET
     * @return a Jena Model
     * @throws HttpUtilsException unless the GET returns 200 and a Content-Type
     *         header that Jena knows to be an RDF media type
     */
    public static Model getModelFromHttpGet(IAuthenticatingClientService clientService, String uri) throws HttpUtilsException {
        // Null additional headers means only the RDF Accept headers built in performGet are sent.
        return getModelFromHttpGet(clientService, uri, null);
    }

    /**
     * Performs a GET on the target and returns the response. Does not consume the response.
     * @param clientService
     * @param uri
     * @param additionalHeaders
     * @return
     * @throws HttpUtilsException
     */
    public static HttpResponse getResponseToGetForRdf(IAuthenticatingClientService clientService, String uri, List<Header> additionalHeaders) throws HttpUtilsException {
        // The caller owns the returned response and must consume its entity, or the connection
        // stays allocated.
        try {
            return performGet(clientService, uri, additionalHeaders, TeamServiceContext.getCurrent());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof HttpUtilsException) {
                throw (HttpUtilsException)e;
            }
            throw new HttpUtilsException(HttpMethod.GET, uri, e);
        }
    }

    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the system property
     * equals "true", ignoring case, so changing it later has no effect.
     */
    private static final boolean PRINT_URIS =
        Boolean.getBoolean("gc.printHttpUris");

    /**
     * Shared by every GET here: checks the URI, asks for RDF, sends it with the right identity and
     * maps the provider status to a response or an exception; the returned response is not
     * consumed.
     */
    private static HttpResponse performGet(IAuthenticatingClientService clientService, String uri,
        List<Header> additionalHeaders, ITeamServiceContext context) throws IOException, TeamRepositoryException, HttpUtilsException {
        // Runs before any output or network activity, so a refused URI never gets printed or sent.
        HttpAssert.assertHttpAllowed(uri);

        if (PRINT_URIS) {
            System.err.println(uri);
        }

        // URIUtils.extractHost returns null for a URI without a host part, and that null is passed
        // on to the client service.
        HttpHost targetHost = URIUtils.extractHost(URI.create(uri)); // may be null
        HttpGet get = new HttpGet(uri);

        String[] acceptableMediaTypes = {"application/rdf+xml", "application/x-turtle", "text/turtle"};

        // addHeader adds a separate Accept header for each type rather than one comma-separated
        // value.
        for (String acceptableType : acceptableMediaTypes) {
            get.addHeader(HttpHeaders.ACCEPT, acceptableType);
        }

        // Extra headers are added after the RDF Accept headers and do not replace them, so an
        // extra Accept header is sent alongside them.
        if (additionalHeaders != null) {
            for (Header header : additionalHeaders) {
                get.addHeader(header);
            }
        }

        boolean sendAsFunctionalUser = context.isAuthenticatedAsFunctionalUser();
        // The admin contributor is sent under the application identity, the same as a functional
        // user.
        boolean sendAsAdminUser = Contributor.ADMIN_UUID.equals(context.getContributorUUID());

        IClientResponse clientResponse = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("performGet sending GET request for " + uri + " ; isAuthenticatedAsFunctionalUser=" + sendAsFunctionalUser
                + " ; isAdminUser=" + sendAsAdminUser + "; AutoLogin.get() = " + AutoLogin.get());
        }
        // Application identity needs no login value; every other caller is sent with the value
        // from AutoLogin.get().
        if (sendAsFunctionalUser || sendAsAdminUser) {
            // executing as functional user
            clientResponse = clientService.sendAsApplicationWithResponse(targetHost, get);
        } else {
            // executing with provided context log in
            clientResponse = clientService.sendWithResponse(targetHost, get, AutoLogin.get());
        }
        IAuthenticatingClientService.ProviderStatus providerStatus = clientResponse.getProviderStatus();
        LOG.debug("performGet clientResponse.getProviderStatus()=" + providerStatus);
        // Only PROVIDER_RESPONDED yields a response; auth-required maps to the auth exception and
        // any other status to a 401 exception whose reason is the status name.
        if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED)) {
            return clientResponse.getResponse();
        } else if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH)) {
            throw new HttpUtilsAuthenticationRequiredException(HttpMethod.GET, uri);
        } else {
            throw new HttpUtilsException(HttpMethod.GET, uri, HttpServletResponse.SC_UNAUTHORIZED, providerStatus.toString());
        }
    }


    /**
     * Blocking POST as RDF/XML with no owning context; returns the Location of the created
     * resource or throws.
     */
    public static String postModel(IAuthenticatingClientService clientService, String uri, Model model, boolean sendAsFunctionalUser, int maxLongRunningOperationSeconds)  throws HttpUtilsException {
        return postModel(clientService, uri, model, "application/rdf+xml", sendAsFunctionalUser, null, maxLongRunningOperationSeconds);
    }

    /**
     * Sends the POST and returns the raw response unconsumed; the caller must drain it. Any
     * provider status other than responded or auth-required becomes a 403 exception here.
     */
    public static HttpResponse postModel(IAuthenticatingClientService clientService, String uri, Model model, Collection<? extends Header> headers, String mediaType, boolean sendAsFunctionalUser) throws HttpUtilsException {
        HttpAssert.assertHttpAllowed(uri);
        try {

            HttpPost post = new HttpPost(uri);
            // The media type is stripped of CR and LF characters before it goes into the
            // Content-Type header; the raw value is still what RdfJsonEntity receives.
            post.addHeader(HttpHeaders.CONTENT_TYPE, sanitizeHeader(mediaType));
            if (headers != null) {
                for (Header h : headers) {
                    post.addHeader(h);
                }
            }
            // The same mediaType that labels the request also chooses how RdfJsonEntity writes the
            // model.
            HttpEntity entity = new RdfJsonEntity(model, null, mediaType, null);

            // Writing the model again as Turtle only for the log costs a second serialization, so
            // it happens only when debug or trace logging is on.
            if (LOG.isDebugEnabled() || LOG.isTraceEnabled()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                model.write(bytes, "Turtle");
                LOG.debug("Posted model (Turtle):\n" + bytes.toString("UTF-8"));
            }

            post.setEntity(entity);
            LOG.debug("postModel sending POST request for " + uri);
            IClientResponse clientResponse = null;
            if (sendAsFunctionalUser) {
                // A null host lets the client service take the target from the request URI itself.
                clientResponse = clientService.sendAsApplicationWithResponse(null, post);
            } else {
                clientResponse = clientService.sendWithResponse(null, post, AutoLogin.get());
            }
            IAuthenticatingClientService.ProviderStatus providerStatus = clientResponse.getProviderStatus();
            LOG.debug("postModel clientResponse.getProviderStatus()=" + providerStatus);
            if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED)) {
                return clientResponse.getResponse();
            } else if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH)) {
                throw new HttpUtilsAuthenticationRequiredException(HttpMethod.POST, uri);
            } else {
                throw new HttpUtilsException(HttpMethod.POST, uri, HttpServletResponse.SC_FORBIDDEN, providerStatus.toString());
            }
        } catch (TeamRepositoryException e) {
            throw new HttpUtilsException(HttpMethod.POST, uri, e);
        } catch (IOException e) {
            throw new HttpUtilsException(HttpMethod.POST, uri, e);
        }
    }

    /**
     * POST a Jena Model in the given MIME type to a given URI and return the
     * location that results from this POST, waiting at most
     * {@code maxLongRunningOperationSeconds} for a long-running operation.
     * Otherwise throw an HttpUtilsException.
     */
    public static String postModel(IAuthenticatingClientService clientService, String uri, Model model, String mediaType, boolean sendAsFunctionalUser, String jazzOwningContext, int maxLongRunningOperationSeconds) throws HttpUtilsException {
        try {
            // Blocks for at most maxLongRunningOperationSeconds. For an immediate result get
            // returns at once; for a 202 the wait covers the polling future.
            return postModelAsync(clientService, uri, model, mediaType, sendAsFunctionalUser, jazzOwningContext, maxLongRunningOperationSeconds).get(maxLongRunningOperationSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            // A timeout becomes a 408 exception with no reason text.
            throw new HttpUtilsException(HttpMethod.POST, te.getMessage(), 408, null);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the unchecked rethrow, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause != null) {
                // Failures from postModelAsync arrive wrapped in ExecutionException; an
                // HttpUtilsException cause is rethrown unchanged and any other cause is wrapped.
                Throwables.throwIfInstanceOf(cause, HttpUtilsException.class);
                throw new HttpUtilsException(HttpMethod.POST, uri, cause);
            }
            throw new HttpUtilsException(HttpMethod.POST, uri, e);
        }

    }

    /**
     * POST a Jena Model in the given MIME type to a given URI and return a
     * Future URI for a location that results from this POST.  The Location
     * header is taken from 200 or 201 responses; a 202 response yields a
     * Future that polls the returned status resource. Any other response
     * yields a failed Future.
     */
    public static Future<String> postModelAsync(IAuthenticatingClientService clientService, String uri, Model model, String mediaType, boolean sendAsFunctionalUser, String jazzOwningContext, int maxLongRunningOperationSeconds) {
        // Checked failures are returned as failed Futures, not thrown, so a caller only sees them
        // when calling get.
        try {
            List<Header> headers = new ArrayList<>();
            // The owning context travels as an extra header only when given; null sends no such
            // header.
            if (jazzOwningContext != null) {
                headers.add(new BasicHeader("X-Jazz-Owning-Context", jazzOwningContext));
            }
            HttpResponse httpResponse = postModel(clientService, uri, model, headers, mediaType, sendAsFunctionalUser);
            StatusLine statusLine = httpResponse.getStatusLine();
            LOG.debug("postModel httpResponse.getStatusLine()=" + statusLine);
            // Reading the body fully also consumes the entity, which frees the connection before
            // the status is examined.
            String entityString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            LOG.debug("postModel entityString=" + entityString);
            int statusCode = statusLine.getStatusCode();
            // 200 or 201 means the resource exists now, so its Location is wrapped in a future
            // that is already complete; a missing Location throws and becomes a failed future
            // below.
            if (statusCode == HttpServletResponse.SC_CREATED || statusCode == HttpServletResponse.SC_OK) {
                return Futures.<String>immediateFuture(getLocationValue(HttpMethod.POST, uri, httpResponse));
            } else if (statusCode == HttpServletResponse.SC_ACCEPTED) {
                String statusResourceUri = getLocationValue(HttpMethod.POST, uri, httpResponse);
                return new LongOperationPollingFuture(statusResourceUri, clientService);
            } else {
                // Any other status, including 204, is turned into an exception by
                // getExceptionForError and returned as a failed future.
                return Futures.<String>immediateFailedFuture(getExceptionForError(HttpMethod.POST, uri, httpResponse, entityString));
            }
        } catch (IOException e) {
            return Futures.<String>immediateFailedFuture(new HttpUtilsException(HttpMethod.POST, uri, e));
        } catch (HttpUtilsException e) {
            return Futures.<String>immediateFailedFuture(e);
        }
    }

    /**
     * POST a Jena Model in the given MIME type to a given URI and return the
     * response in {@link ModelResponse}.
     */
    public static ModelResponse postModelWithModelResponse(IAuthenticatingClientService clientService,
        String uri,
        Model model,
        Collection<? extends Header> headers,
        String mediaType,
        boolean sendAsFunctionalUser,
        Collection<Integer> acceptedStatusCodes)
            throws HttpUtilsException {
        // Declared outside the try so the finally block can drain it after parsing or after an
        // error.
        HttpResponse httpResponse = null;

        try {
            // Auth and provider failures are already HttpUtilsExceptions thrown by postModel and
            // pass straight out; the finally block is skipped for them because httpResponse is
            // still null.
            httpResponse = postModel(clientService, uri, model, headers, mediaType, sendAsFunctionalUser);
            StatusLine statusLine = httpResponse.getStatusLine();
            LOG.debug("postModel httpResponse.getStatusLine()=" + statusLine);

            HttpEntity responseEntity = httpResponse.getEntity();
            // A response without an entity is treated as an empty body, so the model parser
            // receives an empty string.
            String entityString = (responseEntity == null ? "" : EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Response body: " + entityString);
            }
            int statusCode = statusLine.getStatusCode();
            // A null collection accepts every status. Example: with {200, 201}, a 409 reply is
            // turned into an exception while 201 is parsed.
            if (acceptedStatusCodes != null && ! acceptedStatusCodes.contains(statusCode)) {
                throw getExceptionForError(HttpMethod.POST, uri, httpResponse, entityString);
            } else {
                // The body is parsed as a string entity without a Content-Type, leaving JenaUtils
                // to decide how to read it.
                return new ModelResponse(
                        JenaUtils.getModelFromHttpEntity(new StringEntity(entityString, "UTF-8")),
                        httpResponse);
            }
        } catch (IOException e) {
            throw new HttpUtilsException(HttpMethod.POST, uri, e);
        } finally {
            if (httpResponse != null) {
                // all content must be consumed to free connection
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }

    }

    /**
     * Same flow as postModelWithModelResponse but for PUT, and the request is sent here directly;
     * a provider status other than responded or auth-required becomes a 403 exception.
     */
    public static ModelResponse putModelWithModelResponse(IAuthenticatingClientService clientService,
        String uri,
        Model model,
        Collection<? extends Header> headers,
        String mediaType,
        boolean sendAsFunctionalUser,
        Collection<Integer> acceptedStatusCodes)
            throws HttpUtilsException {
        // Checked before the try, so a refused URI throws whatever HttpAssert throws, without
        // wrapping.
        HttpAssert.assertHttpAllowed(uri);
        HttpResponse httpResponse = null;

        try {
            HttpPut put = new HttpPut(uri);
            put.addHeader(HttpHeaders.CONTENT_TYPE, sanitizeHeader(mediaType));
            if (headers != null) {
                for (Header h : headers) {
                    put.addHeader(h);
                }
            }
            HttpEntity entity = new RdfJsonEntity(model, null, mediaType, null);

            if (LOG.isDebugEnabled() || LOG.isTraceEnabled()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                model.write(bytes, "Turtle");
                LOG.debug("Put model (Turtle):\n" + bytes.toString("UTF-8"));
            }

            put.setEntity(entity);
            LOG.debug("putModelWithModelResponse sending PUT request for " + uri);
            IClientResponse clientResponse = null;

            if (sendAsFunctionalUser) {
                clientResponse = clientService.sendAsApplicationWithResponse(null, put);
            } else {
                clientResponse = clientService.sendWithResponse(null, put, AutoLogin.get());
            }
            IAuthenticatingClientService.ProviderStatus providerStatus = clientResponse.getProviderStatus();
            LOG.debug("postModel clientResponse.getProviderStatus()=" + providerStatus);
            if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED)) {
                // Assigned only when the provider answered, so the finally block drains just the
                // response that really exists.
                httpResponse = clientResponse.getResponse();
                StatusLine statusLine = httpResponse.getStatusLine();
                LOG.debug("postModel httpResponse.getStatusLine()=" + statusLine);

                HttpEntity responseEntity = httpResponse.getEntity();
                String entityString = (responseEntity == null ? "" : EntityUtils.toString(responseEntity, "UTF-8"));
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Response body: " + entityString);
                }
                int statusCode = statusLine.getStatusCode();
                // Null accepts any status, as in the POST variant; otherwise a status outside the
                // collection becomes an exception built from the body.
                if (acceptedStatusCodes != null && ! acceptedStatusCodes.contains(statusCode)) {
                    throw getExceptionForError(HttpMethod.PUT, uri, httpResponse, entityString);
                } else {
                    return new ModelResponse(
                            JenaUtils.getModelFromHttpEntity(new StringEntity(entityString, "UTF-8")),
                            httpResponse);
                }
            } else if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH)) {
                throw new HttpUtilsAuthenticationRequiredException(HttpMethod.PUT, uri);
            } else {
                throw new HttpUtilsException(HttpMethod.PUT, uri, HttpServletResponse.SC_FORBIDDEN, providerStatus.toString());
            }
        } catch (IOException | TeamRepositoryException e) {
            throw new HttpUtilsException(HttpMethod.PUT, uri, e);
        } finally {
            if (httpResponse != null) {
                // all content must be consumed to free connection
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
    }

    /**
     * PUT a Jena model to a URI and return on 200, throw an HttpUtilsException otherwise.
     */
    public static void putModel(IAuthenticatingClientService clientService, String uri, Model model, String mediaType, String etag) throws HttpUtilsException {
        // Conditional PUT: only exactly 200 counts as success, so 201 or 204 are thrown as errors.
        HttpAssert.assertHttpAllowed(uri);

        try {
            HttpHost targetHost = URIUtils.extractHost(URI.create(uri));
            HttpPut put = new HttpPut(uri);
            put.addHeader(HttpHeaders.CONTENT_TYPE, sanitizeHeader(mediaType));
            // If-Match lets the server refuse the update when the stored ETag differs; the etag is
            // stripped of CR and LF like the media type.
            put.addHeader(HttpHeaders.IF_MATCH, sanitizeHeader(etag));

            HttpEntity entity = new RdfJsonEntity(model, null, mediaType, null);

            if (LOG.isDebugEnabled() || LOG.isTraceEnabled()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                model.write(bytes, "Turtle");
                LOG.debug("Put model (Turtle):\n" + bytes.toString("UTF-8"));
            }

            put.setEntity(entity);
            // Identity comes from the current service context; unlike performGet, the admin
            // contributor is not sent as the application here.
            boolean sendAsFunctionalUser = TeamServiceContext.getCurrent().isAuthenticatedAsFunctionalUser();
            LOG.debug("putModel sending PUT request for " + uri);
            IClientResponse clientResponse = null;

            if (sendAsFunctionalUser) {
                clientResponse = clientService.sendAsApplicationWithResponse(targetHost, put);
            } else {
                clientResponse = clientService.sendWithResponse(targetHost, put, AutoLogin.get());
            }
            IAuthenticatingClientService.ProviderStatus providerStatus = clientResponse.getProviderStatus();
            LOG.debug("putModel clientResponse.getProviderStatus()=" + providerStatus);
            // PROVIDER_RESPONDED falls through to the status check below; every other provider
            // status throws before the response is read.
            if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_RESPONDED)) {
                // fall through
            } else if (providerStatus.equals(IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH)) {
                throw new HttpUtilsAuthenticationRequiredException(HttpMethod.PUT, uri);
            } else {
                throw new HttpUtilsException(HttpMethod.PUT, uri, HttpServletResponse.SC_FORBIDDEN, providerStatus.toString());
            }

            HttpResponse httpResponse = clientResponse.getResponse();
            StatusLine statusLine = httpResponse.getStatusLine();
            LOG.debug("putModel httpResponse.getStatusLine()=" + statusLine);
            // Reading the body to a string also consumes the entity and frees the connection
            // before the status is judged.
            String entityString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            LOG.debug("putModel entityString=" + entityString);
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpServletResponse.SC_OK) {
                return;
            } else {
                throw getExceptionForError(HttpMethod.PUT, uri, httpResponse, entityString);
            }
        } catch (TeamRepositoryException e) {
            throw new HttpUtilsException(HttpMethod.PUT, uri, e);
        } catch (IOException e) {
            throw new HttpUtilsException(HttpMethod.PUT, uri, e);
        }
    }

    /**
     * Reads the first Location header; a missing one is reported as a 500 exception, because the
     * caller needs that URI to continue.
     */
    private static String getLocationValue(HttpMethod httpMethod, String uri, HttpResponse httpResponse) throws HttpUtilsException {
        Header locationHeader = httpResponse.getFirstHeader(HttpHeaders.LOCATION);
        if (locationHeader == null) {
            throw new HttpUtilsException(httpMethod, uri, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Missing Location header in response to POST");
        }
        return locationHeader.getValue();
    }

    /**
     * Takes an HttpResponse and attempts to convert it into an exception to be thrown by the caller. Attempts to first parse the body of the response as an RDF
     * model and check whether it is an OSLC Error. If that parse fails, just creates an HttpUtilsException that concatenates the response status line to
     * response content.
     * @param responseContent
     * @return
     */
    public static HttpUtilsException getExceptionForError(HttpMethod httpMethod,
            String requestUri,
            HttpResponse httpResponse,
            String responseContent) {
        // Read before the try so the fallback after the catch can still use it.
        StatusLine statusLine = httpResponse.getStatusLine();
        try {
            Header contentTypeHeader = httpResponse.getFirstHeader(HttpHeaders.CONTENT_TYPE);

            // Without a Content-Type the body is assumed to be RDF/XML; otherwise JenaUtils maps
            // the media type to a Jena language name.
            String rdfLanguage = (contentTypeHeader == null
                    ?
                    "RDF/XML"
                    :
                    JenaUtils.getJenaLanguageForMediaType(contentTypeHeader.getValue())
                );
            // Any failure in this block (unparsable body, null content, no OSLC error resource, no
            // message literal) drops to the plain fallback below.
            Model model = JenaCommonUtils.createDefaultModel().read(new StringReader(responseContent), rdfLanguage);
            Resource errorResource = JenaCommonUtils.getSubjectForType(model,
                    new Resource[]{NamespaceConstants.RDF_TYPE_OSLC_ERROR});
            // When the body is an OSLC error, its message literal alone becomes the exception
            // reason, with the HTTP status kept.
            String message = JenaCommonUtils.getSingleLiteral(errorResource, NamespaceConstants.OSLC_ERROR_MESSAGE, true).getString();
            return new HttpUtilsException(httpMethod, requestUri, statusLine.getStatusCode(), message);
        } catch (Exception e) {
            // just means it wasn't a parsable rdf response, fall through
        }
        StringBuilder builder = new StringBuilder();
        // Fallback reason is the status line, then a newline and at most the first 5000 characters
        // of the body. Example: a 404 with a 12000-character body keeps 5000 of them; null content
        // gives the status line only.
        builder.append(statusLine.toString());
        if (responseContent != null) {
            builder.append('\n');
            builder.append(responseContent.substring(0, Math.min(5000, responseContent.length())));
        }
        return new HttpUtilsException(httpMethod, requestUri, statusLine.getStatusCode(), builder.toString());
    }

    /**
     * Set response headers that prevent the response from being cached.
     * @param resp
     */
    public static void setNoCachingResponse(HttpServletResponse resp) {
        // setHeader first replaces any earlier Cache-Control value, then the two addHeader calls
        // append, leaving three Cache-Control values.
        resp.setHeader("Cache-Control", "no-cache");
        resp.addHeader("Cache-Control", "no-store");
        resp.addHeader("Cache-Control", "must-revalidate");

        // For HTTP/1.0 clients.
        resp.setHeader("Pragma", "no-cache");

        // The value "0" is not a valid date, and such an Expires value marks the response as
        // already expired.
        resp.setHeader("Expires", Integer.toString(0));

        // Last-Modified is set to the moment of the response, so it changes on every call.
        resp.setHeader("Last-Modified", org.apache.http.client.utils.DateUtils.formatDate(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz"));
    }

    /**
     * Set a random ETag and last-modified response headers.
     * @param resp
     */
    public static void setModifiedAndRandomETag(HttpServletResponse resp) {
        // A new random UUID on each call, so the ETag changes on every response even when the
        // content does not.
        resp.setHeader("ETag", UUID.randomUUID().toString());
        resp.setHeader("Last-Modified", org.apache.http.client.utils.DateUtils.formatDate(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz"));
    }

    /**
     * Give an HTTP response code, return true if it indicates success
     * @param code
     * @return
     */
    public static boolean isOk(int code) {
        // Integer division keeps only the hundreds digit: 200, 204 and 299 give 2 and return true,
        // while 199 and 301 do not.
        return code / 100 == 2;
    }

    /**
     * URL-encode the text, using %20 instead of + for spaces.
     * @param text
     * @return
     */
    public static String encodeForUri(final String text) {
        try {
            // URLEncoder turns spaces into "+" and a literal "+" into "%2B", so the replace
            // touches spaces only. Example: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
            return URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this branch is not reached in
            // practice; if it were, the text would come back unencoded.
            e.printStackTrace();
            return text;
        }
    }

    public static boolean isGcmUserAgent(HttpServletRequest req) {
        // All User-Agent values are checked, so the match succeeds if any one of them equals the
        // constant exactly.
        Enumeration<String> agents = req.getHeaders(HttpHeaders.USER_AGENT);
        while (agents.hasMoreElements()) {
            String agent = agents.nextElement();
            if (agent.equals(GCM_USER_AGENT)) {
                return true;
            }
        }
        return false;
    }
}
