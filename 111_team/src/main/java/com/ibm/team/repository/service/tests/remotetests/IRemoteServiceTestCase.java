/*
 * Contract for a JUnit test case that runs inside the server: it receives the ITestHostService
 * through which it reaches server services, and exposes runBare and run.
 */
package com.ibm.team.repository.service.tests.remotetests;

import com.ibm.team.repository.service.tests.ITestHostService;

import junit.framework.TestResult;

public interface IRemoteServiceTestCase {
    /**
     * @return the ITestHostService
     */
    public ITestHostService getTestHostService();

    /**
     * @param testHostService
     *            the ITestHostService to set
     */
    public void setTestHostService(ITestHostService testHostService);

    public void runBare() throws Throwable;

    public void run(TestResult result);
}
