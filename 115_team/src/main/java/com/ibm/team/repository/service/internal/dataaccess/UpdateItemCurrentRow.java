package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;

import java.sql.PreparedStatement;

/**
 * Makes the given state the item's current state in the item currents table. When the state the
 * item is expected to have now is known, the row changes only if the item still has it, so a state
 * saved meanwhile by another transaction is detected (stale data).
 */
public class UpdateItemCurrentRow extends AbstractRow {

    private static final String UPDATE_SQL = "Update {REPOSITORY.ITEM_CURRENTS} Set {STATE_UUID} = ? Where {ITEM_UUID} = ?"; //$NON-NLS-1$
    /**
     * The extra condition makes the update change nothing if another transaction has already moved
     * the item to a different state.
     */
    private static final String UPDATE_IF_CURRENT_SQL = UPDATE_SQL + " And {STATE_UUID} = ?"; //$NON-NLS-1$

    private final UUID expectedCurrentStateId;

    /**
     * @param expectedCurrentStateId the state the item must have now
     * @param newState the new current state
     */
    public UpdateItemCurrentRow(UUID expectedCurrentStateId, Item newState) {
        super(newState);
        this.expectedCurrentStateId = expectedCurrentStateId;
    }

    /**
     * The auditable's predecessor is the state the item must have now (none for a first state).
     */
    public UpdateItemCurrentRow(Auditable newState) {
        // A first state has no predecessor, so the plain update without the state check is used.
        this(newState.getPredecessor(), newState);
    }

    @Override
    public String getSQL() {
        return expectedCurrentStateId == null ? UPDATE_SQL : UPDATE_IF_CURRENT_SQL;
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, "STATE_UUID", 1, handle.getStateId()); //$NON-NLS-1$
        setUUID(ps, "ITEM_UUID", 2, handle.getItemId()); //$NON-NLS-1$
        // The third parameter exists only in UPDATE_IF_CURRENT_SQL. Its presence must follow
        // getSQL's choice.
        if (expectedCurrentStateId != null) {
            setUUID(ps, "STATE_UUID", 3, expectedCurrentStateId); //$NON-NLS-1$
        }
    }

    @Override
    public void validateResult(int result) throws TeamRepositoryException {
        // Zero rows without an expected state means the item has no current row. With an expected
        // state, zero rows means the current state is no longer the expected one.
        if (expectedCurrentStateId == null) {
            oneOrNotFound(result);
        } else {
            oneOrStaleData(result);
        }
    }
}
