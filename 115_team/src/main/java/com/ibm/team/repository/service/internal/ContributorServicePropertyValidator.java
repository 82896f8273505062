/*
 * Validates configuration properties for the contributor service, here only the
 * caseInsensitiveUserIds flag. When that flag is a Boolean true, fast validation just returns a
 * warning, while full validation takes the contributor, query and item services from the supplied
 * map, walks all contributors in batches, and reports an error if two non-archived contributors'
 * user ids differ only in case. Missing services, query failures and more contributors than the
 * scan limit produce warnings instead, and a clean scan yields no status.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;

/**
 * The {@link ContributorServicePropertyValidator} is responsible for checking constraints related to Contributor
 * properties (e.g. Case insensitive userId handling).
 */
public class ContributorServicePropertyValidator extends AbstractRepositoryConfigurationPropertyValidator {

	/**
	 * Logs under the ContributorService category rather than this class's own.
	 */
	private Log LOGGER = LogFactory.getLog(ContributorService.class);
	/**
	 * Scan limit of 100005 contributors, archived ones included, after which the check stops and
	 * warns.
	 */
	private static final int MAX_USER_IDS_TO_CHECK = 100000+5;

	/**
	 * Always throws; this check needs the services map, so callers must use the three-argument
	 * overload.
	 */
	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
		throw new UnsupportedOperationException("Service dependencies are needed to validate the configuration properties for " + this.getClass().getName()); //$NON-NLS-1$
	}

	/**
	 * Returns at most one entry, keyed by the property name. The map is empty when the property is
	 * absent, false or not a Boolean (a String "true" does not match), or when the full check
	 * finds no problem.
	 */
	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {

		Map<String, IStatus> statuses = new HashMap<String, IStatus>(1);

		Object p = properties.get("caseInsensitiveUserIds"); //$NON-NLS-1$
		IStatus status = null;
		if(Boolean.TRUE.equals(p)){
			if(fast){
				// don't fully validate the "case insensitive" configuration option
				// in fast mode
				status = createWarning(Messages.getClientString("ContributorServicePropertyValidator.caseInsentiveModeWarning")); //$NON-NLS-1$
			}
			else{
				status = isCaseInsensitiveValid(services);
			}
		}

		if(status != null)
			statuses.put("caseInsensitiveUserIds", status); //$NON-NLS-1$

		return statuses;
	}

	/**
	 * Returns null when valid, an error status when case-insensitive collisions exist, and a
	 * warning when a service is missing, the query fails or the scan reaches its limit.
	 */
	private IStatus isCaseInsensitiveValid(Map<String, Object> services) {
		String missingService = null;
		// Services are looked up by interface class name in a fixed order, and only the first
		// missing one is reported.
		IInternalDbContributorService contribService = (IInternalDbContributorService)services.get(IInternalDbContributorService.class.getName());
		IServerQueryService queryService = null;
		IRepositoryItemService itemService = null;
	    if(contribService == null){
	    	missingService = IInternalDbContributorService.class.getName();
	    }
	    else{
	    	queryService = (IServerQueryService)services.get(IServerQueryService.class.getName());
	    	if(queryService == null){
	    		missingService = IServerQueryService.class.getName();
	    	}
	    	else{
		    	itemService = (IRepositoryItemService)services.get(IRepositoryItemService.class.getName());
		    	if(itemService == null)
		    		missingService = IRepositoryItemService.class.getName();
	    	}
	    }
	    if(missingService != null){
	    	LOGGER.warn(NLS.bind(Messages.getServerString("ContributorServicePropertyValidator.missingService"), //$NON-NLS-1$
	    			missingService));
	    	String msg = Messages.getClientString("ContributorServicePropertyValidator.missingService"); //$NON-NLS-1$
			return createWarning(NLS.bind(msg,	missingService));
	    }

		try {
			IItemQueryResult aResult = queryService.queryItems(createAllContributorsQuery(), IServerQueryService.EMPTY_PARAMETERS);
			try{
				Set<String> userIds = new HashSet<String>(MAX_USER_IDS_TO_CHECK);
				Set<String> conflicts = new HashSet<String>();
				int num = 0;
				boolean tooMany = false;

	 		  	while (aResult.hasNext() && num < MAX_USER_IDS_TO_CHECK) {
			    	    // Handles are fetched in batches of up to 1000 and loaded completely
			    	    // before being checked.
			    	    for(Object c:itemService.fetchItemsPermissionAware(aResult.nextHandles(1000),
			                IRepositoryItemService.COMPLETE).getRetrievedItems()){
								// Archived contributors still count toward the limit. The counter
								// passes the limit only when a 100006th item is seen, so exactly
								// 100005 contributors with nothing left produce no warning.
								if(++num > MAX_USER_IDS_TO_CHECK){
									tooMany = true;
									break;
								}

			    	    		IContributor contributor = (IContributor)c;
			    	    		if(contributor.isArchived())
			    	    			continue;
								String userId = contributor.getUserId();
								// insensitive ID
								String caseInsensitiveId = userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
								if(userIds.contains(caseInsensitiveId)){
				        			String msg = Messages.getServerString("ContributorServicePropertyValidator.conflictingUserId.log");
				        			LOGGER.error(NLS.bind(msg,	userId));
				        			// The first holder of a folded id is kept; each later
				        			// collision records its original spelling, and scanning goes
				        			// on so every conflict is logged.
				        			conflicts.add(userId);
								}
								else
									userIds.add(caseInsensitiveId);
			    	    }
				}
				// Conflicts take priority over the too-many warning.
				if(!conflicts.isEmpty()){
					String msg;
					msg = Messages.getServerString("ContributorServicePropertyValidator.conflictingUserIds"); //$NON-NLS-1$
		        	LOGGER.error(msg);
		        	msg = Messages.getClientString("ContributorServicePropertyValidator.conflictingUserIds"); //$NON-NLS-1$
		        	return createError(msg);
				}
				// Don't issue a warning if the number of users is exactly the max
				else if(aResult.hasNext() || tooMany){
		        	LOGGER.warn(NLS.bind(Messages.getServerString("ContributorServicePropertyValidator.tooManyUsers"),	//$NON-NLS-1$
		        			MAX_USER_IDS_TO_CHECK));
		        	return createWarning(NLS.bind(Messages.getClientString("ContributorServicePropertyValidator.tooManyUsers"),	//$NON-NLS-1$
		        			MAX_USER_IDS_TO_CHECK));
				}
				else
					return null;
			}
			finally{
				// The query result is closed whether the scan returns normally, throws or finds
				// conflicts.
				aResult.close();
			}
		} catch (TeamRepositoryException e) {
			// Query or fetch failures become a warning, not an error.
			LOGGER.warn(Messages.getServerString("ContributorServicePropertyValidator.enumerationProblem")); //$NON-NLS-1$
			return createWarning(Messages.getClientString("ContributorServicePropertyValidator.enumerationProblem")); //$NON-NLS-1$
		}
	}


	/**
	 * Query on the contributor root model with no filter, so it matches every contributor,
	 * archived ones included.
	 */
	private IItemQuery createAllContributorsQuery() {
    	BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		return IItemQuery.FACTORY.newInstance(contributorQueryModel);
    }


}
