/*
 * Serves one REST call that reports who is signed in. A GET for the uri "authenticatedUser"
 * fetches the caller's contributor item and writes its user id as plain response text. Any other
 * method or uri gets a 400 error.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestWhoAmiRestService extends AbstractService implements ITestWhoAmiRestService, ITeamRestService {
    

	public void service(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    	if (uri.equals("authenticatedUser") && method.equals(HttpConstants.HttpMethod.GET.toString())) {
            IContributorHandle handle = getAuthenticatedContributor();
            IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
            try {
                // The handle from getAuthenticatedContributor is resolved to a full item with the
                // COMPLETE profile, and the result is cast to IContributor so that getUserId can
                // be read.
                IContributor contributor = (IContributor) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                PrintWriter writer = response.getWriter();
                writer.write(contributor.getUserId());
                writer.flush();
            } catch (TeamRepositoryException e) {
                // A failed fetch becomes a 500 with no message, and the return stops before
                // anything is written to the body.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            } 
        } else
            // TODO: Localize
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown method/uri");
    }
	
}
