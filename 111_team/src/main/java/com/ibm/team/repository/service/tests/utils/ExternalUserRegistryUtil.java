/*
 * Changes the "user.registry.type" property of the external user registry service in a test
 * server. updateRegistryType first sends the change to the server's configuration endpoint. If
 * that throws anything, it applies the change directly through the local OSGi configuration
 * instead. The local path suppresses an expected log message while switching to LDAP, and the URL
 * helpers derive addresses from the server description service.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.utils.CompatibilityHelper;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.IServerDescriptionService;

public class ExternalUserRegistryUtil {
    
    public static final String TYPE_TEST = "TEST"; //$NON-NLS-1$
    
    public static final String TYPE_LDAP = "LDAP"; //$NON-NLS-1$
    
    public static final String TYPE_TOMCAT = "TOMCAT"; //$NON-NLS-1$
    
    public static final String TYPE_JETTY = "JETTY"; //$NON-NLS-1$
    
    public static final String TYPE_NOT_CONFIGURED = "NOT_CONFIGURED"; //$NON-NLS-1$
    
    /**
     * Implementation class name used to look up the service configuration that holds
     * REGISTRY_TYPE_PROPERTY.
     */
    public static final String EXTERNAL_USER_REGISTRY_SVC = "com.ibm.team.repository.service.jts.internal.userregistry.ExternalUserRegistryInternalService"; //$NON-NLS-1$

    public static final String REGISTRY_TYPE_PROPERTY = "user.registry.type"; //$NON-NLS-1$
    
    /**
     * Log message id filtered out during an LDAP switch in updateRegistryTypeLocal.
     */
    private static final String FILTERED_MESSAGE_ID = "CRJAZ0742I";

    
    public static void updateRegistryType(String type) throws TeamRepositoryException {
        try {
            updateRegistryTypeRemote(type);
        } catch (final Exception e) {
            updateRegistryTypeLocal(type);
        }
    }
    
    /**
     * type must be non-null, since type.equals is called on it below.
     */
    public static void updateRegistryTypeLocal(String type) throws TeamRepositoryException {
        final OsgiServicesManager manager = OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update = manager.createConfigurationUpdate(false);
        final ServiceConfiguration config = manager.getServiceConfigurationForImplementation(EXTERNAL_USER_REGISTRY_SVC);
        config.addUpdate(update, REGISTRY_TYPE_PROPERTY, type);
        
        // When switching to LDAP, filter out the expected log message while the update is applied.
        com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs.ILogFilter filter = null;
        // A filter is installed only for TYPE_LDAP. For other types filter stays null and nothing
        // is uninstalled.
        if (type.equals(TYPE_LDAP)) {
            filter = com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs.filterIfMessageContains(FILTERED_MESSAGE_ID, null);
            com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs.installFilter(filter);
        } 
        
        try {
            update.apply();
        } finally {
            // Being in finally, this removes the filter even when apply() fails, so the message is
            // not hidden after this call.
            if (filter != null) {
                com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs.uninstallFilter(filter);
            }
        }
    }

    public static void updateRegistryTypeRemote(String type) throws Exception {
        // Sends a single ConfigUpdate naming the property, value and service implementation to the
        // URL from getJazzServerUrl.
        ConfigUpdate update = new ConfigUpdate(REGISTRY_TYPE_PROPERTY, type, EXTERNAL_USER_REGISTRY_SVC);
        CompatibilityHelper.updateConfig(getJazzServerUrl(), new ConfigUpdate[] { update });
    }

    /**
     * Inner non-static class holding name, value and implementation strings, so each instance
     * needs an enclosing ExternalUserRegistryUtil.
     */
    public class Update {
        
        public String name = ""; //$NON-NLS-1$
        
        public String value = ""; //$NON-NLS-1$
        
        public String impl = ""; //$NON-NLS-1$
        
        public Update(String name, String value, String impl) {
            this.name = name;
            this.value = value;
            this.impl = impl;
        }
        
    }
    
    protected static String getJazzServerUrl() throws TeamServiceRegistryException {
        // Asks the registered IServerDescriptionService for the server URI.
        final IServerDescriptionService serverDescService = (IServerDescriptionService)OsgiServicesManager.INSTANCE.getServiceByClass(IServerDescriptionService.class);
        return serverDescService.getJazzTeamServerURI();
    }

    protected static String getServerConfigUrl() throws TeamServiceRegistryException {
        // Every "/secure" substring is removed and the test REST service path is appended
        // directly. For example, a URI ending in "/jazz/secure/" becomes one ending in
        // "/jazz/service/...". The URI must therefore end with a slash for the result to form a
        // path.
        return getJazzServerUrl().replace("/secure", "") + "service/com.ibm.team.repository.service.tests.IServerConfigurationTestRestService";
    }

}
