/*
 * Base for tests that simulate a server rename and check how services behave around it.
 * startServerRename and endServerRename set the internal rename flags on the server and global
 * rename progress services, the global-only helpers change just the application flag, and
 * waitForServicesToActivateAfterRename polls until a contributor service can be obtained again.
 * The getters ask the test framework for each rename or read-only mode service on every call
 * instead of caching it.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameProgressService;

public class AbstractReadOnlyServiceTest extends AbstractRepositoryServiceTest {

	public AbstractReadOnlyServiceTest(String name) {
		super(name);
	}

	/**
	 * After triggering a server rename operation, wait for the new services to
	 * activate. We have to invoke a service that is new but any service will do
	 */
	protected void waitForServicesToActivateAfterRename()
			throws InterruptedException {
		// One lookup happens before the loop, so no sleep occurs when the service is already
		// available.
		IContributorService contributorService = getContributorService();
		// specifically use a brand new service (IContributorService) to verify
		// all services are functioning again
		int attempts = 0;
		// At most 10 retries one second apart, about 10 seconds in total; if the service is still
		// null afterwards the method returns quietly, so callers that need it must check for
		// themselves.
		while (contributorService == null && attempts < 10) {
			Thread.sleep(1000);
			contributorService = getContributorService();
			attempts++;
		}
	}

	/**
	 * Deactivates the server description service, marks the server rename in progress, then sets
	 * the global application rename flag.
	 */
	protected void startServerRename() {
		getInternalServerRenameProgressService()
				.setServerDescriptionServiceActivationState(false);
		getInternalServerRenameProgressService().setServerRenameInProgress(
				true);
		getInternalGlobalServerRenameProgressService()
				.setApplicationRenameProgress(true);
	}

	/**
	 * Clears both the server-level and the global rename flags.
	 */
	protected void endServerRename() {
		getInternalServerRenameProgressService()
				.setServerDescriptionServiceActivationState(false);
		getInternalServerRenameProgressService()
				.setServerRenameInProgress(false);
		getInternalGlobalServerRenameProgressService()
				.setApplicationRenameProgress(false);
	}

	/**
	 * Trigger a server rename
	 */
	protected void setGlobalServerRenameInProgress() {
		// Sets only the global application flag; the server-level flags are left unchanged.
		getInternalGlobalServerRenameProgressService()
				.setApplicationRenameProgress(true);
	}

	/**
	 * Resets server rename in progress state
	 */
	protected void resetGlobalServerRenameInProgress() {
		getInternalGlobalServerRenameProgressService()
				.setApplicationRenameProgress(false);
	}

	protected IInternalServerRenameProgressService getInternalServerRenameProgressService() {
		return getService(IInternalServerRenameProgressService.class);
	}

	protected IInternalGlobalServerRenameProgressService getInternalGlobalServerRenameProgressService() {
		return getService(IInternalGlobalServerRenameProgressService.class);
	}

	protected IServerRenameProgressService getServerRenameProgressService() {
		return getService(IServerRenameProgressService.class);
	}

	protected IGlobalServerRenameProgressService getGlobalServerRenameProgressService() {
		return getService(IGlobalServerRenameProgressService.class);
	}

	protected IReadOnlyModeService getReadOnlyModeService() {
		return getService(IReadOnlyModeService.class);
	}
}
