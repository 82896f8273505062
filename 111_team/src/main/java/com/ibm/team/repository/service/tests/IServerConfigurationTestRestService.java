package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;

public interface IServerConfigurationTestRestService extends IServerConfigurationRestService {
	/**
	 * The public field is filled from the request parameter named update.
	 */
	final class ParamsRepositoryServicePropertyUpdate implements IParameterWrapper {
		public String update;
	}
	/**
	 * Update a single configuration property.
	 * 
	 * @param paramsRepositoryServiceUpdate - a text string (JSON string) representing a single configuration property, in the format:
	 * "<package qualified service implementation class name>-<property key>-<property value>"
	 * @return - a log from the update
	 * @throws TeamRepositoryException if there is any unexpected error during operation
	 */
	public String postRepositoryServiceProperty(final ParamsRepositoryServicePropertyUpdate paramsRepositoryServiceUpdate ) throws TeamRepositoryException;
}
