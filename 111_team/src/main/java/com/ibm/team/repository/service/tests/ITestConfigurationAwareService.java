package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * A test interface that allows clients to verify how the framework handles test
 * configuration properties.
 * 
 */
public interface ITestConfigurationAwareService extends ITeamRestService {
}
