/*
 * Builds and caches client-side server connections so remote tests can get service
 * implementations. getServerUri picks an endpoint from system properties. getTeamServer creates at
 * most one server per mode, plain or secure, on first use and keeps it in a static field.
 * getService then resets the credentials on that shared instance before asking it for the service.
 * Because the cached server is shared, each getService call replaces the credentials that every
 * other caller sees.
 */
package com.ibm.team.repository.service.tests.remotetests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.LenientCertificateValidator;
import com.ibm.team.repository.transport.client.TeamServerFactory;

public class ServiceTestClientHelper {

    private static final String REPO_PROPERTY = "com.ibm.team.core.tests.repo";
    private static final String REPO_SECURE_PROPERTY = "com.ibm.team.core.tests.repo.secure";

    /**
     * These defaults are read once, when the class is initialized, so setting the properties later
     * does not change the derived URIs.
     */
    private static String SERVER_ADDRESS = System.getProperty("server.address", "localhost");
    public static String SERVER_PORT = System.getProperty("server.port", "9080");
    private static String SERVER_SECURE_PORT = System.getProperty("server.port.secure", "9443");
    public static String SERVER_CONTEXT_ROOT = System.getProperty("server.context.root", "/jazz");
    private static String SERVER_URI_REMOTE = "http://" + SERVER_ADDRESS + ':' + SERVER_PORT + SERVER_CONTEXT_ROOT + "/team/";
    private static String SERVER_URI_REMOTE_SECURE = "https://" + SERVER_ADDRESS + ':' + SERVER_SECURE_PORT + SERVER_CONTEXT_ROOT + "/secure/";
    private static ITeamServer teamServer;
    private static ITeamServer secureTeamServer;
    private static final String SERVER_URI_LOCAL = "local://com.ibm.team.repository.common/";


    /**
     * An explicit server.uri wins unless a secure endpoint is wanted and it does not start with
     * https, in which case the choice falls through. For example, with secure=false, the repo
     * property unset and the secure-repo property set to true, the result is still the secure
     * remote URI, because Boolean.getBoolean is true only for the text true, ignoring case.
     */
    public static String getServerUri(boolean secure) {
        String serverUri = System.getProperty("server.uri");

        if (serverUri != null && secure && !serverUri.startsWith("https")) {
        	serverUri = null;
        }
        if (serverUri == null) {
            if (System.getProperty(REPO_PROPERTY) != null) {
                serverUri = SERVER_URI_LOCAL;

                if (secure) {
                    serverUri += "/secure";
                }
            } else if (!Boolean.getBoolean(REPO_SECURE_PROPERTY) && !secure) {
                serverUri = SERVER_URI_REMOTE;
            } else {
                serverUri = SERVER_URI_REMOTE_SECURE;
            }
        }
		return serverUri;
    }

    public static <T> T getService(Class<T> serviceInterfaceClass) throws TeamRepositoryException {
        return getService(serviceInterfaceClass, "ADMIN", "ADMIN");
    }

    /**
     * Returns a service.
     *
     * @param serviceInterfaceClass The service class
     * @return The service implementation
     * @throws TeamRepositoryException
     */
    public static <T> T getService(Class<T> serviceInterfaceClass, String userid, String password, boolean secure) throws TeamRepositoryException {
        ITeamServer server = getTeamServer(secure, userid, password);
        // Set again on every call because the cached server may have been created for a different
        // user.
        server.setCredentials(userid, password);
        return (T) server.getServiceImplementation(serviceInterfaceClass);
    }

    public static <T> T getService(Class<T> serviceInterfaceClass, String userid, String password) throws TeamRepositoryException {
        return getService(serviceInterfaceClass, userid, password, false);
    }

    private static ITeamServer getTeamServer(boolean secure, String uid, String pass) {
        ITeamServer server;
        if (secure) {
            server = secureTeamServer;
        } else {
            server = teamServer;
        }

        // Only the first caller's credentials are used when the server is created; later callers
        // reuse the instance and rely on getService to reset them.
        if (server == null) {
            server = createServer(getServerUri(secure), uid, pass);

            if (secure) {
                secureTeamServer = server;
            } else {
                teamServer = server;
            }
        }
        return server;
    }

    private static ITeamServer createServer(String repositoryURI, String uid, String pass) {
        ITeamServer server = TeamServerFactory.INSTANCE.newTeamServerFromURL(repositoryURI, LenientCertificateValidator.INSTANCE);
        server.setCredentials(uid, pass);
        server.getConfiguration().setSocketTimeout(3600000);
        return server;
    }
}
