package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.util.NLS;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.jar.JarInputStream;
import org.eclipse.core.runtime.FileLocator;

/**
 * Server tests of the license admin and license services for floating CALs, purchase counts,
 * leases and auto-assignment. Tests that change shared server state (assignments, purchase counts,
 * added licenses) undo it in finally blocks, because later tests start from the same server.
 */
public class LicenseServiceTests extends AbstractLicenseTest {
    public void testAddLicenses2_AddFloatingCALServerMismatch() throws IOException, TeamRepositoryException {
        URL floatingDeveloperURL = getClass().getResource("floating-better-developer.jar");
        // addLicenses2 takes file system paths, so the classpath resource is turned into a file
        // URL first and its getFile() path is passed on.
        URL floatingDeveloperFileURL = FileLocator.toFileURL(floatingDeveloperURL);

        // add floating CALs for another server
        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] {
                floatingDeveloperFileURL.getFile(),
        }, false, null);
        assertNotNull("Returned info", info);

        // Make sure only the correct floating CALs show up here
        IContributorLicenseType developerType = findFloatingType("com.ibm.team.repository.test.developer.floating.better", info);
        assertNotNull(developerType);
        assertEquals("floating developer name", "Floating Developer", developerType.getName());
        // trial should not be started for floating
        assertFalse("unactivated trial", developerType.hasUnactivatedTrial());
    }
    
    /**
     * The listed jars are installed before the test runs; the test itself only looks up the
     * floating types they bring in.
     */
    @InstallLicenses({"floating-good-developer.jar", "floating-better-developer.jar"})
    public void testAddLicenses2_AddTwoFloatingCALs() throws TeamRepositoryException {
        
        IContributorLicenseType developerType = findFloatingType("com.ibm.team.repository.test.developer.floating.good");
        assertNotNull(developerType);
        assertNull("developer 1 disabled", developerType.getDisabledReason());
        
        developerType = findFloatingType("com.ibm.team.repository.test.developer.floating.better");
        assertNotNull(developerType);
        assertNull("developer 2 disabled", developerType.getDisabledReason());
        // trial should not be started for floating
        assertFalse("unactivated trial", developerType.hasUnactivatedTrial());
    }
    
    
    public void testAddLicenses2_CheckOperation() throws IOException, TeamRepositoryException {
        URL betterPolicyURL = getClass().getResource("better-policy.jar");
        URL betterPolicyFileURL = FileLocator.toFileURL(betterPolicyURL);
        
        String testOperation = "server-better-operation";

        // The third argument lists operation ids to check against the licenses after they are
        // added; its results come back in getOperationCheckResults in the same info object.
        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] {
                betterPolicyFileURL.getFile(),
        }, false, new String[] {
                testOperation,
        });
        assertNotNull("Returned info", info);
        
        // Make sure the operation status is as expected
        List<LicenseOperationCheckDTO> results = info.getOperationCheckResults();
        assertNotNull("operation results", results);
        // Exactly one result is expected because exactly one operation id was passed in.
        assertEquals("results size", 1, results.size());
        assertEquals("result operation", testOperation, results.get(0).getOperationId());
        assertEquals("result allowed", true, results.get(0).isAllowed());
    }

    @InstallLicenses("floating-good-developer.jar")
    public void testSetPurchasedLicensesFloating() throws TeamRepositoryException {
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating.good";
    	
        IContributorLicenseType type = findFloatingType(floatingLicenseId);
        // The jar provides one floating license, so both the type total and its single key total
        // start at 1.
        assertEquals("Starting total", 1, type.getTotal());
        assertEquals("Starting key total", 1, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        
        // Setting the purchase count to 1 adds to the installed count rather than replacing it: 1
        // installed plus 1 purchased gives the total of 2 checked below.
        licenseAdminService.setLicensePurchaseCount(floatingLicenseId, 1);
        
        try {
            type = findFloatingType(floatingLicenseId);
            assertEquals("After purchase total", 2, type.getTotal());
            // The key total follows the type total, which holds only while the type has this one
            // key.
            assertEquals("After purchase key total", 2, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        } finally {
            // go back to 0 for further tests
            licenseAdminService.setLicensePurchaseCount(floatingLicenseId, 0);
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssertFloatingLicense() throws TeamRepositoryException {
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
    	final String operation = "floating-good-operation";
    	
        // Floating types are registered asynchronously after install; asserting a license before
        // this returns could fail for reasons unrelated to the test.
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        // A floating license is only handed out to contributors assigned to it, so the assignment
        // comes before assertLicense and is always undone afterwards.
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }

    @TestRunMode(mode = TestMode.JTS)
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssertFloatingLicense_MigrationSuccess() throws TeamRepositoryException {
        final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
        final String operation = "floating-good-operation";
        
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        // The license is asserted while an online migration is in progress; the migration is
        // finished in the finally block, before the unassign, so it never stays open after the
        // test.
        String applicationId = startOnlineMigration();
        try {
            licenseService.assertLicense(operation);
        } finally {
            finishOnlineMigration(applicationId);
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer-defect128790.jar")
    public void testAssertFloatingLicense_defect128790() throws IOException, TeamRepositoryException {
        final String licenseJar = "floating-good-developer-defect128790.jar";
        final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
        final String operation = "floating-good-operation";
        // This jar is built so that JarInputStream finds no manifest; the first block proves that,
        // and the rest shows the floating license still works from such a jar.
        String localKey = getLocalFileName(licenseJar);
        // Both streams are closed in nested finally blocks so the local file is released even when
        // the manifest assertion fails.
        FileInputStream input = new FileInputStream(localKey);
        try {
            JarInputStream jarInput = new JarInputStream(input);
            try {
                assertNull("The JarInputStream should not be able to find the manifest.", jarInput.getManifest());
            } finally {
                jarInput.close();
            }
        } finally {
            input.close();
        }
        
        // now run the normal floating license check to make sure it goes through
        
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-none-left.jar")
    public void testAssertFloatingLicenseNoneLeft() throws TeamRepositoryException {
        final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
        final String operation = "floating-good-operation";
        
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        // The jar has no floating licenses left, so assertLicense must throw
        // LicenseNotGrantedException; returning normally reaches fail().
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
            fail("No floating licenses should be available");
        } catch (LicenseNotGrantedException e) {
            // expected
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("better-developer-floating_unlimited_trial.jar")
    public void testAssertFloatingLicenseUnlimitedTrial() throws TeamRepositoryException {
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.better.float.unlimited.trial";
    	final String operation = "floating-good-operation";
    	
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }
    

    /**
     * A server policy of unlimited users must still let floating CALs that are not tied to the
     * server be handed out.
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({ "better-policy-unlimited.jar", "floating-better-developer.jar" })
    public void testAssertFloatingLicenseOnUnlimtedServer() throws TeamRepositoryException {
        // change to unlimited, which should still allow non-server floating CALs to be distributed
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
    	final String operation = "floating-better-operation";
    	
    	// make sure its actually registered
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer-externalized.jar")
    public void testListFloatingCALWithExternalizedStrings() throws TeamRepositoryException {
        // Make sure externalized CAL names are properly expanded
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
    	
        // waitForFloatingLicense returns the registered type, so the externalized variant name can
        // be checked on it directly.
        IContributorLicenseType cal = waitForFloatingLicense(floatingLicenseId);
        
        assertEquals("Variant", "Externalized variant", cal.getVariantName());
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-uncounted.jar")
    public void testGetUsedLicenseInfoAfterExpirationWithUncountedFloating() throws TeamRepositoryException, InterruptedException {
        // This key is uncounted and its lease is short; the 5500 ms sleep below relies on the
        // lease running out in under that time.
        final String assignableKeyId = "com.ibm.team.repository.test.developer.floating-uncounted";
        final String operation = "floating-good-operation";
        
        waitForFloatingLicense(assignableKeyId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, assignableKeyId);
        try {
            licenseService.assertLicense(operation);
            
            // ensure they are active leases before it expires
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());
            
            // wait for the lease to expire
            Thread.sleep(5500);
            
            // ensure they are not active leases after it expires
            usedLicenses = licenseAdminService.getUsedLicenseInfo();
            activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 0, activeLeases.size());
        } finally {
            licenseAdminService.unassignLicense(contributor, assignableKeyId);
        }
        // Reads the used-license info once more after the unassign; the value is not checked.
        licenseAdminService.getUsedLicenseInfo();
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssertFloatingBlockedByLicenseCount() throws TeamRepositoryException {
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
    	final String operation = "floating-good-operation";
    	
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            // The first contributor takes the only floating license, so the second contributor's
            // request must fail.
            licenseService.assertLicense(operation);
            
            // now assign a second contributor to the same
            IContributorService contributorService = getService(IContributorService.class);
            IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
            licenseAdminService.assignLicense(contrib1, floatingLicenseId);
            try {
                licenseService.assertLicenseForContributor(operation, contrib1);
                fail("The second license should not have been granted");
            } catch (LicenseNotGrantedException e) {
                // The failure must come from the count limit, which is what the CRJAZ1286 message
                // id in the exception text shows, not from some other refusal.
                AssertExceptionUtil.assertExceptionMessageContains(e, "CRJAZ1286");
            } finally {
                // The second contributor is unassigned in its own finally block so the first one's
                // cleanup still runs if this part fails.
                licenseAdminService.unassignLicense(contrib1, floatingLicenseId);
            }
            
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testTerminateFloatingLicense() throws TeamRepositoryException {
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
    	final String operation = "floating-good-operation";
        
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
            
            // ensure there is now a lease
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());
            
            // terminate the lease
            licenseAdminService.terminateLease(activeLeases.get(0).getId());
            
            // ensure it is gone
            usedLicenses = licenseAdminService.getUsedLicenseInfo();
            activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 0, activeLeases.size());
            
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }
    

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssignMoreFloatingThanIncludedPermanent() throws TeamRepositoryException {
        // verify its a permanent license
        assertNull(licenseAdminService.getServerLicenseType().getExpirationTime());
        
        final String licenseId = "com.ibm.team.repository.test.developer.floating";
        // The same checks run against a trial server below, so the shared steps sit in
        // assertAssignMoreFloatingThanIncluded.
        assertAssignMoreFloatingThanIncluded(licenseId);
    }

    /**
     * Verify that you can assign more CALs than are included when the version is not permanent but still in trial
     * @throws TeamRepositoryException 
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"better-policy.jar", "floating-better-developer.jar"})
    public void testAssignMoreFloatingThanIncludedTrial() throws TeamRepositoryException {
        // verify the server is in trial, which is what we are testing here
        assertNotNull(licenseAdminService.getServerLicenseType().getExpirationTime());
        
        // this should not cause an issue becauise the trail should not start for a floater
        final String licenseId = "com.ibm.team.repository.test.developer.floating";
        // Floating CALs do not start the trial, so going over the included count must not cause
        // trouble on a trial server either.
        assertAssignMoreFloatingThanIncluded(licenseId);
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"floating-good-none-left.jar", "floating-default-cal.jar"})
    public void testBusyFloatingFallsBackToDefault() throws TeamRepositoryException {
        final String licenseId = "com.ibm.team.repository.test.developer.floating";
        
        // The floating pool for the operation is empty, so the first assertion must fail; the
        // second must succeed through the default CAL from floating-default-cal.jar.
        waitForFloatingLicense(licenseId);
        
        IContributorHandle user1 = getContributor("TestJazzUser1");
        final String goodDeveloperId = "com.ibm.team.repository.test.developer";
        // TestJazzUser1 is given the plain developer license here; it is removed last in the
        // finally block, after the floating one.
        licenseAdminService.assignLicense(user1, goodDeveloperId);

        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, licenseId);
        try {
            // the good-developer-test should have no floats left here
            try {
                licenseService.assertLicense("good-developer-test");
                fail("The license should have failed becasue none are available");
            } catch (LicenseNotGrantedException e) {
                // expected because there are no floating licenses to the operation
            }
            
            // verify that using the default CAL works
            try {
                licenseService.assertLicense("default-test");
            } catch (LicenseNotGrantedException e) {
                // Rethrowing makes clear that a refusal here fails the test and is not expected.
                throw e;
            }
        } finally {
            licenseAdminService.unassignLicense(contributor, licenseId);
            licenseAdminService.unassignLicense(user1, goodDeveloperId);
        }
    }

    
    /**
     * Shared by the permanent and trial tests. It needs the floating type to report -1, which
     * means unlimited, for max, total and free; assigning a second contributor must then succeed.
     */
    private void assertAssignMoreFloatingThanIncluded(String licenseId) throws TeamRepositoryException {
        waitForFloatingLicense(licenseId);
        IContributorLicenseType type = findType(licenseId);
        assertNotNull(type);
        // -1 stands for unlimited
        assertEquals("Unlimited max", -1, type.getMax());
        assertEquals("Unlimited total", -1, type.getTotal());
        assertEquals("Unlimited free", -1, type.getFree());
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, licenseId);
        // floating CALs have unlimited purchased, so we should always be able to assign another one
        try {
            IContributorService contribSvc = getService(IContributorService.class);
            IContributorHandle contrib2 = contribSvc.fetchContributorByUserId("TestJazzUser1");
            
            licenseAdminService.assignLicense(contrib2, licenseId);
            // The second contributor is unassigned at once, so only the first assignment is left
            // for the finally block to undo.
            licenseAdminService.unassignLicense(contrib2, licenseId);
            
        } finally {
            licenseAdminService.unassignLicense(contributor, licenseId);
        }
    }
    

    @Secure(userid = "TestJazzAdmin1")
    public void testSetPurchaseCountFixesDeactivated() throws IOException, TeamRepositoryException {
        // first set the developer license purchase count to 0
        licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 0);
        
        // add the trial license
        byte[] licenseBytes = getLicenseBytes("good-policy-trial.jar");
        licenseAdminService.addLicense(licenseBytes);
        
        try {
            IContributorService contributorService = getService(IContributorService.class);
            IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
            licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
            try {
                IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
                licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.developer");
                try {
                    // verify it is good
                    licenseService.assertLicense("good-developer-operation");
                    
                    // replace with the first license which will cause it to be disabled because there are 2 users assigned
                    licenseBytes = getLicenseBytes("good-policy.jar");
                    // Adding the non-trial policy over the trial leaves two users assigned to
                    // fewer seats than that, which disables the developer type.
                    licenseAdminService.addLicense(licenseBytes);
                    
                    IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
                    assertNotNull("developer should be disabled", developerType.getDisabledReason());
                    
                    // we cannot allow any users
                    try {
                        licenseService.assertLicense("good-developer-operation");
                        fail("The operation should not be allowed");
                    } catch (LicenseNotGrantedException e) {
                        // expected
                    }
                    
                    // fix it with a purchase count
                    licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
                    
                    developerType = findType("com.ibm.team.repository.test.developer");
                    assertNull("developer should not be disabled", developerType.getDisabledReason());
                    
                    // we can allow a user
                    licenseService.assertLicense("good-developer-operation");
                    
                } finally {
                    licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
                }
            } finally {
                licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
            }
        } finally {
            // reset the license purchase count and remove the added license for other tests
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 0);
            // licenseBytes holds good-policy.jar by now if the test got that far, otherwise the
            // trial jar, so the license removed here depends on how far the test ran.
            licenseAdminService.removeLicense(licenseBytes);
        }
    }
    
    /**
     * Linear search by id over all license types. An unknown id throws IllegalArgumentException
     * instead of returning 0, so a typo cannot pass as zero used.
     */
    private int getUsedLicenses(String licenseId) throws TeamRepositoryException {
        for (IContributorLicenseType type : licenseAdminService.getLicenseTypes()) {
            if (type.getId().equals(licenseId)) {
                return type.getUsed();
            }
        }
        throw new IllegalArgumentException(NLS.bind("The license type ''{0}'' was not known", licenseId));
    }
    
    @InstallLicenses("good-contributor.jar")
    public void testIsValidLicense() throws TeamRepositoryException {
        final String developerLicenseId = "com.ibm.team.repository.test.developer";
        final String contributorLicenseId = "com.ibm.team.repository.test.contributor";
        final String invalidLicenseId = "tests";
        
        assertTrue(licenseAdminService.isValidLicense(developerLicenseId));
        assertTrue(licenseAdminService.isValidLicense(contributorLicenseId));
        assertFalse(licenseAdminService.isValidLicense(invalidLicenseId));
    }
    
    @InstallLicenses({"floating-good-developer.jar", "floating-good-developer-v2.jar"})
    public void testLicenseVersion() throws TeamRepositoryException {
        IContributorLicenseType types[] = licenseAdminService.getFloatingLicenseTypes();
       
        // Both jars give floating types, and they must be told apart by version, so exactly two
        // are expected, each with a different non-null version.
        assertTrue("Expected only 2 floating licenses", types.length==2);
        
        String version1 = types[0].getVersion();
        assertNotNull(version1);
        
        String version2 = types[1].getVersion();
        assertNotNull(version2);
        
        assertNotEquals(version1, version2);
    }

    @InstallLicenses("better-developer.jar")
    public void testAutoAssignLicense() throws TeamRepositoryException {
        // A user
        IContributorHandle contrib1 = getContributor("TestJazzUser1");
        try {
            
            licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib1, true);
            
            // Asserting the better operation for a contributor who holds the plain developer
            // license moves them to the better license: afterwards the better one is assigned and
            // the plain one is not.
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", contrib1);
            
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contrib1, true);
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib1, false);
            
            
        } finally {
            // Both ids are unassigned because the test can fail before or after the move, leaving
            // either assignment in place.
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer.better");
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
        }
    }

}
