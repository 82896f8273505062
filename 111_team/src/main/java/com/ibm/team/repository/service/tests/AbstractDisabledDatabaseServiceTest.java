/*
 * Test base that marks the database as disabled through the internal state service in setUp and
 * enables it again in tearDown, so each subclass test runs against a disabled database.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.internal.rdb.IInternalDatabaseStateService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

public abstract class AbstractDisabledDatabaseServiceTest extends AbstractRepositoryServiceTest {

	public AbstractDisabledDatabaseServiceTest(String name) {
		super(name);
	}

	private IInternalDatabaseStateService stateService = null;
	
	protected void setUp() throws Exception {
		super.setUp();
		disableDb();
	}

	protected void tearDown() throws Exception {
		restoreDb();
		super.tearDown();
	}
	
	protected void disableDb() throws TeamRepositoryException {
		stateService = getService(IInternalDatabaseStateService.class);
		stateService.setDatabaseState(false);
	}

	protected void restoreDb() throws Exception {
		// Relies on the stateService stored by disableDb, then asks the public state service to
		// refresh its state.
		stateService.setDatabaseState(true);
		getService(IDatabaseStateService.class).refreshState();
	}
}
