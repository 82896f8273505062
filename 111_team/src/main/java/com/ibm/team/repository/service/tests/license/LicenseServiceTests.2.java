package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class LicenseServiceTests extends AbstractLicenseTest {

	/**
	 * Runs as a non-admin user. Each admin call sits in its own try block, so a refusal of one
	 * does not skip checking the rest.
	 */
	@Secure(userid="TestJazzUser1")
	public void testNeedsAdminPermission() throws TeamRepositoryException, IOException {
		IContributorHandle user2 = getContributor("TestJazzUser2");
		byte[] defaultCalBytes = null;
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
			// Removal must be refused before any check of whether these bytes were ever installed.
			licenseAdminService.removeLicense(defaultCalBytes);
			fail("Non-admin users should not be able to remove a license.");
		}
		catch (PermissionDeniedException e) {
			// Pass
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	public void testAssertDefaultCAL() throws TeamRepositoryException, IOException {
		IContributorHandle user1 = getContributor("TestJazzUser1");
		
		// Holding the developer license alone must not grant the default test operation; the grant
		// may only appear once default-cal.jar is installed.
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
			// The license is unassigned and the default license removed even when the assertion
			// fails, so later tests start from the same state.
			licenseAdminService.unassignLicense(user1, "com.ibm.team.repository.test.developer");
			licenseAdminService.removeLicense(defaultCalBytes);
		}
	}
	
	@Secure(userid="TestJazzAdmin1")
	public void testAssertWhenImpersionating() throws TeamRepositoryException, ExecutionException {
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		
		licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
		try {
			IContributorHandle contrib2 = contributorService.fetchContributorByUserId("ADMIN");
			IImpersonationService impersonationService = getService(IImpersonationService.class);
			// Only TestJazzAdmin1 holds the developer license, but the check runs while
			// impersonating ADMIN and must still be granted.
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
		
		// Returns null when the license was granted and the exception otherwise. Server operations
		// and the developer operation are expected to pass, and the better-developer operation to
		// be refused.
		assertNull("server operation", checkPostTransactionLicenseAssert("server-good-operation"));
		assertNull("allowed contributor operation", checkPostTransactionLicenseAssert("good-developer-operation"));
		assertNotNull("not-allowed contributor operation", checkPostTransactionLicenseAssert("better-developer-operation"));
	}
	/**
	 * Starts the license check inside a transaction and then waits for its result outside it,
	 * keyed by the UUID the transaction returns. The wait happens after runInTransaction returns,
	 * so the check has to run after the transaction ends.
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
		IContributorHandle contributor = getAuthenticatedContributorHandle();
		
		licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.developer");
		
		try {
			// An operation that needs only the server license still succeeds after the trial
			// expired. The contributor-level operation must fail with a message that mentions
			// expiry.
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
		
		licenseAdminService.assignLicense(contributor, "com.ibm.team.repository.test.contributor");
		licenseAdminService.removeLicense(getLicenseBytes("good-developer.jar"));
		
		try {
			// Server-level checks still pass; only the contributor license check must report
			// expiry.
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
	
	/**
	 * Runs with no user set. Either exception ends each block without failing; the test fails only
	 * if assertLicense returns normally for null or the empty string.
	 */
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
	
	/**
	 * Repeated calls must keep succeeding; the test fails only if one of them throws.
	 */
	public void testGetLicenseTypesMultipleTimes() throws TeamRepositoryException {
		licenseAdminService.getLicenseTypes();
		licenseAdminService.getLicenseTypes();
		licenseAdminService.getLicenseTypes();
	}
	
	@InstallLicenses({"default-cal.jar"})
	public void testGetLicenseTypesIgnoresDefault() throws TeamRepositoryException {
		// The default license type is installed but must not be listed among the types returned.
		IContributorLicenseType defaultType = findType("com.ibm.team.repository.test.default");
		assertNull("default tyep should not be found", defaultType);
	}
	
	public void testAddLicenses_DoesntResturnDefault() throws TeamRepositoryException, IOException {
		String defaultCalFile = getLocalFileName("default-cal.jar");
		
		ILicensesInfo info = licenseAdminService.addLicenses(new String[] { defaultCalFile }, false);
		// The info returned from adding the default license must not list the default type either.
		IContributorLicenseType defaultType = findType("com.ibm.team.repository.test.default", info);
		assertNull("default tyep should not be found", defaultType);
	}
	
	@InstallLicenses({"good-contributor.jar"})
	public void testLicenseTypeInherits() throws TeamRepositoryException {
		// The product, edition and variant names are expected to be inherited from the license
		// this type is based on.
		IContributorLicenseType calType = findType("com.ibm.team.repository.test.contributor");
		
		assertNotNull("Contributor license should be installed", calType);
		assertEquals("product", "Test product", calType.getProductName());
		assertEquals("edition", "Good edition", calType.getEditionName());
		assertEquals("variant", "Test variant", calType.getVariantName());
	}
	
	public void testAssignUnassignLicenses() throws TeamRepositoryException {
		IContributorLicenseType[] types= licenseAdminService.getLicenseTypes();
		
		String licenseToUse = null;
		for (IContributorLicenseType type : types) {
			// A total of -1 is accepted as having room, so only a type with a free seat, or one
			// with -1 as its total, is picked; otherwise the test stops at the null check below.
			if (type.getTotal() == -1 || type.getUsed() < type.getTotal()) {
				licenseToUse = type.getId();
				break;
			}
		}
		assertNotNull("Could not find license to test with", licenseToUse);
		
		IContributor contributor = getNewContrib();
		
		String[] assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		// A new contributor starts with no assigned licenses.
		assertEquals("Default liceneses", 0, assignedLicenses.length);
		
		licenseAdminService.assignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After assign", 1, assignedLicenses.length);
		assertEquals("License was added", licenseToUse, assignedLicenses[0]);
		
		// Assigning the same license a second time must leave exactly one entry, not two.
		licenseAdminService.assignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After assign 2", 1, assignedLicenses.length);
		assertEquals("License was added 2", licenseToUse, assignedLicenses[0]);
		
		licenseAdminService.unassignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After unassign", 0, assignedLicenses.length);
		
		
		// Unassigning a license the contributor no longer holds must not throw, and the list stays
		// empty.
		licenseAdminService.unassignLicense(contributor, licenseToUse);
		assignedLicenses = licenseAdminService.getAssignedLicenses(contributor);
		assertEquals("After unassign 2", 0, assignedLicenses.length);
	}

	@InstallLicenses({"product2-type1.jar"})
	public void testAssignEffectsServerUsedCounts() throws TeamRepositoryException {
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		// product2-type1.jar gives a server maximum of 2, with nobody counted yet.
		assertEquals("Max contributors", 2, serverLicenseType.getMaxContributors());
		assertEquals("Used contributors", 0, serverLicenseType.getUsedContributors());
		
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		licenseAdminService.assignLicense(contrib1, "com.ibm.team.repository.test.developer");
		try {
			serverLicenseType = licenseAdminService.getServerLicenseType();
			assertEquals("Max contributors 2", 2, serverLicenseType.getMaxContributors());
			assertEquals("Used contributors 2", 1, serverLicenseType.getUsedContributors());
			
			// The same contributor now holds two licenses, yet the used count below stays at 1: a
			// contributor counts once toward the server maximum however many licenses it holds.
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
				
				// The license is removed while the assignment still exists; the used count must
				// drop to 0 because only installed licenses count.
				licenseAdminService.removeLicense(contributorLicenseBytes);
				serverLicenseType = licenseAdminService.getServerLicenseType();
				assertEquals("Used contributors 2", 0, serverLicenseType.getUsedContributors());
			}
			finally {
				licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.contributor");				
			}
		}
		finally {
			// This runs even after the removal inside the try, so removeLicense is called a second
			// time on the normal path.
			licenseAdminService.removeLicense(contributorLicenseBytes);
		}
	}
	
	@InstallLicenses({"good-contributor.jar"})
	public void testAssignOverServerMaxFails() throws TeamRepositoryException {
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
			// Both seats of the server maximum of 2 are now taken, one by a developer and one by a
			// contributor license.
			assertEquals("Used contributors 2", 2, serverLicenseType.getUsedContributors());
			try {
				// A third contributor would exceed the maximum, so the assignment has to throw.
				licenseAdminService.assignLicense(contrib3, "com.ibm.team.repository.test.contributor");
				fail("The assignment should have failed");
			}
			catch (TeamRepositoryException e) {
				// Pass - should not have been able to assign
			}
			
			// The failed assignment must leave the counts unchanged, still 2 of 2.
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
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		assertEquals("Max contributors", 2, serverLicenseType.getMaxContributors());
		assertEquals("Used contributors", 0, serverLicenseType.getUsedContributors());
		
		byte[] betterPolicyBytes = getLicenseBytes("better-policy.jar");
		// The better policy and locked developer license are installed before the three
		// assignments so that a third developer can be assigned while the server maximum is 2.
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
				// With the better policy in place, three developers are still within limits and
				// the operation is granted.
				licenseService.assertLicense("good-developer-operation");
			}
			catch (LicenseNotGrantedException e) {
				fail("The operation should have been allowed");
			}
			
			byte[] goodPolicyBytes = getLicenseBytes("good-policy.jar");
			// Adding the good policy brings the maximum back to 2 while 3 contributors are
			// assigned. The test expects the server to stay enabled and only the developer license
			// to be disabled, which then denies the operation.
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
				// Assignments are released before the outer finally removes the licenses they
				// depend on.
				licenseAdminService.unassignLicense(contrib1, "com.ibm.team.repository.test.developer");
				licenseAdminService.unassignLicense(contrib2, "com.ibm.team.repository.test.developer");
				licenseAdminService.unassignLicense(contrib3, "com.ibm.team.repository.test.developer");
			}
		}
		finally {
			licenseAdminService.removeLicense(betterPolicyBytes);
			licenseAdminService.removeLicense(betterDeveloperBytes);
		}
	}
	
	@InstallLicenses({"better-policy.jar", "better-developer-locked.jar"})
	public void testAssignDuringEval() throws TeamRepositoryException {
		IServerLicenseType serverLicenseType = licenseAdminService.getServerLicenseType();
		// A non-null expiration time is taken as the mark of an evaluation server.
		assertNotNull("server should be eval", serverLicenseType.getExpirationTime());
		
		IContributorService contributorService = getService(IContributorService.class);
		IContributorHandle contrib1 = contributorService.fetchContributorByUserId("TestJazzAdmin1");
		IContributorHandle contrib2 = contributorService.fetchContributorByUserId("TestJazzAdmin2");
		IContributorHandle contrib3 = contributorService.fetchContributorByUserId("TestJazzUser1");
		IContributorHandle contrib4 = contributorService.fetchContributorByUserId("TestJazzUser2");
		
		try {
			// Four developers are assigned. During evaluation this must not disable the developer
			// license.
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
	
}
