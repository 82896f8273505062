package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.LicenseNotGrantedException;

/**
 * This class is used to verify that behavior compatibility will work (policy
 * supports it, behavior supports it).
 * 
 */
public class LicenseCompatibleBehaviorTests extends AbstractApplicationLicenseTests {

	public LicenseCompatibleBehaviorTests(String name) {
		super(name);
	}

	/**
	 * Test installs a policy file with a "good-developer-operation" and an
	 * "include-behaviors" array that includes "good-developer-operation-1".  This test should pass the assertLicense call.
	 */
	@InstallLicenses({"includes-behavior.jar"})
	public void testCompatibilityBehavior_Matches() throws Exception {
		// Each test creates its own contributor so that license assignments from one test cannot
		// leak into another.
		IContributor cont = getNewContrib();
		try {
			// The license must be assigned before the assertion; the finally block always
			// unassigns it so later tests start without it.
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.developer");
			licenseService.assertLicenseForContributor("good-developer-operation", cont);
		} finally {
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.developer");
		}
	}

	/**
	 * Test installs a policy file with a "good-developer-operation" but not a
	 * behavior "good-developer-operation-1", so this test should fail the
	 * assertLicense call.
	 */
	@InstallLicenses({"good-developer.jar"})
	public void testCompatibilityBehavior_PolicyMissingBehavior() throws Exception {
		IContributor cont = getNewContrib();
		try {
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.developer");
			try {
				licenseService.assertLicenseForContributor("good-developer-operation", cont);
				// Reaching this line means the license was granted when the policy lacks the
				// behavior, so the test fails.
				fail();
			} catch (LicenseNotGrantedException exp) {
				// continue
			}
		} finally {
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.developer");
		}
	}

	/**
	 * Test installs a policy file with a "good-developer-operation" but an
	 * "include-behaviors" array that includes "invalid-developer-operation". 
	 * Test checks that the 'good-developer-operation' is evaluated correctly
	 * even though the behavior included checks a non-existent operation.
	 */
	@InstallLicenses({"includes-invalid-behavior.jar"})
	public void testCompatibilityBehavior_Invalid() throws Exception {
		IContributor cont = getNewContrib();
		try {
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.developer");
			try {
				// The included behavior names an operation that does not exist, so on its own it
				// must not grant "good-developer-operation".
				licenseService.assertLicenseForContributor("good-developer-operation", cont);
				fail();
			} catch (LicenseNotGrantedException exp) {
				// continue
			}
		} finally {
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.developer");
		}
	}

	/**
	 * Test installs the policy file with the invalid behavior together with a
	 * contributor policy file, assigns both licenses and checks that the
	 * "good-developer-operation" passes the license check.
	 */
	@InstallLicenses({"includes-invalid-behavior.jar", "includes-behavior-contributor.jar" })
	public void testValidIsSelected() throws Exception {
		IContributor cont = getNewContrib();
		try {
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.developer");
			// Both licenses are assigned so the check can pick the valid behavior from the
			// contributor policy over the invalid one.
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.contributor");
			licenseService.assertLicenseForContributor("good-developer-operation", cont);
		} finally {
			// Both licenses are unassigned whether or not the assertion passed, in the reverse
			// order of assignment.
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.developer");
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.contributor");
		}
	}

	/**
	 * Test installs a policy file that has include-behaviors='*'. It then tests
	 * that all the included behaviors pass the license check.
	 */
	@InstallLicenses({"all-behavior.jar" })
	public void testWildcardCalCompatibilityBehavior() throws Exception {
		IContributor cont = getNewContrib();
		try {
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.developer");
			// The wildcard include must cover "good-developer-operation" for this assertion to
			// pass.
			licenseService.assertLicenseForContributor("good-developer-operation", cont);
		} finally {
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.developer");
		}
	}

	/**
	 * Test installs a policy file that has include-behaviors='good-developer-operation-*'. It then tests
	 * that all the included behaviors pass the license check.
	 */
	@InstallLicenses({"partial-behavior.jar" })
	public void testPartialWildcardCalCompatibilityBehavior() throws Exception {
		IContributor cont = getNewContrib();
		try {
			licenseAdminService.assignLicense(cont, "com.ibm.team.repository.test.developer");
			// The "good-developer-operation-*" pattern must match the included behavior for this
			// assertion to pass.
			licenseService.assertLicenseForContributor("good-developer-operation", cont);
		} finally {
			licenseAdminService.unassignLicense(cont, "com.ibm.team.repository.test.developer");
		}
	}
}
