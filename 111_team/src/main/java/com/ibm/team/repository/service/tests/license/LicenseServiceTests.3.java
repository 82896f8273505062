package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LicenseServiceTests extends AbstractLicenseTest {
    
    /**
     * One way of taking a license away from a contributor, so runUnassignmentTest can check the
     * used count for each of them with the same steps.
     */
    private interface IUnassignAction {
        void unassign(String licenseId, IContributor contrib) throws TeamRepositoryException;
        String getName();
    }
    
    /**
     * Tests that unassigning a license from a contributor lowers the number of used licenses.
     */
    public void testAssignUnassignEffectsCount() throws TeamRepositoryException {
        runUnassignmentTest(new IUnassignAction() {

            @Override
            public void unassign(String licenseId, IContributor contrib)
                    throws TeamRepositoryException {
                licenseAdminService.unassignLicense(contrib, licenseId);
            }

            @Override
            public String getName() {
                return "unassign";
            }
            
        });
    }
    
    /**
     * Similar to the {@link #testAssignUnassignEffectsCount()} test but instead tests that
     * the act of deleting a contributor removes the license.
     */
    public void testDeleteContributorEffectsCount() throws TeamRepositoryException {
        runUnassignmentTest(new IUnassignAction() {
            @Override
            public void unassign(String licenseId, IContributor contrib)
                    throws TeamRepositoryException {
                
                IContributorService contribSvc = getService(IContributorService.class);
                
                contribSvc.deleteContributor(contrib);                
            }
            
            @Override
            public String getName() {
                return "delete";
            }
        });
    }

    /**
     * Similar to the {@link #testAssignUnassignEffectsCount()} test but instead tests that
     * the act of archiving a contributor removes the license.
     */
    public void testArchiveContributorEffectsCount() throws TeamRepositoryException {
        runUnassignmentTest(new IUnassignAction() {
            @Override
            public void unassign(String licenseId, IContributor contrib)
                    throws TeamRepositoryException {
                
                IContributorService contribSvc = getService(IContributorService.class);
                
                // The fetched contributor is not edited in place; changes are made on a working
                // copy and then saved.
                contrib = (IContributor) contrib.getWorkingCopy();
                contrib.setArchived(true);
                
                contribSvc.saveContributor(contrib);                
            }
            
            @Override
            public String getName() {
                return "archive";
            }
        });
    }
    
    /**
     * Implements the details of the {@link #testAssignUnassignEffectsCount()},
     * {@link #testDeleteContributorEffectsCount()}, and {@link #testArchiveContributorEffectsCount()} tests.
     */
    public void runUnassignmentTest(IUnassignAction unassignAction) throws TeamRepositoryException {
        // The same developer license id is assigned in the multiple-identity tests below.
        String licenseToUse = "com.ibm.team.repository.test.developer";
        
        int numUsed = getUsedLicenses(licenseToUse);
        
        IContributor contributor = getNewContrib();
        
        licenseAdminService.assignLicense(contributor, licenseToUse);
        
        int licensesLeft = getUsedLicenses(licenseToUse);
        // The assign must take exactly one seat of this license type; the count taken before
        // getNewContrib is the baseline.
        assertEquals("Licenes used after assign", (numUsed + 1), licensesLeft);
        
        // Each action (unassign, delete or archive) must release that one seat, bringing the count
        // back to the baseline.
        unassignAction.unassign(licenseToUse, contributor);
        
        licensesLeft = getUsedLicenses(licenseToUse);
        assertEquals(NLS.bind("Licenes ised after {0}", unassignAction.getName()), numUsed,
                licensesLeft);
    }
    
    /**
     * Assigns a license to a contributor record that has more than one identity,
     * then archives the contributor record.
     */
    public void testArchiveContributorRecordWithMultipleIdentitiesAndLicense() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();
        
        // The handle is built from the first identity's id, so the license is assigned through one
        // identity of a record that has two.
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity) record.getIdentities().get(0)).getId(), null);
        
        licenseAdminService.assignLicense(handle, "com.ibm.team.repository.test.developer");
        
        IContributorService contribSvc  = getService(IContributorService.class);
        
        record = (IContributorRecord) record.getWorkingCopy();
        record.setArchived(true);
        // Archiving a record whose identity holds a license must go through without throwing;
        // nothing else is asserted.
        contribSvc.updateContributorRecords(new IContributorRecord[] { record }, null);
    }
    
    /**
     * Similar to the {@link #testArchiveContributorRecordWithMultipleIdentitiesAndLicense()} test
     * but tests on archiving just one contributor who has two identities where just one of the
     * identities has a license assigned.
     */
    public void testArchiveContributorWithMultipleIdentitiesAndLicense() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity) record.getIdentities().get(0)).getId(), null);
        
        licenseAdminService.assignLicense(handle, "com.ibm.team.repository.test.developer");
        
        IContributorService contribSvc = getService(IContributorService.class);
        
        // Only one of the two identities is found and archived here, while the license sits on the
        // first identity.
        IContributorHandle contributorHandle = contribSvc.fetchContributorByUserId(((IContributorUserId) record.getUserIds().get(0)).getUserId());
        IContributor contributor = (IContributor) getRepoItemService().fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
        
        contributor = (IContributor) contributor.getWorkingCopy();
        contributor.setArchived(true);
        contribSvc.saveContributor(contributor);
    }
    
    /**
     * Tests the {@link ILicenseAdministrationService#getLicensedContributors(String)} method.
     */
    public void testGetLicensedContributors() throws TeamRepositoryException {
        IContributorLicenseType[] types = licenseAdminService.getLicenseTypes();
        
        String licenseToUse = null;
        
        for (IContributorLicenseType type: types) {
            // A total of -1 means the type has no seat limit; otherwise a type is usable only
            // while used is below total, so the assign below cannot be refused for lack of seats.
            if (type.getTotal() == -1 || type.getUsed() < type.getTotal()) {
                licenseToUse = type.getId();
                break;
            }
        }
        
        // Fails early with a clear message instead of passing null to assignLicense when every
        // installed type is full.
        assertNotNull("Could not find license to test with", licenseToUse);
        
        IContributor contributor = getNewContrib();
        
        licenseAdminService.assignLicense(contributor, licenseToUse);
        
        try {
            IContributorHandle[] licensedContributors = licenseAdminService.getLicensedContributors(licenseToUse);
            
            boolean contribFound = false;
            for (IContributorHandle contributorHandle: licensedContributors) {
                if (contributorHandle.getItemId().equals(contributor.getItemId())) {
                    contribFound = true;
                }
            }
            
            assertTrue("The contributor was not in the list of licensed contributors", contribFound);
        }
        finally {
            // Runs whether or not the lookup passes, so the new contributor does not keep a seat
            // that later count-based tests would see as used.
            licenseAdminService.unassignAllLicenses(contributor);
        }
    }
    
    @InstallLicenses("dont-assign-licenses-with-this.jar")
    public void testGetLicensedContributorsImmediatelyAfterInstall() throws TeamRepositoryException {
        IContributorHandle[] licensedContributors = licenseAdminService.getLicensedContributors("com.ibm.team.repository.test.dont-assign");
        // Installing a license jar must not assign any of its seats by itself, so none are held
        // right after install.
        assertEquals("assigned licenses", 0, licensedContributors.length);
    }
    
    /**
     * Tests adding a contributor access license.
     */
    public void testInstallCAL() throws TeamRepositoryException, IOException {
         String testContributorLicenseId = "com.ibm.team.repository.test.contributor";
         IContributorLicenseType type = findType(testContributorLicenseId);
         // The contributor license must not be present before this test installs it, otherwise the
         // later not-null check proves nothing.
         assertNull("CAL was installed but should not have been", type);
         
         
         byte[] contributorLicenseBytes = getLicenseBytes("good-contributor.jar");
         licenseAdminService.addLicense(contributorLicenseBytes);
         
         try {
             type = findType(testContributorLicenseId);
             assertNotNull("CAL was not installed but should have been", type);
         }
         finally {
             // The license is removed even when the check fails, so it does not stay installed for
             // other tests.
             licenseAdminService.removeLicense(contributorLicenseBytes);
         }
    }
    
    @InstallLicenses("1hour-expiring-contributor-manual_activation.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testInstallManualTrialActivationCAL() throws TeamRepositoryException {
         IContributorLicenseType type = findType("com.ibm.team.repository.test.contributor.1hr");
         assertNotNull("CAL was not installed but should have been", type);
         
         assertEquals("CAL is trial", true, type.isTrial());
         assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
         Timestamp trialTimestamp = type.getUnactivatedTrialExpirationTime();
         assertNotNull("Unactivated trial time should be non-null", trialTimestamp);
         
         long now = System.currentTimeMillis();
         long trial = trialTimestamp.getTime();
         long diffInMs = trial - now;
         // Rounds to whole minutes so the time spent between install and this check does not
         // matter; for example 3,590,000 ms left gives 59.83 minutes, which rounds to 60.
         long diffInMin = Math.round(((double)diffInMs / (double)(60 * 1000)));
         
         assertEquals("Time till expired trial (in min)", 60L, diffInMin);
    }
    
    @InstallLicenses({"better-policy-purchased.jar", "1hour-term-contributor-automatic_activation-floating.jar"})
    public void testInstallFloatingTermCAL() throws TeamRepositoryException {
        // Waits until the floating license is available before its types are looked up.
        waitForFloatingLicense("com.ibm.team.repository.test.contributor.1hr.floating.term");
        
        IContributorLicenseType type1 = findType("com.ibm.team.repository.test.contributor.1hr.floating.term");
        assertNotNull("CAL was not installed but should have been", type1);
        
        assertEquals("CAL is trial", false, type1.isTrial());
        assertNotNull("Should have expiration", type1.getExpirationTime());
        // For the floating term type, -1 for total and included count means no fixed seat limit;
        // the seat limits show up on the separate purchase type checked below.
        assertEquals("Correct total count", -1, type1.getTotal());
        assertEquals("Correct included count", -1, type1.getFree());
        
        type1 = findFloatingType("com.ibm.team.repository.test.contributor.1hr.floating.term.purchase");
        assertNotNull("CAL was not installed but should have been", type1);
        
        assertEquals("CAL is trial", false, type1.isTrial());
        assertNotNull("Should have expiration", type1.getExpirationTime());
        assertEquals("Correct total count", 3, type1.getTotal());
        assertEquals("Correct included count", 3, type1.getFree());
    }
    
    @InstallLicenses({"floating-good-developer-purchase1.jar", "floating-good-developer-purchase2.jar"})
    public void testInstallTwoFloatingPurchasedKeys() throws TeamRepositoryException {
        IContributorLicenseType floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        assertNotNull(floatingType);
        
        List<IContributorLicenseType> keys = floatingType.getKeys();
        assertEquals("key length", 2, keys.size());
        
        // Two purchased keys add up to a floating total of 3, and the getKeys size check above
        // confirms both keys are counted.
        assertEquals("floating total", 3, floatingType.getTotal());
        
        IContributorLicenseType type = waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        assertEquals("remote floating key length", 1, type.getKeys().size());
    }
    
    @InstallLicenses({"floating-good-developer-purchase1.jar", "floating-good-developer-purchase2.jar"})
    public void testAssertFloatingLicenseTwoKeysPurchased() throws TeamRepositoryException {
        IContributorLicenseType type = waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        
        IContributorHandle contrib = getAuthenticatedContributorHandle();

        licenseAdminService.assignLicense(contrib, type.getId());
        try {
            // Both purchased floating keys are installed and the authenticated contributor holds
            // the floating type, so this assertion is expected to be granted.
            licenseService.assertLicense("floating-good-test");
        }
        finally {
            // The seat is released even when the assertion throws.
            licenseAdminService.unassignLicense(contrib, type.getId());
        }
    }

    @InstallLicenses({"floating-good-developer-purchase1.jar", "floating-good-developer-purchase2.jar"})
    public void testDeleteWithTwoPurchasedFloatingKeys() throws TeamRepositoryException {
        IContributorLicenseType floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        assertNotNull(floatingType);
        
        List<IContributorLicenseType> keys = floatingType.getKeys();
        assertEquals("key length", 2, keys.size());
        
        assertEquals("floating total", 3, floatingType.getTotal());
        
        IContributorLicenseType firstKey = keys.get(0);
        
        licenseAdminService.removeLicenseById(firstKey.getId());
        
        floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        assertNotNull(floatingType);
        
        keys = floatingType.getKeys();
        assertEquals("key length", 1, keys.size());
        
        // The remaining total is the old total minus the seats the removed key provided; for
        // example with keys of 1 and 2 seats, removing the 1-seat key leaves 2.
        assertEquals("floating total", 3 - firstKey.getFree(), floatingType.getTotal());
        
        // Locally two keys are listed, but the floating type seen remotely is expected to report a
        // single key.
        IContributorLicenseType type = waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        assertEquals("remote floating key length", 1, type.getKeys().size());
        
        // keys now holds only the key left after the first removal; removing it too must make the
        // floating type disappear.
        firstKey = keys.get(0);
        
        licenseAdminService.removeLicenseById(firstKey.getId());
        
        floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        assertNull("floating type should be gone now", floatingType);
    }
    
    @InstallLicenses({"better-policy-purchased.jar", "1hour-term-contributor-automatic_activation.jar"})
    public void testInstallTermCAL() throws TeamRepositoryException {
         IContributorLicenseType type = findType("com.ibm.team.repository.test.contributor.1hr");
         assertNotNull("CAL was not installed but should have been", type);
         
         assertEquals("CAL is trial", false, type.isTrial());
         assertNotNull("CAL should have an expiration", type.getExpirationTime());
         assertEquals("Correct total count", 3, type.getTotal());
         assertEquals("Correct included count", 3, type.getFree());
    }
    
    /**
     * Tests the ability to install a license that is linked to a license that is already installed. 
     */
    @InstallLicenses("best-developer.jar")
    public void testInstallSecondPurchaseCAL() throws TeamRepositoryException, IOException {
        int preInstallCount = licenseAdminService.getLicenseTypes().length;
        
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer.best");
        assertNotNull("CAL was not installed but should have been", type);
        
        assertEquals("CAL is trial", false, type.isTrial());
        assertNull("CAL should have an expiration", type.getExpirationTime());
        assertEquals("Correct total count", 1, type.getTotal());
        assertEquals("Correct included count", 1, type.getFree());
        
        byte[] contributorLicenseBytes = getLicenseBytes("best-developer-purchase1.jar");
        licenseAdminService.addLicense(contributorLicenseBytes);
        
        try {
            int postInstallCount = licenseAdminService.getLicenseTypes().length;
            // A linked purchase adds seats to the existing type and does not create a new one, so
            // the number of types must not change.
            assertEquals("license type count", preInstallCount, postInstallCount);
            
            type = findType("com.ibm.team.repository.test.developer.best");
            assertNotNull("postInstall: CAL was not installed but should have been", type);
            
            assertEquals("postInstall: CAL is trial", false, type.isTrial());
            assertNull("postInstall: CAL should have an expiration", type.getExpirationTime());
            // The base key gives 1 seat and the linked purchase adds 1, so both total and included
            // count become 2.
            assertEquals("postInstall: Correct total count", 2, type.getTotal());
            assertEquals("postInstall: Correct included count", 2, type.getFree());
        }
        finally {
            licenseAdminService.removeLicense(contributorLicenseBytes);
        }
    }

    @InstallLicenses("1hour-expiring-contributor-manual_activation.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testActviateManualTrialActivationCAL() throws TeamRepositoryException {
        String licenseId = "com.ibm.team.repository.test.contributor.1hr";
        IContributorLicenseType type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been", type);
        assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
        
        licenseAdminService.activateTrial(licenseId);
        
        type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been 2", type);
        // Activating the trial clears the unactivated state and sets an expiration on the key.
        assertFalse("Should not have unactivated trial", type.hasUnactivatedTrial());
        assertNotNull("CAL key should have an expiration time", type.getExpirationTime());
    }
    
    @InstallLicenses("fixed-date-expiring-contributor-manual_activation.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testActviateManualTrialActivationCAL_fixedDate() throws TeamRepositoryException {
        String licenseId = "com.ibm.team.repository.test.contributor.fixed-manual-expiration";
        IContributorLicenseType type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been", type);
        assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
        
        licenseAdminService.activateTrial(licenseId);
        
        type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been 2", type);
        assertFalse("Should not have unactivated trial", type.hasUnactivatedTrial());
        assertNotNull("CAL key should have an expiration time", type.getExpirationTime());
    }
    
    @InstallLicenses("1hour-expiring-contributor-manual_activation.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testActviateThenAssert() throws TeamRepositoryException, IOException {
        String licenseId = "com.ibm.team.repository.test.contributor.1hr";
        IContributorLicenseType type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been", type);
        assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
        
        IContributorHandle contributorHandle = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributorHandle, licenseId);
        try {
            // The trial license is removed while still assigned, and a 0-included copy is
            // installed next, so the assignment stays in place but the key is not yet activated.
            licenseAdminService.removeLicenseById(licenseId);
            
            byte[] secondLicense = getLicenseBytes("1hour-expiring-contributor-manual_activation-0included.jar");
            
            licenseAdminService.addLicense(secondLicense);
            
            try {
                try {
                    // should fail because of the disbaled license.
                    licenseService.assertLicense("good-contributor-test");
                    // Reaching this line means assertLicense granted the license before the trial
                    // was activated.
                    fail("The assertion should have failed because of a deactivated license");
                }
                catch(LicenseNotGrantedException e) {            
                }
                
                // Activating the trial after the failed check must be enough for the same
                // assertion to succeed on the next line.
                licenseAdminService.activateTrial(licenseId);
                
                licenseService.assertLicense("good-contributor-test");
            }
            finally {
                licenseAdminService.removeLicense(secondLicense);
            }
        }
        finally {
            // The outermost finally, so the assignment is undone even when installing or removing
            // the second key throws.
            licenseAdminService.unassignLicense(contributorHandle,licenseId);
        }
    }
    
    @InstallLicenses("better-policy.jar")
    public void testInstallEvalServerLicense() throws TeamRepositoryException {
        IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
        
        assertNotNull(serverLicenseType.getExpirationTime());
        assertEquals("max user count", 10, serverLicenseType.getMaxContributors());
    }
    
    public void testInstall3SecTrialServerLicense() throws TeamRepositoryException, IOException {
        byte[] contributorLicenseBytes = getLicenseBytes("3sec-trial.jar");

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        // The trial can start no earlier than this instant, so now plus 3 seconds taken before
        // addLicense is the lower bound for the expiration time.
        Date earliestTrialEnd = calendar.getTime(); //Bound this below by the earliess date the trial could expire
        
        licenseAdminService.addLicense(contributorLicenseBytes);
        
        calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        // Taken after addLicense returns, this is the latest the trial could have started; with
        // the lower bound it brackets the expiration however long the install call takes.
        Date latestTrialEnd = calendar.getTime(); //Bound this above by the latest date the trial could expire
        
        try {
            IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
            
            Timestamp expirationTime = serverLicenseType.getExpirationTime();
            assertNull("Server should not be disabled", serverLicenseType.getDisabledReason());
            assertNotNull(expirationTime);
            assertEquals("server is trial", true, serverLicenseType.isTrial());
            assertTrue(NLS.bind("Expiration time too early: The expiration time was {0} but should have been less than or equal to {1}", expirationTime.getTime(), earliestTrialEnd.getTime()), expirationTime.compareTo(earliestTrialEnd) >= 0);
            assertTrue(NLS.bind("Expiration time too late: The expiration time was {0} but should have been greater than or equal to {1}", expirationTime.getTime(), latestTrialEnd.getTime()), expirationTime.compareTo(latestTrialEnd) <= 0);
            
            // Install the same license again
            licenseAdminService.addLicense(contributorLicenseBytes);
            serverLicenseType = licenseAdminService.getServerLicenseType();
            
            expirationTime = serverLicenseType.getExpirationTime();
            assertNotNull(expirationTime);
            assertTrue(NLS.bind("Expiration time too early: The expiration time was {0} but should have been less than or equal to {1}", expirationTime.getTime(), earliestTrialEnd.getTime()), expirationTime.compareTo(earliestTrialEnd) >= 0);
            assertTrue(NLS.bind("Expiration time too late: The expiration time was {0} but should have been greater than or equal to {1}", expirationTime.getTime(), latestTrialEnd.getTime()), expirationTime.compareTo(latestTrialEnd) <= 0);
        }
        finally {
            licenseAdminService.removeLicense(contributorLicenseBytes);
        }
    }
    
}
