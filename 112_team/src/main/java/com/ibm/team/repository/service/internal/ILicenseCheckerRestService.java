package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * The modelled REST service of the licence checks (reached at
 * /service/com.ibm.team.repository.service.internal.ILicenseCheckerRestService); the licence
 * administration service (ILicenseAdminRestService) extends it.
 */
public interface ILicenseCheckerRestService extends ITeamModelledRestService {
}
