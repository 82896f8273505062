package com.ibm.team.repository.service.internal.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a request the way the team server servlet does once it is authenticated; auth handlers
 * and the batch processor hand requests back through it.
 */
public interface IRequestHandler {

    /**
     * Requests handed here are served as the servlet serves them once authenticated, so the caller
     * must have authenticated them first.
     */
    void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    /**
     * Answers the request with the status code and the failure, logging it first when asked.
     */
    void handleException(HttpServletRequest request, HttpServletResponse response, int statusCode, String message, Throwable exception,
            boolean shouldLog) throws IOException;
}
