package com.ibm.team.repository.servlet.internal;

import com.ibm.team.jfs.app.util.LogUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Logs the problems of requests to the team server servlet together with the details of the
 * client that sent them (address, user, agent, method and URL), so a logged failure can be traced
 * back to its request.
 */
public class TeamServletLoggingHelper {

    private final LogUtil logger;

    public TeamServletLoggingHelper(LogUtil logger) {
        this.logger = logger;
    }

    public void logWarningWithClientDetails(String message, HttpServletRequest request) {
        logger.getLog().warn(withClientDetails(message, request));
    }

    public void logWarningWithClientDetails(String message, HttpServletRequest request, Throwable exception) {
        logger.getLog().warn(withClientDetails(message, request), exception);
    }

    /**
     * @return the message followed by the details of the request's client
     */
    public static String withClientDetails(String message, HttpServletRequest request) {
        // A null message gives an empty first line rather than the text "null".
        StringBuilder text = new StringBuilder(message == null ? "" : message); //$NON-NLS-1$
        if (request == null) {
            return text.toString();
        }
        text.append("\n  Client: ").append(request.getRemoteAddr()); //$NON-NLS-1$
        // The host is added only when it differs from the address, so the same value is not shown
        // twice.
        if (request.getRemoteHost() != null && !request.getRemoteHost().equals(request.getRemoteAddr())) {
            text.append(" (").append(request.getRemoteHost()).append(')'); //$NON-NLS-1$
        }
        // A null user or User-Agent is appended as "null", which still shows that the value was
        // absent.
        text.append("\n  User: ").append(request.getRemoteUser()); //$NON-NLS-1$
        text.append("\n  User agent: ").append(request.getHeader("User-Agent")); //$NON-NLS-1$ //$NON-NLS-2$
        text.append("\n  Request: ").append(request.getMethod()).append(' ').append(request.getRequestURL()); //$NON-NLS-1$
        // The "?" is added only when there is a query, so a URL without one does not end in "?".
        if (request.getQueryString() != null) {
            text.append('?').append(request.getQueryString());
        }
        return text.toString();
    }
}
