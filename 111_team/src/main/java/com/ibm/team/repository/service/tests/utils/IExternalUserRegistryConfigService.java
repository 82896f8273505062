/*
 * Service contract for switching the user registry type. The constants hold the same type names as
 * ExternalUserRegistryUtil, which does the work for the implementation.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IExternalUserRegistryConfigService {
    
    public static final String TYPE_TEST = "TEST"; //$NON-NLS-1$
    
    public static final String TYPE_LDAP = "LDAP"; //$NON-NLS-1$
    
    public static final String TYPE_TOMCAT = "TOMCAT"; //$NON-NLS-1$
    
    public static final String TYPE_JETTY = "JETTY"; //$NON-NLS-1$
    
    public static final String TYPE_NOT_CONFIGURED = "NOT_CONFIGURED"; //$NON-NLS-1$
    
    public void updateRegistryType(String type) throws TeamRepositoryException;

}
