package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.IQuery;

/**
 * Tells whether a query reads items whose read access the repository checks by context (types with
 * the protected read access policy); public and application managed types are not filtered.
 */
public class ReadAccessHelper {

    public boolean isReadAccessControlled(IQuery query) {
        // Only an AstQuery names a root item type. Any other query, and an AstQuery with no root
        // type, counts as not controlled.
        if (!(query instanceof AstQuery)) {
            return false;
        }
        IItemType type = ((AstQuery) query).getRootItemType();
        return type != null && type.isProtected();
    }
}
