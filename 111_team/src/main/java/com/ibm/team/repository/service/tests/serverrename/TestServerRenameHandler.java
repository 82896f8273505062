/*
 * Rename handler for tests that requests no configuration file changes, returning null, and
 * ignores every rename event it receives.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.AbstractServerRenameHandler;

import java.util.Map;

public class TestServerRenameHandler extends AbstractServerRenameHandler implements ITestServerRenameHandler {

	@Override
	public Map<Class,Map<String,String>> getTeamServerPropertiesConfigurationFileChanges() {
		return null;
	}

	@Override
	public void handleRenameEvent(Map<String, String> urlChanges) throws TeamRepositoryException {		
	}

}
