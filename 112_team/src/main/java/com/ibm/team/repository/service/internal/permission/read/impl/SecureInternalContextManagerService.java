package com.ibm.team.repository.service.internal.permission.read.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecureInternalContextManagerService
		implements IInternalContextManagerService {

	protected final IInternalContextManagerService delegate;
	protected final String componentId;
	private final String PROCESS_COMPONENT_ID = "com.ibm.team.process";
	private final String REPOSITORY_COMPONENT_ID = "com.ibm.team.repository";
	private final String READ_PERMISSION_TEST_COMPONENT_ID = "com.ibm.team.repository.tests.readaccess";

	private final String REPOSITORY_TEST_COMPONENT_ID = "com.ibm.team.repository.service.tests";

	private final String JFS_COMPONENT_ID = "com.ibm.team.jfs";
	private final String JFS_TEST_COMPONENT_ID = "com.ibm.team.jfs.tests";

	private final String JTS_COMPONENT_ID = "com.ibm.team.jts";


	public SecureInternalContextManagerService(
			IInternalContextManagerService delegate,
			String componentId) {
		this.delegate = delegate;
		this.componentId = componentId;
	}

	/**
	 * Caller is checked by exact string match of the component ID the wrapper was built with; the
	 * message names only process though several components are accepted.
	 */
	private void checkComponentPermission() throws TeamRepositoryException {
		boolean isValidCaller =
				isRepositoryComponent()
				|| isProcessComponent()
				|| isJFSComponent()
				|| isReadPermissionTestComponent()
				|| isRepositoryTestComponent()
				|| isJFSTestComponent()
				|| isJTSComponent();
		if (!isValidCaller) {
			String message = "Access violation. APIs to control read access " +
							"are restricted to process component";
			throw new InternalRepositoryException(message);
		}
	}

	private boolean isRepositoryComponent() {
		return componentId.equals(REPOSITORY_COMPONENT_ID);
	}

	private boolean isReadPermissionTestComponent() {
		return componentId.equals(READ_PERMISSION_TEST_COMPONENT_ID);
	}

	private boolean isProcessComponent() {
		return componentId.equals(PROCESS_COMPONENT_ID);
	}

	private boolean isRepositoryTestComponent() {
		return componentId.equals(REPOSITORY_TEST_COMPONENT_ID);
	}

	private boolean isJFSComponent() {
		return componentId.equals(JFS_COMPONENT_ID);
	}

	private boolean isJFSTestComponent() {
		return componentId.equals(JFS_TEST_COMPONENT_ID);
	}

	private boolean isJTSComponent() {
		return componentId.equals(JTS_COMPONENT_ID);
	}

	/**
	 * Add several users to a context.
	 * */
	public void addUsersToContext(IContributorHandle[] contributor, UUID context)
			throws TeamRepositoryException {
		checkComponentPermission();
		delegate.addUsersToContext(contributor, context);
	}

	/**
	 * Add a user to a context.
	 * @param contributor The user whose member of the context
	 * @param context The context to which the user is a member of.
	 * @throws TeamRepositoryException
	 * */
	public void addUserToContext(IContributorHandle contributor, UUID context) throws TeamRepositoryException {
		checkComponentPermission();
		delegate.addUserToContext(contributor, context);
	}

	/**
	 * Check if the user is a member of a particular context.
	 * */
	public boolean isUserInContext2(UUID contributorId, UUID contextId) throws TeamRepositoryException {
		checkComponentPermission();
		return delegate.isUserInContext2(contributorId, contextId);
	}

	/**
	 * This interface method cannot throw the checked exception, so a denied caller gets an
	 * unchecked IllegalStateException wrapping it.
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
	 * Same wrapping as above: an unchecked IllegalStateException signals a rejected caller.
	 */
	public Boolean overrideReadPermissionConfigurationForThisThread(Boolean enabled) {
		try {
			checkComponentPermission();
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		
		return delegate.overrideReadPermissionConfigurationForThisThread(enabled);
	}

	/**
	 * Remove a user from a context.
	 * */
	public void removeUserFromContext(IContributorHandle contributor, UUID context) throws TeamRepositoryException {
		checkComponentPermission();
		delegate.removeUserFromContext(contributor, context);
	}

	/**
	 * Remove several users from a context.
	 * */
	public void removeUsersFromContext(IContributorHandle[] contributor, UUID context) throws TeamRepositoryException {
		checkComponentPermission();
		delegate.removeUsersFromContext(contributor, context);
	}

	/**
	 * Set the context to be public to the repository.
	 * */
	public void setPublic(UUID context, boolean isPublic) throws TeamRepositoryException {
		checkComponentPermission();
		delegate.setPublic(context, isPublic);
	}

	/**
	 * Limited to the accepted components, like isValidContext.
	 */
	public Map<UUID, Boolean> isUserInContexts(Set<UUID> contextIds) throws TeamRepositoryException {
		checkComponentPermission();
		return delegate.isUserInContexts(contextIds);
	}

	/**
	 * Even this read-only query is limited to the accepted components.
	 */
	public boolean isValidContext(UUID context) throws TeamRepositoryException{

		checkComponentPermission();
		return delegate.isValidContext(context);
	}

	//
	// APIs related to the context:URL map
	//

	/**
	 * This should only be called for context URL maps.
	 *
	 * Adds the context-ID:URL mapping to the context map.
	 *
	 * @param contextURL the URL of the context to be mapped
	 * @param contextId the Id of the context mapped to a particular URL
	 * @throws TeamRepositoryException an error occurred
	 */
	public void addContextURLMapping(String contextURL, UUID contextId) throws TeamRepositoryException  {

		checkComponentPermission();
		delegate.addContextURLMapping(contextURL, contextId);
	}

	/**
	 * This should only be called for context URL maps.
	 *
	 * Removes the context-ID:URL mapping from the context map.
	 *
	 * @param contextURL the context URL whose mapping is to be removed
	 * @throws TeamRepositoryException an error occurred
	 */
	public void removeContextURLMapping(String contextURL) throws TeamRepositoryException  {

		checkComponentPermission();
		delegate.removeContextURLMapping(contextURL);
	}

	/**
	 * This should only be called for context URL maps.
	 *
	 * Find the context-ID with the given URL.
	 *
	 * @param contextURL The URL to search with
	 * @return the ID of the context for the given URL
	 * @throws TeamRepositoryException an error occurred
	 */
	public UUID getContextIDFor(String contextURL) throws TeamRepositoryException  {

		checkComponentPermission();
		return delegate.getContextIDFor(contextURL);
	}

	/**
	 * This should only be called for context URL maps.
	 *
	 * Find the context URL with the given context-ID.
	 *
	 * @param contextId The context-ID to search with
	 * @return a list of context URLs mapped to the context-ID provided.
	 * @throws TeamRepositoryException an error occurred
	 */
	public List<String> getContextURLsForID(UUID contextId) throws TeamRepositoryException {

		checkComponentPermission();
		return delegate.getContextURLsForID(contextId);
	}
}
