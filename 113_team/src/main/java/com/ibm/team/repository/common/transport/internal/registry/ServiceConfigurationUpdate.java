/*
 * Collects configuration property changes, keyed by each descriptor's qualified name, into one
 * update object from the configuration service, then applies them together as the current service
 * user. Callers queue changes with addUpdate and must call apply for any of them to take effect.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.jfs.app.config.ConfigurationPropertyChangeFactory;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationUpdate;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public class ServiceConfigurationUpdate {
    
    /**
     * Accumulates every queued replacement or removal until apply runs.
     */
    private final IConfigurationUpdate update;
    
    public ServiceConfigurationUpdate(IConfigurationPropertiesService configManager, boolean managed) {
        update = configManager.createUpdate(managed);
    }

    public void addUpdate(IAbstractServiceElementDescriptor serviceDescriptor,
            IConfigurationPropertyElementDescriptor configDescriptor, String value) {
        if (serviceDescriptor == null) {
            throw new IllegalArgumentException("The service descriptor must not be null"); //$NON-NLS-1$
        }
        if (configDescriptor == null) {
            throw new IllegalArgumentException("The configuration descriptor must not be null"); //$NON-NLS-1$
        }
        String property = configDescriptor.getQualifiedName();
        // A null value queues removal of the property instead of setting it.
        if (value != null) {
            update.addUpdate(ConfigurationPropertyChangeFactory.createPropertyReplacement(property, value));
        } else {
            update.addUpdate(ConfigurationPropertyChangeFactory.createPropertyRemoval(property));
        }
    }

    public void apply() throws TeamRepositoryException {
        TeamServiceContext context = TeamServiceContext.getCurrent();
        try {
            String userId = context.getUserid();
            // When the current context carries no user id, the update is applied as "ADMIN".
            if (userId == null) {
                userId = "ADMIN"; //$NON-NLS-1$
            }
            update.apply(userId);
        } catch (ConfigurationPropertyException e) {
            // Rethrows a ThreePartRepositoryException cause unwrapped so callers see its original
            // type; any other cause is wrapped.
            if (e.getCause() instanceof ThreePartRepositoryException) {
                throw (ThreePartRepositoryException) e.getCause();
            }
            throw new TeamRepositoryException(e);
        }
    }

}
