/*
 * Gives test code one shared entry point to the internal read-permission context manager service.
 * Callers obtain the single instance through getInstance, and each public method forwards its
 * arguments unchanged to that service. The service is looked up from TeamServiceRegistry on first
 * use and the reference is kept for later calls. Apart from that cached reference, the instance
 * holds no state of its own.
 */
package com.ibm.team.repository.readaccess.tests.util;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

public class ReadAccessControlUtil {
    private static ReadAccessControlUtil INSTANCE = new ReadAccessControlUtil();
    
    /**
     * Returns the one shared instance, creating it here only if the static field holds none;
     * synchronized so that creation and the read happen under the class lock.
     */
    public static synchronized ReadAccessControlUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReadAccessControlUtil();
        }
        return INSTANCE;
    }

    private IInternalContextManagerService internalContextManager;

    private ReadAccessControlUtil() {
    }
    
    /**
     * The registry lookup happens on the first call only; later calls reuse the cached reference.
     */
    private IInternalContextManagerService getInternalContextManagerService() {
        if (internalContextManager == null) {
            internalContextManager = TeamServiceRegistry.INSTANCE.getService(IInternalContextManagerService.class);
        }
        return internalContextManager;
    }
    
    /**
     * Override ReadPermissionConfiguration.
     * 
     * @param readEnesureImmediateConsistency the value passed on to the context manager service's override
     */
    public boolean overrideReadPermissionConfiguration(Boolean readEnesureImmediateConsistency) {
        // Returns whatever boolean the service reports for the override.
        return getInternalContextManagerService().overrideReadPermissionConfiguration(readEnesureImmediateConsistency);
    }
    
    public void addUserToContext(IContributorHandle member, UUID contextID) throws TeamRepositoryException{
        getInternalContextManagerService().addUserToContext(member, contextID);
    }
    
    /**
     * Array form of addUserToContext, passing all members to the service in one call for the same
     * contextID.
     */
    public void addUsersToContext(IContributorHandle[] members, UUID contextID) throws TeamRepositoryException{
        getInternalContextManagerService().addUsersToContext(members, contextID);
    }
    
    public void removeUserFromContext(IContributorHandle member, UUID contextID) throws TeamRepositoryException{
        getInternalContextManagerService().removeUserFromContext(member, contextID);
    }
    
    /**
     * Array form of removeUserFromContext, handing every member to the service together.
     */
    public void removeUsersFromContext(IContributorHandle[] members, UUID contextID) throws TeamRepositoryException{
        getInternalContextManagerService().removeUsersFromContext(members, contextID);
    }

    /**
     * Passes the flag v straight through to the service's setPublic for the given context.
     */
    public void setPublic(UUID contextID, boolean v) throws TeamRepositoryException {
        getInternalContextManagerService().setPublic(contextID, v);        
    }
}
