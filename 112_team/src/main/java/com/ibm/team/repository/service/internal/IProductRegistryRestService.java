package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.ProductInfoDTO;

/**
 * The REST service that lists the products installed on the server, with their patches.
 */
public interface IProductRegistryRestService extends ITeamModelledRestService {

    /**
     * @return one entry per installed product, with the patches registered for it
     */
    ProductInfoDTO[] getAllProductInfo();
}
