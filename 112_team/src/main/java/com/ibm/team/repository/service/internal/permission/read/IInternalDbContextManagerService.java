/*
 * Operations of the service that keeps read access contexts. These cover contributor membership,
 * public flags, mappings between context URLs and context ids, and switches that override whether
 * read permission checks are enabled. Only the signatures are declared here.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import java.util.List;
public interface IInternalDbContextManagerService {

    void addUsersToContext(IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException;

    void addUserToContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;

    /**
     * Unlike isUserInContext, the contributor is named by id instead of being implied.
     */
    boolean isUserInContext2(UUID contributorId, UUID contextId) throws TeamRepositoryException;

    boolean overrideReadPermissionConfiguration(Boolean enabled);

    /**
     * Takes and returns Boolean, not boolean, unlike the method above, so null can be passed and
     * returned.
     */
    Boolean overrideReadPermissionConfigurationForThisThread(Boolean enabled);

    void removeUserFromContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException;

    void removeUsersFromContext(IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException;

    void setPublic(UUID contextId, boolean isPublic) throws TeamRepositoryException;

    boolean isValidContext(UUID context) throws TeamRepositoryException;

    /**
     * The mapping methods pair a URL with one context id. getContextURLsForID returns a list, so
     * one context can have several URLs.
     */
    void addContextURLMapping(String contextURL, UUID contextId) throws TeamRepositoryException;

    void removeContextURLMapping(String contextURL) throws TeamRepositoryException;

    UUID getContextIDFor(String contextURL) throws TeamRepositoryException;

    List<String> getContextURLsForID(UUID contextId) throws TeamRepositoryException;

    IContributorHandle[] fetchMembersInContext(UUID contextId) throws TeamRepositoryException;

    UUID[] getAllUserContexts() throws TeamRepositoryException;

    UUID[] getPublicContexts() throws TeamRepositoryException;

    UUID[] getUserContexts() throws TeamRepositoryException;

    boolean isPublic(UUID contextId) throws TeamRepositoryException;

    boolean isReadPermissionEnabled();

    boolean isUserInContext(UUID contextId) throws TeamRepositoryException;

    boolean isUserInContextURL(String contextURL) throws TeamRepositoryException;
}
