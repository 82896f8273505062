/*
 * Checks that the users service URL published in the server's rootservices document follows
 * ServerDescriptionService's server.jts.url property. setUp derives the rootservices address from
 * the repository URL. The test reads the users service, sets the property to a random hostname
 * through modifyUserServer, refreshes rootservices and reads it again, then clears the property
 * and reads a third time. The finally block puts the property back to its earlier value, or clears
 * it.
 */
package com.ibm.team.repository.service.tests.cua;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.internal.ServerDescriptionService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

/**
 * Tests that the users service advertised in rootservices follows the JTS URL
 * configured on the server.
 */
@Secure
public class UserServerDiscoveryTest extends AbstractRemoteServiceTestCase {

    private String rootservices_uri;

    public UserServerDiscoveryTest() {
        super();
    }

    public UserServerDiscoveryTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();

        rootservices_uri = getRepositoryURL();
        if (rootservices_uri != null && rootservices_uri.length() != 0 && rootservices_uri.charAt(rootservices_uri.length() - 1) == '/') {
            rootservices_uri = rootservices_uri.substring(0, rootservices_uri.length() - 1);
        }
        rootservices_uri = rootservices_uri + "/rootservices";
    }

    /**
     * Validates that the users service points to the Jazz team server by default,
     * follows a changed JTS URL, and returns to the default once the URL is cleared.
     *
     * @throws Exception
     */
    public void testCheckMasterServerIsSetToJazzTeamServer() throws Exception {
        RootServicesUtil rootServicesUtil = null;
        String oldServer = null;
        try {
            rootServicesUtil = RootServicesUtil.instance(rootservices_uri);

            String usersServiceURL = rootServicesUtil.getUsersService();

            assertTrue("Unexpected users service URL:  " + usersServiceURL, usersServiceURL.startsWith(getJazzServerUrl()));
            String dummyUrl = getDummyServerUrl();
            // Keeps the property's previous value so the finally block can restore it.
            oldServer = modifyUserServer(dummyUrl);
            // refresh is called before instance is asked again, so the next lookup is made after
            // the property change; the same pair follows the reset below.
            RootServicesUtil.refresh(rootservices_uri);

            rootServicesUtil = RootServicesUtil.instance(rootservices_uri);
            usersServiceURL = rootServicesUtil.getUsersService();
            assertFalse("Unexpected users service URL:  " + usersServiceURL, usersServiceURL.startsWith(getRepositoryURL()));
            assertTrue("Unexpected users service URL:  " + usersServiceURL, usersServiceURL.startsWith(dummyUrl));
            // An empty string clears the override, after which the users service must again start
            // with the Jazz server URL.
            modifyUserServer("");
            RootServicesUtil.refresh(rootservices_uri);
            rootServicesUtil = RootServicesUtil.instance(rootservices_uri);
            usersServiceURL = rootServicesUtil.getUsersService();
            assertTrue("Unexpected users service URL:  " + usersServiceURL, usersServiceURL.startsWith(getJazzServerUrl()));

        } finally {
            // oldServer is still null if a failure came before the first modifyUserServer call or
            // if the property had no value, and in either case the property is cleared.
            if (oldServer == null) {
                modifyUserServer("");
            } else {
                modifyUserServer(oldServer);
            }
        }
    }

    private String getDummyServerUrl() {
        // A freshly generated UUID with underscores and hyphens stripped gives a hostname that
        // differs on each run.
        String uniqueUnusedHostname = UUID.generate().getUuidValue().replace("_","").replace("-","");
        return String.format("http://%s:9443/jazz", uniqueUnusedHostname);
    }

    private String modifyUserServer(String userServer) throws TeamRepositoryException, TeamServiceRegistryException {
        // Reads the property's current value, stages the new value on a configuration update and
        // applies it, returning the old value so callers can restore it.
        ServiceConfigurationUpdate update = OsgiServicesManager.INSTANCE.createConfigurationUpdate(false);
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(ServerDescriptionService.class.getName());

        String propertyName = "server.jts.url";
        String oldProperty = (String) config.getPropertiesMap().get(propertyName);
        config.addUpdate(update, propertyName, userServer);
        update.apply();
        return oldProperty;
    }
}
