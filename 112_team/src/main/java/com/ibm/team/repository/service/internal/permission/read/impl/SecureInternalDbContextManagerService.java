/*
 * Guards each operation of a read-permission context service by first checking that the component
 * id given at construction is exactly the repository component id. Only when the check passes is
 * the same method called on the wrapped delegate, with the same arguments, and its result returned
 * as is. The check reads only the final componentId, so one instance either lets every call
 * through or rejects every call. A rejection is an InternalRepositoryException, or an
 * IllegalStateException wrapping one in the methods whose signatures declare no checked exception.
 */
package com.ibm.team.repository.service.internal.permission.read.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.permission.read.IInternalDbContextManagerService;

import java.util.List;

public class SecureInternalDbContextManagerService implements IInternalDbContextManagerService {
    /**
     * Receives each call that passes the check; this class adds no state or result handling of its
     * own.
     */
    protected final IInternalDbContextManagerService delegate;
    /**
     * Fixed at construction, so the outcome of the permission check never changes over the
     * object's life. It must be non-null, because equals is called on it.
     */
    protected final String componentId;
    
    /**
     * Compared with equals, so the match is exact and case-sensitive; a longer id that merely
     * starts with this value is rejected.
     */
    private final String REPOSITORY_COMPONENT_ID = "com.ibm.team.repository";
    
    public SecureInternalDbContextManagerService(IInternalDbContextManagerService delegate, String componentId) {
        this.delegate = delegate;
        this.componentId = componentId;
    }
    
    /**
     * Runs before each delegate call, so a rejected caller never reaches the delegate and nothing
     * is forwarded on failure.
     */
    private void checkComponentPermission() throws TeamRepositoryException {
        boolean isValidCaller = isRepositoryComponent();
        
        if (!isValidCaller) {
            String message = "Access violation. Internal database APIs to control read access are restricted to repository component";
            throw new InternalRepositoryException(message);
        }
    }
    
    private boolean isRepositoryComponent() {
        return componentId.equals(REPOSITORY_COMPONENT_ID);
    }

    /**
     * Arguments, including null or empty arrays, are passed to the delegate untouched; how they
     * are handled is up to the delegate.
     */
    public void addUsersToContext(IContributorHandle[] contributor, UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.addUsersToContext(contributor, context);
    }

    public void addUserToContext(IContributorHandle contributor, UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.addUserToContext(contributor, context);
    }

    public boolean isUserInContext2(UUID contributorId, UUID contextId) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.isUserInContext2(contributorId, contextId);
    }

    /**
     * The check throws a checked exception, but this signature declares none. The failure is
     * therefore rethrown as an unchecked IllegalStateException, with the original kept as its
     * cause.
     */
    public boolean overrideReadPermissionConfiguration(Boolean enabled) {
        try {
            checkComponentPermission();
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException(e);
        }
        return delegate.overrideReadPermissionConfiguration(enabled);
    }

    /**
     * Uses the same unchecked wrapping as overrideReadPermissionConfiguration, because this
     * signature also declares no checked exception.
     */
    public Boolean overrideReadPermissionConfigurationForThisThread(Boolean enabled) {
        try {
            checkComponentPermission();
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException(e);
        }
        return delegate.overrideReadPermissionConfigurationForThisThread(enabled);
    }

    public void removeUserFromContext(IContributorHandle contributor, UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.removeUserFromContext(contributor, context);
    }

    public void removeUsersFromContext(IContributorHandle[] contributor, UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.removeUsersFromContext(contributor, context);
    }
    
    public void setPublic(UUID context, boolean isPublic) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.setPublic(context, isPublic);
    }

    public boolean isValidContext(UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.isValidContext(context);
    }

    public void addContextURLMapping(String contextURL, UUID contextId) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.addContextURLMapping(contextURL, contextId);
        
    }

    public void removeContextURLMapping(String contextURL) throws TeamRepositoryException {
        checkComponentPermission();
        delegate.removeContextURLMapping(contextURL);
    }

    public UUID getContextIDFor(String contextURL) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.getContextIDFor(contextURL);
    }

    public List<String> getContextURLsForID(UUID contextId) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.getContextURLsForID(contextId);
    }

    public IContributorHandle[] fetchMembersInContext(UUID contextId) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.fetchMembersInContext(contextId);
    }

    public UUID[] getAllUserContexts() throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.getAllUserContexts();
    }

    public UUID[] getPublicContexts() throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.getPublicContexts();
    }

    public UUID[] getUserContexts() throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.getUserContexts();
    }

    public boolean isPublic(UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.isPublic(context);
    }

    /**
     * Uses the same unchecked wrapping of a failed check as the two override methods, so callers
     * see IllegalStateException rather than TeamRepositoryException.
     */
    public boolean isReadPermissionEnabled() {
        try {
            checkComponentPermission();
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException(e);
        }
        return delegate.isReadPermissionEnabled();
    }

    public boolean isUserInContext(UUID context) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.isUserInContext(context);
    }

    public boolean isUserInContextURL(String contextURL) throws TeamRepositoryException {
        checkComponentPermission();
        return delegate.isUserInContextURL(contextURL);
    }
}
