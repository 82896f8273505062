package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Read and write access to the users and groups held by a registry.
 */
public interface IUserRegistry {

    /**
     * Get a list of the attributes of a user that are read only.
     * 
     * If a read only attribute is defined in the user registry, the user's registry MUST provide
     * this value, the web UI will not allow it to be changed.
     */
    public String[] listAllReadOnlyAttributes() throws TeamRepositoryException;
    
    /**
     * @return a fully populated IContributor, regardless of the return type,
     * {@link RepositoryUtil#flushUser(IExternalUser)} should be called with the
     * returned type
     */
    public IExternalUser fetchUser(String userId) throws TeamRepositoryException;
    
    public String[] fetchGroupsForUser(String userId) throws TeamRepositoryException;
    
    public boolean isMember(String userId, String groupId) throws TeamRepositoryException;
    
    /**
     * Matching rules for "any name" versus name are left to each registry.
     */
    public IExternalUser[] findUsersByAnyName(String name) throws TeamRepositoryException;
    public IExternalUser[] findUsersByName(String name) throws TeamRepositoryException;
    
    /**
     * Return the maximum limit to use when specifying the upper limit of users returned
     * in a user search query. 
     * Return -1 to indicate to the client to use their own default limit.
     */
    public int getMaxLimitForUserSearchQuery() throws TeamRepositoryException;
    
    /**
     * Callers should check this before calling the find methods.
     */
    public boolean isQueryable();

    /**
     * Callers should check this before the add, update, remove, password and group methods.
     */
    public boolean isWriteable();
    
    public void addExternalUser(String email, String password, String name, String alias, String[] groups)
    throws TeamRepositoryException;
    
    /**
     * The meaning of concurrently is set by each implementation. The shorter form in
     * AbstractUserRegistry passes false.
     */
    public void addExternalUser(String email, String password, String name, String alias, String[] groups, boolean concurrently)
    throws TeamRepositoryException;
    
    public void updateExternalUser(String userId, String newEmail, String newName, String[] groups)
    throws TeamRepositoryException;
    
    public void updateExternalUser2(String userId, String newEmail, String newName)
    throws TeamRepositoryException;
    
    public void changePassword(String email, String password, String newPassword)
    throws TeamRepositoryException;
    
    /**
     * When skipValidation is true, the implementation may skip checking the current password.
     */
    public void changePassword(String email, String password, String newPassword,boolean skipValidation)
    throws TeamRepositoryException;
    
    /**
     * Returns the new password that the registry generated.
     */
    public String resetPassword(String email) 
    throws TeamRepositoryException;
    
    public void addToGroup(String email, String group) 
    throws TeamRepositoryException;
    
    public void removeFromGroup(String email, String group) 
    throws TeamRepositoryException;
    
    public void removeExternalUser(String email) 
    throws TeamRepositoryException;
    
    /** 
     * This method should only be called on a 'real' user registry provider, one that can
     * be enabled or disabled by the administrator using the admin UI BUT should be usable also
     * when the provider is disabled.
     * 
     * The purpose of this method is to be able to distinguish between an unknown userId and the 
     * case where the administrator presented valid credentials to access the host user registry store
     * 
     * If the user registry has been disabled, the administrator can still be authenticated e.g. using
     * a cached validation code.
     * 
     * @param userId
     * @param password
     * @return true if the credentials are valid and false otherwise
     * @throws TeamRepositoryException
     */    
    public boolean validateUserCredentials(String userId, String password) throws TeamRepositoryException;
    
    /* Get password of the user.
    * @param userId
    * @return 
    * @throws TeamRepositoryException
    */
    abstract public String getPassword(String userId) throws TeamRepositoryException;

}
