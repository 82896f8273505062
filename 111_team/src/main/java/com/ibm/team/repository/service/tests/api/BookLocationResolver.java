/*
 * Resolves a location path to a book item handle. After null and empty checks it answers only for
 * the book item type. It builds a query matching book titles against one string argument and runs
 * it through the inherited location query. The handle of the first match is returned, or null when
 * nothing matches or the type is not book.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.readaccess.ReadaccessPackage;
import com.ibm.team.repository.internal.tests.readaccess.query.BaseBookQueryModel;
import com.ibm.team.repository.service.AbstractLocationResolver;
import com.ibm.team.repository.service.IItemQueryResult;

public class BookLocationResolver extends AbstractLocationResolver {

    public IItemHandle fetchItemByPath(IItemType itemType, String[] path, String uri) throws TeamRepositoryException {
        if (itemType == null)
            throw new IllegalArgumentException("itemType must not be null");
        if (path == null || path.length == 0)
            throw new IllegalArgumentException("path must not be null or empty");
        if (uri == null)
            throw new IllegalArgumentException("uri must not be null");
       
        // The book type is fetched from the registry by the model's book class name and namespace,
        // and the next test compares it by reference.
        IItemType bookType = IItemType.IRegistry.INSTANCE.getItemType(
            ReadaccessPackage.eINSTANCE.getBook().getName(),"com.ibm.team.repository.tests.readaccess");
        if (itemType != bookType)
            return null;
        
        BaseBookQueryModel.BookQueryModel queryModel = BaseBookQueryModel.BookQueryModel.ROOT;
        
        if (queryModel == null)
            throw new TeamRepositoryException("Requested type has no query model");
        IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        itemQuery.filter(queryModel.title()._like(itemQuery.newStringArg()));
        
        IItemQueryResult aResult = null;
        try {
            // Only path[0] is bound to the title argument. For path {"A","B"} the query matches
            // titles like "A" and "B" is ignored, as is uri beyond its null check.
            aResult = queryItemsByLocation(itemQuery, new Object[] { path[0] });
            if(!aResult.hasNext())
                return null;
            return aResult.nextHandle();
        }
        finally {	
        	// aResult stays null if the query call throws, so close is called only on a result
        	// that was actually obtained.
        	if (aResult != null)
        		aResult.close();
        }
        
    }

}
