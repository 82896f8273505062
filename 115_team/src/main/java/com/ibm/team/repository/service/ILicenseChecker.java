package com.ibm.team.repository.service;

import com.ibm.team.repository.common.LicenseNotGrantedException;

/**
 * Answers whether the licences installed on the server grant an operation.
 */
public interface ILicenseChecker {

    /**
     * @return whether an installed licence grants the operation
     */
    boolean isOperationAllowed(String operationId);

    /**
     * @throws LicenseNotGrantedException when no installed licence grants the operation
     */
    void assertLicense(String operationId) throws LicenseNotGrantedException;
}
