package com.ibm.team.repository.service.tests.internal;

/**
 * Empty test service interface.
 */
public interface ITestServiceForMultipleImpl {

}
