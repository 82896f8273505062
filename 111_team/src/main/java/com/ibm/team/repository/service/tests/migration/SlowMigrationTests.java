/*
 * Provides a JUnit 3 suite() entry point that creates a suite named after this class and returns
 * it wrapped by TopLevelTestSuiteDecorator.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.tests.TopLevelTestSuiteDecorator;

import junit.framework.Test;
import junit.framework.TestSuite;

public class SlowMigrationTests extends TestSuite {

    public static Test suite() {
        TestSuite suite = new TestSuite(SlowMigrationTests.class.getName());
        return TopLevelTestSuiteDecorator.decorateTest(suite);
    }

}
