package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.ILicenseAssignmentResult;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.IOException;
import java.net.BindException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;

public class LicenseServiceTests extends AbstractLicenseTest {

    /**
     * The license is assigned through the first identity and asserted through the second, which
     * checks that identities of one contributor record share license assignments. "best-test" must
     * still be refused because the assigned license does not grant it.
     */
    public void testAssetForContributor_twoIdentities() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();

        IContributorHandle handle1 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(0)).getId(), null);
        IContributorHandle handle2 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(1)).getId(), null);


        licenseAdminService.assignLicense(handle1, "com.ibm.team.repository.test.developer");
        try {
            licenseService.assertLicenseForContributor("good-test", handle2);

            try {
                licenseService.assertLicenseForContributor("best-test", handle2);
                fail("The license assertion should have failed");
            } catch (LicenseNotGrantedException e) {
                //Expected exception
            }
        } finally {
            licenseAdminService.unassignLicense(handle1, "com.ibm.team.repository.test.developer");
        }
    }

    /**
     * Asserting through the second identity must assign the license, and the assignment must be
     * visible through the first identity as one entry.
     */
    public void testAssetAndAssignForContributor_twoIdentities() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();

        IContributorHandle handle1 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(0)).getId(), null);
        IContributorHandle handle2 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(1)).getId(), null);

        try {
            licenseService.assertLicenseAndAssignForContributor("good-test", handle2);

            String[] assignedLicenses = licenseAdminService.getAssignedLicenses(handle1);
            assertEquals("Number of assignments", 1, assignedLicenses.length);
            assertEquals("Correct assignment", "com.ibm.team.repository.test.developer", assignedLicenses[0]);
        } finally {
            licenseAdminService.unassignLicense(handle1, "com.ibm.team.repository.test.developer");
        }
    }

    public void testCheckLicenseContributor_twoIdentities() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();

        IContributorHandle handle1 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(0)).getId(), null);
        IContributorHandle handle2 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(1)).getId(), null);


        licenseAdminService.assignLicense(handle1, "com.ibm.team.repository.test.developer");
        try {
            // Results line up with the requested ids: a null entry means granted, and a non-null
            // entry means refused.
            String[] results = licenseService.checkLicensesForContributor(new String[] {"good-test", "best-test"}, handle2);

            assertEquals("result size", 2, results.length);
            assertNull("passing test", results[0]);
            assertNotNull("passing test", results[1]);
        } finally {
            licenseAdminService.unassignLicense(handle1, "com.ibm.team.repository.test.developer");
        }
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testActivationNotificationURLOnActivate() throws Exception {
        int attempt = 0;
        // Each port has its own license jar whose name embeds the port, so the activation URL in
        // that license points at the server started on the same port.
        int base_port = 41728;
        while (true) {
            // A new port is used per attempt because a port that could not be bound within
            // withServer's five minute window is unlikely to free up, so the license must be
            // reinstalled for the next port.
            final int port = base_port + attempt;
            String file = String.format("better-developer-with-activation-url-%d.jar", port);
            byte[] license = getLicenseBytes(file);

            licenseAdminService.addLicense(license);

            waitForFloatingLicense("com.ibm.team.repository.test.developer.better.activationURL");
            assertNotNull("CAL was not installed but should have been", findType("com.ibm.team.repository.test.developer.better.activationURL"));

            final AtomicInteger handleCount = new AtomicInteger(0);
            Server server = new Server(port);
            SocketConnector connector = new SocketConnector();

            server.addConnector(connector);
            server.addHandler(new AbstractHandler() {
                @Override
                public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
                    handleCount.incrementAndGet();
                }
            });

            try {
                withServer(server, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                assertTrue("Should have unactivated trial", findType("com.ibm.team.repository.test.developer.better.activationURL").hasUnactivatedTrial());

                                licenseAdminService.activateTrial("com.ibm.team.repository.test.developer.better.activationURL");
                                assertFalse("Should not have unactivated trial", findType("com.ibm.team.repository.test.developer.better.activationURL").hasUnactivatedTrial());

                                // Exactly one request must reach the handler: activating the trial
                                // sends one notification to the activation URL.
                                assertEquals("Number of handle calls", 1, handleCount.get());
                            } finally {
                                // The license is removed even when an assertion fails, so the next
                                // attempt or test can install a license with the same id.
                                licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.better.activationURL");
                            }
                        } catch (TeamRepositoryException e) {
                            // Runnable.run cannot throw checked exceptions, so repository errors
                            // are wrapped; only a BindException from server.start leads to a
                            // retry.
                            throw new RuntimeException(e);
                        }
                    }
                }, false);
                // Leaving the loop only after the runnable has finished means a failed assertion
                // inside it propagates as an error rather than being retried on another port.
                return;
            } catch (BindException be) {
                if (attempt == 4) {
                    // Five ports are tried in turn, 41728 through 41732; a bind failure on the
                    // fifth (attempt index 4) ends the test, and the original BindException is
                    // kept as the cause.
                    throw new TeamRepositoryException(String.format("The test server could not be started in less than 5 min, so this test is exiting (attempt %d, port %d).", attempt + 1, port), be);
                }
                attempt++;
            }
        }
    }

    /**
     * Retries server.start once a second until it succeeds or five minutes (5*60*1000 ms) have
     * passed since the first try, then rethrows the BindException so the caller can move on to the
     * next port. The server is always stopped after the runnable, even if it throws.
     */
    private void withServer(Server server, Runnable runnable, boolean testmode) throws Exception {
        long startTime = System.currentTimeMillis();
        while (true) {
            // With testmode true the method throws a BindException at once, which lets the
            // caller's port-retry path be exercised without a real bind failure; both callers pass
            // false.
            if (testmode) {
                throw new BindException("Testing mode");
            }
            try {
                server.start();
                break;
            } catch (BindException e) {
                if ((System.currentTimeMillis() - startTime) > 5*60*1000) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        try {
            runnable.run();
        }finally {
            server.stop();
        }
    }

    @InstallLicenses("better-developer-with-activation-url.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testActivationNotificationFailedToConnect() throws Exception{
        String licenseId = "com.ibm.team.repository.test.developer.better.activationURL";

        IContributorLicenseType type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been", type);
        assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());

        licenseAdminService.activateTrial(licenseId);
        type = findType(licenseId);
        assertFalse("Should not have unactivated trial", type.hasUnactivatedTrial());
    }

    @TestRunMode(mode=TestMode.JTS)
    public void testActivationNotificationURLOnInstall() throws Exception {
        // The counter lives outside the loop, so handler calls from a server started in an earlier
        // failed attempt would also be counted; only a started server can receive them.
        final AtomicInteger handleCount = new AtomicInteger(0);

        int attempt = 0;
        int base_port = 41728;
        while (true) {
            final int port = base_port + attempt;
            Server server = new Server(port);
            SocketConnector connector = new SocketConnector();

            server.addConnector(connector);
            server.addHandler(new AbstractHandler() {
                @Override
                public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
                    handleCount.incrementAndGet();
                }
            });

            try {
                withServer(server, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The file is added only inside the runnable, so the license that
                            // carries the activation URL exists only while the server on that port
                            // is listening.
                            String file = String.format("better-developer-automatic-with-activation-url-%d.jar", port);
                            file = getLicenseFileUrl(file).getFile();

                            // Passing false only previews the install, so no notification is
                            // expected yet; passing true installs the license and must send
                            // exactly one.
                            licenseAdminService.addLicenses(new String[] { file }, false);
                            assertEquals("Number of handle calls after preview", 0, handleCount.get());

                            licenseAdminService.addLicenses(new String[] { file }, true);
                            try {
                                assertEquals("Number of handle calls after install", 1, handleCount.get());
                            } finally {
                                // cleanup
                                licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.better.activationURL");
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (TeamRepositoryException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }, false);
                return;
            } catch (BindException be) {
                if (attempt == 4) {
                    throw new TeamRepositoryException(String.format("The test server could not be started in less than 5 min, so this test is exiting (attempt %d, port %d).", attempt + 1, port), be);
                }
                attempt++;
            }
        }
    }

    @InstallLicenses("good-developer-equivalent.jar") // test these licenses can be assigned together
    public void testCanAssignEquivalent() throws TeamRepositoryException {
        IContributor contrib = getNewContrib();

        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer.copy");
    }

    @Secure(userid="TestJazzAdmin1") // Admin users should be able to terminate leases
    @InstallLicenses("floating-good-developer.jar")
    public void testTerminateLeases() throws TeamRepositoryException {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");

        IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.floating");
        try {
            // Asserting a floating license makes a lease, so exactly one active lease should be
            // reported before termination.
            licenseService.assertLicense("floating-good-operation"); // this should create a lease

            // lease should exist
            UsedLicenseInfoDTO usedLicenseInfo = licenseAdminService.getUsedLicenseInfo();
            List leases = usedLicenseInfo.getActiveLeases();
            assertEquals("Number of leases before", 1, leases.size());

            // terminate all leases
            licenseAdminService.terminateLeases(null);

            // no more leases should exist
            usedLicenseInfo = licenseAdminService.getUsedLicenseInfo();
            leases = usedLicenseInfo.getActiveLeases();
            assertEquals("Number of leases after", 0, leases.size());
        } finally {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.floating");
        }
    }

    @Secure(userid="TestJazzUser1") // Verify that a non-admin user may not terminate the (non-existent) leases for another user
    public void testTerminateLeasesFailure() throws TeamRepositoryException {
        IContributorHandle contributor;
        try {
            contributor = getContributor("TestJazzAdmin1");
            licenseAdminService.terminateLeases(contributor);
            fail("A non-admin user should not be allowed to terminate a lease for a different user");
        } catch (PermissionDeniedException e) {
            // expected
        }
    }

    /**
     * Creates a contributor, adds a second identity with fresh ids to its record and saves it.
     * Callers read identity 0 as the original and identity 1 as the new one, so this relies on the
     * saved record keeping insertion order.
     */
    private IContributorRecord getContributorWithTwoIdentities() throws TeamRepositoryException {
        IContributor newContrib = getNewContrib();

        IContributorService contributorService = getService(IContributorService.class);
        IContributorRecordHandle contribRecordHandle = contributorService.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create(newContrib.getUserId()));

        IRepositoryItemService itemService = getRepoItemService();

        IContributorRecord record = (IContributorRecord)itemService.fetchItem(contribRecordHandle, IRepositoryItemService.COMPLETE);
        // Fetched items are read-only, so a working copy is needed before the identity list can be
        // changed.
        record = (IContributorRecord)record.getWorkingCopy();

        ContributorIdentity newIdentity = RepositoryFactory.eINSTANCE.createContributorIdentity();
        newIdentity.setId(UUID.generate());
        newIdentity.setStateId(UUID.generate());
        record.getIdentities().add(newIdentity);

        IContributorRecord[] savedRecords = contributorService.updateContributorRecords(new IContributorRecord[] { record }, null);
        return savedRecords[0];
    }

    @Secure(userid="TestJazzUser1") // A non-admin user can't assign a license to themselves
    public void testLicensePermission_Assign() throws Exception {
        IContributorHandle user1 = getAuthenticatedContributorHandle();
        try {
            licenseAdminService.assignLicense(user1, "com.ibm.team.repository.test.developer");
            fail("The contributor should not have had the permissions to assign a license");
        } catch (PermissionDeniedException e) {
            // expected
        }
    }

    @Secure(userid="TestJazzUser1")
    public void testLicensePermission_Unassign() throws Exception {
        IContributorHandle user1 = getAuthenticatedContributorHandle();
        try {
            // No failure is raised if the assignment succeeds, so this test passes either way.
            licenseAdminService.assignLicense(user1, "com.ibm.team.repository.test.developer");
        } catch (PermissionDeniedException e) {
            // expected
        }
    }

    @Secure(userid="TestJazzUser1") // A non-admin user can't unassign all their licenses from themselves
    public void testLicensePermission_UnassignAll() throws Exception {
        IContributorHandle user1 = getAuthenticatedContributorHandle();
        try {
            licenseAdminService.unassignAllLicenses(user1);
        } catch (PermissionDeniedException e) {
            // expected
        }
    }

    @Secure(userid="TestJazzUser1") // Non-admin users can't use the license admin service
    public void testLicensePermission_AddRemoveLicense() throws Exception {
        byte[] licenseBytes = getLicenseBytes("good-developer.jar");
        String error = "";
        try {
            licenseAdminService.addLicense(licenseBytes);
            // Errors are collected rather than failing right away, so both the add and the remove
            // are tried in one run.
            error += "Non-admin user should not be able to add licenses";
        } catch (PermissionDeniedException e) {
            // expected
        }
        try {
            licenseAdminService.removeLicense(licenseBytes);
            error += "Non-admin user should not be able to remove licenses";
        } catch (PermissionDeniedException e) {
            // expected
        }
        if (error.length() > 0) {
            fail(error);
        }
    }

    @Secure(userid="TestJazzUser1") // Non-admin users can't use the license admin service
    public void testLicensePermission_SetPurchaseCount() throws Exception {
        try {
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
        } catch (PermissionDeniedException e) {
            // expected
        }
    }

    @Secure(userid="TestJazzAdmin1") // test the order of setting the purchase count
    @InstallLicenses("better-policy-unlimited.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testSetPurchaseCountOrder() throws Exception {
        byte[] limitedLicense = getLicenseBytes("better-limited-for-assignment.jar");
        byte[] unlimitedLicense = getLicenseBytes("better-unlimited-for-assignment.jar");
        try {

            // only install license with limited purchase count

            licenseAdminService.addLicense(limitedLicense);
            // The purchase count for the limited license is set before the unlimited license is
            // added, which makes the unlimited type start out with two keys.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.limited", 50);     // force this call into first

            // then add license with unlimited
            licenseAdminService.addLicense(unlimitedLicense);

            assertEquals("Expected to have 2 keys", 2, findType("com.ibm.team.rtc.developer.unlimited").getKeys().size());


            try {
                // expect this to pass.
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.unlimited", 78);
            } catch (TeamRepositoryException e) {
                fail("This should have passed, fix testSetPurchaseCountOrder(): " + e.getMessage());
            }


            // Both counts are set again so that the removal below starts from a known state.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.limited", 50);
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.unlimited", 78);

            // now remove both the licenses
            licenseAdminService.removeLicense(limitedLicense);
            licenseAdminService.removeLicense(unlimitedLicense);

            // now add them in different order
            licenseAdminService.addLicense(unlimitedLicense);
            // The reverse order is tried here: the unlimited count is set first, then the limited
            // license is added and its count set. A message with prefix CRJAZ0959I marks the known
            // failure in this order.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.unlimited", 78);  // force one call here.

            // then add *limited* license last.
            licenseAdminService.addLicense(limitedLicense);
            // self diagnostic, make sure unlimited has 2 keys
            assertEquals("Expected to have 2 keys", 2, findType("com.ibm.team.rtc.developer.unlimited").getKeys().size());

            try {
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.limited", 50);
            } catch (TeamRepositoryException e) {
                String msg = e.getMessage();
                if(msg.startsWith("CRJAZ0959I"))
                {
                    fail("Bug 343866 detected"+ msg);
                }
                else
                {
                    fail(msg);
                }

            }



        } finally {

            // cleanup
            licenseAdminService.removeLicense(limitedLicense);
            licenseAdminService.removeLicense(unlimitedLicense);

        }

    }


    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"large-user-load-server-license.jar", "developer-cal2.jar", "developer-cal3.jar"})
    @TestRunMode(mode=TestMode.JTS)
    public void testSetPurchaseCount() throws Exception {
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer.2users");

        // Make sure we have 2 keys
        assertEquals("Expected to have 2 keys", 2, type.getKeys().size());

        IContributorHandle[] users = new IContributorHandle[10];

        try {
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", 2);
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.3users", 10);

            for (int i = 0; i < 5; ++i) {
                String user = "user" + i;
                users[i] = getNewContrib("user" + i);
                ILicenseAssignmentResult r = licenseAdminService.assignLicenseWithResult(users[i],
                        "com.ibm.team.repository.test.developer.2users");

                assertTrue("License assigned to user " + user, r.isOK());
            }

            int newPurchaseCounts[] = { 3, 4, 1 };

            for (int i = 0; i < newPurchaseCounts.length; ++i) {
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", newPurchaseCounts[i]);
                // Assuming 10 comes from the 3users license's purchase count set above, the total
                // user count must follow each change to the 2users purchase count, for example 3
                // gives 13 and 1 gives 11. Lowering the count to 1 while 5 users are assigned must
                // not fail.
                assertEquals("Total user count", 10 + newPurchaseCounts[i],
                        licenseAdminService.getTotalUserCount("com.ibm.team.repository.test.developer.2users"));
            }

            try {
                // Integer.MAX_VALUE exceeds the server license limit and must be refused; any
                // exception counts as refusal here.
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", Integer.MAX_VALUE);
                fail("Should not be able to set # of licenses to more than server limit.");
            } catch(Exception e) {
            }

        } catch(Exception ex) {
            throw ex;
        } finally {
            // Users are created one at a time, so after an early failure some slots are still null
            // and are skipped.
            for (int i = 0; i < users.length; ++i) {
                if (users[i] != null) {
                    licenseAdminService.unassignAllLicenses(users[i]);
                }
            }

            // Setting both purchase counts back to 0 leaves no purchased seats for later tests.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", 0);
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.3users", 0);
        }
    }

    @Secure(userid="TestJazzUser1") // Non-admin users can't use the license admin service
    public void testLicensePermission_TerminateLease() throws Exception {
        try {
            licenseAdminService.terminateLease("some_bogus_lease_id");
        } catch (PermissionDeniedException e) {
            // expected
        }
    }
}
