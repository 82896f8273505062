/*
 * Maps contributors to and from user URIs formed as the server URI plus "/users/" plus the user
 * id. getContributorForURI strips that prefix and asks the query service for a contributor with
 * that user id. getURIForContributor fetches the contributor through the item service and builds
 * the URI with getURIForUserId. Collaborating services are looked up on every call, not stored.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContributorResolutionService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;

public class ContributorResolutionService extends AbstractService implements IContributorResolutionService {

	public ContributorResolutionService() {}
	
	
	/**
	 * Returns null, rather than throwing, for a URI outside this server's user space. With server
	 * URI S, S + "/users/u1" yields user id "u1"; everything after the prefix, including further
	 * slashes, is used as is, with no URL decoding.
	 */
	@Override
	public IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException {
		if(uri == null)
			throw new IllegalArgumentException("uri must not be null");
		
		String expectedUriBase = getServerDescriptionService().getJazzTeamServerURI() + "/users/";
		
		if(!uri.startsWith(expectedUriBase))
			return null;
		
		String userId = uri.substring(expectedUriBase.length());
		
		return fetchContributorByUserId(userId);
	}
	
	/**
	 * Matches userId by equality with a limit of one, returning the first handle or null when none
	 * match. The finally block closes the result even if nextHandle throws.
	 */
	private IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException {
		  BaseContributorQueryModel.ContributorQueryModel r = BaseContributorQueryModel.ContributorQueryModel.ROOT;
	      IItemQuery query = IItemQuery.FACTORY.newInstance(r);
	      query.filter(r.userId()._eq(query.newStringArg()));
	      query.setResultLimit(1);	    	  
	      
	      IItemQueryResult queryResult = getQueryService().queryItems(query, new Object[] { userId });
	      try {
	          return queryResult.hasNext() ? ((IContributorHandle) queryResult.nextHandle()) : null;
	      } finally {
	          queryResult.close();
	      }
	}


	/**
	 * Asks the item service for the contributor with only the item type's id property named, then
	 * reads its user id to build the URI.
	 */
	@Override
	public String getURIForContributor(IContributorHandle contributorHandle)
			throws TeamRepositoryException {
		if(contributorHandle == null)
			throw new IllegalArgumentException("contributorHandle must not be null");
		
		String [] properties = new String [] { ((ItemType)contributorHandle.getItemType()).idPropertyName() };
		IContributor contrib = (IContributor)getRepoItemService().fetchItem(contributorHandle, properties);
		return getURIForUserId(contrib.getUserId());
	}


	/**
	 * Builds the same prefix that getContributorForURI strips, appending the user id without
	 * encoding; a null id throws IllegalArgumentException.
	 */
	public String getURIForUserId(String userId) {
		if(userId == null)
			throw new IllegalArgumentException("contributorHandle must not be null");

		return getServerDescriptionService().getJazzTeamServerURI() + "/users/" + userId;
	}
	
	/**
	 * Each of these helpers looks its service up through getService on every call.
	 */
	private IRepositoryItemService getRepoItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
	
    private IServerQueryService getQueryService() {
        return getService(IServerQueryService.class);
    }


}
