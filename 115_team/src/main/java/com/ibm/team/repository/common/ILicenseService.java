package com.ibm.team.repository.common;

/**
 * Checks the licences of the server.
 */
public interface ILicenseService {

    /**
     * Returns normally when the licence (its id) is granted to the current user, otherwise
     * throws.
     */
    void assertLicense(String licenseId) throws LicenseNotGrantedException;
}
