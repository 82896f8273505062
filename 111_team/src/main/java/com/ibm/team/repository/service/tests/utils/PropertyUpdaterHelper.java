package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;

/**
 * This class provides some static helper methods allowing modifications to the test environment
 */
public class PropertyUpdaterHelper
{
    /**
     * Updates the value of a service property
     * @param serviceClass the implementation class for the service
     * @param propertyName The name of the property
     * @param propertyValue The new Value for the property
     * @return The existing value of the property name, or null if none exists
     * @throws TeamRepositoryException
     */
    public static String updateProperty(Class serviceClass, String propertyName, String propertyValue) throws TeamRepositoryException {
        String serviceClassName = serviceClass.getName();
        ServiceConfigurationUpdate update = OsgiServicesManager.INSTANCE.createConfigurationUpdate(false);
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(serviceClassName);
        String oldProperty = null;
        try {
            Object value = config.getPropertiesMap().get(propertyName);
            if (value != null) {
                oldProperty = value.toString();
            }
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e);
        }
        // The new value takes effect only when apply is called on the update.
        config.addUpdate(update, propertyName, propertyValue);
        update.apply();
        return  oldProperty;
    }
}
