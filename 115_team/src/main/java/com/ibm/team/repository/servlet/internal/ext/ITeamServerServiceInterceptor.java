package com.ibm.team.repository.servlet.internal.ext;

/**
 * Looks at a request to the team server servlet before it is dispatched to its service (and after
 * a failed dispatch) and may answer it itself. An interceptor is made per request, with the
 * request and its response.
 */
public interface ITeamServerServiceInterceptor {

    /**
     * @return whether the interceptor has answered the request; the servlet then does nothing more
     */
    boolean preServiceIntercept() throws Exception;

    /**
     * @return whether the interceptor has answered the request; the servlet then does nothing more
     */
    boolean postServiceIntercept() throws Exception;
}
