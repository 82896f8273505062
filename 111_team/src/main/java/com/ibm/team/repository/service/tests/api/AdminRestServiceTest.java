/*
 * Exercises the admin REST service from inside the server: contributor search with paging, filters
 * and license criteria, license changes made while impersonating an app under migration, user
 * synchronization, password reset and posting contributors with a photo or in bulk. Most search
 * tests build a ParmsGetContributors object, run it through performGetContributors and assert on
 * the returned ContributorDTO list. License helpers post a JSON object with "add" and "remove"
 * arrays, and tests that assign a license remove it again in a finally block so later tests see
 * unlicensed users. The password-reset test starts a local SMTP server after pointing the mailer
 * configuration at a free port.
 */
package com.ibm.team.repository.service.tests.api;

import com.dumbster.smtp.SimpleSmtpServer;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.UnmodifiableUserRegistryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.oauth.IOAuthConsumerRegistrationService;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.AuthContext;
import com.ibm.team.repository.service.internal.IAdminRestService;
import com.ibm.team.repository.service.internal.IExternalUserRegistryInternalService;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.tests.license.AbstractLicenseTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AdminRestServiceTest extends AbstractLicenseTest {
    /**
     * Change-event category queried by getUserSyncTimestamp to find when contributor
     * synchronization last ran.
     */
    private static final String TIMESTAMP_CHANGE_EVENT_CATEGORY = "com.ibm.team.repository.service.internal.ContributorSynchronizer.contributor_synchronization"; //$NON-NLS-1$
    /**
     * Lower bound on how many users match "TestJazz%"; search tests assert at least this many
     * rather than an exact count.
     */
    private static final int NUM_TEST_USERS = 11;
	/**
	 * Number of archived users among the NUM_TEST_USERS; testUserEditorWebUIQueries subtracts it
	 * when archived users are hidden.
	 */
	private static final int NUM_ARCHIVED_TEST_USERS = 2;
    private static final String CONTENT_TEXT = "A snippet of content text"; //$NON-NLS-1$

    public AdminRestServiceTest(String name) {
        super(name);
    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void testPostContributor_assignLicenseDuringAppMigration() throws TeamRepositoryException {
        IContributor contrib = getNewContrib();
		String appId = UUID.generate().getUuidValue();
		
		// Register the OAuth client 
		IOAuthConsumerRegistrationService consumerRegistrationService = getService(IOAuthConsumerRegistrationService.class);
		consumerRegistrationService.registerConsumer(appId, OAuthSecretType.STRING_LITERAL, "test");
		
		// Now register the migration service, so we are able to impersonate that app
		IMigrationProgressService migrationProgressService = getService(IMigrationProgressService.class);
		migrationProgressService.startTrackingOnlineMigrationStatus(appId, appId);
		try {
			
			IAdminRestService.ParmsPostContributor contribParms = new IAdminRestService.ParmsPostContributor();
			contribParms.itemId = contrib.getItemId().getUuidValue();
			contribParms.stateId = contrib.getStateId().getUuidValue();
	
			// Assign license to contributor
			JSONObject licenseActions = new JSONObject();
			JSONArray licensesToAdd = new JSONArray();
			licensesToAdd.add("com.ibm.team.repository.test.developer"); //$NON-NLS-1$
			licenseActions.put("add", licensesToAdd); //$NON-NLS-1$
			licenseActions.put("remove", new JSONArray()); //$NON-NLS-1$
			contribParms.jsonLicenses = licenseActions.toString();
			
			// The old token is saved so the finally block can restore it even if postContributor
			// throws; without that the thread's AuthContext would keep acting as the app.
			String oldToken = AuthContext.getCurrent().getAppToken();
			try {
				AuthContext.getCurrent().setAppToken(appId);
				getService(IAdminRestService.class).postContributor(contribParms);
			} finally {
				AuthContext.getCurrent().setAppToken(oldToken);
			}
			
			// Exactly one license is expected, so the contributor from getNewContrib must start
			// with none.
			String[] assignedLicenses = licenseAdminService.getAssignedLicenses(contrib);
			assertEquals("num assigned", 1, assignedLicenses.length); //$NON-NLS-1$
			assertEquals("Correct assignment", "com.ibm.team.repository.test.developer", assignedLicenses[0]); //$NON-NLS-1$ //$NON-NLS-2$

		} finally {
			migrationProgressService.reportMigrationCompleted(appId);
		}
	}

	@TestRunMode(mode=TestMode.JTS)
	public void testPostContributor_unassignLicenseDuringAppMigration() throws TeamRepositoryException {
        IContributor contrib = getNewContrib();

        // Assign a license
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
		
		try {
			
			String appId = UUID.generate().getUuidValue();
			
			// Register the OAuth client 
			IOAuthConsumerRegistrationService consumerRegistrationService = getService(IOAuthConsumerRegistrationService.class);
			consumerRegistrationService.registerConsumer(appId, OAuthSecretType.STRING_LITERAL, "test");
			
			// Now register the migration service, so we are able to impersonate that client
			IMigrationProgressService migrationProgressService = getService(IMigrationProgressService.class);
			migrationProgressService.startTrackingOnlineMigrationStatus(appId, appId);
			try {
				
				IAdminRestService.ParmsPostContributor contribParms = new IAdminRestService.ParmsPostContributor();
				contribParms.itemId = contrib.getItemId().getUuidValue();
				contribParms.stateId = contrib.getStateId().getUuidValue();
		
				// Remove license from contributor
				JSONObject licenseActions = new JSONObject();
				JSONArray licensesToRemove = new JSONArray();
				licensesToRemove.add("com.ibm.team.repository.test.developer"); //$NON-NLS-1$
				licenseActions.put("add", new JSONArray()); //$NON-NLS-1$
				licenseActions.put("remove", licensesToRemove); //$NON-NLS-1$
				contribParms.jsonLicenses = licenseActions.toString();
				
				String oldToken = AuthContext.getCurrent().getAppToken();
				try {
					AuthContext.getCurrent().setAppToken(appId);
					getService(IAdminRestService.class).postContributor(contribParms);
				} finally {
					AuthContext.getCurrent().setAppToken(oldToken);
				}
				
				String[] assignedLicenses = licenseAdminService.getAssignedLicenses(contrib);
				assertEquals("num assigned", 0, assignedLicenses.length); //$NON-NLS-1$
	
			} finally {
				migrationProgressService.reportMigrationCompleted(appId);
			}
		} finally {
	        // cleanup test
			licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
		}
	}

    /**
     * Each option is switched on for one call and reset before the next, so every call differs
     * from the defaults in exactly one field; each call must still return TestJazzUser1 first.
     */
    public void testGetContributors() throws TeamRepositoryException {
        IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
        parms.searchTerm = "TestJazzUser1"; //$NON-NLS-1$
        verifyBasicGetContributors(parms);
        parms.pageSize = 10;
        verifyBasicGetContributors(parms);
        parms.pageSize = null;
        // Page 0 with no page size set, to check that a page number alone is accepted.
        parms.pageNum = 0;
        verifyBasicGetContributors(parms);
        parms.pageNum = null;
        parms.searchField = "name"; //$NON-NLS-1$
        verifyBasicGetContributors(parms);
        parms.searchField = "userId"; //$NON-NLS-1$
        verifyBasicGetContributors(parms);
        parms.searchField = null;
        parms.hideAdmin = true;
        verifyBasicGetContributors(parms);
        parms.hideAdmin = false;
        parms.hideGuest = true;
        verifyBasicGetContributors(parms);
        parms.hideGuest = false;
        parms.hideAdminGuest = true;
        verifyBasicGetContributors(parms);
        parms.hideAdminGuest = false;
        parms.hideUnassigned = true;
        verifyBasicGetContributors(parms);
        parms.hideUnassigned = false;
        parms.hideArchivedUsers = true;
        verifyBasicGetContributors(parms);
        parms.hideArchivedUsers = false;
    }
    
    /**
     * Only the first result is checked; an empty result makes get(0) throw
     * IndexOutOfBoundsException rather than fail the assertion.
     */
    private void verifyBasicGetContributors(IAdminRestService.ParmsGetContributors parms) throws TeamRepositoryException {
        List<ContributorDTO> results = performGetContributors(parms);
        ContributorDTO result = results.get(0);
        assertEquals("userId", "TestJazzUser1", result.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void testGetContributorsMultiple() throws TeamRepositoryException {
        IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
        // "%" is passed as part of the search term, so one term matches every user id starting
        // with "TestJazz".
        parms.searchTerm = "TestJazz%"; //$NON-NLS-1$
        List<ContributorDTO> results = performGetContributors(parms);

        assertTrue("not enough users returned", results.size() >= NUM_TEST_USERS); //$NON-NLS-1$
    }

    public void testGetContributorsFilterOutUsers() throws TeamRepositoryException {
        IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
        parms.searchTerm = "TestJazz%"; //$NON-NLS-1$
        // Two users are excluded, so the lower bound below drops from NUM_TEST_USERS to
        // NUM_TEST_USERS - 2.
        parms.filterOutUsers = buildFilterList("userId", "TestJazzUser1", "TestJazzAdmin2");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        List<ContributorDTO> results = performGetContributors(parms);

        assertTrue("not enough users returned", results.size() >= NUM_TEST_USERS - 2); //$NON-NLS-1$
        for (ContributorDTO result : results) {
            assertNotEquals("contributor should have been filtered", "TestJazzUser1", result.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$
            assertNotEquals("contributor should have been filtered", "TestJazzAdmin2", result.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void testGetContributorsFilterOutItemIds() throws TeamRepositoryException {
        IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
        parms.searchTerm = "TestJazz%"; //$NON-NLS-1$
        // Same check as the userId filter, but the excluded users are given by item id instead of
        // user id.
        parms.filterOutUsers = buildFilterList("itemId", "_zP_copleEd-joaYjvz6g2w", "_zP_coZleEd-joaYjvz6g2w");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        List<ContributorDTO> results = performGetContributors(parms);

        assertTrue("not enough users returned", results.size() >= NUM_TEST_USERS - 2); //$NON-NLS-1$
        for (ContributorDTO result : results) {
            assertNotEquals("contributor should have been filtered", "TestJazzUser1", result.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$
            assertNotEquals("contributor should have been filtered", "TestJazzAdmin2", result.getUserId()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * With isLicenseSearch set, the search term is a license id; getContributors is called
     * directly so the ResultSetDTO count can be checked as well as its elements.
     */
    public void testGetContributorsLicenseSearch() throws TeamRepositoryException {
        IContributor contrib = getNewContrib();
        assignLicenseToUser(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$

        try {
            IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
            parms.isLicenseSearch = true;
            parms.searchTerm = "com.ibm.team.repository.test.developer"; //$NON-NLS-1$

            ResultSetDTO result = getService(IAdminRestService.class).getContributors(parms);
            assertTrue(result.getCount() >= 1);
            boolean found = false;
            for(Object element : result.getElements()){
                if(((ContributorDTO)element).getUserId().equals(contrib.getUserId())){
                    found = true;
                    break;
                }
            }
            assertTrue(found);

        } finally {
            unassignLicenseFromUser(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
        }
    }

    /**
     * Two new contributors are made and only the second gets the license; licenseFilter must keep
     * that one out of the results while the search still returns at least one user.
     */
    public void testGetContributorsFilterOutUsersAndLicense() throws TeamRepositoryException {
        getNewContrib();
        IContributor contribWithLicense = getNewContrib();
        assignLicenseToUser(contribWithLicense, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
        try {

            IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
            parms.searchTerm = "NewContributor%";  //$NON-NLS-1$
            parms.licenseFilter = "com.ibm.team.repository.test.developer"; //$NON-NLS-1$

            List<ContributorDTO> results = performGetContributors(parms);

            assertTrue("not enough users returned", results.size() >= 1); //$NON-NLS-1$
            for (ContributorDTO result : results) {
                assertNotEquals("contributor should have been filtered", contribWithLicense.getUserId(), result.getUserId()); //$NON-NLS-1$
            }

        } finally {
            unassignLicenseFromUser(contribWithLicense, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
        }
    }

    /**
     * Builds the same "add"/"remove" JSON as the migration tests, but posts under the caller's
     * current auth context with no app token change.
     */
    private void assignLicenseToUser(IContributor contrib, String testDeveloperLicenseId) throws TeamRepositoryException {
        IAdminRestService.ParmsPostContributor contribParms = new IAdminRestService.ParmsPostContributor();
        contribParms.itemId = contrib.getItemId().getUuidValue();
        contribParms.stateId = contrib.getStateId().getUuidValue();

        // Assign license to contributor
        JSONObject licenseActions = new JSONObject();
        JSONArray licensesToAdd = new JSONArray();
        licensesToAdd.add(testDeveloperLicenseId);
        licenseActions.put("add", licensesToAdd); //$NON-NLS-1$
        licenseActions.put("remove", new JSONArray()); //$NON-NLS-1$
        contribParms.jsonLicenses = licenseActions.toString();

        getService(IAdminRestService.class).postContributor(contribParms);
    }

    private void unassignLicenseFromUser(IContributor contrib,
            String testDeveloperLicenseId) throws TeamRepositoryException {
        IAdminRestService.ParmsPostContributor contribParms = new IAdminRestService.ParmsPostContributor();
        contribParms.itemId = contrib.getItemId().getUuidValue();
        contribParms.stateId = contrib.getStateId().getUuidValue();

        // Remove license from contributor
        JSONObject licenseActions = new JSONObject();
        JSONArray licensesToRemove = new JSONArray();
        licensesToRemove.add(testDeveloperLicenseId);
        licenseActions.put("add", new JSONArray()); //$NON-NLS-1$
        licenseActions.put("remove", licensesToRemove); //$NON-NLS-1$
        contribParms.jsonLicenses = licenseActions.toString();

        getService(IAdminRestService.class).postContributor(contribParms);
    }

    /**
     * Produces a JSON-style array with one single-key object per id; for filterTag "userId" and
     * ids A and B it yields [{"userId": "A"}, {"userId": "B"}, ] since every entry, the last
     * included, is followed by a comma and space. The initial capacity of 30 chars per id is only
     * a sizing hint.
     */
    private String buildFilterList(String filterTag, String... filteredIds) {
        StringBuffer filterList = new StringBuffer(filteredIds.length*30);
        filterList.append('['); //$NON-NLS-1$
        for (String filteredId : filteredIds) {
            String prefix = new StringBuilder("{\"").append(filterTag).append("\": \"").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            filterList.append(prefix).append(filteredId).append("\"}, "); //$NON-NLS-1$
        }
        filterList.append(']');
        return filterList.toString();
    }

    /**
     * Page size 4 with pages 0 and 1 both expected full, so at least 8 users must match
     * "TestJazz%"; with NUM_TEST_USERS at 11 this holds. Only the first user of page 0 is checked
     * against page 1.
     */
    public void testGetContributorsMultiPage() throws TeamRepositoryException {
        IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
        parms.searchTerm = "TestJazz%"; //$NON-NLS-1$
        parms.pageNum = 0;
        parms.pageSize = 4;

        List<ContributorDTO> results = performGetContributors(parms);
        assertEquals("did not receive a full page of contributors", parms.pageSize.intValue(), results.size()); //$NON-NLS-1$

        String userIdFromFirstPage = results.get(0).getUserId();
        parms.pageNum = 1;

        results = performGetContributors(parms);
        assertEquals("did not receive a full page of contributors", parms.pageSize.intValue(), results.size()); //$NON-NLS-1$
        for (ContributorDTO result : results) {
            assertNotEquals("contributor should not have appeared twice", userIdFromFirstPage, result.getUserId()); //$NON-NLS-1$
        }
    }
	
	/**
	 * First query hides admin, guest, unassigned and archived users over all ids, expecting at
	 * least the non-archived test users in a 50-row page.
	 */
	public void testUserEditorWebUIQueries() throws TeamRepositoryException {
		// hide stuff, only active
		IAdminRestService.ParmsGetContributors parms;
		List<ContributorDTO> results;

		parms = new IAdminRestService.ParmsGetContributors();
		parms.hideAdmin = true;
		parms.hideArchivedUsers = true;
		parms.hideGuest = true;
		parms.hideUnassigned = true;
		parms.pageNum = 0;
		parms.pageSize = 50;
		parms.searchTerm = "%"; //$NON-NLS-1$
		parms.sortBy = "name"; //$NON-NLS-1$
		parms.sortOrder = "asc"; //$NON-NLS-1$
		results = performGetContributors(parms);
		assertTrue("not enough users returned (" + results.size() + ")", results.size() >= NUM_TEST_USERS - NUM_ARCHIVED_TEST_USERS); //$NON-NLS-1$ //$NON-NLS-2$

		// hideGuest and hideUnassigned stay true from the first query; only archived users are now
		// requested.
		parms.hideAdmin = false;
		parms.hideArchivedUsers = false;
		parms.onlyArchivedUsers = true;
		results = performGetContributors(parms);
		assertTrue("not enough users returned (" + results.size() + ")", results.size() >= NUM_ARCHIVED_TEST_USERS); //$NON-NLS-1$ //$NON-NLS-2$		
	}

	/**
	 * On a server that provides core integration services the sync call must fail; elsewhere it
	 * must record a new sync event.
	 */
	public void testPostPerformUserSynchronization() throws TeamRepositoryException {
        if (getServerDescriptionService().providesCoreIntegrationServices()) {
            doTestPostPerformUserSynchronizationJTS();
        } else {
            doTestPostPerformUserSynchronizationApp();
        }
    }
    
    private void doTestPostPerformUserSynchronizationJTS() {
        IAdminRestService adminRestService = getAdminRestService();
        
        try {
            // perform user sync on JTS; this should throw
            adminRestService.postPerformUserSynchronization();
            // Reached only if the call returned normally; the catch below treats the exception as
            // the passing outcome.
            fail("adminRestService.postPerformUserSynchronization() should throw exception on JTS"); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            // this is expected
        }
    }
    
    /**
     * Passes only if the sync writes a change event whose time differs from the latest one seen
     * before; if none existed before, the earlier value is the epoch Timestamp(0).
     */
    private void doTestPostPerformUserSynchronizationApp() throws TeamRepositoryException {
        Timestamp beforeTimestamp = getUserSyncTimestamp();
        IAdminRestService adminRestService = getAdminRestService();
        
        // perform user sync
        adminRestService.postPerformUserSynchronization();
        
        Timestamp afterTimestamp = getUserSyncTimestamp();
        assertFalse("user sync should have updated timestamp", beforeTimestamp.equals(afterTimestamp)); //$NON-NLS-1$
    }
    
    private Timestamp getUserSyncTimestamp() throws TeamRepositoryException {
        // get all contributor sync change events
        List<String> categoriesList = new ArrayList<String>();
        categoriesList.add(TIMESTAMP_CHANGE_EVENT_CATEGORY);
        // At most 100 events of the sync category are fetched, and the latest one is found by the
        // loop below rather than taken from a fixed position.
        List<IChangeEvent> syncEvents = getChangeEventService().findByQuery(categoriesList, null, null, null, true, null, null, 100);
        if (syncEvents.isEmpty()) {
            // With no sync event yet, the epoch stands in as the "before" value so any real event
            // compares as different.
            return new Timestamp(0);
        }
                
        // iterate over change events
        IChangeEvent mostRecent = syncEvents.get(0);
        // Starts from the first event and replaces it only with strictly later ones; with times
        // 10:00, 10:05 and 10:05, the first 10:05 event is kept.
        for (IChangeEvent syncEvent : syncEvents.subList(1, syncEvents.size())) {
            // keep track of this timestamp if it is more recent than last
            if (syncEvent.getTime().after(mostRecent.getTime())) {
                mostRecent = syncEvent;
            }
        }
        
        return mostRecent.getTime();
    }

    private List<ContributorDTO> performGetContributors(IAdminRestService.ParmsGetContributors parms) throws TeamRepositoryException {
        IAdminRestService adminRestService = getAdminRestService();
        ResultSetDTO results = adminRestService.getContributors(parms);
        return results.getElements();
    }
    
    public void testGetAllowAdminAccess() throws TeamRepositoryException {
        IAdminRestService svc = getAdminRestService();
        String value = svc.getAllowAdminAccess();
        // The service returns the flag as a string, and the test expects "true".
        assertNotNull(value);
        assertEquals(Boolean.TRUE.toString(), value);
    }
    
    /**
     * Needs an external user with a stored password; if the user registry cannot be modified the
     * test returns early and passes without checking anything.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testResetPassword() throws TeamRepositoryException, Exception {
        IContributor contrib = getNewContrib();
        String userId = contrib.getUserId();
        
        IExternalUserRegistryInternalService exSvc = getService(IExternalUserRegistryInternalService.class);
        try {
            exSvc.addExternalUser(userId, "password", contrib.getName(), contrib.getEmailAddress(), IPermissionService.ALL_GROUPS); //$NON-NLS-1$
        } catch (UnmodifiableUserRegistryException e) {
            // user registry can't be modified, skip the test
            e.printStackTrace();
            return;
        }
        
        IAdminRestService.ParmsResetPassword parms = new IAdminRestService.ParmsResetPassword();
        parms.userId = userId;
        parms.emailAddresses = new String[] {contrib.getEmailAddress()};
        // Password is read before the reset so the change can be detected afterwards.
        String oldPassword = exSvc.getUserPassword(userId);
        IAdminRestService adminSvc = getAdminRestService();
        // The mail server must be running before postResetPassword, which is expected to send
        // exactly one email; it is stopped in finally whether or not the assertions pass.
        SimpleSmtpServer server = startMailServer();
        try {
            adminSvc.postResetPassword(parms);
            String newPassword = exSvc.getUserPassword(userId);
            assertNotEquals(newPassword, oldPassword);
            assertEquals(1, server.getReceivedEmailSize());
        } finally {
            server.stop();
        }
    }

    private IAdminRestService getAdminRestService() {
        return getService(IAdminRestService.class);
    }

    private IChangeEventService getChangeEventService() {
        return getService(IChangeEventService.class);
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }
    
    /**
     * Binding to null picks a free ephemeral port; the socket is closed at once so the SMTP server
     * can bind that same port.
     */
    private SimpleSmtpServer startMailServer() throws Exception {
        // get a port that is likely to be available for use by the mail server
        ServerSocket sSocket = new ServerSocket();
        int localPort;
        try {
            sSocket.bind(null);
            localPort = sSocket.getLocalPort();
        } finally {
            sSocket.close();
        }

        // update mailer configuration
        List<ConfigUpdate> updates = new ArrayList<ConfigUpdate>();
        // Mailer settings point at localhost on the chosen port with empty credentials and mail
        // enabled; they are applied before the server starts.
        updates.add(createUpdate("notification.mail.smtp.password", "")); //$NON-NLS-1$ //$NON-NLS-2$
        updates.add(createUpdate("notification.mail.smtp.server", "localhost")); //$NON-NLS-1$ //$NON-NLS-2$
        updates.add(createUpdate("notification.mail.smtp.user", "")); //$NON-NLS-1$ //$NON-NLS-2$
        updates.add(createUpdate("notification.mail.from", "from@test.com")); //$NON-NLS-1$ //$NON-NLS-2$
        updates.add(createUpdate("notification.mail.enabled", Boolean.TRUE.toString())); //$NON-NLS-1$
        updates.add(createUpdate("notification.mail.smtp.server.port", String.valueOf(localPort))); //$NON-NLS-1$
        
        updateConfig(updates.toArray(new ConfigUpdate[updates.size()]));
        
        SimpleSmtpServer server = new SimpleSmtpServer(localPort);
        //Create a new thread for the mail server to run in
        Thread serverThread = new Thread(server, "Mail server"); //$NON-NLS-1$
        
        // wait() releases the server's monitor while blocked, and the loop checks isStarted again
        // after every wakeup, so the method returns only once the server reports it has started.
        synchronized (server) {
            serverThread.start();
            while (!server.isStarted()) {
                server.wait();
            }
            return server;
        }
    }
    
    /**
     * Every update targets the mailer service's configuration scope.
     */
    private ConfigUpdate createUpdate(String name, String value) {
        return new ConfigUpdate(name, value, "com.ibm.team.repository.service.jts.internal.mailer.MailerService"); //$NON-NLS-1$
    }
    
    /**
     * Posts a contributor update carrying only photo fields; the test passes if postContributor
     * does not throw.
     */
    public void testPostContributorWithPhoto() throws TeamRepositoryException, IOException {
        IContributor contrib = getNewContrib();
        IAdminRestService.ParmsPostContributor contribParms = new IAdminRestService.ParmsPostContributor();
        contribParms.itemId = contrib.getItemId().getUuidValue();
        contribParms.stateId = contrib.getStateId().getUuidValue();
        addContentToContribParms(contribParms);
        getService(IAdminRestService.class).postContributor(contribParms);
    }
    
    private void addContentToContribParms(IAdminRestService.ParmsPostContributor contribParms) throws TeamRepositoryException, IOException {
        // The content is 25 ASCII characters, so CONTENT_TEXT.length() equals its UTF-8 byte count
        // and can serve as the stored length.
        InputStream in = new ByteArrayInputStream(CONTENT_TEXT.getBytes("UTF-8")); //$NON-NLS-1$
        HashCode contentHashCode = HashCode.createHashCode(in);
        // Hashing reads the stream to its end; reset() rewinds this ByteArrayInputStream to the
        // start so storeContent3 reads the full content.
        in.reset();
        IContent content = getService(IContentService.class).storeContent3("UTF-8", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, in, CONTENT_TEXT.length(), null, contentHashCode); //$NON-NLS-1$ //$NON-NLS-2$
     
        // Photo fields point at the stored content by URI, with its size and the same hash that
        // was passed when storing it.
        contribParms.photoLocation = getContentUri(content);
        contribParms.photoSize = content.getEstimatedConvertedLength();
        contribParms.photoContentType = "UTF-8"; //$NON-NLS-1$
        contribParms.photoChecksum = contentHashCode.getValue();
    }
    
    private String getContentUri(IContent content) {
        // Builds "content/" followed by the content's UUID value.
        return new StringBuilder("content/").append(content.getContentId().getUuidValue()).toString(); //$NON-NLS-1$
    }
    
    public void testPostMultipleNewContributors() throws TeamRepositoryException {
        JSONObject contrib1 = new JSONObject();
        contrib1.put("name", "contrib1"); //$NON-NLS-1$ //$NON-NLS-2$
        // Random user ids keep repeated runs from colliding with contributors created earlier.
        contrib1.put("userId", UUID.generate().getUuidValue()); //$NON-NLS-1$
        contrib1.put("emailAddress", "contrib1@b.com"); //$NON-NLS-1$ //$NON-NLS-2$

        JSONObject contrib2 = new JSONObject();
        contrib2.put("name", "contrib2"); //$NON-NLS-1$ //$NON-NLS-2$
        contrib2.put("userId", UUID.generate().getUuidValue()); //$NON-NLS-1$
        contrib2.put("emailAddress", "contrib2@b.com"); //$NON-NLS-1$ //$NON-NLS-2$

        JSONArray array = new JSONArray(2);
        array.add(contrib1);
        array.add(contrib2);
        
        IAdminRestService.ParmsPostMultipleContributors parms = new IAdminRestService.ParmsPostMultipleContributors();
        parms.jsonUserInfo = array.toString();
        
        String result = getService(IAdminRestService.class).postMultipleNewContributors(parms);
        // An empty string result is taken to mean both contributors were created.
        assertEquals("", result); //$NON-NLS-1$
    }
}
