package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseAssignmentResult;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.tests.internal.RepositoryTestsActivator;
import com.ibm.team.repository.service.tests.utils.BundleStarter;
import com.ibm.team.repository.service.tests.utils.BundleStopper;
import com.ibm.team.repository.service.tests.utils.NotifyingBundleListener;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

public class LicenseServiceTests extends AbstractLicenseTest {
    @Secure(userid="TestJazzAdmin1")
    @InstallLicenses("cal-overlap-with-server.jar")
    public void testAssert_FloatingCALOverlapWithServer() throws Exception {
    	final String assignableKeyId = "com.ibm.team.repository.test.overlap";
    	waitForFloatingLicense(assignableKeyId);
        IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, assignableKeyId);
        try {
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            // The baseline is checked before asserting so that any lease seen afterwards can only
            // come from the assertion.
            assertEquals("Number of leases before", 0, activeLeases.size());
           	// The contributor holds an assigned floating CAL that overlaps the server license; the
           	// lease count staying at 0 shows the assertion does not check out a float.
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
    	final String assignableKeyId = "com.ibm.team.repository.test.developer.floating.good";
        try {
        	licenseAdminService.setLicensePurchaseCount(assignableKeyId, 100);
        } finally {
        	// The count is reset to 0 in finally so the purchase count set here does not carry
        	// over to other tests.
        	licenseAdminService.setLicensePurchaseCount(assignableKeyId, 0);
        }
    }
    
    @InstallLicenses("good-developer.jar")
    public void testDisabledTypeBecomesEnabledAfterBadKeyDeletion() throws Exception
    {
        URL oldDeveloperURL = getClass().getResource("good-developer-old.jar");
        URL betterDeveloperFileURL = FileLocator.toFileURL(oldDeveloperURL);
        
        try
        {
            // install an old license that disables the developer type
            licenseAdminService.addLicenses(new String[] { betterDeveloperFileURL.getFile() }, true);
            
            IContributorLicenseType developerType = findType("com.ibm.team.repository.test.developer");
            assertNotNull("Could not find developer type", developerType);
            assertNotNull("The type should have been disabled", developerType.getDisabledReason());
            
            // Deleting only the old key must re-enable the type, so the disabled reason is
            // expected to be null afterwards.
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.old");
            
            developerType = findType("com.ibm.team.repository.test.developer");
            assertNotNull("Could not find developer type", developerType);
            assertNull("The type should be enabled", developerType.getDisabledReason());
        }
        finally
        {
            // The removal is repeated in finally so that the old license is gone even when an
            // assertion fails before the first removal.
            licenseAdminService.removeLicenseById("com.ibm.team.repository.test.developer.old");
        }
    }
    
    @InstallLicenses("backwards-compatible-behavior.jar")
    public void testLicenseIsBackwardsCompatible_NoBehavior() throws Exception
    {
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
        String applicationId = startOnlineMigration();
        try
        {
            licenseAdminService.addLicense(getLicenseBytes("good-developer.jar"));
        }
        finally
        {
            // Migration is finished before the license is removed, so the cleanup runs outside
            // online migration.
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
            // Unassigning comes before removing the license the assignment refers to.
            licenseAdminService.unassignLicense(newContrib, "com.ibm.team.repository.test.developer");
            licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
        }
    }
    
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses({"best-developer-floating.jar", "better-developer-floating.jar"})
    public void testSubsetLicenseSelectedFirst() throws TeamRepositoryException
    {
        waitForFloatingLicense("com.ibm.team.repository.test.developer.best.float");
    	IContributorHandle contributor = getAuthenticatedContributorHandle();
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.best.float");
        licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer.better.float");
        try
        {
            licenseService.assertLicense("good-operation");
            UsedLicenseInfoDTO usedLicenses = licenseAdminService.getUsedLicenseInfo();
            List<LicenseLeaseDTO> activeLeases = usedLicenses.getActiveLeases();
            // Both floats are assigned, yet exactly one lease is expected, showing that the
            // assertion checks out a single license.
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
        
        CountDownLatch startLock = new CountDownLatch(1);
        // The listener counts down startLock when the cals bundle reports event type 2; the
        // starter thread is given the same latch, so whichever fires first releases the wait.
        BundleListener bundleStartListener = new NotifyingBundleListener(startLock,
                "com.ibm.team.repository.service.tests.cals", 2);  
        RepositoryTestsActivator.addBundleChangeListener(bundleStartListener);
        Bundle licenseUpdateSiteBundle = null;
        try
        {
            BundleStarter starter = new BundleStarter("com.ibm.team.repository.service.tests.cals_1.0.0.jar", startLock);
            new Thread(starter).start();
            // The wait is bounded at 60 000 ms; on timeout the test only logs and goes on, so a
            // missing bundle surfaces later as the null-bundle assertion rather than as a hang.
            if (!startLock.await(60 * 1000l, TimeUnit.MILLISECONDS))
            {
                LogFactory.getLog(LicenseServiceTests.class).warn("Timed out waiting for bundle notification lock");
            }
            licenseUpdateSiteBundle = starter.getBundleThatWasStarted();
            BundleException errorDuringStart = starter.getError();
            // A failure on the starter thread cannot propagate by itself, so it is rethrown here
            // on the test thread.
            if (errorDuringStart != null)
            {
                throw errorDuringStart;
            }
            assertNotNull("The test license bundle was not started", licenseUpdateSiteBundle);
            IContributorLicenseType type = findType(developerCALId);
            // A second lookup gives asynchronous extension processing one more chance before the
            // assertion fails.
            if (type == null)
            {
                // assume that the extension point processing is kicked off asynchronously
                type = findType(developerCALId);
            }
            assertNotNull("CAL was not installed but should have been.  Available CALs: " + getAvailableLicenses(), type);
            assertTrue("CAL should be a trial license", type.isTrial());
            assertNotNull("CAL key should have an expiration time", type.getExpirationTime());
            
            // Removing the CAL and then uploading the same jar again checks that a re-added
            // contributed CAL still comes back as a trial with an expiration time.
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
            CountDownLatch stopLock = new CountDownLatch(1);
            // A fresh latch is needed for the stop, since startLock is already at zero; event type
            // 16 is the one that releases it.
            BundleListener bundleStopListener =  new NotifyingBundleListener(stopLock,
                    "com.ibm.team.repository.service.tests.cals", 16);
            RepositoryTestsActivator.addBundleChangeListener(bundleStopListener);
            // Stopping runs on its own thread and is awaited the same bounded way as the start;
            // licenseUpdateSiteBundle may still be null here if the start failed.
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
                // Both listeners are removed here so that none stays registered with the activator
                // after the test, even when stopping times out or is interrupted.
                RepositoryTestsActivator.removeBundleChangeListener(bundleStartListener);
                RepositoryTestsActivator.removeBundleChangeListener(bundleStopListener);
            }
        }
    }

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
        // Only a non-empty list has a trailing comma to drop; with no types an empty string is
        // returned.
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
    	try {
    		// first assign 'best' float
    		licenseAdminService.assignLicenseWithResult(contributor, "com.ibm.team.repository.test.developer.best.float");
    		// next assign the overlapping float.  this should produce a message
    		ILicenseAssignmentResult result = licenseAdminService.assignLicenseWithResult(contributor, "com.ibm.team.repository.test.developer.better.float");
    		// Assigning the 'better' float after the overlapping 'best' float must still succeed,
    		// but it must carry a non-empty warning message.
    		assertTrue("Expected a warning message in the assignment result", result.getMessage() != null && result.getMessage().length() > 0);
    		assertLicenseAssigned("com.ibm.team.repository.test.developer.better.float", contributor, true);
    		// next assign the non-float overlap.  no message should be present.
    		result = licenseAdminService.assignLicenseWithResult(contributor, "com.ibm.team.repository.test.developer.better");
    		// A permanent license overlapping the floats is assigned without any message, null or
    		// empty both counting as none.
    		assertTrue("Unexpected result message", result.getMessage() == null || result.getMessage().length() == 0);
    		assertLicenseAssigned("com.ibm.team.repository.test.developer.better", contributor, true);
    	}
    	finally {
    		// All three are unassigned even if one was never assigned, so cleanup does not depend
    		// on how far the try block got.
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
        final String operation = "some-operation";
        final IContributorHandle contributor = getNewContrib();
        try
        {
            // Without the migration flag the new contributor has no license, so the assertion has
            // to be rejected first; this proves the later success comes from the flag.
            licenseService.assertLicenseAndAssignForContributor(operation, contributor);
            fail("The operation should not be permitted");
        }
        catch (LicenseNotGrantedException e)
        {
            // expected
        }
        // The previous value is saved, defaulting to "false" when unset, and restored in the
        // finally block so the migration flag does not leak into later tests.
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
    	// The local config override shortens the assertion cache so the expiry can be observed
    	// within a few seconds of sleeping.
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

        // The used-license info is read once more after unassigning, and its result is not
        // checked.
        licenseAdminService.getUsedLicenseInfo();
    }
    
    
    @TestRunMode(mode=TestMode.COMPATIBILITY)
    @Secure(userid = "TestJazzAdmin1")
    @InstallLicenses("floating-good-developer.jar")
    public void testNoCheckoutOccursWhileCacheAnswerIsAvailable() throws Exception {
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
            usedLicenses = licenseAdminService.getUsedLicenseInfo();
            activeLeases = usedLicenses.getActiveLeases();
            assertEquals("num leases", 1, activeLeases.size());

        } finally {
            licenseAdminService.unassignLicense(contributor, assignableKeyId);
        }

        licenseAdminService.getUsedLicenseInfo();
    }

    private interface IUnassignAction {
        void unassign(String licenseId, IContributor contributor) throws TeamRepositoryException;

        String getName();
    }
    
}
