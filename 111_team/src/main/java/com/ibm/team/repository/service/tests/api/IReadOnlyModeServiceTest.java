/*
 * Checks that the read-only mode service reports and enforces read-only state while a server
 * rename or an online migration runs, and that the state clears afterwards. Each scenario first
 * confirms normal mode with assertNotInReadOnlyMode. It then starts the operation through
 * base-class helpers and checks isReadOnlyMode, the first lock id, and that
 * IReadOnlyModeTestService cannot be obtained. Finally it ends the operation in a finally block
 * and confirms normal mode again.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.ServerRenameInProgressException;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.tests.common.service.IReadOnlyModeTestService;

public class IReadOnlyModeServiceTest extends AbstractReadOnlyServiceTest {
	public IReadOnlyModeServiceTest(String name) {
		super(name);
	}

	public void testNothing() {
		
	}
	
	public void _testServerRenameMode() throws Exception {
		assertNotInReadOnlyMode();
		try {
			IReadOnlyModeService s = getReadOnlyModeService();
			
			// Start the server rename mode
			startServerRename();
			assertTrue(s.isReadOnlyMode());
			// The lock at index 0 names the operation that put the server into read-only mode;
			// here it must be the rename's lock.
			assertEquals(IGlobalServerRenameProgressService.READ_ONLY_MODE_LOCK_ID, s.getLocks()[0]);
			
			try {
				s.assertNotReadOnlyMode();
			} catch (ServerRenameInProgressException e) {
				//Expected
			}
			
			// While in read-only mode, getService returns null for the test service;
			// assertNotInReadOnlyMode expects the same lookup to return a working service.
			assertNull(getService(IReadOnlyModeTestService.class));
		} finally {
			// Stop the server rename mode
			endServerRename();			
		}
	
		// The final check looks the test service up again, so services must be active again after
		// the rename before it runs.
		waitForServicesToActivateAfterRename();
		
		assertNotInReadOnlyMode();
	}
	
	public void _testOnlineMigrationMode() throws Exception {
		assertNotInReadOnlyMode();
		
		// The returned application id identifies this migration, so the finally block can finish
		// exactly this one.
		String applicationId = startOnlineMigration();
		try {
			
			IReadOnlyModeService s = getReadOnlyModeService();		
			assertTrue(s.isReadOnlyMode());
			assertEquals(IMigrationProgressService.READ_ONLY_MODE_LOCK_ID, s.getLocks()[0]);
			
			try {
				s.assertNotReadOnlyMode();
			} catch (MigrationInProgressException e) {
				//Expected
			}
			
			assertNull(getService(IReadOnlyModeTestService.class));
		} finally {
			finishOnlineMigration(applicationId);
		}
		assertNotInReadOnlyMode();
	}
	
	/**
	 * Normal mode is checked three ways: the flag is false, assertNotReadOnlyMode returns without
	 * throwing, and the test service is obtainable and answers testMethod with a non-null value.
	 */
	private void assertNotInReadOnlyMode() throws Exception {
		// Check to make sure that the server is not in read only mode		
		assertFalse(getReadOnlyModeService().isReadOnlyMode());
		
		getReadOnlyModeService().assertNotReadOnlyMode();
		
		IReadOnlyModeTestService testService = getService(IReadOnlyModeTestService.class);	
		assertNotNull(testService);
		assertNotNull(testService.testMethod());	
	}
	
	
	
	
}
