/*
 * Drives the license service and the license admin service end to end. The tests install and
 * preview key files, assign and unassign contributor licenses, assert and check operations, and
 * handle floating-license leases, purchase counts, trial activation, superseding keys and default
 * license ids. Most tests follow the same pattern: arrange state through the admin service, check
 * what the license service or the listings report, then undo every change in finally blocks so the
 * next test starts from the baseline that setUp checks. Annotations on each test declare the key
 * files it expects, the user it runs as and the server modes it runs in. A few tests start worker
 * threads, a thread pool or an embedded HTTP server, and private helpers look up used counts,
 * installed types and contributors with two identities.
 */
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
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import java.net.URL;
import org.eclipse.core.runtime.FileLocator;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import java.io.FileInputStream;
import java.util.jar.JarInputStream;
import com.ibm.team.repository.common.PolicySupersededException;
import com.ibm.team.repository.common.ILicenseAssignmentResult;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import java.net.BindException;
import java.util.concurrent.atomic.AtomicInteger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.tests.internal.RepositoryTestsActivator;
import com.ibm.team.repository.service.tests.utils.BundleStarter;
import com.ibm.team.repository.service.tests.utils.BundleStopper;
import com.ibm.team.repository.service.tests.utils.NotifyingBundleListener;
import java.util.concurrent.CountDownLatch;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

public class LicenseServiceTests extends AbstractLicenseTest {

    private static final int MAX_PORTS_TO_USE = 5;

    public LicenseServiceTests(String name) {
        super(name);
    }

    /**
     * Resolves a fixed test account's user id to a contributor handle through the contributor
     * service. Tests use it when the license holder must differ from the authenticated caller, or
     * when they need a handle for an account before switching to it.
     */
    protected IContributorHandle getContributor(String uid) throws TeamRepositoryException {
        return contribService.fetchContributorByUserId(uid);
    }

    /**
     * Every test starts by proving that no default license is configured. This is why each test
     * that calls updateDefaultLicenses removes the defaults in a finally block: a leftover default
     * would fail the next test's setUp rather than the test that left it behind.
     */
    @Override
    public void setUp() throws Exception { 
        super.setUp();
        assertNoDefaultLicenses();
    }

    /**
     * A single valid default id is validated, saved and read back through the single-id getter,
     * and must come back unchanged. removeDefaultLicenses in finally keeps the setUp check passing
     * for later tests.
     */
    @InstallLicenses({"good-contributor.jar"})
    public void testGetDefaultLicenseId1() throws Exception, IOException {
        try  {
            String licenseId = "com.ibm.team.repository.test.contributor";
            // Validation runs first, so an id with validation errors fails the assertion and
            // updateDefaultLicenses is never reached with it.
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId));
            updateDefaultLicenses(licenseId);
            String licenseIdRetrieved  =  defaultLicenseProviderService.getDefaultLicenseId();
            assertNotNull(licenseIdRetrieved, licenseIdRetrieved);
            assertEquals(licenseId, licenseIdRetrieved);
        } finally {
            removeDefaultLicenses();
        }
    }

    /**
     * With two default ids saved, the single-id getter has no single answer and must throw;
     * reaching fail means it returned a value, which the message prints. The caught exception's
     * message must carry the service's error code.
     */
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
            assertTrue(e.getMessage().contains("CRJAZ2304E"));
        } finally {
            removeDefaultLicenses();
        }
    }

    /**
     * One default id saved, then read through the array getter, which is wrapped as a list so size
     * and contains can be checked directly.
     */
    @InstallLicenses({"test-developer.jar"})
    public void testGetDefaultLicenseIds1() throws Exception, IOException {
        try {
            String licenseId1 = "com.ibm.team.repository.test.developer";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1));
            updateDefaultLicenses(licenseId1);
            List<String> licenseIdsRetrieved = Arrays.asList(defaultLicenseProviderService.getDefaultLicenseIds());
            // Size is checked apart from membership so that an unexpected extra id also fails, not
            // only a missing one.
            assertTrue(licenseIdsRetrieved.toString(), licenseIdsRetrieved.size()  ==  1);
            assertTrue(String.format("Actual Default Licenses: %s\nExpected default license: %s", licenseIdsRetrieved, licenseId1), licenseIdsRetrieved.contains(licenseId1));
        } finally {
            removeDefaultLicenses();
        }
    }

    /**
     * Same as the single-id case but with two ids from different test products, which validate
     * together without conflict.
     */
    @InstallLicenses({"test-developer.jar", "test-product-2.jar"})
    public void testGetDefaultLicenseIds2() throws Exception, IOException {
        try {
            String licenseId1 = "com.ibm.team.repository.test.developer";
            String licenseId2 = "com.ibm.team.repository.test2.developer";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1, licenseId2));
            updateDefaultLicenses(licenseId1, licenseId2);
            List<String> licenseIdsRetrieved = Arrays.asList(defaultLicenseProviderService.getDefaultLicenseIds());
            // Each id is checked with contains, so the test does not depend on the order in which
            // the service returns the ids.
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
            String licenseId1 = "com.ibm.team.repository.test.developercom.ibm.team.repository.test.contributor";
            assertNoConfigValidationErrors(validateDefaultLicenses(licenseId1));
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

    /**
     * Two default ids from different test products must validate with no errors. Nothing is saved
     * here, but the defaults are still cleared in finally to keep the setUp check cheap to reason
     * about.
     */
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
        // Background reader: 1000 rounds of fetching the contributor license types and the server
        // license type, racing the writes on the test thread. Errors on this thread are only
        // logged, so they never fail the test.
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
            // The test thread keeps creating a fresh contributor and assigning then unassigning
            // the developer license for as long as the reader is alive, so the number of write
            // rounds depends on timing. Each assign is paired with an unassign, so the rounds
            // leave no assignment behind.
            while (getTypesThread.isAlive()) {
                IContributor contrib = getNewContrib();
                licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
            }
        } finally {
            // join sits in finally, so an exception on the test thread still waits for the reader
            // to finish before the test ends.
            getTypesThread.join();
        }
    }

    @TestRunMode(mode={TestMode.COMPATIBILITY})
    @Secure(userid="TestJazzAdmin1")
    public void testMultithreaded2() throws InterruptedException, TeamRepositoryException {
        // The authenticated admin gets the developer license before the pool starts; the finally
        // block removes it again even when a task or the wait fails.
        IContributorHandle contributorHandle = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributorHandle, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
        try {
            // One shared Callable asserts the operation for that contributor and returns a refusal
            // instead of throwing, so a denied assertion shows up as a non-null future result.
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
            // The same task is submitted 1000 times to a pool of 50 threads, about 20 tasks per
            // thread, so many assertions for the same contributor overlap.
            for (int i = 0; i < 1000; i++) {
                taskList.add(c);
            }
            ExecutorService svc = Executors.newFixedThreadPool(50);
            // invokeAll blocks until every task finishes or 2 * 60 = 120 seconds pass; any task
            // still running at that point is cancelled.
            List<Future<TeamRepositoryException>> futures = svc.invokeAll(taskList, 2 * 60, TimeUnit.SECONDS);
            for (Future<TeamRepositoryException> future : futures) {
                try {
                    // A non-null result means one of the concurrent assertions was refused, and
                    // the test fails with that refusal's message.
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

        // Waits until the floating key is usable before either thread touches it, so the first
        // assertion does not race the key's registration.
        waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        final IContributorHandle contributorHandle = getAuthenticatedContributorHandle();
        final IContributorRecordHandle contributorRecordHandle = getAuthenticatedContributorRecordHandle();
        final List<IContributorIdentity> contributorIdentities = getAuthenticatedContributorIdentities();
        // Copies the authenticated contributor's identity ids into an array, because the worker's
        // service context takes the identities as a UUID array.
        final UUID[] identities = new UUID[contributorIdentities.size()];
        int i = 0;
        for (IContributorIdentity id : contributorIdentities) {
            identities[i++] = id.getId();
        }
        
        Thread getTypesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker sets the contributor, contributor record, identities and user id on
                // the context it obtains, copying the authenticated admin, before its 1000
                // getLicenseTypes calls. Without this its calls would not carry the admin's
                // identity.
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
            // Each round assigns the floating license, asserts an operation that needs it and
            // unassigns in a nested finally. A refused assertion therefore never leaves the
            // assignment behind for the next round or test.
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
        // A purchase count of 1 raises the developer total to 2, so the worker's contributor and
        // the test thread's contributor can hold the license at the same time. The outer finally
        // sets the count back to 0.
        licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
        try {
            IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
            assertNotNull("Developer type", developerType);
            // Expected state before either thread starts: 2 in total after the purchase, 0 in use.
            assertEquals("Number of developers available", 2, developerType.getTotal());
            assertEquals("Number of developers used", 0, developerType.getUsed());
            // Runnable.run cannot throw checked exceptions, so the worker stores anything it
            // throws in this one-slot array and the test rethrows it after join.
            final Throwable[] thrown = new Throwable[1];
                Thread getTypesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker wraps its 1000 assign/unassign rounds in runAsAdmin to get
                        // the admin rights the assignments need. It uses one new contributor of
                        // its own for every round.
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
                // The test thread creates its contributor once and reuses it for every round. With
                // the total at 2, this contributor and the worker's can both be assigned at once
                // without hitting the limit.
                IContributor contrib = getNewContrib();
                while (getTypesThread.isAlive()) {
                    licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                    licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer"); //$NON-NLS-1$
                }
            } finally {
                getTypesThread.join();
            }
            // Checked only after join, so the worker has finished and its slot holds its final
            // outcome.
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
        // The admin must start with no assignments, so any assignment seen afterwards came from
        // the assertion. unassignAllLicenses in finally clears whatever the assertion assigned.
        String[] assignedLicenses = licenseAdminService.getAssignedLicenses(getAuthenticatedContributorHandle());
        assertEquals("No license assignments", 0, assignedLicenses.length);
        try {
            // runInTransaction wraps the call, so asserting the floating license and assigning it
            // both happen inside one transaction.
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
        // Revoking one of the two operations up front makes the batch result mix an allowed entry
        // and a refused one.
        String badOperationId = "server-bad-operation";
        String[] operationIds = new String[] { "server-good-operation", badOperationId };
        IContributorHandle contributor = getContributor("TestJazzUser1");
        licenseAdminService.revokeLicense(badOperationId);
        try {
            // batch check
            String[] checkResults = licenseService.checkLicenses(operationIds);
            // Results line up with the operation ids by index. A null entry means the operation
            // passed and a non-null entry means it did not: the good server operation passes and
            // the revoked one fails.
            assertNotNull(checkResults);
            assertNull(checkResults[0]);
            assertNotNull(checkResults[1]);
            
            // single check
            operationIds = new String[] { "good-contributor-operation" };
            // TestJazzUser1 has no license yet, so the contributor operation is refused. After the
            // developer license is assigned, the same check returns null for it.
            checkResults = licenseService.checkLicensesForContributor(operationIds, contributor);
            assertNotNull(checkResults);
            assertNotNull(checkResults[0]);
            
            licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
            checkResults = licenseService.checkLicensesForContributor(operationIds, contributor);
            assertNotNull(checkResults);
            assertNull(checkResults[0]);
        } finally {
            // The operation is restored before the unassign, and both run even when an assertion
            // fails. Later tests then see the operation granted and the user without a license.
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
        // The license is assigned before the first assertions, so every cached result is a
        // success. Any later refusal can only come from the revocation clearing those cached
        // entries.
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
        try {
            // populate the caches with results by asserting and checking the asserted license
            licenseService.assertLicense(operationId);
            licenseService.assertLicenseForContributor(operationId, contributor);
            String[] results;
            results = licenseService.checkLicenses(new String[] { operationId });
            // Both check paths must report success (a null entry) before the revoke, so that their
            // later non-null results show a change.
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
                // The nested finally restores the operation before the outer finally unassigns, so
                // both undo steps run even if a check after the revoke fails.
                licenseAdminService.restoreLicense(operationId);
            }
        } finally {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    public void testCheckContributorLicenses() throws Exception {
        // Same contributor check as in testCheckLicenses, without the revoked server operation:
        // refused while TestJazzUser1 has no license, allowed once the developer license is
        // assigned.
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
        // Runs with no assignment and no annotation; the server-level operation must pass without
        // any contributor license.
        licenseService.assertLicense("server-good-operation");
    }

    public void testAsyncAssert() throws InterruptedException, TeamRepositoryException {
        // The scheduler is looked up once and passed to every check. Each check runs the assertion
        // as an asynchronous task: server and developer operations must come back null, and the
        // better-developer operation must come back with a refusal.
        IAsynchronousTaskSchedulerService scheduler = getService(IAsynchronousTaskSchedulerService.class);

        assertNull("server operation", AsyncLicenseCheckingTask.testAsyncLicense("server-good-operation", scheduler));
        assertNull("allowed contributor operation", AsyncLicenseCheckingTask.testAsyncLicense("good-developer-operation", scheduler));
        assertNotNull("not-allowed contributor operation", AsyncLicenseCheckingTask.testAsyncLicense("better-developer-operation", scheduler));
    }

    @InstallLicenses({"better-developer-floating.jar"})
    public void testAsyncAssertFloating() throws Exception {
        // An assertion run as an asynchronous task against a floating key must leave no lease
        // behind: the active lease count is 0 both before and after.
        waitForFloatingLicense("com.ibm.team.repository.test.developer.better.float");

        List activeLeases = licenseAdminService.getUsedLicenseInfo().getActiveLeases();
        assertEquals("Before assert active leases", 0, activeLeases.size());

        IAsynchronousTaskSchedulerService scheduler = getService(IAsynchronousTaskSchedulerService.class);

        assertNull("better floating operation", AsyncLicenseCheckingTask.testAsyncLicense("better-developer-operation", scheduler));

        activeLeases = licenseAdminService.getUsedLicenseInfo().getActiveLeases();
        assertEquals("After assert active leases", 0, activeLeases.size());
    }

    public void testAssertFailed() throws LicenseNotGrantedException {
        String operationId = "server-good-operation";
        // The revocation is undone in finally before the last assertion, which must then pass
        // again, showing that restoreLicense reverses revokeLicense.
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
        licenseService.assertLicense(operationId);
    }

    /**
     * <p>
     * Test asserting license. Assert will fail and a suggestion will be provided where a matching license exists.
     * </p> 
     */
    @Secure(userid = "TestJazzAdmin1")
    public void testAssertFailedWithSuggestion() throws LicenseNotGrantedException, TeamRepositoryException {

        // The developer license goes to TestJazzUser1, not to the authenticated admin, so the
        // admin's own assertions below are refused. The finally block unassigns it.
        IContributorHandle user1 = getContributor("TestJazzUser1");

        try {
            licenseAdminService.assignLicense(user1, "com.ibm.team.repository.test.developer");
            
            //We expect to receive an error because good-developer-test should NOT be granted, but a 
            // suggestion of a license to grant.
            try {
                licenseService.assertLicense("good-developer-test");
                fail("The license should have not been granted");
            }
            catch (LicenseNotGrantedException exp) {
                // The refusal message must name the refused operation; the next check looks for
                // the suggested license in the same message.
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
                AssertExceptionUtil.assertExceptionMessageDoesNotContain(exp, "Developer");
            }
        } finally {
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer");
        }
    }

	@Secure(userid="TestJazzUser1")
	public void testNeedsAdminPermission() throws TeamRepositoryException, IOException {
		// Runs as TestJazzUser1. Each of the four admin calls (add, assign, unassign, remove) must
		// throw PermissionDeniedException; reaching any fail means that call went through.
		IContributorHandle user2 = getContributor("TestJazzUser2");
		byte[] defaultCalBytes = null;
		// The key bytes are read once and used for both the add and the remove attempts.
		defaultCalBytes = getLicenseBytes("default-cal.jar");
		
		try {
			licenseAdminService.addLicense(defaultCalBytes);
			fail("Non-admin user should not be able to add licenses");
		}
		catch (PermissionDeniedException e) {
			// Pass
		}
		
		try {
			licenseAdminService.assignLicense(user2, "com.ibm.team.repository.test.developer");
			fail("Non-admin user should not be able to assign licenses");
		}
		catch (PermissionDeniedException e) {
			// Pass
		}
		
		try {
			licenseAdminService.unassignLicense(user2, "com.ibm.team.repository.test.developer");
			fail("Non-admin users should not be able to unassign a license");
		}
		catch (PermissionDeniedException e) {
			// Pass
		}

		try {
			licenseAdminService.removeLicense(defaultCalBytes);
			fail("Non-admin users should not be able to remove a license.");
		}
		catch (PermissionDeniedException e) {
			// Pass
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	public void testAssertDefaultCAL() throws TeamRepositoryException, IOException {
		// The developer license goes to TestJazzUser1 while the admin asserts good-default-test
		// itself. The admin is refused before the default CAL key is installed and granted after.
		IContributorHandle user1 = getContributor("TestJazzUser1");
		
		licenseAdminService.assignLicense(user1, "com.ibm.team.repository.test.developer");
		try {
			licenseService.assertLicense("good-default-test");
			fail("The license should not have been granted");
		}
		catch (LicenseNotGrantedException e) {
			// Pass
		}
		
		byte[] defaultCalBytes = getLicenseBytes("default-cal.jar");
		licenseAdminService.addLicense(defaultCalBytes);
		try {
			licenseService.assertLicense("good-default-test");
		}
		catch (LicenseNotGrantedException e) {
			fail("The license should have been granted");
		}
		finally {
			// Cleanup unassigns TestJazzUser1 and removes the default CAL key, so later tests
			// start without a default contributor license.
			licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer");
			licenseAdminService.removeLicense(defaultCalBytes);
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	public void testAssertWhenImpersionating() throws TeamRepositoryException, ExecutionException {
		// TestJazzAdmin1 is both the authenticated user and the license holder. The assertion then
		// runs while impersonating the ADMIN contributor and must still be granted.
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		
		licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
		try {
			IContributorHandle contrib2 = contributorService.fetchContributorByUserId("ADMIN");
			IImpersonationService impersonationService = getService(IImpersonationService.class);
			impersonationService.runAs(contrib2, new IImpersonationService.ImpersonationRunnable() {
				public void run() throws Exception {
					try {
						licenseService.assertLicense("good-developer-test");
					}
					catch (LicenseNotGrantedException e) {
						fail("The license should have been granted");
					}
				}
			});
		}
		finally {
			licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	public void testAsertLicenseFromPostTransactionTask() throws TeamRepositoryException, InterruptedException {
		
		// Each check asserts from a task run after a transaction. Null counts as granted, so only
		// the better-developer operation is expected to come back refused.
		assertNull("server operation", checkPostTransactionLicenseAssert("server-good-operation"));
		assertNull("allowed contributor operation", checkPostTransactionLicenseAssert("good-developer-operation"));
		assertNotNull("not-allowed contributor operation", checkPostTransactionLicenseAssert("better-developer-operation"));
	}
	/**
	 * Runs a transaction whose body schedules a post-transaction license check and returns its
	 * UUID. runInTransaction passes that UUID out, and waitForResult uses it to fetch the refusal
	 * the task recorded; the callers treat null as granted.
	 */
	private LicenseNotGrantedException  checkPostTransactionLicenseAssert(final String operationId) throws TeamRepositoryException, InterruptedException {
		ITransactionService transactionService = getService(ITransactionService.class);
		UUID result = (UUID) transactionService.runInTransaction(true, new ITransactionRunnable<UUID>() {
			public UUID run() throws TeamRepositoryException {
				return PostTransactionLicenseCheck.testAsyncLicense(operationId, transactionService);
			}
		});
		
		LicenseNotGrantedException licenseException = PostTransactionLicenseCheck.waitForResult(result);
		return licenseException;
	}

	@Secure(userid="TestJazzAdmin1")
	@InstallLicenses({"good-contributor.jar"})
	public void testAssertInheritedBehavior() throws TeamRepositoryException {
		// The contributor license is assigned to the admin and good-contributor-operation must
		// pass. The finally block unassigns it either way.
		IContributorHandle contributor = getAuthenticatedContributorHandle();
		
		licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.contributor");
		
		try {
			licenseService.assertLicense("good-contributor-operation");
		}
		finally {
			licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.contributor");
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	@InstallLicenses({"expired-good-trial.jar"})
	public void testAssertAfterServerExpired() throws TeamRepositoryException {
		// With the expired trial key installed, a server-level operation still passes, but the
		// developer operation is refused with a message that mentions expiry.
		IContributorHandle contributor = getAuthenticatedContributorHandle();
		
		licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
		
		try {
			licenseService.assertLicense("server-good-test");
			try {
				licenseService.assertLicense("good-developer-operation");
				fail("An exception should have been thrown");
			}
			catch (LicenseNotGrantedException exp) {
				AssertExceptionUtil.assertExceptionMessageContains(exp, "expired");
			}
		}
		finally {
			licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	@InstallLicenses({"expired-contributor.jar", "expired-developer.jar"})
	public void testAssertAfterCALExpired() throws TeamRepositoryException, IOException {
		IContributorHandle contributor = getAuthenticatedContributorHandle();
		
		// The regular developer key is removed after the assignment, so only the expired
		// contributor and developer keys remain to cover the contributor operation. The refusal
		// must mention expiry.
		licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.contributor");
		licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
		
		try {
			licenseService.assertLicense("server-good-test");
			try {
				licenseService.assertLicense("good-contributor-operation");
				fail("An exception should have been thrown");
			}
			catch (LicenseNotGrantedException exp) {
				AssertExceptionUtil.assertExceptionMessageContains(exp, "expired");
			}
		}
		finally {
			licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.contributor");
		}
	}
	
	public void testIllegalArgument() {
		try {
			licenseService.assertLicense(null);
			fail("IllegalArgumentException should have been thrown");
		}
		catch (LicenseNotGrantedException e) {
		}
		catch (IllegalArgumentException e) {
			// pass
		}
		
		try {
			licenseService.assertLicense("");
			fail("IllegalArgumentException should have been thrown");
		}
		catch (LicenseNotGrantedException e) {
		}
		catch (IllegalArgumentException e) {
			// pass
		}
	}
	
	/**
	 * Every listed type must have a non-blank name and description (after trim, the length must be
	 * above 0) and a non-null id. An empty array fails the first check before the loop.
	 */
	public void testGetLicenseTypes() throws TeamRepositoryException {
		IContributorLicenseType[] types= licenseAdminService.getLicenseTypes();
		
		assertTrue("At least one license type should be available", types.length > 0);
		
		for (IContributorLicenseType type : types) {
			assertNotNull("name was null", type.getName());
			assertTrue("name was empty", type.getName().trim().length() > 0);
			assertNotNull("description was null", type.getDescription());
			assertTrue("description was empty", type.getDescription().trim().length() > 0);
			assertNotNull("id was null", type.getId());
		}
	}
	
	public void testGetLicenseTypesMultipleTimes() throws TeamRepositoryException {
		// Three back-to-back calls must each complete without an exception.
		licenseAdminService.getLicenseTypes();
		licenseAdminService.getLicenseTypes();
		licenseAdminService.getLicenseTypes();
	}
	
	@InstallLicenses({"default-cal.jar"})
	public void testGetLicenseTypesIgnoresDefault() throws TeamRepositoryException {
		// The default CAL key is installed by the annotation, yet its type must not appear in the
		// listed types.
		IContributorLicenseType defaultType = findType("com.ibm.team.repository.test.default");
		assertNull("default tyep should not be found", defaultType);
	}
	
	public void testAddLicenses_DoesntResturnDefault() throws TeamRepositoryException, IOException {
		// getLocalFileName gives a file path for the key, and addLicenses with false previews it.
		// The returned info must also leave out the default type.
		String defaultCalFile = getLocalFileName("default-cal.jar");
		
		ILicensesInfo info = licenseAdminService.addLicenses(new String[] { defaultCalFile }, false);
		IContributorLicenseType defaultType = findType("com.ibm.team.repository.test.default", info);
		assertNull("default tyep should not be found", defaultType);
	}
	
	@InstallLicenses({"good-contributor.jar"})
	public void testLicenseTypeInherits() throws TeamRepositoryException {
		// The contributor key must report the fixed test product, edition and variant names.
		IContributorLicenseType calType = findType("com.ibm.team.repository.test.contributor");
		
		assertNotNull("Contributor license should be installed", calType);
		assertEquals("product", "Test product", calType.getProductName());
		assertEquals("edition", "Good edition", calType.getEditionName());
		assertEquals("variant", "Test variant", calType.getVariantName());
	}
	
	public void testAssignUnassignLicenses() throws TeamRepositoryException {
		// Picks the first type with room for one more assignment: a total of -1 counts as
		// unlimited, otherwise used must be below total. For example, a type with total 5 and 5
		// used is skipped, and one with 4 used is taken.
		IContributorLicenseType[] types= licenseAdminService.getLicenseTypes();
		
		String licenseToUse = null;
		for (IContributorLicenseType type : types) {
			if (type.getTotal() == -1 || type.getUsed() < type.getTotal()) {
				licenseToUse = type.getId();
				break;
			}
		}
		assertNotNull("Could not find license to test with", licenseToUse);
		
		IContributor contributor = getNewContrib();
		
		// A freshly created contributor must start with no assignments.
		String[] assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("Default liceneses", 0, assignedLicenses.length);
		
		licenseAdminService.assignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After assign", 1, assignedLicenses.length);
		assertEquals("License was added", licenseToUse, assignedLicenses[0]);
		
		// Assigning the same license a second time must leave a single entry, so repeated
		// assignment does not duplicate it.
		licenseAdminService.assignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After assign 2", 1, assignedLicenses.length);
		assertEquals("License was added 2", licenseToUse, assignedLicenses[0]);
		
		licenseAdminService.unassignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After unassign", 0, assignedLicenses.length);
		
		
		// A second unassign of a license that is no longer assigned must not throw and leaves zero
		// entries.
		licenseAdminService.unassignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After unassign 2", 0, assignedLicenses.length);
	}

	@InstallLicenses({"product2-type1.jar"})
	public void testAssignEffectsServerUsedCounts() throws TeamRepositoryException {
		// The product2 key leaves the server with a limit of 2 contributors and none in use.
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		assertEquals("Max contributors", 2, serverLicenseType.getMaxContributors());
		assertEquals("Used contributors", 0, serverLicenseType.getUsedContributors());
		
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
		try {
			serverLicenseType = licenseAdminService.getServerLicenseType();
			assertEquals("Max contributors 2", 2, serverLicenseType.getMaxContributors());
			assertEquals("Used contributors 2", 1, serverLicenseType.getUsedContributors());
			
			// A second license on the same contributor still counts as one used contributor, so
			// the count reads 1 of 2 both before and after.
			licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.product2.type1");
			try {
				serverLicenseType = licenseAdminService.getServerLicenseType();
				assertEquals("Max contributors 3", 2, serverLicenseType.getMaxContributors());
				assertEquals("Used contributors 3", 1, serverLicenseType.getUsedContributors());
			}
			finally {
				licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.product2.type1");
			}
		}
		finally {
			licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
		}
	}

	public void testUninstalledLicenseDoesntAffectUsedCounts() throws TeamRepositoryException, IOException {
		// Baseline: no contributor counts against the server.
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		assertEquals("Used contributors", 0, serverLicenseType.getUsedContributors());
		
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		
		byte[] contributorLicenseBytes = getLicenseBytes("good-contributor.jar");
		licenseAdminService.addLicense(contributorLicenseBytes);
		try {
			licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.contributor");
			try {
				serverLicenseType = licenseAdminService.getServerLicenseType();
				assertEquals("Used contributors 1", 1, serverLicenseType.getUsedContributors());
				
				// Removing the key while the assignment still exists drops the used count from 1
				// to 0, so the server count only includes licenses of installed types. The inner
				// finally unassigns, then the outer finally removes the key again.
				licenseAdminService.removeLicense(contributorLicenseBytes);
				serverLicenseType = licenseAdminService.getServerLicenseType();
				assertEquals("Used contributors 2", 0, serverLicenseType.getUsedContributors());
			}
			finally {
				licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.contributor");				
			}
		}
		finally {
			licenseAdminService.removeLicense(contributorLicenseBytes);
		}
	}
	
	@InstallLicenses({"good-contributor.jar"})
	public void testAssignOverServerMaxFails() throws TeamRepositoryException {
		// Two contributors on two different licenses fill the server limit of 2.
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		assertEquals("Max contributors", 2, serverLicenseType.getMaxContributors());
		assertEquals("Used contributors", 0, serverLicenseType.getUsedContributors());
		
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
		IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
		
		licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
		licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.contributor");
		try {
			serverLicenseType = licenseAdminService.getServerLicenseType();
			assertEquals("Max contributors 2", 2, serverLicenseType.getMaxContributors());
			assertEquals("Used contributors 2", 2, serverLicenseType.getUsedContributors());
			// A third contributor would exceed the limit. Any TeamRepositoryException counts as
			// the expected refusal, and the counts are read again afterwards to show that the
			// failed assignment changed nothing.
			try {
				licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.contributor");
				fail("The assignment should have failed");
			}
			catch (TeamRepositoryException e) {
				// Pass - should not have been able to assign
			}
			
			serverLicenseType = licenseAdminService.getServerLicenseType();
			assertEquals("Max contributors 2", 2, serverLicenseType.getMaxContributors());
			assertEquals("Used contributors 2", 2, serverLicenseType.getUsedContributors());
		}
		finally {
			licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
			licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.contributor");
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	public void testCALDisabledWhenOverServerMax() throws TeamRepositoryException, IOException {
		// Starts from a limit of 2. Installing the better policy and the locked better developer
		// key lets three contributors take the developer license, and its operation passes.
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		assertEquals("Max contributors", 2, serverLicenseType.getMaxContributors());
		assertEquals("Used contributors", 0, serverLicenseType.getUsedContributors());
		
		byte[] betterPolicyBytes = getLicenseBytes("better-policy.jar");
		licenseAdminService.addLicense(betterPolicyBytes);
		byte[] betterDeveloperBytes = getLicenseBytes("better-developer-locked.jar");
		licenseAdminService.addLicense(betterDeveloperBytes);
		try {	
			IContributorService contributorService = getService(IContributorService.class);
			IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
			IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
			IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
			
			licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
			licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.developer");
			licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.developer");
			
			try {
				licenseService.assertLicense("good-developer-operation");
			}
			catch (LicenseNotGrantedException e) {
				fail("The operation should have been allowed");
			}
			
			// Installing the good policy afterwards leaves 3 used against a maximum of 2. The
			// server itself keeps no disabled reason, but the developer type gets one and its
			// operation is refused.
			byte[] goodPolicyBytes = getLicenseBytes("good-policy.jar");
			licenseAdminService.addLicense(goodPolicyBytes);
			try {
				serverLicenseType = licenseAdminService.getServerLicenseType();
				assertEquals("Max contributors 2", 2, serverLicenseType.getMaxContributors());
				assertEquals("Used contributors 2", 3, serverLicenseType.getUsedContributors());
			
				assertNull("Server should not be disabled", serverLicenseType.getDisabledReason());
				
				IContributorLicenseType developerCAL = findType("com.ibm.team.repository.test.developer");
				assertNotNull("Developer cal should be disabled", developerCAL.getDisabledReason());
			
				try {
					licenseService.assertLicense("good-developer-operation");
					fail("The operation should have been forbidden");
				}
				catch (LicenseNotGrantedException e) {
				}
			}
			finally {
				licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
				licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
				licenseAdminService.unassignLicense(contrib3, "com.ibm.team.repository.test.developer");
			}
		}
		finally {
			// The outer cleanup removes the two keys added at the start, after the inner finally
			// has unassigned all three contributors.
			licenseAdminService.removeLicense(betterPolicyBytes);
			licenseAdminService.removeLicense(betterDeveloperBytes);
		}
	}
	
	@InstallLicenses({"better-policy.jar", "better-developer-locked.jar"})
	public void testAssignDuringEval() throws TeamRepositoryException {
		// A non-null server expiration time marks an evaluation key. During evaluation, four
		// developer assignments must leave the developer type enabled.
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		assertNotNull("server should be eval", serverLicenseType.getExpirationTime());
		
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
		IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
		IContributorHandle contrib4 = contributorService.fetchContributorByUserId("TestJazzUser2");
		
		try {
			licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
			licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.developer");
			licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.developer");
			licenseAdminService.assignLicense(contrib4, "com.ibm.team.repository.test.developer");
			
			IContributorLicenseType developerCAL = findType("com.ibm.team.repository.test.developer");
			assertNull("The developer CAL should not be disabled", developerCAL.getDisabledReason());
		}
		finally {
			licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
			licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
			licenseAdminService.unassignLicense(contrib3, "com.ibm.team.repository.test.developer");
			licenseAdminService.unassignLicense(contrib4, "com.ibm.team.repository.test.developer");
		}
	}
    
    /**
     * Strategy for how runUnassignmentTest releases a contributor's license: unassigning it,
     * deleting the contributor or archiving it. getName supplies the step's label for the failure
     * message.
     */
    private interface IUnassignAction {
        void unassign(String licenseId, IContributor contrib) throws TeamRepositoryException;
        String getName();
    }
    
    /**
     * Tests that unassigning a license from a contributor lowers the number of used licenses.
     */
    public void testAssignUnassignEffectsCount() throws TeamRepositoryException {
        // Releases the license through a direct unassign call.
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
                
                // The edit goes to a working copy, which saveContributor then persists. Setting
                // the archived flag alone must release the license.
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
        // Counts are taken relative to whatever was already in use. For example, a baseline of 0
        // must read 1 after the assign and 0 again after the release action.
        String licenseToUse = "com.ibm.team.repository.test.developer";
        
        int numUsed = getUsedLicenses(licenseToUse);
        
        IContributor contributor = getNewContrib();
        
        licenseAdminService.assignLicense(contributor, licenseToUse);
        
        // Holds the used count after the assignment, read again from the listed types.
        int licensesLeft = getUsedLicenses(licenseToUse);
        assertEquals("Licenes used after assign", (numUsed + 1), licensesLeft);
        
        unassignAction.unassign(licenseToUse, contributor);
        
        licensesLeft = getUsedLicenses(licenseToUse);
        // The message names the release action, so a failure shows which of unassign, delete or
        // archive left the count high.
        assertEquals(NLS.bind("Licenes ised after {0}", unassignAction.getName()), numUsed,
                licensesLeft);
    }
    
    /**
     * Assigns a license to a contributor record that has more than one identity,
     * then archives the contributor record.
     */
    public void testArchiveContributorRecordWithMultipleIdentitiesAndLicense() throws TeamRepositoryException {
        // Builds a contributor handle from the first identity's id, assigns the developer license
        // through it, then archives the whole contributor record. The test passes when
        // updateContributorRecords does not throw.
        IContributorRecord record = getContributorWithTwoIdentities();
        
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity) record.getIdentities().get(0)).getId(), null);
        
        licenseAdminService.assignLicense(handle, "com.ibm.team.repository.test.developer");
        
        IContributorService contribSvc  = getService(IContributorService.class);
        
        record = (IContributorRecord) record.getWorkingCopy();
        record.setArchived(true);
        contribSvc.updateContributorRecords(new IContributorRecord[] { record }, null);
    }
    
    /**
     * Similar to the {@link #testArchiveContributorRecordWithMultipleIdentitiesAndLicense()} test
     * but tests on archiving just one contributor who has two identities where just one of the
     * identities has a license assigned.
     */
    public void testArchiveContributorWithMultipleIdentitiesAndLicense() throws TeamRepositoryException {
        // Same setup, but archives only the contributor found through the record's first user id,
        // saving a working copy of the fully fetched item.
        IContributorRecord record = getContributorWithTwoIdentities();
        IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity) record.getIdentities().get(0)).getId(), null);
        
        licenseAdminService.assignLicense(handle, "com.ibm.team.repository.test.developer");
        
        IContributorService contribSvc = getService(IContributorService.class);
        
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
        // Same selection rule as testAssignUnassignLicenses: the first type that is unlimited (-1)
        // or has used below total.
        IContributorLicenseType[] types = licenseAdminService.getLicenseTypes();
        
        String licenseToUse = null;
        
        for (IContributorLicenseType type: types) {
            if (type.getTotal() == -1 || type.getUsed() < type.getTotal()) {
                licenseToUse = type.getId();
                break;
            }
        }
        
        assertNotNull("Could not find license to test with", licenseToUse);
        
        IContributor contributor = getNewContrib();
        
        licenseAdminService.assignLicense(contributor, licenseToUse);
        
        try {
            IContributorHandle[] licensedContributors = licenseAdminService.getLicensedContributors(licenseToUse);
            
            boolean contribFound = false;
            // Membership is checked by item id, and the loop scans every returned handle.
            for (IContributorHandle contributorHandle: licensedContributors) {
                if (contributorHandle.getItemId().equals(contributor.getItemId())) {
                    contribFound = true;
                }
            }
            
            assertTrue("The contributor was not in the list of licensed contributors", contribFound);
        }
        finally {
            // unassignAllLicenses in finally clears the assignment even when the contributor was
            // not found in the list.
            licenseAdminService.unassignAllLicenses(contributor);
        }
    }
    
    @InstallLicenses("dont-assign-licenses-with-this.jar")
    public void testGetLicensedContributorsImmediatelyAfterInstall() throws TeamRepositoryException {
        // A key installed just before the test must report zero licensed contributors right away.
        IContributorHandle[] licensedContributors = licenseAdminService.getLicensedContributors("com.ibm.team.repository.test.dont-assign");
        assertEquals("assigned licenses", 0, licensedContributors.length);
    }
    
    /**
     * Tests adding a contributor access license.
     */
    public void testInstallCAL() throws TeamRepositoryException, IOException {
         // The contributor type must be absent before its key is added and present after. The key
         // is removed in finally.
         String testContributorLicenseId = "com.ibm.team.repository.test.contributor";
         IContributorLicenseType type = findType(testContributorLicenseId);
         assertNull("CAL was installed but should not have been", type);
         
         
         byte[] contributorLicenseBytes = getLicenseBytes("good-contributor.jar");
         licenseAdminService.addLicense(contributorLicenseBytes);
         
         try {
             type = findType(testContributorLicenseId);
             assertNotNull("CAL was not installed but should have been", type);
         }
         finally {
             licenseAdminService.removeLicense(contributorLicenseBytes);
         }
    }
    
    @InstallLicenses("1hour-expiring-contributor-manual_activation.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testInstallManualTrialActivationCAL() throws TeamRepositoryException {
         // The manual-activation key is installed as a trial that has not been activated yet, with
         // an activation deadline.
         IContributorLicenseType type = findType("com.ibm.team.repository.test.contributor.1hr");
         assertNotNull("CAL was not installed but should have been", type);
         
         assertEquals("CAL is trial", true, type.isTrial());
         assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
         Timestamp trialTimestamp = type.getUnactivatedTrialExpirationTime();
         assertNotNull("Unactivated trial time should be non-null", trialTimestamp);
         
         // Minutes until the unactivated trial expires, rounded to the nearest minute. For
         // example, 3,590,000 ms gives 59.83 minutes, which rounds to 60. The expected 60 holds as
         // long as under 30 seconds pass between installation and this check.
         long now = System.currentTimeMillis();
         long trial = trialTimestamp.getTime();
         long diffInMs = trial - now;
         long diffInMin = Math.round(((double)diffInMs / (double)(60 * 1000)));
         
         assertEquals("Time till expired trial (in min)", 60L, diffInMin);
    }
    
    @InstallLicenses({"better-policy-purchased.jar", "1hour-term-contributor-automatic_activation-floating.jar"})
    public void testInstallFloatingTermCAL() throws TeamRepositoryException {
        // Assignable floating term key: not a trial, has an expiry, and reports -1 for total and
        // included count. Its purchase key, looked up with findFloatingType, reports 3 for both.
        waitForFloatingLicense("com.ibm.team.repository.test.contributor.1hr.floating.term");
        
        IContributorLicenseType type1 = findType("com.ibm.team.repository.test.contributor.1hr.floating.term");
        assertNotNull("CAL was not installed but should have been", type1);
        
        assertEquals("CAL is trial", false, type1.isTrial());
        assertNotNull("Should have expiration", type1.getExpirationTime());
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
        // Two purchase keys combine under one floating type with two keys and a total of 3. The
        // type that waitForFloatingLicense returns lists only one key.
        IContributorLicenseType floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        assertNotNull(floatingType);
        
        List<IContributorLicenseType> keys = floatingType.getKeys();
        assertEquals("key length", 2, keys.size());
        
        assertEquals("floating total", 3, floatingType.getTotal());
        
        IContributorLicenseType type = waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        assertEquals("remote floating key length", 1, type.getKeys().size());
    }
    
    @InstallLicenses({"floating-good-developer-purchase1.jar", "floating-good-developer-purchase2.jar"})
    public void testAssertFloatingLicenseTwoKeysPurchased() throws TeamRepositoryException {
        // The id taken from the returned type is used for both assign and unassign, so they always
        // target the same type.
        IContributorLicenseType type = waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        
        IContributorHandle contrib = getAuthenticatedContributorHandle();

        licenseAdminService.assignLicense(contrib, type.getId());
        try {
            licenseService.assertLicense("floating-good-test");
        }
        finally {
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
        
        // Removing the first key lowers the floating total by that key's included count. For
        // example, with a total of 3 and a first key that includes 1, the total becomes 2.
        IContributorLicenseType firstKey = keys.get(0);
        
        licenseAdminService.removeLicenseById(firstKey.getId());
        
        floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        assertNotNull(floatingType);
        
        keys = floatingType.getKeys();
        assertEquals("key length", 1, keys.size());
        
        assertEquals("floating total", 3 - firstKey.getFree(), floatingType.getTotal());
        
        IContributorLicenseType type = waitForFloatingLicense("com.ibm.team.repository.test.developer.floating");
        assertEquals("remote floating key length", 1, type.getKeys().size());
        
        // keys now holds the one remaining key from the refreshed type.
        firstKey = keys.get(0);
        
        licenseAdminService.removeLicenseById(firstKey.getId());
        
        floatingType = findFloatingType("com.ibm.team.repository.test.developer.floating");
        // Removing the last remaining key makes the floating type disappear altogether.
        assertNull("floating type should be gone now", floatingType);
    }
    
    @InstallLicenses({"better-policy-purchased.jar", "1hour-term-contributor-automatic_activation.jar"})
    public void testInstallTermCAL() throws TeamRepositoryException {
         // Locally assignable term key under a purchased policy: not a trial, has an expiry, 3 in
         // total and 3 included.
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
        // The type count is taken before the purchase key is added. The purchase key must merge
        // into the existing best-developer type, so the count stays the same while total and
        // included rise from 1 to 2.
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
            assertEquals("license type count", preInstallCount, postInstallCount);
            
            type = findType("com.ibm.team.repository.test.developer.best");
            assertNotNull("postInstall: CAL was not installed but should have been", type);
            
            assertEquals("postInstall: CAL is trial", false, type.isTrial());
            assertNull("postInstall: CAL should have an expiration", type.getExpirationTime());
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
        // Activating a manual trial clears the unactivated flag and gives the key an expiration
        // time.
        String licenseId = "com.ibm.team.repository.test.contributor.1hr";
        IContributorLicenseType type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been", type);
        assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
        
        licenseAdminService.activateTrial(licenseId);
        
        type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been 2", type);
        assertFalse("Should not have unactivated trial", type.hasUnactivatedTrial());
        assertNotNull("CAL key should have an expiration time", type.getExpirationTime());
    }
    
    @InstallLicenses("fixed-date-expiring-contributor-manual_activation.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testActviateManualTrialActivationCAL_fixedDate() throws TeamRepositoryException {
        // Same activation flow with the fixed-date manual-activation key: the unactivated flag is
        // cleared and an expiration time appears.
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
        // Assigns the trial license, then replaces its key with one that includes zero licenses.
        // The assertion is refused while the trial is not activated and passes once activateTrial
        // has run.
        String licenseId = "com.ibm.team.repository.test.contributor.1hr";
        IContributorLicenseType type = findType(licenseId);
        assertNotNull("CAL was not installed but should have been", type);
        assertTrue("Should have unactivated trial", type.hasUnactivatedTrial());
        
        IContributorHandle contributorHandle = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributorHandle, licenseId);
        try {
            licenseAdminService.removeLicenseById(licenseId);
            
            byte[] secondLicense = getLicenseBytes("1hour-expiring-contributor-manual_activation-0included.jar");
            
            licenseAdminService.addLicense(secondLicense);
            
            try {
                try {
                    // should fail because of the disbaled license.
                    licenseService.assertLicense("good-contributor-test");
                    fail("The assertion should have failed because of a deactivated license");
                }
                catch(LicenseNotGrantedException e) {            
                }
                
                licenseAdminService.activateTrial(licenseId);
                
                licenseService.assertLicense("good-contributor-test");
            }
            finally {
                // The replacement key is removed before the outer finally unassigns the license.
                licenseAdminService.removeLicense(secondLicense);
            }
        }
        finally {
            licenseAdminService.unassignLicense(contributorHandle,licenseId);
        }
    }
    
    @InstallLicenses("better-policy.jar")
    public void testInstallEvalServerLicense() throws TeamRepositoryException {
        // The better policy is an evaluation key (non-null expiry) allowing 10 contributors.
        IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
        
        assertNotNull(serverLicenseType.getExpirationTime());
        assertEquals("max user count", 10, serverLicenseType.getMaxContributors());
    }
    
    public void testInstall3SecTrialServerLicense() throws TeamRepositoryException, IOException {
        byte[] contributorLicenseBytes = getLicenseBytes("3sec-trial.jar");

        // The lower bound is taken just before addLicense and the upper bound just after, both 3
        // seconds ahead, so the real expiry must fall between them. If installation takes 200 ms,
        // the window is 200 ms wide.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        Date earliestTrialEnd = calendar.getTime(); //Bound this below by the earliess date the trial could expire
        
        licenseAdminService.addLicense(contributorLicenseBytes);
        
        calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        Date latestTrialEnd = calendar.getTime(); //Bound this above by the latest date the trial could expire
        
        try {
            IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
            
            Timestamp expirationTime = serverLicenseType.getExpirationTime();
            assertNull("Server should not be disabled", serverLicenseType.getDisabledReason());
            assertNotNull(expirationTime);
            assertEquals("server is trial", true, serverLicenseType.isTrial());
            // The expiry must be at or after the lower bound and at or before the upper bound;
            // NLS.bind fills in both values in milliseconds.
            assertTrue(NLS.bind("Expiration time too early: The expiration time was {0} but should have been less than or equal to {1}", expirationTime.getTime(), earliestTrialEnd.getTime()), expirationTime.compareTo(earliestTrialEnd) >= 0);
            assertTrue(NLS.bind("Expiration time too late: The expiration time was {0} but should have been greater than or equal to {1}", expirationTime.getTime(), latestTrialEnd.getTime()), expirationTime.compareTo(latestTrialEnd) <= 0);
            
            // Install the same license again
            licenseAdminService.addLicense(contributorLicenseBytes);
            // Adding the same key again must keep the expiry inside the original window. A trial
            // restarted by the second add would fall after the upper bound.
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
    
    @TestRunMode(mode=TestMode.JTS)
    public void testPreview3SecTrialServerLicense() throws TeamRepositoryException, IOException {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        Date earliestTrialEnd = calendar.getTime();
        // Preview path: addLicenses with false, with the server trial read from the returned info
        // rather than from the installed server type.
        String keyFileName = getLocalFileName("3sec-trial.jar");
        ILicensesInfo licensesInfo = licenseAdminService.addLicenses(new String[] { keyFileName }, false);
        // Server trial is valid
        calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        Date latestTrialEnd = calendar.getTime();

        IServerLicenseType serverLicenseType = licensesInfo.getServerLicense();
        Date expirationTime = serverLicenseType.getExpirationTime();
        assertNull("Server should not be disabled", serverLicenseType.getDisabledReason());
        assertNotNull(expirationTime);
        assertTrue(NLS.bind("Expiration time too early: The expiration time was {0} but should have been less than or equal to {1}",
            Long.valueOf(expirationTime.getTime()), new Object[] {Long.valueOf(earliestTrialEnd.getTime()) }),
            expirationTime.compareTo(earliestTrialEnd) >= 0);
        assertTrue(NLS.bind("Expiration time too late: The expiration time was {0} but should have been greater than or equal to {1}",
                Long.valueOf(expirationTime.getTime()), new Object[] {Long.valueOf(latestTrialEnd.getTime()) }),
                expirationTime.compareTo(latestTrialEnd) <= 0);
    }

    public void testSetPurchasedLicenses() throws TeamRepositoryException {
        // The baseline developer type has a total of 1 and a single key whose total is 1. A
        // purchase count of 1 raises both to 2, and finally resets the count to 0 for other tests.
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer");
        assertEquals("Starting total", 1, type.getTotal());
        assertEquals("starting key total", 1, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
        try {
            type = findType("com.ibm.team.repository.test.developer");
            assertEquals("After purchase total", 2, type.getTotal());
            assertEquals("after purchase key total", 2, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        } finally {
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 0);
        }
    }

    @InstallLicenses("best-developer-purchase1.jar")
    public void testSetPurchasedLicensesLocked() throws TeamRepositoryException {
        // The best-developer type has one locked key, and a purchase count on that key is refused
        // with IllegalArgumentException.
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer.best");
        assertEquals("Starting total", 1, type.getTotal());
        assertEquals("num keys", 1, type.getKeys().size());
        assertEquals("purchase count locked", true, ((IContributorLicenseType) type.getKeys().get(0)).isPurchaseCountLocked());
        try {
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.best.purchase1", 1);
            fail("The purchase count should not be settable for that keys");
        } catch (IllegalArgumentException e) {
            // we wanted to get an error
        }
    }
    
    @InstallLicenses("expiring-contributor.jar")
    public void testCALTotalForTrialingCAL() throws Exception {
        // Trial contributor key: has an expiry and a starting total of 2.
        IContributorLicenseType type = findType("com.ibm.team.repository.test.contributor");
        assertNotNull("The CAL should have an expiration date", type.getExpirationTime());
        assertEquals("Starting total", 2, type.getTotal());
    }

    public void testAddLicenses_OnlyServer() throws IOException, TeamRepositoryException {
        // Previewing the better server key alone: it reports its id, an evaluation expiry and no
        // disabled reason, and its single developer type is shown as disabled.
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
        // A server key that requires an absent bundle previews with a disabled reason instead of
        // failing the call.
        String missingBundlePolicy = getLocalFileName("good-policy-requires-missing-bundle.jar");
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { missingBundlePolicy }, false);
        assertNotNull("Returned info", info);
        IServerLicenseType serverLicense = info.getServerLicense();
        assertNotNull("Returned server license", serverLicense);
        assertNotNull("Server disabled reason", serverLicense.getDisabledReason());
    }

    public void testAddLicenses_CALMissingBundle() throws IOException, TeamRepositoryException {
        // The same requirement on a contributor key previews with that type disabled.
        String missingBundlePolicy = getLocalFileName("good-contributor-requires-missing-bundle.jar");
        ILicensesInfo info = licenseAdminService.addLicenses(new String[] { missingBundlePolicy }, false);
        assertNotNull("Returned info", info);
        IContributorLicenseType calType = findType("com.ibm.team.repository.test.contributor", info);
        assertNotNull("cal type disabled", calType.getDisabledReason());
    }

    public void testAddLicenses_ServerAndCal() throws IOException, TeamRepositoryException {
        // FileLocator.toFileURL turns the bundle resource URL into a file URL, so getFile yields a
        // path the admin service can read.
        URL betterServerURL = getClass().getResource("better-policy.jar");
        URL betterServerFileURL = FileLocator.toFileURL(betterServerURL);
        URL betterDeveloperURL = getClass().getResource("better-developer-unlocked.jar");
        URL betterDeveloperFileURL = FileLocator.toFileURL(betterDeveloperURL);
        
        // Previewing the server key together with the unlocked developer key leaves the developer
        // type enabled, unlike the server-only preview.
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

        // Previewing a contributor key on an evaluation server keeps the server in evaluation.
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
        
        // With true the keys are applied. The returned info and the live server and type listings
        // must then agree, and both keys are removed in finally.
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
            
            IServerLicenseType appliedServerLicenseType = licenseAdminService.getServerLicenseType();
            assertEquals("applied server license id", "com.ibm.team.repository.test.jazz.better", appliedServerLicenseType.getId());
    
            IContributorLicenseType[] appliedTypes = licenseAdminService.getLicenseTypes();
            assertEquals("num of applied cal types", 1, appliedTypes.length);
            calType = appliedTypes[0];
            assertEquals("applied cal type", "com.ibm.team.repository.test.developer", calType.getId());
            assertNull("applied cal type disabled", calType.getDisabledReason());
        } finally {
            licenseAdminService.removeLicense(getLicenseBytes("better-policy.jar"));
            licenseAdminService.removeLicense(getLicenseBytes("better-developer-unlocked.jar"));
        }
    }

    /**
     * Three developer assignments under the better policy. Installing the good policy then
     * disables the developer type at 3 used; unassigning two contributors brings it to 1 used and
     * enabled again.
     */
    @InstallLicenses("better-policy.jar")
    public void testTooManyAssignmentsDisabledCAL() throws IOException, TeamRepositoryException {
        IContributorService contributorService = getService(IContributorService.class);
        IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
        IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
        IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib2, "com.ibm.team.repository.test.developer");
        licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.developer");
        try {
            IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
            assertEquals("Used contributors 2", 3, serverLicenseType.getUsedContributors());
    
            byte[] goodBytes =  getLicenseBytes("good-policy.jar");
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
                licenseAdminService.removeLicense(goodBytes);
            }
        } finally {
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
            
            // Same scenario through the preview path: the good policy is only previewed, and the
            // returned info already shows the developer type disabled with 3 used.
            String betterFile = getLocalFileName("good-policy.jar");
            ILicensesInfo info = licenseAdminService.addLicenses(new String[] { betterFile }, false);
            
            serverLicenseType = info.getServerLicense();
            assertEquals("Used contributors", 3, serverLicenseType.getUsedContributors());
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
        // Under the better policy alone the developer type is disabled and its operation refused.
        // Adding the unlocked developer key enables the type and lets both the good and the better
        // developer operations pass.
        String developerLicenseId = "com.ibm.team.repository.test.developer";
        IContributorLicenseType developerType = findType(developerLicenseId);

        assertNotNull("Test developer type", developerType);
        assertNotNull("Test developer disabled reason", developerType.getDisabledReason());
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
                licenseAdminService.addLicense(licenseBytes);
                // category should be enabled
                developerType = findType(developerLicenseId);
                assertNotNull("Test developer type 2", developerType);
                assertNull("Test developer disabled reason 2", developerType.getDisabledReason());
                // Make sure we do have the good license
                licenseService.assertLicense("good-developer-operation");
                licenseService.assertLicense("better-developer-operation");
            } finally {
                licenseAdminService.removeLicense(licenseBytes);
            }
        } finally {
            licenseAdminService.unassignLicense(getAuthenticatedContributorHandle(), developerLicenseId);
        }
    }

    @InstallLicenses("unlimited-contributor.jar")
    public void testUnlimitedNotBoundByMax() throws TeamRepositoryException {
        // -1 in free, total and max marks the unlimited contributor key.
        IContributorLicenseType unlimitedCAL = findType("com.ibm.team.repository.test.unlimited.contributor");
        assertEquals("free", -1, unlimitedCAL.getFree());
        assertEquals("total", -1, unlimitedCAL.getTotal());
        assertEquals("max", -1, unlimitedCAL.getMax());
    }
    
    @InstallLicenses("unlimited-contributor.jar")
    public void testAssignUnlimitedDoesNotEffectUserCount() throws TeamRepositoryException {
        // Assigning the unlimited key leaves the server's used contributor count at 0.
        IServerLicenseType serverLicense = licenseAdminService.getServerLicenseType();
        assertEquals("used licenses", 0, serverLicense.getUsedContributors());

        IContributorService contributorService = getService(IContributorService.class);
        IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
        licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.unlimited.contributor");
        try {
            serverLicense = licenseAdminService.getServerLicenseType();
            assertEquals("used licenses after unlimited assignment", 0, serverLicense.getUsedContributors());
        } finally {
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.unlimited.contributor");
        }
    }

    @InstallLicenses("functional-cal.jar")
    public void testFunctionalCAL() throws TeamRepositoryException {
        // Only the functional key reports isFunctional; the ordinary developer type does not.
        IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
        IContributorLicenseType functionalType = findType("com.ibm.team.repository.test.functional");

        assertEquals("developer is functional", false, developerType.isFunctional());
        assertEquals("is functional", true, functionalType.isFunctional());
    }

    @InstallLicenses("floating-good-developer.jar")
    public void testAddFloatingCAL() throws TeamRepositoryException {
        // Floating types are looked up with findFloatingType and carry the floating flag and their
        // display name.
        IContributorLicenseType developerType = findFloatingType("com.ibm.team.repository.test.developer.floating.good");
        assertEquals("floating CAL", true, developerType.isFloating());
        assertEquals("floating developer name", "Floating Developer", developerType.getName());
    }

    public void testAddLicenses2_AddFloatingCAL() throws IOException, TeamRepositoryException {
        URL floatingDeveloperURL = getClass().getResource("floating-good-developer.jar");
        URL floatingDeveloperFileURL = FileLocator.toFileURL(floatingDeveloperURL);

        // addLicenses2 with false previews the key, and null means there are no operations to
        // check. The floating key shows no unactivated trial.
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
        // The deprecated Date constructor takes years since 1900 and a zero-based month, so the
        // expected values are offsets rather than calendar numbers.
        assertEquals("expiration date", new Date(150, 9, 10), contributorType.getExpirationTime());
        assertNull("disabledReason", contributorType.getDisabledReason());
        assertFalse("unactivated trial", contributorType.hasUnactivatedTrial());
    }

    public void testAddLicenses2_AddExpiredCAL() throws IOException, TeamRepositoryException {
        URL expiredContributorURL = getClass().getResource("expired-contributor.jar");
        URL expiredContributorFileURL = FileLocator.toFileURL(expiredContributorURL);

        // An already expired key previews with a disabled reason and no unactivated trial.
        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] { expiredContributorFileURL.getFile() }, false, null);
        assertNotNull("Returned info", info);

        IContributorLicenseType contributorType = findType("com.ibm.team.repository.test.contributor", info);
        assertNotNull(contributorType);
        assertEquals("expiration date", new Date(90, 9, 10), contributorType.getExpirationTime());
        assertNotNull("disabledReason", contributorType.getDisabledReason());
        assertFalse("unactivated trial", contributorType.hasUnactivatedTrial());
    }
    /**
     * Previews the better floating key on its own; it must appear under its own id and display
     * name.
     */
    public void testAddLicenses2_AddFloatingCALServerMismatch() throws IOException, TeamRepositoryException {
        URL floatingDeveloperURL = getClass().getResource("floating-better-developer.jar");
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
    
    @InstallLicenses({"floating-good-developer.jar", "floating-better-developer.jar"})
    public void testAddLicenses2_AddTwoFloatingCALs() throws TeamRepositoryException {
        
        // Both floating keys installed together stay enabled.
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

        // The third argument lists operation ids to evaluate against the previewed keys. The
        // results come back one per id, with the id and an allowed flag.
        ILicensesInfo2 info = licenseAdminService.addLicenses2(new String[] {
                betterPolicyFileURL.getFile(),
        }, false, new String[] {
                testOperation,
        });
        assertNotNull("Returned info", info);
        
        // Make sure the operation status is as expected
        List<LicenseOperationCheckDTO> results = info.getOperationCheckResults();
        assertNotNull("operation results", results);
        assertEquals("results size", 1, results.size());
        assertEquals("result operation", testOperation, results.get(0).getOperationId());
        assertEquals("result allowed", true, results.get(0).isAllowed());
    }

    @InstallLicenses("floating-good-developer.jar")
    public void testSetPurchasedLicensesFloating() throws TeamRepositoryException {
    	// Floating purchase count, as in testSetPurchasedLicenses: totals go from 1 to 2 and the
    	// count is reset to 0 in finally.
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating.good";
    	
        IContributorLicenseType type = findFloatingType(floatingLicenseId);
        assertEquals("Starting total", 1, type.getTotal());
        assertEquals("Starting key total", 1, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        
        licenseAdminService.setLicensePurchaseCount(floatingLicenseId, 1);
        
        try {
            type = findFloatingType(floatingLicenseId);
            assertEquals("After purchase total", 2, type.getTotal());
            assertEquals("After purchase key total", 2, ((IContributorLicenseType) type.getKeys().get(0)).getTotal());
        } finally {
            // go back to 0 for further tests
            licenseAdminService.setLicensePurchaseCount(floatingLicenseId, 0);
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssertFloatingLicense() throws TeamRepositoryException {
    	// Basic floating flow: wait for the key, assign it to the admin, assert an operation it
    	// covers, unassign in finally.
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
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

    @TestRunMode(mode = TestMode.JTS)
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssertFloatingLicense_MigrationSuccess() throws TeamRepositoryException {
        final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
        final String operation = "floating-good-operation";
        
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        // Online migration starts after the assignment, and the assertion must still pass during
        // migration. finishOnlineMigration runs in finally before the unassign.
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
        // Opens the key file with JarInputStream, which only finds a manifest near the start of
        // the archive. A null result shows this key is laid out so that streaming reads see no
        // manifest, yet the floating assertion below must still pass. The jar stream is closed
        // before the file stream.
        String localKey = getLocalFileName(licenseJar);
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
        // The none-left key has no floating license to hand out, so the assertion must be refused
        // even though the assignment is in place.
        final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
        final String operation = "floating-good-operation";
        
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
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
    	// A floating key with an unlimited trial must grant its operation once assigned.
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
    	
        // The floating type's variant name must come back as the expanded text rather than as its
        // key.
        IContributorLicenseType cal = waitForFloatingLicense(floatingLicenseId);
        
        assertEquals("Variant", "Externalized variant", cal.getVariantName());
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-uncounted.jar")
    public void testGetUsedLicenseInfoAfterExpirationWithUncountedFloating() throws TeamRepositoryException, InterruptedException {
        // Uncounted floating key: one assertion creates a lease, and after a 5.5-second sleep the
        // lease must be gone.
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
        // Reading used-license info must still work after the lease has expired and the assignment
        // has been removed.
        licenseAdminService.getUsedLicenseInfo();
    }

    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssertFloatingBlockedByLicenseCount() throws TeamRepositoryException {
    	// The admin's assertion takes the floating license. A second contributor with the same
    	// assignment must then be refused with a message that carries the service's code, and is
    	// unassigned in the inner finally.
    	final String floatingLicenseId = "com.ibm.team.repository.test.developer.floating";
    	final String operation = "floating-good-operation";
    	
        waitForFloatingLicense(floatingLicenseId);
        
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        
        licenseAdminService.assignLicense(contributor, floatingLicenseId);
        try {
            licenseService.assertLicense(operation);
            
            // now assign a second contributor to the same
            IContributorService contributorService = getService(IContributorService.class);
            IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
            licenseAdminService.assignLicense(contrib1, floatingLicenseId);
            try {
                licenseService.assertLicenseForContributor(operation, contrib1);
                fail("The second license should not have been granted");
            } catch (LicenseNotGrantedException e) {
                AssertExceptionUtil.assertExceptionMessageContains(e, "CRJAZ1286");
            } finally {
                licenseAdminService.unassignLicense(contrib1, floatingLicenseId);
            }
            
        } finally {
            licenseAdminService.unassignLicense(contributor, floatingLicenseId);
        }
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testTerminateFloatingLicense() throws TeamRepositoryException {
    	// The assertion creates one lease; terminating it by the id listed in the used-license
    	// info must bring the count to 0.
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
    

    /**
     * A null server expiration time marks a permanent server key, the case this variant covers.
     */
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testAssignMoreFloatingThanIncludedPermanent() throws TeamRepositoryException {
        // verify its a permanent license
        assertNull(licenseAdminService.getServerLicenseType().getExpirationTime());
        
        final String licenseId = "com.ibm.team.repository.test.developer.floating";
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
        assertAssignMoreFloatingThanIncluded(licenseId);
    }
    
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses({"floating-good-none-left.jar", "floating-default-cal.jar"})
    public void testBusyFloatingFallsBackToDefault() throws TeamRepositoryException {
        // TestJazzUser1 gets the regular developer license while the admin holds the floating one
        // with none left. The floating-backed operation is refused, yet the default CAL still
        // grants default-test.
        final String licenseId = "com.ibm.team.repository.test.developer.floating";
        
        waitForFloatingLicense(licenseId);
        
        IContributorHandle user1 = getContributor("TestJazzUser1");
        final String goodDeveloperId = "com.ibm.team.repository.test.developer";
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
                throw e;
            }
        } finally {
            licenseAdminService.unassignLicense(contributor, licenseId);
            licenseAdminService.unassignLicense(user1, goodDeveloperId);
        }
    }

    
    /**
     * Shared by the permanent and the trial variants. The floating type must report -1 for max,
     * total and free, and a second contributor can be assigned and unassigned while the first
     * still holds the license.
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
        // The trial policy lets two developers be assigned. Replacing it with the good policy
        // leaves 2 assigned against a total of 1, which disables the type, and a purchase count of
        // 1 raises the total to 2 and re-enables it.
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
                    // licenseBytes now holds the good-policy key, so the final removeLicense
                    // removes that key rather than the trial key.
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
            licenseAdminService.removeLicense(licenseBytes);
        }
    }
    
    /**
     * Linear search over the listed types. An unknown id throws IllegalArgumentException rather
     * than returning 0, so a missing type cannot pass for zero usage.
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
        
        // isValidLicense is true for both installed type ids and false for an id that matches no
        // license.
        assertTrue(licenseAdminService.isValidLicense(developerLicenseId));
        assertTrue(licenseAdminService.isValidLicense(contributorLicenseId));
        assertFalse(licenseAdminService.isValidLicense(invalidLicenseId));
    }
    
    @InstallLicenses({"floating-good-developer.jar", "floating-good-developer-v2.jar"})
    public void testLicenseVersion() throws TeamRepositoryException {
        // The two floating keys must appear as exactly two floating types with distinct, non-null
        // versions.
        IContributorLicenseType types[] = licenseAdminService.getFloatingLicenseTypes();
       
        assertTrue("Expected only 2 floating licenses", types.length==2);
        
        String version1 = types[0].getVersion();
        assertNotNull(version1);
        
        String version2 = types[1].getVersion();
        assertNotNull(version2);
        
        assertNotEquals(version1, version2);
    }

    /**
     * A contributor holding only the developer license asserts the better operation with
     * auto-assign. The better license becomes assigned and the developer license is unassigned in
     * its place.
     */
    @InstallLicenses("better-developer.jar")
    public void testAutoAssignLicense() throws TeamRepositoryException {
        // A user
        IContributorHandle contrib1 = getContributor("TestJazzUser1");
        try {
            
            licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib1, true);
            
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", contrib1);
            
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contrib1, true);
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib1, false);
            
            
        } finally {
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer.better");
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses({"good-contributor.jar"})
    public void testAutoAssignLicensesOverLimit() throws TeamRepositoryException {
        // Two users in sequence: each gets a contributor license on demand, user1's developer
        // request replaces its contributor license, and user2's developer request is refused with
        // no developer assignment made.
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
            assertLicenseAssigned("com.ibm.team.repository.test.contributor", user1, false);
            // Assign a 2nd good-developer which should not work.
            try {
                licenseService.assertLicenseAndAssignForContributor("good-developer-operation", user2);
                fail("The license should not be granted");
            } catch (LicenseNotGrantedException e) {
                // expected
            }
            assertLicenseAssigned("com.ibm.team.repository.test.developer", user2, false);
        } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.contributor");
            licenseAdminService.unassignLicense(user2, "com.ibm.team.repository.test.contributor");
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer");
        }
    }
    
    @InstallLicenses({"product2-type1.jar", "product2-type1+developer.jar"})
    public void testExchange2LicensesFor1() throws TeamRepositoryException {
        // Holding both the developer and the product2 licenses, an operation needing both is
        // satisfied by exchanging them for the combined key. Both single licenses end up
        // unassigned.
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // Try to authorize the operation, this should exchange the 2 assigned
            // licenses for the 1 licensed eq to the assignment
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.product2.type1");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.product2.type1", contrib, true);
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
        // Here the better license stays assigned alongside good.best; neither replaces the other.
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // The better license is kept when the good-best license is added
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", contrib);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contrib, true);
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
        // With the limited better key, the developer license stays assigned next to the newly
        // assigned limited better license.
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            licenseService.assertLicenseAndAssignForContributor("better-developer-operation", contrib);
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
            assertLicenseAssigned("com.ibm.team.repository.test.developer.better.limited", contrib, true);
       } finally {
            // Remove the assigned licenses
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer.better.limited");
        }
    }

    @InstallLicenses({"best-developer.jar", "best-developer.jar", "product2-type1.jar"})
    public void testAutoAssignWithLicenseOverLimit() throws TeamRepositoryException {
        // best-developer.jar is listed twice in the annotation. With the admin holding the
        // developer and product2 licenses, TestJazzUser1's developer operation is granted through
        // a best developer license.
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
        // Auto-assign picks the smallest license that satisfies the operation: better rather than
        // best.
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
        // With the better floating key available, the better-developer operation assigns the
        // floating variant to TestJazzUser1.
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
            licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer.better");
            licenseAdminService.unassignLicense(contrib, "com.ibm.team.repository.test.developer");
        }
    }

    @InstallLicenses(value={"good-contributor.jar"})
    public void testOldAssign() throws TeamRepositoryException {
        // assertLicense alone does not assign anything, so a contributor license is not upgraded
        // and the developer operation is refused.
        IContributorHandle contrib = getAuthenticatedContributorHandle();
        
        try {
            // Assign a license for normal authorization
            licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.contributor");
            // Try the refactored method, it should not assign
            try {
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
        // With the full developer key removed, only the functional key remains and auto-assign
        // must refuse. The return inside catch still runs the finally block.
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
        // With both keys present, auto-assign picks the developer license rather than the
        // functional one.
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

    /**
     * Removing an installed key by id takes its type out of the listing but leaves the
     * contributor's assignment in place.
     */
    public void testDeleteLicenseWithAssignments() throws Exception {
        // First assert that we have the license to remove
        assertLicenseInstall("com.ibm.team.repository.test.developer", true);
        IContributorHandle contrib = getAuthenticatedContributorHandle();

        licenseAdminService.assignLicense(contrib, "com.ibm.team.repository.test.developer");
        try {
            assertLicenseAssigned("com.ibm.team.repository.test.developer", contrib, true);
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
            // The floating key is removed by its key id, ending in .good, while the assignment and
            // installation checks use the assignable id.
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.floating.good");
            assertLicenseInstall("com.ibm.team.repository.test.developer.floating", false);
            // Assertion: The item should still be assigned
            assertLicenseAssigned("com.ibm.team.repository.test.developer.floating", contributor, true);
        } finally {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.floating");
        }
    }
    
    /**
     * A server key whose host name check fails must be refused when added; any
     * TeamRepositoryException counts.
     */
    public void testAddServerLicenseWithBadHostname() throws Exception {
        try {
            licenseAdminService.addLicense(getLicenseBytes("server-policy-bad-hostname.jar"));
            fail("Should not allow adding a server license with a bad hostname");
        } catch (TeamRepositoryException e) {
            // expected
        }
    }
    
    /**
     * The same host name refusal applies to a floating contributor key.
     */
    public void testAddCALWithBadHostname() throws Exception {
        try {
            licenseAdminService.addLicense(getLicenseBytes("floating-good-developer-bad-hostname.jar"));
            fail("Should not allow adding a server license with a bad hostname");
        } catch (TeamRepositoryException e) {
            // expected
        }
    }
    
    /**
     * Case-insensitive id match over the listed types, stopping at the first match. The boolean
     * decides whether the id must be present or absent.
     */
    private void assertLicenseInstall(String policyId, boolean shouldBeInstalled) throws Exception {
        boolean installed = false;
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
        // licenseChecker answers with a boolean instead of throwing; the good server operation is
        // allowed.
        assertTrue("Operation should be allowed", licenseChecker.isOperationAllowed("server-good-operation"));
    }

    @InstallLicenses(value={"supersedes-better-policy.jar"})
    public void testServerKeySupersede() throws TeamRepositoryException, IOException {
        // The v2 server key supersedes better. Adding the older key must throw
        // PolicySupersededException through both addLicenses and addLicenses2.
        assertEquals("server version", "com.ibm.team.repository.test.jazz.better-v2", licenseAdminService.getServerLicenseType().getId());
        try {
            licenseAdminService.addLicenses(new String[] { getLocalFileName("better-policy.jar") }, false);
            fail("The addLicenses call should have failed");
        } catch (PolicySupersededException ex) { 
            // expected        
        }
        
        try {
            licenseAdminService.addLicenses2(new String[] { getLocalFileName("better-policy.jar") }, false, new String[0]);
            fail("The addLicenses2 call should have failed");
        } catch (PolicySupersededException ex) { 
            // expected        
        }
    }
    @InstallLicenses(value={"better-policy.jar"})
    public void testServerKeySupersede2() throws TeamRepositoryException, IOException {
        // The reverse order works: previewing the superseding key over the older one reports the
        // v2 id.
        assertEquals("server version", "com.ibm.team.repository.test.jazz.better", licenseAdminService.getServerLicenseType().getId());
        ILicensesInfo licensesInfo = licenseAdminService.addLicenses(new String[] { getLocalFileName("supersedes-better-policy.jar") }, false);
        assertEquals("server version after add", "com.ibm.team.repository.test.jazz.better-v2", licensesInfo.getServerLicense().getId());
    }
    
    @InstallLicenses(value={"better-developer.jar"})
    public void testCALKeySupersede() throws TeamRepositoryException, IOException {
        // Previewing the superseding contributor key shows the v2 type and hides the older one.
        assertNotNull(findType("com.ibm.team.repository.test.developer.better"));
        ILicensesInfo licenseInfo = licenseAdminService.addLicenses(new String[] { getLocalFileName("superseded-better-developer.jar") }, false);
        
        assertNotNull("Superseding CAL should be found", findType("com.ibm.team.repository.test.developer.better-v2", licenseInfo));
        assertNull("Superseded CAL not be found", findType("com.ibm.team.repository.test.developer.better", licenseInfo));
    }

    @InstallLicenses(value={"superseded-better-developer.jar"})
    public void testCALKeySupersede2() throws TeamRepositoryException, IOException {
        // Adding the superseded contributor key over v2 is refused, and the message names the
        // superseding product's display name.
        assertNotNull(findType("com.ibm.team.repository.test.developer.better-v2"));
        try {
            licenseAdminService.addLicenses(new String[] { getLocalFileName("better-developer.jar") }, false);
            fail("An exception should have been thrown");
        } catch (PolicySupersededException exp){
            AssertExceptionUtil.assertExceptionMessageContains(exp,"Test product Developer V2 - Good edition");
        }
    }

    public void testThirdPartyKeyPreview() throws TeamRepositoryException, IOException {
        // A third-party key previews with its type; the next test installs it through the
        // annotation.
        ILicensesInfo licenseInfo = licenseAdminService.addLicenses(new String[] { getLocalFileName("thirdparty-developer.jar") }, false);
        assertNotNull("Thirdparty CAL should be found", findType("com.ibm.team.repository.test.developer.thirdparty", licenseInfo));
    }
    @InstallLicenses(value={"thirdparty-developer.jar"})
    public void testThirdPartyKeyInstall() throws TeamRepositoryException {
       assertNotNull("Thirdparty CAL should be found", findType("com.ibm.team.repository.test.developer.thirdparty"));
    }
    
    public void testAssignLicense_twoIdentities() throws TeamRepositoryException {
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
            // An assignment made through the first identity must be visible through the second,
            // with the same single license id.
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
            // After unassigning through the second identity, neither identity may show an
            // assignment.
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
            // Clearing through the second identity must also leave the first with nothing
            // assigned.
            assignedLicenses = licenseAdminService.getAssignedLicenses(contrib1);
            assertEquals("Number of assignments after 1", 0, assignedLicenses.length);
        } finally {
            // Remove the assigned license
            licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
        }
    }

    public void testAssetForContributor_twoIdentities() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();

        // Handles for both identities. The license assigned through the first must grant good-test
        // through the second, while best-test stays refused.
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

    public void testAssetAndAssignForContributor_twoIdentities() throws TeamRepositoryException {
        IContributorRecord record = getContributorWithTwoIdentities();

        IContributorHandle handle1 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(0)).getId(), null);
        IContributorHandle handle2 = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)record.getIdentities().get(1)).getId(), null);

        try {
            // Auto-assign through the second identity must show up on the first as the developer
            // license.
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
            // Batch check through the second identity: good-test is allowed (null) and best-test
            // is refused (non-null).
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
        // Tries ports 41728 to 41732, one per attempt. Each attempt installs a key whose file name
        // embeds the port; attempt 0 loads better-developer-with-activation-url-41728.jar. It then
        // counts HTTP requests on that port while the trial is activated.
        int base_port = 41728;
        while (true) {
            final int port = base_port + attempt;
            String file = String.format("better-developer-with-activation-url-%d.jar", port);
            byte[] license = getLicenseBytes(file);

            licenseAdminService.addLicense(license);

            waitForFloatingLicense("com.ibm.team.repository.test.developer.better.activationURL");
            assertNotNull("CAL was not installed but should have been", findType("com.ibm.team.repository.test.developer.better.activationURL"));

            // The counter is atomic because the embedded server's request threads update it while
            // the test thread reads it.
            final AtomicInteger handleCount = new AtomicInteger(0);
            Server server = new Server(port);
            SocketConnector connector = new SocketConnector();

            server.addConnector(connector);
            // The handler only counts requests. The test expects exactly one request after
            // activateTrial and none before.
            server.addHandler(new AbstractHandler() {
                @Override
                public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
                    handleCount.incrementAndGet();
                }
            });

            try {
                // withServer starts the server, runs the body and stops the server. The body wraps
                // TeamRepositoryException in RuntimeException because Runnable.run cannot throw
                // checked exceptions, and removes the key in its own finally.
                withServer(server, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                assertTrue("Should have unactivated trial", findType("com.ibm.team.repository.test.developer.better.activationURL").hasUnactivatedTrial());

                                licenseAdminService.activateTrial("com.ibm.team.repository.test.developer.better.activationURL");
                                assertFalse("Should not have unactivated trial", findType("com.ibm.team.repository.test.developer.better.activationURL").hasUnactivatedTrial());

                                assertEquals("Number of handle calls", 1, handleCount.get());
                            } finally {
                                licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.better.activationURL");
                            }
                        } catch (TeamRepositoryException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }, false);
                // Success returns straight out of the retry loop.
                return;
            } catch (BindException be) {
                // A BindException from withServer moves on to the next port. After attempt 4, the
                // fifth, the test gives up with a TeamRepositoryException that wraps it.
                if (attempt == 4) {
                    throw new TeamRepositoryException(String.format("The test server could not be started in less than 5 min, so this test is exiting (attempt %d, port %d).", attempt + 1, port), be);
                }
                attempt++;
            }
        }
    }

    /**
     * Starts the server, retrying once a second while start throws BindException, and rethrows
     * once more than 5 * 60 * 1000 = 300,000 ms have passed since the first try. With testmode
     * true it throws BindException at once without starting anything. server.stop runs in finally
     * once the runnable returns or throws.
     */
    private void withServer(Server server, Runnable runnable, boolean testmode) throws Exception {
        long startTime = System.currentTimeMillis();
        while (true) {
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
        // No HTTP server is started here, and activating the trial must still clear the
        // unactivated flag.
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
        // The counter is shared by every attempt's handler, and each attempt builds a new server
        // on the next port.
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
                            // The key file name embeds the port, and getLicenseFileUrl turns it
                            // into a file path for addLicenses.
                            String file = String.format("better-developer-automatic-with-activation-url-%d.jar", port);
                            file = getLicenseFileUrl(file).getFile();

                            // A preview (false) must not send any request; applying the key (true)
                            // must send exactly one.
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
        // Two equivalent licenses must both be assignable to one new contributor without an
        // exception.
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
            // Runs as TestJazzUser1 against the admin's leases, and PermissionDeniedException is
            // the expected outcome.
            contributor = getContributor("TestJazzAdmin1");
            licenseAdminService.terminateLeases(contributor);
            fail("A non-admin user should not be allowed to terminate a lease for a different user");
        } catch (PermissionDeniedException e) {
            // expected
        }
    }

    /**
     * Creates a new contributor, fetches its complete record and appends a second identity, with
     * freshly generated id and state id, to a working copy. updateContributorRecords saves it, and
     * the saved record is returned so callers can read identities at indices 0 and 1.
     */
    private IContributorRecord getContributorWithTwoIdentities() throws TeamRepositoryException {
        IContributor newContrib = getNewContrib();

        IContributorService contributorService = getService(IContributorService.class);
        IContributorRecordHandle contribRecordHandle = contributorService.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create(newContrib.getUserId()));

        IRepositoryItemService itemService = getRepoItemService();

        IContributorRecord record = (IContributorRecord)itemService.fetchItem(contribRecordHandle, IRepositoryItemService.COMPLETE);
        // Edits go to a working copy of the fetched record, which is then passed to
        // updateContributorRecords.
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
        // Both calls are attempted and their failures are collected in one string, so a single run
        // reports whether add, remove or both were allowed.
        String error = "";
        try {
            licenseAdminService.addLicense(licenseBytes);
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
        // Installs the limited and unlimited keys in one order, setting purchase counts after
        // each, then removes both and installs them in the opposite order. Setting the limited
        // count last must then succeed. Each order must leave the unlimited type with two keys.
        byte[] limitedLicense = getLicenseBytes("better-limited-for-assignment.jar");
        byte[] unlimitedLicense = getLicenseBytes("better-unlimited-for-assignment.jar");
        try {

            // only install license with limited purchase count

            licenseAdminService.addLicense(limitedLicense);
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


            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.limited", 50);
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.unlimited", 78);

            // now remove both the licenses
            licenseAdminService.removeLicense(limitedLicense);
            licenseAdminService.removeLicense(unlimitedLicense);

            // now add them in different order
            licenseAdminService.addLicense(unlimitedLicense);
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.unlimited", 78);  // force one call here.

            // then add *limited* license last.
            licenseAdminService.addLicense(limitedLicense);
            // self diagnostic, make sure unlimited has 2 keys
            assertEquals("Expected to have 2 keys", 2, findType("com.ibm.team.rtc.developer.unlimited").getKeys().size());

            try {
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.rtc.developer.limited", 50);
            } catch (TeamRepositoryException e) {
                // A message starting with this code gets its own failure text; any other message
                // fails as it is.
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
        // The 2users type must start with two keys.
        IContributorLicenseType type = findType("com.ibm.team.repository.test.developer.2users");

        // Make sure we have 2 keys
        assertEquals("Expected to have 2 keys", 2, type.getKeys().size());

        IContributorHandle[] users = new IContributorHandle[10];

        try {
            // With purchase counts 2 and 10, five new contributors each get the 2users license,
            // and assignLicenseWithResult reports success through isOK.
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", 2);
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.3users", 10);

            for (int i = 0; i < 5; ++i) {
                String user = "user" + i;
                users[i] = getNewContrib("user" + i);
                ILicenseAssignmentResult r = licenseAdminService.assignLicenseWithResult(users[i],
                        "com.ibm.team.repository.test.developer.2users");

                assertTrue("License assigned to user " + user, r.isOK());
            }

            // Each new purchase count must give a total user count of 10 plus that count: 3 gives
            // 13, 4 gives 14 and 1 gives 11.
            int newPurchaseCounts[] = { 3, 4, 1 };

            for (int i = 0; i < newPurchaseCounts.length; ++i) {
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", newPurchaseCounts[i]);
                assertEquals("Total user count", 10 + newPurchaseCounts[i],
                        licenseAdminService.getTotalUserCount("com.ibm.team.repository.test.developer.2users"));
            }

            try {
                // Integer.MAX_VALUE must be refused; any Exception counts.
                licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer.2users", Integer.MAX_VALUE);
                fail("Should not be able to set # of licenses to more than server limit.");
            } catch(Exception e) {
            }

        } catch(Exception ex) {
            throw ex;
        } finally {
            // Only the first five slots got a contributor, so null slots are skipped before
            // unassigning. Both purchase counts are then reset to 0.
            for (int i = 0; i < users.length; ++i) {
                if (users[i] != null) {
                    licenseAdminService.unassignAllLicenses(users[i]);
                }
            }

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
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("cal-overlap-with-server.jar")
    public void testAssert_FloatingCALOverlapWithServer() throws Exception {
    	// The overlap key also covers server-level operations. Asserting one must not create a
    	// lease, so the lease count stays 0 before and after.
    	final String assignableKeyId = "com.ibm.team.repository.test.overlap";
    	waitForFloatingLicense(assignableKeyId);
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, assignableKeyId);
        try {
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            assertEquals("Number of leases before", 0, activeLeases.size());
           	licenseService.assertLicense("server-good-operation");
        	usedLicenses = licenseAdminService.getUsedLicenseInfo();
        	activeLeases = usedLicenses.getActiveLeases();
            assertEquals("Number of leases after", 0, activeLeases.size());
        }
        finally {
            licenseAdminService.unassignLicense(contributor, assignableKeyId);
        }
    }

    @InstallLicenses("floating-good-developer.jar")
    public void testSetPurchaseCount_FloatingLicenseOnDerby() throws Exception {
    	// Setting a floating purchase count to 100 and back to 0 must not throw.
    	final String assignableKeyId = "com.ibm.team.repository.test.developer.floating.good";
        try {
        	licenseAdminService.setLicensePurchaseCount(assignableKeyId, 100);
        } finally {
        	licenseAdminService.setLicensePurchaseCount(assignableKeyId, 0);
        }
    }
    
    @InstallLicenses("good-developer.jar")
    public void testDisabledTypeBecomesEnabledAfterBadKeyDeletion() throws Exception
    {
        // Adding the old developer key disables the developer type, and removing it by id must
        // re-enable the type. The finally removes it by id again, so cleanup also happens when an
        // assertion fails first.
        URL oldDeveloperURL = getClass().getResource("good-developer-old.jar");
        URL betterDeveloperFileURL = FileLocator.toFileURL(oldDeveloperURL);
        
        try
        {
            // install an old license that disables the developer type
            licenseAdminService.addLicenses(new String[] { betterDeveloperFileURL.getFile() }, true);
            
            IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
            assertNotNull("Could not find developer type", developerType);
            assertNotNull("The type should have been disabled", developerType.getDisabledReason());
            
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.old");
            
            developerType = findType("com.ibm.team.repository.test.developer");
            assertNotNull("Could not find developer type", developerType);
            assertNull("The type should be enabled", developerType.getDisabledReason());
        }
        finally
        {
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.old");
        }
    }
    
    @InstallLicenses("backwards-compatible-behavior.jar")
    public void testLicenseIsBackwardsCompatible_NoBehavior() throws Exception
    {
        // Assign, then assert for a new contributor: with the backwards-compatible key the
        // operation must pass.
        IContributor newContrib = getNewContrib();
        try
        {
            licenseAdminService.assignLicense(newContrib, "com.ibm.team.repository.test.developer");
            licenseService.assertLicenseForContributor("good-developer-operation", newContrib);
        }
        finally
        {
            licenseAdminService.unassignLicense(newContrib, "com.ibm.team.repository.test.developer");
        }
    }
    
    @InstallLicenses("includes-behavior.jar")
    @TestRunMode(mode=TestMode.JTS)
    public void testLicenseIsBackwardsCompatible_WithBehavior() throws Exception
    {
        // Same flow with the key that includes behavior, run only in the server mode the
        // annotation names.
        IContributor newContrib = getNewContrib();
        try
        {
            licenseAdminService.assignLicense(newContrib, "com.ibm.team.repository.test.developer");
            licenseService.assertLicenseForContributor("good-developer-operation", newContrib);
        }
        finally
        {
            licenseAdminService.unassignLicense(newContrib, "com.ibm.team.repository.test.developer");
        }
    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void testLicenseWriteableInMigration() throws Exception
    {
        // License writes (adding a key here, a purchase count or an assignment in the next tests)
        // must be allowed while an online migration runs. finishOnlineMigration runs before the
        // key is removed.
        String applicationId = startOnlineMigration();
        try
        {
            licenseAdminService.addLicense(getLicenseBytes("good-developer.jar"));
        }
        finally
        {
            finishOnlineMigration(applicationId);
            licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
        }
    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void testLicenseWriteableInMigration_SetPurchaseCount() throws Exception
    {
        String applicationId = startOnlineMigration();
        try
        {
            licenseAdminService.addLicense(getLicenseBytes("good-developer.jar"));
            licenseAdminService.setLicensePurchaseCount("com.ibm.team.repository.test.developer", 1);
        }
        finally
        {
            finishOnlineMigration(applicationId);
            licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
        }
    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void testLicenseWriteableInMigration_Assignment() throws Exception
    {
        IContributor newContrib = getNewContrib();
        String applicationId = startOnlineMigration();
        try
        {
            licenseAdminService.addLicense(getLicenseBytes("good-developer.jar"));
            licenseAdminService.assignLicense(newContrib, "com.ibm.team.repository.test.developer");
        }
        finally
        {
            finishOnlineMigration(applicationId);
            licenseAdminService.unassignLicense(newContrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
        }
    }
    
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses({"best-developer-floating.jar", "better-developer-floating.jar"})
    public void testSubsetLicenseSelectedFirst() throws TeamRepositoryException
    {
        // With both best and better floating licenses assigned, one assertion must take exactly
        // one lease.
        waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
    	IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.best.float");
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.better.float");
        try
        {
            licenseService.assertLicense("good-operation");
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            assertEquals("Number of leases before", 1, activeLeases.size());
        }
        finally
        {
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.best.float");
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.better.float");
        }
    }
    
    @TestRunMode(mode=TestMode.JTS)
    public void _testDeleteTrialCAL() throws TeamRepositoryException, IOException, BundleException
    {
        final String developerCALId = "com.ibm.team.repository.test.contributed.developer";
        
        // The latch is released by a listener given the test CAL bundle's name and an event code.
        // The starter thread installs and starts that bundle.
        CountDownLatch startLock = new CountDownLatch(1);
        BundleListener bundleStartListener = new NotifyingBundleListener(startLock,
                "com.ibm.team.repository.service.tests.cals", 2);  
        RepositoryTestsActivator.addBundleChangeListener(bundleStartListener);
        Bundle licenseUpdateSiteBundle = null;
        try
        {
            BundleStarter starter = new BundleStarter("com.ibm.team.repository.service.tests.cals_1.0.0.jar", startLock);
            new Thread(starter).start();
            // Waits up to 60 * 1000 ms. A timeout only logs a warning, and the test carries on
            // with whatever the starter recorded.
            if (!startLock.await(60 * 1000l, TimeUnit.MILLISECONDS))
            {
                LogFactory.getLog(LicenseServiceTests.class).warn("Timed out waiting for bundle notification lock");
            }
            licenseUpdateSiteBundle = starter.getBundleThatWasStarted();
            BundleException errorDuringStart = starter.getError();
            // A BundleException caught on the starter thread is rethrown here, because it could
            // not propagate out of that thread.
            if (errorDuringStart != null)
            {
                throw errorDuringStart;
            }
            assertNotNull("The test license bundle was not started", licenseUpdateSiteBundle);
            IContributorLicenseType type = findType(developerCALId);
            if (type == null)
            {
                // assume that the extension point processing is kicked off asynchronously
                type = findType(developerCALId);
            }
            assertNotNull("CAL was not installed but should have been.  Available CALs: " + getAvailableLicenses(), type);
            assertTrue("CAL should be a trial license", type.isTrial());
            assertNotNull("CAL key should have an expiration time", type.getExpirationTime());
            
            // The trial contributor key is removed and must vanish. It is then uploaded again from
            // a key file, must still be a trial with an expiry, and is removed again.
            licenseAdminService.removeLicenseById(developerCALId);
            type = findType(developerCALId);
            assertNull("The CAL should have been removed", type);
            
            // upload the CAL again; it must be installed as a trial license
            licenseAdminService.addLicense(getLicenseBytes("test-contributed-developer.jar"));
            type = findType(developerCALId);
            assertNotNull("The uploaded CAL was not installed correctly", type);
            assertTrue("CAL should be a trial license", type.isTrial());
            assertNotNull("CAL key should have an expiration time", type.getExpirationTime());
            
            licenseAdminService.removeLicenseById(developerCALId);
            type = findType(developerCALId);
            assertNull("The CAL should have been removed", type);
        }
        catch (InterruptedException e)
        {
            fail("The test license bundle was not activated in a reasonable amount of time");
        }
        finally
        {
            // Cleanup mirrors startup: a second latch waits up to 60 seconds for the stopper
            // thread's notification, and both listeners are removed in the innermost finally
            // whatever happens with timeouts or interruption.
            CountDownLatch stopLock = new CountDownLatch(1);
            BundleListener bundleStopListener =  new NotifyingBundleListener(stopLock,
                    "com.ibm.team.repository.service.tests.cals", 16);
            RepositoryTestsActivator.addBundleChangeListener(bundleStopListener);
            new Thread(new BundleStopper(licenseUpdateSiteBundle, stopLock)).start();
            try
            {
                if (!stopLock.await(60 * 1000l, TimeUnit.MILLISECONDS))
                {
                    LogFactory.getLog(LicenseServiceTests.class).warn("Timed out waiting for bundle stop notification lock");
                }
            }
            catch (InterruptedException e)
            {
                
            }
            finally
            {
                RepositoryTestsActivator.removeBundleChangeListener(bundleStartListener);
                RepositoryTestsActivator.removeBundleChangeListener(bundleStopListener);
            }
        }
    }

    /**
     * Builds a comma-separated list of installed type ids for a failure message. Each id is
     * followed by a comma and the last comma is cut off, so ids a and b give a,b and no types give
     * an empty string.
     */
    private String getAvailableLicenses() throws TeamRepositoryException
    {
        ILicenseAdminService admin = getService(ILicenseAdminService.class);
        IContributorLicenseType[] types = admin.getLicenseTypes();
        StringBuilder sb = new StringBuilder();
        for (IContributorLicenseType type : types)
        {
            sb.append(type.getId()).append(',');
        }
        String list = sb.toString();
        if (list.length() > 0)
        {
            list = list.substring(0, list.length() - 1);
        }
        return list;
    }
    
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses({"better-developer.jar", "best-developer-floating.jar", "better-developer-floating.jar"})
    public void testOverlappingCals() throws TeamRepositoryException {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
    	IContributorHandle contributor = getAuthenticatedContributorHandle();
    	// Assigning the better floating license over the best floating one must return a warning
    	// message. Assigning the non-floating better license afterwards must return none.
    	try {
    		// first assign 'best' float
    		licenseAdminService.assignLicenseWithResult(contributor, "com.ibm.team.repository.test.developer.best.float");
    		// next assign the overlapping float.  this should produce a message
    		ILicenseAssignmentResult result = licenseAdminService.assignLicenseWithResult(contributor, "com.ibm.team.repository.test.developer.better.float");
    		// The result message is counted as present only when it is non-null and non-empty.
    		assertTrue("Expected a warning message in the assignment result", result.getMessage() != null && result.getMessage().length() > 0);
    		assertLicenseAssigned("com.ibm.team.repository.test.developer.better.float", contributor, true);
    		// next assign the non-float overlap.  no message should be present.
    		result = licenseAdminService.assignLicenseWithResult(contributor, "com.ibm.team.repository.test.developer.better");
    		assertTrue("Unexpected result message", result.getMessage() == null || result.getMessage().length() == 0);
    		assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contributor, true);
    	}
    	finally {
    		licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.best.float");
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.better.float");
            licenseAdminService.unassignLicense(contributor, "com.ibm.team.repository.test.developer.better");
    	}
    }
    
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses("good-developer.jar")
    @TestRunMode(mode=TestMode.COMPATIBILITY)
    public void testAssertionSkippedInOfflineMigrationMode() throws TeamRepositoryException
    {
        // Without the migration property, auto-assign for a new contributor with an unknown
        // operation is refused. With the property set to true, the same call must pass.
        final String operation = "some-operation";
        final IContributorHandle contributor = getNewContrib();
        try
        {
            licenseService.assertLicenseAndAssignForContributor(operation, contributor);
            fail("The operation should not be permitted");
        }
        catch (LicenseNotGrantedException e)
        {
            // expected
        }
        // Reads the current property value, defaulting to false, so that finally can put back
        // exactly that value for later tests.
        String previousValue = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE.toString());
        RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE.toString());
        try
        {
            licenseService.assertLicenseAndAssignForContributor(operation, contributor);
        }
        finally
        {
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", previousValue);
        }
    }

    
    @TestRunMode(mode=TestMode.COMPATIBILITY)
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testCheckoutAfterAssertionCacheExpires() throws Exception {
    	// Lowers the successful-assertion cache timeout to 3000 ms. The first assertion takes a
    	// lease; after sleeping 3000 + 2500 = 5500 ms the lease is gone and the cache has expired,
    	// so asserting again takes a new lease.
    	long cacheExpiration = 3000;  // 3 seconds
    	updateLocalConfig(
    	    new ConfigUpdate(
    	        "compatibility.LicenseService.successfulAssertionTimeout", 
    	        Long.toString(cacheExpiration), 
    	        "com.ibm.team.repository.service.compatibility.license.internal.LicenseService"
    	    )
    	);

    	String assignableKeyId = "com.ibm.team.repository.test.developer.floating";
        waitForFloatingLicense(assignableKeyId);
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, assignableKeyId);

        try {
        	// Assert should acquire an available float
            licenseService.assertLicense("floating-good-operation");
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());

            // wait for release of float due to cache expiry
        	Thread.sleep(cacheExpiration + 2500);
        	// No lease may remain after the sleep.
        	usedLicenses = licenseAdminService.getUsedLicenseInfo();
        	activeLeases = usedLicenses.getActiveLeases();
        	assertEquals("num leases", 0, activeLeases.size());

            // Assert should acquire an available float
            licenseService.assertLicense("floating-good-operation");
            usedLicenses = licenseAdminService.getUsedLicenseInfo();
            activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());

        } finally {
            licenseAdminService.unassignLicense(contributor, assignableKeyId);
        }

        licenseAdminService.getUsedLicenseInfo();
    }
    
    
    @TestRunMode(mode=TestMode.COMPATIBILITY)
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testNoCheckoutOccursWhileCacheAnswerIsAvailable() throws Exception {
    	// With a 7000 ms cache timeout, sleeping 7000 - 1500 = 5500 ms leaves no lease, but the
    	// cached answer is still valid, so the next assertion takes no lease. Sleeping 3000 ms
    	// more brings the total to 8500 ms, past the timeout, and the next assertion takes a lease
    	// again.
    	long cacheExpiration = 7000;  // 7 seconds
    	updateLocalConfig(
    	    new ConfigUpdate(
    	        "compatibility.LicenseService.successfulAssertionTimeout", 
    	        Long.toString(cacheExpiration),
    	        "com.ibm.team.repository.service.compatibility.license.internal.LicenseService"
    	    )
    	);

    	String assignableKeyId = "com.ibm.team.repository.test.developer.floating";
        waitForFloatingLicense(assignableKeyId);
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, assignableKeyId);

        try {
        	// Assert should acquire an available float
            licenseService.assertLicense("floating-good-operation");
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());

            // wait for release of float while the cached answer is still valid
        	Thread.sleep(cacheExpiration - 1500);
        	// The lease is already gone here, while the cached success is still inside its 7000 ms
        	// window.
        	usedLicenses = licenseAdminService.getUsedLicenseInfo();
        	activeLeases = usedLicenses.getActiveLeases();
        	assertEquals("num leases", 0, activeLeases.size());
        	
            // Assert should utilize the cached entry; no float used
            licenseService.assertLicense("floating-good-operation");
            usedLicenses = licenseAdminService.getUsedLicenseInfo();
            activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 0, activeLeases.size());
            
            // allow cache to expire
        	Thread.sleep(3000);

            // Assert should acquire an available float
            licenseService.assertLicense("floating-good-operation");
            // Past the timeout, the assertion goes back to the floating pool and a new lease
            // appears.
            usedLicenses = licenseAdminService.getUsedLicenseInfo();
            activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());

        } finally {
            licenseAdminService.unassignLicense(contributor, assignableKeyId);
        }

        // Reading used-license info must still work once the floating assignment has been removed.
        licenseAdminService.getUsedLicenseInfo();
    }

}
