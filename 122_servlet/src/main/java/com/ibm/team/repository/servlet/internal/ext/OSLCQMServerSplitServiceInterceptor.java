package com.ibm.team.repository.servlet.internal.ext;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends requests for resources that moved to another server (such as the quality management
 * services after they were split off to a server of their own) on to their new place. A server
 * move is recorded as a URL mapping (JPI to current URL, see IJPIMappingService): when the URL a
 * request was sent to maps to a URL on another server or under another context root, the request
 * is redirected there - before it is dispatched for reading requests (GET and HEAD, answered with
 * 301), and after a failed dispatch for any request (answered with 307, which keeps the method
 * and body). Requests whose URL maps to themselves or that arrive before any mapping exists are
 * left to the servlet.
 */
public class OSLCQMServerSplitServiceInterceptor implements ITeamServerServiceInterceptor {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public OSLCQMServerSplitServiceInterceptor(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public boolean preServiceIntercept() throws Exception {
        String method = request.getMethod();
        // Only reading requests are redirected before dispatch. Clients may replay a 301 as GET,
        // so other methods wait for the post hook, which answers with 307.
        if (!"GET".equals(method) && !"HEAD".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        return redirect(HttpServletResponse.SC_MOVED_PERMANENTLY);
    }

    public boolean postServiceIntercept() throws Exception {
        return redirect(307);
    }

    private boolean redirect(int status) throws TeamRepositoryException {
        // Status and headers can no longer change once the response is committed, so output the
        // servlet has started is left as it is.
        if (response.isCommitted()) {
            return false;
        }
        String moved = movedUrl();
        if (moved == null) {
            return false;
        }
        response.setStatus(status);
        response.setHeader("Location", moved); //$NON-NLS-1$
        return true;
    }

    /**
     * @return the URL the request's resource moved to on another server or context root, or null
     */
    private String movedUrl() throws TeamRepositoryException {
        IJPIMappingService mappings = TeamServiceRegistry.INSTANCE.getService(IJPIMappingService.class);
        if (mappings == null || !mappings.hasMappings()) {
            return null;
        }
        StringBuffer requested = request.getRequestURL();
        if (request.getQueryString() != null) {
            requested.append('?').append(request.getQueryString());
        }
        String url = requested.toString();
        String mapped = mappings.jpiToUrl(url);
        if (mapped == null || mapped.equals(url)) {
            return null;
        }
        try {
            URI from = URI.create(url);
            URI to = URI.create(mapped);
            // String.valueOf turns a missing authority or scheme into "null", so two URLs that
            // both lack one compare equal instead of throwing.
            boolean otherServer = !String.valueOf(from.getRawAuthority()).equalsIgnoreCase(String.valueOf(to.getRawAuthority()))
                    || !String.valueOf(from.getScheme()).equalsIgnoreCase(String.valueOf(to.getScheme()));
            String contextPath = request.getContextPath();
            // With context /qm, a mapped path /qm or /qm/r stays in this context, while /qm2/r
            // does not. An empty context path never counts as another context.
            boolean otherContext = contextPath != null && contextPath.length() > 0 && !String.valueOf(to.getRawPath()).startsWith(contextPath + '/')
                    && !String.valueOf(to.getRawPath()).equals(contextPath);
            return otherServer || otherContext ? mapped : null;
        } catch (IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException on a malformed URL, and such a mapping is
            // treated as no move.
            return null;
        }
    }
}
