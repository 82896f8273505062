/*
 * Builds the JUnit 3 suite for this package; it registers only AsyncDBLockStatusTestCase, and
 * suite() hands runners a new instance.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllDiagnosticTests extends TestSuite {

    public AllDiagnosticTests() {
        addTestSuite(AsyncDBLockStatusTestCase.class);
    }

    public static Test suite() {
        return new AllDiagnosticTests();
    }
}
