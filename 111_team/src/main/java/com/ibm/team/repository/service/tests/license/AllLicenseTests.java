/*
 * JUnit 3 suite bundling the license service and license admin migration test classes; suite()
 * returns a new instance.
 */
package com.ibm.team.repository.service.tests.license;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllLicenseTests extends TestSuite {

    public AllLicenseTests() {
        addTestSuite(LicenseServiceTests.class);
        addTestSuite(LicenseAdminServiceMigrationTests.class);
    }
    
    public static Test suite() {
        return new AllLicenseTests();
    }
}
