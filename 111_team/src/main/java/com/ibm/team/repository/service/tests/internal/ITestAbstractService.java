package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Test service interface.
 */
public interface ITestAbstractService {
	
	/**
	 * @return the active configuration as a string
	 * @throws TeamRepositoryException
	 */
	public abstract String testRunWithActiveConfiguration() throws TeamRepositoryException;

}
