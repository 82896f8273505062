/*
 * Resolves a location path to a contributor handle. It validates its arguments and answers only
 * for the contributor item type, returning null for any other type. It then queries contributors
 * whose name is like the first path segment and returns the first handle, or null when none match.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractLocationResolver;
import com.ibm.team.repository.service.IItemQueryResult;

public class ContribLocationResolver extends AbstractLocationResolver {

    public IItemHandle fetchItemByPath(IItemType itemType, String[] path, String uri) throws TeamRepositoryException {
        if (itemType == null)
            throw new IllegalArgumentException("itemType must not be null");
        if (path == null || path.length == 0)
            throw new IllegalArgumentException("path must not be null or empty");
        if (uri == null)
            throw new IllegalArgumentException("uri must not be null");
       
        // The type is compared by reference with the contributor type constant.
        if (itemType != IContributor.ITEM_TYPE)
            return null;
        
        BaseContributorQueryModel.ContributorQueryModel queryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        
        if (queryModel == null)
            throw new TeamRepositoryException("Requested type has no query model");
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
        itemQuery.filter(queryModel.name()._like(itemQuery.newStringArg()));
        
        IItemQueryResult aResult = null;
        try {
        	// Only path[0] fills the name argument. For path {"X","Y"} the query matches names
        	// like "X" and ignores "Y", and uri is used only in the null check.
        	aResult = queryItemsByLocation(itemQuery, new Object[] { path[0] });
            if(!aResult.hasNext())
                return null;
            return aResult.nextHandle();
        }
        finally {
        	// Closing happens in finally so the result is released on the hit, the miss and the
        	// exception paths, but only when the query returned one.
        	if (aResult != null)
        		aResult.close();
        }        
    }

}
