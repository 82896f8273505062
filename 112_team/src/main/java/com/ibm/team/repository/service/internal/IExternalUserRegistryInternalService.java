package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistryProviderService;

/**
 * Internal registry service that combines the public registry service with the provider service.
 */
public interface IExternalUserRegistryInternalService extends IExternalUserRegistryService, IUserRegistryProviderService
{
   /*
    * Changes the password as an admin or user
    * @param arrUserId the ID of the user whose password is to be changed
    * @param oldPassword the previous password for the user
    * @param newPassword the new password for the user
    * @Throws TeamRepositoryException
    */
   public void changePasswordAsAdminOrUser(String arrUserId, String oldPassword, String newPassword) throws TeamRepositoryException;
   
   /**
    * Returns the user password
    * This api is to be used for internal purpose only. 
    * @param arrUserId userId of the user
    * @return password
    * @throws TeamRepositoryException
    */
   public String getUserPassword(String arrUserId) throws TeamRepositoryException;

	/**
	 * Returns a page of the users of a group (role).
	 * @param roleName the name of the group
	 * @param start the index of the first user returned
	 * @param pageSize the most users returned
	 */
	public IExternalUser[] fetchUsersInRole(String roleName, int start, int pageSize) throws TeamRepositoryException;

	/**
	 * The password given here is already digested, unlike in changePasswordAsAdminOrUser.
	 */
	public void addExternalUserWithDigestedPassword(String arrUserId, String name, String emailAddress,
			String arrPassword, String[] groups) throws TeamRepositoryException;
}
