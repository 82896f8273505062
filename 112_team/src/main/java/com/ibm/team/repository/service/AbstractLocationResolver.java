/*
 * Runs an item query through the server query service's permission-unaware call, wrapped in a
 * Runnable handed to InternalQueryServiceAccessController; the result and any exception come back
 * through one-element arrays.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.internal.ILocationResolver;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.InternalQueryServiceAccessController;

public abstract class AbstractLocationResolver extends AbstractService implements ILocationResolver {
	
	protected IItemQueryResult queryItemsByLocation(final IItemQuery itemQuery, final Object[] parameters) throws TeamRepositoryException {
		// One-element arrays let the anonymous Runnable, which can only see final locals, pass
		// values back out.
		final IItemQueryResult[] result = new IItemQueryResult[1];
		// run() cannot throw the checked TeamRepositoryException, so it is captured here and
		// rethrown after the block returns.
		final TeamRepositoryException[] exception = new TeamRepositoryException[1];
		final IServerQueryService queryService = getQueryService();
		InternalQueryServiceAccessController.allowCallerToRunInternalQueryServiceAPIs(new Runnable() {
			public void run() {
				try {
					result[0] = queryService.queryItemsPermissionsUnAware(itemQuery, parameters);
				} catch (TeamRepositoryException e) {
					exception[0] = e;
				}
			}
		});
		if (exception[0] != null)
			throw exception[0];
		return result[0];
	}

	private IServerQueryService getQueryService() {
		// Fails with IllegalArgumentException if no query service is bound and this class does not
		// implement IServerQueryService itself.
		return getService(IServerQueryService.class);
	}
}
