/*
 * Declares a modelled REST service over the external user registry: searching it, reading users,
 * groups, configuration and read-only attributes, adding, updating and deleting users, managing
 * group membership, changing, resetting and validating passwords, and synchronizing users. Each
 * method takes no argument or one nested IParameterWrapper whose public fields hold the call's
 * parameters, and several wrappers serve more than one method. The calls that add, update or
 * delete users, change group membership, or change or reset passwords return an
 * ExternalUserRegistryUpdateResponseDTO. Pairs such as getUser and getUser2 differ in return type:
 * a common interface or array against a DTO.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.ExternalUserRegistryUpdateResponseDTO;
import com.ibm.team.repository.service.internal.dto.LDAPPropertyValuesDTO;

public interface IExternalUserRegistryRestService extends ITeamModelledRestService {

	public final class ParmsLDAPProperties implements IParameterWrapper {
		public String basicProperties;
	}

	/**
	 * The only method here that declares no TeamRepositoryException; it takes the basic properties
	 * as one String.
	 */
	public LDAPPropertyValuesDTO postComputeLDAPQueries(ParmsLDAPProperties p);

	public String postCreateUser() throws TeamRepositoryException;

	public final class ParmsAddExternalUser implements IParameterWrapper {
		public String userId;
		public String password;
		public String name;
		public String emailAddress;
		public String groups;
	}

	public ExternalUserRegistryUpdateResponseDTO postAddExternalUser(ParmsAddExternalUser p) throws TeamRepositoryException; // one string group, not string[]

	public boolean getIsExternalRegistryQueryable() throws TeamRepositoryException;

	public boolean getIsExternalRegistryWriteable() throws TeamRepositoryException;

	public final class ParmsSearchRegistry implements IParameterWrapper {
		public String searchText;
		public Boolean hideExistingUsers;
	}

	public ExternalUsersDTO postSearchRegistry(ParmsSearchRegistry p) throws TeamRepositoryException;

	/**
	 * Has the same hideExistingUsers flag as ParmsSearchRegistry, but searches by user id, and
	 * postSearchRegistryById answers with a single FetchUserDTO instead of an ExternalUsersDTO.
	 */
	public final class ParmsSearchRegistry2 implements IParameterWrapper {
		public String searchUserId;
		public Boolean hideExistingUsers;
	}

	public FetchUserDTO postSearchRegistryById(ParmsSearchRegistry2 p) throws TeamRepositoryException;

	public String getUserRegistryType() throws TeamRepositoryException;

	public void postSynchronizeUsers() throws TeamRepositoryException;

	public String[] getAllReadOnlyAttributes() throws TeamRepositoryException;

	/**
	 * Shared by getUser, getUser2, getGroupsForUser and deleteExternalUser.
	 */
	public final class ParmsUser implements IParameterWrapper {
		public String userId;
	}

	/**
	 * Returns group names only; getAllApplicationGroups2 returns IExternalGroup objects instead of
	 * name strings.
	 */
	public String[] getAllApplicationGroups() throws TeamRepositoryException;

	public IExternalGroup[] getAllApplicationGroups2() throws TeamRepositoryException;

	public IExternalUser getUser(ParmsUser p) throws TeamRepositoryException;

	public FetchUserDTO getUser2(ParmsUser p) throws TeamRepositoryException;

	public String[] getGroupsForUser(ParmsUser p) throws TeamRepositoryException;

	/**
	 * Shared by getIsMember, deleteUserFromGroup and postAddUserToGroup, each of which works on
	 * one user's membership in one group.
	 */
	public final class ParmsUserAndGroup implements IParameterWrapper {
		public String userId;
		public String groupName;
	}

	public boolean getIsMember(ParmsUserAndGroup p) throws TeamRepositoryException;

	public ExternalUserRegistryUpdateResponseDTO deleteUserFromGroup(ParmsUserAndGroup p) throws TeamRepositoryException;

	public ExternalUserRegistryUpdateResponseDTO postAddUserToGroup(ParmsUserAndGroup p) throws TeamRepositoryException;

	public ExternalRegistryConfigurationDTO getExternalUserRegistryConfiguration() throws TeamRepositoryException;

	public final class ParmsUpdateExternalUser implements IParameterWrapper {
		public String userId;
		public String name;
		public String emailAddress;
		public String groups;
	}

	public ExternalUserRegistryUpdateResponseDTO putUpdateExternalUser(ParmsUpdateExternalUser p) throws TeamRepositoryException;

	public final class ParmsChangePassword implements IParameterWrapper {
		public String userId;
		public String oldPassword;
		public String newPassword;
	}

	public ExternalUserRegistryUpdateResponseDTO putChangePassword(ParmsChangePassword p) throws TeamRepositoryException;

	public String getExternalRegistryType() throws TeamRepositoryException;

	public int getMaxLimitForUserSearchQuery() throws TeamRepositoryException;

	/**
	 * Shared by the four name lookups: the plain forms return IExternalUser[] and the forms ending
	 * in 2 return an ExternalUsersDTO.
	 */
	public final class ParmsName implements IParameterWrapper {
		public String name;
	}

	public IExternalUser[] getUsersByAnyName(ParmsName p) throws TeamRepositoryException;

	public ExternalUsersDTO getUsersByAnyName2(ParmsName p) throws TeamRepositoryException;

	public IExternalUser[] getUsersByName(ParmsName p) throws TeamRepositoryException;

	public ExternalUsersDTO getUsersByName2(ParmsName p) throws TeamRepositoryException;

	public ExternalUserRegistryUpdateResponseDTO deleteExternalUser(ParmsUser p) throws TeamRepositoryException;

	public final class ParmsResetPassword implements IParameterWrapper {
		public String userId;
		/**
		 * A single String despite the plural name, not an array.
		 */
		public String emailAddresses;
	}

	public ExternalUserRegistryUpdateResponseDTO putResetPassword(ParmsResetPassword p) throws TeamRepositoryException;

	/**
	 * Takes no parameters, like postSynchronizeUsers above.
	 */
	public void putSynchronizeUsers() throws TeamRepositoryException;

	/**
	 * ParmsUpdateExternalUser without the groups field.
	 */
	public final class ParmsUpdateExternalUser2 implements IParameterWrapper {
		public String userId;
		public String name;
		public String emailAddress;
	}

	public ExternalUserRegistryUpdateResponseDTO putUpdateExternalUser2(ParmsUpdateExternalUser2 p) throws TeamRepositoryException;

	public final class ParmsValidateCredentials implements IParameterWrapper {
		public String userId;
		public String password;
	}

	/**
	 * Answers true or false rather than an update response.
	 */
	public boolean putValidateUserCredentials(ParmsValidateCredentials p) throws TeamRepositoryException;
}
