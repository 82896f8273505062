package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.List;

/**
 * Gives tests access to the host's services, URLs, transactions and the authenticated contributor.
 */
public interface ITestHostService {

	/**
	 * Note: Clients will "want" to do this call... They want to end up here with
	 * the best possible value to T. But they won't be able to know the type of
	 * T, just how to get the IService( serviceToTest ). Those two types may not
	 * be the same. Leave it to the caller to be smart and know to pass in the
	 * interface type that is defined in the Extension.
	 */
	public <T> T getServiceToTest(Class<T> serviceClass);

	public IRepositoryItemService getRepoItemService();

	public IQueryService getQueryService();

	public IServerQueryService getServerQueryService();

	public String getRepositoryURL();

	public String getPublicRepositoryURL();

	/**
	 * Runs the runnable in a transaction, read-only if so requested, and returns its result.
	 */
	public <T> T runTestTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;

	/**
	 * Answer a handle for the currently authenticated contributor
	 * 
	 * @return an IContributorHandle, if the authentication worked and the
	 *         authenticated user was resolved. Otherwise null
	 * @throws IllegalAccessError
	 *             If called before authentication is invoked.
	 */
	public IContributorHandle getAuthenticatedContributor();

	public IContributorRecordHandle getAuthenticatedContributorRecord();

	public List<IContributorIdentity> getAuthenticatedContributorIdentities();

	/**
	 * If no extension provides serviceClass, fallbackClass is the implementation used instead.
	 */
	public <T> T getExtensionServiceToTest(Class<T> serviceClass, Class<? extends T> fallbackClass)
			throws TeamServiceRegistryException;

	public <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException;

}
