package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Inserts one membership row, the pair of context and member (a contributor, a sub-context, the
 * context itself or the public marker), into the context members table.
 */
public class ContextMembersInserter extends AbstractRow {
    private final UUID contextId;
    private final UUID memberId;

    public ContextMembersInserter(UUID contextId, UUID memberId) {
        // The cast to ItemHandle selects that constructor for the null argument. The row is
        // identified only by the two ids.
        super((ItemHandle) null);
        this.contextId = contextId;
        this.memberId = memberId;
    }

    @Override
    public String getSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("Insert into "); //$NON-NLS-1$
        sql.append("{").append("REPOSITORY.CONTEXT_MEMBERS").append("}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sql.append(" ({").append("CONTEXT_UUID").append("}, {").append("MEMBER_UUID").append("})"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // Parameter 1 binds the context and parameter 2 the member, in the order of the column
        // list. Swapping them would store the pair reversed.
        sql.append(" values (?, ?)"); //$NON-NLS-1$
        return sql.toString();
    }

    @Override
    public void setParameters(PreparedStatement statement) throws TeamRepositoryException {
        /* column CONTEXT_UUID */
        setUUID(statement, "CONTEXT_UUID", 1, this.contextId); //$NON-NLS-1$
        /* column MEMBER_UUID */
        setUUID(statement, "MEMBER_UUID", 2, this.memberId); //$NON-NLS-1$
    }

    @Override
    public boolean needsRewrite() {
        // True for this SQL, whose table and column names are written in braces.
        return true;
    }
}
