package com.ibm.team.repository.common.transport;

import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.repository.common.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interfaces provides access to many resources needed by a Server and the
 * InformationService.
 */
public interface ITeamServiceContext extends IScenarioTeamServiceContext {

    /**
     * Determines whether the current context is within a method of a service. If
     * true, then requests to the server must be fulfilled before the method can
     * return.
     * 
     * @see ITeamServiceContext#isClientConnected()
     * @return true if the current context has been entered from a method of a
     *         teamService.
     * 
     */
    boolean executingInMethod();

    /**
     * Obtain the current team service
     * 
     * @return the current team service
     */
    ITeamService getTeamService();

    /**
     * Obtain the name of the service method being executed.
     * 
     * @return the method name, may be null.
     */
    String getMethod();

    /**
     * Obtain the userid associated with the currently executing request.
     * 
     * @return the userid, possibly <code>null</code>
     */
    String getUserid();

    /**
     * Obtain the contributor UUID associated with the currently executing
     * request.
     * 
     * @return the contributor UUID
     */
    UUID getContributorUUID();

    /**
     * Obtain the contributor record UUID associated with the currently
     * executing request.
     * 
     * @return the contributor record UUID
     */
    UUID getContributorRecordUUID();

    /**
     * Gets the contributor identities for this contributor.
     */
    UUID[] getContributorIdentities();

    /**
     * Obtain the current HttpServlet
     * 
     * @return The current HttpServlet, may be null.
     */
    HttpServlet getHttpServlet();

    /**
     * Obtain the current HttpServletRequest
     * 
     * @return The current Http Servlet Request, may be null.
     */
    HttpServletRequest getHttpServletRequest();

    /**
     * Obtain the current HttpServletResponse
     * 
     * @return The current HttpServletResponse, may be null
     */
    HttpServletResponse getHttpServletResponse();

    /**
     * Obtain the current repository URL to the ROOT_CONTEXT.
     * 
     * @return the repository URL to the ROOT_CONTEXT except that the trailing
     *         '/' is omitted.
     */
    String getRepositoryURL();

    /**
     * Obtain the repository URL to the ROOT_CONTEXT as seen by the current
     * request.
     * 
     * @return the repository URL to the ROOT_CONTEXT except that the trailing
     *         '/' is omitted.
     */
    String getRequestRepositoryURL();

    /**
     * Obtain the current local server URL subpath (protocol, host, and port)
     * which Jazz uses to talk to itself. For example
     * "http://localhost:9080/jazz/".
     * 
     * @return the local server URL subpath except that the trailing '/' is
     *         omitted.
     */
    String getLocalServerURL();

    /**
     * Indicate whether or not the client is still connected to the server. If
     * true, then requests to the server must be fulfilled during the execution
     * of a method.
     * 
     * @see ITeamServiceContext#executingInMethod()
     * @return true if the client is still connected to the server.
     */
    boolean isClientConnected();

    /**
     * Indicate whether the user associated with the current context can
     * currently perform the specified role.
     * 
     * @param role
     *            the role ID
     * @return true if the current user can perform the role, false otherwise
     */
    boolean isUserInRole(String role);

}
