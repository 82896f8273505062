package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;

import java.sql.PreparedStatement;

/**
 * Marks the deferred states of an item as not current (before a new current state is stored).
 */
public class DeferredItemUpdater extends BlackboardRow {

    private static final String SQL = "Update {BLACKBOARD.DEFERRED_ITEMS} set {IS_CURRENT} = 0 where {ITEM_UUID} = ? and {IS_CURRENT} = 1"; //$NON-NLS-1$

    private final String itemId;

    public DeferredItemUpdater(String itemId) {
        super((ItemHandle) null);
        this.itemId = itemId;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        setString(ps, "ITEM_UUID", 1, itemId); //$NON-NLS-1$
    }

    /**
     * Any number of rows may change (normally one).
     */
    @Override
    public void validateResult(int result) throws TeamRepositoryException {
        // no check
    }
}
