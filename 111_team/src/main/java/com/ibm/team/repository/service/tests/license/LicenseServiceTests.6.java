package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PolicySupersededException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import java.io.IOException;

public class LicenseServiceTests extends AbstractLicenseTest {

    @InstallLicenses({"good-contributor.jar"})
    public void testAutoAssignLicensesOverLimit() throws TeamRepositoryException {
        // The contributor service is fetched per test because fetchContributorByUserId needs the
        // two test users that are set up ahead of time.
        IContributorService cs = (IContributorService) getService(IContributorService.class);
        IContributorHandle user1 = (IContributorHandle)cs.fetchContributorByUserId("TestJazzUser1");
        IContributorHandle user2 = (IContributorHandle)cs.fetchContributorByUserId("TestJazzUser2");
        
        // Assign one good-contributor which should work.
        try {
            licenseService.assertLicenseAndAssignForContributor("good-contributor-operation", user1);
            assertLicenseAssigned("com.ibm.team.repository.test.contributor", user1, true);
            // Assign one good-contributor which should work.
            licenseService.assertLicenseAndAssignForContributor("good-contributor-operation", user2);
            assertLicenseAssigned("com.ibm.team.repository.test.contributor", user2, true);
            // Assign one good-developer which should work.
            licenseService.assertLicenseAndAssignForContributor("good-developer-operation", user1);
            assertLicenseAssigned("com.ibm.team.repository.test.developer", user1, true);
            // Taking the developer license moves user1 off the contributor license, so the two
            // types are never held together by one contributor. This also frees a contributor
            // slot.
            assertLicenseAssigned("com.ibm.team.repository.test.contributor", user1, false);
            // Assign a 2nd good-developer which should not work.
            try {
                // good-contributor.jar leaves no second developer seat. The expected failure shows
                // that a seat that is already in use is never taken from user1 to serve user2.
                licenseService.assertLicenseAndAssignForContributor("good-developer-operation", user2);
                fail("The license should not be granted");
            } catch (LicenseNotGrantedException e) {
                // expected
            }
            // A refused grant must leave nothing behind, so user2 still has no developer license.
            assertLicenseAssigned("com.ibm.team.repository.test.developer", user2, false);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.contributor");
            // Cleanup runs in finally so a failed assertion never leaves seats taken for the next
            // test. unassignLicense is called even for licenses the test may never have reached.
            licenseAdminService.unassignLicense(user2, "com.ibm.team.repository.test.contributor");
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer");
        }
    }
    
    @InstallLicenses({"product2-type1.jar", "product2-type1+developer.jar"})
    public void testExchange2LicensesFor1() throws TeamRepositoryException {
        // The authenticated contributor is both the one being licensed and the caller, so
        // assertLicenseAndAssignForContributor acts on the caller's own assignments here.
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // Try to authorize the operation, this should exchange the 2 assigned
            // licenses for the 1 licensed eq to the assignment
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.product2.type1");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.product2.type1", contrib, true);
            // The contributor holds developer and product2.type1 separately. The combined type
            // covers both, so granting the operation swaps the two for one and both separate
            // assignments must be gone afterwards.
            licenseService.assertLicenseAndAssignForContributor("best-developer-operation", contrib);
            assertLicenseAssigned("com.ibm.team.repository.test.product2.type1+developer", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, false);
            assertLicenseAssigned("com.ibm.team.repository.test.product2.type1", contrib, false);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.product2.type1+developer");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.product2.type1");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses({"better-developer.jar", "good-best-developer.jar"})
    public void testAutoAssignNoSubsetAvailable() throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // The better license is kept when the good-best license is added
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", contrib);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contrib, true);
            // best needs more than better gives, and no installed license is a subset of good.best
            // alone. So good.best is added and better is kept rather than swapped.
            licenseService.assertLicenseAndAssignForContributor("best-developer-operation", contrib);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.good.best", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contrib, true);
       } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.better");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.good.best");
        }
    }

    @InstallLicenses({"better-developer-limited.jar"})
    public void testAutoAssignNoSubsetAvailableWithWildcard() throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            // The only license for the operation is better.limited. Because it does not cover
            // everything developer covers, both are kept instead of one replacing the other.
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", contrib);
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better.limited", contrib, true);
       } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.better.limited");
        }
    }

    /**
     * best-developer.jar is listed twice, so two best seats exist. One best seat is free for user1
     * while contrib holds developer and product2.type1.
     */
    @InstallLicenses({"best-developer.jar", "best-developer.jar", "product2-type1.jar"})
    public void testAutoAssignWithLicenseOverLimit() throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        IContributorHandle user1 = getContributor("TestJazzUser1");
        
        try {
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.product2.type1");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.product2.type1", contrib, true);
            // Try to authorize the operation for user1, this should use one of the
            // best developers.
            licenseService.assertLicenseAndAssignForContributor("good-developer-operation", user1);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.best", user1, true);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer.best");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.product2.type1");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses({"best-developer.jar", "better-developer.jar"})
    public void testAutoAssignToMinimumLicense() throws TeamRepositoryException, IOException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        IContributorHandle user1 = getContributor("TestJazzUser1");
        
        try {
            // Assign something to the contrib so he does NOT have the minimum for operation
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            // Now have user1 perform an operation; the smallest available license is a better-developer.
            licenseService.assertLicenseAndAssignForContributor("good-developer-operation", user1);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better", user1, true);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer.better");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses(value = {"best-developer.jar", "better-developer.jar", "better-developer-floating.jar"})
    public void testAutoAssignToFloatingMinimumLicense() throws TeamRepositoryException, IOException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        IContributorHandle user1 = getContributor("TestJazzUser1");

        try {
            // Assign something to the contrib so he does NOT have the minimum for operation
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);

            // First wait for the floating licenses to become available
            waitForFloatingLicense("com.ibm.team.repository.test.developer.better.float");
            // Now have user1 perform an operation which requires a better-developer.
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", user1);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better.float", user1, true);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer.better.float");
            // user1 may have been given the fixed better license instead if the floating one was
            // not picked. Unassigning it too keeps later tests clean either way.
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer.better");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses(value={"good-contributor.jar"})
    public void testOldAssign() throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // Assign a license for normal authorization
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.contributor");
            // Try the refactored method, it should not assign
            try {
                // assertLicense only checks and never assigns. The contributor holds only the
                // contributor license, so the developer operation is refused even though a
                // developer seat might be free.
                licenseService.assertLicense("good-developer-operation");
                fail("The license should not have been granted");
            } catch (LicenseNotGrantedException e) {
                // expected
            }
            
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.contributor");
        }
    }

    
    @InstallLicenses(value={"functional-developer-cal.jar"})
    public void testFunctionalNoAssign() throws TeamRepositoryException, IOException {
        // First remove the full license added by default
        licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
        IContributorHandle contrib = getAuthenticatedContributorHandle();

        try {
            // The functional license is not assignable and not installed
            // so we should not be able to assign
            licenseService.assertLicenseAndAssign("good-developer-operation");
            fail("The functional license should not be assigned");
        } catch (LicenseNotGrantedException e) {
            // expected
            return;
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.functional");
        }
    }

    
    @InstallLicenses(value={"functional-developer-cal.jar"})
    public void testFunctionalNotSelected() throws TeamRepositoryException {
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // The functional license should not be selected;
            // the developer license is assigned instead
            licenseService.assertLicenseAndAssign("good-developer-operation");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.functional");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    public void testDeleteLicenseWithAssignments() throws Exception {
        // First assert that we have the license to remove
        assertLicenseInstall("com.ibm.team.repository.test.developer", true);
        IContributorHandle contrib = getAuthenticatedContributorHandle();

        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
        try {
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            // Removing an installed license must not drop its assignments. The type disappears
            // from getLicenseTypes but the contributor still holds the id.
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer");
            assertLicenseInstall("com.ibm.team.repository.test.developer", false);
            // Assertion: The item should still be assigned
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
        } finally {
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses(value={"floating-good-developer.jar"})
    public void testDeleteFloatingLicenseWithAssignments() throws Exception {
        // First assert that we have the license to remove
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        assertLicenseInstall("com.ibm.team.repository.test.developer.floating", true);
        IContributorHandle contributor = getAuthenticatedContributorHandle();

        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.floating");
        try {
            assertLicenseAssigned("com.ibm.team.repository.test.developer.floating", contributor, true);
            // The floating license is removed by the id ending in .good, while its type and
            // assignment use the shorter id. The checks after this rely on that mapping.
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.floating.good");
            assertLicenseInstall("com.ibm.team.repository.test.developer.floating", false);
            // Assertion: The item should still be assigned
            assertLicenseAssigned("com.ibm.team.repository.test.developer.floating", contributor, true);
        } finally {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.floating");
        }
    }
    
    public void testAddServerLicenseWithBadHostname() throws Exception {
        try {
            // Adding a server license whose hostname does not match this server must be rejected
            // with a TeamRepositoryException.
            licenseAdminService.addLicense(getLicenseBytes("server-policy-bad-hostname.jar"));
            fail("Should not allow adding a server license with a bad hostname");
        } catch (TeamRepositoryException e) {
            // expected
        }
    }
    
    public void testAddCALWithBadHostname() throws Exception {
        try {
            // The same hostname check applies to a floating CAL key, not only to server licenses.
            licenseAdminService.addLicense(getLicenseBytes("floating-good-developer-bad-hostname.jar"));
            fail("Should not allow adding a server license with a bad hostname");
        } catch (TeamRepositoryException e) {
            // expected
        }
    }
    
    /**
     * Ids are compared without case, so a type whose id differs only in letter case counts as
     * installed.
     */
    private void assertLicenseInstall(String policyId, boolean shouldBeInstalled) throws Exception {
        boolean installed = false;
        // The loop stops at the first match. An empty type list means not installed.
        for(IContributorLicenseType type : licenseAdminService.getLicenseTypes()) {
            if (type.getId().equalsIgnoreCase(policyId)) {
                installed = true;
                break;
            }
        }
        if (shouldBeInstalled) {
            assertTrue("License: " + policyId + " is not installed", installed);
        } else {
            assertFalse("License: " + policyId + " is instaled", installed);
        }
    }
    
    public void testOperationAllowed() throws Exception {
        assertTrue("Operation should be allowed", licenseChecker.isOperationAllowed("server-good-operation"));
    }

    @InstallLicenses(value={"supersedes-better-policy.jar"})
    public void testServerKeySupersede() throws TeamRepositoryException, IOException {
        // The installed v2 server key supersedes better-policy, so adding the older key must fail
        // on both add paths.
        assertEquals("server version", "com.ibm.team.repository.test.jazz.better-v2", licenseAdminService.getServerLicenseType().getId());
        try {
            licenseAdminService.addLicenses(new String[] { getLocalFileName("better-policy.jar") }, false);
            fail("The addLicenses call should have failed");
        } catch (PolicySupersededException ex) { 
            // expected        
        }
        
        try {
            // addLicenses2 is given an empty third array, and it must apply the same supersede
            // check as addLicenses.
            licenseAdminService.addLicenses2(new String[] { getLocalFileName("better-policy.jar") }, false, new String[0]);
            fail("The addLicenses2 call should have failed");
        } catch (PolicySupersededException ex) { 
            // expected        
        }
    }
    @InstallLicenses(value={"better-policy.jar"})
    public void testServerKeySupersede2() throws TeamRepositoryException, IOException {
        assertEquals("server version", "com.ibm.team.repository.test.jazz.better", licenseAdminService.getServerLicenseType().getId());
        // Adding a newer key over the older one works. The server license in the returned info is
        // already the v2 id.
        ILicensesInfo licensesInfo = licenseAdminService.addLicenses(new String[] { getLocalFileName("supersedes-better-policy.jar") }, false);
        assertEquals("server version after add", "com.ibm.team.repository.test.jazz.better-v2", licensesInfo.getServerLicense().getId());
    }
    
    @InstallLicenses(value={"better-developer.jar"})
    public void testCALKeySupersede() throws TeamRepositoryException, IOException {
        assertNotNull(findType("com.ibm.team.repository.test.developer.better"));
        // The returned info shows the result of the add: the superseding type is listed and the
        // one it replaces is gone.
        ILicensesInfo licenseInfo = licenseAdminService.addLicenses(new String[] { getLocalFileName("superseded-better-developer.jar") }, false);
        
        assertNotNull("Superseding CAL should be found", findType("com.ibm.team.repository.test.developer.better-v2", licenseInfo));
        assertNull("Superseded CAL not be found", findType("com.ibm.team.repository.test.developer.better", licenseInfo));
    }

    @InstallLicenses(value={"superseded-better-developer.jar"})
    public void testCALKeySupersede2() throws TeamRepositoryException, IOException {
        assertNotNull(findType("com.ibm.team.repository.test.developer.better-v2"));
        try {
            // Adding an older CAL key over the newer one that supersedes it is refused. The
            // message names the newer product so the admin can see what blocks it.
            licenseAdminService.addLicenses(new String[] { getLocalFileName("better-developer.jar") }, false);
            fail("An exception should have been thrown");
        } catch (PolicySupersededException exp){
            AssertExceptionUtil.assertExceptionMessageContains(exp,"Test product Developer V2 - Good edition");
        }
    }

    public void testThirdPartyKeyPreview() throws TeamRepositoryException, IOException {
        // addLicenses with false still returns info listing the third-party type, which lets the
        // key be checked before install.
        ILicensesInfo licenseInfo = licenseAdminService.addLicenses(new String[] { getLocalFileName("thirdparty-developer.jar") }, false);
        assertNotNull("Thirdparty CAL should be found", findType("com.ibm.team.repository.test.developer.thirdparty", licenseInfo));
    }
    @InstallLicenses(value={"thirdparty-developer.jar"})
    public void testThirdPartyKeyInstall() throws TeamRepositoryException {
       // The installed third-party key must show up under its own type id.
       assertNotNull("Thirdparty CAL should be found", findType("com.ibm.team.repository.test.developer.thirdparty"));
    }
    
    public void testAssignLicense_twoIdentities() throws TeamRepositoryException {
        // Both identities belong to one contributor record. A license is expected to be held by
        // the record, not by a single identity.
        IContributorRecord contributor = getContributorWithTwoIdentities();
        // create a handle for each of the contributor's two identities
        IContributorHandle contrib1 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                ((IContributorIdentity) contributor.getIdentities().get(0)).getId(), null);
        IContributorHandle contrib2 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                ((IContributorIdentity) contributor.getIdentities().get(1)).getId(), null);
        // Assign a license only to the first identity for normal authorization
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
        try {
            // get the assigned licenses
            String assignedLicenses[] = licenseAdminService.getAssignedLicenses(contrib2);
            assertEquals("Number of assignments", 1, assignedLicenses.length);
            assertEquals("Correct assignment", "com.ibm.team.repository.test.developer",
                    assignedLicenses[0]);
        } finally {
            // Remove the assigned license
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
        }
    }
    
    public void testUnassignLicense_twoIdentities() throws TeamRepositoryException {
        IContributorRecord contributor = getContributorWithTwoIdentities();
        // create a handle for each of the contributor's two identities
        IContributorHandle contrib1 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                ((IContributorIdentity) contributor.getIdentities().get(0)).getId(), null);
        IContributorHandle contrib2 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                ((IContributorIdentity) contributor.getIdentities().get(1)).getId(), null);
        // Assign a license only to the first identity for normal authorization
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
        try {
            String assignedLicenses[] = licenseAdminService.getAssignedLicenses(contrib2);
            assertEquals("Number of assignments", 1, assignedLicenses.length);
            assertEquals("Correct assignment", "com.ibm.team.repository.test.developer",
                    assignedLicenses[0]);
            
            // unassign the license through the second identity only
            licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
            assignedLicenses = licenseAdminService.getAssignedLicenses(contrib1);
            assertEquals("Number of assignments after 1", 0, assignedLicenses.length);
            assignedLicenses = licenseAdminService.getAssignedLicenses(contrib2);
            assertEquals("Number of assignments after 2", 0, assignedLicenses.length);
        } finally {
            // Remove the assigned license
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
        }
    }
    
    public void testUnassignAllLicenses_twoIdentities() throws TeamRepositoryException {
        IContributorRecord contributor = getContributorWithTwoIdentities();
        // create a handle for each of the contributor's two identities
        IContributorHandle contrib1 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                ((IContributorIdentity) contributor.getIdentities().get(0)).getId(), null);
        IContributorHandle contrib2 = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
                ((IContributorIdentity) contributor.getIdentities().get(1)).getId(), null);
        // Assign a license only to the first identity for normal authorization
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
        try {
            String assignedLicenses[] = licenseAdminService.getAssignedLicenses(contrib2);
            assertEquals("Number of assignments", 1, assignedLicenses.length);
            assertEquals("Correct assignment", "com.ibm.team.repository.test.developer",
                    assignedLicenses[0]);
            
            // unassign all licenses through the second identity only
            licenseAdminService.unassignAllLicenses(contrib2);
            assignedLicenses = licenseAdminService.getAssignedLicenses(contrib2);
            assertEquals("Number of assignments after 2", 0, assignedLicenses.length);
            assignedLicenses = licenseAdminService.getAssignedLicenses(contrib1);
            assertEquals("Number of assignments after 1", 0, assignedLicenses.length);
        } finally {
            // Remove the assigned license
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
        }
    }
    
}
