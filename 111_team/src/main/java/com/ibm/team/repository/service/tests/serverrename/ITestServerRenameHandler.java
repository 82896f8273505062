package com.ibm.team.repository.service.tests.serverrename;

/**
 * Marker interface used by the server rename tests.
 */
public interface ITestServerRenameHandler {

    // this interface intentionally left blank.

}
