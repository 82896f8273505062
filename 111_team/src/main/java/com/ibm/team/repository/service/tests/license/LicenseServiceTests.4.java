package com.ibm.team.repository.service.tests.license;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.util.NLS;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.eclipse.core.runtime.FileLocator;

public class LicenseServiceTests extends AbstractLicenseTest {
    
    @TestRunMode(mode=TestMode.JTS)
    public void testPreview3SecTrialServerLicense() throws TeamRepositoryException, IOException {
        Calendar calendar = Calendar.getInstance();
        // The expected expiry is bracketed by two "now + 3 seconds" readings, one taken before
        // addLicenses and one after. That lets the test pass however long the call takes, as long
        // as the server starts the 3-second trial during the call.
        calendar.add(Calendar.SECOND, 3);
        Date earliestTrialEnd = calendar.getTime();
        String keyFileName = getLocalFileName("3sec-trial.jar");
        // Passing false only previews the key: the info describes the result without installing
        // it, so this test has nothing to remove afterwards.
        ILicensesInfo licensesInfo = licenseAdminService.addLicenses(new String[] { keyFileName }, false);
        // Server trial is valid
        calendar = Calendar.getInstance();
        // This second reading is taken only after addLicenses returns, so it is the latest moment
        // the trial could end if the server began it during the call.
        calendar.add(Calendar.SECOND, 3);
        Date latestTrialEnd = calendar.getTime();

        IServerLicenseType serverLicenseType = licensesInfo.getServerLicense();
        Date expirationTime = serverLicenseType.getExpirationTime();
        assertNull("Server should not be disabled", serverLicenseType.getDisabledReason());
        assertNotNull(expirationTime);
        // The expiration must not fall before the earliest bound, which was taken before the
        // license was added.
        assertTrue(NLS.bind("Expiration time too early: The expiration time was {0} but should have been less than or equal to {1}",
            Long.valueOf(expirationTime.getTime()), new Object[] {Long.valueOf(earliestTrialEnd.getTime()) }),
            expirationTime.compareTo(earliestTrialEnd) >= 0);
        // The expiration must not fall after the latest bound, which was taken after the license
        // was added.
        assertTrue(NLS.bind("Expiration time too late: The expiration time was {0} but should have been greater than or equal to {1}",
                Long.valueOf(expirationTime.getTime()), new Object[] {Long.valueOf(latestTrialEnd.getTime()) }),
                expirationTime.compareTo(latestTrialEnd) <= 0);
    }

    public void testSetPurchasedLicenses() throws TeamRepositoryException {
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer");
        assertEquals("Starting total", 1, type.getTotal());
        assertEquals("starting key total", 1, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        // A purchase count of 1 is added to the key's built-in total, so 1 becomes 2 for both the
        // type and its only key.
        licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
        try {
            type = findType("com.ibm.team.repository.test.developer");
            assertEquals("After purchase total", 2, type.getTotal());
            assertEquals("after purchase key total", 2, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        } finally {
            // Reset to 0 in finally so later tests see the starting total of 1 again, even when an
            // assertion above fails.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 0);
        }
    }

    @InstallLicenses("best-developer-purchase1.jar")
    public void testSetPurchasedLicensesLocked() throws TeamRepositoryException {
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer.best");
        assertEquals("Starting total", 1, type.getTotal());
        assertEquals("num keys", 1, type.getKeys().size());
        // Because this key's purchase count is locked, the setLicensePurchaseCount call below is
        // expected to throw IllegalArgumentException rather than change the total.
        assertEquals("purchase count locked", true, ((IContributorLicenseType) type.getKeys().get(0)).isPurchaseCountLocked());
        try {
            // The id passed here is the key's id (ending in ".purchase1"), not the type id looked
            // up above.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.best.purchase1", 1);
            fail("The purchase count should not be settable for that keys");
        } catch (IllegalArgumentException e) {
            // we wanted to get an error
        }
    }
    
    @InstallLicenses("expiring-contributor.jar")
    public void testCALTotalForTrialingCAL() throws Exception {
        IContributorLicenseType type = findType("com.ibm.team.repository.test.contributor");
        assertNotNull("The CAL should have an expiration date", type.getExpirationTime());
        assertEquals("Starting total", 2, type.getTotal());
    }

    public void testAddLicenses_OnlyServer() throws IOException, TeamRepositoryException {
        String betterFile = getLocalFileName("better-policy.jar");
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { betterFile }, false);
        assertNotNull("Returned info", info);
        IServerLicenseType serverLicense = info.getServerLicense();
        assertNotNull("Returned server license", serverLicense);
        assertEquals("server license id", "com.ibm.team.repository.test.jazz.better", serverLicense.getId());
        assertNotNull("Server evaluation date", serverLicense.getExpirationTime());
        assertNull("Server disabled", serverLicense.getDisabledReason());

        List<IContributorLicenseType> calTypes = info.getTypes();
        assertEquals("num of cal types", 1, calTypes.size());
        IContributorLicenseType calType = calTypes.get(0);
        assertEquals("cal type", "com.ibm.team.repository.test.developer", calType.getId());
        assertNotNull("cal type disabled", calType.getDisabledReason());
    }

    public void testAddLicenses_ServerMissingBundle() throws IOException, TeamRepositoryException {
        String missingBundlePolicy = getLocalFileName("good-policy-requires-missing-bundle.jar");
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { missingBundlePolicy }, false);
        assertNotNull("Returned info", info);
        IServerLicenseType serverLicense = info.getServerLicense();
        assertNotNull("Returned server license", serverLicense);
        assertNotNull("Server disabled reason", serverLicense.getDisabledReason());
    }

    public void testAddLicenses_CALMissingBundle() throws IOException, TeamRepositoryException {
        String missingBundlePolicy = getLocalFileName("good-contributor-requires-missing-bundle.jar");
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { missingBundlePolicy }, false);
        assertNotNull("Returned info", info);
        IContributorLicenseType calType = findType("com.ibm.team.repository.test.contributor", info);
        assertNotNull("cal type disabled", calType.getDisabledReason());
    }

    public void testAddLicenses_ServerAndCal() throws IOException, TeamRepositoryException {
        URL betterServerURL = getClass().getResource("better-policy.jar");
        // getResource may return a bundle-internal URL. toFileURL turns it into a file URL, so
        // getFile() yields a path that addLicenses can read.
        URL betterServerFileURL = FileLocator.toFileURL(betterServerURL);
        URL betterDeveloperURL = getClass().getResource("better-developer-unlocked.jar");
        URL betterDeveloperFileURL = FileLocator.toFileURL(betterDeveloperURL);
        
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { betterServerFileURL.getFile(), betterDeveloperFileURL.getFile() }, false);
        assertNotNull("Returned info", info);
        IServerLicenseType serverLicense = info.getServerLicense();
        assertNotNull("Returned server license", serverLicense);
        assertEquals("server license id", "com.ibm.team.repository.test.jazz.better", serverLicense.getId());

        List<IContributorLicenseType> calTypes = info.getTypes();
        assertEquals("num of cal types", 1, calTypes.size());
        IContributorLicenseType calType = calTypes.get(0);
        assertEquals("cal type", "com.ibm.team.repository.test.developer", calType.getId());
        assertNull("cal type disabled", calType.getDisabledReason());
    }

    @InstallLicenses("better-policy.jar")
    public void testAddLicenses_AddCalToEvalServer() throws IOException, TeamRepositoryException {
        URL betterDeveloperURL = getClass().getResource("better-developer-unlocked.jar");
        URL betterDeveloperFileURL = FileLocator.toFileURL(betterDeveloperURL);

        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { betterDeveloperFileURL.getFile() }, false);
        assertNotNull("Returned info", info);
        IServerLicenseType serverLicense = info.getServerLicense();
        assertNotNull("Returned server license", serverLicense);
        assertNotNull("server eval state", serverLicense.getExpirationTime());
    }
    
    public void testAddLicensesApply() throws IOException, TeamRepositoryException {
        URL betterServerURL = getClass().getResource("better-policy.jar");
        URL betterServerFileURL = FileLocator.toFileURL(betterServerURL);
        URL betterDeveloperURL = getClass().getResource("better-developer-unlocked.jar");
        URL betterDeveloperFileURL = FileLocator.toFileURL(betterDeveloperURL);
        
        // Passing true applies the keys to the server, unlike the preview calls elsewhere. The
        // finally block must therefore remove both keys, or later tests start with them installed.
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { betterServerFileURL.getFile(), betterDeveloperFileURL.getFile() }, true);
        try {
            assertNotNull("Returned info", info);
            IServerLicenseType serverLicense = info.getServerLicense();
            assertNotNull("Returned server license", serverLicense);
            assertEquals("server license id", "com.ibm.team.repository.test.jazz.better", serverLicense.getId());
    
            List<IContributorLicenseType> calTypes = info.getTypes();
            assertEquals("num of cal types", 1, calTypes.size());
            IContributorLicenseType calType = calTypes.get(0);
            assertEquals("cal type", "com.ibm.team.repository.test.developer", calType.getId());
            assertNull("cal type disabled", calType.getDisabledReason());
            
            // This reads the installed state back from the service, to check that applying really
            // changed it and not just the returned info.
            IServerLicenseType appliedServerLicenseType = licenseAdminService.getServerLicenseType();
            assertEquals("applied server license id", "com.ibm.team.repository.test.jazz.better", appliedServerLicenseType.getId());
    
            IContributorLicenseType[] appliedTypes = licenseAdminService.getLicenseTypes();
            assertEquals("num of applied cal types", 1, appliedTypes.length);
            calType = appliedTypes[0];
            assertEquals("applied cal type", "com.ibm.team.repository.test.developer", calType.getId());
            assertNull("applied cal type disabled", calType.getDisabledReason());
        } finally {
            // removeLicense takes the key bytes, not a file name, so the same jar is read again
            // here.
            licenseAdminService.removeLicense(getLicenseBytes("better-policy.jar"));
            licenseAdminService.removeLicense(getLicenseBytes("better-developer-unlocked.jar"));
        }
    }

    @InstallLicenses("better-policy.jar")
    public void testTooManyAssignmentsDisabledCAL() throws IOException, TeamRepositoryException {
        IContributorService contributorService = getService(IContributorService.class);
        IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
        IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
        IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
        // Three contributors hold the developer CAL before the good policy is added. The count is
        // checked both before and after the policy change.
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.developer");
        try {
            IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
            assertEquals("Used contributors 2", 3, serverLicenseType.getUsedContributors());
    
            byte[] goodBytes =  getLicenseBytes("good-policy.jar");
            // With good-policy installed and three developers assigned, the developer CAL is
            // expected to become disabled. It is expected to re-enable once usage drops to 1.
            licenseAdminService.addLicense(goodBytes);
            try {
                serverLicenseType = licenseAdminService.getServerLicenseType();
                assertEquals("Used contributors", 3, serverLicenseType.getUsedContributors());
    
                IContributorLicenseType developerCAL = findType("com.ibm.team.repository.test.developer");
                assertEquals("developer used", 3, developerCAL.getUsed());
                assertNotNull("developer should be disabled", developerCAL.getDisabledReason());
                
                // unassign and see it enabled again
                licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
                licenseAdminService.unassignLicense(contrib3, "com.ibm.team.repository.test.developer");
                developerCAL = findType("com.ibm.team.repository.test.developer");
                assertEquals("developer used", 1, developerCAL.getUsed());
                assertNull("developer should be enabled", developerCAL.getDisabledReason());
            } finally {
                // Remove the good policy before the outer finally unassigns the users, so the
                // server returns to the installed better-policy state.
                licenseAdminService.removeLicense(goodBytes);
            }
        } finally {
            // All three users are unassigned here even if contrib2 and contrib3 were already
            // unassigned in the inner block. This keeps cleanup correct when an assertion fails
            // before that point.
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
            licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
            licenseAdminService.unassignLicense(contrib3, "com.ibm.team.repository.test.developer");
        }
    }
    
    @InstallLicenses({"better-policy.jar", "better-developer-unlocked.jar"})
    public void testAddLicenses_TooManyAssignmentsDisabledCAL() throws IOException, TeamRepositoryException {
        IContributorService contributorService = getService(IContributorService.class);
        IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
        IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
        IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.developer");
        try {
            IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
            assertEquals("Used contributors", 3, serverLicenseType.getUsedContributors());
            
            String betterFile = getLocalFileName("good-policy.jar");
            // This is a preview (false), so the disabled state is read from the returned info, and
            // nothing needs to be removed afterwards.
            ILicensesInfo info = licenseAdminService.addLicenses(new String[] { betterFile }, false);
            
            serverLicenseType = info.getServerLicense();
            assertEquals("Used contributors", 3, serverLicenseType.getUsedContributors());
            // The lookup uses the overload that searches the returned info, not the installed
            // types, because the preview did not change the server.
            IContributorLicenseType developerCAL = findType("com.ibm.team.repository.test.developer", info);
            assertEquals("developer used", 3, developerCAL.getUsed());
            assertNotNull("developer should be disabled", developerCAL.getDisabledReason());
        } finally {
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
            licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
            licenseAdminService.unassignLicense(contrib3, "com.ibm.team.repository.test.developer");
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("better-policy.jar")
    public void testUpgradeDisablesCal() throws TeamRepositoryException, IOException {
        String developerLicenseId = "com.ibm.team.repository.test.developer";
        IContributorLicenseType developerType = findType(developerLicenseId);

        assertNotNull("Test developer type", developerType);
        // Under better-policy alone, the developer CAL starts out disabled.
        assertNotNull("Test developer disabled reason", developerType.getDisabledReason());
        // The authenticated user (TestJazzAdmin1 via @Secure) must hold the CAL for the
        // assertLicense checks to reflect the CAL's enabled state.
        licenseAdminService.assignLicense(getAuthenticatedContributorHandle(), developerLicenseId);
        try {
            // Make sure that we don't have the good calls
            try {
                // This service op needs the good license which we don't have
                licenseService.assertLicense("good-developer-operation");
                fail("The operation should have failed");
            } catch (LicenseNotGrantedException e) {
                // Yeah we wanted to have a failure.
            }

            byte[] licenseBytes = getLicenseBytes("better-developer-unlocked.jar");
            try {
                // Adding the unlocked developer key enables the category, which grants both the
                // good and the better operations.
                licenseAdminService.addLicense(licenseBytes);
                // category should be enabled
                developerType = findType(developerLicenseId);
                assertNotNull("Test developer type 2", developerType);
                assertNull("Test developer disabled reason 2", developerType.getDisabledReason());
                // Make sure we do have the good license
                licenseService.assertLicense("good-developer-operation");
                licenseService.assertLicense("better-developer-operation");
            } finally {
                // The developer key is removed before the user is unassigned in the outer finally.
                licenseAdminService.removeLicense(licenseBytes);
            }
        } finally {
            licenseAdminService.unassignLicense(getAuthenticatedContributorHandle(), developerLicenseId);
        }
    }

    @InstallLicenses("unlimited-contributor.jar")
    public void testUnlimitedNotBoundByMax() throws TeamRepositoryException {
        IContributorLicenseType unlimitedCAL = findType("com.ibm.team.repository.test.unlimited.contributor");
        // -1 is how an unlimited CAL reports free, total and max, instead of an actual count.
        assertEquals("free", -1, unlimitedCAL.getFree());
        assertEquals("total", -1, unlimitedCAL.getTotal());
        assertEquals("max", -1, unlimitedCAL.getMax());
    }
    
    @InstallLicenses("unlimited-contributor.jar")
    public void testAssignUnlimitedDoesNotEffectUserCount() throws TeamRepositoryException {
        IServerLicenseType serverLicense = licenseAdminService.getServerLicenseType();
        // Starts at 0 with only the unlimited CAL installed and no assignments.
        assertEquals("used licenses", 0, serverLicense.getUsedContributors());

        IContributorService contributorService = getService(IContributorService.class);
        IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.unlimited.contributor");
        try {
            serverLicense = licenseAdminService.getServerLicenseType();
            // Assigning an unlimited CAL must leave the server's used-contributor count at 0, so
            // these users do not count against the server license.
            assertEquals("used licenses after unlimited assignment", 0, serverLicense.getUsedContributors());
        } finally {
            // Unassign in finally so later tests again see 0 used contributors.
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.unlimited.contributor");
        }
    }

    @InstallLicenses("functional-cal.jar")
    public void testFunctionalCAL() throws TeamRepositoryException {
        IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
        IContributorLicenseType functionalType = findType("com.ibm.team.repository.test.functional");

        assertEquals("developer is functional", false, developerType.isFunctional());
        assertEquals("is functional", true, functionalType.isFunctional());
    }

    @InstallLicenses("floating-good-developer.jar")
    public void testAddFloatingCAL() throws TeamRepositoryException {
        // Floating CALs are looked up with findFloatingType, since the plain findType lookup is
        // not used for them.
        IContributorLicenseType developerType = findFloatingType("com.ibm.team.repository.test.developer.floating.good");
        assertEquals("floating CAL", true, developerType.isFloating());
        assertEquals("floating developer name", "Floating Developer", developerType.getName());
    }

    public void testAddLicenses2_AddFloatingCAL() throws IOException, TeamRepositoryException {
        URL floatingDeveloperURL = getClass().getResource("floating-good-developer.jar");
        URL floatingDeveloperFileURL = FileLocator.toFileURL(floatingDeveloperURL);

        // addLicenses2 returns ILicensesInfo2, which can report hasUnactivatedTrial. The third
        // argument is left null here.
        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] { floatingDeveloperFileURL.getFile() }, false, null);
        assertNotNull("Returned info", info);

        IContributorLicenseType developerType = findFloatingType("com.ibm.team.repository.test.developer.floating.good", info);
        assertNotNull(developerType);
        assertEquals("floating CAL", true, developerType.isFloating());
        assertEquals("floating developer name", "Floating Developer", developerType.getName());
        assertFalse("unactivated trial", developerType.hasUnactivatedTrial());
    }

    public void testAddLicenses2_AddExpiringCAL() throws IOException, TeamRepositoryException {
        URL expiringContributorURL = getClass().getResource("expiring-contributor.jar");
        URL expiringContributorFileURL = FileLocator.toFileURL(expiringContributorURL);

        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] { expiringContributorFileURL.getFile() }, false, null);
        assertNotNull("Returned info", info);

        IContributorLicenseType contributorType = findType("com.ibm.team.repository.test.contributor", info);
        assertNotNull(contributorType);
        // The deprecated Date constructor counts years from 1900 and months from 0, so (150, 9,
        // 10) is local midnight on the tenth day of the tenth month, 150 years after 1900. That
        // date lies in the future, which is why this key is not disabled.
        assertEquals("expiration date", new Date(150, 9, 10), contributorType.getExpirationTime());
        assertNull("disabledReason", contributorType.getDisabledReason());
        assertFalse("unactivated trial", contributorType.hasUnactivatedTrial());
    }

    public void testAddLicenses2_AddExpiredCAL() throws IOException, TeamRepositoryException {
        URL expiredContributorURL = getClass().getResource("expired-contributor.jar");
        URL expiredContributorFileURL = FileLocator.toFileURL(expiredContributorURL);

        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] { expiredContributorFileURL.getFile() }, false, null);
        assertNotNull("Returned info", info);

        IContributorLicenseType contributorType = findType("com.ibm.team.repository.test.contributor", info);
        assertNotNull(contributorType);
        // Same encoding: year 1900 + 90 and the tenth month. This date lies in the past, so this
        // key is expected to carry a disabled reason.
        assertEquals("expiration date", new Date(90, 9, 10), contributorType.getExpirationTime());
        assertNotNull("disabledReason", contributorType.getDisabledReason());
        assertFalse("unactivated trial", contributorType.hasUnactivatedTrial());
    }
}
