package com.ibm.team.repository.common;

/**
 * Administration of the licences of the server.
 */
public interface ILicenseAdminService2 {

    /**
     * Ends the floating licence leases the contributor holds (such as when the user logs out), so
     * the licences return to the pool.
     */
    void terminateLeases(IContributorHandle contributor) throws TeamRepositoryException;
}
