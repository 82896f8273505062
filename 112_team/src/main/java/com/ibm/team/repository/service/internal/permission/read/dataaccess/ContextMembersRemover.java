/*
 * Deletes one membership row from REPOSITORY.CONTEXT_MEMBERS, matched on both a context id and a
 * member id. It works as a row operation of the data access layer: getSQL supplies the statement,
 * setParameters binds the two ids, and validateResult accepts whatever row count comes back.
 * Deleting a pair that is not stored is therefore not an error.
 */
package com.ibm.team.repository.service.internal.permission.read.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

public class ContextMembersRemover extends AbstractRow {
    private final UUID contextId;
    private final UUID contributorId;

    public ContextMembersRemover(UUID contextId, UUID contributorId) {
        // No item handle is given, because the row belongs to the membership table and not to a
        // single item.
        super((ItemHandle) null);
        this.contextId = contextId;
        this.contributorId = contributorId;
    }

    @Override
    public String getSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("Delete from "); //$NON-NLS-1$
        sql.append("{").append("REPOSITORY.CONTEXT_MEMBERS").append("}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The placeholder order must match the indexes in setParameters: CONTEXT_UUID is bound at
        // 1 and MEMBER_UUID at 2.
        sql.append(" where {").append("CONTEXT_UUID").append("}=? AND ");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        sql.append("{").append("MEMBER_UUID").append("}=?");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return sql.toString();
    }

    @Override
    public void setParameters(PreparedStatement statement) throws TeamRepositoryException {
        /* column CONTEXT_UUID */
        setUUID(statement, "CONTEXT_UUID", 1, this.contextId); //$NON-NLS-1$
        /* column MEMBER_UUID */
        setUUID(statement, "MEMBER_UUID", 2, this.contributorId); //$NON-NLS-1$
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    /**
     * n is ignored, so a delete of zero rows passes silently.
     */
    @Override
    public void validateResult(final int n) throws TeamRepositoryException {
        // do nothing

    }

}
