package com.ibm.team.repository.service.tests.opensocial.gadgetprovider;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The AllOpenSocialTests contains all the tests in the
 * com.ibm.team.repository.service.tests.opensocial.gadgetprovider package.
 */
public class AllOpenSocialTests {

    /**
     * Returns a {@link TestSuite} containing all the tests in the
     * com.ibm.team.repository.service.tests.opensocial.gadgetprovider package
     * 
     * @return a {@link TestSuite} containing all the tests in the
     *         com.ibm.team.repository.service.tests.opensocial.gadgetprovider package
     */
    public static Test suite() {
        // Suite is named after this class so the runner reports it under this class name; add new
        // test classes of this package between the JUnit markers.
        TestSuite suite = new TestSuite(AllOpenSocialTests.class.getName());
        //$JUnit-BEGIN$
        suite.addTestSuite(OpenSocialGadgetProviderTests.class);
        //$JUnit-END$
        return suite;
    }

}
