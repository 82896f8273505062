/*
 * Service entry point that changes the user registry type by delegating to
 * ExternalUserRegistryUtil, which tries the remote path before the local one.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public class ExternalUserRegistryConfigService extends AbstractService implements IExternalUserRegistryConfigService {
    
    @Override
    public void updateRegistryType(String type) throws TeamRepositoryException {
        ExternalUserRegistryUtil.updateRegistryType(type);
    }

}
