/*
 * One-method contract: an implementation handles an HTTP request, given its method and URI, and
 * writes the answer to the servlet response.
 */
package com.ibm.team.repository.common.transport;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
public interface ITeamRestService {

    /**
     * Write failures surface as IOException to the caller.
     */
    void service(String method, String uri, HttpServletRequest req, HttpServletResponse res) throws IOException;
}
