package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.permission.read.ReadPermissionHelpers;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.InternalQueryServiceAccessController;

import java.util.Set;

/**
 * Shared access checks for query services.
 * 
 */
public abstract class AbstractSercureQueryService {
    private static final String REMOTE_QUERIES_NOT_ALLOWED_MSG = "Remote queries are not allowed for the application-managed item type \"{0}\""; //$NON-NLS-1$
    private static final String ILLEGAL_QUERY_MSG = "The component \"{0}\" may not query the application-managed item type \"{1}\" from component \"{2}\""; //$NON-NLS-1$

    private final String componentId;
    private final IReadOnlyContextManagerService contextManager;

    public AbstractSercureQueryService(IReadOnlyContextManagerService contextManager, String dependentComponentId) {
        this.contextManager = contextManager;
        this.componentId = dependentComponentId;
    }

    /**
     * @return <code>true</code> iff this service was called remote
     */
    private boolean isRemote() {
        // A component id equal to this marker means the query came in over the remote service
        // interface.
        return "_REMOTE_SERVICE_REQUEST".equals(componentId); //$NON-NLS-1$
    }

    /**
     * Check whether the <code>IQuery</code> may be executed.
     * <p>
     * Remote queries on application-managed item types are rejected, as are queries on application-managed item types
     * that belong to a component other than this service's component.
     * 
     * @param queryParam the <code>IQuery</code> to be checked
     * @throws PermissionDeniedException if a forbidden access occurs
     */
    protected void checkQueryAllowed(IQuery queryParam) throws PermissionDeniedException {
        // The cast assumes every IQuery reaching here is an AstQuery; any other kind throws
        // ClassCastException.
        AstQuery query = (AstQuery) queryParam;
        Set<IItemType> queriedItemTypes = query.getQueriedItemTypes();
        for (IItemType itemType : queriedItemTypes) {
            if (ReadPermissionHelpers.treatAsApplicationManaged(contextManager, itemType)) {
                // The remote check comes first, so a remote caller is refused even for its own
                // component's types.
                if (isRemote()) {
                    String message = NLS.bind(REMOTE_QUERIES_NOT_ALLOWED_MSG, ItemUtil.itemType2String(itemType), new Object[0]);
                    throw new PermissionDeniedException(message);
                }
                // The owning component is looked up per item type; a mismatch, including a null
                // owner, is rejected.
                String referencedComponentId = ComponentRegistry.INSTANCE.getComponentId(itemType);
                if (!componentId.equals(referencedComponentId)) {
                    String message = NLS.bind(ILLEGAL_QUERY_MSG, componentId, new Object[] { ItemUtil.itemType2String(itemType), referencedComponentId });
                    throw new PermissionDeniedException(message);
                }
            }
        }
    }

    /**
     * Check that logged in user is member of referenced contexts.
     * 
     * @param contextIds the ids of the contexts in which the user must be member
     * @throws TeamRepositoryException a logged in user is not a member of a referenced context and the user does not have the required role
     */
    protected void checkIsUserMemberInContext(UUID[] contextIds) throws TeamRepositoryException {
        // Administrators skip the membership test; otherwise the first context the user is not in
        // aborts the whole check, and an empty array passes.
        if (userHasJazzAdminsRole()) {
            return;
        }
        for (UUID contextId : contextIds) {
            boolean isUserInContext = contextManager.isUserInContext(contextId);
            if (!isUserInContext) {
                String pattern = "Not authorized to access items in {0}"; //$NON-NLS-1$
                String message = NLS.bind(pattern, contextId, new Object[0]);
                throw new PermissionDeniedException(message);
            }
        }
    }

    /**
     * @return <code>true</code> iff the currently logged in user is the general admin account of this server or a member of the built-in role "JazzAdmins"
     */
    private boolean userHasJazzAdminsRole() {
        ITeamServiceContext context = TeamServiceContext.getCurrent();
        UUID loggedInContributorId = context.getContributorRecordUUID();
        // The built-in admin account passes without a role lookup.
        if (loggedInContributorId.equals(ContributorRecord.ADMIN_UUID)) {
            return true;
        }
        return context.isUserInRole("JazzAdmins");
    }

    protected void checkCaller() throws TeamRepositoryException {
        // The gate is per thread, so access is decided by the calling thread's state rather than
        // by the user.
        boolean isValidCaller = InternalQueryServiceAccessController.isCurrentThreadAllowedAccess();
        if (!isValidCaller) {
            String message = "Access violation. APIs to control read access are restricted to repository component";
            throw new InternalRepositoryException(message);
        }
    }
}
