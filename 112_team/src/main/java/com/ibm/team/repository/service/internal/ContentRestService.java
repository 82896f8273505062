/*
 * Serves stored content over HTTP. A GET or HEAD on content/<id> first passes a direct-fetch
 * security check, then looks the content up, answers conditional headers with 304 or 412 and
 * writes cache headers, and for GET alone streams the bytes. A POST on content stores the request
 * body under a newly generated UUID and returns its URL in Location. Reads and writes use one
 * lazily fetched IContentService. A GET fetches the content twice: once for its metadata, then
 * again by UUID to pump its bytes into the response.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IContentRestService;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.util.LargeTimeUnit;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST service for storing and fetching content. Content ids are encoded in the URIs.
 */
public class ContentRestService extends TeamRawService implements IContentRestService {

    @Override
    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // HEAD shares the GET path with sendBody false, so it gets the same status and headers,
        // Content-Length included, but no bytes are written.
        perform_GetOrHead(uri, request, response, false);
    }

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        perform_GetOrHead(uri, request, response, true);
    }

    /**
     * The cached content service, using <code>getService()</code>, we should get the same service.
     */
    private IContentService contentService;

    /**
     * Looks the content service up on first use and reuses it afterwards; the second null check
     * inside the lock stops two threads that both saw null from both doing the lookup.
     */
    private IContentService getContentService() {
        if (contentService == null) {
            synchronized (this) {
                if (contentService == null) {
                    contentService = getService(IContentService.class);
                }
            }
        }
        return contentService;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Private fields and internal methods

    private static Log _logger = LogFactory.getLog(ContentRestService.class);

    // ////////////////////////////////////////////////////////////////////////
    // Constructor

    public ContentRestService() {
    }

    // ////////////////////////////////////////////////////////////////////////
    // Private methods

    private String etag(TeamContent content) {
        // Every content gets the same entity tag because content is treated as immutable, so
        // If-Match or If-None-Match matches only when the split tag list holds the quoted string
        // "immutable", or when the header is *.
        return "\"immutable\"";
    }

    private String parseGetUri(String uri) throws BadRequestException {
        // Parse the path
        String[] segments = uri.split("/");
        // String.split drops trailing empty segments. So "content/abc" and "content/abc/" both
        // give [content, abc] and yield abc, while "/content/abc" (empty first segment) and
        // "content/a/b" (three segments) are rejected.
        if ((segments.length == 2) && segments[0].equals("content")) {
            return segments[1];
        }

        String msg = NLS.bind(Messages.getServerString("ContentRestService.ErrorInvalidUriGet"), uri); //$NON-NLS-1$
        throw new BadRequestException(msg);
    }

    /**
     * Carries the HTTP status for a conditional request that must end without a body;
     * perform_GetOrHead catches it and sets only that status.
     */
    private static class HttpConditionalRequestException extends Exception {
        private static final long serialVersionUID = 1L;

        private final int httpStatus;

        public HttpConditionalRequestException(int httpStatus) {
            this.httpStatus = httpStatus;
        }

        public int getHttpStatus() {
            return httpStatus;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // HTTP GET support

    private void processGetRequestCacheHeaders(HttpServletRequest request, TeamContent content)
            throws HttpConditionalRequestException {
        // getDateHeader throws IllegalArgumentException for an unparseable date; the catch at the
        // end treats that as no condition, so the request goes on as an ordinary 200.
        try {
            String header;

            // We support the following conditional headers:
            // If-Match
            // If-None-Match
            // If-Modified-Since
            // If-Unmodified-Since
            header = request.getHeader("If-Match"); //$NON-NLS-1$
            // Precedence: a present If-Match decides alone (a match or * passes, anything else
            // gives 412). Likewise a present If-None-Match decides alone (a match or * gives 304,
            // anything else passes). The date headers are checked only when neither is sent.
            if (header != null) {
                if ("*".equals(header)) //$NON-NLS-1$
                {
                    // Okay
                    return;
                }
                List<String> tags = ServerHttpUtil.splitHashRuleHeader(header, 1, Integer.MAX_VALUE);
                if (tags.contains(etag(content))) {
                    return;
                }
                throw new HttpConditionalRequestException(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
            header = request.getHeader("If-None-Match"); //$NON-NLS-1$
            if (header != null) {
                if ("*".equals(header)) //$NON-NLS-1$
                {
                    throw new HttpConditionalRequestException(HttpServletResponse.SC_NOT_MODIFIED);
                }
                List<String> tags = ServerHttpUtil.splitHashRuleHeader(header, 1, Integer.MAX_VALUE);
                if (tags.contains(etag(content))) {
                    throw new HttpConditionalRequestException(HttpServletResponse.SC_NOT_MODIFIED);
                }
                return;
            }

            // We use the last modified time with 1-second resolution
            long lastMod = content.getLastModified().getTime();
            // HTTP dates carry whole seconds, so lastMod gets the same rounding as the
            // Last-Modified header written in writeGetResponseHeaders; a client echoing that
            // header then compares equal.
            lastMod = ServerHttpUtil.roundToSeconds(lastMod);

            // Unmodified
            long headerDate = request.getDateHeader("If-Unmodified-Since"); //$NON-NLS-1$
            // getDateHeader returns -1 for an absent header, which the > -1 test skips. Content
            // changed after the client's date fails with 412; an equal date passes.
            if ((headerDate > -1) && (headerDate < lastMod)) {
                throw new HttpConditionalRequestException(HttpServletResponse.SC_PRECONDITION_FAILED);
            }

            // Modified
            headerDate = request.getDateHeader("If-Modified-Since"); //$NON-NLS-1$
            // Example: if If-Modified-Since equals the rounded lastMod, headerDate >= lastMod
            // holds and the reply is 304; a date one second earlier falls through to a full 200.
            if ((headerDate > -1) && (headerDate >= lastMod)) {
                throw new HttpConditionalRequestException(HttpServletResponse.SC_NOT_MODIFIED);
            }
        } catch (IllegalArgumentException e) {
            // Malformed conditional headers are ignored
        }
    }

    private void processGetRequestAcceptHeaders(HttpServletRequest request) {
        // We don't actually do anything about these headers
        request.getHeader("Accept"); //$NON-NLS-1$
        request.getHeader("Accept-Charset"); //$NON-NLS-1$
        request.getHeader("Accept-Encoding"); //$NON-NLS-1$
        request.getHeader("Accept-Language"); //$NON-NLS-1$
    }

    private void writeGetResponseHeaders(HttpServletResponse response, TeamContent content) {
        response.setContentType(content.getContentType());

        long lastMod = ServerHttpUtil.roundToSeconds(content.getLastModified().getTime());
        response.setDateHeader("Last-Modified", lastMod); //$NON-NLS-1$

        //
        // Set caching headers
        //
        // Note: content is treated as immutable, so it can be cached for a long time.
        //

        // Cache for 12 months
        long maxageMillis = LargeTimeUnit.months.millis(12);
        // Seconds are for s-maxage; Expires adds the same span in milliseconds to the current
        // time.
        long maxageSeconds = maxageMillis / 1000;
        long expires = System.currentTimeMillis() + maxageMillis;
        response.setDateHeader("Expires", expires); //$NON-NLS-1$

        // private means that only the client can cache
        boolean cachePrivate = true;
        // Shared caches may store the response (public) only if the httpCaching license assertion
        // succeeds; a LicenseNotGrantedException keeps the response private and is only logged at
        // debug level.
        try {
            ILicenseService licenseService = getService(ILicenseService.class);
            licenseService.assertLicense("com.ibm.team.repository.support.httpCaching"); //$NON-NLS-1$
            // if we don't throw we have the license and can pick our caching policy
            cachePrivate = false;
        } catch (LicenseNotGrantedException licenseExpcetion) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(String.format("httpcaching license not available: %s", licenseExpcetion.getMessage())); //$NON-NLS-1$
            }
        }
        // Produces "public, s-maxage=N" or "private, s-maxage=N", where N is the 12-month span in
        // seconds.
        response.setHeader("Cache-Control", String.format("%s, %s=%d", (cachePrivate ? "private" : "public"), //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                "s-maxage", maxageSeconds)); //$NON-NLS-1$

        response.setHeader("ETag", etag(content)); //$NON-NLS-1$

        // Content-Length comes from the stored size, so HEAD reports the same length that GET
        // would send.
        response.setContentLength(content.getSize());
    }

    private void perform_GetOrHead(String uri, HttpServletRequest request, HttpServletResponse response, boolean sendBody)
            throws IOException {
        // Check whether direct access to content URLs is safe for this request
        if (!SecurityHelper.isSafeToAllowDirectContentFetch(request)) {
            // Unsafe. Show a warning dialog instead
            SecurityHelper.showContentWarningDialog(request, response);
            return;
        }

        // IOException and TeamRepositoryException raised while parsing, fetching or streaming are
        // serialized as an error response. A missing content id raises IllegalArgumentException
        // instead, which none of these handlers catch, so it leaves this method.
        try {
            String contentId = parseGetUri(uri);

            // Fetch the content
            ITeamContentService contentService = getContentService();
            final TeamContent teamContent = contentService.get(contentId);
            if (teamContent == null) {
                String message = NLS.bind(Messages.getClientString("ContentRestService.ContentNotFound"), contentId); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }

            // Conditions are checked before any header is written, so a 304 or 412 goes out with
            // only its status.
            processGetRequestCacheHeaders(request, teamContent);
            processGetRequestAcceptHeaders(request);
            writeGetResponseHeaders(response, teamContent);

            // Everything is okay!
            response.setStatus(HttpServletResponse.SC_OK);

            // Only send the body for GET requests
            if (sendBody && !response.isCommitted()) {
                // isCommitted keeps the body from being written once the container has already
                // sent the response. If returnContent throws, the close is skipped and the
                // IOException handler runs.
                final OutputStream responseStream = response.getOutputStream();
                    returnContent(teamContent, responseStream);
                responseStream.close();
            }
        } catch (IOException e) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
        } catch (TeamRepositoryException e) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
        } catch (HttpConditionalRequestException e) {
            // Only the status (304 or 412) is set; no body or content headers follow.
            response.setStatus(e.getHttpStatus());
        }

    }

    private void returnContent(TeamContent teamContent, final OutputStream responseStream) throws IOException, TeamRepositoryException {
        // Fetches the content again by its UUID; the receiver copies its bytes directly to the
        // response stream via pumpBytes.
        getContentService().getWithReceiver(teamContent.getContentId().getUuidValue(), new IDirectWritingContentService.ITeamContentReceiver() {
            @Override
            public void receiveContent(TeamContent tc) throws IOException, InternalRepositoryException {
                tc.pumpBytes(responseStream, -1);
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////
    // HTTP POST support

    @Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Parse the path
        String[] segments = uri.split("/"); //$NON-NLS-1$
        // Only the bare path content is accepted; anything else reaches the BadRequestException at
        // the end.
        if ((segments.length == 1) && segments[0].equals("content")) { //$NON-NLS-1$
            Map<String, List<String>> parsedQuery = QueryStringUtil.parseQueryString(request.getQueryString());

            HashCode contentHashCode = null;
            List<String> hashCodeList = parsedQuery.get("hashcode"); //$NON-NLS-1$
            // Exactly one hashcode parameter is required; none or several fall through to the
            // IllegalArgumentException below, which reports 0 when the parameter is absent.
            // Long.parseLong throws NumberFormatException for a non-numeric value.
            if (hashCodeList != null && hashCodeList.size() == 1) {
                contentHashCode = new HashCode(Long.parseLong(hashCodeList.get(0)));
                // predecessor and linedelimiter are optional, but each may appear at most once; a
                // repeat throws IllegalArgumentException with the count.
                List<String> predecessorList = parsedQuery.get("predecessor"); //$NON-NLS-1$
                String predecessorId = null;
                if (predecessorList != null) {
                    if (predecessorList.size() != 1) {
                        throw new IllegalArgumentException(NLS.bind("Wrong number of predecessor parameters; Only 1 is allowed but {0} were given", //$NON-NLS-1$
                                predecessorList.size()));
                    }
                    predecessorId = predecessorList.get(0);
                }
                List<String> lineDelimiterList = parsedQuery.get("linedelimiter"); //$NON-NLS-1$
                String lineDelimiter = null;
                if (lineDelimiterList != null) {
                    if (lineDelimiterList.size() != 1) {
                        throw new IllegalArgumentException(NLS.bind("Wrong number of line delimiter parameters; Only 1 is allowed but {0} were given", //$NON-NLS-1$
                                lineDelimiterList.size()));
                    }
                    lineDelimiter = lineDelimiterList.get(0);
                }
                // The server, not the client, picks the new content id. Example: a request URL
                // ending in /content gets a slash and the id appended, giving .../content/<uuid>,
                // a path that the GET parser accepts.
                com.ibm.team.repository.common.UUID contentUUID = com.ibm.team.repository.common.UUID.generate();
                String contentId = contentUUID.getUuidValue();
                String contentAbsUrl = request.getRequestURL().toString();
                if (!contentAbsUrl.endsWith("/")) { //$NON-NLS-1$
                    contentAbsUrl = contentAbsUrl + "/"; //$NON-NLS-1$
                }
                contentAbsUrl = contentAbsUrl + contentId;

                TeamContent teamContent = new TeamContent();
                teamContent.setContentType(request.getContentType());
                teamContent.setCharacterEncoding(TeamServiceContext.getCurrent().getContentEncoding());
                // getDateHeader gives -1 when Last-Modified is absent and getContentLength gives
                // -1 when the length is unknown; both are stored as they are.
                teamContent.setLastModified(new Timestamp(request.getDateHeader("Last-Modified"))); //$NON-NLS-1$
                teamContent.setSize(request.getContentLength());
                teamContent.setInputStream(request.getInputStream());
                teamContent.setContentHashCode(contentHashCode);
                teamContent.setContentId(contentUUID);
                if (predecessorId != null) {
                    teamContent.setPredecessorContentId(com.ibm.team.repository.common.UUID.valueOf(predecessorId));
                }
                if (lineDelimiter != null) {
                    teamContent.setLineDelimiter(lineDelimiter);
                }
                try {
                    // Location and 201 are set only after put succeeds; a TeamRepositoryException
                    // from put becomes a 500 carrying its message.
                    getContentService().put(teamContent);
                    response.setHeader("Location", response.encodeURL(contentAbsUrl)); //$NON-NLS-1$
                    response.setStatus(HttpServletResponse.SC_CREATED);
                    // Send back an empty body
                    response.getOutputStream().close();
                } catch (TeamRepositoryException e) {
                    ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }
                return;
            }

            throw new IllegalArgumentException(
                    NLS.bind("Wrong number of Hash Code parameters; Only 1 is allowed but {0} were given", hashCodeList == null ? 0 : hashCodeList.size())); //$NON-NLS-1$
        }

        String msg = NLS.bind(Messages.getServerString("ContentRestService.ErrorInvalidUriPost"), uri); //$NON-NLS-1$
        throw new BadRequestException(msg);
    }

}
