package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Base of the rows of the blackboard tables (schema BLACKBOARD): their SQL names the logical
 * tables and columns in braces, so it is rewritten; values are stored as documents in the
 * {@link AbstractRow#ENCODING_RAW} encoding, written into the VAL_ENCODING column.
 */
abstract class BlackboardRow extends AbstractRow {

    BlackboardRow(ItemHandle handle) {
        super(handle);
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    /**
     * Binds the object's document, or NULL for <code>null</code>.
     */
    protected void setDocumentOrNull(PreparedStatement ps, String name, int index, Object value) throws InternalRepositoryException {
        if (value != null) {
            setDocument(ps, name, index, value);
            return;
        }
        try {
            ps.setNull(index, Types.BLOB);
        } catch (SQLException e) {
            throw new InternalRepositoryException("Failed to set parameter " + index + " (" + name + ") of the statement", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }
}
