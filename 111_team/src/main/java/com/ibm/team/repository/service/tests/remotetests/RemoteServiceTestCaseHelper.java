/*
 * Runs a remote test case from the client: it reports the test to a JUnit TestResult and asks
 * IRemoteTestService to run the test's class and method by name, recording whatever is thrown as a
 * failure or an error. The two shorter overloads first look up the service, with default or given
 * credentials, and record a lookup failure as an error on the test.
 */
package com.ibm.team.repository.service.tests.remotetests;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.lang.reflect.InvocationTargetException;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.TestCase;
import junit.framework.TestResult;

public class RemoteServiceTestCaseHelper extends Assert {

    public static void run(IRemoteServiceTestCase remoteTestCase, TestResult result, IRemoteTestService svc) {
        // This check sits outside the try, so a test case that is not a TestCase raises
        // AssertionFailedError to the caller and is never started in the result.
        assertTrue("The remote test case must be an instance of TestCase", remoteTestCase instanceof TestCase);
        TestCase testCase = (TestCase) remoteTestCase;
        try {
            result.startTest(testCase);
            assertNotNull("IRemoteTestService must not be null", svc);
            assertNotNull(testCase.getName());
            try {
                svc.run(testCase.getClass().getName(), testCase.getName());
            } catch (InvocationTargetException e) {
                // The cause is rethrown so that an AssertionFailedError from the run is recorded
                // as a failure, and anything else as an error, rather than as the wrapping
                // exception.
                Throwable inner = e.getCause();
                throw inner;
            }
        } catch (AssertionFailedError e) {
            result.addFailure(testCase, e);
        } catch (RuntimeException e) {
            result.addError(testCase, e);
        } catch (Exception e) {
            result.addError(testCase, e);
        } catch (ThreadDeath e) { // don't catch ThreadDeath by accident
            throw e;
        } catch (Throwable e) {
            result.addError(testCase, e);
        } finally {
            result.endTest(testCase);
        }
    }

    public static void run(IRemoteServiceTestCase remoteTestCase, TestResult result) {
        TestCase testCase = (TestCase) remoteTestCase;
        IRemoteTestService svc = null;
        try {
            svc = ServiceTestClientHelper.getService(IRemoteTestService.class);
        } catch (TeamRepositoryException e) {
            // On a lookup error the test is recorded as an error without startTest or endTest
            // being called for it.
            result.addError(testCase, e);
            return;
        }
        RemoteServiceTestCaseHelper.run(remoteTestCase, result, svc);
    }

    public static void run(IRemoteServiceTestCase remoteTestCase, TestResult result, String userid, String password) {
        TestCase testCase = (TestCase) remoteTestCase;
        IRemoteTestService svc = null;
        try {
            svc = ServiceTestClientHelper.getService(IRemoteTestService.class, userid, password, true);
        } catch (TeamRepositoryException e) {
            result.addError(testCase, e);
            return;
        }
        RemoteServiceTestCaseHelper.run(remoteTestCase, result, svc);
    }
}
