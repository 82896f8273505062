package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * This interface allows manipulating relationships between repository contributors and repository item contexts.
 */
public interface IItemContextMediator {
	/**
	 * Add a contributor to a context.
	 * 
	 * @param contributor The contributor to add.
	 * @param contextId The context id.
	 * @throws TeamRepositoryException
	 */
	public void addUserToContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Add a contributor to a context.
	 * 
	 * @param contributor The contributor UUID to add.
	 * @param contextId The context id.
	 * @throws TeamRepositoryException
	 */
	public void addUserToContext(UUID contributor, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Add contributors to a context.
	 * 
	 * @param contributors The contributors to add.
	 * @param contextId The context id.
	 * @throws TeamRepositoryException
	 */
	public void addUsersToContext(IContributorHandle contributors[], UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Remove a contributor from a context.
	 * 
	 * @param contributor The contributor to remove.
	 * @param contextId The context id.
	 * @throws TeamRepositoryException
	 */
	public void removeUserFromContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Remove contributors from a context.
	 * 
	 * @param contributors Contributors to remove.
	 * @param contextId The context id.
	 * @throws TeamRepositoryException
	 */
	public void removeUsersFromContext(IContributorHandle contributors[], UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Set whether or not the context is public.
	 * 
	 * @param contextId The ID of the context.
	 * @param value New value.
	 * @return List of URLs associated with the context.
	 * @throws TeamRepositoryException
	 */
	public List<String> setPublic(UUID contextId, boolean value) throws TeamRepositoryException;
	
	/**
	 * Check to see if a contributor is in a context.
	 * 
	 * @param contributorId The user ID.
	 * @param contextId The context ID.
	 * @return true if the user is in the context.
	 * @throws TeamRepositoryException
	 */
	public boolean isUserInContext(UUID contributorId, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Fetch the contexts that a user is in.
	 * 
	 * @param contributorId User ID.
	 * @return List of context URLs.
	 * @throws TeamRepositoryException
	 */
	public List<String> fetchUserContexts(UUID contributorId) throws TeamRepositoryException;
	
	/**
	 * Fetch all contexts.
	 * 
	 * @return List of context URLs.
	 * @throws TeamRepositoryException
	 */
	public List<String> fetchAllContexts() throws TeamRepositoryException;
	
	/**
	 * Fetch the members of a context.
	 * 
	 * @param contextId ID of the context.
	 * @return List of contributors in the context.
	 * @throws TeamRepositoryException
	 */
	public List<IContributorHandle> fetchContextMembers(UUID contextId) throws TeamRepositoryException;
	
	/**
     * Sets up the mapping of a context URL to its context ID.
     *
     * @param contextURL
     *            The context URL.
     * @param contextId
     *            The context's ID
     * @throws TeamRepositoryException
     */
	public void addContextURLMapping(String contextURL, UUID contextId) throws TeamRepositoryException;

    /**
     * Removes a context URL mapping.
     *
     * @param contextURL
     *            The context URL.
     * @throws TeamRepositoryException
     */
    public void removeContextURLMapping(String contextURL) throws TeamRepositoryException;

    /**
     * Removes a context mapping.
     *
     * @param contextId
     *            The context's ID. If any URL is associated with the context ID, remove it.
     * @return Return removed context URL.
     * @throws TeamRepositoryException
     */
    public List<String> removeContextURLMapping(UUID contextId) throws TeamRepositoryException;

	/**
	 * Mediator function: get the ID of a context.
	 * 
	 * @param contextURL URL of the context.
	 * @return Context ID.
	 * @throws TeamRepositoryException
	 */
	public UUID fetchContextId(String contextURL) throws TeamRepositoryException;
	
	/**
	 * Mediator function: get the URL for a context.
	 *
	 * @param contextId
	 *            The context's ID.
	 * @return List of context URLs associated with the context id.
	 * @throws TeamRepositoryException
	 */
	public List<String> fetchContextURLsForID(UUID contextId) throws TeamRepositoryException;
}
