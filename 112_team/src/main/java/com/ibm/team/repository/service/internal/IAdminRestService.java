/*
 * Declares a modelled REST service for administering contributors: creating one or many,
 * archiving, paged searching, lookup by UUID, password change, role listing, removal of admin
 * roles and user synchronization. Each method takes either no argument or one of the nested
 * IParameterWrapper classes, whose public fields hold the call's named parameters. Every method
 * name begins with get or post.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;

public interface IAdminRestService extends ITeamModelledRestService {
	/**
	 * The boxed fields (Boolean, Long) stay null when unset, so a caller can leave out archived,
	 * repoOnly or the photo size and checksum entirely rather than sending false or zero.
	 */
	public final class ParmsPostContributor implements IParameterWrapper {
		public String userId;
		public String name;
		public String password;
		public String emailAddress;
		public String itemId;
		public String stateId;
		public Boolean archived;
		public String photoLocation;
		public String photoContentType;
		public Long photoSize;
		public Long photoChecksum;
		/**
		 * Roles and licenses each arrive as a single String rather than as an array.
		 */
		public String jsonRoles;
		public String jsonLicenses;
		public Boolean repoOnly;
	}

	public final class ParmsPostMultipleContributors implements IParameterWrapper {
		/**
		 * All users travel in this one String field, unlike ParmsPostContributor's one field per
		 * attribute.
		 */
		public String jsonUserInfo;
	}

	public final class ParmsPostArchiveUser implements IParameterWrapper {
		public String itemId;
		public Boolean archived;
	}

	public final class ParmsGetContributors implements IParameterWrapper {
		public String searchTerm;
		public Integer pageNum;
		public Integer pageSize;
		public String searchField;
		public String sortBy;
		public String sortOrder;
		/**
		 * Unlike ParmsPostContributor, the flags here are primitive boolean, so an unset flag
		 * reads as false, while pageNum and pageSize, being Integer, can be null.
		 */
		public boolean hideAdmin;
		public boolean hideGuest;
		public boolean hideAdminGuest;
		public boolean hideUnassigned;
		public boolean hideArchivedUsers;
		public boolean onlyArchivedUsers;
		public String filterOutUsers;
		public boolean isLicenseSearch;
	}

	public final class ParmsUUID implements IParameterWrapper {
		public String uuid;
	}

	public final class ParmsPostUserPassword implements IParameterWrapper {
		public String userId;
		public String oldPassword;
		public String newPassword;
	}

	public String postContributor(ParmsPostContributor p) throws TeamRepositoryException;

	/**
	 * The only method here that declares no TeamRepositoryException.
	 */
	public String postArchiveUser(ParmsPostArchiveUser p);

	public String postMultipleNewContributors(ParmsPostMultipleContributors p) throws TeamRepositoryException;

	public ResultSetDTO getContributors(ParmsGetContributors p) throws TeamRepositoryException;

	public IExternalGroup[] getAllRoles() throws TeamRepositoryException;

	public UserRegistryInfoDTO getUserRegistryInfo() throws TeamRepositoryException;

	public ContributorDTO getContributorByUUID(ParmsUUID p) throws TeamRepositoryException;

	public void postRemoveAdminRoles() throws TeamRepositoryException;

	public String getAllowAdminAccess() throws TeamRepositoryException;

	public void postUserPassword(ParmsPostUserPassword p) throws TeamRepositoryException;

	public void postPerformUserSynchronization() throws TeamRepositoryException;

}
