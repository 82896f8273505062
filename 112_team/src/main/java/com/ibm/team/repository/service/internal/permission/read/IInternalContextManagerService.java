/*
 * Extends the read-only context validation interface with operations that change contexts: adding
 * and removing contributors, marking a context public, and mapping context URL strings to context
 * UUIDs and back. The string constants name elements and attributes used alongside these
 * operations. isUserInContext2 takes an explicit contributor and context id. The two override
 * methods take a Boolean for the read-permission configuration; the thread variant returns a
 * Boolean rather than a boolean.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.List;

public interface IInternalContextManagerService extends IInternalReadOnlyContextManagerService {

	public static final String UPDATED_ELEMENT_NAME = "updated"; //$NON-NLS-1$
	public static final String CONTEXT_ELEMENT_NAME = "context";//$NON-NLS-1$
	public static final String CONTEXT_USER_ELEMENT_NAME = "contextUser";//$NON-NLS-1$
	public static final String URI_ATTRIBUTE_NAME = "uri";//$NON-NLS-1$
	public static final String PUBLIC_ATTRIBUTE_NAME = "public";//$NON-NLS-1$
	public abstract boolean isUserInContext2(UUID contributorId, UUID contextId) throws TeamRepositoryException;
	public abstract boolean overrideReadPermissionConfiguration(Boolean overrideValue);
	public abstract Boolean overrideReadPermissionConfigurationForThisThread(Boolean overrideValue);
	public abstract void addUserToContext(IContributorHandle contributor, UUID contextUUID) throws TeamRepositoryException;
	public abstract void addUsersToContext(IContributorHandle[] contributors, UUID contextUUID) throws TeamRepositoryException;
	public abstract void removeUserFromContext(IContributorHandle contributor, UUID contextUUID) throws TeamRepositoryException;

	public abstract void removeUsersFromContext(IContributorHandle[] contributors, UUID contextUUID) throws TeamRepositoryException;
	public abstract void setPublic(UUID contextUUID, boolean isPublic) throws TeamRepositoryException;

	/**
	 * Mappings run from a context string to a UUID. getContextIDFor reads one back, and
	 * getContextURLsForID returns a list, so several strings may map to one id.
	 */
	public abstract void addContextURLMapping(String context, UUID contextUUID) throws TeamRepositoryException;

	public abstract void removeContextURLMapping(String context) throws TeamRepositoryException;

	/**
	 * @param contextUrl	contextUrl to find the ID for.
	 * @return	the UUID for this contextUrl.
	 */
	public abstract UUID getContextIDFor(String contextUrl) throws TeamRepositoryException;

	public abstract List<String> getContextURLsForID(UUID contextID) throws TeamRepositoryException;

}
