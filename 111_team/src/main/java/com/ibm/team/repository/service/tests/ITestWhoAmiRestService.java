package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Helps determine who we authenticated as.
 * Similar to call authenticatedIdentify on IIdentityService but nicer for clients.
 * 
 */
@AllowAnonymousAccess
public interface ITestWhoAmiRestService extends ITeamRestService {
}
