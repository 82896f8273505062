/*
 * Service call that blocks its thread for the requested number of seconds, for testing requests
 * that take a long time to return.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.AbstractService;

public class LongRunningRestService
	extends AbstractService 	
	implements ILongRunningRestService
{

	/*
	 * @see ILongRunningRestService#getLongRunningResult(com.ibm.team.repository.service.tests.ILongRunningRestService.TestParams)
	 */
	@Override
	public void getLongRunningResult(TestParams parms) throws InterruptedException {
		Thread.sleep(parms.sleepValue * 1000); // sleepValue is in seconds
	}
}
