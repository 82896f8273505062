/*
 * Remote-service test that calls fetchDBLockStatus on the IFetchDBLockStatusService and then
 * pauses so any work that call starts can run before teardown. The only check is in setUp, which
 * fails the test if the service cannot be obtained.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.service.internal.diagnostics.IFetchDBLockStatusService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class AsyncDBLockStatusTestCase extends AbstractRemoteServiceTestCase {

    private IFetchDBLockStatusService fetchDBLockService;

    public AsyncDBLockStatusTestCase() {
		super();
	}
    
	public AsyncDBLockStatusTestCase(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// get local reference to service
		fetchDBLockService = (IFetchDBLockStatusService) getService(IFetchDBLockStatusService.class);
		// Failing here stops the test early instead of reaching a null reference in
		// testDBLockStatus.
		assertNotNull("Cannot continue without a FetchDBLockStatusService",fetchDBLockService);
	}

	public void testDBLockStatus() throws Exception {
		fetchDBLockService.fetchDBLockStatus();
		
		// give time for things to run
		try {
			// A fixed one-second pause, and no result is read. An interrupt just ends the wait
			// early.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		
	}

	

}
