package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * License checks used inside the server only.
 */
public interface IInternalLicenseAdminService
{
   /**
    * @return true if this is a server side development license, false otherwise
    */
   public boolean isServerDevelopmentLicense() throws TeamRepositoryException;
}
