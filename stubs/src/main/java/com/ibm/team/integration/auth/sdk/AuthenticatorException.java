/*
 * Stand-in for com.ibm.team.integration.auth.sdk.AuthenticatorException of the Jazz Security
 * Architecture sign-in SDK (see IJsaPrincipal): a failure of authentication with an error code, a
 * description and the HTTP status it answers with. An exception made from the error of a
 * "WWW-Authenticate: Bearer" challenge (RFC 6750) is a bearer problem: the challenge can be passed on
 * to the caller.
 */
package com.ibm.team.integration.auth.sdk;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticatorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorDescription;
    private final int status;
    private final boolean bearerProblem;

    /**
     * The error of a bearer challenge; both values may be null when the challenge named none.
     */
    public AuthenticatorException(String errorCode, String errorDescription) {
        super(errorCode == null ? "Bearer challenge" : errorCode + (errorDescription == null ? "" : ": " + errorDescription)); //$NON-NLS-1$ //$NON-NLS-2$
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.status = HttpServletResponse.SC_UNAUTHORIZED;
        this.bearerProblem = true;
    }

    public AuthenticatorException(String errorCode, int status, String developerMessage, Throwable cause) {
        super(developerMessage, cause);
        this.errorCode = errorCode;
        this.errorDescription = developerMessage;
        this.status = status;
        this.bearerProblem = false;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public int getStatus() {
        return status;
    }

    public boolean isBearerProblem() {
        return bearerProblem;
    }

    /**
     * Sets the bearer challenge of this error on the response.
     */
    public void setWWWAuthenticateHeader(HttpServletResponse response) {
        StringBuilder value = new StringBuilder("Bearer realm=\"jazz\""); //$NON-NLS-1$
        if (errorCode != null) {
            value.append(", error=\"").append(quote(errorCode)).append('"'); //$NON-NLS-1$
        }
        if (errorDescription != null) {
            value.append(", error_description=\"").append(quote(errorDescription)).append('"'); //$NON-NLS-1$
        }
        response.setHeader("WWW-Authenticate", value.toString()); //$NON-NLS-1$
    }

    /**
     * Answers the request with the status of this error and a JSON body naming it.
     */
    public void serializeResponse(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setStatus(status);
            if (bearerProblem) {
                setWWWAuthenticateHeader(response);
            }
            response.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
            StringBuilder body = new StringBuilder("{\"error\":"); //$NON-NLS-1$
            body.append(json(errorCode)).append(",\"error_description\":").append(json(errorDescription)).append('}'); //$NON-NLS-1$
            response.getWriter().write(body.toString());
            response.flushBuffer();
        } catch (IOException e) {
            // the client went away: nothing more can be told to it
        }
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private static String json(String s) {
        if (s == null) {
            return "null"; //$NON-NLS-1$
        }
        StringBuilder b = new StringBuilder("\""); //$NON-NLS-1$
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
