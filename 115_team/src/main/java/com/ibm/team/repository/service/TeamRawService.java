package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.ServerHttpUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of services that handle their HTTP requests themselves: the servlet hands each request
 * to the perform method of its HTTP method, with the URI below the service's path. A method the
 * service does not handle is answered with 405 (method not allowed).
 */
public abstract class TeamRawService extends AbstractService {

    /**
     * sendError commits the response, so nothing may be written to it afterwards. The message
     * names the method and URI exactly as given.
     */
    private static void notAllowed(String method, String uri, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not supported for " + uri); //$NON-NLS-1$
    }

    /**
     * Hands the request to the perform method of its HTTP method (the method name in any case); an
     * unknown method is answered with 405.
     */
    public void service(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = method == null ? "" : method.toUpperCase(Locale.ENGLISH); //$NON-NLS-1$
        if ("GET".equals(name)) { //$NON-NLS-1$
            perform_GET(uri, request, response);
        } else if ("POST".equals(name)) { //$NON-NLS-1$
            perform_POST(uri, request, response);
        } else if ("PUT".equals(name)) { //$NON-NLS-1$
            perform_PUT(uri, request, response);
        } else if ("DELETE".equals(name)) { //$NON-NLS-1$
            perform_DELETE(uri, request, response);
        } else if ("HEAD".equals(name)) { //$NON-NLS-1$
            perform_HEAD(uri, request, response);
        } else if ("OPTIONS".equals(name)) { //$NON-NLS-1$
            perform_OPTIONS(uri, request, response);
        } else if ("TRACE".equals(name)) { //$NON-NLS-1$
            perform_TRACE(uri, request, response);
        } else {
            // The method is reported as received, not upper-cased; a null one appears as "null" in
            // the message.
            notAllowed(method, uri, response);
        }
    }

    /**
     * Each perform method answers 405 until a subclass overrides it. HEAD is not derived from GET,
     * so a service that answers GET must also override perform_HEAD if HEAD should work.
     */
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("GET", uri, response); //$NON-NLS-1$
    }

    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("POST", uri, response); //$NON-NLS-1$
    }

    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("PUT", uri, response); //$NON-NLS-1$
    }

    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("DELETE", uri, response); //$NON-NLS-1$
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("HEAD", uri, response); //$NON-NLS-1$
    }

    public void perform_OPTIONS(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("OPTIONS", uri, response); //$NON-NLS-1$
    }

    public void perform_TRACE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        notAllowed("TRACE", uri, response); //$NON-NLS-1$
    }

    /**
     * Answers the request with the exception (status 500, or the status the exception carries),
     * in the form the client asked for.
     */
    protected void serializeError(HttpServletRequest request, HttpServletResponse response, Exception e) throws IOException {
        ServerHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e);
    }

    /**
     * Answers the request with the exception and the given status.
     */
    protected void serializeError(HttpServletRequest request, HttpServletResponse response, Exception e, int status) throws IOException {
        // The status is passed boxed. The overload without one leaves the status to the exception,
        // 500 otherwise.
        ServerHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, Integer.valueOf(status));
    }
}
