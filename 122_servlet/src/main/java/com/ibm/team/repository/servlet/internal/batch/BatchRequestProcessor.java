/*
 * Serves a batch of HTTP requests carried in one multipart body, entirely in memory. process finds
 * the boundary, reads the whole body and has split cut it into Part objects; parsePart reads each
 * part's MIME headers, its request line, its inner headers and its body. Each Part is served by
 * the handler through a PartRequest, which lays the part over the batch request, and a
 * PartResponse, which buffers status, headers and body instead of writing to the batch response.
 * The buffered answers are framed into a multipart/mixed body under a fresh boundary, and only
 * then are the batch's status, type, length and bytes written.
 */
package com.ibm.team.repository.servlet.internal.batch;

import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Serves a batch of requests sent in one request to .../bulk: a multipart/mixed body with one
 * application/http part per request (each with its Content-ID; the part holds the request line,
 * the headers and the body). Each request is served in turn, as the user of the batch request, and
 * the answers come back as a multipart/mixed body with one application/http part per answer (status
 * line, headers, body), under the Content-ID of its request. A header the part does not set is
 * taken from the batch request (such as the cookies and the Accept-Language).
 */
public class BatchRequestProcessor {

    /**
     * Line separator for the multipart framing of the batch answer and for each part's status line
     * and headers.
     */
    private static final String CRLF = "\r\n"; //$NON-NLS-1$

    /**
     * Serves the batch; a request that is no multipart body is answered with 400.
     */
    public void process(HttpServletRequest request, HttpServletResponse response, IRequestHandler handler) throws IOException {
        // null means the content type is missing, is not multipart, or has no usable boundary
        // parameter; the body is not read in that case.
        String boundary = boundaryOf(request.getContentType());
        if (boundary == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "A batch request needs a multipart body"); //$NON-NLS-1$
            return;
        }
        // The whole body is held as bytes because split moves back and forth over it by index to
        // find delimiters.
        byte[] body = readAll(request);
        List<Part> parts;
        // split throws IOException when a delimiter is never followed by another one or a part has
        // no request line; its message becomes the reason of the 400.
        try {
            parts = split(body, boundary);
        } catch (IOException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        // A random UUID makes it unlikely that the boundary also occurs inside one of the answer
        // bodies.
        String answerBoundary = "batch_" + UUID.randomUUID().toString(); //$NON-NLS-1$
        // Answers are collected first so the Content-Length of the whole batch answer is known
        // before any byte reaches the client.
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (Part part : parts) {
            // Each part gets its own buffered response; the batch response only serves methods
            // PartResponse does not override.
            PartResponse partResponse = new PartResponse(response);
            try {
                // A failing part does not stop the batch: each of the three caught exception kinds
                // becomes a 500 for that part unless it had already committed its own answer; an
                // Error is not caught and ends the batch.
                handler.service(new PartRequest(request, part), partResponse);
            } catch (ServletException e) {
                partResponse.fail(e);
            } catch (IOException e) {
                partResponse.fail(e);
            } catch (RuntimeException e) {
                partResponse.fail(e);
            }
            // Each answer part starts with the delimiter and its own headers; echoing the
            // Content-ID lets the client match answers to requests whatever their order.
            write(answer, "--" + answerBoundary + CRLF + "Content-Type: application/http" + CRLF); //$NON-NLS-1$ //$NON-NLS-2$
            if (part.contentId != null) {
                write(answer, "Content-ID: <" + part.contentId + ">" + CRLF); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The blank line ends the headers of the multipart part; the embedded HTTP answer
            // follows.
            write(answer, CRLF);
            partResponse.writeTo(answer);
            // The line break before the next delimiter belongs to the delimiter, not to the answer
            // body.
            write(answer, CRLF);
        }
        // The closing delimiter ends with "--"; with no parts the answer holds only this line.
        write(answer, "--" + answerBoundary + "--" + CRLF); //$NON-NLS-1$ //$NON-NLS-2$
        // The batch as a whole is always answered with 200 once parsed; each part carries its own
        // status in its status line.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("multipart/mixed; boundary=" + answerBoundary); //$NON-NLS-1$
        response.setContentLength(answer.size());
        OutputStream out = response.getOutputStream();
        answer.writeTo(out);
        out.flush();
    }

    /**
     * ISO-8859-1 encodes each character below 256 as exactly one byte, so the framing text is
     * written byte for byte.
     */
    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Matches case-insensitively and takes the first boundary parameter. Example:
     * "multipart/mixed; Boundary=\"b1\"" gives b1; "multipart/mixed; boundary=" gives null;
     * "text/plain; boundary=x" gives null. Quotes are removed only when they enclose a value of at
     * least two characters.
     */
    static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("multipart/")) { //$NON-NLS-1$
            return null;
        }
        for (String parameter : contentType.split(";")) { //$NON-NLS-1$
            String p = parameter.trim();
            if (p.toLowerCase(Locale.ENGLISH).startsWith("boundary=")) { //$NON-NLS-1$
                String value = p.substring("boundary=".length()).trim(); //$NON-NLS-1$
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
                    value = value.substring(1, value.length() - 1);
                }
                return value.length() == 0 ? null : value;
            }
        }
        return null;
    }

    private static byte[] readAll(HttpServletRequest request) throws IOException {
        // readAllBytes reads until the end of the stream, so the memory used grows with the size
        // of the batch.
        return request.getInputStream().readAllBytes();
    }

    /** One request of the batch. */
    static final class Part {
        String contentId;
        String method;
        String uri;
        /**
         * Keeps header names in order of first appearance and with the case first written;
         * header() looks them up case-insensitively.
         */
        final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        byte[] body;

        /**
         * Linear, case-insensitive scan; the live list is returned, so parsePart appends repeated
         * values to it, and null means the header is absent.
         */
        List<String> header(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Example: for "--b\r\n...part...\r\n--b--\r\n" the first delimiter is found at 0, the part
     * runs to the CRLF before the second delimiter, and the second delimiter, followed by "--",
     * ends the loop. Bytes before the first delimiter and after the closing one are ignored; a
     * body without any delimiter gives an empty list.
     */
    static List<Part> split(byte[] body, String boundary) throws IOException {
        List<Part> parts = new ArrayList<Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // A delimiter directly at the end of the body without "--" does not stop here; finding
            // no next delimiter it ends in the IOException below.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // Skips the rest of the delimiter line, including its line break.
            start = skipLine(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new IOException("The batch body has no closing delimiter"); //$NON-NLS-1$
            }
            int end = next;
            // The CRLF or bare LF before a delimiter is part of the delimiter, so it is cut from
            // the part's end.
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            // When two delimiters follow each other closely the trimmed end can fall before start;
            // max keeps the range empty instead of negative.
            parts.add(parsePart(body, start, Math.max(start, end)));
            at = next;
        }
        return parts;
    }

    /**
     * A part is MIME headers up to a blank line, then the request line, then the embedded headers
     * up to a blank line, then the body. Of the MIME headers only Content-ID is kept.
     */
    private static Part parsePart(byte[] body, int start, int end) throws IOException {
        Part part = new Part();
        int pos = start;
        while (pos < end) {
            String line = line(body, pos, end);
            pos = skipLine(body, pos);
            if (line.trim().length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-ID")) { //$NON-NLS-1$
                String id = line.substring(colon + 1).trim();
                // Example: "<7>" is kept as 7, and the answer writes it back as "<7>".
                if (id.startsWith("<") && id.endsWith(">")) { //$NON-NLS-1$ //$NON-NLS-2$
                    id = id.substring(1, id.length() - 1);
                }
                part.contentId = id;
            }
        }
        // Example: "POST /ccm/service/x?a=1 HTTP/1.1" gives method POST and uri
        // "/ccm/service/x?a=1"; the version word is ignored, and a line of one word throws.
        String requestLine = line(body, pos, end).trim();
        pos = skipLine(body, pos);
        String[] words = requestLine.split(" "); //$NON-NLS-1$
        if (words.length < 2) {
            throw new IOException("A batch part holds no HTTP request: " + requestLine); //$NON-NLS-1$
        }
        part.method = words[0].toUpperCase(Locale.ENGLISH);
        part.uri = words[1];
        while (pos < end) {
            // Embedded header lines are decoded as UTF-8, whereas the MIME header lines before are
            // read as ISO-8859-1 by line().
            String line = new String(body, pos, lineEnd(body, pos, end) - pos, StandardCharsets.UTF_8);
            pos = skipLine(body, pos);
            if (line.trim().length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                // A repeated name, in any case, adds its value to the list of its first
                // occurrence.
                List<String> values = part.header(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    part.headers.put(name, values);
                }
                values.add(line.substring(colon + 1).trim());
            }
        }
        // skipLine is bounded by the whole body, not by end, so pos may already lie past end when
        // the headers run to the end of the part; clamping gives an empty body instead of a
        // negative length.
        pos = Math.min(pos, end);
        part.body = new byte[end - pos];
        System.arraycopy(body, pos, part.body, 0, part.body.length);
        return part;
    }

    /**
     * Decodes as ISO-8859-1 so each byte becomes exactly one character.
     */
    private static String line(byte[] body, int pos, int end) {
        return new String(body, pos, lineEnd(body, pos, end) - pos, StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns where the line's text ends, excluding CR and LF. Example: in "Host: a\r\n" from 0
     * the LF is at 8 and the CR at 7, so 7 is returned. With no LF before end, end is returned.
     */
    private static int lineEnd(byte[] body, int pos, int end) {
        int i = pos;
        while (i < end && body[i] != '\n') {
            i++;
        }
        return i > pos && body[i - 1] == '\r' ? i - 1 : i;
    }

    /**
     * Returns the index after the next LF, or body.length when there is none; it can pass a part's
     * end.
     */
    private static int skipLine(byte[] body, int pos) {
        int i = pos;
        while (i < body.length && body[i] != '\n') {
            i++;
        }
        return Math.min(i + 1, body.length);
    }

    /**
     * Plain byte-by-byte search; the loop bound keeps body[i + j] inside the array, and -1 is
     * returned when the pattern is not found or is longer than what remains.
     */
    private static int indexOf(byte[] body, byte[] pattern, int from) {
        outer: for (int i = from; i <= body.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (body[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A request of the batch, seen as a request of the servlet. */
    static final class PartRequest extends HttpServletRequestWrapper {

        private final Part part;
        private final String path;
        private final String query;
        /**
         * Built on first use by getParameterMap and reused afterwards.
         */
        private Map<String, String[]> parameters;

        PartRequest(HttpServletRequest batch, Part part) {
            super(batch);
            this.part = part;
            String uri = part.uri;
            int scheme = uri.indexOf("://"); //$NON-NLS-1$
            if (scheme > 0) {
                int slash = uri.indexOf('/', scheme + 3);
                uri = slash < 0 ? "/" : uri.substring(slash); //$NON-NLS-1$
            }
            int question = uri.indexOf('?');
            this.path = question < 0 ? uri : uri.substring(0, question);
            this.query = question < 0 ? null : uri.substring(question + 1);
        }

        @Override
        public String getMethod() {
            return part.method;
        }

        @Override
        public String getRequestURI() {
            return path;
        }

        @Override
        public StringBuffer getRequestURL() {
            StringBuffer url = new StringBuffer();
            url.append(getScheme()).append("://").append(getServerName()); //$NON-NLS-1$
            int port = getServerPort();
            if (port > 0 && !(("http".equals(getScheme()) && port == 80) || ("https".equals(getScheme()) && port == 443))) { //$NON-NLS-1$ //$NON-NLS-2$
                url.append(':').append(port);
            }
            return url.append(path);
        }

        @Override
        public String getQueryString() {
            return query;
        }

        /**
         * Path relative to the batch's context and servlet path: with prefix "/ccm/service",
         * "/ccm/service/foo" gives "/foo" and "/ccm/service" gives null; a path outside the prefix
         * is returned whole.
         */
        @Override
        public String getPathInfo() {
            String prefix = getContextPath() + getServletPath();
            if (path.startsWith(prefix)) {
                String info = path.substring(prefix.length());
                return info.length() == 0 ? null : info;
            }
            return path;
        }

        /**
         * The part's own header wins; otherwise the batch's header is used, except for the headers
         * describing the batch body, which would wrongly report the multipart envelope.
         */
        @Override
        public String getHeader(String name) {
            List<String> values = part.header(name);
            if (values != null) {
                return values.isEmpty() ? null : values.get(0);
            }
            return isBodyHeader(name) ? null : super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            List<String> values = part.header(name);
            if (values != null) {
                return Collections.enumeration(values);
            }
            if (isBodyHeader(name)) {
                return Collections.enumeration(Collections.<String> emptyList());
            }
            return super.getHeaders(name);
        }

        /**
         * Part names first, then batch names not set by the part and not describing the batch
         * body; the null check covers containers that return no enumeration for header names.
         */
        @Override
        public Enumeration<String> getHeaderNames() {
            List<String> names = new ArrayList<String>(part.headers.keySet());
            for (Enumeration<String> outer = super.getHeaderNames(); outer != null && outer.hasMoreElements();) {
                String name = outer.nextElement();
                if (part.header(name) == null && !isBodyHeader(name)) {
                    names.add(name);
                }
            }
            return Collections.enumeration(names);
        }

        /**
         * -1 when absent and IllegalArgumentException when unparsable, the results the servlet API
         * defines for this method.
         */
        @Override
        public long getDateHeader(String name) {
            String value = getHeader(name);
            if (value == null) {
                return -1L;
            }
            try {
                return org.apache.http.impl.cookie.DateUtils.parseDate(value).getTime();
            } catch (org.apache.http.impl.cookie.DateParseException e) {
                throw new IllegalArgumentException(value);
            }
        }

        @Override
        public int getIntHeader(String name) {
            String value = getHeader(name);
            // A value that is not an integer ends in NumberFormatException, as the servlet API
            // allows.
            return value == null ? -1 : Integer.parseInt(value.trim());
        }

        /** The headers that describe the batch's own body, which a part does not inherit. */
        private static boolean isBodyHeader(String name) {
            return "Content-Type".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name) //$NON-NLS-1$ //$NON-NLS-2$
                    || "Content-Encoding".equalsIgnoreCase(name) || "Transfer-Encoding".equalsIgnoreCase(name); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public String getContentType() {
            // Since Content-Type is never inherited, this is null unless the part sets it.
            return getHeader("Content-Type"); //$NON-NLS-1$
        }

        @Override
        public int getContentLength() {
            // The length is the size of the part's body, whatever Content-Length header the part
            // carries.
            return part.body.length;
        }

        @Override
        public long getContentLengthLong() {
            return part.body.length;
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call gives a new stream from the first body byte, so the body can be read more
            // than once.
            final ByteArrayInputStream in = new ByteArrayInputStream(part.body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    return in.read(b, off, len);
                }

                public boolean isFinished() {
                    return in.available() == 0;
                }

                public boolean isReady() {
                    return true;
                }

                public void setReadListener(javax.servlet.ReadListener listener) {
                    // The body is already in memory, so asynchronous reading is not supported.
                    throw new IllegalStateException("A batch part is read at once"); //$NON-NLS-1$
                }
            };
        }

        @Override
        public BufferedReader getReader() throws UnsupportedEncodingException {
            // getCharacterEncoding is not overridden, so this is the batch request's encoding, or
            // UTF-8 when it has none.
            String encoding = getCharacterEncoding();
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "UTF-8" : encoding)); //$NON-NLS-1$
        }

        @Override
        public String getParameter(String name) {
            String[] values = getParameterMap().get(name);
            return values == null || values.length == 0 ? null : values[0];
        }

        @Override
        public String[] getParameterValues(String name) {
            return getParameterMap().get(name);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(getParameterMap().keySet());
        }

        /**
         * Synchronized so concurrent first calls build the map once. Query values come before form
         * body values: query "a=1&a=2" with body "a=3" gives a = [1, 2, 3]. The body is decoded
         * from the stored bytes, so getInputStream still returns it whole afterwards.
         */
        @Override
        public synchronized Map<String, String[]> getParameterMap() {
            if (parameters == null) {
                Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
                addParameters(values, query);
                String contentType = getContentType();
                if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded")) { //$NON-NLS-1$
                    addParameters(values, new String(part.body, StandardCharsets.UTF_8));
                }
                Map<String, String[]> map = new LinkedHashMap<String, String[]>();
                for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                    map.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
                }
                parameters = Collections.unmodifiableMap(map);
            }
            return parameters;
        }

        /**
         * Empty pairs are skipped and a name without "=" gets the empty value: "a=1&&b" gives a =
         * [1] and b = [""].
         */
        private static void addParameters(Map<String, List<String>> values, String text) {
            if (text == null) {
                return;
            }
            for (String pair : text.split("&")) { //$NON-NLS-1$
                if (pair.length() == 0) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                String value = equals < 0 ? "" : decode(pair.substring(equals + 1)); //$NON-NLS-1$
                List<String> list = values.get(name);
                if (list == null) {
                    list = new ArrayList<String>();
                    values.put(name, list);
                }
                list.add(value);
            }
        }

        /**
         * URLDecoder turns "+" into a space and %XX escapes into UTF-8 text; a malformed escape
         * such as "%zz" leaves the text undecoded. UTF-8 is always supported, so the first catch
         * does not occur.
         */
        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }

    /** The answer to a request of the batch, kept in memory until the batch answer is written. */
    static final class PartResponse extends HttpServletResponseWrapper {

        private int status = HttpServletResponse.SC_OK;
        /**
         * null means writeTo uses the standard English phrase of the status.
         */
        private String reason;
        private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private PrintWriter writer;
        /**
         * Used only when getWriter first creates its writer; a charset in the value given to
         * setContentType does not change it.
         */
        private String characterEncoding = "UTF-8"; //$NON-NLS-1$
        private boolean committed;

        PartResponse(HttpServletResponse batch) {
            super(batch);
        }

        /**
         * Example: a handler that throws without committing answers 500 with the exception's
         * message as reason ("null" when it has none); one that called sendError(404) before
         * throwing keeps its 404.
         */
        void fail(Exception e) {
            if (!committed) {
                resetBuffer();
                headers.clear();
                status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                reason = String.valueOf(e.getMessage());
            }
        }

        /**
         * Flushing first moves text written through getWriter into the body. Line breaks in the
         * reason are replaced so the status line stays one line, and any set Content-Length is
         * replaced by the real body size.
         */
        void writeTo(OutputStream out) throws IOException {
            if (writer != null) {
                writer.flush();
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ') //$NON-NLS-1$
                    .append(reason != null ? reason.replace('\r', ' ').replace('\n', ' ') : reasonOf(status)).append(CRLF);
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if ("Content-Length".equalsIgnoreCase(header.getKey())) { //$NON-NLS-1$
                    continue;
                }
                for (String value : header.getValue()) {
                    head.append(header.getKey()).append(": ").append(value).append(CRLF); //$NON-NLS-1$
                }
            }
            head.append("Content-Length: ").append(body.size()).append(CRLF).append(CRLF); //$NON-NLS-1$
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            body.writeTo(out);
        }

        /**
         * Example: 404 gives "Not Found"; a code the catalog does not know gives an empty phrase.
         */
        private static String reasonOf(int status) {
            String reason = org.apache.http.impl.EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH);
            return reason == null ? "" : reason; //$NON-NLS-1$
        }

        /**
         * Case-insensitive lookup returning the live list, or null when the name was never set.
         */
        private List<String> values(String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }

        @Override
        public void setStatus(int sc) {
            status = sc;
            // Clearing the reason makes writeTo fall back to the standard phrase of the new
            // status.
            reason = null;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setStatus(int sc, String message) {
            status = sc;
            reason = message;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public void sendError(int sc) {
            sendError(sc, null);
        }

        /**
         * The body is replaced by the message as plain text and the message also becomes the
         * reason; with no message the body is empty and the standard phrase is used. Headers set
         * before are kept.
         */
        @Override
        public void sendError(int sc, String message) {
            resetBuffer();
            status = sc;
            reason = message;
            if (message != null) {
                setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
                body.write(message.getBytes(StandardCharsets.UTF_8), 0, message.getBytes(StandardCharsets.UTF_8).length);
            }
            committed = true;
        }

        /**
         * The location is stored as given, without being made absolute.
         */
        @Override
        public void sendRedirect(String location) {
            resetBuffer();
            status = HttpServletResponse.SC_FOUND;
            setHeader("Location", location); //$NON-NLS-1$
            committed = true;
        }

        /**
         * A null value leaves the name with an empty list: containsHeader is then true, getHeader
         * null, and writeTo writes no line for it.
         */
        @Override
        public void setHeader(String name, String value) {
            List<String> list = values(name);
            if (list == null) {
                list = new ArrayList<String>();
                headers.put(name, list);
            }
            list.clear();
            if (value != null) {
                list.add(value);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            List<String> list = values(name);
            if (list == null) {
                list = new ArrayList<String>();
                headers.put(name, list);
            }
            list.add(value);
        }

        @Override
        public void setIntHeader(String name, int value) {
            setHeader(name, Integer.toString(value));
        }

        @Override
        public void addIntHeader(String name, int value) {
            addHeader(name, Integer.toString(value));
        }

        @Override
        public void setDateHeader(String name, long date) {
            // Formatted with HttpClient's DateUtils, the class getDateHeader of PartRequest parses
            // with.
            setHeader(name, org.apache.http.impl.cookie.DateUtils.formatDate(new java.util.Date(date)));
        }

        @Override
        public void addDateHeader(String name, long date) {
            addHeader(name, org.apache.http.impl.cookie.DateUtils.formatDate(new java.util.Date(date)));
        }

        @Override
        public boolean containsHeader(String name) {
            return values(name) != null;
        }

        @Override
        public String getHeader(String name) {
            List<String> list = values(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        @Override
        public java.util.Collection<String> getHeaders(String name) {
            List<String> list = values(name);
            return list == null ? Collections.<String> emptyList() : new ArrayList<String>(list);
        }

        @Override
        public java.util.Collection<String> getHeaderNames() {
            return new ArrayList<String>(headers.keySet());
        }

        @Override
        public void addCookie(javax.servlet.http.Cookie cookie) {
            // Only name, value, Path, Max-Age (when not negative) and Secure are written into the
            // Set-Cookie value.
            StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue()); //$NON-NLS-1$
            if (cookie.getPath() != null) {
                value.append("; Path=").append(cookie.getPath()); //$NON-NLS-1$
            }
            if (cookie.getMaxAge() >= 0) {
                value.append("; Max-Age=").append(cookie.getMaxAge()); //$NON-NLS-1$
            }
            if (cookie.getSecure()) {
                value.append("; Secure"); //$NON-NLS-1$
            }
            addHeader("Set-Cookie", value.toString()); //$NON-NLS-1$
        }

        @Override
        public void setContentType(String type) {
            setHeader("Content-Type", type); //$NON-NLS-1$
        }

        @Override
        public String getContentType() {
            return getHeader("Content-Type"); //$NON-NLS-1$
        }

        /**
         * Ignored because writeTo writes the length of the body actually kept.
         */
        @Override
        public void setContentLength(int len) {
            // the length is written from the body kept
        }

        @Override
        public void setContentLengthLong(long len) {
            // the length is written from the body kept
        }

        @Override
        public void setCharacterEncoding(String charset) {
            characterEncoding = charset;
        }

        @Override
        public String getCharacterEncoding() {
            return characterEncoding;
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // Each call gives a new stream over the same buffer, so bytes and writer text end up
            // in one body in the order they are flushed.
            return new ServletOutputStream() {
                @Override
                public void write(int b) {
                    body.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    body.write(b, off, len);
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(javax.servlet.WriteListener listener) {
                    throw new IllegalStateException("A batch part is written at once"); //$NON-NLS-1$
                }
            };
        }

        @Override
        public PrintWriter getWriter() throws UnsupportedEncodingException {
            // The writer is created once, with the encoding set at that moment.
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(body, characterEncoding));
            }
            return writer;
        }

        @Override
        public void flushBuffer() {
            if (writer != null) {
                writer.flush();
            }
            // Marks the answer committed, so a later failure of the handler no longer replaces it.
            committed = true;
        }

        @Override
        public boolean isCommitted() {
            return committed;
        }

        @Override
        public void reset() {
            // Clears body, headers, status and reason but leaves committed as it is.
            resetBuffer();
            headers.clear();
            status = HttpServletResponse.SC_OK;
            reason = null;
        }

        @Override
        public void resetBuffer() {
            // Flushing before clearing keeps characters still buffered in the writer from landing
            // after the reset.
            if (writer != null) {
                writer.flush();
            }
            body.reset();
        }
    }
}
