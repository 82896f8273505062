/*
 * REST test service with no methods of its own, annotated for anonymous access without fetching a
 * contributor.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.transport.ITeamRestService;

@AllowAnonymousAccess(fetchContributor=false)
public interface ITestRawRestService extends ITeamRestService {
}
