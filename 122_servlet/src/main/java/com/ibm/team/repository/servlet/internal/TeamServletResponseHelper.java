package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.serialize.LoggedException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the error answers of the team server servlet. Clients that asked for JSON get the
 * serialized error; the others get a fault in the web services envelope (the form the remote
 * service proxies read the exception of a failed call from), with the HTTP status given.
 */
public class TeamServletResponseHelper {

    private final TeamServletLoggingHelper loggingHelper;

    public TeamServletResponseHelper(TeamServletLoggingHelper loggingHelper) {
        this.loggingHelper = loggingHelper;
    }

    /**
     * @return whether the request asks for the content type ("text/json", "text/xml") by its
     *         Accept header or the _mediaType query parameter
     */
    public boolean responseShouldUse(HttpServletRequest request, String contentType) {
        HttpUtil.MediaType wanted = HttpUtil.MediaType.fromString(contentType);
        HttpUtil.MediaType requested = ServerHttpUtil.getRequestedRepresentation(request);
        // JSON and APP_JSON count as the same form, as do TEXT and XML, so asking for either one
        // matches.
        if (wanted == HttpUtil.MediaType.JSON || wanted == HttpUtil.MediaType.APP_JSON) {
            return requested == HttpUtil.MediaType.JSON || requested == HttpUtil.MediaType.APP_JSON;
        }
        if (wanted == HttpUtil.MediaType.TEXT || wanted == HttpUtil.MediaType.XML) {
            return requested == HttpUtil.MediaType.TEXT || requested == HttpUtil.MediaType.XML;
        }
        // Any other type matches only itself; a type that maps to no known form (null) never
        // matches.
        return wanted != null && wanted == requested;
    }

    public void handleException(HttpServletRequest request, HttpServletResponse response, int statusCode, String message, Throwable exception)
            throws IOException {
        handleException(request, response, statusCode, message, exception, true);
    }

    /**
     * Answers a failed request with the status code and the exception (or, when there is none, the
     * message); the failure is logged with the client's details first when asked and not logged
     * already.
     */
    public void handleException(HttpServletRequest request, HttpServletResponse response, int statusCode, String message, Throwable exception,
            boolean shouldLog) throws IOException {
        // A LoggedException has already been logged, so it is not logged a second time here.
        if (shouldLog && !(exception instanceof LoggedException)) {
            if (exception != null) {
                loggingHelper.logWarningWithClientDetails(message, request, exception);
            } else {
                loggingHelper.logWarningWithClientDetails(message, request);
            }
        }
        // Logging still happens when the response is committed; only the answer is skipped, since
        // status and body can no longer change.
        if (response.isCommitted()) {
            return;
        }
        // Without an exception, the message is wrapped so both answer forms have a throwable to
        // serialize.
        Throwable failure = exception != null ? exception : new TeamRepositoryException(message);
        if (responseShouldUse(request, HttpUtil.MediaType.JSON.toString())) {
            ServerHttpUtil.serializeError(request, response, failure, Integer.valueOf(statusCode));
            return;
        }
        // Every request that did not ask for JSON gets the fault, including one with no Accept
        // header.
        sendFaultResponse(response, request.getMethod(), null, failure, ServerHttpUtil.getCharset(request).toCharset(), statusCode);
    }

    /**
     * Answers with the status code and the message in the negotiated error form.
     */
    public void sendErrorResponse(HttpServletRequest request, HttpServletResponse response, int statusCode, String message) throws IOException {
        if (response.isCommitted()) {
            return;
        }
        ServerHttpUtil.serializeError(request, response, statusCode, message);
    }

    /**
     * Answers with the status code and a fault describing the exception, written to the response.
     */
    public void sendFaultResponse(HttpServletResponse response, String method, String serviceName, Throwable exception, Charset charset,
            int statusCode) throws IOException {
        if (response.isCommitted()) {
            return;
        }
        // Drops headers and buffered output written so far, so the fault is the whole body.
        response.reset();
        response.setStatus(statusCode);
        // The header names UTF-8 when no charset is given, while the marshaller gets the charset
        // as passed, even null.
        response.setContentType(HttpUtil.contentTypeHeader(HttpUtil.MediaType.TEXT.toString(), (charset != null ? charset : java.nio.charset.StandardCharsets.UTF_8).name()));
        OutputStream out = response.getOutputStream();
        try {
            writeFault(WebServicesMarshaller.INSTANCE, method, serviceName, exception, out, charset);
        } finally {
            // Closed even when marshalling fails, which ends the response.
            out.close();
        }
    }

    /**
     * Writes a fault describing the exception to the stream the answer is being written to; the
     * status code is set while the response is not committed.
     */
    public void sendFaultResponse(HttpServletResponse response, WebServicesMarshaller marshaller, String method, String interfaceName,
            Throwable exception, OutputStream out, Charset charset, int statusCode) throws IOException {
        // After commit the status already sent stays, and the fault is appended to what has been
        // written.
        if (!response.isCommitted()) {
            response.setStatus(statusCode);
        }
        writeFault(marshaller, method, interfaceName, exception, out, charset);
    }

    private static void writeFault(WebServicesMarshaller marshaller, String method, String interfaceName, Throwable exception, OutputStream out,
            Charset charset) throws IOException {
        try {
            marshaller.marshalServiceFault(method, interfaceName, exception, out, charset);
        } catch (MarshallingException e) {
            // Wrapped so callers deal with IOException only.
            throw new IOException(e);
        }
    }
}
