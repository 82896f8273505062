package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.DbProviderInfoDTO;

/**
 * The REST service that describes the database providers registered on the server.
 */
public interface IDbProviderRestService extends ITeamModelledRestService {

    /**
     * Parameters for {@link IDbProviderRestService#getInfo(IdParam)}.
     */
    public static final class IdParam implements IParameterWrapper {
        /**
         * The id of the database provider.
         */
        public String id;
    }

    /**
     * @return the ids of the registered database providers
     */
    String[] getIds();

    /**
     * @return the description of the database provider with the id
     */
    DbProviderInfoDTO getInfo(IdParam param) throws TeamRepositoryException;
}
