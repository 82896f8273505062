package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.model.ItemHandle;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Background deleter of the stored states (documents) of a deleted item; when all are gone the
 * item's entry in the deleted items table is marked states deleted.
 */
public class DocumentStatesCleanup extends AbstractBackgroundDeleter {

    private static final String SELECT = "SELECT {KEY_UUID} FROM {REPOSITORY.ITEM_STATES} WHERE {ITEM_UUID} = ?"; //$NON-NLS-1$

    /**
     * Rows are deleted one key at a time, each one limited to this item as well.
     */
    private static final String DELETE = "DELETE FROM {REPOSITORY.ITEM_STATES} WHERE {ITEM_UUID} = ? AND {KEY_UUID} = ?"; //$NON-NLS-1$

    private static final String DONE = "UPDATE {REPOSITORY.DELETED_ITEMS} SET {STATES_DELETED} = 1 WHERE {ITEM_UUID} = ?"; //$NON-NLS-1$

    private final String itemId;

    public DocumentStatesCleanup(ItemHandle item) {
        // The base class and the parameters below both use the item id text.
        super(item.getItemId().getUuidValue());
        this.itemId = item.getItemId().getUuidValue();
    }

    protected String getSelectStatement() {
        return SELECT;
    }

    protected String getDeleteStatement() {
        return DELETE;
    }

    protected String getDoneStatement() {
        return DONE;
    }

    protected void selectKeysSetParameters(PreparedStatement ps) throws SQLException {
        ps.setString(1, itemId);
    }

    /**
     * Item first, then key, in the order of DELETE's placeholders.
     */
    protected void deleteWithKeySetParameters(PreparedStatement ps, String key) throws SQLException {
        ps.setString(1, itemId);
        ps.setString(2, key);
    }
}
