package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;

import java.sql.PreparedStatement;

/**
 * Records the state of the item as its current state in the item currents table.
 */
public class InsertItemCurrentRow extends AbstractRow {

    /**
     * The names in braces are replaced by the query rewriter, which is why needsRewrite returns
     * true.
     */
    private static final String INSERT_SQL = "Insert Into {REPOSITORY.ITEM_CURRENTS} ({ITEM_UUID}, {STATE_UUID}) VALUES (?, ?)"; //$NON-NLS-1$

    public InsertItemCurrentRow(Item item) {
        super(item);
    }

    @Override
    public String getSQL() {
        return INSERT_SQL;
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // Both ids come from the handle of the item passed in, so the row must be built from the
        // state that is to become current.
        setUUID(ps, "ITEM_UUID", 1, handle.getItemId()); //$NON-NLS-1$
        setUUID(ps, "STATE_UUID", 2, handle.getStateId()); //$NON-NLS-1$
    }
}
