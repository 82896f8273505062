package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
public interface IExternalUserRegistryInfoRestService extends ITeamModelledRestService {

    /**
     * Parameters of {@link IExternalUserRegistryInfoRestService#getUsersInGroup(ParmsGetUsersInGroup)}.
     */
    public static final class ParmsGetUsersInGroup implements IParameterWrapper {
        /** The name of the group (required). */
        public String groupName;
        /** The index of the first user returned (default 0). */
        public Integer startIdx;
        /** The most users returned (default 100). */
        public Integer pageSize;
        /** Whether to tell for each user if its contributor is archived. */
        public boolean includeArchivedInfo;
    }

    /**
     * Parameters of {@link IExternalUserRegistryInfoRestService#getContributors(ParmsGetUsers)}.
     */
    public static final class ParmsGetUsers implements IParameterWrapper {
        /** The user id to search for, '*' standing for any characters (required). */
        public String userIdSearchTerm;
        /**
         * A page number, unlike the index of the first user that ParmsGetUsersInGroup takes.
         * Boxed, so it may be left null.
         */
        public Integer pageNum;
        public Integer pageSize;
        /**
         * When true, users whose contributors are archived are left out of the answer.
         */
        public boolean hideArchivedUsers;
        /**
         * sortBy and sortOrder are passed as strings, and this class does not check them.
         */
        public String sortBy;
        public String sortOrder;
    }

    /**
     * The users come back as a ResultSetDTO page, not a plain array.
     */
    ResultSetDTO getUsersInGroup(ParmsGetUsersInGroup parms) throws TeamRepositoryException;

    ResultSetDTO getContributors(ParmsGetUsers parmsGetUsers) throws TeamRepositoryException;

    /**
     * Takes no parameters and returns group names.
     */
    String[] getApplicationGroups() throws TeamRepositoryException;
}
