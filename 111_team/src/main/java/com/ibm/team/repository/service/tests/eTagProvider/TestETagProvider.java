package com.ibm.team.repository.service.tests.eTagProvider;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemETagProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * IItemETagProvider - a plugin used for concurrency support. This implementation just computes
 * the eTag for us to be the item's ID. In real usage this implementation would use the properties
 * of the request and item to compute a meaningful eTag (such as a version)
 */
public class TestETagProvider extends AbstractService implements IItemETagProvider {

	@Override
	public String getETagForRequest(HttpServletRequest request, IItem item) throws TeamRepositoryException {
		return item.getItemId().getUuidValue();
	}

	/**
	 * Gives the same value as getETagForRequest, so a request eTag and a response eTag for the
	 * same item always match.
	 */
	public String getETagForResponse(HttpServletRequest request, IItem item) throws TeamRepositoryException {
		return item.getItemId().getUuidValue();
	}

}
