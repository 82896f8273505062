/*
 * Declares a REST service with one call, which takes a MultiUUIDParam and returns the referenced
 * configurations as a String.
 */
package com.ibm.rqm.execution.common.service.rest;

import com.ibm.rational.test.lm.common.MultiUUIDParam;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

public interface ITestExecutionRecordRestService extends ITeamModelledRestService {

	public String getReferencedConfigurations(MultiUUIDParam params) throws TeamRepositoryException;

}
