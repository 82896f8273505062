package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.service.internal.permission.read.ContextMember;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.sql.Connection;
import java.util.List;

/**
 * This interface allows manipulating relationships between repository contributors and repository item contexts.
 */
public interface IItemContextMediatorService {
	/**
	 * Add a user to a context.
	 */
	public void addUserToContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Add users to a context.
	 */
	public void addUsersToContext(Connection connection, IContributorHandle contributors[], UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Remove a user from a context.
	 */
	public void removeUserFromContext(Connection connection, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Remove users from a context.
	 */
	public void removeUsersFromContext(Connection connection, IContributorHandle contributors[], UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Set whether or not a context is public.
	 * @return List of URLs of the context.
	 */
	public List<String> setPublic(Connection connection, UUID contextId, boolean value) throws TeamRepositoryException;
	
	/**
	 * Check to see if a user is in a context.
	 */
	public boolean isUserInContext(Connection connection, UUID contributorId, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Fetch the contexts that a user is in.
	 */
	public List<String> fetchUserContexts(Connection connection, UUID contributorId) throws TeamRepositoryException;
	
	/**
	 * Fetch all contexts.
	 */
	public List<String> fetchAllContexts(Connection connection) throws TeamRepositoryException;
	
	/**
	 * Fetch the members of a context.
	 */
	public List<String> fetchContextMembers(Connection connection, UUID contextId) throws TeamRepositoryException;
	
	/**
     * Sets up the mapping of a context URL to its context ID.
     *
     * @param connection
     * 	      The connection.
     * @param contextURL
     *            The context URL.
     * @param contextId
     *            The context's ID
     * @throws TeamRepositoryException
     */
	public void addContextURLMapping(Connection connection, String contextURL, UUID contextId) throws TeamRepositoryException;

	/**
     * Removes a context URL mapping.
     *
     * @param connection
     *            The connection.
     * @param contextURL
     *            The context URL.
     * @throws TeamRepositoryException
     */
    public void removeContextURLMapping(Connection connection, String contextURL) throws TeamRepositoryException;

    /**
     * Removes a context URL mapping.
     *
     * @param connection
     *            The connection.
     * @param contextId
     *            The context's ID.
     * @return Removed context URL.
     * @throws TeamRepositoryException
     */
    public List<String> removeContextURLMapping(Connection connection, UUID contextId) throws TeamRepositoryException;
	
	/**
	 * Get the ID for a context URL.
	 */
	public UUID fetchContextId(Connection connection, String contextURL) throws TeamRepositoryException;
	
	/**
	 * Get a list of URLs for a context ID.
	 */
	public List<String> fetchContextURLsForID(Connection connection, UUID contextId) throws TeamRepositoryException;

	/**
	 * Adds the members (contributors or sub-contexts) that are not yet direct members.
	 */
	public void addMembersToContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException;

	/**
	 * Removes the members from the context (direct membership only).
	 */
	public void removeMembersFromContext(Connection connection, ContextMember[] members, UUID contextId) throws TeamRepositoryException;

	/**
	 * @param includeSubContexts whether membership through sub-contexts (at any depth) counts
	 */
	public boolean isMemberInContext(Connection connection, ContextMember member, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException;

	/**
	 * The members of the context (neither the context itself nor the public marker); with
	 * sub-contexts, the members of the sub-contexts (at any depth) as well.
	 */
	public ContextMember[] getContextMembers(Connection connection, UUID contextId, boolean includeSubContexts) throws TeamRepositoryException;

	/**
	 * The contexts the member belongs to, directly or through contexts containing those.
	 */
	public List<String> fetchMemberContexts(Connection connection, ContextMember member) throws TeamRepositoryException;

	/**
	 * The contexts that are public.
	 */
	public List<String> fetchPublicContexts(Connection connection) throws TeamRepositoryException;

	/**
	 * The public contexts and the contexts containing one of them (at any depth).
	 */
	public List<String> fetchPubliclyVisibleContexts(Connection connection) throws TeamRepositoryException;

	/**
	 * Removes the context: its membership rows and its membership in other contexts.
	 */
	public void removeContext(Connection connection, UUID contextId) throws TeamRepositoryException;

	/**
	 * Locks the membership rows of the context until the transaction ends.
	 */
	public void acquireLock(Connection connection, UUID contextId) throws TeamRepositoryException;

	/**
	 * Prepares what {@link #acquireLock(Connection, UUID)} locks.
	 */
	public void initializeLock(Connection connection) throws TeamRepositoryException;
}
