/*
 * Service interface with no members beyond ITeamRestService; the test REST service is published
 * under it.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.transport.ITeamRestService;

@SuppressWarnings("restriction")
public interface IRepositoryTestLocalVersioningRestService 
	extends ITeamRestService 
{

}
