package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.mapping.IRepoRootProviderService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameProgressService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

/**
 * Checks that the repo root id can be read while a server rename is marked in progress.
 */
@Secure
public class RepoRootProviderServiceTest extends AbstractRemoteServiceTestCase
{
	public RepoRootProviderServiceTest()
	{
		super();
	}

	public RepoRootProviderServiceTest(String name)
	{
		super(name);
	}

	public void testGetRepoRootId() throws Exception {
		assertNotNull(getRepoRootProviderService());
		try
		{
			// The outcome outside a rename depends on server state, so both a result and an
			// exception are accepted.
			getRepoRootProviderService().getRepoRootId();
			//we are in a server rename scenario
		}
		catch( TeamRepositoryException e )
		{
			//we are not in a server rename scenario
		}
		// The flags are set to force the rename state, and the finally block clears them so later
		// tests don't run in rename mode.
		try
		{
			//we need to enable the server rename flag
			getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
			getInternalServerRenameProgressService().setServerRenameInProgress(true);
			assertNotNull(getRepoRootProviderService());
			assertNotNull(getRepoRootProviderService().getRepoRootId());
		}
		finally
		{
			//reset the server rename flag
			getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
			getInternalServerRenameProgressService().setServerRenameInProgress(false);
		}
		// Once the flags are reset, the state is back to what it was before, so either outcome is
		// accepted again.
		try
		{
			getRepoRootProviderService().getRepoRootId();
			//we are in a server rename scenario
		}
		catch( TeamRepositoryException e )
		{
			//we are not in a server rename scenario
		}
	}
	
	private IRepoRootProviderService getRepoRootProviderService()
	{
		return getService(IRepoRootProviderService.class);
	}

	private IInternalServerRenameProgressService getInternalServerRenameProgressService()
	{
		return getService(IInternalServerRenameProgressService.class);
	}
}
