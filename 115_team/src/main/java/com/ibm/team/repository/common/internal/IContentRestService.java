/*
 * A REST service that, on top of the team REST service it extends, has one handler each for HTTP
 * HEAD, GET and POST, each given the request URI with the servlet request and response.
 */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
public interface IContentRestService extends ITeamRestService {

    void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
