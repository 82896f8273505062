/*
 * Modelled REST test service with one post operation. It is annotated to allow anonymous access
 * without fetching the contributor.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

@AllowAnonymousAccess(fetchContributor=false)
public interface ITestModelledRestService extends ITeamModelledRestService {
	
	public void postTest() throws TeamRepositoryException;
}
