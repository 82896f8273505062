/*
 * Base setup for license tests that need this repository registered as an application on the
 * server at getJazzServerUrl(). setUp posts a configuration update that turns the
 * disableJtsFriendCreation setting on. It then removes any local friend matching that server's
 * OAuth domain and any internal friend on that server whose scrURL starts with this repository's
 * URL. Next it registers the repository under APP_TITLE and polls until a friend for the server
 * shows up, and only then runs the inherited setup. tearDown removes the local friend again,
 * unregisters APP_TITLE and turns the setting back off.
 */
package com.ibm.team.repository.service.tests.license;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.utils.BaseRepositoryClient;
import com.ibm.team.repository.common.tests.utils.CompatibilityHelper;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import java.util.UUID;

/**
 * Base class for tests that register this repository as an application on the JTS.
 * 
 * This test base class will ensure that a JTS friend entry exists on the server for the JTS hosting the 
 * application registration.
 */
public class AbstractApplicationLicenseTests extends AbstractLicenseTest {

    /**
     * A random UUID suffix gives each class load its own title; tearDown unregisters by this same
     * title, and subclasses use it as the key in per-application settings.
     */
    public static final String APP_TITLE = "Test_Application_" + UUID.randomUUID().toString();
    
    /**
     * Assigned in setUp; the friend lookup and removal helpers dereference it, so they can only
     * run after that.
     */
    private IInternalFriendsService internalFriendsSvc = null;
    
    /**
     * Id returned by registerApp in setUp; null until then.
     */
    private String registeredAppID = null;

    private static final int  MINUTE      = 60;
    
    public AbstractApplicationLicenseTests(String name) {
        super(name);
    }
    
    protected String getRegisteredAppID() {
          return registeredAppID;
    }
    
    @Override
    protected void setUp() throws Exception {
        // The setting is switched on and the local friend removed before registerApp, so the poll
        // below only succeeds once a friend for the server URL exists again.
        disableJtsFriendCreation(true);
        internalFriendsSvc = getService(IInternalFriendsService.class);
        removeJtsFriendIfExists();
        removeApplicationFriendOnJts();
        // Register our own repository as an application.
        String scr = getRepositoryURL() + "scr";
        registeredAppID = CompatibilityHelper.registerApp(getJazzServerUrl(), APP_TITLE, scr);
        // Fails the test if the friend for the jts does not show up in time.
        waitUntilFriendConfigured(60);
        
        // The inherited setup runs last, only after registration and the friend check have passed.
        super.setUp();
    }

    /*
     * Removes the internal friends on the JTS that point back to this repository.
     */
    private void removeApplicationFriendOnJts() throws Exception {
        BaseRepositoryClient client = new BaseRepositoryClient(
           this.getJazzServerUrl(),
           "ADMIN",
           "ADMIN");
        // Queried on the remote server as ADMIN/ADMIN with includeInternal=true so internal
        // entries are listed too.
        ITeamRawRestServiceClient.IRawRestClientConnection.Response response = client.get(
                "service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friends?includeInternal=%s", 
                new String[]{ Boolean.TRUE.toString() } );
        JSONArray array = (JSONArray) client.getJSONValue(response, 
                new String[] { "values" });
        // No "values" array in the response means there is nothing to remove.
        if (array == null) {
            return;
        }
        // First, find the "friends" for our internal repo
        for (int i = 0; i < array.size(); i++) {
            JSONObject friend = (JSONObject)array.get(i);
            Boolean internal = (Boolean) friend.get("internal");
            String scrUrl = (String) friend.get("scrURL");
            
            // Only internal friends whose scrURL starts with this repository's URL are removed, by
            // title; entries without a scrURL are skipped.
            if (internal && scrUrl != null && scrUrl.startsWith(this.getRepositoryURL())) {
                String title = (String) friend.get("title");
                client.removeFriend(title);
            }
        }

        
    }
    
    /**
     * Returns the removed friend, or null when no friend matches the server URL as an OAuth
     * domain; the callers here ignore the result.
     */
    private IFriend removeJtsFriendIfExists() throws Exception {
        // remove the friend for our jts, in order to ensure that one does not exist.
        IFriend friend = internalFriendsSvc.getFriendsConfig().getFriendMatchForOauthDomain(this.getJazzServerUrl());
        if (friend != null) {
            internalFriendsSvc.removeFriend(friend.getTitle());
            return friend;
        }
        return null;
    }


    @Override
    protected void tearDown() throws Exception {
        // Undoes setUp in reverse: friend, app registration, then the setting, before the
        // inherited teardown.
        removeJtsFriendIfExists();
        CompatibilityHelper.unregisterApp(getJazzServerUrl(), APP_TITLE);
        disableJtsFriendCreation(false);
        super.tearDown();

    }
    
    /**
     * Posts a one-item update list naming the property, its value as "true" or "false", and the
     * service implementation it belongs to.
     */
    private void disableJtsFriendCreation(boolean disable) throws Exception {
        
        IServerConfigurationRestService svc = getService(IServerConfigurationRestService.class);
        JSONObject update = new JSONObject();
        update.put("name", "disableJtsFriendCreation");
        update.put("value", Boolean.toString(disable));
        update.put("serviceImplementationName", 
                "com.ibm.team.repository.service.compatibility.bootstrap.test.CrossRepositoryFriendSetupService");
        JSONArray updates = new JSONArray();
        updates.add(update);
        IServerConfigurationRestService.ParamsConfigurationUpdates params = new IServerConfigurationRestService.ParamsConfigurationUpdates();
        params.updates = updates.toString(false);
        svc.postConfigurationUpdates(params);
    }
    
    private boolean isFriendConfiguredForJts() throws TeamRepositoryException {
        if (this.internalFriendsSvc
                .getFriendsConfig()
                .getFriendMatchForOauthDomain(this.getJazzServerUrl()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks once per second for timeout rounds, so 60 means about a minute. It then checks once
     * more and fails the test if no friend matches; an interrupted sleep just moves on to the next
     * round.
     */
    private void waitUntilFriendConfigured(int timeout) throws TeamRepositoryException {
        for (int i =0; i < timeout; i++) {
            if (isFriendConfiguredForJts()) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        if (!isFriendConfiguredForJts()) {
            fail("There is no friend configured for the jts.  The test cannot run");
        }
    }

}
