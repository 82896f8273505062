/*
 * Serves user-registry lookups for REST callers by combining several repository services, each
 * fetched through getService on every call, and keeps no state of its own. getUsersInGroup checks
 * the group name and turns the optional start and page-size values into a bounded window. It then
 * asks the external registry for that page and maps each user to a DTO, adding an archived flag
 * from the matching contributor when asked. getContributors and getApplicationGroups first require
 * the JazzAdmins permission and then delegate to the admin REST service: the first after rewriting
 * the search parameters, the second by reducing roles to their names.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IExternalUserRegistryInfoRestService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.ExternalUserDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.nls.Messages;

public class ExternalUserRegistryInfoRestService extends AbstractService
    implements IExternalUserRegistryInfoRestService {

  /**
   * Used when the caller gives no page size.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;
  public static final String USER_ID_SEARCH_FIELD = "userId";

  @Override
  public ResultSetDTO getUsersInGroup(ParmsGetUsersInGroup parms) throws TeamRepositoryException {

    // A null or empty group name throws IllegalArgumentException before any registry call.
    String groupName = parms.groupName;
    if (groupName == null || groupName.length() == 0) {
      throw new IllegalArgumentException(Messages.getClientString(
          "ExternalUserRegistryInfoRestService.groupNameNotSpecified")); //$NON-NLS-1$
    }

    ResultSetDTO dto = DtoFactory.eINSTANCE.createResultSetDTO();

    Integer pageSize = parms.pageSize;
    if (pageSize == null) {
      pageSize = DEFAULT_PAGE_SIZE;
    }
    Integer startIdx = parms.startIdx;
    if (startIdx == null) {
      startIdx = 0;
    }
    // With the defaults, endIdx is 0 + 100 = 100; it is used only for the range check below,
    // because the registry call takes the start and the page size.
    final int endIdx = startIdx + pageSize;

    // Returns an empty page with count 0 in several cases: a negative start; a negative page size
    // (start 10, size -5 gives end 5, below start); an end of 0 or less (start 0, size 0); or a
    // sum that overflows int and wraps negative.
    if (startIdx < 0 || endIdx <= 0 || startIdx > endIdx) {
      // NOP.. return empty
      dto.setCount(dto.getElements().size());
      return dto;
    }

    IExternalUser[] users = userRegistryService().fetchUsersInRole(groupName, startIdx, pageSize);
    for (IExternalUser user : users) {
      dto.getElements().add(toExUserDTO(user, parms.includeArchivedInfo));
    }

    // The count is the size of this page, not the total number of group members.
    dto.setCount(dto.getElements().size());

    return dto;
  }

  @Override
  public ResultSetDTO getContributors(ParmsGetUsers parmsGetUsers) throws TeamRepositoryException {

    // check for admin, we only allow administrators to look up user ids
    assertAdminPermission();

    String searchTerm = parmsGetUsers.userIdSearchTerm;
    // A null or empty search term throws IllegalArgumentException after the permission check
    // passes.
    if (searchTerm == null || searchTerm.length() == 0) {
      throw new IllegalArgumentException(Messages.getClientString(
          "ExternalUserRegistryInfoRestService.userIdSearchTermNotSpecified")); //$NON-NLS-1$
    }

    // use admin rest service getContributors
    IAdminRestService.ParmsGetContributors parms =
        new IAdminRestService.ParmsGetContributors();
    // A '*' wildcard from the caller is rewritten to '%', so 'jo*' is sent as 'jo%'; the search is
    // limited to the user id field.
    searchTerm = searchTerm.replace('*', '%');
    parms.searchTerm = searchTerm;
    parms.searchField = USER_ID_SEARCH_FIELD;
    // Paging, archived filtering and sorting pass through unchanged, so their defaults and checks
    // are those of the admin service.
    parms.pageNum = parmsGetUsers.pageNum;
    parms.pageSize = parmsGetUsers.pageSize;
    parms.hideArchivedUsers = parmsGetUsers.hideArchivedUsers;
    parms.sortBy = parmsGetUsers.sortBy;
    parms.sortOrder = parmsGetUsers.sortOrder;

    return adminRestService().getContributors(parms);
  }

  private IAdminRestService adminRestService() {
    return getService(IAdminRestService.class);
  }

  /**
   * Always copies the name and user id. The archived flag is set only when includeArchived is
   * true, which costs one contributor lookup and one complete item fetch per user.
   */
  private ExternalUserDTO toExUserDTO(IExternalUser user, boolean includeArchived)
      throws TeamRepositoryException {
    ExternalUserDTO dto = DtoFactory.eINSTANCE.createExternalUserDTO();
    dto.setName(user.getFullName());
    dto.setUserId(user.getUserId());

    if (includeArchived) {
      IContributorHandle handle = contributorService().fetchContributorByUserId(user.getUserId());
      // A registry user with no contributor record is reported as archived.
      boolean archivedStatus = true;
      if (handle != null) {
        IContributor contributor =
            (IContributor) repositoryItemService().fetchItem(handle,
                IRepositoryItemService.COMPLETE);
        archivedStatus = contributor.isArchived();
      }
      dto.setArchived(archivedStatus);
    }

    return dto;
  }

  /**
   * Throws PermissionDeniedException when the caller lacks JazzAdmins, so both admin-only methods
   * call it before doing any lookup.
   */
  private void assertAdminPermission() throws PermissionDeniedException {
    permissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
  }

  private IRepositoryItemService repositoryItemService() {
    return getService(IRepositoryItemService.class);
  }

  private IPermissionService permissionService() {
    return getService(IPermissionService.class);
  }

  private IExternalUserRegistryInternalService userRegistryService() {
    return getService(IExternalUserRegistryInternalService.class);
  }

  private IContributorService contributorService() {
    return getService(IContributorService.class);
  }

  @Override
  public String[] getApplicationGroups() throws TeamRepositoryException {
    assertAdminPermission();
    // Names are copied in the order the admin service returns the roles, and an empty role array
    // gives an empty result.
    final IExternalGroup [] groups = adminRestService().getAllRoles();
    final String [] groupsArray = new String[groups.length];

    for (int i = 0; i < groupsArray.length; i++)
      groupsArray[i] = groups[i].getName();

    return groupsArray;
  }

}
