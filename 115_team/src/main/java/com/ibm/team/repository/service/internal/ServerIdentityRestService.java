package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers GET with the identity of this server process (text/plain, one line), so that a server can tell whether a
 * URL (such as its configured public URI) reaches itself: it fetches the id through the URL and compares it with
 * {@link #getServerId()}.
 */
public class ServerIdentityRestService extends TeamRawService {

    /** Made once per server process. */
    private static final String SERVER_ID = UUID.generate().getUuidValue();

    /**
     * @return the identity of this server process
     */
    public static String getServerId() {
        // The id is generated when the class loads, so it differs between processes and after
        // every restart.
        return SERVER_ID;
    }

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain"); //$NON-NLS-1$
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        PrintWriter writer = response.getWriter();
        // println ends the id with a line separator, which a comparing client must strip before
        // comparing. flush commits the response.
        writer.println(SERVER_ID);
        writer.flush();
    }
}
