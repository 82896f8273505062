/*
 * Deletes rows from REPOSITORY.CONTEXT_URL_MAPPING for a context URL, optionally narrowed to one
 * context id. Whether contextId is null decides both the SQL shape and how many parameters get
 * bound, so getSQL and setParameters must agree. Any number of deleted rows is accepted.
 */
package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

public class ContextURLMappingRemover extends AbstractRow {
    private final String contextURL;
    private final UUID contextId;

    /**
     * With no id, every mapping row for the URL is removed. For example, if the URL maps to
     * contexts A and B, both rows go; passing A to the other constructor removes only A's row.
     */
    public ContextURLMappingRemover(String contextURL) {
        this(contextURL, null);
    }

    public ContextURLMappingRemover(String contextURL, UUID contextId) {
        super((ItemHandle) null);
        this.contextURL = contextURL;
        this.contextId = contextId;
    }

    @Override
    public String getSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("Delete from "); //$NON-NLS-1$
        sql.append("{").append("REPOSITORY.CONTEXT_URL_MAPPING").append("}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sql.append(" where {").append("CONTEXT_URL").append("}=?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // This null test must match the one in setParameters. If only one is changed, a
        // placeholder is left unbound or index 2 is bound with no matching placeholder.
        if (contextId != null) {
            sql.append(" and {").append("CONTEXT_UUID").append("}=?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return sql.toString();
    }

    @Override
    public void setParameters(PreparedStatement statement) throws TeamRepositoryException {
        /* column CONTEXT_URL */
        setString(statement, "CONTEXT_URL", 1, this.contextURL); //$NON-NLS-1$
        if (contextId != null) {
            /* column CONTEXT_UUID */
            setUUID(statement, "CONTEXT_UUID", 2, this.contextId); //$NON-NLS-1$
        }
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    /**
     * n is ignored, so removing a URL that has no mapping is not an error.
     */
    @Override
    public void validateResult(final int n) throws TeamRepositoryException {
        // do nothing

    }
}
