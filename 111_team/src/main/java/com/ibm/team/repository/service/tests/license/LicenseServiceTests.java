package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.AssertionFailedError;

import org.apache.commons.logging.LogFactory;

public class LicenseServiceTests extends AbstractLicenseTest {

    private static final int MAX_PORTS_TO_USE = 5;

    public LicenseServiceTests(String name) {
        super(name);
    }

    protected IContributorHandle getContributor(String uid) throws TeamRepositoryException {
        return contribService.fetchContributorByUserId(uid);
    }

    @Override
    public void setUp() throws Exception { 
        super.setUp();
        // Every test starts with no default licenses; tests that set them remove them in finally
        // so this check holds for the next test.
        assertNoDefaultLicenses();
    }

    @InstallLicenses({"good-contributor.jar"})
    public void testGetDefaultLicenseId1() throws Exception, IOException {
        try  {
            String licenseId = "com.ibm.team.repository.test.contributor";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId));
            updateDefaultLicenses(licenseId);
            String licenseIdRetrieved  =  defaultLicenseProviderService.getDefaultLicenseId();
            assertNotNull(licenseIdRetrieved, licenseIdRetrieved);
            assertEquals(licenseId, licenseIdRetrieved);
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"test-developer.jar", "test-product-2.jar"})
    public void testGetDefaultLicenseId2() throws Exception, IOException {
        try {
            String licenseId1 = "com.ibm.team.repository.test.developer";
            String licenseId2 = "com.ibm.team.repository.test2.developer";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1, licenseId2));
            updateDefaultLicenses(licenseId1, licenseId2);
            String licenseIdRetrieved  =  defaultLicenseProviderService.getDefaultLicenseId();
            fail(String.format("Expected exception. Default license Id retrieved: %s", licenseIdRetrieved));
        } catch (TeamRepositoryException e) {
            // Two default license ids make a single default id ambiguous; the service reports this
            // with a message containing CRJAZ2304E.
            assertTrue(e.getMessage().contains("CRJAZ2304E"));
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"test-developer.jar"})
    public void testGetDefaultLicenseIds1() throws Exception, IOException {
        try {
            String licenseId1 = "com.ibm.team.repository.test.developer";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1));
            updateDefaultLicenses(licenseId1);
            List<String> licenseIdsRetrieved = Arrays.asList(defaultLicenseProviderService.getDefaultLicenseIds());
            assertTrue(licenseIdsRetrieved.toString(), licenseIdsRetrieved.size()  ==  1);
            assertTrue(String.format("Actual Default Licenses: %s\nExpected default license: %s", licenseIdsRetrieved, licenseId1), licenseIdsRetrieved.contains(licenseId1));
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"test-developer.jar", "test-product-2.jar"})
    public void testGetDefaultLicenseIds2() throws Exception, IOException {
        try {
            String licenseId1 = "com.ibm.team.repository.test.developer";
            String licenseId2 = "com.ibm.team.repository.test2.developer";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1, licenseId2));
            updateDefaultLicenses(licenseId1, licenseId2);
            List<String> licenseIdsRetrieved = Arrays.asList(defaultLicenseProviderService.getDefaultLicenseIds());
            assertTrue(licenseIdsRetrieved.toString(), licenseIdsRetrieved.size()  ==  2);
            assertTrue(String.format("Actual Default Licenses: %s\nExpected default license: %s", licenseIdsRetrieved, licenseId1), licenseIdsRetrieved.contains(licenseId1));
            assertTrue(String.format("Actual Default Licenses: %s\nExpected default license: %s", licenseIdsRetrieved, licenseId2), licenseIdsRetrieved.contains(licenseId2));
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"test-developer.jar"})
    public void testValidateBadLicenseString() throws Exception {
        try {
            // Two ids run together with no separator are not a valid license id, so validation
            // must report errors and the assertion throws.
            String licenseId1 = "com.ibm.team.repository.test.developercom.ibm.team.repository.test.contributor";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1));
            // Reaching fail() means validation accepted the string; fail() also throws
            // AssertionFailedError, so the catch below does not tell this case apart from the
            // expected one.
            fail();
        } catch (AssertionFailedError e) {
            //success
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"test-developer.jar"})
    public void testValidateBadLicensesString() throws Exception {
        try {
            String licenseId = "[com.ibm.team.repository.test.developercom.ibm.team.repository.test.contributor]";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId));
            fail();
        } catch (AssertionFailedError e) {
            // success
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"test-developer.jar", "test-product-2.jar"})
    public void testValidateTwoNonConflictingDefaultLicenses() throws Exception {
        try {
            String licenseId1 = "com.ibm.team.repository.test.developer";
            String licenseId2 = "com.ibm.team.repository.test2.developer";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1, licenseId2));
        } finally {
            removeDefaultLicenses();
        }
    }

    @InstallLicenses({"good-contributor.jar", "test-developer.jar"})
    public void testValidateTwoConflictingDefaultLicenses() throws Exception {
        try {
            String licenseId1 = "com.ibm.team.repository.test.contributor";
            String licenseId2 = "com.ibm.team.repository.test.developer";
            // A contributor license and a developer license from the same product conflict as
            // defaults, unlike the two developer licenses from separate products in the test
            // above.
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1, licenseId2));
            fail();
        } catch (AssertionFailedError e) {
            // success
        } finally {
            removeDefaultLicenses();
        }
    }

    /**
     * Basic multi-threaded smoke test.
     */
    @Secure(userid="TestJazzAdmin1")
    public void testMultithreaded() throws InterruptedException, TeamRepositoryException {
        Thread getTypesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 1000; ++i) {
                    try {
                        licenseAdminService.getLicenseTypes();
                        licenseAdminService.getServerLicenseType();
                    } catch (TeamRepositoryException e) {
                        LogFactory.getLog(LicenseServiceTests.class).warn("Something failed", e); //$NON-NLS-1$
                    }
                }
            }
        });
        getTypesThread.start();
        try {
            // The main thread keeps assigning and unassigning until the reader finishes its 1000
            // reads; failed reads are only logged, so this test fails only on exceptions from the
            // main thread.
            while (getTypesThread.isAlive()) {
                IContributor contrib = getNewContrib();
                licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
            }
        } finally {
            // Join in finally keeps the background thread from outliving the test when assign or
            // unassign throws.
            getTypesThread.join();
        }
    }

    @TestRunMode(mode={TestMode.COMPATIBILITY})
    @Secure(userid="TestJazzAdmin1")
    public void testMultithreaded2() throws InterruptedException, TeamRepositoryException {
        IContributorHandle contributorHandle = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributorHandle, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
        try {
            // One Callable instance is shared by all 1000 tasks, so it must hold no per-call
            // state; it returns the LicenseNotGrantedException instead of throwing it, so the loop
            // below can report the message.
            Callable<TeamRepositoryException> c = new Callable<TeamRepositoryException>() {
                @Override
                public TeamRepositoryException call() throws Exception {
                    try {
                        licenseService.assertLicenseForContributor("good-developer-test", contributorHandle);
                    } catch (LicenseNotGrantedException ex) {
                        return ex;
                    }
                    return null;
                }};
            List<Callable<TeamRepositoryException>> taskList = new ArrayList<Callable<TeamRepositoryException>>();
            for (int i = 0; i < 1000; i++) {
                taskList.add(c);
            }
            // Fifty threads share the 1000 identical assertions, which exercises concurrent access
            // to the same contributor's license state.
            ExecutorService svc = Executors.newFixedThreadPool(50);
            // invokeAll waits at most two minutes; tasks still running then are cancelled, and
            // their futures come back marked as cancelled instead of holding a result.
            List<Future<TeamRepositoryException>> futures = svc.invokeAll(taskList, 2 * 60, TimeUnit.SECONDS);
            for (Future<TeamRepositoryException> future : futures) {
                try {
                    // A cancelled future throws from get() before isCancelled() is reached, so the
                    // isCancelled branch below only runs when get() succeeds; cancellations and
                    // task failures end up in the empty ExecutionException handler.
                    TeamRepositoryException ex = future.get();
                    if (ex != null) {
                        fail(ex.getMessage());
                    } else if (future.isCancelled()) {
                        fail("Not all of the threads completed in the allotted time"); //$NON-NLS-1$
                    }
                } catch (ExecutionException ex) {
                }
            }
        } finally {
            licenseAdminService.unassignLicense(contributorHandle, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
        }
    }

    /**
     * Test that we don't have trouble with floating license counts in a multi-threaded situation
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"floating-good-developer.jar"})
    public void testMultiThreadedFloatingAssertDuringGetLicenses() throws InterruptedException, TeamRepositoryException {

        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        final IContributorHandle contributorHandle = getAuthenticatedContributorHandle();
        final IContributorRecordHandle contributorRecordHandle = getAuthenticatedContributorRecordHandle();
        final List<IContributorIdentity> contributorIdentities = getAuthenticatedContributorIdentities();
        // The identity UUIDs are collected before the thread starts because the thread needs them
        // as an array and the list is read on the test thread.
        final UUID[] identities = new UUID[contributorIdentities.size()];
        int i = 0;
        for (IContributorIdentity id : contributorIdentities) {
            identities[i++] = id.getId();
        }
        
        Thread getTypesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The new thread has its own service context, so the caller's contributor, record,
                // identities and user id are copied in by hand; without them, calls from this
                // thread run with no user.
                TeamServiceContext context = TeamServiceContext.getCurrent();
                context.setContributorUUID(contributorHandle.getItemId());
                context.setContributorRecordUUID(contributorRecordHandle.getItemId());
                context.setContributorIdentities(identities);
                context.setUserid("TestJazzAdmin1");
                for (int i = 0; i < 1000; ++i) {
                    try {
                        licenseAdminService.getLicenseTypes();
                    } catch (TeamRepositoryException e) {
                        LogFactory.getLog(LicenseServiceTests.class).warn("Something failed", e); //$NON-NLS-1$
                    }
                }
            }
        });
        getTypesThread.start();
        try {
            // Assign, assert and unassign repeat as long as the reader thread is alive, so
            // floating lease counts change while getLicenseTypes reads them.
            while (getTypesThread.isAlive()) {
                IContributorHandle contributor = getAuthenticatedContributorHandle();
                licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.floating"); //$NON-NLS-1$
                try {
                    licenseService.assertLicense("floating-good-operation");
                } finally {
                    licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.floating"); //$NON-NLS-1$
                }
            }
        } finally {
            getTypesThread.join();
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    public void testMultithreadedAssign() throws Throwable {
        // Buying one license is expected to give a total of two developer seats, as the next
        // assertion checks; the purchase count goes back to 0 in the finally block.
        licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
        try {
            IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
            assertNotNull("Developer type", developerType);
            assertEquals("Number of developers available", 2, developerType.getTotal());
            assertEquals("Number of developers used", 0, developerType.getUsed());
            // A one-element array lets the anonymous runnable hand its failure back to the test
            // thread, which rethrows it after join.
            final Throwable[] thrown = new Throwable[1];
                Thread getTypesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker runs as admin because a new thread does not carry the test's
                        // secure user context.
                        TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
                            @Override
                            public Object run() throws TeamRepositoryException {
                                IContributor contrib = getNewContrib();
                                for (int i = 0; i < 1000; ++i) {
                                    licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                                    licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                                }
                                return null;
                            }});
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                }
            });
            getTypesThread.start();
            try {
                // Each thread uses its own new contributor, so the two threads compete for the
                // shared seat pool rather than for one contributor's assignment.
                IContributor contrib = getNewContrib();
                while (getTypesThread.isAlive()) {
                    licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                    licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                }
            } finally {
                getTypesThread.join();
            }
            // The worker's failure is rethrown only after join, so the thread always finishes
            // before the purchase count is reset.
            if (thrown[0] != null)
                throw thrown[0];
        } finally {
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 0);
        }
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"floating-good-developer.jar"})
    public void testAssertAndAssignFloatingInTransaction() throws TeamRepositoryException {
        // asserting and assigning a floating license within one transaction must succeed

        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        String[] assignedLicenses = licenseAdminService.getAssignedLicenses(getAuthenticatedContributorHandle());
        assertEquals("No license assignments", 0, assignedLicenses.length);
        try {
            // The assert and the assignment run inside one transaction here; the test passes only
            // if assertLicenseAndAssign can both consume a floating lease and record the
            // assignment without conflicting with itself.
            getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
                @Override
                public Object run() throws TeamRepositoryException {
                    licenseService.assertLicenseAndAssign("floating-good-test");
                    return null;
                }});
        } finally {
            licenseAdminService.unassignAllLicenses(getAuthenticatedContributorHandle());
        }
    }

    @Secure(userid="TestJazzAdmin1")
    public void testCheckLicenses() throws Exception {
        String badOperationId = "server-bad-operation";
        String[] operationIds = new String[] { "server-good-operation", badOperationId };
        IContributorHandle contributor = getContributor("TestJazzUser1");
        // The bad operation is revoked so the batch check returns null for the granted operation
        // and a non-null reason for the revoked one, in the order of operationIds.
        licenseAdminService.revokeLicense(badOperationId);
        try {
            // batch check
            String[] checkResults = licenseService.checkLicenses(operationIds);
            assertNotNull(checkResults);
            assertNull(checkResults[0]);
            assertNotNull(checkResults[1]);
            
            // single check
            operationIds = new String[] { "good-contributor-operation" };
            // Without an assigned license the contributor operation is refused; after the
            // developer license is assigned the same check returns null.
            checkResults = licenseService.checkLicensesForContributor(operationIds, contributor);
            assertNotNull(checkResults);
            assertNotNull(checkResults[0]);
            
            licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
            checkResults = licenseService.checkLicensesForContributor(operationIds, contributor);
            assertNotNull(checkResults);
            assertNull(checkResults[0]);
        } finally {
            licenseAdminService.restoreLicense(badOperationId);
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
        }
    }

    /**
     * Ensure that cached license assertion results are properly invalidated.
     */
    @Secure(userid="TestJazzAdmin1")
    public void testRevokeLicenseInvalidatesCachedAssertionResults() throws TeamRepositoryException {
        String operationId = "good-developer-operation";
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
        try {
            // populate the caches with results by asserting and checking the asserted license
            licenseService.assertLicense(operationId);
            licenseService.assertLicenseForContributor(operationId, contributor);
            String[] results;
            results = licenseService.checkLicenses(new String[] { operationId });
            assertNull(results[0]);
            results = licenseService.checkLicensesForContributor(new String[] { operationId }, contributor);
            assertNull(results[0]);
            
            // revoking the license must invalidate the cached results
            licenseAdminService.revokeLicense(operationId);
            try {
                // check that the assertion now fails
                try {
                    licenseService.assertLicense(operationId);
                    fail("The license assertion should have failed");
                } catch (LicenseNotGrantedException e) {
                }
                try {
                    licenseService.assertLicenseForContributor(operationId, contributor);
                    fail("The license assertion should have failed");
                } catch (LicenseNotGrantedException e) {
                }
                // rerun the checks
                results = licenseService.checkLicenses(new String[] { operationId });
                assertNotNull(results[0]);
                results = licenseService.checkLicensesForContributor(new String[] { operationId }, contributor);
                assertNotNull(results[0]);
            }
            finally {
                // Restore runs before unassign so the operation is usable again even when the
                // assertions above fail.
                licenseAdminService.restoreLicense(operationId);
            }
        } finally {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    public void testCheckContributorLicenses() throws Exception {
        String[] operationIds = new String[] { "good-contributor-operation" };
        IContributorHandle contributor = getContributor("TestJazzUser1");
        try {
            // single check
            String[] checkResults = licenseService.checkLicensesForContributor(operationIds, contributor);
            assertNotNull(checkResults);
            assertNotNull(checkResults[0]);
            
            licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
            checkResults = licenseService.checkLicensesForContributor(operationIds, contributor);
            assertNotNull(checkResults);
            assertNull(checkResults[0]);
        } finally {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
        }
    }

    public void testAssertSuccess() throws LicenseNotGrantedException {
        licenseService.assertLicense("server-good-operation");
    }

    public void testAsyncAssert() throws InterruptedException, TeamRepositoryException {
        IAsynchronousTaskSchedulerService scheduler = getService(IAsynchronousTaskSchedulerService.class);

        // A null result means the license check in the asynchronous task passed; a non-null one
        // holds the reason it failed.
        assertNull("server operation", AsyncLicenseCheckingTask.testAsyncLicense("server-good-operation", scheduler));
        assertNull("allowed contributor operation", AsyncLicenseCheckingTask.testAsyncLicense("good-developer-operation", scheduler));
        assertNotNull("not-allowed contributor operation", AsyncLicenseCheckingTask.testAsyncLicense("better-developer-operation", scheduler));
    }

    @InstallLicenses({"better-developer-floating.jar"})
    public void testAsyncAssertFloating() throws Exception {
        // Floating licenses appear only after installation finishes, so the test waits before
        // counting leases.
        waitForFloatingLicense("com.ibm.team.repository.test.developer.better.float");

        List activeLeases = licenseAdminService.getUsedLicenseInfo().getActiveLeases();
        assertEquals("Before assert active leases", 0, activeLeases.size());

        IAsynchronousTaskSchedulerService scheduler = getService(IAsynchronousTaskSchedulerService.class);

        assertNull("better floating operation", AsyncLicenseCheckingTask.testAsyncLicense("better-developer-operation", scheduler));

        activeLeases = licenseAdminService.getUsedLicenseInfo().getActiveLeases();
        // An asynchronous assertion of a floating operation must leave no active lease behind.
        assertEquals("After assert active leases", 0, activeLeases.size());
    }

    public void testAssertFailed() throws LicenseNotGrantedException {
        String operationId = "server-good-operation";
        licenseAdminService.revokeLicense(operationId);
        try {
            licenseService.assertLicense(operationId);
            fail("LicenseNotGrantedException should have been thrown");
        }
        catch (LicenseNotGrantedException e) {
        }
        finally {
            licenseAdminService.restoreLicense(operationId);
        }
        // After restoreLicense the same assertion must pass again, showing the revocation did not
        // remain cached.
        licenseService.assertLicense(operationId);
    }

    /**
     * <p>
     * Test asserting license. Assert will fail and a suggestion will be provided where a matching license exists.
     * </p> 
     */
    @Secure(userid = "TestJazzAdmin1")
    public void testAssertFailedWithSuggestion() throws LicenseNotGrantedException, TeamRepositoryException {

        IContributorHandle user1 = getContributor("TestJazzUser1");

        try {
            licenseAdminService.assignLicense(user1, "com.ibm.team.repository.test.developer");
            
            //We expect to receive an error because good-developer-test should NOT be granted, but a 
            // suggestion of a license to grant.
            try {
                // The test runs as TestJazzAdmin1 while the license goes to TestJazzUser1, so this
                // assertion fails; its message should name the operation and suggest the Developer
                // license that would grant it.
                licenseService.assertLicense("good-developer-test");
                fail("The license should have not been granted");
            }
            catch (LicenseNotGrantedException exp) {
                AssertExceptionUtil.assertExceptionMessageContains(exp, "good-developer-test");
                //Developer license should be suggested
                AssertExceptionUtil.assertExceptionMessageContains(exp, "Developer");
            }
    
            //We expect to receive an error because completely-random-operation should NOT be granted, but no
            //suggestion of a license to grant
            try {
                licenseService.assertLicense("completely-random-operation");
                fail("The license should not have been granted");
            }
            catch (LicenseNotGrantedException exp) {
                AssertExceptionUtil.assertExceptionMessageContains(exp, "completely-random-operation");
                // No license covers this operation, so the message must not suggest Developer.
                AssertExceptionUtil.assertExceptionMessageDoesNotContain(exp, "Developer");
            }
        } finally {
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer");
        }
    }

}
