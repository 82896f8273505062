/*
 * Builds an SQL update that points an existing row of the context URL mapping table at another
 * context id. It binds the two values and passes the changed row count to oneOrNotFound.
 */
package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Points the mapping of a URL at another context.
 */
public class ContextURLMappingUpdater extends AbstractRow {
    private final String contextURL;
    private final UUID contextId;

    public ContextURLMappingUpdater(String contextURL, UUID contextId) {
        super((ItemHandle) null);
        this.contextURL = contextURL;
        this.contextId = contextId;
    }

    @Override
    public String getSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("Update "); //$NON-NLS-1$
        sql.append("{").append("REPOSITORY.CONTEXT_URL_MAPPING").append("}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The set clause comes before the where clause, so CONTEXT_UUID binds to index 1 and
        // CONTEXT_URL to index 2. Reordering the clauses requires swapping the indexes in
        // setParameters.
        sql.append(" set {").append("CONTEXT_UUID").append("}=?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sql.append(" where {").append("CONTEXT_URL").append("}=?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return sql.toString();
    }

    @Override
    public void setParameters(PreparedStatement statement) throws TeamRepositoryException {
        /* column CONTEXT_UUID */
        setUUID(statement, "CONTEXT_UUID", 1, this.contextId); //$NON-NLS-1$
        /* column CONTEXT_URL */
        setString(statement, "CONTEXT_URL", 2, this.contextURL); //$NON-NLS-1$
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    @Override
    public void validateResult(final int n) throws TeamRepositoryException {
        // n is the number of rows the update changed. A URL with no mapping row matches nothing,
        // giving n = 0, and this class never inserts the missing row.
        oneOrNotFound(n);
    }
}
