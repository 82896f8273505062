/*
 * Modelled REST service with one operation, which takes a parameter wrapper carrying a sleep value
 * and may throw InterruptedException.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

public interface ILongRunningRestService extends ITeamModelledRestService {
	
	public static class TestParams implements IParameterWrapper {
		public int sleepValue;
	}
	
	public void getLongRunningResult(final TestParams test) throws InterruptedException;

}
