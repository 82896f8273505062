package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Inserts the mapping of a URL to a context into the context URL mapping table.
 */
public class ContextURLMappingInserter extends AbstractRow {
    private final String contextURL;
    private final UUID contextId;

    public ContextURLMappingInserter(String contextURL, UUID contextId) {
        // The cast to ItemHandle selects that constructor for the null argument. The row is keyed
        // by the URL and context id alone.
        super((ItemHandle) null);
        this.contextURL = contextURL;
        this.contextId = contextId;
    }

    @Override
    public String getSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("Insert into "); //$NON-NLS-1$
        sql.append("{").append("REPOSITORY.CONTEXT_URL_MAPPING").append("}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sql.append(" ({").append("CONTEXT_URL").append("}, {").append("CONTEXT_UUID").append("})"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // Parameter 1 is the URL, bound as a string, and parameter 2 the context id, matching the
        // column order above.
        sql.append(" values (?, ?)"); //$NON-NLS-1$
        return sql.toString();
    }

    @Override
    public void setParameters(PreparedStatement statement) throws TeamRepositoryException {
        /* column CONTEXT_URL */
        setString(statement, "CONTEXT_URL", 1, this.contextURL); //$NON-NLS-1$
        /* column CONTEXT_UUID */
        setUUID(statement, "CONTEXT_UUID", 2, this.contextId); //$NON-NLS-1$
    }

    @Override
    public boolean needsRewrite() {
        // True for this SQL, whose table and column names are written in braces.
        return true;
    }
}
