/*
 * Wraps a test with the common decorations first, then with ServerPrintStartStopTestDecorator as
 * the outermost layer, and returns that outer wrapper.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.tests.TopLevelTestSuiteDecorator;
import com.ibm.team.repository.service.tests.ServerPrintStartStopTestDecorator;

import junit.framework.Test;

public class TopLevelServerTestSuiteDecorator  {

    public static Test decorateTest(Test test) {
        test = TopLevelTestSuiteDecorator.addCommonDecorations(test);
        test = new ServerPrintStartStopTestDecorator(test);
        return test;
    }
}
