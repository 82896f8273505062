/*
 * Hands out a single user registry per provider, created lazily by the subclass's createRegistry
 * on the first getRegistry call and cached until deactivate clears it. getRegistry and
 * configurationChanged both hold the provider's lock, so a configuration change refreshes only a
 * registry that already exists and cannot race with its creation.
 */
package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractUserRegistryProvider extends AbstractService implements IUserRegistryProvider {
    
    private IUserRegistry registry;

    @Override
    protected void deactivate() {
        registry = null;
        super.deactivate();
    }
    
    /**
     * @return the user registry that this provider supplies.
     */
    protected abstract IUserRegistry createRegistry() throws TeamRepositoryException;
    
    public IUserRegistry getRegistry() throws TeamRepositoryException {
        synchronized (this) {
            // If createRegistry throws, nothing is cached and the next call tries again.
            if (registry == null) {
                registry = createRegistry();
            }
            return registry;
        }
    }
    
    public boolean isRegistryDetected() {
        return false;
    }

    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        
        synchronized (this) {
            // With no registry yet there is nothing to refresh; a registry created later does not
            // get this refresh call.
            if (registry != null) {
                refreshRegistryProperties(registry);
            }
        }
    }

    /**
     * Refresh any state in a user registry when a configuration update occurs.
     * The default implementation does nothing.
     */
    protected void refreshRegistryProperties(IUserRegistry registry) {}
    
    public boolean canSynchronizeUsers(){
        return false;
    };

    public void synchronizeUsers() throws TeamRepositoryException {
        throw new UnsupportedOperationException("Synchronize users is not supported by the registry type configured");
    };

    public void disableAdminUser() throws TeamRepositoryException {
        // Removes the ADMIN user from each group in ALL_GROUPS, one registry call per group; an
        // exception stops the loop and leaves earlier removals in place.
        for (String group : IPermissionService.ALL_GROUPS) {
            getRegistry().removeFromGroup("ADMIN", group);
        }
    }    
}
