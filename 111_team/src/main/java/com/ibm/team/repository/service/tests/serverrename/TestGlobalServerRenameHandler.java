/*
 * Global rename handler for tests whose renameFinished does nothing, so completing a rename has no
 * side effect.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.internal.AbstractGlobalServerRenameHandler;

public class TestGlobalServerRenameHandler extends AbstractGlobalServerRenameHandler {

	@Override
	public void renameFinished() throws TeamRepositoryException {
	}

}
