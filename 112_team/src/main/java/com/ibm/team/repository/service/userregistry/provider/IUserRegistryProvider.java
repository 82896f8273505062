package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Supplies a user registry and optional synchronization and admin-control operations.
 */
public interface IUserRegistryProvider {
    
    /**
     * Get the user registry.
     */
    public IUserRegistry getRegistry() throws TeamRepositoryException;
    
    /**
     * Get the status of the registry
     * @return true if the registry is detected and false otherwise
     */
    public boolean isRegistryDetected();
    
    /**
     * Determine whether the registry provider supports user synchronization.
     */
    public boolean canSynchronizeUsers();
    
    /**
     * Attempt to synchronize the users in the registry with the users in the repository.
     * @exception UnsupportedOperationException when the operation is not supported
     * @throws TeamRepositoryException if there is some problem communicating with the registry
     */
    public void synchronizeUsers() throws TeamRepositoryException;

    /**
     * Disable the 'ADMIN' user in the registry
     * @throws TeamRepositoryException
     */
    public void disableAdminUser() throws TeamRepositoryException;
    
}
