/*
 * Validates, and in one case fills in, the context id of an item according to its item type's read
 * access policy. checkContext does nothing when the context id feature is unset. A null id is
 * replaced by IContext.PUBLIC for public types and rejected for all others. Public types must use
 * IContext.PUBLIC, while protected types also accept a valid project context, a contributor
 * identity id or the item's own id. Types that are neither public nor protected accept any
 * non-null id.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorRecordQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.text.MessageFormat;

import org.eclipse.emf.ecore.EObject;

public class ContextVerifier {
	
	/**
	 * Shared instance; the private constructor leaves INSTANCE as the way in.
	 */
	public static ContextVerifier INSTANCE = new ContextVerifier();
	
	private ContextVerifier() {
	}
	
	public void checkContext(IItem workingCopy, UUID[] authenticatedContributorIds, IServerQueryService queryService, IInternalReadOnlyContextManagerService internalReadOnlyContextManagerService)
	 throws TeamRepositoryException {
		IItemType itemType = workingCopy.getItemType();
		EObject eObject = (EObject) workingCopy;
		// Only items whose context id feature reports as set through EMF's eIsSet are checked;
		// others are left untouched.
		boolean isContextIdSet = eObject.eIsSet(RepositoryPackage.eINSTANCE.getItem_ContextId());
		if (! isContextIdSet){
			//No work to do
			return;
		}
		
		UUID contextId = workingCopy.getContextId();
		
		boolean isPublicReadAccessPolicy = itemType.isPublic();
		boolean isProtectedReadAccessPolicy = itemType.isProtected();
		if (contextId == null) {
			if (isPublicReadAccessPolicy) {
				workingCopy.setContextId(IContext.PUBLIC);
			} else {
				throw new TeamRepositoryException("Item's context must be set");				
			}
			return;
		}
		if (isPublicReadAccessPolicy) {
			//Require contextId of Public
			if (! contextId.equals(IContext.PUBLIC)) {
				throw new TeamRepositoryException("Items with public read access policy must use public context id");			
			}
		} else if (isProtectedReadAccessPolicy) {
			if (contextId.equals(IContext.PUBLIC)) {
				//OK
				return;
			}
			
			// Accepted ids are tried in order: project context, contributor identity, then the
			// item's own id, and the first match returns.
			boolean isValidProjectUUID = isValidProjectUUID(contextId, internalReadOnlyContextManagerService);
			if (isValidProjectUUID) {
				//OK
				return;
			}
			
			boolean isValidContributorUUID = isValidContributorUUID(contextId, authenticatedContributorIds, queryService);
			if (isValidContributorUUID) {
				//OK
				return;
			}
			
			if (contextId.equals(workingCopy.getItemId())) {
				//OK
				return;
			}
			
			
			throw new TeamRepositoryException(MessageFormat.format("Items with a protected read access policy must use a public context id, a project id, or a current contributor id but the id \"{0}\" was used", new Object[] {contextId.getUuidValue()}));
		}

	}

	private boolean isValidProjectUUID(UUID contextId, IInternalReadOnlyContextManagerService internalReadOnlyContextManagerService) throws TeamRepositoryException {
		return internalReadOnlyContextManagerService.isValidContext(contextId);
	}

	/**
	 * Checks the authenticated ids first, which avoids a query when the id is one of the caller's
	 * own. Otherwise it counts contributor records having an identity with that id, so any
	 * existing contributor's identity is accepted, not only the caller's.
	 */
	private boolean isValidContributorUUID(UUID contextId, UUID[] authenticatedContributorIds, IServerQueryService queryService) throws TeamRepositoryException {
		if (authenticatedContributorIds != null) {
			for (UUID id : authenticatedContributorIds) {
				if (contextId.equals(id)) {
					return true;
				}
			}			
		}
		IDataQuery validContribQuery = createValidContribQuery();
		IDataQueryResult result = null;
		try {
			result = queryService.queryData(validContribQuery, new Object[]{contextId});
			// The count query yields one row, and a count above zero means some contributor record
			// has that identity; the result is closed in the finally block even when reading it
			// throws.
			return result.nextDataRow().getInt(0) > 0;
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}
	
	/**
	 * Builds a fresh query on each call, counting contributor records whose identity id equals the
	 * single UUID argument supplied when the query is run.
	 */
	private IDataQuery createValidContribQuery() {
		// Construct a query model for fetching contributor by id
		BaseContributorRecordQueryModel.ContributorRecordQueryModel model = BaseContributorRecordQueryModel.ContributorRecordQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		IUUIDInputArg arg = query.newUUIDArg();
		query.filter(model.identities().id()._eq(arg));
		query.select(query.count());
		return query;
	}
	
}
