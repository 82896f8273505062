/*
 * A REST service on the target side that handles GET and POST requests, taking the request URI
 * with the servlet request and response and possibly throwing IOException. Its SERVICE_NAME is the
 * interface's fully qualified class name.
 */
package com.ibm.team.projectmove.service;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
public interface IProjectMoveTargetRestService {

    /**
     * The name of the service in its URLs: <code>&lt;repository&gt;/service/&lt;SERVICE_NAME&gt;/...</code>.
     */
    String SERVICE_NAME = IProjectMoveTargetRestService.class.getName();

    void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
