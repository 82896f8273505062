/*
 * Reads the "db.vendor" and "db.jdbc.location" settings from the override map of the
 * ConnectionPoolService configuration, and writes them back through a configuration update. The
 * getOverriden* pair return null when a key is absent. getVendor and getLocation fall back to the
 * descriptor default and throw when the key is missing entirely. getLocation falls back further to
 * the vendor's provider default location.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.ConnectionPoolService;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;

import java.text.MessageFormat;
import java.util.Map;

public class DbLocationUtil {
    
    /**
     * Returns the raw override value, which may be null even when the key exists.
     */
    public static String getOverridenLocation() {
        return getOverrideByKey("db.jdbc.location");
    }
    
    /**
     * Scans the override entries for one whose name attribute equals key, and the first match
     * wins. A null result means either no match or a null value.
     */
    private static String getOverrideByKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("The key must not be null");
        }

        final ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(ConnectionPoolService.class.getName());
        final Map<IConfigurationPropertyElementDescriptor, String> overrides = config.getOverrides();
        for (final Map.Entry<IConfigurationPropertyElementDescriptor, String> entry : overrides.entrySet()) {
            if (key.equals(entry.getKey().getNameAttribute())) {
                return entry.getValue();
            }
        }

        return null;
    }

    public static String getLocation() {
        String location = getPropertyValue("db.jdbc.location");
        // A null here means the property exists but both its override and its default are null.
        if (location == null) {
            String vendor = getVendor();
            IDbProvider provider;
            try {
                // Example: if the location has no value and getVendor() returns "derby", the derby
                // provider's default connection location is returned. An unknown vendor becomes a
                // RuntimeException naming it.
                provider = DbProviderRegistry.INSTANCE.getProvider(vendor);
            } catch (InternalRepositoryException e) {
                throw new RuntimeException(MessageFormat.format("Failed to find the db provider for \"{0}\"", vendor), e);
            }
            return provider.getDefaultConnectionLocation();
        }
        
        return location;
    }
    
    public static String getOverridenVendor() {
        return getOverrideByKey("db.vendor");
    }
    
    public static String getVendor() {
        return getPropertyValue("db.vendor");
    }
    
    /**
     * Unlike getOverrideByKey, a null override falls back to the descriptor's default attribute,
     * and a key absent from the map is an error rather than null.
     */
    private static String getPropertyValue(String propertyKey) {
        final ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(ConnectionPoolService.class.getName());
        final Map<IConfigurationPropertyElementDescriptor, String> values = config.getOverrides();    
        for (final Map.Entry<IConfigurationPropertyElementDescriptor, String> entry : values.entrySet()) {
            if (entry.getKey().getNameAttribute().equals(propertyKey)) {
                if (entry.getValue() != null) {
                    return entry.getValue();
                } else {
                    return entry.getKey().getDefaultAttribute();
                }
            }
        }

        throw new RuntimeException(MessageFormat.format("Failed to find the \"{0}\" config property", propertyKey));
    }
    

    /**
     * Sets the vendor and jdbc location.
     * 
     * @param dbVendor
     * @param location
     * @throws TeamRepositoryException 
     */
    public static void updateDb(String dbVendor, String location) throws TeamRepositoryException {
        final OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update = manager.createConfigurationUpdate(false);
        final ServiceConfiguration config = manager.getServiceConfigurationForImplementation(ConnectionPoolService.class.getName());
        // Both properties go into the same update object and are committed by the single apply()
        // call below.
        config.addUpdate(update, "db.vendor", dbVendor);
        config.addUpdate(update, "db.jdbc.location", location);
        update.apply(); 
    }

}
